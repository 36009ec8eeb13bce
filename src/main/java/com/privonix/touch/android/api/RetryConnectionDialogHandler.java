/*
 * Shares one retry-or-cancel dialog for failed connections among all callers. promptRetry queues
 * each caller's callback and shows the dialog only when none is open, so failures that arrive
 * together join the same prompt. A tap on retry or cancel answers every queued callback in order.
 * It then clears the queue and drops the dialog, so the next prompt builds a new one.
 */
package com.privonix.touch.android.api;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.privonix.touch.android.R;

import java.util.ArrayList;

public class RetryConnectionDialogHandler
{
	private static RetryConnectionDialogHandler instance;

	private ArrayList<Callback> clientCallbacks = new ArrayList<>();
	private DialogHandler dialogHandler = new DialogHandler();

	public interface Callback
	{
		void retryGranted();
		void retryDenied();
	}

	public static RetryConnectionDialogHandler getInstance()
	{
		if (instance == null)
		{
			instance = new RetryConnectionDialogHandler();
		}

		return instance;
	}

	private RetryConnectionDialogHandler()
	{
	}

	public void promptRetry(final Context context, Callback callback)
	{
		clientCallbacks.add(callback);

		// The dialog is built with the first waiting caller's context, and later callers' contexts
		// go unused until it closes.
		if (dialogHandler.dialog == null)
		{
			dialogHandler.showDialog(context);
		}
	}

	private class DialogHandler implements View.OnClickListener
	{
		AlertDialog dialog;

		private void showDialog(Context context)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogView = inflater.inflate(R.layout.dialog_internet_error, null);

			// make retry/cancel strings clickable
			dialogView.findViewById(R.id.txv_retry).setOnClickListener(this);
			dialogView.findViewById(R.id.txv_cancel).setOnClickListener(this);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(dialogView);
			dialog = builder.create();
			// Neither touching outside the dialog nor the back button may close it, since that path
			// would leave the queued callbacks unanswered.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.txv_retry)
			{
				for (Callback callback : clientCallbacks)
				{
					callback.retryGranted();
				}
			}
			else if (v.getId() == R.id.txv_cancel)
			{
				for (Callback callback : clientCallbacks)
				{
					callback.retryDenied();
				}
			}

			// Clearing the queue before the next prompt keeps earlier callbacks from being
			// answered again.
			clientCallbacks.clear();
			dialog.dismiss();
			dialog = null;
		}
	}
}
