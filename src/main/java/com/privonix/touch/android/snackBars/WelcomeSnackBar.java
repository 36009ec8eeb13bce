/*
 * Greets the logged-in user by name. schedulePendingShow queues at most one welcome bar: it
 * returns when a WelcomeSnackBar is showing or its BarCreator is already waiting in the tracker.
 * The provider and onViewCreated both check the login state, so a logout while the bar waits or is
 * being built shows no name.
 */
package com.privonix.touch.android.snackBars;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.R;
import com.privonix.touch.android.activityes.BaseActivity;

import java.util.Locale;

public class WelcomeSnackBar extends BaseSnackBar {

    public static void schedulePendingShow() {
        if (SnackBarTracker.getInstance().isActive(WelcomeSnackBar.class)) {
            return;
        }

        // BarCreator here is this class's own nested provider, so pending Info or LiveChat bars do
        // not block the welcome bar.
        if (SnackBarTracker.getInstance().hasPending(BarCreator.class)) {
            return;
        }

        SnackBarProvider snackBarProvider = new BarCreator();
        SnackBarTracker.getInstance().schedulePendingSnackBar(snackBarProvider);
    }

    private static class BarCreator implements SnackBarProvider {

        @Override
        public BaseSnackBar createSnackBar() {
            if (!GlobalData.getInstance().isUserLoggedIn()) {
                return null;
            }

            BaseActivity baseActivity = BaseActivity.Tracker.getInstance().getCurrentResumedActivity();
            if (baseActivity == null) {
                return null;
            }

            return new WelcomeSnackBar(baseActivity, new Properties());
        }
    }

    @Override
    void onCreate() {
    }

    @Override
    void onDestroy() {
    }

    public WelcomeSnackBar(BaseActivity baseActivity, Properties properties) {
        super(baseActivity, properties);
    }

    @Override
    View onCreateView(LayoutInflater layoutInflater) {
        return layoutInflater.inflate(R.layout.snackbar_welcome, null);
    }

    @Override
    void onViewCreated() {
        // Covers a logout between the provider's check and view creation: the bar dismisses itself
        // instead of filling in a name.
        if (!GlobalData.getInstance().isUserLoggedIn()) {
            dismiss();
            return;
        }

        String userName = GlobalData.getInstance().getLoginData().name;
        String msg = rootView.getContext().getString(R.string.welcome_format);
        // Formatting with Locale.US keeps the result independent of the device locale.
        msg = String.format(Locale.US, msg, userName);
        TextView textView = rootView.findViewById(R.id.txv_message);
        textView.setText(msg);
    }
}
