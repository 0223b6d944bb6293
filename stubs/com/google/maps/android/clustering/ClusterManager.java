/*
 * Stand-in for the map clustering library's ClusterManager: keeps the items and has the renderer
 * show them. Every item forms its own cluster (no grouping); rendering runs on the main looper.
 */
package com.google.maps.android.clustering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {
    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final Set<T> items = new LinkedHashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DefaultClusterRenderer<T> renderer;
    private OnClusterItemClickListener<T> itemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    /** The old renderer's markers are removed and the items are shown again through the new one. */
    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.onClustersChanged(Collections.emptySet());
        this.renderer = renderer;
        cluster();
    }

    public boolean addItem(T item) {
        return items.add(item);
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void cluster() {
        handler.post(() -> {
            Set<Cluster<T>> clusters = new LinkedHashSet<>();
            // Every cluster holds one item, so the renderer's default size check of 4 never draws
            // a cluster; the library groups nearby items by zoom level.
            for (T item : items) clusters.add(new SingleItemCluster<>(item));
            renderer.onClustersChanged(clusters);
        });
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = renderer.getClusterItem(marker);
        return item != null && itemClickListener != null && itemClickListener.onClusterItemClick(item);
    }

    private static final class SingleItemCluster<T extends ClusterItem> implements Cluster<T> {
        private final T item;

        SingleItemCluster(T item) {
            this.item = item;
        }

        @Override
        public Collection<T> getItems() {
            return Collections.singletonList(item);
        }

        @Override
        public int getSize() {
            return 1;
        }
    }
}
