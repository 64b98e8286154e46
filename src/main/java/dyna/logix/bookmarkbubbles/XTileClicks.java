/*
 * Handles a tile tap: onResume reads the "action" and "folder" extras, builds a BubbleManager for
 * that folder, splits the action into tapParts, vibrates, and passes the tap to handleTap, then
 * finishes on every resume. The tile is refreshed when shouldRebuild agrees, either right after
 * handleTap if the tap is still pending, or later through refreshTask, which is handed to
 * handleTap only for folders that are not frozen. refreshTiles bumps a stored version counter and
 * asks the favorites or folder tile provider to update.
 */
package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.widget.Toast;

import androidx.wear.tiles.TileService;
import dyna.logix.bookmarkbubbles.shared.ToastCompat;

public class XTileClicks extends Activity {
    BubbleManager tileSettings;
    /**
     * 0 means the favorites tile; it is set in onResume before refreshTask can run.
     */
    int folderIndex;

    Runnable refreshTask=new Runnable() {
        @Override
        public void run() {
            // Size and freeze flag are read again at run time, and errors are printed so a failed
            // refresh does not stop the activity.
            try {
                if(tileSettings!=null) {
                        float size=tileSettings.prefs.getFloat("size."+tileSettings.activeKey,1f);
                        if (tileSettings.shouldRebuild(size,
                                folderIndex==0?tileSettings.prefs.getBoolean("freeze_favorites", false)
                                :tileSettings.getFolderBoolean("freeze_archive",folderIndex,false),
                                tileSettings.activeKey))
                            refreshTiles();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    // Bumps the stored tile version and asks the matching tile provider to update
    private void refreshTiles(){
        // The key ends in "true" for folder 0 and "false" for every other folder, so all folders
        // share one counter; a stored 3 becomes 4.
        tileSettings.prefs.edit().putInt("XTileVer"+(folderIndex==0),
                tileSettings.prefs.getInt("XTileVer"+(folderIndex==0),0)+1).apply();
        TileService.getUpdater(tileSettings.context).requestUpdate(folderIndex==0?BubbleTileProviderX.class:BubbleFolderTileProviderX.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without an "action" extra nothing is handled and the activity just finishes.
        if(getIntent()!=null&&getIntent().hasExtra("action")) {
            String s= getIntent().getStringExtra("action");
                // folderIndex is assigned inside the constructor argument and defaults to 0 when
                // the extra is missing.
                tileSettings=new BubbleManager(this,folderIndex=getIntent().getIntExtra("folder",0));
                tileSettings.tapParts=s.split(":");
                tileSettings.vibrate(20);
                boolean freezeMode=folderIndex==0?tileSettings.prefs.getBoolean("freeze_favorites", false)
                        :tileSettings.getFolderBoolean("freeze_archive",folderIndex,false);
                // tapPending is set before handleTap and read afterwards to decide whether to
                // refresh right away.
                tileSettings.tapPending=true;
                // An action without a colon yields one part, which shows an error toast instead of
                // handling the tap.
                if (tileSettings.tapParts.length > 1) {
                    // Frozen folders pass no runnable, so only the check below can refresh their
                    // tile.
                    tileSettings.handleTap(null, null, null, null, freezeMode?null:refreshTask);
                    if (tileSettings.tapPending&&tileSettings.shouldRebuild(tileSettings.prefs
                            .getFloat("size." + tileSettings.tapParts[1], 1f),freezeMode, tileSettings.tapParts[1])) {
                        refreshTiles();
                    }
                }else
                    ToastCompat.makeTextResourceWithIcons(this, R.string.open_error, Toast.LENGTH_SHORT,R.drawable.awcp_cancel).show();
        }
        finish();
    }
}
