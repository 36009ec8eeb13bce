/*
 * Robolectric tests, run by StubServerRunner, drive MainActivity against a stub server and check
 * the message list, its filters, message details, questions, mark-all-read and web surveys. Each
 * test logs in through AppDriver, waits with waitFor until the list has its rows, then taps views
 * and checks both the screen and the stub's JSON, which stub.with reads or edits. The helpers
 * titles, list and row read the RecyclerView of MessagesFragment. The helpers message, readOnStub,
 * answerOnStub and addMessage reach entries of the messages array of user(data, 2) by msgID.
 * Message 1004 is Fire drill, 1003 is Staff survey and 1002 is Roll call.
 */
package com.privonix.touch.android;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.privonix.touch.android.activityes.MainActivity;
import com.privonix.touch.android.fragments.BrowserFragment;
import com.privonix.touch.android.fragments.CalendarFragment;
import com.privonix.touch.android.fragments.MessageDetailsFragment;
import com.privonix.touch.android.fragments.MessagesFragment;
import com.privonix.touch.android.fragments.QuestionFragment;
import com.privonix.touch.android.stubserver.StubState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.privonix.touch.android.AppDriver.find;
import static com.privonix.touch.android.AppDriver.later;
import static com.privonix.touch.android.AppDriver.launchLoggedIn;
import static com.privonix.touch.android.AppDriver.tap;
import static com.privonix.touch.android.AppDriver.text;
import static com.privonix.touch.android.AppDriver.type;
import static com.privonix.touch.android.AppDriver.user;
import static com.privonix.touch.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(StubServerRunner.class)
public class MessagesTest {

    /**
     * The stub server's state; stub.with runs a function on its JSON data and returns what that
     * function returns.
     */
    private final StubState stub = StubServerRunner.server().state();

