/*
 * Robolectric tests of the map tab and its dialogs for user 1 against the stub server. Tests first
 * shape the stub's data, with an event point set through fireAt or user 2's last location through
 * placeBob. They then log in, open the map and look up markers and polygons by position through
 * markerAt. Event and employee markers are looked for only after reopenMap. Every test logs in
 * through logInAsAlice, which sets the controller that close destroys.
 */
package com.privonix.touch.android;

import android.view.View;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.privonix.touch.android.activityes.MainActivity;
import com.privonix.touch.android.api.volo.GeofencesGetter;
import com.privonix.touch.android.dialogs.ActiveEventDialog;
import com.privonix.touch.android.dialogs.EventListDialog;
import com.privonix.touch.android.dialogs.MapDisplaysDialog;
import com.privonix.touch.android.dialogs.UserDialog;
import com.privonix.touch.android.fragments.MapFragment;
import com.privonix.touch.android.fragments.PrivacyFragment;
import com.privonix.touch.android.fragments.quickMessage.QMSendMessageFragment;
import com.privonix.touch.android.stubserver.StubState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static com.privonix.touch.android.AppDriver.find;
import static com.privonix.touch.android.AppDriver.later;
import static com.privonix.touch.android.AppDriver.launch;
import static com.privonix.touch.android.AppDriver.launchLoggedIn;
import static com.privonix.touch.android.AppDriver.noStartPrompt;
import static com.privonix.touch.android.AppDriver.onMainScreen;
import static com.privonix.touch.android.AppDriver.shown;
import static com.privonix.touch.android.AppDriver.tap;
import static com.privonix.touch.android.AppDriver.text;
import static com.privonix.touch.android.AppDriver.user;
import static com.privonix.touch.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(StubServerRunner.class)
public class MapTest {

    /**
     * Where the Warehouse location's marker sits, inside the third fence.
     */
    private static final LatLng WAREHOUSE_POINT = new LatLng(40.105, -75.105);
    /**
     * The event point, also inside the third fence, which runs from 40.1 to 40.11 and from -75.11
     * to -75.1.
     */
    private static final LatLng FIRE = new LatLng(40.104, -75.104);

