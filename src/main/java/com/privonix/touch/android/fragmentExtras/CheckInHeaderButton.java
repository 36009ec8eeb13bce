/*
 * Builds a header check-in button that opens CheckInDialogFragment when tapped. Inside a critical
 * geofence, as reported by ActiveEventTracker, the dialog opens at once and the button background
 * pulses red. Otherwise UserDetailsGetter fetches the user details first, and the dialog opens
 * from its result callback. Subclasses supply the FragmentManager, the hooks for starting and
 * finishing progress, and the context used on failure. A null FragmentManager silently skips the
 * dialog.
 */
package com.privonix.touch.android.fragmentExtras;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.privonix.touch.android.App;
import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.ActiveEventTracker;
import com.privonix.touch.android.api.volo.UserDetailsGetter;
import com.privonix.touch.android.api.volo.apimodels.UserDetails;
import com.privonix.touch.android.dialogs.CheckInDialogFragment;
import com.privonix.touch.android.drawables.PulsingDrawable;
import com.privonix.touch.android.fragments.MainFragment;
import com.privonix.touch.android.utils.Utils;

public abstract class CheckInHeaderButton implements MainFragment.HeaderExtraContent, View.OnClickListener {
	//====================================== Check in logic ===========================================
	public abstract FragmentManager getFragmentManagerForNavigation();
	public abstract boolean onTaskStarted() ;
	public abstract void onTaskFinished();
	public abstract Context getResolutionContext();

	/**
	 * Created with the field, so every fetch from this button reports through the same receiver.
	 */
	private UserDetailsGetter userDetailsGetter = new UserDetailsGetter(new UserDetailsReceiver());
	/**
	 * Forwards each hook from the getter to the abstract methods of the enclosing button, so the
	 * subclass decides the progress UI and the failure context.
	 */
	private class UserDetailsReceiver implements UserDetailsGetter.Callback {
		@Override
		public void onResult(UserDetails userDetails) {
			FragmentManager fragmentManagerForNavigation = getFragmentManagerForNavigation();
			if(fragmentManagerForNavigation != null) CheckInDialogFragment.show(fragmentManagerForNavigation);
		}
		@Override
		public boolean onTaskStarted() {
			return CheckInHeaderButton.this.onTaskStarted();
		}
		@Override
		public void onTaskFinished() {
			CheckInHeaderButton.this.onTaskFinished();
		}
		@Override
		public Context onFailure() {
			return CheckInHeaderButton.this.getResolutionContext();
		}
	}

	//====================================== View Creation logic ===========================================
	@Override
	public void onClick(View v) {
		if(ActiveEventTracker.getInstance().isInCriticalGeofence()) {
			FragmentManager fragmentManagerForNavigation = getFragmentManagerForNavigation();
			if(fragmentManagerForNavigation != null) CheckInDialogFragment.show(fragmentManagerForNavigation);
		}
		else {
			//User not in critical geofence, fetch the user details first.
			userDetailsGetter.getUserDetails();
		}
	}

	private View mainView;
	@Override
	public View getView(ViewGroup parent) {
		// mainView is stored because updateBackground sets its background on it, so
		// updateBackground must run only after this inflate. The click listener goes on the inner
		// ll_buttonView, not on the whole layout.
		mainView = LayoutInflater.from(parent.getContext()).inflate(R.layout.button_checkin, parent, false);
		View buttonView = mainView.findViewById(R.id.ll_buttonView);
		updateBackground();
		buttonView.setOnClickListener(this);
		return mainView;
	}

	private void updateBackground(){
		int baseCriticalColor = ContextCompat.getColor(App.getContext(), R.color.red_d);
		// The critical red with its alpha set to 100, used as the pulse colour.
		int transparentColor = Utils.Color.setAlpha(baseCriticalColor, 100);
		Drawable panicButtonDrawable;
		if(ActiveEventTracker.getInstance().isInCriticalGeofence()) {
			//User is in critical geofence
			panicButtonDrawable = ContextCompat.getDrawable(App.getContext(), R.drawable.rectangle_rounded_red);
		}
		else {
			panicButtonDrawable = ContextCompat.getDrawable(App.getContext(), R.drawable.rectangle_c1);
		}
		PulsingDrawable.Params buttonDrawableParams = new PulsingDrawable.Params(panicButtonDrawable, transparentColor);
		PulsingDrawable pulsingPanicButtonDrawable = new PulsingDrawable(buttonDrawableParams);
		// The pulsing drawable is built in both cases but started only inside the critical
		// geofence. The geofence state is read when the view is created, so the look only changes
		// when getView runs again.
		if(ActiveEventTracker.getInstance().isInCriticalGeofence()) pulsingPanicButtonDrawable.start();
		mainView.setBackground(pulsingPanicButtonDrawable);
	}
}
