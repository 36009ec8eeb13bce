/*
 * Keeps the in-memory conversation list for the logged-in user and forwards chat events to the
 * registered callbacks. The first register starts a full conversation fetch through
 * ConversationsReceiver and subscribes to MessagingSocketHandler. The last unRegister, or the
 * socket's kill notice, runs release, which drops the callbacks, cancels the fetches and clears
 * the list. Socket events update the list in place and are forwarded to every callback; new
 * conversations are fetched one id at a time. Read marks update last_read_msg_id locally and go to
 * the server one at a time, and the fetch callbacks compare themselves with the current
 * in-progress field so that superseded ones are ignored.
 */
package com.privonix.touch.android.api.volo_chat;

import android.content.Context;

import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.api.volo_chat.apimodels.Conversation;
import com.privonix.touch.android.api.volo_chat.apimodels.Message;
import com.privonix.touch.android.api.volo_chat.apimodels.Typing;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Tracks chat threads plus holds references to local chat conversation data
 * <p>
 * When the first listener registers, it downloads the current conversations and starts listening on the messaging socket
 *
 */
public class ChatTracker {

    /**
     * Null until a logged-in caller asks for it, and set back to null by onInstanceKilled.
     */
    private static ChatTracker instance;

    public static ChatTracker getInstance() {
        // Returns null when no instance exists and no user is logged in, so every caller has to
        // handle null.
        if (instance == null && GlobalData.getInstance().isUserLoggedIn())
            instance = new ChatTracker();
        return instance;
    }

    /**
     * onResolutionRequired lets a client supply a Context for resolving an error; the first
     * non-null one, in registration order, is used.
     */
    public interface Callback {
        Context onResolutionRequired();

        void allConversationsReceived(boolean fromCache);

        void newConversationReceived(Conversation newConversation, boolean fromCache);

        void onNewChatMessage(Message newMessage);

        void onReadStatusChanged();

        void onTypingStart(Typing newEvent);

        void onTypingStop(Typing newEvent);
    }

    /**
     * Single additions are inserted at index 0, while a full fetch replaces the whole content.
     */
    private final ArrayList<Conversation> conversations = new ArrayList<>();
    private final ArrayList<Callback> clientCallbacks = new ArrayList<>();
    /**
     * Identifies the running full fetch; a receiver that no longer matches ignores its results.
     */
    private ConversationsReceiver conversationsReceiverInProgress;
    private final MessagingSocketCallback messagingSocketCallback = new MessagingSocketCallback();
    private final SingleConversationGetter singleConversationGetter = new SingleConversationGetter();
    private final MessageRedMarker messageRedMarker = new MessageRedMarker();

    private ChatTracker() {
    }

    /**
     * Nulling conversationsReceiverInProgress and cancelling the single getter make their
     * outstanding callbacks inactive, so late responses cannot refill the cleared list.
     */
    private void release() {
        this.clientCallbacks.clear();
        conversationsReceiverInProgress = null;
        // MessagingSocketHandler.getInstance() is checked for null before unregistering.
        if (MessagingSocketHandler.getInstance() != null)
            MessagingSocketHandler.getInstance().unregister(messagingSocketCallback);
        singleConversationGetter.cancelIfInProgress();
        conversations.clear();
        // instance itself is cleared in messagingSocketCallback.onInstanceKilled()
    }

    private Context getResolutionContext() {
        // Asks the callbacks in registration order and returns the first non-null Context, or null
        // if none supplies one or none is registered.
        for (Callback callback : clientCallbacks) {
            Context context = callback.onResolutionRequired();
            if (context != null)
                return context;
        }
        return null;
    }

    /**
     * Sends mark-as-read requests one at a time: one is outstanding and the rest wait in
     * pendingMessages in arrival order.
     */
    private class MessageRedMarker {
        private LinkedList<Message> pendingMessages = new LinkedList<>();
        private MarkCallback callbackInProgress;

        private class MarkCallback implements LiveChatRequestHandler.Callback<Void, Void> {
            @Override
            public boolean onTaskStarted() {
                return true;
            }

            @Override
            public void onTaskFinished() {

            }

