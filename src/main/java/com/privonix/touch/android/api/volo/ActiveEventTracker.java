/*
 * Keeps a shared in-memory list of current events and the geofences treated as critical, and
 * refreshes it on demand. Each register call runs start, which returns early while tracking is
 * already on; otherwise it fetches events and subscribes to FCM pushes and geofence changes, each
 * of which triggers another refresh. Removing the last client stops both subscriptions. A refresh
 * first fetches user details, then requests active events and rebuilds currentEvents and
 * criticalGeofences before notifying every client. Request failures ask clients, in registration
 * order, for an activity that can resolve them.
 */
package com.privonix.touch.android.api.volo;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.privonix.touch.android.activityes.BaseActivity;
import com.privonix.touch.android.api.volo.apimodels.ActiveEvent;
import com.privonix.touch.android.api.volo.apimodels.MapObject;
import com.privonix.touch.android.api.volo.apimodels.UserDetails;
import com.privonix.touch.android.fcm.FcmNotifier;
import com.privonix.touch.android.models.PushNotification;
import com.privonix.touch.android.services.LocationTrackerService;
import com.privonix.touch.android.utils.LocationTracker;
import com.privonix.touch.android.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActiveEventTracker {
    /**
     * A client is told after each successful refresh; returning null from onResolutionRequired
     * means this client cannot host failure resolution, so the next client is asked.
     */
    public interface Callback {
        void onNewEventsReceived();
        @Nullable
        BaseActivity onResolutionRequired();
    }

    private class EventRequestHandler {
        private class UserDetailsCallback implements UserDetailsGetter.Callback {
            @Override
            public boolean onTaskStarted() {
                return true;
            }
            @Override
            public void onResult(UserDetails userDetails) {
                // After stop, a user-details result that arrives late does not start an events
                // request.
                if (isRunning) {
                    alertEventsGetter.getAlertEvents(userDetails);
                }
            }
            @Override
            public void onTaskFinished() {}
            @Override
            @Nullable
            public Context onFailure() {
                return clientsHandler.getResolutionActivity();
            }
        }

        private class AlertEventsGetter implements VoloRequestHandler.Callback<List<ActiveEvent>, Void> {
            /**
             * Held only for the current request so onResponse can check isAdmin; end resets it
             * together with isInRequest.
             */
            private UserDetails userDetails;
            private boolean isInRequest;

            AlertEventsGetter() {};

            @Override
            public boolean onTaskStarted() {
                return true;
            }

            /**
             * While a request is in flight, further calls are ignored rather than queued, so
             * overlapping triggers collapse into the pending request.
             */
            void getAlertEvents(UserDetails userDetails) {
                if (isInRequest) {
                    return;
                }
                isInRequest = true;
                this.userDetails = userDetails;
                // Without a current geofence the request passes 0 as the geofence id.
                MapObject currentGeofence = LocationTrackerService.getInstance().getCurrentGeofence();
                if (currentGeofence != null) {
                    VoloRequestHandler.getInstance().getActiveEvents(currentGeofence.id, this);
                }
                else {
                    VoloRequestHandler.getInstance().getActiveEvents(0, this);
                }
            }

            @Override
            public boolean onResponse(List<ActiveEvent> data, int responseCode, boolean isFromCache, @Nullable Void extraParam) {
                // A null response leaves the previous lists and lastCriticalGeofence unchanged and
                // sends no notification.
                if (data == null) {
                    return false;
                }

                currentEvents.clear();
                criticalGeofences.clear();
                boolean hasCritical = false;
                long now = new Date().getTime();

                MapObject currentGeofence = LocationTrackerService.getInstance().getCurrentGeofence();
                ArrayList<MapObject> geofencesWithAccess = GeofencesGetter.getInstance().getGeofencesWithAccess();
                // Each event is assigned to the geofence containing its point, and events outside
                // every geofence are dropped. Open events are listed when they are in the current
                // geofence. Admins also see open events in any other geofence they can access.
                // Non-admins also see open events in lastCriticalGeofence, so a geofence stays
                // critical after the user leaves it, as long as it still has open events.
                for (ActiveEvent ae : data) {
                    MapObject geofence = GeofencesGetter.getInstance().getGeofenceFor(ae.point.getAsLatLng());
                    if (geofence == null) {
                        continue;
                    }
                    if (ae.open) {
                        if (Utils.areObjectsEqual(geofence, currentGeofence)) {
                            // Because this updates lastCriticalGeofence during the loop, order
                            // matters: if the previous critical geofence was A and the user is now
                            // in B, A's events are listed only when they come before the first B
                            // event in data.
                            lastCriticalGeofence = geofence;
                            currentEvents.add(ae);
                            criticalGeofences.add(geofence);
                            hasCritical = true;
                            continue;
                        }
                        if (userDetails.isAdmin) {
                            // Admin events in other accessible geofences do not keep the last critical geofence alive
                            if (geofencesWithAccess.contains(geofence)) {
                                currentEvents.add(ae);
                                criticalGeofences.add(geofence);
                            }
                        }
                        else if (Utils.areObjectsEqual(lastCriticalGeofence, geofence)) {
                            currentEvents.add(ae);
                            criticalGeofences.add(geofence);
                            hasCritical = true;
                        }
                        continue;
                    }
                    // Closed events of these three types are never listed, regardless of age.
                    if (ae.type == ActiveEvent.Type.ALL_CLEAR || ae.type == ActiveEvent.Type.ACTIVE_SHOOTER || ae.type == ActiveEvent.Type.TEST_ACTIVE_SHOOTER) {
                        continue;
                    }
                    // Closed events stay listed for one hour
                    if (now - ae.when.getTime() < 60 * 60 * 1000) {
                        // Example: with now at 12:59:59 an event closed at 12:00 is kept; at
                        // 13:00:00 the difference is exactly 3,600,000 ms and it is dropped.
                        currentEvents.add(ae);
                    }
                }

                // Only matches on the current geofence or on the previous critical geofence set
                // hasCritical; admin-only matches do not, so they cannot keep lastCriticalGeofence
                // alive.
                if (!hasCritical) {
                    lastCriticalGeofence = null;
                }

                // Clients are notified on every non-null response, even when nothing changed.
                clientsHandler.notifyClientsOfNewAlerts();
                return true;
            }

            @Nullable
            @Override
            public Context onFailure(Throwable t) {
                return clientsHandler.getResolutionActivity();
            }

            @Override
            public boolean onRequestFromCache() {
                return false;
            }

            @Override
            public void onTaskFinished() {
            }

            @Override
            public void end() {
                isInRequest = false;
                this.userDetails = null;
            }
        }

        private UserDetailsGetter userDetailsGetter;
        private AlertEventsGetter alertEventsGetter;

        EventRequestHandler() {
            userDetailsGetter = new UserDetailsGetter(new UserDetailsCallback());
            alertEventsGetter = new AlertEventsGetter();
        }

        void getEvents() {
            userDetailsGetter.getUserDetails();
        }
    }

    /**
     * Callbacks are kept in registration order. Duplicates are allowed, and remove drops one
     * occurrence, so a callback registered twice must be unregistered twice before tracking stops.
     */
    private class ClientsHandler {
        private ArrayList<Callback> callbacks;

        ClientsHandler() {
            callbacks = new ArrayList<>();
        }

        int clientsNr() {
            return callbacks.size();
        }

        void add(Callback callback) {
            callbacks.add(callback);
        }

        void remove(Callback callback) {
            callbacks.remove(callback);
        }

        void notifyClientsOfNewAlerts() {
            for (Callback callback : callbacks) {
                callback.onNewEventsReceived();
            }
        }

        @Nullable
        BaseActivity getResolutionActivity() {
            // The first client returning a non-null activity wins, and later clients are not
            // asked.
            for (Callback callback : callbacks) {
                BaseActivity resolutionActivity = callback.onResolutionRequired();
                if (resolutionActivity != null) {
                    return resolutionActivity;
                }
            }
            return null;
        }
    }

    private class FcmHandler implements FcmNotifier.Callback {
        @Override
        public void onFcmPushReceived(PushNotification pushNotification) {
            // Any push triggers a refresh; the notification contents are not inspected.
            eventRequestHandler.getEvents();
        }
    }

    private class GeofenceUpdateHandler implements LocationTrackerService.Callback {
        @Override
        public void onEvent(LocationTrackerService.Event event) {
            if (event == LocationTrackerService.Event.CURRENT_GEOFENCE_CHANGED) {
                // Moving out of all geofences does not trigger a refresh, so the lists keep their
                // last contents until another trigger arrives.
                if (LocationTrackerService.getInstance().getCurrentGeofence() != null) {
                    eventRequestHandler.getEvents();
                }
            }
        }

        @Override
        public boolean onPermissionRequired(LocationTracker.PermissionRequestProcess permissionRequestProcess) {
            return false;
        }

        @Nullable
        @Override
        public BaseActivity onResolutionRequired() {
            return clientsHandler.getResolutionActivity();
        }

        @Override
        public void onLocationExtractionFailed(Exception e) {
        }
    }

    private static ActiveEventTracker instance;

    /**
     * True between start and stop; it gates both start re-entry and the events request after user
     * details arrive.
     */
    private boolean isRunning;
    /**
     * Holds open events that pass the geofence rules plus closed events from the last hour.
     */
    private ArrayList<ActiveEvent> currentEvents;
    /**
     * The critical geofence from earlier refreshes that keeps non-admin users seeing its open
     * events; null when there is none.
     */
    private MapObject lastCriticalGeofence;
    /**
     * Gets one entry per listed open event, so a geofence with two open events appears twice.
     */
    private ArrayList<MapObject> criticalGeofences;

    private FcmHandler fcmHandler;
    private GeofenceUpdateHandler geofenceUpdateHandler;
    private EventRequestHandler eventRequestHandler;
    private ClientsHandler clientsHandler;

    /**
     * Lazily created on first call; there is no locking around creation.
     */
    public static ActiveEventTracker getInstance() {
        if (instance == null) {
            instance = new ActiveEventTracker();
        }
        return instance;
    }

    private ActiveEventTracker() {
        currentEvents = new ArrayList<>();
        criticalGeofences = new ArrayList<>();
        fcmHandler = new FcmHandler();
        geofenceUpdateHandler = new GeofenceUpdateHandler();
        eventRequestHandler = new EventRequestHandler();
        clientsHandler = new ClientsHandler();
    }

    private void start() {
        if (isRunning) {
            return;
        }
        isRunning = true;
        // The first fetch is issued before subscribing to pushes and geofence changes.
        eventRequestHandler.getEvents();
        // The no-argument Handler binds to the calling thread's Looper, so register must be called
        // from a looper thread such as the main thread.
        FcmNotifier.getInstance().registerCallback(fcmHandler, new Handler());
        LocationTrackerService.getInstance().connect(geofenceUpdateHandler);
    }

    private void stop() {
        // The lists are kept after stopping; erase is the call that clears them.
        isRunning = false;
        FcmNotifier.getInstance().unregisterCallback(fcmHandler);
        LocationTrackerService.getInstance().disconnect(geofenceUpdateHandler);
    }

    public void register(Callback callback) {
        clientsHandler.add(callback);
        start();
    }

    public void unregister(Callback callback) {
        clientsHandler.remove(callback);
        // Tracking stops only once no callbacks remain.
        if (clientsHandler.clientsNr() == 0) {
            stop();
        }
    }

    public void update() {
        // User details are still fetched, but the events request only follows while tracking is
        // running.
        eventRequestHandler.getEvents();
    }

    /**
     * Clears state without notifying clients.
     */
    public void erase() {
        lastCriticalGeofence = null;
        criticalGeofences.clear();
        currentEvents.clear();
    }

    /**
     * Returns the live list, whose contents are replaced in place on every refresh.
     */
    public ArrayList<ActiveEvent> getCurrentEvents() {
        return currentEvents;
    }

    public boolean isInCriticalEvent() {
        // True for any listed open event, including an admin's events in other geofences, not only
        // the current one.
        return getCriticalEvents().size() > 0;
    }

    public boolean isInCriticalGeofence() {
        MapObject currentGeofence = LocationTrackerService.getInstance().getCurrentGeofence();
        if (currentGeofence == null) {
            return false;
        }
        // Compares with contains, i.e. equals, while the other lookups use Utils.areObjectsEqual.
        return criticalGeofences.contains(currentGeofence);
    }

    @Nullable
    public ActiveEvent getCriticalEventInCurrentGeofence() {
        MapObject currentGeofence = LocationTrackerService.getInstance().getCurrentGeofence();
        if (currentGeofence == null) {
            return null;
        }
        ArrayList<ActiveEvent> criticalEvents = getCriticalEvents();
        for (ActiveEvent ae : criticalEvents) {
            if (Utils.areObjectsEqual(currentGeofence, GeofencesGetter.getInstance().getGeofenceFor(ae.point.getAsLatLng()))) {
                return ae;
            }
        }
        return null;
    }

    /**
     * Builds a new list on each call by keeping only open events from currentEvents.
     */
    public ArrayList<ActiveEvent> getCriticalEvents() {
        ArrayList<ActiveEvent> criticalList = new ArrayList<>();
        for (ActiveEvent ae : currentEvents) {
            if (ae.open) {
                criticalList.add(ae);
            }
        }
        return criticalList;
    }

    public ArrayList<MapObject> getCriticalGeofences() {
        // Returns the live list, which the next refresh rebuilds in place.
        return criticalGeofences;
    }
}
