/*
 * Runs continuous high-accuracy location updates through the fused provider and reports them to
 * one client Callback. startTracking checks permissions first, then asks the settings client
 * whether the device settings satisfy the request, and only a successful check lets
 * OnSettingsOkTrackerStarter register the update listener. A resolvable settings failure is sent
 * to an activity through ActivityResultMessenger, and a positive result calls startTracking again.
 * The four nullable fields hold the pending stage, stale listeners compare themselves with their
 * field and drop out, and stopTracking clears them.
 */
package com.privonix.touch.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.privonix.touch.android.App;
import com.privonix.touch.android.activityes.BaseActivity;
import com.privonix.touch.android.exceptions.PermissionDeniedException;
import com.privonix.touch.android.services.SystemLogHandler;
import com.privonix.touch.android.utils.PermissionHandler.Permission;

import java.util.ArrayList;

public class LocationTracker {
    /**
     * Used for both the normal and the fastest interval, so continuous fixes arrive at most once
     * per 10 000 ms.
     */
    private static final int TIME_INTERVAL = 10 * 1000; //10 seconds
    private final Callback clientCallback;
    private final FusedLocationProviderClient locationProvider = new FusedLocationProviderClient(App.getContext());
    /**
     * Non-null once updates are registered with the provider; the same object also receives
     * one-shot fixes from requestNewLocation.
     */
    private LocationUpdateCallback locationUpdateCallback;
    /**
     * Set while a settings-resolution screen is open; its result acts only if this field still
     * points to it.
     */
    private ActivityResultTrackerStarter activityResultTrackerStarter;
    /**
     * Set between the settings check and its outcome; a listener that no longer matches this field
     * ignores its result.
     */
    private OnSettingsOkTrackerStarter settingsOkTrackerStarter;
    /**
     * Non-null while a permission request is in flight, which keeps requestMissingPermissions from
     * starting a second one.
     */
    private PermissionsCallback permissionsCallback;

    public LocationTracker(Callback clientCallback) {
        this.clientCallback = clientCallback;
    }

    /**
     * True during every stage: settings check pending, resolution screen pending, or updates
     * active, so startTracking does nothing in any of them.
     */
    public boolean isTracking() {
        return locationUpdateCallback != null || settingsOkTrackerStarter != null ||
                activityResultTrackerStarter != null;
    }

    /**
     * Checks LOCATION and then BACKGROUND_LOCATION and returns those not granted, whether or not a
     * request is made. A request starts only if the list is non-empty and none is in flight; with
     * only background missing it returns [BACKGROUND_LOCATION] and asks for it.
     */
    public ArrayList<PermissionHandler.Permission> requestMissingPermissions() {
        ArrayList<PermissionHandler.Permission> missingPrems = new ArrayList<>();
        if (!Permission.LOCATION.isGranted())
            missingPrems.add(Permission.LOCATION);

        if (!PermissionHandler.Permission.BACKGROUND_LOCATION.isGranted())
            missingPrems.add(PermissionHandler.Permission.BACKGROUND_LOCATION);

        // A request in flight already owns the prompt flow, so this call only reports what is
        // missing.
        if (permissionsCallback != null) return missingPrems;

        if (missingPrems.size() != 0) {
            FirebaseCrashlytics.getInstance().log("LocationTracker:----------------- missingPremissions-------------------");
            for (PermissionHandler.Permission perm : missingPrems) {
                for (String subPerm : perm.getSubPermissions())
                    FirebaseCrashlytics.getInstance().log(subPerm );
            }
            FirebaseCrashlytics.getInstance().log("LocationTracker:======================================");

            // Stored before the request so any re-entrant call sees a request in flight.
            permissionsCallback = new PermissionsCallback();
            PermissionHandler.getInstance().requestPermissions(permissionsCallback, missingPrems);
        }
        return missingPrems;
    }

