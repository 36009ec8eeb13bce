/*
 * Smooth-scrolls an attached ScrollView to its bottom: performScroll posts run after 250 ms, and
 * run reposts itself until the bottom is reached, then clears the handler. Attach a view before
 * performScroll; release cancels pending runs and detaches the view.
 */
package com.privonix.touch.android.fragments.quickMessage;

import android.os.Handler;
import android.widget.ScrollView;

class FullScroller implements Runnable {
    private static final int DELAY = 250;
    private ScrollView attachedScrollView;
    private Handler handler;

    void attach(ScrollView scrollView) {
        if (attachedScrollView == null) {
            attachedScrollView = scrollView;
        }
    }

    void performScroll() {
        if (handler == null) {
            handler = new Handler();
            handler.postDelayed(this, DELAY);
        }
    }

    void release() {
        if (handler != null) {
            handler.removeCallbacks(this);
            handler = null;
        }

        attachedScrollView = null;
    }

    private int getMaxScroll() {
        // The bottom is the child height minus the viewport height; for example, a 1200 px child
        // in an 800 px view gives 400.
        return attachedScrollView.getChildAt(0).getHeight() - attachedScrollView.getHeight();
    }

    @Override
    public void run() {
        if (attachedScrollView.getScrollY() < getMaxScroll()) {
            attachedScrollView.smoothScrollTo(0, getMaxScroll());
            handler.postDelayed(this, DELAY);
        } else {
            handler = null;
        }
    }
}
