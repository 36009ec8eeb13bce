/*
 * Mobile number and record id used for SMS verification.
 */
package com.privonix.touch.android.api.volo.apimodels;

public class SmsVerification {
	public String mobileNumber;
	public int recordID;
}
