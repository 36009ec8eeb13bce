package com.privonix.touch.android.api.volo.apimodels;

import com.privonix.touch.android.api.anotations.ApiStringValue;
import com.privonix.touch.android.api.anotations.CustomDeserialization;

import java.io.Serializable;

/**
 * Model used to represent the check-in state of an user
 * <p>
 * e.g.:
 *
 * <pre>
 *   {"stat":"N","requestID":1}
 * </pre>
 */
public class CheckInStat implements Serializable
{
	private static final long serialVersionUID = 0L;

	//values exposed by the server
	@CustomDeserialization public Status stat;
	public int requestID;

	public boolean requiresCheckIn()
	{
		// A requestID of -1 marks that no check-in is pending.
		return requestID != -1;
	}

	public enum Status
	{
		NEED_HELP("N"),
		SAFE("O"),
		UNKNOWN("");

		/**
		 * An unrecognised stat code is read as "", which is UNKNOWN.
		 */
		@ApiStringValue("")
		private String statCode;

		Status(String statCode)
		{
			this.statCode = statCode;
		}
	}
}
