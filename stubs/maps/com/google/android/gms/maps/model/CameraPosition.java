// Stand-in for Google Maps, which needs the Play services app that these machines lack.
package com.google.android.gms.maps.model;

/** Where the camera looks: the target at the view's centre, the zoom level and the tilt in degrees. */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;

    /**
     * Maps also takes a bearing and rejects tilt outside 0 to 90.
     */
    public CameraPosition(LatLng target, float zoom, float tilt) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;
        private float tilt;

        public Builder(CameraPosition previous) {
            target = previous.target;
            zoom = previous.zoom;
            tilt = previous.tilt;
        }

        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt);
        }
    }
}
