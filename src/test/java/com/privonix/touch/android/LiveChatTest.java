/*
 * Robolectric tests of live chat between the app, logged in as user BOB, and user ALICE, who is
 * played by the test. Tests check both ends: the app's screens are read through helpers over the
 * message list, and the stub's stored conversations are read as deep copies. ALICE's socket
 * records each event it gets in aliceEvents, and event returns a payload once one has arrived,
 * which the waits poll. closeAll closes ALICE's socket, lets the bars time out, then destroys the
 * activity after each test.
 */
package com.privonix.touch.android;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privonix.touch.android.activityes.MainActivity;
import com.privonix.touch.android.api.volo_chat.ChatMessageSender;
import com.privonix.touch.android.fragments.liveChat.ChatFragment;
import com.privonix.touch.android.fragments.liveChat.ChatListFragment;
import com.privonix.touch.android.fragments.liveChat.ChatMemberSelectionFragment;
import com.privonix.touch.android.snackBars.LiveChatSnackBar;
import com.privonix.touch.android.stubserver.StubState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.privonix.touch.android.AppDriver.find;
import static com.privonix.touch.android.AppDriver.later;
import static com.privonix.touch.android.AppDriver.launchLoggedIn;
import static com.privonix.touch.android.AppDriver.noStartPrompt;
import static com.privonix.touch.android.AppDriver.shown;
import static com.privonix.touch.android.AppDriver.tap;
import static com.privonix.touch.android.AppDriver.user;
import static com.privonix.touch.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Bob chats in the app; Alice's side is a socket the test opens and the stub's chat calls. */
@RunWith(StubServerRunner.class)
public class LiveChatTest {

    /**
     * User ids of the stub's sample users. The socket URL and the stub's user records are keyed by
     * them.
     */
    private static final int ALICE = 1, BOB = 2;

    private final StubState stub = StubServerRunner.server().state();
    /**
     * Written from the socket's event thread while the test thread reads it, hence a copy-on-write
     * list. Each entry holds the event name and its first argument as text, in arrival order.
     */
    private final List<String[]> aliceEvents = new CopyOnWriteArrayList<>();
    /**
     * Set by logInBob. It stays null, and closeAll skips it, if a test fails before logging in.
     */
    private ActivityController<MainActivity> controller;
    private Socket alice;

    @Before
    public void setUp() {
        noStartPrompt();
    }

