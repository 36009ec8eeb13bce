package com.privonix.touch.android;

import com.privonix.touch.android.activityes.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: launches the app against the stand-in server, logs in when the
 * touch.user and touch.password properties are given, and writes what the screen shows to
 * target/screen.png. Left out of the test run; run it with -Dtest=StartApp.
 */
@RunWith(StubServerRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppDriver.launch().get();
        String user = System.getProperty("touch.user");
        // Without touch.user the screenshot shows the login screen.
        if (user != null) {
            // A missing password is sent as an empty one.
            AppDriver.logIn(activity, user, System.getProperty("touch.password", ""));
            AppDriver.waitFor("the main screen", () -> AppDriver.onMainScreen(activity));
        }
        AppDriver.waitFor("the screen to settle", () -> true);
        AppDriver.writeScreen(activity, new File("target/screen.png"));
    }
}
