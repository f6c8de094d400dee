// Stand-in for com.lianlian.face.FaceUtil of the native face SDK (not served here): finds the face
// on a still picture as the bright region (luma above 150) of its pixels.
package com.lianlian.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

public class FaceUtil {

    public static void init(Context context) {
    }

    /** The face crop, or null when there is no face. */
    public static Bitmap findFaceInBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] luma = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            luma[i] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
        }
        int[] box = brightBox(luma, w, h, 150);
        if (box == null || (box[2] - box[0]) * (box[3] - box[1]) * 50 < w * h || box[2] - box[0] == w) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, box[0], box[1], box[2] - box[0], box[3] - box[1]);
    }

    public static Bitmap findFaceInBitmap1(Bitmap bitmap) {
        return findFaceInBitmap(bitmap);
    }

    /** left, top, right, bottom of the pixels whose luma is above threshold, or null. */
    static int[] brightBox(byte[] luma, int width, int height, int threshold) {
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((luma[y * width + x] & 0xff) > threshold) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        return right < 0 ? null : new int[]{left, top, right + 1, bottom + 1};
    }

    static float meanLuma(byte[] luma, int width, int left, int top, int right, int bottom) {
        long sum = 0;
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                sum += luma[y * width + x] & 0xff;
                n++;
            }
        }
        return n == 0 ? 0 : (float) sum / n;
    }
}
