// Stand-in for the Wear OS library class androidx.wear.tiles.ColorBuilders (tiles 1.x, not served by any
// package registry reachable here), written from its callers in this app (BubbleTileProviderX.kt).
// Builders keep what is set; build() returns an immutable object whose getters return it.
package androidx.wear.tiles;

public final class ColorBuilders {
    private ColorBuilders() {
    }

    public static final class ColorProp {
        private final int argb;

        ColorProp(int argb) {
            this.argb = argb;
        }

        public int getArgb() {
            return argb;
        }

        public static final class Builder {
            private int argb;

            public Builder() {
            }

            public Builder setArgb(int argb) {
                this.argb = argb;
                return this;
            }

            public ColorProp build() {
                return new ColorProp(argb);
            }
        }
    }
}
