/*
 * Hands out Android request codes to clients and routes each activity result to the callback
 * registered under the matching code. A client is identified by a string id, or by an object's
 * identity hash, and holds at most one registration, so registering again keeps its code and swaps
 * in the new callback. Codes are the smallest non-negative integers not in use, and they return to
 * the pool when the client unregisters or its callback consumes a result. The single instance is
 * created lazily on first access.
 */
package com.privonix.touch.android.utils;

import android.content.Intent;

import com.privonix.touch.android.activityes.BaseActivity;

import java.util.ArrayList;

public class ActivityResultMessenger {
	private static ActivityResultMessenger instance;
	private ArrayList<CallbackHolder> callbacks;
	private ArrayList<Integer> assignedRequestCodes;
	
	private ActivityResultMessenger() {
		this.callbacks = new ArrayList<CallbackHolder>();
		this.assignedRequestCodes = new ArrayList<Integer>();
	}
	
	public static ActivityResultMessenger getInstance() {
		if (ActivityResultMessenger.instance == null)
			ActivityResultMessenger.instance = new ActivityResultMessenger();
		return ActivityResultMessenger.instance;
	}
	
	/**
	 * Linear scan for the lowest free code; e.g. with 0, 1 and 3 assigned it returns 2 and records
	 * it.
	 */
	private int generateNextRequestCode() {
		int requestCode = 0;
		while (true) {
			if (!this.assignedRequestCodes.contains(requestCode))
				break;
			++requestCode;
		}
		this.assignedRequestCodes.add(requestCode);
		return requestCode;
	}
	
	private void unregister(CallbackHolder callbackHolder) {
		this.callbacks.remove(callbackHolder);
		// The Integer cast selects remove(Object), so the code value itself is removed rather than
		// the element at that index.
		this.assignedRequestCodes.remove((Integer) callbackHolder.requestCode);
	}
	
	public int registerCallback(Object client, Callback callback) {
		// The same object always maps to the same id, so unregister(Object) with that object finds
		// this registration.
		return this.registerCallback(String.valueOf(System.identityHashCode(client)), callback);
	}
	
	public int registerCallback(String clientId, Callback callback) {
		CallbackHolder callbackHolder = new CallbackHolder();
		callbackHolder.clientId = clientId;
		// CallbackHolder equality compares only clientId, so this finds an existing registration
		// of the client whatever its callback.
		int index = this.callbacks.indexOf(callbackHolder);
		if (index < 0) {
			callbackHolder.requestCode = this.generateNextRequestCode();
			callbackHolder.callback = callback;
			this.callbacks.add(callbackHolder);
		} else {
			// A newer registration of the same client replaces its callback under the same code.
			callbackHolder = this.callbacks.get(index);
			callbackHolder.callback = callback;
		}
		return callbackHolder.requestCode;
	}
	
	public void unregister(Object client) {
		this.unregister(String.valueOf(System.identityHashCode(client)));
	}
	
	public void unregister(String clientId) {
		CallbackHolder callbackHolder = null;
		for (CallbackHolder callbackHolder1 : this.callbacks) {
			if (callbackHolder1.clientId.equals(clientId)) {
				callbackHolder = callbackHolder1;
				break;
			}
		}
		if (callbackHolder != null)
			this.unregister(callbackHolder);
	}
	
	public void notifyOnActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent activityResult) {
		CallbackHolder eventConsumer = null;
		for (CallbackHolder callbackHolder : this.callbacks) {
			if (callbackHolder.requestCode == requestCode) {
				// Only a callback returning true consumes the result; one returning false stays
				// registered for later results.
				if (callbackHolder.callback.onActivityResult(activity, resultCode, activityResult)) {
					eventConsumer = callbackHolder;
					break;
				}
			}
		}
		
		// Removal happens after the loop so the list is not modified while it is being iterated,
		// and it frees the request code.
		if (eventConsumer != null)
			this.unregister(eventConsumer);
	}
	
	private class CallbackHolder {
		private String clientId;
		private Callback callback;
		private int requestCode;
		
		@Override
		public boolean equals(Object o) {
			return o == this ? true :
				o instanceof CallbackHolder ?
				this.clientId.equals(((CallbackHolder) o).clientId) : false;
		}
		
		@Override
		public int hashCode() {
			return this.clientId.hashCode();
		}
	}
	
	public static interface Callback {
		boolean onActivityResult(BaseActivity activity, int resultCode, Intent activityResult);
	}
}
