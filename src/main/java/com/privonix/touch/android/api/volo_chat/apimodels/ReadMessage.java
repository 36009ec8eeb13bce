package com.privonix.touch.android.api.volo_chat.apimodels;

import com.privonix.touch.android.GlobalData;

/**
 * Body that moves the logged-in user's read mark in a conversation up to a message.
 */
public class ReadMessage {
    public int conversation_id;
    public int user_id;
    public int msg_id;

    public ReadMessage(Message message) {
        this.conversation_id = message.conversation_id;
        this.user_id = GlobalData.getInstance().getLoginData().recordID;
        // The message must have its server id; an unsent message still has id 0.
        this.msg_id = message.id;
    }
}
