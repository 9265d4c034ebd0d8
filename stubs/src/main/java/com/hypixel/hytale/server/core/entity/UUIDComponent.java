// Stand-in component: an entity's persistent UUID.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class UUIDComponent {
    private static final ComponentType<EntityStore, UUIDComponent> TYPE = new ComponentType<>(UUIDComponent.class, null);

    public static ComponentType<EntityStore, UUIDComponent> getComponentType() {
        return TYPE;
    }

    private final java.util.UUID uuid;

    public UUIDComponent(java.util.UUID uuid) {
        this.uuid = uuid;
    }

    public java.util.UUID getUuid() {
        return uuid;
    }
}
