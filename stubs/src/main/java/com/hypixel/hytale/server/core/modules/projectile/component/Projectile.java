// Stand-in marker component: a projectile entity.
package com.hypixel.hytale.server.core.modules.projectile.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Projectile {
    private static final ComponentType<EntityStore, Projectile> TYPE = new ComponentType<>(Projectile.class, null);

    public static ComponentType<EntityStore, Projectile> getComponentType() {
        return TYPE;
    }
}
