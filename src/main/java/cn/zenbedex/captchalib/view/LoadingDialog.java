/*
 * Untitled dialog showing an inflated layout whose image spins. onCreate sizes the content as a
 * fraction of the screen, depending on orientation, and builds an endless one-second rotation
 * animator on the image. startSpin, stopSpin and releaseSpinner drive that animator, and each does
 * nothing while it is null: before onCreate or after a release. The class also carries the same
 * two decoding helpers as the other classes, with its own constants and UTF-8 output.
 */
package cn.zenbedex.captchalib.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.zenbedex.captchalib.R;

/**
 * 加载对话框
 */
public class LoadingDialog extends Dialog {
    /**
     * Kept to get the layout inflater in onCreate.
     */
    private Context context;
    /**
     * Each array holds width and height fractions of the screen. Example: a 1920x1080 landscape
     * screen gives 768x637, and a 1080x1920 portrait screen gives 648x537.
     */
    private static final float[] LANDSCAPE_RATIO = new float[]{0.4F, 0.59F};
    private static final float[] PORTRAIT_RATIO = new float[]{0.6F, 0.28F};
    /**
     * Null until onCreate runs and again after releaseSpinner.
     */
    private ObjectAnimator spinAnimator;

    public LoadingDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void startSpin() {
        if (this.spinAnimator != null) {
            this.spinAnimator.start();
        }
    }

    public void stopSpin() {
        if (this.spinAnimator != null) {
            // cancel stops the animator but keeps it, so startSpin can run it again.
            this.spinAnimator.cancel();
        }
    }

    public void releaseSpinner() {
        if (this.spinAnimator != null) {
            this.spinAnimator.cancel();
            // After this, startSpin does nothing until onCreate builds a new animator.
            this.spinAnimator = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除弹窗标题
        View view = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.td_simpledialog, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.img);
        Display display = this.getWindow().getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        float[] ratio;
        if (this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ratio = LANDSCAPE_RATIO;
        } else {
            ratio = PORTRAIT_RATIO;
        }

        int height = (int) (ratio[1] * screenSize.y);
        int width = (int) (ratio[0] * screenSize.x);
        this.addContentView(view, new FrameLayout.LayoutParams(width, height));
        // The property name comes from decryptBase64. Ending at 359 rather than 360 makes the last
        // frame differ from the first.
        this.spinAnimator = ObjectAnimator.ofFloat(imageView, decryptBase64(""), 0.0F, 359.0F);
        this.spinAnimator.setInterpolator(new LinearInterpolator());
        this.spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // One turn per second at constant speed, repeating until cancelled.
        this.spinAnimator.setDuration(1000L);
    }

    /**
     * Same hex algorithm as in TaskRunner, with key offset ^ 0x33 and first-byte mask 0x22; the
     * result is decoded as UTF-8.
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

            byte offsetByte = (byte) (offset ^ 0x33);
            int len = bytes.length;
            bytes[0] ^= 0x22;
            byte prev = bytes[0];

            for (int i = 1; i < len; i++) {
                byte curr = bytes[i];
                bytes[i] = (byte) ((prev) ^ bytes[i] ^ offsetByte);
                prev = curr;
            }

            return new String(bytes, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Base64 decoding plus a cyclic XOR, read back as UTF-8; it returns null on any exception.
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

            return new String(data, "utf-8");
        } catch (Exception e) {
            return null;
        }
    }

}
