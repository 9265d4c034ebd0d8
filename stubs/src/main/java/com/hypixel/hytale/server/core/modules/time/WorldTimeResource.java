// Stand-in for a world's time of day: game time runs 30 times faster than real time (one day in 48 minutes).
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;
import java.time.ZoneOffset;

public class WorldTimeResource {
    public static final double GAME_SECONDS_PER_SECOND = 30.0;
    private static final ResourceType<EntityStore, WorldTimeResource> TYPE = new ResourceType<>(store -> new WorldTimeResource());

    /** Day one starts at 06:00. */
    private volatile Instant gameTime = Instant.EPOCH.plusSeconds(6 * 3600);

    public static ResourceType<EntityStore, WorldTimeResource> getResourceType() {
        return TYPE;
    }

    public Instant getGameTime() {
        return gameTime;
    }

    public void setGameTime(Instant gameTime) {
        this.gameTime = gameTime;
    }

    public int getCurrentHour() {
        return gameTime.atOffset(ZoneOffset.UTC).getHour();
    }

    public void advance(float dt) {
        gameTime = gameTime.plusNanos((long) (dt * GAME_SECONDS_PER_SECOND * 1_000_000_000L));
    }
}
