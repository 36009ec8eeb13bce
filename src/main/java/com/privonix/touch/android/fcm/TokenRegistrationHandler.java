package com.privonix.touch.android.fcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.privonix.touch.android.App;
import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.LoginResult;
import com.privonix.touch.android.utils.DataCacheSystem;

import java.io.Serializable;

/**
 * Singleton that sends one FCM token registration at a time and records the last token the server
 * accepted for the current session key.
 */
public class TokenRegistrationHandler implements VoloRequestHandler.Callback<Void, Void> {
	private static final String FILE_REGISTERED_TOKEN = "RegisteredFcmToken";

	static synchronized TokenRegistrationHandler getInstance() {
		if(instance == null) instance = new TokenRegistrationHandler();
		return instance;
	}
	private static TokenRegistrationHandler instance;
	private TokenRegistrationHandler(){}
	
	private FcmTokenRegistration tokenRegistrationInProgress; 
	/**
	 * Only the newest postponed token is kept; a token arriving while another is already waiting
	 * replaces it.
	 */
	private String nextTokenRegistration; //refers to the last token received while we have a upload in progress.
	
	/**
	 * Check whether the token supplied is registered with the session key.
	 */
	synchronized boolean isTokenRegistered(String fcmToken, String volosSessionKey) {
		// The stored record pairs token and session key, so a new login or a new token both count
		// as unregistered.
		Serializable obj = GlobalData.getInstance().getModel(FILE_REGISTERED_TOKEN);
		FcmTokenRegistration savedRegistration = (FcmTokenRegistration)obj;
		return (savedRegistration != null && savedRegistration.sessionKey.equals(volosSessionKey) && savedRegistration.fcmToken.equals(fcmToken));
	}
	
	/**
	 * Register a fcm token.
	 * The token is only sent to the server if it is not already registered.
	 */
	synchronized void registerFcmToken(final String fcmToken, boolean resetFailedRegistrations) {
		LoginResult loginData = GlobalData.getInstance().getLoginData();
		if(loginData == null) return;
		if(resetFailedRegistrations) FailedRegistrationsHandler.getInstance().stop();
		
		//if the current token is registered for the current user -> Do nothing.
		if(isTokenRegistered(fcmToken, loginData.getSessionKey())) return;
		
		//register the token
		FcmTokenRegistration fcmTokenRegistration = new FcmTokenRegistration();
		fcmTokenRegistration.sessionKey = loginData.getSessionKey();
		fcmTokenRegistration.fcmToken = fcmToken;
		// Only one request is in flight at once, since the server callback reads
		// tokenRegistrationInProgress to know which token it answered for.
		if(tokenRegistrationInProgress != null) { //If other registration is in progress, postpone this one.
			nextTokenRegistration = fcmToken;
		} else {
			tokenRegistrationInProgress = fcmTokenRegistration;
			VoloRequestHandler.getInstance().registerFcmToken(fcmToken, this);
		}
	}
	
	//Implements - VoloRequestHandler.Callback
	@Override
	public boolean onTaskStarted() { return true; }

	@Override
	public void onTaskFinished() {
		// Cleared before the postponed token is sent, otherwise registerFcmToken would postpone it
		// again and it would never go out.
		tokenRegistrationInProgress = null;
		if(nextTokenRegistration != null) {
			registerFcmToken(nextTokenRegistration, false);
			nextTokenRegistration = null;
		}
	}

	@Override
	public boolean onResponse(Void result, int responseCode, boolean isCache, Void errorObj) {
		if(responseCode == 200) {
			FailedRegistrationsHandler.getInstance().stop();//A success means there is no need to keep records of earlier failures.
			// Saved only on a 200 response, so any other code leaves the token counted as
			// unregistered and it is sent again on the next call.
			GlobalData.getInstance().saveModel(FILE_REGISTERED_TOKEN, tokenRegistrationInProgress);
			return true;
		}
		// A non-200 response carries no Throwable, so one is built from the code for the retry
		// handler and its crash report.
		Throwable e = new Throwable("responseCode = "+responseCode);
		FailedRegistrationsHandler.getInstance().handleRegistrationRetry(tokenRegistrationInProgress, e);
		return false;
	}

	@Override
	public Context onFailure(final Throwable e) {
		// The null check covers a failure reported after onTaskFinished has already cleared the
		// in-progress registration.
		if(tokenRegistrationInProgress != null) FailedRegistrationsHandler.getInstance().handleRegistrationRetry(tokenRegistrationInProgress, e);
		return null;
	}

	@Override
	public void end() {}

	@Override
	public boolean onRequestFromCache() {
		return false;
	}


	/**
	 * An empty fcmToken marks "nothing to retry"; stop() writes this state and the retry service
	 * quits when it reads it.
	 */
	private static class FailedRegistration implements Serializable {
		private static final long serialVersionUID = 0L;
		String fcmToken = "";
		int failCount;
	}
	
