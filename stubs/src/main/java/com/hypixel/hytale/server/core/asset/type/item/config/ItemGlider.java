// Stand-in for the game server's item glider block: how an item glides.
package com.hypixel.hytale.server.core.asset.type.item.config;

public class ItemGlider {
    private float fallSpeedMultiplier;
    private float horizontalSpeedMultiplier;
    private float terminalVelocity;
    private float speed;

    public ItemGlider() {
    }

    public ItemGlider(float fallSpeedMultiplier, float horizontalSpeedMultiplier, float terminalVelocity, float speed) {
        this.fallSpeedMultiplier = fallSpeedMultiplier;
        this.horizontalSpeedMultiplier = horizontalSpeedMultiplier;
        this.terminalVelocity = terminalVelocity;
        this.speed = speed;
    }

    public float getFallSpeedMultiplier() {
        return fallSpeedMultiplier;
    }

    public float getHorizontalSpeedMultiplier() {
        return horizontalSpeedMultiplier;
    }

    public float getTerminalVelocity() {
        return terminalVelocity;
    }

    public float getSpeed() {
        return speed;
    }
}
