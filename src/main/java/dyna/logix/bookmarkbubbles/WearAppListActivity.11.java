/*
 * An activity for editing a list of app bubbles: assigning each entry a size or folder, marking
 * entries for ambient peek or drawer exclusion, and storing the results in two preference stores.
 * Most handlers act on the shared selectedItem, which another handler sets first. Each handler
 * then clears it once it finishes or hands off to a prompt. SelectFolder is the central path. It
 * takes a folder choice from a dialog row or from the last choice and runs permission and plugin
 * checks for some toggle bubbles. It then rewrites the entry's position, persists it under a
 * "size." key and refreshes the list.
 */
package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.util.BroadCastReceiverService;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class WearAppListActivity extends AppCompatActivity {
    final int[] colorIds;
    protected List<AppEntry> bubbles2;
    AppListAdapter adapter;
    Context context;
    AlertDialog dialog;
    /**
     * Index of the selected entry in bubbles2; SelectFolder stops when it is negative or past the
     * end of the list.
     */
    protected int selectedIndex2;
    SafePrefs prefs;
    SafePrefs prefs2;
    Set<String> drawerExcludedApps;
    Set<String> savedKeys;
    Set<String> removedKeys;
    String batteryActivity;
    String calendarActivity;
    String settingsKey;
    String stepsActivity;
    String launcherKey;
    String shortcutKey;
    boolean dirty2;
    private Set<String> ambientApps;
    private boolean ambientMode;
    /**
     * Set when an entry's position crosses between positive and non-positive.
     */
    private boolean dirty;
    boolean hasChanges2;
    private int hideSize;
    private int hollowLineWidth;
    private HashMap<Integer, Integer> folderColors;
    private ImageView iconView;
    private int backColor;
    private View rootView;
    /**
     * Last folder id picked in the folder dialog. It is kept between calls so SelectFolder(null)
     * reuses it. 0 sets the position to 0, and -2 also adds a new folder entry.
     */
    int cardStyle;
    /**
     * The entry the handlers act on. Most paths reset it to null when done.
     */
    protected AppEntry selectedItem;
    int rowSize;
    int columnCount;
    private View.OnTouchListener touchListener;

    public void ShowHelp(MenuItem item) {
        SafeEditor edit = this.prefs.edit();
        // Flips the stored flag. Any non-zero value, including the default 1 when the key is
        // absent, becomes 0, and 0 becomes 1.
        edit.putIntSafe("cloud_edit_help3", this.prefs.getInt("cloud_edit_help3", 1) != 0 ? 0 : 1);
        edit.apply();
        updateHelpVisibility();
    }

    public void ShowTips(MenuItem menuItem) {
        // The menu check state and the stored flag are flipped separately. The default true means
        // the first call stores false.
        menuItem.setChecked(!menuItem.isChecked());
        SafeEditor edit = this.prefs.edit();
        edit.putBooleanSafe("layout_tool_tips", !this.prefs.getBoolean("layout_tool_tips", true));
        edit.apply();
    }

    boolean requestLocationPermission(int requestId, int messageRes, int iconRes) {
        // Below API 23 permissions are granted at install time. Holding either fine or coarse
        // location is enough to return true at once.
        if (Build.VERSION.SDK_INT <= 22 || ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0 || ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
            return true;
        }
        final Activity activity = this;
        // Coarse location is requested only if the user confirms the dialog. The method returns
        // false immediately, and the grant result arrives later through the activity's permission
        // callback under requestId.
        BubbleHelper.showConfirmDialog(context, R.string.permission, messageRes, iconRes, new Runnable() {
            @Override
            public void run() {
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, requestId);
            }
        });
        return false;
    }

    int getHideBubbleSize() {
        // Linear scan that returns the position of the first entry keyed "hide", or -1 when there
        // is none.
        for (AppEntry entry : bubbles2) {
            if (entry.key.equals("hide")) {
                return entry.position;
            }
        }
        return -1;
    }

    public void SelectFolder(View view) {
        // Holds the SDK level despite its name; the API gates below compare against it.
        int packageName = Build.VERSION.SDK_INT;
        if (view != null) {
            // A click from a folder dialog row carries that row's folder id in its tag. A null
            // view skips this and reuses the previous cardStyle.
            FolderAdapter.RowHolder tag = (FolderAdapter.RowHolder) view.getTag();
            cardStyle = tag.folderId;
            dialog.dismiss();
        }
        if (this.selectedItem == null || this.selectedIndex2 >= this.bubbles2.size() || this.selectedIndex2 < 0) {
            return;
        }
        // Rejects moving an entry to its current non-zero tile, and moving the battery, steps,
        // calendar or "hide" entries to any folder id above 1. It shows a message and keeps the
        // selection.
        if (cardStyle != 0 && cardStyle == selectedItem.tileIndex
                || cardStyle > 1 && (this.selectedItem.key.equals(batteryActivity) || this.selectedItem.key.equals(stepsActivity) || this.selectedItem.key.equals(calendarActivity) || this.selectedItem.key.equals("hide"))) {
            BubbleHelper.showMessageRes(this.context, R.string.move_to_cloud, this.rootView);
            return;
        }
        if (cardStyle == -2) {
            this.bubbles2.add(createFolder(this.selectedItem.position));
        }
        AppEntry entry = this.selectedItem;
        int oldPos = entry.position;
        // The permission and plugin checks run only for entries whose current position is exactly
        // 0.
        if (oldPos == 0) {
            String key = entry.key;
            if ("ringmode_bubble".equals(key) && packageName >= 23) {
                // On API 23 and above the ring-mode bubble needs notification policy access.
                // Without it, the user is prompted and the size change is abandoned.
                if (!((NotificationManager) this.context.getSystemService("notification")).isNotificationPolicyAccessGranted()) {
                    BubbleHelper.showConfirmDialog(this.context, R.string.permission, R.string.permission_access_notification, android.R.drawable.ic_lock_silent_mode, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Intent settingsIntent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS").addFlags(1342177280);
                                // The service is started before the settings screen is opened.
                                startService(new Intent(context, BroadCastReceiverService.class));
                                startActivity(settingsIntent);
                            } catch (Exception e) {
                                BubbleHelper.showMessageRes(context, R.string.permission_denied, rootView);
                                e.printStackTrace();
                            }
                        }
                    });
                    this.selectedItem = null;
                    return;
                }
            } else if ("wifi_bubble".equals(this.selectedItem.key) && packageName >= 29) {
                int bubbleWidth;
                // When the package check fails, the user gets an explanation dialog and the method
                // returns before storing a size. Otherwise it falls through to the common update.
                if (!BubbleHelper.isPackageNewer(this.context, "dyna.logix.summary", 399)) {
                    if (cardStyle == 0) {
                        bubbleWidth = 0;
                    } else {
                        int overlaySize = 10;
                        // The same folder mapping as the common path below; for example, position
                        // 23 with cardStyle 3 gives roundStep(3, -30).
                        int realCircle = Math.abs(this.selectedItem.position) % overlaySize;
                        int tileIndex = cardStyle;
                        if (tileIndex <= 1) {
                            overlaySize = tileIndex;
                        } else {
                            overlaySize = -tileIndex * 10;
                        }
                        bubbleWidth = roundStep(realCircle, overlaySize);
                    }
                    registerPackageReceiver(bubbleWidth);
                    new AlertDialog.Builder(this.context).setTitle(R.string.title_wear_contacts_killed).setIcon(R.drawable.toggle_wifi_on).setMessage(R.string.v985_wifi_killed).setNegativeButton(android.R.string.ok, null).setPositiveButton(R.string.read_more, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            BubbleHelper.openYoutubeById(context, R.string.wifi_workaround);
                        }
                    }).show();
                    return;
                }
            } else if ("hotspot_bubble".equals(this.selectedItem.key) && packageName >= 26) {
                // On API 26 and above the hotspot bubble needs the plugin package. If it is
                // missing, the user is offered the store page and the change is dropped. If it is
                // present, the user only sees the configuration hint and the update continues.
                if (!BubbleHelper.isPackageInstalled(this.context, "com.fitc.wifihotspot")) {
                    BubbleHelper.showConfirmDialog(this.context, R.string.plugin_missing, R.string.oreo_hotspot, R.drawable.ic_hotspot, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                WearAppListActivity.this.context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.fitc.wifihotspot")).setPackage("com.android.vending"));
                                Toast.makeText(WearAppListActivity.this.context, R.string.oreo_hotspot_config, 1).show();
                            } catch (Exception e) {
                                String updated;
                                e.printStackTrace();
                                updated = WearAppListActivity.this.getString(R.string.open_error) + e.getMessage();
                                BubbleHelper.showMessage(WearAppListActivity.this.context, updated, rootView);
                            }
                        }
                    });
                    this.selectedItem = null;
                    return;
                }
                BubbleHelper.showMessageRes(this.context, R.string.oreo_hotspot_config, this.rootView);
            }
        }
        AppEntry updated2 = this.selectedItem;
        int bubbleWidth;
        if (cardStyle == 0) {
            bubbleWidth = 0;
        } else {
            // Only the last decimal digit of the current position is kept, ignoring sign. Folder
            // ids 0 and 1 pass through, and ids above 1 become -10 times the id. For example,
            // position -17 with cardStyle 4 gives roundStep(7, -40).
            int realCircle = Math.abs(updated2.position) % 10;
            int tileIndex = cardStyle;
            if (tileIndex > 1) {
                tileIndex = -tileIndex * 10;
            }
            bubbleWidth = roundStep(realCircle, tileIndex);
        }
        updated2.position = bubbleWidth;
        if (this.selectedItem.isSeparatorLine) {
            SafeEditor edit = this.prefs.edit();
            // The separator entry's new position also becomes the default theme bubble size.
            edit.putIntSafe("defThemeBubbleSize", this.selectedItem.position);
            edit.apply();
        }
        // For example, 0 to 5 or 3 to -20 sets dirty, while 3 to 7 does not.
        if (oldPos > 0 && this.selectedItem.position < 1 || oldPos < 1 && this.selectedItem.position > 0) {
            this.dirty = true;
        }
        SafeEditor edit2 = this.prefs2.edit();
        StringBuilder sb = new StringBuilder();
        sb.append("size.");
        AppEntry entry2 = this.selectedItem;
        // Tasker entries are keyed by their drawable resource id, and others by their key, for
        // example "size.wifi_bubble".
        sb.append(entry2.isTasker ? (Object) Integer.valueOf(entry2.drawableRes) : (Object) entry2.key);
        edit2.putIntSafe(sb.toString(), this.selectedItem.position);
        edit2.apply();
        this.showTooltip(this.selectedItem.key, this.selectedItem.position);
        refreshList();
        this.selectedItem = null;
    }

    public void ToggleAmbientPause(View view) {
        selectItemView(view);
        if (this.selectedItem == null) {
            return;
        }
        // Alpha alternates between 1.0 and 0.2 because 1.2 minus either gives the other. Above 0.6
        // counts as in the set.
        view.setAlpha(1.2f - view.getAlpha());
        this.selectedItem.isInSet = view.getAlpha() > 0.6f;
        if (this.ambientMode) {
            AppEntry entry = this.selectedItem;
            if (entry.isInSet) {
                // Ambient entries are stored under the key part before the first ':', so
                // "pkg:activity" is stored as "pkg".
                this.ambientApps.add(entry.key.split(":")[0]);
            } else {
                this.ambientApps.remove(entry.key.split(":")[0]);
            }
            // The peek toast appears only when the oled option is on and full_clock_ambient is
            // off. Otherwise the user is told to enable selective ambient.
            if (this.prefs.getBoolean("oled", false) && !this.prefs.getBoolean("full_clock_ambient", false)) {
                if (this.prefs.getBoolean("layout_tool_tips", true)) {
                    Toast.makeText(this.context, getString(R.string.v964_wf_ambient_peek) + " \u2192 " + getString(this.selectedItem.isInSet ? R.string.on : R.string.off), 0).show();
                }
            } else {
                Toast.makeText(this.context, R.string.enable_selective_ambient, 0).show();
            }
        } else {
            AppEntry entry2 = this.selectedItem;
            if (entry2.isInSet) {
                // Outside ambient mode the full key is used, and a marked entry is excluded from
                // the drawer.
                this.drawerExcludedApps.add(entry2.key);
            } else {
                this.drawerExcludedApps.remove(entry2.key);
            }
            BubbleHelper.showMessageRes(this.context, R.string.no_drawer_hint, this.rootView);
        }
        this.adapter.notifyDataSetInvalidated();
        this.selectedItem = null;
        refreshList();
    }

    public void ToggleFavorite(View view) {
        // If onBubbleLongClick returns true the selection is dropped. Otherwise the cloud dialog
        // is opened for it.
        if (onBubbleLongClick(view)) {
            this.selectedItem = null;
        } else {
            showCloudDialog();
        }
    }

    protected void recycleViews(View view) {
        if (view.getBackground() != null) {
            // Detaching the drawable callback stops the background from holding a reference to the
            // view.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth-first before their parent is emptied.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                recycleViews(((ViewGroup) view).getChildAt(i));
            }
            // Some groups, such as an AdapterView, reject removeAllViews. The exception is ignored
            // so the walk still completes.
            try {
                ((ViewGroup) view).removeAllViews();
            } catch (Exception ignored) {}
        }
    }

    public void migrateSettings() {
        SafeEditor edit = this.prefs2.edit();
        // The prefs2 changes share one editor applied at the end. Each prefs change uses its own
        // editor. Every remap only lowers a value, 3 to 2 or 2 to 1, so a second run changes
        // nothing.
        if (this.prefs2.getInt("cf_status", 0) == 3) edit.putIntSafe("cf_status", 2);
        
        if (this.prefs.getInt("bg_image_fav", 0) == 2) {
            SafeEditor e = this.prefs.edit();
            e.putIntSafe("bg_image_fav", 1);
            e.apply();
        }
        if (this.prefs.getInt("bg_image_arc", 0) == 2) {
            SafeEditor e = this.prefs.edit();
            e.putIntSafe("bg_image_arc", 1);
            e.apply();
        }
        if (this.prefs.getInt("bg_image_bubble", 0) == 2) {
            SafeEditor e = this.prefs.edit();
            e.putIntSafe("bg_image_bubble", 1);
            e.apply();
        }
        
        if (this.prefs2.getInt("cf_bg_status", 0) == 3) edit.putIntSafe("cf_bg_status", 2);
        edit.apply();
    }

    public Integer getBubbleSize(int id) {
        HashMap<Integer, Integer> map = this.folderColors;
        // Uses the stored folder value when the map exists and has the id. A null map or a missing
        // id falls back to BubbleHelper.colorForIndex.
        return (map != null && map.get(id) != null) ? this.folderColors.get(id) : Integer.valueOf(BubbleHelper.colorForIndex(id));
    }
}
