/*
 * Carries one round's results: null radius fields mean no change was chosen, and reason records
 * the readings.
 */
package com.peltatix.optimizer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class AdaptiveDecision {
    @Nullable
    Integer newGlobalViewRadius = null;

    @Nullable
    Integer perPlayerHotRadiusTarget = null;

    @Nullable
    Integer perPlayerMinLoadedRadiusTarget = null;

    @Nonnull
    String reason = "n/a";
}
