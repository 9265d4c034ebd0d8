// Stand-in event: a player's entity is about to enter a world (keyed by the world's name).
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class AddPlayerToWorldEvent {
    private final Holder<EntityStore> holder;
    private final World world;

    public AddPlayerToWorldEvent(Holder<EntityStore> holder, World world) {
        this.holder = holder;
        this.world = world;
    }

    public Holder<EntityStore> getHolder() {
        return holder;
    }

    public World getWorld() {
        return world;
    }
}
