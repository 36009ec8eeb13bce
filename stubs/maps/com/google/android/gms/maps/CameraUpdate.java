// Stand-in for Google Maps, which needs the Play services app that these machines lack.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.UnaryOperator;

/** A camera move made by CameraUpdateFactory: the new position worked out from the current one. */
public final class CameraUpdate {

    private final UnaryOperator<CameraPosition> move;

    CameraUpdate(UnaryOperator<CameraPosition> move) {
        this.move = move;
    }

    CameraPosition apply(CameraPosition from) {
        return move.apply(from);
    }
}
