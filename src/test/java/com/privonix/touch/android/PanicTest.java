package com.privonix.touch.android;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.privonix.touch.android.activityes.MainActivity;
import com.privonix.touch.android.api.volo.GeofencesGetter;
import com.privonix.touch.android.customViews.SlidingSwitch;
import com.privonix.touch.android.dialogs.PanicCountDownDialogFragment;
import com.privonix.touch.android.fragments.panic.PanicFragment;
import com.privonix.touch.android.services.LocationTrackerService;
import com.privonix.touch.android.stubserver.StubState;
import com.privonix.touch.android.utils.DataCacheSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.privonix.touch.android.AppDriver.find;
import static com.privonix.touch.android.AppDriver.launchLoggedIn;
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
    private ActivityController<MainActivity> activity;
    private ServiceController<LocationTrackerService.LocationService> service;

    @Before
    public void resetStub() throws Exception {
        stub.reset();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** The process ends: its activity and service go, and with them the singletons that the next test's process makes anew. */
    @After
    public void endProcess() throws Exception {
        if (activity != null)
            activity.pause().stop().destroy();
        if (service != null)
            service.destroy();
        for (Class<?> singleton : new Class<?>[] { LocationTrackerService.class, GeofencesGetter.class, DataCacheSystem.class }) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        activity = null;
        service = null;
    }

    @Test
    public void aFixInAGeofenceReachesTheServerAndItsPanicOptionsShow() {
        PanicFragment panic = panicScreen();
        assertEquals(List.of(), buttons(panic));
        fix(LAT, LON);
        waitFor("the panic buttons", () -> !buttons(panic).isEmpty());
        assertEquals(Arrays.asList("Fire", "Medical", "Help"), buttons(panic));
        assertTrue(special(panic).isEnabled());
        assertEquals(View.GONE, panic.getView().findViewById(R.id.rangeSlider).getVisibility());
        JsonObject at = stub.with(data -> user(data, 1).getAsJsonObject("lastLocation").deepCopy());
        assertEquals(LAT, at.get("lat").getAsDouble(), 1e-9);
        assertEquals(LON, at.get("lon").getAsDouble(), 1e-9);
    }

    @Test
    public void leavingTheGeofenceLeavesTheLastButtonsDisabled() {
        PanicFragment panic = panicScreen();
        fix(LAT, LON);
        waitFor("the panic buttons", () -> !buttons(panic).isEmpty());
        later(Duration.ofSeconds(11));
        fix(41.0, -74.0);
        waitFor("the buttons disabled", () -> !button(panic, 0).isEnabled());
        assertEquals(Arrays.asList("Fire", "Medical", "Help"), buttons(panic));
        assertFalse(special(panic).isEnabled());
    }

    @Test
    public void morePanicOptionsThanAPageShowTheRangeSliderThatTurnsThePages() {
        stub.with(data -> {
            JsonArray options = data.getAsJsonArray("panicOptions");
            options.add(option(5, "Police", "police"));
            options.add(option(6, "Evacuate", "evacuate"));
            return null;
        });
        PanicFragment panic = panicScreen();
        fix(LAT, LON);
        waitFor("the panic buttons", () -> !buttons(panic).isEmpty());
        assertEquals(Arrays.asList("Fire", "Medical", "Help", "Police"), buttons(panic));
        View slider = panic.getView().findViewById(R.id.rangeSlider);
        assertEquals(View.VISIBLE, slider.getVisibility());
        touch(slider, slider.getWidth() - 1);
        later(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("Evacuate"), buttons(panic));
    }

    @Test
    public void aPanicLaunchedAfterTheCountDownCreatesTheEvent() {
        PanicFragment panic = panicScreen();
        fix(LAT, LON);
        waitFor("the panic buttons", () -> !buttons(panic).isEmpty());
        slide(button(panic, 0));
        waitFor("the count-down", () -> find(panic.getChildFragmentManager(), PanicCountDownDialogFragment.class) != null);
        later(Duration.ofSeconds(4));
        assertFalse(stub.calls().contains("POST ASAPPress 200"));
        later(Duration.ofSeconds(2));
        waitFor("the launch", () -> "panic launched".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject event = lastEvent();
        assertEquals("Fire", event.get("scN").getAsString());
        assertEquals(101, event.get("locationID").getAsInt());
        assertEquals(1, event.get("recordID").getAsInt());
        assertFalse(event.get("open").getAsBoolean());
        assertEquals("POINT (" + LON + " " + LAT + ")", event.get("wkt").getAsString());
    }

    @Test
    public void aCancelledCountDownSendsNothing() {
        PanicFragment panic = panicScreen();
        fix(LAT, LON);
        waitFor("the panic buttons", () -> !buttons(panic).isEmpty());
        slide(button(panic, 1));
        waitFor("the count-down", () -> find(panic.getChildFragmentManager(), PanicCountDownDialogFragment.class) != null);
        PanicCountDownDialogFragment countDown = find(panic.getChildFragmentManager(), PanicCountDownDialogFragment.class);
        slide(countDown.getView().findViewById(R.id.slidingSwitch));
        waitFor("the count-down to close", () -> find(panic.getChildFragmentManager(), PanicCountDownDialogFragment.class) == null);
        later(Duration.ofSeconds(6));
        assertFalse(stub.calls().contains("POST ASAPPress 200"));
        assertEquals(1, stub.with(data -> data.getAsJsonArray("activeEvents").size()).intValue());
    }

    @Test
    public void theActiveShooterSlideLaunchesTheSpecialOptionAndOffersToCall911() {
        PanicFragment panic = panicScreen();
        fix(LAT, LON);
        waitFor("the panic buttons", () -> special(panic).isEnabled());
        slide(special(panic));
        waitFor("the count-down", () -> find(panic.getChildFragmentManager(), PanicCountDownDialogFragment.class) != null);
        PanicCountDownDialogFragment countDown = find(panic.getChildFragmentManager(), PanicCountDownDialogFragment.class);
        assertTrue(((TextView) countDown.getView().findViewById(R.id.txv_launchingPanic)).getText().toString()
                .contains(app.getString(R.string.active_shooter)));
        later(Duration.ofSeconds(6));
        waitFor("the launch", () -> "panic launched".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject event = lastEvent();
        assertEquals("Active shooter", event.get("scN").getAsString());
        assertTrue(event.get("open").getAsBoolean());
        Dialog call = ShadowDialog.getLatestDialog();
        assertTrue(call.isShowing());
        assertEquals("911", ((TextView) call.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void afterBootOnlyALoggedInUserIsTracked() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        activity = launchLoggedIn("alice@example.test", "Alice#2024");
        endProcess();
        shadowOf(app).clearStartedServices();
        int before = stub.calls().size();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        host();
        assertNotNull(service);
        fix(LAT, LON);
        waitFor("the location to reach the server", () -> stub.calls().subList(before, stub.calls().size()).contains("POST locationUpdate 200"));
    }

    /** Logs alice (ASAP) in, lets the panic screen start tracking, and starts the service it asked for. */
    private PanicFragment panicScreen() {
        activity = launchLoggedIn("alice@example.test", "Alice#2024");
        waitFor("the panic screen", () -> find(activity.get(), PanicFragment.class) != null);
        later(Duration.ofMillis(200));
        host();
        return find(activity.get(), PanicFragment.class);
    }

    /** What Android does for each service the app started: creates it once, then hands it each start. */
    private void host() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(LocationTrackerService.LocationService.class.getName(), intent.getComponent().getClassName());
            if (service == null)
                service = Robolectric.buildService(LocationTrackerService.LocationService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void later(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private static SlidingSwitch special(PanicFragment panic) {
        return panic.getView().findViewById(R.id.specialPanicSwitch);
    }

    /** A button of the first page. */
    private static SlidingSwitch button(PanicFragment panic, int index) {
        RecyclerView pages = panic.getView().findViewById(R.id.rv_panicButtonPages);
        return (SlidingSwitch) ((ViewGroup) pages.getChildAt(0)).getChildAt(index);
    }

    /** The names on the visible buttons of the page shown. */
    private static List<String> buttons(PanicFragment panic) {
        RecyclerView pages = panic.getView().findViewById(R.id.rv_panicButtonPages);
        LinearLayoutManager layout = (LinearLayoutManager) pages.getLayoutManager();
        List<String> names = new ArrayList<>();
        View page = layout.findViewByPosition(layout.findFirstCompletelyVisibleItemPosition());
        for (int i = 0; page != null && i < ((ViewGroup) page).getChildCount(); i++) {
            View button = ((ViewGroup) page).getChildAt(i);
            if (button.getVisibility() == View.VISIBLE)
                names.add(((TextView) button.findViewById(R.id.txv_name)).getText().toString());
        }
        return names;
    }

    /** Drags a switch's slider from its start to the far end and lets go. */
    private static void slide(SlidingSwitch view) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int x = 40; x <= view.getWidth(); x += 20)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, view.getWidth(), y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, float x) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static JsonObject option(int id, String text, String icon) {
        JsonObject option = new JsonObject();
        option.addProperty("id", id);
        option.addProperty("txt", text);
        option.addProperty("ord", id);
        option.addProperty("icon", icon);
        option.addProperty("color", "4a90e2");
        option.addProperty("type", 0);
        return option;
    }

    private static JsonObject user(JsonObject data, int recordId) {
        for (JsonElement user : data.getAsJsonArray("users"))
            if (user.getAsJsonObject().get("recordID").getAsInt() == recordId)
                return user.getAsJsonObject();
        return null;
    }

    private JsonObject lastEvent() {
        return stub.with(data -> {
            JsonArray events = data.getAsJsonArray("activeEvents");
            assertEquals(2, events.size());
            return events.get(1).getAsJsonObject().deepCopy();
        });
    }
}
