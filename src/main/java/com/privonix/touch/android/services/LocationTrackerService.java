/*
 * A process-wide singleton lets UI clients follow a foreground location service. The service
 * publishes a ServiceController into the singleton while it runs, so most singleton calls do
 * nothing until then. Each location fix from LocationTracker is stored in the singleton, broadcast
 * to clients, and triggers a geofence refresh. The geofence result decides how the location goes
 * to the server: always to fetch panic options when inside, at most once per five minutes when
 * outside. Panic-option requests run one at a time with one queued slot and are retried after a
 * minute on failure, and a wake-up alarm asks for a fresh fix five minutes after each successful
 * send. While permissions are missing, a screen-state receiver polls them every five seconds and
 * restarts tracking when they change.
 */
package com.privonix.touch.android.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Display;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.privonix.touch.android.App;
import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.R;
import com.privonix.touch.android.activityes.BaseActivity;
import com.privonix.touch.android.activityes.MainActivity;
import com.privonix.touch.android.api.volo.GeofencesGetter;
import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.LoginResult;
import com.privonix.touch.android.api.volo.apimodels.MapObject;
import com.privonix.touch.android.api.volo.apimodels.MyLocation;
import com.privonix.touch.android.api.volo.apimodels.PanicOption;
import com.privonix.touch.android.api.volo.apimodels.PanicOptions;
import com.privonix.touch.android.exceptions.PermissionDeniedException;
import com.privonix.touch.android.utils.LocationTracker;
import com.privonix.touch.android.utils.PermissionHandler;
import com.privonix.touch.android.utils.Utils;

import java.util.ArrayList;

public class LocationTrackerService {
    /**
     * Interface for clients. onResolutionRequired returns an activity or null.
     * onPermissionRequired returns true when the client takes over the request; if no client does,
     * the request is cancelled.
     */
    public interface Callback {
        void onEvent(Event event);
        void onLocationExtractionFailed(Exception e);
        BaseActivity onResolutionRequired();
        boolean onPermissionRequired(LocationTracker.PermissionRequestProcess permRequest);
    }

    /**
     * Events carry no payload, so clients read the new state back through the singleton's getters.
     */
    public enum Event {
        NEW_LOCATION_RECEIVED,
        NEW_PANIC_OPTIONS_RECEIVED,
        LOCATION_TRACKING_STARTED,
        CURRENT_GEOFENCE_CHANGED
    }


    /**
     * Created lazily on first call, with no locking. The service, its inner callbacks and all
     * clients share state through this one instance.
     */
    private static LocationTrackerService instance = null;
    public static LocationTrackerService getInstance() {
        if (instance == null)
            instance = new LocationTrackerService();
        return instance;
    }

    /**
     * Non-null only between LocationService.onCreate and onDestroy, so it also serves as the flag
     * for whether the service is running.
     */
    private LocationService.ServiceController serviceController;

    private ClientsHandler clientsHandler;

    /**
     * Null until the first fix arrives; written only by the service's location callback.
     */
    private Location currentLocation;
    private MapObject currentGeofence;
    /**
     * The same list object is handed out by getCurrentPanicOptions and is cleared and refilled in
     * place by the service, so a caller holding it sees later updates.
     */
    private final ArrayList<PanicOption> panicOptions;

    /**
     * On API 26 and later, startForegroundService obliges the service to call startForeground soon
     * after it starts. onCreate does this before anything else.
     */
    private void startTrackingService() {
        if (serviceController == null) {
            Intent intent = new Intent(App.getContext(), LocationService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                App.getContext().startForegroundService(intent);
            }
            else {
                App.getContext().startService(intent);
            }
        }
    }
    /**
     * Duplicates are allowed: a callback added twice is notified twice, and disconnect removes
     * only its first occurrence.
     */
    public void connect(Callback callback) {
        clientsHandler.add(callback);
    }
    public void disconnect(Callback callback) {
        clientsHandler.remove(callback);
    }
    public Location getCurrentLocation() {
        return currentLocation;
    }
    public LatLng getCurrentLocationAsLatLng() {
        if (currentLocation != null)
            return new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        else
            return null;
    }
    public MapObject getCurrentGeofence() {
        return currentGeofence;
    }
    public ArrayList<PanicOption> getCurrentPanicOptions() {
        return panicOptions;
    }

