// Stand-in for a plugin's entity store registry: its systems run in every world's tick.
package com.hypixel.hytale.server.core.plugin.registry;

import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class EntityStoreRegistry {
    public void registerSystem(TickingSystem<EntityStore> system) {
        HytaleServer.get().getEntityStoreSystems().add(system);
    }
}
