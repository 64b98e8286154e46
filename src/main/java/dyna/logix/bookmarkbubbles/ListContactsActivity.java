/*
 * Lets the user choose phone contacts to show as bubbles, either on a home-screen widget or, for
 * special widget ids, on a connected watch. A background LoadContactsTask builds a ContactLoader
 * from the name filter, the chosen contact groups and the two toggles, then fills the grid on the
 * UI thread. Tapping a grid entry creates or deletes a "contact:<label>" bookmark for the negated
 * widget id, and tapping it twice quickly opens the bubble editor. showCategorySpinner builds the
 * static, index-aligned categoryLabels and categoryIds lists that normalizeCategory later reads,
 * so it must run first. Permission prompts for contacts, call log, SMS and calling gate loading.
 * onPause pushes changes out to the widget or the watch.
 */
package dyna.logix.bookmarkbubbles;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.KeyValue;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.util.AccountHelper;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.ClockConfigActivity;
import dyna.logix.bookmarkbubbles.util.ListEntry;
import dyna.logix.bookmarkbubbles.util.ContactLoader;
import dyna.logix.bookmarkbubbles.util.ContactAdapter;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import yuku.ambilwarna.AmbilWarnaDefaultDialog;

/**
 * Overrides the base settings screen's hooks for contacts (add, process, filter, save, clear,
 * finish). It acts as the drawer's navigation listener only for special widget ids.
 */
