// Stand-in for the game server's item asset: id, name key, glider block and interactions.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.ItemBase;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class Item {
    private static final DefaultAssetMap<String, Item> ASSET_MAP = new DefaultAssetMap<>();

    private final String id;
    private final String translationKey;
    private ItemGlider glider;
    /** Interaction type to root interaction id. */
    private Map<InteractionType, String> interactions;
    private ItemBase cachedPacket;

    /** translationKey null gives "server.items.<id>.name"; glider null for an item that does not glide. */
    public Item(String id, String translationKey, ItemGlider glider, Map<InteractionType, String> interactions) {
        this.id = id;
        this.translationKey = translationKey != null ? translationKey : "server.items." + id + ".name";
        this.glider = glider;
        this.interactions = interactions.isEmpty()
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new EnumMap<>(interactions));
    }

    public static DefaultAssetMap<String, Item> getAssetMap() {
        return ASSET_MAP;
    }

    public String getId() {
        return id;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public ItemGlider getGlider() {
        return glider;
    }

    public Map<InteractionType, String> getInteractions() {
        return interactions;
    }

    /** The protocol form of the current fields; kept until a field changes (whoever changes one clears it). */
    public ItemBase toPacket() {
        ItemBase packet = cachedPacket;
        if (packet != null) {
            return packet;
        }
        packet = new ItemBase();
        packet.id = id;
        packet.translationKey = translationKey;
        ItemGlider g = glider;
        if (g != null) {
            packet.glider = new ItemBase.Glider();
            packet.glider.fallSpeedMultiplier = g.getFallSpeedMultiplier();
            packet.glider.horizontalSpeedMultiplier = g.getHorizontalSpeedMultiplier();
            packet.glider.terminalVelocity = g.getTerminalVelocity();
            packet.glider.speed = g.getSpeed();
        }
        packet.interactions = new EnumMap<>(InteractionType.class);
        for (Map.Entry<InteractionType, String> e : interactions.entrySet()) {
            packet.interactions.put(e.getKey(), RootInteraction.getRootInteractionIdOrUnknown(e.getValue()));
        }
        cachedPacket = packet;
        return packet;
    }

    @Override
    public String toString() {
        return "Item{" + id + "}";
    }
}
