/*
 * Builds lists of device contacts from the Android contacts provider, either to pick from or to
 * track changes. For picking (REGULAR mode), contacts can be filtered by a search text, by contact
 * groups or recent calls, and by bookmarks already stored. For change tracking, a sorted snapshot
 * of lookup keys is saved to a per-widget file and later compared against, to find added and
 * removed contacts. Both constructors feed loadContacts, which fills contactList; the first
 * constructor then prunes the result against lookups held in MySQLiteHelper, reporting progress on
 * the UI thread. The static getFields uses getPhoneFields to read one contact's e-mail and phone
 * numbers into a Does, picking one number per kind.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.widget.ProgressBar;

import dyna.logix.bookmarkbubbles.MySQLiteHelper;

import java.text.Normalizer;
import java.text.Normalizer.Form;
import dyna.logix.bookmarkbubbles.shared.DebugLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ContactList {
    private String TAG = getClass().getSimpleName();

    /**
     * Modes for loadContacts: REGULAR fills contactList with matches; STORE only writes the sorted
     * lookup snapshot and leaves contactList empty; DIFFERENCE fills contactList with the changes
     * since the stored snapshot and then overwrites it.
     */
    private static final byte STORE = 2;
    private static final byte REGULAR = 1;
    private static final byte DIFFERENCE = 3;

    private List<ContactInfo> contactList;
    private Context context;
    /**
     * Search text lowercased with accents stripped, or null to match every name; names are
     * normalized the same way before the substring test.
     */
    private String sub;
    private boolean photo;
    private boolean phone;
    private ProgressBar progressLoad;
    /**
     * Countdown index and last index of the pruning loop, kept as fields so the progress Runnables
     * posted to the UI thread can read them.
     */
    private int n;
    private int max;
    /**
     * Widget id: its negation is passed to MySQLiteHelper queries, and it names the snapshot file,
     * e.g. widget 7 uses 7.dat.
     */
    private int widget;

    /**
     * Loads contacts for display and then removes those whose lookups the database returns.
     * categories is a '|'-separated id list, or contains ALL to take every visible contact. After
     * a load exception or a cancelled task, getList returns null.
     */
    public ContactList(Activity parent, Context context_in, String editSearchText, String categories, String ALL, int orphan_selector, int widget_in, ProgressBar progressLoad_in, List<Integer> orphans, int FIRSTORPHAN, AsyncTask task, boolean photo_in, boolean phone_in) {
        context = context_in;
        progressLoad = progressLoad_in;
        photo = photo_in;
        phone = phone_in;
        widget = widget_in;
        MySQLiteHelper db = new MySQLiteHelper(context);

        try {
            // NFD splits accented letters into a base letter plus a combining mark, and dropping
            // non-ASCII removes the marks, so "Émile" becomes "emile".
            sub = Normalizer.normalize(editSearchText, Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase();
            // An empty search means no filter; an exception here, e.g. from null text, has the
            // same effect.
            if (sub.length() == 0) { sub = null; }
        }
        catch ( Exception e2 ) { sub = null; }

        try {
            contactList = new LinkedList<ContactInfo>();
            // Replacing '|' with ',' lets the ids go straight into an SQL IN list; null selects
            // all visible contacts.
            loadContacts(categories.contains(ALL) ? null : categories.replace("|",","), REGULAR, task);
        }
        catch(Exception e) {
            e.printStackTrace();
            contactList = null;
        }

        if(contactList==null) {
            db.close();
        }
        else {
            // Pruning runs only when an orphan selector is set or this widget already has
            // bookmarks; otherwise the list is kept whole.
            if (orphan_selector>0 || db.countBookmarks(-widget) > 0) {
                max = n = contactList.size() - 1;

                if(parent!=null) {
                    parent.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() {
                            progressLoad.setMax(max + 1);
                            progressLoad.setProgress(0);
                        }
                    });
                }

                // Starts with "0" so the comma-joined list is never empty, e.g. orphans [4,9] give
                // "0,4,9".
                String sOrphans = "0";
                if (orphan_selector == 1 && orphans!=null) {
                    for (int o : orphans) {
                        sOrphans += "," + o;
                    }
                }
                // Every lookup in this list is removed below; selector 1 queries with id 0 and the
                // orphan ids, any other selector with the negated widget id.
                List<String> all = db.getAllContactLookups(orphan_selector == 1 ? 0 : -widget, sOrphans);

                List<String> orphan = new LinkedList<String>();
                // Selectors from FIRSTORPHAN on pick one orphan id, orphans[orphan_selector -
                // FIRSTORPHAN], and only its lookups are kept; if that query throws, orphan stays
                // empty and every contact is removed.
                if (orphan_selector >= FIRSTORPHAN) {
                    try {
                        orphan = db.getAllContactLookups(orphans.get(orphan_selector - FIRSTORPHAN), "0");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Walks from the last index down so remove(n) never shifts an entry not yet
                // visited; a cancelled task stops the walk early.
                while (n >= 0 && !task.isCancelled()) {
                    if(parent!=null) {
                        parent.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Progress counts processed entries: with 10 contacts max is 9, so
                                // n=9 shows 0 and n=0 shows 9.
                                progressLoad.setProgress(max - n);
                            }
                        });
                    }
                    String lookup = contactList.get(n).lookup;

                    if ((orphan_selector >= FIRSTORPHAN && !orphan.contains(lookup)) ||
                            all.contains(lookup)) {
                        contactList.remove(n);
                    }

                    n--;
                }
            }
            // The helper is closed on both paths, only after all its queries have run.
            db.close();

            // A partly pruned list is dropped, so getList returns null just as after a load
            // failure.
            if(task.isCancelled()) {
                contactList=null;
            }
        }
    }

    /**
     * Change-tracking constructor: with no task it only stores the snapshot (STORE), with a task
     * it reports changes since the last snapshot (DIFFERENCE). No search filter or bookmark
     * pruning applies.
     */
    public ContactList(Context context_in, String categories, String ALL, int widget_in, AsyncTask task, boolean photo_in, boolean phone_in) {
        context = context_in;
        photo = photo_in;
        phone = phone_in;
        widget = widget_in;
        sub = null;
        contactList = new LinkedList<ContactInfo>();
        loadContacts(categories.contains(ALL) ? null : categories.replace("|",","), task==null ? STORE : DIFFERENCE, task);
    }

    /**
     * Null after a failed or cancelled load in the first constructor.
     */
    public List<ContactInfo> getList() {
        return contactList;
    }

    /**
     * Needs a non-null list, so call it only after a successful load.
     */
    public int size() {
        return contactList.size();
    }

    /**
     * Reads a contact's phone numbers or, when phone is false, its e-mail addresses, primary rows
     * first. A primary row is added twice, first with type Integer.MAX_VALUE as a marker and then
     * with its real type, so index 0 tells whether a primary exists. For e-mail, the LIMIT 1
     * appended to the sort order keeps only the top row.
     */
    private static List<ContactField> getPhoneFields(Context context, String lookup, boolean phone) {
        ContentResolver cr = context.getContentResolver();

        List<ContactField> list = new LinkedList<ContactField>();

        Cursor cur = cr.query(phone ? Phone.CONTENT_URI : Email.CONTENT_URI,
            phone ? new String[] { Phone.NUMBER, Phone.TYPE, "is_primary" } :
                    new String[] { Email.DATA, Email.TYPE, "is_primary" },
            "lookup=?", new String[]{lookup},
                phone ? "is_primary DESC" : "is_primary DESC LIMIT 1" );
        if (cur.getCount() > 0) {
            cur.moveToFirst();
            do {
                // Column 2 is is_primary, where 1 marks the default entry.
                if (cur.getInt(2)==1) {
                    list.add(new ContactField(Integer.MAX_VALUE, cur.getString(0)));
                }
                list.add(new ContactField(cur.getInt(1), cur.getString(0)));
                DebugLog.log("loop", cur.getString(0));
            }
            while (cur.moveToNext());
        }
        cur.close();

        return list;
    }

    /**
     * Fills a Does for one lookup key: the top e-mail, the primary number as def, and one number
     * each for other, mobile, home and work, chosen from the PhoneTypes arrays in index order. If
     * nothing is found, every field stays null.
     */
    public static Does getFields(Context context, String lookup) {
        Does does = new Does();

        List<ContactField> emails = getPhoneFields(context, lookup, false);
        if (emails.size()>0) {
            does.email = emails.get(0).value;
        }

        List<ContactField> phones = getPhoneFields(context, lookup, true);

        // Only a marker entry counts as default here; without a primary number, def is later taken
        // from the first mobile found.
        if (phones.size()>0 && phones.get(0).type == Integer.MAX_VALUE) {
            does.def = phones.get(0).value;
        }

        // Each round widens the search: round n accepts types at indexes 0..n of each array,
        // lowest index first. So round 1 lets a slot take its first or second type, and a slot
        // still empty waits for round 2 before its third type is tried. The loop stops once all
        // four slots are filled, no numbers remain, or the bounds on n are reached.
        int n = 0;
        while (phones.size()>0 && n<(PhoneTypes.other.length-2) && n < PhoneTypes.mobile.length &&
                (does.home==null || does.mobile==null || does.work==null || does.other==null)) {
            n++;

            // Within a round, other is tried before mobile, home and work, so it gets first pick
            // of numbers whose type code several slots share.
            if (does.other==null) {
                for (int t=0; t<=n; t++) {
                    boolean found = false;
                    for (int i = 0; i < phones.size(); i++) {
                        if (phones.get(i).type == PhoneTypes.other[t]) {
                            does.other = phones.get(i).value;
                            // Removing the taken number keeps it from filling a second slot; the
                            // break leaves the index loop right after the removal.
                            phones.remove(i);

                            found = true;
                            break;
                        }
                    }
                    if (found) { break; }
                }
            }

            if (does.mobile==null) {
                for (int t=0; t<=n; t++) {
                    boolean found = false;
                    for (int i = 0; i < phones.size(); i++) {
                        if (phones.get(i).type == PhoneTypes.mobile[t]) {
                            does.mobile = phones.get(i).value;
                            // The first mobile number doubles as def when no primary number was
                            // marked.
                            if(does.def==null) { does.def = does.mobile; }
                            phones.remove(i);

                            found = true;
                            break;
                        }
                    }
                    if (found) { break; }
                }
            }

            if (does.home==null) {
                for (int t=0; t<=n; t++) {
                    boolean found = false;
                    for (int i = 0; i < phones.size(); i++) {
                        if (phones.get(i).type == PhoneTypes.home[t]) {
                            does.home = phones.get(i).value;
                            phones.remove(i);

                            found = true;
                            break;
                        }
                    }
                    if (found) { break; }
                }
            }

            if (does.work==null) {
                for (int t=0; t<=n; t++) {
                    boolean found = false;
                    for (int i = 0; i < phones.size(); i++) {
                        if (phones.get(i).type == PhoneTypes.work[t]) {
                            does.work = phones.get(i).value;
                            phones.remove(i);

                            found = true;
                            break;
                        }
                    }
                    if (found) { break; }
                }
            }
        }
        return does;
    }

    /**
     * Fills contactList, and in non-REGULAR modes builds lookupList, from the call log when
     * groupIds holds -2, -3 or -4, then from group membership for the remaining ids, or from all
     * visible contacts when groupIds is null. Non-REGULAR modes sort rows by lookup key so they
     * merge with the stored snapshot. The snapshot holds "number:lookup" keys and a "groups"
     * marker when the call log was read, then plain lookups.
     */
    private void loadContacts( String groupIds, byte mode, AsyncTask task )
    {
        ContentResolver cr = context.getContentResolver();

        ArrayList<String> lookupList = null;
        ArrayList<String> lastList = null;
        // Read position in lastList during the merge; it carries over from the call-log section to
        // the group section.
        int llp = 0;

        if(mode!=REGULAR) {
            lookupList = new ArrayList<String>();
        }

        // DIFFERENCE compares against the sorted lookup list stored on the previous run
        if(mode==DIFFERENCE) {
            try {
                // If reading or deserializing the snapshot fails, the load stops here, so nothing
                // is reported and no new snapshot is written.
                lastList = (ArrayList<String>) PrefsMirror.deserialize(PrefsMirror.readFile(context, widget + ".dat", false));
            }
            catch(Exception e) { return; }
        }

        Cursor cur;

        if(groupIds==null) {
            // The photo and phone flags add photo_id>0 and has_phone_number>0 conditions; REGULAR
            // sorts by name case-insensitively, the other modes by lookup key for the merge.
            cur = cr.query(
                    Contacts.CONTENT_URI,
                    new String[]{"photo_id", Contacts.DISPLAY_NAME_PRIMARY, Contacts.LOOKUP_KEY},
                    "in_visible_group>0" + (photo?" AND photo_id>0 ":"") + (phone?" AND has_phone_number>0 ":""),
                    null,
                    mode==REGULAR ? Contacts.DISPLAY_NAME + " COLLATE LOCALIZED COLLATE NOCASE ASC" : Contacts.LOOKUP_KEY + " ASC"
            );
        }
        else {
            // -2, -3 and -4 select recent incoming, outgoing and missed calls, call types 1, 2 and
            // 3; the trailing 0 keeps the IN list valid, e.g. "-2,-4" gives IN (3,1,0).
            if(groupIds.contains("-2") || groupIds.contains("-3") || groupIds.contains("-4")) {
                // Covers the last 30 days: 30*24*3600 is 2,592,000 as an int, and multiplying by
                // 1000L gives 2,592,000,000 ms as a long, beyond int range. Sorting by number puts
                // repeats of a number next to each other.
                Cursor cur1 = cr.query(
                        CallLog.Calls.CONTENT_URI,
                        new String[]{CallLog.Calls.NUMBER},
                        CallLog.Calls.DATE + ">" + (System.currentTimeMillis() - 30*24*3600*1000L) + " AND " + CallLog.Calls.TYPE + " IN (" + (groupIds.contains("-4")?"3,":"") + (groupIds.contains("-3")?"2,":"") + (groupIds.contains("-2")?"1,":"") + "0)", null,
                        CallLog.Calls.NUMBER
                );
                try {
                    if(cur1.getCount()>0) {
                        // The sentinel matches no number, so the first row is always looked up,
                        // and later rows equal to the previous number are skipped.
                        String last_number = "x";
                        while(cur1.moveToNext()) {
                            if(!last_number.equals(cur1.getString(0))) {
                                Cursor ccur = null;
                                try {
                                    last_number = cur1.getString(0);
                                    // Resolves the number to a contact through the phone lookup
                                    // filter; only the first match is used.
                                    Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                                            Uri.encode(last_number));
                                    ccur = cr.query(uri,
                                            new String[]{"photo_id", PhoneLookup.DISPLAY_NAME, PhoneLookup.LOOKUP_KEY}, null, null, null);

                                    if (ccur != null && ccur.moveToNext()) {
                                        Long photo_id;
                                        try {
                                            // photo_id is read as a string; null or unparsable
                                            // values become 0.
                                            photo_id = Long.parseLong( ccur.getString( 0 ) );
                                        }
                                        catch(Exception e) { photo_id = 0L; }

                                        String name = ccur.getString(1);
                                        boolean found = true;
                                        // Names that are null or empty always pass the search
                                        // filter.
                                        if ( sub != null && name != null && name.length() > 0 ) {
                                            try {
                                                found = Normalizer.normalize( name, Form.NFD ).replaceAll( "[^\\p{ASCII}]", "" ).toLowerCase().contains( sub );
                                            }
                                            catch ( Exception e2 ) { found = true; }
                                        }

                                        if ( found ) {
                                            switch ( mode ) {
                                                case REGULAR:
                                                    contactList.add(new ContactInfo( ccur.getString( 2 ), name, photo_id ));
                                                    break;
                                                case DIFFERENCE:
                                                    String lookup = ccur.getString( 2 );
                                                    int compare;
                                                    // Merge step on "number:lookup" keys. An equal
                                                    // stored key means unchanged, and the stored
                                                    // position advances. A smaller stored key was not
                                                    // seen again, so it is reported removed, with the
                                                    // part after ':' as lookup. A larger key or an
                                                    // exhausted list means the current row is new. The
                                                    // loop never passes the "groups" marker.
                                                    do
                                                    {
                                                        if( llp < lastList.size() ) {
                                                            compare = lastList.get( llp ).compareTo( last_number + ":" + lookup );
                                                        }
                                                        else {
                                                            // Past the end of the stored list, every remaining
                                                            // row counts as new.
                                                            compare = 1;
                                                        }
                                                        if ( compare == 0 ) {
                                                            llp++;
                                                        }
                                                        else if ( compare < 0 ) {
                                                            try {
                                                                contactList.add( new ContactInfo( lastList.get( llp ).split( ":" )[1], "", -1 ) );
                                                            }
                                                            catch ( Exception e ) {
                                                                e.printStackTrace();
                                                            }
                                                            llp++;
                                                        }
                                                        else {
                                                            contactList.add( new ContactInfo( lookup, name, photo_id ) );
                                                        }
                                                    }
                                                    while ( compare < 0 && llp < lastList.size() && !lastList.get( llp ).equals( "groups" ) );
                                                    // The loop ended still behind, at the marker or the
                                                    // end, so the current row was never matched; e.g.
                                                    // stored ["1:a","groups"] against "2:b" reports a as
                                                    // removed, then adds b here.
                                                    if ( compare < 0 ) {
                                                        contactList.add( new ContactInfo( lookup, name, photo_id ) );
                                                    }
                                            }
                                            // Every matching call-log row, new or unchanged, goes
                                            // into the next snapshot.
                                            if(mode!=REGULAR) { lookupList.add(last_number + ":" + ccur.getString( 2 )); }
                                        }
                                    }
                                }
                                catch (Exception e) {}

                                // A failing close stops reading the call log.
                                if(ccur!=null) {
                                    try {
                                        ccur.close();
                                    }
                                    catch(Exception e) {
                                        e.printStackTrace();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
                if(cur1!=null) { cur1.close(); }

                // Strips the call-log ids and trailing commas so the rest can go into the group
                // query, e.g. "-2,5,-3" becomes "5".
                groupIds = groupIds.replace("-2,", "").replace("-2", "").replace("-3,", "").replace("-3", "").replace("-4,", "").replace("-4", "").replaceAll(",+$", "");

                if(mode==DIFFERENCE) {
                    // Stored call-log keys the merge did not reach are skipped without being
                    // reported, then the "groups" marker itself is passed.
                    while ( llp < lastList.size() && !lastList.get( llp ).equals( "groups" ) ) { llp++; }
                    if( llp < lastList.size() ) { llp++; }
                }

                if(mode!=REGULAR) {
                    // The marker separates call-log keys from group keys in the new snapshot.
                    lookupList.add("groups");
                }
            }

            // When only call-log ids were given, no group query runs and cur stays null.
            if(!groupIds.isEmpty()) {
                // Selects rows whose data1 is one of the group ids, with the same visibility,
                // photo and phone filters.
                cur = cr.query(
                    Data.CONTENT_URI,
                    new String[]{"photo_id", Data.DISPLAY_NAME, Data.LOOKUP_KEY},
                    Data.IN_VISIBLE_GROUP + ">0 AND data1 IN (" + groupIds + ")" + (photo?" AND photo_id>0 ":"") + (phone?" AND has_phone_number>0 ":""),
                    null,
                    mode==REGULAR ? Data.DISPLAY_NAME + " COLLATE LOCALIZED COLLATE NOCASE ASC" : Data.LOOKUP_KEY
                );
            }
            else { cur = null; }
        }

        if (cur != null && cur.getCount() > 0) {
            while (cur.moveToNext()) {
                Long photo_id;
                try {
                    photo_id = Long.parseLong( cur.getString( 0 ) );
                }
                catch(Exception e) { photo_id = 0L; }

                String name = cur.getString( 1 );
                boolean found = true;
                if ( sub != null && name != null && name.length() > 0 ) {
                    try {
                        found = Normalizer.normalize( name, Form.NFD ).replaceAll( "[^\\p{ASCII}]", "" ).toLowerCase().contains( sub );
                    }
                    catch ( Exception e2 ) { found = true; }
                }

                if ( found ) {
                    String lookup = cur.getString( 2 );

                    switch(mode) {
                        case REGULAR:
                            contactList.add(new ContactInfo(lookup, name, photo_id));
                            break;

                        case DIFFERENCE:
                            int compare;
                            // Same merge as for call-log rows, on plain lookup keys; a removed
                            // entry keeps the whole stored string as its lookup.
                            do {
                                if(llp<lastList.size()) {
                                    compare = lastList.get(llp).compareTo(lookup);
                                }
                                else {
                                    compare = 1;
                                }

                                if(compare==0) {
                                    llp++;
                                }
                                else if(compare < 0) {
                                    contactList.add( new ContactInfo(lastList.get(llp), "", -1));
                                    llp++;
                                }
                                else {
                                    contactList.add( new ContactInfo(lookup, name, photo_id));
                                }
                            }
                            while(compare<0);
                    }
                    // Each row that passes the search filter is recorded in the snapshot,
                    // unchanged ones included.
                    if(mode!=REGULAR) { lookupList.add( cur.getString( 2 ) ); }
                }
            }
        }

        if(mode==DIFFERENCE) {
            // Stored entries left after the last row are all reported as gone.
            while (llp<lastList.size()) {
                contactList.add( new ContactInfo(lastList.get(llp), "", -1));
                llp++;
            }
        }

        if(cur!=null) { cur.close(); }

        if(mode!=REGULAR) {
            try {
                // The new snapshot replaces the old one in both STORE and DIFFERENCE mode, so the
                // next DIFFERENCE run compares against this call.
                PrefsMirror.writeFile(context, PrefsMirror.serialize(lookupList), widget + ".dat");
            }
            catch(Exception e) { e.printStackTrace(); }
        }
    }
}
