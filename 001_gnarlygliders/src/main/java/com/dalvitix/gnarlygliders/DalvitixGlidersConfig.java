package com.dalvitix.gnarlygliders;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Configuration for the Dalvitix Gliders mod.
 * All values are serialized via the BuilderCodec.
 */
public class DalvitixGlidersConfig {

  /** Preset names. */
  public static final String PRESET_VANILLA = "vanilla";
  public static final String PRESET_TUBULAR = "tubular";
  public static final String PRESET_DALVITIX = "dalvitix";
  public static final String PRESET_RADICAL = "radical";
  public static final String PRESET_OVERBOARD = "overboard";
  public static final String PRESET_CUSTOM = "custom";

  /** Default preset when none set. */
  public static final String DEFAULT_PRESET = PRESET_DALVITIX;

  /** Fixed vanilla glider tier stats. */
  public static final GliderTierStats VANILLA_GLIDER_STATS = new GliderTierStats(-4f, 0.6f, 10f, 0f);

  /** Vanilla fall speed baseline. */
  public static final float DEFAULT_FALL_SPEED_MULTIPLIER = 10f;

  /** Codec for GliderTierStats. */
  public static final BuilderCodec<GliderTierStats> TIER_STATS_CODEC = BuilderCodec.<GliderTierStats>builder(
    GliderTierStats.class,
    GliderTierStats::new
  )
    .addField(
      new KeyedCodec<>("FallSpeed", Codec.FLOAT),
      (o, v) -> o.terminalVelocity = -v,
      o -> -o.terminalVelocity
    )
    .addField(
      new KeyedCodec<>("HorizontalSpeedMultiplier", Codec.FLOAT),
      (o, v) -> o.horizontalSpeedMultiplier = v,
      o -> o.horizontalSpeedMultiplier
    )
    .addField(
      new KeyedCodec<>("Speed", Codec.FLOAT),
      (o, v) -> o.speed = v,
      o -> o.speed
    )
    .addField(
      new KeyedCodec<>("Boost", Codec.FLOAT),
      (o, v) -> o.boostForce = v,
      o -> o.boostForce
    )
    .build();

  /**
   * Matching ignores case, and the result is always one of the six lowercase constants. "Vanilla"
   * gives "vanilla"; null, "" or "foo" give "dalvitix".
   */
  private static String normalizePreset(String v) {
    if (v == null || v.isEmpty()) {
      return DEFAULT_PRESET;
    }
    String lower = v.toLowerCase(Locale.ROOT);
    switch (lower) {
      case PRESET_VANILLA:
      case PRESET_TUBULAR:
      case PRESET_DALVITIX:
      case PRESET_RADICAL:
      case PRESET_OVERBOARD:
      case PRESET_CUSTOM:
        return lower;
      default:
        return DEFAULT_PRESET;
    }
  }

  /**
   * Preset is normalized on decode, so a hand-edited file can never leave an unknown preset in the
   * field.
   */
  public static final BuilderCodec<DalvitixGlidersConfig> CODEC = BuilderCodec.<DalvitixGlidersConfig>builder(
    DalvitixGlidersConfig.class,
    DalvitixGlidersConfig::new
  )
    .addField(
      new KeyedCodec<>("Preset", Codec.STRING),
      (o, v) -> o.preset = normalizePreset(v),
      o -> o.preset
    )
    .addField(
      new KeyedCodec<>("Tier1", TIER_STATS_CODEC),
      (o, v) -> o.tier1 = v,
      o -> o.tier1
    )
    .addField(
      new KeyedCodec<>("Tier2", TIER_STATS_CODEC),
      (o, v) -> o.tier2 = v,
      o -> o.tier2
    )
    .addField(
      new KeyedCodec<>("Tier3", TIER_STATS_CODEC),
      (o, v) -> o.tier3 = v,
      o -> o.tier3
    )
    .addField(
      new KeyedCodec<>("Tier4", TIER_STATS_CODEC),
      (o, v) -> o.tier4 = v,
      o -> o.tier4
    )
    .addField(
      new KeyedCodec<>("Tier5", TIER_STATS_CODEC),
      (o, v) -> o.tier5 = v,
      o -> o.tier5
    )
    .build();

