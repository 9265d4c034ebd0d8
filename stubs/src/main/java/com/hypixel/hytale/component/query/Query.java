// Stand-in for the game server's entity query: matches archetypes.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Archetype;

public interface Query<ECS_TYPE> {

    boolean test(Archetype<ECS_TYPE> archetype);

    @SafeVarargs
    static <ECS_TYPE> Query<ECS_TYPE> and(Query<ECS_TYPE>... queries) {
        Query<ECS_TYPE>[] all = queries.clone();
        return archetype -> {
            for (Query<ECS_TYPE> q : all) {
                if (!q.test(archetype)) {
                    return false;
                }
            }
            return true;
        };
    }
}
