/*
 * First sign-up step: collects first name, last name and password into the shared LocalSignUpData,
 * and lets the user advance only when all three are non-empty and the PasswordCheckHelper reports
 * an empty error list. The host injects the data and a Callback through the two set overloads.
 * set(data) can run before the view exists, so onViewCreated runs it again to fill the fields.
 * onViewCreated also asks the helper to fetch password requirements for data.companyId, and the
 * inner PasswordCheckCallback shows or dismisses the waiting dialog and redraws the error list
 * while the view is alive.
 */
package com.privonix.touch.android.fragments.signUp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.privonix.touch.android.PasswordCheckHelper;
import com.privonix.touch.android.R;
import com.privonix.touch.android.fragments.BaseFragment;
import com.privonix.touch.android.models.LocalSignUpData;
import com.privonix.touch.android.utils.Utils;

import java.util.ArrayList;

public class SignUp1Fragment extends BaseFragment {

    private Callback clientCallback;
    private LocalSignUpData data;
    private View btnNext;
    private View btnBack;
    private EditText edtFirstName;
    private EditText edtLastName;
    private EditText edtPassword;
    private EditText edtVerifyPassword;
    private PasswordCheckHelper passwordCheckHelper;
    private ViewGroup passwordErrorsView;

    public SignUp1Fragment() {
    }

    public void set(Callback clientCallback) {
        this.clientCallback = clientCallback;
    }

    /**
     * Stores the shared data and, once a view exists, copies it into the fields. Both password
     * boxes get data.password, so a user returning to this step sees a confirmation that already
     * matches. Before onCreateView, rootView is null and only the reference is kept.
     */
    public void set(LocalSignUpData data) {
        this.data = data;
        if (rootView != null) {
            edtFirstName.setText(data.fName);
            edtLastName.setText(data.lName);
            edtPassword.setText(data.password);
            edtVerifyPassword.setText(data.password);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup1, container, false);
        btnNext = view.findViewById(R.id.txv_next);
        btnBack = view.findViewById(R.id.txv_back);
        edtFirstName = view.findViewById(R.id.edt_firstName);
        edtLastName = view.findViewById(R.id.edt_lastName);
        edtPassword = view.findViewById(R.id.edt_password);
        edtVerifyPassword = view.findViewById(R.id.edt_verifyPassword);
        passwordErrorsView = view.findViewById(R.id.password_errors);

        // The helper is given both password boxes so it can compare them, and its results come
        // back through the PasswordCheckCallback below.
        passwordCheckHelper = new PasswordCheckHelper(edtPassword, edtVerifyPassword, new PasswordCheckCallback());

        GlobalClickListener globalClickListener = new GlobalClickListener();
        btnNext.setOnClickListener(globalClickListener);
        btnBack.setOnClickListener(globalClickListener);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        set(data);
        // Requirements are fetched per company, so data.companyId must already be set when this
        // view is created. showErrors renders whatever errors the helper holds at that moment.
        passwordCheckHelper.getPasswordRequirements(data.companyId);
        passwordCheckHelper.showErrors(passwordErrorsView);
    }

    private class PasswordCheckCallback implements PasswordCheckHelper.Callback {

        @Override
        public boolean onTaskStarted() {
            // Returns false and shows no dialog once the view is gone, so a destroyed fragment
            // never touches waitingDialog.
            boolean proceed = rootView != null;
            if (proceed) {
                waitingDialog.show();
            }
            return proceed;
        }

        @Override
        public void onTaskFinished() {
            if (rootView != null) {
                waitingDialog.dismiss();
            }
        }

        @Override
        public Context onResolutionRequired() {
            // A null Context is returned once the view is gone.
            return rootView != null ? getContext() : null;
        }

        @Override
        public void onPasswordErrors(ArrayList<String> errors) {
            boolean proceed = rootView != null;
            if (proceed) {
                passwordCheckHelper.showErrors(passwordErrorsView);
            }
        }
    }

    private class GlobalClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v == btnNext) {
                // The fields are copied into data before validation, so even a rejected attempt
                // leaves the typed values in the shared model.
                data.fName = edtFirstName.getText().toString();
                data.lName = edtLastName.getText().toString();
                data.password = edtPassword.getText().toString();
                if (data.fName.isEmpty()
                        || data.lName.isEmpty()
                        || data.password.isEmpty()) {
                    Utils.Toast.show(getContext(), R.string.incomplete_data);
                    return;
                }

                ArrayList<String> errors = passwordCheckHelper.getPasswordErrors();
                // A null error list also blocks advancing, and no message is shown here in either
                // blocking case.
                if (errors != null && errors.size() == 0) {
                    clientCallback.onNext();
                }
            } else if (v == btnBack) {
                clientCallback.onBackRequested();
            }
        }
    }

    public interface Callback {
        void onNext();

        void onBackRequested();
    }
}
