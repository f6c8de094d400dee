/*
 * Hashes a byte array with a MessageDigest whose algorithm name is decoded at runtime and returns
 * the result as lowercase hex, padded on the left to at least 32 characters.
 */
package cn.zenbedex.android.shell.common;

import android.util.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtil {

	public static String toDigestHex(byte[] arr) {
		String dig = "";
		// Null input gives an empty string instead of an exception.
		if (arr == null) {
			return dig;
		}

		try {
			String algorithm = decodeBase64Utf8("");
			MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
			messageDigest.reset();
			messageDigest.update(arr);
			byte[] result = messageDigest.digest();
			// Signum 1 makes the digest a positive number, but toString(16) drops leading zero
			// nibbles, so the loop below prepends a decoded string until the length reaches 32.
			BigInteger bigInt = new BigInteger(1, result);
			dig = bigInt.toString(16).toLowerCase();
			// 填充
			while (dig.length() < 32) {
				dig = decodeBase64Utf8("") + dig;
			}
		} catch (NoSuchAlgorithmException ex) {
			dig = "";
		}
		return dig;
	}
	
	private static String decodeBase64Utf8(String encode){
    	try {
			byte[] bs = Base64.decode(encode, 0);
			int len=bs.length;

			// 解密
			byte[] bs1="UOCH".getBytes();
			int len1=bs1.length;

			// Each byte is XORed with the four-byte key, using index modulo 4, and the result is
			// read as UTF-8.
			for(int i=0;i<len;i++){
				bs[i]=(byte) (bs[i]^bs1[i%len1]);
			}
			return new String(bs,"utf-8");
    	} catch (Exception e) {
    		return null;
    	}
    }
}
