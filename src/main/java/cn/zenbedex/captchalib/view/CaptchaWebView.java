/*
 * WebView hosted by the captcha dialog. It loads through CaptchaWebViewClient, enables JavaScript,
 * and turns off caching, zoom, scrolling, long-click and file access. It also removes three
 * JavaScript interfaces by name. Each touch event is recorded in an in-memory log as the elapsed
 * time and the pressure, and an ACTION_DOWN within 300 ms of the previous down is dropped. Errors
 * and timestamps reported to it go to one EventListener, which CaptchaDialog sets.
 */
package cn.zenbedex.captchalib.view;

import android.content.Context;
import android.util.Base64;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import cn.zenbedex.captchalib.webview.CaptchaWebViewClient;

/**
 * 自定义 WebView，配置安全设置
 */
public class CaptchaWebView extends WebView {
    private EventListener listener;
    /**
     * Stays 0 until the first touch, then serves as the base for every logged interval.
     */
    private long firstTouchTime;
    /**
     * Time of the last ACTION_DOWN. Starting at 0 makes the gap so large that the first down is
     * always accepted.
     */
    private long lastTouchTime;
    /**
     * Holds one string per touch event. Nothing shown here ever clears it.
     */
    private ArrayList eventLog;

    public CaptchaWebView(Context context) {
        super(context);
        this.firstTouchTime = 0L;
        this.lastTouchTime = 0L;
        this.setupWebView();
    }

    private void setupWebView() {
        this.setWebViewClient(new CaptchaWebViewClient());
        // Created here, before any touch can arrive.
        this.eventLog = new ArrayList();
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        this.setOverScrollMode(OVER_SCROLL_NEVER);
        this.setScrollContainer(false);
        this.setLongClickable(false);
        WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setAppCacheEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        this.configureSettings(settings);
    }

    private void configureSettings(WebSettings settings) {
        settings.setAllowFileAccess(false);
        this.removeJavascriptInterface(decryptHexKeyed("", 80));
        this.removeJavascriptInterface(decryptBase64(""));
        this.removeJavascriptInterface(decryptBase64(""));
        settings.setAllowFileAccessFromFileURLs(false);
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the live list itself, so entries added later also appear in it.
     */
    public List getEventLog() {
        return this.eventLog;
    }

    public void reportError(int errorCode, String errorMsg) {
        if (this.listener != null) {
            this.listener.onError(errorCode, errorMsg);
        }

    }

    public void reportTimestamp(long timestamp) {
        if (this.listener != null) {
            this.listener.onTimestamp(timestamp);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The first event of any kind sets the base time.
        if (this.firstTouchTime == 0L) {
            this.firstTouchTime = System.currentTimeMillis();
        }

        float pressure = event.getPressure();
        long currentTime = System.currentTimeMillis();
        long touchInterval = currentTime - this.firstTouchTime;
        // Example: an event 1500 ms after the first touch with pressure 0.8 logs 1500, the decoded
        // separator, then 0.8.
        String logEntry = touchInterval + decryptBase64("") + pressure;
        this.eventLog.add(logEntry);
        // Every event is logged before this check, so a dropped down still appears in the log.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            currentTime = System.currentTimeMillis();
            long timeSinceLast = currentTime - this.lastTouchTime;
            // 两次按下间隔过短时不处理
            if (timeSinceLast < 300L) {
                this.lastTouchTime = currentTime;
                return false;
            }

            this.lastTouchTime = currentTime;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Same algorithm as in TaskRunner, with key offset ^ 0x08 and first-byte mask 0x52; offset 80
     * (0x50) gives key 0x58.
     */
    public static String decryptHexKeyed(String encoded, int offset) {
        try {
            int halfLen = encoded.length() / 2;
            char[] chars = encoded.toCharArray();
            byte[] bytes = new byte[halfLen];

            for (int i = 0; i < halfLen; i++) {
                int idx = i * 2;
                int high = "".indexOf(chars[idx]) << 4;
                int low = "".indexOf(chars[idx + 1]);
                bytes[i] = (byte) (high | low);
            }

            byte key = (byte) (offset ^ 0x08);
            int length = bytes.length;
            bytes[0] ^= 0x52;
            byte prev = bytes[0];

            for (int i = 1; i < length; i++) {
                byte curr = bytes[i];
                bytes[i] = (byte) ((prev) ^ bytes[i] ^ key);
                prev = curr;
            }

            return new String(bytes, "");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Base64 decoding plus a cyclic XOR; it returns null on any exception.
     */
    public static String decryptBase64(String base64String) {
        try {
            byte[] decoded = Base64.decode(base64String, Base64.DEFAULT);
            int length = decoded.length;
            byte[] key = "".getBytes();
            int keyLen = key.length;

            for (int i = 0; i < length; i++) {
                decoded[i] ^= key[i % keyLen];
            }

            return new String(decoded, "");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * WebView 事件回调
     */
    public interface EventListener {
        /**
         * 错误回调
         *
         * @param errCode 错误码
         * @param msg     错误信息
         */
        void onError(int errCode, String msg);

        /**
         * 关闭
         *
         * @param time 时间戳
         */
        void onTimestamp(long time);
    }
}
