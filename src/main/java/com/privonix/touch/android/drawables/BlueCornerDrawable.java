/*
 * Fills the canvas with a translucent blue resource color and then draws a triangle drawable in
 * the top-left corner. The triangle's size is converted from density-independent units once, in
 * the constructor, and its bounds never change afterwards.
 */
package com.privonix.touch.android.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.privonix.touch.android.App;
import com.privonix.touch.android.R;

public class BlueCornerDrawable extends Drawable {
    private static final float CORNER_SIZE_DP = 20;
    private Drawable blueCorner;
    private int background;

    public BlueCornerDrawable() {
        blueCorner = ContextCompat.getDrawable(App.getContext(), R.drawable.new_message_triangle);
        background = ContextCompat.getColor(App.getContext(), R.color.blue_transparent);
        // Converts 20 dp to pixels for the current screen density, and the cast truncates the
        // result: at density 2.0 it gives 40 px, and at 1.5 it gives 30.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                CORNER_SIZE_DP, App.getContext().getResources().getDisplayMetrics());
        // The bounds are anchored at (0, 0), not at this drawable's getBounds(). The triangle
        // therefore lands at the canvas origin.
        blueCorner.setBounds(0, 0, size, size);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // drawColor paints the whole current clip of the canvas, not just getBounds(), and it runs
        // first so the triangle is drawn over it.
        canvas.drawColor(background);
        blueCorner.draw(canvas);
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
