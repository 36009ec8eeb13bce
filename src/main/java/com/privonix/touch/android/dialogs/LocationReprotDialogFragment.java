/*
 * Base for dialogs that let the user report a status against their current position. A satellite
 * map shows the position, and the buttons call the abstract onSafeClicked or onNeedHelpClicked.
 * The position is first taken from LocationTrackerService when the map is ready. After that, each
 * update from the map's my-location layer replaces it in the location field, which subclasses read
 * through getLocation. The fragment forwards its lifecycle calls to the MapView, and subclasses
 * set the status line through setStatusText.
 */
package com.privonix.touch.android.dialogs;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.privonix.touch.android.R;
import com.privonix.touch.android.services.LocationTrackerService;
import com.privonix.touch.android.utils.PermissionHandler;
import com.privonix.touch.android.utils.Utils;

public abstract class LocationReprotDialogFragment extends BaseDialogFragment {

    private View btnSafe;
    private View btnNeedHelp;
    private View btnCancel;
    private TextView txvLocation;
    private TextView txvStatus;
    private MapView mapView;

    /**
     * The latest known position, null until the tracker service or the map supplies one.
     */
    private Location location;

    abstract void onSafeClicked();
    abstract void onNeedHelpClicked();

    /**
     * May return null if no position has arrived yet.
     */
    Location getLocation() {
        return location;
    }

    /**
     * Writes to a view bound in onCreateView, so call it only after the view exists.
     */
    void setStatusText(CharSequence text){
        txvStatus.setText(text);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_report_location,container,false);
        btnSafe = rootView.findViewById(R.id.txv_safe);
        btnNeedHelp = rootView.findViewById(R.id.txv_needHelp);
        btnCancel = rootView.findViewById(R.id.txv_cancel);
        txvLocation = rootView.findViewById(R.id.txv_location);
        txvStatus = rootView.findViewById(R.id.txv_currentStatus);
        mapView = rootView.findViewById(R.id.mapView);

        // The status starts empty until a subclass sets it.
        txvStatus.setText("");

        GlobalClickListener clickListener = new GlobalClickListener();
        btnSafe.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);
        btnNeedHelp.setOnClickListener(clickListener);

        // The map is prepared asynchronously, and MapCallbacks configures it once it is ready.
        mapView.getMapAsync(new MapCallbacks());
        mapView.onCreate(savedInstanceState);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }





    /*
    // Map Callbacks
    */
    private class MapCallbacks implements OnMapReadyCallback,GoogleMap.OnMyLocationChangeListener {

        private GoogleMap googleMap;

        @Override
        public void onMapReady(GoogleMap googleMap) {

            // Ignores the map if the view is already gone.
            if(rootView == null){
                return;
            }
            this.googleMap = googleMap;

            // Turns off every control and gesture so the map only displays the position.
            UiSettings settings = googleMap.getUiSettings();
            settings.setMapToolbarEnabled(false);
            settings.setMyLocationButtonEnabled(false);
            settings.setAllGesturesEnabled(false);
            settings.setCompassEnabled(false);
            settings.setIndoorLevelPickerEnabled(false);
            settings.setRotateGesturesEnabled(false);
            settings.setScrollGesturesEnabled(false);
            settings.setTiltGesturesEnabled(false);
            settings.setZoomControlsEnabled(false);
            settings.setZoomGesturesEnabled(false);
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

            // The my-location layer needs location permission, so it is enabled only when that
            // permission is granted.
            if(PermissionHandler.Permission.LOCATION.isGranted()){
                googleMap.setMyLocationEnabled(true);
            }

            googleMap.setOnMyLocationChangeListener(this);

            // Seeds the position from the tracker and jumps there at zoom level 18 without
            // animation.
            if(LocationTrackerService.getInstance().getCurrentLocation() != null){
                location = LocationTrackerService.getInstance().getCurrentLocation();
                LatLng latLng = new LatLng(location.getLatitude(),location.getLongitude());
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,18));
            }
        }

        @Override
        public void onMyLocationChange(Location location) {

            // Stored before the rootView check, so getLocation stays current even after the view
            // is gone.
            LocationReprotDialogFragment.this.location = location;

            if(rootView == null){
                return;
            }
            if(googleMap != null){
                LatLng latLng = new LatLng(location.getLatitude(),location.getLongitude());
                // Animates to each new fix at the same zoom level 18 as the first camera move.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,18));
            }
            // Shows the new position as text, formatted by Utils.Location.
            txvLocation.setText(Utils.Location.getFormattedLocation(getLocation()));
        }
    }

    /**
     * MapView needs each fragment lifecycle call forwarded to it, here and in the methods that
     * follow.
     */
    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        // Pause, stop and destroy are forwarded before the super call, the reverse of the start-up
        // methods.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The map is destroyed together with the view, matching the mapView.onCreate call in
        // onCreateView.
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }




    /*
    // Click Listener
     */
    private class GlobalClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Only cancel dismisses here; safe and need-help leave closing to the subclass.
            if(v == btnCancel){
                dismiss();
            }else if(v == btnSafe){
                onSafeClicked();
            }else if(v == btnNeedHelp){
                onNeedHelpClicked();
            }
        }

    }
}
