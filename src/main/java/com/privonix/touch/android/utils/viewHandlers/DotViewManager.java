/*
 * Drives a row of page-indicator dots that are the children of one container. It shows or
 * collapses dots by count, and it marks the dot for the page a ViewPager selects. setDotsContainer
 * must be called first, because every other method reads the container directly.
 */
package com.privonix.touch.android.utils.viewHandlers;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

public class DotViewManager implements ViewPager.OnPageChangeListener {
    private ViewGroup dotsContainer;

    public void setDotsContainer(ViewGroup dotsContainer) {
        this.dotsContainer = dotsContainer;
    }

    public void setVisibleDots(int visibleDots) {
        for (int i = 0; i < dotsContainer.getChildCount(); i++) {
            View childAt = dotsContainer.getChildAt(i);
            if (i < visibleDots) {
                childAt.setVisibility(View.VISIBLE);
            } else {
                childAt.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Values below 0 encode the container's state: below -1 collapses it, and -1 hides it but
     * keeps its space. An index past the last dot leaves every dot unselected.
     */
    public void setDotSelection(int selectedPage) {
        if (selectedPage < -1) {
            dotsContainer.setVisibility(View.GONE);
        } else if (selectedPage == -1) {
            dotsContainer.setVisibility(View.INVISIBLE);
        } else {
            dotsContainer.setVisibility(View.VISIBLE);
            for (int i = 0; i < dotsContainer.getChildCount(); i++) {
                View childAt = dotsContainer.getChildAt(i);
                childAt.setSelected(i == selectedPage);
            }
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        setDotSelection(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
