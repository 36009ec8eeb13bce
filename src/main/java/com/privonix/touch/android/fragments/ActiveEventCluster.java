/*
 * Groups the ActiveEvent payloads of one map cluster and gives the cluster an identity key for the
 * icon factory. The constructor casts each clustered item's payload to ActiveEvent. Equality uses
 * that key, so clusters that need the same icon compare equal.
 */
package com.privonix.touch.android.fragments;

import com.privonix.touch.android.api.volo.apimodels.ActiveEvent;
import com.privonix.touch.android.utils.ClusterCreator;

import java.util.ArrayList;

class ActiveEventCluster extends BaseCluster<ActiveEventCluster> {
    public ArrayList<ActiveEvent> activeEvents;

    ActiveEventCluster(ClusterCreator.ClusteredItem clusteredItem) {
        super(clusteredItem);
        activeEvents = new ArrayList<>();
        for (ClusterCreator.Item item : clusteredItem.items) {
            activeEvents.add((ActiveEvent) item.payload);
        }
    }

    /**
     * Compares contents regardless of order, using ActiveEvent.equals; lists of different sizes
     * are never the same.
     */
    boolean hasSameActiveEvents(ActiveEventCluster otherCluster) {
        if (otherCluster.activeEvents.size() == activeEvents.size()) {
            return otherCluster.activeEvents.containsAll(activeEvents);
        }
        return false;
    }

    @Override
    protected int getHashCode() {
        //multiple active event types are automatically distinguished by nr of items
        if (activeEvents.size() > 1) {
            // Single events use their icon ordinal, from 0 to n-1 for n icon values, and
            // multi-event clusters continue from n. With 4 icons, two events give 4 and three
            // events give 5, so the two ranges never collide.
            return activeEvents.size() - 2 + ActiveEvent.Icon.values().length;
        } else {
            // Requires a non-empty list; an empty one throws IndexOutOfBoundsException.
            return activeEvents.get(0).icon.ordinal();
        }
    }

    @Override
    protected boolean isThisEqualTo(ActiveEventCluster other) {
        return getHashCode() == other.getHashCode();
    }
}
