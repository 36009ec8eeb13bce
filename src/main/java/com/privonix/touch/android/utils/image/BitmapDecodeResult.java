package com.privonix.touch.android.utils.image;

import android.graphics.Bitmap;

/**
 * A decoded, possibly subsampled bitmap together with the full size of the picture it came from,
 * so a cache can tell whether a bigger decode is possible.
 */
public class BitmapDecodeResult {
    /**
     * Unlike the original size, the bitmap may be replaced after construction.
     */
    public Bitmap bitmap;
    public final int originalWidth;
    public final int originalHeight;

    public BitmapDecodeResult(Bitmap bitmap, int originalWidth, int originalHeight) {
        this.bitmap = bitmap;
        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
    }
}
