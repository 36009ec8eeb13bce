/*
 * Carries the user's Do Not Disturb flag and its end time, read from the "dnd" and "dndUntil"
 * keys. An instance can also be copied from a PrivacySettings, and two instances are equal when
 * both values match.
 */
package com.privonix.touch.android.api.volo.apimodels;

import com.google.gson.annotations.SerializedName;
import com.privonix.touch.android.api.anotations.CustomDeserialization;

import java.util.Date;
import java.util.Objects;

/**
 * Model used to represent the Do Not Disturb value of the settings of an user
 */
public class DoNotDisturbSetting implements PrivacyData
{
	@SerializedName("dnd") @CustomDeserialization		public boolean doNotDisturb;
	@SerializedName("dndUntil") @CustomDeserialization 	public Date    doNotDisturbUntil;

	public DoNotDisturbSetting () {}

	public DoNotDisturbSetting(PrivacySettings privacySettings)
	{
		this.doNotDisturb = privacySettings.doNotDisturb;
		this.doNotDisturbUntil = privacySettings.doNotDisturbUntil;
	}

	@Override public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof DoNotDisturbSetting))
			return false;
		DoNotDisturbSetting otherSettings = (DoNotDisturbSetting)o;

		return this.doNotDisturb == otherSettings.doNotDisturb
			&& Objects.equals(this.doNotDisturbUntil, otherSettings.doNotDisturbUntil);
	}

	/**
	 * Only the flag feeds the hash. Objects that equals treats as equal always share the flag, so
	 * the contract holds, and settings that differ only in their end date just share a hash.
	 */
	@Override public int hashCode()
	{
		return doNotDisturb ? 1 : 0;
	}
}
