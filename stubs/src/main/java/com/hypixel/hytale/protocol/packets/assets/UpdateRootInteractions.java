// Stand-in for the game protocol's root interaction asset update packet (keyed by root index).
package com.hypixel.hytale.protocol.packets.assets;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.RootInteraction;
import com.hypixel.hytale.protocol.UpdateType;

import java.util.Map;

public class UpdateRootInteractions implements Packet {
    public UpdateType type;
    public int maxId;
    public Map<Integer, RootInteraction> interactions;

    public UpdateRootInteractions(UpdateType type, int maxId, Map<Integer, RootInteraction> interactions) {
        this.type = type;
        this.maxId = maxId;
        this.interactions = interactions;
    }
}
