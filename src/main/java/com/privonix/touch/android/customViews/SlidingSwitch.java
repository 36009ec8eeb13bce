package com.privonix.touch.android.customViews;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

import com.privonix.touch.android.R;
import com.privonix.touch.android.utils.Utils;

/**
 * This layout supports slide to lock/unlock toggle behavior.
 * User may specify view which should be used as a slider and move to sides of this layout.
 * In case of a full slide, the client is notified; otherwise the slider returns to its initial position.
 * Also supports slide direction - left to right or right to left.
 */
public class SlidingSwitch extends FrameLayout
{
    ////////////////////////////////////////
    //--------------- Types ----------------
    ////////////////////////////////////////

    public interface Callback
    {
        /** Indicating that slide has completed */
        void onSlideComplete();

        /**
         * The sliding event
         * @param alpha A "fade" value which represents slide progress 0-1
         */
        void onSlide(float alpha);
    }

    public static class LayoutParams extends FrameLayout.LayoutParams
    {
        ///////////////////////////////////////
        //--------------- Data ----------------
        ///////////////////////////////////////

        public boolean isSlider;

        ////////////////////////////////////////
        //--------------- CTOR ----------------
        ////////////////////////////////////////

        public LayoutParams(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            // Index 0 is the first attribute in the SlidingSwitch_LayoutParams styleable.
            TypedArray customSlideTA = context.obtainStyledAttributes(attrs, R.styleable.SlidingSwitch_LayoutParams);
            isSlider = customSlideTA.getBoolean(0, false);
            customSlideTA.recycle();
        }

        public LayoutParams(int w, int h) { super(w,h); }
    }

    //////////////////////////////////////////
    //--------------- Consts ----------------
    //////////////////////////////////////////

    private static final long SLIDE_COMPLETE_ANIM_DURATION = 300;
    private static final long ONE_TAP_ANIM_DURATION = 100;
    private static final long ONE_TAP_BOUNCE_ANIM_DURATION = 4*ONE_TAP_ANIM_DURATION;
    private static final float ONE_TAP_BOUNCE_DISTANCE = Utils.getPixelSize(20f);

    ///////////////////////////////////////////
    //--------------- Inner ----------------
    ///////////////////////////////////////////

    private class AnimationListener implements Animator.AnimatorListener
    {
        private boolean performBounceNext;

        AnimationListener(boolean performBounce)
        {
            performBounceNext = performBounce;
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            // Clearing the animator first lets the touch methods accept new input; the bounce leg
            // below sets it again until it also ends.
            slideHandler.animator = null;

            // time to make bounce
            if (performBounceNext)
            {
                // avoid infinite bounce
                performBounceNext = false;

                // The bounce leg reuses this same listener, and the flag was just cleared, so that
                // leg ends without starting another.
                float bounceDistance = isRightToLeft ? -ONE_TAP_BOUNCE_DISTANCE : ONE_TAP_BOUNCE_DISTANCE;
                slideHandler.animator = ObjectAnimator.ofFloat(sliderChild, "translationX", bounceDistance, 0f);
                slideHandler.animator.setInterpolator(new BounceInterpolator());
                slideHandler.animator.setDuration(ONE_TAP_BOUNCE_ANIM_DURATION);
                slideHandler.animator.addListener(this);
                slideHandler.animator.start();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
            // cleaning animator
            slideHandler.animator = null;
        }

        @Override
        public void onAnimationStart(Animator animation) {}
        @Override
        public void onAnimationRepeat(Animator animation) {}
    }

    private class SlideHandler
    {
        private ObjectAnimator animator;

        SlideHandler()
        {
            animator = null;
        }

        void animateToIdle()
        {
            // Animates slideValue from its current value back to minSlide through
            // setNewSlideValue, found by reflection on the "newSlideValue" name. The listener is
            // created without a bounce.
            animator = ObjectAnimator.ofInt(this, "newSlideValue", slideValue, minSlide);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(SLIDE_COMPLETE_ANIM_DURATION);
            animator.addListener(new AnimationListener(false));
            animator.start();
        }

