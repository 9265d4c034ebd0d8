// Stand-in for the game server's interaction context: a player using an item, with the held slot it came from.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.operation.Operation;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

public class InteractionContext {
    private final Ref<EntityStore> entity;
    private final Store<EntityStore> store;
    private final InteractionType type;

    public InteractionContext(Ref<EntityStore> entity, Store<EntityStore> store, InteractionType type) {
        this.entity = entity;
        this.store = store;
        this.type = type;
    }

    /**
     * What a client's use of the held item does: runs, in order, each interaction of the held item's
     * root interaction for this type. Returns the interactions run (none when the hand is empty, the
     * item is unknown or has no root interaction for the type).
     */
    public static List<Interaction> useHeldItem(Ref<EntityStore> ref, Store<EntityStore> store, InteractionType type) {
        InteractionContext context = new InteractionContext(ref, store, type);
        List<Interaction> ran = new ArrayList<>();
        ItemContext held = context.createHeldItemContext();
        Item item = held == null ? null : held.getItemStack().getItem();
        String rootId = item == null ? null : item.getInteractions().get(type);
        RootInteraction root = rootId == null ? null
                : RootInteraction.getAssetMap().getAsset(RootInteraction.getRootInteractionIdOrUnknown(rootId));
        if (root == null) {
            return ran;
        }
        for (int i = 0; i < root.getOperationMax(); i++) {
            Operation op = root.getOperation(i);
            if (op != null && op.getInnerOperation() instanceof Interaction interaction) {
                interaction.run(type, context);
                ran.add(interaction);
            }
        }
        return ran;
    }

    public Ref<EntityStore> getEntity() {
        return entity;
    }

    public Store<EntityStore> getStore() {
        return store;
    }

    /** The player's active hotbar slot, or null when the entity is no player or its hand is empty. */
    public ItemContext createHeldItemContext() {
        Player player = store.getComponent(entity, Player.getComponentType());
        if (player == null) {
            return null;
        }
        Inventory inventory = player.getInventory();
        short slot = (short) inventory.getActiveHotbarSlot();
        ItemStack stack = inventory.getHotbar().getItemStack(slot);
        return ItemStack.isEmpty(stack) ? null : new ItemContext(inventory.getHotbar(), slot, stack);
    }
}
