/*
 * Caches all geofences and the subset the user can access, and refetches when forced or when the
 * last fresh load is more than an hour old. A refresh requests locations, drops (0, 0) points and
 * shapes left empty, then, from end, requests location access and matches it to geofences by id.
 * Waiting clients are notified once access arrives and are cleared when the round ends. Callers
 * arriving during a round join it, because requestNewLocations ignores calls while a request is in
 * flight. getGeofenceFor maps a point or an id to a cached geofence.
 */
package com.privonix.touch.android.api.volo;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.maps.android.PolyUtil;
import com.privonix.touch.android.api.volo.apimodels.LocationAccess;
import com.privonix.touch.android.api.volo.apimodels.MapObject;

import java.util.ArrayList;
import java.util.Date;

public class GeofencesGetter {

    /**
     * Freshness window used by areGeofencesUpToDate.
     */
    private static final int UPDATE_INTERVAL_HOURS = 1;

    /**
     * resolutionRequired returning null means this client cannot host failure resolution, so the
     * next one is asked.
     */
    public interface Callback {
        void onLocationsReceived(ArrayList<MapObject> geofences, ArrayList<MapObject> geofencesWithAccess);
        @Nullable
        Context resolutionRequired();
    }

    private class LocationsRequestHandler implements VoloRequestHandler.Callback<ArrayList<MapObject>, Void> {
        private class LocationAccessCallback implements VoloRequestHandler.Callback<ArrayList<LocationAccess>, Void> {
            @Override
            public boolean onTaskStarted() {
                return true;
            }
            @Override
            public boolean onResponse(ArrayList<LocationAccess> data, int responseCode, boolean isFromCache, @Nullable Void extraParam) {
                if (data == null) {
                    return false;
                }
                // Rebuilt from geofences in their own order. A geofence is kept when any access
                // entry has its id, and access ids without a geofence are ignored.
                geofencesWithAccess.clear();
                for (MapObject mo : geofences) {
                    for (LocationAccess la : data) {
                        if (la.id == mo.id) {
                            geofencesWithAccess.add(mo);
                            break;
                        }
                    }
                }
                // The cache is marked fresh only when both the locations and the access data came
                // from the network. Cached data is still delivered, but the next call refetches.
                if (!isFromCache && locationsUpdated) {
                    lastUpdated = new Date().getTime();
                }
                // Clients receive the live lists, not copies.
                for (Callback callback : clientCallbacks) {
                    callback.onLocationsReceived(geofences, geofencesWithAccess);
                }

                FirebaseCrashlytics.getInstance().log("GeofenceGetter: access to geofences received, size: " + geofencesWithAccess.size());
                return true;
            }

            @Nullable
            @Override
            public Context onFailure(Throwable t) {
                FirebaseCrashlytics.getInstance().log("GeofenceGetter: access to geofences request failed: " + t.getMessage());
                // Asks clients for a resolution context the same way a failed locations request
                // does.
                return LocationsRequestHandler.this.onFailure(t);
            }

            @Override
            public boolean onRequestFromCache() {
                return true;
            }

            @Override
            public void onTaskFinished() {
            }

            @Override
            public void end() {
                isInRequest = false;
                // Waiting clients are cleared at the end of every round, so each one is notified
                // at most once per request.
                clientCallbacks.clear();
            }
        }

        /**
         * Set for the whole two-stage round and cleared only in the end of whichever stage
         * finishes it.
         */
        private boolean isInRequest;
        /**
         * True when this round's locations came from the network; reset at the start of each
         * round.
         */
        private boolean locationsUpdated;
        /**
         * Never reset once set, so after any successful load a later round always goes on to the
         * access request, even if its own locations request failed.
         */
        private boolean locationsReceived;

        LocationsRequestHandler() {}

        @Override
        public boolean onTaskStarted() {
            return true;
        }

        void requestNewLocations() {
            if (isInRequest) {
                return;
            }
            isInRequest = true;
            locationsUpdated = false;
            FirebaseCrashlytics.getInstance().log("GeofenceGetter: requesting geofences");
            VoloRequestHandler.getInstance().getLocations(this);
        }