    /**
     * No-op while the service is not running.
     */
    public void updatePanicOptions() {
        if (serviceController != null)
            serviceController.updatePanicOptions();
    }
    /**
     * Service creation is asynchronous, so on a first start the controller is still null here and
     * onCreate starts tracking itself. If the service already runs, tracking is restarted through
     * the controller.
     */
    public void startTracking() {
        startTrackingService();
        if (serviceController != null)
            serviceController.startTracking();
    }
    public void requestMissingPermissions() {
        if (serviceController != null)
            serviceController.requestMissingPermissions();
    }
    public void stopTracking() {
        if (serviceController != null)
            serviceController.stop();
    }
    /**
     * Clients are not notified. The next geofence result compares against null, so it fires
     * CURRENT_GEOFENCE_CHANGED if the device is inside one.
     */
    public void deleteGeofence() {
        currentGeofence = null;
    }
    public boolean isTracking() {
        return serviceController != null && serviceController.isTracking();
    }

    private LocationTrackerService() {
        serviceController = null;
        clientsHandler = new ClientsHandler();
        panicOptions = new ArrayList<>();
    }


    /**
     * Fans each call out to the registered callbacks in registration order.
     */
    private class ClientsHandler {
        private ArrayList<LocationTrackerService.Callback> clientCallbacks = new ArrayList<>();

        void add(LocationTrackerService.Callback clientCallback) {
            clientCallbacks.add(clientCallback);
        }
        void remove(LocationTrackerService.Callback clientCallback) {
            clientCallbacks.remove(clientCallback);
        }
        /**
         * Iterates the live list. A callback must not connect or disconnect from inside onEvent,
         * because the ArrayList iterator would then throw ConcurrentModificationException.
         */
        void notifyClients(Event event) {
            for (LocationTrackerService.Callback callback : clientCallbacks)
                callback.onEvent(event);
        }
        BaseActivity onResolutionRequired() {//returns the first activity offered by a client, or null
            for (LocationTrackerService.Callback callback : clientCallbacks) {
                BaseActivity activity = callback.onResolutionRequired();
                if (activity != null)
                    return activity;
            }
            return null;
        }
        /**
         * Every client is told, with no short-circuit.
         */
        void onLocationExtractionFailed(Exception e) {
            for (LocationTrackerService.Callback callback : clientCallbacks)
                callback.onLocationExtractionFailed(e);
        }
        /**
         * The first client that returns true owns the request. With no clients, or when all
         * decline, the request is cancelled so it does not stay pending.
         */
        void onPermissionRequired(LocationTracker.PermissionRequestProcess permissionRequestProcess) {
            for (LocationTrackerService.Callback callback : clientCallbacks) {
                if (callback.onPermissionRequired(permissionRequestProcess))
                    return;
            }
            permissionRequestProcess.cancel();
        }
    }



    //responsible for functionality
    public static class LocationService extends Service {


        /**
         * Five minutes in milliseconds (300,000). It serves both as the alarm delay and as the
         * minimum gap between outside-geofence sends.
         */
        private static final int SLOWEST_LOCATION_UPDATE = 5 * 60 * 1000;
        /**
         * Action that marks start commands coming from the location alarm.
         */
        private static final String CMD_RESEND_LOCATION_IF_IN_GEOFENCE = "resendlocationifingeofence";
        /**
         * Used as both the channel id and its user-visible name.
         */
        private static final String NOTIFICATION_CHANNEL = "Background Tasks";

        private LocationTracker locationTracker;
        private PanicOptionsGetter panicOptionsGetter;
        private GeofenceGetter geofenceGetter;
        private PermissionLocationTrackerStarter permissionLocationTrackerStarter;

        /**
         * Elapsed-realtime stamp of the last successful outside-geofence send. Zero means reset,
         * which happens after an inside send, so the next outside result sends right away.
         */
        private long lastLocationUpdateOutsideGeofence;


        private void stop() {
            this.stopSelf();
        }

