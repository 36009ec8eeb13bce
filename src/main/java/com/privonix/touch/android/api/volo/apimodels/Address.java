package com.privonix.touch.android.api.volo.apimodels;

import java.io.Serializable;

/**
 * Model used to represent the address of a location
 */
public class Address implements Serializable
{
	/**
	 * Plain server fields; state and cntry arrive as numeric codes.
	 */
	private static final long serialVersionUID = 1L;

	//values exposed by the server
	public int id;
	public int type;
	public String line1;
	public String line2;
	public String city;
	public int state;
	public int cntry;
	public String zip;
}
