// Stand-in for the Wear OS library interface androidx.wear.tiles.TileUpdater (tiles 1.x, not served
// by any package registry reachable here), written from its callers in this app.
package androidx.wear.tiles;

public interface TileUpdater {
    void requestUpdate(Class<? extends TileService> tileService);
}