  /** Active preset (vanilla, tubular, dalvitix, radical, overboard, custom). */
  private String preset = DEFAULT_PRESET;

  // --- Per-tier glider stats (used when Preset = custom). ---
  private GliderTierStats tier1 = defaultTier1();
  /**
   * Tier fields start at the dalvitix defaults, so a new instance's custom stats equal dalvitix until
   * changed.
   */
  private GliderTierStats tier2 = defaultTier2();
  private GliderTierStats tier3 = defaultTier3();
  private GliderTierStats tier4 = defaultTier4();
  private GliderTierStats tier5 = defaultTier5();

  public DalvitixGlidersConfig() {
  }

  public String getPreset() {
    return preset;
  }

  public void setPreset(String preset) {
    // Normalizes exactly like decoding, keeping preset within the six constants.
    this.preset = normalizePreset(preset);
  }

  /** True when using fixed vanilla glider stats. */
  public boolean isVanillaPreset() {
    return PRESET_VANILLA.equals(preset);
  }

  @Nonnull
  public GliderTierStats getTier1() {
    return tier1;
  }

  @Nonnull
  public GliderTierStats getTier2() {
    return tier2;
  }

  @Nonnull
  public GliderTierStats getTier3() {
    return tier3;
  }

  @Nonnull
  public GliderTierStats getTier4() {
    return tier4;
  }

  @Nonnull
  public GliderTierStats getTier5() {
    return tier5;
  }

  public void setTier1(@Nonnull GliderTierStats tier1) {
    this.tier1 = tier1;
  }

  public void setTier2(@Nonnull GliderTierStats tier2) {
    this.tier2 = tier2;
  }

  public void setTier3(@Nonnull GliderTierStats tier3) {
    this.tier3 = tier3;
  }

  public void setTier4(@Nonnull GliderTierStats tier4) {
    this.tier4 = tier4;
  }

  public void setTier5(@Nonnull GliderTierStats tier5) {
    this.tier5 = tier5;
  }

  /**
   * Returns resolved glider stats for a tier based on current preset.
   * - vanilla: fixed vanilla stats for all tiers.
   * - tubular: halfway between vanilla and default tier stats.
   * - dalvitix: default tier stats; radical/overboard: default tier stats scaled.
   * - custom: tier1..tier5 per tier.
   */
  @Nonnull
  public GliderTierStats getStatsForTier(int tier) {
    // Preset is always one of the constants, so the default branch is reached only by custom.
    switch (preset) {
      case PRESET_VANILLA:
        return VANILLA_GLIDER_STATS;
      case PRESET_TUBULAR:
        // For tier 1 this gives terminal velocity -3.25 (between -4 and -2.5), horizontal 0.85,
        // speed 10 and boost 6.
        return blendStats(VANILLA_GLIDER_STATS, defaultStatsForTier(tier), 0.5f);
      case PRESET_DALVITIX:
        return defaultStatsForTier(tier);
      case PRESET_RADICAL:
        // Terminal velocity is negative, so scaling it also speeds up falling: tier 1 goes from
        // -2.5 to -3.0.
        return scaleStats(defaultStatsForTier(tier), 1.2f);
      case PRESET_OVERBOARD:
        return scaleStats(defaultStatsForTier(tier), 1.5f);
      case PRESET_CUSTOM:
      default:
        GliderTierStats s = switch (tier) {
          case 1 -> tier1;
          case 2 -> tier2;
          case 3 -> tier3;
          case 4 -> tier4;
          case 5 -> tier5;
          // Any tier outside 1..5, including 0 and negatives, uses tier 5.
          default -> tier5;
        };
        // Guarantees a non-null result even if a tier field was decoded as null.
        return s != null ? s : (tier5 != null ? tier5 : defaultTier5());
    }
  }

