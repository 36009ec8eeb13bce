/*
 * Robolectric tests that drive the app's check-in, critical-event, silencing and privacy screens
 * against the stub server. Most tests first edit the stub's shared JSON data, for example through
 * openEventAt, then get a tracked main activity from TrackingHost and feed it one location fix.
 * They then wait on the screens that the fix or a push message brings up. Assertions read both the
 * visible text and what the stub stored, such as the newest entry of its checkIns array. setUp
 * grants location and calls noStartPrompt before each test body, and endProcess ends the tracking
 * host after each one.
 */
package com.privonix.touch.android;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.privonix.touch.android.activityes.MainActivity;
import com.privonix.touch.android.dialogs.CheckInDialogFragment;
import com.privonix.touch.android.dialogs.CheckInPromptDialog;
import com.privonix.touch.android.dialogs.CriticalEventDialog;
import com.privonix.touch.android.dialogs.InfoDialog;
import com.privonix.touch.android.fcm.FcmGeneralHandler;
import com.privonix.touch.android.fragments.MapFragment;
import com.privonix.touch.android.fragments.PrivacyFragment;
import com.privonix.touch.android.services.LocationTrackerService;
import com.privonix.touch.android.stubserver.StubState;
import com.privonix.touch.android.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.privonix.touch.android.AppDriver.find;
import static com.privonix.touch.android.AppDriver.noStartPrompt;
import static com.privonix.touch.android.AppDriver.shown;
import static com.privonix.touch.android.AppDriver.tap;
import static com.privonix.touch.android.AppDriver.text;
import static com.privonix.touch.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(StubServerRunner.class)
public class CheckInTest {

    // inside Main Campus (101), outside its North Building
    private static final double LAT = 40.003, LON = -74.997;

    /**
     * One stub state shared through the runner's server. Tests change it inside with(...) and read
     * back from it what the app sent.
     */
    private final StubState stub = StubServerRunner.server().state();
    private final Application app = RuntimeEnvironment.getApplication();
    private final TrackingHost tracking = new TrackingHost();

    @Before
    public void setUp() {
        tracking.grantLocation();
        noStartPrompt();
    }

    @After
    public void endProcess() throws Exception {
        tracking.endProcess();
    }

