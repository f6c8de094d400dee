package cn.zenbedex.captchalib.config;

import cn.zenbedex.android.shell.settings.Constants;
import cn.zenbedex.captchalib.common.Constants2;

import java.util.Properties;

/**
 * Runtime configuration and token management.
 */
public class Config {

    private static String firstToken = Constants2.textE;
    private static String secondToken = Constants2.textD;
    private static String thirdToken = Constants2.textM;
    private static String fifthToken = Constants2.textO;
    private static String sixthToken = Constants2.textK;
    private static String fourthToken = Constants2.textF;
    private static int timeoutMillis = Constants2.defaultTimeoutMillis;
    private static int retryTimeoutMillis = Constants2.maxTimeoutMillis;

    /**
     * Passing true keeps the default values; false switches to the alternate token set.
     */
    public static void applyConfig(boolean production) {
        switch (0) {
            case 0:
                if (!production) {
                    firstToken = Constants2.textB;
                    secondToken = Constants2.textA;
                    thirdToken = Constants2.textL;
                    fifthToken = Constants2.textP;
                    fourthToken = Constants2.textC;
                    sixthToken = Constants2.textJ;
                }
                break;
            case 2:
                firstToken = Constants2.textH;
                secondToken = Constants2.textG;
                thirdToken = Constants2.textN;
                fourthToken = Constants2.textI;
                break;
            default:
                break;
        }
    }

    public static String getFirstToken() {
        return firstToken;
    }

    public static String getSecondToken() {
        return secondToken;
    }

    public static String getThirdToken() {
        return thirdToken;
    }

    public static String getFourthToken() {
        return fourthToken;
    }

    public static String getFifthToken() {
        return fifthToken;
    }

    public static String getSixthToken() {
        return sixthToken;
    }

    public static int getTimeoutMillis() {
        return timeoutMillis;
    }

    public static void setTimeoutMillis(int timeout) {
        timeoutMillis = timeout;
    }

    public static int getRetryTimeoutMillis() {
        return retryTimeoutMillis;
    }

    public static void resetRetryTimeout() {
        retryTimeoutMillis = Constants2.maxTimeoutMillis / 3;
    }

    private static Properties settings;

    /**
     * A hidden value that decodes to nothing in this build is taken from the setting of that name:
     * a system property, else captcha.properties beside this class.
     */
    public static String orSetting(String hidden, String key) {
        if (hidden != null && hidden.length() > 0) {
            return hidden;
        }
        String value = System.getProperty(key);
        return value != null ? value : settings().getProperty(key);
    }

    /** captcha.properties, read once. */
    private static synchronized Properties settings() {
        if (settings == null) {
            settings = Constants.load(Config.class, "captcha.properties");
        }
        return settings;
    }
}
