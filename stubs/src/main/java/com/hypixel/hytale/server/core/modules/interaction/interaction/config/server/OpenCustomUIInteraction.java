// Stand-in for the game server's server-side interaction that opens a custom page made by a registered supplier.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.server;

import com.hypixel.hytale.codec.lookup.StringCodecMapCodec;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class OpenCustomUIInteraction extends Interaction {
    /** Page suppliers by the "Id" of the interaction's "Page" object; plugins register theirs. */
    public static final StringCodecMapCodec<CustomPageSupplier> PAGE_CODEC = new StringCodecMapCodec<>("Id");

    private final CustomPageSupplier customPageSupplier;

    public OpenCustomUIInteraction(String id, CustomPageSupplier customPageSupplier) {
        super(id);
        this.customPageSupplier = customPageSupplier;
    }

    @Override
    public String getType() {
        return "OpenCustomUI";
    }

    /** Asks the supplier for a page and, when it gives one, opens it for the using player. */
    @Override
    public void run(InteractionType type, InteractionContext context) {
        Ref<EntityStore> ref = context.getEntity();
        Store<EntityStore> store = context.getStore();
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        Player player = store.getComponent(ref, Player.getComponentType());
        if (playerRef == null || player == null) {
            return;
        }
        CustomUIPage page = customPageSupplier.tryCreate(ref, store, playerRef, context);
        if (page != null) {
            player.getPageManager().openCustomPage(ref, store, page);
        }
    }

    /** Makes the page to open, or null to open none. */
    public interface CustomPageSupplier {
        CustomUIPage tryCreate(Ref<EntityStore> ref, ComponentAccessor<EntityStore> componentAccessor,
                               PlayerRef playerRef, InteractionContext context);
    }
}
