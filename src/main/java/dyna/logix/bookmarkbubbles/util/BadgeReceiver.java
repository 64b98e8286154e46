/*
 * Receives lists of badge keys and values, finds which keys changed since the last saved set,
 * refreshes the widgets that show them, and saves the new set to a file. onReceive copies the
 * extras into fields and hands a goAsync result to SaveBadgesTask. That task reads those fields on
 * a background thread and finishes the result when done. readBadgeFile and loadBadges read the
 * same serialized map.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import dyna.logix.bookmarkbubbles.BubbleDb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import k3.Settings;

import m3.LayoutConfig;

public class BadgeReceiver extends BroadcastReceiver {
    Context context;
    private ArrayList<String> badges;
    private ArrayList<String> values;
    Boolean ongoingWidget = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.hasExtra("badges")) {
            this.context = context;
            this.badges = intent.getStringArrayListExtra("badges");

            // An empty badges list also serves as the values list, meaning all badges were
            // cleared.
            this.values = badges.isEmpty() ? badges : intent.getStringArrayListExtra("values");

            // ongoingWidget stays null unless the extra is present, so the stored setting is
            // written only when the sender supplied it.
            if (intent.hasExtra("ongoing_widget")) {
                ongoingWidget = intent.getBooleanExtra("ongoing_widget", true);
            }

            //do the actual work on a background thread
            new SaveBadgesTask().execute(goAsync());
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> readBadgeFile(File f) {
        // Returns null when the file is missing or unreadable; an unreadable file is deleted, so
        // the next save starts from scratch.
        Map<String, String> badges = null;
        if (f.exists()) {
            try (FileInputStream fis = new FileInputStream(f);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                badges = (Map<String, String>) ois.readObject();
            } catch (Exception e) {
                f.delete();
                e.printStackTrace();
            }
        }
        return badges;
    }

    public class SaveBadgesTask extends AsyncTask<BroadcastReceiver.PendingResult, Void, Void> {
        @Override
        protected Void doInBackground(BroadcastReceiver.PendingResult... pendingResult) {
            Settings prefs = Settings.get(context);
            if (ongoingWidget != null) {
                prefs.edit().putBoolean("ongoing_widget", ongoingWidget).apply();
            }

            BubbleDb db = new BubbleDb(context);
            try {
                Map<String, String> currentBadges = new HashMap<>();
                Set<String> changesSet = new HashSet<>();

                File f = new File(context.getFilesDir(), "badges");
                boolean fileExists = f.exists();
                for (int i = 0; i < badges.size(); i++) {
                    currentBadges.put(badges.get(i), values.get(i));
                    // Without a saved file, every current key counts as changed.
                    if (!fileExists) {
                        changesSet.add(badges.get(i));
                    }
                }
                if (fileExists) {
                    Map<String, String> prevBadges = readBadgeFile(f);
                    if (prevBadges == null) {
                        prevBadges = new HashMap<>();
                    }
                    // An empty list marks every previously saved key as changed. Otherwise added
                    // and removed keys always count, and changed values count only when the
                    // KEYS[1] setting equals 3. For example, previous {a:1,b:2} and current
                    // {a:3,c:1} give {b,c}, plus a in that case.
                    if (badges.isEmpty()) {
                        changesSet.addAll(prevBadges.keySet());
                    } else {
                        boolean rawValues = prefs.getInt(LayoutConfig.KEYS[1], 0) == 3;
                        for (String pkg : currentBadges.keySet()) {
                            if (!prevBadges.containsKey(pkg) || (rawValues && !prevBadges.get(pkg).equals(currentBadges.get(pkg)))) {
                                changesSet.add(pkg);
                            }
                        }
                        for (String pkg : prevBadges.keySet()) {
                            if (!currentBadges.containsKey(pkg) || (rawValues && !prevBadges.get(pkg).equals(currentBadges.get(pkg)))) {
                                changesSet.add(pkg);
                            }
                        }
                    }
                }

                Set<Integer> updateWidgets = db.findWidgetIds(changesSet);

                WidgetUtils.updateWidgets(context, updateWidgets, false, prefs);

                // The file is overwritten with the current map after the widgets are updated, and
                // it becomes the baseline for the next broadcast.
                try (FileOutputStream fos = new FileOutputStream(f);
                     ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                    oos.writeObject(currentBadges);
                    oos.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Also runs after any Exception above, so the database is closed and the broadcast
            // result finished in those cases too.
            db.close();
            pendingResult[0].finish();
            return null;
        }
    }

    /**
     * Returns null when there is no readable badge file.
     */
    public static Map<String, String> loadBadges(Context context) {
        return readBadgeFile(new File(context.getFilesDir(), "badges"));
    }
}
