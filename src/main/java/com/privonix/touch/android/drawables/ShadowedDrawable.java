/*
 * Draws a source drawable with a drop shadow beneath it, rendering both once into an offscreen
 * ARGB bitmap that is reused until the bounds' width or height change. Properties holds the shadow
 * settings, with spread, offsets and cut-off converted from dp to pixels. getSourcePaddings turns
 * those settings into insets that shrink and shift the source inside the canvas. draw paints the
 * shadow first, shifted by the cut-off, then the source on top. A Properties object passed to
 * setProperties only takes effect when the bitmap is next rebuilt.
 */
package com.privonix.touch.android.drawables;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.privonix.touch.android.App;
import com.privonix.touch.android.utils.image.ImageUtils;

public class ShadowedDrawable extends Drawable {
    private Drawable sourceDrawable;

    private Paint paint;
    private Properties properties;

    private Bitmap resultToDraw;
    /**
     * Size the cached bitmap was built for; a difference from the current bounds size discards the
     * cache.
     */
    int oldHeight;
    int oldWidth;




    public ShadowedDrawable(Drawable source) {
        sourceDrawable = source;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        properties = new Properties();
    }


    /**
     * Insets the full canvas by getSourcePaddings. With density 2, the default spread of 10dp and
     * offsets of 2dp, and a cut-off of 0, spread is 20 and offset is 4, so left and top are 16 and
     * right and bottom are 24. On a 200x200 canvas the source rect is then (16,16)-(176,176).
     */
    private Rect getSourcePos(int canvasWidth, int canvasHeight) {
        Rect padding = getSourcePaddings();
        Rect bounds = new Rect();
        bounds.left = padding.left;
        bounds.top = padding.top;
        bounds.right = canvasWidth - padding.right;
        bounds.bottom = canvasHeight - padding.bottom;
        return bounds;
    }

    public Rect getSourcePaddings() {
        Rect result = new Rect();
        // The offset is subtracted on the left and top and added on the right and bottom, so the
        // source moves up and left while the total padding per axis stays 2*(spread - cutOf).
        result.left =properties.shadowSpread - properties.shadowCutOf- properties.shadowXOffset;
        result.right = properties.shadowSpread - properties.shadowCutOf +properties.shadowXOffset;
        result.top = properties.shadowSpread - properties.shadowCutOf - properties.shadowYOffset;
        result.bottom = properties.shadowSpread - properties.shadowCutOf + properties.shadowYOffset;
        return result;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }



    @Override
    public void draw(Canvas canvas) {
        int myWidth = getBounds().right -getBounds().left;
        int myHeight = getBounds().bottom -getBounds().top;
        // Only a size change clears the cache; changed properties or source content are not picked
        // up until then.
        if ((oldWidth != myWidth) || (oldHeight != myHeight)) resultToDraw = null;

        if (resultToDraw == null) {
            oldWidth = myWidth;
            oldHeight = myHeight;
            resultToDraw = Bitmap.createBitmap(myWidth,myHeight, Bitmap.Config.ARGB_8888);
            Canvas localCanvas = new Canvas(resultToDraw);
            Rect sourceBounds = getSourcePos(myWidth, myHeight);
            int width = sourceBounds.right - sourceBounds.left;
            int height = sourceBounds.bottom - sourceBounds.top;

            Bitmap originalBitmap = ImageUtils.drawInBitmap(sourceDrawable,width,height,null);
            // The shadow bitmap is larger by the cut-off on every side, and drawing it at -cutOf
            // below clips that margin off the canvas edges.
            int scaledSize = myWidth + properties.shadowCutOf*2;

            Drawable scaledDrawable =
                    new BitmapDrawable(App.getContext().getResources(),originalBitmap);

            Bitmap shadowedBitmap = ImageUtils.createShadow(scaledDrawable,
                    scaledSize,
                    myHeight + properties.shadowCutOf*2,
                    properties.shadowAlpha,
                    properties.shadowColor,
                    properties.shadowRadius
            );

            localCanvas.drawBitmap(shadowedBitmap,-properties.shadowCutOf,-properties.shadowCutOf,paint);

            // The source is drawn after the shadow so it covers the shadow wherever they overlap.
            localCanvas.drawBitmap(originalBitmap,null,sourceBounds,paint);

        }
        // The cached bitmap is stretched to the current bounds, which match its size because of
        // the check above.
        canvas.drawBitmap(resultToDraw,null,getBounds(),paint);

    }

    @Override
    public int getIntrinsicWidth() {
        return sourceDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return sourceDrawable.getIntrinsicHeight();
    }

    @Override
    public int getMinimumWidth() {
        return sourceDrawable.getMinimumWidth();
    }

    @Override
    public int getMinimumHeight() {
        return sourceDrawable.getMinimumHeight();
    }

    /**
     * Alpha and colour filter are ignored, so the paint always draws at full opacity and without a
     * filter.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }





    /**
     * Colour, alpha and radius are used as given; the other public fields hold pixels and are
     * meant to be set through the dp setters, though direct writes bypass the conversion.
     */
    public static class Properties {
        public int shadowColor = Color.BLACK;
        public int shadowAlpha = 77;
        public int shadowRadius = 25;
        public int shadowSpread;
        public int shadowXOffset;
        public int shadowYOffset;
        public int  shadowCutOf;

        public Properties() {
            setShadowSpread(10);
            setShadowXOffset(2);
            setShadowYOffset(2);

        }

        /**
         * The cast truncates toward zero: 1.3dp at density 1.5 is 1.95 and becomes 1 pixel.
         */
        private int getPixelSize(float dpSize) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    dpSize,
                    App.getContext().getResources().getDisplayMetrics());
        }

        public void setShadowSpread(float shadowSpreadDP) {
            shadowSpread = getPixelSize(shadowSpreadDP);
        }

        public void setShadowXOffset(float shadowXOffsetDP) {
            this.shadowXOffset = getPixelSize(shadowXOffsetDP);
        }

        public void setShadowYOffset(float shadowYOffsetDP) {
            shadowYOffset = getPixelSize(shadowYOffsetDP);
        }


        public void setShadowCutOf(float shadowCutOfDP) {
            this.shadowCutOf = getPixelSize(shadowCutOfDP);
        }
    }
}
