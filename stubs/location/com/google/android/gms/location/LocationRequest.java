// Stand-in for Google Play services location, which needs the Play services app that these machines
// lack: the members the app calls, handed on to Android's LocationManager.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;
    float smallestDisplacement;
    int priority;

    /**
     * Ignored, as are fastest interval and max wait; Play services uses them.
     */
    public LocationRequest setExpirationDuration(long millis) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    /** High accuracy takes satellite fixes; any other priority takes the network's. */
    String provider() {
        return priority == PRIORITY_HIGH_ACCURACY ? android.location.LocationManager.GPS_PROVIDER : android.location.LocationManager.NETWORK_PROVIDER;
    }
}
