/*
 * Shows a live map of employees, active events and geofenced locations, groups each kind into
 * clustered markers, and opens detail dialogs when a marker's info window appears. onCreate builds
 * the helpers; onViewCreated prepares the map and requests geofences and user details; onResume
 * and onPause register and unregister the tracker receivers whose updates drive the three cluster
 * handlers. Each cluster handler reads the current tracker data, filters it by mapDisplays,
 * projects it to screen points and passes the result to mapHandler under a string key, so each
 * category can be redrawn or removed as a group. InfoWindowHandler links info windows to dialogs
 * and remembers which marker's dialog is open. Move requests that arrive before the map or the
 * data exist are stored in fields and replayed later.
 */
package com.privonix.touch.android.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.privonix.touch.android.App;
import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.R;
import com.privonix.touch.android.activityes.BaseActivity;
import com.privonix.touch.android.api.volo.ActiveEventTracker;
import com.privonix.touch.android.api.volo.EmployeeTracker;
import com.privonix.touch.android.api.volo.GeofencesGetter;
import com.privonix.touch.android.api.volo.UserDetailsGetter;
import com.privonix.touch.android.api.volo.apimodels.ActiveEvent;
import com.privonix.touch.android.api.volo.apimodels.Employee;
import com.privonix.touch.android.api.volo.apimodels.MapObject;
import com.privonix.touch.android.api.volo.apimodels.Member;
import com.privonix.touch.android.api.volo.apimodels.UserDetails;
import com.privonix.touch.android.customViews.CustomMap;
import com.privonix.touch.android.dialogs.ActiveEventDialog;
import com.privonix.touch.android.dialogs.BaseDialogFragment;
import com.privonix.touch.android.dialogs.EventListDialog;
import com.privonix.touch.android.dialogs.LocationListDialog;
import com.privonix.touch.android.dialogs.MapDisplaysDialog;
import com.privonix.touch.android.dialogs.SelectedUsersDialog;
import com.privonix.touch.android.dialogs.UserDialog;
import com.privonix.touch.android.dialogs.UserListDialog;
import com.privonix.touch.android.drawables.AvatarPlaceholderDrawable;
import com.privonix.touch.android.drawables.DrawableDrawer;
import com.privonix.touch.android.drawables.SizeAnimationDrawable;
import com.privonix.touch.android.models.MapDisplays;
import com.privonix.touch.android.utils.ClusterCreator;
import com.privonix.touch.android.utils.Utils;
import com.privonix.touch.android.utils.image.imageLoader.AvatarLoader;
import com.privonix.touch.android.utils.image.imageLoader.ImageLoadError;
import com.privonix.touch.android.utils.image.imageLoader.ImageLoader;
import com.privonix.touch.android.utils.image.imageLoader.Request;

import java.util.ArrayList;
import java.util.Locale;

public class MapFragment extends BaseFragment {
    /**
     * Key for the user's display choices in GlobalData: onCreate loads them under this key and
     * onDestroy saves them back.
     */
    private static final String FILE_MAP_SETTINGS = "MapSettings";
    /**
     * Group keys passed to mapHandler.showMarkers and removeMarkers. The two Temp keys hold the
     * single highlighted marker that MapMoveTask adds; the other three hold the clustered markers
     * of one category each.
     */
    private static final String MAP_TYPE_TEMP_ALERT = "TempAlert";
    private static final String MAP_TYPE_TEMP_EMPLOYEE = "TempEmployee";
    private static final String MAP_TYPE_ALERTS = "Alerts";
    private static final String MAP_TYPE_EMPLOYEES = "Employees";
    private static final String MAP_TYPE_LOCATIONS = "Locations";

    private CustomMap map;
    private UserDetails userDetails;
    private MapHandler mapHandler;
    private MapDataGetter mapDataGetter;
    private MapDisplays mapDisplays;
    private EmployeeMapIconGenerator employeeMapIconGenerator;
    private EmployeeClusterHandler employeeClusterHandler;
    private ActiveEventClusterHandler activeEventClusterHandler;
    private LocationClusterHandler locationClusterHandler;
    private ActiveEventMapIconGenerator activeEventMapIconGenerator;
    private LocationMapIconGenerator locationMapIconGenerator;
    /**
     * Event waiting to be shown. moveToPanicLocation sets it when called before onCreate has built
     * mapHandler; onViewCreated queues it and then clears it.
     */
    private ActiveEvent activeEventToMoveTo;
    /**
     * User id waiting for a camera move; -1 means none. moveToUser stores it when the employee
     * list is not yet available, and EmployeesReceiver replays it once on the next employee
     * update.
     */
    private int userIdToMoveTo = -1;
    /**
     * Critical event most recently shown by MapMoveTask; moveToNextCriticalEvent uses it to pick
     * the next event in the list.
     */
    private ActiveEvent lastShowedEvent;
    /**
     * Host that opens messaging. DialogCallback and UserSelectionHandler call it directly, so
     * setCallback must run before any dialog can launch a quick message or live chat.
     */
    private Callback clientCallback;

    //views//////////////////////////////////////////////////////////////////
    private ImageView btnCurrentLocation;
    private ImageView btnPanicLocation;
    private ImageView btnMapSettings;
    private ImageView btnDrawSelection;
    private TextView txv3d2d;
    //////////////////////////////////////////////////////////////////////////public Classes
    public interface Callback {
        /**
         * Both methods receive the members picked in a user dialog or through an area selection on
         * the map.
         */
        void qmRequested(ArrayList<Member> members);

        void liveChatRequested(ArrayList<Member> members);
    }

    //////////////////////////////public Methods///////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null model, as on a first run with nothing saved, falls back to default MapDisplays.
        mapDisplays = (MapDisplays) GlobalData.getInstance().getModel(FILE_MAP_SETTINGS);

        if (mapDisplays == null) {
            mapDisplays = new MapDisplays();
        }

        mapDataGetter = new MapDataGetter();

        mapHandler = new MapHandler(MapFragment.this, new MapCallbackHandler());

        // The icon generators must exist before the cluster handlers, because each handler's
        // constructor passes the matching generator field to its superclass; with the order
        // reversed, the handlers would receive null.
        employeeMapIconGenerator = new EmployeeMapIconGenerator(getContext());
        activeEventMapIconGenerator = new ActiveEventMapIconGenerator(getContext());
        locationMapIconGenerator = new LocationMapIconGenerator(getContext());

