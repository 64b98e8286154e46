// Stand-in for the old RemoteViews tile provider of Wear OS 2 (a platform API that no package registry
// serves), written from its callers in this app. There is no tile host here: the tile data each page
// is sent is kept so that it can be read back.
package tiles;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.SparseArray;

public abstract class TileProviderBase extends Service {
    static final SparseArray<TileUpdater> sent = new SparseArray<>();

    protected Handler handler = new Handler(Looper.getMainLooper());

    public void onPageSelected(int page) {
    }

    public void onPageRefresh(int page) {
    }

    public void onSizeChanged(int width) {
    }

    public void sendTileData(int page, TileUpdater data) {
        sent.put(page, data);
    }

    /** What the host shows on a page: the tile data sent last for it, or null. */
    public static TileUpdater getTileData(int page) {
        return sent.get(page);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
