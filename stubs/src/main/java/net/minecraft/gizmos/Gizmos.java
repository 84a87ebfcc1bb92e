// Stand-in for Minecraft's Gizmos: debug outlines, recorded into the collection that is open
// (not rendered).
package net.minecraft.gizmos;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Gizmos {
    private static List<Cuboid> open;

    private Gizmos() {}

    public static final class Cuboid {
        public final AABB box;
        public final GizmoStyle style;
        public boolean alwaysOnTop;

        Cuboid(AABB box, GizmoStyle style) {
            this.box = box;
            this.style = style;
        }

        public Cuboid setAlwaysOnTop() {
            alwaysOnTop = true;
            return this;
        }
    }

    public static Cuboid cuboid(AABB box, GizmoStyle style) {
        Cuboid c = new Cuboid(box, style);
        if (open != null) open.add(c);
        return c;
    }

    /** Gizmos drawn while this is open go into its list. */
    public static final class TemporaryCollection implements AutoCloseable {
        private final List<Cuboid> previous;

        public TemporaryCollection(List<Cuboid> into) {
            previous = open;
            open = into;
        }

        @Override public void close() { open = previous; }
    }
}
