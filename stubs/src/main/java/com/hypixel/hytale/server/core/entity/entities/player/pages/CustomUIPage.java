// Stand-in for a server-defined page: built from .ui documents, shown to one player by their PageManager.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.bson.BsonDocument;

public abstract class CustomUIPage {
    private final PlayerRef playerRef;
    private final CustomPageLifetime lifetime;
    /** The manager showing this page; null while it is not open. */
    volatile PageManager shownBy;

    protected CustomUIPage(@Nonnull PlayerRef playerRef, @Nonnull CustomPageLifetime lifetime) {
        this.playerRef = playerRef;
        this.lifetime = lifetime;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    /** Appends the page's documents, fills them and binds its events; run when the page opens. */
    public abstract void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                               @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store);

    /** An event the client sent from this page; a page without an event codec cannot take one. */
    public void handleRawDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull BsonDocument rawData) {
        throw new UnsupportedOperationException(getClass().getName() + " takes no events, got " + rawData.toJson());
    }
}
