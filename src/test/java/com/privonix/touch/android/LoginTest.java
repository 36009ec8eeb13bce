/*
 * Robolectric tests of logging in and keeping the session, against the stub server. Each test
 * launches MainActivity through AppDriver and waits for the screen the login result leads to. It
 * then checks the stub's sessions or its call log. Most tests finish a first launch and start a
 * second one, so the saved login is what the second launch runs on.
 */
package com.privonix.touch.android;

import com.privonix.touch.android.activityes.MainActivity;
import com.privonix.touch.android.dialogs.InfoDialog;
import com.privonix.touch.android.fragments.LoginFragment;
import com.privonix.touch.android.fragments.MessagesFragment;
import com.privonix.touch.android.fragments.panic.PanicFragment;
import com.privonix.touch.android.stubserver.StubState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static com.privonix.touch.android.AppDriver.find;
import static com.privonix.touch.android.AppDriver.launch;
import static com.privonix.touch.android.AppDriver.launchLoggedIn;
import static com.privonix.touch.android.AppDriver.logIn;
import static com.privonix.touch.android.AppDriver.shown;
import static com.privonix.touch.android.AppDriver.text;
import static com.privonix.touch.android.AppDriver.user;
import static com.privonix.touch.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(StubServerRunner.class)
public class LoginTest {

    private final StubState stub = StubServerRunner.server().state();

    @Test
    public void logInShowsTheMessagesToAUserWhoIsNotAsap() {
        MainActivity activity = launchLoggedIn("bob@example.test", "Bob#2024x").get();
        waitFor("the messages", () -> find(activity, MessagesFragment.class) != null);
        // User 2 is the one just logged in; the stub holds a session for that id.
        assertTrue(stub.hasSession(2));
    }

    @Test
    public void logInShowsThePanicButtonsToAnAsapUser() {
        MainActivity activity = launchLoggedIn("alice@example.test", "Alice#2024").get();
        waitFor("the panic buttons", () -> find(activity, PanicFragment.class) != null);
    }

    @Test
    public void aWrongPasswordShowsTheFailureAndClearsThePassword() {
        MainActivity activity = launch().get();
        logIn(activity, "bob@example.test", "wrong");
        LoginFragment login = find(activity, LoginFragment.class);
        // The failure dialog is a child of the login fragment, so it is looked up in that
        // fragment's manager.
        InfoDialog dialog = shown(login.getChildFragmentManager(), InfoDialog.class);
        assertEquals(activity.getString(R.string.login_failed), text(dialog, R.id.txv_title));
        assertEquals(activity.getString(R.string.login_failed_mismatch), text(dialog, R.id.txv_description));
        assertEquals("", text(login, R.id.edt_password));
        assertFalse(stub.hasSession(2));
    }

    @Test
    public void theSavedSessionSurvivesARelaunch() {
        // Finishing the first activity keeps the stored login, so the second launch goes straight
        // to the messages.
        launchLoggedIn("bob@example.test", "Bob#2024x").get().finish();
        MainActivity again = launch().get();
        waitFor("the messages", () -> find(again, MessagesFragment.class) != null);
        assertEquals(null, find(again, LoginFragment.class));
    }

    @Test
    public void aCallAnswered401LogsInAgainAndRunsAgain() {
        launchLoggedIn("bob@example.test", "Bob#2024x").get().finish();
        // Ending the stub's sessions makes the next member call answer 401 while the app still
        // holds its saved login.
        stub.endSessions();
        launch();
        // The call log entries read as method, path and status. The wait ends once the member call
        // has succeeded.
        waitFor("the member check to run again", () -> stub.calls().contains("POST BulkLCUserInfo 200"));
        List<String> calls = stub.calls();
        int refused = calls.indexOf("POST BulkLCUserInfo 401");
        // A successful login must follow the 401 in the log, showing the app logged in again
        // between the refusal and the retry.
        assertTrue(refused >= 0 && calls.subList(refused, calls.size()).contains("POST login 200"));
        assertTrue(stub.hasSession(2));
    }

    @Test
    public void aDeletedUserIsLoggedOutOnTheNextStart() {
        launchLoggedIn("bob@example.test", "Bob#2024x").get().finish();
        stub.with(data -> {
            // User 2 is marked deleted between the two launches.
            user(data, 2).addProperty("deleted", true);
            return null;
        });
        // the logout recreates the activity: the controller hands out the new one
        ActivityController<MainActivity> again = launch();
        waitFor("the login screen", () -> find(again.get(), LoginFragment.class) != null && find(again.get(), MessagesFragment.class) == null);
        // The logout also clears the stored login data.
        assertEquals(null, GlobalData.getInstance().getLoginData());
    }
}
