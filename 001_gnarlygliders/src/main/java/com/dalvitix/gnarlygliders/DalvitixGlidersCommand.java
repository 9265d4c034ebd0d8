/*
 * Groups two subcommands, built from the reload and config command classes, under one top-level
 * gnarlygliders command.
 */
package com.dalvitix.gnarlygliders;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;

/**
 * Top-level command collection: /gnarlygliders [reload|config]
 */
public class DalvitixGlidersCommand extends AbstractCommandCollection {

  public DalvitixGlidersCommand() {
    super("gnarlygliders", "Dalvitix Gliders mod commands");
    addSubCommand(new DalvitixGlidersReloadCommand());
    addSubCommand(new DalvitixGlidersConfigCommand());
  }
}
