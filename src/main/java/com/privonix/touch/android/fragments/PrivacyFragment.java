/*
 * Shows whether the user is inside a geofence reported by LocationTrackerService. Inside, a
 * non-interactive satellite map shows the current location marker and the geofence outline, with a
 * check icon and text naming the geofence. Outside, a static image and an incognito icon replace
 * the map. MapHandler stores the latest location and geofence even before the map is ready and
 * draws them in onMapReady, so the order in which map and data arrive does not matter. While
 * resumed, LocationTrackingCallback is connected to the service and forwards changes to MapHandler
 * and setUpContent. The fragment's lifecycle calls are passed on to the MapView.
 */
package com.privonix.touch.android.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.privonix.touch.android.R;
import com.privonix.touch.android.activityes.BaseActivity;
import com.privonix.touch.android.api.volo.apimodels.MapObject;
import com.privonix.touch.android.services.LocationTrackerService;
import com.privonix.touch.android.utils.CharSequenceBuilder;
import com.privonix.touch.android.utils.LocationTracker;
import com.privonix.touch.android.utils.Utils;

import java.util.List;
import java.util.Locale;

public class PrivacyFragment extends BaseFragment {
    private MapHandler mapHandler;
    private LocationTrackingCallback locationTrackingCallback;

    private MapView mapView;
    private ImageView imvMap, imvLocationVisibility;
    private TextView txvLocationVisibility, txvDescription;

