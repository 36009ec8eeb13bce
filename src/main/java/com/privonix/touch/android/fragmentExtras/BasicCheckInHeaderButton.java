/*
 * Ties the check-in header button to a BaseFragment. It shows the fragment's waiting dialog while
 * the user details are fetched, and gives navigation and a context only while the fragment's
 * rootView is non-null.
 */
package com.privonix.touch.android.fragmentExtras;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.privonix.touch.android.fragments.BaseFragment;

public class BasicCheckInHeaderButton extends CheckInHeaderButton {

	private BaseFragment baseFragment;
	public BasicCheckInHeaderButton(BaseFragment baseFragment) {
		this.baseFragment = baseFragment;
	}

	@Override
	public FragmentManager getFragmentManagerForNavigation() {
		if(baseFragment.rootView != null) return baseFragment.getChildFragmentManager();
		return null;
	}

	@Override
	public boolean onTaskStarted() {
		if(baseFragment.rootView != null) {
			baseFragment.waitingDialog.show();
			return true;
		}
		return false;
	}

	@Override
	public void onTaskFinished() {
		if(baseFragment.rootView != null) {
			baseFragment.waitingDialog.dismiss();
		}
	}

	@Override
	public Context getResolutionContext() {
		if(baseFragment.rootView != null) return baseFragment.getContext();
		return null;
	}
}
