/*
 * Lazily created singleton whose public liveChatConversationId field any caller can read or set;
 * it starts at 0.
 */
package com.privonix.touch.android;

public class Navigations {

	private static Navigations instance;
	
	// Fields sections
	public int liveChatConversationId;
	
	public static Navigations getInsatnce() {
		if(instance == null) {
			instance = new Navigations();
		}
		return instance;
	}
	
	private Navigations() {
		
	}
	
}
