/*
 * Shows short-lived banners as undimmed, transparent dialogs over the current activity, dismissed
 * after a timeout or by a subclass. SnackBarTracker is a process-wide queue: callers add
 * SnackBarProvider objects, and a provider is asked to build its bar only when no bar is active.
 * Each bar reports itself active in onCreate and inactive on dismiss, and that inactive report
 * pops the next provider, so bars appear one after another. Subclasses supply the view and the
 * lifecycle hooks.
 */
package com.privonix.touch.android.snackBars;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.privonix.touch.android.R;
import com.privonix.touch.android.activityes.BaseActivity;

import java.util.ArrayList;
import java.util.LinkedList;

public abstract class BaseSnackBar extends Dialog implements DialogInterface.OnDismissListener {

    /**
     * The defaults give a full-width window sized to its content at the top, staying for 3000 ms;
     * a timeOnScreen of 0 or less turns the timed dismiss off.
     */
    public static class Properties {
        public int windowWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        public int windowHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        public int windowAnimations = R.style.windowAnimtaions2;
        public int timeOnScreen = 3000;
        /**
         * One of Gravity integers.
         */
        public int gravity = Gravity.TOP;
    }

    /**
     * Posts itself on a Handler tied to the looper of the thread that builds the bar; run
     * dismisses the bar.
     */
    private class TimeOutDismisser implements Runnable {
        private Handler handler = new Handler();

        void start(int time) {
            handler.postDelayed(this, time);
        }

        void cancel() {
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            dismiss();
        }
    }

    private BaseActivity activity;
    private final Properties properties;
    private TimeOutDismisser timeOutDismisser;
    /**
     * Package-visible so subclasses can look up views after onCreateView, as WelcomeSnackBar does.
     */
    View rootView;

    public BaseSnackBar(BaseActivity baseActivity, Properties properties) {
        super(baseActivity);
        activity = baseActivity;
        this.properties = properties;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hook order is fixed: onCreate(), then onCreateView, then onViewCreated, all before
        // setContentView, so views found in onCreateView are ready to fill in onViewCreated.
        timeOutDismisser = new TimeOutDismisser();
        // Registering during show marks the tracker busy, so no other queued bar is shown until
        // this one is dismissed.
        SnackBarTracker.getInstance().reportActive(this);
        setCanceledOnTouchOutside(false);
        onCreate();
        rootView = onCreateView(LayoutInflater.from(getContext()));
        onViewCreated();
        setContentView(rootView);
        setOnDismissListener(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setDimAmount(0f);
        window.setGravity(properties.gravity);
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        window.setBackgroundDrawable(colorDrawable);
        // FLAG_NOT_TOUCH_MODAL lets touches outside the bar reach the activity below it.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setWindowAnimations(properties.windowAnimations);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = properties.windowWidth;
        lp.height = properties.windowHeight;
        window.setAttributes(lp);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (properties.timeOnScreen > 0) {
            timeOutDismisser.start(properties.timeOnScreen);
        }
    }

    @Override
    protected void onStop() {
        // Cancelling here keeps a pending timeout from calling dismiss after the dialog has
        // stopped.
        timeOutDismisser.cancel();
        super.onStop();
    }

    abstract View onCreateView(LayoutInflater layoutInflater);

    abstract void onViewCreated();

    abstract void onCreate();

    abstract void onDestroy();

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Drops the activity reference; reportInactive may then show the next queued bar.
        activity = null;
        onDestroy();
        SnackBarTracker.getInstance().reportInactive(this);
    }

    @Override
    public void onBackPressed() {
        // Back presses go to the owning activity instead of closing the bar.
        activity.onBackPressed();
    }

    /**
     * Builds a bar when its turn comes; returning null skips it.
     */
    public interface SnackBarProvider {
        BaseSnackBar createSnackBar();
    }

    public static class SnackBarTracker {
        private static SnackBarTracker instance;

        private ArrayList<BaseSnackBar> activeSnackBars = new ArrayList<>();
        private LinkedList<SnackBarProvider> snackBarProviders = new LinkedList<>();

        public static SnackBarTracker getInstance() {
            if (instance == null) {
                instance = new SnackBarTracker();
            }

            return instance;
        }

        private SnackBarTracker() {
        }

        /**
         * Takes providers from the head of the queue until one yields a bar. A null result is
         * dropped and the next one tried, so a queue of providers that all return null ends empty
         * with nothing shown.
         */
        private void showNextPendingSnackBar() {
            if (snackBarProviders.isEmpty()) {
                return;
            }

            SnackBarProvider provider = snackBarProviders.pop();
            BaseSnackBar snackBar = provider.createSnackBar();
            if (snackBar != null) {
                // show leads to onCreate, which calls reportActive, so the active list is not
                // empty afterwards.
                snackBar.show();
                return;
            }

            showNextPendingSnackBar();
        }

        void reportActive(BaseSnackBar snackBar) {
            activeSnackBars.add(snackBar);
        }

        void reportInactive(BaseSnackBar snackBar) {
            activeSnackBars.remove(snackBar);

            // The queue advances only when the last active bar leaves.
            if (activeSnackBars.size() == 0) {
                showNextPendingSnackBar();
            }
        }

        public void dismissAllActive() {
            for (BaseSnackBar snackBar : activeSnackBars) {
                snackBar.dismiss();
            }
        }

        public void schedulePendingSnackBar(SnackBarProvider snackBarProvider) {
            snackBarProviders.add(snackBarProvider);

            if (activeSnackBars.size() == 0) {
                showNextPendingSnackBar();
            }

        }

        /**
         * Matches the exact runtime class, so subclasses of clazz do not count.
         */
        public boolean isActive(Class<? extends BaseSnackBar> clazz) {

            for (BaseSnackBar snackBar : activeSnackBars) {
                if (snackBar.getClass().equals(clazz)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Also an exact class match; each bar type has its own nested BarCreator, so checking for
         * one type's provider never matches another's.
         */
        public boolean hasPending(Class<? extends SnackBarProvider> clazz) {
            for (SnackBarProvider provider : snackBarProviders) {
                if (provider.getClass().equals(clazz)) {
                    return true;
                }
            }

            return false;
        }

    }
}
