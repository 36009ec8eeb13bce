// Stand-in for the app's server, used by the tests and the start command: the live chat.
package com.privonix.touch.android.stubserver;

import static com.privonix.touch.android.stubserver.StubServer.OPEN;
import static com.privonix.touch.android.stubserver.StubServer.status;
import static com.privonix.touch.android.stubserver.StubState.arr;
import static com.privonix.touch.android.stubserver.StubState.b;
import static com.privonix.touch.android.stubserver.StubState.find;
import static com.privonix.touch.android.stubserver.StubState.has;
import static com.privonix.touch.android.stubserver.StubState.i;
import static com.privonix.touch.android.stubserver.StubState.ints;
import static com.privonix.touch.android.stubserver.StubState.nextId;
import static com.privonix.touch.android.stubserver.StubState.obj;
import static com.privonix.touch.android.stubserver.StubState.objs;
import static com.privonix.touch.android.stubserver.StubState.s;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.privonix.touch.android.stubserver.StubServer.Request;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The calls of api/volo_chat/RequestService and the socket.io chat events. The chat service takes
 * no session key: requests name their user. Conversations are kept under "conversations" as
 * { conversation_id, user_ids (every member), read (user id to read mark), messages }, each message
 * as the app reads it, times in milliseconds. Only users with the chat flag may chat.
 */
class StubChat {

    private final StubState st;
    private final SocketIOServer socket;

    StubChat(StubServer server, StubState state) {
        st = state;
        socket = server.socketServer();
        server.route("POST", "conversations", OPEN, this::createConversation);
        server.route("GET", "conversations", OPEN, this::conversations);
        server.route("GET", "conversations/(\\d+)/(\\d+)", OPEN, r -> view(conversation(r.p(2)), r.p(1)));
        server.route("GET", "messages", OPEN, this::messages);
        server.route("POST", "messages", OPEN, this::send);
        server.route("POST", "messages/read", OPEN, this::markRead);
        socket.addEventListener("typing", Map.class, (client, data, ack) -> relay(client, "typing", data));
        socket.addEventListener("stop typing", Map.class, (client, data, ack) -> relay(client, "stop typing", data));
    }

    private boolean canChat(int userId) {
        JsonObject user = st.user(userId);
        return user != null && b(user, "chat") && !b(user, "deleted") && !b(user, "notSignedUp");
    }

    private JsonObject conversation(int id) {
        return find(st.list("conversations"), "conversation_id", id);
    }

    private static boolean member(JsonObject conversation, int userId) {
        return conversation != null && ints(arr(conversation, "user_ids")).contains(userId);
    }

    private static long query(Request r, String name) {
        List<String> values = r.query.get(name);
        return values == null ? 0 : Long.parseLong(values.get(0));
    }

    /** The conversation as one member sees it: the other members, the last message and the member's read mark. */
    private static Object view(JsonObject conversation, int userId) {
        if (!member(conversation, userId))
            return status(404);
        JsonObject view = new JsonObject();
        JsonArray others = new JsonArray(), messages = arr(conversation, "messages");
        for (int id : ints(arr(conversation, "user_ids")))
            if (id != userId)
                others.add(id);
        view.addProperty("conversation_id", i(conversation, "conversation_id"));
        view.add("user_ids", others);
        view.add("last_message", messages.get(messages.size() - 1).deepCopy());
        view.addProperty("last_read_msg_id", i(obj(conversation, "read"), String.valueOf(userId)));
        return view;
    }

