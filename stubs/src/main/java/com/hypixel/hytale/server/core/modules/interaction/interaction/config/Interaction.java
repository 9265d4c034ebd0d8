// Stand-in for the game server's interaction asset: one thing an item use does.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.operation.Operation;

public abstract class Interaction implements Operation {
    private static final IndexedLookupTableAssetMap<String, Interaction> ASSET_MAP = new IndexedLookupTableAssetMap<>();

    protected final String id;

    protected Interaction(String id) {
        this.id = id;
    }

    public static IndexedLookupTableAssetMap<String, Interaction> getAssetMap() {
        return ASSET_MAP;
    }

    public String getId() {
        return id;
    }

    /** The type name of the asset's JSON form, e.g. "ApplyForce". */
    public abstract String getType();

    @Override
    public Operation getInnerOperation() {
        return this;
    }

    /** The server's part of the interaction; client-side interactions are played by the client from their packet and do nothing here. */
    public void run(InteractionType type, InteractionContext context) {
    }

    public com.hypixel.hytale.protocol.Interaction toPacket() {
        com.hypixel.hytale.protocol.Interaction packet = new com.hypixel.hytale.protocol.Interaction();
        packet.type = getType();
        return packet;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + id + "}";
    }
}
