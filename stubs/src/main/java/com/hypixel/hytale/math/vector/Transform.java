// Stand-in for the game server's transform: an entity's position.
package com.hypixel.hytale.math.vector;

public class Transform {
    private final Vector3d position;

    public Transform(Vector3d position) {
        this.position = position;
    }

    public Vector3d getPosition() {
        return position;
    }
}
