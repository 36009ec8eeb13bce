/*
 * Exercises the app's password flows against the stub server: a reset requested from the login
 * screen, a change made from the account screen, a login that forces a change, and the local rule
 * checks on a new password. Each test launches MainActivity through the AppDriver helpers, drives
 * dialogs by typing into fields and tapping views, and waits for the next dialog or screen before
 * acting, because server answers arrive asynchronously. The stub field reads and edits the server
 * state held by the runner, both to seed users and to check what the server recorded. The private
 * helpers group the steps that open the reset and change-password dialogs and that send an
 * accepted new password.
 */
package com.privonix.touch.android;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.privonix.touch.android.activityes.MainActivity;
import com.privonix.touch.android.dialogs.ChangePasswordDialog;
import com.privonix.touch.android.dialogs.InfoDialog;
import com.privonix.touch.android.dialogs.ResetPasswordDialog;
import com.privonix.touch.android.dialogs.ResetPasswordStatusDialog;
import com.privonix.touch.android.fragments.AccountFragment;
import com.privonix.touch.android.fragments.LoginFragment;
import com.privonix.touch.android.fragments.MessagesFragment;
import com.privonix.touch.android.stubserver.StubState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import static com.privonix.touch.android.AppDriver.find;
import static com.privonix.touch.android.AppDriver.launch;
import static com.privonix.touch.android.AppDriver.launchLoggedIn;
import static com.privonix.touch.android.AppDriver.logIn;
import static com.privonix.touch.android.AppDriver.onMainScreen;
import static com.privonix.touch.android.AppDriver.shown;
import static com.privonix.touch.android.AppDriver.tap;
import static com.privonix.touch.android.AppDriver.text;
import static com.privonix.touch.android.AppDriver.type;
import static com.privonix.touch.android.AppDriver.user;
import static com.privonix.touch.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(StubServerRunner.class)
public class PasswordTest {

    /**
     * Server state of the runner's single server; tests edit it inside with(...) and read back
     * what the server kept, such as verification codes.
     */
    private final StubState stub = StubServerRunner.server().state();

    /** The phone is typed as a keyboard sends it, formatted: the field keeps its digits. */
    @Test
    public void forgotPasswordShowsThatTheResetWasMade() {
        MainActivity activity = launch().get();
        ResetPasswordStatusDialog status = requestReset(activity, "bob@example.test", "(215) 555-0122");
        assertEquals(activity.getString(R.string.reset_successful), text(status, R.id.txv_status));
        assertEquals(activity.getString(R.string.reset_password_ok), text(status, R.id.txv_failureDescription));
        // A "reset" verification code kept for record 2 shows that the request reached the server
        // and matched that record.
        assertNotNull(stub.verificationCode("reset", 2));
    }

    @Test
    public void forgotPasswordShowsWhyTheServerRefused() {
        MainActivity activity = launch().get();
        // Users are paired by index with reasons: the empty user gets the bad-values reason, the
        // unknown address the no-match reason, and the third user the blacklist reason.
        String[] users = { "", "nobody@example.test", "dan@example.test" };
        int[] reasons = { R.string.reset_password_badvalues, R.string.reset_password_nomatch, R.string.reset_password_blacklist };
        for (int k = 0; k < users.length; k++) {
            // The phone is empty in every round, so only the user value decides which refusal
            // comes back.
            ResetPasswordStatusDialog status = requestReset(activity, users[k], "");
            assertEquals(activity.getString(R.string.reset_failed), text(status, R.id.txv_status));
            assertEquals(activity.getString(reasons[k]), text(status, R.id.txv_failureDescription));
            // The status dialog is closed and its absence awaited before the next round, so the
            // next round's shown(...) waits for a new status dialog rather than this one.
            tap(status, R.id.txv_ok);
            waitFor("the status to close", () -> find(activity, ResetPasswordStatusDialog.class) == null);
        }
    }

