/*
 * Shows the androidx biometric prompt from a fragment and reduces its outcome to three client
 * callbacks: success, failure with a message, and lockout. isAuthenticationAvailable can be
 * checked before start to see whether strong or weak biometrics can be used on the device.
 */
package com.privonix.touch.android.utils;

import android.content.Context;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import com.privonix.touch.android.R;
import com.privonix.touch.android.fragments.BaseFragment;

public class BiometricAuthenticator {
	private Callback clientCallback;
	
	public BiometricAuthenticator(
			Callback clientCallback) {
		this.clientCallback = clientCallback;
	}
	
	public void start(BaseFragment fragment) {
		BiometricPrompt bioPrompt = new BiometricPrompt(fragment,
				new BiometricCallback());

		BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
				.setTitle(fragment.getString(R.string.biometric_login))
				.setSubtitle(fragment.getString(R.string.biometric_login_description))
				.setNegativeButtonText(fragment.getString(R.string.cancel))
				.build();

		bioPrompt.authenticate(promptInfo);
	}
	
	public boolean isAuthenticationAvailable(Context context) {
		BiometricManager biometricManager = BiometricManager.from(context);
		return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG |
				BiometricManager.Authenticators.BIOMETRIC_WEAK)
				== BiometricManager.BIOMETRIC_SUCCESS;
	}
	
	private class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
		@Override
		public void onAuthenticationError(int errorCode, CharSequence errString) {
			super.onAuthenticationError(errorCode, errString);
			// Lockout errors go to onTooManyTries; every other error code, including the user
			// pressing the negative button, goes to onFail.
			switch (errorCode) {
				case BiometricPrompt.ERROR_LOCKOUT: // Too many attempts, temporarily locked
				case BiometricPrompt.ERROR_LOCKOUT_PERMANENT: // Too many attempts, biometric sensor disabled
					clientCallback.onTooManyTries(errString.toString());
					break;
				default:
					clientCallback.onFail(errString.toString());
					break;
			}
		}

		@Override
		public void onAuthenticationFailed() {
			super.onAuthenticationFailed();
			// Called for a single unrecognized attempt while the prompt stays open, so onFail may
			// fire several times before a final result.
			clientCallback.onFail("Authentication failed, wrong credentials");
		}

		@Override
		public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
			super.onAuthenticationSucceeded(result);
			clientCallback.onAuthenticated();
		}
	}
	
	public interface Callback {
		void onFail(String message);
		void onAuthenticated();
		void onTooManyTries(String message);
	}
}
