/*
 * Small confirmation dialog for deleting a draft: Cancel only closes it, Delete closes it and then
 * calls the Callback.
 */
package com.privonix.touch.android.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.privonix.touch.android.R;

public class QmDeleteDraftDialog extends BaseDialogFragment {


	private Callback clientCallback;

	public static void show(FragmentManager fragmentManager, Callback clientCallback) {

		DialogParams params = new DialogParams();
		params.width = 0.8f;
		params.height = -1;

		QmDeleteDraftDialog dialog = new QmDeleteDraftDialog();
		dialog.set(clientCallback);
		dialog.setDialogParams(params);

		dialog.show(fragmentManager, (String) null);
	}


	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialog_qm_delete_draft, container, false);

		View txvCancel = rootView.findViewById(R.id.txv_cancel);
		View txvDelete = rootView.findViewById(R.id.txv_delete);

		txvCancel.setOnClickListener(v -> dismiss());
		// The dialog is dismissed before deleteClicked runs, so the client's handling starts with
		// the dialog already closing; the callback must have been given through set before this
		// click.
		txvDelete.setOnClickListener(v -> {
			dismiss();
			clientCallback.deleteClicked();
		});

		return rootView;
	}


	public void set(Callback clientCallback) {
		this.clientCallback = clientCallback;
	}


	public interface Callback {
		void deleteClicked();
	}
}
