/*
 * Wraps a source drawable and draws a repeating two-phase pulse around it. The source is rendered
 * into a cached bitmap that is sized to an area inset from the bounds by the spread values. In
 * phase 0, a copy tinted with pulsingColor grows outward toward the full bounds. In phase 1, a
 * tinted copy stretched over the full bounds fades out. The untinted source is then drawn on top.
 * While animating, each draw calls invalidateSelf, so frames continue until stop() is called.
 * start() must be called to begin the cycle.
 */
package com.privonix.touch.android.drawables;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.privonix.touch.android.utils.Utils;
import com.privonix.touch.android.utils.image.ImageUtils;

/**
 * Pulsing drawable is a wrapper for other drawable. Provides simple pulse animation for drawable
 * content.
 * Pulse radius is configured via params.
 */
public class PulsingDrawable extends Drawable {

    private Params params;
    private Paint paint;
    /**
     * The animation flag, phase and timestamp are changed only by start(), stop() and draw().
     */
    private boolean animate;
    private Bitmap sourceBmp;
    private Rect sourceBounds;
    /**
     * 0 is the growing phase and 1 is the fading phase.
     */
    private int animationPhase;
    /**
     * 0 means the current phase has no start time yet; the next draw records it.
     */
    private long animationStartTime;

    public PulsingDrawable(Params params) {
        this.params = params;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Nothing is drawn until onBoundsChange has computed the inset source area.
        if (sourceBounds == null)
            return;

        int width = sourceBounds.right - sourceBounds.left;
        int height = sourceBounds.bottom - sourceBounds.top;

        // Draw source into bitmap to be able to alter it via ColorFilter
        if (sourceBmp == null || width != sourceBmp.getWidth() || height != sourceBmp.getHeight()) {
            // The bitmap is rebuilt only when the inset size changes. Any later change to the
            // source drawable's appearance is not picked up while the size stays the same.
            sourceBmp = ImageUtils.drawInBitmap(params.drwSource, width, height, null);
        }

        if (animate) {

            // uptimeMillis is monotonic, so changes to the wall clock do not disturb the timing.
            long now = SystemClock.uptimeMillis();
            if (animationStartTime == 0) {
                animationStartTime = now;
            }
            long deltaTime = now - animationStartTime;
            if (animationPhase == 0) {
                // Uses '>' with a clamp, so the frame that crosses the limit is drawn at full
                // spread before the phase flips.
                if (deltaTime > params.animation1Time) {
                    // Restart timing for the next phase
                    animationStartTime = 0;
                    // Switching to phase 1
                    animationPhase = 1;
                    deltaTime = params.animation1Time;
                }
                // SRC_IN keeps the bitmap's alpha and replaces its color with pulsingColor, giving
                // a solid silhouette of the source.
                PorterDuffColorFilter filter = new PorterDuffColorFilter(params.pulsingColor, PorterDuff.Mode.SRC_IN);
                paint.setColorFilter(filter);
                // Extending area for pulsing drawables
                // TODO do with bitmap? Do not draw bitmap beyond its boundaries
                float percent = deltaTime / (float) params.animation1Time;
                // Example: at 250 ms of 500 with a horizontal spread of 25 px, the silhouette
                // extends 12.5 px on each side, truncated to whole pixels when the rect is built.
                float pulsingX = percent * params.pulseHorizontalSpread;
                float pulsingY = percent * params.pulseVerticalSpread;
                Rect bounds = new Rect(sourceBounds);
                bounds.left =  (int) (bounds.left - pulsingX);
                bounds.right = (int) (bounds.right + pulsingX);
                bounds.top = (int) (bounds.top - pulsingY);
                bounds.bottom = (int) (bounds.bottom + pulsingY);
                // A null source rect stretches the whole bitmap into the enlarged rect.
                canvas.drawBitmap(sourceBmp, null, bounds, paint);
            } else if (animationPhase == 1) {
                if (deltaTime > params.animation2Time) {
                    // Restart timing for the next phase
                    animationStartTime = 0;
                    // Switching back to phase 0
                    animationPhase = 0;
                    deltaTime = params.animation2Time;
                }
                // Transparentify
                int alpha = Color.alpha(params.pulsingColor);
                // Scales pulsingColor's alpha by the remaining fraction of the phase. For example,
                // alpha 255 at 100 ms of 500 gives 400 / 500 × 255 = 204.
                alpha = (int) ((float) (params.animation2Time - deltaTime) / params.animation2Time * alpha);
                // Using percents here for precise transparentification
                // Do not use integers, returned by Color.alpha() directly
                alpha = alpha << 24 | params.pulsingColor & 0xFFFFFF;
                // The recombined ARGB keeps the original RGB with the reduced alpha.
                PorterDuffColorFilter filter = new PorterDuffColorFilter(alpha, PorterDuff.Mode.SRC_IN);
                paint.setColorFilter(filter);
                // The fading copy covers the full bounds, the same size the growing phase reached
                // at its end.
                canvas.drawBitmap(sourceBmp, null, getBounds(), paint);
            }
        }

        // Draw on top originals
        paint.setColorFilter(null);
        // The filter is cleared first, so the original is drawn untinted over the pulse within its
        // inset area.
        canvas.drawBitmap(sourceBmp, null, sourceBounds, paint);
        if (animate) {
            // Requests the next frame, which keeps the animation running for as long as the flag
            // stays set.
            invalidateSelf();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 means the source has no intrinsic size; the same value is returned unchanged.
        if (params.drwSource.getIntrinsicWidth() == -1) {
            return -1;
        }
        // Adds the spread on both sides. For example, a 48 px source with a 25 px spread reports
        // 98 px.
        return params.drwSource.getIntrinsicWidth() + params.pulseHorizontalSpread * 2;
    }

    @Override
    public int getIntrinsicHeight() {
        if (params.drwSource.getIntrinsicHeight() == -1) {
            return -1;
        }
        return params.drwSource.getIntrinsicHeight() + params.pulseVerticalSpread * 2;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Creating bounds for source drawable to avoid drawing it in pulse animation bounds
        sourceBounds = new Rect();
        // Insets by the spread on each side. For example, bounds 0..98 with a spread of 25 give a
        // source area of 25..73.
        sourceBounds.left = bounds.left + params.pulseHorizontalSpread;
        sourceBounds.right = bounds.right - params.pulseHorizontalSpread;
        sourceBounds.top = bounds.top + params.pulseVerticalSpread;
        sourceBounds.bottom = bounds.bottom - params.pulseVerticalSpread;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    /**
     * Resets to the start of the growing phase and requests a first frame.
     */
    public void start() {
        animate = true;
        animationPhase = 0;
        animationStartTime = 0;
        invalidateSelf();
    }

    /**
     * Only clears the flag. The next draw, whenever it happens, paints just the original and
     * schedules no further frames.
     */
    public void stop() {
        animate = false;

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Params {
        public int pulseVerticalSpread;
        public int pulseHorizontalSpread;
        public Drawable drwSource;
        public int pulsingColor;
        public int animation2Time;
        public int animation1Time;

        public Params(Drawable source, int color) {
            drwSource = source;
            pulsingColor = color;
            pulseHorizontalSpread = Utils.getPixelSize(25);
            pulseVerticalSpread = Utils.getPixelSize(10);
            // Both phases last 500 ms, so one grow-and-fade cycle takes about a second.
            animation1Time = animation2Time = 500; // ms
        }

    }
}
