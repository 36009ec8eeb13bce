/*
 * Location-sharing flag with an end date, both read through custom deserialization; equality
 * compares both fields.
 */
package com.privonix.touch.android.api.volo.apimodels;

import com.privonix.touch.android.api.anotations.CustomDeserialization;

import java.io.Serializable;
import java.util.Date;

public class ShareLocationSetting implements Serializable {
	private static final long serialVersionUID = 0L;

	@CustomDeserialization
	public Date locUntil;
	@CustomDeserialization
	public boolean loc;

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {return true;}
		if (!(obj instanceof ShareLocationSetting)) {return false;}
		ShareLocationSetting other = (ShareLocationSetting) obj;
		// The argument's locUntil must be non-null, because equals is called on it.
		return other.locUntil.equals(this.locUntil) && other.loc == this.loc;
	}

	@Override
	public int hashCode() {
		// Casts the epoch milliseconds to int, which keeps only the low 32 bits; equal settings
		// share locUntil and so hash alike.
		return (int) this.locUntil.getTime();
	}
}