public class ListContactsActivity extends WidgetSettingsActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Parallel to categoryIds: the label at index i belongs to the id at index i. Both lists are
     * rebuilt together in showCategorySpinner.
     */
    private static List<String> categoryLabels;
    /**
     * Index 0 holds -1 for all categories and indices 1 to 3 hold -2, -3 and -4 for the call-log
     * lists; contact group ids follow.
     */
    private static List<Long> categoryIds;
    /**
     * Written by LoadContactsTask off the UI thread and read on the UI thread to build the grid
     * adapter. onCreate clears it before deciding whether to load.
     */
    private static ContactLoader contactList;
    /**
     * The load in progress, or null when none is running. saveSettings and onBackPressed test it
     * to decide whether to cancel.
     */
    private LoadContactsTask loadTask;
    /**
     * The entry whose bubble was last opened in the editor, so clearBubbleData can un-highlight
     * it.
     */
    private ListEntry pendingContact;
    DrawerLayout drawerLayout;
    /**
     * The default color last computed in createContactBubble, reused by the color picker's default
     * button.
     */
    private int bubbleColor;
    /**
     * Both flags start true and are set from real permission checks in onCreate. The permission
     * result handlers update them again.
     */
    boolean hasContactsPermission = true;
    boolean hasCallLogPermission = true;
    /**
     * Posted by scheduleFilter and after an empty load, so several quick filter changes end in one
     * load. When the selection includes call-log ids and that permission is missing, a dialog is
     * shown and loading stops here.
     */
    private Runnable categoryFilterRunnable = new Runnable() {
        @Override public void run() {
            // A selection that contains the all-categories name passes no tags, so the call-log
            // check cannot trigger.
            boolean hasCategory = selectedCategoryName.contains(allCategoriesName);
            if (ensureCallLogAccess(hasCategory ? null : "|" + selectedCategoryName + "|")) {
                return;
            }
            startLoadTask();
        }
    };
    /**
     * Reloads with no permission check. It is posted one second after a permission result, so the
     * rebuilt spinner and flags are in place first.
     */
    private Runnable reloadRunnable = new Runnable() {
        @Override public void run() {
            startLoadTask();
        }
    };

    /**
     * Loads the contact list for the current filters. Results are handed to the UI thread through
     * the static contactList.
     */
    private class LoadContactsTask extends AsyncTask<Void, Void, Void> {
        String nameFilter;
        boolean photoChecked;
        boolean phoneChecked;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The filter text and toggles are read here on the UI thread, so doInBackground
                // never touches the widgets.
                nameFilter = editName.getText().toString();
                photoChecked = togglePhotoTime.isChecked();
                phoneChecked = togglePhoneAbc.isChecked();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // The id -1 belongs to the all-categories entry, so any selection that includes it
                // collapses to everything. For example "7|-1" ends with "|-1" and becomes
                // allCategoriesName.
                if (selectedCategoryName!= null && (selectedCategoryName.endsWith("|-1") || selectedCategoryName.contains("|-1|"))) {
                    selectedCategoryName = allCategoriesName;
                }
                // Without contacts permission nothing is loaded. Clearing loadTask lets a later
                // load start after the permission prompt.
                if (!hasContactsPermission) {
                    loadTask = null;
                    return null;
                }
                // The new loader replaces the shared list before the UI runnable below reads it.
                // The loader is given this task, the progress bar and the orphan data.
                ListContactsActivity.contactList = new ContactLoader(
                        BubbleCloudActivity.instance, appContext, nameFilter, selectedCategoryName, allCategoriesName, selectedCategory, widgetId,
                        progressBar, orphanWidgetIds, categoryCount, this, photoChecked, phoneChecked);
                // A null entry list empties the name field and resets the selection to all
                // categories. A filtered reload is then posted one second later through
                // categoryFilterRunnable.
                if (ListContactsActivity.contactList.getEntries() == null) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            editName.setText("");
                        }
                    });
                    selectedCategoryName = allCategoriesName;
                    allSelected = true;
                    BaseActivity.handler.postDelayed(categoryFilterRunnable, 1000);
                } else {
                    // Grid, text and visibility changes are posted to the UI thread because this
                    // method runs in the background.
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (ListContactsActivity.contactList == null) {
                                try {
                                    Thread.sleep(300L);
                                } catch (InterruptedException e) {
                                }
                            }
                            if (ListContactsActivity.contactList != null) {
                                bubbleGrid.setAdapter(new ContactAdapter(appContext, ListContactsActivity.contactList.getEntries()));
                            }
                            if (ListContactsActivity.contactList == null || ListContactsActivity.contactList.getEntries() == null || ListContactsActivity.contactList.getEntryCount() == 0) {
                                waitText.setText(R.string.no_items);
                            } else {
                                progressBox.setVisibility(View.GONE);
                            }
                            bubbleGrid.setVisibility(View.VISIBLE);
                            // w counts the entries not yet selected. With 12 rows and 5 selected,
                            // w is 7, and add-all is shown only if a reference FAB exists and 1 ≤
                            // 7 ≤ twice the widget's maximum.
                            int w = bubbleGrid.getCount() - (ListContactsActivity.contactList == null ? 0 : ListContactsActivity.contactList.selectedCount);
                            findViewById(R.id.addAll).setVisibility(referenceFab != null && w >= 1 && w <= BubbleHelper.getMaxValue(widgetId, prefs) * 2 ? View.VISIBLE : View.GONE);
                            // Records which category and orphan selection the grid now shows.
                            lastCategories = selectedCategoryName;
                            lastOrphan = selectedCategory;
                            // The spinner is rebuilt only when a subset of categories is selected.
                            if (!allSelected) {
                                showCategorySpinner();
                            }
                        }
                    });
                }
                // Marks that no load is running for saveSettings, onBackPressed and the next
                // startLoadTask.
                loadTask = null;
                return null;
            }
    }

    /**
     * Used from onPause when auto-add is checked. It runs a ContactLoader with the selected
     * categories and toggles, without a name filter, task or views. Any exception is printed and
     * dropped, so pausing goes on.
     */
    private class SaveContactsTask extends AsyncTask<Void, Void, Void> {
        boolean photoChecked;
        boolean phoneChecked;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The toggles are read on the UI thread before the background step.
            photoChecked = togglePhotoTime.isChecked();
            phoneChecked = togglePhoneAbc.isChecked();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                new ContactLoader(appContext, selectedCategoryName, allCategoriesName, widgetId, null, photoChecked, phoneChecked);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Works out a default color from the contact's name, then takes one of three paths. With an
     * orphan widget selected it moves an existing bubble. Otherwise it builds the avatar through
     * AvatarMaker, with a color the user picks or an automatic one. All exceptions are printed and
     * swallowed.
     */
    private void createContactBubble(final ListEntry entry, final View view, BookmarkDatabase databaseHelper) {
        try {
            String item = entry.label;
            // Palette entry 0 with alpha forced to opaque. It stays the color whenever the name
            // parse below fails.
            bubbleColor = BubbleHelper.colorPalette[0] | 0xFF000000;
            try {
                String[] temp = entry.value.split(" ");
                // Uses the second space-separated word when there is one, else the first. "Ann
                // Bell" gives "Bell".
                String name = temp.length > 1 ? temp[1] : temp [0];
                // NFD splits accented letters into base letter plus mark and the mark is stripped,
                // so "Émile" becomes "emile". The first letter then picks a palette slot: 'b'
                // gives 98 - 97 + 1 = 2. A digit or empty name throws, and the default is kept.
                name = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase();
                bubbleColor = (BubbleHelper.colorPalette[name.charAt(0) - 97 + 1] | 0xFF000000);
            } catch (Exception ignored) {

            }
            // Spinner positions at or past categoryCount address orphan widgets. With
            // categoryCount 3, position 4 reads orphanWidgetIds.get(1) and moves that bookmark to
            // this widget's negated id instead of creating one.
            if (selectedCategory >= categoryCount) {
                int widgetId = -this.widgetId;
                int currentWidget = orphanWidgetIds.get(selectedCategory - categoryCount);
                databaseHelper.moveWidget("contact:" + item, widgetId, currentWidget);
                notifyConfigChanged(true);
                return;
            }
            // The color picker opens only when a view is given and automatic contact coloring is
            // turned off in prefs.
            if (view != null && !prefs.getBoolean("auto_color_contacts", true)) {
                new AmbilWarnaDefaultDialog(this, bubbleColor, false, new AmbilWarnaDefaultDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(AmbilWarnaDefaultDialog dialog, int color) {
                        // OK uses the picked color and Default uses the computed bubbleColor.
                        // Cancel creates nothing and leaves the config unchanged.
                        new AvatarMaker(appContext, -widgetId, entry, view, prefs.getInt("contact_border", 3), color, BubbleHelper.getBubbleColor(prefs, widgetId), true);
                        notifyConfigChanged(true);
                    }

                    @Override
                    public void onDefault(AmbilWarnaDefaultDialog dialog) {
                        new AvatarMaker(appContext, -widgetId, entry, view, prefs.getInt("contact_border", 3), bubbleColor, BubbleHelper.getBubbleColor(prefs, widgetId), true);
                        notifyConfigChanged(true);
                    }

                    @Override
                    public void onCancel(AmbilWarnaDefaultDialog dialog) {
                    }
                }).show();
            } else {
                // Automatic coloring passes -1 instead of an explicit bubble color.
                new AvatarMaker(appContext, -widgetId, entry, view, prefs.getInt("contact_border", 3), -1, BubbleHelper.getBubbleColor(prefs, widgetId), true);
                notifyConfigChanged(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops any pending filter run before posting a new one, so only the last change within the
     * delay triggers a load.
     */
    @Override
    protected void scheduleFilter(int delay) {
        BaseActivity.handler.removeCallbacks(categoryFilterRunnable);
        BaseActivity.handler.postDelayed(categoryFilterRunnable, delay);
    }

    /**
     * Stays true until contacts permission is first found missing. It gates the extra
     * phone-permission check in showCategorySpinner.
     */
    boolean permissionPending = true;
    /**
     * Returns true only when it has opened a permission request, telling the caller to stop. That
     * needs the call-log permission missing and a tag of -2, -3 or -4 in the bar-wrapped
     * selection; null tags return false. Request code 19712 comes back to updateCategoryFilter.
     */
    private boolean ensureCallLogAccess(String selectedTags) {
        if (!hasCallLogPermission && selectedTags != null && (
                selectedTags.contains("|-2|") || selectedTags.contains("|-3|") || selectedTags.contains("|-4|"))) {
            // When the helper package is not newer than the given version, the user gets an
            // explanation and a package-install watcher. The call-log ids are dropped from the
            // selection, and loading continues, so false is returned.
            if (!BubbleHelper.isPackageNewer(appContext, "dyna.logix.summary", 199)) {
                registerPackageReceiver(false);
                new AlertDialog.Builder(appContext).setTitle(R.string.title_wear_contacts_killed).setIcon(R.drawable.ic_contacts).
                        setMessage(R.string.contacts_killed).
                        setNegativeButton(android.R.string.ok, null).setPositiveButton(R.string.read_more, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        openLink(null, R.string.summary2_link, null);
                    }
                }).show();
                updateCategoryFilter(null);
            } else {
                BubbleHelper.showPermissionDialog(this, R.string.permission_call_log, R.drawable.ic_find_phone, new String[]{"permission.READ_CALL_LOG"}, 19712, new Runnable() {
                    @Override public void run() {
                        updateCategoryFilter(null);
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels notification 25, then returns true when SMS is enabled in prefs but the permission
     * is missing. Callers respond by turning SMS off. Either an explanation plus package watcher
     * is shown, or the permission is requested and the checkbox later follows the real grant.
     */
    private boolean ensureSmsPermission() {
        BubbleHelper.cancelNotification(this, 25);
        if (prefs.getBoolean("enablesms", true)) {
            if (!BubbleHelper.hasPermission(appContext, "permission.SEND_SMS")) {
                if (!BubbleHelper.isPackageNewer(appContext, "dyna.logix.summary", 299)) {
                    registerPackageReceiver(true);
                    new AlertDialog.Builder(appContext).setTitle(R.string.title_wear_contacts_killed).setIcon(R.drawable.ic_contacts).
                            setMessage(R.string.v985_sms_killed).
                            setNegativeButton(android.R.string.ok, null).setPositiveButton(R.string.read_more, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            openLink(null, R.string.summary2_link, null);
                        }
                    }).show();
                } else
                    BubbleHelper.showPermissionDialog(this, R.string.sms_permission, R.drawable.action_sms, new String[]{"permission.SEND_SMS"}, 19714, new Runnable() {
                        @Override public void run() {
                            setSmsEnabled(BubbleHelper.hasPermission(appContext, "permission.SEND_SMS"));
                        }
                    });
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the stored "enablesms" flag and the checkbox in step.
     */
    private void setSmsEnabled(boolean c) {
        SafeEditor edit = prefs.edit();
        edit.putBooleanSafe("enablesms", c);
        edit.apply();
        ((CheckBox) findViewById(R.id.sms)).setChecked(c);
    }

    /**
     * Non-null while a package-install receiver is registered. registerPackageReceiver does
     * nothing while it is set.
     */
    BroadcastReceiver packageReceiver2 = null;

    private void unregisterPackageReceiver2() {
        if (packageReceiver2 != null) {
            try {
                unregisterReceiver(packageReceiver2);
                // Cleared only after a successful unregister, so a failed call leaves the field
                // set.
                packageReceiver2 = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Shows the plural label for the given times-per-day value and returns the 0-based seek
     * position. A stored 4 shows "4 times" and returns position 3.
     */
    private int updateFrequencyLabel(int progress) {
        ((TextView) findViewById(R.id.update_label)).setText(
                getResources().getQuantityString(R.plurals.times_per_day, progress, progress));
        return progress - 1;
    }

    /**
     * Sets up the wear-only seek bars. The border value prefers its wear key and falls back to the
     * general contact border, default 3. It is sent to the watch at once so both sides agree
     * before any change.
     */
    private void setupSeekBars() {
        SeekBar contactBorder = findViewById(R.id.contact_border);
        int wearBorder = prefs.getInt("contact_border_wear", prefs.getInt("contact_border", 3));
        contactBorder.setProgress(wearBorder);
        this.wearSync.sendItem(new KeyValue("contact_border", wearBorder));
        contactBorder.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SafeEditor edit = prefs.edit();
                // Stored under the wear key but sent under "contact_border", the key the initial
                // send also uses.
                edit.putIntSafe("contact_border_wear", progress);
                edit.apply();
                wearSync.sendItem(new KeyValue("contact_border", progress));
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        SeekBar updateInterval = findViewById(R.id.update_interval);

        updateInterval.setProgress(updateFrequencyLabel(prefs.getInt("update_freq", 4)));

        updateInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek position is 0-based and the stored frequency 1-based, so position 0
                // saves 1 time per day.
                int newFreq = progress + 1;
                SafeEditor edit = prefs.edit();
                edit.putIntSafe("update_freq", newFreq);
                edit.apply();
                updateFrequencyLabel(newFreq);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    protected void addBubble(int position, View view, BookmarkDatabase databaseHelper) {
        // A position past the adapter's size is ignored.
        if (position < bubbleGrid.getAdapter().getCount()) {
            ListEntry entry = (ListEntry) bubbleGrid.getAdapter().getItem(position);
            createContactBubble(entry, view, databaseHelper);
        }
    }

    @Override
    boolean processBubble(Bookmark bookmark, BookmarkDatabase databaseHelper) {
        try {
            String[] bits = bookmark.getLink().split(":");
            if (!bits[0].equals("contact"))
                return false;
            AvatarMaker avatarMaker = new AvatarMaker(this.appContext, -this.widgetId, new ListEntry(bits[1], null, -1L),
                    null, prefs.getInt("contact_border", 3), -1, bookmark.getId(), BubbleHelper.getBubbleColor(prefs, widgetId), recolored);
            notifyConfigChanged(true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void saveSettings() {
        // Only does work while a load is running. It cancels the load, clears the field and waits
        // 100 ms, ignoring any exception.
        if (loadTask == null)
            return;
        try {
            loadTask.cancel(true);
            loadTask = null;
            Thread.sleep(100);
        } catch (Exception ignored) {
        }
    }

    public void star_issue(View v) {
        // A view tagged "tracker" opens the issue tracker link; any other tag opens the summary
        // link.
        openLink(null, "tracker".equals(v.getTag()) ? R.string.issuetracker : R.string.summary2_link, null);
    }

    /**
     * Items that open another screen fall through to finish() and return false. The contacts item
     * is this screen and only closes the drawer. nav_wear finishes without starting anything.
     * Unknown ids close the drawer and return true.
     */
    @Override public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Handle navigation view item clicks here.
        int id = menuItem.getItemId();

        switch (id) {
            case R.id.nav_wear:
                break;
            case R.id.nav_wear_contacts:
                drawerLayout.closeDrawer(GravityCompat.START);
                return false;
            case R.id.nav_cloud_edit:
                startActivity(new Intent(appContext, WearAppListActivity.class)
                        .putExtra("custom_layout", false).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                break;
            case R.id.nav_premium:
                startActivity(new Intent(appContext, WelcomeActivity.class)
                        .putExtra("go", R.id.card_premium).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case R.id.nav_widget:
            case R.id.nav_widget2: {
                SafeEditor edit = prefs.edit();
                // Stores which list the next screen came from: 2 for widgets, 1 for the cloud
                // list.
                edit.putIntSafe("last_nav", 2);
                edit.apply();
                startActivity(new Intent(appContext, WelcomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            }
            case R.id.nav_cloud_list2:
            case R.id.nav_cloud_list: {
                SafeEditor edit = prefs.edit();
                edit.putIntSafe("last_nav", 1);
                edit.apply();
                startActivity(new Intent(appContext, WelcomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).
                        putExtra("go", R.id.nav_cloud_list).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            }
            default:
                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
        }
        finish();
        return false;
    }

    /**
     * Stores the checkbox state first. If a permission dialog opens, SMS is switched back off
     * until the grant arrives.
     */
    public void enable_sms(View v) {
        SafeEditor safeEditor = prefs.edit();
        safeEditor.putBooleanSafe("enablesms", ((CheckBox) v).isChecked());
        safeEditor.apply();
        if (ensureSmsPermission())
            setSmsEnabled(false);
    }

    @Override
    protected String normalizeCategory(String categ) {
        String id = "";
        if (categ.contains(allCategoriesName))
            id = allCategoriesName;
        int cnt = 0;
        for (String cTag : categoryLabels) {
            if (categ.contains(cTag))
                id += (id.length() < 1 ? "" : "|") + categoryIds.get(cnt);
            cnt++;
        }
        return id;
    }

    public void gmailAuth(View v) {
        // Cancels notification 23 before picking an account. The pick returns under request code
        // 1971 in onActivityResult.
        BubbleHelper.cancelNotification(appContext, 23);
        startActivityForResult(AccountHelper.newAccountPickerIntent(), 1971);
    }

    /**
     * The drawer menu's help, translate and premium items.
     */
    public void menuCommand(MenuItem menuItem) {
        handleMenuItem(menuItem.getItemId());
    }

    public void action_click(MenuItem menuItem) {

    }

    /**
     * pendingTime and gridColumns hold the last click's time and position. An entry without a
     * bubble gets one if a slot is free, and is highlighted. A single click on an entry with a
     * bubble deletes its bookmark and clears the highlight. A quick repeat falls through to the
     * editor.
     */
    public void onContactClicked(AdapterView<?> parent, View view, int position, BookmarkDatabase databaseHelper) {
        // a second click on the same item within 700 ms opens the bubble editor
        boolean longClick = Math.max(0, System.currentTimeMillis() - pendingTime) < 700 && position == gridColumns;
        pendingTime = System.currentTimeMillis();
        gridColumns = position;
        if (!((ListEntry) parent.getItemAtPosition(position)).enabled) {
            // Slots are counted for the negated widget id, which is how this screen keys its
            // bookmarks.
            if (databaseHelper.getRemainingSlots(prefs, -widgetId) <= 0) {
                BubbleHelper.showMessageRes(appContext, R.string.bubble_not_fit, messageAnchor);
                return;
            }
            createContactBubble((ListEntry) parent.getItemAtPosition(position), view.findViewById(R.id.imageView), databaseHelper);
            ((ListEntry) parent.getItemAtPosition(position)).enabled = true;
            view.setBackgroundColor(getResources().getColor(R.color.highlight));
        } else {
            if (!longClick) {
                ((ListEntry) parent.getItemAtPosition(position)).enabled = false;
                view.setBackgroundColor(0);
                try {
                    // A missing bookmark only skips the delete; the entry is still shown as off.
                    databaseHelper.deleteBookmark(databaseHelper.getBookmarkId(-widgetId, "contact:" + ((ListEntry) parent.getItemAtPosition(position)).label));
                } catch (Exception ignored) {
                }
                notifyConfigChanged(true);
                return;
            }
        }
        if (longClick) {
            try {
                // Kept so clearBubbleData can undo the highlight if the editor discards the
                // bubble.
                contentView = view;
                pendingContact = (ListEntry) parent.getItemAtPosition(position);
                loadBubbleForEdit(databaseHelper.getBookmarkId(-widgetId, "contact:" + ((ListEntry) parent.getItemAtPosition(position)).label));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void noWearMenu(MenuItem menuItem) {
        final AlertDialog v = new AlertDialog.Builder(this).setTitle(R.string.no_wear_device).
                setMessage(R.string.no_wear_connection).
                setNegativeButton(R.string.action_trouble_shoot, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        openLink(R.string.help_wear_link);
                    }
                }).
                setNeutralButton(android.R.string.ok, null).
                setPositiveButton(R.string.title_wear, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        BubbleHelper.openWearApp(appContext);
                    }
                }).setIcon(R.drawable.wear_pro).setCancelable(true).create();
        // Button layout is fixed in the show listener because the dialog's buttons exist only once
        // it is shown.
        v.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialog) {
                BubbleHelper.fixButtonRowLayout(v.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        });
        v.show();
    }

    @Override
    protected void showCategorySpinner() {
        selectedCategoryName = prefs.getString("categ" + widgetId, allCategoriesName);
        // Wrapping in bars makes id checks exact: "5|-2" becomes "|5|-2|", which contains "|-2|"
        // and "|5|" but not "|15|".
        String selectedTags = selectedCategoryName.contains(allCategoriesName) ? null : "|" + selectedCategoryName + "|";

        // For special ids, missing calling or phone-state permission counts as missing contacts
        // permission. That triggers the three-permission request (19715) below.
        if (permissionPending && BubbleHelper.isSpecialId(widgetId)) {
            if (!BubbleHelper.hasPermission(this, Manifest.permission.CALL_PHONE) || !BubbleHelper.hasPermission(this, android.Manifest.permission.READ_PHONE_STATE))
                hasContactsPermission = false;
        }
        if (!hasContactsPermission) {
            permissionPending = false;
            if (BubbleHelper.isSpecialId(widgetId)) {
                BubbleHelper.showPermissionDialog(this, R.string.permission_wear_contacts, R.drawable.ic_wear_contacts, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, android.Manifest.permission.READ_PHONE_STATE}, 19715, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            } else
            BubbleHelper.showPermissionDialog(this, R.string.permission_read_contacts, R.drawable.ic_contacts, new String[]{Manifest.permission.READ_CONTACTS}, 19711, new Runnable() {
                @Override public void run() {
                    finish();
                }
            });
            return;
        }
        if (ensureCallLogAccess(selectedTags))
            return;

        if (BubbleHelper.isSpecialId(widgetId)) {
            ((CheckBox) findViewById(R.id.sms)).setChecked(prefs.getBoolean("enablesms", true));
            if (ensureSmsPermission())
            setSmsEnabled(false);
        }

        // Queried before the early checks below, so the cursor is never opened when a permission
        // dialog returns first.
        Cursor cursor = getContentResolver().query(
                ContactsContract.Groups.CONTENT_SUMMARY_URI, null, "summ_count>0", null, ContactsContract.Groups.SUMMARY_COUNT + " DESC");
        // A saved selection that holds any localized category label other than all is reset to all
        // and saved back.
        for (String g : getResources().getStringArray(R.array.categories)) {
            if (selectedCategoryName.contains(g) && !g.equals(allCategoriesName)) {
                selectedCategoryName = allCategoriesName;
                SafeEditor edit = prefs.edit();
                edit.putStringSafe("categ" + widgetId, selectedCategoryName);
                edit.apply();
                break;
            }
        }
        // With nothing selected the spinner starts on the all-categories label; otherwise labels
        // are appended below as their ids match.
        String newFilter = selectedTags == null ? allCategoriesName : "";

        categoryLabels = new LinkedList<>();
        categoryIds = new LinkedList<>();
        categoryIds.add(-1L);
        categoryLabels.add(allCategoriesName);
        categoryIds.add(-2L);
        String rc = "\uD83D\uDCDE" + getResources().getString(R.string.recent_incoming);
        categoryLabels.add(rc);
        if (selectedTags != null && selectedTags.contains("|-2|"))
            newFilter += (newFilter.length() < 1 ? "" : "|") + rc;
        categoryIds.add(-3L);
        rc = "\uD83D\uDCDE" + getResources().getString(R.string.recent_outgoing);
        categoryLabels.add(rc);
        if (selectedTags != null && selectedTags.contains("|-3|"))
            newFilter += (newFilter.length() < 1 ? "" : "|") + rc;
        categoryIds.add(-4L);
        rc = "\uD83D\uDCDE" + getResources().getString(R.string.recent_missed);
        categoryLabels.add(rc);
        if (selectedTags != null && selectedTags.contains("|-4|"))
            newFilter += (newFilter.length() < 1 ? "" : "|") + rc;
        // Counts contact groups only, not the four fixed entries before them.
        totalCategories = 0;
        if (cursor != null) {
            if ((totalCategories = cursor.getCount()) > 0) {
                while (cursor.moveToNext()) {
                    Long groupId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID));
                    categoryIds.add(groupId);
                    String title = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));
                    Long count = cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups.SUMMARY_COUNT));
                    // Labels read "Title [count]", for example "Friends [12]". A label starting
                    // with the starred group's name gets a prefix glyph.
                    String c = title + " [" + count + "]";
                    if (c.startsWith(getResources().getString(R.string.starred)))
                        c = "\u2B50" + c;
                    categoryLabels.add(c);
                    if (selectedTags != null && selectedTags.contains("|" + groupId + "|")) {
                        newFilter += (newFilter.length() < 1 ? "" : "|") + c;
                    }
                }
            }
            cursor.close();
        }
        // Items are set first because setSelection takes labels and needs them in the item list.
        categorySpinner.setItems(categoryLabels);
        super.showCategorySpinner();
        categorySpinner.setSelection(newFilter);
        // allSelected is true when the number of selected entries equals the number of contact
        // groups, or when the selection is the all-categories name.
        allSelected = categorySpinner.getSelectedIndicies().size() == totalCategories || selectedCategoryName.equals(allCategoriesName);
    }

    /**
     * A grant marks call-log access available. Anything else removes ids -2, -3 and -4 from the
     * saved selection: "5|-2|-3" becomes "|5|-2|-3|", then "|5|-3|", then "|5|", and finally "5".
     * A selection left with only bars becomes all categories. Either way the spinner is rebuilt
     * and a reload follows a second later.
     */
    public void updateCategoryFilter(int[] grantResults) {
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            hasCallLogPermission = true;
        } else {
            selectedCategoryName = "|" + prefs.getString("categ" + widgetId, allCategoriesName) + "|";
            selectedCategoryName = selectedCategoryName.replace("|-2|", "|");
            selectedCategoryName = selectedCategoryName.replace("|-3|", "|");
            selectedCategoryName = selectedCategoryName.replace("|-4|", "|");
            if (selectedCategoryName.replace("|", "").length() == 0) {
                selectedCategoryName = allCategoriesName;
            } else {
                selectedCategoryName = selectedCategoryName.substring(1, selectedCategoryName.length() - 1);
            }
            final SafeEditor edit = prefs.edit();
            edit.putStringSafe("categ" + widgetId, selectedCategoryName);
            edit.apply();
        }
        showCategorySpinner();
        BaseActivity.handler.postDelayed(reloadRunnable, 1000);
    }

    public void showWearContacts(View v) {
        // Asks the watch to open its contacts screen and tells the user to check the watch.
        wearSync.sendPath("/start_contacts");
        BubbleHelper.showMessageRes(appContext, R.string.check_contacts_on_watch, messageAnchor);
    }

    @Override
    public void onBackPressed() {
        boolean shallClose = true;
        try {
            if (this.drawerLayout != null && this.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                this.drawerLayout.closeDrawer(GravityCompat.START);
                shallClose = false;
            } else if (this.loadTask != null && !this.loadTask.isCancelled()) {
                if (!this.allSelected || selectedCategory != 0) {
                    this.loadTask.cancel(true);
                    if (this.orphanSpinner != null) {
                        selectedCategory = 0;
                        this.orphanSpinner.setSelection(0);
                    }
                    resetCategorySpinner();
                    BaseActivity.handler.postDelayed(categoryFilterRunnable, 100);
                }
                shallClose = false;
            } else if (this.addItemsTask != null && !this.addItemsTask.isCancelled()) {
                this.addItemsTask.cancel(true);
                shallClose = false;
            }
        } catch (Exception e) {
        }
        if (shallClose) {
            try {
                super.onBackPressed();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 199)
            updateCategoryFilter(resultCode == RESULT_OK ? new int[]{0} : null);
        else if (requestCode == 299)
            setSmsEnabled(resultCode == RESULT_OK);
        else if (requestCode == 1971 && resultCode == RESULT_OK) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            String accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
            AccountManager accountManager = AccountManager.get(this);
            // The old token is invalidated before a new one is requested, so the account manager
            // cannot hand back the cached token.
            if (prefs.contains("token"))
                accountManager.invalidateAuthToken(accountType, prefs.getString("token", ""));
            SafeEditor edit = prefs.edit();
            edit.putStringSafe("gmail", accountName);
            edit.putStringSafe("gmail_type", accountType);
            edit.removeKey("token");
            edit.apply();
            Account account = new Account(accountName, accountType);

            final String scope = "oauth2:https://mail.google.com/";
            // The token arrives later in the callback and only then is stored. Until it does,
            // prefs hold the account but no "token".
            accountManager.getAuthToken(account, scope, null, this, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    try {
                        String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                        SafeEditor edit = prefs.edit();
                        edit.putStringSafe("token", token);
                        edit.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, null);
        } else  super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Permission flags are read before super.onCreate, so anything triggered during base setup
        // sees real values instead of the true defaults.
        language = BubbleHelper.applyLanguage(this, SafePrefs.ofDefault(this));
        hasContactsPermission = BubbleHelper.hasPermission(this, android.Manifest.permission.READ_CONTACTS);
        hasCallLogPermission = BubbleHelper.hasPermission(this, "permission.READ_CALL_LOG");
        super.onCreate(savedInstanceState);
        setTitle(R.string.add_contacts);
        // Special ids get the watch layout: phone-only controls hidden, wear seek bars shown,
        // toolbar with navigation drawer, and the intro a second later.
        if (BubbleHelper.isSpecialId(widgetId)) {
            findViewById(R.id.editName).setVisibility(View.GONE);
            findViewById(R.id.distorted).setVisibility(View.GONE);
            findViewById(R.id.gray_line_distorted).setVisibility(View.GONE);
            findViewById(R.id.restore_orphans).setVisibility(View.GONE);
            findViewById(R.id.yt_how).setVisibility(View.GONE);
            findViewById(R.id.contact_wear_text).setVisibility(View.VISIBLE);
            findViewById(R.id.wear_bars).setVisibility(View.VISIBLE);

            setupSeekBars();
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            setSupportActionBar(toolbar);
            drawerLayout = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawerLayout, toolbar, R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close);
            drawerLayout.setDrawerListener(toggle);
            toggle.syncState();
            boolean wearEnabled = prefs.getBoolean("primary_wear", false);
            NavigationView navigationView = findViewById(R.id.nav_view);
            Menu nav_Menu = navigationView.getMenu();
            // Each target has two menu entries and "primary_wear" hides one of them;
            // "hide_widgets" hides the other as well.
            nav_Menu.findItem(wearEnabled ? R.id.nav_widget : R.id.nav_widget2).setVisible(false);
            nav_Menu.findItem(wearEnabled ? R.id.nav_cloud_list : R.id.nav_cloud_list2).setVisible(false);
            if (prefs.getBoolean("hide_widgets", false)) {
                nav_Menu.findItem(wearEnabled ? R.id.nav_widget2 : R.id.nav_widget).setVisible(false);
                nav_Menu.findItem(wearEnabled ? R.id.nav_cloud_list2 : R.id.nav_cloud_list).setVisible(false);
            }
            nav_Menu.findItem(R.id.nav_wear_contacts).setVisible(true).setChecked(true);
            nav_Menu.findItem(R.id.nav_cloud_edit).setVisible(true);

            navigationView.setNavigationItemSelectedListener(this);
            BaseActivity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showIntro();
                }
            }, 1000);
        } else {
            // Widget ids get the tap-action radio groups. The widget's saved action falls back to
            // the global action, default 9. Values without a button of their own check the
            // pick-action button.
            findViewById(R.id.card_icon_pack).setVisibility(View.GONE);
            findViewById(R.id.card_icon_pack_div).setVisibility(View.GONE);
            findViewById(R.id.dial_whatsapp).setVisibility(BubbleHelper.isPackageInstalled(appContext, "com.whatsapp") ? View.VISIBLE : View.GONE);
            final RadioGroup rgAction = (RadioGroup) findViewById(R.id.rgAction);
            final RadioGroup rgAction2 = (RadioGroup) findViewById(R.id.rgAction2);
            int customAction = prefs.getInt("revised_contact_action" + widgetId, prefs.getInt("revised_contact_action", 9));
            switch (customAction) {
                case 1:
                    rgAction.check(R.id.dial_contact);
                    break;
                case 2:
                    rgAction.check(R.id.call_contact);
                    break;
                case 3:
                    rgAction.check(R.id.email_contact);
                    break;
                case 4:
                    rgAction.check(R.id.sms_contact);
                    break;
                case 5:
                    rgAction2.check(R.id.dial_whatsapp);
                    break;
                case 8:
                    rgAction2.check(R.id.flower_contact);
                    break;
                default:
                    rgAction.check(R.id.pick_action);
                    break;
            }
            final ListContactsActivity me = this;
            // Each button's tag is the action number. A checkedId of -1 arrives when the other
            // group clears this one and is ignored. Action 2 needs the calling permission: while
            // missing it is requested (19713) and dial (1) is stored meanwhile.
            rgAction.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                 @Override
                 public void onCheckedChanged(RadioGroup group, int checkedId) {
                     try {
                         if (checkedId != -1) {
                             RadioButton rb = (RadioButton) findViewById(checkedId);
                             if (rb.isChecked()) {
                                 int val = Integer.parseInt((String) findViewById(checkedId).getTag());
                                 if (val == 2 && !BubbleHelper.hasPermission(appContext, Manifest.permission.CALL_PHONE)) {
                                     ActivityCompat.requestPermissions(me, new String[]{Manifest.permission.CALL_PHONE}
                                             , 19713);
                                     val = 1;
                                 }
                                 // A value equal to the global action removes the per-widget key,
                                 // so the widget follows the global setting; any other value is
                                 // stored per widget.
                                 if (val == prefs.getInt("revised_contact_action", 9)) {
                                     final SafeEditor edit = prefs.edit();
                                     edit.removeKey("revised_contact_action" + widgetId);
                                     edit.apply();
                                 } else {
                                     SafeEditor edit = prefs.edit();
                                     edit.putIntSafe("revised_contact_action" + widgetId, val);
                                     edit.apply();
                                 }
                                 // The two groups act as one choice: checking here clears the
                                 // other.
                                 rgAction2.clearCheck();
                                 Toast.makeText(appContext, findViewById(checkedId).getContentDescription(), Toast.LENGTH_SHORT).show();
                             }
                         }
                     } catch (Exception e) {
                         e.printStackTrace();
                     }
                 }
             }
            );
            final CheckBox flower = (CheckBox) findViewById(R.id.flower);

            rgAction2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                                     @Override
                                                     public void onCheckedChanged(RadioGroup group, int checkedId) {
                                                         if (checkedId != -1) {
                                                             RadioButton rb = (RadioButton) findViewById(checkedId);
                                                             if (rb.isChecked()) {
                                                                 rgAction.clearCheck();
                                                                 int val = Integer.parseInt((String) findViewById(checkedId).getTag());
                                                                 // Choosing the flower action also turns on the
                                                                 // per-widget "flower" flag and its checkbox.
                                                                 if (checkedId == R.id.flower_contact) {
                                                                     flower.setChecked(true);
                                                                     BubbleHelper.setOrRemoveBool(widgetId, prefs, "flower", true, true);
                                                                     notifyConfigChanged(true);
                                                                 }
                                                                 if (val == prefs.getInt("revised_contact_action", 9)) {
                                                                     final SafeEditor edit = prefs.edit();
                                                                     edit.removeKey("revised_contact_action" + widgetId);
                                                                     edit.apply();
                                                                 } else {
                                                                     SafeEditor edit = prefs.edit();
                                                                     edit.putIntSafe("revised_contact_action" + widgetId, val);
                                                                     edit.apply();
                                                                 }
                                                             }
                                                         }
                                                     }
                                                 }
            );
        }
        // Clears shared state so the checks below start fresh for this screen.
        contactList = null;
        loadTask = null;
        addItemsTask = null;
        extraCheckBox = (CheckBox) findViewById(R.id.addNew);
        // "autocontacts" holds widget ids as strings whose contact lists auto-add new contacts. A
        // copy is edited and written back whole.
        Set<String> calendars = new HashSet<>(prefs.getStringSet("autocontacts", new HashSet<String>()));
        extraCheckBox.setChecked(calendars.contains("" + widgetId));
        extraCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Set<String> calendars = new HashSet<>(prefs.getStringSet("autocontacts", new HashSet<String>()));
                if (b) {
                    calendars.add("" + widgetId);
                    BubbleHelper.showMessageRes(appContext, allSelected ? R.string.auto_contact : R.string.auto_contact_categ, messageAnchor);
                } else {
                    calendars.remove("" + widgetId);
                }
                SafeEditor safeEditor = prefs.edit();
                safeEditor.putStringSetSafe("autocontacts", calendars);
                safeEditor.apply();
            }
        });
        // An orphan position past the orphan list resets to 0. With categoryCount 3 and two
        // orphans, position 5 gives 5 - 3 = 2 > 1.
        if (selectedCategory - categoryCount > orphanWidgetIds.size() - 1) {
            selectedCategory = 0;
            contactList = null;
        }
        if (contactList == null) {
            loadTask = new LoadContactsTask();
            loadTask.executeOnExecutor(executor);
        } else {
            progressBar.setMax(contactList.getEntryCount());
            bubbleGrid.setAdapter(new ContactAdapter(appContext, contactList.getEntries()));
            progressBox.setVisibility(View.GONE);
            if (orphanSpinner != null)
                orphanSpinner.setSelection(selectedCategory);
        }

        // Each click opens its own database helper and closes it once the click is handled.
        bubbleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                BubbleHelper.playSound(appContext, prefs.getInt("click", 0));
                BookmarkDatabase databaseHelper = new BookmarkDatabase(appContext);
                onContactClicked(parent, view, position, databaseHelper);
                databaseHelper.close();

            }
        });
        bubbleGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                SharedUtils.vibrate(appContext, 10L);
                BookmarkDatabase databaseHelper = new BookmarkDatabase(appContext);
                // Setting time and position first makes onContactClicked see an immediate repeat
                // on the same item. A long press therefore opens the editor, after creating a
                // bubble if the entry had none.
                pendingTime = System.currentTimeMillis();
                gridColumns = position;
                onContactClicked(parent, view, position, databaseHelper);
                databaseHelper.close();
                return true;
        }});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (BubbleHelper.isSpecialId(widgetId)) {
            optionsMenu = menu;
            getMenuInflater().inflate(R.menu.drawer, menu);
            menu.findItem(R.id.done).setIcon(android.R.drawable.ic_popup_sync);
            menu.findItem(R.id.disconnected).setVisible(false);
            return true;
        } else
            return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Seek bar listeners are detached before teardown so late progress callbacks do not write
        // prefs.
        if (BubbleHelper.isSpecialId(widgetId)) {
            ((SeekBar) findViewById(R.id.contact_border)).setOnSeekBarChangeListener(null);
            ((SeekBar) findViewById(R.id.update_interval)).setOnSeekBarChangeListener(null);
        }
        unregisterPackageReceiver2();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (!prefs.getBoolean("ineditbubble", false)) {
            if (extraCheckBox.isChecked()) {
                new SaveContactsTask().executeOnExecutor(executor);
                if (configChanged) try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
            }
            if (configChanged) {
                try {
                    if (Math.abs(widgetId) < 99999) {
                        MyContactsWidgetProvider widget = new MyContactsWidgetProvider();
                        // With premiumFlags bit 0 set only this widget's negated id is updated;
                        // otherwise null is passed as the id list.
                        widget.onUpdate(ListContactsActivity.this, AppWidgetManager.getInstance(getApplication()), (premiumFlags & 1) > 0 ? new int[]{-widgetId} : null);
                        showLooksOkSetup();
                    } else if (BubbleHelper.isSpecialId(widgetId)) {
                        resync_watch_contacts(null);
                    }
                    notifyConfigChanged(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        AppInstalled.scheduleContactUpdate(appContext, prefs);
        super.onPause();
    }
    /**
     * Shows a toast, opens this app's system settings page kept out of recents, and closes the
     * screen even if settings cannot be opened.
     */
    void showPermissionDeniedAndExit() {

        Toast.makeText(appContext, R.string.permission_denied, Toast.LENGTH_LONG).show();
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 19711 is the contacts request, 19712 call log, 19715 the three-permission wear request,
        // 19713 calling for the tap action. A grant reloads a second later; a denial of either
        // contacts request exits.
        switch (requestCode) {
            case 19711:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasContactsPermission = true;
                    showCategorySpinner();
                    BaseActivity.handler.postDelayed(reloadRunnable, 1000);
                } else
                    showPermissionDeniedAndExit();
                break;
            case 19712:
                updateCategoryFilter(grantResults);
                break;

            case 19715:
                // The wear request is judged by a fresh contacts check rather than grantResults,
                // and the call-log flag is refreshed at the same time.
                if (BubbleHelper.hasPermission(this, android.Manifest.permission.READ_CONTACTS)) {
                    hasContactsPermission = true;
                    hasCallLogPermission = BubbleHelper.hasPermission(this, "permission.READ_CALL_LOG");
                    showCategorySpinner();
                    BaseActivity.handler.postDelayed(reloadRunnable, 1000);
                } else
                    showPermissionDeniedAndExit();
                break;
            case 19713: {
                boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                ((RadioGroup) findViewById(R.id.rgAction)).check(granted ? R.id.call_contact : R.id.dial_contact);
                if (!granted)
                    BubbleHelper.showMessageRes(appContext, R.string.permission_denied, messageAnchor);
            }
        }
    }

    @Override
    protected void clearBubbleData() {
        try {
            pendingContact.enabled = false;
            contentView.setBackgroundColor(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void removeAll(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setTitle(R.string.remove_contacts_title).setMessage(R.string.remove_contacts_prompt).
                setNegativeButton(R.string.button_cancel, null).
                setPositiveButton(R.string.remove_all, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BookmarkDatabase databaseHelper = new BookmarkDatabase(appContext);
                        // On confirm, deletes the bookmarks of the given fixed widget id,
                        // notifying wearSync, then resyncs the watch.
                        databaseHelper.deleteWidgetsWithListener(new int[]{2147483547}, wearSync);
                        databaseHelper.close();
                        resync_watch_contacts(null);
                    }
                }).setIcon(R.drawable.ic_contacts);
        final AlertDialog v = builder.create();
        v.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialog) {
                BubbleHelper.fixButtonRowLayout(v.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        });
        v.show();
    }

    public void resync_watch_contacts(View v) {
        // Flags a full refresh, then starts the dial service with "/dial_send". The watch screen
        // is opened only if this activity is not finishing.
        SafeEditor edit = prefs.edit();
        edit.putBooleanSafe("invalidate_all", true);
        edit.apply();
        Intent messageIntent = new Intent(appContext, WearDialService.class);
        messageIntent.putExtra("message", "/dial_send");
        SharedUtils.startServiceCompat(appContext, messageIntent);
        notifyConfigChanged(false);
        if (!isFinishing())
            wearSync.sendPath("/start_contacts");
    }

    @Override
    protected boolean canFinish() {

        // Special ids resync the watch and stay open instead of finishing.
        if (!BubbleHelper.isSpecialId(widgetId))
            return true;
        resync_watch_contacts(null);
        return false;
    }

    @Override
    protected boolean isApps() {
        return false;
    }

    public void startLoadTask() {
        // Starts a new load and shows the progress box. The message depends on whether all
        // categories are selected.
        try {
            loadTask = new LoadContactsTask();
            loadTask.executeOnExecutor(executor);
            progressBox.setVisibility(View.VISIBLE);
            waitText.setText(allSelected ? R.string.loading_contacts : R.string.loading_group);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Watches for any package install. The first one optionally turns SMS on, unregisters the
     * receiver and restarts this activity with its original intent, so the permission checks run
     * again.
     */
    void registerPackageReceiver(final boolean enableSms) {
        if (packageReceiver2 == null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");

            packageReceiver2 = new BroadcastReceiver() {
                @Override
                public void onReceive(Context param1Context, Intent param1Intent) {
                    if (enableSms)
                        setSmsEnabled(true);
                    unregisterPackageReceiver2();
                    finish();
                    param1Context.startActivity(getIntent());
                }
            };
            registerReceiver(packageReceiver2, filter);
        }
    }

    /**
     * Explains the wear contacts screen once, the first time it opens.
     */
    void showIntro() {
        if (isFinishing() || BubbleHelper.checkWarningOnce(prefs, "intro_wear_contacts"))
            return;
        new AlertDialog.Builder(this).setTitle(R.string.title_wear_contacts).setIcon(R.drawable.ic_wear_contacts)
                .setMessage(R.string.intro_wear_contacts).setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    protected void onServiceReady() {
        if (!BubbleHelper.isSpecialId(widgetId))
            return;
        if (getIntent() != null && getIntent().getIntExtra("go", 0) == -3)
            gmailAuth(null);
        runOnUiThread(new Runnable() { public void run() { showWearContacts(null); } }); // called on the link's worker thread
        super.onServiceReady();
    }
}
