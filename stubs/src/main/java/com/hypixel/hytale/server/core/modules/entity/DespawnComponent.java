// Stand-in component: the world time at which an entity is removed.
package com.hypixel.hytale.server.core.modules.entity;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class DespawnComponent {
    private static final ComponentType<EntityStore, DespawnComponent> TYPE = new ComponentType<>(DespawnComponent.class, null);

    public static ComponentType<EntityStore, DespawnComponent> getComponentType() {
        return TYPE;
    }

    private final java.time.Instant despawn;

    public DespawnComponent(java.time.Instant despawn) {
        this.despawn = despawn;
    }

    /** The world time (TimeResource) at which the entity is removed. */
    public java.time.Instant getDespawn() {
        return despawn;
    }
}
