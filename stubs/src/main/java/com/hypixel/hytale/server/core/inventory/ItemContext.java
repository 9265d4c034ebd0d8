// Stand-in for the game server's item context: a stack as found in one slot of a container.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

public class ItemContext {
    private final ItemContainer container;
    private final short slot;
    private final ItemStack itemStack;

    public ItemContext(ItemContainer container, short slot, ItemStack itemStack) {
        this.container = container;
        this.slot = slot;
        this.itemStack = itemStack;
    }

    public ItemContainer getContainer() {
        return container;
    }

    public short getSlot() {
        return slot;
    }

    /** The stack the slot held when this context was made. */
    public ItemStack getItemStack() {
        return itemStack;
    }
}
