/*
 * Turns notification titles sent from the phone into stored text and a long-text complication
 * built from the first entry. Static fields shared with PhoneNotificationReceiver hold the current
 * complication, whether it is shown, the last text that woke the face, and whether the previous
 * batch had an alert. onReceive stores the formatted titles and clears service notifications on
 * alerts. It then calls updateComplication, which either launches the notification list with a
 * timed auto exit or builds the complication.
 */
package dyna.logix.bookmarkbubbles;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationText;

import dyna.logix.bookmarkbubbles.shared.MessageListenerService;

import java.text.DateFormat;
import java.util.Date;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;

public class PhoneNotificationTextReceiver extends BroadcastReceiver {
    /**
     * Set false when a complication is built and true when there is none.
     */
    public static boolean showComplication = true;
    public static boolean alwaysShow = false;
    /**
     * Rebuilt by updateComplication from entry 0; null when there is no text.
     */
    public static ComplicationData complication;
    /**
     * Text that last woke the watch face; the same text arriving again does not wake it a second
     * time.
     */
    static String lastText = "";
    /**
     * Whether the previous batch contained "@["; written at the end of each onReceive and by
     * PhoneNotificationReceiver.
     */
    protected static boolean hadAlert = false;

    /**
     * Replaces the timestamp after the "▒↑" marker with a formatted time (today) or date.*/
    public static String formatTimestamps(String text){
        try{
            if(text == null || text.length() < 2 || !text.contains("▒↑")) return text;

            StringBuilder newtext = new StringBuilder(text.length());
            // Limit -1 keeps empty trailing fields; "Title▒↑123\nbody" splits into "Title" and
            // "↑123\nbody".
            String[] flds = text.split("▒",-1);
            newtext.append(flds[0]).append("▒");
            try {
                newtext.append("🕒 ");
                // The first line of the second field, minus its leading marker character, is
                // parsed as epoch milliseconds; if parsing fails, the clock symbol stays with no
                // time after it.
                long time = Long.parseLong(flds[1].split("\n")[0].substring(1));
                Date date = new Date();
                // Today's day of month is taken before setTime overwrites the date; a matching day
                // shows only the time, and any other day shows only the date.
                int eventDay = date.getDate();
                date.setTime(time);
                newtext.append((date.getDate() == eventDay ? DateFormat.getTimeInstance() : DateFormat.getDateInstance()).format(date));
            }catch(NumberFormatException e){
                e.printStackTrace();
            }
            // Everything from the first newline on is copied back unchanged, giving "Title▒🕒 <time
            // or date>\nbody".
            if(flds[1].contains("\n")){
                newtext.append(flds[1].substring(flds[1].indexOf("\n")));
            }
            return newtext.toString();
        }catch(Exception e){
            e.printStackTrace();
            return text;
        }
    }

