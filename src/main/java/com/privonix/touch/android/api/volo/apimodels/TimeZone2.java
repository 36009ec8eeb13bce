/*
 * Serializable holder for a single time zone id string.
 */
package com.privonix.touch.android.api.volo.apimodels;

import java.io.Serializable;

public class TimeZone2 implements Serializable{

	private static long serialVersionUID;

	public String timeZoneId;
}
