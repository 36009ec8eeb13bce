// Stand-in for Google Maps, which needs the Play services app that these machines lack.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

/** A filled area on a map, made by GoogleMap.addPolygon. */
public final class Polygon {

    private final GoogleMap map;
    private final List<LatLng> points;
    private final int fillColor, strokeColor;
    private final float strokeWidth;
    private Object tag;

    public Polygon(GoogleMap map, PolygonOptions options) {
        this.map = map;
        points = new ArrayList<>(options.points);
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void remove() {
        map.remove(this);
    }

    /** Stand-in only: fills and outlines the area, closed from the last point to the first. */
    public void draw(Canvas canvas, Projection projection, Paint paint) {
        Path path = Polyline.path(points, projection);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawPath(path, paint);
    }
}
