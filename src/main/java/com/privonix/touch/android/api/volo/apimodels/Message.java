/*
 * Holds one message received by the user. It includes its text, timing, read and response state,
 * and a type that carries display resources. Type and response status are mapped from numeric
 * server codes. isWebSurvey spots survey links in the text. MessageDetailsRequest reads evid,
 * jobID, msgID and the type's numeric code to ask the server for details about this message.
 */
package com.privonix.touch.android.api.volo.apimodels;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.anotations.ApiIntValue;
import com.privonix.touch.android.api.anotations.CustomDeserialization;

import java.io.Serializable;
import java.util.Date;

public class Message implements Serializable
{
	private static final long serialVersionUID = 2L;

	//values exposed by the server
	public int            msgID;
	public String         text;
	@CustomDeserialization public Date             when;
	public String         header;
	public String         fullText;
	public String         evid;
	public int            jobID;
	public boolean        html;
	public boolean        read;
	public String         other;
	@CustomDeserialization public Type       type;
	@CustomDeserialization public ResponseStatus resp;

	/**
	 * This is the host marker searched for inside the message text.
	 */
	public static final String WEB_SURVEY_HOST = "://survey.example/";

	public boolean isWebSurvey()
	{
		return text != null && text.contains(WEB_SURVEY_HOST);
	}


	/**
	 * Each type maps a server code from 1 to 27 to a name string and an icon drawable used when
	 * listing messages.
	 */
	public enum Type
	{
		VOICE (1, R.string.voice, R.drawable.mt_voice),
		SURVEY (2, R.string.survey, R.drawable.mt_survey),
		SMS (3, R.string.sms, R.drawable.mt_sms),
		EMAIL (4, R.string.email, R.drawable.mt_email),
		CONFERENCE (5, R.string.conference, R.drawable.mt_conference),
		PUSH (6,R.string.push_message, R.drawable.mt_push),
		POPUP (7, R.string.popup, R.drawable.mt_popup),
		DIRECT_MESSAGE (8,R.string.direct_message, R.drawable.mt_volo_os),
		CHAT (9,R.string.chat, R.drawable.mt_chat),
		ACCOUNT (10,R.string.account, R.drawable.mt_account),
		TASK_ITEM (11,R.string.task_item, R.drawable.mt_task_item),
		CHECK_IN (12,R.string.check_in, R.drawable.mt_check_in),
		SITE_MANAGER (13,R.string.site_manager, R.drawable.mt_site_manager),
		PANIC_BUTTON (14,R.string.panic_button, R.drawable.mt_panic_button),
		BULLETIN_BOARD (15,R.string.bulletin_board, R.drawable.mt_bulletin_board),
		SWITCH_BOARD (16,R.string.switch_board, R.drawable.mt_switchboard),
		IQ (17, R.string.iq, R.drawable.mt_iq),
		PORTAL (18,R.string.portal, R.drawable.mt_portal),
		VILLAGE (19,R.string.village, R.drawable.mt_village),
		VOLO_EDU (20,R.string.volo_edu, R.drawable.mt_volo_edu),
		CALENDAR (21,R.string.calendar, R.drawable.mt_calendar),
		THUNDER_CALL (22,R.string.thunder_call, R.drawable.mt_thunder_call),
		FORUM (23,R.string.forum, R.drawable.mt_forum),
		MY_DATA (24,R.string.my_data, R.drawable.mt_my_data),
		VOLO_OS (25,R.string.volo_os, R.drawable.mt_volo_os),
		VOLO_SUPPORT (26,R.string.volo_support, R.drawable.mt_volo_support),
		DOCUMENTS (27,R.string.documents, R.drawable.mt_documents);

		@ApiIntValue
		private int apiValue;
		private int nameStringId;
		private int iconId;

		Type(int messageTypeId, int stringId, int iconId)
		{
			this.apiValue = messageTypeId;
			this.nameStringId = stringId;
			this.iconId = iconId;
		}

		/**
		 * This is package-private. MessageDetailsRequest calls it to send the numeric type back to
		 * the server.
		 */
		int getApiValue()
		{
			return this.apiValue;
		}

		public int getNameStringId()
		{
			return this.nameStringId;
		}

		public int getIconDrawableId()
		{
			return this.iconId;
		}
	}
	/**
	 * The server sends -1, 0 or 1 to show whether the message needs a response or has one.
	 */
	public enum ResponseStatus
	{
		NONE(-1),
		NEEDS_RESPONSE(0),
		ANSWERED(1);

		/**
		 * The annotation argument -1 is the same as the value of the NONE constant.
		 */
		@ApiIntValue(-1)
		private int apiValue;

		private ResponseStatus(int apiValue)
		{
			this.apiValue = apiValue;
		}
	}
}
