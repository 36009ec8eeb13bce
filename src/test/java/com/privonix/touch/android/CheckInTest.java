package com.privonix.touch.android;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.privonix.touch.android.activityes.MainActivity;
import com.privonix.touch.android.api.volo.ActiveEventTracker;
import com.privonix.touch.android.api.volo.GeofencesGetter;
import com.privonix.touch.android.dialogs.BaseDialogFragment;
import com.privonix.touch.android.dialogs.CheckInDialogFragment;
import com.privonix.touch.android.dialogs.CheckInPromptDialog;
import com.privonix.touch.android.dialogs.CriticalEventDialog;
import com.privonix.touch.android.dialogs.InfoDialog;
import com.privonix.touch.android.fcm.FcmGeneralHandler;
import com.privonix.touch.android.fragments.MapFragment;
import com.privonix.touch.android.fragments.PrivacyFragment;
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
import java.util.Arrays;

import static com.privonix.touch.android.AppDriver.find;
import static com.privonix.touch.android.AppDriver.launchLoggedIn;
import static com.privonix.touch.android.AppDriver.text;
import static com.privonix.touch.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(StubServerRunner.class)
public class CheckInTest {

    // inside Main Campus (101), outside its North Building
    private static final double LAT = 40.003, LON = -74.997;

    private final StubState stub = StubServerRunner.server().state();
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> activity;
    private ServiceController<LocationTrackerService.LocationService> service;

    @Before
    public void setUp() throws Exception {
        stub.reset();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        shadowOf(manager).setNotificationPolicyAccessGranted(true);
    }

    /** The process ends: its activity and service go, and with them the singletons that the next test's process makes anew. */
    @After
    public void endProcess() throws Exception {
        if (activity != null)
            activity.pause().stop().destroy();
        if (service != null)
            service.destroy();
        for (Class<?> singleton : new Class<?>[] { LocationTrackerService.class, GeofencesGetter.class, ActiveEventTracker.class,
                BaseDialogFragment.DialogTracker.class, DataCacheSystem.class }) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void anOpenEventWhereTheUserIsPromptsACheckInThatTheServerRecords() {
        openEventAt(101, "Main Campus", LAT + 0.001, LON);
        MainActivity main = aliceTracked();
        fix(LAT, LON);
        waitFor("the check-in prompt", () -> find(main, CheckInPromptDialog.class) != null);
        CheckInPromptDialog prompt = find(main, CheckInPromptDialog.class);
        assertEquals(app.getString(R.string.active_shooter), text(prompt, R.id.txv_alertName));
        assertEquals("Main Campus", text(prompt, R.id.txv_location));

        prompt.getView().findViewById(R.id.ll_checkIn).performClick();
        CheckInDialogFragment checkIn = checkInScreen(main, "Unknown");
        checkIn.getView().findViewById(R.id.txv_safe).performClick();
        waitFor("the check-in screen to close", () -> find(main, CheckInDialogFragment.class) == null);
        assertEquals("Current status: SAFE", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txv_currentStatus)).getText().toString());
        JsonObject sent = lastCheckIn();
        assertEquals(1, sent.get("recordID").getAsInt());
        assertEquals(1, sent.get("requestID").getAsInt());
        assertEquals(0, sent.get("help").getAsInt());
        assertEquals(LAT, sent.get("lat").getAsDouble(), 1e-9);
        assertEquals(LON, sent.get("lon").getAsDouble(), 1e-9);

