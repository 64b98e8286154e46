/*
 * Runs the bubble editor for a watch: it keeps a list of BubbleItem entries behind a ListView
 * adapter, and a layout mode where bubble views are dragged by touch and resized with a seek bar.
 * Each bubble's position and radius live in BubbleSlot arrays in grid units, and are scaled to
 * pixels through bubbleBaseSize and gridSize. The listeners share selectedIndex, selectedView,
 * bubbles, layoutMode and handler. A touch-down posts longPressTask, and only after it runs do
 * move events drag the view. Edits are sent to the watch through WearConnection, and
 * scheduleWatchUpdate delays the push until ten seconds pass with no further edits.
 */
package dyna.logix.bookmarkbubbles;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dyna.logix.bookmarkbubbles.shared.Haptics;
import dyna.logix.bookmarkbubbles.shared.IconStyle;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.WearConnection;
import dyna.logix.bookmarkbubbles.util.BubbleEditDialog;
import dyna.logix.bookmarkbubbles.util.MyFloatingActionButton;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Most state is held in package-private fields so that the anonymous listeners and runnables below
 * can read and write it directly.
 */
public class WearAppListActivity extends AppCompatActivity {

    public static final boolean[] ITEM_FLAGS = {
        false, false, false, false, false, false, false, false, false, false, false, false, true, true, true, true, false, true, true, false
    };
    int lastTool;
    Handler handler;
    TextView sizeLabel;
    BubbleSlot[] bubbles;
    Context context;
    float cellWidth;
    float cellHeight;
    float dragStartX;
    float dragStartY;
    ImageView archiveButton;
    ImageView archiveIcon;
    MyFloatingActionButton secondMiniFab;
    ImageView arrowView;
    MyFloatingActionButton thirdMiniFab;
    ImageView helpIcon4;
    MyFloatingActionButton optionalMiniFab;
    MyFloatingActionButton firstMiniFab;
    boolean archiveShown;
    MyFloatingActionButton fourthMiniFab;
    boolean batteryEnabled;
    private Animation expandAnim;
    boolean gridTool;
    private Animation collapseAnim;
    boolean ambientMode2;
    private Animation buttonExpandAnim;
    private Animation buttonCollapseAnim;
    private int selectedTool;
    private LayoutInflater inflater;
    private TextView hintText;
    ListView listView;
    int bubbleBaseSize;
    SafePrefs prefs2;
    private ImageView previewImage;
    float alphaValue;
    protected List<BubbleItem> bubbles2;
    float lastY;
    ProgressBar progressBar;
    BubbleAdapter adapter;
    MenuItem syncMenuItem;
    SeekBar sizeSeekBar2;
    SafePrefs prefs = null;
    MenuItem optionsMenuItem = null;
    MenuItem helpMenuItem = null;
    ViewGroup container = null;
    protected WearConnection wearConnection = null;
    boolean loading = true;
    boolean editing = false;
    int itemCount = 0;
    Set<String> stickyApps = new HashSet<>();
    Set<String> exitApps = new HashSet<>();
    Set<String> excludedPackages = new HashSet<>();
    Set<String> phoneApps = new HashSet<>();
    Set<String> watchApps = new HashSet<>();
    String batteryActivity = "";
    String stepsActivity = "";
    String sunActivity = "";
    String readActivity = "";
    String unreadActivity = "";
    String dualActivity = "";
    String calendarActivity = "";
    String weatherActivity = "";
    String todayActivity = "";
    String[] extraActivities = new String[3];
    private int listMode = 1;
    private boolean dialogShown = false;
    private boolean initialized = false;
    final int[] colorIds = {R.color.lock_green, R.color.lock_green, R.color.lock_red, R.color.lock_yellow};
    private boolean freezeArchive = false;
    private boolean freezeFavorites = false;
    private Drawable defaultIcon = null;
    private boolean archiveOpen = false;
    private boolean favoritesOpen = false;
    private int scrollPosition = -1;
    boolean changed = false;
    private boolean paused = false;
    private int hollowLineWidth = 2;
    BubbleEditDialog editDialog = null;
    private ImageView iconView = null;
    private boolean hideGhost = false;
    private View headerView = null;
    private boolean textResize = false;
    LinkedList<String> history = new LinkedList<>();
    int bubblePositionsOffset = 0;
    String folderPrefix = "";
    private boolean showPhoneApps = false;
    private Set<String> pendingPackages = null;
    private HashMap<Integer, Integer> folderColors = new HashMap<>();
    private boolean optionalFabEnabled = true;
    private boolean ambientMode = false;

