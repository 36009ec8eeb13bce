/*
 * Captures a panic button press by copying the latitude and longitude of a Location and the id of
 * the chosen PanicOption.
 */
package com.privonix.touch.android.api.volo.apimodels;

import android.location.Location;

public class PanicLaunch {

    public PanicLaunch(PanicOption btnData, Location loc) {
        this.lat = loc.getLatitude();
        this.lon = loc.getLongitude();
        this.btnId = btnData.id;
    }

    public double lat;
    public double lon;
    public int btnId;
}
