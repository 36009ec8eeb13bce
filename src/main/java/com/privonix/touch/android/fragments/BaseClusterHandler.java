/*
 * Turns raw items into map markers. showElements hands the subclass data to ClusterCreator, whose
 * callback first asks for each cluster's marker size and then delivers the finished clusters. The
 * clusters are wrapped by the subclass, their icons are rendered through the AbstractFactory, and
 * position, icon and cluster go to onMarkersReady. Marker sizes are cached by the digit count of
 * the cluster size.
 */
package com.privonix.touch.android.fragments;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.privonix.touch.android.utils.AbstractFactory;
import com.privonix.touch.android.utils.ClusterCreator;
import com.privonix.touch.android.utils.Utils;

import java.util.ArrayList;

abstract class BaseClusterHandler<Cluster extends BaseCluster> {
    private final ClusterCreator clusterCreator;
    private final AbstractFactory<Cluster, Bitmap> iconGenerator;
    private final SparseArray<ClusterCreator.RepresentationProperties> representationPropertiesCache;

    BaseClusterHandler(AbstractFactory<Cluster, Bitmap> iconGenerator) {
        this.iconGenerator = iconGenerator;
        clusterCreator = new ClusterCreator(new ClusterCreationCallback());
        representationPropertiesCache = new SparseArray<>();
    }

    void showElements() {
        ArrayList<ClusterCreator.Item> itemsForClustering = getClusteringData();
        clusterCreator.getClusters(itemsForClustering);
    }

    abstract ArrayList<ClusterCreator.Item> getClusteringData();

    abstract Cluster obtainCluster(ClusterCreator.ClusteredItem clusteredItem);

    abstract void onMarkersReady(ArrayList<MapHandler.MarkerData<Cluster>> markerData);

    private class ClusterCreationCallback implements ClusterCreator.Callback {
        @Override
        public void getRepresentationProperties(ClusterCreator.ClusteredItem clusteredItem) {
            // The cache key is 0 for a single item and otherwise the number of digits in the item
            // count. For example, 7 items give 1 and 42 give 2, so every cluster of the same width
            // shares one size.
            int nrOfEvents = 0;
            if (clusteredItem.items.size() > 1) {
                nrOfEvents = Utils.getNrOfDigits(clusteredItem.items.size());
            }
            // The shown code only appends entries, so the first cluster measured for a key fixes
            // the size for the handler's lifetime.
            ClusterCreator.RepresentationProperties properties = representationPropertiesCache.get(nrOfEvents);
            if (properties == null) {
                Cluster cluster = obtainCluster(clusteredItem);
                // The icon is rendered synchronously through getItem only so its bitmap can be
                // measured.
                Bitmap bitmap = iconGenerator.getItem(cluster);
                // Width and height are each reduced by 10 dp, converted to pixels by
                // Utils.getPixelSize.
                properties = new ClusterCreator.RepresentationProperties(
                        bitmap.getWidth() - Utils.getPixelSize(10),
                        bitmap.getHeight() - Utils.getPixelSize(10),
                        0.5f,
                        1);

                representationPropertiesCache.append(nrOfEvents, properties);
            }
            clusteredItem.properties = properties;
        }

        @Override
        public void onResult(ArrayList<ClusterCreator.ClusteredItem> clusteredItems) {
            ArrayList<Cluster> clusters = new ArrayList<>();
            for (ClusterCreator.ClusteredItem clusteredItem : clusteredItems) {
                clusters.add(obtainCluster(clusteredItem));
            }
            // Icons for all clusters are requested at once, and MarkersSetter receives them
            // through the factory callback.
            iconGenerator.getItems(clusters, new MarkersSetter());
        }
    }

    private class MarkersSetter implements AbstractFactory.Callback<Cluster, Bitmap> {
        @Override
        public void onItemsReady(ArrayList<AbstractFactory.Result<Cluster, Bitmap>> results) {
            ArrayList<MapHandler.MarkerData<Cluster>> markerData = new ArrayList<>();
            for (AbstractFactory.Result<Cluster, Bitmap> result : results) {
                Cluster cluster = result.itemDescriptor;
                Bitmap icon = result.item;
                // Each result pairs the cluster descriptor with its generated icon, and the marker
                // is placed at the cluster's latLng.
                markerData.add(new MapHandler.MarkerData<>(cluster.latLng,
                        icon, cluster));
            }
            onMarkersReady(markerData);
        }
    }
}
