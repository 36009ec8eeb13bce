/*
 * Collects a snapshot of device and permission state into a SystemLog and uploads it only when one
 * of its compared fields differs from the last log the server accepted. Collection runs at once
 * through doEverything, and then once a day through the JobScheduler job SenderJob, which reaches
 * the shared singleton. DataCollector_Sender first asks Play services for the location settings to
 * learn whether BLE is usable, then builds the log and hands it to LogSender. LogSender keeps one
 * request in flight and queues the newest pending log. The end task passed along is run once the
 * log has been sent or found unchanged, so the job can report that it has finished.
 */
package com.privonix.touch.android.services;

import android.Manifest;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.privonix.touch.android.App;
import com.privonix.touch.android.GlobalData;
import com.privonix.touch.android.api.volo.VoloRequestHandler;
import com.privonix.touch.android.api.volo.apimodels.SystemLog;
import com.privonix.touch.android.utils.DataCacheSystem;
import com.privonix.touch.android.utils.PermissionHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SystemLogHandler {
    /**
     * Cache key for the last log the server answered with 200; sendLogIfChanged compares each new
     * log against it.
     */
    private static final String KEY_LAST_LOG = "LastSentSystemLog";
    /**
     * Preference keys for millisecond timestamps written by recordAppOpen and
     * recordLocationExtraction and read back into every log.
     */
    private static final String KEY_APP_OPEN_TIME_STAMP = "lastAppOpen";
    private static final String KEY_APP_LAST_LOCATION_STAMP = "lastLocationExtraction";

    /**
     * Fixed id of the periodic job: scheduleJob uses it to spot a job that is already pending, and
     * SenderJob cancels by it.
     */
    private static final int JOB_ID = 136413439;
    /**
     * 24 hours.
     */
    private static final int PERIODICITY = 24 * 60 * 60 * 1000;
    private final LogSender logSender;
    private final DataCollector_Sender dataCollector_sender;


    /**
     * Lazily creates the single shared handler. SenderJob and the settings receiver both go
     * through it, so they share the collector's inProgress flag and the sender's queue.
     */
    public static SystemLogHandler getInstance() {
        if (instance == null) {
            instance = new SystemLogHandler();
        }

        return instance;
    }

    /**
     * Entry point the system calls on each periodic run; it does the work only while a user is
     * logged in.
     */
    public static class SenderJob extends JobService {

        @Override
        public boolean onStartJob(final JobParameters jobParams) {
            // Returning true tells the scheduler the work goes on asynchronously; EndTask calls
            // jobFinished later, when the log has been sent or found unchanged.
            if (GlobalData.getInstance().isUserLoggedIn()) {
                SystemLogHandler.getInstance().dataCollector_sender.start(new SystemLogHandler.SenderJob.EndTask(jobParams));
                return true;
            }

            /**
             * User may have logged out. There is no need for this job anymore. Cancel.
             */
            JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.cancel(jobParams.getJobId());

            // Returning false tells the scheduler that nothing is left to do in this run.
            return false;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            // A run the system stops is not asked to be retried.
            return false;
        }

        /**
         * Passed on as the end task; the false argument to jobFinished asks for no retry of this
         * run.
         */
        private class EndTask implements Runnable {
            private final JobParameters jobParameters;

            EndTask(JobParameters jobParameters) {
                this.jobParameters = jobParameters;
            }

            @Override
            public void run() {
                SenderJob.this.jobFinished(jobParameters, false);
            }
        }
    }

    /**
     * Builds the log and decides whether to send it. While a check is running, inProgress makes
     * start return at once, and both listener callbacks clear the flag after handing the log on.
     */
    private class DataCollector_Sender implements OnSuccessListener<LocationSettingsResponse>, OnFailureListener {
        private boolean inProgress;
        private Runnable endTask;

        /**
         * Reads every field from live system state on each call; blueToothScanningEnabled comes
         * from the location settings result, or is false when that check failed.
         */
        private SystemLog getSystemLog(boolean blueToothScanningEnabled) {
            /**
             * Data Common in every system log.
             */
            SystemLog log = new SystemLog();
            log.blueToothScanningEnabled =blueToothScanningEnabled;

            log.appVersion = "1.1.19";
            log.osId = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            log.osVersion = Build.VERSION.RELEASE;
            log.deviceType = Build.MODEL;
            /** Timestamps **/
            SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences();
            // A timestamp that was never recorded falls back to 0, which gives the epoch date.
            log.lastAppLaunchTstamp = new Date(sharedPreferences.getLong(KEY_APP_OPEN_TIME_STAMP, 0L));
            log.lastLocationTstamp = new Date(sharedPreferences.getLong(KEY_APP_LAST_LOCATION_STAMP, 0L));
            /** Location Permissions. **/
            SystemLog.LocationPermissions locationPermissions = SystemLog.LocationPermissions.ALWAYS;
            // Later checks override earlier ones, so the most limiting missing permission wins: no
            // coarse location gives DISABLED, no fine location gives RESTRICTED, no background
            // location gives WHEN_IN_USE, and otherwise ALWAYS. For example, fine denied but
            // coarse granted ends as RESTRICTED, even if background is also missing.
            if (!PermissionHandler.Permission.BACKGROUND_LOCATION.isGranted()) {
                locationPermissions = SystemLog.LocationPermissions.WHEN_IN_USE;
            }

            ArrayList<String> unGrantedLocationPermissions = PermissionHandler.Permission.LOCATION.getUnGrantedSubPermissions();
            if (unGrantedLocationPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                locationPermissions = SystemLog.LocationPermissions.RESTRICTED;
            }

            if (unGrantedLocationPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                locationPermissions = SystemLog.LocationPermissions.DISABLED;
            }

            log.locationPermissions = locationPermissions;
            /** Location Accuracy. **/
            SystemLog.LocationAccuracy locationAccuracy;
            LocationManager locationManager = (LocationManager) App.getContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            // GPS and network together give HIGH, GPS alone MEDIUM, network alone LOW, and neither
            // NONE.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationAccuracy = SystemLog.LocationAccuracy.HIGH;
            } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationAccuracy = SystemLog.LocationAccuracy.MEDIUM;
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationAccuracy = SystemLog.LocationAccuracy.LOW;
            } else {
                locationAccuracy = SystemLog.LocationAccuracy.NONE;
            }

            log.locationAccuracy = locationAccuracy;
            /** Are Notifications enabled? **/
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(App.getContext());
            int importance = notificationManagerCompat.getImportance();
            boolean notificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
            // An unspecified importance is not treated as low, so the reported enabled flag
            // stands.
            if (notificationsEnabled && importance != NotificationManagerCompat.IMPORTANCE_UNSPECIFIED && importance < NotificationManagerCompat.IMPORTANCE_DEFAULT) {
                /**
                 * Notifications are technically enabled but with an importance
                 * below the default, so they are counted as disabled.
                 */
                notificationsEnabled = false;
            }

            log.notificationsEnabled = notificationsEnabled;
            /** Do not disturb override. **/
            if (Build.VERSION.SDK_INT >= 23) {
                NotificationManager mNotificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                log.doNotDisturbOverrideEnabled = mNotificationManager.isNotificationPolicyAccessGranted();
            } else {
                log.doNotDisturbOverrideEnabled = true;
            }

            return log;
        }

        /**
         * Compares only the app version, location accuracy, OS version, location permissions, DND
         * override, notifications and BLE. A change only in the OS id, device model or timestamps
         * sends nothing. After a send, LogSender.end runs the end task; when nothing differs, it
         * runs here at once.
         */
        private void sendLogIfChanged(SystemLog log) {
            // Null when no log has been cached yet, which forces a send.
            SystemLog lastSentLog = (SystemLog) DataCacheSystem.getInstance().read(KEY_LAST_LOG);
            if (lastSentLog == null) {
                logSender.send(log, endTask);
                return;
            }

            if (!lastSentLog.appVersion.equals(log.appVersion)) {
                logSender.send(log, endTask);
                return;
            }

            if (!lastSentLog.locationAccuracy.equals(log.locationAccuracy)) {
                logSender.send(log, endTask);
                return;
            }

            if (!lastSentLog.osVersion.equals(log.osVersion)) {
                logSender.send(log, endTask);
                return;
            }

            if (!lastSentLog.locationPermissions.equals(log.locationPermissions)) {
                logSender.send(log, endTask);
                return;
            }

            if (lastSentLog.doNotDisturbOverrideEnabled != log.doNotDisturbOverrideEnabled) {
                logSender.send(log, endTask);
                return;
            }

            if (lastSentLog.notificationsEnabled != log.notificationsEnabled) {
                logSender.send(log, endTask);
                return;
            }

            if (lastSentLog.blueToothScanningEnabled != log.blueToothScanningEnabled) {
                logSender.send(log, endTask);
                return;
            }

            // endTask is null when the run was started from doEverything.
            if (endTask != null) {
                endTask.run();
            }
        }

        /**
         * Starts one asynchronous settings check; the result arrives in onSuccess or onFailure,
         * which build the log and pass it on.
         */
        void start(Runnable endTask) {
            // While a check is running, a second call returns at once without storing its end
            // task.
            if (inProgress) {
                return;
            }

            inProgress = true;
            this.endTask = endTask;

            // An empty request only asks for the current states, from which onSuccess reads BLE
            // usability.
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(App.getContext())
                    .checkLocationSettings(builder.build());
            task.addOnSuccessListener(this);
            task.addOnFailureListener(this);
        }

        @Override
        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

            SystemLog systemLog = getSystemLog(locationSettingsResponse.getLocationSettingsStates().isBleUsable());
            sendLogIfChanged(systemLog);

            // Cleared after sendLogIfChanged returns, while the upload may still be running;
            // LogSender queues any log that arrives in the meantime.
            inProgress = false;

        }

        @Override
        public void onFailure(Exception e) {
            // When the settings check fails, the log is still built, with BLE reported as
            // unusable.
            SystemLog systemLog = getSystemLog(false);
            sendLogIfChanged(systemLog);

            inProgress = false;
        }

    }

    /**
     * Sends one log at a time: systemLog is the log in flight and endTask its completion. A send
     * while a request is in flight stores only the newest log and end task, replacing any pair
     * queued earlier.
     */
    private class LogSender implements VoloRequestHandler.Callback<Void, Void> {
        private SystemLog systemLog;
        private SystemLog nextSystemLog;
        private Runnable endTask;
        private Runnable nextEndTask;

        void send(SystemLog systemLog, Runnable endTask) {
            // While logged out, nothing is sent or queued.
            if (!GlobalData.getInstance().isUserLoggedIn()) {
                return;
            }

            // A null systemLog means no request is in flight.
            if (this.systemLog == null) {
                this.systemLog = systemLog;
                this.endTask = endTask;
                VoloRequestHandler.getInstance().sendSystemLog(this.systemLog, this);
                return;
            }

            this.nextSystemLog = systemLog;
            nextEndTask = endTask;
        }

        @Override
        public boolean onTaskStarted() {
            return true;
        }

        @Override
        public boolean onRequestFromCache() {
            return false;
        }

        @Override
        public boolean onResponse(Void aVoid, int code, boolean fromCache, Void n) {
            // Only a 200 response stores the log as the last one sent. Otherwise the cache keeps
            // the older log, so the next run finds a difference and sends again.
            if (code != 200) {
                return false;
            }

            DataCacheSystem.getInstance().write(KEY_LAST_LOG, systemLog, false);
            return true;
        }

        @Override
        public void onTaskFinished() {
        }

        @Override
        public Context onFailure(Throwable e) {
            return null;
        }

        /**
         * Runs the finished request's end task and clears the slot before sending the queued log.
         * send then sees no request in flight and starts it instead of queueing it again.
         */
        @Override
        public void end() {
            if (endTask != null) {
                endTask.run();
            }

            systemLog = null;
            endTask = null;

            if (nextSystemLog != null) {
                send(nextSystemLog, nextEndTask);
                nextSystemLog = null;
                nextEndTask = null;
            }
        }

    }

    /**
     * Backing field for getInstance.
     */
    private static SystemLogHandler instance;


    private SystemLogHandler() {
        logSender = new LogSender();
        dataCollector_sender = new DataCollector_Sender();
    }


    /**
     * Does nothing while logged out or while a job with JOB_ID is pending, so repeated calls never
     * stack duplicate jobs. Otherwise it schedules a run every PERIODICITY ms (86,400,000) that
     * needs some network connection.
     */
    private void scheduleJob() {

        if (!GlobalData.getInstance().isUserLoggedIn()) {
            return;
        }

        JobScheduler scheduler = (JobScheduler) App.getContext()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> currentlyScheduledJobs = scheduler.getAllPendingJobs();
        for (JobInfo jobInfo : currentlyScheduledJobs) {
            if (jobInfo.getId() == JOB_ID) {
                /**
                 * We already have a job pending.
                 */
                return;
            }
        }

        ComponentName serviceComponent = new ComponentName(App.getContext(), SenderJob.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceComponent);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setPeriodic(PERIODICITY);
        scheduler.schedule(builder.build());
    }

    /**
     * Makes sure the daily job exists, then collects and compares right away; the null end task
     * means no job waits on this run.
     */
    public void doEverything() {
        scheduleJob();
        dataCollector_sender.start(null);
    }

    public void recordAppOpen() {
        SharedPreferences.Editor editor = App.getInstance().getSharedPreferences().edit();
        editor.putLong(KEY_APP_OPEN_TIME_STAMP, new Date().getTime());
        // commit writes synchronously, so a log collected right after sees this time.
        editor.commit();
    }

    public void recordLocationExtraction() {
        SharedPreferences.Editor editor = App.getInstance().getSharedPreferences().edit();
        editor.putLong(KEY_APP_LAST_LOCATION_STAMP, new Date().getTime());
        editor.commit();
    }
}
