// Stand-in for the game server's world config: the world's identity.
package com.hypixel.hytale.server.core.universe.world;

import java.util.UUID;

public class WorldConfig {
    private final UUID uuid = UUID.randomUUID();

    public UUID getUuid() {
        return uuid;
    }
}
