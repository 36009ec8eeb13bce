/*
 * Collects a verification code typed into an EditText and copies each character into a row of
 * digit TextViews inside verificationCodeView. The number of child views fixes the code length:
 * once the text reaches that length, the whole code goes to Callback.onCodeInserted. Callers must
 * supply the email and callback through set, and may supply a title and message through
 * setContent, before the view is created. setState recolors the digits for success, error or
 * default, and blockInput hides the input and keyboard; both do nothing while rootView is null.
 */
package com.privonix.touch.android.dialogs;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privonix.touch.android.App;
import com.privonix.touch.android.R;
import com.privonix.touch.android.utils.CharSequenceBuilder;
import com.privonix.touch.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CodeVerificationDialog extends BaseDialogFragment {

    private TextView txvMessage;
    private EditText edtInput;
    private ViewGroup verificationCodeView;
    private String email;
    private DigitViewsHandler digitViewsHandler;
    /**
     * When message is null the message text is built from email instead.
     */
    private CharSequence title, message;

    private Callback clientCallback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touches outside the dialog do not close it, and the soft keyboard is kept visible.
        dialog.setCanceledOnTouchOutside(false);

        int color = ContextCompat.getColor(getContext(), R.color.black_transparent);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_email_verification, container, false);
        txvMessage = view.findViewById(R.id.txv_message);
        edtInput = view.findViewById(R.id.edt_input);
        verificationCodeView = view.findViewById(R.id.ll_verificationCode);
        final TextView txvTitle = view.findViewById(R.id.txv_title);
        View btnCancel = view.findViewById(R.id.txv_cancel);

        if (title != null) {
            txvTitle.setText(title);
        }
        // Without a message, the email is filled into the email-sent format and decoded into
        // styled text.
        if (message != null) {
            txvMessage.setText(message);
        } else {
            String emailSentFormat = getString(R.string.email_sent_format);
            CharSequence charSequence = CharSequenceBuilder.createFromEncodedString(String.format(Locale.US, emailSentFormat, email), null);
            txvMessage.setText(charSequence);
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built here because its constructor reads verificationCodeView's children and the
        // context, which are only available once the view exists.
        digitViewsHandler = new DigitViewsHandler();
        verificationCodeView.setOnClickListener(digitViewsHandler);
        edtInput.addTextChangedListener(digitViewsHandler);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focuses the input and opens the keyboard on each resume, for example when returning from
        // another app.
        edtInput.requestFocus();
        Utils.showKeyboard(edtInput);
    }

    @Override
    public void onDestroyView() {
        // Detaches the watcher before the view is torn down, so text changes can no longer reach
        // the callback.
        edtInput.removeTextChangedListener(digitViewsHandler);
        super.onDestroyView();
    }

    public void set(String email, Callback clientCallback) {
        this.email = email;
        this.clientCallback = clientCallback;
    }

    /**
     * Does nothing before the view exists or after rootView is cleared.
     */
    public void setState(State state) {
        if (rootView != null) {
            digitViewsHandler.setState(state);
        }
    }

    public void setContent(CharSequence title, CharSequence message) {
        this.title = title;
        this.message = message;
    }

    /**
     * An ID of 0 becomes null, which keeps the layout's own title or falls back to the email
     * message.
     */
    public void setContent(int titleId, int descriptionId) {
        setContent(
                titleId != 0? App.getContext().getString(titleId) : null,
                descriptionId != 0? App.getContext().getString(descriptionId) : null);
    }

    public void blockInput(boolean block) {
        if (rootView != null) {
            // Blocking removes the tap-to-type handler, hides the input and closes the keyboard;
            // unblocking restores all three.
            if (block) {
                verificationCodeView.setOnClickListener(null);
                edtInput.setVisibility(View.GONE);
                Utils.hideKeyboard(edtInput);
            } else {
                verificationCodeView.setOnClickListener(digitViewsHandler);
                edtInput.setVisibility(View.VISIBLE);
                Utils.showKeyboard(edtInput);
            }
        }
    }

    /**
     * Each state pairs a border drawable with a digit text color.
     */
    public enum State {
        SUCCESS(R.drawable.rectangle_stroked_green, R.color.green),
        ERROR(R.drawable.rectangle_stroked_red, R.color.red_d),
        DEFAULT(R.drawable.rectangle_stroked_gray, R.color.blue_l);

        int drawableId, textColorId;

        State(int drawableId, int textColorId) {
            this.drawableId = drawableId;
            this.textColorId = textColorId;
        }
    }

    public interface Callback {
        void onCodeInserted(String code);
    }

    private class DigitViewsHandler implements TextWatcher, View.OnClickListener {
        private ArrayList<TextView> digitViews;
        /**
         * Placeholder color for digits not yet entered.
         */
        private int gray = ContextCompat.getColor(getContext(), R.color.gray);
        /**
         * Resolved once per handler, so colors and drawables are not looked up again on each
         * keystroke.
         */
        HashMap<State, StateProperties> propertiesOfStates = new HashMap<>();

        DigitViewsHandler() {
            for (State state : State.values()) {
                propertiesOfStates.put(state, new StateProperties(state));
            }
            digitViews = new ArrayList<>();
            // Every child is cast to TextView, and the child count sets the code length.
            for (int i = 0; i < verificationCodeView.getChildCount(); i++) {
                digitViews.add((TextView) verificationCodeView.getChildAt(i));
            }
        }

        void setState(State state) {
            for (int i = 0; i < digitViews.size(); i++) {
                TextView textView = digitViews.get(i);
                StateProperties stateProperties = propertiesOfStates.get(state);
                textView.setTextColor(stateProperties.textColor);
                textView.setBackground(stateProperties.backgroundDrawable);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            String code = s.toString();
            // Extra characters are cut off; with 6 digit views and 7 characters, index 6 is
            // deleted. The deletion calls this method again with the 6-character text, so this
            // pass returns early.
            if (code.length() > digitViews.size()) {
                s.delete(digitViews.size(), code.length());
                return;
            }

            // Any edit resets every digit to the default look, clearing an earlier success or
            // error state.
            StateProperties stateProperties = propertiesOfStates.get(State.DEFAULT);
            char[] chars = code.toCharArray();
            for (int i = 0; i < digitViews.size(); i++) {
                TextView textView = digitViews.get(i);
                textView.setBackground(stateProperties.backgroundDrawable);
                if (i < chars.length) {
                    textView.setText("" + chars[i]);
                    textView.setTextColor(stateProperties.textColor);
                } else {
                    // Digits not yet entered show a gray "0".
                    textView.setText("0");
                    textView.setTextColor(gray);
                }
            }
            // With 6 digit views, this fires as soon as the 6th character is typed, and again each
            // time the text returns to 6 characters.
            if (code.length() == digitViews.size()) {
                clientCallback.onCodeInserted(code);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void onClick(View v) {
            // Tapping the digit row reopens the keyboard for the input field.
            Utils.showKeyboard(edtInput);
        }
    }

    /**
     * Holds a state's color and drawable, resolved from the fragment's context.
     */
    private class StateProperties {
        int textColor;
        Drawable backgroundDrawable;
        StateProperties(State state) {
            textColor = ContextCompat.getColor(getContext(), state.textColorId);
            backgroundDrawable = ContextCompat.getDrawable(getContext(), state.drawableId);
        }
    }
}
