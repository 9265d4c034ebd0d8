// Stand-in for the game server's interaction operation: one step of a root interaction, possibly wrapping another.
package com.hypixel.hytale.server.core.modules.interaction.interaction.operation;

public interface Operation {
    /** The operation this one wraps, or itself when it wraps none. */
    Operation getInnerOperation();
}
