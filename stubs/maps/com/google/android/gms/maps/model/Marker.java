// Stand-in for Google Maps, which needs the Play services app that these machines lack.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;

/** A marker on a map, made by GoogleMap.addMarker from a copy of its options. */
public final class Marker {

    private final GoogleMap map;
    private final LatLng position;
    private final Bitmap icon;
    private final float anchorU, anchorV;
    private final String title;
    private final float zIndex;
    private Object tag;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        icon = options.icon == null ? null : options.icon.bitmap;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        title = options.title;
        zIndex = options.zIndex;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public float getZIndex() {
        return zIndex;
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

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    /** Stand-in only: draws the icon with its anchor on the position, or a red dot without one. */
    public void draw(Canvas canvas, Projection projection, Paint paint) {
        Point at = projection.toScreenLocation(position);
        if (icon != null) {
            canvas.drawBitmap(icon, at.x - anchorU * icon.getWidth(), at.y - anchorV * icon.getHeight(), null);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFE53935);
            canvas.drawCircle(at.x, at.y, 12, paint);
        }
    }
}
