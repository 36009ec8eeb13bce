package com.privonix.touch.android.api.volo.apimodels;

/**
 * Model used by the APIService interface to represent the answer request to a message
 *
 */
public class Answer extends MessageDetailsRequest
{
	public int questID;
	public String answer;

	/**
	 * Carries the message identity fields from the parent request plus the question answered.
	 */
	public Answer(Message message, int questionId, String answer)
	{
		super(message);
		this.questID = questionId;
		this.answer = answer;
	}
}
