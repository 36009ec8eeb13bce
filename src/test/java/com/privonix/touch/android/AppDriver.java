package com.privonix.touch.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.privonix.touch.android.activityes.MainActivity;
import com.privonix.touch.android.fragments.MainFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user does: starts MainActivity, types, taps, and waits for the stand-in server's answers. */
public final class AppDriver {

    private AppDriver() {
    }

    /** Runs the main looper, where the app gets its server answers, until the condition holds; fails after 60 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static boolean onMainScreen(MainActivity activity) {
        return find(activity, MainFragment.class) != null;
    }

    public static <F extends Fragment> F find(MainActivity activity, Class<F> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    /** The first fragment of the type with its view made, searched through every child fragment manager, or null. */
    public static <F extends Fragment> F find(FragmentManager manager, Class<F> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (!fragment.isAdded())
                continue;
            if (type.isInstance(fragment) && fragment.getView() != null)
                return type.cast(fragment);
            F child = find(fragment.getChildFragmentManager(), type);
            if (child != null)
                return child;
        }
        return null;
    }

    /** The text of a view of a shown fragment, dialogs included. */
    public static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    public static void type(MainActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Types the user name and password on the login screen and presses the login button. */
    public static void logIn(MainActivity activity, String user, String password) {
        type(activity, R.id.edt_username, user);
        type(activity, R.id.edt_password, password);
        tap(activity, R.id.btn_login);
    }

    /** Logs in and waits for the main screen. */
    public static ActivityController<MainActivity> launchLoggedIn(String user, String password) {
        ActivityController<MainActivity> controller = launch();
        logIn(controller.get(), user, password);
        waitFor("the main screen", () -> onMainScreen(controller.get()));
        return controller;
    }

    /** Draws what the activity's window shows into a PNG file. */
    public static void writeScreen(MainActivity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
