// Stand-in component: one manual AI step of the given length for a Frozen NPC.
package com.hypixel.hytale.server.npc.components;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class StepComponent {
    private static final ComponentType<EntityStore, StepComponent> TYPE = new ComponentType<>(StepComponent.class, null);

    private final float tickLength;

    public StepComponent(float tickLength) {
        this.tickLength = tickLength;
    }

    public static ComponentType<EntityStore, StepComponent> getComponentType() {
        return TYPE;
    }

    public float getTickLength() {
        return tickLength;
    }
}
