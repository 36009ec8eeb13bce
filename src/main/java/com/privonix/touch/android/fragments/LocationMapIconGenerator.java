package com.privonix.touch.android.fragments;

import android.content.Context;
import android.graphics.Bitmap;

import com.privonix.touch.android.R;
import com.privonix.touch.android.utils.AbstractFactory;
import com.privonix.touch.android.utils.Utils;

/**
 * Create the icon that will be used as marker on the map for company locations.
 * Every location has the same icon; a cluster of several shows their number on it.
 */
class LocationMapIconGenerator extends AbstractFactory<LocationCluster, Bitmap> {
    private Context context;
    private final String locationNrFormat;

    protected LocationMapIconGenerator(Context context) {
        super(20);
        this.context = context;
        // The format is read once, when the generator is made.
        locationNrFormat = context.getString(R.string.location_nr_format);
    }

    /**
     * A count of 1 gives the icon with no number.
     */
    Bitmap generateIcon(int count) {
        return Utils.Map.createMapClusterIcon(context, count, R.drawable.icon_location_black, locationNrFormat);
    }

    @Override
    protected Bitmap generateItem(LocationCluster locationCluster) {
        // Only the size is used, matching LocationCluster.getHashCode, so equal clusters get the
        // same bitmap.
        return generateIcon(locationCluster.locations.size());
    }
}
