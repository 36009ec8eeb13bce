package com.privonix.touch.android.api.volo.apimodels;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Model containing details about a message once is answered
 * e.g:
 * <pre>
 *    "inactText": "You are currently inactive. Thank you for getting back to us.",
 *      "questions": [{
 *          "txt": "How are you doing today?",
 *          "id": 7900,
 *          "ans": "I'm great!"},{
 *          "txt": "How are you doing today?",
 *          "id": 7762,
 *          "ans": "I'm great!"}]
 * </pre>
 */
public class MessageDetails implements Serializable
{
	/**
	 * Filled after a message is answered; questions hold each question with its answer.
	 */
	private static final long serialVersionUID = 0L;

	// values exposed by the server
	public String                 inactText;
	public ArrayList<Question>    questions;
}
