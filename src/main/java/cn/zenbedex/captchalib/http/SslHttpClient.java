/*
 * Posts URL-encoded form data over HTTP or HTTPS, either on the caller's thread (postForm returns
 * the response text) or through TaskRunner (postFormAsync queues an AsyncRequestTask whose run
 * calls send with a callback). send installs a fresh default SSLSocketFactory for the duration of
 * each request, attaches the custom hostname verifier to HTTPS connections, writes the body and
 * reads the response. When a callback is given, send posts one result task for its outcome through
 * TaskRunner.postMain. Fixed strings such as charsets, separators, header and protocol names are
 * produced at runtime by decryptString or decryptBase64String, partly passed through
 * Config.orSetting. The static previousSocketFactory field is written at the start of every send
 * and read back in its finally block.
 */
package cn.zenbedex.captchalib.http;

import android.util.Base64;

import cn.zenbedex.captchalib.config.Config;
import cn.zenbedex.captchalib.crypto.TaskRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class SslHttpClient {
    /**
     * Default factory captured by installSslSocketFactory and put back in send's finally block;
     * every send overwrites it.
     */
    private static SSLSocketFactory previousSocketFactory;

    /**
     * One verifier instance serves every HTTPS connection; it holds no state of its own.
     */
    private static final HostnameVerifier VERIFIER = new CaptchaHostnameVerifier();

    /**
     * Receives the outcome of a request; error codes are the HTTP status, or -1 when an exception
     * or encoding problem occurred.
     */
    public interface Callback {
        void onSuccess(String body);

        void onError(int statusCode, String error);
    }

    private static void installSslSocketFactory() throws Exception {
        // Uses the platform's default trust managers; the previous default factory is kept for restoring
        final SSLContext sslContext = SSLContext.getInstance(
                Config.orSetting(decryptString("", 0x34), "captcha.tls"));
        // Null key managers mean no client certificate is offered; the SecureRandom seeds the
        // context's randomness.
        sslContext.init(null, null, new SecureRandom());
        // The current default must be saved before the set below, otherwise the restore in send
        // would reinstate this new factory.
        previousSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    /**
     * Applies the token header, timeouts and output mode; setDoOutput must be set before send
     * calls getOutputStream, and all of it must happen before the request is written.
     */
    private static void configureConnection(HttpURLConnection conn, String token) {
        conn.setRequestProperty(Config.orSetting(decryptBase64String(""), "captcha.header"), token);
        conn.setConnectTimeout(Config.getTimeoutMillis());
        // The read timeout is fixed at 10 seconds, while the connect timeout comes from Config.
        conn.setReadTimeout(10000);
        conn.setDoOutput(true);
    }

    /**
     * 简单的提交form表单，参数都是未经过加密的
     *
     * @param address     提交地址
     * @param postDataMap 表单参数，值为null的项会被跳过
     * @return 响应内容，失败时返回空字符串
     */
    public static String postForm(String address, Map<String, String> postDataMap) {
        URL url = null;
        try {
            url = new URL(address);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "";
        }

        // Builds key, assign separator, encoded value and join separator for each entry; entries
        // with null values are skipped and keys are appended without URL encoding.
        StringBuilder postData = new StringBuilder();
        for (Map.Entry<String, String> entry : postDataMap.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            String value = null;
            try {
                value = URLEncoder.encode(entry.getValue(), decryptBase64String(""));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
            postData.append(entry.getKey());
            postData.append(decryptBase64String(""));
            postData.append(value);
            postData.append(decryptBase64String(""));
        }
        // Removes the one trailing join character left after the last value; with two entries only
        // the separator after the second value goes. An empty map or all-null values leave the
        // body empty.
        if (postData.length() > 0) {
            postData.deleteCharAt(postData.length() - 1);
        }
        try {
            byte[] bytes = postData.toString().getBytes(decryptBase64String(""));
            // Runs on the calling thread with no callback, so send swallows errors and returns
            // whatever text it read; for a status of 400 or more getInputStream throws and the
            // empty string comes back.
            return send(url, bytes, decryptString("", 0x22), null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void postFormAsync(String address, Map<String, String> postDataMap, Callback callback) {
        URL url = null;
        try {
            url = new URL(address);
        } catch (MalformedURLException e) {
            // Failures before queuing are reported directly on the caller's thread, before any
            // task exists.
            callback.onError(-1, e.getMessage());
            e.printStackTrace();
            return;
        }
        StringBuilder postData = new StringBuilder();
        for (Map.Entry<String, String> entry : postDataMap.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            String value = null;
            try {
                value = URLEncoder.encode(entry.getValue(), Config.orSetting(decryptString("", 0x49), "captcha.charset"));
            } catch (UnsupportedEncodingException e) {
                callback.onError(-1, e.getMessage());
                e.printStackTrace();
                return;
            }
            postData.append(entry.getKey());
            // Unlike postForm, the separators and charset pass through Config.orSetting, so the
            // two methods can build different bodies for the same map.
            postData.append(Config.orSetting(decryptBase64String(""), "captcha.form.assign"));
            postData.append(value);
            postData.append(Config.orSetting(decryptBase64String(""), "captcha.form.join"));
        }
        if (postData.length() > 0) {
            postData.deleteCharAt(postData.length() - 1);
        }
        try {
            byte[] bytes = postData.toString().getBytes(Config.orSetting(decryptBase64String(""), "captcha.charset"));
            // No token is passed here; AsyncRequestTask.run supplies it when it calls send with
            // this callback.
            TaskRunner.postWorker(new AsyncRequestTask(url, bytes, callback));
        } catch (UnsupportedEncodingException e) {
            callback.onError(-1, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the concatenated response lines, the empty string for a non-200 status when a
     * callback is present, and whatever text was read before a caught exception.
     */
    static String send(URL url, byte[] body, String token, Callback callback) {
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        StringBuilder response = new StringBuilder();
        String line = null;
        try {
            installSslSocketFactory();
            // Only the HTTPS branch gets the custom verifier; the protocol is lower-cased first,
            // so its case does not matter.
            if (url.getProtocol().toLowerCase().equals(decryptString("", 0x54))) {
                // NO_PROXY makes the connection go direct, ignoring any system proxy setting.
                conn = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
                ((HttpsURLConnection) conn).setHostnameVerifier(VERIFIER);
            } else {
                conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            }
            configureConnection(conn, token);
            conn.setRequestMethod(Config.orSetting(decryptString("", 0x51), "captcha.method"));
            outputStream = conn.getOutputStream();
            outputStream.write(body);
            outputStream.flush();
            // getResponseCode completes the request and blocks until the status line arrives or
            // the read timeout expires.
            int statusCode = conn.getResponseCode();
            // Without a callback the response body is read regardless of the status code
            if (statusCode != 200 && callback != null) {
                TaskRunner.postMain(new ErrorCodeTask(callback, statusCode));
                // The body is not read in this case, so the error task carries only the status
                // code.
                return response.toString();
            }
            inputStream = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Config.orSetting(decryptBase64String(""), "captcha.charset")));
            // readLine strips line terminators, so a multi-line body comes back joined without
            // newlines.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            if (callback != null) {
                // The builder itself is handed over; it is not changed afterwards because send
                // only returns from here on.
                TaskRunner.postMain(new SuccessCallbackTask(callback, response));
            }
        } catch (ConnectException e) {
            if (callback != null) {
                TaskRunner.postMain(new ConnectFailTask(callback, e));
            }
        } catch (SocketTimeoutException e) {
            if (callback != null) {
                TaskRunner.postMain(new TimeoutTask(callback, e));
            }
        } catch (Exception e) {
            if (callback != null) {
                TaskRunner.postMain(new ExceptionTask(callback, e));
            }
        } finally {
            // Runs on every path, so the saved default factory is put back even when the request
            // failed.
            HttpsURLConnection.setDefaultSSLSocketFactory(previousSocketFactory);
            // Each stream is closed on its own, and a close failure is only logged without
            // changing the return value.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response.toString();
    }

    /**
     * 解密16进制形式的字符串
     *
     * @param in  16进制形式的密文
     * @param key 与0x55 异或后作为密钥
     * @return 解密结果，失败时返回null
     */
    public static String decryptString(String in, int key) {
        // Parses character pairs as hex digits through indexOf in a lookup alphabet, high nibble
        // first, then undoes a chained XOR keyed by 0x55^key. Example with key 0x22 and cipher
        // bytes 0x10,0x20: v is 0x77, the first byte becomes 0x1d^0x10 = 0x0d, and the second
        // becomes 0x0d^0x20^0x77 = 0x5a. Any exception yields null.
        try {
            byte v = (byte) (0x55 ^ key);
            int len = in.length() / 2;
            char[] charArray = in.toCharArray();
            byte[] b = new byte[len];
            // An odd-length input ignores its last character; a character missing from the
            // alphabet makes indexOf return -1, whose bits are ORed into the byte.
            for (int i = 0; i < len; i++) {
                b[i] = (byte) ("".indexOf(charArray[i * 2]) << 4 | "".indexOf(charArray[i * 2 + 1]));
            }
            int len2 = b.length;
            byte[] passByte = b;
            b[0] = (byte) (0x1d ^ b[0]);
            // The first round chains on the already-transformed first byte, while later rounds
            // chain on the raw byte saved before each overwrite; passByte and b are the same
            // array.
            byte preValue = b[0];
            for (int i = 1; i < len2; i++) {
                byte rawValue = b[i];
                passByte[i] = (byte) (preValue ^ passByte[i] ^ v);
                preValue = rawValue;
            }
            return new String(b, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Base64-decodes the input, XORs each byte with a repeating key chosen by i % key length, and
     * builds a string; with a 3-byte key the fifth decoded byte uses key[1]. Any exception is
     * swallowed and null is returned.
     */
    public static String decryptBase64String(String string) {
        String result = null;
        try {
            byte[] buf = Base64.decode(string, Base64.DEFAULT);
            int length = buf.length;
            byte[] key = "".getBytes();
            int len = key.length;
            for (int i = 0; i < length; i++) {
                buf[i] = (byte) (key[i % len] ^ buf[i]);
            }
            result = new String(buf, "");
        } catch (Exception e) {
        }
        return result;
    }
}
