/*
 * Animates three filled dots in a row, with the accent colour travelling from dot 1 to 2 to 3 and
 * back to 1 over each cycle of animationLength ms. Each third of the cycle cross-fades the accent
 * from one dot into the next using per-channel linear interpolation. The phase comes from the
 * absolute elapsed-realtime clock, so every instance with the same length stays in step. Each draw
 * posts an invalidation 25 ms later to keep the animation running.
 */
package com.privonix.touch.android.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TypingDrawable extends Drawable {
    private final int colorAccent;
    private final int colorRegular;
    private final int animationLength;
    private final Paint paint;
    private final Handler handler;

    public TypingDrawable(int colorAccent, int colorRegular, int animationLength) {
        this.colorAccent = colorAccent;
        this.colorRegular = colorRegular;
        this.animationLength = animationLength;

        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStyle(Paint.Style.FILL);
        this.handler = new Handler();
    }

    /**
     * Linear interpolation of each ARGB channel, truncated to int. A fraction of 0 returns from
     * and 1 returns to; for example, alpha going from 0 to 255 at a fraction of 0.5 gives 127.
     */
    private int compileColor(int from, int to, float fraction) {
        int fromA = Color.alpha(from);
        int fromR = Color.red(from);
        int fromG = Color.green(from);
        int fromB = Color.blue(from);

        int toA = Color.alpha(to);
        int toR = Color.red(to);
        int toG = Color.green(to);
        int toB = Color.blue(to);

        return Color.argb((int) (fromA + (toA - fromA)*fraction),
                (int) (fromR + (toR - fromR)*fraction),
                (int) (fromG + (toG - fromG)*fraction),
                (int) (fromB + (toB - fromB)*fraction));
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        // Each dot's radius is half the bounds height.
        int halfHeight = bounds.height()/2;
        int centerY = bounds.top + halfHeight;
        // Three diameters take 6*halfHeight, and the leftover width is split into two gaps. For
        // 100x20 bounds, halfHeight is 10, the gap is 20 and the centres fall at 10, 50 and 90. If
        // the width is less than three times the height, the gap is negative and the dots overlap.
        int gap = (bounds.width() - halfHeight*2*3)/2;

        long time = SystemClock.elapsedRealtime();
        float animationFraction = (float) (time % this.animationLength)/this.animationLength;

        int color1;
        int color2;
        int color3;

        if (animationFraction <= 0.33333334f) {
            float fraction = animationFraction/0.33333334f;
            color1 = compileColor(this.colorAccent, this.colorRegular, fraction);
            color2 = compileColor(this.colorRegular, this.colorAccent, fraction);
            color3 = this.colorRegular;
        } else if (animationFraction <= 0.6666667f) {
            float fraction = (animationFraction - 0.33333334f)/0.33333334f;
            color1 = this.colorRegular;
            color2 = compileColor(this.colorAccent, this.colorRegular, fraction);
            color3 = compileColor(this.colorRegular, this.colorAccent, fraction);
        } else {
            float fraction = (animationFraction - 0.6666667f)/0.33333334f;
            // Float rounding can push the fraction just past 1 near the end of the cycle; clamping
            // keeps the interpolated channels from overshooting the target colour.
            if (fraction > 1) fraction = 1;

            color1 = compileColor(this.colorRegular, this.colorAccent, fraction);
            color2 = this.colorRegular;
            color3 = compileColor(this.colorAccent, this.colorRegular, fraction);
        }

        int x = bounds.left + halfHeight;
        this.paint.setColor(color1);
        canvas.drawCircle(x, centerY, halfHeight, this.paint);

        // Advances from one centre to the next: one radius, the gap, and the next dot's radius.
        x += halfHeight + gap + halfHeight;
        this.paint.setColor(color2);
        canvas.drawCircle(x, centerY, halfHeight, this.paint);

        x += halfHeight + gap + halfHeight;
        this.paint.setColor(color3);
        canvas.drawCircle(x, centerY, halfHeight, this.paint);

        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidateSelf();
            }
        }, 25);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
