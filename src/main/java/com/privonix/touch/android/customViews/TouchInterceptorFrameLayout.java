package com.privonix.touch.android.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout with callback for intercepted touches.
 */

public class TouchInterceptorFrameLayout extends FrameLayout
{
    public interface Callback
    {
        /**
         * The frame layout intercepted a touch event. Notify client.
         * @param event The intercepted event.
         * @param handledBySelf boolean indicating if the event is going to be handled by myself.
         * @return Should the intercepted event should be handled by myself?
         */
        boolean onInterceptTouchEvent(MotionEvent event, boolean handledBySelf);
    }

    private Callback clientCallback;

    public void setCallback(Callback clientCallback)
    {
        this.clientCallback = clientCallback;
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // The client receives the default decision and may override it; with no callback set,
        // FrameLayout's default applies.
        boolean defaultIntercept = super.onInterceptTouchEvent(event);
        if (clientCallback != null) defaultIntercept = clientCallback.onInterceptTouchEvent(event, defaultIntercept);
        return defaultIntercept;
    }

    public TouchInterceptorFrameLayout(Context context) {super(context);}
    public TouchInterceptorFrameLayout(Context context, AttributeSet attrs) {super(context, attrs);}
    public TouchInterceptorFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {super(context, attrs, defStyleAttr);}
}
