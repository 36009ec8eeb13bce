// Stand-in for Google Maps, which needs the Play services app that these machines lack.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Screen pixels to positions and back, linear in both degrees around the camera target at the
 * view's centre: at zoom z the 360 degrees of the world are 256 dp times 2^z wide.
 */
public final class Projection {

    private final LatLng target;
    private final double pixelsPerDegree;
    private final int centreX, centreY;

    Projection(CameraPosition camera, int width, int height, float density) {
        target = camera.target;
        // Unlike Maps (Mercator latitude, tilt applied), both axes here share this linear scale.
        pixelsPerDegree = 256 * density * Math.pow(2, camera.zoom) / 360;
        centreX = width / 2;
        centreY = height / 2;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(centreX + (location.longitude - target.longitude) * pixelsPerDegree),
                (int) Math.round(centreY - (location.latitude - target.latitude) * pixelsPerDegree));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(target.latitude - (point.y - centreY) / pixelsPerDegree,
                target.longitude + (point.x - centreX) / pixelsPerDegree);
    }
}
