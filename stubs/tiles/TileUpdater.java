// Stand-in for the tile data of the old RemoteViews tile provider of Wear OS 2 (a platform API that no
// package registry serves), written from its callers in this app.
package tiles;

import android.widget.RemoteViews;

public final class TileUpdater {
    private final RemoteViews remoteViews;

    TileUpdater(RemoteViews remoteViews) {
        this.remoteViews = remoteViews;
    }

    public RemoteViews getRemoteViews() {
        return remoteViews;
    }

    public static final class Builder {
        private RemoteViews remoteViews;

        public Builder setRemoteViews(RemoteViews remoteViews) {
            this.remoteViews = remoteViews;
            return this;
        }

        public TileUpdater build() {
            return new TileUpdater(remoteViews);
        }
    }
}
