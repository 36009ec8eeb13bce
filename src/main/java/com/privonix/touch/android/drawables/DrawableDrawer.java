package com.privonix.touch.android.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonix.touch.android.App;

/**
 * Void drawable acting as a wrapper for other, clipping this source drawable to given size and
 * setting up bounds
 */
public class DrawableDrawer extends Drawable {

    private Drawable drawable;
    private LayoutParams layoutParams;

    /**
     * Crates DrawableDrawer for given drawable and layout params
     *
     * @param drawable     - drawable we want to fit
     * @param layoutParams - layout params we want to fit to
     */
    public DrawableDrawer(Drawable drawable, LayoutParams layoutParams) {
        this.drawable = drawable;
        this.layoutParams = layoutParams;
    }

    /**
     * Creates DrawableDrawer for given drawable with non layout params. Instead it uses origina
     * drawable bounds
     *
     * @param drawable - drawable we want to fit
     */
    public DrawableDrawer(Drawable drawable) {
        this(drawable, null);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Centres the target size inside the bounds and clamps each edge so the wrapped drawable
        // never exceeds them. Without params, the wrapped drawable fills the bounds.
        if (layoutParams != null) {
            int canvasWidth = getBounds().right - getBounds().left;
            int canvasHeight = getBounds().bottom - getBounds().top;
            // The offset is computed from the bounds size alone. Only the left side is clamped
            // against bounds.left, and the top is clamped against 0. For example, bounds
            // 0,0,100,60 with params 40x80 give left 30, right 70, top -10→0 and bottom 80→60.
            int left = (canvasWidth - layoutParams.width) / 2;
            if (left < getBounds().left)
                left = getBounds().left;
            int right = left + layoutParams.width;
            if (right > getBounds().right)
                right = getBounds().right;
            int top = (canvasHeight - layoutParams.height) / 2;
            if (top < 0)
                top = 0;
            int bottom = top + layoutParams.height;
            if (bottom > getBounds().bottom)
                bottom = getBounds().bottom;
            // The wrapped drawable's bounds are rewritten on every draw, so bounds set on it
            // elsewhere do not last.
            drawable.setBounds(left, top, right, bottom);
        } else {
            drawable.setBounds(getBounds());
        }
        drawable.draw(canvas);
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

    public static class LayoutParams {
        public int width;
        public int height;

        /**
         * Sizes are given in dp and converted to whole pixels with the current display density,
         * truncating.
         */
        public LayoutParams(float widthDp, float heightDp) {
            DisplayMetrics displayMetrics = App.getContext().getResources().getDisplayMetrics();
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    widthDp, displayMetrics);
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    heightDp, displayMetrics);
        }
    }
}
