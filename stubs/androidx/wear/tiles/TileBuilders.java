// Stand-in for the Wear OS library class androidx.wear.tiles.TileBuilders (tiles 1.x, not served by any
// package registry reachable here), written from its callers in this app (BubbleTileProviderX.kt).
// Builders keep what is set; build() returns an immutable object whose getters return it.
package androidx.wear.tiles;

public final class TileBuilders {
    private TileBuilders() {
    }

    public static final class Tile {
        private final String resourcesVersion;
        private final TimelineBuilders.Timeline timeline;

        Tile(String resourcesVersion, TimelineBuilders.Timeline timeline) {
            this.resourcesVersion = resourcesVersion;
            this.timeline = timeline;
        }

        public String getResourcesVersion() {
            return resourcesVersion;
        }

        public TimelineBuilders.Timeline getTimeline() {
            return timeline;
        }

        public static final class Builder {
            private String resourcesVersion;
            private TimelineBuilders.Timeline timeline;

            public Builder() {
            }

            public Builder setResourcesVersion(String resourcesVersion) {
                this.resourcesVersion = resourcesVersion;
                return this;
            }

            public Builder setTimeline(TimelineBuilders.Timeline.Builder timeline) {
                this.timeline = timeline.build();
                return this;
            }

            public Tile build() {
                return new Tile(resourcesVersion, timeline);
            }
        }
    }
}
