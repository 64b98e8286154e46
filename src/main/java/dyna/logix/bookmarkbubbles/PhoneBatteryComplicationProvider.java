/*
 * Supplies a ranged-value complication with the phone's battery percent, read from preferences
 * that sync with the phone keeps filled. Each update checks the age of that reading. When it is
 * older than 19 minutes, it asks the phone over WearSync for a new one and shows an unlinked icon
 * in the meantime. Activation and deactivation set and clear bit 2 of DraWearService.faceFlags,
 * and deactivation also tells the phone the complication is gone.
 */
package dyna.logix.bookmarkbubbles;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationText;
import android.text.format.DateUtils;

import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;

public class PhoneBatteryComplicationProvider extends ComplicationProviderService {

    /**
     * Time of the last stored battery reading, reloaded from "battery_updated" on every update; 0
     * when none was ever stored.
     */
    public static long lastBatteryUpdate;

    @Override
    public void onComplicationActivated(int complicationId, int type, ComplicationManager callback) {
        DraWearService.faceFlags |= 2;
        super.onComplicationActivated(complicationId, type, callback);
        // Asks for a reading right away so a new complication does not wait for the 19-minute
        // expiry.
        requestBatteryRefresh();
    }
    @Override
    public void onComplicationDeactivated(int complicationId) {
        DraWearService.faceFlags &= ~2;
        WearSync.connect(this, new WearSync.ClientCallback() {
            @Override
            public void onConnected(WearSync sync) {
                // Publishes false under this key and then syncs /wear_status so the phone learns
                // the complication was removed.
                sync.putValue("phone2_bubblecomplications", Boolean.FALSE);
                sync.syncPath("/wear_status", null);
            }
        });
        super.onComplicationDeactivated(complicationId);
    }

    @Override
    public void onComplicationUpdate(int complicationId, int type, ComplicationManager callback) {
        // The tap broadcast is limited to this package, and the PendingIntent is immutable.
        Intent tapIntent = new Intent("phone_battery_tapped").setPackage(getPackageName());
        PendingIntent tapAction = PendingIntent.getBroadcast(PhoneBatteryComplicationProvider.this,
                0, tapIntent, PendingIntent.FLAG_IMMUTABLE);
        boolean expired;
        ComplicationData data;
        SafePrefs prefs = SafePrefs.ofDefault(this);
        int batt = prefs.getInt("phone2_bubble", -1);
        lastBatteryUpdate = prefs.getLong("battery_updated", 0);
        // 19 minutes is 1,140,000 ms; a reading saved 20 minutes ago (1,200,000 ms) is expired,
        // and a never-stored reading (0) always is.
        expired = (System.currentTimeMillis() - lastBatteryUpdate) > 19 * DateUtils.MINUTE_IN_MILLIS;
        if(expired){
            requestBatteryRefresh();
        }

        switch (type) {
            case ComplicationData.TYPE_RANGED_VALUE:
                // No reading (-1) puts the bar at the midpoint 50 with "?"; a reading of 73 gives
                // value 73 and text "73%".
                data = new ComplicationData.Builder(ComplicationData.TYPE_RANGED_VALUE)
                    .setIcon(Icon.createWithResource(this, expired?R.drawable.ic_phone_unlinked:R.drawable.type_mobile))
                    .setBurnInProtectionIcon(Icon.createWithResource(this, expired?R.drawable.ic_phone_unlinked:R.drawable.ic_battery_phone_outline))
                    .setTapAction(tapAction)
                    .setMinValue(0)
                    .setMaxValue(100)
                        .setValue(batt < 0? 50: batt)
                        .setShortText(ComplicationText.plainText(batt < 0? "?": (batt +"%")))
                        .setTapAction(tapAction)
                        .build();
                break;
            // Every other type gets no data, and the manager is told no update is needed.
            default:
                data = null;
        }

        if(data != null) {
            callback.updateComplicationData(complicationId, data);
        }else{
            callback.noUpdateRequired(complicationId);
        }
    }

    private void requestBatteryRefresh() {
        WearSync.connect(this, new WearSync.ClientCallback() {
            @Override
            public void onConnected(WearSync sync) {
                // This only requests a reading; the answer reaches preferences and is picked up on
                // a later update.
                sync.sendMessage("/force_battery_readcomplications");
            }
        });

    }
}
