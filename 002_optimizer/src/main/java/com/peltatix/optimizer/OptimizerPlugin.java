/*
 * Runs an adaptive server optimizer driven by a config that is reloaded from disk. A fixed-rate
 * main loop re-reads the config, asks AdaptiveController for a decision and applies it as the
 * server-wide max view radius and as per-player hot and min-loaded radii, then feeds idle
 * detection, despawn acceleration and the GC controller. Two further fixed-rate tasks drive AI
 * level-of-detail and idle-player handling; each re-reads the config and reschedules itself when
 * its interval changes. Per-world work is queued with world.execute so component reads happen on
 * that world's thread. Package-private methods let the command class reload, report status and
 * start profiling.
 */
package com.peltatix.optimizer;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.BsonUtil;
import com.hypixel.hytale.server.core.util.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import org.bson.BsonDocument;

/**
 * Entry point.
 *
 * Adaptive (safe):
 * - lowers/raises GLOBAL max view radius
 *
 * Otimização:
 * - per-player HOT radius ("simulation") e reduz/recupera gradualmente via reflection.
 *
 * Baseado na config:
 * - lê config.json e reconcilia defaults a cada reload.
 */
public final class OptimizerPlugin extends JavaPlugin {
  /**
   * Handle returned by withConfig; get() gives the most recently loaded config, and load()
   * re-reads the file.
   */
  private final Config<OptimizerPluginConfig> cfgHandle;
  /**
   * Produces one AdaptiveDecision per main-loop run. It is initialised in start() rather than
   * setup(), and is refreshed with the config on every loop and on reload.
   */
  private final AdaptiveController controller = new AdaptiveController();
  private final AiLodController aiLodController = new AiLodController();
  private final IdlePlayerController idlePlayerController = new IdlePlayerController();
  private final ProfilerController profilerController = new ProfilerController();
  private final DespawnAcceleratorController despawnAcceleratorController = new DespawnAcceleratorController();
  private final AutoGcController autoGcController = new AutoGcController();
  /**
   * Counts every main-loop run, including runs that return early because no feature is enabled; it
   * is used only to tag the failure log.
   */
  private final AtomicLong tickCounter = new AtomicLong();
  /**
   * Cached config, refreshed at the top of each scheduled loop and by reloadConfig. It is null
   * until setup() runs, which is why the helpers and command accessors check it or fall back to
   * cfgHandle.get().
   */
  private OptimizerPluginConfig cfg;
  /**
   * Handles for the three fixed-rate tasks, kept so shutdown() and the reschedule methods can
   * cancel them. idlePlayerScheduler stays null when idle handling is off at start.
   */
  private ScheduledFuture<?> scheduler;
  private ScheduledFuture<?> aiLodScheduler;
  private ScheduledFuture<?> idlePlayerScheduler;
  /**
   * Interval each task was last scheduled with. The loops and reloadConfig compare it with the
   * configured value, and a mismatch triggers a reschedule; volatile because those checks run on
   * scheduler and command threads.
   */
  private volatile int aiLodIntervalMs;
  private volatile int idlePlayerIntervalSeconds;
  /**
   * Last-emitted timestamps per key ("globalViewRadius", "perPlayerHotRadius", ...), used to
   * throttle event logs and chat broadcasts separately.
   */
  private final Map<String, Long> lastEventLogMs = new ConcurrentHashMap<>();
  private final Map<String, Long> lastBroadcastMs = new ConcurrentHashMap<>();

  /**
   * The config codec must be registered here, before preLoad, because the handle is final and
   * every later phase reads through it.
   */
  public OptimizerPlugin(@Nonnull JavaPluginInit init) {
    super(init);
    this.cfgHandle = this.withConfig(OptimizerPluginConfig.CODEC);
  }

  /**
   * Normalises config.json on disk before loading, so the loaded config matches what is in the
   * file. The loaded value is dropped because setup() fetches it from the handle.
   */
  @Nonnull
  @Override
  public CompletableFuture<Void> preLoad() {
    // Garante que o arquivo config.json exista e esteja auto-corrigido.
    ensureConfigFile();
    // Mapping to null only adapts the future's type; callers just wait for completion.
    return this.cfgHandle.load().thenApply(_cfg -> null);
  }

