// Stand-in for com.lianlian.face.OCR, the native ID-card detector (not served here). On the luma of
// each NV21 frame inside the region of interest it finds the card as the bright region (luma above
// 150), reports which edges lie inside the region, the light and the focus, and when all is well
// hands the card crop, and on the front the face crop (right third), to the listener.
package com.lianlian.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

public class OCR {
    private OcrDetListener listener;
    private int type;
    private Rect roi;

    public interface OcrDetListener {
        boolean detSuccess(int type, Bitmap cardBitmap, Bitmap faceBitmap, float score1, float score2, float score3);
    }

    public void init(Context context) {
    }

    public void setOcrDetListener(OcrDetListener listener) {
        this.listener = listener;
    }

    /** 0 looks for the front, 1 for the back. */
    public void setType(int type) {
        this.type = type;
    }

    public void setRoi(int left, int top, int right, int bottom) {
        roi = new Rect(left, top, right, bottom);
    }

    /** The guide frame in view pixels: the region of interest scaled from the preview to the view. */
    public void getFrame(int viewHeight, int viewWidth, int previewWidth, int previewHeight, int orientation, Rect out) {
        Rect r = roi == null ? new Rect(0, 0, previewHeight, previewWidth) : roi;
        out.set(r.left * viewWidth / previewHeight, r.top * viewHeight / previewWidth,
                r.right * viewWidth / previewHeight, r.bottom * viewHeight / previewWidth);
    }

    public boolean cardDet(byte[] nv21, int width, int height, DetectionInfo info, float minFocus) {
        Rect r = roi == null ? new Rect(0, 0, width, height) : new Rect(roi);
        if (!r.intersect(0, 0, width, height)) {
            r.set(0, 0, width, height);
        }
        info.cardType = type;
        float light = FaceUtil.meanLuma(nv21, width, r.left, r.top, r.right, r.bottom);
        info.lightType = light < 40 ? -1 : light > 235 ? 1 : 0;
        int[] box = FaceUtil.brightBox(crop(nv21, width, r), r.width(), r.height(), 150);
        info.topEdge = box != null && box[1] > 0;
        info.leftEdge = box != null && box[0] > 0;
        info.bottomEdge = box != null && box[3] < r.height();
        info.rightEdge = box != null && box[2] < r.width();
        if (!info.detected()) {
            info.isNeedFocus = false;
            return false;
        }
        Rect card = new Rect(r.left + box[0], r.top + box[1], r.left + box[2], r.top + box[3]);
        info.isNeedFocus = ImageUtil.sharpness(nv21, width, card) < minFocus;
        boolean isCard = card.width() * 2 > r.width() && card.width() > card.height();
        if (!isCard || info.isNeedFocus || info.lightType == -1 || listener == null) {
            return false;
        }
        Bitmap cardBitmap = ImageUtil.crop(nv21, width, height, card, Bitmap.Config.ARGB_8888);
        Bitmap face = Bitmap.createBitmap(cardBitmap, cardBitmap.getWidth() * 2 / 3, 0,
                cardBitmap.getWidth() / 3, cardBitmap.getHeight());
        return listener.detSuccess(type, cardBitmap, face, 1f, 1f, 1f);
    }

    private static byte[] crop(byte[] nv21, int width, Rect r) {
        byte[] out = new byte[r.width() * r.height()];
        for (int y = 0; y < r.height(); y++) {
            System.arraycopy(nv21, (r.top + y) * width + r.left, out, y * r.width(), r.width());
        }
        return out;
    }

    public void release() {
        listener = null;
    }
}
