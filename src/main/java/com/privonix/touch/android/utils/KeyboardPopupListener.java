package com.privonix.touch.android.utils;

import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;

import com.privonix.touch.android.App;

/**
 * Handles visibility changes of the Soft keyboard
 */
public class KeyboardPopupListener
{
    public interface Callback
    {
        /**
         * Called after the Soft keyboard changes visibility state
         * @param isKeyboardVisible true if the Soft keyboard is visible, false otherwise
         */
        void keyboardVisibilityChanged(boolean isKeyboardVisible);
    }

    private View rootView;
    private LayoutListener layoutListener;
    private ClientNotifier clientNotifier;
    private Callback clientCallback;
    private Handler handler;

    /**
     * Constructor
     * @param clientCallback the object that is waiting for changes in the visibility state of the soft keyboard
     */
    public KeyboardPopupListener(Callback clientCallback)
    {
        this.clientCallback = clientCallback;
        // The handler binds to the looper of the constructing thread, so the object must be built
        // on a thread that has one, normally the main thread.
        this.handler = new Handler();

        layoutListener = new LayoutListener();
        clientNotifier = new ClientNotifier();
    }

    /** Starts tracking for the visibility of the soft keyboard on the screen */
    public void startTracking(View viewInHierarchy)
    {
        // The listener is placed on the top view, whose height shrinks when the soft keyboard
        // takes part of the screen.
        rootView = Utils.ViewUt.getTopParent(viewInHierarchy);
        rootView.addOnLayoutChangeListener(layoutListener);
    }

    /** Must be called once done with the object, for example inside the onDestroy() of the fragment */
    public void release()
    {
        // Must follow startTracking, since rootView is null before that.
        rootView.removeOnLayoutChangeListener(layoutListener);
        clientNotifier.cancel();
    }


    /*-------------------------------------- CLASSES --------------------------------------------*/
    /**
     * Does the check for the soft keyboard visibility and notifies the client
     */
    private class LayoutListener implements View.OnLayoutChangeListener
    {
        @SuppressWarnings("ALL")
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
            DisplayMetrics metrics = App.getContext().getResources().getDisplayMetrics();
            int heightDiff = bottom - top;
            // The keyboard counts as visible when the view is more than 100 (converted by
            // Utils.getPixelSize) shorter than the display height.
            if (heightDiff < (metrics.heightPixels - Utils.getPixelSize(100.0f)))
            {
                clientNotifier.notifyClient(true);
            }
            else
            {
                clientNotifier.notifyClient(false);
            }
        }
    }

    private class ClientNotifier implements Runnable
    {
        private boolean lastResult;
        private boolean result;

        void notifyClient(boolean isKeyboardVisible)
        {
            // Each layout change restarts the 500 ms delay, so only the state after layout settles
            // is reported.
            cancel();

            this.result = isKeyboardVisible;
            handler.postDelayed(this, 500);
        }

        void cancel()
        {
            handler.removeCallbacks(this);
        }

        @Override
        public void run()
        {
            // Reports only changes; lastResult starts false, so a first hidden reading is never
            // sent.
            if (lastResult != result)
            {
                lastResult = result;
                clientCallback.keyboardVisibilityChanged(result);
            }
        }

    }
}