  /**
   * Initialises the idle, profiler, despawn and GC controllers from the startup config, then
   * registers the command and both player listeners. The add-to-world listener is registered
   * globally, so it fires for every world.
   */
  @Override
  protected void setup() {
    this.cfg = this.cfgHandle.get();
    this.getLogger().atInfo().log("Optimizer loaded");
    logConfigState("startup", this.cfg);
    // Inicializa controllers
    idlePlayerController.init(this.getLogger().getSubLogger("IdlePlayer"), cfg.getIdlePlayer());
    profilerController.init(this.getLogger().getSubLogger("Profiler"), cfg.getProfiler());
    despawnAcceleratorController.init(this.getLogger().getSubLogger("DespawnAccel"), cfg.getDespawnAccelerator());
    autoGcController.init(this.getLogger().getSubLogger("AutoGc"), cfg.getAutoGc());
    // Register command
    this.getCommandRegistry().registerCommand(new OptimizerCommand(this));
    // Register event listeners
    this.getEventRegistry().register(PlayerDisconnectEvent.class, this::onPlayerDisconnect);
    this.getEventRegistry().registerGlobal(AddPlayerToWorldEvent.class, this::onPlayerAddToWorld);
  }

  /**
   * Starts the three scheduled tasks. The main-loop period is clamped to 3–15 seconds: a
   * configured 20 becomes min(15,20)=15 and a configured 1 becomes max(3,1)=3, each with a
   * warning. The period is fixed for this run, because reload never reschedules the main loop.
   */
  @Override
  protected void start() {
    this.getLogger().atInfo().log("Optimizer start() called");
    this.cfg = this.cfgHandle.get();
    logConfigState("start", this.cfg);
    controller.init(this.getLogger().getSubLogger("Controller"), cfg);
    int rawInterval = cfg.getLoopIntervalSeconds();
    long periodSeconds = Math.max(3, Math.min(15, rawInterval));
    if (rawInterval != periodSeconds) {
      this.getLogger().atWarning().log("LoopIntervalSeconds clamped from %d to %d (must be between 3-15 seconds)",
          rawInterval, periodSeconds);
    }
    // An initial delay of 0 makes the first optimizer pass run at once instead of one period
    // later.
    this.scheduler = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(this::loop, 0L,
        periodSeconds, TimeUnit.SECONDS);
    this.getLogger().atInfo().log("Optimizer scheduler started (period=%ds)", periodSeconds);
    startAiLodScheduler(cfg);
    startIdlePlayerScheduler(cfg);
  }

  /**
   * cancel(false) lets an iteration already running finish. synchronized shares the monitor with
   * the reschedule methods, so a handle is not swapped while it is being cancelled.
   */
  @Override
  protected synchronized void shutdown() {
    if (this.scheduler != null)
      this.scheduler.cancel(false);
    if (this.aiLodScheduler != null)
      this.aiLodScheduler.cancel(false);
    if (this.idlePlayerScheduler != null)
      this.idlePlayerScheduler.cancel(false);
  }

  /**
   * Order matters: controllers get the fresh config before computeDecision, and the decision is
   * applied before idle, despawn and GC work. Catching Throwable keeps the task alive, because a
   * task scheduled with scheduleAtFixedRate stops running after any run throws.
   */
  private void loop() {
    long tick = tickCounter.incrementAndGet();
    try {
      this.cfg = this.cfgHandle.get();
      boolean hasAnyFeatureEnabled = this.cfg.getViewRadius().isEnabled()
          || this.cfg.getSimulation().isEnabled()
          || this.cfg.getPerPlayerDistance().isEnabled()
          || this.cfg.getIdlePlayer().isEnabled()
          || this.cfg.getDespawnAccelerator().isEnabled()
          || this.cfg.getAutoGc().isEnabled();
      // When all six features are off, nothing below runs, including the GC tick, and controllers
      // keep whatever config they last received.
      if (!hasAnyFeatureEnabled) {
        return;
      }
      controller.updateConfig(this.cfg);
      despawnAcceleratorController.updateConfig(this.cfg.getDespawnAccelerator());
      autoGcController.updateConfig(this.cfg.getAutoGc());
      // A null field in the decision means "no change" for that radius; each apply method checks
      // its own field.
      AdaptiveDecision decision = controller.computeDecision();
      applyGlobalViewRadiusIfNeeded(decision);
      applyPerPlayerHotRadiusIfNeeded(decision);
      applyPerPlayerMinLoadedRadiusIfNeeded(decision);
      checkPlayerPositions();
      runDespawnAccelerator();
      autoGcController.tick();
    } catch (Throwable t) {
      this.getLogger().atSevere().withCause(t).log("Optimizer loop failed (tick=%d)", tick);
    }
  }

