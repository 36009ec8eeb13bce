/*
 * First sign-up step: takes an email and employee ID, confirms a matching user record on the
 * server, then verifies the email with a code. Next is enabled only when the email passes
 * Utils.Text.isEmail and the employee ID is non-empty. A tap on Next runs RecordVerifyHandler,
 * which fills the shared LocalSignUpData from the found record and starts
 * EmailVerificationHandler; its CodeRedeemHandler commits the typed values and reports
 * newUserVerified. If the values are unchanged since a successful verification, the server steps
 * are skipped.
 */
package com.privonix.touch.android.fragments.signUp;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.SignUpData;
import com.privonix.touch.android.api.volo.apimodels.UserRecordResult;
import com.privonix.touch.android.dialogs.CodeVerificationDialog;
import com.privonix.touch.android.dialogs.InfoDialog;
import com.privonix.touch.android.fragments.BaseFragment;
import com.privonix.touch.android.models.LocalSignUpData;
import com.privonix.touch.android.utils.Utils;

public class SignUp0Fragment extends BaseFragment
{
    private Callback clientCallback;
    private LocalSignUpData data;

    private View btnBack;
    private View btnNext;

    private EditText edtEmail;
    private EditText edtEmployeeId;

    void set(Callback callback)
    {
        this.clientCallback = callback;
    }

    /**
     * May be called before or after the view exists; onViewCreated calls it again so stored values
     * reach the fields once they are inflated.
     */
    void set(LocalSignUpData localSignUpData)
    {
        this.data = localSignUpData;

        if (rootView != null)
        {
            edtEmployeeId.setText(data.employeeId);
            edtEmail.setText(data.email);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View result = inflater.inflate(R.layout.fragment_signup0, container, false);

        btnBack = result.findViewById(R.id.txv_back);
        btnNext = result.findViewById(R.id.txv_next);

        edtEmail = result.findViewById(R.id.edt_email);
        edtEmployeeId = result.findViewById(R.id.edt_employeeId);

        btnNext.setOnClickListener(new RecordVerifyHandler());

        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clientCallback.onBackRequested();
            }
        });

        NextBtnEnableHandler nextBtnEnableHandler = new NextBtnEnableHandler();

        edtEmployeeId.addTextChangedListener(nextBtnEnableHandler);
        edtEmail.addTextChangedListener(nextBtnEnableHandler);

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        set(data);
    }

    private class RecordVerifyHandler extends VoloRequestHandler.SimpleCallback<UserRecordResult, Void> implements View.OnClickListener
    {
        protected RecordVerifyHandler()
        {
            super(SignUp0Fragment.this);
        }

        @Override
        public void onClick(View v)
        {
            final String typedValue = edtEmail.getText().toString();
            final String typedEmployeeId = edtEmployeeId.getText().toString();

            // Editing either field after a successful verification clears the flag, so the changed
            // values must go through record and email verification again.
            if (!data.email.equals(typedValue)
                || !data.employeeId.equals(typedEmployeeId))
            {
                data.emailVerified = false;
            }

            if (data.emailVerified)
            {
                clientCallback.newUserVerified();
            }
            else
            {
                final SignUpData signUpData = new SignUpData();

                // The typed values are sent, while data.email and data.employeeId change only
                // after the code is redeemed.
                signUpData.email = typedValue;
                signUpData.employeeID = typedEmployeeId;

                VoloRequestHandler.getInstance().verifyUserRecord(signUpData, this);
            }
        }

        @Override
        public boolean onResponse(UserRecordResult response, int errCode, boolean fromCache, Void error)
        {
            boolean result = super.onResponse(response, errCode, fromCache, error);

            if (response != null && rootView != null)
            {
                if (response.found)
                {
                    data.recordId = response.recordID;
                    // Missing first or last names become empty strings; the other record fields
                    // are copied as received.
                    data.fName = (response.firstName != null) ? response.firstName : "";
                    data.lName = (response.lastName != null) ? response.lastName : "";

                    data.companyId = response.companyID;
                    data.companyName = response.companyName;
                    data.companyLocation = response.locationName;
                    data.companyLocationId = response.locationID;

                    data.mobileNumber = response.mobileNumber;

                    new EmailVerificationHandler().verify();
                }
                else
                {
                    // No matching record: an info dialog is shown and the user stays on this step.
                    InfoDialog.Params dialogParams = new InfoDialog.Params("SignUp_NoRecordFound",
                            " ", getString(R.string.no_record_found) + "\n", getString(R.string.cancel));

                    InfoDialog.show(getChildFragmentManager(), dialogParams, null);
                }
            }

            return result;
        }
    }

    private class EmailVerificationHandler extends VoloRequestHandler.SimpleCallback<Void, Void> implements CodeVerificationDialog.Callback
    {
        CodeVerificationDialog verificationDialog;

        protected EmailVerificationHandler()
        {
            super(SignUp0Fragment.this);
        }

        public void verify()
        {
            VoloRequestHandler.getInstance().sendEmailVerificationCode(data.recordId, this);
        }

        @Override
        public boolean onResponse(Void response, int errCode, boolean fromCache, Void error)
        {
            boolean result = super.onResponse(response, errCode, fromCache, error);

            // The code dialog opens only when the base handling reports success and the view still
            // exists.
            if (result && rootView != null)
            {
                verificationDialog = new CodeVerificationDialog();
                verificationDialog.set(edtEmail.getText().toString(), this);
                verificationDialog.setContent(R.string.verify_email, 0);
                verificationDialog.show(getFragmentManager(), null);
            }

            return result;
        }

        @Override
        public void onCodeInserted(String code)
        {
            // The code is parsed with Integer.valueOf, which throws NumberFormatException unless
            // the text is an integer within int range.
            new CodeRedeemHandler().redeem(Integer.valueOf(code));
        }

        private class CodeRedeemHandler extends VoloRequestHandler.SimpleCallback<Void, Void>
        {
            protected CodeRedeemHandler()
            {
                super(SignUp0Fragment.this);
            }

            void redeem(int code)
            {
                VoloRequestHandler.getInstance().redeemEmailCode(data.recordId, code, this);
            }

            @Override
            public boolean onResponse(Void response, int errCode, boolean fromCache, Void error)
            {
                super.onResponse(response, errCode, fromCache, error);

                if (rootView != null)
                {
                    // 200 means the code was accepted and 404 leaves the dialog open in its error
                    // state; any other code returns false. When the view is gone the response is
                    // ignored and true is returned.
                    switch (errCode)
                    {
                        case 200:
                            verificationDialog.dismiss();

                            // Storing the typed values together with emailVerified lets a later
                            // tap on Next, with the same fields, skip straight to newUserVerified.
                            data.email = edtEmail.getText().toString();
                            data.employeeId = edtEmployeeId.getText().toString();

                            data.emailVerified = true;
                            clientCallback.newUserVerified();
                            return true;

                        case 404:
                            verificationDialog.setState(CodeVerificationDialog.State.ERROR);
                            return true;
                    }

                    return false;
                }

                return true;
            }
        }
    }

    private class NextBtnEnableHandler implements TextWatcher
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            String email = edtEmail.getText().toString();
            String employeeId = edtEmployeeId.getText().toString();
            final boolean enable = Utils.Text.isEmail(email) && !employeeId.isEmpty();

            btnNext.setEnabled(enable);
        }
    }





    /**
     * Implemented by the sign-up host: onBackRequested for the back button, newUserVerified once
     * the email is confirmed.
     */
    public interface Callback
    {
        void onBackRequested();

        void newUserVerified();
    }
}
