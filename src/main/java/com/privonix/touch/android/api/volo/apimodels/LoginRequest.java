package com.privonix.touch.android.api.volo.apimodels;

import java.io.Serializable;

/**
 * Model used by APIService interface to represent the required request data sent when
 * logging-in the user in the API
 *
 */
public class LoginRequest implements Serializable
{
	private static final long serialVersionUID = 0L;

	public String username;
	public String password;
	public String deviceId;
	public String version;

	public LoginRequest(String username, String password)
	{
		this.username = username;
		this.password = password;
		// These are fixed for every login request.
		this.deviceId = "7";
		this.version = "1.1.19";
	}
}