  /**
   * Executa o DespawnAcceleratorController em cada mundo via world.execute().
   */
  private void runDespawnAccelerator() {
    // Only queues one despawn tick per world. Errors while queueing are swallowed, while errors
    // inside the queued task occur on the world's thread and are not caught here.
    try {
      Map<String, World> worlds = Universe.get().getWorlds();
      if (worlds == null || worlds.isEmpty()) {
        return;
      }
      for (World world : worlds.values()) {
        if (world == null)
          continue;
        world.execute(() -> despawnAcceleratorController.tick(world));
      }
    } catch (Throwable ignored) {
    }
  }

  private void startAiLodScheduler(OptimizerPluginConfig cfg) {
    AiLodConfig ai = cfg.getAiLod();
    // Floors the AI LOD period at 20 ms, so a configured 5 ms schedules at 20 ms.
    aiLodIntervalMs = Math.max(20, ai.getUpdateIntervalMs());
    aiLodScheduler = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(this::aiLodLoop, 0L,
        aiLodIntervalMs, TimeUnit.MILLISECONDS);
  }

  /**
   * The interval check comes before the enabled check, so a changed interval is applied even while
   * AI LOD is off. After rescheduling this run returns, since the new task starts immediately with
   * delay 0.
   */
  private void aiLodLoop() {
    try {
      this.cfg = this.cfgHandle.get();
      AiLodConfig ai = cfg.getAiLod();
      int desiredInterval = Math.max(20, ai.getUpdateIntervalMs());
      if (desiredInterval != aiLodIntervalMs) {
        rescheduleAiLod(desiredInterval);
        return;
      }
      if (!ai.isEnabled())
        return;
      for (World world : Universe.get().getWorlds().values()) {
        if (world == null)
          continue;
        // ai is this pass's snapshot, so every world in one pass ticks with the same settings even
        // if a reload happens meanwhile.
        world.execute(() -> aiLodController.tick(world, ai));
      }
    } catch (Throwable t) {
      this.getLogger().atSevere().withCause(t).log("AiLod loop failed");
    }
  }

  /**
   * Cancels the running task and starts a new one. The interval is stored before scheduling, so
   * the new task's immediate first run sees a match and does not reschedule again. This method
   * also runs on the AI LOD task's own thread, and cancel(false) does not interrupt it.
   */
  private synchronized void rescheduleAiLod(int intervalMs) {
    ScheduledFuture<?> current = aiLodScheduler;
    if (current != null)
      current.cancel(false);
    aiLodIntervalMs = intervalMs;
    aiLodScheduler = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(this::aiLodLoop, 0L,
        aiLodIntervalMs, TimeUnit.MILLISECONDS);
  }

  /**
   * When idle handling is off here, no task is created and idlePlayerIntervalSeconds stays 0. The
   * first reloadConfig then sees a mismatch (the desired value is at least 5) and creates the task
   * through rescheduleIdlePlayer.
   */
  private void startIdlePlayerScheduler(OptimizerPluginConfig cfg) {
    IdlePlayerConfig idle = cfg.getIdlePlayer();
    if (!idle.isEnabled())
      return;
    // Floors the idle check period at 5 seconds; a configured 2 schedules every 5.
    idlePlayerIntervalSeconds = Math.max(5, idle.getCheckIntervalSeconds());
    idlePlayerScheduler = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(this::idlePlayerLoop, 0L,
        idlePlayerIntervalSeconds, TimeUnit.SECONDS);
  }

  /**
   * Unlike the AI LOD loop, the enabled check comes first, so an interval change while disabled
   * waits until the feature is turned back on. When enabled, the controller gets the config before
   * tick() so new thresholds apply in the same run.
   */
  private void idlePlayerLoop() {
    try {
      this.cfg = this.cfgHandle.get();
      IdlePlayerConfig idle = cfg.getIdlePlayer();
      // While off, the controller's tick only writes back the saved radii of idle players.
      if (!idle.isEnabled()) {
        idlePlayerController.tick();
        return;
      }
      int desiredInterval = Math.max(5, idle.getCheckIntervalSeconds());
      if (desiredInterval != idlePlayerIntervalSeconds) {
        rescheduleIdlePlayer(desiredInterval);
        return;
      }
      idlePlayerController.updateConfig(idle);
      idlePlayerController.tick();
    } catch (Throwable t) {
      this.getLogger().atSevere().withCause(t).log("IdlePlayer loop failed");
    }
  }

