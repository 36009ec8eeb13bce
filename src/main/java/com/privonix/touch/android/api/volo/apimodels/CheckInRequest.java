package com.privonix.touch.android.api.volo.apimodels;

import android.location.Location;

import java.util.Date;

/**
 * Model used by the APIService interface to represent a check-in request
 * <p>
 * The time is sent in seconds and help is 1 when the user needs help, 0 otherwise.
 *
 */
public class CheckInRequest
{
	/**
	 * The server expects type 2 for every check-in sent from here.
	 */
	public int     type = 2; //always 2
	public double  lat;
	public double  lon;
	public long    when;
	public int     help;
	public int     requestID;

	public CheckInRequest(Location location, Date when, boolean needsHelp, int requestID)
	{
		this.lat = location.getLatitude();
		this.lon = location.getLongitude();
		// Milliseconds to whole seconds, truncated; 1500 ms becomes 1.
		this.when = when.getTime() / 1000;
		this.help = needsHelp ? 1 : 0;
		this.requestID = requestID;
	}
}
