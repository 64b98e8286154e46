/*
 * Handles the "stand_cancel" broadcast and ignores every other action. It clears the service's
 * inactivity state and records the current time as the charge end. When needed it asks the service
 * to refresh and then shows a hint toast.
 */
package dyna.logix.bookmarkbubbles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.ToastCompat;
import dyna.logix.bookmarkbubbles.wear.SettingsActivity;

public class NotificationReceiver extends BroadcastReceiver {

    public NotificationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null) return;
        if (intent.getAction().equals("stand_cancel")) {
            DraWearService.inactiveUntil = 0L;
            DraWearService.fastSampling = false;
            SafePrefs prefs = SafePrefs.ofDefault(context);
            // The assignment writes the same timestamp to DraWearService.chargeEndTime and to
            // "chargeend2", so the two stay equal.
            prefs.edit().putLong("chargeend2", DraWearService.chargeEndTime = System.currentTimeMillis()).apply();
            // "edge" defaults to 1, so the refresh happens unless edge was set to 0 and
            // ambientMode3 is off; if the service cannot be started, settings opens instead.
            if(DraWearService.ambientMode3 || prefs.getInt("edge", 1) != 0){
                try {
                    context.startService(new Intent(context, DraWearService.class).putExtra("refresh", true));
                }catch (Exception ex ){
                    context.startActivity(new Intent(context, SettingsActivity.class));
                }
            }
            try{
                // If the package lookup throws, for example because the package is absent,
                // execution falls through and the toast is still shown.
                if(System.currentTimeMillis() - context.getPackageManager().getPackageInfo("dyna.logix.wear.inactivity.tracker.stand.up.alert", 0).firstInstallTime > 604800000L)return;//installed more than a week ago: no hint
            }catch (Exception e){
                e.printStackTrace();
            }
            // complicationMinutes fills the placeholder in the dismissed message.
            ToastCompat.makeText(context, String.format(context.getString(R.string.dismissed), DraWearService.complicationMinutes), Toast.LENGTH_LONG).show();
        }
    }
}
