// Stand-in component: the movement states a client reports.
package com.hypixel.hytale.server.core.entity.movement;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class MovementStatesComponent {
    private static final ComponentType<EntityStore, MovementStatesComponent> TYPE = new ComponentType<>(MovementStatesComponent.class, MovementStatesComponent::new);

    public static ComponentType<EntityStore, MovementStatesComponent> getComponentType() {
        return TYPE;
    }

    private final MovementStates movementStates = new MovementStates();

    public MovementStates getMovementStates() {
        return movementStates;
    }

    /** What the client reports of the entity's movement. */
    public static class MovementStates {
        public volatile boolean gliding;
    }
}
