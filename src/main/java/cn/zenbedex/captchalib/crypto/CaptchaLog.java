/*
 * Wraps Android logging behind three static switches, one per level, all off until a setter or
 * enableAll turns them on. Each one-argument method forwards to its two-argument form with the
 * class-wide tag, which decodeBase64String recovers when the class loads. The class carries its
 * own copies of the package's string-decoding helpers, with their own constants.
 */
package cn.zenbedex.captchalib.crypto;

import android.util.Base64;
import android.util.Log;

public class CaptchaLog {
    
    /**
     * Resolved once at class load, and null if decoding fails; it is passed to Log as it stands.
     */
    private static final String tag = decodeBase64String("");
    
    private static boolean infoEnabled = false;
    private static boolean debugEnabled = false;
    private static boolean errorEnabled = false;
    
    public static void setInfoEnabled(boolean is) {
        infoEnabled = is;
    }
    
    public static void setDebugEnabled(boolean is) {
        debugEnabled = is;
    }
    
    public static void setErrorEnabled(boolean is) {
        errorEnabled = is;
    }
    
    /**
     * Turns on all three levels. No matching call turns them all off, so each must be cleared
     * through its own setter.
     */
    public static void enableAll() {
        debugEnabled = true;
        infoEnabled = true;
        errorEnabled = true;
    }
    
    public static void info(String msg) {
        info(tag, msg);
    }
    
    public static void info(String tag, String msg) {
        // While the switch is off the message is dropped, not kept for later.
        if (infoEnabled) {
            Log.i(tag, msg);
        }
    }
    
    public static void debug(String msg) {
        debug(tag, msg);
    }
    
    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
    }
    
    public static void error(String msg) {
        error(tag, msg);
    }
    
    public static void error(String tag, String msg) {
        if (errorEnabled) {
            Log.e(tag, msg);
        }
    }
    
    // decodes a hex string whose bytes are chained with xor
    public static String decodeHexString(String algorithm, int key) {
        // The same chain as Base64Codec.decodeHexString, but the first byte is XORed with 0x0F and
        // the chain key is key ^ 0x23. For example, key 0x4a gives 0x69.
        try {
            int num = algorithm.length() / 2;
            char[] s = algorithm.toCharArray();
            byte[] b = new byte[num];
            for (int i = 0; i < num; i++) {
                b[i] = (byte) (("".indexOf(s[i * 2])) << 4 | ("".indexOf(s[i * 2 + 1])));
            }

            int numByteToDecode = b.length;
            byte decodeKey = (byte) (key ^ 0x23);
            b[0] = (byte) (0x0F ^ b[0]);
            byte prev = b[0];
            for (int k = 1; k < numByteToDecode; k++) {
                byte tmp = b[k];
                b[k] = (byte) (prev ^ b[k] ^ decodeKey);
                prev = tmp;
            }
            return new String(b, "");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    // decodes base64 and xors the result with a repeating key
    public static String decodeBase64String(String src) {
        String result = null;
        // Any exception, including from Base64.decode, makes the method return null.
        try {
            byte[] xor = Base64.decode(src, Base64.DEFAULT);
            int numByteToDecode = xor.length;
            byte[] key = "".getBytes();
            int keyLen = key.length;
            for (int i = 0; i < numByteToDecode; i++) {
                xor[i] = (byte) (xor[i] ^ key[i % keyLen]);
            }
            result = new String(xor, "");
        } catch (Exception e) {
            result = null;
        }
        
        return result;
    }
}
