/*
 * Stand-in for the map clustering library's DefaultClusterRenderer: adds one map marker per item
 * that is not rendered as a cluster, keeps it while the item stays, and removes it when the item
 * goes. Clusters drawn as clusters get no marker here.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private static final int MIN_CLUSTER_SIZE = 4;
    private final GoogleMap map;
    private final Map<T, Marker> markers = new HashMap<>();
    private final Map<Marker, T> items = new HashMap<>();

    /**
     * The context and cluster manager are ignored here, while the library uses them for cluster
     * icons and click handling.
     */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        if (item.getTitle() != null) markerOptions.title(item.getTitle());
        if (item.getSnippet() != null) markerOptions.snippet(item.getSnippet());
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    public Marker getMarker(T clusterItem) {
        return markers.get(clusterItem);
    }

    public T getClusterItem(Marker marker) {
        return items.get(marker);
    }

    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        Set<T> shown = new HashSet<>();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) continue;
            for (T item : cluster.getItems()) {
                shown.add(item);
                Marker marker = markers.get(item);
                if (marker == null) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    marker = map.addMarker(options);
                    markers.put(item, marker);
                    items.put(marker, item);
                    onClusterItemRendered(item, marker);
                } else if (!marker.getPosition().equals(item.getPosition())) {
                    // The marker moves at once, whereas the library animates marker changes by
                    // default.
                    marker.setPosition(item.getPosition());
                }
            }
        }
        for (Iterator<Map.Entry<T, Marker>> it = markers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<T, Marker> entry = it.next();
            if (shown.contains(entry.getKey())) continue;
            entry.getValue().remove();
            items.remove(entry.getValue());
            it.remove();
        }
    }
}
