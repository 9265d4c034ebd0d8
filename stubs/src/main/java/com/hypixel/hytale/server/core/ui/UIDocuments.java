// Stand-in registry of the custom page documents (.ui) of the loaded asset packs.
package com.hypixel.hytale.server.core.ui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public final class UIDocuments {
    private static final Map<String, List<UIElement>> DOCUMENTS = new ConcurrentHashMap<>();

    private UIDocuments() {
    }

    /**
     * Reads every Common/UI/Custom/**.ui of the pack, keyed by its path below Common/UI/Custom with
     * "/" separators (e.g. "DalvitixGlidersConfigPage.ui"). A later pack replaces a document of the
     * same name. A document that does not parse fails the load.
     */
    public static void load(Path packRoot) throws IOException {
        Path dir = packRoot.resolve("Common").resolve("UI").resolve("Custom");
        if (!Files.isDirectory(dir)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".ui")).toList();
        }
        for (Path file : files) {
            List<String> parts = new ArrayList<>();
            dir.relativize(file).forEach(part -> parts.add(part.toString()));
            String name = String.join("/", parts);
            try {
                DOCUMENTS.put(name, List.copyOf(UIParser.parse(Files.readString(file, StandardCharsets.UTF_8))));
            } catch (IllegalArgumentException e) {
                throw new IOException("Cannot parse UI document " + file + ": " + e.getMessage(), e);
            }
        }
    }

    /** Fresh copies of the document's top-level elements, or null when no loaded pack has it. */
    @Nullable
    public static List<UIElement> get(String name) {
        List<UIElement> doc = DOCUMENTS.get(name);
        if (doc == null) {
            return null;
        }
        List<UIElement> copy = new ArrayList<>();
        for (UIElement element : doc) {
            copy.add(element.copy());
        }
        return copy;
    }
}
