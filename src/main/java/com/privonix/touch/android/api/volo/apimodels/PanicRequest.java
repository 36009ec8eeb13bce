/*
 * Panic request built from a Location's coordinates and a time in whole Unix seconds, so 1500 ms
 * becomes 1; type defaults to 2.
 */
package com.privonix.touch.android.api.volo.apimodels;

import android.location.Location;

import java.util.Date;

public class PanicRequest {

    public double lon;
    public double lat;
    public int type = 2;
    public long when;

    public PanicRequest(Location loc, Date when) {
        this.lat = loc.getLatitude();
        this.lon = loc.getLongitude();
        this.when = when.getTime() / 1000;
    }
}
