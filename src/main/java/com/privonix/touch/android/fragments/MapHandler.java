/*
 * Wraps a GoogleMap shown in a fragment and keeps keyed groups of markers and a list of polygons,
 * redrawing them whenever the map becomes ready. prepareMap must be called first: it creates the
 * marker and polygon stores and requests the map asynchronously. release discards the stores
 * again, and most mutating methods return early while released. LocalMapListener receives map
 * events and forwards them to the client Callback. A marker replacement or info window requested
 * while the camera moves is kept pending and retried on camera idle or after a marker group is
 * redrawn. moveToCurrentLocation falls back to LocationTrackerService and a one-shot
 * LocationServiceCallback when the map has no location.
 */
package com.privonix.touch.android.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.PolyUtil;
import com.privonix.touch.android.R;
import com.privonix.touch.android.activityes.BaseActivity;
import com.privonix.touch.android.api.volo.apimodels.MapObject;
import com.privonix.touch.android.customViews.CustomMap;
import com.privonix.touch.android.dialogs.PermissionInfoDialog;
import com.privonix.touch.android.services.LocationTrackerService;
import com.privonix.touch.android.utils.LocationTracker;
import com.privonix.touch.android.utils.PermissionHandler;
import com.privonix.touch.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class MapHandler {

    /**
     * Client hooks that receive map events translated to MarkerData; MarkerInfoWindowAdapter uses
     * getInfoWindow for both the window frame and its contents.
     */
    public interface Callback {
        void onCameraIdle();
        View getInfoWindow(MarkerData markerData);
        void onInfoWindowClosed(MarkerData markerData);
        boolean onMarkerClicked(MarkerData markerData);
        void onMarkersSelected(ArrayList<MarkerData> markerDataList);
    }

    /**
     * Holds the options and payload of one marker; marker is set only while it is drawn, and the
     * drawn Marker's tag points back here so map events can be mapped to this object.
     */
    public static class MarkerData<T> {
        public MarkerOptions markerOptions;
        public T payload;
        private Marker marker;

        public MarkerData(LatLng position, BitmapDescriptor bitmapDescriptor, T payload) {
            // Default anchor (0.5, 1.0) puts the icon's bottom centre on the position, the info
            // window anchors 20% down from the icon's top, and no title or snippet is set.
            this(position, bitmapDescriptor, new PointF(0.5f, 1.0f), new PointF(0.5f, 0.2f), null, null, payload);
        }

        public MarkerData(LatLng position, BitmapDescriptor bitmapDescriptor, PointF anchorPoint,
                           PointF infoWindowAnchorPoint, String title, String snippet, T payload) {
            markerOptions = new MarkerOptions();
            markerOptions.position(position);
            markerOptions.icon(bitmapDescriptor);
            if (anchorPoint != null)
                markerOptions.anchor(anchorPoint.x, anchorPoint.y);
            if (infoWindowAnchorPoint != null)
                markerOptions.infoWindowAnchor(infoWindowAnchorPoint.x, infoWindowAnchorPoint.y);
            if (title != null)
                markerOptions.title(title);
            if (snippet != null)
                markerOptions.snippet(snippet);
            // Z index 1 draws markers above objects left at the default z index 0, such as the
            // polygons built below.
            markerOptions.zIndex(1f);

            this.payload = payload;
        }

        public MarkerData(LatLng position, Bitmap bitmap, T payload) {
            this(position, BitmapDescriptorFactory.fromBitmap(bitmap), payload);
        }
    }

    public static class PolygonData {
        public PolygonOptions polygonOptions;
        private Polygon polygon;

        public PolygonData(MapObject.Wkt wkt) {
            polygonOptions = new PolygonOptions();
            // Fill and stroke share one RGB value; the fill's alpha byte 0x5C is lower than the
            // stroke's 0x9C, so the interior is more transparent than the outline.
            polygonOptions.fillColor(0x5C2788FA);
            polygonOptions.strokeColor(0x9C2788FA);
            polygonOptions.strokeWidth(Utils.getPixelSize(1.5f));

            for(MapObject.Point point : wkt.points)
                polygonOptions.add(point.getAsLatLng());
        }

        static ArrayList<PolygonData> createPolygons(List<MapObject.Wkt> wkts) {
            ArrayList<MapHandler.PolygonData> polygonDataList = new ArrayList<>();

            for(MapObject.Wkt wkt : wkts) {
                // Only POLYGON entries with at least three points can enclose an area; other
                // entries are skipped, and an empty input gives an empty list.
                if (wkt.type == MapObject.Type.POLYGON && wkt.points.size() >= 3) {
                    MapHandler.PolygonData polygonData = new MapHandler.PolygonData(wkt);
                    polygonDataList.add(polygonData);
                }
            }

            return polygonDataList;
        }
    }

    /**
     * One-shot location request: every hook first checks that it is still the instance stored in
     * locationServiceCallback, so an instance dropped by postDisconnect or release ignores later
     * events.
     */
    private class LocationServiceCallback implements LocationTrackerService.Callback, Runnable {
        private final Handler handler = new Handler();

        /**
         * The field is cleared first so further events are ignored, and the disconnect itself runs
         * later on this Handler's looper, after the current service callback returns.
         */
        private void postDisconnect() {
            locationServiceCallback = null;
            handler.post(this);
        }

        @Override
        public void onEvent(LocationTrackerService.Event event) {
            if (locationServiceCallback != this)
                return;
            // The first received location disconnects this request, animates to it at zoom 18 and
            // turns on the map's my-location layer.
            if (event == LocationTrackerService.Event.NEW_LOCATION_RECEIVED) {
                postDisconnect();
                Location location = LocationTrackerService.getInstance().getCurrentLocation();
                moveToLocation(location.getLatitude(), location.getLongitude(), 18.0f);
                enableCurrentLocation();
            }
        }

        @Override
        public BaseActivity onResolutionRequired() {
            // Only the active request gets an activity to resolve location settings with; a stale
            // one gets null.
            return locationServiceCallback == this ? (BaseActivity) fragment.getActivity() : null;
        }

        @Override
        public boolean onPermissionRequired(LocationTracker.PermissionRequestProcess permissionRequestProcess) {
            // Handles only the LOCATION permission for the active request; returning false leaves
            // other requests to other handlers.
            if (locationServiceCallback != this ||
                    permissionRequestProcess.getPermission() != PermissionHandler.Permission.LOCATION)
                return false;

            final PermissionInfoDialog.Params params = new PermissionInfoDialog.Params("MapFragment permissionDialog",
                    permissionRequestProcess, 0, R.string.map_fragment_permission_request);
            PermissionInfoDialog.postShow(params, new PermissionDialogCallback());

            return true;
        }

        @Override
        public void onLocationExtractionFailed(Exception error) {
            // A failure also ends the one-shot request, without moving the camera.
            postDisconnect();
        }

        @Override
        public void run() {
            LocationTrackerService.getInstance().disconnect(LocationServiceCallback.this);
        }

        private class PermissionDialogCallback implements PermissionInfoDialog.Callback {
            @Override
            public FragmentManager readyToShow() {
                // The dialog may be shown only while the fragment is resumed; null means not ready
                // yet.
                return fragment.isResumed() ? fragment.getFragmentManager() : null;
            }

            @Override
            public BaseActivity onApproveToRequest() {
                return (BaseActivity) fragment.getActivity();
            }

            @Override
            public void onCanceled() {
            }
        }
    }

    private class LocalMapListener implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener,
            GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowCloseListener,
            GoogleMap.OnCameraMoveStartedListener, CustomMap.OtherCallback {

        @Override
        public void onMapReady(GoogleMap _googleMap) {
            // release may run before the asynchronous map arrives; a released handler then ignores
            // it.
            if (isReleased)
                return;

            _googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(fragment.getContext(), R.raw.map_style));
            // googleMap is stored before the update calls below, because each of them returns
            // early while it is null; they then draw the type, polygons and markers stored before
            // the map was ready.
            googleMap = _googleMap;
            googleMap.setOnCameraIdleListener(this);
            googleMap.setOnMarkerClickListener(this);
            googleMap.setOnInfoWindowCloseListener(this);
            googleMap.setOnCameraMoveStartedListener(this);
            googleMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            enableCurrentLocation();

            updateMapType();
            updatePolygons();
            updateMapMarkers();

            // Queued tasks run once, in the order executeWhenMapReady added them, after all stored
            // content is drawn.
            for (Runnable task : onMapReadyTasks)
                task.run();
            onMapReadyTasks.clear();
        }

        @Override
        public void onCameraIdle() {
            // isMoving is cleared first so the retried replaceMarker and showInfoWindow apply now
            // instead of being deferred again.
            isMoving = false;

            clientCallback.onCameraIdle();

            if (pendingMarkerReplacement != null)
                replaceMarker(pendingMarkerReplacement);

            if (pendingInfoWindowMarker != null)
                showInfoWindow(pendingInfoWindowMarker);

        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            // The tag is the MarkerData set in updateMapMarkers; the client's return value decides
            // whether the map's default click behaviour is consumed.
            return clientCallback.onMarkerClicked((MarkerData) marker.getTag());
        }

        @Override
        public void onInfoWindowClose(Marker marker) {
            MapHandler.this.markerWithShownInfoWindow = null;
            clientCallback.onInfoWindowClosed((MarkerData) marker.getTag());
        }

        @Override
        public void onCameraMoveStarted(int reason) {
            isMoving = true;
            // Only user gestures cancel pending work; programmatic animations such as
            // moveToLocation keep it, to be applied on the next camera idle.
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                pendingMarkerReplacement = null;
                pendingInfoWindowMarker = null;
            }
        }

        @Override
        public void onPolygonDrawComplete(Polygon polygon) {
            // Collects markers from all groups whose stored position lies inside the drawn
            // polygon, with edges not treated as geodesic; the list may be empty.
            ArrayList<MarkerData> outcome = new ArrayList<>();
            for(String key : markers.keySet())
                for(MarkerData markerData : markers.get(key))
                    if (PolyUtil.containsLocation(markerData.markerOptions.getPosition(), polygon.getPoints(), false))
                        outcome.add(markerData);

            clientCallback.onMarkersSelected(outcome);
        }
    }

    /**
     * Returning a view from getInfoWindow replaces the whole window; if the client returns null,
     * the map asks getInfoContents, which returns null again, so the default window is shown.
     */
    private class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoWindow(Marker marker) {
            return clientCallback.getInfoWindow((MarkerData) marker.getTag());
        }

        @Override
        public View getInfoContents(Marker marker) {
            return clientCallback.getInfoWindow((MarkerData) marker.getTag());
        }
    }

    private BaseFragment fragment;
    private Callback clientCallback;
    private LocalMapListener localMapListener;
    private GoogleMap googleMap;
    private boolean isStreetMap, isMoving, isReleased;
    /**
     * Marker groups by key; null while released.
     */
    private HashMap<String, ArrayList<MarkerData>> markers;
    private ArrayList<PolygonData> polygons;
    private MarkerData pendingInfoWindowMarker, markerWithShownInfoWindow;
    /**
     * A two-element request: index 0 is the marker to replace and index 1 its replacement.
     */
    private MarkerData[] pendingMarkerReplacement;
    private ArrayList<Runnable> onMapReadyTasks;
    private LocationServiceCallback locationServiceCallback;

    MapHandler(BaseFragment _fragment, Callback _clientCallback) {
        fragment = _fragment;
        clientCallback = _clientCallback;
        localMapListener = new LocalMapListener();
        onMapReadyTasks = new ArrayList<>();
        // Starting as released lets the first prepareMap call proceed.
        isReleased = true;
    }

    /**
     * Linear search over the groups by contains; returns null when the marker is in no group.
     */
    private String findKeyFor(MarkerData markerData) {
        for(String key : markers.keySet())
            if (markers.get(key).contains(markerData))
                return key;
        return null;
    }

    private void updateMapMarkers() {
        for(String key : markers.keySet())
            updateMapMarkers(key);
    }

    /**
     * Redraws the whole group, removing any drawn marker before adding a new one. Pending work is
     * then retried, because the new Marker objects may be what it waited for.
     */
    private void updateMapMarkers(String key) {
        if (googleMap == null)
            return;
        for(MarkerData markerData : markers.get(key)) {
            if (markerData.marker != null) {
                markerData.marker.remove();
                markerData.marker = null;
            }
            markerData.marker = googleMap.addMarker(markerData.markerOptions);
            markerData.marker.setTag(markerData);
        }
        if (pendingMarkerReplacement != null)
            replaceMarker(pendingMarkerReplacement);
        if (pendingInfoWindowMarker != null)
            showInfoWindow(pendingInfoWindowMarker);
    }

    private void updatePolygons() {
        if (googleMap == null)
            return;

        // Removes and re-adds each polygon so repeated calls never leave duplicates on the map.
        for(PolygonData polygonData : polygons) {
            if (polygonData.polygon != null) {
                polygonData.polygon.remove();
                polygonData.polygon = null;
            }
            polygonData.polygon = googleMap.addPolygon(polygonData.polygonOptions);
            polygonData.polygon.setTag(polygonData);
        }
    }

    private void updateMapType() {
        if (googleMap == null)
            return;

        // true selects the normal street map, false satellite; isStreetMap defaults to false, so a
        // fresh map shows satellite until setMapType(true).
        if (isStreetMap) {
            if (googleMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL)
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        else {
            if (googleMap.getMapType() != GoogleMap.MAP_TYPE_SATELLITE)
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }
    }

    void prepareMap(CustomMap map) {
        // Repeated calls are ignored until release; each accepted call starts with empty marker
        // and polygon stores.
        if (googleMap == null && isReleased) {
            markers = new HashMap<>();
            polygons = new ArrayList<>();

            map.setOtherCallback(localMapListener);
            map.getMapAsync(localMapListener);
            isReleased = false;
        }
    }

    void release() {
        onMapReadyTasks.clear();
        googleMap = null;
        isReleased = true;
        markers = null;
        polygons = null;
        pendingInfoWindowMarker = null;
        markerWithShownInfoWindow = null;
        // An active location request is disconnected at once here, rather than posted as
        // postDisconnect does.
        if (locationServiceCallback != null) {
            LocationTrackerService.getInstance().disconnect(locationServiceCallback);
            locationServiceCallback = null;
        }
    }

    void showMarkers(String key, ArrayList<MarkerData> markerDataList) {
        if (isReleased)
            return;

        // A pending info window for a marker of the group being replaced is dropped, so it is not
        // shown for a removed marker.
        if (pendingInfoWindowMarker != null) {
            ArrayList<MarkerData> markerList = markers.get(key);
            if (markerList != null && markerList.contains(pendingInfoWindowMarker))
                pendingInfoWindowMarker = null;
        }

        removeMarkers(key);

        // The caller's list is stored as given and becomes the live group for this key.
        markers.put(key, markerDataList);
        updateMapMarkers(key);
    }

    void replaceMarker(MarkerData[] _markerDataArray) {
        if (isReleased)
            return;

        // The request is stored first; while the camera moves it stays pending and onCameraIdle
        // retries it.
        pendingMarkerReplacement = _markerDataArray;
        if (!isMoving) {
            MarkerData oldMarker = _markerDataArray[0], newMarker = _markerDataArray[1];
            if (pendingInfoWindowMarker != null && Utils.areObjectsEqual(oldMarker, pendingInfoWindowMarker))
                pendingInfoWindowMarker = null;
            // If the old marker is in no group, the request stays pending and is retried after the
            // next group redraw or camera idle. Example: replacing a in group "x" by b removes a,
            // appends b, removes a's drawn marker and redraws "x".
            String key = findKeyFor(oldMarker);
            if (key != null) {
                // Clearing the request before updateMapMarkers stops that call from retrying the
                // same replacement.
                pendingMarkerReplacement = null;
                ArrayList<MarkerData> list = markers.get(key);
                list.remove(oldMarker);
                list.add(newMarker);
                if (oldMarker.marker != null)
                    oldMarker.marker.remove();
                updateMapMarkers(key);
            }
        }
    }

    void replaceMarker(MarkerData oldMarker, MarkerData newMarker) {
        replaceMarker(new MarkerData[]{oldMarker, newMarker});
    }

    void showInfoWindow(MarkerData markerData) {
        // Shows now only with a map, a drawn marker and a still camera; otherwise it stays pending
        // for onCameraIdle or the next group redraw.
        pendingInfoWindowMarker = markerData;
        if (googleMap != null && markerData.marker != null && !isMoving) {
            pendingInfoWindowMarker = null;
            markerData.marker.showInfoWindow();
            markerWithShownInfoWindow = markerData;
        }
    }

    void closeAnyInfoWindow() {
        // Drops both a pending request and the window currently shown.
        if (pendingInfoWindowMarker != null) {
            pendingInfoWindowMarker = null;
        }
        if (markerWithShownInfoWindow != null) {
            markerWithShownInfoWindow.marker.hideInfoWindow();
            markerWithShownInfoWindow = null;
        }
    }

    void removeMarkers(String key) {
        if (isReleased)
            return;

        // Removing an unknown key does nothing; the info window is closed before the marker it is
        // shown on is removed.
        ArrayList<MarkerData> markerDataList = markers.remove(key);
        if (markerDataList == null)
            return;

        for(MarkerData markerData : markerDataList) {
            if (markerData.marker != null) {
                if (markerWithShownInfoWindow == markerData)
                    closeAnyInfoWindow();
                markerData.marker.remove();
            }
        }
    }

    void showPolygons(ArrayList<PolygonData> polygons) {
        if (isReleased)
            return;

        removePolygons();
        // The given elements are added to this handler's own list, replacing all previous
        // polygons.
        this.polygons.addAll(polygons);
        updatePolygons();
    }

    void removePolygons() {
        if (isReleased)
            return;

        for(PolygonData polygonData : polygons)
            if (polygonData.polygon != null)
                polygonData.polygon.remove();
        polygons.clear();
    }

    boolean isMapIn3D() {
        // Tilt above 3 degrees counts as 3D; toggle3D2D sets either 0 or 60, so for example tilt
        // 60 counts as 3D and the next toggle returns it to 0.
        return googleMap == null ? false : googleMap.getCameraPosition().tilt > 3.0f;
    }

    float getZoomLevel() {
        // -1 signals that no map is ready.
        return googleMap != null ? googleMap.getCameraPosition().zoom : -1.0f;
    }

    ArrayList<MarkerData> getMarkers(String key) {
        // Returns the live stored list when present, and a new empty list when released or the key
        // is unknown.
        if (isReleased)
            return new ArrayList<MarkerData>();

        ArrayList<MarkerData> markerDataList = markers.get(key);
        return markerDataList == null ? new ArrayList<MarkerData>() : markerDataList;
    }

    void moveToCurrentLocation() {
        if (googleMap == null)
            return;

        // Three sources are tried in order: the map's my-location (exceptions such as a disabled
        // my-location layer are swallowed), the service's location if it is already tracking, then
        // a one-shot request if none is active.
        Location location = null;
        try {
            location = googleMap.getMyLocation();
        }
        catch (Throwable ignored) {}

        if (location == null && LocationTrackerService.getInstance().isTracking()) {
            location = LocationTrackerService.getInstance().getCurrentLocation();
            if (location != null)
                enableCurrentLocation();
        }

        // With no location known now, the camera moves later from LocationServiceCallback.onEvent.
        if (location == null && locationServiceCallback == null) {
            locationServiceCallback = new LocationServiceCallback();
            LocationTrackerService.getInstance().connect(locationServiceCallback);
            LocationTrackerService.getInstance().startTracking();
        }

        if (location != null)
            moveToLocation(location.getLatitude(), location.getLongitude(), 18.0f);
    }

    void moveToLocation(double lat, double lon, float zoom) {
        if (googleMap == null)
            return;

        final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom);
        // The camera animates over 400 ms with no completion callback.
        googleMap.animateCamera(update, 400, null);
    }

    void moveToLocation(MarkerData markerData, float zoom) {
        if (googleMap == null)
            return;

        // Uses the drawn marker's position, so the marker must currently be on the map.
        final LatLng latLng = markerData.marker.getPosition();
        moveToLocation(latLng.latitude, latLng.longitude, zoom);
    }

    void moveToLocation(MarkerData markerData) {
        if (googleMap == null)
            return;

        // Keeps the current zoom level.
        moveToLocation(markerData, googleMap.getCameraPosition().zoom);
    }

    void toggle3D2D() {
        if (googleMap == null)
            return;

        final CameraPosition cameraPosition = googleMap.getCameraPosition();
        CameraPosition.Builder builder = new CameraPosition.Builder(cameraPosition);
        if (isMapIn3D())
            builder.tilt(0.0f);
        else
            builder.tilt(60.0f);
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(builder.build());
        googleMap.animateCamera(update);
    }

    void setMapType(boolean isStreetMap) {
        // Ignored while released; otherwise the flag is applied now or, if the map is not ready,
        // in onMapReady.
        if (!isReleased) {
            this.isStreetMap = isStreetMap;
            updateMapType();
        }
    }

    Projection getMapProjection() {
        return googleMap == null ? null : googleMap.getProjection();
    }

    MarkerData getMarkerWithShownOrPendingInfoWindow() {
        // A shown window takes precedence over a pending one.
        return markerWithShownInfoWindow != null ? markerWithShownInfoWindow : pendingInfoWindowMarker;
    }

    /**
     * Runs immediately when the map exists; otherwise the task waits for onMapReady, and release
     * discards it.
     */
    void executeWhenMapReady(Runnable task) {
        if (googleMap != null)
            task.run();
        else
            onMapReadyTasks.add(task);
    }

    @SuppressLint("MissingPermission")
    private boolean enableCurrentLocation() {
        // Turns on the my-location layer only when location permission is granted and the network
        // or GPS provider is enabled; the result reports whether it did.
        if (!PermissionHandler.Permission.LOCATION.isGranted())
            return false;

        LocationManager locationManager = (LocationManager) fragment.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
                !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return false;
        }

        googleMap.setMyLocationEnabled(true);
        return true;
    }
}
