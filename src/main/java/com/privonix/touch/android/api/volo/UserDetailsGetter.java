/*
 * Loads UserDetails from the copy saved in GlobalData when one exists and from the server
 * otherwise, saving each non-null server reply. isInRequest drops overlapping calls. It is cleared
 * on a saved hit, a non-null response, a failure that yields no Context, onRequestFromCache and
 * end.
 */
package com.privonix.touch.android.api.volo;

import android.content.Context;

import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.api.volo.apimodels.UserDetails;

/**Class to get user details
 */
public class UserDetailsGetter implements VoloRequestHandler.Callback<UserDetails, Void>{

	private static final String FILE_USER_DETAILS = "user_details_data";
	private boolean isInRequest;
	private final Callback clientCallback;

	public UserDetailsGetter(Callback callback){
		this.clientCallback = callback;
	}

	/**
	 * After this, the next getUserDetails goes to the server.
	 */
	public static void removeSavedData(){
		GlobalData.getInstance().deleteModel(FILE_USER_DETAILS);
	}

	public static UserDetails getSavedUserDetails() {
		return (UserDetails) GlobalData.getInstance().getModel(FILE_USER_DETAILS);
	}

	public void getUserDetails(){
		// Calls made while a request is pending return without any callback.
		if(isInRequest){
			return;
		}
		isInRequest = true;
		UserDetails savedUserDetails = getSavedUserDetails();
		if(savedUserDetails != null){
			isInRequest = false;
			clientCallback.onResult(savedUserDetails);
		}else {
			VoloRequestHandler.getInstance().getUserDetails(this);
		}
	}

	@Override
	public boolean onTaskStarted() {
		// The client's answer decides both whether the task goes ahead and whether the flag stays
		// set.
		isInRequest = clientCallback.onTaskStarted();
		return isInRequest;
	}

	@Override
	public void onTaskFinished() {
		clientCallback.onTaskFinished();
	}

	@Override
	public boolean onResponse(UserDetails response, int statusCode, boolean fromCache, Void param){
		boolean success = response != null;
		if(success){
			isInRequest = false;
			GlobalData.getInstance().saveModel(FILE_USER_DETAILS, response);
			clientCallback.onResult(response);
		}
		return success;
	}

	@Override
	public Context onFailure(Throwable error) {
		// A non-null Context keeps the flag set, so new calls are ignored until a response,
		// onRequestFromCache or end clears it.
		Context context = clientCallback.onFailure();
		if(context == null){
			isInRequest = false;
		}
		return context;
	}

	@Override
	public boolean onRequestFromCache() {
		isInRequest = false;
		return false;
	}

	@Override
	public void end() {
		isInRequest = false;
	}

	public interface Callback{
		boolean onTaskStarted();
		void onTaskFinished();
		void onResult(UserDetails userDetails);
		Context onFailure();
	}

}
