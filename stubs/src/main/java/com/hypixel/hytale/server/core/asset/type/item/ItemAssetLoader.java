// Stand-in for the game server's item asset loading: items, root interactions and interactions from an asset pack.
package com.hypixel.hytale.server.core.asset.type.item;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemGlider;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.ApplyForceInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.OpenCustomUIInteraction;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * JSON forms (the asset id is the file name without .json):
 * Server/Item/Interactions: {"Type": "ApplyForce", "Forces": [{"Force": 12.0}]} or
 * {"Type": "OpenCustomUI", "Page": {"Id": "GliderUpgrade", ...}} (the page decoded by OpenCustomUIInteraction.PAGE_CODEC);
 * Server/Item/RootInteractions: {"Interactions": ["InteractionId", ...]};
 * Server/Item/Items: {"TranslationKey": "...", "Glider": {"FallSpeedMultiplier": 10, "HorizontalSpeedMultiplier": 1.1,
 * "TerminalVelocity": -2.5, "Speed": 10}, "Interactions": {"Secondary": "RootInteractionId"}}, every key optional.
 */
public final class ItemAssetLoader {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private ItemAssetLoader() {
    }

    /**
     * Loads the pack's interactions, then root interactions, then items into their asset maps, replacing
     * assets of the same id. packRoot is a folder or the root of a zip file system. A file that does not
     * parse is skipped with a warning.
     */
    public static void load(Path packRoot) throws IOException {
        Path dir = packRoot.resolve("Server").resolve("Item");
        loadEach(dir.resolve("Interactions"), (id, doc) -> Interaction.getAssetMap().put(id, parseInteraction(id, doc)));
        loadEach(dir.resolve("RootInteractions"), (id, doc) -> {
            List<String> ids = new ArrayList<>();
            if (doc.containsKey("Interactions")) {
                for (BsonValue v : doc.getArray("Interactions")) {
                    ids.add(v.asString().getValue());
                }
            }
            RootInteraction.getAssetMap().put(id, new RootInteraction(id, ids));
        });
        loadEach(dir.resolve("Items"), (id, doc) -> Item.getAssetMap().put(id, parseItem(id, doc)));
    }

    /** Hands each JSON file of the folder to the loader with its id; a file that fails is skipped. */
    private static void loadEach(Path dir, BiConsumer<String, BsonDocument> loader) throws IOException {
        for (Path file : jsonFiles(dir)) {
            String name = file.getFileName().toString();
            try {
                loader.accept(name.substring(0, name.length() - ".json".length()), BsonDocument.parse(Files.readString(file)));
            } catch (RuntimeException e) {
                LOGGER.atWarning().log("Skipping asset %s: %s", file, e.getMessage());
            }
        }
    }

    private static Interaction parseInteraction(String id, BsonDocument doc) {
        String type = doc.getString("Type").getValue();
        switch (type) {
            case "ApplyForce": {
                List<Double> forces = new ArrayList<>();
                if (doc.containsKey("Forces")) {
                    for (BsonValue v : doc.getArray("Forces")) {
                        forces.add(v.asDocument().getNumber("Force").doubleValue());
                    }
                }
                return new ApplyForceInteraction(id, forces.stream().mapToDouble(Double::doubleValue).toArray());
            }
            case "OpenCustomUI":
                return new OpenCustomUIInteraction(id,
                        OpenCustomUIInteraction.PAGE_CODEC.decode(doc.getDocument("Page"), new ExtraInfo()));
            default:
                throw new IllegalArgumentException("Unknown interaction Type " + type);
        }
    }

    private static Item parseItem(String id, BsonDocument doc) {
        String translationKey = doc.containsKey("TranslationKey") ? doc.getString("TranslationKey").getValue() : null;
        ItemGlider glider = null;
        if (doc.containsKey("Glider")) {
            BsonDocument g = doc.getDocument("Glider");
            glider = new ItemGlider(number(g, "FallSpeedMultiplier"), number(g, "HorizontalSpeedMultiplier"),
                    number(g, "TerminalVelocity"), number(g, "Speed"));
        }
        Map<InteractionType, String> interactions = new EnumMap<>(InteractionType.class);
        if (doc.containsKey("Interactions")) {
            for (Map.Entry<String, BsonValue> e : doc.getDocument("Interactions").entrySet()) {
                interactions.put(InteractionType.valueOf(e.getKey()), e.getValue().asString().getValue());
            }
        }
        return new Item(id, translationKey, glider, interactions);
    }

    private static float number(BsonDocument doc, String key) {
        return doc.containsKey(key) ? (float) doc.getNumber(key).doubleValue() : 0f;
    }

    private static List<Path> jsonFiles(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(".json"))
                    .sorted()
                    .toList();
        }
    }
}
