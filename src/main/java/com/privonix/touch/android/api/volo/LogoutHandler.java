/*
 * Sends a logout request and, on HTTP 200, clears local session state across the app before
 * telling the client the logout is complete. clientCallback holds the single client and also marks
 * the handler as busy. logout throws an Error while it is set, and end() clears it to free the
 * handler. Failures are handed to the client's resolutionRequired.
 */
package com.privonix.touch.android.api.volo;

import android.content.Context;

import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.api.volo_chat.MessagingSocketHandler;
import com.privonix.touch.android.fcm.FcmGeneralHandler;
import com.privonix.touch.android.services.LocationTrackerService;

import java.net.HttpURLConnection;

public class LogoutHandler
{
	public interface Callback
	{
		Context resolutionRequired();

		void logoutComplete();

		void onTaskStarted();

		void onTaskFinished();
	}

	private class LogoutCallback implements VoloRequestHandler.Callback<Void, Void>
	{
		@Override
		public boolean onRequestFromCache()
		{
			return false;
		}

		@Override
		public boolean onTaskStarted()
		{
			clientCallback.onTaskStarted();
			return true;
		}

		@Override
		public void onTaskFinished()
		{
			clientCallback.onTaskFinished();
		}

		@Override
		public boolean onResponse(Void data, int status, boolean isCache, Void userData)
		{
			// Any other status returns false, leaves all local data in place and never calls
			// logoutComplete.
			if (status == HttpURLConnection.HTTP_OK)
			{
				// Removes login data, saved user details, geofence data, location tracking, the
				// active event, the FCM id and the messaging socket, and only then reports
				// completion.
				GlobalData.getInstance().removeLoginData();
				UserDetailsGetter.removeSavedData();
				GeofencesGetter.getInstance().eraseData();
				LocationTrackerService.getInstance().stopTracking();
				LocationTrackerService.getInstance().deleteGeofence();
				ActiveEventTracker.getInstance().erase();
				FcmGeneralHandler.deleteFcmId();
				MessagingSocketHandler.killInstance();

				clientCallback.logoutComplete();
				return true;
			}
			return false;
		}

		@Override
		public Context onFailure(Throwable exception)
		{
			return clientCallback.resolutionRequired();
		}

		@Override
		public void end()
		{
			// Runs whether or not the logout succeeded, so a failed logout can be retried.
			clientCallback = null;
		}
	}

	private static LogoutHandler instance;

	public static LogoutHandler getInstance()
	{
		if (instance == null)
			instance = new LogoutHandler();
		return instance;
	}

	private Callback clientCallback;

	private LogoutHandler()
	{
	}

	public void logout(Callback callback)
	{
		// A second logout before end() throws rather than replacing the first client.
		if (clientCallback != null)
			throw new Error("Logout Handler instance is already in use");

		clientCallback = callback;
		VoloRequestHandler.getInstance().logout(new LogoutCallback());
	}

}