    @After
    public void closeAll() {
        // Both the socket and the controller are null-checked, since a test may end before
        // creating them.
        if (alice != null)
            alice.close();
        letBarsTimeOut();
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** Lets the bars on screen (the welcome bar after log-in among them) time out, as they do after 3 s. */
    private static void letBarsTimeOut() {
        later(Duration.ofSeconds(3));
    }

    @Test
    public void bobStartsAConversationAndItsMessagesReachAlicesSocket() throws Exception {
        // The app logs in before ALICE's socket connects, and events are recorded only from then
        // on. So the conversation event checked below can only come from this test's new chat.
        MainActivity activity = logInBob();
        connectAlice();
        tap(activity, R.id.tab_liveChat);
        tap(shown(activity, ChatListFragment.class), R.id.ll_newChat);
        // The selection fragment is looked up again inside the wait, since it may not exist yet
        // when the wait starts. Exactly one user row is expected.
        waitFor("the chat users", () -> find(activity, ChatMemberSelectionFragment.class) != null
                && list(find(activity, ChatMemberSelectionFragment.class), R.id.rv_members).getChildCount() == 1);
        View selection = find(activity, ChatMemberSelectionFragment.class).getView();
        RecyclerView users = (RecyclerView) selection.findViewById(R.id.rv_members);
        assertEquals("Alice Adams", ((TextView) users.getChildAt(0).findViewById(R.id.txv_name)).getText().toString());
        // Choosing the user and sending from the selection screen creates the conversation along
        // with its first message.
        users.getChildAt(0).performClick();
        ((TextView) selection.findViewById(R.id.edt_message)).setText("Hello Alice");
        selection.findViewById(R.id.imv_sendMessage).performClick();

        // The app then switches to the conversation, showing the first message as its only row.
        waitFor("the new conversation", () -> find(activity, ChatFragment.class) != null && messageRows(activity) == 1);
        waitFor("Alice hears of it", () -> event("conversation") != null);
        // The conversation event carries the id. user_ids lists the creator first, as [2,1] shows.
        int id = new JSONObject(event("conversation")).optInt("conversation_id");
        assertEquals("[2,1]", conversation(id).get("user_ids").toString());

        // A second message reaches ALICE's socket with the sender and conversation ids, and the
        // stub then holds both messages.
        send(activity, "Are you there?");
        waitFor("Alice gets the message", () -> event("chat") != null);
        JsonObject chat = JsonParser.parseString(event("chat")).getAsJsonObject();
        assertEquals("Are you there?", chat.get("message_text").getAsString());
        assertEquals(BOB, chat.get("sender_id").getAsInt());
        assertEquals(id, chat.get("conversation_id").getAsInt());
        assertEquals(2, messages(id).size());
    }

    @Test
    public void aConversationAliceStartsShowsTheDotAndItsBarOpensItAndMarksItRead() throws Exception {
        MainActivity activity = logInBob();
        View dot = activity.findViewById(R.id.chatUnreadIndicator);
        // The dot is checked only once BOB's socket is connected, so the conversation posted next
        // is pushed to a live socket.
        waitFor("Bob's socket", () -> stub.connectedUsers().contains(BOB));
        assertEquals(View.INVISIBLE, dot.getVisibility());

        // Created over HTTP as user 1, as another member's device would create it. The answer
        // gives the conversation id and the id of its first message.
        String created = post("conversations", "{\"senderId\":1,\"message\":\"Are you safe?\",\"recipientIds\":[2]}");
        JsonObject conversation = JsonParser.parseString(created).getAsJsonObject();
        int id = conversation.get("conversation_id").getAsInt(), first = conversation.getAsJsonObject("last_message").get("id").getAsInt();
        waitFor("the unread dot", () -> dot.getVisibility() == View.VISIBLE);
        // The clock is moved past the bars' timeout before looking, so an older bar is no longer
        // the latest dialog when the chat bar shows.
        letBarsTimeOut();
        waitFor("the chat bar", () -> ShadowDialog.getLatestDialog() instanceof LiveChatSnackBar
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog bar = ShadowDialog.getLatestDialog();
        assertEquals("Are you safe?", ((TextView) bar.findViewById(R.id.txv_message)).getText().toString());
        ((ViewGroup) bar.findViewById(android.R.id.content)).getChildAt(0).performClick();

        waitFor("the conversation", () -> find(activity, ChatFragment.class) != null && messageRows(activity) == 1);
        // Opening the conversation marks it read for BOB up to the first message, stored by the
        // stub under read["2"].
        waitFor("the read mark", () -> readMark(id, BOB) == first);
        waitFor("the dot to go", () -> dot.getVisibility() == View.INVISIBLE);

        // The messages call answers with the new message's id as plain text.
        int sent = Integer.parseInt(post("messages", "{\"conversation_id\":" + id + ",\"sender_id\":1,\"message_text\":\"Answer please\"}"));
        waitFor("the new message", () -> messageRows(activity) == 2);
        // With the conversation open, each arriving message is marked read at once, so the dot
        // stays hidden.
        waitFor("its read mark", () -> readMark(id, BOB) == sent);
        assertEquals(View.INVISIBLE, dot.getVisibility());

        post("messages", "{\"conversation_id\":" + id + ",\"sender_id\":1,\"message_text\":\"One\"}");
        post("messages", "{\"conversation_id\":" + id + ",\"sender_id\":1,\"message_text\":\"Two\"}");
        // both reach Bob's socket before the main thread runs again
        Thread.sleep(500);
        waitFor("the two messages", () -> messageRows(activity) == 4);
        // Rows follow arrival order: the two quick posts come after the earlier two messages.
        assertEquals(List.of("Are you safe?", "Answer please", "One", "Two"), messageTexts(activity));
    }

    @Test
    public void typingIsShownAndRelayedBothWays() throws Exception {
        // The conversation exists before login so the list shows it. ALICE connects before it is
        // opened so her socket gets BOB's typing events.
        int id = conversationWithAlice();
        MainActivity activity = logInBob();
        connectAlice();
        openConversation(activity);
        RecyclerView members = list(find(activity, ChatFragment.class), R.id.rv_members);
        waitFor("the members", () -> members.getChildCount() == 1);

        // Typing events carry the conversation id. The app shows the dots row while ALICE types
        // and removes it on stop typing.
        alice.emit("typing", new JSONObject().put("conversation_id", id));
        waitFor("the typing row", () -> typingRow(activity) != null);
        alice.emit("stop typing", new JSONObject().put("conversation_id", id));
        waitFor("the typing row to go", () -> typingRow(activity) == null);

        TextView edit = (TextView) find(activity, ChatFragment.class).getView().findViewById(R.id.edt_message);
        // Non-empty text emits typing with BOB's user id; clearing it below emits stop typing.
        edit.setText("On my");
        waitFor("Alice sees Bob typing", () -> event("typing") != null);
        assertEquals(BOB, new JSONObject(event("typing")).getInt("user_id"));
        assertEquals(id, new JSONObject(event("typing")).getInt("conversation_id"));
        edit.setText("");
        waitFor("Alice sees Bob stop", () -> event("stop typing") != null);
    }

    @Test
    public void aRefusedSendIsShownAsFailedAndARetrySendsIt() {
        int id = conversationWithAlice();
        MainActivity activity = logInBob();
        openConversation(activity);
        // Chat is turned off for BOB only after the conversation is open, so loading it succeeds
        // and only the send is refused.
        setChat(BOB, false);

        send(activity, "Lost?");
        // The failed message still shows as a second row with its error mark, while the stub keeps
        // only the opening message.
        waitFor("the failure mark", () -> messageRows(activity) == 2 && errorMark(activity).getVisibility() == View.VISIBLE);
        assertEquals(1, messages(id).size());
        // The unsent text is kept in ChatMessageSender's list of unsuccessful sends.
        assertEquals("Lost?", ChatMessageSender.getInstance().getUnsuccessfulSends().get(0).message_text);

        setChat(BOB, true);
        // With chat back on, tapping the mark resends. The stub stores the text as the second
        // message, and the list of failed sends empties.
        errorMark(activity).performClick();
        waitFor("the resent message", () -> messages(id).size() == 2);
        waitFor("the failure mark to go", () -> errorMark(activity).getVisibility() == View.GONE);
        assertEquals("Lost?", messages(id).get(1).getAsJsonObject().get("message_text").getAsString());
        assertTrue(ChatMessageSender.getInstance().getUnsuccessfulSends().isEmpty());
    }

    private MainActivity logInBob() {
        // The controller is kept so closeAll can destroy this activity.
        controller = launchLoggedIn("bob@example.test", "Bob#2024x");
        return controller.get();
    }

    /** Alice's socket, as the app opens it, recording the events she gets. */
    private void connectAlice() {
        IO.Options options = new IO.Options();
        // forceNew stops socket.io from reusing a cached manager for the same server, so this
        // connection stays separate from the app's.
        options.forceNew = true;
        options.transports = new String[] { "websocket" };
        try {
            // The user id goes at the end of the socket URL, 1 for ALICE.
            alice = IO.socket(StubServerRunner.server().socketUrl() + ALICE, options);
        } catch (java.net.URISyntaxException e) {
            // A malformed URL fails the test with the cause attached.
            throw new AssertionError(e);
        }
        // Listeners are registered before connect, so no early event is missed. args[0] is stored
        // through its toString.
        for (String name : new String[] { "chat", "conversation", "typing", "stop typing" })
            alice.on(name, args -> aliceEvents.add(new String[] { name, args[0].toString() }));
        alice.connect();
        // Waits on the server side, so the connection counts only once the stub lists the user.
        waitFor("Alice's socket", () -> stub.connectedUsers().contains(ALICE));
    }

    private String event(String name) {
        // The first match wins, so a repeated event gives its earliest payload.
        for (String[] event : aliceEvents)
            if (event[0].equals(name))
                return event[1];
        return null;
    }

    /** Bob starts a conversation with Alice through the stub's chat call; its id. */
    private int conversationWithAlice() {
        // Created as user 2 over HTTP before login, so the app finds it when it loads the list.
        String created = post("conversations", "{\"senderId\":2,\"message\":\"Hi Alice\",\"recipientIds\":[1]}");
        return JsonParser.parseString(created).getAsJsonObject().get("conversation_id").getAsInt();
    }

    private void openConversation(MainActivity activity) {
        tap(activity, R.id.tab_liveChat);
        // The list fragment is looked up inside the wait, since it may not be attached yet. One
        // conversation row is expected.
        waitFor("the conversation in the list", () -> find(activity, ChatListFragment.class) != null
                && list(find(activity, ChatListFragment.class), R.id.rv_conversations).getChildCount() == 1);
        list(find(activity, ChatListFragment.class), R.id.rv_conversations).getChildAt(0).performClick();
        waitFor("the conversation", () -> find(activity, ChatFragment.class) != null && messageRows(activity) == 1);
    }

    private void send(MainActivity activity, String text) {
        View chat = find(activity, ChatFragment.class).getView();
        ((TextView) chat.findViewById(R.id.edt_message)).setText(text);
        // Sets the text and clicks send only; callers wait for the outcome themselves.
        chat.findViewById(R.id.imv_sendMessage).performClick();
    }

    private static RecyclerView list(androidx.fragment.app.Fragment fragment, int id) {
        return (RecyclerView) fragment.getView().findViewById(id);
    }

    /** Message rows shown in the open conversation. */
    private static int messageRows(MainActivity activity) {
        // Rows without a txv_message view are skipped, so other row kinds don't change the count.
        RecyclerView rows = list(find(activity, ChatFragment.class), R.id.rv_messages);
        int count = 0;
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).findViewById(R.id.txv_message) != null)
                count++;
        return count;
    }

