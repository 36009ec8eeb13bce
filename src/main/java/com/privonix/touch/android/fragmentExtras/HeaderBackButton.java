/*
 * Abstract header button whose view is a square back-arrow ImageView of 45 with padding of 10;
 * subclasses supply the rest of MainFragment.HeaderButton.
 */
package com.privonix.touch.android.fragmentExtras;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.privonix.touch.android.R;
import com.privonix.touch.android.fragments.MainFragment;
import com.privonix.touch.android.utils.Utils;

public abstract class HeaderBackButton implements MainFragment.HeaderButton {

	@Override
	public View getButtonView(ViewGroup parent) {
		ImageView imageView = new ImageView(parent.getContext());
		// Both sizes go through Utils.getPixelSize; with 10 of padding on each side the icon area
		// is 45 - 20 = 25 in the same units.
		int size = Utils.getPixelSize(45);
		int padding = Utils.getPixelSize(10);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
		imageView.setLayoutParams(lp);
		imageView.setPadding(padding, padding, padding, padding);
		imageView.setImageResource(R.drawable.back);
		return imageView;
	}
}
