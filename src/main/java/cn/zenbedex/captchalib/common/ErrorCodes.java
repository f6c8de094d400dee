/*
 * Integer error codes, some paired with message texts, that the captcha components pass when
 * reporting a failure. CaptchaWebViewClient and TimeoutTimer take the page-load, SSL and timeout
 * codes from here.
 */
package cn.zenbedex.captchalib.common;

/**
 * Error codes and message constants.
 */
public class ErrorCodes {

    public static final int networkErrorCode = 1001;
    public static final String noNetworkMessage = "\u8bbe\u5907\u6ca1\u6709\u8fde\u63a5\u7f51\u7edc";

    public static final int fingerprintErrorCode = 1002;
    public static final String emptyValueA = "";
    public static final String fingerprintNotMountedMessage = "\u8bbe\u5907\u6307\u7eb9\u6ca1\u6709\u6302\u8f7d";

    public static final int verifyInfoErrorCode = 1003;
    public static final String emptyValueB = "";
    public static final String verifyInfoTimeoutMessage = "\u83b7\u53d6\u9a8c\u8bc1\u4fe1\u606f\u8d85\u65f6";

    public static final int pageNetworkErrorCode = 1004;
    public static final String emptyValueC = "";
    public static final String pageNetworkErrorMessage = "\u9a8c\u8bc1\u9875\u9762\u7f51\u7edc\u9519\u8bef";

    /** Timeout */
    public static final int timeoutErrorCode = 1009;

    /**
     * Fills the gap between 1004 and 1006 in the numbering.
     */
    public static final int errorCode1005 = 1005;
    public static final String emptyValueD = "";

    public static final int closedErrorCode = 1006;
    public static final String emptyValueE = "";

    public static final int verifyFailedErrorCode = 1012;
    public static final String emptyValueF = "";

    /**
     * At 10010, this code falls outside the four-digit 1001 to 1012 span that the other codes use.
     */
    public static final int connectErrorCode = 10010;

    /** SSL error */
    public static final int sslErrorCode = 1007;

    /** Page load error */
    public static final int pageLoadErrorCode = 1008;
    /**
     * onReceivedError passes this text together with pageLoadErrorCode.
     */
    public static final String pageLoadFailedMessage = "\u9a8c\u8bc1\u9875\u9762\u52a0\u8f7d\u5931\u8d25";

    public static final int tooManyTriesErrorCode = 1011;
}
