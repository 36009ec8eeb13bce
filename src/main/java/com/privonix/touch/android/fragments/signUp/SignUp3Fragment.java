/*
 * Final sign-up step: shows the company name and location from the shared LocalSignUpData and
 * forwards taps to the host Callback. Tapping the location asks the host to open organisation
 * selection, back asks it to go back a step, and finish asks it to submit the sign-up. This
 * fragment makes no requests itself.
 */
package com.privonix.touch.android.fragments.signUp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.fragments.BaseFragment;
import com.privonix.touch.android.models.LocalSignUpData;

public class SignUp3Fragment extends BaseFragment {

    private Callback clientCallback;
    private LocalSignUpData data;
    private TextView txvCompany;
    private TextView txvLocation;
    private View btnBack;
    private View btnFinish;

    public SignUp3Fragment() {
    }

    public void set(Callback clientCallback) {
        this.clientCallback = clientCallback;
    }

    /**
     * Fills the two labels only after the view exists. onViewCreated repeats the call, so data
     * supplied before the view was built is still shown.
     */
    public void set(LocalSignUpData data) {
        this.data = data;
        if (rootView != null) {
            txvCompany.setText(data.companyName);
            txvLocation.setText(data.companyLocation);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup3, container, false);
        txvCompany = view.findViewById(R.id.txv_company);
        txvLocation = view.findViewById(R.id.txv_location);
        btnBack = view.findViewById(R.id.txv_back);
        btnFinish = view.findViewById(R.id.txv_finish);

        GlobalClickListener globalClickListener = new GlobalClickListener();
        // The location label itself acts as the button that opens organisation selection.
        txvLocation.setOnClickListener(globalClickListener);
        btnBack.setOnClickListener(globalClickListener);
        btnFinish.setOnClickListener(globalClickListener);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        set(data);
    }

    private class GlobalClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Views are matched by identity against the references bound in onCreateView.
            if (view == txvLocation) {
                clientCallback.organizationSelectRequested();
            } else if (view == btnBack) {
                clientCallback.onBackRequested();
            } else if (view == btnFinish) {
                clientCallback.onFinish();
            }
        }
    }

    public interface Callback {
        void organizationSelectRequested();
        void onFinish();
        void onBackRequested();
    }

}
