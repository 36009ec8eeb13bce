/*
 * Pulses a rasterised copy of a drawable by scaling it down and back up in a repeating cycle.
 * onBoundsChange renders the source at the new size, applying any stored colour filter only for
 * that render. draw derives the current scale from the time elapsed since the first draw, then
 * posts its own invalidation 50 ms later through a Handler, so the animation keeps going for as
 * long as draw is called. Nothing is drawn until bounds have been set.
 */
package com.privonix.touch.android.drawables;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonix.touch.android.utils.Utils;
import com.privonix.touch.android.utils.image.ImageUtils;

public class SizeAnimationDrawable extends Drawable {
    private final Drawable sourceDrawable;
    private final int widthDeviation;
    private final int animationTime;
    private final Paint paint;
    private final Handler handler;

    private Bitmap bmp;
    private long animationStartTime;
    private ColorFilter colorFilter;

    /**
     *
     * @param deviation
     *          This is a deviation of animation in dp. For example, if this is
     *          20 and the initial width of drawable is 100, then the
     *          width will shrink from 100 to 80 and grow back.
     * @param animationTime
     *          in millisecond.
     */
    public SizeAnimationDrawable(Drawable sourceDrawable, float deviation, int animationTime) {
        this.sourceDrawable = sourceDrawable;
        this.widthDeviation = Utils.getPixelSize(deviation);
        this.animationTime = animationTime;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A Handler built with no arguments posts to the looper of the thread that constructs the
        // drawable, and creating it throws if that thread has no looper.
        this.handler = new Handler();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (this.bmp == null)
            return;

        if (this.animationStartTime == 0)
            this.animationStartTime = SystemClock.elapsedRealtime();

        long timeFromStart = SystemClock.elapsedRealtime() - this.animationStartTime;
        // Position within the current cycle, in the range 0 to just under 1.
        float timeFraction = (float) (timeFromStart % this.animationTime) / this.animationTime;

        // Triangle wave that peaks mid-cycle. With a 20px deviation, a fraction of 0.25 gives 5
        // and 0.5 gives 10; doubling then yields 10 and 20, so the full deviation is reached at
        // the midpoint.
        float widthChange =  timeFraction < 0.5
                ? this.widthDeviation*timeFraction
                : this.widthDeviation*(1 - timeFraction);

        widthChange *= 2;

        // For a 100px-wide bitmap and a 20px change, ratio is 0.8 and the height shrinks by 20%.
        // Translating by half of each shrink keeps the scaled image centred on the original area.
        float ratio = 1 - widthChange/this.bmp.getWidth();
        float verticalOffset = (1 - ratio)*this.bmp.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        matrix.postTranslate(widthChange/2, verticalOffset/2);
        canvas.drawBitmap(this.bmp, matrix, this.paint);

        // Schedules the next frame; the loop stops only when draw stops being called.
        this.handler.postDelayed(() -> invalidateSelf(), 50);
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);

        // The filter is set on the source only while rasterising and then cleared, so a new colour
        // filter appears only after the next bounds change.
        if (this.colorFilter != null)
            this.sourceDrawable.setColorFilter(this.colorFilter);

        this.bmp = ImageUtils.drawInBitmap(this.sourceDrawable, bounds.width(), bounds.height(), null);
        this.sourceDrawable.setColorFilter(null);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
