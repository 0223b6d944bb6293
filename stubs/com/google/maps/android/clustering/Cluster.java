/* Stand-in for the map clustering library's Cluster: a group of items shown together. */
package com.google.maps.android.clustering;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    Collection<T> getItems();

    int getSize();
}
