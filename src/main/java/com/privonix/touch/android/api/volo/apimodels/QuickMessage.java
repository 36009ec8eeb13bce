/*
 * Outgoing quick message with text, title, subject, recipient id arrays and channel flags, where
 * each flag is sent as the int 1 or 0.
 */
package com.privonix.touch.android.api.volo.apimodels;

import java.util.List;

public class QuickMessage {
    public String message;
    public String title;
    public String subject;
    public int[] records;
    public int[] groups;
    public int[] locations;
    public int email;
    public int sms;
    public int push;
    public int tts;

    /**
     * Phone call delivery is stored in the tts field.
     */
    public void setPhoneCall(boolean b) {
        this.tts = b? 1:0;
    }

    public void setEmail(boolean b) {
        this.email = b? 1:0;
    }

    public void setSms(boolean b) {
        this.sms = b? 1:0;
    }

    public void setPush(boolean b) {
        this.push = b? 1:0;
    }

    /**
     * Splits the list the same way as QmTemplateSave: member, group node and map object ids, each
     * taken from the recipient's hashCode.
     */
    public void setRecipientIds(List<QMRecipient> recipients) {
        this.records = QMRecipient.getAllIdsOfType(recipients, Member.class);
        this.groups = QMRecipient.getAllIdsOfType(recipients, UserGroup.Node.class);
        this.locations = QMRecipient.getAllIdsOfType(recipients, MapObject.class);

    }
}
