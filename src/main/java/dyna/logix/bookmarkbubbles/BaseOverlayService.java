package dyna.logix.bookmarkbubbles;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.WindowManager;

/**
 * Base of the services that draw their own overlay window (theater mode, sticky clock, forced
 * screen off). A subclass sets windowManager only once it may draw; without the overlay
 * permission hasOverlayPermission() opens the permission screen, which names the feature by
 * getPermissionTitle(), and the subclass stops.
 */
public abstract class BaseOverlayService extends Service {

    /** Set by the subclass once its overlay is set up; null: no overlay (the service stops). */
    protected WindowManager windowManager;

    /** String resource naming the feature that needs the overlay permission. */
    abstract int getPermissionTitle();

    /**
     * True when overlays may be drawn; otherwise the permission screen is opened for this
     * feature and false is returned.
     */
    boolean hasOverlayPermission() {
        if (BegForPermission.hasOverlayPermission(this)) return true;
        try {
            DraWearService.suppressBriefly();
            startActivity(new Intent(this, BegForPermission.class)
                    .putExtra("force_overlay", getPermissionTitle())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return windowManager == null ? START_NOT_STICKY : START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
