/*
 * Sends chat messages one at a time through LiveChatRequestHandler and keeps track of which sends
 * failed. send appends to the inner Sender's queue, and a new request starts only when none is in
 * flight; Sender's end hook clears the in-flight message and sends the next one. Failed messages
 * are kept in unsuccessfulSends, which is written to DataCacheSystem on each change and read back
 * when the singleton is first built. A message leaves that list when a later send of it succeeds.
 * Two clients can attach, but events go only to the active one; the second takes over when the
 * first detaches.
 */
package com.privonix.touch.android.api.volo_chat;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.privonix.touch.android.api.volo_chat.apimodels.Message;
import com.privonix.touch.android.utils.DataCacheSystem;

import java.util.ArrayList;
import java.util.LinkedList;

public class ChatMessageSender {
    private static ChatMessageSender instance;
    public static ChatMessageSender getInstance() {
        if (instance == null)
            instance = new ChatMessageSender();
        return instance;
    }
    /**
     * Cache key under which the failed-message list is written and read back.
     */
    private static final String KEY_UNSUCCESSFUL_SENDS = "unsuccessful chat message sends";

    private final Sender sender = new Sender();
    private final ArrayList<Message> unsuccessfulSends = new ArrayList<>();

    /**
     * Restores the messages whose sending failed earlier from the cache.
     */
    private ChatMessageSender() {
        // Unchecked cast: the entry stored under the key is taken to be an ArrayList of Message,
        // and nothing is restored when the cache has no entry.
        ArrayList<Message> unsuccessfulMessages = (ArrayList<Message>) DataCacheSystem.getInstance().read(KEY_UNSUCCESSFUL_SENDS);
        if (unsuccessfulMessages != null)
            this.unsuccessfulSends.addAll(unsuccessfulMessages);
    }

    /**
     * Messages are sent in the order they are passed in here.
     */
    public void send(Message msg) {
        this.sender.addToQue(msg);
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and removals.
     */
    public ArrayList<Message> getUnsuccessfulSends() {
        return unsuccessfulSends;
    }

    public interface Callback {
        void messageSent(Message sentMessage);

        void messageSendFailed(Message failedMessage);
    }

    /**
     * Only clientCallback receives events; pendingClient waits until the active client detaches.
     */
    private Callback clientCallback,pendingClient;

    public void attach(Callback clientCallback) {
        // A third attach while both slots are taken is not stored; it is only logged and reported
        // to Crashlytics.
        if (this.clientCallback == null) {
            this.clientCallback = clientCallback;
        } else if (pendingClient == null) {
            pendingClient = clientCallback;
        } else {
            //should not exceed 2 clients
            final String message = "ChatMessageSender: failed to attach client -> " + clientCallback.getClass().getName();
            FirebaseCrashlytics.getInstance().log(message);
            FirebaseCrashlytics.getInstance().recordException(new Error(message));
        }
    }

    public void detach(Callback client) {
        // Detaching the active client promotes the waiting one so that events keep arriving;
        // detaching a client that holds neither slot changes nothing.
        if (clientCallback == client) {
            clientCallback = null;
            if (pendingClient != null) {
                clientCallback = pendingClient;
                pendingClient = null;
            }
        } else if (pendingClient == client) {
            pendingClient = null;
        }
    }

    /**
     * Returns a new list with the in-flight message first, followed by the queue in send order.
     */
    public ArrayList<Message> getPendingMessages() {
        return sender.getPendingMessages();
    }

    private class Sender implements LiveChatRequestHandler.Callback<String,Void> {

        /**
         * FIFO queue: add appends at the tail and pop takes from the head.
         */
        private final LinkedList<Message> messageQue = new LinkedList<>();
        /**
         * Non-null exactly while a request is outstanding; addToQue checks it so that a second
         * request is never started alongside.
         */
        private Message messageInProgress;

        Sender() {
        }

        private void sendNext() {
            if (messageQue.size() > 0) {
                messageInProgress = messageQue.pop();
                LiveChatRequestHandler.getInstance().sendMessage(messageInProgress, this);
            }
        }

        void addToQue(Message msg) {
            this.messageQue.add(msg);
            // If A is in flight and B is added, B waits; when A's end runs, B is popped and sent.
            if (this.messageInProgress == null)
                sendNext();
        }

        ArrayList<Message> getPendingMessages() {
            ArrayList<Message> list = new ArrayList<>();
            if (this.messageInProgress != null)
                list.add(this.messageInProgress);
            list.addAll(this.messageQue);
            return list;
        }

        @Override
        public boolean onTaskStarted() {
            return true;
        }

        @Override
        public void onTaskFinished() {
        }

        @Override
        public boolean onResponse(String newMessageId, int responseCode, boolean fromCache, Void extra) {
            // Codes other than 200 return false, and the message is not added to the failed list
            // here; only onFailure adds to it.
            if (responseCode == 200) {
                // The new id arrives as text, and Integer.valueOf throws NumberFormatException if
                // the text is not numeric.
                this.messageInProgress.id = Integer.valueOf(newMessageId);

                // A successful resend of an earlier failure is removed from the list, found
                // through Message.equals, and the cache is rewritten.
                if (unsuccessfulSends.contains(messageInProgress)) {
                    unsuccessfulSends.remove(messageInProgress);
                    //upgrade list in cache
                    DataCacheSystem.getInstance().write(KEY_UNSUCCESSFUL_SENDS, unsuccessfulSends, false);
                }
                if (clientCallback != null)
                    clientCallback.messageSent(messageInProgress);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public Context onFailure(Throwable error) {
            // The contains check keeps one entry per message even after repeated failures, and the
            // cache is rewritten only when the list changes.
            if (!unsuccessfulSends.contains(messageInProgress)) {
                unsuccessfulSends.add(messageInProgress);
                //upgrade list in cache
                DataCacheSystem.getInstance().write(KEY_UNSUCCESSFUL_SENDS, unsuccessfulSends, false);
            }
            if (clientCallback != null)
                clientCallback.messageSendFailed(messageInProgress);
            // No Context is offered for resolving the failure.
            return null;
        }

        @Override
        public boolean onRequestFromCache() {
            return false;
        }

        @Override
        public void end() {
            // end runs after onResponse or onFailure, which still need messageInProgress; clearing
            // before sendNext lets the queue move on whether the send succeeded or failed.
            this.messageInProgress = null;
            sendNext();
        }

    }
}
