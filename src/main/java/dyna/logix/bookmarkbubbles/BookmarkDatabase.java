/*
 * Stores bookmark bubbles in SQLite and works out their on-screen sizes. The bookmarks table holds
 * one row per link, with a size weight, a sort_order and a signed widget id. Most queries match
 * the widget by absolute value, and a sort_order of Integer.MAX_VALUE marks a fixed row that is
 * left out of size statistics, trimming and growth. insertOrUpdateBookmark and bumpBookmark raise
 * sizes, shrinkSizes, resetSizes and mergeWidgets rescale them, and layoutBookmarks turns them
 * into display sizes plus pseudo entries. The apps table caches a category per link, fetched from
 * a web page on a miss, and the measure table keeps measured sizes keyed by a dimension string and
 * a reported value. Most methods open their own handle and close it before returning, and most
 * delete paths also remove the row's icon files.
 */
package dyna.logix.bookmarkbubbles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.ArrayAdapter;

import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Schema version 3 is passed to the helper, and when a stored database has another version the
 * rows are carried over by onUpgrade.
 */
public class BookmarkDatabase extends SQLiteOpenHelper {

    /**
     * Used only by deleteIconFiles to find the app's files directory, where icon images named
     * after row ids are kept.
     */
    private Context context;

    public BookmarkDatabase(Context context) {
        // Raising the version number makes the helper call onUpgrade on existing installs, which
        // rebuilds all three tables and copies their rows across.
        super(context, "BookmarkDB.db", null, 3);
        this.context = context;
    }

    /* SQLite method to create the database */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQL statement to create bookmark table
        String CREATE_BOOKMARK_TABLE = "CREATE TABLE bookmarks ( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "link TEXT, "
                + "size INTEGER, "
                + "sort_order INTEGER, "
                + "widget INTEGER )";

        // create bookmarks table
        db.execSQL(CREATE_BOOKMARK_TABLE);

        // The apps table maps a link to a category string. getAppCategory and saveCategory fill
        // it, and getAppCategory reads it before any network fetch.
        String CREATE_APPS_TABLE = "CREATE TABLE apps ( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "link TEXT, "
                + "category TEXT )";

        // create apps table
        db.execSQL(CREATE_APPS_TABLE);

