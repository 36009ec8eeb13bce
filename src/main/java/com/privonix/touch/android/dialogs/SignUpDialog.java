/*
 * Dialog with three actions: close it, ask for sign-up through the client Callback, or open the
 * demo-request web page through the system. The callback must be set through set before a sign-up
 * click, and every button closes the dialog after acting.
 */
package com.privonix.touch.android.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privonix.touch.android.R;

public class SignUpDialog extends BaseDialogFragment
{
    /**
     * Opened by the demo button through an ACTION_VIEW intent.
     */
    private static final String REQUEST_DEMO_URL = "https://www.demo-portal.example/request-demo";

    private View btnClose;
    private View btnSignUp;
    private View btnDemo;

    private Callback clientCallback;

    public interface Callback
    {
        void signUpRequested();
    }

    public void set(Callback clientCallback)
    {
        this.clientCallback = clientCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_sign_up, container, false);

        btnClose                    = view.findViewById(R.id.imv_close);
        btnSignUp                   = view.findViewById(R.id.txv_signUp);
        btnDemo                     = view.findViewById(R.id.txv_demo);

        GlobalClickListener listener
                                    = new GlobalClickListener();
        btnClose.setOnClickListener(listener);
        btnSignUp.setOnClickListener(listener);
        btnDemo.setOnClickListener(listener);

        return view;
    }

    //----====<<<< CLASS: GlobalClickListener >>>>====----
    private class GlobalClickListener implements View.OnClickListener
    {
        @Override public void onClick(View view)
        {
            // The close button matches neither branch and only dismisses.
            if (view == btnSignUp)
            {
                clientCallback.signUpRequested();
            }
            else if (view == btnDemo)
            {
                // ACTION_VIEW with an https URI lets the system choose an app to handle the page.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(REQUEST_DEMO_URL));
                startActivity(intent);
            }
            dismiss();
        }
    }
}
