/*
 * Fragment that lists bubble entries held in the shared WelcomeActivity.pendingItems list and lets
 * the user add, select, export and delete them. Each resume starts a LoadBubblesTask, which
 * rebuilds that list in the background from the "widgets" and "orphans" preference sets plus
 * BookmarkDatabase link counts, pruning entries that have no links. The adapter, the delete flow
 * and the share flow all work on that same list object. A floating action menu opens an add popup
 * for one of three types, and its icon can be swapped through BubbleClickListener and the
 * selectedBubble field. updateActionButtons switches between import mode and export/delete mode as
 * the selection changes.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.util.BubbleEditDialog;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.MyFloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CloudListFragment extends BaseFragment {

    MyFloatingActionButton fabMain, fabApps, fabContacts, fabBookmarks, fabWidgets;
    TextView textApps, textBookmarks, textContacts, textWidgets;
    private Animation rotateForward, rotateBackward, fabOpen, fabOpenFree, labelOpen, labelClose, fabClose;


    RecyclerView recyclerView ;
    private Handler handler;
    /**
     * The running load, or null once it has finished; onResume and onDestroyView cancel it through
     * this field.
     */
    LoadBubblesTask loadTask = null;
    private ShortcutAdapter adapter;
    /**
     * idOffset is replaced by the database's next widget id on every load and feeds the add
     * popup's default title and its create intent. actionBarSize is in pixels, resolved in
     * onCreateView and compared against the widgets button's Y position.
     */
    private int idOffset = 100000, actionBarSize = 10;
    /**
     * Budget of delayed retries for updateActionButtons when neither the in-layout bar nor the
     * options menu exists yet. It is only ever decremented, so all calls share it.
     */
    int retryCount = 5;
    /**
     * Set when fabMain last played the close animation and cleared when it played the open one, so
     * each change of the hidden state animates once.
     */
    boolean labelsShown = true;
    boolean menuOpen = false, proUnlocked;
    /**
     * Edit dialog from the last icon click in the add popup. setBubbleIcon resets it to null, and
     * the create button uses its bitmap only when it is non-null.
     */
    BubbleEditDialog selectedBubble;



    /**
     * Every choice below reads menuOpen before it flips at the end. So a call on a closed menu
     * shows the buttons and plays the open animations, and a call on an open menu reverses them.
     */
    private void toggleFabMenu() {

        fabMain.startAnimation(menuOpen ? rotateBackward : rotateForward);

        fabApps.setVisibility(menuOpen ? View.GONE : View.VISIBLE);
        fabBookmarks.setVisibility(menuOpen ? View.GONE : View.VISIBLE);
        fabContacts.setVisibility(menuOpen ? View.GONE : View.VISIBLE);

        fabApps.setClickable(!menuOpen);
        fabBookmarks.setClickable(!menuOpen);
        fabContacts.setClickable(!menuOpen);
        fabWidgets.setClickable(!menuOpen);

        // With more than one item listed, the labels stay hidden and the list is dimmed instead:
        // to 0.4 alpha on opening and back to 1 on closing.
        boolean multiples = WelcomeActivity.pendingItems.size()> 1;
        textApps.setVisibility(!menuOpen && !multiples? View.VISIBLE : View.GONE);
        textBookmarks.setVisibility(!menuOpen && !multiples? View.VISIBLE : View.GONE);
        textContacts.setVisibility(!menuOpen && !multiples? View.VISIBLE : View.GONE);

        if (!multiples) {
            textApps.startAnimation(menuOpen ? labelClose : labelOpen);
            textBookmarks.startAnimation(menuOpen ? labelClose : labelOpen);
            textContacts.startAnimation(menuOpen ? labelClose : labelOpen);
        }

        // The widgets button is only shown or animated when its Y position lies below the action
        // bar height.
        if (fabWidgets.getY() > actionBarSize) {
            fabWidgets.setVisibility(menuOpen ? View.GONE : View.VISIBLE);
            fabWidgets.startAnimation(menuOpen ? fabClose : fabOpen);
            textWidgets.setVisibility(!menuOpen && WelcomeActivity.pendingItems.size() <= 0 ? View.VISIBLE : View.GONE);
            if (WelcomeActivity.pendingItems.size() == 0)
                textWidgets.startAnimation(menuOpen ? labelClose : labelOpen);
        }

        fabApps.startAnimation(menuOpen ?  fabClose : fabOpen);
        fabBookmarks.startAnimation(menuOpen ?  fabClose : fabOpen);
        // Without the pro unlock, the contacts button opens with its own fabOpenFree animation.
        fabContacts.startAnimation(menuOpen ?  fabClose : (proUnlocked? fabOpen : fabOpenFree));

        if (multiples)
            recyclerView.animate().setDuration(600).alpha(menuOpen ? 1 : 0.4f).start();

        menuOpen = !menuOpen;

        // When something is selected the action buttons are refreshed after the flip, because
        // hiding fabMain depends on menuOpen.
        if (hasBubbles())
            updateActionButtons();

    }



    /**
     * Restores the default folder icon for the type and drops any custom icon picked earlier, so
     * create falls back to a null bitmap. The index wraps modulo 10, so index 12 would pick
     * folderIcons[2].
     */
    final void setBubbleIcon(View popupView, int bubbleIndex) {
        selectedBubble = null;
        ((ImageView)popupView.findViewById(R.id.bubble)).setImageResource(BubbleHelper.folderIcons[bubbleIndex % 10]);
    }

    /**
     * When fewer than two items are listed and the menu is closed, this waits 2000 ms and then
     * toggles the menu open unless it was opened meanwhile. onDestroyView drops the pending post.
     */
    private void scheduleMenuClose() {
        if (WelcomeActivity.pendingItems.size() < 2 && !menuOpen)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!menuOpen)
                        toggleFabMenu();
                }
            }, 2000);
    }

    /**
     * Routes clicks from the fragment's buttons. The three add buttons pass type indexes 0, 1 and
     * 2 to showAddDialog, and both import and export take the share action, which opens the backup
     * dialog.
     */
    public void configClick(View v) {
        switch (v.getId()) {
            case R.id.fab_bookmarks:
                showAddDialog(0);
                break;
            case R.id.fab_apps:
                showAddDialog(1);
                break;
            case R.id.fab:
                toggleFabMenu();
                break;
            case R.id.fab_contacts:
                showAddDialog(2);
                break;
            case R.id.cloud_export:
            case R.id.cloud_import:
                handleAction(R.id.share);
                break;
            case R.id.cloud_delete:
                handleAction(R.id.delete);
                break;
        }

    }

    /**
     * Shared entry point for the in-layout buttons and the activity's options menu items; other
     * ids are ignored.
     */
    public void handleAction(int itemId) {
        if (itemId == R.id.share)
            showExportDialog();
        else if (itemId == R.id.delete)
            deleteSelected();
    }


    /**
     * Rebuilds the entry list in the background. A run that starts on an empty list streams each
     * item to the UI as it is found. Later runs collect everything and replace the list in one
     * step when finished.
     */
    public class LoadBubblesTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Synchronized because the worker thread fills it while onProgressUpdate reads from it on
         * the UI thread.
         */
        List<ShortcutItem> loadedBubbles = Collections.synchronizedList(new LinkedList<ShortcutItem>());
        boolean initialLoad;

        @Override
        protected Void doInBackground(Void... v) {

            BubbleHelper.cleanOrphans(prefs, hostActivity);

            // Decided once per run on the worker thread; an empty list selects the streaming mode.
            initialLoad = WelcomeActivity.pendingItems.isEmpty();
            Set<String> bubblesSet;
            Set<String> orphanBubbles = new HashSet<>();
            Set<Integer> selectedSet = new HashSet<>();
            ArrayList<String> list = null;
            int value = 0, absValue = 0;

            // Selections are remembered by value so they survive the rebuild.
            for (ShortcutItem item : WelcomeActivity.pendingItems)
                if (item.selected)
                    selectedSet.add(item.value);

            SafeEditor editor = prefs.edit();
            BookmarkDatabase db = new BookmarkDatabase(hostActivity);
            idOffset = db.nextWidgetId();

            bubblesSet = new HashSet<>(prefs.getStringSet("widgets", new HashSet<String>()));

            // negative categories walk the widget ids, the others the orphan ids
            int category = -3;

            while (category < 6) {

                if (category == 0) {
                    // orphanBubbles is cleared here, so only entries seen in the orphan pass are
                    // written back to "orphans" at the end.
                    bubblesSet = new HashSet<>(prefs.getStringSet("orphans", new HashSet<String>()));
                    orphanBubbles.clear();
                }

                // A set is copied into a sorted list only once. Categories -3 to -1 reuse the
                // widgets list, and from category 0 the orphans list is used. Nulling bubblesSet
                // after the copy keeps the list from being rebuilt for the remaining categories.
                if (bubblesSet != null) {
                    list = new ArrayList<>(bubblesSet);
                    bubblesSet = null;
                    Collections.sort(list);
                }

                for (String k : list) {
                    try {
                        value = Integer.parseInt(k);
                        absValue = Math.abs(value);

                        // Widget entries are mapped through getMatchingWidget, while absValue
                        // still comes from the raw key.
                        if (category < 0)
                            value = db.getMatchingWidget(value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (absValue >= 2147483547)
                        continue;

                    // Each category keeps one band of values. Category -3 keeps positive matched
                    // widgets, -2 zero and -1 negative. Categories 0 and 1 take ids below 99999, 2
                    // and 3 ids from 99999 to 199998, and 4 and 5 ids from 199998 up. In each pair
                    // the even category keeps values of zero or more and the odd one values of
                    // zero or less. For example, 150000 passes only category 2 and -150000 only
                    // category 3.
                    switch (category) {
                        case -3:
                            if (value <= 0)
                                continue;
                            break;
                        case -2:
                            if (value != 0)
                                continue;
                            break;
                        case -1:
                            if (value >= 0)
                                continue;
                            break;
                        case 0:
                            if (absValue >= 99999 || value < 0)
                                continue;
                            break;
                        case 1:
                            if (absValue >= 99999 || value > 0)
                                continue;
                            break;
                        case 1+1:
                            if (absValue < 99999 || absValue > 199998 || value < 0)
                                continue;
                            break;
                        case 1+2:
                            if (absValue < 99999 || absValue > 199998 || value > 0)
                                continue;
                            break;
                        case 2+2:
                            if (absValue < 199998 || value < 0)
                                continue;
                            break;
                        case 2+3:
                            if (absValue < 199998 || value > 0)
                                continue;
                            break;
                        default:
                            break;
                    }

                    // Cancellation is checked once per accepted entry. Returning here closes the
                    // database but skips editor.apply, so none of this run's preference removals
                    // are written.
                    if (isCancelled()) {
                        db.close();
                        return null;
                    }

                    // Link counts per prefix come from the database, and an entry of 99999 is
                    // queried as 0. tasker sums five further prefixes.
                    int apps = db.countLinkPrefix("app", value == 99999 ? 0 : value);
                    int urls = db.countLinkPrefix("http", value == 99999 ? 0 : value);
                    int contacts = db.countLinkPrefix("contact", value == 99999 ? 0 : value);
                    int tasker = db.countLinkPrefix("task", value == 99999 ? 0 : value) +
                            db.countLinkPrefix("home", value == 99999 ? 0 : value) +
                            db.countLinkPrefix("clock", value == 99999 ? 0 : value) +
                            db.countLinkPrefix("folder", value == 99999 ? 0 : value) +
                            db.countLinkPrefix("shortcut", value == 99999 ? 0 : value);

                    boolean killOrphan;
                    // An orphan-pass entry below 99999 with no links at all has its preference
                    // keys removed, is flagged killOrphan and is left out of the saved orphans
                    // set. Any other entry is recorded in orphanBubbles and is flagged only when
                    // it is an orphan-pass entry below 99999.
                    if (category >= 0 && apps + urls + contacts + tasker <= 0 && absValue < 99999) {
                        killOrphan = true;
                        for (String namePrefix : BubbleHelper.prefKeys) {
                            editor.removeKey(namePrefix + absValue);
                        }
                    } else {
                        killOrphan = category >= 0 && absValue < 99999;
                        orphanBubbles.add("" + value);
                    }

                    // Size keys are dropped for every orphan-pass entry below 99999, whether
                    // linked or not.
                    if (absValue < 99999 && category >= 0)
                        BubbleHelper.removeSizeKeys(prefs, editor, absValue);

                    // When both a value and its negation are stored, an entry is skipped if being
                    // negative matches having more apps than contacts. For example, with both 5
                    // and -5 stored, -5 with apps 3 and contacts 1 is skipped, while 5 with those
                    // counts stays.
                    if (category >= 0) {
                        if (list.contains("" + (-value))) {
                            if (value < 0 == apps > contacts) {
                                continue;
                            }
                        }
                    }

                    ShortcutItem shortcutItem = new ShortcutItem(hostActivity, value, prefs.getString("name" + absValue, null), apps, urls, contacts, tasker, killOrphan, true);

                    shortcutItem.selected = selectedSet.contains(shortcutItem.value);

                    // The kind follows the largest count: urls strictly above both others gives 0,
                    // contacts likewise gives 2, and anything else gives 1. For example, apps 2,
                    // urls 5, contacts 1 gives 0, and a tie of urls 3 and apps 3 gives 1.
                    if (shortcutItem.category == 1)
                        shortcutItem.kind = urls > contacts && urls > apps ? 0 : (contacts > apps && contacts > urls ? 2 : 1);

                    // An item is listed if it has any link, a non-zero kind, or its own category
                    // is 0. Other entries were still processed above but are not shown.
                    if ((apps + urls + contacts + tasker != 0 || shortcutItem.kind != 0 || shortcutItem.category == 0)) {
                        loadedBubbles.add(shortcutItem);

                        // On the first load rows are streamed into the shared list on the UI thread,
                        // one insert notification each. Later loads collect everything and swap the
                        // list in onPostExecute, so the adapter never sees a half-built list.
                        if (initialLoad) {
                            publishProgress(loadedBubbles.size() - 1);
                        }
                    }
                }

                category++;
            }

            // Stores the orphan-pass entries that were kept, replacing the saved orphans set.
            editor.putStringSetSafe("orphans", orphanBubbles);
            editor.apply();

            db.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // In the later-run mode the shared list is replaced wholesale and the adapter redraws
            // everything.
            if (!initialLoad) {
                WelcomeActivity.pendingItems.clear();
                WelcomeActivity.pendingItems.addAll(loadedBubbles);
                adapter.notifyDataSetChanged();
            }

            // Cleared before the button refresh so a later onResume finds no running task.
            loadTask = null;

            updateActionButtons();
            scheduleMenuClose();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Runs on the UI thread. values[0] indexes loadedBubbles, and the item is appended to
            // the shared list so the adapter can show a single insert.
            WelcomeActivity.pendingItems.add(loadedBubbles.get(values[0]));
            adapter.notifyItemInserted(WelcomeActivity.pendingItems.size() - 1);
        }
    }

    /**
     * Opens the create popup for type index 0, 1 or 2, toggling the FAB menu first. The name field
     * is prefilled from idOffset and the type, and the icon starts as the default folder icon.
     * Tapping the icon goes through BubbleClickListener, which can set selectedBubble. Create
     * reads the current name and starts the folder intent, passing the custom bitmap if one was
     * picked.
     */
    public void showAddDialog(final int bubbleIndex) {

        final View  popupView;
        AlertDialog alertDialog;
        toggleFabMenu();

        popupView = LayoutInflater.from(hostActivity).inflate(R.layout.add_popup_dialog, null);
        ((EditText) popupView.findViewById(R.id.pop_name)).setText(BubbleHelper.buildWidgetTitle(hostActivity, idOffset, bubbleIndex));

        setBubbleIcon(popupView, bubbleIndex);
        popupView.findViewById(R.id.bubble).setOnClickListener(new BubbleClickListener(CloudListFragment.this, popupView, bubbleIndex));

        alertDialog = new AlertDialog.Builder(hostActivity)
                .setView(popupView)
                .setIcon(BubbleHelper.smallTypeIcons[bubbleIndex])
                .setTitle(R.string.popup_title)
                .setPositiveButton(R.string.pop_create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = ((EditText) popupView.findViewById(R.id.pop_name)).getText().toString();
                        startActivity(BubbleHelper.createFolderIntentWithIcon(true, hostActivity, idOffset, name, bubbleIndex, selectedBubble == null ? null : selectedBubble.iconBitmap));
                    }
                })
                .create();

        // getButton only returns the button once the dialog is shown, hence the show listener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BubbleHelper.fixButtonRowLayout(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        });

        alertDialog.show();
    }

    /**
     * Asks for confirmation, with a different message when a selected item has category 0. It then
     * deletes the selected items whose category is not 0; category 0 items stay in the list.
     */
    public void deleteSelected() {

        boolean hasExistingWidgets = false;

        for (ShortcutItem item : WelcomeActivity.pendingItems)
            if (item.category == 0 && item.selected) {
                hasExistingWidgets = true;
                break;
            }

        BubbleHelper.showConfirmDialog(hostActivity, R.string.delete, hasExistingWidgets ? R.string.delete_clouds_widgets : R.string.delete_clouds, android.R.drawable.ic_delete, new Runnable() {
            @Override
            public void run() {
                try {
                    // Copies are edited because sets returned by getStringSet must not be changed
                    // in place. All four are written back together after the loop.
                    Set<String> orphansSet = new HashSet<>(prefs.getStringSet("orphans", new HashSet<String>()));
                    Set<String> addOrphansSet = new HashSet<>(prefs.getStringSet("addnew", new HashSet<String>()));
                    Set<String> manualContactsSet = new HashSet<>(prefs.getStringSet("autocontacts", new HashSet<String>()));
                    Set<String> widgetsSet = new HashSet<>(prefs.getStringSet("widgets", new HashSet<String>()));

                    SafeEditor editor = prefs.edit();

                    File dir = hostActivity.getFilesDir();
                    File file;

                    int deletedTotal = 0;

                    List<Integer> orphans = new LinkedList<>();
                    // Walks backwards so remove(x) does not shift indexes still to be visited.
                    for (int x = WelcomeActivity.pendingItems.size() - 1; x >= 0; x--) {
                        ShortcutItem item = WelcomeActivity.pendingItems.get(x);

                        if (item.selected && item.category != 0) {
                            deletedTotal++;

                            orphans.add(item.value);

                            if (item.category == 2)
                                BubbleHelper.createFolderIntent(false, hostActivity, item.value, prefs.getString("name" + item.value, null), item.kind);

                            // Only items with a non-zero kind are taken out of the id sets, in
                            // both the plain form and, where present, the minus-prefixed form.
                            if (item.kind != 0) {
                                orphansSet.remove("" + item.value);
                                orphansSet.remove("-" + item.value);
                                addOrphansSet.remove("" + item.value);
                                manualContactsSet.remove("" + item.value);
                                widgetsSet.remove("" + item.value);
                                widgetsSet.remove("-" + item.value);
                            }

                            // The item's preference keys, size keys and its "<value>.dat" file in
                            // the app files directory are removed by value.
                            for (String key : BubbleHelper.prefKeys)
                                editor.removeKey(key + item.value);

                            BubbleHelper.removeSizeKeys(prefs, editor, item.value);

                            file = new File(dir, item.value + ".dat");
                            if (file.exists())
                                file.delete();

                            WelcomeActivity.pendingItems.remove(x);
                        }
                    }


                    editor.putStringSetSafe("orphans", orphansSet);
                    editor.putStringSetSafe("addnew", addOrphansSet);
                    editor.putStringSetSafe("autocontacts", manualContactsSet);
                    editor.putStringSetSafe("widgets", widgetsSet);
                    editor.apply();

                    // The collected values are deleted from the database in one call, after the
                    // preferences are applied.
                    BookmarkDatabase db = new BookmarkDatabase(hostActivity);
                    db.deleteWidgetGroups(orphans);
                    db.close();

                    // The list was changed in place, so the adapter redraws everything. The
                    // snackbar count covers only the removed items.
                    updateActionButtons();
                    adapter.notifyDataSetChanged();
                    scheduleMenuClose();
                    BubbleHelper.showSnackbar(getResources().getQuantityString(R.plurals.orphans_killed, deletedTotal, deletedTotal), container);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds one content URI per selected item and offers them all through a multi-item share
     * chooser. The path is "BubbleCloud <value>", then a space and the name if the trimmed name is
     * non-empty, then ".zip". Every name character other than letters, digits, '-', '_', '.' and
     * space is stripped. For example, value 7 named "Work/Home" gives "BubbleCloud 7
     * WorkHome.zip".
     */
    public void shareBubbles() {

        try {
            ArrayList<Uri> uris = new ArrayList<>();
            for (ShortcutItem item : WelcomeActivity.pendingItems) {
                if (item.selected) {
                    uris.add(Uri.parse("content://dyna.logix.bookmarkbubbles.cloud/BubbleCloud " + item.value + ((prefs.getString("name" + item.value, "").trim().length() > 0) ? (" " + prefs.getString("name" + item.value, "").replaceAll("[^a-zA-Z0-9-_\\. ]", "")) : "") + ".zip"));
                }
            }

            adapter.notifyDataSetChanged();

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            shareIntent.setType("*/*");

            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the menu buttons, labels and animations, reads the pro flag and attaches the adapter
     * to the shared pendingItems list. No data is loaded here; onResume starts that.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_cloud_list, container, false);

        fabMain = rootView.findViewById(R.id.fab);
        fabApps = rootView.findViewById(R.id.fab_apps);
        fabBookmarks = rootView.findViewById(R.id.fab_bookmarks);
        fabContacts = rootView.findViewById(R.id.fab_contacts);
        fabWidgets = rootView.findViewById(R.id.fab_widgets);
        fabMain.setVisibility(View.VISIBLE);

        textApps = rootView.findViewById(R.id.text_apps);
        textBookmarks = rootView.findViewById(R.id.text_bookmarks);
        textContacts = rootView.findViewById(R.id.text_contacts);
        textWidgets = rootView.findViewById(R.id.text_widgets);

        fabClose = AnimationUtils.loadAnimation(hostActivity, R.anim.fab_close);
        fabOpen = AnimationUtils.loadAnimation(hostActivity, R.anim.fab_open);
        fabOpenFree = AnimationUtils.loadAnimation(hostActivity, R.anim.fab_open_free);
        labelClose = AnimationUtils.loadAnimation(hostActivity, R.anim.label_close);
        labelOpen = AnimationUtils.loadAnimation(hostActivity, R.anim.label_open);
        rotateForward = AnimationUtils.loadAnimation(hostActivity, R.anim.rotate_forward);
        rotateBackward = AnimationUtils.loadAnimation(hostActivity, R.anim.rotate_backward);

        // proUnlocked is bit 0 of the display mode. Without it, the contacts label gets a go-pro
        // note and gray text.
        proUnlocked = (BubbleHelper.getDisplayMode(prefs) & 1)> 0;
        if (!proUnlocked) {
            textContacts.setText(getString(R.string.popup_create_contacts) + "\n(" + getString(R.string.action_go_pro) + ")");
            textContacts.setTextColor(Color.GRAY);
        }

        handler = new Handler();
        // Before Lollipop, fabMain is shown and the buttons refreshed after a 300 ms delay; on
        // later versions this happens at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fabMain.setAlpha(1);

                    updateActionButtons();
                }
            }, 300);
        } else {
            fabMain.setAlpha(1);
            updateActionButtons();
        }

        recyclerView = rootView.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(hostActivity);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter shares the list object that the load task and deletion modify. Its callback
        // refreshes the action buttons.
        adapter = new ShortcutAdapter(hostActivity, WelcomeActivity.pendingItems, new Runnable() {
            @Override
            public void run() {
                updateActionButtons();
            }
        });
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);

        // Any touch on the list closes an open menu. Returning false lets the list still handle
        // the touch.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (menuOpen)
                    toggleFabMenu();
                return false;
            }
        });

        // If the theme gives no action bar size, the default of 10 px stays.
        try {
            TypedValue typedValue = new TypedValue();
            if (hostActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true))
                actionBarSize = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        } catch (Exception e) {
            e.printStackTrace();
        }


        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Cancels the load, drops pending posts and nulls the handler. The following
        // updateActionButtons then sees no handler, so it leaves selective mode, hides the share
        // item and schedules no retry.
        if (loadTask != null)
            loadTask.cancel(true);

        handler.removeCallbacksAndMessages(null);
        handler = null;

        updateActionButtons();

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Any earlier load is cancelled and given 100 ms before a fresh one starts, so every
        // resume reloads the list.
        if (loadTask != null) {
            loadTask.cancel(true);

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }

        loadTask = new LoadBubblesTask();
        loadTask.execute(new Void[0]);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The backup dialog is told whether anything is selected, and its confirm button runs
     * shareBubbles.
     */
    public void showExportDialog() {

        BubbleHelper.showBackupDialog(hostActivity, hasBubbles(), R.string.export_instructions1_widgets, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                shareBubbles();
            }
        }, null);
    }

    /**
     * True when any listed item is selected, not merely when the list is non-empty.
     */
    boolean hasBubbles() {
        for (ShortcutItem listItem : WelcomeActivity.pendingItems)
            if (listItem.selected)
                return true;
        return false;
    }

    public void updateActionButtons() {
        // Selective mode needs a selection and a live handler, so it is off after onDestroyView.
        // fabMain is hidden only in selective mode with the menu closed.
        boolean selectiveMode = hasBubbles() && handler != null;
        boolean hideFab = selectiveMode && !menuOpen;
        if (!labelsShown && hideFab) {
            fabMain.startAnimation(labelClose);
            labelsShown = true;
        } else if (labelsShown && !hideFab) {
            fabMain.startAnimation(labelOpen);
            labelsShown = false;
        }
        fabMain.setClickable(!hideFab);

        try {

            // Three targets are tried in order. First come the export, delete and import buttons
            // inside this layout, then the activity's options menu. Otherwise a retry is posted
            // for 1 s later while the handler lives and retries remain. In selective mode export
            // and delete show and the bar turns dark gray; otherwise only import shows, on the
            // primary color.
            if (rootView.findViewById(R.id.cloud_export) != null) {
                rootView.findViewById(R.id.cloud_export).setVisibility(selectiveMode ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.cloud_delete).setVisibility(selectiveMode ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.cloud_import).setVisibility(selectiveMode ? View.GONE : View.VISIBLE);
                rootView.findViewById(R.id.bar).setBackgroundColor(hostActivity.getResources().getColor(selectiveMode ? R.color.dark_gray : R.color.primaryColor));
            } else if (WelcomeActivity.optionsMenu2 != null) {
                WelcomeActivity.optionsMenu2.findItem(R.id.delete).setVisible(selectiveMode);
                WelcomeActivity.optionsMenu2.findItem(R.id.share).setIcon(selectiveMode ? R.drawable.ic_export : R.drawable.ic_import);
                WelcomeActivity.optionsMenu2.findItem(R.id.share).setTitle(selectiveMode ? R.string.export : R.string.import_label);
                WelcomeActivity.optionsMenu2.findItem(R.id.share).setVisible(handler != null);
                WelcomeActivity.toolbar.setBackgroundColor(hostActivity.getResources().getColor(selectiveMode ? R.color.dark_gray : R.color.primaryColor));
            } else if (handler != null && retryCount > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateActionButtons();
                        retryCount--;
                    }
                }, 1000);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
