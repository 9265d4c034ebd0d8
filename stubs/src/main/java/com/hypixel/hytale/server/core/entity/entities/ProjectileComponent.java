// Stand-in marker component: a projectile entity (older form).
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class ProjectileComponent {
    private static final ComponentType<EntityStore, ProjectileComponent> TYPE = new ComponentType<>(ProjectileComponent.class, null);

    public static ComponentType<EntityStore, ProjectileComponent> getComponentType() {
        return TYPE;
    }
}
