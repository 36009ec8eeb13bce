package com.privonix.touch.android.api.volo.apimodels;

import java.io.Serializable;

/**
 * Model used to represent the data received from the API on a successful login
 *
 */
public class LoginResult implements Serializable
{
	private static final long serialVersionUID = 2L;

	//values exposed by the server
	public String  sessionKey;
	public String  resetKey;
	public int     recordID;
	public String  employeeID;
	public String  name;
	public String  title;
	public String  companyName;
	public int     locationID;
	public String  locationName;
	public String  error;
	public String  type;
	public int primaryLocation;

	public boolean mustDoAForcedPasswordReset()
	{
		// Type "C" means the user must reset the password before going on.
		return type != null && type.equals("C");
	}

	/**
	 * A session key wins over a reset key; null when neither came back.
	 */
	public String getSessionKey()
	{
		if (sessionKey != null)
		{
			return sessionKey;
		} else if (resetKey != null)
		{
			return resetKey;
		}
		return null;
	}
}