        /**
         * Setter used by the animator through the "newSlideValue" property name.
         * @param value Value of {@link SlidingSwitch#slideValue}
         */
        @SuppressWarnings("unused")
        void setNewSlideValue(int value)
        {
            // Only stores the value; the width change is applied in onMeasure once the layout
            // request runs.
            slideValue = value;
            requestLayout();
        }

        /**
         * Check if touch coordinates are in slider's area.
         * @param event touch to check
         * @return True if touch is in slider area.
         */
        boolean isTouchInSlider(MotionEvent event)
        {
            if (sliderChild == null) return false;
            Rect svRect = new Rect();
            sliderChild.getHitRect(svRect);
            return svRect.contains((int) event.getX(), (int) event.getY());
        }

        boolean isNextMotionValid(MotionEvent event)
        {
            if (animator != null) return false;
            return isTouchInSlider(event);
        }

        /**
         * Performs a bounce animation.
         */
        boolean performOneTapAnimation()
        {
            if (animator != null) return false;
            float bounceDistance = isRightToLeft ? -ONE_TAP_BOUNCE_DISTANCE : ONE_TAP_BOUNCE_DISTANCE;
            // The first leg pushes the slider out by 20dp in the slide direction. Its listener is
            // created with the bounce flag, so when this leg ends a bounce leg brings it back to
            // 0.
            animator = ObjectAnimator.ofFloat(sliderChild, "translationX", 0f, bounceDistance);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(ONE_TAP_ANIM_DURATION);
            animator.addListener(new AnimationListener(true));
            animator.start();
            return false;
        }

        /**
         * Performs a slide change, according to the requested distance, and reports it if the value changed.
         * @param distance Slide distance.
         * @return False in case an animation is running, true otherwise.
         */
        boolean performSlide(int distance)
        {
            if (animator != null) return false;

            // note distances are in pixels.
            int newSlideValue = isRightToLeft ? (slideValue + distance) : (slideValue - distance);

            // Clamped at the top so the value reaches maxSlide exactly, which finishSlide needs in
            // order to report completion.
            if (newSlideValue > maxSlide) newSlideValue = maxSlide;

            // below the minimum - no need to call any notifier.
            if (newSlideValue < minSlide) return true;

            // alpha is computed from the value before this change, so it lags by one step. It only
            // reaches 1 in a later call once slideValue already equals maxSlide.
            if (newSlideValue != slideValue)
            {
                if (clientCallback != null)
                {
                    // inform client about slide changes.
                    float alpha = (float)(slideValue - minSlide) / (maxSlide - minSlide);
                    clientCallback.onSlide(alpha);
                }

                // change the slider to reflect the new value.
                setNewSlideValue(newSlideValue);
            }

            return true;
        }

        /**
         * If no animation is running - either animate the slider back to idle, or report completion when fully slid.
         * @return False in case an animation is running, true otherwise.
         */
        boolean finishSlide()
        {
            if (animator != null) return false;
            // Only an exact match with maxSlide counts as complete; any shorter slide springs back
            // to rest.
            if (slideValue != maxSlide) animateToIdle();
            else
            {
                if (clientCallback != null) clientCallback.onSlideComplete();
            }
            return true;
        }
    }

