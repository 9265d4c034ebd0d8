// Stand-in for the game server's universe: the loaded worlds and their players.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.ConsoleSender;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Universe {
    private final Map<String, World> worlds = Collections.synchronizedMap(new LinkedHashMap<>());

    public static Universe get() {
        return HytaleServer.get().getUniverse();
    }

    public Map<String, World> getWorlds() {
        synchronized (worlds) {
            return Map.copyOf(worlds);
        }
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    /** A new world, not yet ticking (World.start). */
    public World addWorld(String name) {
        World world = new World(name);
        worlds.put(name, world);
        return world;
    }

    /** The world "default", else the first loaded. */
    public World getDefaultWorld() {
        synchronized (worlds) {
            World world = worlds.get("default");
            return world != null || worlds.isEmpty() ? world : worlds.values().iterator().next();
        }
    }

    public List<PlayerRef> getPlayers() {
        List<PlayerRef> all = new ArrayList<>();
        for (World world : getWorlds().values()) {
            all.addAll(world.getPlayerRefs());
        }
        return all;
    }

    public int getPlayerCount() {
        return getPlayers().size();
    }

    /** To every player and the console. */
    public void sendMessage(Message message) {
        for (PlayerRef player : getPlayers()) {
            player.sendMessage(message);
        }
        ConsoleSender.INSTANCE.sendMessage(message);
    }

    public void broadcastPacket(Packet packet) {
        for (PlayerRef player : getPlayers()) {
            player.getPacketHandler().write(packet);
        }
    }

    public void shutdown() {
        for (World world : getWorlds().values()) {
            world.shutdown();
        }
    }
}
