/*
 * Backs a screen that edits the list of watch bubbles and their on-watch layout. The Layout menu
 * action opens or closes a layout designer. In the designer, LayoutButton moves, resizes, zooms
 * and undoes bubble cells, all held as BubbleSlot arrays, and checks each change with checkLayout.
 * Tapping a list item leads to LiveInfo, showCloudDialog or showComplicationSettings, which edit
 * the shared selectedItem; confirming calls refreshList. The fields selectedIndex, selectedView
 * and layoutMode tie the designer buttons to the current bubble and the current tool, and sortApps
 * orders the shared bubbles2 list in one of two ways.
 */
package dyna.logix.bookmarkbubbles;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.snackbar.Snackbar;

import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.IconPackLoader2;
import dyna.logix.bookmarkbubbles.util.NotificationBubble;
import dyna.logix.bookmarkbubbles.util.PickLiveInfo;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class WearAppListActivity extends AppCompatActivity {

    Handler handler;
    private boolean customLayout;
    /**
     * Working grid cells of the designer, one per bubble; posX, posY and radius are in grid units
     * and become pixels through bubbleBaseSize / gridSize.
     */
    BubbleSlot[] bubbles;
    Context context;
    float cellWidth;
    float dragStartX;
    boolean filterShown;
    boolean filterHidden;
    boolean filterArchive;
    boolean filterWatch;
    AlertDialog dialog;
    private SeekBar alphaSeekBar;
    private ImageView backgroundView;
    private IconPackLoader2 bubbleHelper;
    protected int selectedIndex2;
    private TextView statusText;
    int bubbleBaseSize;
    BroadcastReceiver receiver;
    protected List<AppEntry> bubbles2;
    FrameLayout bubbleContainer;
    AppListAdapter adapter;
    private View rootView;
    SeekBar sizeSeekBar2;
    SafePrefs prefs;
    Set<String> excludedPackages;
    Set<String> phoneApps;
    String batteryActivity;
    String calendarActivity;
    String todayActivity;
    String tomorrowActivity;
    String stepsActivity;
    String sunActivity;
    String readActivity;
    String unreadActivity;
    String dualActivity;
    String[] allowedKeys;
    private boolean dirty;
    private ImageView overlayView;
    private View dragTarget;
    private boolean favoritesMode;
    private HashMap<Integer, Integer> folderColors;
    protected AppEntry selectedItem;
    int gridSize;
    int baseSize2;
    boolean circularLayout;
    int backgroundColor;
    /**
     * Snapshot that the undo button swaps with bubbles; copyCells fills it.
     */
    BubbleSlot[] bubblesBackup;
    BubbleSlot[] columnBubbles;
    View selectedView;
    boolean touchActive;
    boolean dragActive;
    /**
     * Index into bubbles of the bubble being edited; -1 means none, and then only tool buttons are
     * handled.
     */
    int selectedIndex;
    boolean isCompact;
    boolean bubblesDirty;
    /**
     * Index of the active tool within toolIds, set by selectTool; 3 applies grow and move to all
     * bubbles at once, and 4 is the one mode that never gets a default selection.
     */
    int layoutMode;
    int[] toolIds;
    /**
     * Read by selectTool as string resources, one per entry of toolIds, shown as a tool tip.
     */
    int[] appSizes;
    private Runnable pendingRunnable;
    boolean isReady;

    /**
     * One bubble cell in grid units: centre at posX,posY with the given radius.
     */
    class BubbleSlot {
        public int posX;
        public int posY;
        public int radius;
        int order;
    }

    /**
     * Flags unsaved changes, then goes through the same watch update path that refreshList uses.
     */
    void markDirtyAndRefresh() {
        dirty = true;
        scheduleUpdateWatch();
    }

    /**
     * Menu toggle for the designer: a second call hides it, runs onLayoutEditorClosed and brings
     * the floating button back.
     */
    public void Layout(MenuItem item) {
        if (bubbles2.isEmpty()) {
            return;
        }
        // Favorites mode has no single layout, so only a hint is shown; the first of five spaces
        // is replaced by an icon span.
        if (favoritesMode) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("     ");
            builder.setSpan(new ImageSpan(context, R.drawable.no_favs), 0, 1, 0);
            builder.append(getString(R.string.mergeFavs));
            Snackbar.make(rootView, builder, Snackbar.LENGTH_LONG).show();
            return;
        }
        dragTarget = findViewById(R.id.layout);
        final View divider = findViewById(R.id.designerDivider);
        if (dragTarget == null) {
            return;
        }
        if (dragTarget.getVisibility() == View.VISIBLE) {
            dragTarget.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            onLayoutEditorClosed();
            setFabVisible(true);
            return;
        }
        setFabVisible(false);
        hideHelp(null);
        // Records that the designer was opened at least once.
        SafeEditor editor = prefs.edit();
        editor.putBooleanSafe("seen_layout_editor", true);
        editor.apply();
        customLayout = false;
        dragTarget.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        // Tool mode 4 is kept when reopening; any other mode falls back to the overlap tool.
        if (layoutMode != 4) {
            selectTool(R.id.tool_overlap);
        }
        // The designer always starts with shown and watch items filtered in and hidden or archived
        // ones filtered out, then sorts by size before building the preview.
        filterShown = true;
        filterHidden = false;
        filterArchive = false;
        filterWatch = true;
        updateSortButtons();
        FilterSort(findViewById(R.id.sort_size));
        rebuildPreview(true);
    }

    /**
     * Handles every designer button; move and resize changes are taken back when checkLayout(true)
     * rejects the new cells.
     */
    public void LayoutButton(View v) {
        // Any pending delayed task runs now and is cancelled, so an earlier tint is undone before
        // this button gets its own.
        handler.removeCallbacks(pendingRunnable);
        pendingRunnable.run();

        int id = v.getId();
        int selIndex = selectedIndex;
        int oldX = 0, oldY = 0;

        // With no bubble selected only buttons listed in toolIds go on; move, resize and the
        // others are ignored.
        if (selIndex < 0) {
            boolean toolFound = false;

            for (int tmpId : toolIds) {
                if (tmpId == id) {
                    toolFound = true;
                    break;
                }
            }
            if (!toolFound) return;
        } else {
            if (bubbles == null || selIndex >= bubbles.length) {
                return;
            }
            // Old position is kept so a rejected move can be restored below.
            oldX = bubbles[selIndex].posX;
            oldY = bubbles[selIndex].posY;
        }
        ((ImageView) v).setColorFilter(0xFF0099CC);
        // Tint the button and schedule pendingRunnable 100 ms later.
        handler.postDelayed(pendingRunnable, 100);
        switch (id) {
            case R.id.zoom:
                // Alpha flips between a and 1.52 - a, for example 0.52 and 1; exactly 1 is the
                // zoomed state.
                v.setAlpha(1.52f - v.getAlpha());
                boolean zoomed = v.getAlpha() == 1;
                isCompact = zoomed;
                if (zoomed) {
                    // Zooming doubles the pixel size per grid unit and hides the grid and overlay;
                    // unzooming halves it again.
                    bubbleBaseSize *= 2;
                    bubbleContainer.setBackgroundColor(backgroundColor);
                    findViewById(R.id.grid).setVisibility(View.INVISIBLE);
                    if (overlayView != null)
                        overlayView.setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.grid).setVisibility(View.VISIBLE);
                    if (overlayView != null)
                        overlayView.setVisibility(View.VISIBLE);
                    bubbleBaseSize /= 2;
                    ((ImageView) v).setColorFilter(null);
                    // On a round watch the container goes back to the watch face drawable, filled
                    // transparent when an overlay image is shown, otherwise with backgroundColor.
                    if (circularLayout) {
                        bubbleContainer.setBackgroundResource(R.drawable.watch_display);
                        ((GradientDrawable) bubbleContainer.getBackground()).setColor(overlayView != null ? 0 : backgroundColor);
                    }
                }
                applyZoom();
                return;
            // Undo alternates: the first press saves the current cells into bubblesBackup and
            // loads columnBubbles; the next press copies the backup back.
            case R.id.undo:
                if (bubblesDirty) {
                    copyCells(bubbles, bubblesBackup);
                    copyCells(columnBubbles, bubbles);
                } else
                    copyCells(bubblesBackup, bubbles);
                bubblesDirty = !bubblesDirty;
                layoutBubbles();
                return;

            case R.id.tool_multi:
                if (layoutMode == 3) {
                    // fade all bubbles when all are opaque, otherwise make them all opaque again
                    boolean allOpaque = true, allFaded = true;
                    // Stops early once both flags are false, since the bubbles are then mixed.
                    for (int i = 0; i < bubbleContainer.getChildCount() && (allOpaque || allFaded); i++) {
                        if (bubbleContainer.getChildAt(i).getAlpha() == 1)
                            allFaded = false;
                        else
                            allOpaque = false;
                    }
                    for (int i = 0; i < bubbleContainer.getChildCount(); i++)
                        bubbleContainer.getChildAt(i).setAlpha(allOpaque ? 0.5f : 1f);
                }
                // fall through
            case R.id.tool_swap:
                // Leaves zoom first by pressing the zoom button through a recursive call, then
                // clears the selection.
                if (isCompact)
                    LayoutButton(findViewById(R.id.zoom));
                selectedIndex = -1;
                selectedView = null;
                // fall through
            case R.id.tool_push:
            case R.id.tool_bump:
            case R.id.tool_overlap:
                selectTool(id);

                // Every mode except 4 needs a selected bubble, so the first one is picked by
                // default.
                if (layoutMode != 4 && selectedIndex < 0)
                    selectedIndex = 0;
                layoutBubbles();
                return;

            // In mode 3 all bubbles grow or shrink together; otherwise radius is baseSize2 plus
            // the seek bar progress, held within 0..max.
            case R.id.grow:
            case R.id.shrink:
                if (layoutMode == 3) {
                    growBubbles(id == R.id.grow ? 1 : -1);
                    return;
                }
                int oldSize = bubbles[selectedIndex].radius;
                int progress = sizeSeekBar2.getProgress();
                if (id == R.id.grow && progress < sizeSeekBar2.getMax())
                    progress++;
                if (id == R.id.shrink && progress > 0)
                    progress--;

                bubbles[selectedIndex].radius = baseSize2 + progress;

                if (checkLayout(true) && selectedView != null) {
                    ViewGroup.LayoutParams params = selectedView.getLayoutParams();
                    // Pixel side is the diameter scaled by bubbleBaseSize / gridSize, in integer
                    // arithmetic: bubbleBaseSize 300, radius 15 and gridSize 100 give 300*30/100 =
                    // 90.
                    params.height = params.width = Math.round(bubbleBaseSize * (bubbles[selectedIndex].radius * 2) / gridSize);
                    selectedView.setLayoutParams(params);
                    placeBubble(selectedView);
                    sizeSeekBar2.setProgress(progress);
                    return;
                }
                // the new size does not fit, so the old one comes back
                if (selectedIndex >= 0)
                    bubbles[selectedIndex].radius = oldSize;
                return;

            case R.id.move_up:
            case R.id.move_down:
                if (layoutMode == 3) {
                    // Mode 3 shifts every bubble by one grid unit; otherwise only the selected
                    // cell moves.
                    shiftBubbles(0, id == R.id.move_up ? -1 : 1, -1);
                    return;
                }
                bubbles[selectedIndex].posY += id == R.id.move_up ? -1 : 1;
                break;
            case R.id.move_left:
            case R.id.move_right:
                if (layoutMode == 3) {
                    shiftBubbles(id == R.id.move_left ? -1 : 1, 0, -1);
                    return;
                }
                bubbles[selectedIndex].posX += id == R.id.move_left ? -1 : 1;
                break;
        }
        // a move that does not fit is taken back
        if (!checkLayout(true)) {
            if (selectedIndex >= 0) {
                bubbles[selectedIndex].posX = oldX;
                bubbles[selectedIndex].posY = oldY;
                return;
            }
        }
        if (selectedView != null) {
            placeBubble(selectedView);
        }
    }

    /**
     * Opens the helper for the tapped item: the notification list bubble opens directly, built-in
     * bubbles open a help video and other apps go to PickLiveInfo.
     */
    public void LiveInfo(View v) {
        selectItemView(v);
        if (selectedItem == null) return;
        if (selectedItem.activity.equals("dynalogix.bubblecloud.themepack1.NotificationList")) {
            NotificationBubble.V(context);
            return;
        }
        if (selectedItem.builtIn) {
            try {
                // The video is chosen by activity, with complication and full-screen clock videos
                // as the remaining cases.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(selectedItem.activity.equals("phone2_bubble") ? R.string.video_find_my_phone : selectedItem.activity.equals("lock_bubble") ? R.string.video_lock_bubble : selectedItem.activity.startsWith("-") ? R.string.video_wear_tasker : selectedItem.complication ? R.string.video_complication_types : R.string.video_full_screen_clock)));
                startActivity(i);
                SafeEditor editor = prefs.edit();
                // One letter per watched video is appended to the youtube preference.
                editor.putStringSafe("youtube", prefs.getString("youtube", "") + (selectedItem.activity.equals("phone2_bubble") ? "f" : selectedItem.activity.equals("lock_bubble") ? "o" : selectedItem.activity.startsWith("-") ? "k" : selectedItem.complication ? "x" : "C"));
                editor.apply();
            } catch (Exception ex) {
                // no app to show the video
            }
            selectedItem = null;
            return;
        }
        // Only the part before the first colon is matched: "com.x/.Main:2" gives "com.x/.Main".
        String key = selectedItem.activity.split(":")[0];
        // Each flag marks which special bubble the key is; the result comes back under request
        // code selectedIndex2.
        startActivityForResult(new Intent(this, PickLiveInfo.class)
                .putExtra("folders", selectedItem.folder < -19).putExtra("activity", key)
                .putExtra("color.", selectedItem.color)
                .putExtra("battery", batteryActivity.equals(key))
                .putExtra("date", calendarActivity.equals(key))
                .putExtra("today_activity", todayActivity.equals(key))
                .putExtra("steps_activity", stepsActivity.equals(key))
                .putExtra("tomorrow_activity", tomorrowActivity.equals(key))
                .putExtra("wear_", selectedItem.wear)
                .putExtra("wclock0", allowedKeys[0].equals(key))
                .putExtra("wclock1", allowedKeys[1].equals(key))
                .putExtra("wclock2", allowedKeys[2].equals(key))
                .putExtra("sunrise", sunActivity.equals(key))
                .putExtra("read_activity", readActivity.equals(key))
                .putExtra("unread_activity", unreadActivity.equals(key))
                .putExtra("dual_activity", dualActivity.equals(key)), selectedIndex2);
    }

    void showCloudDialog() {
        View layout = LayoutInflater.from(this)
                .inflate(R.layout.wear_cloud_list, null);
        ListView list = (ListView) layout.findViewById(R.id.wear_cloud_list);
        // Categories 1, -1 and 0 are always offered; the list is changed below after it is handed
        // to the adapter.
        List<Integer> categories = new LinkedList<>(Arrays.asList(1, -1, 0));
        FolderAdapter adapter = new FolderAdapter(context, categories);
        int selection = 0;

        // Battery, steps and calendar bubbles get no folders, only a tip that names the bubble.
        if (selectedItem.activity.equals(batteryActivity))
            selection = R.string.watch_battery;
        else if (selectedItem.activity.equals(stepsActivity))
            selection = R.string.stepbubble;
        else if (selectedItem.activity.equals(calendarActivity))
            selection = R.string.datebubble;
        else if (!selectedItem.activity.equals("hide")) {
            // Other items, except "hide", can move to any colored folder other than their own,
            // plus -2.
            for (Integer category : folderColors.keySet())
                if (selectedItem.category != category.intValue())
                    categories.add(category);
            categories.add(-2);
        }
        if (selection != 0)
            ((TextView) layout.findViewById(R.id.tip)).setText(getString(R.string.v967_liveinfo_to_other,
                    getString(R.string.nofolder, getString(selection))));

        list.setAdapter(adapter);
        dialog = new AlertDialog.Builder(this)
                .setTitle(selectedItem.name + " " + getString(R.string.cloud))
                .setView(layout).setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        selectedItem = null;
                    }
                }).create();
        dialog.show();
    }

    /**
     * Redraws the list, updates the watch and rebuilds the designer preview only while the empty
     * view is hidden.
     */
    void refreshList() {
        adapter.notifyDataSetChanged();
        scheduleUpdateWatch();
        if (isEmptyViewHidden()) {
            rebuildPreview(false);
        }
    }

    void selectTool(int toolId) {
        // Tints the chosen tool and dims the rest; the tip shows only when the mode actually
        // changes and tips are enabled.
        for (int i = 0; i < toolIds.length; i++) {
            ImageView tool = (ImageView) findViewById(toolIds[i]);
            if (tool.getId() == toolId) {
                tool.setColorFilter(0xFF0099CC);
                tool.setAlpha(1f);
                if (layoutMode != i && prefs.getBoolean("layout_tool_tips", true))
                    Toast.makeText(context, appSizes[i], Toast.LENGTH_SHORT).show();
                layoutMode = i;
            } else {
                tool.clearColorFilter();
                tool.setAlpha(0.8f);
            }
        }
    }

    // keeps the sign and the tens of the folder and puts the position (at least 1) in the units
    public int folderWithPosition(int position, int folder) {
        // Folder -23 with position 5 gives -1 * (20 + 5) = -25; folder 37 with position 0 gives
        // 31; folder 0 always gives 1.
        return folder != 0 ? folder / Math.abs(folder) * (Math.abs(folder) / 10 * 10 + Math.max(1, position)) : 1;
    }

    /**
     * prepareList runs first; the sort_mode preference then chooses between type-and-category
     * order and folder order.
     */
    void sortApps() {
        prepareList();
        try {
            if (prefs.getBoolean("sort_mode", true)) {
                Collections.sort(bubbles2, new Comparator<AppEntry>() {
                    // special bubbles sort after the plain ones, plain ones are grouped by category
                    private String sortKey(AppEntry app) {
                        // The prefix letter sets the group: special kinds get late letters and
                        // plain apps get 116 minus category, so category 2 ('r') comes before
                        // category 0 ('t'); the name breaks ties, ignoring case.
                        return (app.multiple ? "z"
                                : app.complication ? "w"
                                : app.timer ? "y"
                                : app.remover ? "x" : app.walkie ? "v" : app.archive ? "u" : String.valueOf((char) (116 - app.category)))
                                .concat(app.name);
                    }

                    @Override
                    public int compare(AppEntry first, AppEntry second) {
                        return sortKey(first).compareToIgnoreCase(sortKey(second));
                    }
                });
            } else {
                Collections.sort(bubbles2, new Comparator<AppEntry>() {
                    @Override
                    public int compare(AppEntry first, AppEntry second) {
                        // Higher rank first: positive folder 4 ranks 1004, folder -3 ranks 903,
                        // folder -25 ranks 25 and folder 0 ranks 0, so unfiled apps come last.
                        return folderRank(second.folder) - folderRank(first.folder);
                    }

                    private int folderRank(int folder) {
                        return folder < -19 ? -folder : folder < 0 ? 900 - folder : folder == 0 ? 0 : folder + 1000;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void showComplicationSettings() {
        final View complicationView = LayoutInflater.from(this)
                .inflate(R.layout.complication_settings, null);
        // Three parallel arrays per radio: id, stored layoutStyle value and label; values repeat
        // (0 and 1 twice) because only one of each pair is ever visible.
        final int[] radioButtonIds = new int[]{R.id.classic, R.id.standard,
                R.id.red_green, R.id.ring, R.id.gauge, R.id.ring_color, R.id.color_reverse, R.id.ring_reverse};
        final int[] radioButtonValues = new int[]{0, 1, 0, 2, 10, 1, 4, 5};
        // Before API 23 the x-prefixed labels are used instead.
        final int[] layoutNameIds = Build.VERSION.SDK_INT < 23 ? new int[]{
                R.string.layout_classic, R.string.layout_standard, R.string.xred_green,
                R.string.ring, R.string.gauge, R.string.xring_color, R.string.xgreen_red, R.string.xring_color2}
                : new int[]{R.string.layout_classic, R.string.layout_standard, R.string.red_green,
                R.string.ring, R.string.gauge, R.string.ring_color, R.string.green_red, R.string.ring_color2};

        boolean progressBar = selectedItem.layoutType == 5;

        TextView view = ((TextView) complicationView.findViewById(R.id.label));
        view.setText(progressBar ? R.string.progress_meter : R.string.layouts);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BubbleHelper.openYoutubeVideo(context, null, R.string.video_complication_types, "%", prefs);
            }
        });
        RadioGroup group = (RadioGroup) complicationView.findViewById(R.id.layout);
        for (int i = 0, j = radioButtonIds.length; i < j; i++) {
            RadioButton radio = (RadioButton) complicationView.findViewById(radioButtonIds[i]);
            radio.setText(layoutNameIds[i]);
            // A progress meter (layoutType 5) shows entries 2 to 7, any other type only the first
            // two, so a repeated value preselects only the visible radio.
            boolean visible = progressBar == (i > 1);
            if (visible && selectedItem.layoutStyle == radioButtonValues[i]) {
                group.check(radioButtonIds[i]);
                updateBackgroundVisibility(complicationView);
            }
            radio.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The checked style is written to selectedItem at once; OK then refreshes the list
                // and watch.
                for (int j = 0, k = radioButtonIds.length; j < k; j++)
                    if (i == radioButtonIds[j]) {
                        selectedItem.layoutStyle = radioButtonValues[j];
                        updateBackgroundVisibility(complicationView);
                    }
            }
        });
        ImageView colorBox = (ImageView) complicationView.findViewById(R.id.colorBox);
        BubbleHelper.setBoxColor(colorBox, selectedItem.color);
        // The color box opens a picker on click.
        colorBox.setOnClickListener(new ColorPickerOpener(this, colorBox));
        new AlertDialog.Builder(this)
                .setTitle(selectedItem.name)
                .setView(complicationView).setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        selectedItem = null;
                    }
                })
                .setNegativeButton(
                        android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                selectedItem = null;
                            }
                        }).setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                refreshList();
                            }
                        }).create().show();
    }

    /**
     * Copies position and radius from c into c2, creating slots as needed, up to the shortest of
     * the three arrays; it stops at the first null in c and clears order on the matching entries
     * of bubbles.
     */
    void copyCells(BubbleSlot[] c, BubbleSlot[] c2) {
        for (int i = 0; i < bubbles.length && i < c2.length && i < c.length; i++)
            if (c[i] != null) {
                if (c2[i] == null)
                    c2[i] = new BubbleSlot();
                c2[i].posX = c[i].posX;
                c2[i].posY = c[i].posY;
                c2[i].radius = c[i].radius;
                bubbles[i].order = 0;
            } else
                return;
    }
}
