// Stand-in for a client connection: keeps the packets sent to it, as the client would receive them.
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.Packet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PacketHandler {
    private final List<Packet> received = new CopyOnWriteArrayList<>();

    public void write(Packet packet) {
        received.add(packet);
    }

    public List<Packet> getReceivedPackets() {
        return received;
    }
}