        @Override
        public boolean onResponse(ArrayList<MapObject> data, int responseCode, boolean isFromCache, @Nullable Void extraParam) {
            if (data == null) {
                return false;
            }

            // Cleared only after a non-null response; a failed request keeps the old list.
            geofences.clear();
            for (MapObject mo : data) {
                // Example: a geofence whose only shape is a POINT with every point at (0, 0) loses
                // those points, then the empty shape, and is left out of geofences.
                ArrayList<MapObject.Wkt> emptyPolygons = new ArrayList<>();
                for (MapObject.Wkt polygon : mo.wkts) {
                    if (polygon.type == MapObject.Type.POINT) {
                        // Points at (0, 0) are treated as missing coordinates
                        ArrayList<MapObject.Point> pointsToRemove = new ArrayList<>();
                        for (MapObject.Point p : polygon.points) {
                            if (p.lat == 0 && p.lng == 0) {
                                pointsToRemove.add(p);
                            }
                        }
                        polygon.points.removeAll(pointsToRemove);
                    }
                    if (polygon.points.isEmpty()) {
                        emptyPolygons.add(polygon);
                    }
                }
                mo.wkts.removeAll(emptyPolygons);
                if (!mo.wkts.isEmpty()) {
                    geofences.add(mo);
                }
            }
            locationsUpdated = !isFromCache;
            locationsReceived = true;

            FirebaseCrashlytics.getInstance().log("GeofenceGetter: geofences received: size: " + geofences.size());
            return true;
        }

        @Nullable
        @Override
        public Context onFailure(Throwable t) {
            FirebaseCrashlytics.getInstance().log("GeofenceGetter: request failed: " + t.getMessage());
            // The first client returning a non-null context wins.
            for (Callback callback : clientCallbacks) {
                Context context = callback.resolutionRequired();
                if (context != null) {
                    return context;
                }
            }
            return null;
        }

        @Override
        public boolean onRequestFromCache() {
            return true;
        }

        @Override
        public void onTaskFinished() {
        }

        @Override
        public void end() {
            // A second stage is started only once locations have been received; otherwise the
            // round ends here and its clients are never notified.
            if (locationsReceived) {
                FirebaseCrashlytics.getInstance().log("GeofenceGetter: getting access to geofences");
                VoloRequestHandler.getInstance().getLocationsAccess(new LocationAccessCallback());
            }
            else {
                isInRequest = false;
                clientCallbacks.clear();
            }
        }
    }

    private static GeofencesGetter instance;

    /**
     * 0 makes areGeofencesUpToDate false until a fresh load completes.
     */
    private long lastUpdated;
    private final ArrayList<MapObject> geofences;
    private final ArrayList<MapObject> geofencesWithAccess;
    private final ArrayList<Callback> clientCallbacks;

    private final LocationsRequestHandler locationsRequestHandler;


    public static GeofencesGetter getInstance() {
        if (instance == null) {
            instance = new GeofencesGetter();
        }
        return instance;
    }

    private GeofencesGetter() {
        lastUpdated = 0;
        geofences = new ArrayList<>();
        geofencesWithAccess = new ArrayList<>();
        clientCallbacks = new ArrayList<>();
        locationsRequestHandler = new LocationsRequestHandler();
    }

    /**
     * A stale or forced request adds the callback without checking for duplicates and joins any
     * pending round. Otherwise the callback is called synchronously with the cached lists.
     */
    public void getUpToDateGeofences(Callback callback, boolean forceUpdate) {
        if (forceUpdate || !areGeofencesUpToDate()) {
            clientCallbacks.add(callback);
            locationsRequestHandler.requestNewLocations();
        }
        else {
            callback.onLocationsReceived(geofences, geofencesWithAccess);
        }
    }

    /**
     * True while the callback is waiting for the current round to end.
     */
    public boolean isInProcess(Callback callback) {
        return clientCallbacks.contains(callback);
    }

    public ArrayList<MapObject> getCurrentGeofences() {
        return geofences;
    }

    public ArrayList<MapObject> getGeofencesWithAccess() {
        return geofencesWithAccess;
    }

    public boolean areGeofencesUpToDate() {
        long now = new Date().getTime();
        // Example: fresh at 10:00 means up to date through 11:00 inclusive (difference ≤ 3,600,000
        // ms).
        return now - lastUpdated <= UPDATE_INTERVAL_HOURS * 60 * 60 * 1000;
    }

    @Nullable
    public MapObject getGeofenceFor(LatLng location) {
        // Only POLYGON shapes are tested, with rhumb-line edges (geodesic false). When geofences
        // overlap, the first in list order wins.
        for (MapObject mo : geofences) {
            for (MapObject.Wkt polygon : mo.wkts) {
                if (polygon.type == MapObject.Type.POLYGON) {
                    if (PolyUtil.containsLocation(location, polygon.getPointsAsLatLngList(), false)) {
                        return mo;
                    }
                }
            }
        }
        return null;
    }

    @Nullable
    public MapObject getGeofenceFor(int geofenceID) {
        for (MapObject mo : geofences) {
            if (mo.id == geofenceID) {
                return mo;
            }
        }
        return null;
    }

    /**
     * Forces the next getUpToDateGeofences to refetch; waiting callbacks and a request in flight
     * are not affected.
     */
    public void eraseData() {
        lastUpdated = 0;
        geofences.clear();
        geofencesWithAccess.clear();
    }
}
