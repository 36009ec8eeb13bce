/*
 * Robolectric tests drive the logged-in user's panic screen through TrackingHost, which grants
 * location, feeds location updates to tracking and ends the process after each test. An update at
 * LAT/LON reaches the stub server, and its panic options appear as SlidingSwitch buttons on pages
 * of rv_panicButtonPages. The buttons are read from the first fully visible page. Sliding a button
 * opens PanicCountDownDialogFragment; later advances the clock through the count-down, and the
 * stub's activeEvents and call log show whether a panic was sent. The last test broadcasts
 * BOOT_COMPLETED to check that tracking starts only for a logged-in user.
 */
package com.privonix.touch.android;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.privonix.touch.android.customViews.SlidingSwitch;
import com.privonix.touch.android.dialogs.PanicCountDownDialogFragment;
import com.privonix.touch.android.fragments.panic.PanicFragment;
import com.privonix.touch.android.stubserver.StubState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.privonix.touch.android.AppDriver.find;
import static com.privonix.touch.android.AppDriver.later;
import static com.privonix.touch.android.AppDriver.shown;
import static com.privonix.touch.android.AppDriver.slide;
import static com.privonix.touch.android.AppDriver.user;
import static com.privonix.touch.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Panic buttons from the server's answer to a location fix, the count-down, the launch, and tracking after boot. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(StubServerRunner.class)
public class PanicTest {

    // inside Main Campus (101), outside its North Building, away from alice's last location in the data
    private static final double LAT = 40.003, LON = -74.997;

    private final StubState stub = StubServerRunner.server().state();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Hosts the tracking for each test: grants location, sends locations, hosts the service and
     * ends the process.
     */
    private final TrackingHost tracking = new TrackingHost();

    @Before
    public void setUp() {
        tracking.grantLocation();
    }

    @After
    public void endProcess() throws Exception {
        tracking.endProcess();
    }

    @Test
    public void aFixInAGeofenceReachesTheServerAndItsPanicOptionsShow() {
        PanicFragment panic = panicScreen();
        // No buttons show before any location has reached the server.
        assertEquals(List.of(), buttons(panic));
        tracking.fix(LAT, LON);
        waitFor("the panic buttons", () -> !buttons(panic).isEmpty());
        assertEquals(Arrays.asList("Fire", "Medical", "Help"), buttons(panic));
        assertTrue(special(panic).isEnabled());
        // Three options fit on one page, so the page slider stays hidden.
        assertEquals(View.GONE, panic.getView().findViewById(R.id.rangeSlider).getVisibility());
        // Copies lastLocation inside stub.with, so the checks below read a snapshot.
        JsonObject at = stub.with(data -> user(data, 1).getAsJsonObject("lastLocation").deepCopy());
        assertEquals(LAT, at.get("lat").getAsDouble(), 1e-9);
        assertEquals(LON, at.get("lon").getAsDouble(), 1e-9);
        assertEquals("22", at.get("spd").getAsString());
    }

    @Test
    public void leavingTheGeofenceLeavesTheLastButtonsDisabled() {
        PanicFragment panic = panicButtons();
        later(Duration.ofSeconds(11));
        tracking.fix(41.0, -74.0);
        // After a location far outside the campus, the buttons already shown stay in place but are
        // disabled.
        waitFor("the buttons disabled", () -> !button(panic, 0).isEnabled());
        assertEquals(Arrays.asList("Fire", "Medical", "Help"), buttons(panic));
        assertFalse(special(panic).isEnabled());
    }

    @Test
    public void morePanicOptionsThanAPageShowTheRangeSliderThatTurnsThePages() {
        // Adds options 5 and 6, making five in all. The first page shows four (Fire, Medical,
        // Help, Police), and Evacuate falls to a second page.
        stub.with(data -> {
            JsonArray options = data.getAsJsonArray("panicOptions");
            options.add(option(5, "Police", "police"));
            options.add(option(6, "Evacuate", "evacuate"));
            return null;
        });
        PanicFragment panic = panicButtons();
        assertEquals(Arrays.asList("Fire", "Medical", "Help", "Police"), buttons(panic));
        View slider = panic.getView().findViewById(R.id.rangeSlider);
        assertEquals(View.VISIBLE, slider.getVisibility());
        // Touching the slider's right end turns to the last page.
        touch(slider, slider.getWidth() - 1);
        later(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("Evacuate"), buttons(panic));
    }

