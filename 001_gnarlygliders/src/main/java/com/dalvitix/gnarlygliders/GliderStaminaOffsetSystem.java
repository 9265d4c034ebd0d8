/*
 * Gives a gliding player a small stamina top-up each tick while they hold one of this mod's
 * paragliders. The query limits ticks to entities that have Player, movement-state and stat-map
 * components. tick then checks the gliding flag, the held item id and the stamina stat index in
 * that order, and returns early on any miss. Finally it adds an amount scaled by frame time, so
 * the per-second rate stays the same whatever the tick length.
 */
package com.dalvitix.gnarlygliders;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** Each tick, adds small positive stamina to players gliding with a Dalvitix Gliders paraglider in hand. */
public class GliderStaminaOffsetSystem extends EntityTickingSystem<EntityStore> {

  /**
   * Held items are matched only by this id prefix, so any item whose id starts with it counts,
   * whatever follows.
   */
  private static final String GLIDER_ITEM_PREFIX = "DalvitixGliders_ParaGlider_";
  /** Amount added per 0.1s of tick time (→ +0.5/s). */
  private static final float OFFSET_PER_0_1_S = 0.05f;

  private final ComponentType<EntityStore, Player> playerComponentType = Player.getComponentType();
  private final ComponentType<EntityStore, MovementStatesComponent> movementStatesComponentType = EntityModule.get().getMovementStatesComponentType();
  private final ComponentType<EntityStore, EntityStatMap> entityStatMapComponentType = EntityStatMap.getComponentType();

  /**
   * Only entities with all three components reach tick, but tick still null-checks each one it
   * reads.
   */
  private final Query<EntityStore> query = Query.and(
    playerComponentType,
    movementStatesComponentType,
    entityStatMapComponentType
  );

  @Nonnull
  public Query<EntityStore> getQuery() {
    return query;
  }

  public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
    MovementStatesComponent movementStates = archetypeChunk.getComponent(index, this.movementStatesComponentType);
    if (movementStates == null || !movementStates.getMovementStates().gliding) {
      return;
    }
    Player player = archetypeChunk.getComponent(index, this.playerComponentType);
    if (player == null) {
      return;
    }
    ItemStack held = player.getInventory().getItemInHand();
    // An empty hand, a null id or any other item leaves stamina untouched.
    if (ItemStack.isEmpty(held) || held.getItemId() == null || !held.getItemId().startsWith(GLIDER_ITEM_PREFIX)) {
      return;
    }

    EntityStatMap statMap = archetypeChunk.getComponent(index, this.entityStatMapComponentType);
    if (statMap == null) {
      return;
    }
    int staminaIndex = DefaultEntityStatTypes.getStamina();
    // A MIN_VALUE index is skipped, so addStatValue is never called with it.
    if (staminaIndex == Integer.MIN_VALUE) {
      return;
    }

    // With dt = 0.05 s this adds 0.05 × 0.5 = 0.025. Over one second the steps always sum to 0.5.
    float addPerTick = OFFSET_PER_0_1_S * (dt / 0.1f);
    statMap.addStatValue(staminaIndex, addPerTick);
  }
}
