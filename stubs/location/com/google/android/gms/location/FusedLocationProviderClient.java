// Stand-in for Google Play services location, which needs the Play services app that these machines
// lack: the members the app calls, handed on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    public FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressWarnings("MissingPermission")
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = location -> callback.onLocationResult(new LocationResult(location));
        listeners.put(callback, listener);
        // Play services fuses its sources, but this stub uses just one platform provider.
        locationManager.requestLocationUpdates(request.provider(), request.interval, request.smallestDisplacement,
                listener, looper != null ? looper : Looper.getMainLooper());
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null)
            locationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }

    /** The newest fix the platform has from the provider that the priority picks. */
    @SuppressWarnings("MissingPermission")
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        try {
            // Unlike Play services, which seeks a fresh fix, this stub gives the last known one,
            // possibly null, and ignores the cancellation token.
            return Tasks.forResult(locationManager.getLastKnownLocation(new LocationRequest().setPriority(priority).provider()));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }
}
