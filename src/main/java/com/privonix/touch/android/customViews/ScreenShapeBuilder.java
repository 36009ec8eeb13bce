/*
 * Collects the screen points of a path traced on a map in one ordered list and converts them to
 * map coordinates for drawing. start must run first; next then appends a point only once it has
 * moved far enough from the last one. The cut methods drop the oldest points when the path crosses
 * itself, so the remaining points form a shape that starts at the crossing.
 */
package com.privonix.touch.android.customViews;

import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.privonix.touch.android.utils.Utils;

import java.util.ArrayList;

class ScreenShapeBuilder {

    private final static int NEXT_POINT_MIN_DISTANCE = 10;
    /**
     * Path in screen pixels, oldest first.
     */
    private ArrayList<Point> points = new ArrayList<Point>();
    private final int nextPointMinDistance;

    ScreenShapeBuilder() {

        nextPointMinDistance = Utils.getPixelSize(NEXT_POINT_MIN_DISTANCE);

    }

    /**
     * Returns where two segments cross, or null. Each segment becomes y = a*x + b; for
     * (0,0)-(10,10) and (0,10)-(10,0), a1=1, b1=0, a2=-1, b2=10, so x = 10/2 = 5 and y = 5, which
     * lies inside both segments and gives Point(5,5).
     */
    private Point getIntersection(Point l1p1, Point l1p2, Point l2p1, Point l2p2) {

        // Segments sharing an endpoint, such as consecutive path segments, never count as
        // crossing.
        if (l1p1.equals(l2p1) || l1p1.equals(l2p2) || l1p2.equals(l2p1)
                || l1p2.equals(l2p2))
            return null;

        float a1, a2, b1, b2, c1, c2;

        a1 = ((float) l1p2.y - l1p1.y) / (l1p2.x - l1p1.x);
        b1 = l1p1.y - a1 * l1p1.x;
        a2 = ((float) l2p2.y - l2p1.y) / (l2p2.x - l2p1.x);
        b2 = l2p1.y - a2 * l2p1.x;

        c1 = b2 - b1;
        c2 = a1 - a2;
        float lineIntersectX = c1 / c2;
        float lineIntersectY = a1 * lineIntersectX + b1;

        // Parallel segments with finite slopes divide by zero, giving an infinite or NaN
        // coordinate that this test or the range checks reject.
        if (Float.isNaN(lineIntersectX) || Float.isNaN(lineIntersectY))
            return null;
        else {
            if (!isInBetweenInclusive(l1p1.x, l1p2.x, lineIntersectX))
                return null;
            if (!isInBetweenInclusive(l2p1.x, l2p2.x, lineIntersectX))
                return null;
            if (!isInBetweenInclusive(l1p1.y, l1p2.y, lineIntersectY))
                return null;
            if (!isInBetweenInclusive(l2p1.y, l2p2.y, lineIntersectY))
                return null;
            return new Point((int) lineIntersectX, (int) lineIntersectY);
        }

    }

    void start(Point p) {
        points.clear();
        points.add(p);
    }

    /**
     * Adds nothing before start. With a threshold of 20, a move from (100,100) to (105,125) is
     * kept because y changed by 25.
     */
    boolean next(Point p) {
        if (points.size() == 0)
            return false;
        Point lPoint = points.get(points.size() - 1); //last in list
        if (Math.abs(lPoint.x - p.x) >= nextPointMinDistance) {
            points.add(p);
            return true;
        } else if (Math.abs(lPoint.y - p.y) >= nextPointMinDistance) {
            points.add(p);
            return true;
        }

        return false;

    }

    /**
     * Tests the closing edge from first to last point against the path; segments touching either
     * end are skipped by the shared-endpoint rule.
     */
    void cutAtIntersectionWithCloseLine() {

        if (points.size() > 3) {
            Point f = points.get(0);
            Point l = points.get(points.size() - 1);
            cutLineAtIntersection(f, l);

        }

    }

    /**
     * Points the projection cannot convert are dropped, so the result can be shorter than the
     * path.
     */
    ArrayList<LatLng> getShapeInGeoCoords(Projection projection) {
        ArrayList<LatLng> geoPoint = new ArrayList<LatLng>();
        for (Point p : points) {
            LatLng point = projection.fromScreenLocation(p);
            if (point == null)
                continue;
            geoPoint.add(point);
        }
        return geoPoint;
    }

    /**
     * Scans from the newest segment back and stops at the first crossing. A hit at segment (i-1,
     * i) removes the first i points; with six points and a hit at (2,3), points 0 to 2 go.
     */
    boolean cutLineAtIntersection(Point lineP1, Point lineP2) {
        if (points.size() < 1)
            return false;
        for (int i = points.size() - 1; i > 0; i--) {
            Point p1 = points.get(i - 1);
            Point p2 = points.get(i);
            Point inter = getIntersection(p1, p2, lineP1, lineP2);
            if (inter != null) {
                for (int j = 0; j < i; j++)
                    points.remove(0);
                return true;
            }
        }
        return false;
    }

    /**
     * The newest segment and its neighbour share endpoints with it, so fewer than four points
     * cannot cross.
     */
    boolean cutLineAtIntersection() {
        if (points.size() < 4)
            return false;
        Point lineP1 = points.get(points.size() - 1);
        Point lineP2 = points.get(points.size() - 2);
        return cutLineAtIntersection(lineP2, lineP1);

    }

    /**
     * Returns null until the map has a projection. A given polyline is updated in place; otherwise
     * a new one is added and returned for reuse.
     */
    Polyline drawOn(GoogleMap googleMap, Polyline polyLine) {
        Projection projection = googleMap.getProjection();
        if (projection == null)
            return null;
        ArrayList<LatLng> geoPoint = getShapeInGeoCoords(projection);
        if (polyLine != null) {
            polyLine.setPoints(geoPoint);
            return polyLine;
        } else {
            PolylineOptions options = new PolylineOptions();
            options.addAll(geoPoint);
            options.color(0xFFFE564B);
            options.width(Utils.getPixelSize(3));
            options.jointType(2); //round
            return googleMap.addPolyline(options);
        }
    }

    /**
     * Adds a new polygon on every call.
     */
    Polygon drawAsPolygon(GoogleMap googleMap) {
        Projection projection = googleMap.getProjection();
        if (projection == null)
            return null;
        ArrayList<LatLng> geoPoint = getShapeInGeoCoords(projection);
        PolygonOptions options = new PolygonOptions();
        options.strokeWidth(Utils.getPixelSize(3));
        options.strokeColor(0xFFF5A623);
        options.fillColor(0x40F5A623);
        options.addAll(geoPoint);
        return googleMap.addPolygon(options);
    }

    /**
     * Inclusive range test that works whichever bound is larger.
     */
    private boolean isInBetweenInclusive(float a, float b, float q) {
        if (b > a) {
            if (b < q || q < a)
                return false;
            return true;
        } else {
            if (a < q || q < b)
                return false;
            return true;
        }
    }


}