        // create measure table
        String CREATE_MEASURE_TABLE = "CREATE TABLE measure ( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "dimension TEXT, "
                + "reported INTEGER, "
                + "measured INTEGER )";
        // In the measure table, dimension holds the dimension name with a suffix appended (see
        // saveMeasure), reported holds the measure type, and measured holds the stored size.
        db.execSQL(CREATE_MEASURE_TABLE);
    }

    /* SQLite method to upgrade the database */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Save tables
        db.execSQL("DROP TABLE IF EXISTS bookmarks_OLD");
        // Each table is renamed aside, the schema is recreated, and the rows are copied back. The
        // flag records whether the rename worked, so the copy only runs when there is an old table
        // to read.
        boolean hasBookmarks = false;
        try {
            // The rename throws when the table does not exist yet. The exception is swallowed, so
            // hasBookmarks stays false and the copy below is skipped.
            db.execSQL("ALTER TABLE bookmarks RENAME TO bookmarks_OLD");
            hasBookmarks = true;
        } catch (Exception e) {
        }

        // The stale _OLD copy is dropped first so the rename target name is free. The same pattern
        // as for bookmarks applies.
        db.execSQL("DROP TABLE IF EXISTS apps_OLD");
        boolean hasApps = false;
        try {
            db.execSQL("ALTER TABLE apps RENAME TO apps_OLD");
            hasApps = true;
        } catch (Exception e) {
        }

        // The same rename-and-flag pattern as for the other two tables.
        db.execSQL("DROP TABLE IF EXISTS measure_OLD");
        boolean hasMeasure = false;
        try {
            db.execSQL("ALTER TABLE measure RENAME TO measure_OLD");
            hasMeasure = true;
        } catch (Exception e) {
        }

        // Create tables again
        onCreate(db);

        // INSERT ... SELECT * copies columns by position, so it only succeeds while the old and
        // new tables have the same number of columns in the same order. A column added to onCreate
        // needs an explicit column list here.
        if (hasBookmarks)
            db.execSQL("INSERT INTO bookmarks SELECT * FROM bookmarks_OLD");

        // This drop runs whether or not the copy ran, so no _OLD table survives the upgrade.
        db.execSQL("DROP TABLE IF EXISTS bookmarks_OLD");

        if (hasApps)
            db.execSQL("INSERT INTO apps SELECT * FROM apps_OLD");
        db.execSQL("DROP TABLE IF EXISTS apps_OLD");

        if (hasMeasure)
            db.execSQL("INSERT INTO measure SELECT * FROM measure_OLD");
        db.execSQL("DROP TABLE IF EXISTS measure_OLD");

    }

    /**
     * Key for bookmark id.
     */
    static final String COLUMN_ID = "id";
    /**
     * Key for bookmark link.
     */
    static final String COLUMN_LINK = "link";
    /**
     * A reusable WHERE fragment with one placeholder. Callers bind patterns such as link + "%" for
     * a prefix match, so any '%' or '_' inside the link also acts as a wildcard.
     */
    static final String COL_LINK_L = COLUMN_LINK +" LIKE ?";

    /**
     * Key for bookmark size.
     */
    static final String COLUMN_SIZE = "size";

    /**
     * A value of Integer.MAX_VALUE here marks a fixed row. Queries that compute statistics, trim,
     * grow or shrink add "sort_order < Integer.MAX_VALUE" to skip such rows.
     */
    static final String COLUMN_ORDER = "sort_order";

    /**
     * Holds a signed widget id. Most lookups compare ABS(widget), but the cross-widget queries use
     * the sign to choose: getAppLinks takes positive ids for widget 0, while getLookupKeys and
     * getTaskNames(int, String) take negative ones.
     */
    static final String COL_POSITION = "widget";

    /**
     * The order matters: getBookmark reads indexes 1 to 4 as link, size, order and widget, and
     * getBookmarkId reads index 0 as the id.
     */
    private final static String[] columns = {COLUMN_ID, COLUMN_LINK, COLUMN_SIZE, COLUMN_ORDER, COL_POSITION};


    /**
     * Removes one row by id and then its icon files. An id with no row deletes nothing, but the
     * file cleanup still runs.
     */
    public void deleteBookmark(long id) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("bookmarks", COLUMN_ID + " = " + id, null);
        db.close();
        // Runs after the handle is closed, because removing the icon files only needs the files
        // directory.
        deleteIconFiles(id);
    }

    /**
     * Deletes only the first matching row, even when several rows in that widget start with the
     * same link. Either sign of the widget id matches.
     */
    public void deleteByLinkAndWidget(String link, int position){
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + COLUMN_ID + " FROM bookmarks WHERE " + COL_LINK_L + " AND ABS(" + COL_POSITION + ")=" + Math.abs(position), new String[]{link + "%"});
        // deleteBookmark also removes the icon files for the id it is given.
        if (cursor.moveToFirst())
            deleteBookmark(cursor.getLong(0));
        cursor.close();
        db.close();
    }

    /**
     * For each widget id, every row under either sign is removed together with its icon files.
     * Duplicate ids in the list just find nothing the second time.
     */
    public void deleteWidgetGroups(List<Integer> widgets) {

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor;
        for (int widget : widgets) {
            cursor = db.rawQuery("SELECT " + COLUMN_ID + " FROM bookmarks WHERE ABS(" + COL_POSITION + ")=" + Math.abs(widget), null);
            if (cursor.moveToFirst()) {
                do {
                    // The icon files are removed before the rows, because the ids can no longer be
                    // looked up once the delete below has run.
                    deleteIconFiles(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.delete("bookmarks", "ABS(" + COL_POSITION + ") = " + (Math.abs(widget)), null);
        }
        db.close();
    }

    /**
     * The same as deleteWidgetsWithListener with no sync target, so only rows and icon files are
     * removed.
     */
    public void deleteWidgets(int[] widgets) {
        deleteWidgetsWithListener(widgets, null);
    }

    /**
     * Like deleteWidgetGroups, but it also tells wearsync to drop each row id before that widget's
     * rows are deleted. requestStatus runs once, after every widget has been handled.
     */
    public void deleteWidgetsWithListener(int[] widgets, WearSync wearsync) {

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor;
        for (int widget: widgets) {
            cursor = db.rawQuery("SELECT " + COLUMN_ID + " FROM bookmarks WHERE ABS(" + COL_POSITION + ")=" + Math.abs(widget), null);
            if (cursor.moveToFirst()) {
                do {
                    deleteIconFiles(cursor.getInt(0));
                    if(wearsync != null) {
                        try {
                            // Each removeContact call is guarded on its own, so a failure for one
                            // id is logged and the loop goes on with the next row.
                            wearsync.removeContact("" + cursor.getInt(0));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            // Matching widget and -widget together covers the same rows as the ABS comparison in
            // the select above.
            db.delete("bookmarks", COL_POSITION + " = " + widget + " OR " + COL_POSITION + "=" + (-widget), null);
        }
        db.close();
        if(wearsync != null)
            wearsync.requestStatus();
    }

    /**
     * Deletes every row whose link is link + ":" followed by anything, but only on widgets that
     * are not protected. Protection applies only when the "no_uninstall" preference is true: then
     * a widget whose own "freeze<id>" flag (plain "freeze" for widget 0, defaulting to the global
     * "freeze") is set keeps its rows. Returns all distinct widgets found, frozen ones included,
     * when at least one widget was cleared, and otherwise null.
     */
    public int[] deleteUnfrozenWidgets(String link, SafePrefs prefs){
        SQLiteDatabase db = this.getWritableDatabase();
        // The ":" in the pattern stops prefix collisions: for link "abc", a row "abcd:x" does not
        // match, but "abc:x" does.
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + COL_POSITION + " FROM bookmarks WHERE " + COL_LINK_L, new String[]{link + ":%"});
        String string = "";
        int[] deleted = null;
        if (cursor.moveToFirst()) {
            int[] widgets = new int[cursor.getCount()];
            boolean noUninstall = prefs.getBoolean("no_uninstall", false);
            for (int i = 0; i < cursor.getCount(); i++){
                widgets[i] = cursor.getInt(0);
                // Example: no_uninstall is true and freeze5 is true, so widget -5 is skipped while
                // widget 3 is added, and string becomes "3,".
                if(!noUninstall || !prefs.getBoolean("freeze" + (widgets[i] == 0 ? "" : Math.abs(widgets[i])), prefs.getBoolean("freeze", false)))
                    string = string + widgets[i] + ",";
                cursor.moveToNext();
            }
            if (!string.isEmpty()) {
                // Drops the trailing comma, for example "3,-5," becomes "3,-5", so it can go
                // inside the IN list.
                string = string.substring(0, string.length() - 1);
                cursor.close();
                cursor = db.rawQuery("SELECT " + COLUMN_ID + " FROM bookmarks WHERE " + COL_LINK_L + " AND " + COL_POSITION + " IN (" + string + ")",new String[]{link + ":%"});
                if (cursor.moveToFirst())
                    do {
                        deleteIconFiles(cursor.getInt(0));
                    } while (cursor.moveToNext());
                // The same filter as the select above, so the rows whose icon files were just
                // removed are exactly the rows deleted here.
                db.execSQL("DELETE FROM bookmarks WHERE " + COL_LINK_L + " AND " + COL_POSITION + " IN (" + string + ")",new String[]{link + ":%"});
                deleted = widgets;
            }
        }
        cursor.close();
        db.close();
        return deleted;
    }

    /**
     * For each prefix in BubbleHelper.iconPrefixes, deletes <prefix><id>.png from the files
     * directory. A missing file is skipped, and the result of delete is not checked.
     */
    void deleteIconFiles(long id) {
        File directory = context.getFilesDir();
        File file;
        for (String s : BubbleHelper.iconPrefixes) {
            file = new File(directory, s + id + ".png");
            if (file.exists())
                file.delete();
        }
    }

    /**
     * Picks the row with the lowest size, breaking ties by the lowest sort_order. There is no
     * sort_order filter here, so a fixed row can be picked when it has the smallest size.
     */
    public void deleteSmallestInWidget(int widget) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + COLUMN_ID + " FROM bookmarks WHERE ABS(" + COL_POSITION + ")=" + Math.abs(widget) + " ORDER BY " + COLUMN_SIZE + " ASC, " + COLUMN_ORDER + " ASC LIMIT 1", null);
        if (cursor.moveToFirst()) {
            deleteBookmark(cursor.getLong(0));
        }
        cursor.close();
        db.close();
    }

    /**
     * Searches ids strictly between 99999 and 199998, so the result is at least 100000.
     */
    public int nextWidgetId(){
        return findFreeWidgetId(99999);
    }

    /**
     * Searches ids strictly between 199998 and 399996, a range that does not overlap the one used
     * by nextWidgetId.
     */
    public int nextHighWidgetId(){
        return findFreeWidgetId(199998);
    }

    /**
     * Returns one more than the largest absolute widget id strictly between minimum and 2 *
     * minimum. Example with minimum 99999: stored ids 100000 and -100003 give 100004. When nothing
     * lies in range, MAX yields NULL, the code reads that as 0 and falls back to minimum, so the
     * result is minimum + 1.
     */
    public int findFreeWidgetId(int minimum){
        int id = minimum;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT Max(Abs(" + COL_POSITION + ")) FROM bookmarks WHERE ABS(" + COL_POSITION + ")<" + minimum * 2 + " AND ABS(" + COL_POSITION + ")>" + minimum, null);
        if (cursor.moveToFirst()){
            id = Math.abs(cursor.getInt(0));
        }
        cursor.close();
        db.close();
        if(id == 0)
            id = minimum;
        id++;
        return id;
    }

    /**
     * Returns the widget values, as strings with their sign kept, that have rows but are in
     * neither input set. Example: widgets {"5"} and allowUsed {"7"} build the list "0,5,7,-7", so
     * rows on -5 are still reported while rows on 7 or -7 are not.
     */
    public Set<String> getUnusedWidgets(Set<String> widgets, Set<String> allowUsed){
        Set<String> unusedWidgets = new HashSet<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Starting the list with "0" keeps the IN list from being empty and means widget 0 is
        // never reported.
        String list = "0";
        for(String widget : widgets)
            list += "," + widget;
        // Entries of allowUsed that begin with "-" are skipped entirely. The others exclude both
        // signs of their id.
        for(String a : allowUsed)
            if(!a.startsWith("-"))
                list += "," + a + ",-" + a;
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + COL_POSITION + " FROM bookmarks WHERE " + COL_POSITION + " NOT IN (" + list + ")", null);
        if (cursor.moveToFirst())
            do {
                unusedWidgets.add("" + cursor.getInt(0));
            } while (cursor.moveToNext());
        cursor.close();
        db.close();
        return unusedWidgets;
    }

    /**
     * When BubbleHelper.shouldDeleteDwarfs holds, 9999 is returned. Otherwise the result is the
     * maximum from BubbleHelper.getMaxValue minus the current row count, and it goes negative when
     * the widget holds more rows than that maximum.
     */
    public int getRemainingSlots(SafePrefs prefs, int widget) {
        if(BubbleHelper.shouldDeleteDwarfs(widget, prefs))
            return 9999;
        return BubbleHelper.getMaxValue(widget, prefs) - countBookmarks(widget);
    }

    /**
     * Counts fixed and non-fixed rows alike, under either sign of the widget id.
     */
    public int countBookmarks(int widget) {

        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT COUNT(" + COLUMN_ID + ") FROM bookmarks WHERE ABS(" + COL_POSITION + ")=" + Math.abs(widget), null);

        int value = 0;
        if (cursor.moveToFirst()) {
            value = cursor.getInt(0);
        }
        cursor.close();
        db.close();

        return value;
    }

    /**
     * Counts the rows in the widget, under either sign, whose link starts with the given text.
     */
    public int countLinkPrefix(String link, int widget) {

        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT COUNT(" + COLUMN_ID + ") FROM bookmarks WHERE ABS(" + COL_POSITION + ")=" + Math.abs(widget) + " AND " + COL_LINK_L, new String[]{link + "%"});

        int value = 0;
        if (cursor.moveToFirst()) {
            value = cursor.getInt(0);
        }
        cursor.close();
        db.close();

        return value;
    }

    /**
     * Returns "app:" links either from one widget, matched with its exact sign, or, for widget 0,
     * from every positive widget. secondaryWidgets is pasted into the SQL, so it must be a
     * comma-separated list of numbers.
     */
    public List<String> getAppLinks(int widget, String secondaryWidgets) {

        List<String> bookmarkList = new LinkedList<>();

        SQLiteDatabase db = this.getWritableDatabase();
        // With a nonzero widget the comparison is "=widget" rather than ABS, so passing 5 does not
        // find rows stored under -5.
        Cursor cursor = db.rawQuery("SELECT " + COLUMN_LINK + " FROM bookmarks WHERE " + COL_POSITION + (widget == 0 ? ">0" : "=" + widget) + " AND " + COLUMN_LINK + " LIKE 'app:%' AND " + COL_POSITION + " NOT IN (" + secondaryWidgets + ")", null);
        if (cursor.moveToFirst()) {
            do {
                bookmarkList.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return bookmarkList;
    }

    /**
     * Contact twin of getAppLinks: the lookup keys (the part after "contact:") stored on one
     * widget, or on every contact widget (negative id) for widget 0, leaving out the widgets in the
     * comma-separated secondaryWidgets list.
     */
    public List<String> getLookupKeys(int widget, String secondaryWidgets) {
        List<String> keys = new LinkedList<>();
        List<String> args = new LinkedList<>();
        String marks = "";
        // Each entry gets its own placeholder, so "3, -4" binds "3" and "-4" after trimming. An
        // empty secondaryWidgets still produces one placeholder bound to "", which equals no
        // integer widget, so nothing is excluded.
        for (String id : secondaryWidgets.split(",")) {
            marks += (marks.isEmpty() ? "?" : ",?");
            args.add(id.trim());
        }
        // The widget argument is added last because its placeholder comes after the NOT IN list in
        // the SQL text.
        if (widget != 0) {
            args.add("" + widget);
        }
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + COLUMN_LINK + " FROM bookmarks WHERE " + COL_POSITION + " NOT IN (" + marks + ") AND "
                + COL_POSITION + (widget == 0 ? "<0" : "=?") + " AND " + COLUMN_LINK + " LIKE 'contact:%'", args.toArray(new String[0]));
        if (cursor.moveToFirst()) {
            do {
                // For "contact:KEY:rest" the key is parts[1]. A link of just "contact:" splits to
                // a single element because trailing empty strings are dropped, and it is skipped.
                String[] parts = cursor.getString(0).split(":");
                if (parts.length > 1) {
                    keys.add(parts[1]);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return keys;
    }

    /**
     * Layout without trimming and without pseudo entries. Because maxCount is Integer.MAX_VALUE
     * and mode is -1, non-fixed rows keep their stored size and fixed rows get size 2 (see below).
     */
    public List<Bookmark> getWidgetBookmarks(int widget) {
        return layoutBookmarks(widget, true, -1, Integer.MAX_VALUE, false);
    }

    /**
     * First trims the widget's rows down to maxCount, then builds the display list. Fixed rows
     * come first, then the other rows by descending sort_order, then an optional "editbuy" entry
     * (id -100) and an "edit" entry (id -101) when maxCount is finite. widgetId is compared with
     * ABS(widget) as given, so callers pass the absolute id.
     */
    public List<Bookmark> layoutBookmarks(int widgetId, boolean eco, int mode, int maxCount, boolean showEdit) {

        List<Bookmark> bookmarks = new LinkedList<>();

        // When eco is off and the id is not special, the row limit is raised by one.
        if(!eco && !BubbleHelper.isSpecialId(widgetId) && maxCount != Integer.MAX_VALUE)
            maxCount++;

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor;

        // These stay at 1 when the trimming loop is skipped, which is what makes the size formulas
        // below give stored sizes for getWidgetBookmarks.
        int maxSize = 1;
        // the running total starts at 1 when no trimming pass runs
        int total = maxCount == Integer.MAX_VALUE ? 1 : 0;
        int minSize = 1;
        boolean clear = true;
        int count = 0;
        int average;

        // Each pass deletes the smallest non-fixed bookmark and recounts, until the total
        // including fixed entries is at most maxCount. Fixed entries are never removed here, so if
        // they alone exceed maxCount the loop ends when no non-fixed row remains. That happens
        // because the delete query then finds nothing and clear is set to false.
        while (clear && maxCount != Integer.MAX_VALUE) {
            // Aggregates over non-fixed rows only. On a widget with none, MIN and MAX come back
            // NULL and are read as 0.
            cursor = db.rawQuery("SELECT MIN(" + COLUMN_SIZE + "), MAX(" + COLUMN_SIZE + "), COUNT(" + COLUMN_ID + ") FROM bookmarks WHERE ABS("+COL_POSITION+")=" + widgetId + " AND " + COLUMN_ORDER + "<" + Integer.MAX_VALUE + " ", null);
            if (cursor.moveToFirst()) {
                minSize = cursor.getInt(0);
                maxSize = cursor.getInt(1);
                count = cursor.getInt(2);
            }
            cursor.close();
            // Fixed rows count toward the limit even though they are never trimmed.
            cursor = db.rawQuery("SELECT COUNT(" + COLUMN_ID + ") FROM bookmarks WHERE ABS("+COL_POSITION+")=" + widgetId + " AND " + COLUMN_ORDER + "=" + Integer.MAX_VALUE + " ", null);
            if (cursor.moveToFirst())
                count += cursor.getInt(0);
            cursor.close();

            if (count > maxCount) {
                // The victim is the smallest non-fixed row, with the lowest sort_order breaking
                // ties. Its icon files go with it, so each pass lowers count by one.
                cursor = db.rawQuery("SELECT " + COLUMN_ID + " FROM bookmarks WHERE ABS(" + COL_POSITION + ")=" + Math.abs(widgetId) + " AND " + COLUMN_ORDER + "<" + Integer.MAX_VALUE + " ORDER BY " + COLUMN_SIZE + " ASC, " + COLUMN_ORDER + " ASC LIMIT 1", null);
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(0);
                    db.delete("bookmarks", COLUMN_ID + " = " + id, null);
                    deleteIconFiles(id);
                } else
                    clear = false;
                cursor.close();
            } else
                clear = false;
        }

        int constantSize = 0;
        int constantCount = 0;

        int tmpMaxSize = 0;
        int constantMinSize = 100;

        Bookmark bookmark = null;
        // Fixed rows are added first, so they occupy the first constantCount positions of the
        // list, which the resize loop after grouping relies on.
        cursor = db.rawQuery("SELECT  * FROM bookmarks WHERE ABS(" + COL_POSITION + ")=" + widgetId + " AND " + COLUMN_ORDER + "=" + Integer.MAX_VALUE + "  ORDER BY " + COLUMN_ORDER + " DESC", null);
        if (cursor.moveToFirst()) {
            do {
                bookmark = new Bookmark();
                // Column 2 of SELECT * is the stored size. It is kept as groupId, and the display
                // size below is computed from it.
                bookmark.groupId = cursor.getInt(2);
                bookmark.setId(cursor.getInt(0));
                bookmark.setLink(cursor.getString(1));
                // Determine size
                average = maxSize + 1 - minSize + (mode == -1 ? 1 : (6 - mode));
                // A fixed row's size is the spread of the non-fixed sizes plus one, plus 1 when
                // mode is -1 or 6 - mode otherwise. Example: sizes 3..8 with mode 2 give 8 + 1 - 3
                // + 4 = 10. When grouping runs, this size is replaced by constantSize.
                bookmark.setSize(average);
                total += average;
                if (average < constantMinSize)
                    constantMinSize = average;
                bookmark.setOrder(cursor.getInt(3));
                bookmark.setPosition(cursor.getInt(4));
                // Counts every entry added, fixed or not. It is the divisor for the averages used
                // by the pseudo entries.
                tmpMaxSize++;
                bookmarks.add(bookmark);
                constantCount++;
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Non-fixed rows come back in descending sort_order, which is the order they take in the
        // returned list.
        cursor = db.rawQuery("SELECT  * FROM bookmarks WHERE ABS(" + COL_POSITION + ")=" + widgetId + " AND " + COLUMN_ORDER + "<" + Integer.MAX_VALUE + "  ORDER BY " + COLUMN_ORDER + " DESC", null);

        if (cursor.moveToFirst()) {

            int maxPerGroup = 1;
            Map<Integer, Integer> tmpGroup = new TreeMap<>();
            int minSet = 0;
            // Grouping runs only when the spread of stored sizes is larger than mode + 5 and mode
            // is not -1. It maps each distinct stored size to a level, and the levels replace raw
            // sizes in the display.
            if (maxSize - minSize > mode + 5 && mode != -1) {
                do {
                    int tmpCount = 1;
                    int tmpId = cursor.getInt(2);
                    // The first pass counts how many rows share each stored size. The TreeMap
                    // keeps the sizes ascending for the level pass.
                    if (tmpGroup.containsKey(tmpId))
                        tmpCount = tmpGroup.get(tmpId) + 1;
                    tmpGroup.put(tmpId, tmpCount);
                } while (cursor.moveToNext());
                Integer valL = tmpGroup.size();
                int tmpPos = cursor.getCount();
                maxPerGroup = 1;
                for (Iterator<Integer> iterator = tmpGroup.keySet().iterator(); iterator.hasNext(); ) {
                    Integer integer = iterator.next();

                    // The level rises when few distinct sizes remain (valL <= mode + 5 - level),
                    // or when the share of rows already passed, scaled by (mode + 5), is above the
                    // level. Example with mode 0 and sizes 1 (4 rows), 2, 10 and 20: the levels
                    // become 1, 2, 3 and 4.
                    if (minSet > 0 && (valL <= ((mode + 5) - maxPerGroup) || ((mode + 5) * (mode + 5) * minSet) / tmpPos > maxPerGroup * (mode + 5)))
                        maxPerGroup += 1;
                    minSet += tmpGroup.get(integer);
                    // The count stored for this size is overwritten with its level, so tmpGroup
                    // now maps stored size to level.
                    tmpGroup.put(integer, maxPerGroup);
                    valL -= 1;
                }
                // Rewinds for the second pass, which builds the Bookmark objects.
                cursor.moveToFirst();
            }

            // From here on, mode -1 acts as 5, so 6 - mode adds 1.
            if (mode == -1)
                mode = 5;
            do {
                bookmark = new Bookmark();
                bookmark.groupId = cursor.getInt(2);
                bookmark.setId(cursor.getInt(0));
                bookmark.setLink(cursor.getString(1));
                // Determine size
                average = tmpGroup.isEmpty() ? bookmark.groupId - minSize + (6 - mode) : tmpGroup.get(bookmark.groupId) + 5 - mode;
                // Without grouping the size is stored size - minSize + (6 - mode). For example,
                // stored 5 with min 3 and mode -1 gives 3. With grouping it is level + 5 - mode,
                // so the levels 1..4 at mode 0 become 6..9.
                bookmark.setSize(average);
                total += average;
                if (average < constantMinSize)
                    constantMinSize = average;
                bookmark.setOrder(cursor.getInt(3));
                bookmark.setPosition(cursor.getInt(4));
                tmpMaxSize++;
                bookmarks.add(bookmark);
            } while (cursor.moveToNext());
            cursor.close();
            if (!tmpGroup.isEmpty()) {
                // Fixed rows get 9 - mode + maxPerGroup, which is 4 above the largest grouped size
                // (maxPerGroup + 5 - mode), so they stay the largest.
                constantSize = (9 - mode) + maxPerGroup;
                for (int i = 0; i < constantCount; i++)
                    bookmarks.get(i).setSize(constantSize);
            }
        } else if (bookmarks.isEmpty()) {
            cursor.close();
            db.close();
            return bookmarks;
        } else
            cursor.close();

        // Adds the "editbuy" pseudo entry when eco is off and more than five entries exist. Its
        // size weights the smallest size twice against the mean: a total of 40 over 8 entries with
        // smallest 3 gives (5 + 6) / 3 = 3.
        if(!eco && tmpMaxSize > 5){
            average = (total / tmpMaxSize + constantMinSize * 2) / 3;
            bookmark = new Bookmark();
            bookmark.setId(-100);
            bookmark.setLink("editbuy");
            bookmark.setSize(average);
            bookmark.setOrder(0);
            bookmarks.add(bookmark);
            total += average;
            tmpMaxSize++;
        }

        if(maxCount != Integer.MAX_VALUE) {

            // When exactly one entry exists, bookmark is that entry, and a lone "clock:" link
            // hides the edit entry by giving it size 0.
            if (showEdit && tmpMaxSize == 1)
                if(bookmark != null) {
                    String tmp = bookmark.link;
                    if (tmp != null && tmp.startsWith("clock:"))
                        showEdit = false;
                }

            Bookmark bookmark_edit = new Bookmark();
            bookmark_edit.setId(-101);
            bookmark_edit.setLink("edit");
            // Example: total 30 over 6 entries gives edit size 5 and sort_order 35. A hidden edit
            // entry has size 0, and a total of 0 gives sort_order 0.
            int editSize = showEdit ? (tmpMaxSize > 0 ? total / tmpMaxSize : 1) : 0;
            bookmark_edit.setSize(editSize);
            bookmark_edit.setOrder(total > 0 ? total + editSize : 0);
            bookmarks.add(bookmark_edit);
        }

        db.close();
        return bookmarks;
    }

    /**
     * Returns the text after "contact:" for one widget matched with its exact sign, or for every
     * negative widget when widget is 0. secondaryWidgets goes into the SQL as a raw
     * comma-separated list of numbers.
     */
    public List<String> getTaskNames(int widget, String secondaryWidgets) {

        List<String> contactList = new LinkedList<>();

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + COLUMN_LINK + " FROM bookmarks WHERE " + COL_POSITION + (widget == 0 ? "<0" : "=" + widget) + " AND " + COLUMN_LINK + " LIKE 'contact:%' AND " + COL_POSITION + " NOT IN (" + secondaryWidgets + ")", null);
        if (cursor.moveToFirst())
            do {
                try {
                    // A link with no second field throws ArrayIndexOutOfBoundsException, which is
                    // logged before the loop continues with the next row.
                    String[] split = (cursor.getString(0)).split(":");
                    contactList.add(split[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        cursor.close();
        db.close();
        return contactList;
    }

    /**
     * Returns null when no row has this id. The constructor receives link, size, order and widget
     * in the order set by the columns array, and the id is set separately.
     */
    public Bookmark getBookmark(long id) {

        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        // 2. build query
        Cursor cursor =
                db.query("bookmarks", // a. table
                        columns, // b. column names
                        " id = ?", // c. selections
                        new String[]{String.valueOf(id)}, null, // e. group by
                        null, // f. having
                        null, // g. order by
                        null); // h. limit

        Bookmark bookmark = null;
        // 3. if we got results get the first one
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // 4. build bookmark object
                bookmark = new Bookmark(cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4));
                bookmark.setId(id);
            }
            cursor.close();
        }
        db.close();
        return bookmark;
    }

    /**
     * Looks for a row keyed by dimension + widgetId (for example "h" and 5 give "h5") with the
     * given reported value, then for a row keyed by dimension alone. Returns -1 when neither
     * exists.
     */
    public int getMeasure(String dimension, int measureType, int widgetId) {

        SQLiteDatabase db = this.getReadableDatabase();
        int returnValue = -1;
        Cursor cursor;
        cursor = db.rawQuery("SELECT measured FROM " + MEASURE_TABLE + " WHERE dimension=? AND " + MEASURE_TYPE + " = " + measureType, new String[]{dimension+widgetId});
        if (cursor != null) {
            if (cursor.moveToFirst())
                returnValue = cursor.getInt(0);
            cursor.close();
        }
        if(returnValue == -1) {
            cursor = db.rawQuery("SELECT measured FROM " + MEASURE_TABLE + " WHERE dimension=? AND " + MEASURE_TYPE + " = " + measureType, new String[]{dimension});
            if (cursor != null) {
                if (cursor.moveToFirst())
                    returnValue = cursor.getInt(0);
                cursor.close();
            }
        }
        db.close();
        return returnValue;
    }

    /**
     * The measured size for a size the launcher reports (getMeasure with the smaller screen side as
     * suffix), or the reported size itself when nothing was measured for it.
     */
    public int getLayoutSize(String dimension, int reported, int minSide) {
        int measured = getMeasure(dimension, reported, minSide);
        // A stored 0 counts as no measurement, just like the -1 from getMeasure, so in both cases
        // the reported size is used.
        return measured > 0 ? measured : reported;
    }

    /**
     * For each "home:" row, the third colon-separated field, with every "░" turned into ":", is
     * passed to addLabel, which fills both the names list and the adapter. Links with fewer than
     * three fields are logged and skipped.
     */
    public void addHomeEntries(List<String> names, ArrayAdapter<CharSequence> adapter) {

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + COLUMN_LINK + " FROM bookmarks WHERE " + COLUMN_LINK + " LIKE 'home:%'", null);
        String[] split;
        if (cursor.moveToFirst()) {
            do {
                try {
                    split = cursor.getString(0).split(":");
                    addLabel(names, adapter, split[2].replace("░", ":"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }

    /**
     * Returns the id of the first row on exactly this widget value, sign included, whose link
     * starts with the given text, or -1 when there is none.
     */
    public int getBookmarkId(int widget, String link) {

        int id = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("bookmarks", // a. table
                columns, // b. column names
                COL_LINK_L + " AND widget=" + widget, // c. selections
                new String[]{link+"%"}, null, // e. group by
                null, // f. having
                null, // g. order by
                null); // h. limit

        // 3. if we got results get the first one
        if (cursor != null) {
            if (cursor.moveToFirst())
                id = cursor.getInt(0);
            else
                id = -1;
            cursor.close();
        }
        db.close();
        return id;
    }

    /**
     * Returns null when no row has this id.
     */
    public String getLink(long id) {

        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        // 2. build query
        Cursor cursor =
                db.query("bookmarks", // a. table
                        new String[]{COLUMN_LINK}, // b. column names
                        " id = ?", // c. selections
                        new String[]{String.valueOf(id)}, null, // e. group by
                        null, // f. having
                        null, // g. order by
                        null); // h. limit

        String link = null;
        // 3. if we got results get the first one
        if (cursor != null) {
            if (cursor.moveToFirst())
                link = cursor.getString(0);
            cursor.close();
        }
        db.close();
        return link;
    }


    /**
     * Returns the widget value as stored, so 7 gives -7 when the rows sit under -7. Returns the
     * input unchanged when it has no rows, and 0 for any negative input.
     */
    public int getMatchingWidget(int widget) {

        if (widget < 0) return  0;

        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT " + COL_POSITION + " FROM bookmarks WHERE abs(" + COL_POSITION + ")=" + widget + " LIMIT 1", null);

        int newId = widget;
        if (cursor.moveToFirst()) {
            newId = cursor.getInt(0);
        }
        cursor.close();
        db.close();

        return newId;
    }

    /**
     * Looks up the row whose id equals the argument and parses the fourth colon-separated field of
     * its link as an int. Returns -65536 when the row is missing or that field is not a number.
     */
    public int getLinkParameter(int widgetId) {
        int result = -65536;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + COLUMN_LINK + " FROM bookmarks WHERE " + COLUMN_ID + "=" + widgetId, null);
        if (cursor.moveToFirst()) {
            String[] split = (cursor.getString(0)).split(":");
            try {
                result = Integer.parseInt(split[3]);
            } catch (NumberFormatException e){
            }
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Returns the second field of each distinct "task:" link, with a fixed suffix added, ordered
     * by link. Different links that share a name collapse into one entry through the contains
     * check.
     */
    public List<String> getTaskNames() {

        List<String> tasks = new LinkedList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        // 2. build query
        String query = "SELECT DISTINCT " + COLUMN_LINK + " FROM bookmarks WHERE "+ COLUMN_LINK + " LIKE 'task:%' ORDER BY " + COLUMN_LINK + " ASC";

        Cursor cursor = db.rawQuery(query, null);
        String link;
        String[] split;
        if (cursor.moveToFirst())
            do {
                link = cursor.getString(0);
                if(link != null && link.contains(":")) {
                    split = link.split(":");
                    link = split[1] + " \ud83d\udcf1";
                    if (!tasks.contains(link))
                        tasks.add(link);
                }
            } while (cursor.moveToNext());
        cursor.close();
        db.close();
        return tasks;
    }

    /**
     * lower() on both sides makes the match case-insensitive. The pattern ends in ":%" so "ab"
     * does not match "task:abc:...". Returns the distinct signed widget values in ascending order.
     */
    public List<Integer> getTaskWidgets(String taskName) {

        List<Integer> tasks = new LinkedList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        // 2. build query
        String query = "SELECT DISTINCT " + COL_POSITION + " FROM bookmarks WHERE lower(" + COLUMN_LINK + ") LIKE ? ORDER BY " + COL_POSITION + " ASC";
        Cursor cursor = db.rawQuery(query, new String[]{"task:" + taskName.toLowerCase() + ":%"});
        if (cursor.moveToFirst())
            do {
                tasks.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        cursor.close();
        db.close();
        return tasks;
    }

    /**
     * Finds a fixed "clock:" row on the widget under either sign, or returns null. Only the first
     * match is returned.
     */
    public Bookmark getClockBookmark(int widgetId) {
        Bookmark bookmark = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + COLUMN_ID + "," + COLUMN_LINK + "," + COLUMN_SIZE + "," + COLUMN_ORDER + "," + COL_POSITION + " FROM bookmarks WHERE ABS(" + COL_POSITION + ")=" + Math.abs(widgetId) + " AND " + COLUMN_ORDER + "=" + Integer.MAX_VALUE + "  AND " + COLUMN_LINK + " LIKE 'clock:%'", null);
        if (cursor.moveToFirst()) {
            bookmark = new Bookmark(cursor.getString(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4));
            bookmark.setId(cursor.getLong(0));
        }
        cursor.close();
        db.close();
        return bookmark;
    }

    /**
     * Matches the link exactly rather than by prefix, on either sign of the widget id.
     */
    public boolean hasBookmark(String link, int widgetId){
        boolean hasBookmark = false;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + COLUMN_ID + " FROM bookmarks WHERE " + COLUMN_LINK + "=? AND ABS(" + COL_POSITION + ")=" + Math.abs(widgetId), new String[] {link});
        if (cursor.moveToFirst()){
            hasBookmark = true;
        }
        cursor.close();
        db.close();
        return hasBookmark;
    }

    /**
     * Joins the tokens' string forms with the delimiter between them. An empty array gives "".
     */
    String join(CharSequence delimiter, Object[] tokens){
        boolean firstTime = true;
        StringBuilder sb = new StringBuilder();
        for (Object token: tokens) {
            if (firstTime) {
                firstTime = false;
            } else {
                sb.append(delimiter);
            }
            sb.append(token);
        }
        return sb.toString();
    }

    /**
     * Returns the cached category, or calls fetchGenre on a miss, which blocks on the network. A
     * non-null result, including the default used after a failed fetch, is stored, so later calls
     * read it from the table.
     */
    public String getAppCategory(String link, String defaultCategory) {
        String category = null;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT category FROM apps WHERE link=?", new String[]{link});

        if (cursor.moveToFirst()) {
            category = cursor.getString(0);
        }
        else {
            category = fetchGenre(link, defaultCategory);
            if(category != null) {
                ContentValues values = new ContentValues();
                values.put("category", category);
                values.put("link", link);
                db.insert("apps", null, values);
            }
        }
        cursor.close();
        db.close();

        return  category;
    }

    /**
     * Blocks on a network request, so it must not run on the main thread. The first line
     * containing itemprop="genre" wins. The text between the next '>' and '<' is taken, and "amp;"
     * is removed so "&amp;" reads as "&". Every failure falls back to defaultCategory.
     */
    private String fetchGenre(String link, String defaultCategory) {
        String category = null;

        URLConnection urlConnection = null;
        try {
            urlConnection = new URL("https://play.google.com/store/apps/details?hl=en&id=" + link).openConnection();
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            try{
                while(category == null && (line = br.readLine()) != null) {
                    try {

                        if (line.contains("itemprop=\"genre\"")) {
                            // 16 is the length of itemprop="genre". Appending ">" and "<" ensures
                            // each indexOf finds a match. Example: ... itemprop="genre"
                            // class="x">Art &amp; Design</a> becomes "Art & Design".
                            line = line.substring(line.indexOf("itemprop=\"genre\"") + 16) + ">";
                            line = line.substring(line.indexOf(">") + 1) + "<";
                            line = line.substring(0, line.indexOf("<")).replace("amp;", "");
                            category = line;
                        }
                    }catch (Exception e){
                    }
                }
            } catch (Exception e){
            }
        } catch (Exception e) {
        }
        // The cast and disconnect are guarded together, so a non-HTTP connection is simply left
        // alone.
        if(urlConnection != null){
            try {
                ((HttpURLConnection) urlConnection).disconnect();
            } catch (Exception e) {
            }
        }

        if(category == null)
            category = defaultCategory;
        return category;
    }


    /**
     * count covers fixed and non-fixed rows, while the average, min and max use non-fixed rows
     * only. Example: sizes 3, 4 and 6 plus one fixed row give count 4, average 13 / 3 = 4 (integer
     * division), min 3 and max 6.
     */
    public SizeStats getSizeStats(int position) {

        SizeStats stats = new SizeStats();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(" + COLUMN_SIZE + "), SUM(" + COLUMN_SIZE + "), MIN("+COLUMN_SIZE+"),MAX("+COLUMN_SIZE+") FROM bookmarks WHERE ABS("+COL_POSITION+")=" + Math.abs(position) + " AND " + COLUMN_ORDER + "<" + Integer.MAX_VALUE + " ", null);

        if (cursor.moveToFirst()) {
            stats.count = cursor.getInt(0);
            // The count check prevents a division by zero on a widget with no non-fixed rows.
            stats.averageSize = stats.count == 0 ? 0 : cursor.getInt(1) / cursor.getInt(0);
            stats.minSize =  cursor.getInt(2);
            stats.maxSize =  cursor.getInt(3);
        }
        cursor.close();
        cursor = db.rawQuery("SELECT COUNT(" + COLUMN_SIZE + ") FROM bookmarks WHERE ABS("+COL_POSITION+")=" + Math.abs(position) + " AND " + COLUMN_ORDER + "=" + Integer.MAX_VALUE + " ", null);
        if (cursor.moveToFirst()) {
            stats.count += cursor.getInt(0);
        }

        cursor.close();
        db.close();

        return  stats;
    }

    /**
     * Returns the largest row count among the given widgets, never below 30 and capped at 47. An
     * empty set gives 30, and the loop stops as soon as the cap is reached.
     */
    public int getMaxWidgetCount(Set<String> widgets) {

        int maxCount = 30;

        SQLiteDatabase db = this.getReadableDatabase();
        for(String widget : widgets) {
            // Removing "-" turns "-5" into 5 for the ABS comparison.
            Cursor cursor = db.rawQuery("SELECT COUNT(" + COLUMN_SIZE + ") FROM bookmarks WHERE ABS(" + COL_POSITION + ")=" + widget.replace("-", ""), null);
            if (cursor.moveToFirst()) {
                maxCount = Math.max(maxCount, cursor.getInt(0));
            }
            cursor.close();
            if(maxCount >= 47) {
                maxCount = 47;
                break;
            }
        }
        db.close();

        return maxCount;
    }


    /**
     * A plain result holder for getSizeStats. Being an inner class, each instance is tied to a
     * BookmarkDatabase.
     */
    public class SizeStats {
        float averageSize;
        int count;
        int minSize;
        int maxSize;
    }


    // Add a new row to the database
    public long insertBookmark(Bookmark bookmark) {

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        // The id column is autoincremented, so the bookmark's own id is ignored. The returned
        // value is the new row id, or -1 when the insert fails.
        values.put(COLUMN_LINK, bookmark.getLink());
        values.put(COLUMN_SIZE, bookmark.getSize());
        values.put(COLUMN_ORDER, bookmark.getOrder());
        values.put(COL_POSITION, bookmark.getPosition());

        // 3. insert
        long id = db.insert("bookmarks", // table
                null, //nullColumnHack
                values); // key/value -> keys = column names/ values = column values

        db.close();

        return id;
    }

    /**
     * Returns the midpoint of the smallest and largest size, fixed rows included, and not the
     * mean. It is never below 1: min 2 and max 9 give 5.
     */
    public int getAverageSize(int widgetId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT MIN(" + COLUMN_SIZE + "),MAX(" + COLUMN_SIZE + ") FROM bookmarks WHERE ABS(" + COL_POSITION + ")=" + Math.abs(widgetId), null);
        int avSize = 1;
        if (cursor.moveToFirst()) {
            avSize = Math.max(1, (cursor.getInt(1) + cursor.getInt(0))/2);
        }
        cursor.close();
        db.close();
        return avSize;
    }

    /**
     * Adds the link on exactly this widget value, or, when unique is set and the link already
     * exists there, grows that row and moves it to the end. Either way the row gets sort_order =
     * max non-fixed order + 1; on an empty widget MAX is NULL, read as 0, so the order is 1.
     */
    public long insertOrUpdateBookmark(String link, int position, boolean unique) {

        long id = 0;

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        long size = 1;
        long order = 0;

        Cursor cursor = db.rawQuery("SELECT MAX(" + COLUMN_ORDER + ") FROM bookmarks WHERE " + COL_POSITION + "=" + position + " AND " + COLUMN_ORDER + "<" + Integer.MAX_VALUE + " ", null);

        if (cursor.moveToFirst()) {
            order = cursor.getInt(0) + 1;
        }
        cursor.close();

        ContentValues values = new ContentValues();
        values.put(COLUMN_ORDER, order);

        // When unique is false, the && below skips moveToFirst on the cursor that is already
        // closed.
        if (unique)
            cursor = db.rawQuery("SELECT " + COLUMN_ID + "," + COLUMN_SIZE + " FROM bookmarks WHERE " + COLUMN_LINK + "=? AND " + COL_POSITION + "=" + position, new String[]{link});

        if (unique && cursor.moveToFirst()) {
            id = cursor.getLong(0);
            // Increase size
            size = cursor.getInt(1) + 1;
            cursor.close();

            cursor = db.rawQuery("SELECT AVG(" + COLUMN_SIZE + ") FROM bookmarks WHERE " + COL_POSITION + "=" + position + " AND " + COLUMN_ORDER + "<" + Integer.MAX_VALUE + " ", null);
            if (cursor.moveToFirst()) {
                size = Math.max(size, cursor.getInt(0) + 1);
            }
            cursor.close();
            cursor = db.rawQuery("SELECT MAX(" + COLUMN_SIZE + ") FROM bookmarks WHERE " + COL_POSITION + "=" + position + " AND " + COLUMN_SIZE + " < (SELECT MAX(" + COLUMN_SIZE + ") FROM bookmarks WHERE " + COL_POSITION + "=" + position + " AND " + COLUMN_ORDER + "<" + Integer.MAX_VALUE + " )", null);
            if (cursor.moveToFirst()) {
                size = Math.min(size, cursor.getInt(0) + 3);
            }
            // values already holds the new sort_order, so the update changes both size and order.
            values.put(COLUMN_SIZE, size);
            // update
            db.update("bookmarks", //table
                    values, // column/value
                    COLUMN_ID + " = " + id, // selections
                    null); //selection args
            cursor.close();

        } else {

            if (unique)
                cursor.close();

            cursor = db.rawQuery("SELECT AVG(" + COLUMN_SIZE + ") FROM bookmarks WHERE " + COL_POSITION + "=" + position + " AND " + COLUMN_ORDER + "<" + Integer.MAX_VALUE + " ", null);
            if (cursor.moveToFirst()) {
                // A new row starts at the average size of the non-fixed rows, and on an empty
                // widget AVG is NULL, which gives 1.
                size = Math.max(1, cursor.getInt(0));
            }
            values.put(COLUMN_SIZE, size);
            values.put(COLUMN_LINK, link);
            values.put(COL_POSITION, position);
            // 3. insert
            id = db.insert("bookmarks", // table
                    null, //nullColumnHack
                    values); // key/value -> keys = column names/ values = column values
            cursor.close();
        }

        db.close();
        return id;
    }

    /**
     * For each widget, subtracts (smallest size - 1) from the non-fixed rows so the smallest
     * becomes 1. Example: sizes 4, 6 and 9 become 1, 3 and 6. The minimum is taken over fixed rows
     * too.
     */
    public void shrinkSizes(int[] positions) {
        SQLiteDatabase db = this.getWritableDatabase();
        int min;
        for (int position : positions){
            Cursor cursor = db.rawQuery("SELECT MIN(" + COLUMN_SIZE + ") FROM bookmarks WHERE ABS(" + COL_POSITION + ")=" + Math.abs(position), null);
            if (cursor.moveToFirst()) {
                min = cursor.getInt(0) - 1;
            }
            else
                min = 0;
            cursor.close();
            // A minimum of 1 or less makes min 0 or negative, and the sizes are left as they are.
            if(min > 0)
                db.execSQL("UPDATE bookmarks SET "+ COLUMN_SIZE + "="+ COLUMN_SIZE + "-" + min +" WHERE ABS(" + COL_POSITION + ")=" + Math.abs(position) + " AND " + COLUMN_ORDER + "<" + Integer.MAX_VALUE + " ");
        }
        db.close();
    }

    protected final static String MEASURE_TABLE = "measure";
    protected final static String MEASURE_DIMENSION = "dimension";
    /**
     * The measure type is stored in the column named "reported".
     */
    protected final static String MEASURE_TYPE = "reported";
    protected final static String MEASURE_SIZE= "measured";

    /**
     * Negative sizes are ignored. Otherwise it inserts or updates the row keyed by dimension + id
     * and type, which is the first key getMeasure tries.
     */
    public void saveMeasure(String dimension, int type, int size, int id) {
        if(size < 0)
            return;

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(MEASURE_DIMENSION, dimension+id);
        values.put(MEASURE_TYPE, type);
        values.put(MEASURE_SIZE, size);

        // The existence check uses the same key as the values, so repeated saves update one row
        // instead of adding duplicates.
        Cursor cursor = db.rawQuery("SELECT " + COLUMN_ID + " FROM " + MEASURE_TABLE + " WHERE " + MEASURE_DIMENSION + "=? AND " + MEASURE_TYPE + " = " + type, new String[]{dimension+id});
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                db.update(MEASURE_TABLE, //table
                        values, // column/value
                        COLUMN_ID + " = " + cursor.getInt(0), // selections
                        null); //selection args
            } else {
                db.insert(MEASURE_TABLE, // table
                        null, //nullColumnHack
                        values); // key/value -> keys = column names/ values = column values
            }
            cursor.close();
        }
        db.close();
    }

    /**
     * For "home:" links whose third field contains search, replaces every occurrence in that field
     * and keeps the previous field value as the sixth field, appending it when the link has five
     * or fewer fields. Example: "home:a:b1:c:d" with search "1" and replace "2" becomes
     * "home:a:b2:c:d:b1". Returns the updated row ids as strings.
     */
    public Set<String> replaceInLinks(String search, String replace) {
        SQLiteDatabase db = this.getWritableDatabase();
        Set<String> updatedLinks = new HashSet<>();
        // The LIKE pattern only pre-filters rows. The contains check below makes sure the match
        // lies in the third field.
        Cursor cursor = db.rawQuery("SELECT " + COLUMN_LINK + "," + COLUMN_ID + " FROM bookmarks WHERE " + COL_LINK_L, new String[]{"home:%" + search + "%"});
        String[] split;
        if (cursor.moveToFirst()) {
            do {
                try {
                    split = cursor.getString(0).split(":");
                    if(split[2].contains(search)) {
                        int id = cursor.getInt(1);
                        String nIcon = split[2];
                        if(split.length > 5)
                            split[5] = nIcon;
                        split[2] = split[2].replace(search, replace);
                        ContentValues updatedValues = new ContentValues();
                        // When index 5 exists it was already overwritten above, so nothing is
                        // appended. Otherwise the old value is added as a new trailing field.
                        updatedValues.put(BookmarkDatabase.COLUMN_LINK, join(":", split) + (split.length > 5? "" : ":" + nIcon));
                        db.update("bookmarks", updatedValues, COLUMN_ID + "=" + id, null);
                        updatedLinks.add("" + id);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return updatedLinks;
    }

    /**
     * Always fetches and stores the result with saveCategory, unlike getAppCategory, which reads
     * the table first. The result is null only when the given default is null and the fetch fails.
     */
    public String fetchAndCacheGenre(String link, String category) {
        String newCategory = fetchGenre(link, category);
        if(newCategory != null)
            saveCategory(link, newCategory);
        return newCategory;
    }

    /**
     * Adds a shortened label to the adapter and the full string to names. Strings of 10 or fewer
     * characters once "▒" is removed are skipped, and so are strings already in names. Schemes are
     * stripped first.
     */
    public void addLabel(List<String> names, ArrayAdapter<CharSequence> adapter, String string) {
        String name = "";

        if(string.replace("▒","").length() > 10 && !names.contains(string)) {
            String stripped = string.replace("https://", "").replace("http://", "");
            // The bracket form applies when the text ends in "▒y" and a "[" comes before a "]".
            // Other text takes the plain form in the else branch.
            if (stripped.endsWith("▒y") && stripped.indexOf("[") < stripped.indexOf("]")) {
                String[] split = stripped.split("\\[");
                String[] inner = split[1].split("\\]");
                inner[0].split("\\|");
                if (inner[1].endsWith("▒y"))
                    inner[1] = inner[1].substring(0, inner[1].length() - 2);
                // Keeps between 18 and 30 trailing characters of the text before "[". The shorter
                // the text after "]", the more is kept: 3 characters after it keep 27. A start
                // above 0 means text was cut, so the label is prefixed with "…".
                int start = split[0].length() - Math.max(18, 30 - inner[1].length());
                String v = split[0].substring(Math.max(0, start)) + "?" + inner[1];
                name = (start > 0?"…":"") + v.substring(0, Math.min(v.length(), 30)) + (v.length() > 31?"…":"");
            } else {
                // Plain form: the first 15 characters, "…", then up to 15 characters ending two
                // before the end. For length 40 that is characters 0 to 14 and 23 to 37. Below 17
                // characters only the head is kept.
                int l = stripped.length();
                name = stripped.substring(0, Math.min(15,l)) + "…" + (l >= 17?
                        stripped.substring(Math.max(15, l-17), l-2) : "");
            }
            // Only the displayed label has "▒" replaced by a space. names keeps the original
            // string for later duplicate checks.
            adapter.add(name.replace("▒"," "));
            names.add(string);
        }
    }

    /**
     * Every non-fixed row of the widget, under either sign, gets size 10, so the sizes start even
     * again.
     */
    public void resetSizes(int widget) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL("UPDATE bookmarks SET " + COLUMN_SIZE + "=10 WHERE ABS(" + COL_POSITION + ")=" + Math.abs(widget) + " AND " + COLUMN_ORDER + "<" + Integer.MAX_VALUE + " ");
        db.close();
    }

    /**
     * selectedIndices are row ids. For each selected "home:" link with more than five fields, the
     * third and sixth fields are swapped, which undoes or redoes the keep done by replaceInLinks.
     * Returns how many rows were swapped.
     */
    public int swapHomeEntries(Set<String> selectedIndices) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Starting with "9999" means the IN list is never empty, even for an empty selection.
        StringBuilder sb = new StringBuilder("9999");
        for (String index : selectedIndices) {
            sb.append(",").append(index);
        }
        Cursor cursor = db.rawQuery("SELECT " + COLUMN_LINK + "," + COLUMN_ID + " FROM bookmarks WHERE " + COLUMN_LINK + " LIKE 'home:%' AND " + COLUMN_ID + " IN (" + sb.toString() + ")", null);
        String[] split;
        ContentValues updatedValues;
        int count = 0;
        if (cursor.moveToFirst()) {
            do {
                try {
                    split = cursor.getString(0).split(":");
                    if(split.length > 5) {
                        int id = cursor.getInt(1);
                        String nIcon = split[2];
                        split[2] = split[5];
                        split[5] = nIcon;
                        updatedValues = new ContentValues();
                        updatedValues.put(COLUMN_LINK, join(":", split));
                        db.update("bookmarks", updatedValues, COLUMN_ID + "=" + id, null);
                        count++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Sets sort_order only. Integer.MAX_VALUE would turn the row into a fixed one.
     */
    public void setSortOrder(long id, int order) {
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        values.put(COLUMN_ORDER, order);

        db.update("bookmarks", values,COLUMN_ID + " = ?",new String[] { "" + id });
        db.close();
    }

    /**
     * Exchanges sort_order, size and widget between the two rows, while each link stays with its
     * id. Returns the widget of id1 as read before the swap, or 0 when id1 has no row.
     */
    public int swapBookmarks(long id1, long id2) {

        ContentValues values1  = new ContentValues();
        ContentValues values2  = new ContentValues();

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor= db.rawQuery("SELECT " + COLUMN_ORDER + ", " + COLUMN_SIZE + ", " + COL_POSITION +" FROM bookmarks WHERE " + COLUMN_ID + "=" + id1, null);
        int position = 0;
        if (cursor.moveToFirst()) {
            values1.put(COLUMN_ORDER, cursor.getInt(0));
            values1.put(COLUMN_SIZE, cursor.getInt(1));
            position = cursor.getInt(2);
            values1.put(COL_POSITION, position);
        }
        cursor.close();
        cursor= db.rawQuery("SELECT " + COLUMN_ORDER + ", " + COLUMN_SIZE + ", " + COL_POSITION +" FROM bookmarks WHERE " + COLUMN_ID + "=" + id2, null);
        if (cursor.moveToFirst()) {
            values2.put(COLUMN_ORDER, cursor.getInt(0));
            values2.put(COLUMN_SIZE, cursor.getInt(1));
            values2.put(COL_POSITION, cursor.getInt(2));
        }
        cursor.close();

        // Both rows were read before either update, so the second update still writes id1's
        // original values.
        db.update("bookmarks", values2, COLUMN_ID + "=" + id1, null);
        db.update("bookmarks", values1, COLUMN_ID + "=" + id2, null);

        db.close();

        return position;
    }

    /**
     * Moves rows whose link starts with the given text from exactly oldWidget, sign included, to
     * newWidget.
     */
    public void moveWidget(String link, int newWidget, int oldWidget){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE bookmarks SET " + BookmarkDatabase.COL_POSITION + "=" + newWidget + " WHERE " + BookmarkDatabase.COLUMN_LINK + " LIKE ? AND " + BookmarkDatabase.COL_POSITION + "=" + oldWidget, new String[]{link + "%"});
        db.close();
    }

    /**
     * Updates the category when the link is already cached and inserts it otherwise, so each call
     * leaves one row per link if none existed before.
     */
    public void saveCategory(String link, String category){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values  = new ContentValues();
        values.put("category", category);
        int rowsUpdated = db.update("apps", values, BookmarkDatabase.COLUMN_LINK + " = ?", new String[] {link});
        if(rowsUpdated < 1) {
            values.put(BookmarkDatabase.COLUMN_LINK, link);
            db.insert("apps", null, values);
        }
        db.close();
    }

    /**
     * Moves the old widget's rows to newId, rescaling non-fixed sizes into the new widget's range.
     * A narrower old range is stretched: new 4..10 with old 2..5 gives factor 2, so 2 maps to 4
     * and 5 to 10. A wider one is shifted to centre on the new midpoint: new 4..6 with old 1..9
     * gives start 1, factor 1.
     */
    public void mergeWidgets(int newId, int oldId) {
        SQLiteDatabase db = this.getWritableDatabase();
        double factor = 1;
        Cursor cursor = db.rawQuery("SELECT MIN("+COLUMN_SIZE+"),MAX("+COLUMN_SIZE+") FROM bookmarks WHERE ABS("+COL_POSITION+")=" + Math.abs(newId) + " AND " + COLUMN_ORDER + "<" + Integer.MAX_VALUE + " ", null);
        int maxGlobal = 1;
        int minGlobal = 0;
        if (cursor.moveToFirst()) {
            minGlobal = cursor.getInt(0);
            maxGlobal = cursor.getInt(1);
        }
        cursor.close();
        cursor = db.rawQuery("SELECT MIN("+COLUMN_SIZE+"),MAX("+COLUMN_SIZE+") FROM bookmarks WHERE ABS("+COL_POSITION+")=" + Math.abs(oldId) + " AND " + COLUMN_ORDER + "<" + Integer.MAX_VALUE + " ", null);
        int maxLocal = 0;
        int minLocal = 0;
        if (cursor.moveToFirst()) {
            minLocal = cursor.getInt(0);
            maxLocal = cursor.getInt(1);
        }
        cursor.close();

        if(maxLocal != minLocal && maxGlobal != minGlobal){
            if(maxLocal - minLocal >= maxGlobal - minGlobal)
                minGlobal = (maxGlobal + minGlobal)/2 - (maxLocal - minLocal) / 2;
            else
                factor = (double) (maxGlobal - minGlobal) / (maxLocal - minLocal);
        }
        // With a single new size, or an empty new widget (0 and 0), the start is moved down by
        // half the old spread. The SQL below then raises any start below 1 to 1.
        if(minGlobal == maxGlobal)
            minGlobal -= (maxLocal - minLocal) / 2;

        db.execSQL("UPDATE bookmarks SET " + COL_POSITION + "=" + newId + ", " + COLUMN_SIZE+ "=CAST(("+COLUMN_SIZE + "-" + minLocal + ")*"+factor + " AS INTEGER)+" + (minGlobal <1?1:minGlobal) + " WHERE ABS(" + COL_POSITION + ")=" + Math.abs(oldId) + " AND " + COLUMN_ORDER + "<" + Integer.MAX_VALUE + " ");
        // Fixed rows keep their size. They follow to newId, or are deleted when newId is 0,
        // without touching icon files.
        if(newId != 0)
            db.execSQL("UPDATE bookmarks SET " + COL_POSITION + "=" + newId + " WHERE ABS(" + COL_POSITION + ")=" + Math.abs(oldId) + " AND " + COLUMN_ORDER + "=" + Integer.MAX_VALUE + " ");
        else
            db.execSQL("DELETE FROM bookmarks WHERE ABS(" + COL_POSITION + ")=" + Math.abs(oldId) + " AND " + COLUMN_ORDER + "=" + Integer.MAX_VALUE + " ");
        db.close();
    }

    /**
     * Grows a row after use and returns its stored widget value. If the handle cannot be opened,
     * it retries once after one second when repeated is set, and otherwise returns 0. Fixed rows
     * are left unchanged.
     */
    public int bumpBookmark(long id, SafePrefs prefs, boolean repeated) {

        SQLiteDatabase db = null;

        int position = 0;

        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            if(repeated) {
                try {
                    Thread.sleep(1000);
                    db = this.getWritableDatabase();
                } catch (Exception e1) {
                    return 0;
                }
            }
            else
                return 0;
        }

        try {
            Cursor cursor = db.rawQuery("SELECT " + COLUMN_SIZE + ", " + COL_POSITION + ", " + COLUMN_ORDER + "  FROM bookmarks WHERE " + COLUMN_ID + "=" + id, null);
            int size = 1;
            int order = 0;
            if (cursor.moveToFirst()) {
                size = cursor.getInt(0);
                position = cursor.getInt(1);
                order = cursor.getInt(2);
            }
            cursor.close();
            if (order == Integer.MAX_VALUE) {
                db.close();
                return  position;
            }
            // The per-widget "freeze<id>" flag, or "freeze" for widget 0, falls back to the global
            // "freeze" flag.
            boolean freeze = prefs.getBoolean("freeze" + (position == 0 ? "" : Math.abs(position)), prefs.getBoolean("freeze", false));
            boolean recenter = BubbleHelper.getBoolForId(Math.abs(position), prefs, "recenter", false);
            int max = 1;
            // A frozen widget without recenter needs no change. Frozen with recenter still updates
            // the order below.
            if (freeze && !recenter){
                db.close();
                return  position;
            }
            // Reads the largest size and the largest order among the non-fixed rows on exactly
            // this widget value.
            cursor = db.rawQuery("SELECT MAX(" + COLUMN_SIZE + "),max(" + COLUMN_ORDER + ") FROM bookmarks WHERE " + COL_POSITION + "=" + position + " AND " + COLUMN_ORDER + "<" + Integer.MAX_VALUE + " ", null);

            if (cursor.moveToFirst()) {
                max = cursor.getInt(0);
                order = cursor.getInt(1);
            }
            cursor.close();
            if(!freeze) {

                cursor = db.rawQuery("SELECT MAX(" + COLUMN_SIZE + ") FROM bookmarks WHERE " + COL_POSITION + "=" + position + " AND " + COLUMN_SIZE + " < (SELECT MAX(" + COLUMN_SIZE + ") FROM bookmarks WHERE " + COL_POSITION + "=" + position + " AND " + COLUMN_ORDER + "<" + Integer.MAX_VALUE + " )", null);
                int nextMax = 0;
                if (cursor.moveToFirst()) {
                    nextMax = cursor.getInt(0);
                }
                cursor.close();

                // Growth depends on the second-largest size. Example with max 9 and next 6: a row
                // at 5 grows to min(6, 9) = 6. A row at 9 ends at 9 while the other rows at 9 drop
                // to 8, and with no smaller size the row just grows by 1.
                if (size == max && nextMax > 0) {
                    size = nextMax + 3;
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_SIZE, size - 1);
                    db.update("bookmarks", values,
                            COLUMN_SIZE + " = " + max + " AND " + COL_POSITION + "=" + position, null);
                } else if (nextMax == 0) {
                    size = size + 1;
                } else {
                    size = Math.min(size + 1, nextMax + 3);
                }
            }
            ContentValues values = new ContentValues();
            if(!freeze)
                values.put(COLUMN_SIZE, size);
            // With recenter the row gets max order + 1, which moves it to the end of the sort
            // order.
            if(recenter)
                values.put(COLUMN_ORDER, order + 1);

            db.update("bookmarks", values,
                    COLUMN_ID + " = " + id, null);

        }catch (Exception e) {
            e.printStackTrace();
        }
        // The handle is closed even after a logged failure, because the catch only wraps the
        // queries.
        db.close();
        return  position;
    }

    // Updating single row in database
    public int updateBookmark(Bookmark bookmark) {

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues
        ContentValues values = new ContentValues();
        // Writes link, size, order and widget from the bookmark to the row with its id, and
        // returns the number of rows changed, which is 0 when no row has that id.
        values.put(COLUMN_LINK, bookmark.getLink());
        values.put(COLUMN_SIZE, bookmark.getSize());
        values.put(COLUMN_ORDER, bookmark.getOrder());
        values.put(COL_POSITION, bookmark.getPosition());

        // 3. update
        int i = db.update("bookmarks", //table
                values, // column/value
                COLUMN_ID + " = ?", // selections
                new String[]{String.valueOf(bookmark.getId())}); //selection args

        // 4. close
        db.close();

        return i;

    }

    /**
     * Replaces the link of one row. Size, order and widget are unchanged.
     */
    public void setLink(long id, String link) {
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues
        ContentValues values = new ContentValues();
        values.put(COLUMN_LINK, link);
        db.update("bookmarks", values, COLUMN_ID + " = ?",new String[]{String.valueOf(id)});
        db.close();
    }

    // Check whether the contact is on a widget outside the given list
    public boolean hasContact(String contactId, String widgets) {
        boolean hasSlot = false;
        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        // Excluding both ABS and -ABS means a listed id of either sign rules out both signs of
        // that widget. The contact pattern is a prefix match on "contact:" + contactId.
        Cursor cursor = db.rawQuery("SELECT " + COLUMN_ID + " FROM bookmarks WHERE " + COLUMN_LINK + " LIKE ? AND ABS(" + COL_POSITION + ") NOT IN (" + widgets + ") AND -ABS(" + COL_POSITION + ") NOT IN (" + widgets + ")" , new String[]{"contact:" + contactId + "%"});

        if (cursor.moveToFirst()) {
            hasSlot = true;
        }

        cursor.close();
        db.close();
        return  hasSlot;
    }

    /**
     * With remove set, first collects the row ids (not widget ids) of the task's rows, matched
     * case-insensitively. Then, unless widget is null, moves every such row to widget. Returns the
     * collected ids, which are empty when remove is false.
     */
    public List<Integer> assignTaskWidget(String taskName, boolean remove, Integer widget) {

        List<Integer> taskWidgets = new LinkedList<>();

        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        if(remove){
            Cursor cursor = db.rawQuery("SELECT " + COLUMN_ID + " FROM bookmarks WHERE lower(" + COLUMN_LINK + ") LIKE ?" , new String[]{"task:" + taskName.toLowerCase() + ":%"});
            if (cursor.moveToFirst())
                do {
                    taskWidgets.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            cursor.close();
        }

        // With a null widget the call only collects ids and nothing is changed.
        if (widget == null) {
            db.close();
            return taskWidgets;
        }

        db.execSQL("UPDATE bookmarks SET " + COL_POSITION + "=" + widget + " WHERE lower(" + COLUMN_LINK + ") LIKE ?", new Object[]{"task:" + taskName.toLowerCase() + ":%"});

        db.close();
        return taskWidgets;
    }

}