    private final StubState stub = StubServerRunner.server().state();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        noStartPrompt();
    }

    /** Ends the activity, so its map leaves the app's trackers before the next test. */
    @After
    public void close() {
        // controller is used without a null check; every test sets it before this runs.
        controller.pause().stop().destroy();
    }

    @Test
    public void theMapShowsTheLocationsAndTheActiveEvents() {
        fireAt(FIRE);
        MainActivity activity = logInAsAlice();
        GoogleMap map = openMap(activity);
        // The index order is asserted, so the three fences must be drawn in this order.
        waitFor("the locations", () -> markerAt(map, WAREHOUSE_POINT) != null && map.getPolygons().size() == 3);
        assertEquals("Warehouse", markerAt(map, WAREHOUSE_POINT).getTitle());
        assertEquals(polygon(40.0, -75.0, 40.01, -74.99), map.getPolygons().get(0).getPoints());
        assertEquals(polygon(40.008, -75.0, 40.01, -74.99), map.getPolygons().get(1).getPoints());
        assertEquals(polygon(40.1, -75.11, 40.11, -75.1), map.getPolygons().get(2).getPoints());
        // The event marker is looked for only after the reopen, and unlike a location marker it
        // has no title.
        GoogleMap again = reopenMap(activity);
        waitFor("the event", () -> markerAt(again, FIRE) != null);
        assertNull(markerAt(again, FIRE).getTitle());
    }

    @Test
    public void theEmployeesOfAFenceAppearAndMoveOnTheNextPoll() {
        // The first position lies in the first fence and the later one in the third.
        LatLng bob = new LatLng(40.006, -74.996), bobLater = new LatLng(40.108, -75.108);
        placeBob(bob);
        MainActivity activity = logInAsAlice();
        openMap(activity);
        GoogleMap map = reopenMap(activity);
        waitFor("Bob on the map", () -> markerAt(map, bob) != null);
        // Alice, in the same fence, is the user herself
        assertNull(markerAt(map, new LatLng(40.005, -74.995)));

        // The stored position changes, but the marker moves only on the next poll.
        placeBob(bobLater);
        // the 30 s count starts when the last fetch ends, which may still be on its way: the clock goes on a second a look
        waitFor("Bob where he went", () -> {
            later(Duration.ofSeconds(1));
            return markerAt(map, bobLater) != null;
        });
        // The old marker is gone, so the move replaced the marker rather than adding a second one.
        assertNull(markerAt(map, bob));

        // The user card shows the location name of the new position. The quick message button
        // shows later and leads to the send screen.
        map.clickMarker(markerAt(map, bobLater));
        UserDialog card = shown(activity, UserDialog.class);
        assertEquals("Bob Baker", text(card, R.id.txv_userName));
        assertEquals("Warehouse", text(card, R.id.txv_locationName));
        View quickMessage = card.getView().findViewById(R.id.txv_messageLaunch);
        waitFor("the quick message button", () -> quickMessage.getVisibility() == View.VISIBLE);
        quickMessage.performClick();
        waitFor("a quick message to Bob", () -> find(activity, QMSendMessageFragment.class) != null);
    }

    @Test
    public void aTapOnAnEventMarkerOpensItsDialog() {
        fireAt(FIRE);
        MainActivity activity = logInAsAlice();
        openMap(activity);
        GoogleMap map = reopenMap(activity);
        waitFor("the event", () -> markerAt(map, FIRE) != null);

        map.clickMarker(markerAt(map, FIRE));
        // Tapping centres the camera on the event and opens that marker's info window. Closing the
        // dialog hides the window again.
        ActiveEventDialog dialog = shown(activity, ActiveEventDialog.class);
        assertEquals("Alice Adams", text(dialog, R.id.txv_userName));
        assertEquals("Warehouse", text(dialog, R.id.txv_locationName));
        assertEquals(FIRE, map.getCameraPosition().target);
        assertEquals(markerAt(map, FIRE), map.getInfoWindowMarker());

        tap(dialog, R.id.frm_close);
        waitFor("the dialog to close", () -> find(activity, ActiveEventDialog.class) == null);
        assertNull(map.getInfoWindowMarker());
    }

    @Test
    public void theDisplayChoicesLastAcrossARelaunch() {
        MainActivity activity = logInAsAlice();
        GoogleMap map = openMap(activity);
        waitFor("the locations", () -> markerAt(map, WAREHOUSE_POINT) != null);
        MapDisplaysDialog displays = openDisplays(activity);
        // Satellite mode and the hidden locations take effect on the live map at once.
        tap(displays, R.id.tab_satellite);
        tap(displays, R.id.swt_locations);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertNull(markerAt(map, WAREHOUSE_POINT));

        // The relaunch replaces controller, so close destroys the new activity.
        controller.pause().stop().destroy();
        later(Duration.ofSeconds(1));
        controller = launch();
        MainActivity again = controller.get();
        waitFor("the main screen", () -> onMainScreen(again));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, openMap(again).getMapType());
        MapDisplaysDialog saved = openDisplays(again);
        assertTrue(saved.getView().findViewById(R.id.tab_satellite).isSelected());
        assertFalse(((CompoundButton) saved.getView().findViewById(R.id.swt_locations)).isChecked());
        // The alerts switch was not touched and stays on.
        assertTrue(((CompoundButton) saved.getView().findViewById(R.id.swt_alerts)).isChecked());
    }

    @Test
    public void privacyShowsNoFenceWhileTheUserIsInNone() {
        MainActivity activity = logInAsAlice();
        tap(activity, R.id.tab_privacy);
        PrivacyFragment privacy = shown(activity, PrivacyFragment.class);
        // No fix is fed here, so the static image shows in place of the map view.
        assertEquals(activity.getString(R.string.location_off_description), text(privacy, R.id.txv_description));
        assertEquals(View.GONE, privacy.getView().findViewById(R.id.mapView).getVisibility());
        assertEquals(View.VISIBLE, privacy.getView().findViewById(R.id.imv_map).getVisibility());
    }

    @Test
    public void nearbyEventsShareAMarkerWhoseListOpensEachEvent() {
        fireAt(FIRE);
        stub.with(data -> {
            // A copy of the first event with id 2 at 40.102, -75.102. Its sender's name differs so
            // the list's second row can be told apart.
            JsonObject second = data.getAsJsonArray("activeEvents").get(0).getAsJsonObject().deepCopy();
            second.addProperty("id", 2);
            second.addProperty("wkt", "POINT (-75.102 40.102)");
            second.addProperty("fN", "Bob");
            second.addProperty("lN", "Baker");
            data.getAsJsonArray("activeEvents").add(second);
            return null;
        });
        MainActivity activity = logInAsAlice();
        openMap(activity);
        GoogleMap map = reopenMap(activity);
        // The cluster marker sits at the mean: (40.104 + 40.102) / 2 = 40.103, and -75.103
        // likewise.
        LatLng between = new LatLng(40.103, -75.103);
        waitFor("one marker for both events", () -> markerAt(map, between) != null);

        map.clickMarker(markerAt(map, between));
        EventListDialog list = shown(activity, EventListDialog.class);
        assertEquals("2 Events", text(list, R.id.txv_title));
        RecyclerView events = list.getView().findViewById(R.id.rv_list);
        waitFor("the events listed", () -> events.getChildCount() == 2);
        // Clicking the second row opens that event and closes the list.
        events.getChildAt(1).performClick();
        assertEquals("Bob Baker", text(shown(activity, ActiveEventDialog.class), R.id.txv_userName));
        assertNull(find(activity, EventListDialog.class));
    }

    private MainActivity logInAsAlice() {
        controller = launchLoggedIn("alice@example.test", "Alice#2024");
        return controller.get();
    }

    /** Opens the map tab and waits for its map; the places and the fences the user may see arrive as well. */
    private static GoogleMap openMap(MainActivity activity) {
        tap(activity, R.id.tab_map);
        MapView view = shown(activity, MapFragment.class).getView().findViewById(R.id.map);
        waitFor("the map", () -> view.getMap() != null);
        // Waits until the getter holds all three places the sample gives access to, matching the
        // three polygons.
        waitFor("the places", () -> GeofencesGetter.getInstance().getGeofencesWithAccess().size() == 3);
        return view.getMap();
    }

    /**
     * Goes to the messages and back to the map. The first time, the events and employees are asked for
     * before the places arrive, and the app keeps those in no known place off the map.
     */
    private static GoogleMap reopenMap(MainActivity activity) {
        tap(activity, R.id.tab_messages);
        // The map fragment must be gone so that openMap meets a new one.
        waitFor("the messages tab", () -> find(activity, MapFragment.class) == null);
        return openMap(activity);
    }

    private static MapDisplaysDialog openDisplays(MainActivity activity) {
        View button = find(activity, MapFragment.class).getView().findViewById(R.id.imv_mapSettings);
        // The settings button starts hidden and is clicked only once it shows.
        waitFor("the map settings button", () -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        return shown(activity, MapDisplaysDialog.class);
    }

    /** A cluster's marker sits at the mean of its items, so positions are compared to a micro-degree. */
    private static Marker markerAt(GoogleMap map, LatLng position) {
        // Returns the first marker within 1e-6 degrees on both axes, or null when none is.
        for (Marker marker : map.getMarkers())
            if (Math.abs(marker.getPosition().latitude - position.latitude) < 1e-6
                    && Math.abs(marker.getPosition().longitude - position.longitude) < 1e-6)
                return marker;
        return null;
    }

    /** A rectangle as the sample data's WKT gives it: closed, counter-clockwise from the south-west corner. */
    private static List<LatLng> polygon(double south, double west, double north, double east) {
        // polygon(40.0, -75.0, 40.01, -74.99) gives the south-west, south-east, north-east and
        // north-west corners, then the south-west again: five points.
        return Arrays.asList(new LatLng(south, west), new LatLng(south, east), new LatLng(north, east),
                new LatLng(north, west), new LatLng(south, west));
    }

    /** The sample's fire, closed (so no alarm prompts) and launched now, which keeps it on the map for an hour. */
    private void fireAt(LatLng position) {
        stub.with(data -> {
            // Only when and wkt change; the event stays closed. The WKT is longitude first.
            JsonObject event = data.getAsJsonArray("activeEvents").get(0).getAsJsonObject();
            event.addProperty("when", System.currentTimeMillis() / 1000);
            event.addProperty("wkt", "POINT (" + position.longitude + " " + position.latitude + ")");
            return null;
        });
    }

    /** Bob's last reported location, as the location updates store it. */
    private void placeBob(LatLng position) {
        stub.with(data -> {
            // when is in seconds, as in fireAt. add replaces any earlier lastLocation on user 2's
            // record.
            JsonObject at = new JsonObject();
            at.addProperty("lat", position.latitude);
            at.addProperty("lon", position.longitude);
            at.addProperty("when", System.currentTimeMillis() / 1000);
            user(data, 2).add("lastLocation", at);
            return null;
        });
    }
}
