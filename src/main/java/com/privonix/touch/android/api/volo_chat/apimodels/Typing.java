package com.privonix.touch.android.api.volo_chat.apimodels;

/**
 * Payload of the socket's typing and stop typing events: who is typing in which conversation.
 */
public class Typing {
    public int conversation_id;
    /**
     * Field names are the JSON names of the event payload.
     */
    public int user_id;
}
