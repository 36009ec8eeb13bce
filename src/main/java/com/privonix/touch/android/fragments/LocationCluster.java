package com.privonix.touch.android.fragments;

import com.privonix.touch.android.api.volo.apimodels.MapObject;
import com.privonix.touch.android.utils.ClusterCreator;

import java.util.ArrayList;

/**
 * Cluster of company locations; two clusters count as equal when their icon matches, not their
 * contents.
 */
class LocationCluster extends BaseCluster<LocationCluster> {
    public ArrayList<MapObject> locations;

    LocationCluster(ClusterCreator.ClusteredItem clusteredItem) {
        super(clusteredItem);
        locations = new ArrayList<>();
        for (ClusterCreator.Item item : clusteredItem.items) {
            // Every payload must be a MapObject; any other type throws ClassCastException.
            locations.add((MapObject) item.payload);
        }
    }

    /**
     * Order-insensitive comparison; the size check plus containsAll assumes no duplicate locations.
     */
    boolean hasSameLocations(LocationCluster otherCluster) {
        if (otherCluster.locations.size() == locations.size()) {
            return otherCluster.locations.containsAll(locations);
        }
        return false;
    }

    @Override
    protected int getHashCode() {
        //all locations share one icon, so only the number of items tells the icons apart
        return locations.size();
    }

    @Override
    protected boolean isThisEqualTo(LocationCluster other) {
        // Only the number of locations is compared, so any two clusters of the same size count as
        // equal.
        return getHashCode() == other.getHashCode();
    }
}
