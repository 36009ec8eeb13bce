/*
 * Keeps an in-memory list of messages fetched through VoloRequestHandler and sends it to
 * registered Callbacks. The list is refreshed by updateMessages, which runs on every FCM push
 * while at least one callback is registered. isUpdating allows only one fetch at a time and is
 * cleared in end(). Marking all messages as read races a server request against a three-second
 * timer. Whichever finishes first sets the read flags locally and sends the list out again.
 * getCurrentMessages(Date) filters the list to one calendar day.
 */
package com.privonix.touch.android.api.volo;

import android.content.Context;
import android.os.Handler;

import com.privonix.touch.android.api.volo.apimodels.Message;
import com.privonix.touch.android.fcm.FcmNotifier;
import com.privonix.touch.android.models.PushNotification;
import com.privonix.touch.android.models.QuestionResponseTree;
import com.privonix.touch.android.utils.DataCacheSystem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MessagesTracker
{
	public interface Callback
	{
		void onNewMessagesReceived(ArrayList<Message> messages);

		Context onFailure(Throwable exception);
	}

	public interface TaskCallback
	{
		void onStartingTask();

		void onTaskStopped();

		Context onResolutionRequired();
	}

	private static MessagesTracker instance;

	public static MessagesTracker getInstance()
	{
		if (instance == null)
			instance = new MessagesTracker();
		return instance;
	}

	private MessagesTracker()
	{
	}

	private boolean isUpdating;
	private final ArrayList<Callback> clientCallbacks = new ArrayList<>();
	/**
	 * The same list object is cleared and refilled on each refresh and handed to every client and
	 * getter.
	 */
	private ArrayList<Message> currentMessages = new ArrayList<>();

	private final AsReadMessageMarkHandler asReadMessageMarkHandler = new AsReadMessageMarkHandler();

	private class RequestCallback implements VoloRequestHandler.Callback<ArrayList<Message>, Void>
	{
		@Override
		public boolean onRequestFromCache()
		{
			return true;
		}

		@Override
		public boolean onTaskStarted()
		{
			return true;
		}

		@Override
		public void onTaskFinished()
		{
		}

		@Override
		public boolean onResponse(ArrayList<Message> data, int status, boolean isCache, Void userData)
		{
			if (data == null)
				return false;
			// If no question trees are cached under this key, no message is flagged as needing a
			// response.
			@SuppressWarnings("unchecked")
			ArrayList<QuestionResponseTree> questions = (ArrayList<QuestionResponseTree>) DataCacheSystem.getInstance().read("MessageQuestionsTrees");
			currentMessages.clear();
			for (Message mess : data)
			{
				switch (mess.type)
				{
					// SMS and SURVEY messages are left out of the list; every other type is kept.
					case SMS:
						break;
					case SURVEY:
						break;
					default:
						if (questions != null)
						{
							boolean found = false;
next_quest:
							for (QuestionResponseTree qPair : questions)
							{
								if (qPair.isMatching(mess))
								{
									found = true;
									break next_quest;
								}
							}
							if(found)
							{
								// Flagged when any cached question tree matches the message.
								mess.resp = Message.ResponseStatus.NEEDS_RESPONSE;
							}
						}
						currentMessages.add(mess);
						break;
				}
			}

			for (Callback cb : clientCallbacks)
				cb.onNewMessagesReceived(currentMessages);

			return true;
		}

		@Override
		public Context onFailure(Throwable exception)
		{
			// Returns the first non-null Context, in registration order.
			Context ctx = null;
			for (Callback cb : clientCallbacks)
			{
				ctx = cb.onFailure(exception);
				if (ctx != null)
					break;
			}
			return ctx;
		}

		@Override
		public void end()
		{
			// Lets the next updateMessages call send a new fetch, whatever the outcome of this
			// one.
			isUpdating = false;
		}
	}

	public void updateMessages()
	{
		if (!isUpdating)
		{
			isUpdating = true;
			VoloRequestHandler.getInstance().getMessages(0, 1000000, new RequestCallback());
		}
	}

	/**
	 * While taskCallback is non-null a marking is pending, and further markAllAsRead calls are
	 * ignored. The request callback and the countdown each check that they are still current. The
	 * first to finish invalidates both, so the other does nothing.
	 */
	private class AsReadMessageMarkHandler
	{
		private class RequestCallback implements VoloRequestHandler.Callback<Void, Void>
		{
			@Override
			public boolean onRequestFromCache()
			{
				return false;
			}

			@Override
			public boolean onTaskStarted()
			{
				if (callbackInExecution != this)
					return false;
				taskCallback.onStartingTask();
				taskRunning = true;
				return true;
			}

			@Override
			public void onTaskFinished()
			{
				if (callbackInExecution != this)
					return;
				taskCallback.onTaskStopped();
				taskRunning = false;
			}

			@Override
			public boolean onResponse(Void data, int status, boolean isCache, Void userData)
			{
				// A stale callback only reports whether the status was 200.
				if (callbackInExecution != this)
					return status == 200;
				if (status == 200)
				{
					doMarking();
				}
				// Stops the client's progress before invalidating, because after invalidation the
				// transport's own onTaskFinished is ignored.
				onTaskFinished();
				invalidateActiveProcesses();
				return status == 200;
			}

			@Override
			public Context onFailure(Throwable exception)
			{
				if (callbackInExecution != this)
					return null;
				return taskCallback.onResolutionRequired();
			}

			@Override
			public void end()
			{
				if (callbackInExecution != this)
					return;
				// If the request ends without success before the timer fires, invalidating here
				// also cancels the countdown's effect, so no messages are marked.
				invalidateActiveProcesses();
			}
		}

		private class SuccessfulCountdown implements Runnable
		{
			@Override
			public void run()
			{
				// For example, if the request is still running after three seconds, the countdown
				// stops the client's progress, marks the messages and invalidates. The later
				// response is then ignored.
				if (activeCountdown != this)
					return;
				// onTaskStopped is sent only if onTaskStarted was sent.
				if (taskRunning)
					taskCallback.onTaskStopped();
				doMarking();
				invalidateActiveProcesses();
			}
		}

		/**
		 * Created with no arguments, so the countdown runs on the looper of the thread that built
		 * the tracker.
		 */
		private final Handler handler = new Handler();

		private TaskCallback taskCallback;
		private RequestCallback callbackInExecution;
		private SuccessfulCountdown activeCountdown;

		private boolean taskRunning;

		void markAllAsRead(TaskCallback callback)
		{
			// Returns quietly while another marking is pending.
			if (taskCallback != null)
				return;

			taskRunning = false;
			taskCallback = callback;
			callbackInExecution = new RequestCallback();
			VoloRequestHandler.getInstance().markAllMessagesAsRead(callbackInExecution);
			activeCountdown = new SuccessfulCountdown();
			handler.postDelayed(activeCountdown, 3 * 1000);
		}

		private void doMarking()
		{
			for (Message mes : currentMessages)
				mes.read = true;
			for (Callback cb : clientCallbacks)
				cb.onNewMessagesReceived(currentMessages);
		}

		private void invalidateActiveProcesses()
		{
			taskCallback = null;
			callbackInExecution = null;
			activeCountdown = null;
		}
	}

	public void markAllAsRead(TaskCallback callback)
	{
		asReadMessageMarkHandler.markAllAsRead(callback);
	}

	public void register(Callback callback)
	{
		clientCallbacks.add(callback);
		// Subscribes to FCM pushes once, when the first callback is added.
		if (fcmUpdater == null)
		{
			fcmUpdater = new FcmUpdater();
			FcmNotifier.getInstance().registerCallback(fcmUpdater, new Handler());
		}
	}

	public void unregister(Callback callback)
	{
		clientCallbacks.remove(callback);
		// Unsubscribes only when the last callback is removed.
		if (clientCallbacks.size() == 0 && fcmUpdater != null)
		{
			FcmNotifier.getInstance().unregisterCallback(fcmUpdater);
			fcmUpdater = null;
		}
	}

	private FcmUpdater fcmUpdater;

	private class FcmUpdater implements FcmNotifier.Callback
	{
		@Override
		public void onFcmPushReceived(PushNotification not)
		{
			updateMessages();
		}
	}

	public ArrayList<Message> getCurrentMessages()
	{
		return currentMessages;
	}

	/**
	 * Compares year, month and day of month in the default Calendar, so the time of day is ignored
	 * and messages on the same calendar day as date are included.
	 */
	public ArrayList<Message> getCurrentMessages(Date date)
	{
		ArrayList<Message> messages = new ArrayList<>();

		Calendar dateCal = Calendar.getInstance();
		dateCal.setTime(date);
		int year = dateCal.get(Calendar.YEAR);
		int month = dateCal.get(Calendar.MONTH);
		int day = dateCal.get(Calendar.DATE);
		Calendar pusCal = Calendar.getInstance();

		for (Message mess : currentMessages)
		{
			pusCal.setTime(mess.when);
			if (year == pusCal.get(Calendar.YEAR) && month == pusCal.get(Calendar.MONTH) && day == pusCal.get(Calendar.DATE))
				messages.add(mess);
		}
		return messages;
	}
}
