/*
 * Carries the fields of one captcha request and flattens them into one string. buildQueryString
 * concatenates the fields in a fixed order. Between each pair it puts a separator, produced by one
 * of the two static decoders or taken from CaptchaConstants.textQ. Each decoder turns encoded text
 * into a String and returns null if any step throws.
 */
package cn.zenbedex.captchalib.common;

import android.util.Base64;

import org.json.JSONObject;

/**
 * Request parameters joined into a single string.
 */
public class RequestPayload {

    public static final int MODE_ENABLED = 1;
    public static final int MODE_DISABLED = 0;

    public String sessionId;
    public String deviceToken;
    public String appName;
    public String nonce;
    /**
     * Must be non-null before buildQueryString runs, because params.toString() is called on it and
     * would throw NullPointerException.
     */
    public JSONObject params;
    public int retryCount = 0;
    public int version = 1;
    public boolean debugMode;

    /**
     * Joins the fields with their separators into one string.
     */
    public String buildQueryString() {
        // Java concatenation renders a null field, or a separator that decodes to null, as the
        // text "null". retryCount is appended last as a decimal number.
        return sessionId
                + decodeHexXor("", 43)
                + deviceToken
                + decodeHexXor("", 98)
                + appName
                + decodeHexXor("", 108)
                + nonce
                + decodeBase64Xor("")
                + params.toString()
                + decodeHexXor("", 112)
                + CaptchaConstants.textQ
                + decodeHexXor("", 84)
                + retryCount;
    }

    /**
     * Decodes hex pairs, then XORs each byte with the previous (already key-adjusted) byte and the key.
     */
    public static String decodeHexXor(String s, int key) {
        // Example with raw bytes [a, b, c] and key 43: keyByte is 43 ^ 27 = 48. The output is then
        // [a^22, (a^22)^b^48, b^c^48]. From the third byte on, previous holds the raw byte, not
        // the adjusted one.
        try {
            // Integer division drops a trailing odd character of the input.
            byte[] data = new byte[s.length() / 2];
            char[] chars = s.toCharArray();
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte)(("".indexOf(chars[i * 2]) << 4) | "".indexOf(chars[i * 2 + 1]));
            }
            byte keyByte = (byte)(key ^ 0x1b);
            // With fewer than two input characters the array has length zero, so this index throws
            // and the method returns null.
            data[0] = (byte)(data[0] ^ 22);
            byte previous = data[0];
            for (int i = 1; i < data.length; i++) {
                byte current = data[i];
                data[i] = (byte)(previous ^ data[i] ^ keyByte);
                previous = current;
            }
            return new String(data, "");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Base64-decodes the input and XORs it with a repeating key.
     */
    public static String decodeBase64Xor(String s) {
        // Any Base64 or charset exception is caught and turned into null, without the stack trace
        // that decodeHexXor prints.
        try {
            byte[] decoded = Base64.decode(s, Base64.DEFAULT);
            byte[] keyBytes = "".getBytes();
            for (int i = 0; i < decoded.length; i++) {
                // The key index wraps with i % keyBytes.length, so a shorter key repeats: with a
                // 3-byte key, data byte 4 uses key byte 1.
                decoded[i] ^= keyBytes[i % keyBytes.length];
            }
            return new String(decoded, "");
        } catch (Exception e) {
            return null;
        }
    }
}
