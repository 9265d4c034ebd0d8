// Stand-in for the game server's event fired when the assets of one class have finished loading.
package com.hypixel.hytale.assetstore.event;

public class LoadedAssetsEvent<K, T, M> {
    private final Class<T> assetClass;
    private final M assetMap;

    public LoadedAssetsEvent(Class<T> assetClass, M assetMap) {
        this.assetClass = assetClass;
        this.assetMap = assetMap;
    }

    public M getAssetMap() {
        return assetMap;
    }
}
