// Stand-in for the game server's result of a change to one container slot.
package com.hypixel.hytale.server.core.inventory.transaction;

public class ItemStackSlotTransaction {
    private final boolean succeeded;

    public ItemStackSlotTransaction(boolean succeeded) {
        this.succeeded = succeeded;
    }

    public boolean succeeded() {
        return succeeded;
    }
}
