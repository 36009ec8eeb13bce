/*
 * Shows the settings screen and opens a change-password dialog when its row is tapped. The click
 * handler is created in onCreate and attached in onCreateView.
 */
package com.privonix.touch.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privonix.touch.android.R;
import com.privonix.touch.android.dialogs.ChangePasswordDialog;

public class SettingsFragment extends BaseFragment {

    private ChangePasswordDialogHandler changePasswordDialogHandler;

    private class ChangePasswordDialogHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Each tap builds a new dialog instance and starts it on this fragment's fragment
            // manager.
            ChangePasswordDialog cpd = new ChangePasswordDialog();
            cpd.start(getFragmentManager());
        }
    }


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changePasswordDialogHandler = new ChangePasswordDialogHandler();
    }


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        view.findViewById(R.id.frm_changePassword).setOnClickListener(changePasswordDialogHandler);

        return view;
    }
}
