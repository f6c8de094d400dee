// Stand-in for com.lianlian.face.DetectionInfo of the native face SDK (not served here): the
// card edges, light and focus found in the last frame, and the crops of a detected card.
package com.lianlian.face;

import android.graphics.Bitmap;

public class DetectionInfo {
    /** 0 front, 1 back. */
    public int cardType;
    public boolean topEdge;
    public boolean bottomEdge;
    public boolean leftEdge;
    public boolean rightEdge;
    /** -1 too dark, 0 fine, 1 too bright. */
    public int lightType;
    public boolean isNeedFocus;
    public Bitmap frontBitmap;
    public Bitmap frontFaceBitmap;
    public Bitmap backBitmap;
    /** Set by a detector that saves the sides it saw to files; this one keeps them in memory. */
    public boolean isHasFront;
    public boolean isHasBack;
    public String frontImagePath;
    public String backImagePath;

    public boolean detected() {
        return topEdge && bottomEdge && leftEdge && rightEdge;
    }
}