    /**
     * Order is permissions, then settings check, then updates. Only a missing foreground LOCATION
     * stops here; a missing background permission alone lets tracking continue while it is
     * requested. When LOCATION is granted later, PermissionsCallback calls this again.
     */
    public void startTracking() {
        if (isTracking())
            return;

        FirebaseCrashlytics.getInstance().log("LocationTracker: starting tracking" );
        ArrayList<PermissionHandler.Permission> missingPerms = requestMissingPermissions();
        if (missingPerms.contains(PermissionHandler.Permission.LOCATION))
            return;

        LocationRequest locationRequest = new LocationRequest();
        // The request never expires, and with the 10 m smallest displacement below, a fix is also
        // held back until the device has moved at least that far.
        locationRequest.setExpirationDuration(Long.MAX_VALUE);
        locationRequest.setInterval(TIME_INTERVAL);
        locationRequest.setFastestInterval(TIME_INTERVAL);
        // A maximum wait of zero means fixes are not batched but delivered one by one.
        locationRequest.setMaxWaitTime(0L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setSmallestDisplacement(10);

        //Here we start the tracking if the settings of the device are ok with this app.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);

        Task<LocationSettingsResponse> task =
                LocationServices.getSettingsClient(App.getContext()).checkLocationSettings(builder.build());

        // Assigned before the listeners are attached so that their identity check against this
        // field passes.
        settingsOkTrackerStarter = new OnSettingsOkTrackerStarter(locationRequest);
        task.addOnFailureListener(settingsOkTrackerStarter);
        task.addOnSuccessListener(settingsOkTrackerStarter);
    }

    /**
     * Clearing the two starter fields makes any pending settings or resolution result see itself
     * as stale and return without starting updates.
     */
    public void stopTracking() {
        if (locationUpdateCallback != null) {
            locationProvider.removeLocationUpdates(locationUpdateCallback);
            locationUpdateCallback = null;
        }
        settingsOkTrackerStarter = null;
        activityResultTrackerStarter = null;
    }

    public void requestNewLocation() {
        // A one-shot fix is requested only while continuous updates are active, and it is
        // delivered through the same listener.
        if (isTracking() && locationUpdateCallback != null) {
            final Task<Location> locationTask = locationProvider.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null);
            locationTask.addOnSuccessListener(locationUpdateCallback);
            locationTask.addOnFailureListener(locationUpdateCallback);
        }
    }

    /**
     * Listens to both the continuous LocationCallback and the one-shot getCurrentLocation task;
     * every delivered fix is recorded with SystemLogHandler before it reaches the client.
     */
    private class LocationUpdateCallback extends LocationCallback implements OnSuccessListener<Location>, OnFailureListener {

        private void notifyClient(Location location) {
            SystemLogHandler.getInstance().recordLocationExtraction();
            clientCallback.onLocationReceived(location);
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // A null result or a result without a last location is only logged, never forwarded to
            // the client.
            if (locationResult != null && locationResult.getLastLocation() != null)
                notifyClient(locationResult.getLastLocation());
            else if (locationResult == null)
                FirebaseCrashlytics.getInstance().log("LocationTracker: received null locationResult");
            else
                FirebaseCrashlytics.getInstance().log("LocationTracker: locationResult.getLastLocation() is null");
        }

        @Override
        public void onSuccess(Location location) {
            // A one-shot task that completes after stopTracking is dropped here.
            if (isTracking()) {
                if (location != null)
                    notifyClient(location);
                else
                    FirebaseCrashlytics.getInstance().log("LocationTracker: onSuccess(): location is null");
            }
        }

        @Override
        public void onFailure(@NonNull Exception e) {
            if (isTracking())
                clientCallback.singleLocationExtractionFailed(e);
        }
    }

    /**
     * Hands each prepared permission process to the client, wrapped as a PermissionRequestProcess,
     * and resumes tracking once the request finishes.
     */
    private class PermissionsCallback implements PermissionHandler.Callback {

        @Override
        public void onReady(PermissionHandler.Process process) {
            // Background location is cancelled outright while foreground LOCATION is still denied,
            // and the in-flight marker is cleared.
            if (process.permission == Permission.BACKGROUND_LOCATION &&
                    !Permission.LOCATION.isGranted()) {
                permissionsCallback = null;
                process.cancel();
            } else {
                clientCallback.onPermissionRequest(new PermissionRequestProcess(process));
            }
        }

        @Override
        public void onRequestPermissionsResult(PermissionHandler.Permission permission, boolean wasDeny) {
            FirebaseCrashlytics.getInstance().log(permission.toString());
            FirebaseCrashlytics.getInstance().log("LocationTracker: -------------denied subPermissions---------------");
            for (String subPerm : permission.getUnGrantedSubPermissions())
                FirebaseCrashlytics.getInstance().log(subPerm );
            FirebaseCrashlytics.getInstance().log("LocationTracker: ===============================");

            // After a denial the marker stays set, so later requestMissingPermissions calls return
            // the list without prompting again.
            if (!wasDeny)
                permissionsCallback = null;

            // Re-enters startTracking whenever LOCATION is granted, even if only another
            // permission was answered; startTracking returns at once if already tracking.
            if (Permission.LOCATION.isGranted())
                startTracking();
            else
                clientCallback.onFail(new PermissionDeniedException(Permission.LOCATION, PermissionDeniedException.Type.SYSTEM_DENIAL));
        }
    }