        employeeClusterHandler = new EmployeeClusterHandler();
        activeEventClusterHandler = new ActiveEventClusterHandler();
        locationClusterHandler = new LocationClusterHandler();
    }

    /**
     * CustomMap gets each lifecycle call the fragment gets. Here it is onStart; onResume, onPause,
     * onStop, onLowMemory and onDestroyView forward theirs in the same way. map is bound in
     * onCreateView, which runs before onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
        map.onStart();
    }

    /**
     * Inflates the layout, binds the controls and gives all five of them one shared click
     * listener. The saved state goes to map.onCreate last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_map, container, false);
        map = (CustomMap) layout.findViewById(R.id.map);

        btnMapSettings = (ImageView) layout.findViewById(R.id.imv_mapSettings);
        btnCurrentLocation = (ImageView) layout.findViewById(R.id.imv_currentLocation);
        btnPanicLocation = (ImageView) layout.findViewById(R.id.imv_panicLocation);
        btnDrawSelection = (ImageView) layout.findViewById(R.id.imv_drawSelection);
        txv3d2d = (TextView) layout.findViewById(R.id.txv_3d2d);

        // The panic button icon is the warning drawable tinted red2 with SRC_IN, which keeps the
        // icon's shape and replaces its colors. It is then wrapped in a SizeAnimationDrawable.
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.warning_icon);
        int color = ContextCompat.getColor(getContext(), R.color.red2);
        SizeAnimationDrawable drawable2 = new SizeAnimationDrawable(drawable, -4, 1000);
        drawable2.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        btnPanicLocation.setImageDrawable(drawable2);

        // One MapController serves every button; onClick tells the buttons apart by comparing view
        // references.
        MapController controller = new MapController();
        btnMapSettings.setOnClickListener(controller);
        btnCurrentLocation.setOnClickListener(controller);
        btnPanicLocation.setOnClickListener(controller);
        txv3d2d.setOnClickListener(controller);
        btnDrawSelection.setOnClickListener(controller);
        map.onCreate(savedInstanceState);
        return layout;
    }

    /**
     * Settings, selection and panic buttons start hidden and appear only when
     * setAvailableOptionsAndData sees user details. The map is prepared before any marker work,
     * and then geofences and user details are requested.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnMapSettings.setVisibility(View.GONE);
        btnDrawSelection.setVisibility(View.GONE);
        btnPanicLocation.setVisibility(View.GONE);
        mapHandler.prepareMap(map);
        mapHandler.setMapType(mapDisplays.isStreetMap);
        //gets data
        mapDataGetter.requestLocations();
        new UserDetailsGetter(new UserDetailsReceiver()).getUserDetails();
        // A pending event is queued until the map is ready. With none pending, the task is built
        // with a null event, so both its targets are null and run() moves to the current location
        // instead.
        mapHandler.executeWhenMapReady(new MapMoveTask(activeEventToMoveTo));
        // Cleared so that a later recreation of the view does not fly to the same event again.
        activeEventToMoveTo = null;
    }

    /**
     * Tracking runs only between onResume and onPause. update() follows registration so that fresh
     * events arrive without waiting for the tracker's next cycle.
     */
    @Override
    public void onResume() {
        super.onResume();
        map.onResume();
        mapDataGetter.startActiveEventTracking();
        mapDataGetter.startEmployeeTracking();
    }

    /**
     * Stopping event tracking also removes the alert markers. Employee markers stay on the map
     * until the next re-cluster.
     */
    @Override
    public void onPause() {
        map.onPause();
        mapDataGetter.stopActiveEventTracking();
        mapDataGetter.stopEmployeeTracking();
        super.onPause();
    }

    @Override
    public void onStop() {
        map.onStop();
        super.onStop();
    }

    /**
     * The handler is released before the map view is destroyed, while the map still exists for it
     * to detach from.
     */
    @Override
    public void onDestroyView() {
        mapHandler.release();
        map.onDestroy();
        super.onDestroyView();
    }

    /**
     * Saves whatever mapDisplays holds now. onMapDisplaysChanged replaces the field with the
     * dialog's object, so the user's last choices are what gets stored.
     */
    @Override
    public void onDestroy() {
        GlobalData.getInstance().saveModel(FILE_MAP_SETTINGS, mapDisplays);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        map.onLowMemory();
        super.onLowMemory();
    }

    public void setCallback(Callback callback) {
        clientCallback = callback;
    }

    /**
     * Before onCreate, mapHandler is null and the event is kept for onViewCreated to replay;
     * afterwards it is queued until the map is ready.
     */
    public void moveToPanicLocation(ActiveEvent activeEvent) {
        if (mapHandler == null) {
            activeEventToMoveTo = activeEvent;
        } else {
            mapHandler.executeWhenMapReady(new MapMoveTask(activeEvent));
        }
    }

    /**
     * Three cases. Before onCreate, the id is stored. If the employee is in the current list, a
     * move is queued. If the employee is not there and tracking is off, the id is stored for
     * EmployeesReceiver. If tracking is on and the employee is still missing, the request is
     * dropped, which stops the replay from looping.
     */
    public void moveToUser(int userId) {
        if (mapDataGetter == null) {
            userIdToMoveTo = userId;
        } else {
            Employee employee = mapDataGetter.findEmployee(userId);
            if (employee != null) {
                mapHandler.executeWhenMapReady(new MapMoveTask(employee));
            } else {
                if (!mapDataGetter.trackingEmployees) {
                    userIdToMoveTo = userId;
                }
            }
        }
    }

    //////////////////////////////private Methods///////////////////////////////////
    private void moveToNextCriticalEvent() {

        // Steps through the critical events in a cycle. With [A, B, C] and B shown last, indexOf
        // gives 1, plus one is 2, so C is chosen. With C shown last, 3 is not below the size 3, so
        // it wraps to A. An event that is not in the list gives -1 + 1 = 0, also A.
        ArrayList<ActiveEvent> criticalEvents = ActiveEventTracker.getInstance().getCriticalEvents();

        // With no critical events the panic button does nothing.
        if (criticalEvents.size() == 0) {
            return;
        }
        int index = 0;
        if (lastShowedEvent != null) {
            int tempIndex = criticalEvents.indexOf(lastShowedEvent) + 1;
            if (tempIndex < criticalEvents.size()) {
                index = tempIndex;
            }
        }

        ActiveEvent event = criticalEvents.get(index);

        // The move is skipped only when the chosen event is the one already shown and an
        // ActiveEventDialog was recently active. With a single critical event A already on screen,
        // the index wraps to A, equals lastShowedEvent, and repeated taps do not reopen it.
        if (!BaseDialogFragment.DialogTracker.getInstance().wasDialogRecentlyActive(ActiveEventDialog.class)
                || !Utils.areObjectsEqual(event, lastShowedEvent)) {
            moveToPanicLocation(criticalEvents.get(index));
        }
    }

    /**
     * Shows the settings and selection buttons once user details exist, and shows the panic button
     * only while a critical event is active. Without user details it leaves visibility unchanged.
     * It is called from UserDetailsReceiver and whenever the set of critical geofences changes.
     */
    private void setAvailableOptionsAndData() {
        if (userDetails != null) {
            btnMapSettings.setVisibility(View.VISIBLE);
            btnDrawSelection.setVisibility(View.VISIBLE);
            if (ActiveEventTracker.getInstance().isInCriticalEvent()) {
                btnPanicLocation.setVisibility(View.VISIBLE);
            } else {
                btnPanicLocation.setVisibility(View.GONE);
            }
        }
    }

    //////////////////////////////////Private Classes////////////////////////////////////////////////////
    private class MapController implements View.OnClickListener, MapDisplaysDialog.Callback {
        /**
         * MapController handles every button click and also receives the result of the settings
         * dialog. A click on a view that matches no branch only leaves selection mode, through the
         * final block.
         */
        @Override
        public void onClick(View view) {

            if (view == txv3d2d) {
                mapHandler.toggle3D2D();
            } else if (view == btnCurrentLocation) {
                mapHandler.moveToCurrentLocation();
            } else if (view == btnMapSettings) {
                // btnMapSettings stays hidden until setAvailableOptionsAndData has run with
                // non-null userDetails, so userDetails is already set when this branch runs.
                MapDisplaysDialog.show(new MapDisplaysDialog.Data(mapDisplays,
                                userDetails.greenUsersLocationAvailable
                                , ActiveEventTracker.getInstance().isInCriticalEvent()),
                        MapController.this,
                        getChildFragmentManager());
            } else if (view == btnDrawSelection) {
                // A second tap on the selection button leaves selection mode; the selected state
                // of the button mirrors the map's mode.
                if (map.isInSelectionMode()) {
                    map.setInSelectionMode(false);
                    btnDrawSelection.setSelected(false);
                } else {
                    //disable 3d view when user will select area
                    if (mapHandler.isMapIn3D()) {
                        mapHandler.toggle3D2D();
                    }

                    map.setInSelectionMode(true);
                    btnDrawSelection.setSelected(true);
                }
            } else if (view == btnPanicLocation) {
                moveToNextCriticalEvent();
            }

            // Any other button also cancels area selection, so the user is not left drawing after
            // moving the camera or opening settings.
            if (view != btnDrawSelection) {
                map.setInSelectionMode(false);
                btnDrawSelection.setSelected(false);
            }
        }

        /**
         * The new choices are compared with the current mapDisplays field before the field is
         * replaced, because the comparisons need the old values. Turning locations or alerts off
         * only removes that group's markers.
         */
        @Override
        public void onMapDisplaysChanged(MapDisplays displays) {
            mapHandler.setMapType(displays.isStreetMap);
            if (displays.showLocations != mapDisplays.showLocations) {
                if (displays.showLocations) {

                    // The flag is set on the current object before showElements, because
                    // getClusteringData reads mapDisplays.showLocations, and the field is not
                    // swapped until further down.
                    mapDisplays.showLocations = true;
                    locationClusterHandler.showElements();

                } else {
                    mapHandler.removeMarkers(MAP_TYPE_LOCATIONS);
                }
            }

            if (displays.showAlerts != mapDisplays.showAlerts) {
                if (displays.showAlerts) {
                    mapDisplays.showAlerts = true;
                    activeEventClusterHandler.showElements();
                } else {
                    mapHandler.removeMarkers(MAP_TYPE_ALERTS);
                }
            }

            // A change in any of the four employee flags triggers one re-cluster, run after
            // mapDisplays is replaced so the filter reads the new values. For example, if only
            // showSafeEmployees changes from true to false, the employees are re-clustered without
            // the safe ones.
            boolean showEmployees = false;

            if (displays.showEmployees != mapDisplays.showEmployees
                    || displays.showSafeEmployees != mapDisplays.showSafeEmployees
                    || displays.showNeedHelpEmployees != mapDisplays.showNeedHelpEmployees
                    || displays.showUnknownEmployees != mapDisplays.showUnknownEmployees) {

                showEmployees = true;
            }
            mapDisplays = displays;
            if (showEmployees) {
                employeeClusterHandler.showElements();
            }

        }
    }

    /**
     * Receives map events from MapHandler: camera idle, marker clicks, info-window requests and
     * closes, and finished area selections.
     */
    private class MapCallbackHandler implements MapHandler.Callback {
        private MapCallbackHandler.InfoWindowHandler infoWindowHandler = new MapCallbackHandler.InfoWindowHandler();
        /**
         * Zoom level at the previous camera idle; it starts at 0, so the first idle at any other
         * zoom re-clusters.
         */
        private float prevZoom;

        /**
         * The label names the mode that a tap will switch to. Clusters are rebuilt only when the
         * zoom changes, so pans and tilts at the same zoom keep the current markers.
         */
        @Override
        public void onCameraIdle() {

            if (mapHandler.isMapIn3D()) {
                txv3d2d.setText("2D");
            } else {
                txv3d2d.setText("3D");
            }

            if (mapHandler.getZoomLevel() != prevZoom) {
                employeeClusterHandler.showElements();
                activeEventClusterHandler.showElements();
                locationClusterHandler.showElements();
            }
            prevZoom = mapHandler.getZoomLevel();
        }

        /**
         * Lets InfoWindowHandler open the dialog that matches the marker first, then returns the
         * bubble view built for the same marker.
         */
        @Override
        public android.view.View getInfoWindow(MapHandler.MarkerData data) {
            infoWindowHandler.onInfoWindowShow(data);
            return infoWindowHandler.getInfoWindow(data);
        }

        /**
         * Returns true when the click is handled here and false to leave it to the map's default
         * handling. A null payload, a non-cluster payload or a single-location cluster returns
         * false. Clusters move the camera first. For clusters with several members, the marker is
         * replaced by a highlighted copy before its window is shown.
         */
        @Override
        public boolean onMarkerClicked(MapHandler.MarkerData data) {
            if (data.payload == null) {
                return false;
            }

            if (data.payload instanceof EmployeeCluster) {

                mapHandler.moveToLocation(data);
                EmployeeCluster cluster = (EmployeeCluster) data.payload;

                // The highlighted icon is a one-member icon when the cluster is critical and a
                // plain cluster icon otherwise. onInfoWindowClosed swaps back in the normal icon
                // from getItem.
                if (cluster.employees.size() > 1) {

                    Bitmap icon = cluster.isCritical ? employeeMapIconGenerator.generateMapIcon(true, 1, cluster.status)
                            : Utils.Map.getMarkerIcon(R.drawable.icon_cluster_employee);

                    MapHandler.MarkerData<EmployeeCluster> markerData = new MapHandler.MarkerData<>(cluster.latLng, icon, cluster);

                    mapHandler.replaceMarker(data, markerData);
                    mapHandler.showInfoWindow(markerData);

                } else {
                    mapHandler.showInfoWindow(data);
                }

                return true;
            } else if (data.payload instanceof ActiveEventCluster) {

                mapHandler.moveToLocation(data);
                ActiveEventCluster cluster = (ActiveEventCluster) data.payload;

                if (cluster.activeEvents.size() > 1) {

                    Bitmap icon = activeEventMapIconGenerator.generateIcon(cluster.activeEvents, false);
                    MapHandler.MarkerData<ActiveEventCluster> markerData = new MapHandler.MarkerData<>(cluster.latLng, icon, cluster);
                    mapHandler.replaceMarker(data, markerData);
                    mapHandler.showInfoWindow(markerData);

                } else {
                    mapHandler.showInfoWindow(data);
                }

                return true;
            } else if (data.payload instanceof LocationCluster) {

                LocationCluster cluster = (LocationCluster) data.payload;

                // Only clusters with several locations are handled here. A single location falls
                // through to false, so the map's default handling can show the title set in
                // LocationClusterHandler.onMarkersReady.
                if (cluster.locations.size() > 1) {

                    mapHandler.moveToLocation(data);
                    Bitmap icon = locationMapIconGenerator.generateIcon(1);
                    MapHandler.MarkerData<LocationCluster> markerData = new MapHandler.MarkerData<>(cluster.latLng, icon, cluster);
                    mapHandler.replaceMarker(data, markerData);
                    mapHandler.showInfoWindow(markerData);

                    return true;
                }

            }


            return false;
        }

        @Override
        public void onInfoWindowClosed(MapHandler.MarkerData data) {
            infoWindowHandler.onInfoWindowClosed(data);
        }

        /**
         * Ends selection mode and collects the employees of every selected employee-cluster
         * marker. Alert and location markers are ignored. An empty selection still opens the
         * dialog, with no members.
         */
        @Override
        public void onMarkersSelected(ArrayList<MapHandler.MarkerData> markers) {

            map.setInSelectionMode(false);
            btnDrawSelection.setSelected(false);

            ArrayList<Employee> employees = new ArrayList<>();

            for (MapHandler.MarkerData data : markers) {
                if (data.payload == null || !(data.payload instanceof EmployeeCluster)) {
                    continue;
                }

                employees.addAll(((EmployeeCluster) data.payload).employees);
            }

            UserSelectionHandler selectionHandler = new UserSelectionHandler();

            selectionHandler.showDialog(employees);
        }

        private class InfoWindowHandler {
            /**
             * Marker whose dialog is open now, or null. DialogCallback.onDismiss resets it so the
             * next info window can open a dialog.
             */
            private MapHandler.MarkerData dialogMarker;
            /**
             * Avatar request still loading; a new bubble cancels it, so only the latest window
             * receives an image.
             */
            private Request avatarRequestInProcess;
            /**
             * The last avatar that finished loading, and the user id it belongs to. The bubble is
             * rebuilt after the load, and these let it reuse the image instead of loading it
             * again.
             */
            private Drawable loadedAvatarDrawable;
            private int loadedAvatarUserId;

            /**
             * Opens the dialog that matches the payload type unless that dialog is already open.
             * The checks matter because the window can be shown again for the same content, for
             * example when an avatar arrives and ImageRequestCallback re-shows it, or when
             * re-clustering replaces the marker.
             */
            void onInfoWindowShow(MapHandler.MarkerData markerData) {

                if (markerData.payload == null) {
                    return;
                }

                if (markerData == dialogMarker) {
                    return;
                }

                if (markerData.payload instanceof EmployeeCluster) {
                    EmployeeCluster cluster = (EmployeeCluster) markerData.payload;

                    if (dialogMarker != null && dialogMarker.payload instanceof EmployeeCluster) {
                        EmployeeCluster oldCluster = (EmployeeCluster) dialogMarker.payload;
                        // Re-clustering creates new cluster objects, so the content is compared
                        // rather than the reference; a cluster with the same employees keeps its
                        // open dialog.
                        if (oldCluster.hasSameEmployees(cluster)) {
                            return;
                        }
                    }

                    // A single employee opens their detail dialog; several open a list from which
                    // one can be picked.
                    if (cluster.employees.size() == 1) {
                        UserDialog.show(
                                cluster.employees.get(0),
                                ActiveEventTracker.getInstance().isInCriticalEvent(),
                                getChildFragmentManager(),
                                new DialogCallback());
                    } else {
                        UserListDialog.show(getChildFragmentManager(), cluster.employees, new DialogCallback());
                    }
                    dialogMarker = markerData;
                } else if (markerData.payload instanceof Employee) {
                    Employee employee = (Employee) markerData.payload;

                    if (dialogMarker != null && dialogMarker.payload instanceof Employee) {
                        Employee oldEmployee = (Employee) dialogMarker.payload;
                        if (oldEmployee.equals(employee)) {
                            return;
                        }
                    }

                    UserDialog.show(
                            employee,
                            ActiveEventTracker.getInstance().isInCriticalEvent(),
                            getChildFragmentManager(),
                            new DialogCallback());
                    dialogMarker = markerData;
                } else if (markerData.payload instanceof ActiveEventCluster) {

                    ActiveEventCluster cluster = (ActiveEventCluster) markerData.payload;

                    if (dialogMarker != null && dialogMarker.payload instanceof ActiveEventCluster) {
                        ActiveEventCluster oldCluster = (ActiveEventCluster) dialogMarker.payload;
                        if (oldCluster.hasSameActiveEvents(cluster)) {
                            return;
                        }
                    }

                    // Several events open a list; a single one opens its detail dialog directly.
                    if (cluster.activeEvents.size() > 1) {
                        EventListDialog.show(getChildFragmentManager(), cluster.activeEvents, new DialogCallback());
                    } else {
                        ActiveEvent activeEvent = cluster.activeEvents.get(0);

                        ActiveEventDialog.show(activeEvent, getChildFragmentManager(), new DialogCallback());
                    }
                    dialogMarker = markerData;
                } else if (markerData.payload instanceof ActiveEvent) {
                    ActiveEvent activeEvent = (ActiveEvent) markerData.payload;

                    if (dialogMarker != null && dialogMarker.payload instanceof ActiveEvent) {
                        ActiveEvent oldEvent = (ActiveEvent) dialogMarker.payload;
                        if (oldEvent.equals(activeEvent)) {
                            return;
                        }
                    }
                    ActiveEventDialog.show(activeEvent, getChildFragmentManager(), new DialogCallback());
                    dialogMarker = markerData;
                } else if (markerData.payload instanceof LocationCluster) {
                    LocationCluster cluster = (LocationCluster) markerData.payload;

                    if (dialogMarker != null && dialogMarker.payload instanceof LocationCluster) {
                        LocationCluster oldCluster = (LocationCluster) dialogMarker.payload;
                        if (oldCluster.hasSameLocations(cluster)) {
                            return;
                        }
                    }

                    // A single-location cluster opens no dialog and leaves dialogMarker unchanged.
                    if (cluster.locations.size() > 1) {
                        LocationListDialog.show(getChildFragmentManager(), cluster.locations, new DialogCallback());
                        dialogMarker = markerData;
                    }
                }
            }

            /**
             * Undoes what onMarkerClicked and MapMoveTask changed. Multi-member clusters get their
             * normal icon back from the generator's getItem. The highlighted single employee or
             * event marker is removed by clearing its Temp group. Clusters with one member or none
             * are left unchanged.
             */
            void onInfoWindowClosed(MapHandler.MarkerData markerData) {
                if (markerData.payload == null) {
                    return;
                }
                if (markerData.payload instanceof EmployeeCluster) {
                    EmployeeCluster cluster = (EmployeeCluster) markerData.payload;

                    if (cluster.employees.size() <= 1) {
                        return;
                    }

                    Bitmap icon = employeeMapIconGenerator.getItem(cluster);
                    MapHandler.MarkerData<EmployeeCluster> markerData2 = new MapHandler.MarkerData<>(cluster.latLng, icon, cluster);
                    mapHandler.replaceMarker(markerData, markerData2);
                } else if (markerData.payload instanceof ActiveEventCluster) {

                    ActiveEventCluster cluster = (ActiveEventCluster) markerData.payload;

                    if (cluster.activeEvents.size() <= 1) {
                        return;
                    }
                    Bitmap icon = activeEventMapIconGenerator.getItem(cluster);
                    MapHandler.MarkerData<ActiveEventCluster> markerData2 = new MapHandler.MarkerData<>(cluster.latLng, icon, cluster);
                    mapHandler.replaceMarker(markerData, markerData2);
                } else if (markerData.payload instanceof LocationCluster) {

                    LocationCluster cluster = (LocationCluster) markerData.payload;

                    if (cluster.locations.size() <= 1) {
                        return;
                    }
                    Bitmap icon = locationMapIconGenerator.getItem(cluster);
                    MapHandler.MarkerData<LocationCluster> markerData2 = new MapHandler.MarkerData<>(cluster.latLng, icon, cluster);
                    mapHandler.replaceMarker(markerData, markerData2);
                } else if (markerData.payload instanceof Employee) {
                    mapHandler.removeMarkers(MAP_TYPE_TEMP_EMPLOYEE);
                } else if (markerData.payload instanceof ActiveEvent) {
                    mapHandler.removeMarkers(MAP_TYPE_TEMP_ALERT);

                }
            }

            /**
             * Builds one bubble. Any earlier avatar request is cancelled first. A null title hides
             * the text, and userId -1 hides the avatar. For user 7 with no cached image, a 512 by
             * 512 request is queued; when it finishes, the window is shown again and this method
             * then hits the cached branch. The placeholder is used only if the load fails.
             */
            private View getInfoWindow(MapHandler.MarkerData data, String title, int backgroundResouce, int userId, String firstName, String lastName) {

                View infoWindow;

                if (avatarRequestInProcess != null) {
                    ImageLoader.getInstance().cancel(avatarRequestInProcess);
                    avatarRequestInProcess = null;
                }

                // Inflated with no parent, because the view goes back to the map to be drawn
                // rather than being added to this fragment's layout.
                infoWindow = LayoutInflater.from(getContext()).inflate(R.layout.item_marker_window, null);

                TextView txvContent = (TextView) infoWindow.findViewById(R.id.txv_content);
                ImageView imvAvatar = (ImageView) infoWindow.findViewById(R.id.imv_avatar);

                Drawable windowDrawable = ContextCompat.getDrawable(getContext(), backgroundResouce);
                windowDrawable = new DrawableDrawer(windowDrawable);
                infoWindow.setBackground(windowDrawable);

                if (title != null) {
                    txvContent.setText(title);
                } else {
                    txvContent.setVisibility(View.GONE);
                }

                if (userId != -1) {

                    if (loadedAvatarDrawable != null
                            && loadedAvatarUserId == userId) {
                        imvAvatar.setImageDrawable(loadedAvatarDrawable);
                    } else {
                        AvatarPlaceholderDrawable.Params params = new AvatarPlaceholderDrawable.Params(firstName, lastName);
                        AvatarPlaceholderDrawable avatarPlaceholderDrawable = new AvatarPlaceholderDrawable(params);
                        avatarRequestInProcess = AvatarLoader.getAvatarRequest(userId, 512, 512, new ImageRequestCallback(data, userId, avatarPlaceholderDrawable));
                        ImageLoader.getInstance().enque(avatarRequestInProcess);
                    }
                } else {
                    imvAvatar.setVisibility(View.GONE);
                }

                return infoWindow;
            }

            /**
             * Chooses the bubble's content by payload type. Clusters with several members show a
             * count formatted with Locale.US, which keeps the digits ASCII on any device, and no
             * avatar. Single members show the avatar of the employee, or of the event's employee.
             * A critical employee cluster uses the first background; other employees use the
             * second. A single-location cluster or an unknown payload returns null.
             */
            View getInfoWindow(MapHandler.MarkerData data) {

                View infoWindow = null;

                if (data.payload instanceof EmployeeCluster) {
                    EmployeeCluster cluster = (EmployeeCluster) data.payload;
                    if (cluster.employees.size() > 1) {
                        int backgourndResourse = cluster.isCritical ? R.drawable.background_info_window
                                : R.drawable.background_info_window2;
                        String template = getString(R.string.users_nr_format);

                        infoWindow = getInfoWindow(data, String.format(Locale.US, template, cluster.employees.size()), backgourndResourse, -1, null, null);

                    } else {
                        Employee employee = cluster.employees.get(0);
                        infoWindow = getInfoWindow(data, null, R.drawable.background_info_window, employee.id, employee.firstName, employee.lastName);
                    }
                } else if (data.payload instanceof ActiveEventCluster) {
                    ActiveEventCluster cluster = (ActiveEventCluster) data.payload;

                    if (cluster.activeEvents.size() > 1) {
                        String template = getString(R.string.events_nr_format2);
                        infoWindow = getInfoWindow(data, String.format(Locale.US, template, cluster.activeEvents.size()), R.drawable.background_info_window, -1, null, null);
                    } else {
                        ActiveEvent activeEvent = cluster.activeEvents.get(0);
                        infoWindow = getInfoWindow(data, null, R.drawable.background_info_window, activeEvent.employeeId, activeEvent.firstName, activeEvent.lastName);
                    }

                } else if (data.payload instanceof LocationCluster) {
                    LocationCluster cluster = (LocationCluster) data.payload;

                    if (cluster.locations.size() > 1) {
                        String template = getString(R.string.location_nr_format2);
                        infoWindow = getInfoWindow(data, String.format(Locale.US, template, cluster.locations.size()), R.drawable.background_info_window, -1, null, null);
                    }
                } else if (data.payload instanceof Employee) {
                    Employee employee = (Employee) data.payload;
                    int backgourndResourse = ActiveEventTracker.getInstance().isInCriticalEvent() ? R.drawable.background_info_window
                            : R.drawable.background_info_window2;

                    infoWindow = getInfoWindow(data, null, backgourndResourse, employee.id, employee.firstName, employee.lastName);
                } else if (data.payload instanceof ActiveEvent) {
                    ActiveEvent activeEvent = (ActiveEvent) data.payload;
                    infoWindow = getInfoWindow(data, null, R.drawable.background_info_window, activeEvent.employeeId, activeEvent.firstName, activeEvent.lastName);
                }

                return infoWindow;
            }

            /**
             * One callback type serves all five dialogs. Nested dialogs opened from a list get the
             * same instance, so their dismissal also clears dialogMarker.
             */
            private class DialogCallback implements UserListDialog.Callback,
                    UserDialog.Callback, ActiveEventDialog.Callback,
                    EventListDialog.Callback,
                    LocationListDialog.Callback {
                /**
                 * Clears the open-dialog marker and closes the info window, so tapping the same
                 * marker again reopens its dialog.
                 */
                @Override
                public void onDismiss() {
                    dialogMarker = null;
                    mapHandler.closeAnyInfoWindow();
                }

                /**
                 * Dismissal with a user id of 0 or more also flies the camera to that user; -1
                 * only closes.
                 */
                @Override
                public void onDismiss(int userId) {
                    onDismiss();
                    if (userId > -1) {
                        moveToUser(userId);
                    }
                }

                @Override
                public void onEventSelected(ActiveEvent event) {
                    ActiveEventDialog.show(event, getChildFragmentManager(), this);
                }

                @Override
                public void onUserSelected(Employee employee) {
                    UserDialog.show(employee, ActiveEventTracker.getInstance().isInCriticalEvent(), getChildFragmentManager(), this);
                }

                /**
                 * A single employee is sent as a one-item member list, the same shape the area
                 * selection passes to the host.
                 */
                @Override
                public void launchQuickMessage(Employee employee) {
                    ArrayList<Member> members = new ArrayList<>();
                    members.add(employee.getAsMember());
                    clientCallback.qmRequested(members);
                }

                @Override
                public void launchLiveChat(Employee employee) {
                    ArrayList<Member> members = new ArrayList<>();
                    members.add(employee.getAsMember());
                    clientCallback.liveChatRequested(members);
                }
            }

            /**
             * Remembers which marker and user the request was made for, so a late result is
             * applied only where it still fits.
             */
            private class ImageRequestCallback implements Request.Callback {

                private final MapHandler.MarkerData markerData;
                private final Drawable errorDrawable;
                private final int avatarUserId;

                ImageRequestCallback(MapHandler.MarkerData data, int avatarUserId, Drawable errorDrawable) {
                    markerData = data;
                    this.avatarUserId = avatarUserId;
                    this.errorDrawable = errorDrawable;
                }

                /**
                 * Stores the image even when the view is gone, but only tags it with the user id
                 * and re-shows the window when rootView exists. The window is re-shown only if
                 * this marker's window is still shown or pending, so an avatar that arrives after
                 * the window closed does not reopen it.
                 */
                private void onResult(Drawable drawable) {
                    // the fragment's view may be gone by the time the image arrives

                    avatarRequestInProcess = null;
                    loadedAvatarDrawable = drawable;

                    if (rootView == null) {
                        return;
                    }

                    loadedAvatarUserId = avatarUserId;

                    if (mapHandler.getMarkerWithShownOrPendingInfoWindow() == markerData) {
                        mapHandler.showInfoWindow(markerData);
                    }
                }

                @Override
                public void onResult(Bitmap bitmap) {
                    // Uses the application's resources because the fragment may be detached by the
                    // time the image arrives.
                    BitmapDrawable avatarDrawable = new BitmapDrawable(App.getContext().getResources(), bitmap);
                    onResult(avatarDrawable);
                }

                @Override
                public void onFail(ImageLoadError error) {
                    // On failure, the placeholder with the user's initials becomes the stored
                    // avatar, and the bubble is rebuilt with it.
                    onResult(errorDrawable);
                }
            }
        }
    }

    /**
     * Turns the employees found in a drawn area into members and shows the selection dialog.
     * Messaging choices go to the host, and dismissal erases the drawn area.
     */
    private class UserSelectionHandler implements SelectedUsersDialog.Callback {
        void showDialog(ArrayList<Employee> employees) {
            ArrayList<Member> members = new ArrayList<>();
            for (Employee employee : employees) {
                members.add(employee.getAsMember());
            }

            SelectedUsersDialog.show(getChildFragmentManager(), members, this);
        }

        @Override
        public void launchQuickMessage(ArrayList<Member> members) {
            clientCallback.qmRequested(members);
        }

        @Override
        public void launchLiveChat(ArrayList<Member> members) {
            clientCallback.liveChatRequested(members);
        }

        @Override
        public void dismissed() {
            map.removeSelectedArea();
        }
    }

    /**
     * Connects the fragment to the data sources. The receivers are created once, so the same
     * instance that is registered is later unregistered.
     */
    private class MapDataGetter {
        private EmployeesReceiver employeeReceiver = new EmployeesReceiver();
        private ActiveEventReceiver activeEventReceiver = new ActiveEventReceiver();
        /**
         * True from startEmployeeTracking until stopEmployeeTracking. It prevents a second
         * registration and tells moveToUser whether an employee update is still to come.
         */
        boolean trackingEmployees;

        void requestLocations() {
            GeofencesGetter.getInstance().getUpToDateGeofences(new MapLocationsReceiver(), true);
        }

        /**
         * Flattens the WKT shapes of every current geofence into polygon data and draws them all
         * in a single call.
         */
        void showPolygons() {
            ArrayList<MapHandler.PolygonData> polygonDatas = new ArrayList<>();
            for (MapObject mapObject : GeofencesGetter.getInstance().getCurrentGeofences()) {
                polygonDatas.addAll(MapHandler.PolygonData.createPolygons(mapObject.wkts));
            }
            mapHandler.showPolygons(polygonDatas);
        }

        /**
         * Linear search through the tracker's current list; returns null when no employee has the
         * id.
         */
        Employee findEmployee(int userId) {

            for (Employee employee : EmployeeTracker.getInstance().getCurrentEmployees()) {
                if (employee.id == userId) {
                    return employee;
                }
            }
            return null;
        }

        /**
         * Registration comes before update() so the results of that update reach this receiver.
         */
        void startActiveEventTracking() {
            ActiveEventTracker.getInstance().register(activeEventReceiver);
            ActiveEventTracker.getInstance().update();
        }

        /**
         * Unlike employee tracking, stopping event tracking also clears the alert markers from the
         * map.
         */
        void stopActiveEventTracking() {
            ActiveEventTracker.getInstance().unregister(activeEventReceiver);
            mapHandler.removeMarkers(MAP_TYPE_ALERTS);
        }

        void startEmployeeTracking() {
            if (!trackingEmployees) {
                EmployeeTracker.getInstance().register(employeeReceiver);
                trackingEmployees = true;
            }
        }

        void stopEmployeeTracking() {
            EmployeeTracker.getInstance().unregister(employeeReceiver);
            trackingEmployees = false;
        }

        /**
         * Ignores updates while the fragment has no view. Otherwise it re-clusters the employees
         * and replays at most one pending move.
         */
        private class EmployeesReceiver implements EmployeeTracker.Callback {
            @Override
            public void onEmployeesReceived() {
                if (rootView == null) {
                    return;
                }

                employeeClusterHandler.showElements();
                // Tracking is on at this point, so moveToUser does not store the id again. For
                // example, if user 42 is still missing, the move is dropped and the field stays
                // -1.
                if (userIdToMoveTo != -1) {
                    moveToUser(userIdToMoveTo);
                    userIdToMoveTo = -1;
                }
            }
        }

        private class ActiveEventReceiver implements ActiveEventTracker.Callback {

            /**
             * Critical geofences from the previous update; button visibility is recomputed only
             * when the new set differs from it.
             */
            private ArrayList<MapObject> lastCriticalGeofences;

            @Override
            public BaseActivity onResolutionRequired() {
                return null;
            }

            @Override
            public void onNewEventsReceived() {
                activeEventClusterHandler.showElements();

                // Copied into a new list so the saved snapshot is a separate list from the one the
                // tracker returns.
                ArrayList<MapObject> criticalGeofences = new ArrayList<>();
                criticalGeofences.addAll(ActiveEventTracker.getInstance().getCriticalGeofences());

                if (!Utils.areObjectsEqual(lastCriticalGeofences, criticalGeofences)) {
                    setAvailableOptionsAndData();
                }

                lastCriticalGeofences = criticalGeofences;
            }
        }

        /**
         * When geofences arrive, draws their polygons and the point locations, provided the view
         * still exists.
         */
        private class MapLocationsReceiver implements GeofencesGetter.Callback {

            @Override
            public void onLocationsReceived(ArrayList<MapObject> geofences, ArrayList<MapObject> safeLocations) {
                if (rootView == null) {
                    return;
                }

                showPolygons();
                locationClusterHandler.showElements();
            }

            /**
             * Supplies a context for resolving errors only while the view exists; otherwise
             * returns null.
             */
            @Override
            public Context resolutionRequired() {

                if (rootView != null) {
                    return getContext();
                }

                return null;
            }
        }
    }

    private class UserDetailsReceiver implements UserDetailsGetter.Callback {

        /**
         * Shows the waiting dialog only when there is a view, and reports whether it did.
         */
        @Override
        public boolean onTaskStarted() {
            if (rootView != null) {
                waitingDialog.show();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onTaskFinished() {
            if (rootView != null) {
                waitingDialog.dismiss();
            }
        }

        /**
         * The details are stored even without a view; the buttons are updated only when a view
         * exists and the details are non-null.
         */
        @Override
        public void onResult(UserDetails userDetails) {
            MapFragment.this.userDetails = userDetails;
            if (rootView != null && userDetails != null) {
                setAvailableOptionsAndData();
            }
        }

        @Override
        public Context onFailure() {

            if (rootView != null) {
                return getContext();
            }

            return null;
        }
    }

    /**
     * Holds at most one target, set by the constructor that was used. With both targets null,
     * run() moves to the current location instead.
     */
    private class MapMoveTask implements Runnable {
        private final ActiveEvent activeEventToMoveTo;
        private final Employee employeeToMoveTo;

        MapMoveTask(ActiveEvent event) {
            this.activeEventToMoveTo = event;
            employeeToMoveTo = null;
        }

        MapMoveTask(Employee employee) {
            employeeToMoveTo = employee;
            activeEventToMoveTo = null;
        }

        /**
         * Adds one highlighted alert marker in its own Temp group. A z-index of 100 draws it above
         * markers with a lower z-index. The camera moves to it, and the window is shown, which
         * opens its dialog. The event is recorded so the panic button can cycle on from it.
         */
        private void moveToPanicLocation(ActiveEvent event) {
            Bitmap bitmap = activeEventMapIconGenerator.generateIcon(event);

            MapHandler.MarkerData<ActiveEvent> markerData = new MapHandler.MarkerData<>(event.point.getAsLatLng(), bitmap, event);
            markerData.markerOptions.zIndex(100);

            ArrayList<MapHandler.MarkerData> markers = new ArrayList<>();
            markers.add(markerData);

            mapHandler.showMarkers(MAP_TYPE_TEMP_ALERT, markers);
            mapHandler.moveToLocation(markerData, 18);

            mapHandler.showInfoWindow(markerData);

            lastShowedEvent = event;
        }

        /**
         * Builds a one-employee icon from the employee's status and whether a critical event is
         * active, then highlights, centers and opens that employee like an alert.
         */
        private void moveToEmployee(Employee employee) {

            Bitmap bitmap = employeeMapIconGenerator.generateMapIcon(ActiveEventTracker.getInstance().isInCriticalEvent(),
                    1, employee.status);

            MapHandler.MarkerData<Employee> markerData = new MapHandler.MarkerData<>(employee.getLocationAsLatLng(), bitmap, employee);
            markerData.markerOptions.zIndex(100);

            ArrayList<MapHandler.MarkerData> markers = new ArrayList<>();
            markers.add(markerData);

            mapHandler.showMarkers(MAP_TYPE_TEMP_EMPLOYEE, markers);

            mapHandler.moveToLocation(markerData);
            mapHandler.showInfoWindow(markerData);
        }

        @Override
        public void run() {
            if (employeeToMoveTo != null) {
                moveToEmployee(employeeToMoveTo);
            } else if (activeEventToMoveTo != null) {
                moveToPanicLocation(activeEventToMoveTo);
            } else {
                mapHandler.moveToCurrentLocation();
            }
        }
    }

    /**
     * Clusters employees. The superclass receives employeeMapIconGenerator, so this handler must
     * be constructed after the generator.
     */
    private class EmployeeClusterHandler extends BaseClusterHandler<EmployeeCluster> {

        EmployeeClusterHandler() {
            super(employeeMapIconGenerator);
        }

        /**
         * Returns an empty list until the map has a projection. Employees appear only when
         * showEmployees is set. Critical employees are further filtered by status; for example, a
         * critical NEED_HELP employee is skipped when showNeedHelpEmployees is off. Non-critical
         * employees, and any status outside the three listed cases, always pass.
         */
        @Override
        ArrayList<ClusterCreator.Item> getClusteringData() {

            ArrayList<ClusterCreator.Item> clusterItems = new ArrayList<>();

            Projection projection = mapHandler.getMapProjection();
            if (projection == null) {
                return clusterItems;
            }

            if (mapDisplays.showEmployees) {
                for (Employee employee : EmployeeTracker.getInstance().getCurrentEmployees()) {
                    if (employee.isCritical) {

                        switch (employee.status) {
                            case UNKNOWN:
                                if (!mapDisplays.showUnknownEmployees) {
                                    continue;
                                }
                                break;
                            case NEED_HELP:
                                if (!mapDisplays.showNeedHelpEmployees) {
                                    continue;
                                }
                                break;
                            case SAFE:
                                if (!mapDisplays.showSafeEmployees) {
                                    continue;
                                }
                                break;
                        }
                    }

                    LatLng latLng = employee.getLocationAsLatLng();
                    // Each item carries both its screen point under the current projection and its
                    // map position; the employee is attached as the payload.
                    Point point = projection.toScreenLocation(latLng);
                    ClusterCreator.Item item = new ClusterCreator.Item<>(point, latLng);
                    item.payload = employee;
                    clusterItems.add(item);
                }
            }

            return clusterItems;
        }

        @Override
        EmployeeCluster obtainCluster(ClusterCreator.ClusteredItem clusteredItem) {
            return new EmployeeCluster(clusteredItem);
        }

        /**
         * Re-clustering replaces every marker, which would lose an open info window. The new
         * cluster with the same employees as the one whose window is shown or pending is found and
         * given the highlighted icon. The markers are then shown, and the window is reopened on
         * the new marker.
         */
        @Override
        void onMarkersReady(ArrayList<MapHandler.MarkerData<EmployeeCluster>> markerDatas) {
            if (rootView == null) {
                return;
            }

            MapHandler.MarkerData dataWithShownOrPendingInfoWindow = mapHandler.getMarkerWithShownOrPendingInfoWindow();
            EmployeeCluster oldCluster = null;
            MapHandler.MarkerData<EmployeeCluster> newVisualData = null;

            if (dataWithShownOrPendingInfoWindow != null
                    && dataWithShownOrPendingInfoWindow.payload instanceof EmployeeCluster) {
                oldCluster = (EmployeeCluster) dataWithShownOrPendingInfoWindow.payload;
            }

            if (oldCluster != null) {
                for (MapHandler.MarkerData<EmployeeCluster> markerData : markerDatas) {
                    EmployeeCluster item2 = markerData.payload;
                    if (oldCluster.hasSameEmployees(item2)) {
                        newVisualData = markerData;
                        break;
                    }
                }
            }

            if (newVisualData != null) {
                Bitmap bitmap = employeeMapIconGenerator.generateMapIcon(newVisualData.payload.isCritical
                        , 1, newVisualData.payload.status);
                // The icon is set before showMarkers so the marker is created with it. The window
                // is opened afterwards, once the marker exists.
                newVisualData.markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
            }

            mapHandler.showMarkers(MAP_TYPE_EMPLOYEES, (ArrayList) markerDatas);

            if (newVisualData != null) {
                mapHandler.showInfoWindow(newVisualData);
            }
        }
    }

    /**
     * Clusters active events in the same way as employees, keeping an open window on the cluster
     * with the same events. Events are filtered only by showAlerts, not by status.
     */
    private class ActiveEventClusterHandler extends BaseClusterHandler<ActiveEventCluster> {

        ActiveEventClusterHandler() {
            super(activeEventMapIconGenerator);
        }

        @Override
        ArrayList<ClusterCreator.Item> getClusteringData() {

            ArrayList<ClusterCreator.Item> clusterItems = new ArrayList<>();

            Projection projection = mapHandler.getMapProjection();
            if (projection == null) {
                return clusterItems;
            }
            if (mapDisplays.showAlerts) {
                for (ActiveEvent activeEvent : ActiveEventTracker.getInstance().getCurrentEvents()) {
                    LatLng latLng = activeEvent.point.getAsLatLng();
                    Point point = projection.toScreenLocation(latLng);
                    ClusterCreator.Item item = new ClusterCreator.Item<>(point, latLng);
                    item.payload = activeEvent;
                    clusterItems.add(item);
                }
            }

            return clusterItems;
        }

        @Override
        ActiveEventCluster obtainCluster(ClusterCreator.ClusteredItem clusteredItem) {
            return new ActiveEventCluster(clusteredItem);
        }

        @Override
        void onMarkersReady(ArrayList<MapHandler.MarkerData<ActiveEventCluster>> markerDatas) {
            if (rootView == null) {
                return;
            }

            MapHandler.MarkerData dataWithShownOrPendingInfoWindow = mapHandler.getMarkerWithShownOrPendingInfoWindow();
            ActiveEventCluster oldCluster = null;
            MapHandler.MarkerData<ActiveEventCluster> newVisualData = null;

            if (dataWithShownOrPendingInfoWindow != null
                    && dataWithShownOrPendingInfoWindow.payload instanceof ActiveEventCluster) {
                oldCluster = (ActiveEventCluster) dataWithShownOrPendingInfoWindow.payload;
            }

            if (oldCluster != null) {
                for (MapHandler.MarkerData<ActiveEventCluster> markerData : markerDatas) {
                    ActiveEventCluster item2 = markerData.payload;
                    if (oldCluster.hasSameActiveEvents(item2)) {
                        newVisualData = markerData;
                        break;
                    }
                }
            }

            if (newVisualData != null) {
                Bitmap bitmap = activeEventMapIconGenerator.generateIcon(newVisualData.payload.activeEvents, false);
                newVisualData.markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
            }
            mapHandler.showMarkers(MAP_TYPE_ALERTS, (ArrayList) markerDatas);
            if (newVisualData != null) {
                mapHandler.showInfoWindow(newVisualData);
            }
        }
    }

    /**
     * Clusters geofence locations. Only POINT shapes become items, each placed at its first point.
     * A geofence with several point shapes adds several items that share the same payload.
     */
    private class LocationClusterHandler extends BaseClusterHandler<LocationCluster> {

        LocationClusterHandler() {
            super(locationMapIconGenerator);
        }

        @Override
        ArrayList<ClusterCreator.Item> getClusteringData() {
            ArrayList<ClusterCreator.Item> clusterItems = new ArrayList<>();

            Projection projection = mapHandler.getMapProjection();
            if (projection == null) {
                return clusterItems;
            }

            if (mapDisplays.showLocations) {
                for (MapObject mapObject : GeofencesGetter.getInstance().getCurrentGeofences()) {
                    for (MapObject.Wkt wkt : mapObject.wkts) {

                        if (wkt.type != MapObject.Type.POINT) {
                            continue;
                        }

                        LatLng latLng = wkt.points.get(0).getAsLatLng();
                        Point point = projection.toScreenLocation(latLng);
                        ClusterCreator.Item clusterItem = new ClusterCreator.Item<>(point, latLng);
                        clusterItem.payload = mapObject;
                        clusterItems.add(clusterItem);
                    }
                }
            }

            return clusterItems;
        }

        @Override
        LocationCluster obtainCluster(ClusterCreator.ClusteredItem clusteredItem) {
            return new LocationCluster(clusteredItem);
        }

        /**
         * A cluster with one location gets that location's name as its marker title. Unlike the
         * other handlers, this one does not carry an open info window across re-clustering.
         */
        @Override
        void onMarkersReady(ArrayList<MapHandler.MarkerData<LocationCluster>> markerDatas) {
            for (MapHandler.MarkerData<LocationCluster> marker : markerDatas) {
                LocationCluster cluster = marker.payload;
                if (cluster.locations.size() == 1) {
                    MapObject location = cluster.locations.get(0);
                    marker.markerOptions.title(location.name);
                }
            }
            mapHandler.showMarkers(MAP_TYPE_LOCATIONS, (ArrayList) markerDatas);
        }
    }
}
