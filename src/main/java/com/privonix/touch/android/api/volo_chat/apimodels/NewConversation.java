package com.privonix.touch.android.api.volo_chat.apimodels;

import java.util.ArrayList;

/**
 * Body for creating a conversation with its first message.
 */
public class NewConversation {
    public int senderId;
    public String message;
    /**
     * Starts empty, so recipients can be added without a null check.
     */
    public ArrayList<Integer> recipientIds = new ArrayList<>();
}
