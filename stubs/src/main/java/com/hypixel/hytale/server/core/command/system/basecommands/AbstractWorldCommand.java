// Stand-in for a command about a world: the sender's world, or the default world for the console.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class AbstractWorldCommand extends AbstractCommand {
    protected AbstractWorldCommand(String name, String description) {
        super(name, description);
    }

    protected abstract void execute(CommandContext context, World world, Store<EntityStore> store);

    @Override
    protected void handle(CommandContext context) {
        World world = Universe.get().getDefaultWorld();
        if (context.getSender() instanceof PlayerRef playerRef) {
            Ref<EntityStore> ref = playerRef.getReference();
            if (ref != null && ref.isValid()) {
                world = ref.getStore().getExternalData().getWorld();
            }
        }
        if (world == null) {
            context.sendMessage(Message.raw("No world is loaded."));
            return;
        }
        execute(context, world, world.getEntityStore().getStore());
    }
}
