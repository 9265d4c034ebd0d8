// Stand-in for the game protocol's interaction types: the ways a player can use a held item.
package com.hypixel.hytale.protocol;

public enum InteractionType {
    Primary,
    Secondary,
    Use
}
