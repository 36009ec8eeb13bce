package com.privonix.touch.android.api.volo.apimodels;

import java.io.Serializable;

/**
 * Model used to represent a location of the company
 *
 */
public class CompanyLocation implements Serializable
{
	/**
	 * Server pair of a location's id and display name.
	 */
	private static final long serialVersionUID = 0L;

	//values exposed by the server
	public int    locationID;
	public String locationName;
}
