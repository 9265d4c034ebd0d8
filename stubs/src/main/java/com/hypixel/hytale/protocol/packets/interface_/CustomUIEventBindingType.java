// Stand-in for the client actions a custom page can bind events to; Activating is a click.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType {
    Activating
}
