/*
 * Lets the user edit the list of apps and folders sent to a watch and arrange round bubbles for a
 * watch layout. onResume registers the update receiver and fills bubbles2 in one of two ways: it
 * imports apps picked through temporary widget bookmarks, or it asks WearSync to fetch the list
 * from the watch. onPause unregisters the receiver and pushes changes to the watch only when
 * nothing is selected or busy. Bubble edits go through dragBubble, which snapshots bubbles into
 * bubblesBackup, clamps the moved slot and calls resolveOverlaps. resolveOverlaps uses
 * bubblesOverlap and pushApart to push neighbours away, and the snapshot is restored when a push
 * fails. Per-entry data is kept in prefs2 and interface settings in prefs.
 */
package dyna.logix.bookmarkbubbles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.IconPackLoader2;
import dyna.logix.bookmarkbubbles.util.WeatherService;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class WearAppListActivity extends AppCompatActivity {


    private IconPackLoader2 bubbleHelper;

    /**
     * Adapter for the list backed by bubbles2; it is notified after every insert and sort so rows
     * follow the list order.
     */
    AppListAdapter adapter;
    private int circleSize;

    private TextView statusText;
    private File iconDir;




    protected WearSync bubbleConfig;
    /**
     * Entries shown in the list; selectedIndex2 indexes into it and is left on the last entry
     * scrolled to.
     */
    protected List<AppEntry> bubbles2;


    ProgressBar progressBar;
    SafePrefs prefs2;
    SafePrefs prefs;

    protected int selectedIndex2;

    protected AppEntry selectedItem;
    /**
     * Used by createFolder as the counter that searches for a free folder number, so after a call
     * it holds the number just assigned.
     */
    int cardStyle;
    int gridSize;
    /**
     * Normally -1; dragBubble sets it to the selected index for one overlap pass so that
     * resolveOverlaps moves the changed bubble itself instead of its neighbours.
     */
    int gridColumns;
    boolean layoutChanged, isReady;
    String[] bubbleKeys;
    /**
     * One bubble of the layout: posX and posY are its centre in a frame centred on the origin, as
     * dragBubble clamps x to plus or minus gridSize/2 and y to plus or minus baseSize/2, and
     * radius is its size in the same units.
     */
    class BubbleSlot {
        public int posX;
        public int posY;
        public int radius;
        int order;
    }

    int baseSize;
    int layoutMode;
    int[] appSizes;
    String[] allowedKeys;
    /**
     * angleStart and angleEnd are overwritten by bubblesOverlap with the squared gap and the
     * squared centre distance of the last pair tested.
     */
    double angleStart;
    double angleEnd;
    /**
     * bubblesBackup holds the state from before a move, so a failed move can be rolled back with
     * copyCells.
     */
    BubbleSlot[] bubbles, bubblesBackup;
    private Runnable pendingRunnable;
    boolean busy, bubblesDirty;
    String calendarActivity;
    private ImageView iconView;
    private boolean dialogShown;
    Set<String> phoneApps;
    View selectedView;
    MenuItem menuItem, helpMenuItem, clearItem;
    /**
     * hasSelection acts as the failure flag of resolveOverlaps: it becomes true when a push cannot
     * be done, and that stops the pass.
     */
    boolean appPickMode, animating, hasSelection;
    Set<String> exitApps;
    DialogInterface.OnClickListener dialogClickListener;

    private ImageView arrowIcon, appIconView;
    float iconScale, cellWidth;
    boolean circularLayout, hasChanges;
    private boolean destroyed, ambientMode;
    String todayActivity;
    String tomorrowActivity;
    String stepsActivity;
    String sunActivity;
    int selectedIndex;
    private int backColor, cloudEditMode;
    private boolean isBlackText;
    private HashMap<Integer, Integer> folderColors;
    String defaultKey, folderPrefix;
    private boolean dirty;
    int currentFolderId;
    private FrameLayout container2;
    int defaultColor;
    /**
     * Overwritten by bubblesOverlap with the x and y offsets between the two centres it compared.
     */
    double density, iconScale2;
    private View rootView;
    // Creates the options menu and syncs its item states with preferences.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The guard skips inflating once the activity is flagged destroyed; the two checked states
        // default to true when the preferences have never been saved.
        if (!destroyed) {
            getMenuInflater().inflate(R.menu.cloud_editor, menu);

            menuItem = menu.findItem(R.id.action_update);
            helpMenuItem = menu.findItem(R.id.action_help);
            clearItem = menu.findItem(R.id.action_tips);
            menu.findItem(R.id.action_haptic).setChecked(prefs.getBoolean("vibrate_feedback", true));
            clearItem.setChecked(prefs.getBoolean("layout_tool_tips", true));
            updateHelpVisibility();
        }

        return super.onCreateOptionsMenu(menu);
    }





    // Stops the bubble service, releases the views and unregisters the receiver when the activity is destroyed.
    @Override
    protected void onDestroy() {

        // The helpers are torn down before super.onDestroy; a failure to unregister is only
        // printed, so the rest of teardown still runs.
        stopBubbleService();

        recycleViews(rootView);
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(phoneReceiver);
        } catch (Exception err) {
            err.printStackTrace();
        }
        System.gc();

        super.onDestroy();
    }


    // Closes the activity from the home button when the check allows it.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Only the home button is handled here; when checkIconsLoaded returns false the event
        // falls through to the default handling and the activity stays open.
        if (id == android.R.id.home && checkIconsLoaded()) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    // Unregisters the update receiver and, when nothing is being edited, updates the watch.
    @Override
    protected void onPause() {
        // The attempt counter is cleared on every pause, whether or not the watch gets updated
        // below.
        SafeEditor ed = prefs2.edit();
        ed.removeKey("attempt_editor_count");
        ed.apply();

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // An open selection or a running task keeps the watch from being updated on pause, so an
        // unfinished edit is not pushed half way.
        if (!busy && selectedItem == null && !destroyed) {

            cloudEditMode = 0;
            UpdateWatch(null);
        }

        super.onPause();
    }


    // Handles the result of a runtime permission request, including required and optional grants.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result decides granted; request code 19715 checks every result
        // instead.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Setting hasChanges makes the onResume that follows the permission dialog skip its
        // reload, as long as defaultColor has already been set.
        hasChanges = true;
        // For request code 19715 every result must be granted or a message is shown; the list is
        // not refreshed in either case.
        if (requestCode == 19715) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    BubbleHelper.showMessageRes(context, R.string.permission_denied, rootView);
                    return;
                }
            }
            return;
        }
        if (requestCode == 19716) {
            if (granted) {
                SafeEditor ed = SafePrefs.ofDefault(this).edit();
                // Resetting last_weather to 0 before starting WeatherService gives it a timestamp
                // older than any other, so the weather is fetched again.
                ed.putLongSafe("last_weather", 0L);
                ed.apply();
                startService(new Intent(this, WeatherService.class));

            } else {
                Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show();
                try {
                    // When permission is denied, the app's system details screen is opened so the
                    // user can grant it by hand; a failure to open it is only printed.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // Request codes 19816 to 19818 store defaultKey as the sun, today or tomorrow activity,
        // but only when granted; in every case the list is refreshed afterwards.
        if (requestCode == 19816 && granted) {
            SafeEditor ed = prefs2.edit();
            sunActivity = defaultKey;
            ed.putStringSafe("sun_activity", sunActivity);
            ed.apply();
        } else if (requestCode == 19817 && granted) {
            SafeEditor ed = prefs2.edit();
            todayActivity = defaultKey;
            ed.putStringSafe("today_activity", todayActivity);
            ed.apply();
            // The follow-up dialogs appear only when their preference has never been saved, so
            // they are shown once.
            if (!prefs.contains("weather_metric"))
                showWeatherTodayDialog();
        } else if (requestCode == 19818 && granted) {
            SafeEditor ed = prefs2.edit();
            tomorrowActivity = defaultKey;
            ed.putStringSafe("tomorrow_activity", tomorrowActivity);
            ed.apply();
            if (!prefs.contains("wocity"))
                showWeatherCityDialog();
        }

        refreshList();
    }


    // Registers the update receiver and loads the app list, either from picked phone apps or from the watch.
    @Override
    protected void onResume() {
        try {
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("dyna.logix.bookmarkbubbles_update_app_list"));
        updateLayoutMode();
        // Reload is skipped while editing, while busy or right after a permission result, but only
        // once defaultColor is loaded; before that a reload always happens.
        if ((busy || selectedItem != null || hasChanges) && defaultColor != 0) {
        } else if (appPickMode) {
            BookmarkDatabase bd = new BookmarkDatabase(context);
            // Picked apps arrive as bookmarks of the reserved widget id Integer.MAX_VALUE - 99,
            // which are deleted after import so they are not imported twice.
            List<Bookmark> bookmarks = bd.getWidgetBookmarks(Integer.MAX_VALUE - 99);
            SafeEditor ed = prefs2.edit();
            AppEntry lastEntry = null;
            for (Bookmark w : bookmarks) {

                // Each link is split on colons. For a link "a:b:c" the entry gets key "!c", label
                // " " plus getAppLabel("b","c"), and package "b".
                String[] lv = w.link.split(":");
                lastEntry = new AppEntry("!" + lv[2], " " + getAppLabel(lv[1], lv[2]), getSwipeDirection(),
                        defaultColor, lv[1]);
                bubbles2.add(lastEntry);
                ed.putIntSafe("size." + lastEntry.key, lastEntry.position);
                ed.putStringSafe("title" + lastEntry.key, lastEntry.label);
                ed.putStringSafe("pn_" + lastEntry.key, lastEntry.packageName);
                phoneApps.add(lastEntry.key);
                // The bookmark's icon file is renamed to the new key, so the icon keeps matching
                // the entry after the bookmark row is deleted.
                File iconFile = new File(iconDir, "icon" + w.id + ".png");
                if (iconFile.exists()) {
                    iconFile.renameTo(new File(iconDir, "icon" + "!" + lv[2] + ".png"));
                }
            }
            ed.putStringSetSafe("phone_apps", phoneApps);
            ed.apply();
            appPickMode = false;
            bd.deleteWidgets(new int[]{Integer.MAX_VALUE - 99});
            bd.close();
            sortItems();
            adapter.notifyDataSetChanged();
            if (lastEntry != null) {
                // After sorting, the new entry's position is searched for by key; if it is not
                // found, selectedIndex2 ends equal to the list size.
                for (selectedIndex2 = 0; selectedIndex2 < bubbles2.size(); selectedIndex2++) {
                    if (bubbles2.get(selectedIndex2).key.equals(lastEntry.key)) {
                        appList.smoothScrollToPosition(selectedIndex2);
                        break;
                    }
                }
            }
            refreshList();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            if (prefs.getInt("restore_watch", 0) > 0) {
                setupFloatingButtons();
            }
            // The callback runs once WearSync is ready. With restore_watch set, the phone flag is
            // cleared and the receiver is called directly with a null intent; otherwise the forced
            // fetch path is used while got_apps_from_phone has never been saved.
            bubbleConfig = new WearSync(this, new Runnable() {
                @Override
                public void run() {
                    defaultColor = getResources().getColor(R.color.symbol);
                    if (prefs.getInt("restore_watch", 0) > 0) {
                        SafeEditor ed = prefs2.edit();
                        ed.putBooleanSafe("got_apps_from_phone", false);
                        ed.apply();
                        receiver.onReceive(context, null);
                    } else
                        bubbleConfig.sendPath(prefs2.contains("got_apps_from_phone") ? "/fetch_wear_apps" : "/fetch_wear_apps_force");

                }
            });
        }
        // Cleared in every branch, so the skip at the top of onResume only lasts for one resume.
        hasChanges = false;
    }


    /**
     * receiver is registered in onResume and unregistered in onPause; phoneReceiver is only
     * unregistered in onDestroy.
     */
    BroadcastReceiver receiver;
    BroadcastReceiver phoneReceiver;


    Context context;

    FrameLayout bubbleContainer;
    ListView appList;

    CheckBox autoLayoutBox;

    /**
     * The non-drag variant, which first reads the new position from the dragged view through
     * updateSlotFromView.
     */
    boolean moveBubble() {
        return dragBubble(false);
    }

    // Handles moving a bubble or dragging it between positions, including layout updates.
    boolean dragBubble(boolean dragOnly) {
        // Returns false and leaves the layout alone when nothing is selected or no layout is
        // loaded.
        if (selectedIndex < 0 || bubbles == null)
            return false;
        // The snapshot is taken before any change, so every failure path below can restore it. A
        // manual move also unticks automatic layout.
        copyCells(bubbles, bubblesBackup);
        autoLayoutBox.setChecked(false);
        markDirtyAndRefresh();

        bubblesDirty = false;


        if (selectedIndex < 0)
            return false;
        int oldX = bubbles[selectedIndex].posX;
        int oldY = bubbles[selectedIndex].posY;
        // In layout mode 3 the move is handed to shiftBubbles as a delta from the old centre, and
        // the snapshot is restored when it refuses the shift.
        if (layoutMode == 3 && !dragOnly) {

            updateSlotFromView();
            if (!shiftBubbles(bubbles[selectedIndex].posX - oldX, bubbles[selectedIndex].posY - oldY, selectedIndex)) {
                copyCells(bubblesBackup, bubbles);
                bubblesDirty = true;
                return false;
            } else
                return true;
        } else {

            if (!dragOnly)
                updateSlotFromView();
            // Clamps the bubble inside the frame. With gridSize 400 and radius 50, posX -180 gives
            // -230, which is less than -200, so posX becomes 50 - 200 = -150.
            if (bubbles[selectedIndex].posX - bubbles[selectedIndex].radius < -gridSize / 2)
                bubbles[selectedIndex].posX = bubbles[selectedIndex].radius - gridSize / 2;
            if (bubbles[selectedIndex].posX + bubbles[selectedIndex].radius > gridSize / 2)
                bubbles[selectedIndex].posX = -bubbles[selectedIndex].radius + gridSize / 2;
            if (bubbles[selectedIndex].posY - bubbles[selectedIndex].radius < -baseSize / 2)
                bubbles[selectedIndex].posY = bubbles[selectedIndex].radius - baseSize / 2;
            if (bubbles[selectedIndex].posY + bubbles[selectedIndex].radius > baseSize / 2)
                bubbles[selectedIndex].posY = -bubbles[selectedIndex].radius + baseSize / 2;

            if (!dragOnly) placeBubble(selectedView);
            // Mode 0 allows free placement: only the frame clamp applies, with no circle or
            // overlap checks.
            if (layoutMode == 0) return true;

            if (circularLayout) {
                // sq is (gridSize/2)² minus the squared distance d² from the centre to the point
                // (0, (gridSize-baseSize)/2). The test below, r·g - r² > sq, holds exactly when d
                // > g/2 - r, that is, when the bubble sticks out of that circle of diameter
                // gridSize.
                int sq = gridSize * gridSize / 4 - bubbles[selectedIndex].posX * bubbles[selectedIndex].posX -
                        (bubbles[selectedIndex].posY - (gridSize - baseSize) / 2) *
                                (bubbles[selectedIndex].posY - (gridSize - baseSize) / 2);
                if (bubbles[selectedIndex].radius * gridSize -
                        bubbles[selectedIndex].radius * bubbles[selectedIndex].radius > sq) {
                    // A move outside the circle is undone. A drag instead shrinks the radius to
                    // fit: sqrt(g² - 4sq) is 2d, so with g=400 and d=120 the radius becomes
                    // (400-240)/2 = 80.
                    if (!dragOnly) {
                        bubbles[selectedIndex].posX = oldX;
                        bubbles[selectedIndex].posY = oldY;
                    } else {
                        int r = (int) Math.round(Math.sqrt(gridSize * gridSize - sq * 4));
                        bubbles[selectedIndex].radius = ((gridSize > r ? gridSize - r : gridSize + r) / 2);
                    }
                    placeBubble(selectedView);
                    return true;
                }
            }
            // Pushes neighbours away from the moved bubble; a failed push sets hasSelection, and
            // the snapshot is then restored.
            resolveOverlaps(selectedIndex);

            if (hasSelection) {
                copyCells(bubblesBackup, bubbles);
                bubblesDirty = true;
            }

            // Views are placed again from their slots; during a drag the dragged view is skipped
            // because it already follows the finger.
            for (int e = 0; e < bubbleContainer.getChildCount(); e++)
                if (!dragOnly || e != selectedIndex) placeBubble(bubbleContainer.getChildAt(e));
            // After a failed drag, a second pass runs with gridColumns equal to the selected
            // index, so the dragged bubble is the one pushed; gridColumns is then reset to -1.
            if (dragOnly && hasSelection) {
                gridColumns = selectedIndex;
                resolveOverlaps(gridColumns);
                gridColumns = -1;
                if (hasSelection) {
                    copyCells(bubblesBackup, bubbles);
                    bubblesDirty = true;
                }
                for (int e = 0; e < bubbleContainer.getChildCount(); e++)
                    if (!dragOnly || e != selectedIndex) placeBubble(bubbleContainer.getChildAt(e));

            }
            // True only when every overlap was resolved.
            return !hasSelection;

        }

    }


    // Adds a new phone app entry, saves the phone app list and scrolls to the entry.
    public void addAppItem(char cLetter, String label, String packageName) {
        // The key is the letter followed by the current time in milliseconds, so two calls within
        // the same millisecond with the same letter would give equal keys.
        AppEntry lastEntry = new AppEntry("" + cLetter + System.currentTimeMillis(), " " + label, getSwipeDirection(),
                defaultColor, packageName);
        bubbles2.add(lastEntry);

        phoneApps.add(lastEntry.key);
        SafeEditor ed = prefs2.edit();

        ed.putStringSetSafe("phone_apps", phoneApps);
        ed.apply();
        sortItems();
        adapter.notifyDataSetChanged();
        for (selectedIndex2 = 0; selectedIndex2 < bubbles2.size(); selectedIndex2++) {
            if (bubbles2.get(selectedIndex2).key.equals(lastEntry.key)) {
                appList.smoothScrollToPosition(selectedIndex2);
                break;
            }
        }
        // Leaving the new entry selected also stops onPause from pushing the list to the watch.
        selectedItem = lastEntry;

    }


    // Creates an entry for the first unused folder number, with its saved or default color.
    public AppEntry createFolder(int index) {
        // Finds the smallest folder number from 2 up that is not in folderColors; with {2,3,5}
        // taken it picks 4.
        for (cardStyle = 2; folderColors.containsKey(cardStyle); cardStyle++) ;
        int myColor = prefs2.getInt("color.]" + cardStyle, BubbleHelper.colorForIndex(cardStyle));
        // The first folder made while folderPrefix is non-empty, and no tile folder is saved,
        // becomes the tile folder and has its opener flag set.
        if (!folderPrefix.isEmpty() && currentFolderId == 0 && !prefs2.contains("cf_tile_folder")) {
            SafeEditor ed = prefs2.edit();
            currentFolderId = cardStyle;
            ed.putIntSafe("cf_tile_folder", currentFolderId);
            ed.apply();
            ed = prefs.edit();
            ed.putBooleanSafe("opener]" + cardStyle, true);
            ed.apply();
        }
        // Recording the colour reserves the number, so the next call picks a higher one.
        folderColors.put(cardStyle, myColor);
        return new AppEntry("]" + cardStyle, " \uD83D\uDCC2" + getString(R.string.folder_label) + cardStyle,
                index, myColor, null);

    }


    // Tells whether two bubbles overlap, keeping the offsets and distances in fields.
    boolean bubblesOverlap(int index1, int index2) {
        // Out-of-range indexes count as not overlapping, which resolveOverlaps relies on when
        // indexes are negative.
        if (index1 < 0 || index2 < 0)
            return false;
        if (index1 >= bubbles.length || index2 >= bubbles.length)
            return false;
        density = bubbles[index1].posX - bubbles[index2].posX;
        iconScale2 = bubbles[index1].posY - bubbles[index2].posY;
        // The gap adds a margin of baseSize/100 (integer division). With radii 30 and 40 and
        // baseSize 400 it is 74; centres 70 apart give 5476 - 4900 = 576 > 0, so they overlap.
        double distance = bubbles[index1].radius + bubbles[index2].radius + baseSize / 100;
        angleEnd = density * density + iconScale2 * iconScale2;
        angleStart = distance * distance - (angleEnd);
        return angleStart > 0;
    }


    // Opens the tutorial video at the time given by the view's tag and records that it was watched.
    public void v301_youtube(View view) {
        // The offset comes from the view's tag; the character 1 is appended to the watched record
        // only when openUrl reports success.
        if (openUrl(getResources().getString(R.string.v301_video_link) + "&t=" + view.getTag())) {
            SafeEditor ed = prefs.edit();
            ed.putStringSafe("youtube", prefs.getString("youtube", "") + 1);
            ed.apply();
        }
    }


    // Selects the long-clicked entry; toggles the lock bubble and blocks entries meant for the app drawer.
    public boolean onBubbleLongClick(View view) {
        try {
            // Returning true marks the click as handled even when no row matches or the lookup
            // throws.
            selectedIndex2 = getResizeIndex((View) view.getParent());
            if (selectedIndex2 < 0) return true;

            selectedItem = bubbles2.get(selectedIndex2);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }

        if (selectedItem.key.equals("lock_bubble")) {
            // The lock entry toggles between 1 and 0 (any value at or below 0 becomes 1) and is
            // saved under its size key without being selected for editing.
            selectedItem.position = selectedItem.position <= 0 ? 1 : 0;

            dirty = true;
            SafeEditor ed = prefs2.edit();
            ed.putIntSafe("size." + selectedItem.key, selectedItem.position);
            ed.apply();


            refreshList();
            return true;
        }

        if (selectedItem.isPro && !ambientMode) {
            BubbleHelper.showMessageRes(this, R.string.complication_app_drawer, rootView);
            return true;
        }


        // True only in ambient mode for the hide entry; every other entry that reaches here gives
        // false.
        return ambientMode && selectedItem.key.equals("hide");
    }


    // Swaps the layer item with the highest third value into the slot of the "hide" key.
    String swapHideEntry(String bubbleHolder) {
        String result = bubbleHolder;

        // Items are separated by '#' and fields by ','. An item whose third field is missing or
        // not a number counts as 0, and ties keep the earlier item; if no value is above 0, item 0
        // wins.
        String[] layerItems = bubbleHolder.split("#");
        int p = 0, maxP = 0;
        int maxIndex = 0;

        for (int i = 0; i < layerItems.length; i++) {
            p = 0;
            try {
                p = Integer.valueOf(layerItems[i].split(",")[2]);
            } catch (Exception e) {
            }
            if (p > maxP) {
                maxIndex = i;
                maxP = p;
            }
        }

        int hideIndex = 0;

        while (hideIndex < bubbleKeys.length && !keysMatch(bubbleKeys[hideIndex], "hide"))
            hideIndex++;
        // When no key matches "hide", the input is returned unchanged. Otherwise every item is
        // written back followed by '#': "a,b,1#c,d,5#e,f,2" with hide at 0 becomes
        // "c,d,5#a,b,1#e,f,2#".
        if (hideIndex < bubbleKeys.length) {
            result = "";

            for (int i = 0; i < layerItems.length; i++)
                if (i == hideIndex)
                    result += layerItems[maxIndex] + "#";
                else if (i == maxIndex)
                    result += layerItems[hideIndex] + "#";
                else
                    result += layerItems[i] + "#";
        }
        return result;
    }


    public void youtube(MenuItem item) {
        // Same as v301_youtube but with a fixed offset resource; it appends "H" to the watched
        // record.
        if (openUrl(getResources().getString(R.string.v301_video_link) + "&t=" + getResources().getString(R.string.video_wear_bce))) {
            SafeEditor ed = prefs.edit();
            ed.putStringSafe("youtube", prefs.getString("youtube", "") + "H");
            ed.apply();
        }

    }


    // Recursively pushes apart the bubbles that overlap the given one.
    void resolveOverlaps(int changedIndex) {
        // A pass started from the selected bubble clears the failure flag; once a push fails, the
        // loop and every recursive call stop early.
        if (changedIndex == selectedIndex)
            hasSelection = false;
        for (int i = 0; !hasSelection && i < bubbles.length; i++) {
            // The selected bubble is never pushed aside by the others.
            if (i != selectedIndex && i != changedIndex && bubblesOverlap(i, changedIndex)) {
                // When gridColumns names the changed bubble, that bubble is pushed away and
                // checked again. Otherwise the neighbour is pushed and recursion continues from
                // the neighbour, so pushes cascade outwards.
                if (gridColumns == changedIndex) {
                    if (!pushApart(changedIndex, i))
                        hasSelection = true;
                    else
                        resolveOverlaps(changedIndex);
                } else {
                    if (!pushApart(i, changedIndex))
                        hasSelection = true;
                    else
                        resolveOverlaps(i);
                }
            }

        }
    }

}
