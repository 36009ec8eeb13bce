package com.privonix.touch.android.dialogs;

import android.os.Handler;

import androidx.fragment.app.FragmentManager;

import com.privonix.touch.android.R;
import com.privonix.touch.android.activityes.BaseActivity;
import com.privonix.touch.android.utils.LocationTracker;

/**
 * Shows an explanatory info dialog after a short delay, then starts or cancels the location
 * permission process depending on the user's answer.
 */
public class PermissionInfoDialog {

	private final Params params;
	private  final Callback clientCallback;
	private final Handler handler;


	public static void postShow(Params params, Callback callback) {
		new PermissionInfoDialog(params, callback).postShow();
	}


	public PermissionInfoDialog(Params params, Callback clientCallback) {
		this.params = params;
		this.clientCallback = clientCallback;
		// The Handler is bound to the constructing thread's looper, so this must be built on a
		// looper thread.
		handler = new Handler();
	}


	/**
	 * create the dialog and show it with {@link InfoDialog#show} after the show delay
	 */
	public void postShow() {
		Runnable task = new ShowTask();
		handler.postDelayed(task, params.showDelay);
	}


	private class DialogCallback implements InfoDialog.Callback {

		@Override
		public void onDismissed(boolean approved) {

			if (approved) {

				BaseActivity clientActivity = clientCallback.onApproveToRequest();
				if (clientActivity != null) {
					// A null activity from the client leaves the process neither started nor
					// cancelled.
					params.process.start(clientActivity);
				}
			} else {
				params.process.cancel();
				clientCallback.onCanceled();
			}
		}
	}


	private class ShowTask implements Runnable {

		@Override
		public void run() {

			FragmentManager fragmentManager = clientCallback.readyToShow();

			if (fragmentManager != null) {
				InfoDialog.show(fragmentManager, params.getInfoDialogParams(), new DialogCallback());
			} else {
				// If the client cannot show a dialog now, the process is cancelled. onCanceled is
				// not called on this path.
				params.process.cancel();
			}
		}
	}


	public interface Callback {

		/**
		 * called when it is safe to show a dialog
		 */
		FragmentManager readyToShow();

		/**
		 * called when the user presses the positive button
		 *
		 * @return the client's activity which the result will be received with, or null to not start the permission process
		 */
		BaseActivity onApproveToRequest();

		/**
		 * called when the permission request has canceled
		 */
		void onCanceled();

	}


	public static class Params {

		public LocationTracker.PermissionRequestProcess process;
		/**
		 * Delay in ms before the dialog is shown.
		 */
		public int  showDelay = 200;
		public final String logTag;
		public int titleId;
		public int descriptionId;


		public Params(String logTag, LocationTracker.PermissionRequestProcess process, int titleId, int descriptionId) {
			this.logTag = logTag;
			this.process = process;
			this.descriptionId = descriptionId;
			this.titleId = titleId;
		}


		public InfoDialog.Params getInfoDialogParams() {

			InfoDialog.Params infoDialogParams = new InfoDialog.Params(logTag, titleId, descriptionId, R.string.ok);

			if (titleId == 0) {
				// With no title resource, a single space is used as the title.
				infoDialogParams.title = " ";
			}

			return infoDialogParams;
		}
	}
}
