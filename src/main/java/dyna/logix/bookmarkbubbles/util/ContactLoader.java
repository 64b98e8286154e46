/*
 * Builds lists of device contacts, either all contacts, the members of chosen groups, or the
 * callers and callees from the last 30 days of the call log, and can narrow them by a name filter
 * and by photo or phone presence. The private load pass either fills the entries directly, or
 * writes a sorted snapshot of lookup keys to a per-list file and, in mode 3, first merges the new
 * keys against the saved snapshot so that only added or vanished contacts end up in the entries.
 * The second constructor then prunes and marks those entries against bookmark lookup keys while
 * updating a progress bar. Static helpers resolve a lookup key by display name, read a contact's
 * phone and email rows, assemble them into phone slots and set a primary row.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.widget.ProgressBar;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ContactLoader {
    private Context context;
    private ProgressBar progressBar;
    /**
     * index and total are fields rather than locals because the progress Runnables posted to the
     * UI thread read them; listId names the snapshot file and, negated, the bookmark list to
     * check.
     */
    private int index,total,listId;
    private List<ListEntry> entries;
    private String filter;
    /**
     * True when name comparisons should use the accent-stripped lowercase form of each name; false
     * when the filter is kept raw and names are compared unchanged.
     */
    boolean normalizeFilter;
    private boolean photoOnly,phoneOnly;
    /**
     * Number of surviving entries that the second constructor marked enabled.
     */
    public int selectedCount;

    /**
     * Runs load at once without a name filter: mode 2 when no task is given, which only writes the
     * snapshot, and mode 3 otherwise, which leaves only changed contacts in the entries and then
     * rewrites the snapshot.
     */
    public ContactLoader(Context c, String groupIds, String usedIds, int list, AsyncTask at,boolean photoOnly,boolean phoneOnly) {
        context = c;
        this.photoOnly=photoOnly;
        this.phoneOnly=phoneOnly;
        listId = list;
        filter = null;
        entries = new LinkedList<>();
        // A group string containing usedIds means every contact is loaded; otherwise pipe
        // separators become commas for the SQL IN list, so "3|5" turns into "3,5".
        if(groupIds.contains(usedIds))
            groupIds = null;
        else
            groupIds=groupIds.replace("|",",");
        load(groupIds,at==null? (byte)2 :3,at);
    }

    // each pass widens the accepted phone types of every still empty slot by one table entry
    public static  Does getContactDetails(Context context, String lookup) {
        // The email is the first email row, which is the primary address's marker copy when one
        // exists, because queryDataRows sorts primary rows first.
        Does contactDetails = new Does();
        List<ClockSlot> slots = queryDataRows(context, lookup, false);
        if(slots.size() > 0)
            contactDetails.email = slots.get(0).clockName;
        slots = queryDataRows(context, lookup, true);
        // A MAX_VALUE slot at the head only occurs when a phone row is flagged primary, so def is
        // set to the primary number.
        if(slots.size() > 0 && slots.get(0).slotIndex == Integer.MAX_VALUE)
            contactDetails.def = slots.get(0).clockName;
        // chain is raised before any search, so the first pass already accepts table entries 0 and
        // 1 of each type table.
        int chain = 0;
        chainLoop:
        while(slots.size() > 0 && chain < PhoneTypes.other.length - 2
                && chain < PhoneTypes.mobile.length &&
                (contactDetails.home == null || contactDetails.mobile == null ||
                        contactDetails.work == null || contactDetails.other == null)) {
            chain++;
            // Slots are filled in the order other, mobile, home, work; since an assigned row is
            // removed, an earlier slot can take a number that a later slot would also accept.
            if(contactDetails.other == null)
                fourthPhoneLoop:
                        for(int i = 0; i <= chain; i++)
                            for(int k = 0; k < slots.size(); k++)
                                if(slots.get(k).slotIndex == PhoneTypes.other[i]) {
                                    contactDetails.other = slots.get(k).clockName;
                                    // Removing the taken row keeps one number from filling two
                                    // slots; the labelled break then ends the search for this
                                    // slot.
                                    slots.remove(k);
                                    break fourthPhoneLoop;
                                }
            if(contactDetails.mobile == null)
                secondPhoneLoop:
                        for(int i = 0; i <= chain; i++)
                            for(int k = 0; k < slots.size(); k++)
                                if(slots.get(k).slotIndex == PhoneTypes.mobile[i]) {
                                    contactDetails.mobile = slots.get(k).clockName;
                                    // Without a primary number, the first mobile number found
                                    // becomes the default.
                                    if(contactDetails.def == null)
                                        contactDetails.def = contactDetails.mobile;
                                    slots.remove(k);
                                    break secondPhoneLoop;
                                }
            if(contactDetails.home == null)
                firstPhoneLoop:
                        for(int i = 0; i <= chain; i++)
                            for(int k = 0; k < slots.size(); k++)
                                if(slots.get(k).slotIndex == PhoneTypes.home[i]) {
                                    contactDetails.home = slots.get(k).clockName;
                                    slots.remove(k);
                                    break firstPhoneLoop;
                                }
            if(contactDetails.work == null)
                for(int i = 0; i <= chain; i++)
                    for(int k = 0; k < slots.size(); k++)
                        if(slots.get(k).slotIndex == PhoneTypes.work[i]) {
                            contactDetails.work = slots.get(k).clockName;
                            slots.remove(k);
                            // Work is the last slot tried in a pass, so continuing the outer loop
                            // just begins the next, wider pass.
                            continue chainLoop;
                        }
        }
        return contactDetails;
    }

    /**
     * Returns the lookup key of the most recently contacted contact with exactly this display name
     * whose key is not in the comma-separated excludeKeys, or null when the query fails or every
     * match is excluded.
     */
    public static String findLookupKey(Context context, String name, String excludeKeys) {
        Cursor key = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.LOOKUP_KEY},
                ContactsContract.Data.DISPLAY_NAME + "=?",
                new String[]{name}, ContactsContract.Contacts.LAST_TIME_CONTACTED+" DESC");
        if (key == null)
            return null;
        String ret = null;
        // Wrapping both the list and each key in commas makes the match whole-key only: with
        // excludeKeys "a,b" the list is ",a,b,", so key "a" is skipped but key "ab" is not.
        excludeKeys = ","+excludeKeys+",";
        if (key.getCount() > 0) {
            key.moveToFirst();
            while (true) {
                if(!excludeKeys.contains(","+key.getString(0)+",")) {
                    ret = key.getString(0);
                    break;
                }
                if(!key.moveToNext())
                    break;
            }
        }
        key.close();
        return ret;
    }

    /**
     * Returns one slot per phone or email row of the contact, holding the row's type and value,
     * plus an extra slot with slotIndex MAX_VALUE placed before each primary row.
     */
    public static List<ClockSlot> queryDataRows(Context context, String lookupKey,boolean phones) {
        ContentResolver cursor = context.getContentResolver();
        List<ClockSlot> ret = new LinkedList<>();
        Uri source = phones ? ContactsContract.CommonDataKinds.Phone.CONTENT_URI : ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        // The column order matters: the loop reads the value at 0, the type at 1 and the primary
        // flag at 2.
        String[] fields = new String[3];
        if(phones) {
            fields[0]= ContactsContract.CommonDataKinds.Phone.NUMBER;
            fields[1]= ContactsContract.CommonDataKinds.Phone.TYPE;
            fields[2]= ContactsContract.CommonDataKinds.Phone.IS_PRIMARY;
        }
        else {
            fields[0]= ContactsContract.CommonDataKinds.Email.ADDRESS;
            fields[1]= ContactsContract.CommonDataKinds.Email.TYPE;
            fields[2]= ContactsContract.CommonDataKinds.Email.IS_PRIMARY;
        }
        Cursor dataRows = cursor.query(source, fields,
                ContactsContract.Data.LOOKUP_KEY+"=?",
                new String[]{lookupKey}, ContactsContract.Data.IS_PRIMARY+" DESC");
        if (dataRows == null)
            return ret;
        if (dataRows.getCount() > 0) {
            dataRows.moveToFirst();
            do {
                if(dataRows.getInt(2) != 0)
                    ret.add(new ClockSlot(Integer.MAX_VALUE, dataRows.getString(0)));
                ret.add(new ClockSlot(dataRows.getInt(1), dataRows.getString(0)));
            } while (dataRows.moveToNext());
        }
        dataRows.close();
        return ret;
    }

    // mode 1 fills the entries; modes 2 and 3 save the key list, mode 3 after comparing it with the saved one
    private void load(String groupIds, byte getListForId, AsyncTask at) {
        ContentResolver con = context.getContentResolver();
        Cursor tableCursor = null;
        // Only modes 2 and 3 collect the key list that is written to the snapshot file; in mode 1
        // it stays null.
        ArrayList<String> newList = getListForId != 1? new ArrayList<String>() : null;
        ArrayList<String> oldList = null;
        int oldPosition = 0;
        // The snapshot from the previous mode 2 or 3 run is read back; if it cannot be read, mode
        // 3 returns with no entries and does not write a new snapshot.
        if(getListForId==3)
            try {
                oldList = (ArrayList<String>) PrefsMirror.deserialize(PrefsMirror.readFile(context, listId + ".dat", false));
            }
            catch (Exception ignore) {
                return;
            }
        // Outside mode 1, rows are sorted by lookup key so the merge in mode 3 can walk the new
        // keys and the sorted saved keys in step.
        if (groupIds == null)
            tableCursor = con.query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.PHOTO_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY},
                    "1==1"+ (photoOnly? " AND photo_id>0 ":"")+ (phoneOnly? " AND has_phone_number>0 ":""),
                    null,getListForId==1? "display_name COLLATE LOCALIZED COLLATE NOCASE ASC": ContactsContract.Contacts.LOOKUP_KEY+" ASC");
        else {
            // The ids -2, -3 and -4 select incoming, outgoing and missed calls; they are handled
            // here and stripped before the group query.
            if(groupIds.contains("-2")||groupIds.contains("-3")||groupIds.contains("-4")) {
                // numbers from the call log of the last 30 days
                try {
                    // 2592000000 ms is 30 days; each selected call type is emitted with a trailing
                    // comma and the closing "0)" ends the list, so -2 with -4 gives "IN (missed,
                    // incoming, 0)".
                    tableCursor = con.query(LauncherConstants.logUri,
                            new String[]{CallLog.Calls.NUMBER},
                            CallLog.Calls.DATE + ">" + (System.currentTimeMillis() - 2592000000L) + " AND " +
                                    CallLog.Calls.TYPE + " IN (" +
                                    (groupIds.contains("-4") ? CallLog.Calls.MISSED_TYPE + "," : "") +
                                    (groupIds.contains("-3") ? CallLog.Calls.OUTGOING_TYPE + "," : "") +
                                    (groupIds.contains("-2") ? CallLog.Calls.INCOMING_TYPE + "," : "") +
                                    "0)",
                            null,
                            CallLog.Calls.NUMBER);
                    if (tableCursor != null)
                        if (tableCursor.getCount() > 0) {
                            // Rows come sorted by number, so remembering the last number skips
                            // repeated calls from the same number; "x" only serves as the first
                            // value to differ from.
                            String lastfirstkey = "x";
                            while (tableCursor.moveToNext())
                                if (!lastfirstkey.equals(tableCursor.getString(0))) {
                                    Cursor cursor = null;
                                    try {
                                        lastfirstkey = tableCursor.getString(0);
                                        // PhoneLookup resolves the number to a contact, and only
                                        // its first match is used; numbers with no contact add
                                        // nothing.
                                        cursor = con.query(Uri.withAppendedPath(
                                                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                                Uri.encode(lastfirstkey)),
                                                new String[]{ContactsContract.PhoneLookup.PHOTO_ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.LOOKUP_KEY},
                                                null,
                                                null,
                                                null);
                                        if (cursor != null)
                                            if (cursor.moveToNext()) {
                                                // The photo id stays 0 when the column is null or
                                                // not a number.
                                                long id = 0;
                                                try {
                                                    id = Long.parseLong(cursor.getString(0));
                                                } catch (Exception e) {
                                                }
                                                s:
                                                {
                                                    String n = cursor.getString(1);
                                                    // Names that are null or empty skip the filter and
                                                    // are kept; if normalizing throws, the entry is kept
                                                    // too.
                                                    if (n != null && n.length() > 0 && filter != null)
                                                        try {
                                                            if (!(normalizeFilter ? Normalizer.normalize(n, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase() : n).contains(filter))
                                                                break s;
                                                        } catch (Exception ignore) {
                                                        }
                                                    String s = cursor.getString(2);
                                                    switch (getListForId) {
                                                        case 1:
                                                            entries.add(new ListEntry(s, n, id));
                                                            break;
                                                        case 2:
                                                            // Call-log keys are stored as "number:lookupKey", so
                                                            // the same contact reached through two numbers gives
                                                            // two keys.
                                                            newList.add(lastfirstkey + ":" + s);
                                                            break;
                                                        case 3:
                                                            while(true) {
                                                                // c compares the next saved key with the current
                                                                // one; an exhausted saved list counts as greater, so
                                                                // the current key is treated as new.
                                                                int c = (oldPosition < oldList.size()) ? oldList.get(oldPosition).compareTo(lastfirstkey + ":" + s): 1;
                                                                if (c == 0)
                                                                    oldPosition++;
                                                                else {
                                                                    if (c < 0)
                                                                        try {
                                                                            // A saved key below the current one is no longer
                                                                            // present; its lookup part after the colon is
                                                                            // reported with an empty name and id -1, and a key
                                                                            // without a colon is just skipped.
                                                                            entries.add(new ListEntry(oldList.get(oldPosition).split(":")[1], "", -1));
                                                                            oldPosition++;
                                                                        } catch (Exception e) {
                                                                            e.printStackTrace();
                                                                            oldPosition++;
                                                                        }
                                                                    else
                                                                        entries.add(new ListEntry(s, n, id));
                                                                }
                                                                // Lower saved keys keep being consumed until a
                                                                // match, the "groups" marker or the end; reaching
                                                                // the marker or end means the current key is new and
                                                                // is added.
                                                                if(c < 0 && oldPosition < oldList.size() && !oldList.get(oldPosition).equals("groups"))
                                                                    continue;
                                                                if(c < 0)
                                                                    entries.add(new ListEntry(s, n, id));
                                                                break;
                                                            }
                                                            // Every key met in mode 3 goes into the new snapshot
                                                            // whether or not it changed.
                                                            newList.add(lastfirstkey + ":" + s);
                                                            break;
                                                    }
                                                }
                                            }
                                    } catch (Exception ignore) {
                                    }
                                    if (cursor != null)
                                        cursor.close();
                                }
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (tableCursor != null)
                    tableCursor.close();
                // The call-log ids are removed so only real group ids remain, for example
                // "-2,5,-3" becomes "5," and then "5" once the trailing comma is cut.
                groupIds = groupIds.replace("-2,", "").replace("-2", "").replace("-3,", "").replace("-3", "").replace("-4,", "").replace("-4", "");
                if (groupIds.endsWith(","))
                    groupIds = groupIds.substring(0, groupIds.length() - 1);
                // Saved call-log keys not matched by now are passed over, not reported, up to and
                // past the "groups" marker so the group merge starts at the saved group keys.
                if (getListForId == 3) {
                    while (oldPosition < oldList.size() && !oldList.get(oldPosition).equals("groups"))
                        oldPosition++;
                    if (oldPosition < oldList.size())
                        oldPosition++;
                }
                // The "groups" marker splits the snapshot into its call-log part and its group
                // part.
                if(getListForId!=1)
                    newList.add("groups");
            }
            // With only call-log ids selected, no group query runs and the main loop below is
            // skipped.
            if(groupIds.isEmpty())
                tableCursor = null;
            else
                try {
                    // Rows are taken from the data table whose DATA1 value is one of the listed
                    // ids; if that query throws, every contact is loaded instead.
                    tableCursor = con.query(ContactsContract.Data.CONTENT_URI,
                            new String[]{ContactsContract.Data.PHOTO_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.LOOKUP_KEY},
                            ContactsContract.Data.DATA1 + " IN (" + groupIds + ")"+ (photoOnly? " AND photo_id>0 ":"")+ (phoneOnly? " AND has_phone_number>0 ":""),
                            null,getListForId==1? "display_name COLLATE LOCALIZED COLLATE NOCASE ASC": ContactsContract.Data.LOOKUP_KEY);
                } catch (Exception e) {
                    try {
                        tableCursor = con.query(ContactsContract.Contacts.CONTENT_URI,
                                new String[]{ContactsContract.Contacts.PHOTO_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY},
                                "1==1"+ (photoOnly? " AND photo_id>0 ":"")+ (phoneOnly? " AND has_phone_number>0 ":""),
                                null,getListForId==1? "display_name COLLATE LOCALIZED COLLATE NOCASE ASC": ContactsContract.Contacts.LOOKUP_KEY+ " ASC");
                    } catch (Exception z) {
                        z.printStackTrace();
                    }
                }
        }
        if (tableCursor != null)
            if (tableCursor.getCount() > 0) {
                // A fresh cursor sits before its first row, so moveToNext both starts and advances
                // the loop.
                for (; tableCursor.moveToNext(); ) {
                    long id = 0;
                    try {
                        id = Long.parseLong(tableCursor.getString(0));
                    } catch (Exception e) {
                    }
                    String n = tableCursor.getString(1);
                    // The filter drops a row only when a non-empty name lacks it; a null filter
                    // keeps every row.
                    if (n != null && n.length() > 0 && filter != null)
                        try {
                            if (!(normalizeFilter ? Normalizer.normalize(n, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase() : n).contains(filter))
                                continue;
                        } catch (Exception ignore) {
                        }
                    switch (getListForId) {
                        case 1:
                            entries.add(new ListEntry(tableCursor.getString(2), n, id));
                            continue;
                        case 2:
                            newList.add(tableCursor.getString(2));
                            continue;
                        case 3:
                            final String searchParam = tableCursor.getString(2);
                            int c;
                            do {
                                // Same merge as for call-log keys but on bare lookup keys: each
                                // saved key below the current one is reported as vanished, and a
                                // key with no equal saved key is reported as new.
                                c = (oldPosition < oldList.size()) ? oldList.get(oldPosition).compareTo(searchParam) : 1;
                                if (c == 0)
                                    oldPosition++;
                                else if(c < 0)
                                {
                                    entries.add(new ListEntry(oldList.get(oldPosition), "", -1));
                                    oldPosition++;
                                }
                                else
                                    entries.add(new ListEntry(searchParam, n, id));
                            } while(c < 0);
                            newList.add(tableCursor.getString(2));
                            break;
                    }
                }
            }
        // Saved keys left after the last row belong to contacts that are gone and are reported as
        // such.
        if(getListForId==3)
            while(oldPosition < oldList.size())
            {
                entries.add(new ListEntry(oldList.get(oldPosition),"",-1));
                ++oldPosition;
            }
        if (tableCursor != null)
            tableCursor.close();
        // Modes 2 and 3 rewrite the snapshot, which the next mode 3 run compares against.
        if (getListForId != 1)
            try {
                PrefsMirror.writeFile(context, PrefsMirror.serialize(newList), listId + ".dat");
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Applies one batch update to every data row of the contact whose phone number or email equals
     * value, setting both primary flags to 1 or clearing them to 0; failures are printed, not
     * thrown.
     */
    public static void setPrimary(Context context, boolean bPhone, String aKey, String value, boolean primary) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(
                        (bPhone ? ContactsContract.CommonDataKinds.Phone.NUMBER : ContactsContract.CommonDataKinds.Email.DATA) + "=? AND " +
                                ContactsContract.Data.LOOKUP_KEY + "=?",
                        new String[]{value, aKey})
                .withValue(
                        ContactsContract.Data.IS_PRIMARY,
                        primary ? 1 : 0)
                .withValue(
                        ContactsContract.Data.IS_SUPER_PRIMARY,
                        primary ? 1 : 0)
                .build()
        );
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    public List<ListEntry> getEntries() {
        return entries;
    }

    public int getEntryCount() {
        return entries.size();
    }

    /**
     * Loads the entries in mode 1 with the given name filter, then, when mode is above 0 or the
     * negated list id has bookmarks, removes entries and marks others as enabled using lookup keys
     * from the bookmark database; entries ends null on a load failure or cancellation.
     */
    public ContactLoader(final Activity activity, Context c, String filter, String groupIds, String usedIds, int mode, int listId, ProgressBar progressBar, List<Integer> subIds, int subSize, AsyncTask task, boolean photoOnly,boolean phoneOnly) {
        context = c;
        this.progressBar = progressBar;
        this.photoOnly=photoOnly;
        this.phoneOnly=phoneOnly;
        this.listId = listId;
        selectedCount = 0;
        BookmarkDatabase bd = new BookmarkDatabase(context);
        try {
            normalizeFilter = true;
            // Filter and names are compared in an accent-free lowercase form, so "Émile" becomes
            // "emile" and matches "EMILE".
            this.filter = Normalizer.normalize(filter, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase();
            // A non-empty filter made only of non-ASCII letters would normalize to nothing, so it
            // is kept raw and names are then compared unchanged; an empty filter becomes null and
            // disables filtering.
            if(filter.length()>0&&this.filter.length()==0)
            {
                this.filter=filter;
                normalizeFilter=false;
            }
            else
            if(this.filter.length()==0)
                this.filter=null;
        }
        catch(Exception e)
        {
            this.filter = null;
        }
        try {
            entries = new LinkedList<>();
            // The same rule as the first constructor picks between all contacts and the listed
            // groups.
            load(groupIds.contains(usedIds) ? null : groupIds.replace("|",","),(byte)1,task);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            entries = null;
        }
        // A failed load leaves entries null; the database is closed before returning.
        if(entries==null) {
            bd.close();
            return;
        }
        if(mode>0||bd.countBookmarks(-this.listId)>0) {
            // index starts at the last entry and the loop runs toward 0, so removing entries by
            // index never shifts an entry still to be visited.
            total = index = entries.size() - 1;
            if (activity != null)
                activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setMax(total + 1);
                    progressBar.setProgress(0);
                }
            });
            // subIdsString always begins with "0", so subIds 4 and 9 give "0,4,9"; ids are
            // appended only in mode 1.
            String subIdsString = "0";
            if (mode == 1 && subIds != null)
                for (Integer s : subIds)
                    subIdsString += "," + s;
            List<String> allowed;
            // In mode 0 nothing is removed for being in allowed; mode 1 reads keys for bookmark id
            // 0 and other modes for the negated list id.
            allowed = mode == 0 ? new LinkedList<String>() : bd.getLookupKeys(mode == 1 ? 0 : -this.listId, subIdsString);
            List<String> myMap = new LinkedList<>();
            // tint holds the keys to mark enabled; it is empty in mode 1.
            List<String> tint = mode == 1 ? new LinkedList<String>() : bd.getLookupKeys(-this.listId, subIdsString);
            // When mode is at least subSize, mode minus subSize picks the sub id whose keys are
            // the only ones allowed to stay.
            if (mode >= subSize && subIds != null) {
                try {
                    myMap = bd.getLookupKeys(subIds.get(mode - subSize), "0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            boolean inUse;
            String lookup;
            // Cancelling the task stops the pass early; entries is then set to null after the
            // database closes.
            while (index >= 0 && !task.isCancelled()) {
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(total - index);
                        }
                    });
                lookup = entries.get(index).label;
                inUse = false;
                // drop an entry whose lookup key already appears earlier in the list
                if (groupIds.contains("|"))
                    for (int i = index - 1; i >= 0; --i)
                        if (entries.get(i).label.equals(lookup)) {
                            inUse = true;
                            break;
                        }
                // An entry is removed if it is a duplicate, if it is missing from myMap when that
                // list applies, or if it is in allowed; otherwise being in tint marks it enabled
                // and counts it.
                if (inUse || (mode >= subSize && !myMap.contains(lookup)) || allowed.contains(lookup))
                    entries.remove(index);
                else if (tint.contains(lookup)) {
                    selectedCount++;
                    entries.get(index).enabled = true;
                }
                --index;
            }
        }
        bd.close();
        if(task.isCancelled())
            entries = null;
    }
}
