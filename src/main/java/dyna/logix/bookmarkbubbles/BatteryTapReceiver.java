/*
 * Reacts to taps on the watch-battery and phone-battery complications, which arrive as broadcasts
 * whose action names the side that was tapped. A tap time stored in preferences lets two taps less
 * than a second apart count as a repeat tap. A watch tap sets a flag bit and refreshes the battery
 * display, through the running service or else through a complication update request; a repeat tap
 * also launches another app by package name. A phone tap sets another flag bit and sends a message
 * to the phone over the wear link, and whether it is a repeat tap decides the message path.
 */
package dyna.logix.bookmarkbubbles;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.wearable.complications.ProviderUpdateRequester;
import android.widget.Toast;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.WearSync;

public class BatteryTapReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null) return;
        
        // A second tap within a second of the last one
        final SafePrefs settings = SafePrefs.ofDefault(context);
        long now = System.currentTimeMillis();
        long lastTap = settings.getLong("last_battery_complication_tap", 0);
        // Example: with the last stored tap at 10 000 ms and now at 10 700 ms, the gap of 700 is
        // under 1000, so this is a repeat tap; with no stored tap the default 0 makes the gap
        // huge, so a first tap never counts.
        boolean longPress = (now - lastTap) < 1000;
        
        String action = intent.getAction();
        switch (action) {
            case "watch_battery_tapped":
                DraWearService.faceFlags |= 1;
                boolean handled = false;
                DraWearService service = DraWearService.instance2;
                if (service != null) {
                    try {
                        service.refreshClockAndBattery(false);
                        handled = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // The complication update request is the fallback when there is no service
                // instance or its refresh threw.
                if (!handled) {
                    try {
                        ProviderUpdateRequester updater = new ProviderUpdateRequester(context, new ComponentName(context, WatchBatteryComplicationProvider.class));
                        updater.requestUpdateAll();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (longPress) {
                    try {
                        context.startActivity(context.getPackageManager().getLaunchIntentForPackage("com.mobvoi.wear.mcuservice.aw"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
                
            case "phone_battery_tapped":
                DraWearService.faceFlags |= 2;
                
                if (longPress) {
                    // With find_phone off, a repeat tap only shows a disabled toast and returns
                    // before the tap time is saved.
                    if (!settings.getBoolean("find_phone", true)) {
                        Toast.makeText(context, String.format("%s: %s", context.getString(R.string.phoneBubble), context.getString(R.string.disabled)), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    Toast.makeText(context, R.string.ring_phone, Toast.LENGTH_SHORT).show();
                }
                
                // goAsync keeps the broadcast alive until the message is sent, and finish is only
                // called once the message is on its way.
                final PendingResult pending = goAsync();
                WearSync.connect(context, new WearSync.ClientCallback() {
                    @Override
                    public void onConnected(WearSync messenger) {
                        // The callback uses the repeat-tap flag and the pending result; finishing
                        // the result releases the broadcast.
                        messenger.sendPath(longPress ? "/phone2_bubble" : "/force_battery_readcomplications");
                        pending.finish();
                    }
                });
                break;
        }
        
        // Saved last so the next tap is compared with this one; the disabled-find-phone return
        // skips this step and keeps the older time.
        settings.edit().putLong("last_battery_complication_tap", System.currentTimeMillis()).apply();
    }
}
