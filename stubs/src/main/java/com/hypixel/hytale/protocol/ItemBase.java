// Stand-in for the game protocol's item: what a client learns about an item asset.
package com.hypixel.hytale.protocol;

import java.util.Map;

public class ItemBase {
    public String id;
    public String translationKey;
    /** Null when the item is no glider. */
    public Glider glider;
    /** Interaction type to root interaction index. */
    public Map<InteractionType, Integer> interactions;

    public static class Glider {
        public float fallSpeedMultiplier;
        public float horizontalSpeedMultiplier;
        public float terminalVelocity;
        public float speed;
    }
}
