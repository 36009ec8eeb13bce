package com.privonix.touch.android;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.privonix.touch.android.activityes.MainActivity;
import com.privonix.touch.android.api.volo.ActiveEventTracker;
import com.privonix.touch.android.api.volo.GeofencesGetter;
import com.privonix.touch.android.dialogs.BaseDialogFragment;
import com.privonix.touch.android.fragments.panic.PanicFragment;
import com.privonix.touch.android.services.LocationTrackerService;
import com.privonix.touch.android.utils.DataCacheSystem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import static com.privonix.touch.android.AppDriver.dropInstances;
import static com.privonix.touch.android.AppDriver.find;
import static com.privonix.touch.android.AppDriver.later;
import static com.privonix.touch.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in location tracking, which Robolectric doesn't play: the permissions, the tracking
 * service run as Android runs it, fixes from the GPS, and the end of the process with its activity.
 */
public final class TrackingHost {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so endProcess can take the activity down; null before launchLoggedIn and after
     * endProcess.
     */
    private ActivityController<MainActivity> activity;
    /** The tracking service, once the app has started it. */
    ServiceController<LocationTrackerService.LocationService> service;

    /** The user has granted the location permissions, in the background too. */
    public void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** Logs in and waits for the main screen; the activity lasts till the process ends. */
    public MainActivity launchLoggedIn(String user, String password) {
        activity = AppDriver.launchLoggedIn(user, password);
        return activity.get();
    }

    /** Logs alice (ASAP) in, lets her panic screen start tracking, and starts the service it asked for. */
    public MainActivity aliceTracked() {
        MainActivity main = launchLoggedIn("alice@example.test", "Alice#2024");
        waitFor("the panic screen", () -> find(main, PanicFragment.class) != null);
        later(Duration.ofMillis(200));
        // host() hands on only starts already queued, so the service must have been asked for by
        // now.
        host();
        return main;
    }

    /** What Android does for each service the app started: creates it once, then hands it each start. */
    public void host() {
        Intent intent;
        // Each call takes one queued start, so the loop ends once every pending start is handed
        // on.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Any other started service fails the test.
            assertEquals(LocationTrackerService.LocationService.class.getName(), intent.getComponent().getClassName());
            // Only the first start creates the service, as Android runs onCreate once per
            // instance.
            if (service == null)
                service = Robolectric.buildService(LocationTrackerService.LocationService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        // Runs what the service posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GPS fix at the point, now, moving at 10 m/s (22 mph), delivered to the app's location listeners. */
    public void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setSpeed(10);
        location.setTime(System.currentTimeMillis());
        // This is Robolectric's SystemClock, so it follows the test's clock, not the machine's.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The process ends: its activity and service go, and with them the singletons that the next test's process makes anew. */
    public void endProcess() throws Exception {
        // Either may be null when nothing was launched or started, so any test can end with this.
        if (activity != null)
            activity.pause().stop().destroy();
        if (service != null)
            service.destroy();
        dropInstances(LocationTrackerService.class, GeofencesGetter.class, ActiveEventTracker.class,
                BaseDialogFragment.DialogTracker.class, DataCacheSystem.class);
        // Cleared so a second call skips the destroys.
        activity = null;
        service = null;
    }
}
