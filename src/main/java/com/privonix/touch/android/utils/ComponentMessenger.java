/*
 * Passes objects between components by receiver class. One registered callback per class receives
 * messages at once, optionally only from a stated sender class, while the mailbox holds one
 * pending message per class until that class collects it. The single instance is created lazily on
 * first access.
 */
package com.privonix.touch.android.utils;

import java.util.HashMap;

public class ComponentMessenger {
	private static ComponentMessenger thisInstance;
	private HashMap<Class, Callback> registeredCallbacks;
	private HashMap<Class, Object> mailBox;
	
	private ComponentMessenger() {
		this.registeredCallbacks = new HashMap<Class, Callback>();
		this.mailBox = new HashMap<Class, Object>();
	}
	
	public static ComponentMessenger getInstance() {
		if (ComponentMessenger.thisInstance == null)
			ComponentMessenger.thisInstance = new ComponentMessenger();
		return ComponentMessenger.thisInstance;
	}
	
	public void register(Callback callback) {
		Class receiver = callback.specifyReceiver();
		// A later callback for the same receiver class replaces the earlier one.
		this.registeredCallbacks.put(receiver, callback);
	}
	
	public void unregister(Callback callback) {
		Class receiver = callback.specifyReceiver();
		// Removes whatever callback is held for that receiver class, even if it is a different
		// callback.
		this.registeredCallbacks.remove(receiver);
	}
	
	@SuppressWarnings("unchecked")
	public void sendMessage(Object message, Class receiver, Class sender) {
		Callback callback = this.registeredCallbacks.get(receiver);
		// A null specifySender accepts messages from any sender.
		if (callback != null && (callback.specifySender() == null ||
				callback.specifySender().equals(sender))) {
			callback.onMessage(message);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void sendMessageToAllFrom(Object message, Class sender) {
		// Iterates a copy so callbacks may register or unregister during delivery without
		// disturbing the loop.
		HashMap<Class, Callback> tempMap = (HashMap<Class, Callback>) this.registeredCallbacks.clone();
		for (Class receiver : tempMap.keySet()) {
			Callback callback = tempMap.get(receiver);
			Class requestedSender = callback.specifySender();
			if (requestedSender == null || requestedSender.equals(sender))
				callback.onMessage(message);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void sendMail(Class receiver, Object message) {
		// A later message to the same receiver overwrites one that has not been collected.
		this.mailBox.put(receiver, message);
	}
	
	public Object checkMail(Class receiver) {
		// Removing the entry means each message is collected once; null if nothing is waiting.
		Object message = this.mailBox.remove(receiver);
		return message;
	}
	
	public interface Callback <T> {
		void onMessage(T message);
		Class specifyReceiver();
		Class specifySender();
	}
}
