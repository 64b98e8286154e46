/*
 * Receives the phone's full notification list as indexed extras. It stores the count, plus each
 * entry's count, formatted text and icon, in preferences, and notes whether any title contains
 * "@[". With the service running, it clears shown notifications, updates the shared alert flag and
 * refreshes the complication card through PhoneNotificationTextReceiver. It then schedules tile
 * updates based on the stored list size.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.content.Intent;

import dyna.logix.bookmarkbubbles.shared.MessageListenerService;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;

public class PhoneNotificationReceiver extends PhoneNotificationTextReceiver {

    public PhoneNotificationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null) return;

        SafePrefs prefs = SafePrefs.ofDefault(context);
        SafeEditor editor = prefs.edit();
        // The previous count decides below whether the service may keep its existing items.
        int oldCount = prefs.getInt("notification_count",0);
        int newCount = intent.getIntExtra("count", 0);
        editor.putInt("notification_count", newCount);
        boolean hadAlert = false;

        int icon;
        String text;
        if(newCount == 0){
            // An empty list resets slot 0 to icon -1 and count 0 so an old first entry is not
            // shown.
            editor.putInt("noification_icon0", -1).putInt("notification_count0", 0);
        }else {
            for (int i = 0; i < newCount; i++) {
                // Each entry's own count defaults to 1 when the extra is missing.
                editor.putInt("notification_count" + i, intent.getIntExtra("count" + i, 1));

                text = intent.getStringExtra("title"+i);
                text = formatTimestamps(text);
                editor.putString("noti_text" + i, text);
                icon = intent.getIntExtra("icon" + i, -1);
                editor.putInt("noification_icon" + i, icon);
                if(!hadAlert && text != null && text.contains("@["))
                    hadAlert = true;
            }
        }
        // The single-icon key gets a real icon only when exactly one notification is present;
        // otherwise it is -1.
        if(newCount == 1)
            editor.putInt("noification_icon", intent.getIntExtra("icon",-1));
        else
            editor.putInt("noification_icon", -1);
        editor.apply();

        DraWearService service = DraWearService.instance2;
        if(service != null){
        try {
            // newCount is passed only when the count is unchanged and neither this batch nor the
            // previous one had an alert; otherwise -1 is passed. For example, 3→3 with no alerts
            // passes 3, and 3→4 passes -1.
            service.clearNotificationsUpTo(oldCount == newCount && !hadAlert && !PhoneNotificationTextReceiver.hadAlert ? newCount : -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The shared alert flag is updated only while the service is running.
        PhoneNotificationTextReceiver.hadAlert = hadAlert;
        PhoneNotificationTextReceiver.updateComplication(context, newCount, prefs, true);
        }
        if(prefs.getBoolean("wear4tiles", AppSettings.defaultWear4Tiles) || !DraWearService.ambientMode3) {
            // The stored float is truncated: above 0 selects mode 0, below -19 mode 2, and -19 to
            // 0 schedules nothing. The default 1 selects mode 0.
            int sizeType = (int) prefs.getFloat("size.dynalogix.bubblecloud.themepack1.NotificationList", 1);
            if (sizeType > 0) {
                MessageListenerService.updateNextUpdateTimes(context, prefs, 0);
            } else if (sizeType < -19) {
                MessageListenerService.updateNextUpdateTimes(context, prefs, 2);
            }
        }
    }

}
