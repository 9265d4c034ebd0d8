// Stand-in for an asset pack: a named folder (or jar root) of assets.
package com.hypixel.hytale.assetstore;

import java.nio.file.Path;

public class AssetPack {
    private final String name;
    private final Path root;

    public AssetPack(String name, Path root) {
        this.name = name;
        this.root = root;
    }

    public String getName() {
        return name;
    }

    public Path getRoot() {
        return root;
    }

    @Override
    public String toString() {
        return name;
    }
}
