// Stand-in component: an entity's position.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class TransformComponent {
    private static final ComponentType<EntityStore, TransformComponent> TYPE = new ComponentType<>(TransformComponent.class, null);

    public static ComponentType<EntityStore, TransformComponent> getComponentType() {
        return TYPE;
    }

    private final com.hypixel.hytale.math.vector.Transform transform;

    public TransformComponent(com.hypixel.hytale.math.vector.Vector3d position) {
        this.transform = new com.hypixel.hytale.math.vector.Transform(position);
    }

    public com.hypixel.hytale.math.vector.Transform getTransform() {
        return transform;
    }

    public com.hypixel.hytale.math.vector.Vector3d getPosition() {
        return transform.getPosition();
    }
}
