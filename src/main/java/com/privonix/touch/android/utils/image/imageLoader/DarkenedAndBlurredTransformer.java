/*
 * Adapts ImageUtils' blur-and-darken effect to the BitmapTransformer hook, so an ImageViewLoader
 * applies it to each loaded bitmap before showing it; the context is only passed through to
 * ImageUtils.
 */
package com.privonix.touch.android.utils.image.imageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.privonix.touch.android.utils.image.ImageUtils;

public class DarkenedAndBlurredTransformer implements ImageViewLoader.BitmapTransformer {


    private Context context;

    public DarkenedAndBlurredTransformer(Context context) {
        this.context = context;
    }

    @Override
    public Bitmap transform(Bitmap originalBitmap) {
        Drawable drawable = ImageUtils.getBlurredAndDarkened(context, originalBitmap);
        return ImageUtils.drawableToBitmap(drawable);
    }

}
