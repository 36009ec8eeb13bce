/*
 * Makes a ViewPager size its height to its first page when the parent gives an AT_MOST or
 * unspecified height. onMeasure turns any unspecified spec into AT_MOST with a very large limit
 * and lets ViewPager measure. It then builds page 0 inside a scratch FrameLayout to read its
 * height. The result is cached against the height spec, so a later pass with the same spec skips
 * building the page again.
 */
package com.privonix.touch.android.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    private int prevHeightSpec;
    private int prevHeight = -1;

    public CustomViewPager(Context context) {
        this(context, null);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns an unspecified constraint into AT_MOST with a very large limit, so the branch below
     * also handles unbounded parents such as scrolling containers.
     */
    private int normalizeSizeSpec(int sizeSpec) {
        if (View.MeasureSpec.getMode(sizeSpec) == View.MeasureSpec.UNSPECIFIED)
            sizeSpec = View.MeasureSpec.makeMeasureSpec(0x3fffffff, View.MeasureSpec.AT_MOST);
        return sizeSpec;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        widthSpec = normalizeSizeSpec(widthSpec);
        heightSpec = normalizeSizeSpec(heightSpec);
        super.onMeasure(widthSpec, heightSpec);

        // Cache hit: the same height spec was seen before and a content height was already
        // computed, so that height is reused.
        if (prevHeightSpec == heightSpec && prevHeight != -1) {
            setMeasuredDimension(getMeasuredWidth(), prevHeight);
            return;
        }

        prevHeightSpec = heightSpec;
        PagerAdapter adapter = getAdapter();
        // An EXACTLY height keeps ViewPager's own result; only bounded heights wrap the content.
        if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.AT_MOST && adapter != null
                && adapter.getCount() > 0) {
            // Measure the first page off-screen to size the pager to its content
            FrameLayout measureLayout = new FrameLayout(getContext());
            // The adapter is given the scratch layout as its container, so measuring that layout
            // with the pager's own specs yields page 0's height.
            adapter.instantiateItem(measureLayout, 0);
            measureLayout.measure(widthSpec, heightSpec);
            int childHeight = measureLayout.getMeasuredHeight();
            setMeasuredDimension(getMeasuredWidth(), childHeight);
            prevHeight = childHeight;
        }
    }
}
