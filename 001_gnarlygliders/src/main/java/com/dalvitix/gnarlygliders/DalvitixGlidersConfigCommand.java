/*
 * Handles the config subcommand for a player. It checks that the owning plugin is the gliders
 * plugin and looks up the caller's Player component. It then builds a config page tied to that
 * player and plugin, and asks the player's page manager to open it. If either check fails, it
 * sends a chat error and stops before any page is built.
 */
package com.dalvitix.gnarlygliders;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Opens the Dalvitix Gliders config GUI for the player: /gnarlygliders config
 */
public class DalvitixGlidersConfigCommand extends AbstractPlayerCommand {

  public DalvitixGlidersConfigCommand() {
    super("config", "Open Dalvitix Gliders config GUI");
  }

  @Override
  protected void execute(
    @Nonnull CommandContext context,
    @Nonnull Store<EntityStore> store,
    @Nonnull Ref<EntityStore> ref,
    @Nonnull PlayerRef playerRef,
    @Nonnull World world
  ) {
    // The page needs the concrete plugin instance, so the command refuses any other owner instead
    // of casting blindly.
    if (!(getOwner() instanceof DalvitixGlidersPlugin)) {
      context.sendMessage(ChatFormat.format("§cDalvitix Gliders plugin not found."));
      return;
    }
    DalvitixGlidersPlugin plugin = (DalvitixGlidersPlugin) getOwner();
    // Without a Player component there is no page manager to open the page through.
    Player player = store.getComponent(ref, Player.getComponentType());
    if (player == null) {
      context.sendMessage(ChatFormat.format("§cPlayer component not found."));
      return;
    }
    DalvitixGlidersConfigPage configPage = new DalvitixGlidersConfigPage(playerRef, plugin);
    player.getPageManager().openCustomPage(ref, store, configPage);
  }
}
