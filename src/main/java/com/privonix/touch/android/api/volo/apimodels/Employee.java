/*
 * Holds one employee as listed by the server, with position, contact names, geofence and check-in
 * status. Equality and hashing use id alone. The class can give its position as a map LatLng, a
 * display name, or a Member record for code that works with members.
 */
package com.privonix.touch.android.api.volo.apimodels;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.privonix.touch.android.api.anotations.ApiStringValue;
import com.privonix.touch.android.api.anotations.CustomDeserialization;

import java.io.Serializable;
import java.util.Date;

public class Employee implements Serializable
{
	private static final long serialVersionUID = 2L;

	//values exposed by the server
	public int id;
	public boolean isCritical;


	public double  lat;
	public double  lon;
	@SerializedName("ph") public String       phone;
	@SerializedName("fN") public String       firstName;
	@SerializedName("lN") public String       lastName;
	@SerializedName("t")  public String       title;
	/**
	 * The server key "loc" holds the id of the geofence the employee is in.
	 */
	@SerializedName("loc") public int geofenceId;
	@SerializedName("stat")
	@CustomDeserialization
	public Status status;

	@SerializedName("when")
	@CustomDeserialization
	public Date checkinTime;

	/**
	 * Hashing by id makes equals below the same as comparing ids.
	 */
	@Override public int hashCode() { return id; }

	@Override public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof Employee))
			return false;
		Employee otherEmployee = (Employee)o;

		return otherEmployee.hashCode() == this.hashCode();
	}

	public LatLng getLocationAsLatLng()
	{
		return new LatLng(lat, lon);
	}

	/**
	 * Java string concatenation turns a null part into "null", so a firstName of "Ann" with a null
	 * lastName gives "Ann null".
	 */
	public String getFullName()
	{
		return this.firstName + " " + this.lastName;
	}

	/**
	 * The employee id becomes the Member's recordId, so the result equals any Member with the same
	 * recordId. companyId, primaryLocation and isDeleted keep their defaults.
	 */
	public Member getAsMember()
	{
		Member memberInfo = new Member();
		memberInfo.recordId = id;
		memberInfo.firstName = firstName;
		memberInfo.lastName = lastName;
		memberInfo.title = title;

		return memberInfo;
	}

	/**
	 * The server sends status as the one-letter codes "O", "N" and "U".
	 */
	public enum Status
	{
		SAFE("O"),
		NEED_HELP("N"),
		UNKNOWN("U");

		@ApiStringValue
		private String apiName;

		Status (String apiName)
		{
			this.apiName = apiName;
		}
	}
}
