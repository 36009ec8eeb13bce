// Stand-in for Google Maps, which needs the Play services app that these machines lack.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

/** A line on a map, made by GoogleMap.addPolyline. */
public final class Polyline {

    private static final int ROUND = 2;

    private final GoogleMap map;
    private List<LatLng> points;
    private final int color, jointType;
    private final float width;

    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        jointType = options.jointType;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        map.changed();
    }

    public void remove() {
        map.remove(this);
    }

    /** Stand-in only: strokes the line through its points. */
    public void draw(Canvas canvas, Projection projection, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        // Only joint type 2 (ROUND in the library's JointType) is drawn rounded; every other
        // value, including BEVEL (1), falls to a mitred joint here, unlike Google Maps, which
        // draws bevelled joints for BEVEL.
        paint.setStrokeJoin(jointType == ROUND ? Paint.Join.ROUND : Paint.Join.MITER);
        canvas.drawPath(path(points, projection), paint);
    }

    static Path path(List<LatLng> points, Projection projection) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point at = projection.toScreenLocation(points.get(i));
            if (i == 0)
                path.moveTo(at.x, at.y);
            else
                path.lineTo(at.x, at.y);
        }
        return path;
    }
}