        main.findViewById(R.id.ll_buttonView).performClick();
        checkInScreen(main, "Safe");
    }

    @Test
    public void anAdminIsShownAnOpenEventInAnotherFenceAndItsPlaceOnTheMap() {
        openEventAt(103, "Warehouse", 40.104, -75.104);
        MainActivity main = aliceTracked();
        fix(LAT, LON);
        waitFor("the critical event", () -> find(main, CriticalEventDialog.class) != null);
        CriticalEventDialog dialog = find(main, CriticalEventDialog.class);
        assertEquals(app.getString(R.string.active_shooter), text(dialog, R.id.txv_alertName));
        assertEquals("Warehouse", text(dialog, R.id.txv_location));
        waitFor("the alert's sender", () -> text(dialog, R.id.txv_userName).equals("Alice Adams"));
        assertEquals("Safety Officer", text(dialog, R.id.txv_jobTitle));
        assertNull(find(main, CheckInPromptDialog.class));

        dialog.getView().findViewById(R.id.txv_viewOnMap).performClick();
        waitFor("the map", () -> find(main, MapFragment.class) != null);
        MapView view = find(main, MapFragment.class).getView().findViewById(R.id.map);
        waitFor("the map at the event", () -> view.getMap() != null
                && new LatLng(40.104, -75.104).equals(view.getMap().getCameraPosition().target));
        assertNull(find(main, CriticalEventDialog.class));
    }

    @Test
    public void aRefusedCheckInKeepsTheScreenAndARetrySendsIt() {
        MainActivity main = aliceTracked();
        fix(LAT, LON);
        waitFor("the panic buttons", () -> !LocationTrackerService.getInstance().getCurrentPanicOptions().isEmpty());
        main.findViewById(R.id.ll_buttonView).performClick();
        CheckInDialogFragment checkIn = checkInScreen(main, "Unknown");
        stub.setDown("checkin", true);
        checkIn.getView().findViewById(R.id.txv_needHelp).performClick();
        waitFor("the retry prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txv_retry) != null);
        assertTrue(stub.with(data -> data.getAsJsonArray("checkIns").size() == 0));
        assertNotNull(find(main, CheckInDialogFragment.class));

        stub.setDown("checkin", false);
        ShadowDialog.getLatestDialog().findViewById(R.id.txv_retry).performClick();
        waitFor("the check-in screen to close", () -> find(main, CheckInDialogFragment.class) == null);
        assertEquals(1, lastCheckIn().get("help").getAsInt());
        assertEquals(-1, lastCheckIn().get("requestID").getAsInt());
    }

    @Test
    public void aCriticalAlarmIsFollowedByTheOfferToSilenceTheDevice() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        for (int stream : new int[] { AudioManager.STREAM_ALARM, AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION })
            audio.setStreamVolume(stream, 5, 0);
        activity = launchLoggedIn("alice@example.test", "Alice#2024");
        MainActivity main = activity.get();
        RemoteMessage push = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "Fire").addData("body", "Leave the building.").addData("critical", "1").build();
        Robolectric.buildService(FcmGeneralHandler.class).create().get().onMessageReceived(push);
        waitFor("the offer to silence", () -> find(main, InfoDialog.class) != null);
        InfoDialog offer = find(main, InfoDialog.class);
        assertEquals(app.getString(R.string.silence_device_prompt), text(offer, R.id.txv_description));

        offer.getView().findViewById(R.id.txv_ok).performClick();
        waitFor("the offer to close", () -> find(main, InfoDialog.class) == null);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS,
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getCurrentInterruptionFilter());
    }

    @Test
    public void privacyShowsTheFenceTheUserIsIn() {
        MainActivity main = aliceTracked();
        fix(LAT, LON);
        waitFor("the fence", () -> LocationTrackerService.getInstance().getCurrentGeofence() != null);
        main.findViewById(R.id.tab_privacy).performClick();
        waitFor("the privacy screen", () -> find(main, PrivacyFragment.class) != null);
        PrivacyFragment privacy = find(main, PrivacyFragment.class);
        assertTrue(text(privacy, R.id.txv_description).contains("Main Campus"));
        assertEquals(View.GONE, privacy.getView().findViewById(R.id.imv_map).getVisibility());
        MapView view = privacy.getView().findViewById(R.id.mapView);
        assertEquals(View.VISIBLE, view.getVisibility());
        waitFor("the map", () -> view.getMap() != null);
        assertEquals(Arrays.asList(new LatLng(40.0, -75.0), new LatLng(40.0, -74.99), new LatLng(40.01, -74.99),
                new LatLng(40.01, -75.0), new LatLng(40.0, -75.0)), view.getMap().getPolygons().get(0).getPoints());
        assertEquals(new LatLng(LAT, LON), view.getMap().getMarkers().get(0).getPosition());
    }

    /** Waits for the check-in screen and the status the server gives. */
    private static CheckInDialogFragment checkInScreen(MainActivity main, String status) {
        waitFor("the check-in screen", () -> find(main, CheckInDialogFragment.class) != null);
        CheckInDialogFragment checkIn = find(main, CheckInDialogFragment.class);
        waitFor("the status " + status, () -> text(checkIn, R.id.txv_currentStatus).equals("Current status: " + status));
        return checkIn;
    }

    private JsonObject lastCheckIn() {
        return stub.with(data -> {
            JsonArray checkIns = data.getAsJsonArray("checkIns");
            return checkIns.get(checkIns.size() - 1).getAsJsonObject().deepCopy();
        });
    }

    /** Logs alice (ASAP) in and starts the tracking service her panic screen asks for, as the host would. */
    private MainActivity aliceTracked() {
        activity = launchLoggedIn("alice@example.test", "Alice#2024");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null)
                service = Robolectric.buildService(LocationTrackerService.LocationService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity.get();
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

    /** The sample's event (alice's) made an open active-shooter alert at a point of a location, launched now. */
    private void openEventAt(int locationId, String locationName, double lat, double lon) {
        stub.with(data -> {
            JsonObject event = data.getAsJsonArray("activeEvents").get(0).getAsJsonObject();
            event.addProperty("locationID", locationId);
            event.addProperty("locationName", locationName);
            event.addProperty("open", true);
            event.addProperty("type", 1);
            event.addProperty("when", System.currentTimeMillis() / 1000);
            event.addProperty("wkt", "POINT (" + lon + " " + lat + ")");
            return null;
        });
    }
}
