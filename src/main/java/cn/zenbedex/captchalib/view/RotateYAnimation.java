/*
 * Spins a view around its vertical axis through one full turn per second, forever, using a Camera
 * to build a 3D rotation matrix for each frame. The center and the timing are set in initialize,
 * which the framework calls with the view size before the first frame.
 */
package cn.zenbedex.captchalib.view;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

/**
 * 绕Y轴旋转动画
 */
public class RotateYAnimation extends Animation {
    private int centerX;
    private int centerY;
    /**
     * One Camera reused for every frame; save and restore keep its rotation from building up
     * across frames.
     */
    private final Camera camera = new Camera();

    public RotateYAnimation() {
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Center in the view's own pixels, for example 50,30 for a 100x60 view.
        this.centerX = width / 2;
        this.centerY = height / 2;
        this.setDuration(1000L);
        this.setInterpolator(new LinearInterpolator());
        this.setRepeatCount(INFINITE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        Matrix matrix = transformation.getMatrix();
        this.camera.save();
        // Example: interpolatedTime 0.25 gives 90 degrees, showing the view edge-on.
        this.camera.rotateY(360.0F * interpolatedTime);
        this.camera.getMatrix(matrix);
        // The pre- and post-translate move the pivot from the top-left corner to the center: shift
        // to the origin, rotate, then shift back.
        matrix.preTranslate(-this.centerX, -this.centerY);
        matrix.postTranslate(this.centerX, this.centerY);
        this.camera.restore();
    }
}
