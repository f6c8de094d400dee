/*
 * Holds string constants, each decoded once when the class loads, plus two timeout numbers.
 * decodeHexXor turns a hex string into bytes and unmixes them with a key. decodeBase64Xor
 * Base64-decodes its input and XORs it with a repeating key. Either decoder returns null when
 * anything inside it throws.
 */
package cn.zenbedex.captchalib.common;

import android.util.Base64;

/**
 * Runtime configuration and obfuscated string references.
 */
public class CaptchaConstants {

    public static final String textA = decodeHexXor("", 118);
    public static final String textB = decodeHexXor("", 22);
    public static final String textC = decodeBase64Xor("");
    public static final String textD = decodeHexXor("", 59);
    public static final String textE = decodeBase64Xor("");
    public static final String textF = decodeHexXor("", 58);
    public static final String textG = decodeBase64Xor("");
    public static final String textH = decodeHexXor("", 101);
    public static final String textI = decodeBase64Xor("");
    public static final String textJ = decodeHexXor("", 116);
    public static final String textK = decodeBase64Xor("");
    public static final String textL = decodeBase64Xor("");
    public static final String textM = decodeBase64Xor("");
    public static final String textN = decodeBase64Xor("");
    public static final String textO = decodeHexXor("", 35);
    public static final String textP = decodeHexXor("", 51);
    public static final String textQ = decodeBase64Xor("");

    /**
     * Public and mutable, not final, and not read in this class.
     */
    public static int defaultTimeoutMillis = 5000;
    public static int maxTimeoutMillis = 10000;

    /**
     * Decodes hex pairs, then XORs each byte with the previous (already key-adjusted) byte and the key.
     */
    public static String decodeHexXor(String s, int key) {
        try {
            // Two characters make one byte, so an odd trailing character is dropped.
            byte[] data = new byte[s.length() / 2];
            char[] chars = s.toCharArray();
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte)(("".indexOf(chars[i * 2]) << 4) | "".indexOf(chars[i * 2 + 1]));
            }
            // The key is first mixed with 0x5d, and the first byte alone is XORed with 50.
            byte keyByte = (byte)(key ^ 0x5d);
            data[0] = (byte)(data[0] ^ 50);
            // After the first step, previous takes each byte as it was read, before its own
            // change, not the changed result.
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
        try {
            byte[] decoded = Base64.decode(s, Base64.DEFAULT);
            byte[] keyBytes = "".getBytes();
            for (int i = 0; i < decoded.length; i++) {
                decoded[i] ^= keyBytes[i % keyBytes.length];
            }
            return new String(decoded, "");
        } catch (Exception e) {
            return null;
        }
    }
}
