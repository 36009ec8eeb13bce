/*
 * Lays children out in a horizontal row, then, if their combined decorated width is less than the
 * RecyclerView's width, shifts every child right by half the free space so the row sits centered.
 */
package com.privonix.touch.android.utils.viewHandlers;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CentrifiedLayoutManager extends LinearLayoutManager {

    public CentrifiedLayoutManager(Context context) {
        super(context, RecyclerView.HORIZONTAL, false);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        // Only attached children are summed, so a row wider than the view gives negative free
        // space and nothing is shifted.
        int totalItemsWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            totalItemsWidth += getDecoratedMeasuredWidth(child);
        }

        // Shift all children right by half the free space so they appear centered
        int excessSpace = getWidth() - totalItemsWidth;
        // Integer division rounds odd space down: for example, width 1001 minus children 600
        // leaves 401, which gives an offset of 200.
        int leftOffset = excessSpace / 2;
        if (leftOffset > 0) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int top = getDecoratedTop(child);
                int left = getDecoratedLeft(child) + leftOffset;
                int right = getDecoratedRight(child) + leftOffset;
                int bottom = getDecoratedBottom(child);
                layoutDecoratedWithMargins(child, left, top, right, bottom);
            }
        }
    }
}
