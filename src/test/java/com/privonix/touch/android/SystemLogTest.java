package com.privonix.touch.android;

import android.Manifest;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.privonix.touch.android.api.volo.apimodels.SystemLog;
import com.privonix.touch.android.services.SystemLogHandler;
import com.privonix.touch.android.stubserver.StubState;
import com.privonix.touch.android.utils.DataCacheSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

import static com.privonix.touch.android.AppDriver.later;
import static com.privonix.touch.android.AppDriver.launchLoggedIn;
import static com.privonix.touch.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The last log sent is kept in the app's cache, which outlives a test in this JVM: the two tests
 * run on devices that differ in DND access, so each one's first log differs from the other's.
 */
@RunWith(StubServerRunner.class)
public class SystemLogTest {

    private static final int JOB_ID = 136413439;

    private final StubState stub = StubServerRunner.server().state();
    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        notifications.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
    }

    private JsonArray logs() {
        return stub.with(data -> data.getAsJsonArray("systemLogs").deepCopy());
    }

    private JsonObject log(int index) {
        return logs().get(index).getAsJsonObject();
    }

    /** The log that the app keeps as the last one the server took. */
    private static SystemLog lastSent() {
        return (SystemLog) DataCacheSystem.getInstance().read("LastSentSystemLog");
    }

    @Test
    public void theLogReachesTheServerOnStartAndAgainOnlyWhenASettingChanges() {
        notifications.setNotificationPolicyAccessGranted(true);
        // The user has allowed approximate location only.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        launchLoggedIn("bob@example.test", "Bob#2024x");
        waitFor("the log to be taken", () -> lastSent() != null && lastSent().doNotDisturbOverrideEnabled);
        assertEquals(1, logs().size());
        assertEquals(2, log(0).get("recordID").getAsInt());
        assertEquals(1, log(0).get("userNotifications").getAsInt());
        assertEquals(1, log(0).get("criticalAlerts").getAsInt());
        assertEquals(SystemLog.LocationAccuracy.MEDIUM.apiValue, log(0).get("locationAccuracy").getAsInt());
        assertEquals(SystemLog.LocationPermissions.RESTRICTED.apiValue, log(0).get("locationServices").getAsInt());

        // The app comes to the front: it records the time and checks again, with nothing changed.
        later(Duration.ofSeconds(1));
        // The user turns GPS off, and Android tells the app.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        waitFor("the changed log to be taken", () -> lastSent().locationAccuracy == SystemLog.LocationAccuracy.NONE);
        assertEquals(2, logs().size());
        assertEquals(SystemLog.LocationAccuracy.NONE.apiValue, log(1).get("locationAccuracy").getAsInt());
        assertTrue(log(1).get("lastAppLaunchTstamp").getAsLong() > 0);
    }

    @Test
    public void theDailyJobSendsTheLogOnlyWhenItChangedAndFinishes() {
        notifications.setNotificationPolicyAccessGranted(false);
        launchLoggedIn("bob@example.test", "Bob#2024x");
        waitFor("the log to be taken", () -> lastSent() != null && !lastSent().doNotDisturbOverrideEnabled);
        assertEquals(1, logs().size());
        JobInfo job = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(JOB_ID);
        assertEquals(SystemLogHandler.SenderJob.class.getName(), job.getService().getClassName());
        assertEquals(24 * 60 * 60 * 1000, job.getIntervalMillis());

        SystemLogHandler.SenderJob unchanged = runJob();
        waitFor("the job to finish", () -> shadowOf(unchanged).getIsJobFinished());
        // Notifications go silent, which Android doesn't broadcast: the next daily run finds it.
        notifications.setImportance(NotificationManager.IMPORTANCE_LOW);
        SystemLogHandler.SenderJob changed = runJob();
        waitFor("the job to finish", () -> shadowOf(changed).getIsJobFinished());
        assertEquals(2, logs().size());
        assertEquals(0, log(1).get("userNotifications").getAsInt());
    }

    /** The JobScheduler's part: it starts the job service with the job's parameters. */
    private SystemLogHandler.SenderJob runJob() {
        SystemLogHandler.SenderJob job = Robolectric.buildService(SystemLogHandler.SenderJob.class).create().get();
        JobParameters parameters = new JobParameters(null, null, JOB_ID, new PersistableBundle(), new Bundle(),
                null, 0, false, false, false, null, null, null);
        assertTrue(job.onStartJob(parameters));
        return job;
    }
}
