// Stand-in for the Wear OS library class androidx.wear.tiles.RequestBuilders (tiles 1.x, not served by any
// package registry reachable here), written from its callers in this app (BubbleTileProviderX.kt).
// Builders keep what is set; build() returns an immutable object whose getters return it.
package androidx.wear.tiles;

import androidx.wear.tiles.DeviceParametersBuilders.DeviceParameters;

/**
 * Request objects built from a version string and device parameters. A null version or null
 * parameters is kept here, while the library's builders throw NullPointerException.
 */
public final class RequestBuilders {
    private RequestBuilders() {
    }

    public static final class TileRequest {
        private final DeviceParameters deviceParameters;

        TileRequest(DeviceParameters deviceParameters) {
            this.deviceParameters = deviceParameters;
        }

        public DeviceParameters getDeviceParameters() {
            return deviceParameters;
        }

        public static final class Builder {
            private DeviceParameters deviceParameters;

            public Builder() {
            }

            public Builder setDeviceParameters(DeviceParameters deviceParameters) {
                this.deviceParameters = deviceParameters;
                return this;
            }

            public TileRequest build() {
                return new TileRequest(deviceParameters);
            }
        }
    }

    public static final class ResourcesRequest {
        private final String version;
        private final DeviceParameters deviceParameters;

        ResourcesRequest(String version, DeviceParameters deviceParameters) {
            this.version = version;
            this.deviceParameters = deviceParameters;
        }

        public String getVersion() {
            return version;
        }

        public DeviceParameters getDeviceParameters() {
            return deviceParameters;
        }

        public static final class Builder {
            private String version;
            private DeviceParameters deviceParameters;

            public Builder() {
            }

            public Builder setVersion(String version) {
                this.version = version;
                return this;
            }

            public Builder setDeviceParameters(DeviceParameters deviceParameters) {
                this.deviceParameters = deviceParameters;
                return this;
            }

            public ResourcesRequest build() {
                return new ResourcesRequest(version, deviceParameters);
            }
        }
    }
}
