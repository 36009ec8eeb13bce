package com.privonix.touch.android.fragments;

import android.content.Context;
import android.graphics.Bitmap;

import com.privonix.touch.android.R;
import com.privonix.touch.android.api.volo.apimodels.ActiveEvent;
import com.privonix.touch.android.utils.AbstractFactory;
import com.privonix.touch.android.utils.Utils;

import java.util.ArrayList;

/**
 * Create the icon that will be used as marker on the map.
 * The icon depend on event type of the event(s) that the marker will represent
 * Multiple events of different type will be represented differently than
 * a single event or multiple events of the same type.
 */
class ActiveEventMapIconGenerator extends AbstractFactory<ActiveEventCluster, Bitmap> {
    private Context context;
    private final String eventNrFormat;

    protected ActiveEventMapIconGenerator(Context context) {
        // 20 is passed to the AbstractFactory constructor.
        super(20);
        this.context = context;
        eventNrFormat = context.getString(R.string.events_nr_format);
    }

    /**
     * Several events always use the cluster drawable; when displayCount is false, count is forced
     * to 1, so the icon carries no number. A single event uses its own icon's drawable.
     */
    Bitmap generateIcon(ArrayList<ActiveEvent> activeEvents, boolean displayCount) {
        int resId;
        int count = activeEvents.size();

        if (count > 1) {
            resId = R.drawable.icon_marker_panic_cluster;
            if (!displayCount) {
                count = 1;
            }
        } else {
            resId = activeEvents.get(0).icon.getResourceId();
        }
        return Utils.Map.createMapClusterIcon(context, count, resId, eventNrFormat);
    }

    Bitmap generateIcon(ActiveEvent activeEvent) {
        ArrayList<ActiveEvent> activeEvents = new ArrayList<>();
        activeEvents.add(activeEvent);
        // A lone event uses the same generator path, with no count shown.
        return generateIcon(activeEvents, false);
    }

    @Override
    protected Bitmap generateItem(ActiveEventCluster activeEventCluster) {
        ArrayList<ActiveEvent> activeEvents = activeEventCluster.activeEvents;
        return generateIcon(activeEvents, true);
    }
}
