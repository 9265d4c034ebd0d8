// Stand-in for the game server's player inventory: hotbar, armor and utility containers and the active hotbar slot.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;

public class Inventory {
    public static final int HOTBAR_SIZE = 9;
    public static final int ARMOR_SIZE = 4;
    public static final int UTILITY_SIZE = 4;

    private final SimpleItemContainer hotbar = new SimpleItemContainer(HOTBAR_SIZE);
    private final SimpleItemContainer armor = new SimpleItemContainer(ARMOR_SIZE);
    private final SimpleItemContainer utility = new SimpleItemContainer(UTILITY_SIZE);
    private final CombinedItemContainer armorHotbarUtility = new CombinedItemContainer(armor, hotbar, utility);
    private volatile int activeHotbarSlot;

    public ItemContainer getHotbar() {
        return hotbar;
    }

    /** Armor slots 0-3, hotbar 4-12, utility 13-16, as one container. */
    public ItemContainer getCombinedArmorHotbarUtilityStorage() {
        return armorHotbarUtility;
    }

    public int getActiveHotbarSlot() {
        return activeHotbarSlot;
    }

    /** The stack in the active hotbar slot, or null when the hand is empty. */
    public ItemStack getItemInHand() {
        return hotbar.getItemStack((short) activeHotbarSlot);
    }
}
