// Stand-in for the game server's indexed asset map: each key gets a stable index, the form packets use.
package com.hypixel.hytale.assetstore.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexedLookupTableAssetMap<K, T> {
    /** The index getIndex gives for a key that has no asset. */
    public static final int UNKNOWN_INDEX = Integer.MIN_VALUE;

    private final Map<K, Integer> indices = new HashMap<>();
    private final List<T> table = new ArrayList<>();

    /** The asset at this index, or null when the index is out of range or has no asset. */
    public synchronized T getAsset(int index) {
        return index < 0 || index >= table.size() ? null : table.get(index);
    }

    /** The index of the key's asset, or UNKNOWN_INDEX. */
    public synchronized int getIndex(K key) {
        Integer index = indices.get(key);
        return index == null ? UNKNOWN_INDEX : index;
    }

    /** One past the highest index handed out. */
    public synchronized int getNextIndex() {
        return table.size();
    }

    /** Adds the asset under the next index, or replaces the key's asset keeping its index; returns the index. */
    public synchronized int put(K key, T asset) {
        Integer index = indices.get(key);
        if (index != null) {
            table.set(index, asset);
            return index;
        }
        indices.put(key, table.size());
        table.add(asset);
        return table.size() - 1;
    }
}
