// Stand-in for the game server's NPC module: the roles loaded from asset packs, and spawning an NPC.
package com.hypixel.hytale.server.npc;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderInfo;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NPCPlugin {
    private static final NPCPlugin INSTANCE = new NPCPlugin();

    private final Map<String, Integer> roleIndices = new ConcurrentHashMap<>();
    private final List<BuilderInfo> roles = new CopyOnWriteArrayList<>();

    public static NPCPlugin get() {
        return INSTANCE;
    }

    public synchronized void registerRole(String name, Path path) {
        Integer index = roleIndices.get(name);
        if (index != null) {
            roles.set(index, new BuilderInfo(path));
        } else {
            roleIndices.put(name, roles.size());
            roles.add(new BuilderInfo(path));
        }
    }

    public synchronized void clearRoles() {
        roleIndices.clear();
        roles.clear();
    }

    /** The role's index, or Integer.MIN_VALUE when no pack has it. */
    public int getIndex(String roleName) {
        return roleIndices.getOrDefault(roleName, Integer.MIN_VALUE);
    }

    public BuilderInfo getRoleBuilderInfo(int roleIndex) {
        return roleIndex >= 0 && roleIndex < roles.size() ? roles.get(roleIndex) : null;
    }

    /** Spawns an NPC of the role at the position. */
    public Ref<EntityStore> spawnNPC(Store<EntityStore> store, String roleName, Vector3d position) {
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(NPCEntity.getComponentType(), new NPCEntity(getIndex(roleName), roleName))
                .addComponent(TransformComponent.getComponentType(), new TransformComponent(position))
                .addComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        return store.addEntity(holder);
    }
}
