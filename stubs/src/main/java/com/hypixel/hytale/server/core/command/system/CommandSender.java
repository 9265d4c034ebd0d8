// Stand-in for the game server's command sender: the console or a player.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

public interface CommandSender {
    void sendMessage(Message message);

    String getDisplayName();

    /** Whether the sender belongs to the permission group. */
    boolean hasPermissionGroup(String group);
}
