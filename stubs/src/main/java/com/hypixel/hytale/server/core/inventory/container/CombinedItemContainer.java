// Stand-in for the game server's view of several containers as one: their slots in order, changes written through.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;

public class CombinedItemContainer extends ItemContainer {
    private final ItemContainer[] parts;

    public CombinedItemContainer(ItemContainer... parts) {
        this.parts = parts.clone();
    }

    @Override
    public short getCapacity() {
        int capacity = 0;
        for (ItemContainer part : parts) {
            capacity += part.getCapacity();
        }
        return (short) capacity;
    }

    /** The part holding the combined slot; local[0] receives the part's own slot number. */
    private ItemContainer partFor(short slot, short[] local) {
        int s = slot;
        for (ItemContainer part : parts) {
            if (s >= 0 && s < part.getCapacity()) {
                local[0] = (short) s;
                return part;
            }
            s -= part.getCapacity();
        }
        throw new IndexOutOfBoundsException("Slot " + slot + " of " + getCapacity());
    }

    @Override
    public ItemStack getItemStack(short slot) {
        short[] local = new short[1];
        return partFor(slot, local).getItemStack(local[0]);
    }

    @Override
    public void setItemStackForSlot(short slot, ItemStack stack) {
        short[] local = new short[1];
        partFor(slot, local).setItemStackForSlot(local[0], stack);
    }

    @Override
    protected Object lockFor(short slot) {
        short[] local = new short[1];
        return partFor(slot, local).lockFor(local[0]);
    }
}
