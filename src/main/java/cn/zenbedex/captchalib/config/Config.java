/*
 * Process-wide static settings: six token strings and two timeouts, first set from
 * CaptchaConstants and read through getters. applyConfig(false) swaps the tokens for an alternate
 * CaptchaConstants set, so it has to run before the tokens are read for the swap to show.
 * orSetting is a fallback lookup: a system property first, then a properties file loaded once on
 * first use. Only that lazy load is synchronized.
 */
package cn.zenbedex.captchalib.config;

import cn.zenbedex.android.shell.settings.Constants;
import cn.zenbedex.captchalib.common.CaptchaConstants;

import java.util.Properties;

/**
 * Runtime configuration and token management.
 */
public class Config {

    private static String firstToken = CaptchaConstants.textE;
    private static String secondToken = CaptchaConstants.textD;
    private static String thirdToken = CaptchaConstants.textM;
    private static String fifthToken = CaptchaConstants.textO;
    private static String sixthToken = CaptchaConstants.textK;
    private static String fourthToken = CaptchaConstants.textF;
    private static int timeoutMillis = CaptchaConstants.defaultTimeoutMillis;
    /**
     * Starts at the full maximum; resetRetryTimeout lowers it, and nothing here raises it again.
     */
    private static int retryTimeoutMillis = CaptchaConstants.maxTimeoutMillis;

    /**
     * Passing true keeps the default values; false switches to the alternate token set.
     */
    public static void applyConfig(boolean production) {
        switch (0) {
            case 0:
                // Only the false path changes anything, and true leaves the current values in
                // place. Calling true after false therefore does not bring back the defaults, and
                // the timeouts are never touched.
                if (!production) {
                    firstToken = CaptchaConstants.textB;
                    secondToken = CaptchaConstants.textA;
                    thirdToken = CaptchaConstants.textL;
                    fifthToken = CaptchaConstants.textP;
                    fourthToken = CaptchaConstants.textC;
                    sixthToken = CaptchaConstants.textJ;
                }
                break;
            case 2:
                firstToken = CaptchaConstants.textH;
                secondToken = CaptchaConstants.textG;
                thirdToken = CaptchaConstants.textN;
                fourthToken = CaptchaConstants.textI;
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

    /**
     * No check is made, so zero or a negative value is stored as given.
     */
    public static void setTimeoutMillis(int timeout) {
        timeoutMillis = timeout;
    }

    public static int getRetryTimeoutMillis() {
        return retryTimeoutMillis;
    }

    public static void resetRetryTimeout() {
        // Integer division: a maximum of 10000 gives 3333.
        retryTimeoutMillis = CaptchaConstants.maxTimeoutMillis / 3;
    }

    /**
     * Stays null until orSetting first needs the file.
     */
    private static Properties settings;

    /**
     * A hidden value that decodes to nothing in this build is taken from the setting of that name:
     * a system property, else captcha.properties beside this class.
     */
    public static String orSetting(String hidden, String key) {
        // A non-empty hidden value wins outright. Only null or zero-length input falls through to
        // the lookups.
        if (hidden != null && hidden.length() > 0) {
            return hidden;
        }
        String value = System.getProperty(key);
        // The system property overrides the file. Properties.getProperty returns null when the key
        // is absent.
        return value != null ? value : settings().getProperty(key);
    }

    /** captcha.properties, read once. */
    private static synchronized Properties settings() {
        // The synchronized check keeps two threads from both loading the file.
        if (settings == null) {
            settings = Constants.load(Config.class, "captcha.properties");
        }
        return settings;
    }
}
