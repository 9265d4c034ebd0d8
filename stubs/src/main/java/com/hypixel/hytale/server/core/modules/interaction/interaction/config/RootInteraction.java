// Stand-in for the game server's root interaction asset: the interactions an item use runs, in order.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.server.core.modules.interaction.interaction.operation.Operation;

import java.util.List;

public class RootInteraction {
    private static final IndexedLookupTableAssetMap<String, RootInteraction> ASSET_MAP = new IndexedLookupTableAssetMap<>();

    private final String id;
    private final List<String> interactionIds;

    public RootInteraction(String id, List<String> interactionIds) {
        this.id = id;
        this.interactionIds = List.copyOf(interactionIds);
    }

    public static IndexedLookupTableAssetMap<String, RootInteraction> getAssetMap() {
        return ASSET_MAP;
    }

    /** The root's index, or an index with no asset when no root has this id. */
    public static int getRootInteractionIdOrUnknown(String id) {
        return ASSET_MAP.getIndex(id);
    }

    public String getId() {
        return id;
    }

    public int getOperationMax() {
        return interactionIds.size();
    }

    /** The interaction asset at this step, or null when its id names no loaded interaction. */
    public Operation getOperation(int index) {
        IndexedLookupTableAssetMap<String, Interaction> interactions = Interaction.getAssetMap();
        return interactions.getAsset(interactions.getIndex(interactionIds.get(index)));
    }

    public com.hypixel.hytale.protocol.RootInteraction toPacket() {
        com.hypixel.hytale.protocol.RootInteraction packet = new com.hypixel.hytale.protocol.RootInteraction();
        packet.id = id;
        packet.interactions = interactionIds.stream().mapToInt(Interaction.getAssetMap()::getIndex).toArray();
        return packet;
    }

    @Override
    public String toString() {
        return "RootInteraction{" + id + " " + interactionIds + "}";
    }
}
