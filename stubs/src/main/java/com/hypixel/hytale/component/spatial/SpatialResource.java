// Stand-in for the game server's spatial resource: finds entity references near a point.
package com.hypixel.hytale.component.spatial;

import com.hypixel.hytale.math.vector.Vector3d;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public final class SpatialResource<T, ECS_TYPE> {

    private static final ThreadLocal<ObjectList<Object>> REFERENCE_LIST = ThreadLocal.withInitial(ObjectArrayList::new);

    private final SpatialStructure<T> structure;

    /** entries gives the current position of each tracked entity each time it is asked. */
    public SpatialResource(Supplier<Map<T, Vector3d>> entries) {
        this.structure = new SpatialStructure<>(entries);
    }

    public SpatialStructure<T> getSpatialStructure() {
        return structure;
    }

    @SuppressWarnings("unchecked")
    public static <R> ObjectList<R> getThreadLocalReferenceList() {
        return (ObjectList<R>) (ObjectList<?>) REFERENCE_LIST.get();
    }

    public static final class SpatialStructure<T> {
        private final Supplier<Map<T, Vector3d>> entries;

        SpatialStructure(Supplier<Map<T, Vector3d>> entries) {
            this.entries = entries;
        }

        /** Adds every tracked entry within radius of the position. */
        public void collect(Vector3d position, double radius, List<T> results) {
            double r2 = radius * radius;
            entries.get().forEach((ref, pos) -> {
                if (pos.distanceSquaredTo(position) <= r2) {
                    results.add(ref);
                }
            });
        }
    }
}
