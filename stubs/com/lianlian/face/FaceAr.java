// Stand-in for com.lianlian.face.FaceAr, the native liveness detector (not served here). It works
// on the luma of each NV21 frame: the face is the bright region (luma above 150) on a darker
// background; blink and smile are changes of the upper and lower thirds of the face, turns and
// shakes are moves of its centre, measured against the first frame of each action.
package com.lianlian.face;

import android.content.Context;

public class FaceAr {
    private FaceChangeListener listener;
    private int type;
    private float[] reference;
    private float minX;
    private float maxX;

    public interface FaceChangeListener {
        void onLoseFace();

        void onDetFace(boolean isFace);
    }

    public void init(Context context, FaceChangeListener listener) {
        this.listener = listener;
    }

    /** The action to look for next: the ordinal of FVSdk.FVLivingType. */
    public void setType(int type) {
        this.type = type;
        reference = null;
    }

    /** 1 when the action is done in this frame, 0 when not (yet), -1 for an unreadable frame. */
    public int faceDet(byte[] nv21, int width, int height, FaceInfo info, boolean analyse) {
        if (nv21 == null || nv21.length < width * height) {
            return -1;
        }
        int[] box = FaceUtil.brightBox(nv21, width, height, 150);
        info.hasFace = box != null && (box[2] - box[0]) * (box[3] - box[1]) * 50 > width * height;
        if (listener != null) {
            listener.onDetFace(info.hasFace);
        }
        if (!info.hasFace) {
            info.isFaceToScreen = false;
            if (analyse && listener != null) {
                listener.onLoseFace();
            }
            return 0;
        }
        info.faceX = box[0];
        info.faceY = box[1];
        info.faceSize = Math.max(box[2] - box[0], box[3] - box[1]);
        float centreX = (box[0] + box[2]) / 2f;
        info.isFaceToScreen = Math.abs(centreX - width / 2f) < width / 4f
                && Math.abs((box[1] + box[3]) / 2f - height / 2f) < height / 4f;
        if (!analyse) {
            return 0;
        }
        int third = (box[3] - box[1]) / 3;
        float[] now = {centreX, FaceUtil.meanLuma(nv21, width, box[0], box[1], box[2], box[1] + third),
                FaceUtil.meanLuma(nv21, width, box[0], box[3] - third, box[2], box[3])};
        if (reference == null) {
            reference = now;
            minX = maxX = centreX;
            return 0;
        }
        minX = Math.min(minX, centreX);
        maxX = Math.max(maxX, centreX);
        float move = info.faceSize * 0.15f;
        switch (type) {
            case 0:
                return Math.abs(now[1] - reference[1]) > reference[1] * 0.15f ? 1 : 0;
            case 1:
                return Math.abs(now[2] - reference[2]) > reference[2] * 0.15f ? 1 : 0;
            case 2:
                return reference[0] - minX > move && maxX - reference[0] > move ? 1 : 0;
            case 3:
                return reference[0] - centreX > move ? 1 : 0;
            default:
                return centreX - reference[0] > move ? 1 : 0;
        }
    }

    public void release() {
        listener = null;
    }
}