    /**
     * @return Whether the complication should be shown now*/
    public static boolean updateComplication(Context context, int count, SafePrefs prefs, boolean autorun){
        // Bits 7–9 of cf_card_options, (x & 0x380) / 128, pick timeoutTable entry 0–7; 0x180 gives
        // index 3, and the default 10 gives index 0. When autorun is false the timeout is 0.
        short timeOut = !autorun? 0: SharedUtils.timeoutTable[(prefs.getInt("cf_card_options", 10) & 0x380) / 128];
        // Returns without a complication when there is no service, or when the timeout is 0 unless
        // both ambientMode3 and alwaysShow hold.
        if(DraWearService.instance2 == null || (!DraWearService.ambientMode3 || !alwaysShow) && timeOut == 0){
            showComplication = true;
            return false;
        }
        try {
            String text = prefs.getString("noti_text0", "");
            // Only entry 0 is used; a zero count or empty text clears the complication instead.
            if (count > 0 && text != null && !text.isEmpty()) {
                String[] flds = text.split("▒", -1);
                int icon = prefs.getInt("noification_icon0", -1);
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Explicit launcher intent for the list activity of another package, carrying
                // entry 0's icon.
                intent.setClassName("dynalogix.bubblecloud.themepack11", "dynalogix.bubblecloud.themepack1.NotificationList");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("icon", icon);

                if(timeOut != 0) {
                    try {
                        // The lock is lifted so the launched list can be used; after timeOut − 1
                        // seconds (4000 ms for 5) locked goes back to true and autoLock to its
                        // saved value.
                        if (DraWearService.locked || DraWearService.autoLock) {
                            final boolean autoLock2 = DraWearService.autoLock;
                            DraWearService.locked = false;
                            DraWearService.autoLock = false;
                            DraWearService.instance2.handler.postDelayed(new Runnable() {

                                public void run() {
                                    DraWearService.locked = true;//reset auto-lock when finished
                                    DraWearService.autoLock = autoLock2;
                                }
                            }, (timeOut - 1) * 1000);
                        }
                        // Tells the list to close itself after this many seconds.
                        intent.putExtra("auto_exit", (int)timeOut);
                        DraWearService.suppressBriefly();
                        context.startActivity(intent);
                        DraWearService.instance2.hideDock();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Unless both alwaysShow and ambientMode3 hold, launching the list is the
                    // whole result; otherwise auto_exit is dropped so a tap on the complication
                    // opens the list without a timeout.
                    if(!alwaysShow || !DraWearService.ambientMode3) {
                        showComplication = true;
                        return false;
                    }
                    else
                        intent.removeExtra("auto_exit");
                }

                // A second field starting with "⋯" has its lines reversed and joined with "⋯";
                // "⋯a\nb\nc" becomes "c⋯b⋯a".
                if(flds[1].startsWith("⋯")){
                    String[] lines = flds[1].substring(1).split("\n");
                    StringBuilder newString = new StringBuilder(flds[1].length() + 16);
                    for(int i = lines.length -1; i > 0; i--){
                        newString.append(lines[i]).append("⋯");
                    }
                    newString.append(lines[0]);
                    flds[1] = newString.toString();
                }
                showComplication = false;
                // The first field becomes the title and the second the text. With icon -1, several
                // notifications get no icon and a single one gets active.png; otherwise
                // active<icon>.png is used. The burn-in variant uses safe in the same way.
                complication = new ComplicationData.Builder(ComplicationData.TYPE_LONG_TEXT)
                        .setLongText(ComplicationText.plainText(flds[1]))
                        .setLongTitle(ComplicationText.plainText(flds[0]))
                        .setIcon(icon == -1 ? (count > 1 ? null : Icon.createWithContentUri("content://dynalogix.bubblecloud.themepack11.provider/" + "active.png")) : Icon.createWithContentUri("content://dynalogix.bubblecloud.themepack11.provider/" + "active" + icon + ".png"))
                        .setBurnInProtectionIcon(icon == -1 ? (count > 1 ? null : Icon.createWithContentUri("content://dynalogix.bubblecloud.themepack11.provider/" + "safe.png")) : Icon.createWithContentUri("content://dynalogix.bubblecloud.themepack11.provider/" + "safe" + icon + ".png"))
                        .setTapAction(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE| PendingIntent.FLAG_UPDATE_CURRENT))
                        .build();
            } else {
                complication = null;
                showComplication = true;
            }
            // Wakes the face only when the card update reports true, a complication is shown, and
            // the text differs from lastText.
            if(DraWearService.instance2.updateComplicationCard(DraWearService.ambientMode4, DraWearService.activeBubbleId, null) && !showComplication){
                if(!PhoneNotificationTextReceiver.lastText.equals(text)){
                    BubbleWatchFaceService.wakeForNotification(context);
                    PhoneNotificationTextReceiver.lastText = text;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without alwaysShow, the result is false and showComplication is forced false even after
        // a build.
        if(!alwaysShow) {
            showComplication = false;
            return false;
        }
        else return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null) return;
        int newCount = intent.getIntExtra("count", 0);
        if(newCount == 0) return;

        SafePrefs prefs = SafePrefs.ofDefault(context);
        SafeEditor editor = prefs.edit();
        DraWearService service = DraWearService.instance2;
        // Taken from the running service's settings when they are loaded; otherwise a clear 0x40
        // bit in cf_card_options means the card is shown (the default 10 & 0x40 is 0, so shown).
        boolean watchFaceShowsComplicationCard = !(service == null || service.settings == null) ? service.settings.showText : ((prefs.getInt("cf_card_options", 10) & 0x40) == 0);
        String text;
        boolean hasAlert = false;
        for(int n=0; n < newCount; n++) {
            text = intent.getStringExtra("title" + n);
            // A missing title is skipped, so that slot keeps its earlier stored text.
            if(text == null) continue;
            editor.putString("noti_text" + n, formatTimestamps(text));
            if(watchFaceShowsComplicationCard)
                if(!hasAlert && text.contains("@[")) hasAlert = true;
        }
        editor.putInt("noification_icon", newCount == 1? intent.getIntExtra("icon",-1): -1);
        editor.apply();

        // An alert in this batch or the previous one clears every shown notification (-1).
        if(hasAlert || PhoneNotificationTextReceiver.hadAlert){
            DraWearService service1 = DraWearService.instance2;
            if(service1 != null) {
                try {
                    service1.clearNotificationsUpTo(-1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        updateComplication(context, newCount, prefs, true);

        if(prefs.getBoolean("wear4tiles", AppSettings.defaultWear4Tiles) || !DraWearService.ambientMode3){
            // Tile updates happen here only when there is an alert now or last time, using the
            // same size mapping as PhoneNotificationReceiver.
            if(hasAlert || PhoneNotificationTextReceiver.hadAlert) {
                int sizeType = (int) prefs.getFloat("size.dynalogix.bubblecloud.themepack1.NotificationList", 1);
                if (sizeType > 0) {
                    MessageListenerService.updateNextUpdateTimes(context, prefs, 0);
                }else if (sizeType < -19) {
                    MessageListenerService.updateNextUpdateTimes(context, prefs, 2);
                }
            }
        }
        // Saved so that the next broadcast can compare against this batch.
        PhoneNotificationTextReceiver.hadAlert = hasAlert;
    }

}
