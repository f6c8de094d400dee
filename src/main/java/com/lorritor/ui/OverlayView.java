/*
 * A custom view that draws the framing overlay for an ID card over a camera preview. It dims the
 * preview area outside a rounded guide rectangle, puts a faint gradient inside the guide, strokes
 * the guide outline, and draws each detected card edge in green with partial corner arcs.
 * setCameraPreviewRect must be called before setGuideAndRotation, because the gradient and the
 * dimming path are only built when the preview rect is known, and onDraw draws nothing without
 * them. setDetectionInfo updates the edge state and redraws, and setCheck makes the next frame use
 * a darker dim, once.
 */
package com.lorritor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.lianlian.face.DetectionInfo;

public class OverlayView extends View {
    /**
     * Converted from dp to pixels in the constructor: on a density of 3.0, 20 dp gives a 60 px
     * corner radius.
     */
    private static final int CORNER_RADIUS_DP = 20;
    /**
     * Raw pixels, not scaled by density.
     */
    private static final int GUIDE_STROKE_WIDTH = 4;

    private static final float CORNER_RADIUS_SIZE = 0.06666667f;
    /**
     * Indexed by rotation / 90: 0 gives TOP_BOTTOM, 90 gives LEFT_RIGHT, 180 gives BOTTOM_TOP and
     * 270 gives RIGHT_LEFT.
     */
    private static final GradientDrawable.Orientation[] GRADIENT_ORIENTATIONS = {
            GradientDrawable.Orientation.TOP_BOTTOM,
            GradientDrawable.Orientation.LEFT_RIGHT,
            GradientDrawable.Orientation.BOTTOM_TOP,
            GradientDrawable.Orientation.RIGHT_LEFT
    };

    private GradientDrawable mGradientDrawable;
    private Path mLockedBackgroundPath;
    private final Paint mLockedBackgroundPaint;
    private final Paint mGuidePaint;
    private final Paint mBackgroundPaint;

    private int mRotation;

    private int mRotationFlip = 1;
    /**
     * Set to density / 1.5 in the constructor, so a density of 3.0 gives 2.0.
     */
    private float mScale = 1.0f;

    private Bitmap mBitmap;
    /**
     * linesEdges holds top, right, bottom and left in that order; arcsEdges holds the corners
     * top-left, top-right, bottom-right and bottom-left.
     */
    private boolean[] linesEdges;
    private boolean[] arcsEdges;
    private RectF mRectF;
    private DetectionInfo mDInfo;
    private Rect mGuide;
    private Rect mLogoRect;
    private Rect mTorchRect;
    private Rect mCameraPreviewRect;

    private float mRadius;
    /**
     * A one-shot flag: onDraw clears it after the darker background has been drawn once.
     */
    private boolean isCheck;
    private int guideColor = Color.WHITE;


    public void setCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public void setGuideColor(int guideColor) {
        this.guideColor = guideColor;
    }

