/*
 * Ends a scheduled toggle when its broadcast arrives: the action names wifi, bluetooth, mute or
 * theater mode, and that bit is cleared from activeSchedule. It then starts BatteryWatcher and
 * either stops TheaterModeService or restores the radio or mute state through a BubbleManager.
 */
package dyna.logix.bookmarkbubbles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;

public class ToggleOffUntil extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null)
            return;

        String action = intent.getAction();

        // One bit per schedule kind; an unknown action leaves code 0, and x & ~0 keeps
        // activeSchedule as it was. Example: activeSchedule 6 with mute (4) becomes 2.
        int code = 0;
        switch (action) {
            case "wwifi_bubble":
                code = 1;
                break;
            case "wbt_bubble":
                code = 2;
                break;
            case "mute_bubble":
                code = 4;
                break;
            case "dyna.logix.bookmarkbubblesalt_exit_theater":
                code = 8;
        }

        SafePrefs prefs = SafePrefs.ofDefault(context);
        prefs.edit().remove("sched_msg").putInt("activeSchedule", prefs.getInt("activeSchedule", 0) & ~code).apply();
        // startForegroundService exists only from API 26, hence the > 25 check.
        if (Build.VERSION.SDK_INT > 25)
            context.startForegroundService(new Intent(context, BatteryWatcher.class));

        // Theater mode only needs its service stopped.
        if (code == 8) {
            context.stopService(new Intent(context, TheaterModeService.class));
            return;
        }

        // Reuses the running service's manager when there is one, otherwise builds a new one.
        BubbleManager settings = DraWearService.instance2 != null ? DraWearService.instance2.settings : new BubbleManager(context, 0);
        if (code == 1) {
            settings.setWifiEnabled(true);
            settings.noteScheduleChange(action);
        } else if (code == 2) {
            settings.setBluetoothEnabled(true);
            settings.noteScheduleChange(action);
        } else if (code == 4) {
            // The scheduled time is over: wifi and bluetooth go back on, mute goes off.
            settings.setMuteEnabled(false);
            settings.noteScheduleChange(action);
        }
    }
}
