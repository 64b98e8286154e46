/*
 * Stands in for the contacts provider under the contacts authority, answering queries from an
 * in-memory list of phone and e-mail rows. Tests call install to clear the list and register the
 * provider, then add rows with phone and email; query serves the phone and e-mail data paths
 * filtered by lookup key, and the contacts path as one row per lookup key, optionally filtered by
 * display name.
 */
package dyna.logix.bookmarkbubbles;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import org.robolectric.Robolectric;

/** The phone's contacts (Android's contacts provider, which Robolectric lacks): phone and e-mail rows by lookup key. */
public class FakeContacts extends ContentProvider {
    /** lookup key, name, kind ("phone"/"email"), value, type, primary */
    static final List<Object[]> rows = new ArrayList<>();

    static void install() {
        // rows is static, so it is cleared here to drop rows from an earlier test.
        rows.clear();
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(FakeContacts.class).create(info);
    }

    static void phone(String lookup, String name, String number, int type) {
        // Row layout by index: 0 lookup, 1 name, 2 kind, 3 value, 4 type, 5 primary; primary is
        // always 0 here.
        rows.add(new Object[]{lookup, name, "phone", number, type, 0});
    }

    static void email(String lookup, String name, String address) {
        // E-mail rows always carry type 1.
        rows.add(new Object[]{lookup, name, "email", address, 1, 0});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String path = uri.getPath();
        if (path.startsWith("/data/phones") || path.startsWith("/data/emails")) {
            String kind = path.startsWith("/data/phones") ? "phone" : "email";
            for (Object[] r : rows)
                if (r[2].equals(kind) && r[0].equals(args[0])) cursor.addRow(values(projection, r));
        } else if (path.startsWith("/contacts")) {
            // The TreeMap keeps one row per lookup key, the first added, and returns them sorted
            // by lookup key.
            TreeMap<String, Object[]> contacts = new TreeMap<>();
            for (Object[] r : rows)
                if (args == null || r[1].equals(args[0])) contacts.putIfAbsent((String) r[0], r);
            for (Object[] r : contacts.values()) cursor.addRow(values(projection, r));
        }
        return cursor;
    }

    private static Object[] values(String[] projection, Object[] r) {
        Object[] v = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // Maps requested column names onto row fields; any other column, the kind included,
            // comes back null.
            switch (projection[i]) {
                case "lookup": v[i] = r[0]; break;
                case "display_name": v[i] = r[1]; break;
                case "data1": v[i] = r[3]; break;
                case "data2": v[i] = r[4]; break;
                case "is_primary": v[i] = r[5]; break;
                default: v[i] = null;
            }
        }
        return v;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
