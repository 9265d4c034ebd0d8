// Stand-in component of a player entity: inventory, open pages, view radius and world map.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.WorldMapTracker;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Player {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>(Player.class, null);

    private final Inventory inventory = new Inventory();
    private final PageManager pageManager;
    private final WorldMapTracker worldMapTracker = new WorldMapTracker();
    private volatile int clientViewRadius = 12;

    public Player(PlayerRef playerRef) {
        this.pageManager = new PageManager(playerRef);
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public WorldMapTracker getWorldMapTracker() {
        return worldMapTracker;
    }

    /** The radius the client asked for, capped by the server's max view radius. */
    public int getViewRadius() {
        return Math.min(clientViewRadius, HytaleServer.get().getConfig().getMaxViewRadius());
    }

    public void setClientViewRadius(int radius) {
        this.clientViewRadius = radius;
    }
}
