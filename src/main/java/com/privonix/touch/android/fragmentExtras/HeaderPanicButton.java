/*
 * Abstract header button whose view is inflated from header_button_panic without attaching it to
 * the parent; subclasses supply the rest of MainFragment.HeaderButton.
 */
package com.privonix.touch.android.fragmentExtras;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privonix.touch.android.R;
import com.privonix.touch.android.fragments.MainFragment;

public abstract class HeaderPanicButton implements MainFragment.HeaderButton {
	@Override
	public View getButtonView(ViewGroup parent) {
		return LayoutInflater.from(parent.getContext()).inflate(R.layout.header_button_panic, parent, false);
	}
}
