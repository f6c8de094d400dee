/*
 * Object exposed to the challenge page's script. JavascriptInterface methods run on a WebView
 * background thread, so onResult and onErrorMessage post through webView to reach the UI thread.
 * getToken returns its value directly, so it calls Callback on that background thread.
 */
package cn.zenbedex.captchalib.bridge;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * 验证页面脚本调用的桥接对象，结果转到主线程交给回调
 */
public class TDJsBridge {
    private final WebView webView;
    private final Callback callback;

    public TDJsBridge(WebView webView, Callback callback) {
        this.webView = webView;
        this.callback = callback;
    }

    @JavascriptInterface
    public String getToken(String flag) {
        return callback.getToken(flag);
    }

    @JavascriptInterface
    public void onResult(final String result) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    @JavascriptInterface
    public void onErrorMessage(final String result) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                callback.onErrorMessage(result);
            }
        });
    }

    public interface Callback {
        String getToken(String flag);

        void onResult(String result);

        void onErrorMessage(String result);
    }
}
