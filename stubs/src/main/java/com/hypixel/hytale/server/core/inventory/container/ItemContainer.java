// Stand-in for the game server's item container: numbered slots, each empty (null) or holding a stack.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;

public abstract class ItemContainer {

    public abstract short getCapacity();

    /** The slot's stack, or null when it is empty. */
    public abstract ItemStack getItemStack(short slot);

    /** Puts the stack into the slot as is; null or an empty stack empties it. */
    public abstract void setItemStackForSlot(short slot, ItemStack stack);

    /** The lock that guards the slot's check-and-change. */
    protected Object lockFor(short slot) {
        return this;
    }

    /** Takes quantity from the slot; fails, changing nothing, when it no longer holds `expected` or has fewer. */
    public ItemStackSlotTransaction removeItemStackFromSlot(short slot, ItemStack expected, int quantity) {
        synchronized (lockFor(slot)) {
            ItemStack current = getItemStack(slot);
            if (ItemStack.isEmpty(current) || !current.equals(expected) || quantity <= 0 || current.getQuantity() < quantity) {
                return new ItemStackSlotTransaction(false);
            }
            ItemStack after = current.getQuantity() == quantity ? null : current.withQuantity(current.getQuantity() - quantity);
            setItemStackForSlot(slot, after);
            return new ItemStackSlotTransaction(true);
        }
    }

    /** Puts replacement in the slot; fails, changing nothing, when it no longer holds `expected`. */
    public ItemStackSlotTransaction replaceItemStackInSlot(short slot, ItemStack expected, ItemStack replacement) {
        synchronized (lockFor(slot)) {
            ItemStack current = getItemStack(slot);
            boolean same = ItemStack.isEmpty(current) ? ItemStack.isEmpty(expected) : current.equals(expected);
            if (!same) {
                return new ItemStackSlotTransaction(false);
            }
            setItemStackForSlot(slot, replacement);
            return new ItemStackSlotTransaction(true);
        }
    }
}
