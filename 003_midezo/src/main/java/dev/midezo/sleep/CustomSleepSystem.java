/*
 * Skips the night early once enough players are ready to sleep. Each delayed tick checks that the
 * world somnolence state is set but not already a slumber, and that the current hour lies in the
 * world's allowed sleep range. It then counts all players and those ready to sleep. When at least
 * one is ready and the ready fraction reaches the plugin's configured share, it starts a world
 * slumber lasting until the next wake-up time. It also gives every entity with a somnolence
 * component the slumber state.
 */
package dev.midezo.sleep;

import com.hypixel.hytale.builtin.beds.BedsPlugin;
import com.hypixel.hytale.builtin.beds.sleep.components.PlayerSleep;
import com.hypixel.hytale.builtin.beds.sleep.components.PlayerSomnolence;
import com.hypixel.hytale.builtin.beds.sleep.resources.WorldSlumber;
import com.hypixel.hytale.builtin.beds.sleep.resources.WorldSomnolence;
import com.hypixel.hytale.builtin.beds.sleep.systems.world.StartSlumberSystem;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import dev.midezo.SleepPercentage;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

public class CustomSleepSystem extends DelayedSystem<EntityStore> {
    public CustomSleepSystem() {
        // Passes 2.0 to DelayedSystem as the delay between delayedTick calls.
        super(2.0f);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, Store<EntityStore> store) {
        BedsPlugin bedsPlugin = BedsPlugin.getInstance();
        // Without the beds plugin there is no somnolence resource type to look up, so the tick
        // does nothing.
        if (bedsPlugin == null) {
            return;
        }

        WorldSomnolence worldSomnolenceResource = store.getResource(bedsPlugin.getWorldSomnolenceResourceType());
        // A null state or one already in slumber ends the tick; only other states go on.
        if (worldSomnolenceResource.getState() != null && !(worldSomnolenceResource.getState() instanceof WorldSlumber)) {
            WorldTimeResource worldTimeResource = store.getResource(WorldTimeResource.getResourceType());
            double[] allowedTimeRange = store.getExternalData().getWorld().getGameplayConfig().getWorldConfig().getSleepConfig().getAllowedSleepHoursRange();
            if (allowedTimeRange == null) {
                return;
            }

            int hour = worldTimeResource.getCurrentHour();
            boolean inSleepTimeRange;
            // A start hour after the end hour means the range wraps past midnight
            if (allowedTimeRange[0] > allowedTimeRange[1]) {
                // Example with range [22, 6]: hour 23 passes through >= 22, hour 3 through < 6,
                // and hour 12 fails both.
                inSleepTimeRange = hour >= allowedTimeRange[0] || hour < allowedTimeRange[1];
            } else {
                inSleepTimeRange = hour >= allowedTimeRange[0] && hour < allowedTimeRange[1];
            }

            if (!inSleepTimeRange) {
                return;
            }

            // Atomic counters let the lambda update totals, since captured locals must be
            // effectively final.
            AtomicInteger playerCount = new AtomicInteger();
            AtomicInteger sleeping = new AtomicInteger();
            store.forEachChunk(Player.getComponentType(), (archetypeChunk, commandBuffer) -> {
                for(int i = 0; i < archetypeChunk.size(); ++i) {
                    playerCount.incrementAndGet();
                    if (StartSlumberSystem.isReadyToSleep(store, archetypeChunk.getReferenceTo(i))) {
                        sleeping.incrementAndGet();
                    }
                }
            });

            float requiredSleepPercentage = SleepPercentage.getInstance().getPluginConfig().getSleepPercentage();
            // With no players this is 0/0, which gives NaN; the sleeping >= 1 test below rules
            // that case out.
            float sleepPercentage = (float)sleeping.get() / playerCount.get();
            // Written as !(x < y) so that equality passes: at 0.10 required, 1 of 10 sleeping
            // gives 0.1 and skips the night.
            if (sleeping.get() >= 1 && !(sleepPercentage < requiredSleepPercentage)) {
                SleepPercentage.getInstance().getLogger().at(Level.INFO)
                        .log("Skipping night: " + sleeping + "/" + playerCount + " sleeping - sleep percent amt: " + (int)(requiredSleepPercentage * 100) + "%)");

                float wakeUpHour = store.getExternalData().getWorld().getGameplayConfig().getWorldConfig().getSleepConfig().getWakeUpHour();
                Instant gameTime = worldTimeResource.getGameTime();
                LocalDateTime gameDateTime = LocalDateTime.ofInstant(gameTime, ZoneOffset.UTC);
                // Splits the fractional hour into hour and minutes: 6.5 becomes 06:30 on the
                // current game date.
                LocalDateTime gameWakeup = gameDateTime.toLocalDate().atTime((int) wakeUpHour, (int) ((wakeUpHour % 1) * 60));
                // A wake-up at or before now moves to the next day: at 23:00 with wake-up 06:30,
                // it becomes 06:30 tomorrow.
                if (!gameDateTime.isBefore(gameWakeup)) {
                    gameWakeup = gameWakeup.plusDays(1L);
                }

                Instant wakeupInstant = gameWakeup.toInstant(ZoneOffset.UTC);
                // Whole hours left until wake-up, truncated, so 7h30m gives 7.
                long durationHrs = Duration.between(gameTime, wakeupInstant).toMillis() / 3600000L;
                // The last argument is ceil(max(3, hours / 6)): 7 hours gives about 1.17, so 3; 24
                // hours gives 4.
                worldSomnolenceResource.setState(new WorldSlumber(gameTime, wakeupInstant, (float) Math.ceil(Math.max(3, durationHrs / 6.0))));
                ComponentType<EntityStore, PlayerSomnolence> playerSomnolenceComponentType = bedsPlugin.getPlayerSomnolenceComponentType();
                // The same instance is passed to every putComponent call below.
                PlayerSomnolence slumberState = PlayerSleep.Slumber.createComponent(worldTimeResource);
                store.forEachChunk(playerSomnolenceComponentType, (archetypeChunk, commandBuffer) -> {
                    for(int i = 0; i < archetypeChunk.size(); ++i) {
                        commandBuffer.putComponent(archetypeChunk.getReferenceTo(i), playerSomnolenceComponentType, slumberState);
                    }
                });
            }
        }
    }

}
