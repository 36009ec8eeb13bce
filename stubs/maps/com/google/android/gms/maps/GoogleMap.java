// Stand-in for Google Maps, which needs the Play services app that these machines lack.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The map of a MapView: keeps what the app adds, moves the camera at once (listeners hear of the
 * move now and of the idle camera from the main looper, as after an animation), and shows info
 * windows through the app's adapter. Tests tap markers with {@link #clickMarker}.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable idle = this::cameraIdle;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final LocationListener myLocationListener = this::myLocationChanged;
    private CameraPosition camera;
    private int mapType = MAP_TYPE_NORMAL;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowCloseListener infoWindowCloseListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMyLocationChangeListener myLocationChangeListener;
    private CancelableCallback animationCallback;
    private Marker infoWindowMarker;
    private boolean myLocationEnabled;
    private Location myLocation;

    GoogleMap(MapView view, CameraPosition camera) {
        this.view = view;
        this.camera = camera;
    }

    /** True when the style is a JSON array of rules, as the real map accepts; the stand-in draws no styled base map. */
    public boolean setMapStyle(MapStyleOptions style) {
        // A null style throws here; Play services takes null as clearing the style.
        try {
            new JSONArray(style.getJson());
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        infoWindowCloseListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this, options);
        polygons.add(polygon);
        view.invalidate();
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    public void moveCamera(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, null);
    }

    public void animateCamera(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, null);
    }

    /**
     * The duration is ignored and the move is instant; Play services animates over that many
     * milliseconds.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, callback);
    }

    /** The my-location layer follows the GPS and network providers of Android's LocationManager. */
    @SuppressLint("MissingPermission")
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager locationManager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (enabled && !myLocationEnabled) {
            for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
                if (!locationManager.isProviderEnabled(provider))
                    continue;
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (myLocation == null || last.getTime() > myLocation.getTime()))
                    myLocation = last;
                locationManager.requestLocationUpdates(provider, 1000, 0, myLocationListener, Looper.getMainLooper());
            }
            // A known fix reaches the listener as a new one does, from the main looper, so that a
            // listener set after this call hears of it too.
            Location known = myLocation;
            if (known != null)
                handler.post(() -> {
                    if (myLocation == known)
                        myLocationChanged(known);
                });
        } else if (!enabled && myLocationEnabled) {
            locationManager.removeUpdates(myLocationListener);
            myLocation = null;
        }
        myLocationEnabled = enabled;
        view.invalidate();
    }

    public Location getMyLocation() {
        if (!myLocationEnabled)
            throw new IllegalStateException("MyLocation layer not enabled");
        return myLocation;
    }

    // ---- stand-in only: for the model classes and tests

    /** The markers on the map, in the order added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    /**
     * A tap on the marker: the click listener, and unless it takes the tap the real map's default,
     * the camera moving to the marker and its info window opening.
     */
    public void clickMarker(Marker marker) {
        if (!markers.contains(marker) || markerClickListener != null && markerClickListener.onMarkerClick(marker))
            return;
        move(new CameraUpdate(from -> new CameraPosition(marker.getPosition(), from.zoom, from.tilt)),
                OnCameraMoveStartedListener.REASON_API_ANIMATION, null);
        showInfoWindow(marker);
    }

    /** Opens the window the adapter gives (the default one needs a title), closing another marker's. */
    public void showInfoWindow(Marker marker) {
        if (!markers.contains(marker))
            return;
        if (infoWindowMarker != null && infoWindowMarker != marker)
            hideInfoWindow(infoWindowMarker);
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null)
                window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window != null || marker.getTitle() != null)
            infoWindowMarker = marker;
    }

    public void hideInfoWindow(Marker marker) {
        if (infoWindowMarker != marker)
            return;
        infoWindowMarker = null;
        if (infoWindowCloseListener != null)
            infoWindowCloseListener.onInfoWindowClose(marker);
    }

    /** The marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** A removed marker's open window goes with it. */
    public void remove(Object shape) {
        markers.remove(shape);
        polygons.remove(shape);
        polylines.remove(shape);
        if (shape == infoWindowMarker)
            infoWindowMarker = null;
        view.invalidate();
    }

    public void changed() {
        view.invalidate();
    }

    // ---- for MapView

    /** The first idle camera, once the map has loaded. */
    void loaded() {
        handler.post(idle);
    }

    void destroy() {
        handler.removeCallbacks(idle);
        setMyLocationEnabled(false);
    }

    /** A plain base colour by map type, then polygons, lines, markers by z-index and the my-location dot. */
    void draw(Canvas canvas, Paint paint) {
        canvas.drawColor(mapType == MAP_TYPE_SATELLITE ? 0xFF2E3B2F : 0xFFEDE8DF);
        Projection projection = getProjection();
        for (Polygon polygon : polygons)
            polygon.draw(canvas, projection, paint);
        for (Polyline polyline : polylines)
            polyline.draw(canvas, projection, paint);
        List<Marker> byZIndex = new ArrayList<>(markers);
        byZIndex.sort(Comparator.comparingDouble(Marker::getZIndex));
        for (Marker marker : byZIndex)
            marker.draw(canvas, projection, paint);
        if (myLocation != null) {
            Point at = projection.toScreenLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF1E88E5);
            canvas.drawCircle(at.x, at.y, 10, paint);
        }
    }

    /** The stand-in moves at once; a move not yet reported idle counts as cancelled. */
    private void move(CameraUpdate update, int reason, CancelableCallback callback) {
        CancelableCallback cancelled = animationCallback;
        animationCallback = callback;
        if (cancelled != null)
            cancelled.onCancel();
        camera = update.apply(camera);
        if (cameraMoveStartedListener != null)
            cameraMoveStartedListener.onCameraMoveStarted(reason);
        view.invalidate();
        handler.removeCallbacks(idle);
        handler.post(idle);
    }

    private void cameraIdle() {
        CancelableCallback finished = animationCallback;
        animationCallback = null;
        if (finished != null)
            finished.onFinish();
        if (cameraIdleListener != null)
            cameraIdleListener.onCameraIdle();
    }

    private void myLocationChanged(Location location) {
        myLocation = location;
        view.invalidate();
        if (myLocationChangeListener != null)
            myLocationChangeListener.onMyLocationChange(location);
    }
}
