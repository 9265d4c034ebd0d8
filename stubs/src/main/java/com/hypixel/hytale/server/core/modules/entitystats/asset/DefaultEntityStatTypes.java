// Stand-in for the game server's built-in stat indices.
package com.hypixel.hytale.server.core.modules.entitystats.asset;

public final class DefaultEntityStatTypes {
    public static final int HEALTH = 0;
    public static final int STAMINA = 1;
    public static final int COUNT = 2;

    private DefaultEntityStatTypes() {
    }

    public static int getStamina() {
        return STAMINA;
    }
}
