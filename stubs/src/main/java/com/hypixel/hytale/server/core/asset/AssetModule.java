// Stand-in for the game server's asset module: the base pack and the plugins' packs, and what each pack holds.
package com.hypixel.hytale.server.core.asset;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.server.core.asset.type.item.ItemAssetLoader;
import com.hypixel.hytale.server.core.modules.i18n.I18nModule;
import com.hypixel.hytale.server.core.ui.UIDocuments;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

public class AssetModule {
    private static volatile AssetModule instance = new AssetModule(Path.of("Assets"));

    private final AssetPack baseAssetPack;
    private final List<AssetPack> packs = new CopyOnWriteArrayList<>();

    private AssetModule(Path baseRoot) {
        this.baseAssetPack = new AssetPack("Hytale:Hytale", baseRoot.toAbsolutePath().normalize());
        packs.add(baseAssetPack);
    }

    public static AssetModule get() {
        return instance;
    }

    /** A new module whose base pack is the given folder, loaded when it exists. */
    public static AssetModule reset(Path baseRoot) throws IOException {
        NPCPlugin.get().clearRoles();
        instance = new AssetModule(baseRoot);
        if (Files.isDirectory(baseRoot)) {
            instance.loadPack(instance.baseAssetPack);
        }
        return instance;
    }

    public AssetPack getBaseAssetPack() {
        return baseAssetPack;
    }

    /** The pack whose root holds the path. */
    public AssetPack findAssetPackForPath(Path path) {
        Path normalized = path.toAbsolutePath().normalize();
        for (AssetPack pack : packs) {
            if (normalized.getFileSystem().equals(pack.getRoot().getFileSystem()) && normalized.startsWith(pack.getRoot())) {
                return pack;
            }
        }
        return null;
    }

    /** Registers a plugin's pack and loads its NPC roles, translations, UI documents and item assets. */
    public void addPack(AssetPack pack) throws IOException {
        packs.add(pack);
        loadPack(pack);
    }

    private void loadPack(AssetPack pack) throws IOException {
        Path root = pack.getRoot();
        Path roles = root.resolve("Server/NPC/Roles");
        if (Files.isDirectory(roles)) {
            try (Stream<Path> files = Files.walk(roles)) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".json")).sorted()::iterator) {
                    String name = file.getFileName().toString();
                    NPCPlugin.get().registerRole(name.substring(0, name.length() - ".json".length()), file.toAbsolutePath().normalize());
                }
            }
        }
        Path lang = root.resolve("Server/Languages/en-US");
        if (Files.isDirectory(lang)) {
            try (Stream<Path> files = Files.list(lang)) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".lang")).sorted()::iterator) {
                    I18nModule.load(file);
                }
            }
        }
        UIDocuments.load(root);
        ItemAssetLoader.load(root);
    }
}
