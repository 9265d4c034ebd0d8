// Stand-in for the game server's chunk math: 32-block chunks, packed into one long index.
package com.hypixel.hytale.math.util;

public final class ChunkUtil {
    public static final int BITS = 5;

    private ChunkUtil() {
    }

    public static int chunkCoordinate(double block) {
        return (int) Math.floor(block) >> BITS;
    }

    public static long indexChunk(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    public static long indexChunkFromBlock(double x, double z) {
        return indexChunk(chunkCoordinate(x), chunkCoordinate(z));
    }

    public static int xOfChunkIndex(long index) {
        return (int) (index >> 32);
    }

    public static int zOfChunkIndex(long index) {
        return (int) index;
    }
}
