// Stand-in for com.lianlian.face.ImageUtil of the native face SDK (not served here): NV21 preview
// frames to bitmaps, and a crop scored by its sharpness.
package com.lianlian.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class ImageUtil {

    public static Bitmap byte2Bitmap(byte[] nv21, int width, int height) {
        return crop(nv21, width, height, new Rect(0, 0, width, height), Bitmap.Config.ARGB_8888);
    }

    /** Crops rect (clipped to the frame); score is its sharpness, 0 below minScore. */
    public static void byte2BitmapByCheck(LLBitmap out, byte[] nv21, int width, int height, Rect rect,
                                          float minScore, Bitmap.Config config) {
        Rect r = new Rect(rect);
        if (!r.intersect(0, 0, width, height) || r.width() < 3 || r.height() < 3) {
            out.score = 0;
            return;
        }
        int score = sharpness(nv21, width, r);
        out.score = score < minScore ? 0 : score;
        if (out.score != 0) {
            out.bitmap = crop(nv21, width, height, r, config);
        }
    }

    /** Mean absolute difference of neighbouring luma samples inside r. */
    static int sharpness(byte[] nv21, int width, Rect r) {
        long sum = 0;
        int n = 0;
        for (int y = r.top; y < r.bottom - 1; y++) {
            for (int x = r.left; x < r.right - 1; x++) {
                int v = nv21[y * width + x] & 0xff;
                sum += Math.abs(v - (nv21[y * width + x + 1] & 0xff)) + Math.abs(v - (nv21[(y + 1) * width + x] & 0xff));
                n++;
            }
        }
        return n == 0 ? 0 : (int) (sum * 10 / n);
    }

    static Bitmap crop(byte[] nv21, int width, int height, Rect r, Bitmap.Config config) {
        int[] pixels = new int[r.width() * r.height()];
        int frame = width * height;
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                int luma = nv21[y * width + x] & 0xff;
                int uv = frame + (y / 2) * width + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int red = clamp(luma + (int) (1.402f * v));
                int green = clamp(luma - (int) (0.344f * u + 0.714f * v));
                int blue = clamp(luma + (int) (1.772f * u));
                pixels[(y - r.top) * r.width() + x - r.left] = 0xff000000 | (red << 16) | (green << 8) | blue;
            }
        }
        return Bitmap.createBitmap(pixels, r.width(), r.height(), config);
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : Math.min(255, c);
    }
}
