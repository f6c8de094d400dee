package com.lorritor.api;

/**
 * Values the host app sets before it starts SuperActivity, and that the screens share.
 */
public class AuthBuilder {
    public static String SIGN;
    public static String SIGN_TIME;
    public static String PARTNER_ORDER_NUMBER;
    public static String PACKAGE_SESSION_ID;
    public static String URL_NOTIFY;
    public static String ID_NAME;
    public static String ID_NO;
    public static String textForVideoProof;
    /** Lets the user photograph the card by hand when scanning does not find it. */
    public static boolean ISMANUALOCR;
    /** Failed liveness attempts allowed before the screen gives up. */
    public static int MAX_FAIL_TIMES = 3;
    /** 0 records at 176 px wide, 1 at 320 px. */
    public static int videoLevel = 1;
}
