/*
 * Background work queued under job id 77 for the package named by the "name" extra. It only runs
 * once BubbleHelper.isPastCutoff allows it. With "delete" true, it removes that app's unfrozen
 * widget entries and refreshes the ids returned. Otherwise it looks up the app's genre and
 * launcher activity. Each widget id in the "addnew" preference whose category list accepts that
 * genre and still has free slots gets the app rendered through FaviconRenderer and is refreshed.
 * Failures are logged, and the database is closed at the end.
 */
package dyna.logix.bookmarkbubbles.util;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import androidx.core.app.JobIntentService;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.FaviconRenderer;
import dyna.logix.bookmarkbubbles.MyAppsWidgetProvider;
import dyna.logix.bookmarkbubbles.MyWidgetProvider;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.WearSync;

import java.util.HashSet;
import java.util.Set;

public class CreateDeleteButton extends JobIntentService {

    public static void enqueueWork(Context context, Intent work) {
        JobIntentService.enqueueWork(
                context,
                CreateDeleteButton.class,
                77,
                work
        );
    }
    @Override
    protected void onHandleWork(Intent work) {
        SafePrefs prefs = SafePrefs.ofDefault(this);
        if (work != null && work.hasExtra("name") && BubbleHelper.isPastCutoff(prefs)) {
            String packageName = work.getStringExtra("name");
            BookmarkDatabase db = null;
            try {
                if (work.getBooleanExtra("delete", false)) {
                    db = new BookmarkDatabase(this);
                    // A null result means nothing is refreshed; otherwise only the first id is
                    // negated before the array goes to onUpdate.
                    int[] deleted = db.deleteUnfrozenWidgets("app:" + packageName, prefs);
                    if (deleted != null) {
                        deleted[0] *= -1;
                        MyAppsWidgetProvider myAppsWidgetProvider = new MyAppsWidgetProvider();
                        myAppsWidgetProvider.onUpdate(this, AppWidgetManager.getInstance(getApplicationContext()), deleted);
                    }
                } else {
                    // A missing or empty "addnew" set means no folder takes new apps, so nothing
                    // is rendered.
                    Set<String> addnew = prefs.getStringSet("addnew", new HashSet<String>());
                    if (!addnew.isEmpty()) {
                        String www = getResources().getString(R.string.all);
                        String gamewww = getResources().getString(R.string.all_games);
                        String game = getResources().getString(R.string.games);
                        db = new BookmarkDatabase(this);
                        PackageManager pm = getPackageManager();
                        // The genre name is matched against each folder's category string below;
                        // the "unknown" resource is passed as the fallback.
                        String warn = db.fetchAndCacheGenre(packageName, getResources().getString(R.string.unknown));
                        ResolveInfo info = pm.resolveActivity(pm.getLaunchIntentForPackage(packageName), 0);
                        String url = "app:" + packageName + ":" + info.activityInfo.name;
                        // does any folder that explicitly lists this genre still have room?
                        boolean showAll = false;
                        // First pass: showAll becomes true if any folder whose category list names
                        // this genre still has at least one free slot.
                        for (String m : addnew) {
                            int widgetId = Integer.parseInt(m);
                            // A folder with no "categ" entry defaults to the "all" label; the
                            // all-games label is rewritten to the games label so a games genre can
                            // match.
                            String targets = prefs.getString("categ" + widgetId, www)
                                    .replace(gamewww, game);
                            if (targets.contains(warn)) {
                                int left = db.getRemainingSlots(prefs, widgetId);
                                if (left > 0) {
                                    showAll = true;
                                }
                            }
                        }

                        for (String m : addnew) {
                            int widgetId = Integer.parseInt(m);
                            // Second pass: when showAll is set, the "all" label is erased, so
                            // catch-all folders are skipped while a genre folder has room;
                            // otherwise it becomes the genre, so catch-all folders accept the app.
                            // Example: genre "Puzzle", folder A lists Puzzle with 3 free slots,
                            // folder B is "all": B becomes "" and only A gets the app.
                            String targets = prefs.getString("categ"+widgetId, www)
                                    .replace(gamewww, game)
                                    .replace(www, showAll ? "":warn);
                            if (targets.contains(warn)) {
                                int left = db.getRemainingSlots(prefs, widgetId);
                                if (left > 0) {
                                    try {
                                        int color = BubbleHelper.getBubbleColor(prefs, widgetId);
                                        Drawable icon = info.loadIcon(pm);
                                        int bubblecolor = 0xFFFF0000;
                                        try {
                                            // The bubble colour keeps the RGB of the contrast
                                            // colour and sets alpha to 0xFF minus the folder
                                            // transparency, e.g. transparency 0x40 gives alpha
                                            // 0xBF.
                                            bubblecolor = BubbleHelper.contrastColor(
                                                    WearSync.toBitmap(icon), color) & 0xFFFFFF
                                                    | (0xFF - FaviconRenderer.transparencyFor(widgetId, prefs)) << 24;
                                        } catch (Exception e) {
                                            // keep the default red when no colour can be derived from the icon
                                        }
                                        // A FaviconRenderer is built for this widget, app entry
                                        // and colours; the instance itself is not kept.
                                        new FaviconRenderer(this, widgetId,
                                                url, info, null, -1, bubblecolor, color, prefs);
                                        MyWidgetProvider myAppsWidgetProvider = new MyAppsWidgetProvider();
                                        // The widget is refreshed by passing its id negated, in a
                                        // one-element array.
                                        myAppsWidgetProvider.onUpdate(this, AppWidgetManager.getInstance(getApplicationContext()), new int[]{-widgetId});
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after either branch, even when an exception was caught, so the database opened
            // in either branch is closed.
            if (db!=null) {db.close();}
        }
    }
}
