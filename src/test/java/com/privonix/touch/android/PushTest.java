/*
 * Tests how the app handles Firebase Cloud Messaging: registering new tokens with the server,
 * retrying a failed registration, and turning incoming pushes into list refreshes, notifications
 * and notification channels. setUp builds the FcmGeneralHandler service directly, and tests call
 * onNewToken and onMessageReceived on it themselves, taking the host's part. bobOnMessages logs
 * the user in first and waits for a list that carries this test's own message. Across methods the
 * tests share the stub server state, the list of launched activity controllers that
 * closeActivities ends, and the notification manager with its Robolectric shadow for reading
 * posted notifications and channels.
 */
package com.privonix.touch.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privonix.touch.android.activityes.MainActivity;
import com.privonix.touch.android.api.volo.MessagesTracker;
import com.privonix.touch.android.api.volo.apimodels.Message;
import com.privonix.touch.android.fcm.FcmGeneralHandler;
import com.privonix.touch.android.fcm.TokenRegistrationHandler.FailedRegistrationsHandler.ReregistrationService;
import com.privonix.touch.android.fragments.MessagesFragment;
import com.privonix.touch.android.fragments.liveChat.ChatFragment;
import com.privonix.touch.android.stubserver.StubState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.privonix.touch.android.AppDriver.find;
import static com.privonix.touch.android.AppDriver.later;
import static com.privonix.touch.android.AppDriver.launchLoggedIn;
import static com.privonix.touch.android.AppDriver.noStartPrompt;
import static com.privonix.touch.android.AppDriver.user;
import static com.privonix.touch.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(StubServerRunner.class)
public class PushTest {

    /**
     * The running test's method name serves as a message header unique to each test.
     */
    @Rule
    public final TestName test = new TestName();

    private final StubState stub = StubServerRunner.server().state();
    /**
     * Each controller a test launches is kept here so that closeActivities can end it after the
     * test.
     */
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();
    private NotificationManager manager;
    private ShadowNotificationManager notifications;
    private FcmGeneralHandler fcm;

    @Before
    public void setUp() {
        manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow lists every notification posted to the manager and tells which channels were
        // deleted.
        notifications = shadowOf(manager);
        noStartPrompt();
        // The FCM host's part: it creates the service and hands it tokens and messages.
        fcm = Robolectric.buildService(FcmGeneralHandler.class).create().get();
    }

    /** The app's helpers live as long as the JVM: the activities a test started end with it. */
    @After
    public void closeActivities() {
        // A controller already destroyed, as the chat test does with the first one, is skipped.
        for (ActivityController<MainActivity> controller : launched)
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
    }

    /**
     * Logs Bob in and waits for his messages, among them one named after the test: a list that
     * shows it is this test's answer, not the list that the app's tracker kept from the last test.
     */
    private MainActivity bobOnMessages() {
        // The message is added to the server before launch, so the first list the app loads can
        // contain it.
        addMessageForBob(1010, test.getMethodName());
        ActivityController<MainActivity> controller = launchLoggedIn("bob@example.test", "Bob#2024x");
        launched.add(controller);
        MainActivity activity = controller.get();
        // Both conditions are checked on each poll, because the fragment can exist before its list
        // shows this test's header.
        waitFor("the messages", () -> find(activity, MessagesFragment.class) != null
                && shows(find(activity, MessagesFragment.class).getView(), test.getMethodName()));
        return activity;
    }

    private void addMessageForBob(int id, String header) {
        stub.with(data -> {
            JsonObject message = new JsonObject();
            message.addProperty("msgID", id);
            message.addProperty("jobID", id);
            message.addProperty("evid", String.valueOf(id));
            message.addProperty("type", 6);
            message.addProperty("when", 1765400000);
            // Header, text and fullText carry the same string, so a search for it matches
            // whichever field the list shows.
            message.addProperty("header", header);
            message.addProperty("text", header);
            message.addProperty("fullText", header);
            message.addProperty("read", false);
            // Record 2 is the logged-in user's record, the same one bobsToken reads.
            user(data, 2).getAsJsonArray("messages").add(message);
            return null;
        });
    }

    private static boolean trackerHas(String header) {
        for (Message message : MessagesTracker.getInstance().getCurrentMessages())
            if (header.equals(message.header))
                return true;
        return false;
    }

