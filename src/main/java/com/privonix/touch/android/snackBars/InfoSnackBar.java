/*
 * Shows a bar with a text message; a tap dismisses it and then calls the caller's callback.
 * schedulePendingShow wraps the message and callback in a BarCreator and queues it with the
 * tracker, which builds the bar on the resumed activity when its turn comes.
 */
package com.privonix.touch.android.snackBars;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.activityes.BaseActivity;

public class InfoSnackBar extends BaseSnackBar {

    public interface Callback {
        void onBarClicked();
    }

    @Override
    void onCreate() {
    }

    @Override
    void onDestroy() {
    }

    private TextView txv_message;
    private final CharSequence message;
    private final Callback clientCallback;

    /**
     * Nothing is de-duplicated: each call queues another bar, even for the same message.
     */
    public static void schedulePendingShow(CharSequence message, Callback callback) {
        SnackBarProvider snackBarProvider = new BarCreator(message, callback);
        SnackBarTracker.getInstance().schedulePendingSnackBar(snackBarProvider);
    }

    private InfoSnackBar(BaseActivity baseActivity, Properties properties, CharSequence message, Callback callback) {
        super(baseActivity, properties);
        this.message = message;
        clientCallback = callback;
    }

    @Override
    View onCreateView(LayoutInflater layoutInflater) {
        View rootView = layoutInflater.inflate(R.layout.sanckbar_info, null);
        txv_message = rootView.findViewById(R.id.txv_message);

        // A tap anywhere on the bar counts, and the callback is called without a null check, so
        // callers must pass one.
        rootView.setOnClickListener(v -> {
            dismiss();
            clientCallback.onBarClicked();
        });

        return rootView;
    }

    @Override
    void onViewCreated() {
        txv_message.setText(message);
    }

    private static class BarCreator implements SnackBarProvider {
        private final CharSequence message;
        private final Callback callback;

        BarCreator(CharSequence message, Callback callback) {
            this.message = message;
            this.callback = callback;
        }

        @Override
        public BaseSnackBar createSnackBar() {
            // With no resumed activity, the provider returns null and the tracker drops this
            // message.
            BaseActivity baseActivity = BaseActivity.Tracker.getInstance().getCurrentResumedActivity();
            if (baseActivity == null) {
                return null;
            }

            return new InfoSnackBar(baseActivity,
                    new Properties(), message, callback);
        }
    }
}
