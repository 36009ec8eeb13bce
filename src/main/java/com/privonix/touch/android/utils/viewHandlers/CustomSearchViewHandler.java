/*
 * Connects an EditText and a close view to a search lifecycle that subclasses receive through four
 * abstract hooks. When the field gains focus, the exit view is shown and onSearchEntering runs.
 * When it loses focus, the keyboard is hidden, the exit view is hidden and onSearchExited runs.
 * The keyboard's search action can drop focus first and then passes the text to onSearchRequested.
 * A one-second timer, restarted on each edit, calls onTypeFinish once typing pauses and the text
 * differs from what was last reported.
 */
package com.privonix.touch.android.utils.viewHandlers;

import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.privonix.touch.android.utils.Utils;

public abstract class CustomSearchViewHandler {
    /**
     * When true, the search action clears focus before onSearchRequested, so the focus-loss path
     * with onSearchExited is triggered first.
     */
    public boolean exitSearchOnSearchClick = true;
    private EditText editText;
    private View exitView;

    private EditTextListener editTextListener;
    private TypeFinishListener typeFinishListener;

    protected abstract void onSearchEntering();

    protected abstract void onTypeFinish(String text);

    protected abstract void onSearchExited();

    protected abstract void onSearchRequested(String text);

    /**
     * The fields must be assigned before the listeners are built, because TypeFinishListener's
     * constructor reads editText's current text as its baseline. The exit view's visibility
     * mirrors the current focus because no focus event arrives for a state that already holds.
     */
    public CustomSearchViewHandler(EditText editText, View exitView) {
        this.editText = editText;
        this.exitView = exitView;
        editTextListener = new EditTextListener();
        typeFinishListener = new TypeFinishListener();
        editText.setOnFocusChangeListener(editTextListener);
        editText.setOnEditorActionListener(editTextListener);
        editText.addTextChangedListener(typeFinishListener);
        exitView.setOnClickListener(new CloseListener());
        if (editText.hasFocus()) {
            exitView.setVisibility(View.VISIBLE);
        } else {
            exitView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clearing focus only; hiding the exit view and calling onSearchExited are left to the focus
     * listener, so the close view and this method share one exit path.
     */
    public void exitSearch() {
        editText.clearFocus();
    }

    private class EditTextListener implements View.OnFocusChangeListener, TextView.OnEditorActionListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                exitView.setVisibility(View.VISIBLE);
                onSearchEntering();
            } else {
                Utils.hideKeyboard(editText);
                exitView.setVisibility(View.INVISIBLE);
                onSearchExited();
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (exitSearchOnSearchClick) {
                    editText.clearFocus();
                }
                onSearchRequested(editText.getText().toString());
                handled = true;
            }
            return handled;
        }
    }

    private class CloseListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            exitSearch();
        }
    }

    // Restarted on every text change; fires onTypeFinish once typing pauses for a second
    private class TypeFinishListener extends CountDownTimer implements TextWatcher {
        /**
         * The text last passed to onTypeFinish, seeded with the starting text so that an untouched
         * field never fires.
         */
        private String lastText;

        public TypeFinishListener() {
            super(1000, 1000);
            lastText = editText.getText().toString();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Cancelling before restarting pushes the deadline back a full second on each edit;
            // for example, edits at 0 ms and 700 ms fire once, at about 1700 ms.
            cancel();
            start();
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // The comparison suppresses the callback when edits cancel out, such as typing a
            // letter and deleting it within the pause.
            String getCurText = editText.getText().toString();
            if (!getCurText.equals(lastText)) {
                onTypeFinish(editText.getText().toString());
                lastText = getCurText;
            }
        }
    }
}
