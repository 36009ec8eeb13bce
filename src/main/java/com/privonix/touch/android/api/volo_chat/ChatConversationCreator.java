/*
 * Starts the creation of a chat conversation and relays the request's lifecycle to a client
 * callback. createMessage hands the sender name and recipients to LiveChatRequestHandler together
 * with a new LocalCreationCallback, whose start, finish and failure hooks pass straight through to
 * the client. On a non-null result, the conversation's last message is linked to the conversation
 * and to the logged-in user. Then the client and ChatTracker are told, so the conversation appears
 * in the tracked list.
 */
package com.privonix.touch.android.api.volo_chat;

import android.content.Context;

import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.api.volo.apimodels.LoginResult;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.api.volo_chat.apimodels.Conversation;

import java.util.ArrayList;

public class ChatConversationCreator {
    private Callback clientCallback;

    public ChatConversationCreator(Callback clientCallback) {
        this.clientCallback = clientCallback;
    }

    /**
     * onTaskStarted's result and the Context returned by onFailure are handed back to the request
     * handler unchanged.
     */
    public interface Callback{
        Context onFailure();
        boolean onTaskStarted();
        void onTaskFinished();
        void onConversationCreated(Conversation conversation);
    }

    private class LocalCreationCallback implements LiveChatRequestHandler.Callback<Conversation, Void>{

        @Override
        public boolean onTaskStarted() {
            return clientCallback.onTaskStarted();
        }

        @Override
        public void onTaskFinished() {
            clientCallback.onTaskFinished();
        }

        @Override
        public boolean onResponse(Conversation data, int responseCode, boolean fromCache, Void extra) {
            // A null body is answered with false, and a non-null one with true, so the handler can
            // tell the two apart.
            if (data == null){
                return false;
            } else {
                LoginResult login = GlobalData.getInstance().getLoginData();
                // Without login data the response is still answered as handled but dropped, so
                // neither the client nor ChatTracker hears of the conversation.
                if (login == null){
                    return true;//ignore this response
                } else {
                    // The last message is tied to this conversation and to the current user as
                    // sender, and it is marked as the last read message, so ChatTracker.markAsRead
                    // on it finds nothing newer to record.
                    data.last_message.conversation_id = data.conversation_id;
                    data.last_message.sender_id = login.recordID;
                    data.last_read_msg_id = data.last_message.id;
                    clientCallback.onConversationCreated(data);
                    // ChatTracker inserts the conversation at the front of its list and tells each
                    // registered callback.
                    ChatTracker.getInstance().notifyConversationCreated(data);
                    return true;
                }
            }
        }

        @Override
        public Context onFailure(Throwable error) {
            return clientCallback.onFailure();
        }

        @Override
        public boolean onRequestFromCache() {
            // Creation never asks for a cached result.
            return false;
        }

        @Override
        public void end() {}

    }

    public void createMessage(String senderName, ArrayList<Member> recipients){
        // Each call gets its own callback object, so separate creations report independently.
        LiveChatRequestHandler.getInstance().createConversation(senderName, recipients, new LocalCreationCallback());
    }

}