    @Test
    public void aPanicLaunchedAfterTheCountDownCreatesTheEvent() {
        PanicFragment panic = panicButtons();
        slide(button(panic, 0));
        waitFor("the count-down", () -> find(panic.getChildFragmentManager(), PanicCountDownDialogFragment.class) != null);
        // The count-down must not have launched after 4 seconds, but must have launched after 6,
        // which then shows the "panic launched" toast.
        later(Duration.ofSeconds(4));
        assertFalse(stub.calls().contains("POST ASAPPress 200"));
        later(Duration.ofSeconds(2));
        waitFor("the launch", () -> "panic launched".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject event = lastEvent();
        assertEquals("Fire", event.get("scN").getAsString());
        assertEquals(101, event.get("locationID").getAsInt());
        assertEquals(1, event.get("recordID").getAsInt());
        // A regular option creates an event that is not open; the active shooter option at 519
        // creates an open one.
        assertFalse(event.get("open").getAsBoolean());
        // Longitude comes before latitude in the WKT, so this is "POINT (-74.997 40.003)".
        assertEquals("POINT (" + LON + " " + LAT + ")", event.get("wkt").getAsString());
    }

    @Test
    public void aCancelledCountDownSendsNothing() {
        PanicFragment panic = panicButtons();
        slide(button(panic, 1));
        PanicCountDownDialogFragment countDown = shown(panic.getChildFragmentManager(), PanicCountDownDialogFragment.class);
        // Sliding the count-down's own switch cancels it.
        slide(countDown.getView().findViewById(R.id.slidingSwitch));
        waitFor("the count-down to close", () -> find(panic.getChildFragmentManager(), PanicCountDownDialogFragment.class) == null);
        later(Duration.ofSeconds(6));
        assertFalse(stub.calls().contains("POST ASAPPress 200"));
        // Only the event already in the stub's data remains; lastEvent expects two after a launch.
        assertEquals(1, stub.with(data -> data.getAsJsonArray("activeEvents").size()).intValue());
    }

    @Test
    public void theActiveShooterSlideLaunchesTheSpecialOptionAndOffersToCall911() {
        PanicFragment panic = panicScreen();
        tracking.fix(LAT, LON);
        waitFor("the panic buttons", () -> special(panic).isEnabled());
        slide(special(panic));
        PanicCountDownDialogFragment countDown = shown(panic.getChildFragmentManager(), PanicCountDownDialogFragment.class);
        // The count-down names the active shooter option it is about to launch.
        assertTrue(((TextView) countDown.getView().findViewById(R.id.txv_launchingPanic)).getText().toString()
                .contains(app.getString(R.string.active_shooter)));
        later(Duration.ofSeconds(6));
        waitFor("the launch", () -> "panic launched".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject event = lastEvent();
        assertEquals("Active shooter", event.get("scN").getAsString());
        assertTrue(event.get("open").getAsBoolean());
        Dialog call = ShadowDialog.getLatestDialog();
        assertTrue(call.isShowing());
        // After the launch, the latest dialog offers to call 911, with that number as its message.
        assertEquals("911", ((TextView) call.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void afterBootOnlyALoggedInUserIsTracked() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Before any login, the boot broadcast starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        tracking.launchLoggedIn("alice@example.test", "Alice#2024");
        tracking.endProcess();
        // Logs in, then ends the process and forgets the recorded service starts, so only what the
        // second boot starts is seen.
        shadowOf(app).clearStartedServices();
        // Marks where the call log stands, so the wait at 541 looks only at calls made after the
        // reboot.
        int before = stub.calls().size();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        tracking.host();
        // host() must find a service started by the boot for tracking.service to be set.
        assertNotNull(tracking.service);
        tracking.fix(LAT, LON);
        waitFor("the location to reach the server", () -> stub.calls().subList(before, stub.calls().size()).contains("POST locationUpdate 200"));
    }

    /** Alice's panic screen, with tracking running. */
    private PanicFragment panicScreen() {
        return find(tracking.aliceTracked(), PanicFragment.class);
    }

    /** The panic screen once a fix in Main Campus has brought its buttons. */
    private PanicFragment panicButtons() {
        PanicFragment panic = panicScreen();
        tracking.fix(LAT, LON);
        waitFor("the panic buttons", () -> !buttons(panic).isEmpty());
        return panic;
    }

    private static SlidingSwitch special(PanicFragment panic) {
        return panic.getView().findViewById(R.id.specialPanicSwitch);
    }

    /** A button of the first page. */
    private static SlidingSwitch button(PanicFragment panic, int index) {
        RecyclerView pages = panic.getView().findViewById(R.id.rv_panicButtonPages);
        // Takes the button at index on the first page child, whatever page is scrolled to.
        return (SlidingSwitch) ((ViewGroup) pages.getChildAt(0)).getChildAt(index);
    }

    /** The names on the visible buttons of the page shown. */
    private static List<String> buttons(PanicFragment panic) {
        RecyclerView pages = panic.getView().findViewById(R.id.rv_panicButtonPages);
        LinearLayoutManager layout = (LinearLayoutManager) pages.getLayoutManager();
        List<String> names = new ArrayList<>();
        // Picks the first fully visible page; if there is none, the list stays empty.
        View page = layout.findViewByPosition(layout.findFirstCompletelyVisibleItemPosition());
        for (int i = 0; page != null && i < ((ViewGroup) page).getChildCount(); i++) {
            View button = ((ViewGroup) page).getChildAt(i);
            // Hidden slots on a short page are skipped, so the second page in the slider test
            // yields only Evacuate.
            if (button.getVisibility() == View.VISIBLE)
                names.add(((TextView) button.findViewById(R.id.txv_name)).getText().toString());
        }
        return names;
    }

    private static void touch(View view, float x) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // A tap at x in the vertical middle: down, then up 50 ms later at the same point.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static JsonObject option(int id, String text, String icon) {
        JsonObject option = new JsonObject();
        option.addProperty("id", id);
        option.addProperty("txt", text);
        // ord equals id, so added options sort after the existing ones in id order.
        option.addProperty("ord", id);
        option.addProperty("icon", icon);
        option.addProperty("color", "4a90e2");
        option.addProperty("type", 0);
        return option;
    }

    private JsonObject lastEvent() {
        return stub.with(data -> {
            JsonArray events = data.getAsJsonArray("activeEvents");
            // Expects exactly the event in the data plus the one just launched, and returns a copy
            // of the new one.
            assertEquals(2, events.size());
            return events.get(1).getAsJsonObject().deepCopy();
        });
    }
}
