/*
 * Builds the request parameter maps for captcha calls from a RequestPayload, and also checks
 * network state and a flag in a JSON response. buildParams first stores a fresh id in
 * request.sessionId through makeNonce. It then takes an MD5 over the plain fields and AES-encrypts
 * several strings with a key cut from that id, encoding each ciphertext with Base64Codec.
 * buildBasicParams only copies fields, including the sessionId that buildParams stores on the
 * payload. Most names, keys and map keys come from decodeBase64String and decodeHexString.
 */
package cn.zenbedex.captchalib.crypto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import cn.zenbedex.captchalib.common.RequestPayload;
import cn.zenbedex.captchalib.config.Config;

public class SignatureBuilder {

    private static final String cipherAlgorithm = decodeBase64String("");
    
    private static final String charsetName = decodeBase64String("");
    
    public static boolean isNetworkConnected(Context context) {
        // the service name is hidden and decodes to nothing in this build: a setting gives it
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Config.orSetting("", "captcha.connectivity.service"));
        // Returns true at the first network in the CONNECTED state, and false when none is
        // connected or the list is empty. Entries with no NetworkInfo are skipped.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = cm.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo ni = cm.getNetworkInfo(network);
                if (ni == null) {
                    continue;
                }
                String stateString = ni.getState().toString();
                if (NetworkInfo.State.CONNECTED.toString().equals(stateString)) {
                    return true;
                }
            }
        } else {
            NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
            for (NetworkInfo networkInfo : networkInfos) {
                if (networkInfo.isConnected()) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Decodes the input from NO_WRAP Base64, parses the text as a JSON object, and reports whether
     * it has one particular key. Bad Base64 or bad JSON is logged and gives false.
     */
    public static boolean hasJsonFlag(String jsonResult) {
        boolean result = false;
        try {
            byte[] jsonByte = Base64.decode(jsonResult, Base64.NO_WRAP);
            jsonResult = new String(jsonByte, decodeBase64String(""));
            JSONObject obj = new JSONObject(jsonResult);
            result = obj.has(decodeHexString("", 0x4a));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Map buildParams(RequestPayload request) {

        // Overwrites request.sessionId on every call, so two calls give different ids. An empty
        // id, which comes from a null or empty deviceToken, returns the empty map.
        Map params = new HashMap();
        request.sessionId = makeNonce(request.deviceToken);
        if (TextUtils.isEmpty(request.sessionId)) {
            return params;
        }

        String prefix = decodeBase64String("");
        // b3 (7 bytes) becomes 14 hex characters that are both encrypted and sent in plain text.
        // b4 (8 bytes) becomes 16 hex characters appended to the MD5 of encryptC.
        SecureRandom rnd = new SecureRandom();
        byte[] b3 = new byte[7];
        byte[] b4 = new byte[8];
        rnd.nextBytes(b3);
        rnd.nextBytes(b4);

        String contentA = prefix + decodeHexString("", 0x78) + request.sessionId + decodeBase64String("") + request.deviceToken
                + decodeBase64String("") + request.appName;
        String contentB = request.nonce + decodeBase64String("") + decodeBase64String("");
        String md5Hex = null;
        try {
            // contentC joins contentA and contentB, so the digest covers the plain-text fields
            // that go into the map.
            String contentC = contentA + decodeBase64String("") + contentB;
            md5Hex = md5Hex(contentC.getBytes(decodeHexString("", 0x1c)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the separator is absent, indexOf gives -1 and the suffix is the whole id.
        // substring(10, 18) takes eight characters and throws an uncaught
        // StringIndexOutOfBoundsException when fewer than 18 remain.
        String keySuffix = request.sessionId.substring(request.sessionId.indexOf(decodeBase64String("")) + 1);
        String key = decodeHexString("", 0x61) + keySuffix.substring(10, 18);
        String iv = decodeBase64String("");

        String encryptA = null;
        String encryptB = null;
        String encryptC = null;
        String hexseq3 = null;
        String md5FootHex = null;
        try {
            String contentD = (md5Hex + decodeBase64String("") + decodeBase64String("") + decodeHexString("",
                    0x09) + decodeBase64String("") + decodeHexString("", 0x07) + decodeHexString("", 0x48));
            // All three encryptions share one key and IV. An exception in any of them leaves that
            // value and every later one null, and those nulls still go into the map.
            encryptA = aesEncrypt(contentD.getBytes(), key, iv);
            encryptB = aesEncrypt(decodeBase64String("").getBytes(), key, iv);
            hexseq3 = toHexUpper(b3);
            String seq3 = "" + hexseq3;
            encryptC = aesEncrypt(seq3.getBytes(), key, iv);
            md5FootHex = md5Hex(encryptC.getBytes()) + toHexUpper(b4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put(decodeBase64String(""), contentA);
        params.put(decodeHexString("", 0x53), contentB);
        params.put(decodeHexString("", 0x54), encryptA);
        params.put(decodeHexString("", 0x2a), encryptB);
        params.put(decodeBase64String(""), decodeBase64String(""));
        params.put(decodeHexString("", 0x44), encryptC);
        params.put(decodeBase64String(""), md5FootHex);
        params.put(decodeBase64String(""), hexseq3);

        return params;
    }

    /**
     * Removes every occurrence of some text from uid, then joins the result with the current time
     * in milliseconds and the hex of 7 random bytes.
     */
    public static String makeNonce(String uid) {

        if (TextUtils.isEmpty(uid))
            return "";

        SecureRandom random = new SecureRandom();
        byte[] b = new byte[7];
        random.nextBytes(b);

        return uid.replace(decodeBase64String(""), "") + decodeBase64String("") + System.currentTimeMillis() + decodeBase64String("") + toHexUpper(b);
    }

    /**
     * Null data gives "". toString(16) drops leading zeros, so a digest whose first byte is 0x0a
     * prints 31 characters and gets one pad to reach 32.
     */
    public static String md5Hex(byte[] data) {
        if (data == null)
            return "";
        MessageDigest msgDigest = null;
        try {
            msgDigest = MessageDigest.getInstance(decodeBase64String(""));
            msgDigest.reset();
            msgDigest.update(data);
            byte[] byteArray = msgDigest.digest();
            BigInteger md5Big = new BigInteger(1, byteArray);
            String md5Code = md5Big.toString(16);
            md5Code = md5Code.toLowerCase();
            while (md5Code.length() < 32) {
                md5Code = decodeBase64String("") + md5Code;
            }
            return md5Code;
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Key and IV bytes come from charsetName. A key or IV length the cipher does not accept makes
     * init throw, and the exception propagates to the caller. The ciphertext goes through
     * Base64Codec.encode, which is chunked, before some decoded text is removed from it.
     */
    public static String aesEncrypt(byte[] datain, String keyin, String iv) throws Exception {
        if (datain == null || keyin == null)
            return "";
        byte[] raw = keyin.getBytes(charsetName);
        SecretKeySpec skeySpec = new SecretKeySpec(raw, cipherAlgorithm);
        IvParameterSpec spec = new IvParameterSpec(iv.getBytes(charsetName));
        Cipher cipher = Cipher.getInstance(decodeBase64String(""));
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, spec);
        byte[] encrypted = Base64Codec.encode(cipher.doFinal(datain));
        return new String(encrypted, charsetName).replace(decodeBase64String(""), "");
    }

    public static String toHexUpper(byte[] a) {
        if (a != null) {
            StringBuilder sb = new StringBuilder();
            String stmp = null;
            for (int n = 0; n < a.length; n++) {
                // & 0xFF makes negative bytes print as unsigned, so (byte)-1 gives "ff" and then
                // "FF".
                stmp = (Integer.toHexString(a[n] & 0xFF));
                sb.append(((stmp.length() == 1) ? "" + stmp : stmp).toUpperCase());
            }
            return sb.toString();
        } else {
            return "";
        }
    }
    
    public static Map buildBasicParams(RequestPayload request) {
        // Copies the fields with no checks, so null payload fields become null map values.
        Map params = new HashMap();
        params.put(decodeBase64String(""), request.sessionId);
        params.put(decodeBase64String(""), request.appName);
        params.put(decodeBase64String(""), decodeBase64String(""));
        params.put(decodeBase64String(""), decodeBase64String(""));
        params.put(decodeBase64String(""), request.deviceToken);
        
        return params;
    }
    
    // decodes a hex string whose bytes are chained with xor
    public static String decodeHexString(String algorithm, int key) {
        // The same chain as the other decodeHexString copies, but the first byte is XORed with
        // 0x6F and the chain key is key ^ 0x7F. For example, key 0x4a gives 0x35.
        try {
            int num = algorithm.length() / 2;
            char[] s = algorithm.toCharArray();
            byte[] b = new byte[num];
            for (int i = 0; i < num; i++) {
                b[i] = (byte) (("".indexOf(s[i * 2])) << 4 | ("".indexOf(s[i * 2 + 1])));
            }

            int numByteToDecode = b.length;
            byte decodeKey = (byte) (key ^ 0x7F);
            b[0] = (byte) (0x6F ^ b[0]);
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
        // Any exception yields null rather than reaching the caller.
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
