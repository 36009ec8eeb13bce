/*
 * Runs a full-screen check-in dialog where the user reports either being safe or needing help from
 * their current location. On view creation it clears the status line and requests the current
 * check-in status; StatusCallback saves the request ID in checkInId and shows the status in a
 * matching color. The safe and need-help buttons each create a CheckInRequestHandler, which sends
 * the location, the current time, the flag and checkInId. A handled response shows a long toast at
 * the top of the screen with the upper-cased status and the location, then dismisses the dialog if
 * it is resumed.
 */
package com.privonix.touch.android.dialogs;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.CheckInStat;
import com.privonix.touch.android.utils.CharSequenceBuilder;
import com.privonix.touch.android.utils.Utils;

import java.util.Date;
import java.util.Locale;

public class CheckInDialogFragment extends LocationReprotDialogFragment {

    /**
     * Stays 0 until a status response with data stores its request ID, so a check-in sent before
     * then carries 0.
     */
    private int checkInId;

    /**
     * Full width and height, no dimming, and an opaque dark gray background.
     */
    public static void show(FragmentManager fragmentManager) {
        CheckInDialogFragment fragment = new CheckInDialogFragment();
        DialogParams params = new DialogParams();
        params.width = 1f;
        params.height = 1f;
        params.dim = 0f;
        params.background = new ColorDrawable(0xff303030);
        fragment.setDialogParams(params);
        fragment.show(fragmentManager, null);
    }

    private void showSuccessfulMessage(String message, int textColor) {
        View toastView = getLayoutInflater().inflate(R.layout.toast_checkin, null);
        View widthView = toastView.findViewById(R.id.widthView);
        TextView txvCurrentStatus = toastView.findViewById(R.id.txv_currentStatus);
        TextView txvLocation = toastView.findViewById(R.id.txv_location);

        ViewGroup.LayoutParams layoutParams = widthView.getLayoutParams();
        // Stretches the spacer view to the screen width so the toast layout is as wide as the
        // display.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        widthView.setLayoutParams(layoutParams);

        String currentStatusFormat = getString(R.string.current_status_format);
        // Fills the message into the current-status format and passes the message and color on, so
        // the status word is highlighted.
        txvCurrentStatus.setText(CharSequenceBuilder.createSpannedText(String.format(Locale.US, currentStatusFormat, message), message, textColor));
        txvLocation.setText(Utils.Location.getFormattedLocation(getLocation()));

        Toast toast = new Toast(getContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.setView(toastView);
        toast.show();
        // Dismisses only while the fragment is resumed; otherwise the dialog stays open and the
        // toast still shows.
        if (isResumed()) {
            dismiss();
        }
    }

    private void setStatus(String status, int textColor) {
        String currentStatusFormat = getString(R.string.current_status_format);
        setStatusText(CharSequenceBuilder.createSpannedText(String.format(Locale.US, currentStatusFormat, status), status, textColor));
    }

    @Override
    void onSafeClicked() {
        CheckInRequestHandler checkInRequestHandler = new CheckInRequestHandler();
        checkInRequestHandler.performCheckIn(false);
    }

    @Override
    void onNeedHelpClicked() {
        CheckInRequestHandler checkInRequestHandler = new CheckInRequestHandler();
        checkInRequestHandler.performCheckIn(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows an empty status with color 0 until the status response arrives.
        setStatus("", 0);
        VoloRequestHandler.getInstance().getCheckInStat(new StatusCallback());
    }

    private class StatusCallback extends VoloRequestHandler.SimpleCallback<CheckInStat, Void> {

        protected StatusCallback() {
            super(CheckInDialogFragment.this);
        }

        @Override
        public boolean onResponse(CheckInStat data, int statusCode, boolean isOffline, Void errorData) {
            boolean handled = false;
            // A response without data returns unhandled and leaves checkInId unchanged.
            if (data == null) {
                return handled;
            }
            // The request ID is saved even when the view is gone, so a later check-in can still
            // send it.
            checkInId = data.requestID;
            handled = true;
            if (rootView != null) {
                String text;
                int color;
                switch (data.stat) {
                    case SAFE:
                        color = ContextCompat.getColor(getContext(), R.color.green);
                        text = getString(R.string.safe);
                        break;

                    case NEED_HELP:
                        color = ContextCompat.getColor(getContext(), R.color.red_d);
                        text = getString(R.string.need_help);
                        break;

                    // Any status other than SAFE or NEED_HELP is shown as unknown in gray.
                    default:
                        color = 0xff787878;
                        text = getString(R.string.unknown);
                }
                setStatus(text, color);
            }
            return handled;
        }
    }

    private class CheckInRequestHandler extends VoloRequestHandler.SimpleCallback<Void, Void> {

        /**
         * Remembers which button started the request, so the response picks the matching text and
         * color.
         */
        private boolean needHelp;

        CheckInRequestHandler() {
            super(CheckInDialogFragment.this);
        }

        void performCheckIn(boolean needHelp) {
            // Without a location nothing is sent and no message appears; getLocation is called
            // again below for the request itself.
            if (getLocation() == null)
                return;

            this.needHelp = needHelp;
            VoloRequestHandler.getInstance().checkIn(getLocation(), new Date(), needHelp, checkInId, this);
        }

        @Override
        public boolean onResponse(Void data, int statusCode, boolean isOffline, Void errorData) {
            // Whether the check-in succeeded is decided by SimpleCallback's own response handling.
            boolean handled = super.onResponse(data, statusCode, isOffline, errorData);
            if (rootView != null && handled) {
                String text;
                int color;
                if (needHelp) {
                    text = getString(R.string.need_help);
                    color = ContextCompat.getColor(getContext(), R.color.red_d);
                } else {
                    text = getString(R.string.safe);
                    color = ContextCompat.getColor(getContext(), R.color.green);
                }
                // Upper-cases the status using the default locale.
                text = text.toUpperCase();
                showSuccessfulMessage(text, color);
            }
            return handled;
        }

        @Override
        public boolean onRequestFromCache() {
            // Returning false opts this request out of cached responses.
            return false;
        }
    }
}
