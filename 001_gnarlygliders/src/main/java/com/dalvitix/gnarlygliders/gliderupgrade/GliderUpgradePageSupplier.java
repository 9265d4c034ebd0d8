/*
 * Creates the glider upgrade page when an open-custom-UI interaction asks for one. It reads the
 * Player component, takes the held item as the upgrader, and hands the player's combined armor,
 * hotbar and utility storage to the page as the container to scan for gliders. If either the
 * component or the held item context is missing, it returns null and no page is built.
 */
package com.dalvitix.gnarlygliders.gliderupgrade;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.inventory.ItemContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.OpenCustomUIInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class GliderUpgradePageSupplier implements OpenCustomUIInteraction.CustomPageSupplier {
    /**
     * The codec has no fields and builds instances through the no-argument constructor.
     */
    public static final BuilderCodec<GliderUpgradePageSupplier> CODEC = BuilderCodec.builder(
            GliderUpgradePageSupplier.class, GliderUpgradePageSupplier::new
    ).build();

    @Override
    public CustomUIPage tryCreate(@Nonnull Ref<EntityStore> playerEntityRef,
                                  @Nonnull ComponentAccessor<EntityStore> componentAccessor,
                                  @Nonnull PlayerRef playerRef,
                                  @Nonnull InteractionContext interactionContext) {
        Player playerComponent = componentAccessor.getComponent(playerEntityRef, Player.getComponentType());
        if (playerComponent == null) {
            return null;
        } else {
            // The held item becomes the upgrader that is consumed one at a time when an upgrade
            // succeeds.
            ItemContext upgraderContext = interactionContext.createHeldItemContext();
            if (upgraderContext == null) {
                return null;
            } else {
                // This container is the one the page scans, so only gliders in armor, hotbar or
                // utility slots are offered.
                return new GliderUpgradePage(
                        playerRef,
                        playerComponent.getInventory().getCombinedArmorHotbarUtilityStorage(),
                        upgraderContext
                );
            }
        }
    }
}
