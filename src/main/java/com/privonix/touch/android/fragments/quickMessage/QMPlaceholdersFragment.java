/*
 * Shows a full-screen menu of placeholder choices for a quick message and reports the choice
 * through Callback. Date sends the {Date} placeholder at once. Time opens a time-zone dialog whose
 * selection reports the zone and then {Time}. Custom opens a dialog whose placeholder is passed
 * straight through, and Cancel reports onCancel. Every path calls clientCallback without a null
 * check, so set must run before any button is tapped. The footer hides navigation tabs and
 * panic-button navigation while this fragment is shown.
 */
package com.privonix.touch.android.fragments.quickMessage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privonix.touch.android.R;
import com.privonix.touch.android.activityes.BaseActivity;
import com.privonix.touch.android.dialogs.CustomPlaceholderDialog;
import com.privonix.touch.android.dialogs.TimeZoneDialog;
import com.privonix.touch.android.fragments.BaseFragment;
import com.privonix.touch.android.fragments.MainFragment;

import java.util.TimeZone;

public class QMPlaceholdersFragment extends BaseFragment implements MainFragment.FooterOptionsProvider {
    private View btnTime;
    private View btnDate;
    private View btnCustomPlaceholder;
    private View btnCancel;
    private Callback clientCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_qm_placeholders, container, false);
        btnDate = rootView.findViewById(R.id.txv_date);
        btnTime = rootView.findViewById(R.id.txv_time);
        btnCustomPlaceholder = rootView.findViewById(R.id.txv_customPlaceholder);
        btnCancel = rootView.findViewById(R.id.txv_cancel);

        // One listener serves all four buttons, and onClick tells them apart by comparing the
        // clicked View with the stored fields.
        GlobalClickListener globalClickListener = new GlobalClickListener();
        btnDate.setOnClickListener(globalClickListener);
        btnTime.setOnClickListener(globalClickListener);
        btnCustomPlaceholder.setOnClickListener(globalClickListener);
        btnCancel.setOnClickListener(globalClickListener);
        return rootView;
    }

    /**
     * Switches the host to full screen once the view exists; the cast requires the host activity
     * to be a BaseActivity.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((BaseActivity) getActivity()).goFullScreen();
    }

    @Override
    public MainFragment.FooterOptions getFooterOptions() {
        MainFragment.FooterOptions footerOptions = new MainFragment.FooterOptions();
        footerOptions.showNavigationTabs = false;
        footerOptions.showPanicButtonsNavigation = false;
        return footerOptions;
    }

    public void set(Callback callback) {
        this.clientCallback = callback;
    }

    public interface Callback {
        void onPlaceholder(String placeholder);

        void onTimezone(TimeZone timeZone);

        void onCancel();
    }

    private class GlobalClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == btnTime) {
                TimeZoneDialog.show(getChildFragmentManager(), new DialogCallback());
            }

            if (v == btnDate) {
                clientCallback.onPlaceholder("{Date}");
            }

            if (v == btnCustomPlaceholder) {
                CustomPlaceholderDialog.show(getChildFragmentManager(), new DialogCallback());
            } else if (v == btnCancel) {
                clientCallback.onCancel();
            }
        }
    }

    /**
     * Each dialog gets a fresh instance that reads clientCallback when it fires, so it uses
     * whatever callback set stored last.
     */
    private class DialogCallback implements TimeZoneDialog.Callback, CustomPlaceholderDialog.Callback {
        @Override
        public void timeZoneSelected(TimeZone timeZone) {
            // The zone is reported before the {Time} placeholder, so the client receives both in
            // that order.
            clientCallback.onTimezone(timeZone);
            clientCallback.onPlaceholder("{Time}");
        }

        @Override
        public void onPlaceholder(String placeholder) {
            clientCallback.onPlaceholder(placeholder);
        }
    }
}