    @Test
    public void aChangedPasswordIsTheOnlyOneThatLogsIn() {
        // Starts logged in with the old password; the messages list must be present before the
        // left button is tapped.
        MainActivity activity = launchLoggedIn("bob@example.test", "Bob#2024x").get();
        waitFor("the messages", () -> find(activity, MessagesFragment.class) != null);
        tap(activity, R.id.frm_buttonLeft);
        // Tapping the left button from the messages screen is expected to lead to the account
        // fragment that openChangePassword waits for.
        ChangePasswordDialog dialog = openChangePassword(activity);
        change(activity, dialog, "Bob#2025y");
        // Success is reported as a toast, read through Robolectric's ShadowToast.
        assertEquals(activity.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        activity.finish();

        // Stored login data is cleared so that the relaunched activity shows the login screen,
        // where logIn types the credentials.
        GlobalData.getInstance().removeLoginData();
        MainActivity again = launch().get();
        // The old password must now be refused: the login fragment shows an InfoDialog in its
        // child fragment manager.
        logIn(again, "bob@example.test", "Bob#2024x");
        LoginFragment login = find(again, LoginFragment.class);
        waitFor("the failure", () -> find(login.getChildFragmentManager(), InfoDialog.class) != null);
        // A second attempt in the same activity, with the new password, must reach the main
        // screen.
        logIn(again, "bob@example.test", "Bob#2025y");
        waitFor("the main screen", () -> onMainScreen(again));
    }

    /** Carol's password is first set to one that meets the rules, so that the server can refuse it as unchanged. */
    @Test
    public void aLogInThatMustResetChangesThePasswordFirst() {
        stub.with(data -> {
            user(data, 3).addProperty("password", "Carol#2024");
            return null;
        });
        MainActivity activity = launch().get();
        logIn(activity, "carol@example.test", "Carol#2024");
        // The login is expected to open the change dialog in place of the main screen, which the
        // next assertion checks.
        ChangePasswordDialog dialog = shown(activity, ChangePasswordDialog.class);
        assertFalse(onMainScreen(activity));
        // The error view is looked up before the attempt so the lambda below can poll its
        // visibility.
        View same = dialog.getView().findViewById(R.id.txv_errorPasswordMatch);
        // Typing the current password twice passes the local rules, so the change button enables,
        // but the server refuses it and the dialog shows txv_errorPasswordMatch.
        type(dialog, R.id.edt_password, "Carol#2024");
        type(dialog, R.id.edt_retypePassword, "Carol#2024");
        waitFor("the change button", dialog.getView().findViewById(R.id.txv_change)::isEnabled);
        tap(dialog, R.id.txv_change);
        waitFor("the unchanged password", () -> same.getVisibility() == View.VISIBLE);
        // A different password is accepted and closes the dialog; logging in with it then reaches
        // the main screen.
        change(activity, dialog, "Carol#2025");
        logIn(activity, "carol@example.test", "Carol#2025");
        waitFor("the main screen", () -> onMainScreen(activity));
    }

    /** The organisation asks for 8 characters, 2 letters, 1 number and 1 symbol. */
    @Test
    public void aPasswordThatBreaksARuleIsRefused() {
        MainActivity activity = launchLoggedIn("alice@example.test", "Alice#2024").get();
        tap(activity, R.id.tab_account);
        ChangePasswordDialog dialog = openChangePassword(activity);
        // Each pair is the password and its retype, matched by index with errors: "Ab#1" has 4
        // characters, "A#345678" has 1 letter, "Abc#defg" has no number, "Abc1defg" has no symbol,
        // and the last pair meets every rule but its retype differs in the final digit.
        String[][] tries = { { "Ab#1", "Ab#1" }, { "A#345678", "A#345678" }, { "Abc#defg", "Abc#defg" },
                { "Abc1defg", "Abc1defg" }, { "Abc#1234", "Abc#1235" } };
        String[] errors = { activity.getString(R.string.min_password_length_format, 8),
                activity.getString(R.string.min_password_letters_format, 2),
                activity.getString(R.string.min_password_numbers_format, 1),
                activity.getString(R.string.min_password_symbols_format, 1),
                activity.getString(R.string.password_doesnt_match) };
        // The error container is expected to show the current error in its first child and keep
        // its second child GONE, so one broken rule is shown at a time.
        ViewGroup shown = dialog.getView().findViewById(R.id.password_errors);
        for (int k = 0; k < tries.length; k++) {
            type(dialog, R.id.edt_password, tries[k][0]);
            type(dialog, R.id.edt_retypePassword, tries[k][1]);
            String error = errors[k];
            // The error is copied to a local because the lambda can capture only effectively final
            // values, and k changes.
            waitFor(error, () -> ((TextView) shown.getChildAt(0)).getText().toString().equals(error));
            assertEquals(View.GONE, shown.getChildAt(1).getVisibility());
            // For every broken rule the change button stays disabled.
            assertFalse(dialog.getView().findViewById(R.id.txv_change).isEnabled());
        }
    }

    /**
     * Opens forgot-password from the login screen, fills in user and phone, taps reset and returns
     * the status dialog once it shows.
     */
    private static ResetPasswordStatusDialog requestReset(MainActivity activity, String user, String phone) {
        tap(activity, R.id.txv_forgot_password);
        ResetPasswordDialog dialog = shown(activity, ResetPasswordDialog.class);
        type(dialog, R.id.edt_email, user);
        // The phone is committed through an InputConnection, as a keyboard sends text, rather than
        // set directly, so the field's own input handling processes it.
        dialog.getView().findViewById(R.id.edt_phone).onCreateInputConnection(new EditorInfo()).commitText(phone, 1);
        tap(dialog, R.id.txv_reset);
        return shown(activity, ResetPasswordStatusDialog.class);
    }

    private static ChangePasswordDialog openChangePassword(MainActivity activity) {
        // The account fragment must be present before the tap, since ll_changePassword belongs to
        // its view.
        waitFor("the account", () -> find(activity, AccountFragment.class) != null);
        tap(activity, R.id.ll_changePassword);
        return shown(activity, ChangePasswordDialog.class);
    }

    /** Types a good password twice, sends it when the check allows and waits for the dialog to close. */
    private static void change(MainActivity activity, ChangePasswordDialog dialog, String password) {
        type(dialog, R.id.edt_password, password);
        type(dialog, R.id.edt_retypePassword, password);
        View button = dialog.getView().findViewById(R.id.txv_change);
        waitFor("the change button", button::isEnabled);
        // The dialog is considered sent only once it closes; a refusal leaves it open, which the
        // next wait checks.
        button.performClick();
        waitFor("the dialog to close", () -> find(activity, ChangePasswordDialog.class) == null);
    }
}
