// Stand-in for Google Play services location, which needs the Play services app that these machines
// lack: the members the app calls, handed on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
