// Stand-in for an NPC role's builder info: where the role's file lives.
package com.hypixel.hytale.server.npc.asset.builder;

import java.nio.file.Path;

public class BuilderInfo {
    private final Path path;

    public BuilderInfo(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }
}
