// Stand-in for the game server's built-in page ids; None means no page is shown.
package com.hypixel.hytale.protocol.packets.interface_;

public enum Page {
    None
}
