// Stand-in for Google Maps, which needs the Play services app that these machines lack.
package com.google.android.gms.maps;

/** The map's controls and gestures the app turns on or off; the stand-in draws no controls and takes no gestures. */
public final class UiSettings {

    /**
     * Only stored: nothing here reads them, and the isEnabled getters Maps offers are absent.
     */
    private boolean myLocationButton = true, mapToolbar = true, compass = true, indoorLevelPicker = true,
            zoomControls, rotateGestures = true, scrollGestures = true, tiltGestures = true, zoomGestures = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        indoorLevelPicker = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        rotateGestures = scrollGestures = tiltGestures = zoomGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }
}
