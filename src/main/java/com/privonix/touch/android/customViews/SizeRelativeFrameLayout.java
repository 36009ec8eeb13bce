/*
 * FrameLayout that, after its normal measure pass, re-measures each child whose width or height is
 * WRAP_CONTENT to a size taken from its own measured size divided by a ratio from the child's
 * layout params. Ratios come from XML attributes read in LayoutParams; a ratio left at 0 means
 * that axis keeps the child's measured size.
 */
package com.privonix.touch.android.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.privonix.touch.android.R;

public class SizeRelativeFrameLayout extends FrameLayout {

    public SizeRelativeFrameLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public SizeRelativeFrameLayout(Context context, AttributeSet attributeSet,
                                   int style) {
        super(context, attributeSet, style);
    }

    /**
     * A ratio above zero wins and the height-based one is checked first, so with parent height
     * 1000 and ratio 3 the width becomes (int) 333.3 = 333. Returns -1 when neither ratio is set.
     */
    private int calculateWidth(int parentWidth, int parentHeight, LayoutParams params) {
        if (params.parentHeight_thisWidthRatio > 0)
            return (int) (parentHeight / params.parentHeight_thisWidthRatio);
        if (params.parentWidth_thisWidthRatio > 0)
            return (int) (parentWidth / params.parentWidth_thisWidthRatio);
        return -1;
    }

    /**
     * Same order as calculateWidth: the parent-height ratio takes priority over the parent-width
     * ratio, and -1 means no ratio is set.
     */
    private int calculateHeight(int parentWidth, int parentHeight, LayoutParams params) {
        if (params.parentHeight_thisHeightRatio > 0)
            return (int) (parentHeight / params.parentHeight_thisHeightRatio);
        if (params.parentWidth_thisHeightRatio > 0)
            return (int) (parentWidth / params.parentWidth_thisHeightRatio);
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs first so this layout's measured size and each child's default measure exist before
        // the ratios are applied.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int parentWidth = getMeasuredWidth();
        int parentHeight = getMeasuredHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Assumes each child carries this class's LayoutParams; any other type makes the cast
            // throw.
            LayoutParams params = (LayoutParams) child.getLayoutParams();

            int childWidth = child.getMeasuredWidth();
            if (params.width == LayoutParams.WRAP_CONTENT) {
                int newWidth = calculateWidth(parentWidth, parentHeight, params);
                if (newWidth != -1) {
                    childWidth = newWidth;
                }
            }

            int childHeight = child.getMeasuredHeight();
            if (params.height == LayoutParams.WRAP_CONTENT) {
                int newHeight = calculateHeight(parentWidth, parentHeight, params);
                if (newHeight != -1) {
                    childHeight = newHeight;
                }
            }

            // Only a changed size triggers a second measure, forced to EXACTLY so the child takes
            // the computed size.
            if (childWidth != child.getMeasuredWidth()
                    || childHeight != child.getMeasuredHeight()) {
                child.measure(
                        MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
                );
            }
        }
    }

    @Override
    protected SlidingSwitch.LayoutParams generateDefaultLayoutParams() {
        return new SlidingSwitch.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Four ratios, each dividing one parent dimension to get one child dimension; 0 means unset.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams {

        public float parentWidth_thisWidthRatio;
        public float parentHeight_thisHeightRatio;
        public float parentHeight_thisWidthRatio;
        public float parentWidth_thisHeightRatio;

        public LayoutParams(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            TypedArray typedArray = context.obtainStyledAttributes(
                    attributeSet,
                    R.styleable.SizeRelativeFrameLayout_LayoutParams
            );
            // The indices pick entries of the styleable array, and 0.0f is the default when an
            // attribute is absent.
            parentWidth_thisWidthRatio = typedArray.getFloat(
                    3,
                    0.0f
            );
            parentWidth_thisHeightRatio = typedArray.getFloat(
                    2,
                    0.0f
            );
            parentHeight_thisHeightRatio = typedArray.getFloat(
                    0,
                    0.0f
            );
            parentHeight_thisWidthRatio = typedArray.getFloat(
                    1,
                    0.0f
            );
            typedArray.recycle();
        }

        /**
         * Leaves every ratio at 0, so children built with these params are never resized.
         */
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
