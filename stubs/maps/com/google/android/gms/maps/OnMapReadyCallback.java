// Stand-in for Google Maps, which needs the Play services app that these machines lack.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
