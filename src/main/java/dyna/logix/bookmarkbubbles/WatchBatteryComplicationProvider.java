/*
 * Supplies the watch battery level to ranged-value complications, with a tap that broadcasts
 * watch_battery_tapped inside this package. The level comes from DraWearService's anchor when the
 * service runs, after asking it to refresh if anchor is still negative. Otherwise it comes from
 * the system's sticky battery broadcast. Activation sets bit 0 of DraWearService.faceFlags and
 * deactivation clears it.
 */
package dyna.logix.bookmarkbubbles;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.BatteryManager;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationText;

import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;

public class WatchBatteryComplicationProvider extends ComplicationProviderService {

    @Override
    public void onComplicationActivated(int complicationId, int type, ComplicationManager callback) {
        DraWearService.faceFlags |= 1;
        super.onComplicationActivated(complicationId, type, callback);
        // Refreshes the running service's clock and battery values at once; a failure is only
        // logged, so activation still completes.
        DraWearService s = DraWearService.instance2;
        if (s != null)
            try {
                s.refreshClockAndBattery(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    @Override
    public void onComplicationDeactivated(int complicationId) {
        DraWearService.faceFlags &= ~1;
        super.onComplicationDeactivated(complicationId);
    }

    @Override
    public void onComplicationUpdate(int complicationId, int type, ComplicationManager callback) {
        PendingIntent tapIntent = PendingIntent.getBroadcast(this, 0, new Intent("watch_battery_tapped").setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        DraWearService s = DraWearService.instance2;
        // A negative anchor means no level is known yet.
        int anchor = s != null ? s.anchor : -1;
        if (anchor < 0) {
            if (s != null) {
                s.refreshClockAndBattery(false);
                anchor = DraWearService.instance2.anchor;
            }
            if (anchor < 0) {
                // Fall back to the system battery level.
                Intent batt = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                // registerReceiver with a null receiver just returns the last sticky battery
                // broadcast. Example: level 45 and scale 100 give 45.
                if (batt != null) {
                    int level = batt.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batt.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    anchor = level * 100 / scale;
                }
            }
        }

        ComplicationData data = null;
        // Only the ranged-value type is built; any other type gets noUpdateRequired. With no
        // level, the gauge sits at 50 of 100 and the text reads "?".
        if (type == ComplicationData.TYPE_RANGED_VALUE) {
            String percent = anchor >= 0 ? anchor + "%" : "?";

            data = new ComplicationData.Builder(ComplicationData.TYPE_RANGED_VALUE)
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_battery_watch))
                    .setBurnInProtectionIcon(Icon.createWithResource(this, R.drawable.ic_battery_watch_outline))
                    .setTapAction(tapIntent)
                    .setMinValue(0f)
                    .setMaxValue(100f)
                    .setValue(anchor < 0 ? 50f : anchor)
                    .setShortText(ComplicationText.plainText(percent))
                    .setTapAction(tapIntent)
                    .build();
        }

        if (data != null)
            callback.updateComplicationData(complicationId, data);
        else
            callback.noUpdateRequired(complicationId);
    }
}
