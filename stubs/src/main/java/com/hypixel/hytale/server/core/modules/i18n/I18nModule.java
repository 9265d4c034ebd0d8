// Stand-in for the game server's translations: key = text lines from each asset pack's en-US .lang files.
package com.hypixel.hytale.server.core.modules.i18n;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class I18nModule {
    private static final Map<String, String> MESSAGES = new ConcurrentHashMap<>();

    private I18nModule() {
    }

    /** A file server.lang with "a.b = Text" gives the key "server.a.b". */
    public static void load(Path langFile) throws IOException {
        String file = langFile.getFileName().toString();
        String prefix = file.substring(0, file.length() - ".lang".length());
        for (String line : Files.readAllLines(langFile)) {
            int eq = line.indexOf('=');
            if (eq > 0 && !line.startsWith("#")) {
                MESSAGES.put(prefix + "." + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    /** The text for the key, or null when no loaded file has it. */
    public static String get(String key) {
        return MESSAGES.get(key);
    }
}
