package com.privonix.touch.android.api.volo.apimodels;

import java.io.Serializable;

/**
 * Model used to represent a location with its id and name
 */
public class LocationAccess implements Serializable
{
	private static final long serialVersionUID = 0L;

	/**
	 * Location id and name as given by the server.
	 */
	public int    id;
	public String name;
}
