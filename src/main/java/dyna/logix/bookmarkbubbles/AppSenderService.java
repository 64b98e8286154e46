/*
 * Reads the default preferences, queues key/value items on a WearSync messenger, and syncs them on
 * one path once the connection reports ready. onStartCommand opens a new connection for each
 * start, and its callback runs sendSettings when the start carries the fetch flag, otherwise
 * sendAppData. sendAppData gathers launcher apps, built-in shortcuts, custom, complication,
 * phone-app, folder and theme bubbles, then turns leftover color or size keys into removal items.
 * The fields messenger, fetchSettings, currentKey, prefs and packageManager are shared by all
 * starts, and onCreate must fill prefs and packageManager before any send runs. currentKey records
 * progress so a failure in sendSettings can name the step.
 */
package dyna.logix.bookmarkbubbles;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.wearable.complications.ComplicationData;
import android.view.Display;
import android.widget.Toast;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.KeyValue;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.ToastCompat;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.shared.DebugLog;
import dyna.logix.bookmarkbubbles.wear.SettingsActivity;

/**
 * Service that answers a start intent by sending preference-backed data over WearSync: app
 * and bubble data on "/app_data#", or settings on "/wear_status" when the intent carries
 * "/fetch_settings". Each send stops only its own startId when it completes.
 */
public class AppSenderService extends Service {
    /**
     * String-valued setting keys that sendSettings forwards with getString, each one only when it
     * is already stored.
     */
    static final String[] settingKeys = new String[]{
        "charger_rotation", "stored_steps2",
        "info_history",
            "info_cont1", "info_cont2"
    };
    /**
     * Base keys that sendSettings combines with AppSettings.indexSuffix(i) for every shortcut
     * index, starting at -2.
     */
    static final String[] longNameKeys = new String[]{
            "long_app_name", "long_link0", "long_link1",
    };

    /**
     * Set in onCreate and reassigned in sendSettings. sendAppData uses it to list launcher
     * activities and load their labels.
     */
    PackageManager packageManager;
    /**
     * Tag passed to DebugLog when a settings sync fails.
     */
    private String tag = getClass().getSimpleName();
    private SafePrefs prefs;
    /**
     * Holds this instance from onCreate on, so the anonymous sync callbacks can call stopSelf on
     * it.
     */
    Service service;
    /**
     * Replaced on every start and again when that start's connection callback fires. The send
     * methods queue items on whatever instance the field holds at that moment.
     */
    WearSync messenger = null;
    boolean fetchSettings = false;
    /**
     * Result of the last ForegroundHelper call. It is fed back to ForegroundHelper and overwritten
     * by it in onStartCommand and onDestroy.
     */
    boolean foregroundState = false;

/**
 * Last key or step touched by sendSettings or sendPiece. The error toast reads it to say where the
 * sync failed.
 */
String currentKey = "none";
    /**
     * Builds the app data map. Launcher activities are listed with flags 0, so every launcher
     * match is returned, unlike buildPackageList, which asks for default-category matches only.
     */
    private void sendAppData(final int startId) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> ril = packageManager.queryIntentActivities(intent, 0);

        final SafeEditor e = prefs.edit();
        // A reset_data_map item with a null value is queued before every other item of this send.
        messenger.setItem(new KeyValue("reset_data_map", null));

        File fp = getFilesDir();

        // Pending theme data is queued into the same map, with files read from the app's files
        // directory.
        MyThemes.syncPendingThemes(prefs, messenger, getResources(), fp);

