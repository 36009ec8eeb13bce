package com.privonix.touch.android.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.privonix.touch.android.App;
import com.privonix.touch.android.utils.Utils;

/**
 * Oval outline that is drawn only for the filled fraction: from the top, clockwise, so a fill of
 * 0.75 leaves the last quarter open and a fill of 0 draws nothing.
 */
public class BrokenOvalView extends View {

    private static final int OVAL_COLOR = 0xffffffff;
    /**
     * In dp, turned into pixels once in init.
     */
    private static final float STROKE_WIDTH_DP = 6f;

    private final Paint ovalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ovalBounds = new RectF();
    /**
     * Starts full, so the whole oval shows until setFill is called.
     */
    private float fill = 1f;

    public BrokenOvalView(Context context) {
        super(context);
        init();
    }

    public BrokenOvalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BrokenOvalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        App.setViewEditModeContext(this);
        ovalPaint.setStyle(Paint.Style.STROKE);
        // Round caps make both open ends of the arc round, reaching half the stroke width past
        // them.
        ovalPaint.setStrokeCap(Paint.Cap.ROUND);
        ovalPaint.setStrokeWidth(Utils.getPixelSize(STROKE_WIDTH_DP));
        ovalPaint.setColor(OVAL_COLOR);
    }

    /**
     * Fraction of the oval to draw, 0 to 1. The caller invalidates to show it.
     */
    public void setFill(float fill) {
        // Not clamped here; a sweep of 360 degrees or more draws the whole oval.
        this.fill = fill;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval's edge, so the oval is inset by half of it to stay
        // inside the padding.
        float inset = ovalPaint.getStrokeWidth() / 2f;
        ovalBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        // -90 degrees is the top of the oval.
        canvas.drawArc(ovalBounds, -90f, 360f * fill, false, ovalPaint);
    }
}
