/*
 * Asks the user for a placeholder label and returns it wrapped in braces. While the user types,
 * the text listener keeps braces out of the field. On the keyboard's Done action it passes
 * "{label}" to the Callback and dismisses, while the close icon dismisses without a call. set must
 * store the callback before the dialog is shown, because the Done handler calls it without a null
 * check.
 */
package com.privonix.touch.android.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.privonix.touch.android.R;

public class CustomPlaceholderDialog extends BaseDialogFragment {

    private Callback clientCallback;

    public static void show(FragmentManager fragmentManager,Callback callback){
        DialogParams params = new DialogParams();
        params.height = -1;
        params.width = 0.9f;
        CustomPlaceholderDialog dialog = new CustomPlaceholderDialog();
        dialog.set(callback);
        dialog.setDialogParams(params);
        dialog.show(fragmentManager,(String) null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_custom_placeholder,container,false);

        View btnClose = rootView.findViewById(R.id.imv_close);
        EditText edtLabel = rootView.findViewById(R.id.edt_label);

        btnClose.setOnClickListener(view -> {
            dismiss();
        });

        // One listener object acts both as the TextWatcher and as the editor action handler.
        TextEditListener textEditListener = new TextEditListener();
        edtLabel.addTextChangedListener(textEditListener);
        edtLabel.setOnEditorActionListener(textEditListener);

        edtLabel.setOnEditorActionListener(new TextEditListener());


        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    public void set(Callback callback){
        this.clientCallback = callback;
    }


    private class TextEditListener implements TextView.OnEditorActionListener, TextWatcher {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
            if(actionId == EditorInfo.IME_ACTION_DONE){
                String data = v.getText().toString();
                // Wraps the typed label, so "name" becomes "{name}".
                data = "{"+data+"}";
                clientCallback.onPlaceholder(data);
                dismiss();
                // Returning true marks the Done action as handled.
                return true;
            }
            // Any other IME action is left to the default handling.
            return false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Restrict curly brackets
            String string = s.toString();
            // Braces are kept out of the label because the Done handler adds its own pair.
            // Whenever either brace appears, the last character is cut, and that edit calls this
            // method again.
            if(string.contains("{")||string.contains("}")){
                s.replace(string.length()-1,string.length(),"");
            }
        }
    }

    public interface Callback{
        void onPlaceholder(String data);
    }
}
