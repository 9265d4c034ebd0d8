// Stand-in for the game protocol's interaction asset update packet (keyed by interaction index).
package com.hypixel.hytale.protocol.packets.assets;

import com.hypixel.hytale.protocol.Interaction;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.UpdateType;

import java.util.Map;

public class UpdateInteractions implements Packet {
    public UpdateType type;
    public int maxId;
    public Map<Integer, Interaction> interactions;

    public UpdateInteractions(UpdateType type, int maxId, Map<Integer, Interaction> interactions) {
        this.type = type;
        this.maxId = maxId;
        this.interactions = interactions;
    }
}
