// Stand-in for the game server's lookup of asset indices by id; sound events get an index the first time they are named.
package com.hypixel.hytale.server.core.util;

import java.util.HashMap;
import java.util.Map;

public final class TempAssetIdUtil {
    private static final Map<String, Integer> SOUND_EVENTS = new HashMap<>();

    private TempAssetIdUtil() {
    }

    /** The sound event's index: the same for the same id for the server's whole run. */
    public static synchronized int getSoundEventIndex(String id) {
        return SOUND_EVENTS.computeIfAbsent(id, k -> SOUND_EVENTS.size());
    }
}
