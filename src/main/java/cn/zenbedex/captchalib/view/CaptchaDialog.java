/*
 * Shows the captcha page in a dialog holding a CaptchaWebView. The constructor picks a size scale
 * from the screen metrics, starts loading the URL and exposes a TDJsBridge whose calls pass
 * through JsBridgeAdapter. onCreate then sizes the web view and installs CancelListenerAdapter.
 * Events from the web view, the bridge and cancel all reach the single CaptchaCallback set by
 * setListener, and each path checks it for null first. The callback may be set after construction,
 * because it is read only when an event arrives.
 */
package cn.zenbedex.captchalib.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import cn.zenbedex.captchalib.bridge.TDJsBridge;
import cn.zenbedex.captchalib.config.Config;

/**
 * 验证码对话框
 */
public class CaptchaDialog extends Dialog implements CaptchaWebView.EventListener {
    /**
     * Created and loading in the constructor, so the page can load before the dialog is shown.
     */
    private final CaptchaWebView webView;
    /**
     * Package-private so that JsBridgeAdapter and CancelListenerAdapter can read it.
     */
    CaptchaCallback listener;
    private int orientation;
    private float density;
    private float scale;

    public CaptchaDialog(Context context, String url, int orientation) {
        super(context);
        this.orientation = Configuration.ORIENTATION_PORTRAIT;
        this.density = -1.0F;
        this.scale = 1.0F;
        LinearLayout rootView = new LinearLayout(this.getContext());
        rootView.setOrientation(LinearLayout.VERTICAL);
        this.orientation = orientation;
        DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();
        this.density = metrics.density;
        int heightPixels = metrics.heightPixels;
        int widthPixels = metrics.widthPixels;
        // Example: a 1080x1920 screen gets 0.95 and a 720x1280 screen gets 0.85; a large or
        // extra-large screen layout overrides both with 1.0.
        if (heightPixels >= 1000 && widthPixels >= 1000) {
            this.scale = 0.95F;
        } else {
            this.scale = 0.85F;
        }
        if (isLargeScreen(context)) {
            this.scale = 1.0F;
        }

        this.webView = new CaptchaWebView(this.getContext());
        this.webView.setListener(this);
        this.webView.loadUrl(url);
        // The page can reach the bridge only under this name, which is read from Config with a
        // fixed fallback key.
        this.webView.addJavascriptInterface(new TDJsBridge(this.webView, new JsBridgeAdapter(this)),
                Config.orSetting(decryptBase64(""), "captcha.bridge"));
        this.webView.buildLayer();
    }

    private static boolean isLargeScreen(Context context) {
        // Masks out the size class of screenLayout, so LARGE and XLARGE both return true.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public void setListener(CaptchaCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(this.webView);
        // Example: density 3.0 and scale 0.95 give (int)(350*3*0.95) = 997 px wide; the height is
        // 897 in portrait and 797 in landscape.
        int width = dpToPx(350.0F);
        int height;
        // Uses the orientation passed to the constructor, not the current configuration.
        if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            height = (int) (width * 0.8D);
        } else {
            height = (int) (width * 0.9D);
        }

        // Keeps the params that setContentView gave the view and changes only their width and
        // height.
        ViewGroup.LayoutParams layoutParam = this.webView.getLayoutParams();
        layoutParam.height = height;
        layoutParam.width = width;
        this.webView.setLayoutParams(layoutParam);
        // 100 means 100 percent, so the page starts unzoomed.
        this.webView.setInitialScale(100);
        this.setOnCancelListener(new CancelListenerAdapter(this));
    }

    /**
     * Converts dp to pixels and multiplies by the screen scale, so the dialog shrinks on screens
     * smaller than 1000 px.
     */
    private int dpToPx(float dp) {
        byte factor;
        if (this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            factor = 1;
        } else {
            factor = 1;
        }

        return (int) (dp * factor * this.density * this.scale);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (this.listener != null) {
            this.listener.onError(errorCode, errorMsg);
        }

    }

    @Override
    public void onTimestamp(long timestamp) {
        this.notifyTimestamp(timestamp);
        if (this.listener != null) {
            this.listener.onClose();
        }

    }

    private void notifyTimestamp(long timestamp) {
        if (this.listener != null) {
            this.listener.onTimestamp(timestamp);
        }

    }

    /**
     * Same algorithm as in TaskRunner, with key offset ^ 0x75 and first-byte mask 0x6f; for
     * example, offset 32 gives key 0x55.
     */
    public static String decryptHexKeyed(String encrypted, int offset) {
        try {
            int length = encrypted.length() / 2;
            char[] chars = encrypted.toCharArray();
            byte[] bytes = new byte[length];

            for (int i = 0; i < length; i++) {
                int index = i * 2;
                int high = "".indexOf(chars[index]) << 4;
                int low = "".indexOf(chars[index + 1]);
                bytes[i] = (byte) (high | low);
            }

            byte offsetByte = (byte) (offset ^ 0x75);
            int len = bytes.length;
            bytes[0] ^= 0x6f;
            byte prev = bytes[0];

            for (int i = 1; i < len; i++) {
                byte curr = bytes[i];
                bytes[i] = (byte) ((prev) ^ bytes[i] ^ offsetByte);
                prev = curr;
            }

            return new String(bytes, "");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Base64 decoding plus a cyclic XOR; JsBridgeAdapter also calls it.
     */
    public static String decryptBase64(String encrypted) {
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

    /**
     * 验证码回调
     */
    public interface CaptchaCallback {
        /**
         * 获取Token
         * @return Token
         */
        String getToken();

        /**
         * 验证码弹框展示结果
         *
         * @param blackJson 结果
         */
        void onResult(String blackJson);

        /**
         * 捕获异常错误
         *
         * @param errCode 错误码
         * @param errMsg  错误信息
         */
        void onError(int errCode, String errMsg);

        /**
         * 窗体关闭时获的关闭时间
         *
         * @param time 关闭时间
         */
        void onTimestamp(long time);

        /**
         * 窗体关闭
         */
        void onClose();
    }
}