    @Test
    public void anOpenEventWhereTheUserIsPromptsACheckInThatTheServerRecords() {
        // The event point is 0.001 degrees north of the fix, so both fall in location 101. The
        // second test puts the event in location 103 and gets a CriticalEventDialog instead of
        // this prompt.
        openEventAt(101, "Main Campus", LAT + 0.001, LON);
        MainActivity main = tracking.aliceTracked();
        tracking.fix(LAT, LON);
        CheckInPromptDialog prompt = shown(main, CheckInPromptDialog.class);
        assertEquals(app.getString(R.string.active_shooter), text(prompt, R.id.txv_alertName));
        assertEquals("Main Campus", text(prompt, R.id.txv_location));

        tap(prompt, R.id.ll_checkIn);
        // No check-in has been made yet, so the screen's status is expected to read Unknown. At
        // the end of the test, reopening it expects Safe.
        CheckInDialogFragment checkIn = checkInScreen(main, "Unknown");
        // The location line must equal the service's stored position, formatted by the app's own
        // helper. No fix is fed between the last one and this wait, so the screen can only have
        // taken the known position.
        String known = Utils.Location.getFormattedLocation(LocationTrackerService.getInstance().getCurrentLocation());
        waitFor("the known position, with no new fix", () -> text(checkIn, R.id.txv_location).equals(known));
        tap(checkIn, R.id.txv_safe);
        waitFor("the check-in screen to close", () -> find(main, CheckInDialogFragment.class) == null);
        // The toast uses a custom view, so the status is read from txv_currentStatus inside it
        // rather than from the toast's text.
        assertEquals("Current status: SAFE", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txv_currentStatus)).getText().toString());
        // lastCheckIn returns a copy of the newest record the stub stored for this tap.
        JsonObject sent = lastCheckIn();
        assertEquals(1, sent.get("recordID").getAsInt());
        assertEquals(1, sent.get("requestID").getAsInt());
        // help is 0 for the safe tap. The retry test's need-help tap sends 1.
        assertEquals(0, sent.get("help").getAsInt());
        // The coordinates sent are those of the fix to 1e-9 degrees, not the event point 0.001
        // degrees north of it.
        assertEquals(LAT, sent.get("lat").getAsDouble(), 1e-9);
        assertEquals(LON, sent.get("lon").getAsDouble(), 1e-9);

        // Reopening from the button view reads the status again, now the one just sent.
        tap(main, R.id.ll_buttonView);
        checkInScreen(main, "Safe");
    }

    @Test
    public void anAdminIsShownAnOpenEventInAnotherFenceAndItsPlaceOnTheMap() {
        // The fix lands outside location 103, so the app shows the event in a CriticalEventDialog,
        // and no check-in prompt appears.
        openEventAt(103, "Warehouse", 40.104, -75.104);
        MainActivity main = tracking.aliceTracked();
        tracking.fix(LAT, LON);
        CriticalEventDialog dialog = shown(main, CriticalEventDialog.class);
        assertEquals(app.getString(R.string.active_shooter), text(dialog, R.id.txv_alertName));
        assertEquals("Warehouse", text(dialog, R.id.txv_location));
        // The sender's name is filled in after the dialog shows, so it is waited for; the job
        // title is then checked once.
        waitFor("the alert's sender", () -> text(dialog, R.id.txv_userName).equals("Alice Adams"));
        assertEquals("Safety Officer", text(dialog, R.id.txv_jobTitle));
        assertNull(find(main, CheckInPromptDialog.class));

        // Viewing on the map closes the dialog and moves the camera to the event's point. LatLng
        // equality is exact, so the point must come through from the WKT unchanged.
        tap(dialog, R.id.txv_viewOnMap);
        MapView view = shown(main, MapFragment.class).getView().findViewById(R.id.map);
        waitFor("the map at the event", () -> view.getMap() != null
                && new LatLng(40.104, -75.104).equals(view.getMap().getCameraPosition().target));
        assertNull(find(main, CriticalEventDialog.class));
    }

    @Test
    public void aRefusedCheckInKeepsTheScreenAndARetrySendsIt() {
        // No event is opened here. The check-in comes from the button view, which is tapped only
        // once the service holds panic options.
        MainActivity main = tracking.aliceTracked();
        tracking.fix(LAT, LON);
        waitFor("the panic buttons", () -> !LocationTrackerService.getInstance().getCurrentPanicOptions().isEmpty());
        tap(main, R.id.ll_buttonView);
        CheckInDialogFragment checkIn = checkInScreen(main, "Unknown");
        // The checkin call is refused only after the screen has loaded its status.
        stub.setDown("checkin", true);
        tap(checkIn, R.id.txv_needHelp);
        // The retry prompt is a plain dialog, not a fragment, so it is found as the latest dialog
        // holding a txv_retry view.
        waitFor("the retry prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txv_retry) != null);
        // The refused call stored nothing, and the check-in screen stays open for the retry.
        assertTrue(stub.with(data -> data.getAsJsonArray("checkIns").size() == 0));
        assertNotNull(find(main, CheckInDialogFragment.class));

        stub.setDown("checkin", false);
        ShadowDialog.getLatestDialog().findViewById(R.id.txv_retry).performClick();
        waitFor("the check-in screen to close", () -> find(main, CheckInDialogFragment.class) == null);
        // help is 1 for the need-help tap. requestID is -1 here, where no event prompted the
        // check-in, against 1 in the first test.
        assertEquals(1, lastCheckIn().get("help").getAsInt());
        assertEquals(-1, lastCheckIn().get("requestID").getAsInt());
    }

    @Test
    public void aCriticalAlarmIsFollowedByTheOfferToSilenceTheDevice() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // All three streams start at a non-zero volume, so the zeros asserted later can only come
        // from accepting the offer.
        for (int stream : new int[] { AudioManager.STREAM_ALARM, AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION })
            audio.setStreamVolume(stream, 5, 0);
        MainActivity main = tracking.launchLoggedIn("alice@example.test", "Alice#2024");
        // The data payload carries critical set to 1. The handler service is built and called
        // directly, without any delivery through the platform.
        RemoteMessage push = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "Fire").addData("body", "Leave the building.").addData("critical", "1").build();
        Robolectric.buildService(FcmGeneralHandler.class).create().get().onMessageReceived(push);
        InfoDialog offer = shown(main, InfoDialog.class);
        assertEquals(app.getString(R.string.silence_device_prompt), text(offer, R.id.txv_description));

        tap(offer, R.id.txv_ok);
        waitFor("the offer to close", () -> find(main, InfoDialog.class) == null);
        // Accepting the offer zeroes the alarm, ring and notification streams and limits
        // interruptions to alarms.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS,
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getCurrentInterruptionFilter());
    }

    @Test
    public void privacyShowsTheFenceTheUserIsIn() {
        MainActivity main = tracking.aliceTracked();
        tracking.fix(LAT, LON);
        // The privacy tab is opened only after the service has resolved a current geofence from
        // the fix.
        waitFor("the fence", () -> LocationTrackerService.getInstance().getCurrentGeofence() != null);
        tap(main, R.id.tab_privacy);
        PrivacyFragment privacy = shown(main, PrivacyFragment.class);
        assertTrue(text(privacy, R.id.txv_description).contains("Main Campus"));
        // With a fence known, the live map replaces the static image. MapTest's privacy test
        // checks the reverse case, with no fence.
        assertEquals(View.GONE, privacy.getView().findViewById(R.id.imv_map).getVisibility());
        MapView view = privacy.getView().findViewById(R.id.mapView);
        assertEquals(View.VISIBLE, view.getVisibility());
        waitFor("the map", () -> view.getMap() != null);
        // The fence's ring is closed by repeating its south-west corner, five points for four
        // corners. The first marker is the user's fix.
        assertEquals(Arrays.asList(new LatLng(40.0, -75.0), new LatLng(40.0, -74.99), new LatLng(40.01, -74.99),
                new LatLng(40.01, -75.0), new LatLng(40.0, -75.0)), view.getMap().getPolygons().get(0).getPoints());
        assertEquals(new LatLng(LAT, LON), view.getMap().getMarkers().get(0).getPosition());
    }

    /** Waits for the check-in screen and the status the server gives. */
    private static CheckInDialogFragment checkInScreen(MainActivity main, String status) {
        CheckInDialogFragment checkIn = shown(main, CheckInDialogFragment.class);
        // The fragment shows before the status arrives, so the status is waited for on its own.
        waitFor("the status " + status, () -> text(checkIn, R.id.txv_currentStatus).equals("Current status: " + status));
        return checkIn;
    }

    private JsonObject lastCheckIn() {
        // The copy is taken inside with, so later changes to the stub's array don't alter it. With
        // no check-in stored, get(-1) throws instead of returning.
        return stub.with(data -> {
            JsonArray checkIns = data.getAsJsonArray("checkIns");
            return checkIns.get(checkIns.size() - 1).getAsJsonObject().deepCopy();
        });
    }

    /** The sample's event (alice's) made an open active-shooter alert at a point of a location, launched now. */
    private void openEventAt(int locationId, String locationName, double lat, double lon) {
        stub.with(data -> {
            // Edits the first sample event in place. when is in seconds since the epoch.
            JsonObject event = data.getAsJsonArray("activeEvents").get(0).getAsJsonObject();
            event.addProperty("locationID", locationId);
            event.addProperty("locationName", locationName);
            event.addProperty("open", true);
            event.addProperty("type", 1);
            event.addProperty("when", System.currentTimeMillis() / 1000);
            // WKT lists longitude first, so the second test's event is written as POINT (-75.104
            // 40.104).
            event.addProperty("wkt", "POINT (" + lon + " " + lat + ")");
            // with needs a return value; null, since only the edit matters.
            return null;
        });
    }
}
