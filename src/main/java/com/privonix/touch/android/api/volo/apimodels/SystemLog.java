/*
 * Device status report holding app and OS versions, device type and id, permission and
 * notification states, Bluetooth scanning, location accuracy and two recent timestamps. Several
 * fields are sent under other JSON names. Booleans marked SerializeAsInt are written as ints, and
 * fields marked CustomSerialization get special handling, with both enums carrying an ApiIntValue.
 */
package com.privonix.touch.android.api.volo.apimodels;

import com.google.gson.annotations.SerializedName;
import com.privonix.touch.android.api.anotations.ApiIntValue;
import com.privonix.touch.android.api.anotations.CustomSerialization;
import com.privonix.touch.android.api.anotations.SerializeAsInt;

import java.io.Serializable;
import java.util.Date;

public class SystemLog implements Serializable {

	private static final long serialVersionUID = 1L;

	public String appVersion;
	public String osVersion;
	public String deviceType;
	@SerializedName("deviceID") public String osId;
	@CustomSerialization @SerializedName("locationServices")
	public LocationPermissions locationPermissions;
	/**
	 * Sent as criticalAlerts and written as an int.
	 */
	@SerializedName("criticalAlerts") @SerializeAsInt
	public boolean doNotDisturbOverrideEnabled;
	/**
	 * Sent as userNotifications and written as an int.
	 */
	@SerializedName("userNotifications") @SerializeAsInt
	public boolean notificationsEnabled;
	public boolean blueToothScanningEnabled;
	@CustomSerialization
	public SystemLog.LocationAccuracy locationAccuracy;
	@CustomSerialization
	public Date lastAppLaunchTstamp;
	@CustomSerialization
	public Date lastLocationTstamp;

	/**
	 * Permission level, sent as the apiValue 0 to 3.
	 */
	public enum LocationPermissions {
		DISABLED(0),
		RESTRICTED(1),
		WHEN_IN_USE(2),
		ALWAYS(3);

		@ApiIntValue public final int apiValue;
		LocationPermissions(int apiValue) { this.apiValue = apiValue; }
	}

	/**
	 * Accuracy level, sent as the apiValue 0 to 3.
	 */
	public enum LocationAccuracy {
		NONE(0),
		LOW(1),
		MEDIUM(2),
		HIGH(3);

		@ApiIntValue public final int apiValue;
		LocationAccuracy(int apiValue) { this.apiValue = apiValue; }
	}
}