    /** Stores a message from the sender, whose read mark moves to it. */
    private JsonObject store(JsonObject conversation, int senderId, String text) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject c : objs(st.list("conversations")))
            all.addAll(objs(arr(c, "messages")));
        JsonObject message = new JsonObject();
        message.addProperty("id", nextId(all, "id"));
        message.addProperty("conversation_id", i(conversation, "conversation_id"));
        message.addProperty("sender_id", senderId);
        message.addProperty("message_text", text);
        message.addProperty("create_time", System.currentTimeMillis());
        arr(conversation, "messages").add(message);
        obj(conversation, "read").addProperty(String.valueOf(senderId), i(message, "id"));
        return message;
    }

    /** Body NewConversation; the new conversation is announced to the recipients' sockets. */
    private Object createConversation(Request r) {
        JsonObject request = r.json(JsonObject.class);
        int sender = i(request, "senderId");
        List<Integer> members = new ArrayList<>();
        members.add(sender);
        for (int id : ints(arr(request, "recipientIds")))
            if (!members.contains(id))
                members.add(id);
        if (members.size() < 2 || !has(request, "message"))
            return status(400);
        for (int id : members)
            if (!canChat(id))
                return status(403);
        JsonObject conversation = new JsonObject(), announcement = new JsonObject();
        conversation.addProperty("conversation_id", nextId(objs(st.list("conversations")), "conversation_id"));
        JsonArray userIds = new JsonArray();
        for (int id : members)
            userIds.add(id);
        conversation.add("user_ids", userIds);
        st.list("conversations").add(conversation);
        store(conversation, sender, s(request, "message"));
        announcement.addProperty("conversation_id", i(conversation, "conversation_id"));
        emitToOthers(conversation, sender, "conversation", announcement);
        return view(conversation, sender);
    }

    /** The user's conversations, the one with the newest message first. */
    private Object conversations(Request r) {
        int userId = (int) query(r, "userId");
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject conversation : objs(st.list("conversations")))
            if (member(conversation, userId))
                mine.add(conversation);
        mine.sort(Comparator.comparingInt((JsonObject c) -> {
            JsonArray messages = arr(c, "messages");
            return i(messages.get(messages.size() - 1).getAsJsonObject(), "id");
        }).reversed());
        JsonArray result = new JsonArray();
        for (JsonObject conversation : mine)
            result.add((JsonElement) view(conversation, userId));
        return result;
    }

    /** Oldest first; afterTs (milliseconds) and afterMsgId keep only later messages. */
    private Object messages(Request r) {
        JsonObject conversation = conversation((int) query(r, "conversationId"));
        if (conversation == null)
            return status(404);
        long afterTs = query(r, "afterTs");
        long afterMsgId = query(r, "afterMsgId");
        JsonArray result = new JsonArray();
        for (JsonObject message : objs(arr(conversation, "messages")))
            if (message.get("create_time").getAsLong() > afterTs && i(message, "id") > afterMsgId)
                result.add(message.deepCopy());
        return result;
    }

    /** Body MessageToSend; answers the new id and sends the message as "chat" to the other members. */
    private Object send(Request r) {
        JsonObject request = r.json(JsonObject.class);
        JsonObject conversation = conversation(i(request, "conversation_id"));
        int sender = i(request, "sender_id");
        if (conversation == null)
            return status(404);
        if (!member(conversation, sender) || !canChat(sender))
            return status(403);
        JsonObject message = store(conversation, sender, s(request, "message_text"));
        emitToOthers(conversation, sender, "chat", message);
        return new JsonPrimitive(i(message, "id"));
    }

    /** Body ReadMessage; a member's read mark only moves forward. */
    private Object markRead(Request r) {
        JsonObject request = r.json(JsonObject.class);
        JsonObject conversation = conversation(i(request, "conversation_id"));
        int userId = i(request, "user_id");
        if (conversation == null)
            return status(404);
        if (!member(conversation, userId))
            return status(403);
        JsonObject read = obj(conversation, "read");
        String key = String.valueOf(userId);
        read.addProperty(key, Math.max(i(read, key), i(request, "msg_id")));
        return null;
    }

    /** "typing" and "stop typing" from a member's socket go to the other members with the sender's id. */
    private void relay(SocketIOClient client, String event, Map<?, ?> data) {
        synchronized (st) {
            Integer from = st.socketUsers.get(client.getSessionId());
            Object id = data.get("conversation_id");
            JsonObject conversation = id instanceof Number ? conversation(((Number) id).intValue()) : null;
            if (from == null || !member(conversation, from))
                return;
            JsonObject typing = new JsonObject();
            typing.addProperty("conversation_id", i(conversation, "conversation_id"));
            typing.addProperty("user_id", from);
            emitToOthers(conversation, from, event, typing);
        }
    }

    /** Sends the event to every open socket of the conversation's members but the one named. */
    private void emitToOthers(JsonObject conversation, int except, String event, JsonObject payload) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> field : payload.entrySet()) {
            JsonPrimitive value = field.getValue().getAsJsonPrimitive();
            data.put(field.getKey(), value.isNumber() ? (Object) value.getAsLong() : value.getAsString());
        }
        List<Integer> members = ints(arr(conversation, "user_ids"));
        for (Map.Entry<UUID, Integer> user : st.socketUsers.entrySet()) {
            SocketIOClient client = socket.getClient(user.getKey());
            if (user.getValue() != except && members.contains(user.getValue()) && client != null)
                client.sendEvent(event, data);
        }
    }
}
