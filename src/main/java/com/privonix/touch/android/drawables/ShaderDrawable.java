/*
 * Paints a shape filled with a bitmap that is stretched to exactly the drawable's bounds, then
 * draws an optional overlay drawable on top. onBoundsChange prepares everything for the new size:
 * the shader's scale matrix, the shape's size and the overlay's bounds. draw then translates the
 * canvas to the bounds' origin, because the shape draws from (0, 0).
 */
package com.privonix.touch.android.drawables;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.privonix.touch.android.App;
import com.privonix.touch.android.R;

/**
 * BitmapShader-based drawable. Paints the shape with the provided background bitmap, scaled to
 * the drawable bounds.
 */
public class ShaderDrawable extends Drawable {
    /**
     * Holds the bitmap, shape and overlay that the drawable reads. The constructor and
     * onBoundsChange use the bitmap, and onBoundsChange changes the shape and overlay in place.
     */
    public static class Properties {
        public Bitmap backgroundBmp;
        public Shape shape;
        public Drawable overlay;

        public Properties(Bitmap bmp) {
            backgroundBmp = bmp;
            float max = 9000f * 100;
            float r = max;
            // RoundRectShape takes eight values, an x and a y radius for each of the four corners.
            // All of them get r here, and with no inset or inner radii the shape is solid.
            float[] roundness = new float[]{r, r, r, r, r, r, r, r};
            shape = new RoundRectShape(roundness, null, null);
            // The default overlay is loaded from resources through the application context.
            overlay = ContextCompat.getDrawable(App.getContext(), R.drawable.rectangle_gray3);
        }
    }

    BitmapShader shader;
    private Paint paint;
    private Properties properties;

    public ShaderDrawable(Properties properties) {
        this.properties = properties;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Together with the local matrix set in onBoundsChange, one tile of the bitmap spans the
        // whole bounds.
        shader = new BitmapShader(this.properties.backgroundBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        paint.setShader(shader);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {

        RectF rectF = new RectF(getBounds());
        canvas.save();
        // The shape and the shader both work from the origin, so translating the canvas puts them
        // at the bounds' top-left together. save and restore keep this offset away from the
        // overlay, whose bounds are absolute.
        canvas.translate(rectF.left, rectF.top);
        properties.shape.draw(canvas, paint);
        canvas.restore();

        // The overlay is drawn after restore, on top of the shape, using the bounds assigned in
        // onBoundsChange.
        if (properties.overlay != null) {
            properties.overlay.draw(canvas);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        float width = bounds.right - bounds.left;
        float height = bounds.bottom - bounds.top;
        // The two axes are scaled on their own, so the aspect ratio is not kept. For example, 200
        // × 100 bounds over a 400 × 400 bitmap give scaleX 0.5 and scaleY 0.25.
        float scaleX = width / properties.backgroundBmp.getWidth();
        float scaleY = height / properties.backgroundBmp.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        shader.setLocalMatrix(matrix);

        // Resizing lets the rounded rect fit the new size before the next draw.
        properties.shape.resize(width, height);

        if (properties.overlay != null) {
            properties.overlay.setBounds(bounds);
        }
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
