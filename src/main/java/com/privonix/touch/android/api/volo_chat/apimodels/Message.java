package com.privonix.touch.android.api.volo_chat.apimodels;

import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.api.anotations.CustomDeserialization;

import java.io.Serializable;
import java.util.Date;

/**
 * A chat message as the chat service sends it, over REST and in the socket's chat event. Field
 * names are the JSON names. Messages keep the default identity equality, so a message is found in
 * lists only as the same instance.
 */
public class Message implements Serializable, Comparable<Message> {
    /**
     * Bumping this breaks reading previously cached unsent messages.
     */
    private static final long serialVersionUID = 1L;

    //values exposed by the server
    public int id;
    /**
     * The sender id is the login record id, as set in createAsToSend.
     */
    public int conversation_id;
    public int sender_id;
    public String message_text;
    /**
     * Milliseconds since the epoch in the JSON, read by MessageDeserializer.
     */
    @CustomDeserialization public Date create_time;

    /**
     * A new message from the logged-in user, stamped with the local time. Its id stays 0 until
     * the server answers the send with the new id.
     */
    public static Message createAsToSend(int conversationId, String text) {
        Message message = new Message();
        message.conversation_id = conversationId;
        // Needs a logged-in user.
        message.sender_id = GlobalData.getInstance().getLoginData().recordID;
        message.message_text = text;
        message.create_time = new Date();
        return message;
    }

    public MessageToSend asMessageToSend() {
        // Only the fields the send body carries; id and create_time are not sent.
        MessageToSend messageToSend = new MessageToSend();
        messageToSend.conversation_id = this.conversation_id;
        messageToSend.sender_id = this.sender_id;
        messageToSend.message_text = this.message_text;
        return messageToSend;
    }

    /**
     * Orders by create_time, older first.
     */
    @Override
    public int compareTo(Message message) {
        // Both messages need a create_time; equal times compare as 0.
        return this.create_time.compareTo(message.create_time);
    }
}
