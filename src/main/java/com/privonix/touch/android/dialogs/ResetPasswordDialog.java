/*
 * Collects an email and an optional phone number and sends a password reset request through
 * VoloRequestHandler. ResetPasswordHandler is both the Reset button's click listener and the
 * request callback, so one object carries a request from click to response. A non-null response
 * goes to the Callback and closes the dialog; Cancel and the close icon only dismiss.
 */
package com.privonix.touch.android.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.privonix.touch.android.App;
import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.ResetPasswordResult;
import com.privonix.touch.android.utils.Utils;

public class ResetPasswordDialog extends BaseDialogFragment {


	private Callback clientCallback;
	private EditText edtEmail;
	private EditText edtPhone;
	private View btnReset;


	public static void show(FragmentManager fragmentManager, Callback clientCallback) {

		DialogParams params = new DialogParams();
		params.width = (int) (App.getContext().getResources().getDisplayMetrics().widthPixels * 0.7);
		params.width = 0.7f;
		params.height = -1;

		ResetPasswordDialog dialog = new ResetPasswordDialog();
		dialog.setDialogParams(params);
		dialog.set(clientCallback);

		dialog.show(fragmentManager, (String) null);
	}


	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.dialog_reset_password, container, false);

		edtEmail = (EditText) rootView.findViewById(R.id.edt_email);
		edtPhone = (EditText) rootView.findViewById(R.id.edt_phone);
		btnReset = rootView.findViewById(R.id.txv_reset);

		View btnCancel = rootView.findViewById(R.id.txv_cancel);
		View imvClose = rootView.findViewById(R.id.imv_close);

		btnReset.setOnClickListener(new ResetPasswordHandler());

		// One listener shared by Cancel and the close icon, both of which just dismiss.
		View.OnClickListener smallButtonLister = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};

		btnCancel.setOnClickListener(smallButtonLister);
		imvClose.setOnClickListener(smallButtonLister);

		return rootView;
	}


	/**
	 * The keyboard is hidden before super runs, while the dialog's views are still in place.
	 */
	@Override
	public void onDestroyView() {
		Utils.hideKeyboard(rootView);
		super.onDestroyView();
	}


	public void set(Callback clientCallback) {
		this.clientCallback = clientCallback;
	}


	private class ResetPasswordHandler extends VoloRequestHandler.SimpleCallback<ResetPasswordResult, Void> implements View.OnClickListener {

		protected ResetPasswordHandler() {
			super(ResetPasswordDialog.this);
		}

		@Override
		public void onClick(View v) {

			String email = edtEmail.getText().toString();
			// An empty phone field is sent as 0; the field takes up to 15 digits, so the text is always a number.
			long cellPhone = edtPhone.getText().toString().isEmpty() ? 0 : Long.valueOf(edtPhone.getText().toString());
			// The handler passes itself as callback, so onResponse below receives the result.
			VoloRequestHandler.getInstance().requestPasswordChange(email, cellPhone, this);
		}


		@Override
		public boolean onResponse(ResetPasswordResult response, int code, boolean isFromCache, Void callerKey) {

			boolean hasBeenResolved = super.onResponse(response, code, isFromCache, callerKey);

			// The client is told and the dialog closed only when a response object arrived and
			// rootView is still set; otherwise only the base class's result is returned.
			if (response != null && rootView != null) {
				clientCallback.onComplete(response);
				dismiss();
			}

			return hasBeenResolved;
		}


		@Override
		public boolean onRequestFromCache() {
			return false;
		}
	}


	public interface Callback {

		void onComplete(ResetPasswordResult result);
	}
}
