/*
 * Bottom sheet offering to pick an image from the library or take a photo; set supplies the title
 * and Callback, and each button click reports the choice and dismisses.
 */
package com.privonix.touch.android.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonix.touch.android.R;

public class MediaSourceDialog extends BaseDialogFragment {

	private Callback clientCallback;
	private String title;

	private View btnSelectFromLibrary;
	private View btnTakePhoto;
	private View btnCancel;
	private TextView txvTitle;


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window settings are applied here rather than by the caller, giving a transparent,
		// bottom-anchored window with a light dim.
		DialogParams params = new DialogParams();
		params.background = new ColorDrawable(Color.TRANSPARENT);
		params.dim = 0.3f;
		params.windowGravity = Gravity.BOTTOM;
		setDialogParams(params);

		// A title never set becomes empty, so onViewCreated has text to show; set must be called
		// before the view is created for its title to appear.
		if (title == null) title = "";
	}


	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.dialog_media_source, container, false);

		btnSelectFromLibrary = rootView.findViewById(R.id.frm_selectLibrary);
		btnTakePhoto = rootView.findViewById(R.id.frm_takePhoto);
		btnCancel = rootView.findViewById(R.id.txv_cancel);
		txvTitle = rootView.findViewById(R.id.txv_title);

		GlobalClickListener listener = new GlobalClickListener();
		btnSelectFromLibrary.setOnClickListener(listener);
		btnTakePhoto.setOnClickListener(listener);
		btnCancel.setOnClickListener(listener);

		return rootView;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		txvTitle.setText(title);
	}

	/**
	 * set data to be used by the dialog
	 */
	public void set(String topicTitle, Callback clientCallback) {
		this.title = topicTitle;
		this.clientCallback = clientCallback;
	}


	private class GlobalClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v == btnSelectFromLibrary) {
				clientCallback.onSelectFromLibrary();
			} else if (v == btnTakePhoto) {
				clientCallback.onTakePhoto();
			}

			dismiss();
		}
	}


	public interface Callback {
		void onTakePhoto();
		void onSelectFromLibrary();
	}
}
