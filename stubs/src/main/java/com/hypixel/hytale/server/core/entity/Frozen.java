// Stand-in component: an NPC whose AI does not run on its own; it moves on only through a StepComponent.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Frozen {
    private static final ComponentType<EntityStore, Frozen> TYPE = new ComponentType<>(Frozen.class, Frozen::new);

    public static ComponentType<EntityStore, Frozen> getComponentType() {
        return TYPE;
    }
}
