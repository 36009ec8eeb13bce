// Stand-in for Google Maps, which needs the Play services app that these machines lack.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** The image of a marker. */
public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