        // The screen counts as on if any display reports a state other than STATE_OFF. If the
        // display query throws, the flag stays false.
        boolean screenOn = false;
        try {
            DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        if (screenOn) {
            // cloud_edit is set to 1 through the shared editor e and applied at once.
            e.putInt("cloud_edit", 1);
            e.apply();

        // Tests the top bit of bg_favorites as a long. The default 0xff000000 is sign-extended, so
        // the bit is set and the test fails. A stored 0x00ff0000 gives 0 and passes. When it
        // passes outside ambientMode3, DraWearService is started with cloud_edit and show;
        // otherwise KeepScreenActivity is launched.
        if ((0 == (prefs.getInt("bg_favorites", 0xff000000) & 0x80000000L)) && !DraWearService.ambientMode3) try {


            // A failure to start the service is caught and printed, and the KeepScreenActivity
            // branch is not taken in its place.
            startService(new Intent(this, DraWearService.class).putExtra("cloud_edit", true)
                    .putExtra("show", true));

        } catch (Exception e1) {
            e1.printStackTrace();
        } else {
            // The resumed flag is cleared before KeepScreenActivity is launched in a fresh task,
            // without animation and hidden from recents.
            GestureDetectActivity.setResumed(false);
            BubbleManager.launchActivity(this, new Intent(getApplicationContext(),
                    KeepScreenActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
        }
    }
        // The bubble data, removals, activity keys and layout keys below are queued only when
        // got_apps_from_phone is true. The flag itself is sent either way.
        if (prefs.getBoolean("got_apps_from_phone", false)) {


        // check starts as every stored key. Each bubble source below removes the keys it accounts
        // for, and the keys left over feed the removal loop.
        Set<String> check = new HashSet<>(prefs.getAll().keySet());
        Set<String> allApps = new HashSet<>();

        for (ResolveInfo ri : ril) {
            // Sizes are rounded from float to int. A missing size sends 0 and a missing color
            // sends white.
            messenger.setItem(new KeyValue("size." + ri.activityInfo.name, Math.round(prefs.getFloat("size." + ri.activityInfo.name, 0))));
            messenger.setItem(new KeyValue("color." + ri.activityInfo.name, prefs.getInt("color." + ri.activityInfo.name, Color.WHITE)));
            // Launcher app titles get a leading space, built-in shortcut titles a leading '@'.
            messenger.setItem(new KeyValue("title" + ri.activityInfo.name, " " + ri.activityInfo.loadLabel(packageManager)));
            messenger.setItem(new KeyValue("wear_" + ri.activityInfo.name, ri.activityInfo.packageName));
            // noicon is true when no cached wear_<activity>.png exists in the files directory.
            File test = new File(fp, "wear_" + ri.activityInfo.name + ".png");
            messenger.setItem(new KeyValue("noicon" + ri.activityInfo.name, !test.exists()));
            // Only the color key is taken out of check here. The size key stays, but the removal
            // loop ignores size keys unless their sixth character is one of !)]=}.
            check.remove("color." + ri.activityInfo.name);
            allApps.add(ri.activityInfo.packageName);

        }
        // Sent as a set, so a package with several launcher activities appears once.
        messenger.putValue("all_packages", allApps);
            // Built-in bubbles take their default color from colorDefaults at the same index, so
            // that array must be at least as long as SharedUtils.shortcutActions.
            for (int i = 0; i < SharedUtils.shortcutActions.length; i++) {
                String key = SharedUtils.shortcutActions[i];
                // in simple mode the first three bubbles are not sent
                if (!BubbleManager.simpleMode || i > 2) {
                    messenger.setItem(new KeyValue("size." + key, Math.round(prefs.getFloat("size." + key, 0))));
                    messenger.setItem(new KeyValue("color." + key, prefs.getInt("color." + key, getColor(colorDefaults[i]))));
                    messenger.setItem(new KeyValue("title" + key, "@" + getResources().getString(SharedUtils.titleResIds[i])));
                }
                // This removal runs even for the bubbles skipped in simple mode, so their stored
                // colors are not treated as leftovers.
                check.remove("color." + key);
            }

        // steps_activity defaults to the stand-up tracker settings class. When it names that
        // tracker and the tracker package has no launch intent, a bubble with the localized
        // stand-up title is sent for that key.
        String key = prefs.getString("steps_activity", "dyna.logix.wear.inactivity.tracker.stand.up.alert.StandUpSettings");
        if (key.startsWith("dyna.logix.wear.inactivity.tracker.stand.up.alert") && packageManager.getLaunchIntentForPackage("dyna.logix.wear.inactivity.tracker.stand.up.alert") == null) {
            messenger.setItem(new KeyValue("size." + key, Math.round(prefs.getFloat("size." + key, 0))));
            messenger.setItem(new KeyValue("color." + key, prefs.getInt("color." + key, Color.WHITE)));
            messenger.setItem(new KeyValue("title" + key, " " + getString(R.string.stand_up_reminders)));
            check.remove("color." + key);
        }

        // Custom bubbles use indices -1, -2 and so on. The loop ends at the first index whose size
        // is missing (read as 100) or stored as exactly 100. Example: sizes stored for -1 and -2
        // but not -3 send two bubbles.
        for (int i = -1; prefs.getFloat("size." + i, 100) != 100f; i--) {
            messenger.setItem(new KeyValue("size." + i, Math.round(prefs.getFloat("size." + i, 0))));
            messenger.setItem(new KeyValue("color." + i, prefs.getInt("color." + i, 0)));
            messenger.setItem(new KeyValue("tasker_close" + i, prefs.getBoolean("tasker_close" + i, false)));
            // Custom bubble icons are cached as raw_<index>.png rather than wear_ files.
            File test = new File(fp, "raw_" + i + ".png");
            messenger.setItem(new KeyValue("noicon" + i, !test.exists()));
            check.remove("color." + i);

        }

        // Complication types and layouts are sent only in ambientMode3 while the watch face state
        // holds complication data.
        boolean ambient3complications = DraWearService.ambientMode3 && DraWearService.watchFaceState != null &&
                DraWearService.watchFaceState.complicationData != null;

        for (String i : prefs.getStringSet("complications", new HashSet<String>())) {
            // Every complication key gets an '@' prefix. The numeric id for the data lookup and
            // for the stored wfc_layout key is recovered by stripping it.
            i = "@" + i;
            check.remove("color." + i);
            messenger.setItem(new KeyValue("size." + i, Math.round(prefs.getFloat("size." + i, 0))));
            messenger.setItem(new KeyValue("color." + i, prefs.getInt("color." + i, Color.WHITE)));
            messenger.setItem(new KeyValue("title" + i, " " + prefs.getString("title" + i, "Complication " + i)));
            if (ambient3complications) {
                try {
                    // parseInt throws for a non-numeric id. The catch covers one complication, so
                    // the loop goes on with the next.
                    ComplicationData c = DraWearService.watchFaceState.complicationData.get(Integer.parseInt(i.replace("@", "")));
                    if (c != null) {
                        messenger.putValue("comp_type" + i, c.getType());
                    }
                    messenger.putValue("wfc_layout" + i, prefs.getInt("wfc_layout" + i.replace("@", ""), 0));
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }

        for (String i: prefs.getStringSet("phone_apps", new HashSet<String>()))
        {
            // Empty names are skipped before charAt(0), which would throw on them.
            if (i.isEmpty()) continue;
            messenger.setItem(new KeyValue("size." + i, Math.round(prefs.getFloat("size." + i, 0))));
            messenger.setItem(new KeyValue("color." + i, prefs.getInt("color." + i, 0)));
            messenger.setItem(new KeyValue("tasker_close" + i, prefs.getBoolean("tasker_close" + i, false)));
            // Names starting with ')' also carry their stored pn_ string, or an empty string.
            if ((')' == i.charAt(0))) {
                messenger.putValue("pn_" + i, prefs.getString("pn_" + i, ""));
            }
            File test = new File(fp, "wear_" + i + ".png");
            messenger.setItem(new KeyValue("noicon" + i, !test.exists()));
            check.remove("color." + i);
            // Both color and size keys leave check here, so phone app entries are never queued for
            // removal.
            check.remove("size." + i);
        }
            // The folder set is sent whole. For each folder only the size, color and title that
            // are stored are sent, while its noicon flag is always sent.
            Set<String> folders = prefs.getStringSet("folders", new HashSet<String>());
            messenger.putValue("folders", folders);
            for (String key1 : folders) {
                if (prefs.contains("size." + key1))
                    messenger.setItem(new KeyValue("size." + key1, Math.round(prefs.getFloat("size." + key1, -9))));
                if (prefs.contains("color." + key1))
                    messenger.setItem(new KeyValue("color." + key1, prefs.getInt("color." + key1, 0xffff00)));
                if (prefs.contains("title" + key1))
                    messenger.setItem(new KeyValue("title" + key1, prefs.getString("title" + key1, "")));
                File test = new File(fp, "wear_" + key1 + ".png");
                messenger.setItem(new KeyValue("noicon" + key1, !test.exists()));
                check.remove("color." + key1);
                check.remove("size." + key1);
            }
            // Theme bubbles follow the folder pattern but send no noicon flag.
            Set<String> folders2 = prefs.getStringSet("setThemeBubbles", new HashSet<String>());
            messenger.putValue("setThemeBubbles", folders2);
            for (String key1 : folders2) {
                if (prefs.contains("size." + key1))
                    messenger.setItem(new KeyValue("size." + key1, Math.round(prefs.getFloat("size." + key1, -9))));
                if (prefs.contains("color." + key1))
                    messenger.setItem(new KeyValue("color." + key1, prefs.getInt("color." + key1, 0xffff00)));
                if (prefs.contains("title" + key1))
                    messenger.setItem(new KeyValue("title" + key1, prefs.getString("title" + key1, "")));
                check.remove("color." + key1);
                check.remove("size." + key1);
            }
            // Both delete sets are forwarded unchanged, as empty sets when absent.
            messenger.putValue("delThemeBubblesfalse", prefs.getStringSet("delThemeBubblesfalse", new HashSet<String>()));
            messenger.putValue("delThemeBubblestrue", prefs.getStringSet("delThemeBubblestrue", new HashSet<String>()));

        // Leftover keys become removals: any color.X, or size.X whose character after "size." is
        // one of !)]=}. Null items are queued for every related key of X, and the matching prefs
        // are removed.
        for (String i : check) {
            boolean isColor = i.startsWith("color.");

            if (isColor || (i.startsWith("size.") && "!)]=}".contains("" + i.charAt(5)))) {
                // Example: leftover color.-3 gives "-3", so fcolor-3 and raw_-3.png are also
                // deleted. Leftover size.)ab gives ")ab", so wear_)ab.png is deleted.
                String i2 = i.substring(isColor ? 6 : 5);
                // The "@-1" entry is never removed.
                if ("@-1".equals(i2)) continue;
                messenger.setItem(new KeyValue("size." + i2, null));
                messenger.setItem(new KeyValue("color." + i2, null));
                messenger.setItem(new KeyValue("title" + i2, null));
                messenger.setItem(new KeyValue("noicon" + i2, null));
                messenger.setItem(new KeyValue("wear_" + i2, null));
                messenger.setItem(new KeyValue("tasker_name" + i2, null));
                messenger.setItem(new KeyValue("comp_type" + i2, null));
                e.remove(i).remove("title" + i2).remove("tasker_name" + i2).remove("size." + i2);
                if (i2.startsWith("-")) {
                    e.remove("fcolor" + i2);
                    File del = new File(fp, "raw_" + i2 + ".png");
                    if (del.exists())
                        del.delete();
                } else if ("!)]=}".contains(i2.substring(0, 1))) {
                    File del = new File(fp, "wear_" + i2 + ".png");
                    if (del.exists())
                        del.delete();
                }
            }
        }

        // These keys are always sent, with built-in defaults when absent. The optional ones below
        // are sent only when stored.
        messenger.setItem(new KeyValue("clock", prefs.getInt("clock", 1)));
        messenger.setItem(new KeyValue("battery_activity", prefs.getString("battery_activity", "android.intent.action.SET_TIMER")));
        messenger.setItem(new KeyValue("calendar_activity", prefs.getString("calendar_activity", "android.intent.action.SET_ALARM")));
        if (prefs.contains("sun_activity")) {
            messenger.setItem(new KeyValue("sun_activity", prefs.getString("sun_activity", "x")));
        }
        if (prefs.contains("read_activity")) {
            messenger.setItem(new KeyValue("read_activity", prefs.getString("read_activity", "x")));
        }
        if (prefs.contains("unread_activity")) {
            messenger.setItem(new KeyValue("unread_activity", prefs.getString("unread_activity", "x")));
        }
        if (prefs.contains("dual_activity")) {
            messenger.setItem(new KeyValue("dual_activity", prefs.getString("dual_activity", "com.google.android.apps.gsa.wearable.now.views.StreamActivity")));
        }
        messenger.setItem(new KeyValue("today_activity", prefs.getString("today_activity", "x")));
        messenger.setItem(new KeyValue("tomorrow_activity", prefs.getString("tomorrow_activity", "x")));
        messenger.setItem(new KeyValue("steps_activity", prefs.getString("steps_activity", "dyna.logix.wear.inactivity.tracker.stand.up.alert.StandUpSettings")));
        if (prefs.contains("ambient_apps")) {
            messenger.setItem(new KeyValue("ambient_apps", prefs.getStringSet("ambient_apps", new HashSet<String>())));
        }
        if (prefs.contains("auto_sticky")) {
            messenger.setItem(new KeyValue("auto_sticky", prefs.getStringSet("auto_sticky", new HashSet<String>())));
        }
        if (prefs.contains("auto_exit")) {
            messenger.setItem(new KeyValue("auto_exit", prefs.getStringSet("auto_exit", new HashSet<String>())));
        }

        // The sync key circles takes its value from the stored circles0.
        messenger.setItem(new KeyValue("circles", prefs.getString("circles0", "")));
        messenger.setItem(new KeyValue("favorites", prefs.getString("favorites", "")));
        messenger.setItem(new KeyValue("custom_layout", prefs.getString("custom_layout", "")));
        // auto_exit and auto_sticky are queued again unconditionally, as empty sets when absent.
        messenger.setItem(new KeyValue("auto_exit", prefs.getStringSet("auto_exit", new HashSet<String>())));
        messenger.setItem(new KeyValue("auto_sticky", prefs.getStringSet("auto_sticky", new HashSet<String>())));

            // Only the layout keys that are stored are sent, as ints.
            for (String key1 : SharedUtils.layoutKeys) {
            if (prefs.contains(key1)) {
                messenger.putValue(key1, prefs.getInt(key1, 0));
            }
        }
        }

        messenger.setItem(new KeyValue("got_apps_from_phone", prefs.getBoolean("got_apps_from_phone", false)));
        // The completion callback stops this start through the service field.
        messenger.syncPath("/app_data#", new Runnable() {
            @Override
            public void run() {
                service.stopSelf(startId);
            }
        });

            // With the screen on, pending edits are applied and the method returns. Otherwise
            // cloud_edit is set to 1 before applying.
            if (screenOn) {
                e.apply();
                return;
            }
            e.putInt("cloud_edit", 1);
            e.apply();

        // Same top-bit test on bg_favorites as above, with the default cast to int explicitly.
        if ((0 == (prefs.getInt("bg_favorites", (int) 0xff000000) & 0x80000000L)) && !DraWearService.ambientMode3) try {

            startService(new Intent(this, DraWearService.class).putExtra("cloud_edit", true)
                    .putExtra("show", true));

        } catch (Exception e2) {
            e2.printStackTrace();
        }

            else {
                // Same launch of KeepScreenActivity as in the screen-on branch above.
                GestureDetectActivity.setResumed(false);
                BubbleManager.launchActivity(this, new Intent(getApplicationContext(),
                KeepScreenActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
            }
    }

    /**
     * Queues settings for the "/wear_status" send. Only keys already present in prefs are
     * forwarded, so the receiving side keeps its own defaults for the rest. On any exception, the
     * message is never sent, startId is stopped, and the user sees a toast naming currentKey.
     */
    private void sendSettings(final int startId) {

        try {
            // Each settings fetch resets cloud_edit to 0 and zeroes the idle timer before anything
            // is queued.
            prefs.edit().putInt("cloud_edit", 0).apply();
            DraWearService.idleSince = 0;
            messenger.setItem(new KeyValue("reset_data_map", null));
            // Settings, shortcut data, cf_ keys, pieces and themes are sent only when
            // got_from_phone is true. The package list, device facts and screen facts below are
            // sent either way.
            if (prefs.getBoolean("got_from_phone", false)) {
                messenger.putValue("setThemeBubbles", prefs.getStringSet("setThemeBubbles", new HashSet<String>()));
                MyThemes.syncPendingThemes(prefs, messenger, getResources(), getFilesDir());

                for (int i = 0; i < AppSettings.prefKeys.length; i++) {
                    currentKey = AppSettings.prefKeys[i];
                    if (prefs.contains(currentKey)) {
                        // Boolean defaults come from prefDefaults at the same index, so the two
                        // arrays must match in order and length.
                        messenger.setItem(new KeyValue(currentKey = AppSettings.prefKeys[i], prefs.getBoolean(currentKey, AppSettings.prefDefaults[i])));
                    }
                }

                for (String key : settingKeys) {
                    currentKey = key;
                    if (prefs.contains(currentKey))
                        messenger.setItem(new KeyValue(key, prefs.getString(currentKey, " ")));
                }

                // Indices run from -2 to shortCount-1. custom_function is sent only above index 3,
                // while the long-name keys are checked at every index. Example: shortCount 6
                // visits -2 to 5 and may send custom_function4 and custom_function5.
                int shortCount = ShortcutSettings.getShortcutCount(this, prefs);
                messenger.putValue("shortcutCountv1023", shortCount);
                for (int i = -2; i < shortCount; i++) {
                    currentKey = "custom_function" + i;
                    if (i > 3) {
                        if (prefs.contains(currentKey)) {
                            messenger.putValue(currentKey, prefs.getInt(currentKey, 0));
                        }
                    }

                    for (String key : longNameKeys) {
                        currentKey = key + AppSettings.indexSuffix(i);
                        if (prefs.contains(currentKey))
                            messenger.setItem(new KeyValue(currentKey, prefs.getString(currentKey, " ")));
                    }
                }

                currentKey = "chargeend2";
                if (prefs.contains(currentKey))
                    messenger.setItem(new KeyValue(currentKey, prefs.getLong(currentKey, 0)));

                currentKey = "inactive_since";
                if (prefs.contains(currentKey))
                    messenger.setItem(new KeyValue(currentKey, prefs.getLong(currentKey, 0)));

                for (int i = 0; i < SharedUtils.reuseKeys.length; i++) {
                    currentKey = SharedUtils.reuseKeys[i];
                    if (prefs.contains(currentKey))
                        messenger.putValue(SharedUtils.reuseKeys[i], prefs.getInt(SharedUtils.reuseKeys[i], 0));
                }

                // cf_wc1224 is removed before the scan below, which sends every stored key
                // starting with cf_ as an int.
                prefs.edit().remove("cf_wc1224").apply();

                    for (String k: prefs.getAll().keySet()) {
                        if (k.startsWith("cf_")) {
                            currentKey = k;
                            messenger.putValue(currentKey, prefs.getInt(currentKey, 0));
                        }
                    }


                // Each sendPiece call sends a stored piece_ timestamp and leaves currentKey naming
                // it.
                for (String key : SharedUtils.iconFileNames) {
                    sendPiece(key);
                }
                sendPiece("wear_theme_bubble.png");
                sendPiece("bg_fav.png");
                sendPiece("bg_arc.png");
            }

            // "PM" labels the package-manager step for the error toast until the list is built.
            currentKey = "PM";
            {

                // Refreshes the field as well as the local copy before building the theme pack
                // list.
                PackageManager pm = packageManager = getPackageManager();
                final String pack = buildPackageList(pm);
                currentKey = "packs_on_wear";
                messenger.putValue(currentKey, pack);
            }
            messenger.putValue("sdk_wear", Build.VERSION.SDK_INT);
            messenger.putValue("wcoffee", prefs.getString("wcoffee", ""));
            currentKey = "edge";
            messenger.setItem(new KeyValue("edge", prefs.getInt("edge", 1)));
            if (prefs.contains("other_side"))
                messenger.setItem(new KeyValue("other_side", prefs.getInt("other_side", 0)));
            messenger.setItem(new KeyValue("watch_face_active", DraWearService.ambientMode3));
            messenger.setItem(new KeyValue("real_clock", prefs.getBoolean("real_clock", true)));
            currentKey = "h";
            // The screen size must be cached before screenSize is read for h and w.
            DraWearService.cacheScreenSize(this);
            messenger.setItem(new KeyValue("h", DraWearService.screenSize.y));
            messenger.setItem(new KeyValue("w", DraWearService.screenSize.x));
            messenger.setItem(new KeyValue("round_screen", prefs.getBoolean("round_screen", true)));

            currentKey = "watch_overlay";
            messenger.putValue("watch_overlay", Settings.canDrawOverlays(this));
            currentKey = "count";
            // count0 takes nonzero when stored, then count0, then 10.
            messenger.putValue("count0", prefs.getInt("nonzero", prefs.getInt("count0", 10)));

            currentKey = "light_sensor";
            SensorManager sensorService = (SensorManager) getSystemService(SENSOR_SERVICE);
            // true when the device has a default light sensor.
            messenger.putValue("light_sensor", sensorService.getDefaultSensor(Sensor.TYPE_LIGHT) != null);
            currentKey = "wearmodel";
            messenger.putValue("wearmodel", Build.MODEL + "/API" + Build.VERSION.SDK_INT);
            messenger.putValue("wearVersion", 110275);

            currentKey = "folders";
            // For each folder and each arc key not starting with cf_, a stored bg_ key is sent as
            // an int and any other stored key as a boolean.
            for (String key : prefs.getStringSet("folders", new HashSet<String>()))
                for (String k : SharedUtils.arcPrefKeys) {
                    if (!k.startsWith("cf_") && prefs.contains(k + key))
                        if (k.startsWith("bg_")) {
                            messenger.setItem(new KeyValue(k + key, prefs.getInt(k + key, 0)));
                        } else {
                            messenger.setItem(new KeyValue(k + key, prefs.getBoolean(k + key, false)));
                        }
                }
        // mythdel_list is sent only when non-empty, mythorder whenever it is stored.
        if (!prefs.getString("mythdel_list", "").isEmpty()) {
            messenger.putValue("mythdel_list",prefs.getString("mythdel_list", ""));
        }
        if (prefs.contains("mythorder")) {
            messenger.putValue("mythorder", prefs.getString("mythorder", ""));
        }

            currentKey = "commit";

            // The completion callback stops only this start's id.
            messenger.syncPath("/wear_status", new Runnable() {
                @Override
                public void run() {
                    service.stopSelf(startId);
                }
            });

        } catch (Exception e) {
            // On failure nothing is synced. The start is stopped at once, and the toast is posted
            // to the main looper so it can show whatever thread ran the send.
            DebugLog.log(tag, "sync error:" + currentKey);
            stopSelf(startId);
            try {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        ToastCompat.makeText(AppSenderService.this, "Error: " + currentKey + "\n" +
                                "please send to support@mail.example",
                                Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    /**
     * Default color resource for each built-in shortcut, in the same order as
     * SharedUtils.shortcutActions. sendAppData resolves each one with getColor.
     */
    public static final int[] colorDefaults = new int[]{
            R.color.dyna,
            R.color.dyna,
            R.color.dyna,
            R.color.ok_google,
            R.color.clock,
            R.color.clock,
            R.color.ring,
            R.color.dyna,
            R.color.wifi,
            R.color.hotspot,
            R.color.lock_red,
            R.color.wifi,
            R.color.bt,
            R.color.ring,
            R.color.bt,
            R.color.dyna,
            R.color.light,
            R.color.sun,
            R.color.theater,
            R.color.switchClock,
            R.color.lock_red_ambient,
    };

    /**
     * Joins the suffixes of launcher packages that start with the themepack prefix, each followed
     * by a comma, with one entry per matching activity. Example: packs ending in 14 and 3 give
     * "14,3," in query order. Null entries are skipped, and hasThemePack14 is set when "14,"
     * occurs.
     */
    public static String buildPackageList(PackageManager pm) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> ril = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String pack = "";
        for (ResolveInfo ri : ril) {
            if (ri == null) continue;
            if (ri.activityInfo == null || ri.activityInfo.packageName == null) continue;
            String p = ri.activityInfo.packageName;
            if (p.startsWith("dynalogix.bubblecloud.themepack")) {
                pack += ri.activityInfo.packageName.substring("dynalogix.bubblecloud.themepack".length()) + ",";
            }
        }
        SettingsActivity.hasThemePack14 = pack.contains("14,");
        return pack;
    }

    /**
     * Sends piece_<key> as a long only when it is stored. currentKey is set even when nothing is
     * sent.
     */
    private void sendPiece(String key) {
        currentKey = "piece_" + key;
        if (prefs.contains(currentKey)) {
            messenger.putValue(currentKey, prefs.getLong(currentKey, 0));
        }
    }

    @Override

    public void onCreate() {
        // prefs and packageManager must be ready before onStartCommand runs a send, and service
        // gives the callbacks a handle to stop starts.
        service = this;
        prefs = SafePrefs.ofDefault(this);
        packageManager = getPackageManager();
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start intents.
        return null;
    }
    @Override
    public void onDestroy() {
        // Leaves foreground mode if a start had entered it, storing the helper's result.
        foregroundState = ForegroundHelper.stop(foregroundState, this);
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent, as on a sticky restart with no pending start, stops that start without
        // syncing anything.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Any start carrying the foreground extra enters foreground mode through the helper.
        if (intent.hasExtra("foreground")) {
            foregroundState = ForegroundHelper.start(foregroundState, this);
        }
        // The flag is copied into a final local so the callback uses this start's value even if a
        // later start overwrites the field.
        fetchSettings = intent.hasExtra("/fetch_settings");
        final boolean fetch = fetchSettings;
        // A new messenger is created on every start. The work runs in its connect callback, which
        // first points the field back at this start's messenger and uses this start's flag.
        messenger = WearSync.connect(this, new WearSync.ClientCallback() {
            @Override
            public void onConnected(WearSync sync) {
                // Locking on the service keeps two connection callbacks from interleaving their
                // use of the shared fields.
                synchronized (AppSenderService.this) {
                    messenger = sync;
                    fetchSettings = fetch;
                    if (fetch)
                        sendSettings(startId);
                    else
                        sendAppData(startId);
                }
            }
        });

        // START_STICKY lets the system restart the service, which then arrives with a null intent
        // and is handled above.
        return START_STICKY;
    }
}
