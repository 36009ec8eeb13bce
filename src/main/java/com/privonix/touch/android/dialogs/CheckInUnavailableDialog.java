/*
 * Shows a fixed informational dialog from its layout; its only actions, a close icon and a close
 * text, both dismiss it.
 */
package com.privonix.touch.android.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privonix.touch.android.R;

public class CheckInUnavailableDialog extends BaseDialogFragment {


    private View btnClose, btnCloseText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before the view exists: 80% of the width, with the height passed as
        // MATCH_PARENT.
        DialogParams params = new DialogParams();
        params.width = 0.8f;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        setDialogParams(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_checkin_unavailable, container, false);
        btnClose = view.findViewById(R.id.imv_close);
        btnCloseText = view.findViewById(R.id.txv_close);

        // One listener is shared by both close views.
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        btnClose.setOnClickListener(closeListener);
        btnCloseText.setOnClickListener(closeListener);

        return view;
    }
}