  /** Default dalvitix tier stats (used as base and by dalvitix/radical/overboard). */
  @Nonnull
  public static GliderTierStats defaultStatsForTier(int tier) {
    // Builds a fresh instance on every call. Out-of-range tiers map to tier 5.
    return switch (tier) {
      case 1 -> defaultTier1();
      case 2 -> defaultTier2();
      case 3 -> defaultTier3();
      case 4 -> defaultTier4();
      case 5 -> defaultTier5();
      default -> defaultTier5();
    };
  }

  /** Blends two stat sets (t=0 → a, t=1 → b). */
  @Nonnull
  public static GliderTierStats blendStats(@Nonnull GliderTierStats a, @Nonnull GliderTierStats b, float t) {
    // t is not clamped. Values outside 0..1 extrapolate beyond a or b.
    return new GliderTierStats(
      a.getTerminalVelocity() + (b.getTerminalVelocity() - a.getTerminalVelocity()) * t,
      a.getHorizontalSpeedMultiplier() + (b.getHorizontalSpeedMultiplier() - a.getHorizontalSpeedMultiplier()) * t,
      a.getSpeed() + (b.getSpeed() - a.getSpeed()) * t,
      a.getBoostForce() + (b.getBoostForce() - a.getBoostForce()) * t
    );
  }

  /** Scales each stat by factor (e.g. radical 1.2, overboard 1.5). Boost is scaled so it grows with other stats. */
  @Nonnull
  public static GliderTierStats scaleStats(@Nonnull GliderTierStats s, float factor) {
    // A zero stat stays zero, so the vanilla boost of 0 cannot grow by scaling.
    return new GliderTierStats(
      s.getTerminalVelocity() * factor,
      s.getHorizontalSpeedMultiplier() * factor,
      s.getSpeed() * factor,
      s.getBoostForce() * factor
    );
  }

  /**
   * Across tiers 1 to 5, fall speed drops from 2.5 to 1.2, speed rises from 10 to 18 and boost
   * from 12 to 30.
   */
  private static GliderTierStats defaultTier1() {
    return new GliderTierStats(-2.5f, 1.1f, 10f, 12f);
  }

  private static GliderTierStats defaultTier2() {
    return new GliderTierStats(-2.2f, 1.15f, 12f, 17f);
  }

  private static GliderTierStats defaultTier3() {
    return new GliderTierStats(-1.8f, 1.25f, 14f, 21f);
  }

  private static GliderTierStats defaultTier4() {
    return new GliderTierStats(-1.5f, 1.35f, 16f, 26f);
  }

  private static GliderTierStats defaultTier5() {
    return new GliderTierStats(-1.2f, 1.4f, 18f, 30f);
  }

  /**
   * POJO for glider tier stats. getFallSpeed() returns -terminalVelocity.
   */
  public static class GliderTierStats {

    /**
     * Negative value. In the file it is written as the positive "FallSpeed": 2.5 there is -2.5
     * here.
     */
    private float terminalVelocity;
    private float horizontalSpeedMultiplier;
    private float speed;
    private float boostForce;

    public GliderTierStats() {
      // Same values as default tier 1. The codec creates instances through this constructor before
      // reading fields.
      this(-2.5f, 1.1f, 10f, 12f);
    }

    public GliderTierStats(float terminalVelocity, float horizontalSpeedMultiplier, float speed) {
      // Boost defaults to 12, the tier-1 boost.
      this(terminalVelocity, horizontalSpeedMultiplier, speed, 12f);
    }

    public GliderTierStats(float terminalVelocity, float horizontalSpeedMultiplier, float speed, float boostForce) {
      this.terminalVelocity = terminalVelocity;
      this.horizontalSpeedMultiplier = horizontalSpeedMultiplier;
      this.speed = speed;
      this.boostForce = boostForce;
    }

    /**
     * Fall speed as the positive value -terminalVelocity.
     */
    public float getFallSpeed() {
      // Terminal velocity -2.5 gives 2.5.
      return -terminalVelocity;
    }

    public float getTerminalVelocity() {
      return terminalVelocity;
    }

    public float getHorizontalSpeedMultiplier() {
      return horizontalSpeedMultiplier;
    }

    public float getSpeed() {
      return speed;
    }

    public float getBoostForce() {
      return boostForce;
    }
  }
}