    private class GestureReceiver implements GestureDetector.OnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // prepare this event start
            handleTouch = slideHandler.isNextMotionValid(e);
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {}

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            slideHandler.performOneTapAnimation();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // distance is in pixels.
            handleTouch = slideHandler.performSlide((int)distanceX);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {}

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            return true;
        }
    }

    ////////////////////////////////////////
    //--------------- API ------------------
    ////////////////////////////////////////

    /**
     * A callback for some interesting events. (@See {@link SlidingSwitch.Callback})
     * @param callback A callback of interest.
     */
    public void setCallback(Callback callback)
    {
        clientCallback = callback;
    }

    /**
     * Revert slider to it's origin point. NOP in case slider is already in it's origin point.
     */
    public void reset()
    {
        if (slideValue == minSlide) return;
        slideHandler.animateToIdle();
    }

    ////////////////////////////////////////
    //--------------- Data -----------------
    ////////////////////////////////////////

    /**
     * The view tagged as slider.
     */
    private View sliderChild;

    /**
     * The presented slide value in pixels.
     */
    private int slideValue;

    /**
     * Slide limits
     */
    private int maxSlide, minSlide;

    /**
     * The slide direction
     */
    private boolean isRightToLeft;

    /**
     * Save previous measure to avoid unneeded measure calls.
     */
    private int prevWidthSpec, prevHeightSpec;

    /**
     * The client callback optional pointer.
     */
    private Callback clientCallback;

    private SlideHandler slideHandler;

    private GestureDetectorCompat gestureDetector;
    private boolean handleTouch;

    /**
     * Called when object is created from layout resource.
     * Preserve quick access to slider view.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // locate slider - the first child tagged as slider is used
        sliderChild = null;
        for (int i=0; i<getChildCount(); ++i)
        {
            View child = getChildAt(i);
            // Assumes every child carries SlidingSwitch.LayoutParams, which checkLayoutParams and
            // generateLayoutParams provide for inflated children.
            if (((LayoutParams)child.getLayoutParams()).isSlider)
            {
                sliderChild = child;
                break;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // request only once to avoid infinite loop by itself.
        if ((prevWidthSpec == widthMeasureSpec) && (prevHeightSpec == heightMeasureSpec) && (sliderChild != null))
        {
            // Only reached on a repeated measure with unchanged specs, after the first pass has
            // measured the slider, so its measured height is reused here. The slider is
            // re-measured at slideValue pixels wide, which is how a slide shows: the slider grows
            // from minSlide toward maxSlide.
            int switchHeight = sliderChild.getMeasuredHeight();

            // note we use large exact mode since we will move slider horizontally
            int spec1 = MeasureSpec.makeMeasureSpec(slideValue, MeasureSpec.EXACTLY);
            int spec2 = MeasureSpec.makeMeasureSpec(switchHeight, MeasureSpec.EXACTLY);
            sliderChild.measure(spec1, spec2);

            // note avoiding call super will mean that no measure for our childs is performed, thus avoiding infinite loop.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            prevWidthSpec = widthMeasureSpec;
            prevHeightSpec = heightMeasureSpec;

            // in case we have found slider -- adjust slide limits
            if (sliderChild != null)
            {
                // The slider's natural width is the resting position. For example, a slider 80px
                // wide in a 400px layout with 10px margins and 0 padding gives a slide range of 80
                // to 380.
                minSlide = sliderChild.getMeasuredWidth();

                // slide range - slider position may go from minSlide to maxSlide
                LayoutParams sliderLp = (LayoutParams)sliderChild.getLayoutParams();
                // maxSlide is the full inner width left for the slider, so a complete slide makes
                // the slider fill the layout between its margins and the padding.
                maxSlide = getMeasuredWidth() - sliderLp.rightMargin - sliderLp.leftMargin - getPaddingRight() - getPaddingLeft();

                // reset slider position to its minimum
                slideValue = minSlide;
            }
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams()
    {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params)
    {
        return params instanceof SlidingSwitch.LayoutParams;
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return new SlidingSwitch.LayoutParams(getContext(), attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // decide we want to handle touch->only if touching slider
        handleTouch = isEnabled() && slideHandler.isTouchInSlider(event);
        return handleTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // don't use super, let gesture detector know.
        // when touch is in slider we want to take new touch events.
        if (handleTouch)
        {
            gestureDetector.onTouchEvent(event);
            int action = event.getActionMasked();
            // note ACTION_POINTER_UP (multiple fingers touching) is not target action here
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            {
                // finishSlide returns false while an animation runs, and then handling stops
                // without a spring-back.
                handleTouch = slideHandler.finishSlide();
            }
        }
        return handleTouch;
    }

    public SlidingSwitch(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingSwitch, 0, 0);
            isRightToLeft = a.getBoolean(0, false);
            a.recycle();
        }

        // -1 marks the limits as not yet measured, and marks the specs as unseen so the first
        // onMeasure takes the full path.
        maxSlide = -1;
        minSlide = -1;
        slideValue = -1;
        prevHeightSpec = -1;
        prevWidthSpec = -1;
        slideHandler = new SlideHandler();
        gestureDetector = new GestureDetectorCompat(context, new GestureReceiver());
        // Long press is turned off so that a long hold on the slider can still produce onScroll
        // events.
        gestureDetector.setIsLongpressEnabled(false);
    }

    public SlidingSwitch(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public SlidingSwitch(Context context) { this(context, null); }
}
