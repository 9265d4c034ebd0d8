// Stand-in for a plugin's manifest.json: Group, Name, Version, Main.
package com.hypixel.hytale.server.core.plugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bson.BsonDocument;

public class PluginManifest {
    private final String group;
    private final String name;
    private final String version;
    private final String main;

    public PluginManifest(String group, String name, String version, String main) {
        this.group = group;
        this.name = name;
        this.version = version;
        this.main = main;
    }

    public static PluginManifest read(Path file) throws IOException {
        BsonDocument doc = BsonDocument.parse(Files.readString(file));
        return new PluginManifest(doc.getString("Group").getValue(), doc.getString("Name").getValue(),
                doc.getString("Version").getValue(), doc.getString("Main").getValue());
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }
}
