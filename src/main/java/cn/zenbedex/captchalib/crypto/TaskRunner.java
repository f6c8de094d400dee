/*
 * Schedules Runnables either on the Android main thread or on one background HandlerThread, and
 * also holds two string decoding helpers. The worker thread is created and started once, when the
 * class is first loaded, and is never stopped here, so it lives as long as the process. Tasks
 * posted to it run one after another on that single thread. Its name is read from Config during
 * class initialization, before the thread starts.
 */
package cn.zenbedex.captchalib.crypto;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;

import cn.zenbedex.captchalib.config.Config;

/**
 * 主线程与后台线程的任务调度
 */
public final class TaskRunner {
    
    /**
     * Resolved at class load, so decryptBase64 and Config must work before the first post call.
     */
    private static final String THREAD_NAME = Config.orSetting(decryptBase64(""), "captcha.thread");
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final HandlerThread WORKER_THREAD = new HandlerThread(THREAD_NAME);
    private static final Handler WORKER_HANDLER;
    
    static {
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive; WORKER_HANDLER is final and is assigned only here.
        WORKER_THREAD.start();
        WORKER_HANDLER = new Handler(WORKER_THREAD.getLooper());
    }
    
    /**
     * Private, so the class is used only through its static methods.
     */
    private TaskRunner() {
    }
    
    public static void postMain(Runnable runnable) {
        MAIN_HANDLER.post(runnable);
    }
    
    /**
     * delay is in milliseconds, counted from the moment of the call.
     */
    public static void postMainDelayed(Runnable runnable, long delay) {
        MAIN_HANDLER.postDelayed(runnable, delay);
    }
    
    public static void postWorker(Runnable runnable) {
        WORKER_HANDLER.post(runnable);
    }
    
    public static void postWorkerDelayed(Runnable runnable, long delay) {
        WORKER_HANDLER.postDelayed(runnable, delay);
    }
    
    /**
     * 自定义解密算法 - Hex + 多层异或混淆
     * @param encrypted Hex字符串
     * @param offset 偏移常量
     * @return 解密后的字符串
     */
    public static String decryptHexKeyed(String encrypted, int offset) {
        // Turns each pair of characters into one byte, using each character's position in the
        // lookup alphabet as a 4-bit nibble. It then unmasks the bytes: the first with a fixed
        // value, each later one with the previous byte and a key derived from offset. Any
        // exception, including an empty input where bytes[0] does not exist, is printed and null
        // is returned.
        try {
            // An odd trailing character is dropped by this integer division.
            int length = encrypted.length() / 2;
            char[] chars = encrypted.toCharArray();
            byte[] bytes = new byte[length];
            
            for (int i = 0; i < length; i++) {
                int index = i * 2;
                int high = "".indexOf(chars[index]) << 4;
                int low = "".indexOf(chars[index + 1]);
                bytes[i] = (byte) (high | low);
            }
            
            // Example: offset 3 gives key 3 ^ 0x62 = 0x61.
            byte offsetByte = (byte) (offset ^ 0x62);
            int len = bytes.length;
            bytes[0] ^= 0x5f;
            byte prev = bytes[0];
            
            for (int i = 1; i < len; i++) {
                byte curr = bytes[i];
                bytes[i] = (byte) ((prev) ^ bytes[i] ^ offsetByte);
                // prev is the raw byte before unmasking, except at i = 1 where it is the already
                // unmasked first byte. Example: raw bytes at positions 1 and 2 of 0x20 and 0x30,
                // with key 0x61, give byte 2 = 0x20 ^ 0x30 ^ 0x61 = 0x71.
                prev = curr;
            }
            
            return new String(bytes, "");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 自定义解密算法 - Base64 + XOR
     * @param encrypted Base64字符串
     * @return 解密后的字符串
     */
    public static String decryptBase64(String encrypted) {
        // Base64-decodes the input, XORs each byte with the key bytes repeated in a cycle, and
        // returns null instead of throwing.
        try {
            byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
            
            int length = data.length;
            byte[] keyBytes = "".getBytes();
            int keyLength = keyBytes.length;
            
            for (int i = 0; i < length; i++) {
                data[i] = (byte) (data[i] ^ keyBytes[i % keyLength]);
            }
            
            return new String(data, "");
        } catch (Exception e) {
            return null;
        }
    }
}