        /**
         * Rebuilding and calling startForeground again with the same id replaces the shown
         * notification. The permission poller relies on this to update the text when grants
         * change.
         */
        private void setForegroundNotification(){
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and later the channel is created once, at low importance, and reused
                // afterwards.
                NotificationChannel channel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL);
                if (channel == null) {
                    channel = new NotificationChannel(NOTIFICATION_CHANNEL, NOTIFICATION_CHANNEL, NotificationManager.IMPORTANCE_LOW);
                    notificationManager.createNotificationChannel(channel);
                }
            }
            Intent notificationIntent;
            int smallIcon;
            int notificationColor;
            int notificationTitle;
            int notificationText;

            // Both grants open MainActivity with the normal icon. A missing grant opens this app's
            // system settings page with a warning icon and red tint.
            boolean hasLocation = PermissionHandler.Permission.LOCATION.isGranted();
            boolean hasBackgroundLocation = PermissionHandler.Permission.BACKGROUND_LOCATION.isGranted();
            if (hasLocation && hasBackgroundLocation) {
                notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                smallIcon = R.mipmap.ic_launcher_round;
                notificationTitle = R.string.service_title;
                notificationText = R.string.service_content;
                notificationColor = Color.TRANSPARENT;
            }
            else {
                notificationIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                notificationIntent.setData(Uri.fromParts("package", getPackageName(), null));
                smallIcon = R.drawable.warning_icon;
                notificationTitle = R.string.location_permissions_required;
                // Example: foreground location granted but background denied selects
                // service_content_no_location_background; no location grant at all selects
                // service_content_no_location.
                notificationText = hasLocation? R.string.service_content_no_location_background : R.string.service_content_no_location;
                notificationColor = 0xFFFF2020;
            }

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so
            // switching between the main and settings targets takes effect.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setSmallIcon(smallIcon);
            notificationBuilder.setContentTitle(getString(notificationTitle));
            notificationBuilder.setContentText(getString(notificationText));
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setColor(notificationColor);

            Notification notification = notificationBuilder.build();

