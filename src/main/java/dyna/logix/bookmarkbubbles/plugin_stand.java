package dyna.logix.bookmarkbubbles;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;

/**
 * Link to the stand-up reminder companion app (STAND_PLUGIN). Started with "fetch_data" (by the
 * message listener when the phone changed the stand-up settings) it sends the companion the
 * current settings, so it can fetch its data; started without it (the companion's bubble) it opens
 * the companion's settings. createIntent builds the settings intent the overlay and the watch face
 * send too.
 */
public class plugin_stand extends Service {

    /** The stand-up settings of the watch, as extras under their preference keys. */
    public static Intent createIntent(SafePrefs prefs, boolean watchFace) {
        return new Intent()
                .putExtra("stand", prefs.getBoolean("stand", false))
                .putExtra("stand_high", prefs.getBoolean("stand_high", SharedUtils.standHighDefault))
                .putExtra("cf_from_hour", prefs.getInt("cf_from_hour", 8))
                .putExtra("cf_from_min", prefs.getInt("cf_from_min", 0))
                .putExtra("cf_to_hour", prefs.getInt("cf_to_hour", 20))
                .putExtra("cf_to_min", prefs.getInt("cf_to_min", 0))
                .putExtra("cf_days", prefs.getInt("cf_days", 127))
                .putExtra("cf_min", prefs.getInt("cf_min", 60))
                .putExtra("cf_steps", prefs.getInt("cf_steps", 100))
                .putExtra("cf_standoptions", prefs.getInt("cf_standoptions", 0))
                .putExtra("cf_fit", prefs.getInt("cf_fit", 0))
                .putExtra("steps_goal", prefs.getInt("steps_goal", 10000))
                .putExtra("watch_face", watchFace);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && intent.getBooleanExtra("fetch_data", false)) {
                sendBroadcast(createIntent(SafePrefs.ofDefault(this), DraWearService.ambientMode3)
                        .setAction("fetch_data")
                        .setPackage(BubbleManager.STAND_PLUGIN));
            } else {
                startActivity(new Intent(Intent.ACTION_MAIN)
                        .setClassName(BubbleManager.STAND_PLUGIN, BubbleManager.STAND_PLUGIN + ".StandUpSettings")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
