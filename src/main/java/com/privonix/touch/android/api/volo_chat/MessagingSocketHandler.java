/*
 * Keeps one socket connection to the chat server for the logged-in user and passes its events on
 * to registered listeners. The socket URL ends with the user's recordID, so an instance exists
 * only after login. The socket connects when a listener registers and disconnects when the last
 * one unregisters or the instance is killed. MessagingSocket parses incoming typing, chat and
 * conversation events by ChatEvent's content types, and SocketCallback delivers them to each
 * listener in registration order; outgoing typing notices carry only the conversation id.
 */
package com.privonix.touch.android.api.volo_chat;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.api.BaseIoSocket;
import com.privonix.touch.android.api.volo.apimodels.LoginResult;
import com.privonix.touch.android.api.volo_chat.apimodels.Message;
import com.privonix.touch.android.api.volo_chat.apimodels.Typing;
import com.privonix.touch.android.api.volo_chat.deserializers.MessageDeserializer;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingSocketHandler {

    private static final String URL = System.getProperty("touch.socketUrl", "https://chat.app.example:444/?userId=");
    private static final String KEY_CONVERSATION_ID = "conversation_id";

    private static MessagingSocketHandler instance;
    private final MessagingSocket messagingSocket;
    private final ArrayList<Callback> clientCallbacks;

    /**
     * Returns null while no login data exists, and keeps doing so until a later call finds it.
     */
    public static MessagingSocketHandler getInstance() {
        if (instance == null) {
            LoginResult loginResult = GlobalData.getInstance().getLoginData();
            if (loginResult != null) {
                instance = new MessagingSocketHandler(loginResult);
            }
        }
        return instance;
    }

    public static void killInstance() {
        if (instance != null) {
            // Iterates over a copy so a listener may unregister inside onInstanceKilled without
            // disturbing the loop; release then clears the list and disconnects.
            for (Callback callback : new ArrayList<>(instance.clientCallbacks)) {
                callback.onInstanceKilled();
            }
            instance.release();
            instance = null;
        }
    }

    private MessagingSocketHandler(LoginResult loginResult) {
        // The recordID is appended as text to the end of the URL from touch.socketUrl or its
        // default.
        String scheme = URL + loginResult.recordID;
        messagingSocket = new MessagingSocket(scheme);
        clientCallbacks = new ArrayList<>();
    }

    private void release() {
        clientCallbacks.clear();
        messagingSocket.disconnect();
    }

    public void register(Callback callback) {
        // Connect is requested on every registration, not only the first.
        clientCallbacks.add(callback);
        messagingSocket.connect();
    }

    public void unregister(Callback callback) {
        clientCallbacks.remove(callback);
        // Only removal of the last listener disconnects; removing a callback that was never
        // registered still runs this check.
        if (clientCallbacks.size() == 0) {
            messagingSocket.disconnect();
        }
    }

    public void sendTypingStarted(int conversationId) {
        JSONObject data = new JSONObject();
        try {
            // Putting an int is not expected to fail, so a JSONException is raised as an Error
            // instead of being declared.
            data.put(KEY_CONVERSATION_ID, conversationId);
        } catch (JSONException e) {
            throw new Error();
        }
        messagingSocket.send(ChatEvent.TYPING, data);
    }

    public void sendTypingStopped(int conversationId) {
        JSONObject data = new JSONObject();
        try {
            data.put(KEY_CONVERSATION_ID, conversationId);
        } catch (JSONException e) {
            throw new Error();
        }
        messagingSocket.send(ChatEvent.STOP_TYPING, data);
    }

    /**
     * Links each socket event name to the class its payload is parsed into; CONVERSATION has none,
     * and its payload is read as a JSONObject.
     */
    private enum ChatEvent implements BaseIoSocket.Event {
        CHAT("chat", Message.class),
        TYPING("typing", Typing.class),
        STOP_TYPING("stop typing", Typing.class),
        CONVERSATION("conversation", null);

        private String name;
        private Class contentType;

        ChatEvent(String name, Class contentType) {
            this.name = name;
            this.contentType = contentType;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Class getContentType() {
            return contentType;
        }
    }

    public interface Callback  {
        void onInstanceKilled();
        void onNewChatMessage(Message message);
        void onTypingStart(Typing typing);
        void onTypingStop(Typing typing);
        void onNewConversation(int conversationId);
        Context onConnectionError();
    }

    private class SocketCallback implements BaseIoSocket.Callback<ChatEvent> {
        @Override
        public Context onConnectionError() {
            // The first listener, in registration order, that returns a non-null Context decides
            // where the error is shown; later listeners are not asked.
            for (Callback callback : clientCallbacks) {
                Context context = callback.onConnectionError();
                if (context != null)
                    return context;
            }
            return null;
        }

        @Override
        public void onEventReceived(ChatEvent event, Object content) {
            switch (event) {
                case STOP_TYPING:
                    Typing typingStop = (Typing) content;
                    for (Callback callback : clientCallbacks) {
                        callback.onTypingStop(typingStop);
                    }
                    break;
                case TYPING:
                    Typing typingStart = (Typing) content;
                    for (Callback callback : clientCallbacks) {
                        callback.onTypingStart(typingStart);
                    }
                    break;
                case CHAT:
                    Message message = (Message) content;
                    // Receipt time on this device replaces any creation time parsed from the
                    // event, and the same Message object goes to every listener.
                    message.create_time = new Date();
                    for (Callback callback : clientCallbacks) {
                        callback.onNewChatMessage(message);
                    }
                    break;
                case CONVERSATION:
                    JSONObject data = (JSONObject) content;
                    int conversationId;
                    try {
                        // A conversation event without an integer conversation_id ends in an
                        // Error.
                        conversationId = data.getInt(KEY_CONVERSATION_ID);
                    } catch (JSONException e) {
                        throw new Error(e);
                    }
                    for (Callback callback : clientCallbacks) {
                        callback.onNewConversation(conversationId);
                    }
                    break;
            }
        }
    }

    private class MessagingSocket extends BaseIoSocket {

        protected MessagingSocket(String scheme) {
            // Registers every ChatEvent, with a new SocketCallback bound to this handler's
            // listener list.
            super(scheme, ChatEvent.values(), new SocketCallback());
        }

        @Override
        protected Gson createGson() {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Message.class, new MessageDeserializer());
            return builder.create();
        }
    }


}
