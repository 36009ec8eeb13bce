package com.privonix.touch.android.api.volo_chat.apimodels;

/**
 * Body of a message send; the server answers with the new message id.
 */
public class MessageToSend {
    /**
     * Same JSON names as Message, filled by Message.asMessageToSend.
     */
    public int conversation_id;
    public int sender_id;
    public String message_text;
}
