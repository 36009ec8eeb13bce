package com.privonix.touch.android.api.volo.apimodels;

import com.google.gson.Gson;

/**
 * Model converted to JSON and used by the APIService interface when updating the location of
 * a user
 *
 */
public class MyLocation
{
	public float acc;
	public String alt;
	public String spd;
	public String lat;
	public String lon;

	/**
	 * Altitude and speed are sent as strings of whole numbers, e.g. 12 gives "12".
	 */
	public MyLocation(int distanceFromGroundInMeters, int speed,
					double latitude, double longitude,
					float accuracyInMeters)
	{
		alt = String.valueOf(distanceFromGroundInMeters);
		spd = String.valueOf(speed);
		lat = String.valueOf(latitude);
		lon = String.valueOf(longitude);
		acc = accuracyInMeters;
	}

	@Override public String toString()
	{
		// The JSON form of the fields is used as the string form.
		return new Gson().toJsonTree(this).toString();
	}
}
