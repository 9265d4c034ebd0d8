// Stand-in for the game server's array-backed item container.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public class SimpleItemContainer extends ItemContainer {
    private final ItemStack[] slots;

    public SimpleItemContainer(int capacity) {
        this.slots = new ItemStack[capacity];
    }

    /**
     * Gives the stack to the entity: into that slot when it is empty or holds the same item, else into
     * the container's first empty slot, else dropped into the world at the entity's position.
     */
    public static void addOrDropItemStack(Store<EntityStore> store, Ref<EntityStore> ref,
                                          ItemContainer container, short slot, ItemStack stack) {
        if (ItemStack.isEmpty(stack)) {
            return;
        }
        ItemStack current = container.getItemStack(slot);
        if (ItemStack.isEmpty(current)) {
            if (container.replaceItemStackInSlot(slot, current, stack).succeeded()) {
                return;
            }
        } else if (current.getItemId().equals(stack.getItemId())) {
            ItemStack merged = current.withQuantity(current.getQuantity() + stack.getQuantity());
            if (container.replaceItemStackInSlot(slot, current, merged).succeeded()) {
                return;
            }
        }
        for (short i = 0; i < container.getCapacity(); i++) {
            ItemStack free = container.getItemStack(i);
            if (ItemStack.isEmpty(free) && container.replaceItemStackInSlot(i, free, stack).succeeded()) {
                return;
            }
        }
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        Vector3d position = transform == null ? new Vector3d(0, 0, 0) : new Vector3d(transform.getPosition());
        Holder<EntityStore> drop = new Holder<>();
        drop.addComponent(ItemComponent.getComponentType(), new ItemComponent());
        drop.addComponent(TransformComponent.getComponentType(), new TransformComponent(position));
        drop.addComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        store.addEntity(drop);
    }

    @Override
    public short getCapacity() {
        return (short) slots.length;
    }

    @Override
    public synchronized ItemStack getItemStack(short slot) {
        return slots[slot];
    }

    @Override
    public synchronized void setItemStackForSlot(short slot, ItemStack stack) {
        slots[slot] = ItemStack.isEmpty(stack) ? null : stack;
    }
}
