/*
 * Starts location tracking through the shared tracker singleton whenever this receiver gets a
 * broadcast, but only while a user is logged in.
 */
package com.privonix.touch.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privonix.touch.android.GlobalData;

public class OnBootLocationStarter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (GlobalData.getInstance().isUserLoggedIn())
            LocationTrackerService.getInstance().startTracking();
    }
}
