/*
 * Checks that a fresh launch shows the login screen, with no login done first.
 */
package com.privonix.touch.android;

import android.view.View;

import com.privonix.touch.android.activityes.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(StubServerRunner.class)
public class StartTest {

    @Test
    public void appStartsToTheLoginScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // A visible login button marks the login screen; setup() has already taken the activity
        // through create, start and resume.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_login).getVisibility());
    }
}