    /**
     * Posted by scheduleWatchUpdate with a ten-second delay and removed again on every new edit,
     * so only the last edit in a burst triggers UpdateWatch.
     */
    Runnable updateWatchRunnable = new Runnable() {
        @Override
        public void run() {
            UpdateWatch(null);
        }
    };
    /**
     * Starts true; toggleFabMenu reads true as "open" and flips it, so the first toggle collapses
     * the menu.
     */
    boolean fabMenuOpen = true;
    boolean menuInitialized = false;
    MyFloatingActionButton fabMain = null;

    // Restores the sync menu icon once the watch has been updated
    BroadcastReceiver syncDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The null check covers a broadcast that arrives before syncMenuItem has been
            // assigned; failures while updating the item are only printed.
            MenuItem item = syncMenuItem;
            if (item != null) {
                try {
                    // hideSyncItem is cleared by scheduleWatchUpdate whenever a new update is
                    // pending, so in that case the item stays visible and only its icon is reset.
                    if (hideSyncItem) {
                        item.setVisible(false);
                    }
                    syncMenuItem.setIcon(android.R.drawable.ic_popup_sync);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    long lastClickTime = 0L;
    int cardStyle = -2;
    BroadcastReceiver updateReceiver = null;

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // If onBubbleLongClick handles the press, the selection is cleared; otherwise
            // cardStyle's initial value of -2 opens the cloud dialog, and any other value opens
            // folder selection.
            if (onBubbleLongClick(v)) {
                selectedItem = null;
            } else if (cardStyle == -2) {
                showCloudDialog();
            } else {
                SelectFolder(null);
            }
            // Always consumes the long press, so no ordinary click is delivered after it.
            return true;
        }
    };
    protected BubbleItem selectedItem = null;
    String defaultKey = "x";
    /**
     * Grid units per bubble base size; pixel size is bubbleBaseSize * (radius * 2) / gridSize, so
     * with bubbleBaseSize 606 a radius of 30 draws 606 * 60 / 303 = 120 px.
     */
    int gridSize = 303;
    int baseGridSize = 303;
    /**
     * Offset between seek bar progress and radius: progress 20 means radius 30, and setting the
     * bar back subtracts it again.
     */
    int baseSize2 = 10;
    boolean showLabels = true;
    boolean snapToGrid = false;
    int currentIndex = 0;

    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Nothing changes unless a bubble is selected (index at least 0), a view is attached
            // and its slot exists.
            int index = selectedIndex;
            if (index >= 0) {
                View view = selectedView;
                if (view != null) {
                    BubbleSlot[] slots = bubbles;
                    if (slots != null && slots[index] != null) {
                        // A programmatic setProgress, such as the revert below, arrives with
                        // fromUser false and only refreshes the label, so the revert does not
                        // loop.
                        if (fromUser && view != null) {
                            // Keeps the old radius so it can be restored when the new size does
                            // not fit.
                            int v = slots[index].radius;
                            slots[index].radius = progress + baseSize2;
                            // Layout mode 3 hands the new radius to setBubbleSize instead of
                            // resizing the selected view directly.
                            if (layoutMode == 3) {
                                setBubbleSize(slots[index].radius);
                            } else if (dragBubble(true) && selectedIndex >= 0) {
                                // Apply new pixel size for drawing
                                ViewGroup.LayoutParams vP = selectedView.getLayoutParams();
                                // Width and height both take the scaled diameter, e.g. radius 25
                                // with bubbleBaseSize 303 and gridSize 303 gives 50 px.
                                vP.height = vP.width = Math.round(bubbleBaseSize
                                        * (bubbles[selectedIndex].radius * 2) / gridSize);
                                selectedView.setLayoutParams(vP);
                                placeBubble(selectedView);
                            } else if (selectedIndex >= 0) {
                                // The new size does not fit: revert it
                                bubbles[selectedIndex].radius = v;
                                // Sets the bar back to the restored radius; this re-enters the
                                // listener with fromUser false.
                                sizeSeekBar2.setProgress(bubbles[selectedIndex].radius - baseSize2);
                            }
                        }
                        // Shows the current radius, or an empty label once nothing is selected.
                        sizeLabel.setText((selectedIndex >= 0 ? "" + bubbles[selectedIndex].radius : ""));
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };
    CheckBox checkBox = null;
    BubbleSlot[] savedBubbles = null;
    BubbleSlot[] undoBubbles = null;
    View selectedView = null;
    boolean animating = false;
    boolean hasChanges2 = false;
    /**
     * A negative value means no bubble is selected; the seek and touch listeners all check it is
     * at least 0 before indexing bubbles.
     */
    int selectedIndex = 0;
    int dragOffsetX = 0;
    int dragOffsetY = 0;

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A gesture has two phases: before longPressTask sets animating, moves only decide
            // whether to cancel it; after that, moves drag the view.
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                View previous = selectedView;
                if (previous != null) {
                    int mode = layoutMode;
                    if (mode < 3) {
                        previous.setAlpha(mode != 3 ? 0.7f : 0.5f);
                    }
                }
                // Dragging only starts once the long press task has run
                animating = false;
                selectedView = v;

                // Swap mode (4) returns swapSelectedItem's result and starts no drag or long-press
                // timer.
                if (layoutMode == 4)
                    return swapSelectedItem();

                selectBubbleView(true);

                // cellWidth and cellHeight store the finger's offset from the view's top-left
                // corner, so the grabbed point stays under the finger; with raw x 500 and view x
                // 420 the offset is 80, and moving to 600 puts the view at 520.
                dragStartX = event.getRawX();
                dragStartY = event.getRawY();
                cellWidth = dragStartX - selectedView.getX();
                cellHeight = dragStartY - selectedView.getY();
                // The drag unlocks only if the finger stays down for 90 ms without being cancelled
                // below.
                handler.postDelayed(longPressTask, 90L);
                return true;
            }
            // Before the drag unlocks, any non-move event cancels the pending task, and so does a
            // move of more than a quarter of the view's width on either axis; with a 120 px view
            // that threshold is 30 px. Smaller moves are consumed and do nothing.
            if (!animating) {
                if (action != MotionEvent.ACTION_MOVE || selectedView != null
                        && (Math.abs(event.getRawX() - dragStartX) > selectedView.getWidth() / 4
                        || Math.abs(event.getRawY() - dragStartY) > selectedView.getWidth() / 4)) {
                    handler.removeCallbacks(longPressTask);
                    if (hasChanges2) {
                        selectedView.setAlpha(layoutMode != 3 ? 0.7f : 0.5f);
                    }
                    updateDragOffset();
                }
                return true;
            }
            // Once unlocked, each move records the slot's position before the move in alphaValue
            // and lastY, places the view under the finger and lets moveBubble act on it.
            if (action == MotionEvent.ACTION_MOVE) {
                if (selectedIndex >= 0 && selectedView != null && bubbles != null && selectedIndex < bubbles.length) {
                    alphaValue = bubbles[selectedIndex].posX;
                    lastY = bubbles[selectedIndex].posY;
                    selectedView.setX(event.getRawX() - cellWidth);
                    selectedView.setY(event.getRawY() - cellHeight);
                    moveBubble();
                    return true;
                }
                return false;
            }

            // ACTION_UP
            if (selectedIndex >= 0 && bubbles != null && selectedIndex < bubbles.length) {
                // Any other action after the drag started records the slot position again and
                // updates the drag offset; returning false leaves the event unconsumed.
                alphaValue = bubbles[selectedIndex].posX;
                lastY = bubbles[selectedIndex].posY;
                updateDragOffset();
            }
            return false;
        }
    };
    boolean swap = false;
    int pushedIndex = -1;
    double angleStart = 0.0;
    double angleEnd = 0.0;

    Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            // Vibrates only when vibrate_feedback is on, which is the default, and then marks the
            // gesture as a drag.
            if (prefs.getBoolean("vibrate_feedback", true)) {
                Haptics.vibrate(context, 2L);
            }
            animating = true;
        }
    };
    boolean hasSelection = false;
    boolean autoSave = true;
    int layoutMode = 0;
    /**
     * toolIds and appSizes are parallel arrays: each index pairs a tool view with its string
     * resource, and undo has 0 in place of a label.
     */
    int[] toolIds = new int[]{R.id.tool_overlap, R.id.tool_bump, R.id.tool_push, R.id.tool_multi, R.id.tool_swap, R.id.undo};
    int[] appSizes = new int[]{R.string.overlap, R.string.bump, R.string.push, R.string.multi, R.string.swap, 0};

    private Runnable pendingRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns early when the editor controls are not in the current layout, so none of the
            // casts below is reached on a missing view.
            if (findViewById(R.id.move_down) == null)
                return;
            // restore certain icons to their natural colors
            ((ImageView)findViewById(R.id.move_down)).setColorFilter(null);
            ((ImageView)findViewById(R.id.move_up)).setColorFilter(null);
            ((ImageView)findViewById(R.id.move_left)).setColorFilter(null);
            ((ImageView)findViewById(R.id.move_right)).setColorFilter(null);
            ((ImageView)findViewById(R.id.grow)).setColorFilter(null);
            ((ImageView)findViewById(R.id.shrink)).setColorFilter(null);
            ((ImageView)findViewById(R.id.undo)).setColorFilter(null);
        }
    };
    final int[] tipIds = new int[]{R.id.tip1, R.id.tip1b, R.id.tip2, R.id.tip3, R.id.tip4};

    // Clears colors or sizes on the watch, depending on the pressed button
    DialogInterface.OnClickListener clearDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // All work happens in the Runnable handed to the new WearConnection; the button that
            // was pressed is read from the captured which.
            wearConnection = new WearConnection(context, new Runnable() {
                @Override
                public void run() {
                    // The neutral button also unfreezes archive and favorites, both in memory and
                    // in the stored preferences.
                    if (which == DialogInterface.BUTTON_NEUTRAL) {
                        freezeArchive = false;
                        freezeFavorites = false;
                        SafeEditor editor = prefs.edit();
                        editor.remove("freeze_archive");
                        editor.remove("freeze_favorites");
                        editor.apply();
                    }
                    // Only the positive button clears colors; the neutral and negative buttons
                    // both send the clear-sizes message.
                    wearConnection.sendMessage(which == DialogInterface.BUTTON_POSITIVE
                            ? "/clear_wear_colors" : "/clear_wear_sizes");
                    // While loading is true, scheduleWatchUpdate posts nothing; the list is
                    // emptied on the UI thread and the spinner is shown until new data arrives.
                    loading = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bubbles2 = new LinkedList<>();
                            progressBar.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    };
    private int lastWidth = -1;
    private int lastHeight = -1;
    private boolean firstLayout = true;
    boolean hideSyncItem = false;

    /**
     * Position and radius are in the same grid units as gridSize and are converted to pixels when
     * a view is sized.
     */
    class BubbleSlot {
        public int posX;
        public int posY;
        public int radius;
        int order;
    }

    // Warns when the current theme draws the selected item's icon hollow
    private void showHollowIconsToast() {
        // Any exception, including a null selectedItem, is printed and no toast is shown.
        try {
            BubbleItem item = selectedItem;
            // Only plain items with a non-zero slot are checked; shortcuts, complications, actions
            // and widgets never get the toast.
            if (!item.isShortcut && !item.isComplication && !item.isAction && !item.isWidget && item.slot != 0) {
                int slot;
                // The toast shows when any of three cases holds. First, the slot is positive,
                // always_hollow or no_bubbles is set, and cf_uniform_color has no bits above the
                // low 24 (true of its 16777215 default). Second, the slot is -1 to -19 and a
                // general arc flag is set. Third, the slot is -20 or lower and the per-arc flag is
                // set; slot -25 reads always_hollow_arc2 and no_bubbles_arc2, which fall back to
                // the general flags.
                if ((!prefs.getBoolean("always_hollow", false) && !prefs.getBoolean("no_bubbles", false)
                        || selectedItem.slot <= 0
                        || (prefs2.getInt("cf_uniform_color", 16777215) & ~0xffffff) != 0)
                        && ((!prefs.getBoolean("always_hollow_arc", false) && !prefs.getBoolean("no_bubbles_arc", false)
                        || (slot = selectedItem.slot) <= -20 || slot >= 0)
                        && (!prefs.getBoolean("always_hollow_arc" + -selectedItem.slot / 10,
                        prefs.getBoolean("always_hollow_arc", false))
                        && !prefs.getBoolean("no_bubbles_arc" + -selectedItem.slot / 10,
                        prefs.getBoolean("no_bubbles_arc", false))
                        || selectedItem.slot >= -19))) {
                    return;
                }
                Toast.makeText(context, R.string.theme_hollow_icons, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addFolderBubble()
    {
        // The new folder is added and the list re-sorted and refreshed before its bubble view is
        // built.
        selectedItem = createFolder(-9);
        bubbles2.add(selectedItem);
        sortItems();
        refreshList();
        View v = inflater.inflate(R.layout.folder_bubble, null, false);
        ((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.folder_folder);
        ((ImageView) v.findViewById(R.id.circle)).setColorFilter(selectedItem.color, PorterDuff.Mode.SRC_OVER);
        View v2 = v.findViewById(R.id.icon);
        // Passes the icon child, not the inflated root, with the item's position as it reads after
        // sorting.
        selectBubble(v2, selectedItem.position);
    }

    private void updateSortButtons()
    {
        // Each toggle shows full opacity when on and 0.2 when off.
        archiveIcon.setAlpha(archiveShown ? 1 : 0.2f);
        archiveButton.setAlpha(batteryEnabled ? 1 : 0.2f);
        arrowView.setAlpha(gridTool ? 1 : 0.2f);
        helpIcon4.setAlpha(ambientMode2 ? 1 : 0.2f);
        // The two sort buttons always get opposite alphas; with the default sort_mode of true,
        // sort_az is full and sort_size is dimmed.
        findViewById(prefs.getBoolean("sort_mode", true)? R.id.sort_size : R.id.sort_az).setAlpha(0.2f);
        findViewById(prefs.getBoolean("sort_mode", true)? R.id.sort_az : R.id.sort_size).setAlpha(1);
        updateLayoutMode();
    }

    private void showComplicationHelp() {
        new AlertDialog.Builder(this).setTitle(R.string.complication_bubble)
                .setView(LayoutInflater.from(this).inflate(R.layout.complications_add_help, null))
                .setCancelable(true)
                .setNegativeButton(R.string.read_more, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openLink(R.string.link_kb_add_complication);
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_circle_plus)
                .create().show();
    }

    // Opens or closes the floating action button menu
    @SuppressLint("RestrictedApi")
    private void toggleFabMenu() {
        // Does nothing until fabMain exists.
        ImageButton button = fabMain;
        if (button == null) {
            return;
        }
        button.startAnimation(fabMenuOpen ? buttonCollapseAnim : buttonExpandAnim);
        if (fabMenuOpen) {
            firstMiniFab.hide();
            secondMiniFab.hide();
            thirdMiniFab.hide();
            fourthMiniFab.hide();
        } else {
            firstMiniFab.show();
            secondMiniFab.show();
            thirdMiniFab.show();
            fourthMiniFab.show();
        }
        // The optional mini button appears only when opening, and only if optionalFabEnabled is
        // set or defaultIcon is non-null.
        if (!fabMenuOpen && (optionalFabEnabled || defaultIcon != null)) {
            optionalMiniFab.show();
        } else {
            optionalMiniFab.hide();
        }
        firstMiniFab.setClickable(!fabMenuOpen);
        secondMiniFab.setClickable(!fabMenuOpen);
        thirdMiniFab.setClickable(!fabMenuOpen);
        fourthMiniFab.setClickable(!fabMenuOpen);
        optionalMiniFab.setClickable(!fabMenuOpen);
        firstMiniFab.startAnimation(fabMenuOpen ? collapseAnim : expandAnim);
        secondMiniFab.startAnimation(fabMenuOpen ? collapseAnim : expandAnim);
        thirdMiniFab.startAnimation(fabMenuOpen ? collapseAnim : expandAnim);
        fourthMiniFab.startAnimation(fabMenuOpen ? collapseAnim : expandAnim);
        if (defaultIcon != null || optionalFabEnabled) {
            optionalMiniFab.startAnimation(fabMenuOpen ? collapseAnim : expandAnim);
        }
        // Fades the list to 0.3 while the menu opens and back to full when it closes, over 600 ms.
        listView.animate().setDuration(600L).alpha(fabMenuOpen ? 1.0f : 0.3f).start();
        // The flag flips last, so every check above reads the state from before the toggle.
        fabMenuOpen ^= true;
    }

    @SuppressLint("RestrictedApi")
    private void showFab(boolean show) {
        if (fabMain == null) {
            return;
        }
        // Closes an open menu before hiding, so no mini buttons are left showing without the main
        // button.
        if (!show && fabMenuOpen) {
            toggleFabMenu();
        }
        FloatingActionButton button = fabMain;
        if (show) {
            button.show();
        } else {
            button.hide();
        }
        // Below API 21 the alpha fade starts 300 ms after show or hide; from API 21 it starts at
        // once.
        if (Build.VERSION.SDK_INT < 21) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fabMain.animate().alpha(show ? 1.0f : 0.0f).setDuration(500L).start();
                }
            }, 300L);
        } else {
            fabMain.animate().alpha(show ? 1.0f : 0.0f).setDuration(500L).start();
        }
    }

    private void updateBubbleBackground(View view) {
        // The background is hidden only for a transparent icon source with iconType 5, and
        // selectedItem must not be null.
        view.findViewById(R.id.background).setVisibility(
                IconStyle.isTransparent(selectedItem.iconSource) && selectedItem.iconType == 5 ? View.GONE : View.VISIBLE);
    }

    // Sends the changes to the watch after ten seconds without further edits
    private void scheduleWatchUpdate() {
        // Any pending update is cancelled first, so repeated edits keep pushing the send back.
        handler.removeCallbacks(updateWatchRunnable);
        // While loading, no update is posted, and the sync item is left as it was.
        if (loading) {
            return;
        }
        syncMenuItem.setVisible(true);
        hideSyncItem = false;
        // Shows the sync item and clears hideSyncItem, so syncDoneReceiver resets the icon but
        // keeps the item visible.
        handler.postDelayed(updateWatchRunnable, 10000L);
    }

    /**
     * Always removes every folder mark; when folderPrefix is set, every occurrence of it is
     * removed afterwards too, e.g. prefix "A/" turns "A/Mail" into "Mail".
     */
    private String stripFolderMarks(String name) {
        if (folderPrefix.isEmpty()) {
            return name.replace("\ud83d\udcc2", "");
        }
        return name.replace("\ud83d\udcc2", "").replace(folderPrefix, "");
    }
}
