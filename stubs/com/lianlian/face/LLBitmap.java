// Stand-in for com.lianlian.face.LLBitmap of the native face SDK (not served here): a crop and its
// sharpness score, 0 when the crop failed the check.
package com.lianlian.face;

import android.graphics.Bitmap;

public class LLBitmap {
    public Bitmap bitmap;
    public int score;
}