    /**
     * Handle given to the client: start shows the prompt on the given activity, and cancel also
     * clears the in-flight marker so a later call can prompt again.
     */
    public class PermissionRequestProcess {
        private final PermissionHandler.Process process;

        private PermissionRequestProcess(PermissionHandler.Process process) {
            this.process = process;
        }

        public void start(BaseActivity activity) {
            process.start(activity);
        }

        public void cancel() {
            permissionsCallback = null;
            process.cancel();
        }

        public PermissionHandler.Permission getPermission() {
            return process.permission;
        }
    }

    private class OnSettingsOkTrackerStarter implements OnSuccessListener<LocationSettingsResponse>, OnFailureListener {
        private LocationRequest locationRequest;

        OnSettingsOkTrackerStarter(LocationRequest locationRequest) {
            this.locationRequest = locationRequest;
        }

        @Override
        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
            // Ignored if stopTracking cleared the field or it now holds another starter.
            if (settingsOkTrackerStarter != this)
                return;

            FirebaseCrashlytics.getInstance().log("LocationTracker: settings ok" );
            // Keeps a second update listener from being registered with the provider.
            if (locationUpdateCallback == null) {
                locationUpdateCallback = new LocationUpdateCallback();
                FirebaseCrashlytics.getInstance().log("LocationTracker: setting location updates" );
                locationProvider.requestLocationUpdates(locationRequest, locationUpdateCallback, null);
                clientCallback.onTrackingStarted();
            }
            // Clearing this leaves locationUpdateCallback as the only sign that tracking is on.
            settingsOkTrackerStarter = null;
        }

        @Override
        public void onFailure(@NonNull Exception e) {
            if (settingsOkTrackerStarter != this)
                return;

            // For a resolvable failure the client supplies an activity; null ends the attempt
            // without onFail. Otherwise the result starter is registered under this tracker and
            // the system dialog is launched with the returned request code.
            if (e instanceof ResolvableApiException) {
                FirebaseCrashlytics.getInstance().log("LocationTracker: settings not ok, resolvable" );
                BaseActivity activity = clientCallback.onResolutionNeeded();
                if (activity == null)
                    settingsOkTrackerStarter = null;
                else {
                    ResolvableApiException exeption = (ResolvableApiException) e;
                    try {
                        // Set before launching so the later result passes the starter's identity
                        // check.
                        activityResultTrackerStarter = new ActivityResultTrackerStarter();
                        int code = ActivityResultMessenger.getInstance().registerCallback(LocationTracker.this, activityResultTrackerStarter);
                        exeption.startResolutionForResult(activity, code );
                    } catch (IntentSender.SendIntentException s) {
                        FirebaseCrashlytics.getInstance().log("LocationTracker: failed to resolve failure" );
                        clientCallback.onFail(s);
                    }
                }
            } else {
                FirebaseCrashlytics.getInstance().log("LocationTracker: settings not ok, unresolvable" );
                clientCallback.onFail(e);
            }
            // Cleared on every path through this failure handler.
            settingsOkTrackerStarter = null;
        }
    }

    /**
     * Receives the resolution screen's result and returns true in every case.
     */
    private class ActivityResultTrackerStarter implements ActivityResultMessenger.Callback {
        @Override
        public boolean onActivityResult(BaseActivity abstractActivity, int resultCode, Intent data) {
            if (activityResultTrackerStarter != this)
                return true;

            // Cleared before calling startTracking, which would otherwise see isTracking as true
            // and return at once.
            activityResultTrackerStarter = null;

            if (resultCode == Activity.RESULT_OK) {
                startTracking();
            } else {
                Exception e = new Exception("Settings resolution Failed");
                clientCallback.onFail(e);
            }
            return true;
        }
    }

    public interface Callback {
        void onTrackingStarted();

        /**
         * Returning null abandons settings resolution; onFail is not called in that case.
         */
        @Nullable
        BaseActivity onResolutionNeeded();

        void onFail(Exception exception);

        void singleLocationExtractionFailed(Exception exception);

        void onLocationReceived(Location location);

        void onPermissionRequest(PermissionRequestProcess permissionRequest);
    }
}
