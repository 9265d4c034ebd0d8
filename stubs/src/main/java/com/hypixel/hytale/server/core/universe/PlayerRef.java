// Stand-in for a connected player: identity, entity reference, chunk tracker, messages and packets received.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.player.ChunkTracker;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerRef implements CommandSender {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>(PlayerRef.class, null);

    private final UUID uuid;
    private final String username;
    private final ChunkTracker chunkTracker = new ChunkTracker();
    private final PacketHandler packetHandler = new PacketHandler();
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private final Set<String> permissionGroups = ConcurrentHashMap.newKeySet();
    private volatile Ref<EntityStore> reference;

    public PlayerRef(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public void setReference(Ref<EntityStore> reference) {
        this.reference = reference;
    }

    /** The transform of the player's entity; null when it has none. */
    public Transform getTransform() {
        Ref<EntityStore> ref = reference;
        if (ref == null || !ref.isValid()) {
            return null;
        }
        TransformComponent transform = ref.getStore().getComponent(ref, TransformComponent.getComponentType());
        return transform == null ? null : transform.getTransform();
    }

    public ChunkTracker getChunkTracker() {
        return chunkTracker;
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    @Override
    public void sendMessage(Message message) {
        // The message is only kept in the list that getMessages returns, and this stub sends
        // nothing to a client, unlike the game server, where a message to a player is delivered to
        // that player's client.
        messages.add(message);
    }

    /** The chat messages this player has received. */
    public List<Message> getMessages() {
        return messages;
    }

    @Override
    public String getDisplayName() {
        return username;
    }

    public Set<String> getPermissionGroups() {
        return permissionGroups;
    }

    @Override
    public boolean hasPermissionGroup(String group) {
        return permissionGroups.contains(group);
    }
}
