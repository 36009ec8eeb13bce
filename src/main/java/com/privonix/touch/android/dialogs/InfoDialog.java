/*
 * A general message dialog with an optional title, description, OK button and cancel button, each
 * hidden when its Params text is null. The caller passes Params and a Callback through show, and
 * onViewCreated reads the Params to set texts, visibility and button widths. The OK, cancel and
 * close controls all dismiss the dialog, but only OK sets okClicked, which onDestroy reports to
 * the Callback. Crashlytics log lines tagged with Params.logTag mark creation, the OK click and
 * destruction.
 */
package com.privonix.touch.android.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.privonix.touch.android.App;
import com.privonix.touch.android.R;

public class InfoDialog extends BaseDialogFragment {

    private TextView txvTitle;
    private TextView txvDescription;
    private TextView btnOk;
    private TextView btnCancel;
    private View buttonSpace;
    private Params params;
    private Callback clientCallback;
    /**
     * Set only by the OK button and reported once in onDestroy. It stays false for cancel, close
     * and any other dismissal.
     */
    private boolean okClicked;

    public static void show(FragmentManager fragmentManager, Params params, Callback callback){
        FirebaseCrashlytics.getInstance().log("Instantiating InfoDialog: "+params.logTag);
        InfoDialog dialog = new InfoDialog();
        DialogParams dialogParams = new DialogParams();
        dialogParams.width = 1;
        dialogParams.height = -1;
        dialogParams.background = new ColorDrawable(Color.TRANSPARENT);
        dialog.setDialogParams(dialogParams);

        dialog.set(params, callback);
        dialog.show(fragmentManager,null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_info,container);
        txvTitle = rootView.findViewById(R.id.txv_title);
        txvDescription = rootView.findViewById(R.id.txv_description);
        btnOk = rootView.findViewById(R.id.txv_ok);
        btnCancel = rootView.findViewById(R.id.txv_cancel);
        buttonSpace = rootView.findViewById(R.id.buttonSpace);
        View btnClose = rootView.findViewById(R.id.imv_close);

        GlobalClickListener clickListener = new GlobalClickListener();
        btnOk.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);
        btnClose.setOnClickListener(clickListener);


        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(params.title != null){
            txvTitle.setText(params.title);
        }else{
            txvTitle.setVisibility(View.GONE);
        }
        if(params.description != null){
            txvDescription.setText(params.description);
        }else{
            txvDescription.setVisibility(View.GONE);
        }
        if(params.ok != null){
            btnOk.setText(params.ok);
        }else{
            btnOk.setVisibility(View.GONE);
        }
        if(params.cancel != null){
            btnCancel.setText(params.cancel);
        }else{
            btnCancel.setVisibility(View.GONE);
        }
        // True unless both buttons are present. With OK only, the XOR makes it true; with both
        // null, the second term makes it true; with both set it is false and the spacer stays.
        if((params.ok != null) ^ (params.cancel != null) || params.ok == null && params.cancel == null){
            buttonSpace.setVisibility(View.GONE);
            if(params.ok != null){
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnOk.getLayoutParams();
                // The one remaining button gets weight 2 in the LinearLayout in place of the
                // hidden spacer and button.
                layoutParams.weight = 2;
                btnOk.setLayoutParams(layoutParams);
            }else if(params.cancel != null){
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnCancel.getLayoutParams();
                layoutParams.weight = 2;
                btnCancel.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FirebaseCrashlytics.getInstance().log("Destroying InfoDialog: "+params.logTag);
        // Reports from onDestroy rather than from the click, so the result arrives as the dialog
        // is torn down. A null callback is skipped.
        if(clientCallback != null) clientCallback.onDismissed(okClicked);
    }

    public void set(Params params, Callback callback){
        this.params = params;
        this.clientCallback = callback;
    }

    /**
     * Text for each part of the dialog, where a null field hides that part. No constructor takes
     * cancel, so it is set only by assigning the field.
     */
    public static class Params{

        public final String logTag;
        public CharSequence title;
        public CharSequence description;
        public CharSequence ok;
        public CharSequence cancel;

        public Params(String logTag,int titleId,int descriptionId,int okId) {
            this.logTag= logTag;
            // A resource id of 0 leaves the field null, which hides that part.
            if(titleId != 0) title = App.getContext().getString(titleId);
            if(descriptionId != 0) description = App.getContext().getString(descriptionId);
            if(okId != 0) ok = App.getContext().getString(okId);
        }

        public Params(String logTag,CharSequence title, CharSequence description, CharSequence ok) {
            this.logTag= logTag;
            this.title = title;
            this.description = description;
            this.ok = ok;
        }

        /**
         * Leaves all four texts null until they are assigned directly.
         */
        public Params(String logTag){
            this.logTag= logTag;
        }
    }

    private class GlobalClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Only OK records the click; every control then dismisses.
            if(v == btnOk){
                FirebaseCrashlytics.getInstance().log("InfoDialog Ok clicked: "+params.logTag);
                okClicked= true;
            }
            dismiss();
        }
    }

    public interface Callback{
        void onDismissed(boolean okClicked);
    }
}
