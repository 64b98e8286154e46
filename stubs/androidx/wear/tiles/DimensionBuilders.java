// Stand-in for the Wear OS library class androidx.wear.tiles.DimensionBuilders (tiles 1.x, not served by any
// package registry reachable here), written from its callers in this app (BubbleTileProviderX.kt).
// Builders keep what is set; build() returns an immutable object whose getters return it.
package androidx.wear.tiles;

public final class DimensionBuilders {
    private DimensionBuilders() {
    }

    public static DpProp dp(float valueDp) {
        return new DpProp(valueDp);
    }

    public static SpProp sp(float valueSp) {
        return new SpProp(valueSp);
    }

    public static ExpandedDimensionProp expand() {
        return new ExpandedDimensionProp();
    }

    public interface ContainerDimension {
    }

    public interface ImageDimension {
    }

    public static final class DpProp implements ContainerDimension, ImageDimension {
        private final float value;

        DpProp(float value) {
            this.value = value;
        }

        public float getValue() {
            return value;
        }
    }

    public static final class SpProp {
        private final float value;

        SpProp(float value) {
            this.value = value;
        }

        public float getValue() {
            return value;
        }
    }

    /** Fills the space its parent gives. */
    public static final class ExpandedDimensionProp implements ContainerDimension, ImageDimension {
        ExpandedDimensionProp() {
        }
    }
}