    /**
     * A null geofence means the user is not inside any geofence; both the images and the texts
     * switch on that.
     */
    private void setUpContent(@Nullable MapObject geofence) {
        /* Set up the images */
        if (geofence != null) {
            mapView.setVisibility(View.VISIBLE);
            imvMap.setVisibility(View.GONE);
            imvLocationVisibility.setImageResource(R.drawable.icon_green_check);
        } else {
            mapView.setVisibility(View.GONE);
            imvMap.setVisibility(View.VISIBLE);
            imvLocationVisibility.setImageResource(R.drawable.icon_incognito);
        }

        /* SetUp the title and the description */
        if (geofence != null) {
            CharSequence title = CharSequenceBuilder.createFromEncodedResource(getContext(), R.string.location_visibility_on, null);
            txvLocationVisibility.setText(title);
            String formattedName = getContext().getString(R.string.location_on_description_format);
            // The resource is a format string filled with the geofence name under Locale.US, then
            // decoded by CharSequenceBuilder like the title.
            CharSequence content = CharSequenceBuilder.createFromEncodedString(String.format(Locale.US, formattedName, geofence.name), null);
            txvDescription.setText(content);
        } else {
            CharSequence title = CharSequenceBuilder.createFromEncodedResource(getContext(), R.string.location_visibility_off, null);
            txvLocationVisibility.setText(title);
            txvDescription.setText(R.string.location_off_description);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapHandler = new MapHandler();
        locationTrackingCallback = new LocationTrackingCallback();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View privacyView = inflater.inflate(R.layout.fragment_privacy, container, false);
        mapView = privacyView.findViewById(R.id.mapView);
        imvMap = privacyView.findViewById(R.id.imv_map);
        imvLocationVisibility = privacyView.findViewById(R.id.imv_locationVisibility);
        txvLocationVisibility = privacyView.findViewById(R.id.txv_locationVisibility);
        txvDescription = privacyView.findViewById(R.id.txv_description);
        // MapView must get onCreate with the saved state before its other lifecycle calls and
        // before getMapAsync.
        mapView.onCreate(savedInstanceState);
        return privacyView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Everything starts blank and hidden until setUpContent below fills it from the service's
        // current geofence.
        imvMap.setVisibility(View.GONE);
        mapView.setVisibility(View.GONE);
        imvLocationVisibility.setImageDrawable(null);
        txvLocationVisibility.setText("");
        txvDescription.setText("");

        // The map may be ready only later. The setters below store their values either way, and
        // onMapReady draws them.
        mapView.getMapAsync(mapHandler);
        LatLng location = LocationTrackerService.getInstance().getCurrentLocationAsLatLng();
        MapObject geofence = LocationTrackerService.getInstance().getCurrentGeofence();
        mapHandler.setCurrentLocation(location);
        mapHandler.setGeofence(geofence);
        setUpContent(geofence);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Connected only while resumed, matching the disconnect in onPause, so geofence and
        // location updates reach the view only while it is visible.
        LocationTrackerService.getInstance().connect(locationTrackingCallback);
    }

    @Override
    public void onPause() {
        mapView.onPause();
        LocationTrackerService.getInstance().disconnect(locationTrackingCallback);
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Drops the references to the map and its objects before the MapView is destroyed, so
        // later setter calls stop at the googleMap null check.
        mapHandler.release();
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
        super.onLowMemory();
    }

    private class LocationTrackingCallback implements LocationTrackerService.Callback {
        @Override
        public void onEvent(LocationTrackerService.Event event) {
            switch (event) {
                case NEW_LOCATION_RECEIVED:
                    LatLng location = LocationTrackerService.getInstance().getCurrentLocationAsLatLng();
                    mapHandler.setCurrentLocation(location);
                    break;
                case CURRENT_GEOFENCE_CHANGED:
                    MapObject geofence = LocationTrackerService.getInstance().getCurrentGeofence();
                    mapHandler.setGeofence(geofence);
                    setUpContent(geofence);
                    break;
            }
        }

        @Override
        public boolean onPermissionRequired(LocationTracker.PermissionRequestProcess customActionsCallback) {
            return false;
        }

        @Override
        public void onLocationExtractionFailed(Exception error) {
            /* Do nothing */
        }

        @Override
        public BaseActivity onResolutionRequired() {
            return (BaseActivity) getActivity();
        }
    }

    private class MapHandler implements OnMapReadyCallback {
        private GoogleMap googleMap;
        private Polygon geofencePolygon;
        private Marker currentLocationMarker;
        private BitmapDescriptor markerIcon;

        private LatLng currentLocation;
        private MapObject geofence;

        void release() {
            googleMap = null;
            geofencePolygon = null;
            currentLocationMarker = null;
            markerIcon = null;
            currentLocation = null;
        }

        /**
         * Stores the value first so onMapReady can draw it later. A null location only removes the
         * old marker. The marker icon is built once and reused.
         */
        void setCurrentLocation(@Nullable LatLng location) {
            this.currentLocation = location;
            if (googleMap == null) return;

            if (currentLocationMarker != null) {
                currentLocationMarker.remove();
                currentLocationMarker = null;
            }

            if (currentLocation == null) return;
            if (markerIcon == null) {
                Bitmap bitmap = Utils.Map.getMarkerIcon(R.drawable.icon_map_current_location, 29f, 33.5f);
                markerIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
            }
            MarkerOptions options = new MarkerOptions();
            options.position(currentLocation);
            // Anchored at the bottom centre of the icon, so the tip of the pin sits on the
            // location.
            options.anchor(0.5f, 1);
            options.icon(markerIcon);

            currentLocationMarker = googleMap.addMarker(options);
            // Each new location moves the camera to it at zoom 18, so the map follows the user.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 18));
        }

        void setGeofence(@Nullable MapObject geofence) {
            this.geofence = geofence;
            if (googleMap == null) return;

            if (geofencePolygon != null) {
                geofencePolygon.remove();
                geofencePolygon = null;
            }

            if (this.geofence == null) return;
            List<MapObject.Point> points = null;
            // Only the first POLYGON entry is used, and only if it has at least three points. If
            // the first polygon has two points and a later one has five, nothing is drawn.
            for (MapObject.Wkt wkt : geofence.wkts) {
                if (!wkt.type.equals(MapObject.Type.POLYGON)) continue;

                if (wkt.points.size() > 2)
                    points = wkt.points;
                break;
            }

            if (points == null) return;

            PolygonOptions options = new PolygonOptions();
            // The fill and the stroke share one RGB colour; the fill uses a lower alpha byte, so
            // it is more transparent than the outline.
            options.fillColor(0x5C2788FA);
            options.strokeColor(0x9C2788FA);
            options.strokeWidth(Utils.getPixelSize(1.5f));
            for (MapObject.Point p : points)
                options.add(p.getAsLatLng());

            geofencePolygon = googleMap.addPolygon(options);
        }

        @Override
        public void onMapReady(GoogleMap map) {
            // A map that becomes ready after the view is destroyed is ignored.
            if (rootView == null) return;
            this.googleMap = map;
            UiSettings settings = map.getUiSettings();
            settings.setMapToolbarEnabled(false);
            settings.setMyLocationButtonEnabled(false);
            // All gestures and controls are turned off, so the map is a fixed picture that the
            // user cannot move.
            settings.setAllGesturesEnabled(false);
            settings.setCompassEnabled(false);
            settings.setIndoorLevelPickerEnabled(false);
            settings.setRotateGesturesEnabled(false);
            settings.setScrollGesturesEnabled(false);
            settings.setTiltGesturesEnabled(false);
            settings.setZoomControlsEnabled(false);
            settings.setZoomGesturesEnabled(false);

            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            map.setMyLocationEnabled(false);
            // Draws the location and geofence stored before the map was ready.
            setCurrentLocation(currentLocation);
            setGeofence(geofence);
        }
    }
}