	/**
	 * Retries a failed token registration periodically until it succeeds or the user has logged out.
	 */
	@SuppressWarnings("unused")
	public static class FailedRegistrationsHandler {
		private static final String KEY_FAILED_TOKEN_REGISTRATIONS = "FailedFcmTokenRegistrations";
		private static final int RETRY_INTERVAL = 60000;//60sec
		/**
		 * Each fifth consecutive failure is reported once and the count goes back to 0, so a token
		 * that keeps failing is reported every 5 failures.
		 */
		private static final int MAX_FAIL_COUNT = 5;

		static FailedRegistrationsHandler getInstance() {
			if(instance == null) instance = new FailedRegistrationsHandler();
			return instance;
		}
		private static FailedRegistrationsHandler instance;
		private FailedRegistrationsHandler(){}

		void handleRegistrationRetry(FcmTokenRegistration fcmTokenRegistration, Throwable throwable) {
			LoginResult loginData = GlobalData.getInstance().getLoginData();
			if(loginData == null) {
				stop();
				return;//User logged out, the token will be registered on the next login.
			}if(!loginData.getSessionKey().equals(fcmTokenRegistration.sessionKey))return;//The failed registration belongs to an older session.

			FailedRegistration failedRegistration = (FailedRegistration) DataCacheSystem.getInstance().read(KEY_FAILED_TOKEN_REGISTRATIONS);

			if(failedRegistration == null) {
				failedRegistration = new FailedRegistration();
			}
			failedRegistration.fcmToken = fcmTokenRegistration.fcmToken;
			failedRegistration.failCount = failedRegistration.failCount + 1;
			if(failedRegistration.failCount == MAX_FAIL_COUNT) {
				String errorMessage = "Fcm token not registered with server for "+MAX_FAIL_COUNT+" times, User: "+loginData.name+", id: "+loginData.employeeID;
				errorMessage = errorMessage+"\n "+throwable.getMessage();
				//reset the failed count to 0
				Throwable registrationFailError = new Throwable(errorMessage);
				FirebaseCrashlytics.getInstance().recordException(registrationFailError);
				failedRegistration.failCount = 0;
			}
			DataCacheSystem.getInstance().write(KEY_FAILED_TOKEN_REGISTRATIONS, failedRegistration, false);
			// The service is started only when no controller exists, so a running service is not
			// started a second time.
			if(serviceController == null) {
				Intent intent = new Intent(App.getContext(), ReregistrationService.class);
				App.getContext().startService(intent);
			}
		}

		/**
		 * Stops the retry service and clears the failure record, including its count.
		 */
		void stop(){
			if(serviceController != null) {
				serviceController.stop();
			}

			//reset the data.
			FailedRegistration failedRegistration = new FailedRegistration();//empty data
			DataCacheSystem.getInstance().write(KEY_FAILED_TOKEN_REGISTRATIONS, failedRegistration, false);
		}

		//Set while the ReregistrationService is alive, cleared when it is destroyed.
		private ReregistrationService.Controller serviceController;
		/**
		 * Retries the stored failed token every RETRY_INTERVAL (60000 ms) until the record is
		 * empty, then stops itself.
		 */
		public static class ReregistrationService extends Service implements Runnable {
			private class Controller {
				void stop() {
					ReregistrationService.this.stopSelf();
				}
			}
			private Handler handler;
			@Override
			public IBinder onBind(Intent intent) { return null; }

			@Override
			public void onCreate() {
				super.onCreate();
				handler = new Handler();
				FailedRegistrationsHandler.getInstance().serviceController = new ReregistrationService.Controller();
			}

			@Override
			public int onStartCommand(Intent intent, int flags, int startId) {
				// Every start command posts a further delayed run, so repeated starts can leave
				// several retry loops in the handler queue.
				handler.postDelayed(this, RETRY_INTERVAL);
				// START_STICKY keeps the retries going if the system recreates the service after
				// killing it.
				return START_STICKY;
			}

			@Override
			public void onDestroy() {
				// Clearing the controller here lets the next failure start the service again.
				FailedRegistrationsHandler.getInstance().serviceController = null;
				handler.removeCallbacks(this);
				super.onDestroy();
			}

			@Override
			public void run() {
				FailedRegistration failedRegistration = (FailedRegistration) DataCacheSystem.getInstance().read(KEY_FAILED_TOKEN_REGISTRATIONS);
				if(failedRegistration == null || failedRegistration.fcmToken.isEmpty()) {
					//No failed token available.
					stopSelf();
					return;
				}
				// Passing false keeps the failure record, so this retry does not wipe the count
				// that it adds to.
				TokenRegistrationHandler.getInstance().registerFcmToken(failedRegistration.fcmToken, false);
				handler.postDelayed(this, RETRY_INTERVAL);
			}
		}

	}
}
