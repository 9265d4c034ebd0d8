// Stand-in component: a dropped item entity.
package com.hypixel.hytale.server.core.modules.entity.item;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class ItemComponent {
    private static final ComponentType<EntityStore, ItemComponent> TYPE = new ComponentType<>(ItemComponent.class, null);

    public static ComponentType<EntityStore, ItemComponent> getComponentType() {
        return TYPE;
    }
}
