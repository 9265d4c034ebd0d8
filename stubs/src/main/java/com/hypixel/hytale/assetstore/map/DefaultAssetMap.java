// Stand-in for the game server's asset map: assets by key.
package com.hypixel.hytale.assetstore.map;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultAssetMap<K, T> {
    private final Map<K, T> assets = new ConcurrentHashMap<>();

    /** The asset under this key, or null. */
    public T getAsset(K key) {
        return key == null ? null : assets.get(key);
    }

    /** A read-only view of every asset by key. */
    public Map<K, T> getAssetMap() {
        return Collections.unmodifiableMap(assets);
    }

    /** Adds the asset, replacing any under the same key (a pack loaded again). */
    public void put(K key, T asset) {
        assets.put(key, asset);
    }
}
