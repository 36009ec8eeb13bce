/*
 * Base for map clusters: it keeps the position that ClusterCreator computed, so the handler can
 * place the marker there. Subclasses add the identity used by AbstractFactory.
 */
package com.privonix.touch.android.fragments;

import com.google.android.gms.maps.model.LatLng;
import com.privonix.touch.android.utils.AbstractFactory;
import com.privonix.touch.android.utils.ClusterCreator;

abstract class BaseCluster<Cluster extends BaseCluster> extends AbstractFactory.ItemDescriptor<Cluster>{
    public LatLng latLng;

    BaseCluster(ClusterCreator.ClusteredItem clusteredItem) {
        this.latLng = clusteredItem.latLng;
    }
}