            @Override
            public boolean onResponse(Void result, int responseCode, boolean fromCache, Void extra) {
                // Only a 200 response counts as handled.
                return responseCode == 200;
            }

            @Override
            public Context onFailure(Throwable error) {
                // Marks have no active check, and once release has run there are no callbacks
                // left, so this then returns null.
                return getResolutionContext();
            }

            @Override
            public boolean onRequestFromCache() {
                return false;
            }

            @Override
            public void end() {
                // Clearing the field first lets markNext start the next queued mark; with an empty
                // queue the marker goes idle, and the next markAsRead sends at once.
                MessageRedMarker.this.callbackInProgress = null;
                markNext();
            }
        }

        private void markNext() {
            if (pendingMessages.isEmpty() == false) {
                Message msg = pendingMessages.pop();
                callbackInProgress = new MarkCallback();
                LiveChatRequestHandler.getInstance().markAsRead(msg, callbackInProgress);
            }
        }

        /**
         * Marking A and then B while A is in flight queues B, and A's end sends B.
         */
        void markAsRead(Message msg) {
            pendingMessages.add(msg);
            if (callbackInProgress == null){
                markNext();
            }
        }
    }

    /**
     * Called after a conversation is created: it goes to index 0, and each callback is told with
     * fromCache set to false.
     */
    void notifyConversationCreated(Conversation conversation) {
        this.conversations.add(0, conversation);
        for (Callback clientCallback : this.clientCallbacks) {
            clientCallback.newConversationReceived(conversation, false);
        }
    }

    /**
     * Only the change from zero callbacks to one starts the fetch and the socket subscription; a
     * callback registered twice is stored twice and needs two unRegister calls.
     */
    public void register(Callback clientCallback) {
        this.clientCallbacks.add(clientCallback);
        if (this.clientCallbacks.size() == 1) {
            //start receiving messages
            conversationsReceiverInProgress = new ConversationsReceiver();
            LiveChatRequestHandler.getInstance().getConversations(conversationsReceiverInProgress);
            MessagingSocketHandler.getInstance().register(messagingSocketCallback);
        }
    }

    /**
     * remove drops the first matching entry, and release runs only when the list becomes empty.
     */
    public void unRegister(Callback clientCallback) {
        this.clientCallbacks.remove(clientCallback);
        if (this.clientCallbacks.size() == 0) {
            //stop listening for messages
            release();
        }
    }

    /**
     * Returns the live list, so callers see later in-place updates, and any change they make
     * alters the tracked list itself.
     */
    public ArrayList<Conversation> getCurrentConversations() {
        return conversations;
    }

    /**
     * Fetches conversations announced by the socket one id at a time; cancelIfInProgress
     * invalidates the running callback and drops the queued ids.
     */
    private class SingleConversationGetter {
        private SingleConversationCallback conversationCallbackInProgress;
        private final LinkedList<Integer> pendingConversationIds = new LinkedList<>();

        private class SingleConversationCallback implements LiveChatRequestHandler.Callback<Conversation, Void> {

            @Override
            public boolean onTaskStarted() {
                // A superseded or cancelled callback returns false here.
                return isActive();
            }

            @Override
            public void onTaskFinished() {

            }

            private boolean isActive() {
                return conversationCallbackInProgress == this;
            }

            @Override
            public boolean onResponse(Conversation conversation, int responseCode, boolean fromCache, Void extra) {
                // A null conversation returns false, while a stale one is acknowledged with true
                // but not added.
                if (conversation == null) {
                    return false;
                } else {
                    if (isActive()) {
                        conversations.add(0, conversation);
                        for (Callback callback : clientCallbacks) {
                            callback.newConversationReceived(conversation, fromCache);
                        }
                    }
                    return true;
                }
            }

            @Override
            public Context onFailure(Throwable error) {
                if (this.isActive())
                    return getResolutionContext();
                else
                    return null;
            }

            @Override
            public boolean onRequestFromCache() {
                return isActive();
            }

            @Override
            public void end() {
                // Only the active callback advances the queue; a cancelled one must not clear the
                // field, which may already hold a newer callback.
                if (isActive()) {
                    conversationCallbackInProgress = null;
                    getNextConversation();
                }
            }
        }

