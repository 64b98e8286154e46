// Stand-in for the Wear OS library class androidx.wear.tiles.TileService (tiles 1.x, not served by
// any package registry reachable here), written from its callers in this app.
// No tile host binds to it here. getUpdater(context).requestUpdate(cls) acts as the host would for
// a tile on screen: it makes the tile service, asks it for the tile (with this display's
// parameters) and then for that tile's resources, and destroys it when both are answered.
// The tile answered is kept as what the host shows (getTile).
package androidx.wear.tiles;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public abstract class TileService extends Service {
    private static final Map<Class<?>, TileBuilders.Tile> shown = new HashMap<>();

    /** What the host shows for a tile service: the tile it answered last, or null. */
    public static TileBuilders.Tile getTile(Class<? extends TileService> tileService) {
        synchronized (shown) {
            return shown.get(tileService);
        }
    }

    protected abstract ListenableFuture<TileBuilders.Tile> onTileRequest(RequestBuilders.TileRequest requestParams);

    protected abstract ListenableFuture<ResourceBuilders.Resources> onResourcesRequest(
            RequestBuilders.ResourcesRequest requestParams);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static TileUpdater getUpdater(final Context context) {
        return new TileUpdater() {
            @Override
            public void requestUpdate(Class<? extends TileService> tileService) {
                update(context.getApplicationContext(), tileService);
            }
        };
    }

    private static void update(Context context, final Class<? extends TileService> cls) {
        final TileService service;
        try {
            service = cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot make tile service " + cls.getName(), e);
        }
        service.attachBaseContext(context);
        service.onCreate();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final DeviceParametersBuilders.DeviceParameters device = new DeviceParametersBuilders.DeviceParameters.Builder()
                .setScreenWidthDp(Math.round(dm.widthPixels / dm.density))
                .setScreenHeightDp(Math.round(dm.heightPixels / dm.density))
                .setScreenDensity(dm.density)
                .build();
        final Executor direct = new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        };
        final ListenableFuture<TileBuilders.Tile> tile = service.onTileRequest(
                new RequestBuilders.TileRequest.Builder().setDeviceParameters(device).build());
        tile.addListener(new Runnable() {
            @Override
            public void run() {
                String version;
                try {
                    TileBuilders.Tile answered = tile.get();
                    synchronized (shown) {
                        shown.put(cls, answered);
                    }
                    version = answered.getResourcesVersion();
                } catch (Exception e) {
                    service.onDestroy();
                    return;
                }
                service.onResourcesRequest(new RequestBuilders.ResourcesRequest.Builder()
                        .setVersion(version).setDeviceParameters(device).build())
                        .addListener(new Runnable() {
                            @Override
                            public void run() {
                                service.onDestroy();
                            }
                        }, direct);
            }
        }, direct);
    }
}
