/*
 * Edits a watch launcher's bubble layout from the phone. Slot geometry lives in `bubbles` (grid
 * units), item data in `bubbles2`, and settings in `prefs`/`prefs2`. `layoutBubbles` and
 * `updateDragOffset` turn slots into pixel views inside `bubbleContainer`, and
 * `updateSlotFromView` reverses that after a drag. `saveFavorites` pairs items with slots, writes
 * the result to `prefs2` and rebuilds the preview on the UI thread. `changeSize` and the tasker
 * dialog callback change an item's size or colour, persist it under "size." keys and then call
 * `refreshList`.
 */
package dyna.logix.bookmarkbubbles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import dyna.logix.bookmarkbubbles.shared.KeyValue;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.util.BubbleEditDialog;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.MyFloatingActionButton;
import dyna.logix.bookmarkbubbles.util.PickShortcut;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class WearAppListActivity extends AppCompatActivity {
    /**
     * Slot keys: `saveFavorites` and `findItemIndex` treat `bubbleKeys[j]` as naming the item
     * placed at `bubbles[j]`, so this array must be at least as long as `bubbles`.
     */
    String[] bubbleKeys;
    private boolean backupRequested;
    /**
     * Slot centres and radii in grid units; the `gridSize` field sets how many grid units span
     * `bubbleBaseSize` pixels.
     */
    BubbleSlot[] bubbles;
    Context context;
    private PackageManager packageManager;
    float iconScale;
    ImageView arrowView;
    double angleStart;
    ImageView archiveView;
    double angleEnd;
    boolean hasChanges2;
    boolean hasSelection;
    private SeekBar alphaSeekBar;
    private File iconDir;
    private File iconFile;
    protected int selectedIndex2;
    ListView appList;
    private TextView sampleText;
    private CheckBox enabledBox;
    int bubbleBaseSize;
    SafePrefs prefs2;
    /**
     * Items shown in the list; a size of zero or below keeps an item out of the saved layout.
     */
    protected List<BubbleItem> bubbles2;
    FrameLayout bubbleContainer;
    CheckBox autoLayoutBox;
    SafePrefs prefs;
    protected WearSync bubbleConfig;
    Set<String> exitApps;
    Set<String> excludedPackages;
    String launchPackage;
    String calendarActivity;
    String unreadActivity;
    String dualActivity;
    private boolean dialogShown;
    final int[] toolIds;
    private boolean archiveFrozen;
    private boolean favoritesFrozen;
    private Drawable defaultIcon;
    private boolean dirty;
    BubbleEditDialog activeBubble;
    boolean appPickMode;
    MyFloatingActionButton fabButton;
    BroadcastReceiver connectReceiver;
    protected BubbleItem selectedItem;
    int gridSize;
    int baseSize;
    int baseSize2;
    CheckBox checkBox;
    BubbleSlot[] bubblesBackup;
    View selectedView;
    boolean ambientMode2;
    int selectedIndex;
    int dragOffsetX;
    int dragOffsetY;
    boolean batteryEnabled;
    int gridColumns;
    double density;
    double iconScale2;
    boolean isCompact;
    boolean dragging;
    int layoutMode;
    int[] savedSizes;
    DialogInterface.OnClickListener dialogClickListener;
    boolean layoutLoaded;

    /**
     * Sort and serialisation record: `value` holds the item key, `label` holds the "x,y,r"
     * position text, and `count` holds the size used for sorting.
     */
    class FavoriteItem {
        public String label;
        public String value;
        public int count;

        public FavoriteItem(String value, String label, int count) {
            this.label = label;
            this.value = value;
            this.count = count;
        }
    }

    /**
     * Centre (`posX`, `posY`) and radius of one slot, all in grid units.
     */
    class BubbleSlot {
        public int posX;
        public int posY;
        public int radius;
        int order;
    }

    /**
     * A child's id is its slot index; children with ids outside `bubbles` are skipped. The
     * diameter is `bubbleBaseSize*2*radius/gridSize` in integer arithmetic, so it is truncated
     * before `Math.round`. For example, with 200, radius 31 and 300, 12400/300 gives 41.
     */
    void layoutBubbles() {
        for (int i = 0; i < bubbleContainer.getChildCount(); i++) {
            View child = bubbleContainer.getChildAt(i);

            int tag = child.getId();
            if (tag < 0 || tag >= bubbles.length)
                continue;
            placeBubble(child);

            ViewGroup.LayoutParams params = child.getLayoutParams();
            params.width = params.height = Math.round(bubbleBaseSize * 2 * bubbles[tag].radius / gridSize);
            child.setLayoutParams(params);

            // `&&` binds tighter than `||`. A child is dimmed if it is already partly transparent,
            // or if it is not the selected position outside mode 3; mode 3 uses 0.5 and other
            // modes use 0.7.
            if (child.getAlpha() < 1 || layoutMode != 3 && selectedIndex != i)
                child.setAlpha(layoutMode == 3 ? .5f : .7f);

            // The selected position is kept as `selectedView` for later drag reads by
            // `updateSlotFromView`.
            if (layoutMode != 3 && selectedIndex == i)
                selectedView = child;
        }
    }

    /**
     * Tries the exact launcher activity first, then any launcher activity in the package. Returns
     * "??" when neither resolves and null when `packageName` is null.
     */
    String getAppLabel(String packageName, String activityName) {
        if (packageName == null)
            return null;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(packageName, activityName);
        ResolveInfo ri = packageManager.resolveActivity(intent, 0);
        if (ri == null) {
            Intent toResolve = new Intent();
            toResolve.setPackage(packageName);
            toResolve.addCategory(Intent.CATEGORY_LAUNCHER);
            ResolveInfo resolution = packageManager.resolveActivity(toResolve, 0);
            if (resolution == null)
                return "??";
            else
                return resolution.loadLabel(packageManager).toString();
        } else
            return ri.activityInfo.loadLabel(packageManager).toString();
    }

    /**
     * Registers only once, since an existing receiver returns early. The "package" data scheme is
     * needed because package-added broadcasts carry a package URI.
     */
    void registerPackageReceiver(float wearnub_size_) {
        if (connectReceiver != null)
            return;
        IntentFilter forInfo = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        forInfo.addDataScheme("package");
        connectReceiver = new PackageAddedReceiver(this, wearnub_size_);
        registerReceiver(connectReceiver, forInfo);
    }

    /**
     * Flips the menu check and the stored flag separately; the stored value is read with default
     * true before it is negated.
     */
    public void VibrateToggle(MenuItem item) {
        item.setChecked(!item.isChecked());
        SafeEditor editor = prefs.edit();
        editor.putBooleanSafe("vibrate_feedback", !prefs.getBoolean("vibrate_feedback", true));
        editor.apply();
    }

    /**
     * Converts the selected slot's centre to pixels and shifts it back by a quarter of
     * `bubbleBaseSize`. Example: base 200, grid 300, `posX` 0 gives 200*150/300-50 = 50.
     * Vertically, `baseSize/2` is the origin instead of `gridSize/2`.
     */
    void updateDragOffset() {
        if (selectedIndex < 0 || bubbles == null || selectedIndex >= bubbles.length)
            return;
        dragOffsetX = bubbleBaseSize * (bubbles[selectedIndex].posX + gridSize / 2) / gridSize - bubbleBaseSize / 4;
        dragOffsetY = bubbleBaseSize * (bubbles[selectedIndex].posY + baseSize / 2) / gridSize - bubbleBaseSize / 4;

        layoutBubbles();
    }

    /**
     * Forcing (sorting and hide normalisation) happens only when automatic layout is unchecked.
     */
    String saveFavoritesOnly(boolean writeOrder) {
        return saveFavorites(writeOrder, !autoLayoutBox.isChecked());
    }
    /**
     * Returns the saved `custom_layout` string, or "" without writing anything when there are no
     * items or no slots.
     */
    String saveFavorites(boolean writeOrder, boolean force) {
        if (bubbles2 == null || bubbles2.size() == 0 || bubbles == null || bubbles.length == 0)
            return "";

        // visible items that match no slot key fill the free slots later
        List<String> reserverdKeys = new LinkedList();
        List<Integer> reservedSizes = new LinkedList();

        // Queues, in list order, each visible item whose key matches no slot key, together with
        // its size.
        for (BubbleItem item : bubbles2) {
            if (item.size <= 0)
                continue;
            boolean isVirtual = false;
            for (String key : bubbleKeys)
                if (keysMatch(item.key, key)) {
                    isVirtual = true;
                    break;
                }
            if (!isVirtual) {
                reserverdKeys.add(item.key);
                reservedSizes.add(item.size);
            }
        }

        SafeEditor editor = prefs2.edit();

        LinkedList<FavoriteItem> favoriteItems = new LinkedList<>();

        // Slot j takes the first visible item matching `bubbleKeys[j]`; otherwise it takes the
        // head of the queue. If neither exists, the slot adds nothing.
        for (int j = 0; j < bubbles.length; j++) {
            boolean found = false;
            for (BubbleItem item : bubbles2) {
                if (item.size <= 0)
                    continue;
                if (keysMatch(item.key, bubbleKeys[j])) {
                    found = true;
                    // When forced, the "hide" item is reset to size 1 both in memory and in
                    // `prefs2`.
                    if (force && item.key.equals("hide") && item.size != 1) {
                        item.size = 1;
                        editor.putIntSafe("size.hide", 1);
                    }
                    favoriteItems.add(new FavoriteItem(item.key, "" + bubbles[j].posX + "," + bubbles[j].posY + "," + bubbles[j].radius, item.size));
                    break;
                }
            }
            if (!found && !reserverdKeys.isEmpty()) {
                favoriteItems.add(new FavoriteItem(reserverdKeys.get(0), "" + bubbles[j].posX + "," + bubbles[j].posY + "," + bubbles[j].radius, reservedSizes.get(0)));
                reserverdKeys.remove(0);
                reservedSizes.remove(0);
            }
        }

        // Queued items left over after every slot is filled go in a row. x starts at
        // `-gridSize/2+2*baseSize2` and grows by `2*baseSize2` before each item. Example: grid 300
        // and `baseSize2` 10 put items at x = -110, -90 and so on, with y at `-baseSize/2+20` and
        // radius 20.
        int x = -gridSize / 2 + baseSize2 * 2;
        for (int i = 0; i < reserverdKeys.size(); i++) {
            x += baseSize2 * 2;
            favoriteItems.add(new FavoriteItem(reserverdKeys.get(i), "" + x + "," + (-baseSize / 2 + baseSize2 * 2) + "," + baseSize2 * 2,
                    reservedSizes.get(i)));
        }

        // Sorts ascending by size; `Collections.sort` is stable, so equal sizes keep slot order.
        if (force) {

            Collections.sort(favoriteItems, new Comparator<FavoriteItem>() {

                @Override
                public int compare(final FavoriteItem object1, final FavoriteItem object2) {
                    return object1.count - object2.count;
                }

            });

        }

        // Both strings are "#"-terminated and parallel. For example, keys "a#b#" pair with
        // positions "0,0,30#10,5,20#".
        String customLayout = "";
        String favorites = "";
        for (FavoriteItem item : favoriteItems) {
            favorites += item.value + "#";
            customLayout += item.label + "#";
        }

        // With `writeOrder` false, only the key list is stored and the existing `custom_layout` is
        // left as it was.
        if (writeOrder) {
            editor.putStringSafe("favorites", favorites);
            editor.putStringSafe("custom_layout", customLayout);
            editor.apply();
        } else {
            editor.putStringSafe("favorites", favorites);
            editor.apply();
        }
        // The preview rebuild is posted to the UI thread, and its exceptions are only printed, so
        // the save still returns its string.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    rebuildPreview(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return customLayout;
    }

    public boolean saveIconSetting(SafeEditor editor, String bubbleKey1) {
        boolean updateIconSetting = false;
        int hasIconScore = 0;

        // 90/10: icon file present or not, 9/1: "noicon" flag set or not
        String bubbleImageName = "icon" + bubbleKey1 + ".png";
        iconFile = new File(iconDir, bubbleImageName);
        hasIconScore += iconFile.exists() ? 90 : 10;
        hasIconScore += prefs2.getBoolean("noicon" + bubbleKey1, true) ? 9 : 1;
        // A score of 99 means the icon file exists and the flag is true (missing counts as true),
        // so the provider URI for the file is published and true is returned. A score of 11 means
        // there is no file and the flag is false. The mixed scores 91 and 19 leave `bubbleConfig`
        // untouched.
        if (hasIconScore == 99) {
            updateIconSetting = true;
            bubbleConfig.setItem(new KeyValue("wear_" + bubbleKey1, Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + bubbleImageName)));
        } else if (hasIconScore == 11)
            bubbleConfig.setItem(new KeyValue("wear_" + bubbleKey1,
                    bubbleKey1.charAt(0) == '=' ? Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + "wear_" + bubbleKey1 + ".png") : null));
        // After this call the flag is false exactly when the icon file exists. The method also
        // overwrites the `iconFile` field as a side effect.
        editor.putBooleanSafe("noicon" + bubbleKey1, hasIconScore >= 50 ? false : true);
        return updateIconSetting;
    }

    /**
     * Same two-step lookup as `getAppLabel`, but it returns the `ResolveInfo` itself, which may be
     * null.
     */
    ResolveInfo resolveLauncherActivity(String packageName, String activityName) {
        if (packageName == null)
            return null;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(packageName, activityName);
        ResolveInfo ri = packageManager.resolveActivity(intent, 0);
        if (ri == null) {
            Intent toResolve = new Intent();
            toResolve.setPackage(packageName);
            toResolve.addCategory(Intent.CATEGORY_LAUNCHER);
            ri = packageManager.resolveActivity(toResolve, 0);
        }

        return ri;
    }

    /**
     * Maps a slot index to the position of the first `bubbles2` item whose key matches that slot's
     * key, or -1. The parameter shadows the field of the same name.
     */
    int findItemIndex(int selectedIndex) {
        if (selectedIndex < 0 || selectedIndex >= bubbleKeys.length)
            return -1;
        String selectedItem = bubbleKeys[selectedIndex];
        for (int i = 0; i < bubbles2.size(); i++) {
            BubbleItem item = bubbles2.get(i);
            if (keysMatch(item.key, selectedItem))
                return i;
        }
        return -1;
    }

    public void backup(MenuItem item) {
        // The dialog's checkbox is kept in a field so the confirm listener can read it later.
        // Confirming stores its state and then shares the backup.
        checkBox = (CheckBox) BubbleHelper.showBackupDialog(context, true,
                R.string.export_instructions1_wear,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SafeEditor editor = prefs.edit();
                        editor.putBooleanSafe("export_contacts", checkBox.isChecked());
                        editor.apply();

                        BubbleHelper.shareBackup(context, "WearLauncher");
                    }
                }, null).findViewById(R.id.contacts);
        checkBox.setVisibility(View.VISIBLE);

        checkBox.setChecked(prefs.getBoolean("export_contacts", true));

        backupRequested = false;
    }

    /**
     * Looks up a fixed transparency key first. Failing that, it builds a key from a pack name
     * (taken from "pack2147483548", else "pack_def", else ""), with 0 as the last default.
     */
    int getTransparency() {
        return prefs.getInt("transparency2147483548",
                prefs.getInt("transparency" + prefs.getString("pack2147483548", prefs.getString("pack_def", "")), 0));
    }

    public void changeSize(View v) {
        int selectedIndex = getResizeIndex(v);
        if (selectedIndex < 0)
            return;

        BubbleItem selectedItem = bubbles2.get(selectedIndex);

        // With several bubbles selected, a dialog seeded with this item's size handles the resize
        // instead.
        if (moreThanOneSelected()) {
            showResizeDialog(selectedItem.size);
            return;
        }

        if (selectedItem.size == 0)
            return;

        // The "hide" item may reach size 19; every other item stops at 9.
        int maxIndex = selectedItem.key.equals("hide") ? 19 : 9;

        int oldSize = selectedItem.size;
        // Works on the magnitude modulo max+1. For example, an old size of -12 on a normal item
        // gives 12 % 10 = 2.
        selectedItem.size = Math.abs(oldSize) % (maxIndex + 1);

        // Plus steps up only below the maximum and minus steps down only above 1; any other press
        // restores the old size and returns without saving. A positive old size freezes the
        // archive and a negative one freezes favorites.
        if (v.getId() == R.id.plus && selectedItem.size < maxIndex) {
            selectedItem.size++;
            if (oldSize > 0)
                archiveFrozen = true;
            if (oldSize < 0)
                favoritesFrozen = true;
        } else if (v.getId() == R.id.minus && selectedItem.size > 1) {
            selectedItem.size--;
            if (oldSize > 0)
                archiveFrozen = true;
            if (oldSize < 0)
                favoritesFrozen = true;
        } else {
            selectedItem.size = oldSize;
            return;
        }

        // Only negative old sizes reach this point, since zero returned earlier. The stepped value
        // is passed through `roundStep` together with the old size.
        if (oldSize < 1)
            selectedItem.size = roundStep(selectedItem.size, oldSize);

        // A folder whose second ":" token is "?" is forced to size 0; folder keys are assumed to
        // contain at least one ":".
        if (selectedItem.isFolder && selectedItem.key.split(":")[1].equals("?"))
            selectedItem.size = 0;

        // The lock bubble is never stored with a negative size.
        if (selectedItem.key.equals("lock_bubble") && selectedItem.size < 0)
            selectedItem.size = 0;

        // Marks the layout changed only when the item was, or now is, visible (a positive size).
        if (oldSize > 0 || selectedItem.size > 0)
            dirty = true;

        SafeEditor editor = prefs2.edit();
        // Folders are keyed by id and other items by key.
        editor.putIntSafe("size." + (selectedItem.isFolder ? selectedItem.id : selectedItem.key), selectedItem.size);
        editor.apply();

        showTooltip(selectedItem.key, selectedItem.size);

        refreshList();
    }

    public void configClick(View v) {
        // Clicks are ignored while the floating button is missing or invisible, or while the empty
        // view is shown; every handled action then toggles the button menu.
        if (fabButton == null || fabButton.getVisibility() == View.INVISIBLE || !isEmptyViewHidden())
            return;

        switch (v.getId()) {
            case R.id.fab_folder:
                addFolderBubble();
                break;
            case R.id.fab_shortcut:
                selectedItem = null;
                Intent intent = new Intent(context, PickShortcut.class);
                // Request code 713 identifies the shortcut picker's result.
                startActivityForResult(intent, 713);
                break;
            case R.id.fab_apps:
                appPickMode = true;
                selectedItem = null;
                intent = new Intent(context, ListPhoneAppsActivity.class)
                        .putExtra("widget", 2147483548);
                startActivity(intent);
                break;
            case R.id.fab_bookmarks:
                resetSelection();
                break;
            case R.id.fab_tasker:
                // Without a default icon the complication help is shown instead of the tasker
                // setup.
                if (defaultIcon == null)
                    showComplicationHelp();
                else
                    startTaskerSetup();
                break;
        }
        toggleFabMenu();
    }

    /**
     * Inverse of `layoutBubbles`/`updateDragOffset`. The radius is
     * `gridSize*(width/2)/bubbleBaseSize`, and the position is the view centre in grid units minus
     * the origin. Example: grid 300, base 200, width 40 and x 80 give radius 30 and `posX`
     * 300*100/200-150 = 0. `getWidth` is also used for y because views are square.
     */
    void updateSlotFromView() {
        if (selectedIndex < 0 || bubbles == null || selectedIndex >= bubbles.length)
            return;
        bubbles[selectedIndex].radius = Math.round((gridSize * ((float) selectedView.getWidth() / 2) / bubbleBaseSize));
        if (isCompact) {
            bubbles[selectedIndex].posX = Math.round(gridSize * (dragOffsetX + selectedView.getX() + selectedView.getWidth() / 2) / bubbleBaseSize - gridSize / 2);
            bubbles[selectedIndex].posY = Math.round(gridSize * (dragOffsetY + selectedView.getY() + selectedView.getWidth() / 2) / bubbleBaseSize - baseSize / 2);
        } else {
            bubbles[selectedIndex].posX = Math.round(gridSize * (selectedView.getX() + selectedView.getWidth() / 2) / bubbleBaseSize - gridSize / 2);
            bubbles[selectedIndex].posY = Math.round(gridSize * (selectedView.getY() + selectedView.getWidth() / 2) / bubbleBaseSize - baseSize / 2);
        }
    }

    void applyToSelected(int color) {
        // After confirmation, each fully opaque child's id is mapped to its item through
        // `findItemIndex`, and the list is refreshed once at the end.
        BubbleHelper.showConfirmDialog(this,
                R.string.multi_selection,
                R.string.multi_change,
                R.drawable.bce_layout,
                new Runnable() {
                    @Override
                    public void run() {
                        // only fully opaque bubbles are selected
                        for (int i = 0; i < bubbleContainer.getChildCount(); i++)
                            if (bubbleContainer.getChildAt(i).getAlpha() == 1) {

                                applyBubbleColor(findItemIndex(bubbleContainer.getChildAt(i).getId()), color);
                            }
                        refreshList();
                    }
                });
    }

    void showGoProFeature(int feature) {
        Intent intent1 = new Intent(context, GoProActivity.class);
        intent1.putExtra("feature", feature);
        intent1.putExtra("wear", true);
        // `NEW_TASK` is set because the activity is started through the stored context.
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
        );
        context.startActivity(intent1);
    }

    public void hideLabels() {
        // Any failure finding a label view is swallowed, so hiding stops at that point without an
        // error.
        try {
            findViewById(R.id.text_tasker).setVisibility(View.GONE);
            findViewById(R.id.text_apps).setVisibility(View.GONE);
            findViewById(R.id.text_bookmarks).setVisibility(View.GONE);
            findViewById(R.id.text_shortcut).setVisibility(View.GONE);
            findViewById(R.id.text_folders).setVisibility(View.GONE);
            findViewById(R.id.fab_arrow).setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    void openTaskerSettings() {
        // Ids below -1 divert to the upgrade screen unless a dialog has already been shown, and
        // the selection is cleared.
        if (selectedItem.id < -1 && !dialogShown) {
            selectedItem = null;
            showGoProFeature(R.string.feature_tasker_bubbles);
            return;
        }
        // Key tokens: [1] is the label ("?" if absent) and [2] is the numeric tag; a parse failure
        // leaves the tag at 0.
        String[] tokens = selectedItem.key.split(":");

        int tag = 0;
        stopBubbleService();
        try {
            tag = Integer.parseInt(tokens[2]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        activeBubble = new BubbleEditDialog(0,
                this,
                tokens.length > 1 ? tokens[1] : "?",
                selectedItem.color,
                tag,
                selectedItem.id,
                new Runnable() {
                    @Override
                    public void run() {
                        if (selectedItem == null)
                            return;
                        activeBubble.saveIcon(selectedItem.id + "", false);

                        String key = selectedItem.id + ":" + activeBubble.label + ":" + activeBubble.foregroundColor;

                        // Size becomes 0 for the unnamed "?" label, keeps an existing nonzero
                        // size, and otherwise comes from `getSwipeDirection`. Crossing between
                        // visible and hidden marks the layout dirty.
                        int swipeDirection = activeBubble.label.equals("?") ? 0 : selectedItem.size != 0 ? selectedItem.size : getSwipeDirection();
                        if (swipeDirection > 0 && selectedItem.size < 1 || swipeDirection < 1 && selectedItem.size > 0)
                            dirty = true;

                        SafeEditor editor = prefs2.edit();
                        editor.putIntSafe("size." + selectedItem.id, swipeDirection);
                        editor.putIntSafe("color." + selectedItem.id, activeBubble.backgroundColor);
                        editor.putBooleanSafe("tasker_close" + selectedItem.id, activeBubble.closeDrawerOnStart);
                        editor.putStringSafe("activity" + selectedItem.id, key);
                        // The no-icon flag stays true if the icon changed, the key is absent, or
                        // the flag is already true.
                        editor.putBooleanSafe("noicon" + selectedItem.id, activeBubble.iconChanged
                                || !prefs2.contains("noicon" + selectedItem.id)
                                || prefs2.getBoolean("noicon" + selectedItem.id, true));

                        editor.apply();

                        try {
                            // Replaces the list entry at `selectedIndex2` with a fresh item built
                            // from the new key, size and colour; failures are only printed.
                            bubbles2.set(selectedIndex2, new BubbleItem(key,
                                    null,
                                    swipeDirection,
                                    activeBubble.backgroundColor,
                                    null));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            appList.invalidateViews();
                            appList.refreshDrawableState();
                            appList.invalidateViews();
                            appList.smoothScrollToPosition(selectedIndex2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The selection is cleared before `refreshList`, so a second callback run
                        // returns early.
                        selectedItem = null;

                        refreshList();
                    }
                },
                prefs2.getBoolean("tasker_close" + selectedItem.id, false));
    }
}
