// Stand-in for a player's world map tracker: the map chunks sent to the client so far.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Vector3d;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class WorldMapTracker {
    private final Set<Long> loaded = ConcurrentHashMap.newKeySet();
    private final Map<Long, CompletableFuture<?>> pendingReloadFutures = new ConcurrentHashMap<>();
    private final Set<Long> pendingReloadChunks = ConcurrentHashMap.newKeySet();

    /** Marks the map chunks within the view radius of the position as sent. */
    public void update(Vector3d position, int viewRadius) {
        int cx = ChunkUtil.chunkCoordinate(position.x);
        int cz = ChunkUtil.chunkCoordinate(position.z);
        for (int x = -viewRadius; x <= viewRadius; x++) {
            for (int z = -viewRadius; z <= viewRadius; z++) {
                if (x * x + z * z <= viewRadius * viewRadius) {
                    loaded.add(ChunkUtil.indexChunk(cx + x, cz + z));
                }
            }
        }
    }

    public int getLoadedCount() {
        return loaded.size();
    }
}
