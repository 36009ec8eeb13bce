/*
 * Shows the result of a password reset as a status heading and a matching description, with one
 * button that closes the dialog. The caller must pass the status through set before the view is
 * built, because onCreateView reads it once to choose both strings.
 */
package com.privonix.touch.android.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.apimodels.ResetPasswordResult;

public class ResetPasswordStatusDialog extends BaseDialogFragment
{
    private TextView        txvDescription, txvStatus;

    /**
     * Given by set and read only in onCreateView. Changing it after the view exists does not
     * update the text.
     */
    private ResetPasswordResult.Status status;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Default params go to the base class in onCreate, before the view is created.
        BaseDialogFragment.DialogParams params = new BaseDialogFragment.DialogParams();
        setDialogParams(params);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_reset_password_status, container, false);

        txvStatus = view.findViewById(R.id.txv_status);
        txvDescription = view.findViewById(R.id.txv_failureDescription);

        view.findViewById(R.id.txv_ok).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                dismiss();
            }
        });

        // OK gets the success heading. NOMATCH, BADVALUES and BLACKLIST share the failure heading
        // and differ only in their description. Any other value leaves the layout's own texts
        // unchanged.
        switch (status)
        {
            case OK:
                txvStatus.setText(R.string.reset_successful);
                txvDescription.setText(R.string.reset_password_ok);
                break;
            case NOMATCH:
                txvStatus.setText(R.string.reset_failed);
                txvDescription.setText(R.string.reset_password_nomatch);
                break;
            case BADVALUES:
                txvStatus.setText(R.string.reset_failed);
                txvDescription.setText(R.string.reset_password_badvalues);
                break;
            case BLACKLIST:
                txvStatus.setText(R.string.reset_failed);
                txvDescription.setText(R.string.reset_password_blacklist);
                break;
        }

        return view;
    }

    /**
     * Must be called before the dialog is shown so that onCreateView has a status to switch on.
     */
    public void set(ResetPasswordResult.Status status)
    {
        this.status = status;
    }
}
