package com.privonix.touch.android.api.volo.apimodels;

/**
 * Model used by the APIService interface to represent the message details request to a message
 *
 */
public class MessageDetailsRequest
{
	/**
	 * Echoes the message's identity fields so the server finds the original.
	 */
	public String evid;
	int jobID;
	int type;
	int msgID;

	public MessageDetailsRequest(Message messageFromOrganization)
	{
		this.evid = messageFromOrganization.evid;
		this.jobID = messageFromOrganization.jobID;
		// type must be set on the message, or this throws.
		this.type = messageFromOrganization.type.getApiValue();
		this.msgID = messageFromOrganization.msgID;
	}
}
