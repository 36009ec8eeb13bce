/*
 * Draws a filled chat-bubble shape with rounded corners and a small curved tail at the
 * bottom-right corner, mirrored to the bottom-left when rightPointer is false. The outline is
 * built in onBoundsChange, in coordinates relative to (0, 0), and is cached. draw only replays
 * that cached path, so bounds must be set before the first draw.
 */
package com.privonix.touch.android.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonix.touch.android.utils.Utils;

public class MessageDrawable extends Drawable {
    private final int cornerRadius;
    final Paint paint;
    /**
     * Cached size of the last path built. Starting at -1 forces the first bounds change to build
     * the path.
     */
    private int width, height;
    private Path path;
    private final boolean rightPointer;

    public MessageDrawable(int color, boolean rightPointer) {
        this.rightPointer = rightPointer;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        cornerRadius = Utils.getPixelSize(10);
        this.width = -1;
        this.height = -1;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Relies on the path built in onBoundsChange.
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        boolean invalidate = false;
        if (width != bounds.width()) {
            width = bounds.width();
            invalidate = true;
        }
        if (height != bounds.height()) {
            height = bounds.height();
            invalidate = true;
        }

        // Only a change in size rebuilds the path; moving the bounds without resizing keeps the
        // old one.
        if (!invalidate)
            return;

        int diameter = cornerRadius * 2;

        path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        // Starts at the bottom-right and runs the bottom edge left to where the bottom-left corner
        // arc begins.
        path.moveTo(width, height); // Initial
        path.lineTo(cornerRadius, height);

        RectF rectF = new RectF(0, height - diameter, diameter, height);
        // This quarter arc and the one at 457 round the bottom-left and top-left corners. Their
        // diameter is twice cornerRadius.
        path.arcTo(rectF, 90, 90);

        path.lineTo(0, cornerRadius);
        rectF.set(0, 0, diameter, diameter);
        path.arcTo(rectF, 180, 90);

        path.lineTo(width - diameter, 0);
        // The top-right corner box is shifted left by cornerRadius, so the body's right edge sits
        // at width - cornerRadius. Example: width 200 and radius 10 put the box at x 170..190 and
        // the right edge at x 190, leaving a 10 px strip for the tail.
        rectF.set(width - cornerRadius - diameter, 0, width - cornerRadius, diameter);
        path.arcTo(rectF, 270, 90);

        // The contour ends here. When filled, it closes with a diagonal back to its start at
        // (width, height).
        path.lineTo(width - cornerRadius, height - cornerRadius);

        // Tail
        path.moveTo(width, height);
        // With width 200 and height h, this box spans x 190..210 and y h-20..h. The arc at 468
        // runs from (200, h) to (190, h-10), and forceMoveTo starts it as a separate contour.
        // Even-odd fill cuts the sliver between this arc and the body's closing diagonal, which
        // gives the tail a concave inner edge.
        rectF.set(width - cornerRadius, height - diameter, width + cornerRadius, height);
        path.arcTo(rectF, 90, 90, true);

        if (!rightPointer) {
            Matrix flipHorizontalMatrix = new Matrix();
            // Mirrors the path about the vertical centre line, mapping x to width - x, which moves
            // the tail to the bottom-left.
            flipHorizontalMatrix.postScale(-1, 1, (float) width / 2, (float) height / 2);
            path.transform(flipHorizontalMatrix);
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
