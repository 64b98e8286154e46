/*
 * Asks the tile system to refresh one or both bubble tiles, as selected by the broadcast's
 * cf_tile_folder extra.
 */
package dyna.logix.bookmarkbubbles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.wear.tiles.TileService;

public class TileUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 0 updates the favorites tile, 2 the folder tile, 1 both
        int tile_folder = intent.getIntExtra("cf_tile_folder", 0);
        // A missing extra reads as 0, so only the favorites tile is updated.
        if (tile_folder < 2)
            TileService.getUpdater(context.getApplicationContext()).requestUpdate(BubbleTileProviderX.class);
        if (tile_folder > 0)
            TileService.getUpdater(context.getApplicationContext()).requestUpdate(BubbleFolderTileProviderX.class);
    }
}
