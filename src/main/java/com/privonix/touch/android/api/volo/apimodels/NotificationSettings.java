/*
 * Stores which notification channels the user has turned on, plus a nested Tc pair of integers.
 * Equality packs the five channel flags into bits through hashCode and then compares the nested Tc
 * values. Tc in turn compares a packed form of its two integers.
 */
package com.privonix.touch.android.api.volo.apimodels;

import com.privonix.touch.android.api.anotations.CustomDeserialization;

import java.io.Serializable;

/**
 * Model used to store the Notifications settings of the user
 * <p>
 * e.g.:
 * <pre>
 *  {"sms":null,"email":null,"voice":null,"survey":null,"popup":null,"tc":{"active":null,"optin":null}}
 * </pre>
 *
 */

public class NotificationSettings implements Serializable
{
	private static final long serialVersionUID = 2L;

	//values exposed by the server
	@CustomDeserialization public boolean sms;
	@CustomDeserialization public boolean email;
	@CustomDeserialization public boolean voice;
	@CustomDeserialization public boolean survey;
	@CustomDeserialization public boolean popup;
	public Tc tc;

	/**
	 * The hash encodes each of the five flags as its own bit, so equal hashes mean all five flags
	 * match. The nested tc values are then compared as well.
	 */
	@Override public boolean equals(Object o)
	{
		if (!(o instanceof NotificationSettings))
			return false;
		NotificationSettings otherNotificationSettings = (NotificationSettings)o;

		return otherNotificationSettings.hashCode() == this.hashCode()
			&& otherNotificationSettings.tc.equals(this.tc);
	}

	/**
	 * Each flag adds a distinct power of two. For example, sms and voice on with the rest off
	 * gives 1 + 4 = 5.
	 */
	@Override public int hashCode()
	{
		int notificationSettings = 0;
		notificationSettings += sms ? 1 : 0;
		notificationSettings += email ? 2 : 0;
		notificationSettings += voice ? 4 : 0;
		notificationSettings += survey ? 8 : 0;
		notificationSettings += popup ? 16 : 0;
		return notificationSettings;
	}

	public static class Tc implements Serializable
	{
		private static final long serialVersionUID = 2L;

		public int active;
		public int optin;

		@Override public boolean equals(Object o)
		{
			if (!(o instanceof Tc))
				return false;
			return o.hashCode() == this.hashCode();
		}

		/**
		 * active is shifted into the upper 16 bits and optin is ORed into the lower bits. For
		 * example, active 1 and optin 1 give 65536 | 1 = 65537.
		 */
		@Override public int hashCode()
		{
			int tcSettings = active << 16;
			tcSettings |= optin;
			return tcSettings;
		}
	}
}