        private void getNextConversation() {
            if (pendingConversationIds.isEmpty() == false) {
                // Each request gets a new callback object, giving it a distinct identity for
                // isActive.
                conversationCallbackInProgress = new SingleConversationCallback();
                LiveChatRequestHandler.getInstance().getConversation(pendingConversationIds.pop(), conversationCallbackInProgress);
            }
        }

        void getConversation(int id) {
            pendingConversationIds.add(id);
            // Ids 5 and 7 arriving together: 5 is fetched now and 7 waits until the end hook for 5
            // runs.
            if (conversationCallbackInProgress == null)
                getNextConversation();
        }

        void cancelIfInProgress() {
            conversationCallbackInProgress = null;
            pendingConversationIds.clear();
        }
    }

    public void markAsRead(Message msg) {
        // If last_read_msg_id is 40 and msg.id is 42, the id becomes 42, the mark is queued and
        // the callbacks are told. If msg.id is 40, or the conversation is not tracked, the loop
        // ends without a match and the mark is still sent below, but no callback fires.
        for (Conversation conversation : conversations) {
            if (conversation.conversation_id == msg.conversation_id && conversation.last_read_msg_id < msg.id) {
                conversation.last_read_msg_id = msg.id;
                messageRedMarker.markAsRead(msg);
                for (Callback callback : clientCallbacks)
                    callback.onReadStatusChanged();
                return;
            }
        }
        messageRedMarker.markAsRead(msg);
    }

    /**
     * Receives the full conversation list; a superseded receiver ignores its results and leaves
     * conversationsReceiverInProgress untouched.
     */
    private class ConversationsReceiver implements LiveChatRequestHandler.Callback<ArrayList<Conversation>, Void> {

        @Override
        public boolean onTaskStarted() {
            return this.isActive();
        }

        @Override
        public void onTaskFinished() {

        }

        private boolean isActive() {
            return conversationsReceiverInProgress == this;
        }

        @Override
        public boolean onResponse(ArrayList<Conversation> conversations, int responseCode, boolean fromCache, Void extra) {
            // Null data returns false before the active check.
            if (conversations == null) {
                return false;
            }
            if (isActive()) {
                // The tracked list is replaced wholesale with the received one, and callbacks are
                // told whether it came from cache.
                ChatTracker.this.conversations.clear();
                ChatTracker.this.conversations.addAll(conversations);
                for (Callback clientCallback : clientCallbacks)
                    clientCallback.allConversationsReceived(fromCache);
            }
            return true;
        }

        @Override
        public Context onFailure(Throwable error) {
            if (this.isActive())
                return getResolutionContext();
            else
                return null;
        }

        @Override
        public boolean onRequestFromCache() {
            // Cached results are accepted only while this receiver is current.
            return this.isActive();
        }

        @Override
        public void end() {
            if (isActive()) {
                conversationsReceiverInProgress = null;
            }
        }

    }

    private class MessagingSocketCallback implements MessagingSocketHandler.Callback {
        @Override
        public Context onConnectionError() {
            return getResolutionContext();
        }

        @Override
        public void onNewConversation(int conversationId) {
            singleConversationGetter.getConversation(conversationId);
        }

        @Override
        public void onNewChatMessage(Message last_message) {
            // Updates only the first conversation with a matching id; a message for an untracked
            // conversation still reaches the callbacks but changes no state.
            for (Conversation conversation : conversations) {
                if (conversation.conversation_id == last_message.conversation_id) {
                    conversation.last_message = last_message;
                    break;
                }
            }
            for (Callback callback : clientCallbacks)
                callback.onNewChatMessage(last_message);
        }

        @Override
        public void onTypingStart(Typing typing) {
            for (Callback callback : clientCallbacks)
                callback.onTypingStart(typing);
        }

        @Override
        public void onTypingStop(Typing typing) {
            for (Callback callback : clientCallbacks)
                callback.onTypingStop(typing);
        }

        @Override
        public void onInstanceKilled() {
            // release runs before the static is nulled, so the next getInstance builds a fresh
            // tracker; callbacks registered on this instance are not carried over.
            release();
            instance = null;
        }
    }


}
