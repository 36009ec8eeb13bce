/*
 * Application subclass that publishes itself as a static instance and, at startup, clears temp
 * files, registers an app-status callback, runs the system log handler, registers the settings
 * receiver and tags crash reports with a user string. Each time the tracker calls appOnResume, it
 * schedules the welcome snack bar, records an app open and runs the log handler again.
 */
package com.privonix.touch.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.privonix.touch.android.activityes.BaseActivity;
import com.privonix.touch.android.services.SystemLogHandler;
import com.privonix.touch.android.services.SystemSettingsChangedReceiver;
import com.privonix.touch.android.snackBars.WelcomeSnackBar;
import com.privonix.touch.android.utils.InfoUtils;
import com.privonix.touch.android.utils.TempFileManager;

public class App extends Application {

	private static App instance;
	private static Context viewEditModeContext;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Published first so getInstance and getContext return this object to anything called
		// later in onCreate.
		instance = this;
		TempFileManager.getInstance().deleteAll();
		BaseActivity.Tracker.getInstance().registerCallback(new AppStatusListener());
		SystemLogHandler.getInstance().doEverything();
		SystemSettingsChangedReceiver.register();
		FirebaseCrashlytics.getInstance().setCustomKey("User", InfoUtils.getUserLogString());
	}
	
	public static App getInstance() {
		return instance;
	}

	public static Context getContext() {
		// Returns null while no instance exists and no edit-mode view has been registered.
		return instance != null ? instance : viewEditModeContext;
	}
	
	/**
	 * Views not in edit mode are ignored, so the fallback context only comes from layout previews.
	 */
	public static void setViewEditModeContext(View view) {
		if(view.isInEditMode()) {
			viewEditModeContext = view.getContext();
		}
	}
	
	public SharedPreferences getSharedPreferences() {
		return getSharedPreferences("", MODE_PRIVATE);
	}
	
	private class AppStatusListener implements BaseActivity.Tracker.Callback {
		@Override
		public void appOnPause() {
		}

		@Override
		public void appOnResume() {
			WelcomeSnackBar.schedulePendingShow();
			SystemLogHandler.getInstance().recordAppOpen();
			SystemLogHandler.getInstance().doEverything();
		}
	}
	
}
