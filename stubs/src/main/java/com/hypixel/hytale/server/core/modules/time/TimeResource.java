// Stand-in for a world's clock resource: world time, moving on with each tick.
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;

public class TimeResource {
    private static final ResourceType<EntityStore, TimeResource> TYPE = new ResourceType<>(store -> new TimeResource());

    private volatile Instant now = Instant.now();

    public static ResourceType<EntityStore, TimeResource> getResourceType() {
        return TYPE;
    }

    public Instant getNow() {
        return now;
    }

    public void advance(float dt) {
        now = now.plusNanos((long) (dt * 1_000_000_000L));
    }
}