            // Must run within the start window that startForegroundService allows.
            startForeground(999999, notification);

        }

        /**
         * true cancels any matching pending intent and makes a new one. false uses FLAG_NO_CREATE,
         * which returns the existing one or null, and is used to detect whether an alarm is
         * pending. Both variants match because the target, action and request code are the same.
         */
        private PendingIntent createCmdPendingIntent(boolean isNeedCreateNew) {
            Intent alarmIntent = new Intent(this, LocationService.class);
            alarmIntent.setAction(CMD_RESEND_LOCATION_IF_IN_GEOFENCE);
            int flags = isNeedCreateNew ? PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_NO_CREATE;
            return PendingIntent.getService(this,0, alarmIntent, PendingIntent.FLAG_IMMUTABLE | flags);
        }

        /**
         * Cancelling first keeps at most one alarm pending. Example: armed at elapsed 1,000,000
         * ms, it fires at 1,300,000 and delivers the resend action to onStartCommand.
         * setAndAllowWhileIdle lets it fire during Doze.
         */
        private void setAlarmForLocationSending() {
            cancelAlarmForLocationSending();
            if (GlobalData.getInstance().isUserLoggedIn()) {
                AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + SLOWEST_LOCATION_UPDATE, createCmdPendingIntent(true));
            }
        }
        /**
         * A null lookup means no alarm is set. The pending intent itself is cancelled too, so
         * later FLAG_NO_CREATE lookups return null.
         */
        private void cancelAlarmForLocationSending() {
            PendingIntent pendingIntent = createCmdPendingIntent(false);
            if (pendingIntent != null) {
                AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }

        /**
         * Order matters. The foreground notification comes first, then the controller is
         * published. The helpers are built before tracking starts because the tracker's callbacks
         * use them.
         */
        @Override
        public void onCreate() {
            super.onCreate();
            FirebaseCrashlytics.getInstance().log("LTS: onCreate()");
            setForegroundNotification();

            // getInstance is the outer singleton; this makes the service reachable to clients.
            getInstance().serviceController = new ServiceController();

            this.locationTracker = new LocationTracker(new LocationUpdateCallback());
            this.panicOptionsGetter = new PanicOptionsGetter();
            this.geofenceGetter = new GeofenceGetter();
            this.permissionLocationTrackerStarter = new PermissionLocationTrackerStarter();

            this.locationTracker.startTracking();
        }

        @Override
        public void onDestroy() {
            FirebaseCrashlytics.getInstance().log("LTS: onDestroy()");
            // Clearing the controller first makes singleton calls no-ops during teardown. Then
            // tracking stops, queued panic data and retries are dropped, the alarm is cancelled
            // and the screen receiver is unregistered.
            getInstance().serviceController = null;

            locationTracker.stopTracking();
            panicOptionsGetter.cancelPendingProcess();
            cancelAlarmForLocationSending();
            permissionLocationTrackerStarter.stop();

            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            super.onStartCommand(intent, flags, startId);
            FirebaseCrashlytics.getInstance().log("LTS: onStartCommand()");
            // The intent is null when the system recreates a sticky service. Only the alarm action
            // is acted on; any other start just keeps the service running. START_STICKY asks the
            // system to recreate the service after it is killed.
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals(CMD_RESEND_LOCATION_IF_IN_GEOFENCE)) {
                        if (GlobalData.getInstance().isUserLoggedIn()) {
                            FirebaseCrashlytics.getInstance().log("LTS: requesting new coordinates by CMD");
                            locationTracker.requestNewLocation();
                        }
                    }
                }
            }
            return START_STICKY;
        }

        /**
         * Not bindable; clients reach the service through the singleton instead.
         */
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }


        /**
         * Handle published into the singleton that forwards to this service instance. The private
         * constructor means only the service creates it.
         */
        class ServiceController {
            private ServiceController() {}

            /**
             * Requires a logged-in user. Outside a geofence, the options are cleared locally
             * without a request; inside one, they are fetched for the stored location.
             */
            public void updatePanicOptions() {
                if (!GlobalData.getInstance().isUserLoggedIn())
                    return;
                if (getInstance().getCurrentGeofence() == null)
                    LocationService.this.panicOptionsGetter.setNoPanicOptionsAndNotify();
                else
                    LocationService.this.panicOptionsGetter.getPanicOptions(getInstance().currentLocation, true);
            }

            public void startTracking() {
                LocationService.this.locationTracker.startTracking();
            }

            public boolean isTracking() {
                return LocationService.this.locationTracker.isTracking();
            }

            public void requestMissingPermissions() {
                LocationService.this.locationTracker.requestMissingPermissions();
            }

            public void stop() {
                LocationService.this.stop();
            }
        }


        private class LocationUpdateCallback implements LocationTracker.Callback {
            @Override
            public void onTrackingStarted() {
                FirebaseCrashlytics.getInstance().log("LTS.LocationUpdateCallback: onTrackingStarted()");
                getInstance().clientsHandler.notifyClients(Event.LOCATION_TRACKING_STARTED);
            }

            @Override
            public void onLocationReceived(Location location) {
                FirebaseCrashlytics.getInstance().log("LTS.LocationUpdateCallback: onLocationReceived() " + location.getLatitude() + "x" + location.getLongitude());
                LoginResult loginData = GlobalData.getInstance().getLoginData();
                // Without a session key the service stops itself, and the fix is neither stored
                // nor broadcast.
                if (loginData == null || loginData.sessionKey == null) {
                    stop();
                    return;
                }
                // Stored before notifying so that clients calling getCurrentLocation see the new
                // fix. The geofence lookup below reads this stored value as well.
                LocationTrackerService.getInstance().currentLocation = location;
                //location update - fast event here
                LocationTrackerService.getInstance().clientsHandler.notifyClients(Event.NEW_LOCATION_RECEIVED);
                geofenceGetter.getLastAndCurrentGeofences();
            }

            @Override
            public BaseActivity onResolutionNeeded() {
                FirebaseCrashlytics.getInstance().log("LTS.LocationUpdateCallback: onResolutionNeeded()");
                BaseActivity activity = getInstance().clientsHandler.onResolutionRequired();
                if (activity != null)
                    return activity;
                return null;
            }

            /**
             * Polling starts even when a client cancels the request, so tracking restarts once the
             * user grants the permission in settings.
             */
            @Override
            public void onPermissionRequest(LocationTracker.PermissionRequestProcess permissionRequestProcess) {
                getInstance().clientsHandler.onPermissionRequired(permissionRequestProcess);
                permissionLocationTrackerStarter.trackPermissions();
            }

            @Override
            public void singleLocationExtractionFailed(Exception exception) {
                FirebaseCrashlytics.getInstance().log("LTS.LocationUpdateCallback: failed to extract single location");
                FirebaseCrashlytics.getInstance().log("LTS.LocationUpdateCallback:   " + exception.getMessage());
                setAlarmForLocationSending();
            }

            @Override
            public void onFail(Exception e) {
                FirebaseCrashlytics.getInstance().log("LTS.LocationUpdateCallback: onFail() " + e.getMessage());
                getInstance().clientsHandler.onLocationExtractionFailed(e);
                // A permission denial keeps the service alive so the permission poller can restart
                // tracking. Any other failure stops the service.
                if (!(e instanceof PermissionDeniedException))
                    stop();
            }
        }


        private class GeofenceGetter implements GeofencesGetter.Callback {
            /**
             * Skips the call while a request for this callback is running, so rapid fixes do not
             * stack geofence requests.
             */
            void getLastAndCurrentGeofences() {
                if (!GeofencesGetter.getInstance().isInProcess(this))
                    GeofencesGetter.getInstance().getUpToDateGeofences(this, false);
            }

            @Override
            public void onLocationsReceived(ArrayList<MapObject> changedLocations, ArrayList<MapObject> allLocations) {
                // Uses the latest stored location, which may be newer than the fix that triggered
                // the request.
                MapObject geofence = GeofencesGetter.getInstance().getGeofenceFor(LocationTrackerService.getInstance().getCurrentLocationAsLatLng());
                MapObject lastGeofence = LocationTrackerService.getInstance().getCurrentGeofence();
                if (geofence != null) {
                    //inside geofence - receive panic
                    LocationService.this.panicOptionsGetter.getPanicOptions(LocationTrackerService.getInstance().currentLocation, true);
                }
                else {
                    //outside geofence - clear panic options
                    if (LocationService.this.lastLocationUpdateOutsideGeofence < SystemClock.elapsedRealtime() - SLOWEST_LOCATION_UPDATE) {
                        //notify server about the location change at most once per SLOWEST_LOCATION_UPDATE
                        LocationService.this.panicOptionsGetter.getPanicOptions(LocationTrackerService.getInstance().currentLocation, false);
                    }
                    // Acts only when no request is in flight. If a send just started, the list is
                    // left alone and the outside response leaves it empty.
                    LocationService.this.panicOptionsGetter.setNoPanicOptionsAndNotify();
                }
                // Notifies only when the result differs from the stored geofence, including
                // entering or leaving one (null on either side).
                if (!Utils.areObjectsEqual(geofence, lastGeofence)) {
                    getInstance().currentGeofence = geofence;
                    LocationTrackerService.getInstance().clientsHandler.notifyClients(Event.CURRENT_GEOFENCE_CHANGED);
                }
            }
            @Override
            public Context resolutionRequired() {
                return LocationTrackerService.getInstance().clientsHandler.onResolutionRequired();
            }
        }


        /**
         * At most one request is in flight (dataInProcess) and one waits (nextDataToProcess). A
         * newer request overwrites the waiting one.
         */
        private class PanicOptionsGetter implements VoloRequestHandler.Callback<PanicOptions, Void> {
            /**
             * One minute, in milliseconds.
             */
            private static final int ERROR_RETRY_INTERVAL = 60 * 1000;

            private final ErrorRetryHandler errorRetryHandler;
            private Data dataInProcess;
            private Data nextDataToProcess;

            PanicOptionsGetter() {
                errorRetryHandler = new ErrorRetryHandler();
            }

            private void getPanicOptions(Data data) {
                // Drops queued data and any scheduled retry, so new data supersedes them. When
                // busy, the data is queued and end() sends it after the current request.
                cancelPendingProcess();
                if (!GlobalData.getInstance().isUserLoggedIn())
                    return;
                if (dataInProcess != null)
                    nextDataToProcess = data;
                else {
                    this.dataInProcess = data;
                    MyLocation myLocation = data.getApiData();
                    FirebaseCrashlytics.getInstance().log("LTS: obtaining panic options: " + myLocation.toString());
                    VoloRequestHandler.getInstance().sendMyLocation(myLocation, this);
                }
            }

            void getPanicOptions(Location location, boolean isInGeofence) {
                getPanicOptions(new Data(location, isInGeofence));
            }
            /**
             * Does not abort a request already in flight.
             */
            void cancelPendingProcess() {
                nextDataToProcess = null;
                errorRetryHandler.cancel();
            }
            void setNoPanicOptionsAndNotify() {
                // Only when idle. If a request is running, its response decides the list contents.
                if (dataInProcess == null) {
                    errorRetryHandler.cancel();
                    getInstance().panicOptions.clear();
                    getInstance().clientsHandler.notifyClients(Event.NEW_PANIC_OPTIONS_RECEIVED);
                }
            }

            @Override
            public boolean onTaskStarted() {
                return true;
            }

            @Override
            public boolean onResponse(PanicOptions response, int status, boolean fromCache, Void unused) {
                // The shared list is cleared before the status check, so any non-200 response
                // leaves it empty.
                ArrayList<PanicOption> panicOptions = LocationTrackerService.getInstance().panicOptions;
                panicOptions.clear();
                if (status == 200) {
                    setAlarmForLocationSending();
                    // An inside send resets the outside timer to zero, so a later outside result
                    // sends immediately once uptime exceeds five minutes.
                    if (dataInProcess.isInGeofence) {
                        LocationService.this.lastLocationUpdateOutsideGeofence = 0;
                        if (response != null)
                            panicOptions.addAll(response.panicOptions);
                    }
                    else {
                        LocationService.this.lastLocationUpdateOutsideGeofence = SystemClock.elapsedRealtime();
                    }
                    // Cleared so that end() does not schedule a retry.
                    dataInProcess.error = false;
                    LocationTrackerService.getInstance().clientsHandler.notifyClients(Event.NEW_PANIC_OPTIONS_RECEIVED);
                    FirebaseCrashlytics.getInstance().log("LTS: panic options received, size: " + panicOptions.size());
                    return true;
                }
                return false;
            }

            @Override
            public Context onFailure(Throwable t) {
                // The count lives on the Data object, and end() re-queues that same object, so
                // failures add up across retries.
                dataInProcess.error = true;
                dataInProcess.totalErrorCount++;
                String err = t.getMessage();
                boolean internet = Utils.hasInternetConnection();
                if (!internet)
                    err += " + no Internet";
                FirebaseCrashlytics.getInstance().log("LTS: panic options receiving failed, count: " + dataInProcess.totalErrorCount + ", description: " + err);
                // Example: the fifth consecutive failure with internet gives count 5 > 4 and
                // records a non-fatal report. The same happens on every later failure, but never
                // when offline.
                if (dataInProcess.totalErrorCount > 4 && internet) {
                    Error error = new Error("location sharing failed:" + err);
                    FirebaseCrashlytics.getInstance().recordException(error);
                }
                return getInstance().clientsHandler.onResolutionRequired();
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
                Data data = this.dataInProcess;
                this.dataInProcess = null;
                if (this.nextDataToProcess != null) {
                    getPanicOptions(this.nextDataToProcess);
                }
                else {//error only there
                    if (data.error) {
                        this.nextDataToProcess = data;
                        this.errorRetryHandler.scheduleRetryGetPanicOptions();
                    }
                }
            }


            private class Data {
                final Location location;
                final boolean isInGeofence;
                boolean error;
                int totalErrorCount;

                Data(Location location, boolean isInGeofence) {
                    this.location = location;
                    this.isInGeofence = isInGeofence;
                }
                /**
                 * Converts speed from m/s to mph and altitude from metres to feet, truncating
                 * both. Example: 10 m/s gives 36000 / 1609.34 ≈ 22.37, so 22; 100 m gives 328.08,
                 * so 328.
                 */
                MyLocation getApiData() {
                    int speed = (int)(location.getSpeed() * 3600f / (1609.34f));
                    int altitude = (int) (location.getAltitude() * 3.28084f);
                    return new MyLocation(altitude, speed, location.getLatitude(), location.getLongitude(), location.getAccuracy());
                }
            }
            private class ErrorRetryHandler implements Runnable {
                /**
                 * Bound to the looper of the thread that creates it, which is the service's
                 * onCreate thread.
                 */
                private final Handler handler = new Handler();

                void scheduleRetryGetPanicOptions() {
                    // No retry is scheduled when logged out, and the failed data simply stays
                    // queued.
                    if (GlobalData.getInstance().isUserLoggedIn())
                        handler.postDelayed(this, ERROR_RETRY_INTERVAL);
                }
                void cancel() {
                    handler.removeCallbacks(this);
                }

                @Override
                public void run() {
                    // If a request started in the meantime, its own end() handles the queue.
                    if (dataInProcess != null)
                        return;
                    if (PanicOptionsGetter.this.nextDataToProcess != null) {
                        getPanicOptions(PanicOptionsGetter.this.nextDataToProcess);
                    }
                }
            }
        }

        /**
         * Polls permissions only while the screen is on, pausing on screen-off and resuming on
         * screen-on broadcasts.
         */
        private class PermissionLocationTrackerStarter extends BroadcastReceiver {
            /**
             * Tracks whether the receiver is registered, which guards against registering or
             * unregistering twice.
             */
            private boolean isActive;
            private PermissionTracker permissionTracker;
            private final int CHECK_INTERVAL = 5 * 1000;
            private final Handler handler = new Handler();

            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    startPeriodicPermissionCheck();
                }
                else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    stopPeriodicPermissionCheck();
                }
            }

            private void startPeriodicPermissionCheck() {
                // Each start makes a new tracker, so an older posted tracker fails the identity
                // check in run() and stops. The new tracker's count starts at 0, so its first run
                // refreshes if any permission is granted.
                this.permissionTracker = new PermissionTracker();
                this.permissionTracker.run();
            }
            private void stopPeriodicPermissionCheck() {
                if (this.permissionTracker != null) {
                    handler.removeCallbacks(this.permissionTracker);
                    this.permissionTracker = null;
                }
            }

            void trackPermissions() {
                if (isActive)
                    return;
                isActive = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                registerReceiver(this, filter);

                DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
                // Checks the current display state because no screen-on broadcast arrives if the
                // screen is already on.
                boolean screenOn = dm.getDisplay(Display.DEFAULT_DISPLAY).getState() == Display.STATE_ON;
                if (screenOn)
                    startPeriodicPermissionCheck();
            }
            void stop() {
                if (!isActive)
                    return;
                isActive = false;
                unregisterReceiver(this);
                stopPeriodicPermissionCheck();
            }

            private class PermissionTracker implements Runnable {
                /**
                 * Number of granted location permissions: 0, 1 or 2.
                 */
                private int lastGrantedPermissions;

                @Override
                public void run() {
                    if (this != PermissionLocationTrackerStarter.this.permissionTracker)
                        return;
                    int grantedPermissions = 0;
                    if (PermissionHandler.Permission.LOCATION.isGranted())
                        grantedPermissions++;
                    if (PermissionHandler.Permission.BACKGROUND_LOCATION.isGranted())
                        grantedPermissions++;
                    // Example: the count going from 1 to 2 after background access is granted
                    // refreshes the notification and restarts tracking.
                    if (lastGrantedPermissions != grantedPermissions) {
                        SystemLogHandler.getInstance().doEverything();
                        LocationService.this.setForegroundNotification();
                        LocationService.this.locationTracker.startTracking();
                        lastGrantedPermissions = grantedPermissions;
                    }
                    // Reposts first. When both permissions are held, stop() then removes this
                    // posted run, unregisters the receiver and ends polling.
                    PermissionLocationTrackerStarter.this.handler.postDelayed(this, CHECK_INTERVAL);
                    if (grantedPermissions == 2)
                        PermissionLocationTrackerStarter.this.stop();
                }
            }
        }
    }
}
