// Stand-in for Google Play services location, which needs the Play services app that these machines
// lack: the members the app calls, handed on to Android's LocationManager.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public abstract void onLocationResult(LocationResult locationResult);
}
