package com.dalvitix.gnarlygliders;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.util.BsonUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;

import org.bson.BsonDocument;

public final class DalvitixGlidersConfigLoader {

  private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

  /**
   * Loads the config from the given path using the config codec.
   * If the file does not exist, writes defaults to disk and returns default config.
   * If the file exists but is empty or invalid (corrupt), overwrites with defaults and returns default config.
   */
  @Nonnull
  public static DalvitixGlidersConfig loadOrCreate(@Nonnull Path configPath) {
    // Every defaults branch returns this same instance, and it is also the one written to disk.
    DalvitixGlidersConfig defaults = DalvitixGlidersConfig.CODEC.getDefaultValue();
    // A null path returns defaults without touching disk.
    if (configPath == null) {
      return defaults;
    }
    if (!Files.exists(configPath)) {
      writeConfig(configPath, defaults);
      return defaults;
    }
    try {
      // A zero-byte file is handled before parsing: the warning is logged and the file is
      // replaced.
      if (Files.size(configPath) == 0) {
        LOGGER.atWarning().log("DalvitixGlidersConfig.json is empty; using defaults and overwriting file.");
        writeConfig(configPath, defaults);
        return defaults;
      }
      DalvitixGlidersConfig loaded = RawJsonReader.readSync(configPath, DalvitixGlidersConfig.CODEC, LOGGER);
      // A null result counts as invalid, so the file is overwritten with defaults.
      if (loaded != null) {
        return loaded;
      }
      writeConfig(configPath, defaults);
      return defaults;
    } catch (Throwable t) {
      // Invalid or corrupt: overwrite with defaults
      LOGGER.atWarning().withCause(t).log("Failed to load DalvitixGlidersConfig (invalid or corrupt); using defaults and overwriting file.");
      // Any read or parse failure replaces the file's previous contents with defaults.
      writeConfig(configPath, defaults);
      return defaults;
    }
  }

  /**
   * Writes the given config to disk using the Hytale BSON codec (BsonUtil.writeDocument); throws
   * when the write fails.
   */
  public static void writeConfig(@Nonnull Path configPath, @Nonnull DalvitixGlidersConfig config) {
    try {
      Path parent = configPath.getParent();
      if (parent != null && !Files.exists(parent)) {
        Files.createDirectories(parent);
      }
      BsonDocument doc = DalvitixGlidersConfig.CODEC.encode(config, new ExtraInfo());
      // join() blocks until the write finishes, so write errors land in the catch below.
      BsonUtil.writeDocument(configPath, doc).join();
    } catch (Throwable t) {
      // Failures are logged and rethrown, so a caller does not report an unwritten config as saved.
      LOGGER.atSevere().withCause(t).log("Failed to write DalvitixGlidersConfig.");
      throw new IllegalStateException("Failed to write DalvitixGlidersConfig.", t);
    }
  }
}
