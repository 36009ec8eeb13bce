/*
 * Bundled asset fonts, each loading its Typeface from assets through App.getContext() on first
 * request and caching it in the enum constant.
 */
package com.privonix.touch.android;

import android.graphics.Typeface;

public enum Font {

	AVENIR("fonts/Avenir.ttc"),
	AVENIR_NEXT("fonts/Avenir Next.ttc"),
	AVENIR_NEXT_CONDENSED("fonts/Avenir Next Condensed.ttc");

	private String path;
	private Typeface typeface;

	private Font(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public Typeface getTypeface() {
		if(typeface == null) {
			typeface = Typeface.createFromAsset(App.getContext().getResources().getAssets(), path);
		}
		return typeface;
	}

}
