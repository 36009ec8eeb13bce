/*
 * Runs the login screen: it sends the typed username and password to the login handler, then
 * either reports success to the host's callback or shows an error dialog. Click listeners are
 * inner classes attached in onCreateView. The login and biometric helpers are built in onCreate,
 * which therefore has to run first. A saved login request from GlobalData fills in the username
 * and can reveal a fingerprint view; a successful fingerprint check replays the saved credentials
 * through the same login path. Password reset and sign-up open child dialogs whose results come
 * back through nested callbacks.
 */
package com.privonix.touch.android.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.privonix.touch.android.Font;
import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.LoginHandler;
import com.privonix.touch.android.api.volo.UserDetailsGetter;
import com.privonix.touch.android.api.volo.apimodels.LoginRequest;
import com.privonix.touch.android.api.volo.apimodels.LoginResult;
import com.privonix.touch.android.api.volo.apimodels.ResetPasswordResult;
import com.privonix.touch.android.dialogs.BaseDialogFragment;
import com.privonix.touch.android.dialogs.InfoDialog;
import com.privonix.touch.android.dialogs.ResetPasswordDialog;
import com.privonix.touch.android.dialogs.ResetPasswordStatusDialog;
import com.privonix.touch.android.dialogs.SignUpDialog;
import com.privonix.touch.android.utils.BiometricAuthenticator;
import com.privonix.touch.android.utils.Utils;

public class LoginFragment extends BaseFragment
{
	private LoginHelper loginHelper;
	private BiometricAuthHandler biometricAuthHandler;

	private EditText edtUsername;
	private EditText edtPassword;
	private TextView btnLogin;
	private TextView btnForgotPassword;
	private TextView btnSignUp;
	private View fingerPrintView;

	/**
	 * The host sets this through setCallback. It must be set before a login succeeds or sign-up is
	 * requested, because it is called directly without a check.
	 */
	private Callback clientCallback;

	public interface Callback
	{
		/**
		 * reset is true when the result carries a reset key, and false when it carries only a
		 * session key.
		 */
		void onLoggedIn(boolean reset);
		void signUpRequested();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Both helpers exist before onCreateView attaches them as click listeners.
		loginHelper = new LoginHelper();
		biometricAuthHandler = new BiometricAuthHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		
		edtUsername = view.findViewById(R.id.edt_username);
		edtPassword = view.findViewById(R.id.edt_password);
		btnLogin = view.findViewById(R.id.btn_login);
		fingerPrintView = view.findViewById(R.id.ll_fingerprint);
		btnForgotPassword = view.findViewById(R.id.txv_forgot_password);
		btnSignUp = view.findViewById(R.id.txv_signUp);

		Typeface tf = Typeface.createFromAsset(getResources().getAssets(), Font.AVENIR.getPath());
		edtUsername.setTypeface(tf);
		edtPassword.setTypeface(tf);

		btnLogin.setOnClickListener(loginHelper);
		btnForgotPassword.setOnClickListener(new PasswordResetHandler());
		btnSignUp.setOnClickListener(new SignUpDialogHandler());
		fingerPrintView.setOnClickListener(biometricAuthHandler);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The fingerprint view starts hidden. It appears only when a saved request exists and the
		// device reports that biometrics are available.
		fingerPrintView.setVisibility(View.GONE);
		LoginRequest lr = GlobalData.getInstance().getLoginRequest();

		if (lr != null)
		{
			edtUsername.setText(lr.username);
			if (biometricAuthHandler.isAuthenticationAvailable()) fingerPrintView.setVisibility(View.VISIBLE);
		}
	}

	public void setCallback(Callback clientCallback)
	{
		this.clientCallback = clientCallback;
	}

	@Override
	public void onDestroyView()
	{
		Utils.hideKeyboard(edtPassword);
		Utils.hideKeyboard(edtUsername);

		super.onDestroyView();
	}

	private class LoginHelper implements LoginHandler.Callback, View.OnClickListener
	{
		void startLogIn(String username, String password)
		{
			// Saved user details are cleared before every attempt, including biometric replays.
			UserDetailsGetter.removeSavedData();

			LoginRequest lr = new LoginRequest(username, password);
			LoginHandler.getInstance().login(lr, this);
		}

		@Override
		public void onClick(View v)
		{
			startLogIn(edtUsername.getText().toString(), edtPassword.getText().toString());
		}