    private void toBackground() {
        // Only the first launched activity is paused and stopped, not destroyed, so the app is in
        // the background while its activity still exists.
        launched.get(0).pause().stop();
    }

    private void push(String... keysAndValues) {
        // Arguments come as key, value pairs; an odd count would read past the end of the array at
        // keysAndValues[at + 1].
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int at = 0; at < keysAndValues.length; at += 2)
            message.addData(keysAndValues[at], keysAndValues[at + 1]);
        // The handler is called directly on the test thread, in the place of the messaging host.
        fcm.onMessageReceived(message.build());
    }

    private Notification theNotification() {
        // Exactly one notification must be posted before it is returned.
        waitFor("a notification", () -> notifications.size() == 1);
        return notifications.getAllNotifications().get(0);
    }

    private static Intent opens(Notification notification) {
        // The shadow's saved Intent of the content PendingIntent tells which screen or page a tap
        // on the notification opens.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * Searches the view tree depth first for a TextView whose text equals the given text exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int at = 0; at < ((ViewGroup) view).getChildCount(); at++)
                if (shows(((ViewGroup) view).getChildAt(at), text))
                    return true;
        return false;
    }

    private String bobsToken() {
        // Reads the token the server stored for record 2, or null if none has been stored.
        return stub.with(data -> user(data, 2).has("fcmToken") ? user(data, 2).get("fcmToken").getAsString() : null);
    }

    /** The token that the app keeps as registered for the session. */
    private static String registeredToken() {
        // The app keeps the registration as a model in GlobalData; its fcmToken field is read by
        // reflection, and a missing model gives null.
        Serializable registration = GlobalData.getInstance().getModel("RegisteredFcmToken");
        return registration == null ? null : ReflectionHelpers.getField(registration, "fcmToken");
    }

    private int calls(String call) {
        // stub.calls() records each call as method, endpoint and status, so "POST tokenRegister
        // 200" counts the successful registrations.
        return Collections.frequency(stub.calls(), call);
    }

    @Test
    public void aNewTokenReachesTheServerOnceForTheSession() {
        bobOnMessages();
        fcm.onNewToken("token-1");
        waitFor("the token to be registered", () -> "token-1".equals(registeredToken()));
        assertEquals("token-1", bobsToken());
        // Handing over the same token again must not register it again: the count below is 2, one
        // call for each distinct token.
        fcm.onNewToken("token-1");
        fcm.onNewToken("token-2");
        waitFor("the next token to be registered", () -> "token-2".equals(registeredToken()));
        assertEquals("token-2", bobsToken());
        assertEquals(2, calls("POST tokenRegister 200"));
    }

    @Test
    public void aFailedRegistrationIsRetriedEveryMinuteUntilItIsTaken() {
        bobOnMessages();
        // With the endpoint down, each registration call is recorded with status 503.
        stub.setDown("tokenRegister", true);
        fcm.onNewToken("token-1");
        // The app answers the refusal by asking for a service to be started; the test waits until
        // such a start is queued.
        waitFor("the refusal", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertEquals(1, calls("POST tokenRegister 503"));
        // The host's part: it starts the service the app asked for.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ReregistrationService.class.getName(), start.getComponent().getClassName());
        // The service is created from the app's own intent and started with flags 0 and start id
        // 1.
        ServiceController<ReregistrationService> service = Robolectric.buildService(ReregistrationService.class, start).create().startCommand(0, 1);
        // later moves the clock on by 60 seconds; that retry still fails, bringing the 503 count
        // to 2, and the service keeps running.
        later(Duration.ofSeconds(60));
        waitFor("the first retry", () -> calls("POST tokenRegister 503") == 2);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // With the endpoint back, the next minute's retry succeeds, the service stops itself and
        // the server holds the token.
        stub.setDown("tokenRegister", false);
        later(Duration.ofSeconds(60));
        waitFor("the retries to stop", () -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals("token-1", bobsToken());
        // The service is not in launched, so it is destroyed here.
        service.destroy();
    }

    @Test
    public void aMessagePushWhileTheMessagesShowRefreshesTheList() {
        MainActivity activity = bobOnMessages();
        // The message is on the server before the push, so the refresh the push causes can fetch
        // it.
        addMessageForBob(1011, "Evacuation");
        push("title", "Evacuation", "body", "Leave by the east stairs.");
        waitFor("the new message in the list", () -> shows(find(activity, MessagesFragment.class).getView(), "Evacuation"));
        // While the messages list is in the foreground, the push refreshes the list and posts no
        // notification.
        assertEquals(0, notifications.size());
    }

    @Test
    public void aMessagePushInTheBackgroundPostsANotificationThatOpensTheApp() {
        bobOnMessages();
        toBackground();
        push("title", "Evacuation", "body", "Leave by the east stairs.");
        Notification notification = theNotification();
        assertEquals("defaultNotifications", notification.getChannelId());
        assertEquals("Evacuation", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Leave by the east stairs.", notification.extras.getString(Notification.EXTRA_TEXT));
        // A tap on the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), opens(notification).getComponent().getClassName());
    }

    @Test
    public void aCriticalPushRingsTheAlarmOnItsOwnChannel() throws Exception {
        MainActivity activity = bobOnMessages();
        toBackground();
        push("title", "Fire", "body", "Leave the building.", "critical", "1");
        NotificationChannel channel = manager.getNotificationChannel(theNotification().getChannelId());
        assertEquals("criticalNotifications_1", channel.getId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        Uri alarm = channel.getSound();
        // The alarm sound is given as an asset URI made by AssetContentProvider.
        assertEquals(AssetContentProvider.createAssetUri("sounds/alarm.wav"), alarm);
        // Not closed: closing goes through a JDK field that the test JVM keeps closed.
        AssetFileDescriptor sound = activity.getContentResolver().openAssetFileDescriptor(alarm, "r");
        // The descriptor's length equals the file's size on disk, so the provider serves the whole
        // asset.
        assertEquals(Files.size(Paths.get("src/main/assets/sounds/alarm.wav")), sound.getLength());

        // The user turns the channel down; the app can't raise it again, so it makes the next one.
        channel.setImportance(NotificationManager.IMPORTANCE_LOW);
        push("title", "Fire", "body", "Leave the building now.", "critical", "1");
        // The next channel's number is one higher, criticalNotifications_1 giving
        // criticalNotifications_2, and the first channel is deleted.
        waitFor("the next channel", () -> "criticalNotifications_2".equals(notifications.getAllNotifications().get(0).getChannelId()));
        assertTrue(notifications.isChannelDeleted("criticalNotifications_1"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("criticalNotifications_2").getImportance());
    }

    @Test
    public void anAppUpdatePushOpensTheStorePageEvenInTheForeground() {
        MainActivity activity = bobOnMessages();
        // A push of type 200 posts a notification even though the messages list is in the
        // foreground.
        push("title", "Update", "body", "A new version is out.", "type", "200");
        Intent intent = opens(theNotification());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The notification opens a view intent on the store page for this app's package.
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), intent.getDataString());
    }

    @Test
    public void aChatPushInTheBackgroundNamesTheSenderAndOpensTheConversation() {
        bobOnMessages();
        toBackground();
        // The push holds no title; the notification title is the full name of sender record 1, and
        // the conversation id travels as an int extra.
        push("body", "Are you there?", "type", "100", "conversationId", "77", "senderId", "1");
        Notification notification = theNotification();
        assertEquals("Alice Adams", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent intent = opens(notification);
        // A default of 0 is used, so a missing extra would fail the check.
        assertEquals(77, intent.getIntExtra("liveChatConversationId", 0));

        // The host's part: with FLAG_ACTIVITY_CLEAR_TOP the old MainActivity ends and a new one starts.
        launched.get(0).destroy();
        // The conversation is added to the server before the new activity starts, with a
        // create_time of now in milliseconds so that its message is recent.
        stub.with(data -> {
            JsonObject conversation = JsonParser.parseString("{\"conversation_id\":77,\"user_ids\":[1,2],\"read\":{\"1\":1},"
                    + "\"messages\":[{\"id\":1,\"conversation_id\":77,\"sender_id\":1,\"message_text\":\"Are you there?\","
                    + "\"create_time\":" + System.currentTimeMillis() + "}]}").getAsJsonObject();
            data.getAsJsonArray("conversations").add(conversation);
            return null;
        });
        // The new activity is built with the notification's intent, as the host would start it,
        // and setup() brings it to the resumed state.
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, intent).setup();
        launched.add(opened);
        waitFor("the conversation", () -> find(opened.get(), ChatFragment.class) != null);
    }
}
