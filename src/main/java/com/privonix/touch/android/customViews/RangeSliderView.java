package com.privonix.touch.android.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.privonix.touch.android.App;
import com.privonix.touch.android.utils.Utils;

/**
 * Horizontal slider over a number of ranges: a line with a dot for each range and a knob on the
 * current one. The knob follows a drag or a tap and snaps to the nearest dot on release.
 */
public class RangeSliderView extends View {

    /**
     * Gets every touch, and onSlide only when the knob lands on another range.
     */
    public interface OnSlideListener {
        /**
         * The knob was released on a range other than the current one.
         */
        void onSlide(int index);

        /**
         * Every touch event the slider receives, before it handles it.
         */
        void onTouch(MotionEvent event);
    }

    private static final int LINE_COLOR = 0xffbdbdbd;
    private static final int KNOB_COLOR = 0xff30aeff;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float dotRadius;
    private float knobRadius;

    private OnSlideListener onSlideListener;
    /**
     * Zero until setRangeCount; with zero the slider draws nothing and leaves touches unhandled.
     */
    private int rangeCount;
    /**
     * Not checked against rangeCount; the caller keeps it in range.
     */
    private int currentIndex;
    private boolean dragging;
    /**
     * Drawn in place of the current dot only while dragging.
     */
    private float knobX;

    public RangeSliderView(Context context) {
        super(context);
        init();
    }

    public RangeSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RangeSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        App.setViewEditModeContext(this);
        dotRadius = Utils.getPixelSize(4f);
        knobRadius = Utils.getPixelSize(9f);
        linePaint.setColor(LINE_COLOR);
        linePaint.setStrokeWidth(Utils.getPixelSize(2f));
        knobPaint.setColor(KNOB_COLOR);
    }

    public void setOnSlideListener(OnSlideListener onSlideListener) {
        this.onSlideListener = onSlideListener;
    }

    /**
     * Moves the knob to the range without telling the listener.
     */
    public void setInitialIndex(int index) {
        // Not clamped to rangeCount.
        this.currentIndex = index;
        invalidate();
    }

    /**
     * currentIndex is left as it is, even if it is now past the last range.
     */
    public void setRangeCount(int rangeCount) {
        this.rangeCount = rangeCount;
        invalidate();
    }

    /**
     * Each range takes an equal part of the width and its dot sits in the middle of it; for
     * example 3 ranges over 300 px put the dots at 50, 150 and 250.
     */
    private float getRangeCenterX(int index) {
        float rangeWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) rangeCount;
        return getPaddingLeft() + rangeWidth * (index + 0.5f);
    }

    /**
     * Picks the range whose part of the width holds x, clamped to the first and last; for example
     * 3 ranges over 300 px map 120 to 1 and 310 to 2.
     */
    private int getNearestIndex(float x) {
        float rangeWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) rangeCount;
        int index = (int) ((x - getPaddingLeft()) / rangeWidth);
        return Math.max(0, Math.min(rangeCount - 1, index));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rangeCount == 0) {
            return;
        }
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // With one range the line has no length and only the dot and knob show.
        canvas.drawLine(getRangeCenterX(0), centerY, getRangeCenterX(rangeCount - 1), centerY, linePaint);
        for (int i = 0; i < rangeCount; i++) {
            canvas.drawCircle(getRangeCenterX(i), centerY, dotRadius, linePaint);
        }
        float x = dragging ? knobX : getRangeCenterX(currentIndex);
        canvas.drawCircle(x, centerY, knobRadius, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onSlideListener != null) {
            // Called even when rangeCount is 0 and the event is then left unhandled.
            onSlideListener.onTouch(event);
        }
        if (rangeCount == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // falls through: a tap places the knob like a drag does
            case MotionEvent.ACTION_MOVE:
                // The knob stays between the first and the last dot.
                dragging = true;
                knobX = Math.max(getRangeCenterX(0), Math.min(getRangeCenterX(rangeCount - 1), event.getX()));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                int index = getNearestIndex(event.getX());
                // Releasing on the current range does not call onSlide.
                if (index != currentIndex) {
                    currentIndex = index;
                    if (onSlideListener != null) {
                        onSlideListener.onSlide(index);
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                invalidate();
                break;
        }
        // Every touch is consumed while there are ranges, so this view gets the rest of the
        // gesture.
        return true;
    }
}
