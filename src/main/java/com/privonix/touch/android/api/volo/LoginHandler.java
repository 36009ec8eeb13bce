/*
 * Combines overlapping login attempts into a single request through VoloRequestHandler and passes
 * each stage of it on to every client that asked. login always records the client, but a request
 * is sent only when no LoginCallback is pending. A client that arrives while the request is
 * running gets onTaskStarted at once, so its progress matches the others. end() notifies all
 * clients, empties the list and drops the pending callback, so the next login sends a new request.
 */
package com.privonix.touch.android.api.volo;

import android.content.Context;

import com.privonix.touch.android.api.volo.apimodels.LoginRequest;
import com.privonix.touch.android.api.volo.apimodels.LoginResult;

import java.util.ArrayList;

public class LoginHandler
{
	/**
	 * Stores only the first caller's request; results go to every client paired with that request,
	 * including clients whose own request was never sent.
	 */
	private class LoginCallback implements VoloRequestHandler.Callback<LoginResult, Void>
	{
		private LoginRequest loginRequest;

		LoginCallback(LoginRequest lr)
		{
			loginRequest = lr;
		}

		/**
		 * True from onTaskStarted until onTaskFinished; login reads it to catch up clients that
		 * join late.
		 */
		boolean taskInProgress;

		@Override
		public boolean onTaskStarted()
		{
			taskInProgress = true;
			for (Callback cb : clientCallbacks)
				cb.onTaskStarted();
			return true;
		}

		@Override
		public void onTaskFinished()
		{
			taskInProgress = false;
			for (Callback cb : clientCallbacks)
				cb.onTaskFinished();
		}

		@Override
		public boolean onResponse(LoginResult data, int status, boolean isCache, Void userData)
		{
			// A null result is reported as unhandled, and no client is notified.
			if (data == null)
				return false;
			for (Callback cb : clientCallbacks)
				cb.onLoginResult(loginRequest, data);

			return true;
		}

		@Override
		public Context onFailure(Throwable exception)
		{
			for (Callback cb : clientCallbacks)
			{
				// The first client to return a non-null Context wins, in registration order, and
				// later clients are not asked.
				Context ctx = cb.onFailure(exception);
				if (ctx != null)
					return ctx;
			}
			return null;
		}

		@Override
		public void end()
		{
			for (Callback cb : clientCallbacks)
				cb.end();
			// Clearing the list and the pending callback here is what lets the next login() send a
			// new request instead of only queuing a client.
			clientCallbacks.clear();
			loginCallback = null;
		}

		@Override
		public boolean onRequestFromCache()
		{
			return false;
		}
	}

	public interface Callback
	{
		void onLoginResult(LoginRequest request, LoginResult result);

		Context onFailure(Throwable exception);

		void onTaskStarted();

		void onTaskFinished();

		void end();
	}

	private LoginHandler()
	{
	}

	private static LoginHandler instance;

	public static LoginHandler getInstance()
	{
		if (instance == null)
			instance = new LoginHandler();
		return instance;
	}

	private ArrayList<Callback> clientCallbacks = new ArrayList<>();
	private LoginCallback loginCallback;

	public void login(LoginRequest loginRequest, Callback client)
	{
		clientCallbacks.add(client);
		if (loginCallback == null)
		{
			loginCallback = new LoginCallback(loginRequest);
			VoloRequestHandler.getInstance().login(loginRequest, loginCallback);
		}
		else if (loginCallback.taskInProgress)
		{
			client.onTaskStarted();
		}
	}
}
