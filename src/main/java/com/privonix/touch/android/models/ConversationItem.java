/*
 * Builds list-row models for chat conversations. Each conversation's user ids are resolved against
 * a supplied member list, and its id, last message and read flag are copied. Rows sort by their
 * last messages.
 */
package com.privonix.touch.android.models;

import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.api.volo_chat.apimodels.Conversation;
import com.privonix.touch.android.api.volo_chat.apimodels.Message;

import java.util.ArrayList;

public class ConversationItem implements Comparable<ConversationItem> {
    public int conversationId;
    public ArrayList<Member> users;
    public Message lastMessage;
    public boolean isRead;

    /**
     * Scans the members in order and returns the first one whose recordId matches, or null when
     * none does.
     */
    private static Member findMemberById(int conversationId, ArrayList<Member> members) {
        for (Member member : members) {
            if (member.recordId == conversationId) {
                return member;
            }
        }
        return null;
    }

    public static ConversationItem createItem(Conversation conversation, ArrayList<Member> members) {
        ArrayList<Member> users = new ArrayList<>();

        // Keeps the order and count of user_ids, so an id with no matching member adds a null
        // entry to users.
        for (Integer userId : conversation.user_ids) {
            users.add(findMemberById(userId, members));
        }

        return new ConversationItem(users, conversation);
    }

    public static ArrayList<ConversationItem> createItems(ArrayList<Conversation> conversations, ArrayList<Member> members) {
        ArrayList<ConversationItem> items = new ArrayList<>();

        // One item per conversation in input order; an empty conversation list gives an empty
        // result.
        for (Conversation conversation : conversations) {
            ConversationItem conversationItem = createItem(conversation, members);
            if (conversationItem != null) {
                items.add(conversationItem);
            }
        }

        return items;
    }

    public ConversationItem(ArrayList<Member> users, Conversation conversation) {
        this.conversationId = conversation.conversation_id;
        this.users = users;
        this.lastMessage = conversation.last_message;
        this.isRead = conversation.isRead();
    }

    @Override
    public int compareTo(ConversationItem conversationItem) {
        return lastMessage.compareTo(conversationItem.lastMessage);
    }
}
