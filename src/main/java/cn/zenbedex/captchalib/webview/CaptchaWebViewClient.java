/*
 * Follows loading of the captcha page in a WebView and reports back to the hosting CaptchaWebView.
 * Success reports the load time; a load error, an SSL error or an 8-second timeout reports an
 * error code. onPageStarted resets the shared finished and errorReported flags and starts a
 * TimeoutTimer that reads them when it expires. The first error sets errorReported, so later error
 * callbacks stay silent. Each callback casts the view to CaptchaWebView and throws
 * ClassCastException on any other WebView.
 */
package cn.zenbedex.captchalib.webview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Base64;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.zenbedex.captchalib.common.ErrorCodes;
import cn.zenbedex.captchalib.view.CaptchaWebView;

public class CaptchaWebViewClient extends WebViewClient {

    /**
     * Also the length of the countdown, which ticks once per 1000 ms.
     */
    private static final int TIMEOUT_MILLIS = 8000;

    private long pageStartTime = 0;
    /**
     * Package-private so that TimeoutTimer can read it when it expires.
     */
    boolean finished = false;
    boolean errorReported = false;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        pageStartTime = System.currentTimeMillis();
        finished = false;
        errorReported = false;
        // Each page start creates and starts a new timer bound to this client and view.
        new TimeoutTimer(this, TIMEOUT_MILLIS, 1000L, view).start();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // After an error, no load time is reported for the same load.
        if (errorReported) {
            return;
        }
        // Example: a start at 1000 ms and a finish at 1450 ms give 450.
        long loadTime = System.currentTimeMillis() - pageStartTime;
        // Set before reporting, so a timer that expires later sees it and reports nothing.
        finished = true;
        // Loads a further URL into the same view; the URL comes from decodeBase64Xor.
        view.loadUrl(decodeBase64Xor(""));
        ((CaptchaWebView) view).reportTimestamp(loadTime);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (!errorReported) {
            // Set before the report, so a later SSL error or the timer cannot report a second
            // error.
            errorReported = true;
            ((CaptchaWebView) view).reportError(ErrorCodes.pageLoadErrorCode, ErrorCodes.pageLoadFailedMessage);
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling stops the load over the failed connection instead of proceeding. The
        // sslErrorCode report follows.
        handler.cancel();
        if (!errorReported) {
            errorReported = true;
            ((CaptchaWebView) view).reportError(ErrorCodes.sslErrorCode, "");
        }
        super.onReceivedSslError(view, handler, error);
    }

    /**
     * Decodes hex pairs, then XORs each byte with the previous (already key-adjusted) byte and the key.
     */
    public static String decodeHexXor(String s, int key) {
        // Same scheme as RequestPayload.decodeHexXor, but with keyByte = key ^ 0x12, a first-byte
        // mask of 10 and UTF-8 output. Example: key 5 gives 5 ^ 18 = 23.
        try {
            byte[] data = new byte[s.length() / 2];
            char[] chars = s.toCharArray();
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte)(("".indexOf(chars[i * 2]) << 4) | "".indexOf(chars[i * 2 + 1]));
            }
            byte keyByte = (byte)(key ^ 0x12);
            data[0] = (byte)(data[0] ^ 10);
            byte previous = data[0];
            for (int i = 1; i < data.length; i++) {
                byte current = data[i];
                data[i] = (byte)(previous ^ data[i] ^ keyByte);
                previous = current;
            }
            return new String(data, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Base64-decodes the input and XORs it with a repeating key.
     */
    public static String decodeBase64Xor(String s) {
        // Shared with TimeoutTimer, which calls it for its timeout message.
        try {
            byte[] decoded = Base64.decode(s, Base64.DEFAULT);
            byte[] keyBytes = "".getBytes();
            for (int i = 0; i < decoded.length; i++) {
                decoded[i] ^= keyBytes[i % keyBytes.length];
            }
            return new String(decoded, "utf-8");
        } catch (Exception e) {
            return null;
        }
    }
}
