/*
 * Listens at runtime for changes to the location providers, an app's notification block state and
 * DND policy access. On each broadcast it reruns SystemLogHandler.doEverything, so the daily job
 * is ensured and a fresh log is compared and sent if it changed.
 */
package com.privonix.touch.android.services;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import com.privonix.touch.android.App;

public class SystemSettingsChangedReceiver extends BroadcastReceiver {

    public static void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        intentFilter.addAction(NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED);
        intentFilter.addAction(NotificationManager.ACTION_NOTIFICATION_POLICY_ACCESS_GRANTED_CHANGED);
        // Each call registers a new receiver instance, so calling register twice delivers each
        // broadcast twice.
        App.getContext().registerReceiver(new SystemSettingsChangedReceiver(), intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SystemLogHandler.getInstance().doEverything();
    }
}
