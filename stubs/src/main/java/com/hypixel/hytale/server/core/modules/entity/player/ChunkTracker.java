// Stand-in for a player's chunk tracker: the radii of chunks kept hot (ticking) and kept loaded around the player.
package com.hypixel.hytale.server.core.modules.entity.player;

public class ChunkTracker {
    private volatile int maxHotLoadedChunksRadius = 8;
    private volatile int minLoadedChunksRadius = 6;

    public int getMaxHotLoadedChunksRadius() {
        return maxHotLoadedChunksRadius;
    }

    public void setMaxHotLoadedChunksRadius(int radius) {
        this.maxHotLoadedChunksRadius = radius;
    }

    public int getMinLoadedChunksRadius() {
        return minLoadedChunksRadius;
    }

    public void setMinLoadedChunksRadius(int radius) {
        this.minLoadedChunksRadius = radius;
    }
}
