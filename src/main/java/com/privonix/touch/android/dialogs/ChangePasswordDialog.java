/*
 * Runs a change-password dialog with a password field and a retype field. On view creation it
 * disables the change button, fetches the user details, and passes the company ID to
 * PasswordCheckHelper, which loads the password requirements. The helper reports each check
 * through PasswordCheckCallback, which redraws the error list and enables the change button only
 * when the list is empty. Pressing change sends the first field through PasswordSetter: a 200
 * response shows a toast and closes the dialog, and a MATCH error shows the match warning. Every
 * callback checks rootView first and skips view work when it is null.
 */
package com.privonix.touch.android.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.privonix.touch.android.PasswordCheckHelper;
import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.UserDetailsGetter;
import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.PasswordResetResult;
import com.privonix.touch.android.api.volo.apimodels.UserDetails;
import com.privonix.touch.android.utils.Utils;

import java.util.ArrayList;

public class ChangePasswordDialog extends BaseDialogFragment {

    private PasswordCheckHelper passwordCheckHelper;
    private EditText edtPassword, edtRetypePassword;
    private View btnChange, btnCancel, btnClose, txvErrorPasswordMatch;
    private ViewGroup passwordErrorsView;
    private PasswordSetter passwordSetter;

    /**
     * Shows the dialog with a null fragment tag.
     */
    public void start(FragmentManager fragmentManager) {
        show(fragmentManager, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than onCreateView, so it already exists when the change
        // button is clicked.
        passwordSetter = new PasswordSetter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_changepassword, container, false);
        // The dialog is 80% of the screen width; on a 1080-pixel-wide display that gives
        // (int)(1080 * 0.8f) = 864.
        int width = (int)(getResources().getDisplayMetrics().widthPixels * 0.8f);
        view.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        Utils.disableAutoFill(view);

        edtPassword = view.findViewById(R.id.edt_password);
        edtRetypePassword = view.findViewById(R.id.edt_retypePassword);
        passwordErrorsView = view.findViewById(R.id.password_errors);
        btnChange = view.findViewById(R.id.txv_change);
        btnCancel = view.findViewById(R.id.txv_cancel);
        btnClose = view.findViewById(R.id.frm_close);
        txvErrorPasswordMatch = view.findViewById(R.id.txv_errorPasswordMatch);

        GlobalClickListener globalClickListener = new GlobalClickListener();
        btnChange.setOnClickListener(globalClickListener);
        btnCancel.setOnClickListener(globalClickListener);
        btnClose.setOnClickListener(globalClickListener);

        // Needs both fields and the callback, so it is built only after the views above are looked
        // up.
        passwordCheckHelper = new PasswordCheckHelper(edtPassword, edtRetypePassword, new PasswordCheckCallback());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts disabled and stays so until onPasswordErrors reports an empty error list.
        btnChange.setEnabled(false);
        txvErrorPasswordMatch.setVisibility(View.GONE);
        // The result reaches UserDetailsReceiver.onResult, which starts the requirements load.
        new UserDetailsGetter(new UserDetailsReceiver()).getUserDetails();
        // Draws the helper's current error list into the container before any requirements have
        // arrived.
        passwordCheckHelper.showErrors(passwordErrorsView);
    }

    private class UserDetailsReceiver implements UserDetailsGetter.Callback {

        @Override
        public boolean onTaskStarted() {
            // Shows the waiting dialog and returns true only while the view exists; otherwise it
            // returns false and shows nothing.
            if (rootView != null) {
                showWaitingDialog();
                return true;
            }
            return false;
        }

        @Override
        public void onTaskFinished() {
            if (rootView != null) {
                hideWaitingDialog();
            }
        }

        @Override
        public void onResult(UserDetails userDetails) {
            if (rootView == null)
                return;

            // The company ID selects which password requirements the helper loads.
            passwordCheckHelper.getPasswordRequirements(userDetails.companyID);
        }

        @Override
        public Context onFailure() {
            // Gives the request code a context only while the view exists, and null after the view
            // is gone.
            return rootView != null? getContext() : null;
        }
    }

    private class PasswordSetter implements VoloRequestHandler.Callback<PasswordResetResult, PasswordResetResult> {

        void setNewPassword(String password) {
            VoloRequestHandler.getInstance().setNewPassword(password, this);
        }

        @Override
        public boolean onTaskStarted() {
            if (rootView != null) {
                showWaitingDialog();
                return true;
            }
            return false;
        }

        @Override
        public void onTaskFinished() {
            if (rootView != null) {
                hideWaitingDialog();
            }
        }

        @Override
        public boolean onResponse(PasswordResetResult data, int statusCode, boolean isOffline, PasswordResetResult errorData) {
            if (rootView == null) {
                // With no view, it still returns true for status 200 and false for any other
                // status.
                return statusCode != 200 ? false : true;
            }
            // Stays true for a 200 or a MATCH error, and becomes false for any other status or
            // error.
            boolean handled = true;
            if (statusCode == 200) {
                Utils.Toast.show(getContext(), R.string.password_changed);
                dismiss();
            } else if (errorData != null && errorData.error == PasswordResetResult.Error.MATCH) {
                // The match warning stays visible until the next onPasswordErrors hides it.
                txvErrorPasswordMatch.setVisibility(View.VISIBLE);
                btnChange.setEnabled(false);
            } else {
                handled = false;
            }
            return handled;
        }

        @Override
        public Context onFailure(Throwable t) {
            return rootView != null? getContext() : null;
        }

        @Override
        public void end() {
        }

        @Override
        public boolean onRequestFromCache() {
            // Returning false here opts this request out of cached responses.
            return false;
        }
    }

    private class PasswordCheckCallback implements PasswordCheckHelper.Callback {
        @Override
        public boolean onTaskStarted() {
            if (rootView != null) {
                showWaitingDialog();
                return true;
            }
            return false;
        }

        @Override
        public void onTaskFinished() {
            if (rootView != null) {
                hideWaitingDialog();
            }
        }

        @Override
        public Context onResolutionRequired() {
            return rootView != null? getContext() : null;
        }

        @Override
        public void onPasswordErrors(ArrayList<String> errors) {
            if (rootView == null)
                return;

            passwordCheckHelper.showErrors(passwordErrorsView);
            // An empty list, for example zero errors, enables the button; any error disables it.
            btnChange.setEnabled(errors.size() == 0);
            // Each new check result hides the earlier match warning, because the password being
            // checked has changed.
            txvErrorPasswordMatch.setVisibility(View.GONE);
        }
    }

    private class GlobalClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == btnChange) {
                // Only the first field's text is sent; the retype field is not read here.
                String password = edtPassword.getText().toString();
                passwordSetter.setNewPassword(password);
            } else if (v == btnCancel || v == btnClose) {
                dismiss();
            }
        }
    }
}
