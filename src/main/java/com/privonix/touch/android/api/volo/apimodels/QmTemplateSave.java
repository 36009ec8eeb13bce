/*
 * Request body for saving a quick-message template, with recipients split into member, group node
 * and map object id arrays.
 */
package com.privonix.touch.android.api.volo.apimodels;

import java.util.List;

public class QmTemplateSave {

	/**
	 * Each array keeps list order within its class; recipients of any other class are dropped.
	 */
	public void setRecipientIds(List<QMRecipient> recipients) {
		this.records = QMRecipient.getAllIdsOfType(recipients, Member.class);
		this.groups = QMRecipient.getAllIdsOfType(recipients, UserGroup.Node.class);
		this.locations = QMRecipient.getAllIdsOfType(recipients, MapObject.class);
	}

	public String name;
	public String templateText;
	public String emailSubject;
	public int[] records;
	public int[] groups;
	public int[] locations;
	public String timeZoneId = null;
	public boolean email;
	public boolean sms;
	public boolean push;
	public boolean tts;
}