    /**
     * A null info is ignored, and the previous detection stays drawn.
     */
    public void setDetectionInfo(DetectionInfo info) {
        if (info != null) {
            mDInfo = info;

            // Both arrays are allocated on the first non-null info and then reused for later
            // updates.
            if (arcsEdges == null)
                arcsEdges = new boolean[4];

            // A corner counts only when both of its adjacent edges are detected, such as left and
            // top for the top-left corner.
            arcsEdges[0] = mDInfo.leftEdge && mDInfo.topEdge;
            arcsEdges[1] = mDInfo.topEdge && mDInfo.rightEdge;
            arcsEdges[2] = mDInfo.rightEdge && mDInfo.bottomEdge;
            arcsEdges[3] = mDInfo.bottomEdge && mDInfo.leftEdge;

            if (linesEdges == null)
                linesEdges = new boolean[4];

            linesEdges[0] = mDInfo.topEdge;
            linesEdges[1] = mDInfo.rightEdge;
            linesEdges[2] = mDInfo.bottomEdge;
            linesEdges[3] = mDInfo.leftEdge;

            invalidate();
        }
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mScale = getResources().getDisplayMetrics().density / 1.5f;

        mGuidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mLockedBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLockedBackgroundPaint.clearShadowLayer();
        mLockedBackgroundPaint.setStyle(Paint.Style.FILL);
        // Alpha 0xBB makes this dim darker than the 0x66 alpha used for the normal background.
        int grayColor = 0xBB000000;
        mLockedBackgroundPaint.setColor(grayColor);
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.clearShadowLayer();
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(0x66000000);

        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS_DP, context.getResources().getDisplayMetrics());
    }

    public void setCameraPreviewRect(Rect previewRect) {
        mCameraPreviewRect = previewRect;
    }

    public void setGuideAndRotation(final Rect guide, final int rotation) {
        mRotation = rotation;
        mGuide = guide;
        mRectF = new RectF(mGuide.left, mGuide.top, mGuide.right, mGuide.bottom);
        invalidate();

        Point point;
        // A rotation of 90 or 270 sets the flip to -1 and swaps the point's dimensions: with
        // mScale 2.0 the point is (80, 120) instead of (120, 80).
        if ((mRotation % 180) != 0) {
            point = new Point((int) (40 * mScale), (int) (60 * mScale));
            mRotationFlip = -1;
        } else {
            point = new Point((int) (60 * mScale), (int) (40 * mScale));
            mRotationFlip = 1;
        }

        if (mCameraPreviewRect != null) {

            // For example, a rotation of 270 gives index 3, which is RIGHT_LEFT, and 450 gives 5 %
            // 4 = 1, which is LEFT_RIGHT.
            GradientDrawable.Orientation orientation = GRADIENT_ORIENTATIONS[(mRotation / 90) % GRADIENT_ORIENTATIONS.length];
            // The gradient runs from white to black at alpha 50 of 255, fills the guide bounds,
            // and uses the same corner radius as the outline.
            mGradientDrawable = new GradientDrawable(orientation, new int[]{0xFFFFFFFF, 0xFF000000});
            mGradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            mGradientDrawable.setBounds(mGuide);
            mGradientDrawable.setCornerRadius(mRadius);
            mGradientDrawable.setAlpha(50);

            mLockedBackgroundPath = new Path();
            // With even-odd filling, the rounded guide inside the preview rect becomes a hole, so
            // only the band between the preview edges and the guide is dimmed.
            mLockedBackgroundPath.setFillType(Path.FillType.EVEN_ODD);
            mLockedBackgroundPath.addRect(new RectF(mCameraPreviewRect), Path.Direction.CW);
            mLockedBackgroundPath.addRoundRect(mRectF, mRadius, mRadius, Path.Direction.CW);

        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until a guide has been set with the preview rect known.
        if (mGuide == null || mGradientDrawable == null) {
            return;
        }
        canvas.save();

        //render the gradient inside the guide
        {
            mGradientDrawable.draw(canvas);
        }

        //render a greyed out background
        {
            // The darker paint is used only when a detection exists and setCheck(true) was called;
            // clearing isCheck makes the next frame go back to the lighter dim.
            if (mDInfo != null && isCheck) {
                canvas.drawPath(mLockedBackgroundPath, mLockedBackgroundPaint);
                isCheck = false;
            } else {
                canvas.drawPath(mLockedBackgroundPath, mBackgroundPaint);
            }
        }

        /* render ID card guide */
        mGuidePaint.clearShadowLayer();
        // The same paint is later changed to the detection colour, so the stroke settings and
        // guide colour are set again on every frame.
        mGuidePaint.setStrokeWidth(GUIDE_STROKE_WIDTH);
        mGuidePaint.setColor(guideColor);
        mGuidePaint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(mRectF, mRadius, mRadius, mGuidePaint);

        // draw the detected edges with their corner arcs

        mGuidePaint.clearShadowLayer();
        mGuidePaint.setColor(Color.parseColor("#24b482"));

        if (mDInfo != null) {
            // Each edge line stops mRadius short of both corners, and each edge adds the 45° half
            // of its two corner arcs on its own side. Two adjacent detected edges together
            // complete the 90° corner; for the top-left corner, left draws 180 to 225 and top
            // draws 225 to 270.
            if (mDInfo.topEdge) // top
            {
                canvas.drawLine(mGuide.left + mRadius, mGuide.top, mGuide.right - mRadius, mGuide.top, mGuidePaint);
                // The arc's oval is a square of twice the radius at the corner; the radius is
                // truncated to int first, so 60.7 becomes 60 and the square is 120 px.
                canvas.drawArc(getRectF(mGuide.left, mGuide.top, mGuide.left + ((int) mRadius) * 2, mGuide.top + ((int) mRadius) * 2), 225f, 45f, false, mGuidePaint);
                canvas.drawArc(getRectF(mGuide.right - ((int) mRadius) * 2, mGuide.top, mGuide.right, mGuide.top + ((int) mRadius) * 2), 270f, 45f, false, mGuidePaint);
            }

            if (mDInfo.bottomEdge) // bottom
            {
                canvas.drawLine(mGuide.left + mRadius, mGuide.bottom, mGuide.right - mRadius, mGuide.bottom, mGuidePaint);
                canvas.drawArc(getRectF(mGuide.left, mGuide.bottom - ((int) mRadius) * 2, mGuide.left + ((int) mRadius) * 2, mGuide.bottom), 90f, 45f, false, mGuidePaint);
                canvas.drawArc(getRectF(mGuide.right - ((int) mRadius) * 2, mGuide.bottom - ((int) mRadius) * 2, mGuide.right, mGuide.bottom), 45f, 45f, false, mGuidePaint);
            }

            if (mDInfo.leftEdge) // left
            {
                canvas.drawLine(mGuide.left, mGuide.top + mRadius, mGuide.left, mGuide.bottom - mRadius, mGuidePaint);
                canvas.drawArc(getRectF(mGuide.left, mGuide.top, mGuide.left + ((int) mRadius) * 2, mGuide.top + ((int) mRadius) * 2), 180f, 45f, false, mGuidePaint);
                canvas.drawArc(getRectF(mGuide.left, mGuide.bottom - ((int) mRadius) * 2, mGuide.left + ((int) mRadius) * 2, mGuide.bottom), 135f, 45f, false, mGuidePaint);
            }

            if (mDInfo.rightEdge) // right
            {
                canvas.drawLine(mGuide.right, mGuide.top + mRadius, mGuide.right, mGuide.bottom - mRadius, mGuidePaint);
                canvas.drawArc(getRectF(mGuide.right - ((int) mRadius) * 2, mGuide.top, mGuide.right, mGuide.top + ((int) mRadius) * 2), 315f, 45f, false, mGuidePaint);
                canvas.drawArc(getRectF(mGuide.right - ((int) mRadius) * 2, mGuide.bottom - ((int) mRadius) * 2, mGuide.right, mGuide.bottom), 0f, 45f, false, mGuidePaint);
            }
        }
        canvas.restore();
    }

    /**
     * Builds a float rectangle from integer bounds for the corner arcs.
     */
    private RectF getRectF(int left, int top, int right, int bottom) {
        RectF rf = new RectF();
        rf.left = left;
        rf.top = top;
        rf.right = right;
        rf.bottom = bottom;
        return rf;
    }

}
