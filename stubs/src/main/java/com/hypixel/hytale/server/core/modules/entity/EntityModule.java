// Stand-in for the game server's entity module: the movement states type and the players' spatial resource.
package com.hypixel.hytale.server.core.modules.entity;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityModule {
    private static final EntityModule INSTANCE = new EntityModule();

    /** Players by their current position, read from the store on each lookup. */
    private final ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> playerSpatialResourceType =
            new ResourceType<>(store -> new SpatialResource<>(() -> playerPositions(store)));

    public static EntityModule get() {
        return INSTANCE;
    }

    public ComponentType<EntityStore, MovementStatesComponent> getMovementStatesComponentType() {
        return MovementStatesComponent.getComponentType();
    }

    public ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> getPlayerSpatialResourceType() {
        return playerSpatialResourceType;
    }

    private static Map<Ref<EntityStore>, Vector3d> playerPositions(Store<EntityStore> store) {
        Map<Ref<EntityStore>, Vector3d> positions = new LinkedHashMap<>();
        store.forEachChunk(Query.and(Player.getComponentType(), TransformComponent.getComponentType()), (chunk, buffer) -> {
            for (int i = 0; i < chunk.size(); i++) {
                positions.put(chunk.getReferenceTo(i), chunk.getComponent(i, TransformComponent.getComponentType()).getPosition());
            }
        });
        return positions;
    }
}
