// Stand-in for the game server's beds module: the sleep resource and component types.
package com.hypixel.hytale.builtin.beds;

import com.hypixel.hytale.builtin.beds.sleep.components.PlayerSomnolence;
import com.hypixel.hytale.builtin.beds.sleep.resources.WorldSomnolence;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class BedsPlugin {
    private static final BedsPlugin INSTANCE = new BedsPlugin();

    private final ResourceType<EntityStore, WorldSomnolence> worldSomnolenceResourceType =
            new ResourceType<>(store -> new WorldSomnolence());
    private final ComponentType<EntityStore, PlayerSomnolence> playerSomnolenceComponentType =
            new ComponentType<>(PlayerSomnolence.class, null);

    public static BedsPlugin getInstance() {
        return INSTANCE;
    }

    public ResourceType<EntityStore, WorldSomnolence> getWorldSomnolenceResourceType() {
        return worldSomnolenceResourceType;
    }

    public ComponentType<EntityStore, PlayerSomnolence> getPlayerSomnolenceComponentType() {
        return playerSomnolenceComponentType;
    }
}
