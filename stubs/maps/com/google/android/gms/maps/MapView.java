// Stand-in for Google Maps, which needs the Play services app that these machines lack.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A view holding a {@link GoogleMap}: made in onCreate (with the camera saved by
 * onSaveInstanceState), handed to getMapAsync callbacks later on the main looper, drawn while
 * started, dropped in onDestroy.
 */
public class MapView extends FrameLayout {

    private static final String SAVED_CAMERA = "MapView.camera";
    private static final int DESTROYED = 0, CREATED = 1, STARTED = 2, RESUMED = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable deliver = this::deliver;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GoogleMap map;
    private boolean loaded;
    private int state = DESTROYED;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    /** The callback gets the map once onCreate has made it, never from within this call. */
    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (map != null)
            handler.post(deliver);
    }

    public void onCreate(Bundle savedInstanceState) {
        double[] saved = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(SAVED_CAMERA);
        map = new GoogleMap(this, saved == null ? new CameraPosition(new LatLng(0, 0), 2, 0)
                : new CameraPosition(new LatLng(saved[0], saved[1]), (float) saved[2], (float) saved[3]));
        state = CREATED;
        if (!waiting.isEmpty())
            handler.post(deliver);
    }

    public void onStart() {
        state = STARTED;
        invalidate();
    }

    public void onResume() {
        state = RESUMED;
    }

    public void onPause() {
        state = STARTED;
    }

    public void onStop() {
        state = CREATED;
        invalidate();
    }

    public void onDestroy() {
        handler.removeCallbacks(deliver);
        if (map != null)
            map.destroy();
        map = null;
        loaded = false;
        state = DESTROYED;
        invalidate();
    }

    public void onSaveInstanceState(Bundle outState) {
        if (map != null) {
            CameraPosition camera = map.getCameraPosition();
            outState.putDoubleArray(SAVED_CAMERA, new double[] { camera.target.latitude, camera.target.longitude, camera.zoom, camera.tilt });
        }
    }

    public void onLowMemory() {
        // The stand-in keeps no tiles or caches to free.
    }

    /** Stand-in only, for tests: the map once it is ready, else null. */
    public GoogleMap getMap() {
        return loaded ? map : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map != null && state >= STARTED)
            map.draw(canvas, paint);
    }

    private void deliver() {
        List<OnMapReadyCallback> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        for (OnMapReadyCallback callback : callbacks)
            callback.onMapReady(map);
        if (!loaded) {
            loaded = true;
            map.loaded();
        }
    }
}
