// Stand-in marker component: an entity that is a loose block.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class BlockEntity {
    private static final ComponentType<EntityStore, BlockEntity> TYPE = new ComponentType<>(BlockEntity.class, null);

    public static ComponentType<EntityStore, BlockEntity> getComponentType() {
        return TYPE;
    }
}
