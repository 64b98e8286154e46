// Stand-in for the Wear OS library class androidx.wear.tiles.TimelineBuilders (tiles 1.x, not served by any
// package registry reachable here), written from its callers in this app (BubbleTileProviderX.kt).
// Builders keep what is set; build() returns an immutable object whose getters return it.
package androidx.wear.tiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TimelineBuilders {
    private TimelineBuilders() {
    }

    public static final class TimelineEntry {
        private final LayoutElementBuilders.Layout layout;

        TimelineEntry(LayoutElementBuilders.Layout layout) {
            this.layout = layout;
        }

        public LayoutElementBuilders.Layout getLayout() {
            return layout;
        }

        public static final class Builder {
            private LayoutElementBuilders.Layout layout;

            public Builder() {
            }

            public Builder setLayout(LayoutElementBuilders.Layout.Builder layout) {
                this.layout = layout.build();
                return this;
            }

            public TimelineEntry build() {
                return new TimelineEntry(layout);
            }
        }
    }

    public static final class Timeline {
        private final List<TimelineEntry> timelineEntries;

        Timeline(List<TimelineEntry> timelineEntries) {
            this.timelineEntries = Collections.unmodifiableList(new ArrayList<>(timelineEntries));
        }

        public List<TimelineEntry> getTimelineEntries() {
            return timelineEntries;
        }

        public static final class Builder {
            private final List<TimelineEntry> entries = new ArrayList<>();

            public Builder() {
            }

            public Builder addTimelineEntry(TimelineEntry.Builder entry) {
                entries.add(entry.build());
                return this;
            }

            public Timeline build() {
                return new Timeline(entries);
            }
        }
    }
}
