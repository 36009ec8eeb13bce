// Stand-in for Google Maps, which needs the Play services app that these machines lack.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** What a line is made from: its points, colour, width and the joint type (2 is round). */
public final class PolylineOptions {

    final List<LatLng> points = new ArrayList<>();
    int color = 0xFF000000;
    float width = 10;
    int jointType;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points)
            this.points.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions jointType(int jointType) {
        this.jointType = jointType;
        return this;
    }
}
