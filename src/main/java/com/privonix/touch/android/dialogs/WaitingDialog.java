/*
 * Provides a spinner-only modal dialog whose show and dismiss calls are reference counted, so
 * overlapping tasks share one visible dialog. It is bound to an Activity or a BaseDialogFragment
 * through the Parent wrapper, and a back press closes the dialog and is also forwarded to that
 * owner. After destroy, every guarded call throws.
 */
package com.privonix.touch.android.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

public class WaitingDialog extends AlertDialog {

    /**
     * Counts outstanding show calls. For example, two shows and then one dismiss leave it at 1
     * with the dialog still visible; the second dismiss brings it to 0 and hides it.
     */
    private int showCount;
    private boolean isDestroyed;
    private Parent parent;

    public WaitingDialog(Activity parent) {
        super(parent);
        showCount=0;
        this.parent = new Parent(parent);
    }

    public WaitingDialog(BaseDialogFragment parent) {
        super(parent.getContext());
        showCount=0;
        this.parent= new Parent(parent);
    }

    /**
     * Called at the start of each lifecycle and public method, so any use after destroy fails
     * immediately with a RuntimeException.
     */
    private void checkThisDialogValidation(){
        if(isDestroyed){
            throw new RuntimeException("The waiting dialog is destroyed");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        checkThisDialogValidation();

        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside the dialog do not close it; only the count reaching zero, a back press
        // or destroy does.
        setCanceledOnTouchOutside(false);

        ProgressBar progressBar=new ProgressBar(getContext(),null, android.R.attr.progressBarStyle);
        setContentView(progressBar);
    }

    @Override
    public void show() {
        checkThisDialogValidation();

        if(showCount==0){
            super.show();
        }
        showCount++;
    }

    @Override
    public void dismiss() {
        checkThisDialogValidation();

        // The count never drops below zero. An extra dismiss at zero still calls super.dismiss
        // without changing the count.
        if(showCount>0){
            showCount--;
        }
        if(showCount==0){
            super.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        checkThisDialogValidation();

        super.onBackPressed();
        // After the dialog's own back handling, the owner acts too: the activity runs its back
        // handling, or the owning fragment is dismissed.
        parent.onBackPressed();
    }

    public void destroy(){
        checkThisDialogValidation();

        // The count is reset before dismiss, so the dialog closes no matter how many shows are
        // still pending.
        showCount=0;
        dismiss();
        parent= null;
        // The flag is set last, because dismiss above runs the validity check and would throw if
        // the flag were already set.
        isDestroyed=true;
    }

    private class Parent{
        private Activity activity;
        private BaseDialogFragment baseDialogFragment;

        Parent(Activity activity){
            this.activity=activity;
        }

        Parent(BaseDialogFragment baseDialogFragment){
            this.baseDialogFragment=baseDialogFragment;
        }

        void onBackPressed(){
            if(activity!=null){
                activity.onBackPressed();
            }
            else{
                baseDialogFragment.dismiss();
            }
        }
    }
}
