package com.privonix.touch.android.api.volo_chat.apimodels;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A chat conversation as seen by one user; last_read_msg_id is that user's read mark.
 */
public class Conversation implements Serializable {
    private static final long serialVersionUID = 1L;

    //values exposed by the server
    public int conversation_id;
    public ArrayList<Integer> user_ids;
    public Message last_message;
    public int last_read_msg_id;

    /**
     * Read once the read mark has reached the last message.
     */
    public boolean isRead() {
        // Needs last_message to be set; equal ids count as read.
        return last_message.id <= last_read_msg_id;
    }
}
