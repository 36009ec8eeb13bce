// Stand-in for Google Play services location, which needs the Play services app that these machines
// lack: the members the app calls, handed on to Android's LocationManager.
package com.google.android.gms.location;

public final class LocationSettingsStates {

    private final boolean bleUsable;

    LocationSettingsStates(boolean bleUsable) {
        this.bleUsable = bleUsable;
    }

    public boolean isBleUsable() {
        return bleUsable;
    }
}
