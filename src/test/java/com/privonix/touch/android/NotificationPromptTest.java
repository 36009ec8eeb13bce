/*
 * One test starts MainActivity four times, each time after changing the shadow
 * NotificationManager, and checks which InfoDialog prompt the app shows. startAndAccept launches
 * the activity, waits for the prompts, checks there is exactly one with the expected text, accepts
 * it, reads the settings intent it starts and closes the activity. The order matters: each step
 * turns on the setting the last prompt asked for, so the prompts go from notifications off, to
 * silent importance, to Do Not Disturb policy access, and then to none.
 */
package com.privonix.touch.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.privonix.touch.android.activityes.MainActivity;
import com.privonix.touch.android.dialogs.InfoDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.privonix.touch.android.AppDriver.later;
import static com.privonix.touch.android.AppDriver.launch;
import static com.privonix.touch.android.AppDriver.tap;
import static com.privonix.touch.android.AppDriver.text;
import static com.privonix.touch.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test: the app remembers shown dialogs for a while, which would carry from one test into the next. */
@RunWith(StubServerRunner.class)
public class NotificationPromptTest {

    /**
     * Shadow of the application's NotificationManager; each step changes its settings before the
     * next launch.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static List<InfoDialog> prompts(MainActivity activity) {
        List<InfoDialog> prompts = new ArrayList<>();
        // Collects every InfoDialog among the activity's fragments; the prompt shows as one.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof InfoDialog)
                prompts.add((InfoDialog) fragment);
        return prompts;
    }

    /** Starts the app, checks the one prompt it shows and accepts it; returns the settings screen it opens. */
    private Intent startAndAccept(int description) {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        waitFor("the prompt", () -> !prompts(activity).isEmpty());
        assertEquals(1, prompts(activity).size());
        InfoDialog prompt = prompts(activity).get(0);
        assertEquals(activity.getString(description), text(prompt, R.id.txv_description));
        tap(prompt, R.id.txv_ok);
        // peek leaves the intent queued, so polling does not consume it; getNextStartedActivity
        // then takes it.
        waitFor("the settings", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Settings screens are opened for this app's package.
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        close(controller);
        return settings;
    }

    private static void close(ActivityController<MainActivity> controller) {
        // Runs the full teardown so the next launch creates a new activity, and gives it a second
        // to finish.
        controller.pause().stop().destroy();
        later(Duration.ofSeconds(1));
    }

    @Test
    public void eachStartPromptsForTheFirstOfTheNotificationSettingsThatIsMissing() {
        notifications.setNotificationsEnabled(false);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, startAndAccept(R.string.notifications_off_description).getAction());

        notifications.setNotificationsEnabled(true);
        notifications.setImportance(NotificationManager.IMPORTANCE_LOW);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, startAndAccept(R.string.notifications_are_silent_description).getAction());

        notifications.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, startAndAccept(R.string.dnd_dialog_description).getAction());

        notifications.setNotificationPolicyAccessGranted(true);
        ActivityController<MainActivity> controller = launch();
        // With no wait for a prompt possible, the main looper is run until idle so that any prompt
        // would have been shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prompts(controller.get()).isEmpty());
        close(controller);
    }
}
