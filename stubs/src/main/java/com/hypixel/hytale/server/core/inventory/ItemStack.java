// Stand-in for the game server's item stack: an item id and a quantity; immutable.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import java.util.Objects;

public class ItemStack {
    private final String itemId;
    private final int quantity;

    public ItemStack(String itemId, int quantity) {
        this.itemId = Objects.requireNonNull(itemId, "itemId");
        this.quantity = quantity;
    }

    /** True for null or a stack with nothing in it. */
    public static boolean isEmpty(ItemStack stack) {
        return stack == null || stack.isEmpty();
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public boolean isEmpty() {
        return quantity <= 0;
    }

    public ItemStack withQuantity(int quantity) {
        return new ItemStack(itemId, quantity);
    }

    /** The item asset, or null when no loaded pack has this id. */
    public Item getItem() {
        return Item.getAssetMap().getAsset(itemId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && quantity == other.quantity && itemId.equals(other.itemId);
    }

    @Override
    public int hashCode() {
        return 31 * itemId.hashCode() + quantity;
    }

    @Override
    public String toString() {
        return itemId + " x" + quantity;
    }
}
