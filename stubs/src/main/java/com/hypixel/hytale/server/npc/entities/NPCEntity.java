// Stand-in component of an NPC entity: its role.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class NPCEntity {
    private static final ComponentType<EntityStore, NPCEntity> TYPE = new ComponentType<>(NPCEntity.class, null);

    private final int roleIndex;
    private final String roleName;

    public NPCEntity(int roleIndex, String roleName) {
        this.roleIndex = roleIndex;
        this.roleName = roleName;
    }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() {
        return TYPE;
    }

    public int getRoleIndex() {
        return roleIndex;
    }

    public String getRoleName() {
        return roleName;
    }
}
