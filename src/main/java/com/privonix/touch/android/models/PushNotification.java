/*
 * Turns a Firebase data message into an immutable notification. It reads title, body, critical
 * flag, conversation and sender ids and a numeric type code from the data map. Missing values
 * become empty strings, zeros and STANDARD. withNewTitle yields a copy that differs only in its
 * title.
 */
package com.privonix.touch.android.models;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushNotification {
    public static final String KEY_LIVE_CHAT_CONVERSATION_ID = "liveChatConversationId";

    public enum Type {
        STANDARD(0),
        LIVE_CHAT(100),
        APP_UPDATE(200);

        private int code;

        Type(int code) {
            this.code = code;
        }

        /**
         * Null or unparseable codes leave intCode at 0, which maps to STANDARD. For example, "100"
         * gives LIVE_CHAT, while "150" parses but matches no constant and also falls back to
         * STANDARD.
         */
        static Type get(String code) {
            int intCode = 0;

            try {
                intCode = Integer.parseInt(code);
            } catch (Exception ignored) {}

            for (Type type : Type.values()) {
                if (type.code == intCode) {
                    return type;
                }
            }

            return STANDARD;
        }
    }

    public final String title;
    public final String content;
    public final boolean isCritical;
    public final int liveChatConversationId;
    public final int liveChatSenderId;
    public final Type type;

    public static PushNotification create(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        // With no data map there is nothing to build, so callers receive null.
        if (data == null) {
            return null;
        }

        String title = data.get("title");
        String content = data.get("body");
        String criticalStr = data.get("critical");
        String convIDStr = data.get("conversationId");
        String senderIdStr = data.get("senderId");

        // Only the exact string "1" marks the notification critical; "true" or "01" do not.
        boolean isCritical = criticalStr != null && criticalStr.equals("1");

        if (title == null) {
            title = "";
        }

        if (content == null) {
            content = "";
        }

        int conversationId = 0;
        int senderId = 0;

        Type type = Type.get(data.get("type"));

        if (convIDStr != null && !convIDStr.isEmpty()) {
            // Absent or empty ids keep 0, but non-numeric text such as "abc" makes Integer.valueOf
            // throw NumberFormatException, which is not caught here.
            conversationId = Integer.valueOf(convIDStr);
        }

        if (senderIdStr != null && !senderIdStr.isEmpty()) {
            senderId = Integer.valueOf(senderIdStr);
        }

        return new PushNotification(title, content, conversationId, senderId, isCritical, type);
    }

    public PushNotification withNewTitle(String title) {
        // The fields are final, so a new title means a new instance that carries over every other
        // value.
        return new PushNotification(title, content, liveChatConversationId, liveChatSenderId, isCritical, type);
    }

    private PushNotification(String title, String content, int convID, int sender, boolean isCritical, Type type) {
        this.title = title;
        this.content = content;
        this.isCritical = isCritical;
        this.liveChatConversationId = convID;
        this.liveChatSenderId = sender;
        this.type = type;
    }
}
