/*
 * Persists bubble bookmarks, app categories and screen-dimension corrections in one SQLite
 * database of three tables, and most public methods open a database handle and close it before
 * returning. Bookmarks are grouped by an integer widget id: getAllAppLinks reads positive ids and
 * getAllContactLookups reads negative ones, while most other queries match ABS(widget) so both
 * signs count as one widget. Sizes grow through addBookmark and updateBookmark, and
 * getAllBookmarks trims them to a per-widget limit and rebases them. The delete paths also remove
 * the link<id>.png and icon<id>.png files in the app's files directory. App categories come from
 * the apps table and, on a miss, are scraped from the Play Store details page.
 */
package dyna.logix.bookmarkbubbles;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.PhoneWear;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.aP;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MySQLiteHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which
     * rebuilds all three tables and copies their rows across.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "BookmarkDB.db";
    private static final String TABLE_BOOKMARKS = "bookmarks";
    private static final String TABLE_APPS = "apps";
    private static final String TABLE_MEASURE = "measure";


    private static final String KEY_ID = "id";
    private static final String KEY_LINK = "link";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_SIZE = "size";
    private static final String KEY_ORDER = "sort_order";
    private static final String KEY_WIDGET = "widget";
    private static final String KEY_DIMENSION = "dimension";
    private static final String KEY_REPORTED = "reported";
    private static final String KEY_MEASURED = "measured";

    /**
     * This order fixes the cursor indexes getBookmark reads: 0 id, 1 link, 2 size, 3 sort_order, 4
     * widget.
     */
    private static final String[] COLUMNS = {KEY_ID, KEY_LINK, KEY_SIZE, KEY_ORDER, KEY_WIDGET};
    private static final String[] APP_COLUMNS = {KEY_ID, KEY_LINK, KEY_CATEGORY};
    /**
     * Marker searched for in each line of the Play Store page; getCategory takes the text after
     * it, up to the next '<', as the category.
     */
    final String POS = "itemprop=\"genre\">";

    /**
     * Used for the files directory that holds per-bookmark images, and for SafePrefs when reading
     * the per-widget bookmark limit.
     */
    private Context context;

    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters beyond the schema. getAllBookmarks reads SELECT * by position and
        // onUpgrade copies rows with INSERT ... SELECT *, and both rely on id, link, size,
        // sort_order, widget in this order.
        String CREATE_BOOKMARK_TABLE = "CREATE TABLE " + TABLE_BOOKMARKS + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_LINK + " TEXT, " + KEY_SIZE + " INTEGER, " + KEY_ORDER + " INTEGER, " + KEY_WIDGET + " INTEGER )";

        db.execSQL(CREATE_BOOKMARK_TABLE);

        String CREATE_APPS_TABLE = "CREATE TABLE " + TABLE_APPS + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_LINK + " TEXT, " + KEY_CATEGORY + " TEXT )";

        db.execSQL(CREATE_APPS_TABLE);


        String CREATE_MEASURE_TABLE = "CREATE TABLE " + TABLE_MEASURE + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_DIMENSION + " TEXT, " + KEY_REPORTED + " INTEGER, " + KEY_MEASURED + " INTEGER )";

        db.execSQL(CREATE_MEASURE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each flag records whether the matching table existed and was renamed. Renaming a missing
        // table throws; the exception is caught and clears the flag, so no copy is attempted.
        boolean oldbook = true;
        boolean oldapp = true;
        boolean oldmeasure = true;

        // Drops any leftover _OLD table first so the rename below cannot collide with it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKMARKS + "_OLD");

        try{
            db.execSQL("ALTER TABLE " + TABLE_BOOKMARKS + " RENAME TO " + TABLE_BOOKMARKS + "_OLD");}
        catch(Exception e)
        {
            oldbook=false;
        }

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPS + "_OLD");

        try{
            db.execSQL("ALTER TABLE " + TABLE_APPS + " RENAME TO " + TABLE_APPS + "_OLD");}
        catch(Exception e)
        {
            oldapp=false;
        }

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEASURE + "_OLD");

        try{
            db.execSQL("ALTER TABLE " + TABLE_MEASURE + " RENAME TO " + TABLE_MEASURE + "_OLD");}
        catch(Exception e)
        {
            oldmeasure=false;
        }


        // Recreates all three tables with the current schema. It must run after the renames,
        // because the CREATE statements would fail while the original names are still taken.
        this.onCreate(db);

        if(oldbook){
            // Copies by column position, so the old table must have the same number of columns in
            // the same order as the new one; otherwise execSQL throws here.
            db.execSQL("INSERT INTO " + TABLE_BOOKMARKS + " SELECT * FROM " + TABLE_BOOKMARKS + "_OLD");}
        // Dropped whether or not the copy ran, leaving only the current tables.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKMARKS + "_OLD");

        if(oldapp){
            db.execSQL("INSERT INTO " + TABLE_APPS + " SELECT * FROM " + TABLE_APPS + "_OLD");}
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPS + "_OLD");

        if(oldmeasure){
            db.execSQL("INSERT INTO " + TABLE_MEASURE + " SELECT * FROM " + TABLE_MEASURE + "_OLD");}
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEASURE + "_OLD");
    }

    /**
     * Reports whether a row with this exact link exists under the widget id of either sign. For
     * example, a row stored under -5 is found for widget 5 or -5.
     */
    public boolean hasBookmark(String link, int widget)
    {
        boolean ret=true;
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT " + KEY_ID + " FROM " + TABLE_BOOKMARKS + " WHERE " + KEY_LINK + "=? AND ABS(" + KEY_WIDGET + ")=" + Math.abs(widget),
                new String[]{link});
        if (cursor.moveToFirst()) {
            cursor.close();
            db.close();
        }
        else
        {
            ret=false;
            cursor.close();
            db.close();
        }

        return ret;
    }

    /**
     * Either bumps an existing bookmark with the same link and exact widget, or inserts a new one,
     * and returns that bookmark's row id. In both cases its sort_order becomes one past the
     * widget's current maximum, making it the newest entry.
     */
    public long addBookmark(String link, int widget) {
        long ret=0;
        SQLiteDatabase db = this.getWritableDatabase();
        // An aggregate with no GROUP BY always returns one row, so moveToFirst succeeds even on an
        // empty widget. The NULL maximum then reads as 0 through the cursor, giving order 1.
        Cursor cursor = db.rawQuery("SELECT MAX(" + KEY_ORDER + ") FROM " + TABLE_BOOKMARKS + " WHERE " + KEY_WIDGET + "=" + widget, null);
        long order=0;
        if (cursor.moveToFirst()) {
            order=cursor.getInt(0)+1;

        }
        cursor.close();
        ContentValues values = new ContentValues();
        values.put(KEY_ORDER, order);
        // Matches the widget exactly, sign included, unlike hasBookmark; so the same link stored
        // under -widget is treated as a new bookmark.
        cursor = db.rawQuery("SELECT " + KEY_ID + "," + KEY_SIZE + " FROM " + TABLE_BOOKMARKS + " WHERE " + KEY_LINK + "=? AND " + KEY_WIDGET + "=" + widget, new String[]{link});
        if (cursor.moveToFirst()) {
            ret=cursor.getLong(0);
            // Size grows by one, is raised to at least the widget's average plus one, then capped
            // at the second-largest size plus three. Example with sizes 2, 4, 10 and this row at
            // 4: 4+1=5; the average 5.33 reads as 5, giving 6; the second largest is 4, so the cap
            // is 7; the result is 6.
            long size=cursor.getInt(1)+1;
            cursor.close();
            cursor = db.rawQuery("SELECT AVG(" + KEY_SIZE + ") FROM " + TABLE_BOOKMARKS + " WHERE " + KEY_WIDGET + "=" + widget, null);
            if (cursor.moveToFirst()) {
                size=Math.max(size, cursor.getInt(0)+1);
            }
            cursor.close();

            // Finds the second-largest distinct size, the largest size below the maximum. When
            // every size is equal no row qualifies, the NULL reads as 0 and the cap becomes 3.
            cursor = db.rawQuery("SELECT MAX(" + KEY_SIZE + ") FROM " + TABLE_BOOKMARKS + " WHERE " + KEY_WIDGET + "=" + widget + " AND " + KEY_SIZE + " < (SELECT MAX(" + KEY_SIZE + ") FROM " + TABLE_BOOKMARKS + " WHERE " + KEY_WIDGET + "=" + widget + ")",  null);
            if (cursor.moveToFirst()) {
                size=Math.min(size, cursor.getInt(0)+3);
            }
            values.put(KEY_SIZE, size);
            // Writes both the new size and the new order held in values.
            db.update(TABLE_BOOKMARKS, // table
                    values, // column/value
                    KEY_ID + " = " + ret, // selections
                    null); // selection args

            cursor.close();
        }
        else
        {

            // A new bookmark starts at the widget's average size, never below 1. For example,
            // sizes 2 and 7 average 4.5, which reads as 4, so the new row gets size 4.
            long size=1;
            cursor = db.rawQuery("SELECT AVG(" + KEY_SIZE + ") FROM " + TABLE_BOOKMARKS + " WHERE " + KEY_WIDGET + "=" + widget, null);
            if (cursor.moveToFirst()) {
                size=Math.max(size, cursor.getInt(0));
            }
            values.put(KEY_SIZE, size);
            values.put(KEY_LINK, link);
            values.put(KEY_WIDGET, widget);
            // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
            ret= db.insert(TABLE_BOOKMARKS, // table
                    null, // nullColumnHack
                    values); // key/value -> keys = column names/ values = column values

            cursor.close();
        }

        db.close();
        return ret;
    }

    /**
     * Update-or-insert keyed by link: when the update matched no row, a new row with link and
     * category is added.
     */
    public void updateApp(String link, String category)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_CATEGORY, category);
        int i = db.update(TABLE_APPS, // table
                values, // column/value
                KEY_LINK + " = ?", // selections
                new String[]{link});
        if(i<1){
            values.put(KEY_LINK, link);
            db.insert(TABLE_APPS, // table
                    null, // nullColumnHack
                    values); // key/value -> keys = column names/ values = column values

        }
        db.close();
    }

    /**
     * Inserts without checking for an existing row, so repeated calls for one link add duplicate
     * rows, and lookupApp reads only one of them.
     */
    public void addApp(String link, String category)
    {
        SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_CATEGORY, category);
            values.put(KEY_LINK, link);
            db.insert(TABLE_APPS, // table
                    null, // nullColumnHack
                    values); // key/value -> keys = column names/ values = column values


        db.close();
    }

    /**
     * Fetches the English Play Store details page for package id link and scans it line by line
     * until a line holds the POS marker. Any exception is swallowed and the unknown value is
     * returned instead, including a network error or Android refusing network access on the main
     * thread.
     */
    private String getCategory(String link, String unknown)
    {
        String ret = null;
        URLConnection uc = null;
        BufferedReader br = null;
        try {
            URL oracle = new URL("https://play.google.com/store/apps/details?hl=en&id=" + link);

            uc = oracle.openConnection();
            InputStream is = uc.getInputStream();
            br = new BufferedReader(new InputStreamReader(is));

            String s;
            while (ret == null && ((s = br.readLine()) != null)) {
                try {
                    if (s.contains(POS)) {
                        // Appending '<' guarantees indexOf finds one, so a line that ends right
                        // after the genre text still yields it.
                        ret = s.substring(s.indexOf(POS) + POS.length()) + "<";
                        // Removing "amp;" turns the HTML entity "&amp;" back into "&".
                        ret = ret.substring(0, ret.indexOf("<")).replace("amp;", "");
                    }

                } catch (Exception e) {
                }
            }
        }
        catch(Exception e){}
        finally {
            // Closing the reader and disconnecting run even when reading failed; a close error is
            // ignored.
            try {
                if (br != null) br.close();
            } catch (Exception e) {
            }
            if (uc instanceof HttpURLConnection)
                ((HttpURLConnection) uc).disconnect();
        }

        // Both a page without the marker and a failed fetch end here.
        if(ret==null) ret=unknown;
        return ret;
    }

    /**
     * Fetches the category again, bypassing the cache, and stores the result with updateApp.
     * Because getCategory falls back to unknown, a failed fetch stores unknown; nothing is stored
     * only when unknown itself is null.
     */
    public String rereadApp(String link, String unknown)
    {
        String ret=getCategory(link,unknown);
        if(ret!=null){
            updateApp(link,ret);
        }
        return ret;
    }

    /**
     * Cache-first lookup: a stored category is returned without network access, and on a miss the
     * category is fetched and stored. A failed fetch stores the unknown fallback too, so later
     * lookups return it without refetching until rereadApp or truncateApps changes the row.
     */
    public String lookupApp(String link, String unknown)
    {
        String ret;
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT " + KEY_CATEGORY + " FROM " + TABLE_APPS + " WHERE " + KEY_LINK + "=?", new String[]{link});

        if (cursor.moveToFirst()) {
            ret = cursor.getString(0);
        }
        else{
            ret= getCategory(link,unknown);
            if(ret!=null)
            {
                ContentValues values = new ContentValues();
                values.put(KEY_CATEGORY, ret);
                values.put(KEY_LINK, link);
                db.insert(TABLE_APPS, // table
                        null, // nullColumnHack
                        values); // key/value -> keys = column names/ values = column values
            }

        }
        cursor.close();
        db.close();

        return ret;
    }

    /**
     * Inserts the bookmark's link, size, order and widget as given. Its id is not written, so the
     * database assigns a new one.
     */
    public void addBookmark(Bookmark book) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_LINK, book.getLink());
        values.put(KEY_SIZE, book.getSize());
        values.put(KEY_ORDER, book.getOrder());
        values.put(KEY_WIDGET, book.getWidget());

        db.insert(TABLE_BOOKMARKS, // table
                null, // nullColumnHack
                values); // key/value -> keys = column names/ values = column values

        db.close();
    }

    /**
     * Reads one bookmark by id. The id must exist: with no row, moveToFirst fails and the first
     * getString call throws.
     */
    public Bookmark getBookmark(int id) {

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor =
                db.query(TABLE_BOOKMARKS, // a. table
                        COLUMNS, // b. column names
                        " id = ?", // c. selections
                        new String[]{String.valueOf(id)}, // d. selections args
                        null, // e. group by
                        null, // f. having
                        null, // g. order by
                        null); // h. limit

        if (cursor != null)
            cursor.moveToFirst();

        Bookmark book = new Bookmark();
        book.setId(Integer.parseInt(cursor.getString(0)));
        book.setLink(cursor.getString(1));
        book.setSize(cursor.getInt(2));
        book.setOrder(cursor.getInt(3));
        book.setWidget(cursor.getInt(4));

        cursor.close();
        db.close();

        return book;
    }

    public List<String> getAppCategories()
    {
        return getAppCategories(null);
    }

    /**
     * Returns the distinct stored categories in ascending order, preceded by first when it is
     * non-null. first stays in the list even if it also appears in the table.
     */
    public List<String> getAppCategories(String first)
    {
        List<String> books = new LinkedList<String>();

        if(first!=null)
            books.add(first);

        String query = "SELECT DISTINCT " + KEY_CATEGORY + " FROM " + TABLE_APPS + " ORDER BY " + KEY_CATEGORY + " ASC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {

                books.add(cursor.getString(0));


            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return books;
    }

    public int countBookmarks(int widget)
    {
        int ret=0;
        // Counts rows under the widget id of both signs; for example, widget 3 or -3 counts the
        // rows under 3 and under -3.
        String query = "SELECT COUNT(" + KEY_ID + ") FROM " + TABLE_BOOKMARKS + " WHERE ABS(" + KEY_WIDGET + ")=" + Math.abs(widget);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            ret=cursor.getInt(0);
        }
        cursor.close();
        db.close();

        return ret;
    }


    /**
     * Returns the links of rows with positive widget ids when widget is 0, otherwise of rows with
     * exactly that widget id, in both cases leaving out the ids listed in orphans. orphans is
     * pasted into the SQL as a comma-separated list, so it must be a valid list of numbers.
     */
    public List<String> getAllAppLinks(int widget, String orphans) {
        List<String> books = new LinkedList<String>();
        String query = "SELECT " + KEY_LINK +
                " FROM " + TABLE_BOOKMARKS + " WHERE " + KEY_WIDGET + " NOT IN (" + orphans + ") AND " + KEY_WIDGET + (widget == 0 ? ">0" : "=" + widget);

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
              books.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return books;
    }

    /**
     * Same selection as getAllAppLinks, but widget 0 selects negative widget ids. Each link is
     * split on ':' and the second piece is returned, so "x:42:y" gives "42". A link without ':'
     * throws inside the loop; the exception is printed and that row is skipped.
     */
    public List<String> getAllContactLookups(int widget, String orphans) {
        List<String> books = new LinkedList<String>();
        String query = "SELECT " + KEY_LINK +
                " FROM " + TABLE_BOOKMARKS + " WHERE " + KEY_WIDGET + " NOT IN (" + orphans + ") AND " + KEY_WIDGET + (widget == 0 ? "<0" : "=" + widget);

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                try{
                    books.add(cursor.getString(0).split(":")[1]);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return books;
    }

    /**
     * Returns how many more bookmarks the widget can take. It returns 9999 when the
     * del_dwarfs<widget> preference is on or unset; otherwise it returns the widget's limit from
     * BubbleHelper minus the current count, which can be zero or negative.
     */
    public int fitBookmark(SharedPreferences sharedPref, int widget){
        int ret=0;
        if(sharedPref.getBoolean("del_dwarfs" + widget, true))
        {
            ret=9999;
        }
        else {
            ret = BubbleHelper.getMaxValue(widget, SafePrefs.ofDefault(context))  - countBookmarks(widget);
        }
        return ret;
    }

    /**
     * Same as the four-argument version without PhoneWear, so trimming removes no contacts.
     */
    public List<Bookmark> getAllBookmarks(int widget, boolean del_dwarfs, boolean pro) {
        return getAllBookmarks( widget,  del_dwarfs,  pro, null);
    }

    /**
     * Trims the widget's bookmarks to fit, then returns them highest sort_order first with sizes
     * rebased so the smallest is 1, followed by the extra entries. widget must be non-negative: it
     * is compared with ABS(widget) without Math.abs, so a negative value matches no rows.
     */
    public List<Bookmark> getAllBookmarks(int widget, boolean del_dwarfs, boolean pro, PhoneWear phoneWear) {
        int min=1;
        int max=1;

        List<Bookmark> books = new LinkedList<Bookmark>();

        SQLiteDatabase db = this.getWritableDatabase();

        int sum=0;
        int cnt=0;
        boolean fit=true;
        // Repeats until the size span (max-min+1) is at most 20 and the count is within the widget
        // limit; when del_dwarfs is false it stops at once. Example: sizes 1, 5 and 25 give span
        // 25, so every size-1 row is deleted; the next pass sees sizes 5 and 25, span 21, and
        // deletes the size-5 rows.
        while(fit) {
            Cursor cursor = db.rawQuery("SELECT MIN(" + KEY_SIZE + "), MAX(" + KEY_SIZE + "), COUNT(" + KEY_ID + ") FROM " + TABLE_BOOKMARKS + " WHERE ABS(" + KEY_WIDGET + ")=" + widget, null);

            if (cursor.moveToFirst()) {
                min = cursor.getInt(0);
                // From here max holds the span of sizes, not the largest size.
                max = cursor.getInt(1)-min+1;
                cnt = cursor.getInt(2);
            }
            cursor.close();
            // The limit comes from BubbleHelper for this widget and the default preferences.
            if(max>20||cnt>BubbleHelper.getMaxValue(widget, SafePrefs.ofDefault(context))){
                if(del_dwarfs){
                    String q;
                    // If the span is too wide, every row at the smallest size is removed.
                    // Otherwise the count exceeds the limit, and the surplus is removed: smallest
                    // size first, lowest sort_order among ties.
                    if(max>20)
                        q="SELECT " + KEY_ID + " FROM " + TABLE_BOOKMARKS + " WHERE " + KEY_SIZE + "=" + min + " AND ABS(" + KEY_WIDGET + ")=" + widget;
                    else
                        q="SELECT " + KEY_ID + " FROM " + TABLE_BOOKMARKS + " WHERE ABS(" + KEY_WIDGET + ")=" + widget + " ORDER BY " + KEY_SIZE + " ASC, " + KEY_ORDER + " ASC LIMIT " + (cnt - BubbleHelper.getMaxValue(widget, SafePrefs.ofDefault(context)));

                    cursor = db.rawQuery(q, null);

                    File dir = context.getFilesDir();

                    if (cursor.moveToFirst()) {
                        do {
                            // Image files and paired contacts are removed before the rows, while
                            // the ids can still be read from the query.
                            File file = new File(dir, "link" + cursor.getInt(0) + ".png");
                            if (file.exists())
                                file.delete();
                            file = new File(dir, "icon" + cursor.getInt(0) + ".png");
                            if (file.exists())
                                file.delete();
                            if(phoneWear!=null)
                                phoneWear.deleteContact(""+cursor.getInt(0));
                        } while (cursor.moveToNext());
                    }

                    cursor.close();

                    // Reuses the victim query as a subquery, so exactly the rows whose files were
                    // removed are deleted.
                    db.execSQL("DELETE FROM " + TABLE_BOOKMARKS + " WHERE " + KEY_ID + " IN (" + q + ")");
                }
                else
                    fit=false;
            }
            else
                fit=false;
        }

        // SELECT * columns are read by position in the order onCreate defines. min comes from the
        // last loop pass, which ran after any deletions, so it matches the current rows.
        String query = "SELECT  * FROM " + TABLE_BOOKMARKS + " WHERE ABS(" + KEY_WIDGET + ")=" + widget + " ORDER BY " + KEY_ORDER + " DESC";
        Cursor cursor = db.rawQuery(query, null);
        cnt=0;
        if (cursor.moveToFirst()) {

            do {
                Bookmark book = new Bookmark();
                book.setId(cursor.getInt(0));
                book.setLink(cursor.getString(1));
                book.setSize(cursor.getInt(2)-min+1);
                sum+=(cursor.getInt(2)-min+1);
                book.setOrder(cursor.getInt(3));
                book.setWidget(cursor.getInt(4));
                cnt+=1;
                books.add(book);
            } while (cursor.moveToNext());
            cursor.close();

            // Without pro, more than five bookmarks add an 'editbuy' entry with id -100 and the
            // average rebased size. That entry also counts toward the totals used for the 'edit'
            // entry.
            if(!pro&&cnt>5){
                Bookmark book = new Bookmark();
                book.setId(-100);
                book.setLink("editbuy");
                book.setSize(sum / cnt);
                book.setOrder(0);
                books.add(book);
                sum+=sum / cnt;
                cnt+=1;
            }

            // The 'edit' entry gets the average size and an order past the sum. Example: rebased
            // sizes 1, 2, 3 give sum 6 and cnt 3, so size 2 and order 6+1+2=9. An empty widget
            // takes the else branch and returns an empty list without these entries.
            Bookmark book = new Bookmark();
            book.setLink("edit");
            book.setSize(cnt>0? sum/cnt:1);
            book.setOrder(sum>0? sum+1+(sum/cnt):0);
            books.add(book);

            db.close();
        }
        else {
            cursor.close();
            db.close();
        }

        return books;
    }

    /**
     * Grows one bookmark's size after use and returns its stored widget id, or 0 when the id is
     * not found. Nothing changes when the freeze preference is on: the per-widget key is checked
     * first, then the global aP.freeze key, then aP.dFreeze.
     */
    public int updateBookmark(long id, SharedPreferences sharedPref)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        int size=1;
        int max=1;
        int second=0;
        int widget=0;
        Cursor cursor = db.rawQuery("SELECT " + KEY_SIZE + ", " + KEY_WIDGET + " FROM " + TABLE_BOOKMARKS + " WHERE " + KEY_ID + "=" + id, null);
        if (cursor.moveToFirst()) {
            size=cursor.getInt(0);
            widget=cursor.getInt(1);
        }
        cursor.close();

        // The per-widget key is aP.freeze followed by the absolute widget id, or aP.freeze alone
        // for widget 0.
        if(!sharedPref.getBoolean(aP.freeze + (widget==0?"":Math.abs(widget)), sharedPref.getBoolean(aP.freeze, aP.dFreeze))) {
            cursor = db.rawQuery("SELECT MAX(" + KEY_SIZE + ") FROM " + TABLE_BOOKMARKS + " WHERE " + KEY_WIDGET + "=" + widget, null);
            if (cursor.moveToFirst()) {
                max = cursor.getInt(0);
            }
            cursor.close();
            cursor = db.rawQuery("SELECT MAX(" + KEY_SIZE + ") FROM " + TABLE_BOOKMARKS + " WHERE " + KEY_WIDGET + "=" + widget + " AND " + KEY_SIZE + " < (SELECT MAX(" + KEY_SIZE + ") FROM " + TABLE_BOOKMARKS + " WHERE " + KEY_WIDGET + "=" + widget + ")",  null);
            if (cursor.moveToFirst()) {
                second = cursor.getInt(0);
            }
            cursor.close();

            // If this bookmark is the largest and a smaller size exists, every row at the maximum,
            // this one included, drops to second+2 and this row is then set to second+3. For
            // example, sizes 2, 5, 9 with this row at 9 become 2, 5, 8, and any other 9 becomes 7.
            // If no smaller size exists (second reads 0), the size simply increments. Otherwise it
            // grows by one but not past second+3.
            if (size == max && second > 0) {
                size = second + 3;
                ContentValues values = new ContentValues();
                values.put(KEY_SIZE, size - 1);

                db.update(TABLE_BOOKMARKS, // table
                        values, // column/value
                        KEY_SIZE + " = " + max + " AND " + KEY_WIDGET + "=" + widget, // selections
                        null); // selection args
            } else if (second == 0) size++;
            else
                size=Math.min(size+1,second+3);

            ContentValues values = new ContentValues();
            values.put(KEY_SIZE, size);

            db.update(TABLE_BOOKMARKS, // table
                    values, // column/value
                    KEY_ID + " = " + id, // selections
                    null); // selection args
        }
        db.close();
        return widget;
    }

    /**
     * Overwrites all four columns of the row with the bookmark's id and returns the number of rows
     * changed, which is 0 when the id is absent.
     */
    public int updateBookmark(Bookmark book) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_LINK, book.getLink());
        values.put(KEY_SIZE, book.getSize());
        values.put(KEY_ORDER, book.getOrder());
        values.put(KEY_WIDGET, book.getWidget());

        int i = db.update(TABLE_BOOKMARKS, // table
                values, // column/value
                KEY_ID + " = ?", // selections
                new String[]{String.valueOf(book.getId())});

        db.close();

        return i;
    }

    /**
     * Stores the color in the sort_order column, so it replaces that row's ordering value, which
     * addBookmark's MAX and getAllBookmarks' sort both read.
     */
    public void setBookmarkColor(long id, int color)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ORDER, color);

        db.update(TABLE_BOOKMARKS, // table
                values, // column/value
                KEY_ID + " = ?", // selections
                new String[]{""+id});

        db.close();

    }

    /**
     * For each widget id, removes the image files and the rows under both its signs.
     */
    public void deleteBookmark(List<Integer> widgets) {

        SQLiteDatabase db = this.getWritableDatabase();

        File dir = context.getFilesDir();

        for (int widget : widgets) {
            Cursor cursor = db.rawQuery("SELECT " + KEY_ID + " FROM " + TABLE_BOOKMARKS + " WHERE ABS(" + KEY_WIDGET + ")=" + Math.abs(widget), null);
            if (cursor.moveToFirst()) {
                do {
                    File file = new File(dir, "icon" + cursor.getInt(0) + ".png");
                    if (file.exists())
                        file.delete();
                    file = new File(dir, "link" + cursor.getInt(0) + ".png");
                    if (file.exists())
                        file.delete();
                } while (cursor.moveToNext());
            }
            cursor.close();
            // Deletes both signs explicitly, matching the ABS selection used for the files above.
            db.delete(TABLE_BOOKMARKS,
                    KEY_WIDGET + " = " + widget + " OR " + KEY_WIDGET + "=" + (-widget),
                    null);
        }

        db.close();
    }


    public void deleteBookmark(int[] widgets) {
        deleteBookmark(widgets, null);
    }

    /**
     * Works like the list version and also removes each row's paired contact through phoneWear,
     * printing and skipping any failure. sendContacts is called once, after the database is
     * closed.
     */
    public void deleteBookmark(int[] widgets, PhoneWear phoneWear) {

        SQLiteDatabase db = this.getWritableDatabase();

        File dir = context.getFilesDir();

        for (int widget : widgets) {
            Cursor cursor = db.rawQuery("SELECT " + KEY_ID + " FROM " + TABLE_BOOKMARKS + " WHERE ABS(" + KEY_WIDGET + ")=" + Math.abs(widget), null);
            if (cursor.moveToFirst()) {
                do {
                    File file = new File(dir, "icon" + cursor.getInt(0) + ".png");
                    if (file.exists()) {
                        file.delete();
                    }
                    file = new File(dir, "link" + cursor.getInt(0) + ".png");
                    if (file.exists())
                        file.delete();

                    if(phoneWear!=null)
                        try{
                            phoneWear.deleteContact(""+cursor.getInt(0));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                } while (cursor.moveToNext());
            }
            cursor.close();
            db.delete(TABLE_BOOKMARKS,
                    KEY_WIDGET + " = " + widget + " OR " + KEY_WIDGET + "=" + (-widget),
                    null);
        }

        db.close();

        if(phoneWear!=null)
            phoneWear.sendContacts();
    }

    /**
     * Deletes only the first row whose link starts with link, under the widget id of either sign.
     * LIKE makes any % or _ in link act as a wildcard.
     */
    public void deleteBookmark(String link, int widget)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT " + KEY_ID + " FROM " + TABLE_BOOKMARKS + " WHERE " + KEY_LINK + " LIKE ? AND ABS(" + KEY_WIDGET + ")=" + Math.abs(widget),
                new String[]{link+"%"});
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(0);
            deleteBookmark(id);
        }
        cursor.close();
        db.close();
    }

    /**
     * Deletes one bookmark of the widget, under either sign: the smallest size, and the lowest
     * sort_order among equal sizes.
     */
    public void deleteOneDwarf(int widget)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT " + KEY_ID + " FROM " + TABLE_BOOKMARKS + " WHERE ABS(" + KEY_WIDGET + ")=" + Math.abs(widget) + " ORDER BY " + KEY_SIZE + " ASC, " + KEY_ORDER + " ASC LIMIT 1",
                null);
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(0);
            deleteBookmark(id);
        }
        cursor.close();
        db.close();
    }

    /**
     * Deletes the row first, then its link and icon images; missing files are skipped.
     */
    public void deleteBookmark(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_BOOKMARKS,
                KEY_ID + " = " + id,
                null);
        db.close();

        File dir = context.getFilesDir();
        File file = new File(dir, "link" + id + ".png");
        if (file.exists())
            file.delete();
        file = new File(dir, "icon" + id + ".png");
        if (file.exists())
            file.delete();
    }

    /**
     * Empties the category cache, so lookupApp fetches each category again.
     */
    public void truncateApps() {
        SQLiteDatabase db = this.getWritableDatabase();
        String q = "DELETE FROM " + TABLE_APPS;
        db.execSQL(q);
        db.close();
    }

    /**
     * Shifts each widget's sizes down so the smallest becomes 1; for example, a minimum of 4
     * subtracts 3 from every size. Nothing changes when the minimum is already 1 or the widget has
     * no rows, where the NULL reads as 0 and gives -1.
     */
    public void normalizeBookmarks(int[] widgets)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        for (int widget : widgets) {
            int min=0;
            Cursor cursor = db.rawQuery("SELECT MIN(" + KEY_SIZE + ") FROM " + TABLE_BOOKMARKS + " WHERE ABS(" + KEY_WIDGET + ")=" + Math.abs(widget), null);
            if (cursor.moveToFirst()) {
                min=cursor.getInt(0);
                min--;
            }
            cursor.close();

            if(min>0)
                db.execSQL("UPDATE " + TABLE_BOOKMARKS + " SET "  + KEY_SIZE + "=" + KEY_SIZE + "-" + min +
                        " WHERE ABS(" + KEY_WIDGET + ")=" + Math.abs(widget));
        }

        db.close();
    }

    /**
     * Moves rows whose link starts with link from exactly the orphan id to widget. Unlike most
     * methods, the orphan match is not by absolute value.
     */
    public void adoptBookmark( String link, int widget, int orphan)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL("UPDATE " + TABLE_BOOKMARKS + " SET "  + KEY_WIDGET + "=" + widget +
                " WHERE " + KEY_LINK + " LIKE ? AND " + KEY_WIDGET + "=" + orphan,
                new String[]{link+"%"});
        db.close();
    }

    /**
     * Moves every row under the orphan id, either sign, to widget, rescaling sizes linearly from
     * the orphan's range onto the widget's range.
     */
    public void adoptBookmarks(int widget, int orphan)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        int wmin=0;
        int wmax=0;

        Cursor cursor = db.rawQuery("SELECT MIN(" + KEY_SIZE + "),MAX(" + KEY_SIZE + ") FROM " + TABLE_BOOKMARKS + " WHERE ABS(" + KEY_WIDGET + ")=" + Math.abs(widget), null);
        if (cursor.moveToFirst()) {
            wmin=cursor.getInt(0);
            wmax=cursor.getInt(1);
        }
        cursor.close();

        // Example: widget range 0-10 and orphan range 2-6, so an orphan size of 4 becomes
        // (4-2)*2.5+0 = 5 and 6 becomes 10. When the orphan's sizes are all equal the factor is
        // 1.0, so each size becomes wmin.
        int omin=0;
        int omax=0;

        cursor = db.rawQuery("SELECT MIN(" + KEY_SIZE + "),MAX(" + KEY_SIZE + ") FROM " + TABLE_BOOKMARKS + " WHERE ABS(" + KEY_WIDGET + ")=" + Math.abs(orphan), null);
        if (cursor.moveToFirst()) {
            omin=cursor.getInt(0);
            omax=cursor.getInt(1);
        }
        cursor.close();

        // Rescales orphan sizes into the adopting widget's range. The ratio
        // (wmax-wmin)/(omax-omin) is taken as a fraction. For example, a range of
        // 0-10 against 2-6 gives 10/4 = 2.5.
        db.execSQL("UPDATE " + TABLE_BOOKMARKS + " SET "  + KEY_WIDGET + "=" + widget + "," + KEY_SIZE + "=(" + KEY_SIZE + "-" + omin + ")*"+ (omax==omin?1.0:1.*(wmax-wmin)/(omax-omin))+"+"+wmin +
                " WHERE ABS(" + KEY_WIDGET + ")=" + Math.abs(orphan));
        db.close();
    }

    /**
     * Sets every size of the widget, under both signs, to 10.
     */
    public void resetSizes(int widget) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE " + TABLE_BOOKMARKS + " SET "  + KEY_SIZE + "=" + 10 +
                " WHERE ABS(" + KEY_WIDGET + ")=" + Math.abs(widget));

        db.close();
    }

    /**
     * Removes all bookmarks whose link starts with packageName followed by ':', together with
     * their image files. Returns the distinct widget ids they were stored under, signs kept, or
     * null when nothing matches.
     */
    public int[] deleteBookmark(String packageName) {
        int[] ret = null;
        File dir = context.getFilesDir();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + KEY_WIDGET + " FROM " + TABLE_BOOKMARKS + " WHERE " + KEY_LINK + " LIKE ?",
                new String[]{packageName + ":%"});
        if (cursor.moveToFirst()) {
            // getCount is the number of distinct widget ids, so ret holds one entry per id.
            ret = new int[cursor.getCount()];
            for (int i = 0; i < cursor.getCount(); i++) {
                ret[i] = cursor.getInt(0);
                cursor.moveToNext();
            }
            cursor.close();

            cursor = db.rawQuery("SELECT " + KEY_ID + " FROM " + TABLE_BOOKMARKS + " WHERE " + KEY_LINK + " LIKE ?",
                    new String[]{packageName + ":%"});

            if (cursor.moveToFirst()) {
                do {
                    File file = new File(dir, "icon" + cursor.getInt(0) + ".png");
                    if (file.exists())
                        file.delete();
                    file = new File(dir, "link" + cursor.getInt(0) + ".png");
                    if (file.exists())
                        file.delete();
                } while (cursor.moveToNext());
            }
            // Repeats the same LIKE match, so it deletes exactly the rows whose files were just
            // removed.
            db.execSQL("DELETE FROM bookmarks WHERE " + KEY_LINK + " LIKE ?",
                    new String[]{packageName + ":%"});
        }
        cursor.close();
        db.close();

        return ret;
    }

    /**
     * Returns widget ids that have bookmarks but are neither listed orphans nor known widgets, as
     * absolute values in strings. The exclusion list starts with 0, adds each orphan as given, and
     * adds each widget not starting with '-' under both signs. For example, orphans {7} and
     * widgets {3} give NOT IN (0,7,3,-3), so rows under -7 still report "7".
     */
    public Set<String> findOrphans(Set<String> prefOrphans, Set<String> prefWidgets) {
        Set<String> ret = new HashSet<String>();
        SQLiteDatabase db = this.getReadableDatabase();
        String notin="0";
        for(String o: prefOrphans){
            notin+=","+o;
        }
        for(String w: prefWidgets){
            if(!w.startsWith("-"))
                notin+=","+w+",-"+w;
        }
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + KEY_WIDGET + " FROM " + TABLE_BOOKMARKS + " WHERE " + KEY_WIDGET + " NOT IN (" + notin + ")" , null);
        if (cursor.moveToFirst()) {
            do {
                ret.add(""+Math.abs(cursor.getInt(0)));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return ret;
    }

    /**
     * Returns the stored measured value for this dimension and reported value, or -1 when none is
     * stored.
     */
    public int getDimension(String dimension, int reported){
        int ret=-1;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + KEY_MEASURED + " FROM " + TABLE_MEASURE + " WHERE " + KEY_DIMENSION + "=? AND " + KEY_REPORTED + " = " + reported, new String[]{dimension});
        if(cursor!=null)
        {
            if(cursor.moveToFirst()) {
                ret = cursor.getInt(0);
            }
            cursor.close();
        }
        db.close();
        return ret;
    }

    /**
     * Update-or-insert keyed by dimension and reported value; a call with a negative reported or
     * measured value is ignored.
     */
    public void addDimension(String dimension, int reported, int measured) {
        if(reported>=0&&measured>=0) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_DIMENSION, dimension);
            values.put(KEY_REPORTED, reported);
            values.put(KEY_MEASURED, measured);

            Cursor cursor = db.rawQuery("SELECT " + KEY_ID + " FROM " + TABLE_MEASURE + " WHERE " + KEY_DIMENSION + "=? AND " + KEY_REPORTED + " = " + reported, new String[]{dimension});
            if (cursor != null && cursor.moveToFirst()) {
                db.update(TABLE_MEASURE, // table
                        values, // column/value
                        KEY_ID + " = " + cursor.getInt(0), // selections
                        null); // selection args

            }
            else
            {
                db.insert(TABLE_MEASURE, // table
                        null, // nullColumnHack
                        values); // key/value -> keys = column names/ values = column values
            }

            try {
                cursor.close();
            } catch (Exception e) {
            }
            db.close();
        }
    }
}
