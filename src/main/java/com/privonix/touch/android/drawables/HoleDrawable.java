/*
 * Paints a filled panel over the drawable's bounds with a circular hole in the centre, and a solid
 * ring around the hole. The hole's radius comes from the bounds minus the margins and the border
 * thickness. Params can be supplied through setParams; if none has been set, draw creates defaults
 * on first use.
 */
package com.privonix.touch.android.drawables;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonix.touch.android.utils.Utils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Draws dark solid panel with transparent hole inside
 */
public class HoleDrawable extends Drawable {

    /**
     * Stays null until setParams is called or the first draw installs defaults.
     */
    private Params params;

    private Paint backgroundPaint;
    private Paint borderPaint;

    /**
     * Copies the colors into freshly built paints. Changing a Params color field after this call
     * has no effect until setParams is called again.
     */
    public void setParams(Params params) {
        this.params = params;

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(params.backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(params.borderColor);
        // The border uses FILL, not STROKE: the ring comes from filling two concentric circles
        // under the even-odd rule.
        borderPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs) throws IOException, XmlPullParserException {
        super.inflate(r, parser, attrs);

    }

    /**
     * Builds both paths anew on every call, from the current bounds and params.
     */
    @Override
    public void draw(@NonNull Canvas canvas) {
        // Just in case if nobody initialized us with params before
        if (params == null) {
            setParams(new Params());
        }

        Rect bounds = getBounds();
        // Uses integer division on the width left after the margins and both border sides.
        // Example: width 200, margins 15 on each side, border 5 gives (200 - 30 - 10) / 2 = 80.
        // With height 300, radiusY is 130, so the smaller value, 80, is kept.
        int radius = (bounds.width()
                - params.holeMargins.left - params.holeMargins.right
                - params.borderThickness * 2) / 2;
        int radiusY = (bounds.height()
                - params.holeMargins.top - params.holeMargins.bottom
                - params.borderThickness * 2) / 2;

        // TODO should be X and Y radius
        radius = (radius < radiusY) ? radius : radiusY;

        Path path = new Path();
        // The outer rectangle covers the full bounds, so the panel reaches every edge.
        path.addRect(bounds.left, bounds.top, bounds.right, bounds.bottom, Path.Direction.CW);
        // The circle is centred on the bounds. Under the even-odd fill set below, the overlapping
        // area counts twice and stays unpainted.
        path.addCircle(bounds.centerX(), bounds.centerY(), radius, Path.Direction.CW);
        // When filling this figure, two intersecting closed areas (circle and square) will compute
        // as non overlapping - and there will be hole inside
        path.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawPath(path, backgroundPaint);

        // A new path is used so the ring does not inherit the rectangle contour.
        path = new Path();
        path.addCircle(bounds.centerX(), bounds.centerY(), radius, Path.Direction.CW);
        // Drawing border on top
        path.addCircle(bounds.centerX(), bounds.centerY(),
                radius + params.borderThickness, Path.Direction.CW);
        path.setFillType(Path.FillType.EVEN_ODD);
        // Even-odd fill of the circles at radius r and r + borderThickness paints only the band
        // between them. For example, radius 80 and thickness 5 give a ring from 80 to 85 that hugs
        // the hole.
        canvas.drawPath(path, borderPaint);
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

    /**
     * Default look: a translucent black panel with a white ring.
     */
    public static class Params {
        public Rect holeMargins;
        public int borderThickness;
        public int backgroundColor;
        public int borderColor;

        public Params() {
            backgroundColor = 0xb0000000;
            borderColor = Color.WHITE;
            borderThickness = Utils.getPixelSize(5);
            int margin = Utils.getPixelSize(15);
            // The Rect is used only as four side margins, left, top, right and bottom, not as a
            // rectangle in space.
            holeMargins = new Rect(margin, margin, margin, margin);
        }
    }
}
