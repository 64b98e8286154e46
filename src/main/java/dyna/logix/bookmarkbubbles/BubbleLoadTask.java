package dyna.logix.bookmarkbubbles;

import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.Bubble;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;

/**
 * Lays out one page of bubbles in the background: a folder's apps (folder > 1: the apps whose
 * "size." value is -(10 × folder + size)) or the favorites (folder 0). It leaves the app list with
 * the apps' colours, the circles of the page (centres from the screen centre) and the order that
 * gives each circle its app; the folder screen and the tiles build their views from these.
 */
public class BubbleLoadTask extends AsyncTask<Object, Object, Object> {
    final BubbleManager manager;
    int folder;
    /** The task was cancelled before the layout was done. */
    boolean cancelled;
    /** The page has no apps. */
    boolean empty;
    /**
     * The circles take their apps in the order of orders[0] (by size); false for favorites with
     * their own arrangement, whose apps come in the order of order.
     */
    boolean useOrder = true;
    int[] order = {};
    /** Every app and built-in bubble (the indexes of orders and order point into it). */
    List<ResolveInfo> apps = new ArrayList<>();
    /** Bubble colour of each app, parallel to apps. */
    List<Integer> colors = new ArrayList<>();
    /** The circles of the page, in layout order. */
    List<Bubble> bubbles = new ArrayList<>();
    /** Layout type of the page (shared.Bubble's codes: 2 packed circles, 9/10 arcs, negative split layouts ...). */
    int layoutMode;
    @SuppressWarnings("unchecked")
    List<Integer>[] orders = new List[]{new ArrayList<Integer>()};
    /** The circles were laid out afresh, so the caller saves them ("circles]" + folder). */
    boolean[] saveLayout = {false};
    /** Gap between the bubbles, in pixels. */
    int offset;
    /** Height of a label under its bubble, in pixels. */
    float labelHeight;

    BubbleLoadTask(BubbleManager manager, int folder) {
        this.manager = manager;
        this.folder = folder;
    }

    @Override
    protected Object doInBackground(Object... params) {
        if (manager == null) {
            cancelled = true;
            return null;
        }
        SafePrefs prefs = manager.prefs;
        DraWearService.cacheScreenSize(manager.context);
        int width = DraWearService.screenSize.x, height = DraWearService.screenSize.y;
        @SuppressWarnings("unchecked")
        List<String>[] labels = new List[]{new ArrayList<String>(), new ArrayList<String>()};
        @SuppressWarnings("unchecked")
        List<Integer>[] ids = new List[]{new ArrayList<Integer>(), new ArrayList<Integer>()};
        colors = new ArrayList<>();
        apps = manager.buildApps(folder, labels, ids, colors,
                prefs.getString("steps_activity", "dyna.logix.wear.inactivity.tracker.stand.up.alert.StandUpSettings"));

        // The page's apps with their sizes: a folder holds the second-page apps whose size value
        // names it (-34: folder 3, size 4), the favorites are the first page.
        List<Bookmark> items = new ArrayList<>();
        String saved;
        if (folder == 0) {
            layoutMode = prefs.getInt("cf_fav_layout", 2);
            String custom = prefs.getString("custom_layout", ""), favorites = prefs.getString("favorites", "");
            useOrder = prefs.getBoolean("auto_layout", true) || custom.length() < 3 || favorites.length() < 3;
            if (!useOrder) {
                // The favorites' own arrangement: their circles and the apps in their order.
                String[] entries = favorites.split("#");
                order = new int[entries.length];
                for (int i = 0; i < entries.length; i++) {
                    order[i] = apps.size();
                    for (int index = 0; index < apps.size(); index++)
                        if (BubbleManager.matches(apps.get(index).activityInfo.name, entries[i])) {
                            order[i] = index;
                            break;
                        }
                }
                empty = entries.length == 0;
                layOut(custom, null, width, height);
                return null;
            }
            for (int index : ids[0])
                items.add(new Bookmark(null, Math.round(Math.abs(prefs.getFloat("size." + apps.get(index).activityInfo.name, 1)) * 100), 0, index));
            saved = prefs.getString("circles0", null);
        } else {
            layoutMode = manager.getFolderInt("cf_arc_layout", folder, 9);
            for (int index : ids[1]) {
                float size = prefs.getFloat("size." + apps.get(index).activityInfo.name, 0);
                if (size <= -20 && (int) (-size / 10) == folder)
                    items.add(new Bookmark(null, Math.round((-size - folder * 10) * 100), 0, index));
            }
            saved = prefs.getString("circles]" + folder, null);
        }
        empty = items.isEmpty();
        if (!manager.getFolderBoolean(folder == 0 ? "freeze_favorites" : "freeze_archive", folder, false))
            Collections.sort(items, new Comparator<Bookmark>() {
                @Override
                public int compare(Bookmark a, Bookmark b) {
                    return -Integer.compare(a.getSize(), b.getSize());
                }
            });
        layOut(saved, items, width, height);
        return null;
    }

    /**
     * Places the circles of the page (a saved layout is reused when it fits) and fills orders[0]
     * with the apps in circle order. The sizes of items are in hundredths (a size of 1 is 100),
     * spread around 100 by the page's size variance; the page's area is shared out by their sum.
     */
    private boolean layOut(String saved, List<Bookmark> items, int width, int height) {
        SafePrefs prefs = manager.prefs;
        offset = manager.getFolderInt(folder == 0 ? "cf_gap" : "cf_gap_arc", folder, height / 29);
        labelHeight = folder > 1 && layoutMode != -3 && layoutMode != -14 && layoutMode != 2
                && manager.getFolderInt("cf_archive_labels", folder, 0) > 0 ? height / 16f : 0;
        int variance = manager.getFolderInt(folder == 0 ? "cf_size_variance" : "cf_size_variance_arc", folder,
                prefs.getInt("cf_size_variance", 2));
        int total = 0;
        if (items != null)
            for (Bookmark item : items) {
                item.setSize(Math.max(10, 100 + (item.getSize() - 100) * variance / 2));
                total += item.getSize();
            }
        synchronized (Bubble.class) {
            int mode = Bubble.mode;
            Bubble.mode = -1;
            Bubble.layoutType = layoutMode;
            Bubble.width = width;
            Bubble.height = height - (int) labelHeight;
            Bubble.landscape = width > height;
            Bubble.isCircular = prefs.getBoolean("round_screen", true);
            Bubble.gutter = width * manager.getFolderInt(folder == 0 ? "cf_margin" : "cf_margin_arc", folder,
                    prefs.getInt("cf_margin", 8)) / 500;
            Bubble.padding = offset;
            Bubble.angle = 5.23f;
            boolean done = Bubble.computeLayout(saved, items, true, 0, total, this);
            Bubble.mode = mode;
            if (!done || isCancelled()) {
                cancelled = true;
                Bubble.reset();
                return false;
            }
            bubbles = Bubble.bubbles == null ? new ArrayList<Bubble>() : Bubble.bubbles;
            Bubble.bubbles = null;
            Bubble.reset();
        }
        // A saved layout is kept only for packed circles with one circle per app.
        saveLayout[0] = items != null && (saved == null || layoutMode != 2 || saved.split("#").length != items.size());
        orders[0] = new ArrayList<>();
        if (items != null)
            for (Bookmark item : items) orders[0].add(item.getPosition());
        return true;
    }
}
