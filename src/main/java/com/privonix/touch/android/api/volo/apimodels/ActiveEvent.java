/*
 * Holds one active alert as the server sends it, including who raised it, where, when and what
 * kind. Gson fills the fields, using short server keys through SerializedName, while fields marked
 * CustomDeserialization are converted by separate deserialization code. Identity rests on id
 * alone, so equals and hashCode agree on it. getPanicOptionName builds a display name from the
 * event type, then the icon matched against the panic options currently held by
 * LocationTrackerService, then scN.
 */
package com.privonix.touch.android.api.volo.apimodels;

import com.google.gson.annotations.SerializedName;
import com.privonix.touch.android.App;
import com.privonix.touch.android.R;
import com.privonix.touch.android.api.anotations.ApiIntValue;
import com.privonix.touch.android.api.anotations.ApiStringValue;
import com.privonix.touch.android.api.anotations.CustomDeserialization;
import com.privonix.touch.android.services.LocationTrackerService;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Model used to represent what an active event is
 */
public class ActiveEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	//values exposed by the server
	public int            id;
	public String locationName;
	public String title;
	@CustomDeserialization public Date   when;
	public boolean        open;
	@CustomDeserialization public Type       type;
	/**
	 * The server sends the first and last names under the short keys "fN" and "lN", and the
	 * employee's id under "recordID".
	 */
	@SerializedName("fN") public String      firstName;
	@SerializedName("lN") public String      lastName;
	@SerializedName(value = "recordID") public int employeeId;
	@CustomDeserialization
	@SerializedName("ico")
	public Icon icon;
	/**
	 * The "wkt" value arrives as text and is turned into a single Point by the custom
	 * deserialization, not by plain Gson mapping.
	 */
	@CustomDeserialization @SerializedName("wkt") public MapObject.Point point;

	/**
	 * This is the last fallback returned by getPanicOptionName when neither the type nor the icon
	 * gives a name.
	 */
	public String scN;

	/**
	 * The id alone is the hash, so two events with the same id count as the same event in sets and
	 * maps even if their other fields differ.
	 */
	@Override public int hashCode() { return id; }

	@Override public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof ActiveEvent))
			return false;
		ActiveEvent alertToCompare = (ActiveEvent)o;

		return alertToCompare.hashCode() == this.hashCode();
	}

	/**
	 * The name is resolved in a fixed order. ACTIVE_SHOOTER and TEST_ACTIVE_SHOOTER return
	 * localized strings. ALL_CLEAR or a null type falls through to the icon lookup, and if that
	 * finds nothing, scN is returned.
	 */
	public String getPanicOptionName()
	{
		if (type != null)
		{
			switch (type)
			{
				case ACTIVE_SHOOTER:
					return App.getContext().getString(R.string.active_shooter);
				case TEST_ACTIVE_SHOOTER:
					return App.getContext().getString(R.string.test_active_shooter);
			}
		}

		if (!icon.getName().isEmpty())
		{
			List<PanicOption> panicOptions = LocationTrackerService.getInstance().getCurrentPanicOptions();
			// The first panic option whose icon name matches wins. An empty option list leads
			// straight to scN.
			for (PanicOption panicOption : panicOptions)
			{
				if (panicOption.icon.getName().equals(icon.getName()))
				{
					return panicOption.txt;
				}
			}
		}

		return scN;
	}

	/**
	 * ALL_CLEAR takes two server codes, 2 and 5, so either value maps to it. Each of the other
	 * constants has one code.
	 */
	public enum Type
	{
		ACTIVE_SHOOTER (1),
		TEST_ACTIVE_SHOOTER (4),
		ALL_CLEAR (2, 5);

		@ApiIntValue
		private final int[] apiValues;

		Type(int... apiValues)
		{
			this.apiValues = apiValues;
		}
	}

	/**
	 * Each constant pairs the icon name the server sends with the map marker drawable used to draw
	 * the event.
	 */
	public enum Icon
	{

		ACTIVE_SHOOTER("aslive", R.drawable.icon_shooter_marker),
		BROADCAST("broadcast", R.drawable.icon_marker_broadcast),
		CODEPINK("codepink", R.drawable.icon_marker_code_pink),
		EMAIL("email", R.drawable.icon_marker_email),
		EMERGENCY("emergency", R.drawable.icon_marker_emergency),
		EVACUATE("evacuate", R.drawable.icon_marker_evacuate),
		EXPLOSION("explosion", R.drawable.icon_marker_explosion),
		FIRE("fire", R.drawable.icon_marker_fire),
		MEDICAL("medical", R.drawable.icon_marker_medical),
		NURSE("nurse", R.drawable.icon_marker_nurse),
		PHONE("phone", R.drawable.icon_marker_phone),
		POLICE("police", R.drawable.icon_marker_police),
		ROBBERY("robbery", R.drawable.icon_marker_robbery),
		SECURITY("security", R.drawable.icon_marker_security),
		STAFF("staff", R.drawable.icon_marker_staff),
		WEATHER("weather", R.drawable.icon_marker_weather),
		BOMB("bomb", R.drawable.icon_marker_bomb),
		CHEMICAL("chemical", R.drawable.icon_marker_chemical),
		DEFAULT("default", R.drawable.icon_marker_panic_cluster);

		/**
		 * The annotation argument "default" is the same as the name of the DEFAULT constant.
		 */
		@ApiStringValue("default")
		private String name;

		private int resourceId;

		Icon(String name, int resourceId)
		{
			this.name = name;
			this.resourceId = resourceId;
		}

		public String getName()
		{
			return this.name;
		}

		public int getResourceId()
		{
			return resourceId;
		}
	}
}
