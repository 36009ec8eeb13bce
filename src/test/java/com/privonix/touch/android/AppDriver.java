package com.privonix.touch.android;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;
import com.privonix.touch.android.activityes.MainActivity;
import com.privonix.touch.android.customViews.SlidingSwitch;
import com.privonix.touch.android.fragments.MainFragment;
import com.privonix.touch.android.stubserver.StubState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user does: starts MainActivity, types, taps, and waits for the stand-in server's answers. */
public final class AppDriver {

    private AppDriver() {
    }

    /** Runs the main looper, where the app gets its server answers, until the condition holds; fails after 60 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline uses the wall clock, since the main looper's clock moves only through
        // later.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Runs whatever the main looper has due now, such as posted server answers.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for " + what);
            try {
                // The pause lets work on other threads move on between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Moves the main looper's clock on by the time, running what falls due on the way: the clock moves only when told. */
    public static void later(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** A device where the app's notifications sound and it has Do Not Disturb access: the start prompts for neither. */
    public static void noStartPrompt() {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        notifications.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        notifications.setNotificationPolicyAccessGranted(true);
    }

    /** Drops the singletons' instances, as the end of the app's process does: the next test's process makes them anew. */
    public static void dropInstances(Class<?>... singletons) throws ReflectiveOperationException {
        for (Class<?> singleton : singletons) {
            // The class must declare a static field named "instance", or NoSuchFieldException is
            // thrown.
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            // The receiver is null because the field is static.
            instance.set(null, null);
        }
    }

    public static ActivityController<MainActivity> launch() {
        // setup takes the activity through create, start and resume until it is visible.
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
            // Fragments not added, such as those being removed, are skipped along with their
            // children.
            if (!fragment.isAdded())
                continue;
            // A view is required, so callers can read views at once.
            if (type.isInstance(fragment) && fragment.getView() != null)
                return type.cast(fragment);
            // The search goes depth-first, so a child found here wins over later siblings.
            F child = find(fragment.getChildFragmentManager(), type);
            if (child != null)
                return child;
        }
        return null;
    }

    /** Waits for a fragment of the type, as find gives it, and returns it. */
    public static <F extends Fragment> F shown(MainActivity activity, Class<F> type) {
        return shown(activity.getSupportFragmentManager(), type);
    }

    public static <F extends Fragment> F shown(FragmentManager manager, Class<F> type) {
        waitFor(type.getSimpleName(), () -> find(manager, type) != null);
        return find(manager, type);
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

    /** Types into a view of a shown fragment, dialogs included. */
    public static void type(Fragment fragment, int id, String text) {
        ((TextView) fragment.getView().findViewById(id)).setText(text);
    }

    public static void tap(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
    }

    /** Drags a switch's slider from its start to the far end, as a finger does, and lets go. */
    public static void slide(SlidingSwitch view) {
        // The touch positions depend on the width, which is 0 until layout.
        waitFor("the switch laid out", () -> view.getWidth() > 0);
        long time = SystemClock.uptimeMillis();
        // The touch starts 20 px inside the left padding, halfway down.
        float y = view.getHeight() / 2f, x = view.getPaddingLeft() + 20;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 10 ms apart, each a tenth of the width further; with a width of 200 they go
        // from x + 20 to x + 200.
        for (int step = 1; step <= 10; step++)
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, x + step * view.getWidth() / 10f, y, 0));
        // The touch is let go at 120 ms, after the last move at 100 ms, and at the far end.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, x + view.getWidth(), y, 0));
        // Runs the switch's reaction before returning.
        shadowOf(Looper.getMainLooper()).idle();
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
        // Waits on the activity that the controller holds, the one logged into.
        waitFor("the main screen", () -> onMainScreen(controller.get()));
        return controller;
    }

    /** The user with the record id in the stand-in server's data (inside StubState.with), or null. */
    public static JsonObject user(JsonObject data, int recordId) {
        // Matches on the "recordID" field of the "users" array.
        return StubState.find(data.getAsJsonArray("users"), "recordID", recordId);
    }

    /** Draws what the activity's window shows into a PNG file. */
    public static void writeScreen(MainActivity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The window must be laid out; a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
