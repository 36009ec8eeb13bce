/*
 * Stand-in for the unavailable androidx.renderscript library (no Maven registry serves it): only
 * the members BlurUtil calls, done in plain Java on the CPU.
 */
package androidx.renderscript;

import android.graphics.Bitmap;

/**
 * A copy of a bitmap's pixels, as ARGB ints in rows from the top.
 */
public class Allocation {

    final int width;
    final int height;
    final int[] pixels;

    private Allocation(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new Allocation(width, height, pixels);
    }

    /**
     * The bitmap must have this allocation's size.
     */
    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
