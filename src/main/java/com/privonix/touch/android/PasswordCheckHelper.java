/*
 * Checks a password and its retyped copy against requirements fetched through VoloRequestHandler,
 * and reports the resulting messages to a client Callback. The constructor attaches one
 * TextWatcher to both fields. Each edit recomputes passwordErrors, and so does the arrival of
 * requirements after getPasswordRequirements(). The client is notified only when the new list
 * differs from the last one sent. Until requirements arrive, passwordErrors stays null and nothing
 * is reported; showErrors() lays the current list onto a container of TextViews by position.
 */
package com.privonix.touch.android;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.PasswordRequirements;

import java.util.ArrayList;
import java.util.Locale;

public class PasswordCheckHelper {
    private final EditText edtPassword, edtRetypedPassword;
    private PasswordRequirements passwordRequirements;
    private ArrayList<String> passwordErrors, notifiedPasswordErrors;
    private final Callback clientCallback;
    private class EditTextListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            // One listener serves both fields, so the changed Editable is matched by identity
            // against each field's text. Both fields are then re-read, so the match check always
            // compares the current pair.
            if (s==edtPassword.getText() || s==edtRetypedPassword.getText()) {
                String password=edtPassword.getText().toString();
                String passwordConfirmation=edtRetypedPassword.getText().toString();
                detectPasswordErrors(password, passwordConfirmation);
                notifyPasswordErrors();
            }
        }
    }
    private class RequirementsReceiver implements VoloRequestHandler.Callback<PasswordRequirements, Void> {
        @Override
        public boolean onRequestFromCache() {
            return false;
        }
        @Override
        public boolean onTaskStarted() {
            return clientCallback.onTaskStarted();
        }
        @Override
        public void onTaskFinished() {
            clientCallback.onTaskFinished();
        }
        @Override
        public boolean onResponse(PasswordRequirements data, int responseCode, boolean fromCache, Void requestInputData) {
            // A null response keeps the earlier requirements and errors as they were and reports
            // false to the handler.
            if (data==null) {return false;}
            // Text typed before the requirements arrived is validated here at once, without
            // waiting for another edit.
            passwordRequirements=data;
            String password=edtPassword.getText().toString();
            String passwordConfirmation=edtRetypedPassword.getText().toString();
            detectPasswordErrors(password, passwordConfirmation);
            notifyPasswordErrors();
            return true;
        }
        @Override
        public Context onFailure(Throwable e) {
            // A failure only asks the client for a Context; requirements and errors stay as they
            // were.
            return clientCallback.onResolutionRequired();
        }
        @Override
        public void end() {}
    }
    public interface Callback {
        void onPasswordErrors(ArrayList<String> errors);
        boolean onTaskStarted();
        void onTaskFinished();
        Context onResolutionRequired();
    }
    public PasswordCheckHelper(EditText edtPassword, EditText edtRetypedPassword, Callback clientCallback) {
        this.edtPassword=edtPassword;
        this.edtRetypedPassword=edtRetypedPassword;
        this.clientCallback=clientCallback;
        EditTextListener edtPasswordTxtListener=new EditTextListener();
        edtPassword.addTextChangedListener(edtPasswordTxtListener);
        edtRetypedPassword.addTextChangedListener(edtPasswordTxtListener);
    }
    private void notifyPasswordErrors() {
        // Null means no requirements are known yet, so there is nothing to report.
        if (passwordErrors==null) {return;}
        // The comparison uses list equality, so content and order both count. Edits that leave the
        // same messages, such as typing one more too-short character, send nothing. A change to an
        // empty list is sent, which tells the client that every check now passes.
        if (notifiedPasswordErrors==null || !notifiedPasswordErrors.equals(passwordErrors)) {
            clientCallback.onPasswordErrors(passwordErrors);
            // A copy is kept so that changes the client makes to the list it received cannot alter
            // the baseline for the next comparison.
            notifiedPasswordErrors=new ArrayList<>();
            notifiedPasswordErrors.addAll(passwordErrors);
        }
    }
    private void detectPasswordErrors(String password, String passwordConfirmation) {
        if (passwordRequirements==null) {
            passwordErrors=null;
            return;
        }
        passwordErrors=new ArrayList<>();
        // Each char counts in exactly one class: letter, then digit, otherwise symbol, and spaces
        // count as symbols. For example, "ab1!" gives 2 letters, 1 number and 1 symbol. A
        // character outside the basic plane is two chars that are neither letters nor digits, so
        // it adds 2 symbols.
        int numOfLetters=0, numOfNumbers=0, numOfSymbols=0;
        int passwordLength=password.length();
        for (int i=0; i<passwordLength; i++) {
            char c = password.charAt(i);
            if (Character.isLetter(c)) {++numOfLetters;}
            else if (Character.isDigit(c)) {++numOfNumbers;}
            else {++numOfSymbols;}
        }
        if (password.length()<passwordRequirements.minLen) {
            String errorMessageFormat= App.getContext().getString(R.string.min_password_length_format);
            // The message comes from a string resource formatted with the required minimum.
            // Locale.US keeps the number in ASCII digits.
            String errorMessage=String.format(Locale.US,errorMessageFormat, passwordRequirements.minLen);
            passwordErrors.add(errorMessage);
        }
        if (numOfLetters<passwordRequirements.minLet) {
            String errorMessageFormat= App.getContext().getString(R.string.min_password_letters_format);
            String errorMessage=String.format(Locale.US,errorMessageFormat, passwordRequirements.minLet);
            passwordErrors.add(errorMessage);
        }
        if (numOfNumbers<passwordRequirements.minNum) {
            String errorMessageFormat= App.getContext().getString(R.string.min_password_numbers_format);
            String errorMessage=String.format(Locale.US,errorMessageFormat, passwordRequirements.minNum);
            passwordErrors.add(errorMessage);
        }
        if (numOfSymbols<passwordRequirements.minSym) {
            String errorMessageFormat= App.getContext().getString(R.string.min_password_symbols_format);
            String errorMessage=String.format(Locale.US,errorMessageFormat, passwordRequirements.minSym);
            passwordErrors.add(errorMessage);
        }
        // A mismatch is reported only when every requirement passed. The list therefore holds
        // either requirement messages or the single mismatch message, never both, and an empty
        // list means the password is accepted.
        if (!passwordConfirmation.equals(password) && passwordErrors.size()==0) {
            String errorMessage= App.getContext().getString(R.string.password_doesnt_match);
            passwordErrors.add(errorMessage);
        }
    }
    /**
     * The requestID is passed on unchanged, and the result arrives later in
     * RequirementsReceiver.onResponse().
     */
    public void getPasswordRequirements(int requestID) {
        VoloRequestHandler requestHandler=VoloRequestHandler.getInstance();
        requestHandler.getPasswordRequirements(new RequirementsReceiver(), requestID);
    }
    /**
     * Returns null before requirements arrive and the live list afterwards; an empty list means
     * both checks passed.
     */
    public ArrayList<String> getPasswordErrors() {
        return passwordErrors;
    }
    /**
     * Every child is cast to TextView, so another view type throws ClassCastException. Child i
     * shows error i, and surplus children are hidden. Errors beyond the child count are not shown;
     * for example, 3 children and 1 error leave the first visible and two gone.
     */
    public void showErrors(ViewGroup errorContainer) {
        for (int i=0; i<errorContainer.getChildCount(); i++) {
            TextView txtError=(TextView) errorContainer.getChildAt(i);
            if (passwordErrors==null || i>=passwordErrors.size()) {
                txtError.setVisibility(View.GONE);
            } else {
                txtError.setVisibility(View.VISIBLE);
                txtError.setText(passwordErrors.get(i));
            }
        }
    }
}
