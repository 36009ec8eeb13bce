package com.privonix.touch.android.customViews;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.privonix.touch.android.utils.Utils;

import java.util.ArrayList;

/**
 * Map view with a selection mode: while it is on, a finger stroke draws an area on the map in
 * place of moving the camera. When the finger lifts, the area is closed into a polygon, kept on
 * the map until removeSelectedArea, and reported through {@link OtherCallback}.
 */
public class CustomMap extends MapView {
    /**
     * Told of each area closed from a stroke of three or more points.
     */
    public interface OtherCallback {
        void onPolygonDrawComplete(Polygon polygon);
    }

    /**
     * Orange, so a drawn selection stands apart from the blue location polygons.
     */
    private static final int SELECTION_FILL_COLOR = 0x40FF8C00;
    private static final int SELECTION_STROKE_COLOR = 0xFFFF8C00;

    /**
     * Null until the map is ready; until then touches go to the map even in selection mode.
     */
    private GoogleMap googleMap;
    private OtherCallback otherCallback;
    private boolean inSelectionMode;
    /**
     * Map positions of the stroke in drawing order; null when no stroke is in progress.
     */
    private ArrayList<LatLng> drawnPoints;
    /**
     * Null between strokes, so a move or lift without a down in selection mode draws nothing.
     */
    private Polyline drawnLine;
    /**
     * Only one completed area is kept; a new one replaces it.
     */
    private Polygon selectedArea;

    public CustomMap(Context context) {super(context);}
    public CustomMap(Context context, AttributeSet attrs) {super(context, attrs);}
    public CustomMap(Context context, AttributeSet attrs, int defStyleAttr) {super(context, attrs, defStyleAttr);}

    public void setOtherCallback(OtherCallback otherCallback) {
        this.otherCallback = otherCallback;
    }

    /**
     * The map is kept on the way to the client, so drawn screen points can be turned into map
     * positions.
     */
    @Override
    public void getMapAsync(final OnMapReadyCallback callback) {
        // Clients get the map through this method, or googleMap stays null and strokes never
        // start.
        super.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                callback.onMapReady(map);
            }
        });
    }

    public boolean isInSelectionMode() {
        return inSelectionMode;
    }

    /**
     * Leaving selection mode drops a stroke still being drawn; a completed area stays.
     */
    public void setInSelectionMode(boolean inSelectionMode) {
        this.inSelectionMode = inSelectionMode;
        if (!inSelectionMode) {
            removeDrawnLine();
        }
    }

    public void removeSelectedArea() {
        if (selectedArea != null) {
            selectedArea.remove();
            selectedArea = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Outside selection mode, or before the map is ready, the map gets its touches as usual.
        if (!inSelectionMode || googleMap == null) {
            return super.dispatchTouchEvent(event);
        }

        // Only the first pointer is followed; getX and getY give its position.
        LatLng position = googleMap.getProjection().fromScreenLocation(new Point((int) event.getX(), (int) event.getY()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                drawnPoints = new ArrayList<>();
                drawnPoints.add(position);
                drawnLine = googleMap.addPolyline(new PolylineOptions()
                        .add(position)
                        .color(SELECTION_STROKE_COLOR)
                        .width(Utils.getPixelSize(2)));
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawnLine != null) {
                    drawnPoints.add(position);
                    drawnLine.setPoints(drawnPoints);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawnLine != null) {
                    // The lift point is the last point of the stroke.
                    drawnPoints.add(position);
                    completeArea();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops its stroke and closes no area.
                removeDrawnLine();
                break;
        }
        // Consumed, so the camera does not move while drawing.
        return true;
    }

    /**
     * The stroke is closed from its last point back to its first. Fewer than three points enclose
     * no area, so a tap leaves selection mode waiting for a real stroke.
     */
    private void completeArea() {
        // Kept before removeDrawnLine clears drawnPoints.
        ArrayList<LatLng> points = drawnPoints;
        removeDrawnLine();
        if (points.size() < 3) {
            return;
        }

        // The previous area goes before the new one is added.
        removeSelectedArea();
        selectedArea = googleMap.addPolygon(new PolygonOptions()
                .addAll(points)
                .fillColor(SELECTION_FILL_COLOR)
                .strokeColor(SELECTION_STROKE_COLOR)
                .strokeWidth(Utils.getPixelSize(2)));
        // otherCallback must be set before a stroke completes; it is called without a null check.
        otherCallback.onPolygonDrawComplete(selectedArea);
    }

    private void removeDrawnLine() {
        if (drawnLine != null) {
            drawnLine.remove();
            drawnLine = null;
        }
        drawnPoints = null;
    }
}