  /**
   * Same cancel-then-replace sequence as rescheduleAiLod, with the interval stored before the new
   * task's immediate first run.
   */
  private synchronized void rescheduleIdlePlayer(int intervalSeconds) {
    ScheduledFuture<?> current = idlePlayerScheduler;
    if (current != null)
      current.cancel(false);
    idlePlayerIntervalSeconds = intervalSeconds;
    idlePlayerScheduler = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(this::idlePlayerLoop, 0L,
        idlePlayerIntervalSeconds, TimeUnit.SECONDS);
  }

  /**
   * Verifica posições de jogadores em todos os mundos para detectar inatividade.
   * Executa na thread do mundo para evitar acesso cross-thread ao vetor de
   * posição.
   */
  private void checkPlayerPositions() {
    // Runs from the main loop rather than the idle task, so position sampling follows the
    // main-loop period. Refs are pre-filtered on the scheduler thread, then checked again on the
    // world thread because a player may leave in between.
    if (cfg == null || !cfg.getIdlePlayer().isEnabled())
      return;
    try {
      Map<String, World> worlds = Universe.get().getWorlds();
      if (worlds == null || worlds.isEmpty())
        return;
      for (World world : worlds.values()) {
        if (world == null)
          continue;
        Collection<PlayerRef> players = world.getPlayerRefs();
        if (players == null || players.isEmpty())
          continue;
        // Coleta refs válidos para processar na thread do mundo.
        List<PlayerRef> validPlayers = new ArrayList<>();
        for (PlayerRef playerRef : players) {
          if (playerRef == null)
            continue;
          Ref<EntityStore> entityRef = playerRef.getReference();
          if (entityRef != null && entityRef.isValid()) {
            validPlayers.add(playerRef);
          }
        }
        if (validPlayers.isEmpty())
          continue;
        // Executa a checagem de posição dentro da thread do mundo.
        world.execute(() -> {
          for (PlayerRef playerRef : validPlayers) {
            try {
              // Read again because time has passed since the pre-filter; an invalid ref is skipped
              // rather than erroring. Each player has its own try, so one failure skips only that
              // player.
              Ref<EntityStore> entityRef = playerRef.getReference();
              if (entityRef == null || !entityRef.isValid())
                continue;
              Store<EntityStore> store = entityRef.getStore();
              TransformComponent transform = store.getComponent(entityRef, TransformComponent.getComponentType());
              if (transform != null) {
                idlePlayerController.checkPlayerPosition(playerRef, transform.getPosition());
              }
            } catch (Throwable ignored) {
            }
          }
        });
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * Makes the file on disk match the codec's view of it. A missing file gets the defaults. A
   * LoopIntervalSeconds outside 3–15 is clamped and rewritten, for example 30 becomes 15.
   * Otherwise the file is re-encoded and rewritten only when it differs from what the codec
   * produces. Any read or parse failure replaces the whole file with defaults.
   */
  private void ensureConfigFile() {
    Path configPath = this.getDataDirectory().resolve("config.json");
    OptimizerPluginConfig loaded;
    boolean shouldWrite = false;
    try {
      if (Files.exists(configPath)) {
        loaded = RawJsonReader.readSync(configPath, OptimizerPluginConfig.CODEC, this.getLogger());
        // Validate and fix LoopIntervalSeconds
        int originalValue = loaded.getLoopIntervalSeconds();
        int clampedValue = Math.max(3, Math.min(15, originalValue));
        if (originalValue != clampedValue) {
          loaded.setLoopIntervalSeconds(clampedValue);
          shouldWrite = true;
          this.getLogger().atInfo().log("Fixed LoopIntervalSeconds: %d -> %d (clamped to 3-15 range)",
              originalValue, clampedValue);
        } else {
          // The equality check only runs when no clamp happened, since a clamp already forces a
          // write.
          BsonDocument desiredDoc = OptimizerPluginConfig.CODEC.encode(loaded, new ExtraInfo());
          // Both sides are compared as BSON documents, so whitespace and formatting in the file
          // alone do not force a rewrite.
          BsonDocument currentDoc = BsonDocument.parse(Files.readString(configPath));
          shouldWrite = !currentDoc.equals(desiredDoc);
        }
      } else {
        loaded = OptimizerPluginConfig.CODEC.getDefaultValue();
        shouldWrite = true;
      }
    } catch (Throwable t) {
      this.getLogger().atWarning().withCause(t).log("Config invalid, resetting to defaults");
      loaded = OptimizerPluginConfig.CODEC.getDefaultValue();
      shouldWrite = true;
    }
    if (!shouldWrite)
      return;
    BsonDocument doc = OptimizerPluginConfig.CODEC.encode(loaded, new ExtraInfo());
    // join() blocks until the write completes, so the following cfgHandle.load() reads the
    // rewritten file.
    BsonUtil.writeDocument(configPath, doc).join();
  }

  /**
   * Changes the server-wide max view radius only when the decision proposes a value different from
   * the live one; for example, current 12 and proposed 10 sets 10, marks the profiler and logs.
   * The optional chat broadcast reads the freshly loaded config and reuses the event-log cooldown.
   */
  private void applyGlobalViewRadiusIfNeeded(AdaptiveDecision d) {
    if (this.cfg == null)
      return;
    if (!this.cfg.getViewRadius().isEnabled()) {
      return;
    }
    if (d.newGlobalViewRadius == null) {
      return;
    }
    int current = HytaleServer.get().getConfig().getMaxViewRadius();
    int next = d.newGlobalViewRadius;
    if (next == current) {
      return;
    }
    HytaleServer.get().getConfig().setMaxViewRadius(next);
    profilerController.markOptimizerDecision();
    logEvent("globalViewRadius", "Applied GLOBAL view radius: %d -> %d (%s)", current, next, d.reason);
    OptimizerPluginConfig currentCfg = this.cfgHandle.get();
    boolean shouldBroadcast = currentCfg != null && currentCfg.getViewRadius() != null
        && currentCfg.getViewRadius().isBroadcastChanges();
    if (shouldBroadcast) {
      long now = System.currentTimeMillis();
      Long lastBroadcast = lastBroadcastMs.get("globalViewRadius");
      long cooldownMs = currentCfg.getLogging().getEventLogCooldownSeconds() * 1000L;
      // With a 30 s cooldown, a change made 20 s after the last broadcast is still applied and may
      // be logged, but players are not told; the first broadcast always goes out.
      if (lastBroadcast == null || (now - lastBroadcast) >= cooldownMs) {
        Universe.get().sendMessage(Message.raw("[Optimizer] Max view radius -> " + next));
        lastBroadcastMs.put("globalViewRadius", now);
      }
    }
  }

  /**
   * Requires both simulation and per-player distance to be enabled. The target is passed with the
   * per-player min and max to ReflectionAccess, which returns how many players it affected; a log
   * and profiler mark happen only when that count is above zero.
   */
  private void applyPerPlayerHotRadiusIfNeeded(AdaptiveDecision d) {
    if (this.cfg == null)
      return;
    if (!this.cfg.getSimulation().isEnabled())
      return;
    if (!this.cfg.getPerPlayerDistance().isEnabled())
      return;
    if (d.perPlayerHotRadiusTarget == null)
      return;
    int target = d.perPlayerHotRadiusTarget;
    int applied = ReflectionAccess.applyPerPlayerHotRadius(target, this.cfg.getPerPlayerDistance().getMin(),
        this.cfg.getPerPlayerDistance().getMax());
    if (applied > 0) {
      profilerController.markOptimizerDecision();
      logEvent("perPlayerHotRadius", "Per-player hot radius attempt: target=%d appliedToPlayers=%d (%s)", target,
          applied, d.reason);
    }
  }

  /**
   * Same gating as the hot radius, with the additional minLoadedEnabled switch and its own
   * decision field and log key.
   */
  private void applyPerPlayerMinLoadedRadiusIfNeeded(AdaptiveDecision d) {
    if (this.cfg == null)
      return;
    if (!this.cfg.getSimulation().isEnabled())
      return;
    if (!this.cfg.getPerPlayerDistance().isEnabled())
      return;
    if (!this.cfg.getPerPlayerDistance().isMinLoadedEnabled())
      return;
    if (d.perPlayerMinLoadedRadiusTarget == null)
      return;
    int target = d.perPlayerMinLoadedRadiusTarget;
    int applied = ReflectionAccess.applyPerPlayerMinLoadedRadius(target, this.cfg.getPerPlayerDistance().getMin(),
        this.cfg.getPerPlayerDistance().getMax());
    if (applied > 0) {
      profilerController.markOptimizerDecision();
      logEvent("perPlayerMinLoadedRadius", "Per-player min-loaded radius attempt: target=%d appliedToPlayers=%d (%s)",
          target, applied, d.reason);
    }
  }

  /**
   * Writes one line per config section at setup and start, so the effective values after codec
   * defaults and file fixes appear in the server log.
   */
  private void logConfigState(String phase, OptimizerPluginConfig c) {
    this.getLogger().atInfo().log("=== Optimizer config (%s) ===", phase);
    this.getLogger().atInfo().log("Loop interval: %ds", c.getLoopIntervalSeconds());
    ViewRadiusConfig vr = c.getViewRadius();
    this.getLogger().atInfo().log(
        "ViewRadius: enabled=%s min=%d max=%d tpsLow=%.2f tpsHigh=%.2f heapHigh=%.2f heapLow=%.2f cooldown=%ds recoveryDelay=%ds recoveryDrop=%.2f",
        vr.isEnabled(), vr.getMin(), vr.getMax(), vr.getTpsLow(), vr.getTpsHigh(),
        vr.getHeapPressureHigh(), vr.getHeapPressureLow(), vr.getAdjustmentCooldownSeconds(),
        vr.getRecoveryDelaySeconds(), vr.getRecoveryPlayerDropPercent());
    SimulationConfig sim = c.getSimulation();
    this.getLogger().atInfo().log(
        "Simulation(HOT): enabled=%s min=%d max=%d decStep=%d recStep=%d tpsLow=%.2f tpsHigh=%.2f",
        sim.isEnabled(), sim.getMin(), sim.getMax(), sim.getDecreaseStep(), sim.getRecoveryStep(),
        sim.getTpsLow(), sim.getTpsHigh());
    PerPlayerDistanceConfig pp = c.getPerPlayerDistance();
    this.getLogger().atInfo().log(
        "Hotspot: enabled=%s minLoadedEnabled=%s minLoadedOffset=%d hotspotTpsLow=%.2f reduceBy=%d cooldown=%ds",
        pp.isEnabled(), pp.isMinLoadedEnabled(), pp.getMinLoadedOffset(), pp.getHotspotTpsLow(), pp.getHotspotReduceBy(),
        pp.getCooldownSeconds());
    AiLodConfig ai = c.getAiLod();
    this.getLogger().atInfo().log(
        "AiLod: enabled=%s updateMs=%d useVisibility=%s near=%.1f mid=%.1f far=%.1f midTick=%.2f farTick=%.2f veryFarTick=%.2f minTick=%.2f",
        ai.isEnabled(), ai.getUpdateIntervalMs(), ai.isUseVisibility(), ai.getNearDistance(), ai.getMidDistance(),
        ai.getFarDistance(), ai.getMidTickSeconds(), ai.getFarTickSeconds(), ai.getVeryFarTickSeconds(),
        ai.getMinTickSeconds());

    IdlePlayerConfig idle = c.getIdlePlayer();
    this.getLogger().atInfo().log(
        "IdlePlayer: enabled=%s timeout=%ds checkInterval=%ds reduceView=%s idleView=%d reduceHot=%s idleHot=%d reduceMinLoaded=%s idleMinLoaded=%d clearWorldMap=%s",
        idle.isEnabled(), idle.getIdleTimeoutSeconds(), idle.getCheckIntervalSeconds(),
        idle.isReduceViewRadius(), idle.getIdleViewRadius(),
        idle.isReduceHotRadius(), idle.getIdleHotRadius(),
        idle.isReduceMinLoadedRadius(), idle.getIdleMinLoadedRadius(),
        idle.isClearWorldMapCache());

    ProfilerConfig prof = c.getProfiler();
    this.getLogger().atInfo().log(
        "Profiler: enabled=%s autoWindow=%ds profileDuration=%ds exportJson=%s",
        prof.isEnabled(), prof.getAutoWindowDurationSeconds(),
        prof.getProfileDurationSeconds(), prof.isExportJson());

    DespawnAcceleratorConfig da = c.getDespawnAccelerator();
    this.getLogger().atInfo().log(
        "DespawnAccel: enabled=%s interval=%ds inactive=%ds radius=%.1f reduce=%.2f minRemain=%ds proj=%s items=%s blocks=%s",
        da.isEnabled(), da.getRunIntervalSeconds(), da.getInactiveSeconds(),
        da.getNoPlayerRadiusBlocks(), da.getReduceRemainingFactor(),
        da.getMinSecondsRemaining(), da.isApplyToProjectiles(),
        da.isApplyToItems(), da.isApplyToBlockEntities());

    AutoGcConfig ag = c.getAutoGc();
    this.getLogger().atInfo().log(
        "AutoGc: enabled=%s heapTrigger=%.2f consecutive=%d minInterval=%ds",
        ag.isEnabled(), ag.getHeapUsageTrigger(),
        ag.getConsecutiveChecks(), ag.getMinIntervalSeconds());

    this.getLogger().atInfo().log("================================");
  }

  /**
   * Throttles each key independently. The first message for a key always logs; with a 10 s
   * cooldown, messages at t=0, 5 and 10 s log at 0 and 10 only. Suppressed messages are dropped,
   * not queued, and it does nothing when event logging is disabled.
   */
  private void logEvent(String key, String format, Object... args) {
    if (this.cfg == null)
      return;
    LoggingConfig logging = this.cfg.getLogging();
    if (!logging.isEnableEventLogging())
      return;
    long now = System.currentTimeMillis();
    Long last = lastEventLogMs.get(key);
    long cooldownMs = logging.getEventLogCooldownSeconds() * 1000L;
    if (last != null && now - last < cooldownMs)
      return;
    lastEventLogMs.put(key, now);
    String message = String.format(format, args);
    this.getLogger().atInfo().log(message);
  }

  // ---- Package-private API for commands ----

  OptimizerPluginConfig reloadConfig() {
    // Repairs the file, loads it synchronously on the caller's thread, caches it and pushes it to
    // every controller. It then reschedules the AI LOD and idle tasks if their floored intervals
    // changed. The profiler gets config only here and in init, never from the main loop. The
    // main-loop period is not changed.
    ensureConfigFile();
    this.cfgHandle.load().join();
    this.cfg = this.cfgHandle.get();
    controller.updateConfig(this.cfg);
    idlePlayerController.updateConfig(this.cfg.getIdlePlayer());
    profilerController.updateConfig(this.cfg.getProfiler());
    despawnAcceleratorController.updateConfig(this.cfg.getDespawnAccelerator());
    autoGcController.updateConfig(this.cfg.getAutoGc());
    int desiredInterval = Math.max(20, this.cfg.getAiLod().getUpdateIntervalMs());
    if (desiredInterval != aiLodIntervalMs)
      rescheduleAiLod(desiredInterval);
    int desiredIdleInterval = Math.max(5, this.cfg.getIdlePlayer().getCheckIntervalSeconds());
    if (desiredIdleInterval != idlePlayerIntervalSeconds)
      rescheduleIdlePlayer(desiredIdleInterval);
    return this.cfg;
  }

  /**
   * Reports the live server max view radius, which may differ from any configured value, followed
   * by one line per config section. It falls back to the handle when setup has not cached a
   * config.
   */
  Message buildStatusMessage() {
    OptimizerPluginConfig c = this.cfg != null ? this.cfg : this.cfgHandle.get();
    int curGlobal = HytaleServer.get().getConfig().getMaxViewRadius();
    StringBuilder sb = new StringBuilder();
    sb.append("Optimizer status");
    sb.append("\nGlobalViewRadius=").append(curGlobal);
    sb.append("\nLoopIntervalSeconds=").append(c.getLoopIntervalSeconds());
    ViewRadiusConfig vr = c.getViewRadius();
    sb.append("\nViewRadius enabled=").append(vr.isEnabled())
        .append(" min=").append(vr.getMin())
        .append(" max=").append(vr.getMax())
        .append(" tpsLow=").append(vr.getTpsLow())
        .append(" tpsHigh=").append(vr.getTpsHigh())
        .append(" heapHigh=").append(vr.getHeapPressureHigh())
        .append(" heapLow=").append(vr.getHeapPressureLow())
        .append(" recoveryDelay=").append(vr.getRecoveryDelaySeconds())
        .append(" recoveryDrop=").append(vr.getRecoveryPlayerDropPercent());
    SimulationConfig sim = c.getSimulation();
    sb.append("\nSimulation enabled=").append(sim.isEnabled())
        .append(" min=").append(sim.getMin())
        .append(" max=").append(sim.getMax())
        .append(" dec=").append(sim.getDecreaseStep())
        .append(" rec=").append(sim.getRecoveryStep())
        .append(" tpsLow=").append(sim.getTpsLow())
        .append(" tpsHigh=").append(sim.getTpsHigh());
    PerPlayerDistanceConfig pp = c.getPerPlayerDistance();
    sb.append("\nPerPlayerDistance enabled=").append(pp.isEnabled())
        .append(" min=").append(pp.getMin())
        .append(" max=").append(pp.getMax())
        .append(" minLoadedEnabled=").append(pp.isMinLoadedEnabled())
        .append(" minLoadedOffset=").append(pp.getMinLoadedOffset())
        .append(" hotspotTpsLow=").append(pp.getHotspotTpsLow())
        .append(" hotspotReduceBy=").append(pp.getHotspotReduceBy())
        .append(" cooldown=").append(pp.getCooldownSeconds());
    AiLodConfig ai = c.getAiLod();
    sb.append("\nAiLod enabled=").append(ai.isEnabled())
        .append(" updateMs=").append(ai.getUpdateIntervalMs())
        .append(" useVisibility=").append(ai.isUseVisibility())
        .append(" near=").append(ai.getNearDistance())
        .append(" mid=").append(ai.getMidDistance())
        .append(" far=").append(ai.getFarDistance())
        .append(" midTick=").append(ai.getMidTickSeconds())
        .append(" farTick=").append(ai.getFarTickSeconds())
        .append(" veryFarTick=").append(ai.getVeryFarTickSeconds())
        .append(" minTick=").append(ai.getMinTickSeconds());
    IdlePlayerConfig idle = c.getIdlePlayer();
    sb.append("\nIdlePlayer enabled=").append(idle.isEnabled())
        .append(" timeout=").append(idle.getIdleTimeoutSeconds())
        .append(" checkInterval=").append(idle.getCheckIntervalSeconds())
        .append(" reduceView=").append(idle.isReduceViewRadius())
        .append(" idleView=").append(idle.getIdleViewRadius())
        .append(" reduceHot=").append(idle.isReduceHotRadius())
        .append(" idleHot=").append(idle.getIdleHotRadius())
        .append(" reduceMinLoaded=").append(idle.isReduceMinLoadedRadius())
        .append(" idleMinLoaded=").append(idle.getIdleMinLoadedRadius())
        .append(" clearWorldMap=").append(idle.isClearWorldMapCache());
    DespawnAcceleratorConfig da = c.getDespawnAccelerator();
    sb.append("\nDespawnAccel enabled=").append(da.isEnabled())
        .append(" interval=").append(da.getRunIntervalSeconds())
        .append(" inactive=").append(da.getInactiveSeconds())
        .append(" radius=").append(da.getNoPlayerRadiusBlocks())
        .append(" reduce=").append(da.getReduceRemainingFactor())
        .append(" minRemain=").append(da.getMinSecondsRemaining())
        .append(" proj=").append(da.isApplyToProjectiles())
        .append(" items=").append(da.isApplyToItems())
        .append(" blocks=").append(da.isApplyToBlockEntities());
    AutoGcConfig ag = c.getAutoGc();
    sb.append("\nAutoGc enabled=").append(ag.isEnabled())
        .append(" heapTrigger=").append(ag.getHeapUsageTrigger())
        .append(" consecutive=").append(ag.getConsecutiveChecks())
        .append(" minInterval=").append(ag.getMinIntervalSeconds());
    return Message.raw(sb.toString());
  }

  /**
   * Delegates to the profiler with the cached config, or the handle's config if none is cached
   * yet; the future completes with the collected ProfileData.
   */
  CompletableFuture<ProfileData> startProfile(int durationSeconds) {
    return profilerController.startProfile(durationSeconds,
        this.cfg != null ? this.cfg : this.cfgHandle.get());
  }

  /**
   * Used by the command class; the same fallback as the status message keeps it non-null once the
   * handle has loaded.
   */
  OptimizerPluginConfig getConfig() {
    return this.cfg != null ? this.cfg : this.cfgHandle.get();
  }

  ProfilerConfig getProfilerConfig() {
    return getConfig().getProfiler();
  }

  // ---- Event listeners ----

  private void onPlayerDisconnect(@Nonnull PlayerDisconnectEvent event) {
    // Drops the idle controller's state for the player's UUID so entries do not build up across
    // sessions.
    PlayerRef playerRef = event.getPlayerRef();
    if (playerRef != null) {
      idlePlayerController.cleanupPlayer(playerRef.getUuid());
    }
  }

  /**
   * Counts entering a world, including changing worlds, as activity, which resets the player's
   * idle state. The PlayerRef comes from the entity holder being added. Failures are swallowed so
   * a bad event cannot disrupt the add.
   */
  private void onPlayerAddToWorld(@Nonnull AddPlayerToWorldEvent event) {
    try {
      Holder<EntityStore> holder = event.getHolder();
      if (holder == null)
        return;
      PlayerRef playerRef = holder.getComponent(PlayerRef.getComponentType());
      if (playerRef != null) {
        idlePlayerController.markPlayerActivity(playerRef);
      }
    } catch (Throwable ignored) {
    }
  }
}