    private static List<String> messageTexts(MainActivity activity) {
        // Uses the same filter as messageRows and gives the texts in on-screen order.
        RecyclerView rows = list(find(activity, ChatFragment.class), R.id.rv_messages);
        List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).findViewById(R.id.txv_message) != null)
                texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.txv_message)).getText().toString());
        return texts;
    }

    private static View typingRow(MainActivity activity) {
        // findViewById searches every row of the list, so the result is null only when no row
        // holds the dots container.
        return list(find(activity, ChatFragment.class), R.id.rv_messages).findViewById(R.id.frm_dotContainer);
    }

    /** The failure mark of the last message row. */
    private static View errorMark(MainActivity activity) {
        // Walks all rows and keeps the last one holding a message. With no message row, last stays
        // null and the return line throws.
        RecyclerView rows = list(find(activity, ChatFragment.class), R.id.rv_messages);
        View last = null;
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).findViewById(R.id.txv_message) != null)
                last = rows.getChildAt(i);
        return last.findViewById(R.id.imv_error);
    }

    private JsonObject conversation(int id) {
        // Finds the conversation by conversation_id and copies it inside with, so it can be read
        // while the stub changes.
        return stub.with(data -> StubState.find(data.getAsJsonArray("conversations"), "conversation_id", id).deepCopy());
    }

    private JsonArray messages(int id) {
        return conversation(id).getAsJsonArray("messages");
    }

    private int readMark(int id, int userId) {
        // read maps user ids, as strings, to the last message id read. A missing entry counts as
        // 0.
        JsonElement mark = conversation(id).getAsJsonObject("read").get(String.valueOf(userId));
        return mark == null ? 0 : mark.getAsInt();
    }

    private void setChat(int userId, boolean chat) {
        stub.with(data -> {
            // Sets the chat flag on the stub's record for that user, which the app's next chat
            // call meets.
            user(data, userId).addProperty("chat", chat);
            return null;
        });
    }

    /** A chat call as another member makes it; the answer's body. */
    private static String post(String path, String json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(StubServerRunner.server().apiUrl() + path).openConnection();
            // Posts the JSON as UTF-8 to the stub's API under the given path.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // The code is checked before reading, so a refused call fails here rather than with an
            // IOException from getInputStream.
            assertEquals(200, connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            // Any I/O failure fails the test with its cause.
            throw new AssertionError(e);
        }
    }
}
