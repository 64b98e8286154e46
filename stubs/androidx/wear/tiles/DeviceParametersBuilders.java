// Stand-in for the Wear OS library class androidx.wear.tiles.DeviceParametersBuilders (tiles 1.x, not served by any
// package registry reachable here), written from its callers in this app (BubbleTileProviderX.kt).
// Builders keep what is set; build() returns an immutable object whose getters return it.
package androidx.wear.tiles;

public final class DeviceParametersBuilders {
    private DeviceParametersBuilders() {
    }

    public static final class DeviceParameters {
        private final int screenWidthDp, screenHeightDp;
        private final float screenDensity;

        DeviceParameters(int screenWidthDp, int screenHeightDp, float screenDensity) {
            this.screenWidthDp = screenWidthDp;
            this.screenHeightDp = screenHeightDp;
            this.screenDensity = screenDensity;
        }

        public int getScreenWidthDp() {
            return screenWidthDp;
        }

        public int getScreenHeightDp() {
            return screenHeightDp;
        }

        public float getScreenDensity() {
            return screenDensity;
        }

        public static final class Builder {
            private int screenWidthDp, screenHeightDp;
            private float screenDensity;

            public Builder() {
            }

            public Builder setScreenWidthDp(int screenWidthDp) {
                this.screenWidthDp = screenWidthDp;
                return this;
            }

            public Builder setScreenHeightDp(int screenHeightDp) {
                this.screenHeightDp = screenHeightDp;
                return this;
            }

            public Builder setScreenDensity(float screenDensity) {
                this.screenDensity = screenDensity;
                return this;
            }

            public DeviceParameters build() {
                return new DeviceParameters(screenWidthDp, screenHeightDp, screenDensity);
            }
        }
    }
}
