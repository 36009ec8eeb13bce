package com.privonix.touch.android.api.volo.apimodels;

import java.io.Serializable;

/**
 * Model used to represent an email address
 */
public class Email implements Serializable
{
	/**
	 * Server email record; login marks the address used for signing in.
	 */
	private static final long serialVersionUID = 1L;

	//values exposed by the server
	public int     id;
	public int     type;
	public String  addr;
	public boolean login;
}