    @Test
    public void theListShowsTheMessagesNewestFirstAndRefreshesOnSwipeAndOnResume() throws Exception {
        ActivityController<MainActivity> controller = launchLoggedIn("bob@example.test", "Bob#2024x");
        MainActivity activity = controller.get();
        // titles stays empty until MessagesFragment is shown and done loading, so this waits for
        // the first three rows.
        waitFor("the messages", () -> titles(activity).size() == 3);
        // Newest first here is descending msgID: 1004 Fire drill, 1003 Staff survey, 1002 Roll
        // call.
        assertEquals(Arrays.asList("Fire drill", "Staff survey", "Roll call"), titles(activity));

        // 1005 is the highest id, so after the refresh this copy must come first.
        addMessage(1005, "Shift change");
        SwipeRefreshLayout swipe = find(activity, MessagesFragment.class).getView().findViewById(R.id.swipeRefrsh);
        swipeDown(swipe);
        // Both conditions are needed: the row must have arrived and the refresh spinner must be
        // done before the next step.
        waitFor("the message added", () -> titles(activity).size() == 4 && !swipe.isRefreshing());
        assertEquals("Shift change", titles(activity).get(0));

        addMessage(1006, "Lift out of order");
        // Pausing and resuming alone has to load 1006; no swipe is made.
        controller.pause().resume();
        waitFor("the message added while paused", () -> titles(activity).get(0).equals("Lift out of order"));
        // getChildCount counts only laid-out rows, so the adapter's count checks that all five
        // messages are in the list.
        assertEquals(5, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void anAsapUserReadsTheMessagesInTheMessagesTab() {
        MainActivity activity = launchLoggedIn("alice@example.test", "Alice#2024").get();
        // This user lands elsewhere, so the messages tab is tapped first.
        tap(activity, R.id.tab_messages);
        waitFor("the messages", () -> titles(activity).size() == 1);
        assertEquals("Welcome", titles(activity).get(0));
    }

    @Test
    public void theFilterShowsTheUnreadMessagesOrThoseThatNeedAResponse() {
        // Marks Staff survey read before launch: of the three messages two stay unread, which the
        // counts at 90 check.
        stub.with(data -> {
            message(data, 1003).addProperty("read", true);
            return null;
        });
        MainActivity activity = launchLoggedIn("bob@example.test", "Bob#2024x").get();
        waitFor("the messages", () -> titles(activity).size() == 3);
        MessagesFragment messages = find(activity, MessagesFragment.class);
        View filters = messages.getView().findViewById(R.id.filters_view);
        // Tapping the top bar opens the filter panel. Choosing a filter hides it again (checked at
        // 96), so it is tapped before every choice.
        tap(messages, R.id.frm_topBar);
        assertEquals(View.VISIBLE, filters.getVisibility());
        assertEquals("2", text(messages, R.id.txv_unreadMessagesCount));
        // Only Roll call needs a response, so the unread filter at 94 keeps Fire drill and Roll
        // call, and the response filter at 100 keeps Roll call alone.
        assertEquals("1", text(messages, R.id.txv_responseRequiredCount));
        try {
            filters.findViewById(R.id.frm_unreadMessages).performClick();
            waitFor("the unread messages", () -> titles(activity).equals(Arrays.asList("Fire drill", "Roll call")));
            assertEquals(activity.getString(R.string.unread_messages), text(messages, R.id.txv_title));
            assertEquals(View.GONE, filters.getVisibility());

            tap(messages, R.id.frm_topBar);
            filters.findViewById(R.id.frm_responseRequired).performClick();
            waitFor("the messages needing a response", () -> titles(activity).equals(Arrays.asList("Roll call")));
        } finally {
            // the chosen filter outlives the screen, for the other tests too
            tap(messages, R.id.frm_topBar);
            filters.findViewById(R.id.frm_allMessages).performClick();
        }
        // With all messages chosen again, the three rows come back.
        waitFor("all messages", () -> titles(activity).size() == 3);
    }

    @Test
    public void openingAMessageShowsItsTextAndMarksItRead() {
        MainActivity activity = launchLoggedIn("bob@example.test", "Bob#2024x").get();
        waitFor("the messages", () -> titles(activity).size() == 3);
        // The count badge starts at 3 because all three messages are unread.
        assertEquals("3", text(find(activity, MessagesFragment.class), R.id.txv_count));

        row(activity, "Fire drill").performClick();
        // Opening the row has to mark message 1004 read on the server.
        waitFor("the message read on the server", () -> readOnStub(1004));
        MessageDetailsFragment details = find(activity, MessageDetailsFragment.class);
        assertEquals("Fire drill", text(details, R.id.txv_title));
        WebView page = details.getView().findViewById(R.id.webView);
        // The shadow WebView's last loadDataWithBaseURL holds the message body as HTML, which must
        // match the stub's text exactly.
        assertEquals("<p>Fire drill on <b>Friday</b> at 10:00.</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);

        tap(activity, R.id.frm_buttonLeft);
        waitFor("the list again", () -> titles(activity).size() == 3);
        // Reading Fire drill lowers the badge from 3 to 2, and its row then has no background
        // drawable.
        assertEquals("2", text(find(activity, MessagesFragment.class), R.id.txv_count));
        assertNull(row(activity, "Fire drill").getBackground());
    }

    @Test
    public void answeringAQuestionRecordsTheResponseAndTheDetailsBringItBack() {
        MainActivity activity = launchLoggedIn("bob@example.test", "Bob#2024x").get();
        waitFor("the messages", () -> titles(activity).size() == 3);
        row(activity, "Roll call").performClick();
        // Roll call opens on its first question, shown by a QuestionFragment inside the details.
        waitFor("the first question", () -> question(activity, "Are you safe?"));
        assertEquals("Please answer the roll call.", text(find(activity, MessageDetailsFragment.class), R.id.txv_message));
        assertEquals("You are marked inactive until you answer.", text(find(activity, MessageDetailsFragment.class), R.id.txv_inactText));

        ViewGroup answers = find(activity, QuestionFragment.class).getView().findViewById(R.id.ll_possible_answers);
        // Clicks each answer view whose text is "No"; the answers are TextView children of
        // ll_possible_answers.
        for (int k = 0; k < answers.getChildCount(); k++)
            if (((TextView) answers.getChildAt(k)).getText().toString().equals("No"))
                answers.getChildAt(k).performClick();
        waitFor("the follow-up question", () -> question(activity, "Where are you?"));
        // The first question of 1002 now carries answerText "No" on the server.
        assertEquals("No", answerOnStub(0));

        // opened again, the details from the server carry the answer and lead to the next question
        tap(activity, R.id.frm_buttonLeft);
        waitFor("the list again", () -> titles(activity).size() == 3);
        // On reopening, the details come from the server again, so the recorded answer has to lead
        // straight to the follow-up question.
        row(activity, "Roll call").performClick();
        waitFor("the follow-up question", () -> question(activity, "Where are you?"));
        type(find(activity, QuestionFragment.class), R.id.edt_answer, "Ward 3");
        tap(find(activity, QuestionFragment.class), R.id.txv_submit);
        // txv_complete becomes visible once no questions remain.
        waitFor("the end of the questions", () -> find(activity, MessageDetailsFragment.class).getView()
                .findViewById(R.id.txv_complete).getVisibility() == View.VISIBLE);
        assertEquals("Ward 3", answerOnStub(1));
    }

    @Test
    public void markAllReadClearsTheUnreadState() {
        MainActivity activity = launchLoggedIn("bob@example.test", "Bob#2024x").get();
        waitFor("the messages", () -> titles(activity).size() == 3);
        MessagesFragment messages = find(activity, MessagesFragment.class);
        tap(messages, R.id.txv_markAsRead);
        // When nothing is unread, the unread count view is hidden.
        waitFor("the unread count gone", () -> messages.getView().findViewById(R.id.txv_unreadMessagesCount).getVisibility() == View.GONE);
        // the badge keeps counting the message that needs a response
        assertEquals("1", text(messages, R.id.txv_count));
        // All three messages must be read on the server.
        for (int id : new int[] { 1002, 1003, 1004 })
            assertTrue(readOnStub(id));
        // No row, read or not, may keep a background.
        for (String title : titles(activity))
            assertNull(row(activity, title).getBackground());
    }

    @Test
    public void aWebSurveyOpensInTheBrowserFromTheListAndFromTheCalendar() {
        stub.with(data -> {
            // Dates Staff survey now, in epoch seconds, so it shows among today's messages in the
            // calendar.
            message(data, 1003).addProperty("when", System.currentTimeMillis() / 1000);
            return null;
        });
        MainActivity activity = launchLoggedIn("bob@example.test", "Bob#2024x").get();
        waitFor("the messages", () -> titles(activity).size() == 3);
        row(activity, "Staff survey").performClick();
        waitFor("the survey read on the server", () -> readOnStub(1003));
        BrowserFragment browser = find(activity, BrowserFragment.class);
        WebView page = browser.getView().findViewById(R.id.webView);
        // A web survey opens in BrowserFragment, whose WebView loads the survey URL.
        assertEquals("https://survey.example/s/42", shadowOf(page).getLastLoadedUrl());

        tap(activity, R.id.frm_buttonLeft);
        waitFor("the list again", () -> titles(activity).size() == 3);
        // frm_buttonRight opens the calendar. The wait needs the fragment and exactly one row for
        // today.
        tap(activity, R.id.frm_buttonRight);
        waitFor("today's messages", () -> find(activity, CalendarFragment.class) != null
                && ((RecyclerView) find(activity, CalendarFragment.class).getView().findViewById(R.id.rv_messages)).getChildCount() == 1);
        RecyclerView today = find(activity, CalendarFragment.class).getView().findViewById(R.id.rv_messages);
        assertEquals("Staff survey", ((TextView) today.getChildAt(0).findViewById(R.id.txv_title)).getText().toString());
        today.getChildAt(0).performClick();
        // The survey counts as open from the calendar once BrowserFragment exists and its waiting
        // dialog has closed.
        waitFor("the survey from the calendar", () -> find(activity, BrowserFragment.class) != null
                && !find(activity, BrowserFragment.class).waitingDialog.isShowing());
    }

    /** The titles of the rows shown, once the list screen has its answers (none before). */
    private static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        MessagesFragment messages = find(activity, MessagesFragment.class);
        // Returning an empty list while loading keeps waits on a size from passing on stale rows.
        if (messages == null || messages.waitingDialog.isShowing())
            return titles;
        RecyclerView list = list(activity);
        // Reads the laid-out children in order, so an index here is also a child index of the
        // list.
        for (int k = 0; k < list.getChildCount(); k++)
            titles.add(((TextView) list.getChildAt(k).findViewById(R.id.txv_title)).getText().toString());
        return titles;
    }

    private static RecyclerView list(MainActivity activity) {
        return find(activity, MessagesFragment.class).getView().findViewById(R.id.rv_messages);
    }

    /** The shown row of the message with the title. */
    private static View row(MainActivity activity, String title) {
        // The index found in titles is the child index. For an absent title indexOf gives -1, and
        // ViewGroup.getChildAt returns null for an index out of range.
        return list(activity).getChildAt(titles(activity).indexOf(title));
    }

    private static boolean question(MainActivity activity, String text) {
        QuestionFragment question = find(activity, QuestionFragment.class);
        // False while no QuestionFragment is shown, so it can be polled by waitFor.
        return question != null && text.equals(text(question, R.id.txv_question));
    }

    private static JsonObject message(JsonObject data, int id) {
        // Looks up, through StubState.find, the entry of user(data, 2)'s messages array whose
        // msgID equals id.
        return StubState.find(user(data, 2).getAsJsonArray("messages"), "msgID", id);
    }

    private boolean readOnStub(int id) {
        return stub.with(data -> message(data, id).get("read").getAsBoolean());
    }

    /** The answer the server keeps for a question of the roll call, or null. */
    private String answerOnStub(int question) {
        return stub.with(data -> {
            // question indexes the questions array of Roll call (1002); a question not yet
            // answered has no answerText, giving null.
            JsonObject asked = message(data, 1002).getAsJsonArray("questions").get(question).getAsJsonObject();
            return asked.has("answerText") ? asked.get("answerText").getAsString() : null;
        });
    }

    /** A copy of the fire drill message under another id and title, as a new message. */
    private void addMessage(int id, String header) {
        stub.with(data -> {
            // deepCopy keeps the edits below from changing message 1004 itself.
            JsonObject message = message(data, 1004).deepCopy();
            message.addProperty("msgID", id);
            message.addProperty("header", header);
            // The copy is appended to the end of the array; the list's order is left to the app,
            // as the first-row assertion at 62 checks.
            user(data, 2).getAsJsonArray("messages").add(message);
            return null;
        });
    }

    /**
     * Pulls the list down as a finger does. The layout calls its refresh listener when its spinner's
     * view animation ends, which Robolectric doesn't report to the view: that end is reported here.
     */
    private static void swipeDown(SwipeRefreshLayout layout) throws Exception {
        long time = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // Presses at y 10 in the horizontal middle, then moves down in 20-pixel steps with time
        // advancing 1 ms per pixel. With a height of 100, moves go to 20, 40, 60, 80 and 100, and
        // the release comes at 100.
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= layout.getHeight(); y += 20)
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + layout.getHeight(), MotionEvent.ACTION_UP, x, layout.getHeight(), 0));
        // Releasing past the trigger distance must have started the refresh.
        assertTrue(layout.isRefreshing());
        // Lets the spinner's animation run for a second before its end is reported.
        later(Duration.ofSeconds(1));
        // View.onAnimationEnd is not public, so it is reached through reflection.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // Reports the end to every child except the list itself, that is, to the spinner's view.
        for (int k = 0; k < layout.getChildCount(); k++)
            if (!(layout.getChildAt(k) instanceof RecyclerView))
                animationEnd.invoke(layout.getChildAt(k));
    }
}
