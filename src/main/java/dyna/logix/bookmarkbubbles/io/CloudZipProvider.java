/*
 * Builds a zip archive each time a client opens one of the provider's URIs, so every export
 * reflects the current database and preferences. openFile reads the kind from the file name and
 * picks one of three writers, which all fill the same cache file. Each writer first writes the
 * readme entry, then gathers preferences into a scratch preferences editor. Bubble data and icons
 * are added before that editor is flushed into the zip as prefs.xml, and other files are added
 * after it. The cache zip and the scratch preferences file are shared by all requests, which is
 * why openFile is synchronized.
 */
package dyna.logix.bookmarkbubbles.io;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.ClockTables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves the exported zips that CloudZipReceiver reads back, built when they are opened:
 * content://dyna.logix.bookmarkbubbles.cloud/BubbleCloud &lt;what&gt;[ &lt;name&gt;].zip, where
 * &lt;what&gt; is a cloud id (its bubbles, their icons and the cloud's prefs), "Settings" (the
 * widget settings and custom clock images) or "WearLauncher" (the watch bubbles, settings and
 * theme files). Each zip starts with readme_&lt;kind&gt;_&lt;count&gt;.html, then prefs.xml.
 */
public class CloudZipProvider extends ContentProvider {
    /**
     * Cloud id under which the watch bubbles are stored; it is passed to getWidgetBookmarks like
     * any other cloud id.
     */
    static final int WATCH_CLOUD = 2147483547;
    static final String WEAR_APPS_PREFS = "dyna.logix.bookmarkbubbles_wear_apps_prefs";
    /**
     * Name of the scratch preferences file whose XML becomes prefs.xml; it is cleared before and
     * after each export.
     */
    static final String EXPORT_PREFS = "cloud_export";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/zip";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // SIZE is null because the zip is only built in openFile, so its length is unknown here;
        // the display name is just the last path segment.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{uri.getLastPathSegment(), null});
        return cursor;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Example: "BubbleCloud 7 Work.zip" becomes ["BubbleCloud", "7", "Work"]; only parts[1]
        // chooses the content, and the optional name is ignored. A name with no space has fewer
        // than two parts and is rejected.
        String[] parts = name == null ? new String[0] : name.replace(".zip", "").split(" ");
        if (parts.length < 2) throw new FileNotFoundException(uri.toString());
        Context context = getContext();
        // One fixed cache file serves every request, so concurrent opens would overwrite each
        // other without the synchronized method.
        File zip = new File(context.getCacheDir(), "export.zip");
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zip));
            // Any kind other than the two names must parse as an int cloud id; a non-number throws
            // NumberFormatException, which is caught below and reported as FileNotFoundException.
            if (parts[1].equals("Settings")) writeSettings(context, out);
            else if (parts[1].equals("WearLauncher")) writeWatch(context, out);
            else writeCloud(context, out, Integer.parseInt(parts[1]));
            // Closing writes the zip's central directory, so the file is complete before it is
            // reopened for reading.
            out.close();
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(zip, ParcelFileDescriptor.MODE_READ_ONLY);
            zip.delete(); // the open descriptor keeps the data
            return pfd;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Closes the partial stream, removes the half-written zip and reports every failure as
            // FileNotFoundException, the only checked exception openFile may throw.
            if (out != null) try {
                out.close();
            } catch (IOException ignored) {
            }
            zip.delete();
            throw new FileNotFoundException(uri.toString());
        }
    }

    /** One cloud: its bubbles as link/size/order + index, their images as &lt;prefix&gt;&lt;index&gt;.png. */
    private void writeCloud(Context context, ZipOutputStream out, int id) throws IOException {
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        BookmarkDatabase db = new BookmarkDatabase(context);
        List<Bookmark> bookmarks = db.getWidgetBookmarks(id);
        db.close();
        // The count in the readme name is the number of bubbles and can be 0.
        readme(context, out, "Cloud_" + bookmarks.size(), R.string.import_instructions1_widgets);
        SharedPreferences.Editor archive = archive(context);
        // Per-cloud prefs are stored with the cloud id appended to each key, and the archive drops
        // that suffix; e.g. key k with id 7 reads k7 and writes k. Missing keys give null, which
        // put skips.
        for (String key : BubbleHelper.prefKeys)
            put(archive, key, prefs.getAll().get(key + id));
        bubbles(context, out, archive, bookmarks);
        addPrefs(context, out, archive);
    }

    private void writeSettings(Context context, ZipOutputStream out) throws IOException {
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        readme(context, out, "Settings", R.string.import_instructions1_single);
        SharedPreferences.Editor archive = archive(context);
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) put(archive, e.getKey(), e.getValue());
        addPrefs(context, out, archive);
        // Each custom clock entry is split on ':' and its second field, minus its first four
        // characters, fills every image name format; e.g. "abcd12" gives "12". Entries without a
        // second field or with one shorter than four characters are skipped, and images that don't
        // exist are left out by addFile.
        for (String clock : prefs.getStringSet("custom_clocks", new HashSet<String>())) {
            String[] c = clock.split(":");
            if (c.length < 2 || c[1].length() < 4) continue;
            for (String format : ClockTables.clockImageFormats)
                addFile(out, new File(context.getFilesDir(), String.format(format, c[1].substring(4))), null);
        }
    }

    private void writeWatch(Context context, ZipOutputStream out) throws IOException {
        SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        BookmarkDatabase db = new BookmarkDatabase(context);
        List<Bookmark> bookmarks = db.getWidgetBookmarks(WATCH_CLOUD);
        db.close();
        // Math.max keeps the count in the readme name at least 1, even when there are no watch
        // bubbles.
        readme(context, out, "WearLauncher_" + Math.max(1, bookmarks.size()), R.string.import_instructions1_single);
        SharedPreferences.Editor archive = archive(context);
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) put(archive, e.getKey(), e.getValue());
        bubbles(context, out, archive, bookmarks);
        addPrefs(context, out, archive);
        // Preference XML files live in shared_prefs beside the files directory, so that directory
        // is located from the files directory's parent.
        File prefsDir = new File(context.getFilesDir().getParent(), "shared_prefs");
        addFile(out, new File(prefsDir, WEAR_APPS_PREFS + ".xml"), WEAR_APPS_PREFS + ".xml");
        File filesDir = context.getFilesDir();
        for (String piece : SharedUtils.iconFileNames) addFile(out, new File(filesDir, piece), null);
        for (String piece : new String[]{"wear_theme_bubble.png", "bg_fav.png", "bg_arc.png"})
            addFile(out, new File(filesDir, piece), null);
        File[] files = filesDir.listFiles();
        if (files != null) for (File f : files) {
            // saved themes: their preview and their folder, whose files travel as myth<id>-<name>
            if (f.getName().startsWith("mytheme")) addFile(out, f, null);
            else if (f.isDirectory() && f.getName().startsWith("myth")) {
                // Files inside a theme folder are flattened into the zip root, e.g. myth3/bg.png
                // becomes myth3-bg.png. A directory whose name starts with "mytheme" takes the
                // first branch instead, and addFile skips it because it is not a file.
                File[] pieces = f.listFiles();
                if (pieces != null) for (File p : pieces) addFile(out, p, f.getName() + "-" + p.getName());
            }
        }
    }

    private void readme(Context context, ZipOutputStream out, String kind, int text) throws IOException {
        // The readme is always the first entry, so its name carries the kind and count.
        out.putNextEntry(new ZipEntry("readme_" + kind + ".html"));
        out.write(("<html><body><h3>" + context.getString(R.string.app_name) + "</h3><p>"
                + context.getString(text) + "</p></body></html>").getBytes("UTF-8"));
        out.closeEntry();
    }

    private void bubbles(Context context, ZipOutputStream out, SharedPreferences.Editor archive, List<Bookmark> bookmarks) throws IOException {
        // Bubbles are numbered by list position, not database id, and icons are renamed from id to
        // that position; e.g. the second bubble with id 42 stores link1, size1 and order1, and its
        // <prefix>42.png goes in as <prefix>1.png.
        archive.putInt("count", bookmarks.size());
        for (int b = 0; b < bookmarks.size(); b++) {
            Bookmark bookmark = bookmarks.get(b);
            archive.putString("link" + b, bookmark.getLink());
            archive.putInt("size" + b, bookmark.getSize());
            archive.putInt("order" + b, bookmark.getOrder());
            for (String prefix : BubbleHelper.iconPrefixes)
                addFile(out, new File(context.getFilesDir(), prefix + bookmark.getId() + ".png"), prefix + b + ".png");
        }
    }

    /** A scratch prefs file that holds what goes into prefs.xml. */
    private SharedPreferences.Editor archive(Context context) {
        // clear() on an editor is applied at commit before the puts, so leftovers from an earlier
        // export never reach the new prefs.xml.
        return context.getSharedPreferences(EXPORT_PREFS, Context.MODE_PRIVATE).edit().clear();
    }

    private void addPrefs(Context context, ZipOutputStream out, SharedPreferences.Editor archive) throws IOException {
        // commit writes the XML synchronously, so the file exists and is current when it is
        // zipped.
        archive.commit();
        File file = new File(new File(context.getFilesDir().getParent(), "shared_prefs"), EXPORT_PREFS + ".xml");
        addFile(out, file, "prefs.xml");
        // Emptying and deleting the scratch file afterwards leaves no copy of the exported prefs
        // in app storage.
        context.getSharedPreferences(EXPORT_PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        file.delete();
    }

    @SuppressWarnings("unchecked")
    private static void put(SharedPreferences.Editor editor, String key, Object value) {
        // Only the types SharedPreferences can hold are copied; null and any other type are
        // skipped. The Set cast is unchecked because preferences only store string sets.
        if (value instanceof String) editor.putString(key, (String) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else if (value instanceof Set) editor.putStringSet(key, (Set<String>) value);
    }

    private static void addFile(ZipOutputStream out, File file, String entryName) throws IOException {
        // Missing files, such as an icon a bubble lacks, are left out rather than failing the
        // export.
        if (!file.isFile()) return;
        // A null entry name keeps the file's own name.
        out.putNextEntry(new ZipEntry(entryName == null ? file.getName() : entryName));
        InputStream in = new FileInputStream(file);
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        in.close();
        out.closeEntry();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider only serves reads, so inserts, deletes and updates change nothing.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
