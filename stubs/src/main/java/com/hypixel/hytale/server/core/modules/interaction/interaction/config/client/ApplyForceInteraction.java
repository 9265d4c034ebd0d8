// Stand-in for the game server's client-side interaction that pushes the user (e.g. a glider boost).
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.client;

import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;

public class ApplyForceInteraction extends Interaction {
    private final Force[] forces;

    public ApplyForceInteraction(String id, double... forces) {
        super(id);
        this.forces = new Force[forces.length];
        for (int i = 0; i < forces.length; i++) {
            this.forces[i] = new Force(forces[i]);
        }
    }

    @Override
    public String getType() {
        return "ApplyForce";
    }

    @Override
    public com.hypixel.hytale.protocol.Interaction toPacket() {
        com.hypixel.hytale.protocol.Interaction packet = super.toPacket();
        packet.forces = new double[forces.length];
        for (int i = 0; i < forces.length; i++) {
            packet.forces[i] = forces[i].force;
        }
        return packet;
    }

    /** One push; its strength is read when the packet is built. */
    public static class Force {
        private double force;

        public Force(double force) {
            this.force = force;
        }
    }
}
