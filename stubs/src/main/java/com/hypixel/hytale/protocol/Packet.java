// Stand-in for the game protocol: a packet the server sends to clients.
package com.hypixel.hytale.protocol;

public interface Packet {
}
