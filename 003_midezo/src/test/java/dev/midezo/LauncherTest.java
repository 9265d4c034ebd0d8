/*
 * Checks that three plugins can share one launcher. Each plugin's build output is loaded, the
 * server is started, and console commands go to two of the plugins, with their replies read back
 * from the shared console sender. After the stop, the test also checks that every plugin has
 * written a non-empty config file under the data folder's mods directory.
 */
package dev.midezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvitix.gnarlygliders.DalvitixGlidersPlugin;
import com.hypixel.hytale.server.core.Launcher;
import com.hypixel.hytale.server.core.command.system.ConsoleSender;
import com.peltatix.optimizer.OptimizerPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {
    @TempDir
    Path dir;

    /**
     * Finds the folder or jar a class was loaded from through its code source, so another plugin's
     * build output on the test classpath can be loaded without a hard-coded path.
     */
    private static Path classesOf(Class<?> type) throws Exception {
        return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    @Test
    void threePluginsLoadStartAndTakeConsoleCommands() throws Exception {
        Launcher launcher = new Launcher(dir);
        launcher.load(classesOf(DalvitixGlidersPlugin.class));
        launcher.load(classesOf(OptimizerPlugin.class));
        launcher.load(Path.of("target/classes"));
        launcher.start(true);
        // The message count is taken before dispatching, so the earlier startup output is left out
        // and only the replies to these three commands are compared.
        int before = ConsoleSender.INSTANCE.getMessages().size();
        launcher.dispatch("optimizer status");
        launcher.dispatch("/opt tps");
        launcher.dispatch("gnarlygliders reload");
        launcher.stop();
        List<String> replies = ConsoleSender.INSTANCE.getMessages().subList(before, ConsoleSender.INSTANCE.getMessages().size());
        // Exactly three replies are expected, in dispatch order, one per command; the list itself
        // is the failure message.
        assertEquals(3, replies.size(), replies.toString());
        assertTrue(replies.get(0).startsWith("Optimizer status"));
        assertTrue(replies.get(1).contains("Current World: default"));
        assertEquals("Dalvitix Gliders config reloaded", replies.get(2));
        // Files.size throws when a file is missing, so a plugin that never saved its config fails
        // here too, not only one that wrote an empty file.
        for (String file : List.of("Dalvitix_DalvitixGliders/DalvitixGlidersConfig.json", "Peltatix_Optimizer/config.json",
                "Midezo_SleepPercentage/config.json")) {
            assertTrue(Files.size(dir.resolve("mods").resolve(file)) > 0, file);
        }
    }
}