		@Override
		public void onTaskStarted()
		{
			// The waiting dialog is touched only while the fragment's view exists.
			if (rootView != null) waitingDialog.show();
		}

		@Override
		public void onTaskFinished()
		{
			if (rootView != null) waitingDialog.dismiss();
		}

		@Override
		public void onLoginResult(LoginRequest loginRequest, LoginResult result)
		{
			// When a result arrives while the fragment is not started, stored login data is
			// removed instead of being shown or saved.
			if (isStarted())
			{
				if (result.error != null)
				{
					InfoDialog.Params params = new InfoDialog.Params("LoginFail");
					params.title = getString(R.string.login_failed);
					// The server error picks the message. For example, "no match" or "ldap3" gives
					// the mismatch text, "reset" gives the reset text, "user" gives the blocked
					// text, and any other string is shown as it is.
					if (result.error.equals("no match") || result.error.equals("ldap3")) params.description = getString(R.string.login_failed_mismatch);
					else if (result.error.equals("reset")) params.description = getString(R.string.login_failed_reset);
					else if (result.error.equals("user")) params.description = getString(R.string.login_failed_blocked);
					else params.description = result.error;
					params.ok = getString(R.string.ok).toUpperCase();
					InfoDialog.show(getChildFragmentManager(), params, null);

					// Only the password is cleared, so the username stays for a retry.
					edtPassword.setText("");
				}
				else
				{
					// resetKey is checked before sessionKey. If neither is set, no callback fires,
					// but the request is still saved.
					if (result.resetKey != null) clientCallback.onLoggedIn(true);
					else if (result.sessionKey != null) clientCallback.onLoggedIn(false);

					// This saved request later fills in the username and supplies the credentials
					// for the biometric login.
					GlobalData.getInstance().saveLoginRequest(loginRequest);
				}
			}
			else GlobalData.getInstance().removeLoginData();
		}

		@Override
		public Context onFailure(Throwable t)
		{
			// A context is returned only while the view exists; otherwise this returns null.
			if (rootView != null) return getContext();
			return null;
		}

		@Override
		public void end()
		{
		}
	}

	private class SignUpDialogHandler implements View.OnClickListener, SignUpDialog.Callback
	{
		@Override
		public void onClick(View v)
		{
			SignUpDialog dialog = new SignUpDialog();
			dialog.setDialogParams(new BaseDialogFragment.DialogParams());
			dialog.set(this);
			dialog.show(getChildFragmentManager(), null);
		}

		@Override
		public void signUpRequested()
		{
			clientCallback.signUpRequested();
		}
	}

	private class PasswordResetHandler implements View.OnClickListener, ResetPasswordDialog.Callback
	{
		@Override
		public void onClick(View v)
		{
			ResetPasswordDialog.show(getChildFragmentManager(), this);
		}

		@Override
		public void onComplete(ResetPasswordResult result)
		{
			ResetPasswordStatusDialog dialog = new ResetPasswordStatusDialog();
			// Only the status field of the result reaches the status dialog.
			dialog.set(result.status);
			dialog.show(getChildFragmentManager(), null);
		}
	}

	private class BiometricAuthHandler implements BiometricAuthenticator.Callback, View.OnClickListener
	{
		private BiometricAuthenticator authenticator;

		BiometricAuthHandler()
		{
			authenticator = new BiometricAuthenticator(this);
		}

		boolean isAuthenticationAvailable()
		{
			return authenticator.isAuthenticationAvailable(getContext());
		}

		@Override
		public void onAuthenticated()
		{
			LoginRequest lr = GlobalData.getInstance().getLoginRequest();
			// The saved request is expected to exist here, since the fingerprint view is shown
			// only in that case.
			loginHelper.startLogIn(lr.username, lr.password);
		}

		@Override
		public void onTooManyTries(String message)
		{
			if (rootView != null) Utils.Toast.show(getContext(), message);
		}

		@Override
		public void onFail(String error)
		{
			FirebaseCrashlytics.getInstance().log("Biometric error: " + error);
			Log.d("atf", "Biometric error: " + error);
		}

		@Override
		public void onClick(View v)
		{
			// The fragment itself is passed as the host for the biometric prompt.
			authenticator.start(LoginFragment.this);
		}
	}
}
