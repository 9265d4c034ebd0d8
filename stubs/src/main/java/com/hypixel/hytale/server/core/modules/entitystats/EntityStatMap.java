// Stand-in component: an entity's stat values (health, stamina) by stat index.
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class EntityStatMap {
    private static final ComponentType<EntityStore, EntityStatMap> TYPE = new ComponentType<>(EntityStatMap.class, EntityStatMap::new);

    public static ComponentType<EntityStore, EntityStatMap> getComponentType() {
        return TYPE;
    }

    private final float[] values = new float[com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes.COUNT];

    public synchronized void addStatValue(int index, float amount) {
        values[index] += amount;
    }

    public synchronized float getStatValue(int index) {
        return values[index];
    }
}
