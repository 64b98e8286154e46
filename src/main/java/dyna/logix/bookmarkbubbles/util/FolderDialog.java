/*
 * Shows one bookmark folder as a floating dialog window, sized from the screen metrics and the
 * folder's "folderSize" and "layout" preferences. Each refresh goes through reloadBubbles, which
 * starts a LoadTask. Its background step reads the folder's bookmarks from BookmarkDatabase,
 * syncing contacts first for auto-contact folders, sets the shared static Bubble sizing fields and
 * computes positions. Its post-execute step inflates one view per bubble, places it by padding and
 * tags it with a BubbleTag that bubbleClick dispatches on. Edit mode, swap mode (the static
 * FloatWidgetEdit.swapState) and the setting seek bar write preferences and then reload. The
 * window offset is kept per orientation: saved in onPause, restored in onCreate.
 */
package dyna.logix.bookmarkbubbles.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dyna.logix.bookmarkbubbles.AvatarMaker;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.BubbleCloudActivity;
import dyna.logix.bookmarkbubbles.ContactUpdaterJobService;
import dyna.logix.bookmarkbubbles.ContactUpdaterService;
import dyna.logix.bookmarkbubbles.MyWidgetProvider;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.Bubble;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.tasker.FireReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FolderDialog extends BubbleCloudActivity {
    /**
     * Passed to Bubble.throttle at the start of every background load.
     */
    private String logTag = getClass().getSimpleName();
    /**
     * Holds the absolute folder id once onCreate or onNewIntent has run; the sign of the launch
     * extra is moved into widgetType.
     */
    int widgetId;
    /**
     * widgetType is 0 for id 99999, 2 for a negative launch id and 1 otherwise, as set in onCreate
     * and onNewIntent. windowParams stays null until onCreate reads the window attributes, so
     * updateLayoutSize checks it before writing the width back.
     */
    int widgetType = 1; private WindowManager.LayoutParams windowParams;
    /**
     * Starts true, but onCreate calls toggleEditMode once, so the dialog opens outside edit mode
     * unless a swap is in progress (swapState > 0), which toggles it back on.
     */
    boolean editMode = true;
    /**
     * The load in flight. It is cleared by the task itself when it finishes or when the layout
     * cannot be computed, and reloadBubbles waits on it.
     */
    private LoadTask loadTask = null;
    private DisplayMetrics displayMetrics;
    /**
     * Time of the previous tap on the root layout; a second tap within 800 ms counts as a double
     * tap.
     */
    private long lastTapTime = 0;
    private FrameLayout rootLayout;
    /**
     * Filled at the start of each background load and read by LoadTask.labelFor to resolve app
     * labels.
     */
    private PackageManager packageManager3;
    /**
     * Lets the anonymous listeners pass this activity to WidgetActionTask.
     */
    private FolderDialog self;
    /**
     * Set by updateLayoutSize: "l" in landscape, empty in portrait. It is part of the keys for the
     * window offset, the cached circle positions and their w/h, so each orientation keeps its own
     * values.
     */
    private String widgetPrefix = "";
    /**
     * Posted five seconds after a rotation; it swaps the rotateLeft button back out for the swap
     * button.
     */
    private Handler handler; private View topBar; private Runnable hideEditRunnable = new Runnable() {
        @Override
        public void run() {
            setSwapMode(true);
        }
    };
    /**
     * Bookmark count from the last updateLayoutSize. addBubble and link taps set it to -1, and
     * refreshLayout sets it to -100 after opening the add flow. Neither value can equal a real
     * count, so the next refreshLayout sees a change and reloads with refresh=true.
     */
    int bubbleCount;
    /**
     * Content size computed by updateLayoutSize; clearBubbles folds its width and height into
     * lastSizeKey.
     */
    FrameLayout.LayoutParams frameParams;
    /**
     * True when the current layout is one of LauncherConstants.slotValues. A rotate tap then also
     * shows the long-press hint.
     */
    private boolean isLayoutSpecial;
    /**
     * dimBackground is fixed at creation because it picks the theme; onResume restarts the
     * activity when the preference now resolves differently. settingMode is 0 for gap, 1 for
     * corner and 2 for margin. editBarHeight is either 0 or the editbar_height dimension, and
     * toggleEditBar flips between the two.
     */
    boolean dimBackground = true; public boolean firstTip = true; int settingMode; private int editBarHeight;
    /**
     * settingKey and settingDefault are the preference key and default that the seek bar writes on
     * release. lastSizeKey records the content size last passed to setContentView.
     */
    private ImageView sizeButton; String settingKey; int settingDefault; private int lastSizeKey;
    /**
     * Registered in onCreate for the local "dyna.logix.bookmarkbubblesrefresh" action. The
     * optional "refresh" extra chooses whether cached positions are discarded; if reading it
     * throws, the reload runs with false.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean b;
            try {
                b = intent.getBooleanExtra("refresh", false);
            } catch (Exception e1) {
                b = false;
            }
            reloadBubbles(b);
        }
    };
    boolean longPressed = false;
    /**
     * A long press only marks longPressed and replays the click, so bubbleClick handles both
     * gestures and resets the flag itself.
     */
    View.OnLongClickListener bubbleLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            longPressed = true;
            v.callOnClick();
            return true;
        }
    };
    /**
     * Dispatches on the tag's action string. That string is the bubble link, or
     * "link"/"editconfig"/"edithit" as set by LoadTask, with "<>" and the id appended by
     * BubbleTag.
     */
    View.OnClickListener bubbleClick = new View.OnClickListener() {
        @Override
        public void onClick(final View clicked) {
            BubbleTag bubbleTag = (BubbleTag) clicked.getTag();
            // The click sound plays only when the preference is positive and the action starts
            // with one of BubbleHelper.actionNames; the loop stops at the first match.
            int clickSound = prefs.getInt("click", 0);
            if (clickSound > 0) {
                for(String call : BubbleHelper.actionNames ) {
                    if (bubbleTag.action.startsWith(call)) {
                        BubbleHelper.playSound(appContext, clickSound);
                        break;
                    }
                }
            }
            // The app's own actions, links and folders get 0. Everything else uses the per-folder
            // "anim" value, whose default is the global value negated. For example, a global anim
            // of 300 with no folder value gives -300, so the animation branch below (duration > 0)
            // is skipped.
            final int duration = bubbleTag.action.contains("dyna.logix.bookmarkbubbles")
                    || bubbleTag.action.startsWith("link") || bubbleTag.action.startsWith("folder") ? 0
                    : prefs.getInt("anim" + widgetId, -prefs.getInt("anim",
                    LauncherConstants.animationDuration));
            final Rect rectgle = new Rect(); final Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
            // Distance from the visible display frame's top to the content view's top. It is added
            // to dy so that the folder centre passed to Flower or the animation is in screen
            // coordinates.
            final int shift = window.findViewById(Window.ID_ANDROID_CONTENT).getTop() - rectgle.top;
            // Edit actions come only from clock bubbles. Outside edit mode a plain tap enters edit
            // mode through commitEdit, which does nothing while the folder is empty.
            if (bubbleTag.action.startsWith("edit")) {
                if (!longPressed && !editMode) {
                    commitEdit();
                } else if (bubbleTag.action.startsWith("editconfig")) {
                    if (editMode) commitEdit();
                    addBubble();
                } else
                    new WidgetActionTask(appContext, prefs, bubbleTag.id, widgetId, "clock:<>" + bubbleTag.id,
                            duration, widgetType, null, self, null).executeOnExecutor(executor);
                longPressed = false;
            } else {
                // A long press on a normal bubble drops both orientations' cached positions. The
                // stored key is "circle" + prefix + id, so "circlel" is the landscape one. It then
                // runs the bubble's "link" action.
                if (longPressed) {
                    longPressed = false;
                    SafeEditor editor = prefs.edit();
                    editor.removeKey("circle" + widgetId);
                    editor.removeKey("circlel" + widgetId);
                    editor.apply();
                    new WidgetActionTask(appContext, prefs, bubbleTag.id, widgetId, "link" + bubbleTag.id,
                            duration, widgetType, null, self, null).executeOnExecutor(executor);
                } else if (BubbleHelper.opensFlowerMenu(bubbleTag.action, prefs, widgetId)) {
                    Intent intent = new Intent(appContext, Flower.class);
                    intent.putExtra("x", bubbleTag.x);
                    intent.putExtra("y", bubbleTag.y);
                    intent.putExtra("r", bubbleTag.radius);
                    intent.putExtra("action", bubbleTag.action);
                    intent.putExtra("amI", widgetType);
                    intent.putExtra("id", bubbleTag.id);
                    intent.putExtra("widgetid", widgetId);
                    intent.putExtra("widget", widgetPrefix + widgetId);
                    final int[] loc = new int[2];
                    rootLayout.getLocationOnScreen(loc);
                    intent.putExtra("dx", loc[0] + frameParams.width / 2);
                    // Vertical centre of the whole content, edit bar included, shifted into screen
                    // coordinates.
                    intent.putExtra("dy", loc[1] + (editBarHeight + frameParams.height) / 2 + shift);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                } else  {
                    int anim = duration;
                    if (duration > 0) {
                        // In the trash folder (type 0) the animation length always comes from the
                        // global "anim" value, never the per-folder one.
                        if (isWidgetType(0)) anim = prefs.getInt("anim",
                                LauncherConstants.animationDuration);
                        // Sends the bubble geometry, folder centre and duration through
                        // startService, then hides the tapped bubble 300 ms later.
                        Intent intent = new Intent(appContext, AnimationFloatlessActivity.class);
                        intent.putExtra("x", bubbleTag.x); intent.putExtra("y", bubbleTag.y);
                        intent.putExtra("r", bubbleTag.radius);
                        final int[] loc = new int[2];
                        rootLayout.getLocationOnScreen(loc);
                        intent.putExtra("dx", loc[0] + frameParams.width / 2);
                        intent.putExtra("dy", loc[1] + (editBarHeight + frameParams.height) / 2 + shift);
                        intent.putExtra("duration", anim);
                        intent.putExtra("id", bubbleTag.id);
                        intent.putExtra("widget", "" + widgetId);
                        appContext.startService(intent);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                clicked.setVisibility(View.INVISIBLE);
                            }
                        }, 300);
                    }
                    // Runs the action with anim, which is 0 or negative whenever the animation
                    // branch was skipped.
                    new WidgetActionTask(appContext, prefs, bubbleTag.id, widgetId, bubbleTag.action, anim,
                            widgetType, null, self, null).executeOnExecutor(executor);
                }
            }
            // After a link tap with swap mode off, bubbleCount = -1 makes the next refreshLayout
            // reload with refresh=true. Otherwise the cached positions are dropped unless "freeze"
            // is set and "recenter" is not.
            if (bubbleTag.action.startsWith("link") && FloatWidgetEdit.swapState < 0) {
                bubbleCount = -1;
            } else if (!BubbleHelper.getBoolForId(widgetId, prefs, "freeze", false)
                    || BubbleHelper.getBoolForId(Math.abs(widgetId), prefs, "recenter", false)) {
                SafeEditor editor = prefs.edit();
                editor.removeKey("circle" + widgetId);
                editor.removeKey("circlel" + widgetId);
                editor.apply();
            }
        }
    };boolean orphansChecked = false;
    /**
     * Removes only the children whose id is R.id.frame, so the top bar and size button stay.
     * Walking backwards keeps the indices of unvisited children stable while removing.
     * setContentView is repeated only when the size key changes. For example, 972×992 gives 9720 +
     * 992 = 10712.
     */
    private void clearBubbles() {
        for (int i = rootLayout.getChildCount() - 1; i >= 0; i--) {
            View view = rootLayout.getChildAt(i);
            if (view.getId() == R.id.frame) {
                final ImageView iv = view.findViewById(R.id.bubble);
                iv.setOnClickListener(null);
                iv.setTag(null);
                rootLayout.removeViewAt(i);
            }
        }
        if (lastSizeKey != frameParams.width * 10 + frameParams.height) {
            setContentView(rootLayout, frameParams);
            lastSizeKey = frameParams.width * 10 + frameParams.height;
        }
    }
    /**
     * If BubbleHelper.cleanOrphans reports any, RestoreOrphansActivity starts in a fresh task and
     * the method returns true. It returns false when there are none or the launch throws, and
     * addBubble then opens the list instead.
     */
    private boolean startOrphanRestore() {
        if (BubbleHelper.cleanOrphans(prefs, appContext) > 0) {
            Intent intent = new Intent(appContext, RestoreOrphansActivity.class);
            try {
                intent.putExtra("widget", widgetId);
                intent.putExtra("iam", widgetType);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                appContext.startActivity(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * Fills the root with the folder colour. folderSize 3 forces square corners; a zero radius or
     * a fully transparent colour uses a plain colour fill instead of a shape.
     */
    private void applyBackground() {
        final int bubbleColor = BubbleHelper.getBubbleColor(prefs, widgetId);
        final float radius = prefs.getInt("folderSize" + widgetId, 0)==3 ? 0 :
                BubbleHelper.getIntForId(widgetId, prefs,"corner", LauncherConstants.activeCount);
        if (radius == 0 || Color.alpha(bubbleColor)==0)
            rootLayout.setBackgroundColor(bubbleColor);
        else {
            // top corners stay square while the edit bar is shown
            final float[] f = new float[8];
            // RoundRectShape takes x/y radius pairs in the order top-left, top-right,
            // bottom-right, bottom-left. With the edit bar shown, indices 0–5 are 0 and only the
            // bottom-left pair (6, 7) is rounded; with the bar hidden all eight get the radius.
            for(int i=0; i<f.length; i++) f[i]= i>5 ? radius : (editBarHeight == 0 ? radius : 0);
            ShapeDrawable sd1 = new ShapeDrawable(new RoundRectShape(f, null, null));
            sd1.getPaint().setColor(bubbleColor);
            rootLayout.setBackground(sd1);
        }
    }

    /**
     * Each "widgets" entry whose absolute value lies in [99999, 2147483547) is added to "orphans",
     * and its negation is removed from it. The set is written back only when something changed.
     */
    private void pruneOrphans() {
        if (orphansChecked) return;
        orphansChecked = true;
        final HashSet<String> widgets = new HashSet<>(prefs.getStringSet("widgets", new HashSet<String>()));
        HashSet<String> orphans = new HashSet<>(prefs.getStringSet("orphans", new HashSet<String>()));
        final SafeEditor editor = prefs.edit(); boolean changed = false ; int wid = 0;
        for(String widget : widgets) {
            try {
                // If parsing fails, wid keeps the value from the previous entry (0 for the first),
                // and the range test below uses that.
                wid = Integer.parseInt(widget);
            } catch (Exception e) { e.printStackTrace(); }
            if (Math.abs(wid) < 2147483547 && Math.abs(wid) >= 99999) {
                if (!orphans.contains(widget)) {
                    changed = true;
                    orphans.add(widget);
                }
                if (orphans.contains("" + -wid)) {
                    changed = true;
                    orphans.remove("" + -wid);
                }
            }
        }
        if (!changed) return;
        editor.putStringSetSafe("orphans", orphans);
        editor.apply();
    }
    private void updateLayoutSize() {
        final BookmarkDatabase db = new BookmarkDatabase(appContext);
        // Id 99999 is counted under folder 0.
        bubbleCount = db.countBookmarks(widgetId == 99999 ? 0 : widgetId);
        // layoutColumns is the share of the width in quarters; folderSize 1 uses three of four. z
        // is the height percentage of the long side per bubble; with folderSize 2 it grows for
        // fewer than seven bubbles (38 / count, e.g. 4 bubbles give 9).
        db.close(); int layoutColumns = 4, z = 4;
        final int folderSize = prefs.getInt("folderSize" + widgetId, 0);
        if (folderSize == 1) layoutColumns = 3;
        if (folderSize == 2 && bubbleCount != 0)
            z = bubbleCount < 7 ? 38 / bubbleCount : 5;
        final int layout = BubbleHelper.getIntForId(widgetId, prefs,"layout", 2);
        // these layouts take their height from the width
        final boolean useSlots = layout == 21
                || layout == 3
                || layout == 14;
        int tmp = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        int tmp2 = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Ten percent of the short side, after integer rounding.
        int margin = tmp - tmp * 90 / 100;
        final int wL = tmp - margin;
        final int hL = tmp2 - margin;
        // Slot layouts take a height of wL × columns / 4. Others use z% of the long side per
        // bubble, with at least 30%; layout 6 counts half the bubbles and layout 5 three fifths.
        // Example: 1080×2340, 4 bubbles, z=9, layout 2: margin 108, wL 972, index1 = 36 × 2340 /
        // 100 = 842. With a 150 px bar, fitHeight = min(2232, 992) = 992, so in portrait the frame
        // is 972×992.
        final int index1 = useSlots ? (wL * layoutColumns) / 4 : Math.max(z * (layout == 6 ? bubbleCount / 2 :
                layout == 5 ? bubbleCount * 3 / 5 : bubbleCount), 30) * tmp2 / 100;
        final int fitHeight = Math.min(hL, editBarHeight + index1);
        // folderSize 3 uses the whole screen: no margin and four columns, while tmp and tmp2 keep
        // the full short and long sides.
        if (folderSize == 3) {
            margin = 0; layoutColumns = 4;
        } else {
            tmp2 = fitHeight; tmp = wL;
        }
        // In landscape the height is the smaller of tmp and tmp2. The width scales the content
        // aspect, (tmp2 - bar) × tmp / (index - bar), and is clamped between heightPixels - margin
        // and widthPixels - margin before the column share is applied.
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            widgetPrefix = "l";
            final int index = Math.min(tmp, tmp2);
            frameParams = new FrameLayout.LayoutParams(layoutColumns *
                    Math.max(displayMetrics.heightPixels - margin,
                            Math.min(displayMetrics.widthPixels - margin,
                                    (tmp2 - editBarHeight) * tmp / (index - editBarHeight))) / 4,
                    index);
        } else {
            widgetPrefix = "";
            frameParams = new FrameLayout.LayoutParams((layoutColumns * tmp) / 4, tmp2);
        }
        frameParams.gravity = Gravity.CENTER;
        // Keeps the window width in step with the frame once the window attributes are known.
        if (windowParams != null) {
            windowParams.width = frameParams.width;
            getWindow().setAttributes(windowParams);
        }
    }
    /**
     * Light means nearly transparent (alpha below 32) or brightness above 128. It is the default
     * for the "dim_folder_back" preference.
     */
    private boolean hasLightBackground() {
        final int bubbleColor = BubbleHelper.getBubbleColor(prefs, widgetId);
        return Color.alpha(bubbleColor) < 32 || BubbleHelper.brightness(bubbleColor) > 128;
    }

    /**
     * The add button shows in edit mode or when the folder is empty; the done button hides when
     * empty and otherwise shows either "done" or "edit".
     */
    private void updateButtons() {
        updateLayoutIcon(false);
        findViewById(R.id.swap).setVisibility(editMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.rotateLeft).setVisibility(View.GONE);
        findViewById(R.id.rotateRight).setVisibility(editMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.sbGap).setVisibility(editMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.tvName).setVisibility(editMode ? View.GONE : View.VISIBLE);
        findViewById(R.id.add).setVisibility(editMode || bubbleCount < 1 ? View.VISIBLE : View.GONE);
        doneButton.setVisibility(bubbleCount < 1 ? View.GONE : View.VISIBLE);
        doneButton.setImageResource(editMode ? R.drawable.ic_action_done : android.R.drawable.ic_menu_edit);
    }
    ImageView doneButton;
    /**
     * Opens the welcome screen in a new cleared task and closes the folder.
     */
    private void openWelcome() {
        final Intent intent = new Intent(appContext, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("standAlone", false);
        startActivity(intent);
        finish();
    }

    /**
     * Runs on every resume and orientation change. "hidden_pencil" true means the bar should be
     * hidden, so a match with "bar is shown" means the state is wrong and toggleEditBar fixes it;
     * that call also repaints the background.
     */
    private void refreshLayout() {
        displayMetrics = appContext.getResources().getDisplayMetrics();
        if (BubbleHelper.getBoolForId(widgetId, prefs, "hidden_pencil",false) ==
                (editBarHeight>0))  toggleEditBar(); else applyBackground();
        final int oldCount = bubbleCount;
        // A folder last seen as empty opens the add flow, and -100 sends the next refresh down the
        // recount path. A count that changed since the last refresh forces a refreshing reload.
        if (oldCount == 0) {
            addBubble(); bubbleCount = -100;
        } else {
            updateLayoutSize();
            if (bubbleCount != 0) reloadBubbles(oldCount != bubbleCount);
            else clearBubbles();
        }
        setSettingMode(0);
        ((TextView) findViewById(R.id.tvName)).setText(prefs.getString("name" + widgetId, ""));
        updateButtons();
    }

    /**
     * direction is the clicked view's id. base is 1 for a tap and 9 for a long press. The new
     * angle comes from the stored "rad" value, or a random one if none is stored. Rotating ends
     * swap mode, shows rotateLeft for five seconds and reloads with fresh positions.
     */
    private void rotateBubble(final int direction, final ImageView add, int base) {
        final float rad = FloatWidgetEdit.computeRotation(direction, base,
        prefs.getFloat("rad" + widgetId, (float)(Math.random() * 2 * Math.PI)));
        final SafeEditor editor = prefs.edit();
        editor.putFloatSafe("rad" + widgetId, rad); editor.apply();
        setSwapMode(false);
        handler.removeCallbacks(hideEditRunnable);
        handler.postDelayed(hideEditRunnable, 5000);
        FloatWidgetEdit.swapState = -1;
        add.setColorFilter(Color.WHITE);
        reloadBubbles(true);
    }

    /**
     * Long presses on add cycle 0 → 1 → 2 → 0. Any other value shows the spacing toast and falls
     * back to gap mode. The corner default is the global "corner" value; the margin default is
     * twice the folder's gap.
     */
    private void setSettingMode(int newSetting) {
        switch (settingMode = newSetting) {
            case 0:
                break;
            case 1 :
                Toast.makeText(appContext, R.string.round_corners, Toast.LENGTH_SHORT).show();
                addButton.setColorFilter(0xFF80FFFF); gapSeekBar.setMax(200);
                gapSeekBar.setKeyProgressIncrement(0);
                settingKey = "corner"; settingDefault = prefs.getInt(settingKey, LauncherConstants.activeCount);
                gapSeekBar.setProgress(BubbleHelper.getIntForId(widgetId, prefs, settingKey, settingDefault));
                break;
            case 2:
                Toast.makeText(appContext, R.string.margin, Toast.LENGTH_SHORT).show();
                addButton.setColorFilter(0xFFFF80FF); gapSeekBar.setMax(200);
                gapSeekBar.setKeyProgressIncrement(0);
                settingKey = "margin"; settingDefault = BubbleHelper
                        .getIntForId(widgetId, prefs, "gap", (int)getResources()
                                .getDimension(R.dimen.circle_gap)) * 2;
                gapSeekBar.setProgress(BubbleHelper.getIntForId(widgetId, prefs, settingKey, settingDefault));
                break;
            default :
                Toast.makeText(appContext, R.string.bubble_spacing, Toast.LENGTH_SHORT).show();
                settingMode = 0;
        }
        if (settingMode==0) {
            addButton.setColorFilter(Color.WHITE);
            // The gap slider reaches four times the circle_gap dimension.
            gapSeekBar.setMax( (int) getResources().getDimension(R.dimen.circle_gap) * 4);
            gapSeekBar.setKeyProgressIncrement(0);
            settingKey = "gap"; settingDefault = (int) getResources().getDimension(R.dimen.circle_gap);
            gapSeekBar.setProgress(BubbleHelper.getIntForId(widgetId, prefs, settingKey, settingDefault));
        }
    }

    void toggleEditMode() {
        // The assignment flips the flag and tests the new value, so the hint shows only when
        // entering edit mode.
        if (editMode = !editMode) {
            Toast.makeText(appContext, R.string.edit_delete_hint, Toast.LENGTH_SHORT).show();
        }
        updateButtons();
    }

    /**
     * The top bar and size button switch together. editBarHeight alternates by subtraction: h - 0
     * = h and h - h = 0. This holds only while it is 0 or h.
     */
    public void toggleEditBar() {
        sizeButton.setVisibility(topBar.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        topBar.setVisibility(topBar.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        editBarHeight = getResources().getDimensionPixelSize(R.dimen.editbar_height) - editBarHeight;
        applyBackground();
    }

    /**
     * Does nothing while the folder is empty. Otherwise it ends swap mode, flips edit mode and
     * reloads with fresh positions.
     */
    public void commitEdit() {
        if (bubbleCount <= 0) return;
        FloatWidgetEdit.swapState = -1;
        swapButton.setColorFilter(Color.WHITE);
        toggleEditMode();
        reloadBubbles(true);
    }

    /**
     * Stores the inverted flag and warns when the bar is now hidden. The reload does not force a
     * refresh; the background load still discards cached positions when the stored h/w no longer
     * match the new size.
     */
    public void toggleHiddenPencil() {
        toggleEditBar(); final SafeEditor editor = prefs.edit();
        editor.putBooleanSafe("hidden_pencil" + widgetId,
                !BubbleHelper.getBoolForId(widgetId, prefs, "hidden_pencil", false));
        editor.apply();  if (editBarHeight==0) Toast.makeText(appContext,
                R.string.hide_2x_configure, Toast.LENGTH_SHORT).show();
        updateLayoutSize(); reloadBubbles(false);
    }
    private ImageView addButton;
    private ImageView settingsButton;
    /**
     * Outside edit mode the button shows the main icon. In edit mode it shows the icon of the
     * current layout's favourite slot, and with store=true it first moves to the next slot and
     * saves it. A layout found in no slot leaves the icon unchanged.
     */
    void updateLayoutIcon(boolean store) {
        int favIdx = 0;
        if (!editMode) {
            settingsButton.setImageResource(R.drawable.ic_main);
            return;
        }
        final int layout = BubbleHelper.getIntForId(widgetId, prefs, "layout", 2);
        for (int i = LauncherConstants.favSlots.length; favIdx < i; favIdx++) {
            if (LauncherConstants.favSlots[favIdx] == layout) {
                if (store) {
                    // The next favourite layout wraps around. Without the premium bit, the last
                    // favViewIdsTail.length slots are skipped.
                    favIdx ++; favIdx %= (premiumFlags & 1) != 0 ? LauncherConstants.favSlots.length
                            : LauncherConstants.favSlots.length - LauncherConstants.favViewIdsTail.length;
                    BubbleHelper.setOrRemoveInt(widgetId, prefs, "layout",
                            2, LauncherConstants.favSlots[favIdx]);
                    updateLayoutSize();
                }
                // Re-read after a possible change so the rotate hint follows the new layout.
                isLayoutSpecial = new HashSet<>(Arrays.asList(LauncherConstants.slotValues))
                        .contains(BubbleHelper.getIntForId(widgetId, prefs, "layout",
                                2));
                settingsButton.setImageResource(LauncherConstants.favIconRes[favIdx]);
                return;
            }
        }
    }

    private NoSkipSeekBar gapSeekBar; ImageView swapButton;
    /**
     * The swap and rotateLeft buttons share one place: true shows swap, false shows rotateLeft.
     */
    public void setSwapMode(final boolean swap) {
        findViewById(R.id.rotateLeft).setVisibility(swap ? View.GONE : View.VISIBLE);
        findViewById(R.id.swap).setVisibility(swap ? View.VISIBLE : View.GONE);
    }
    /**
     * Cancels the running load, then polls up to ten times at 50 ms (about half a second) for the
     * field to clear before starting a new task with the given refresh flag.
     */
    public void reloadBubbles(boolean b) {
        if (loadTask != null) {
            loadTask.cancel(true);
            try {
                int waited = 0;
                while (waited++ < 10 && loadTask != null) Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        loadTask = new LoadTask(b);
        loadTask.executeOnExecutor(executor);
    }

    boolean isWidgetType(int i){
        return widgetType == i;
    }
    /**
     * An empty folder is left alone. Resetting lastSizeKey makes the next clearBubbles call
     * setContentView again with the new size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (bubbleCount > 0) {
            lastSizeKey = 0;
            refreshLayout();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(final Bundle savedInstanceState) {
        self = this;
        super.onCreate(savedInstanceState); initActivity();
        instance = null;
        Intent intent = getIntent();
        if (intent == null || !intent.hasExtra("widget")) {
            finish();
        } else {
            widgetId = intent.getIntExtra("widget", 0);
            // negative ids are contact folders, 99999 is the trash
            widgetType = widgetId < 0 ? 2
                    : widgetId == 99999 ? 0 : 1;
            widgetId = Math.abs(widgetId);
            displayMetrics = appContext.getResources().getDisplayMetrics();
            editBarHeight = getResources().getDimensionPixelSize(R.dimen.editbar_height);
            rootLayout = new FrameLayout(appContext);
            updateLayoutSize();
            View.inflate(this, R.layout.widget_edit_top, rootLayout);
            dimBackground = BubbleHelper.getBoolForId(widgetId, prefs, "dim_folder_back", hasLightBackground());
            if (dimBackground) setTheme(R.style.DialogNoTitleThemeDim);
            setContentView(rootLayout, frameParams);
            lastSizeKey = frameParams.width * 10 + frameParams.height;
            handler = new Handler();
            swapButton = findViewById(R.id.swap);
            // The swap button sets swapState to 0, and that value is cleared here. A positive
            // value keeps swap mode and shows the second hint.
            if (FloatWidgetEdit.swapState == 0) {
                FloatWidgetEdit.swapState = -1;
            } else if (FloatWidgetEdit.swapState > 0) {
                Toast.makeText(appContext, R.string.swap2, Toast.LENGTH_SHORT).show();
            }
            swapButton.setColorFilter(FloatWidgetEdit.swapState < 0 ? Color.WHITE : getResources().getColor(R.color.accentColor));
            gapSeekBar = findViewById(R.id.sbGap);
            gapSeekBar.setKeyProgressIncrement(0);
            gapSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Values are saved only when the thumb is released. Corner changes just repaint
                // the background; gap and margin changes recompute positions. The tip shows once
                // per activity.
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int pos = seekBar.getProgress();
                    BubbleHelper.setOrRemoveInt(widgetId, prefs, settingKey, settingDefault, pos);
                    if (settingMode == 1) {
                        applyBackground();
                    } else reloadBubbles(true);
                    if (firstTip)
                        Toast.makeText(appContext, R.string.corner_margin_tip, Toast.LENGTH_LONG).show();
                    firstTip = false;
                }
            });
            // Taps rotate by a base of 1 and long presses by 9. The swap button's long press also
            // rotates, with its own id as the direction.
            View.OnClickListener rotate = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rotateBubble(v.getId(), swapButton, 1);
                    if (isLayoutSpecial)
                        Toast.makeText(appContext,
                                R.string.v972_long_press_rotate, Toast.LENGTH_SHORT).show();
                }
            };
            View.OnLongClickListener rotMax = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    rotateBubble(v.getId(), swapButton, 9);
                    return true;
                }
            };
            findViewById(R.id.rotateLeft).setOnClickListener(rotate);
            findViewById(R.id.rotateRight).setOnClickListener(rotate);
            findViewById(R.id.rotateRight).setOnLongClickListener(rotMax);
            findViewById(R.id.rotateLeft).setOnLongClickListener(rotMax);
            findViewById(R.id.swap).setOnLongClickListener(rotMax);
            // Toggles between swap armed (0, accent tint) and off (-1, white), then reloads so the
            // swap or delete layouts are inflated.
            swapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FloatWidgetEdit.swapState < 0) {
                        FloatWidgetEdit.swapState = 0;
                        swapButton.setColorFilter(getResources().getColor(R.color.accentColor));
                        Toast.makeText(appContext, R.string.swap1, Toast.LENGTH_SHORT).show();
                    } else {
                        FloatWidgetEdit.swapState = -1;
                        swapButton.setColorFilter(Color.WHITE);
                    }
                    reloadBubbles(false);
                }
            });
            doneButton = findViewById(R.id.done);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commitEdit();
                }
            });
            addButton = findViewById(R.id.add);
            setSettingMode(0);
            addButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Also silences the seek-bar tip for this activity.
                    setSettingMode(settingMode + 1); firstTip = false;
                    return true;
                }
            });
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addBubble();
                }
            });
            findViewById(R.id.down).setVisibility(View.GONE);
            settingsButton = findViewById(R.id.settings);
            // A long press records the "wstf" warning and opens the welcome screen. After that,
            // the tap hint in edit mode is no longer shown.
            settingsButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    BubbleHelper.appendWarning(prefs, "wstf");
                    openWelcome();
                    return true;
                }
            });

            updateLayoutIcon(false);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!editMode) {
                        openWelcome();
                    } else {
                        if (!BubbleHelper.checkWarningNoSave(prefs, "wstf"))
                            Toast.makeText(appContext,
                                    R.string.v972_long_press_setting,
                                    Toast.LENGTH_SHORT).show();
                        // In edit mode a tap cycles to the next favourite layout and redraws with
                        // fresh positions.
                        updateLayoutIcon(true);
                        reloadBubbles(true);
                    }
                }
            });

            topBar = findViewById(R.id.top_bar);
            rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    addBubble();
                    return true;
                }
            });
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    // On an empty folder any tap toggles the edit bar; otherwise it takes two taps
                    // within 800 ms.
                    final long now = System.currentTimeMillis();
                    // double tap toggles the edit bar
                    if (bubbleCount == 0 || (now - lastTapTime) < 800)
                        toggleHiddenPencil();
                    lastTapTime = now;
                }
            });
            // A square button the size of the edit bar in the bottom-right corner. Each tap cycles
            // "folderSize" through 0, 1, 2, 3 and back to 0, then re-lays the folder out.
            sizeButton = new ImageView(appContext);
            sizeButton.setImageResource(R.drawable.corner);
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(editBarHeight, editBarHeight);
            lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            sizeButton.setLayoutParams(lp); sizeButton.setBackgroundResource(
                    R.drawable.ripple);
            rootLayout.addView(sizeButton);
            sizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SafeEditor editor = prefs.edit();
                    editor.putIntSafe("folderSize" + widgetId,
                            (prefs.getInt("folderSize" + widgetId, 0) + 1) % 4);
                    editor.apply(); refreshLayout();
                }
            });
            // Leaves edit mode; an active swap (swapState > 0) turns it back on.
            toggleEditMode();
            if (FloatWidgetEdit.swapState > 0) toggleEditMode();
            // Reset to 0 in onDestroy.
            FireReceiver.targetId = widgetId;
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    refreshReceiver, new IntentFilter("dyna.logix.bookmarkbubblesrefresh"));
            // widgetPrefix has already been set by updateLayoutSize, so the saved offset for the
            // current orientation is used.
            windowParams = getWindow().getAttributes();
            try {
                windowParams.x = prefs.getInt("folderX" + widgetPrefix + widgetId, windowParams.x);
                windowParams.y = prefs.getInt("folderY" + widgetPrefix + widgetId, windowParams.y);
                windowParams.width = frameParams.width;
                getWindow().setAttributes(windowParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Dragging the name label moves the window. On touch-down the current offset is
            // clamped to half the free space on each axis; each move adds the raw finger delta to
            // that start. Example: width 1080 and frame 972 give a bound of 54, so an x of 200
            // starts from 54.
            findViewById(R.id.tvName).setOnTouchListener(new View.OnTouchListener() {
                int x, y; private float dx, dy;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            dx = event.getRawX(); dy = event.getRawY();
                            x = Math.max(Math.min(windowParams.x,
                                    (displayMetrics.widthPixels - frameParams.width) / 2),
                                    -(displayMetrics.widthPixels - frameParams.width) / 2);
                            y = Math.max(Math.min(windowParams.y,
                                    (displayMetrics.heightPixels - frameParams.height) / 2),
                                    -(displayMetrics.heightPixels - frameParams.height) / 2);
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            windowParams.x = x + Math.round(event.getRawX() - dx);
                            windowParams.y = y + Math.round(event.getRawY() - dy);
                            getWindow().setAttributes(windowParams);
                            return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Removes every pending callback, including hideEditRunnable.
        if (handler != null) { handler.removeCallbacksAndMessages(null); }
        FireReceiver.targetId = 0;
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        } catch (Exception e) { e.printStackTrace(); }
        super.onDestroy();
    }

    /**
     * Only the id and type change here. The layout is rebuilt by refreshLayout when the activity
     * resumes.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        widgetId = intent.getIntExtra("widget", 0);
        widgetType = widgetId < 0 ? 2
                : widgetId == 99999 ? 0
                : 1;
        widgetId = Math.abs(widgetId);
        super.onNewIntent(intent);
    }

    /**
     * Saves the offset under the current orientation prefix, matching the keys read in onCreate.
     */
    @Override
    protected void onPause() {
        super.onPause(); final SafeEditor editor = prefs.edit();
        editor.putIntSafe("folderX" + widgetPrefix +
                widgetId, windowParams.x);
        editor.putIntSafe("folderY" + widgetPrefix +
                widgetId, windowParams.y);
        editor.apply();
    }
    @Override
    protected void onResume() {
        // The theme is applied only at creation, so a changed dim choice restarts the activity
        // instead of refreshing it.
        if (dimBackground != BubbleHelper.getBoolForId(widgetId, prefs,
                "dim_folder_back", hasLightBackground())) {
            finish(); startActivity(getIntent().setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        } else refreshLayout();
        super.onResume();
    }

    /**
     * In the trash folder adding is refused with a toast; if it holds bubbles, it opens the video
     * bookmark until "youtube" contains "Z", and otherwise a web page. Contact folders without the
     * premium bit lead to the upgrade screen. Otherwise the list opens, unless the folder is empty
     * and an orphan restore was launched.
     */
    public void addBubble() {
        if (isWidgetType(0)) {
            Toast.makeText(appContext, R.string.no_links, Toast.LENGTH_LONG).show();
            if (bubbleCount != 0) {
                try {
                    if (!prefs.getString("youtube","").contains("Z"))
                        openLink(null, R.string.video_bookmark, "Z");
                    else
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")));
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        } else {
            if ((premiumFlags & 1) == 0 && widgetType == 2) {
                MyWidgetProvider.openGoPro(R.string.feature_contact_bubbles, appContext);
            } else {
                if (bubbleCount > 0 || !startOrphanRestore())
                    MyWidgetProvider.openList(widgetId, appContext, widgetType == 2);
                // Forces the next refreshLayout to reload with fresh positions.
                bubbleCount = -1;
            }
        }
    }

    /**
     * Finishes only when the folder's "close_folder" flag is set.
     */
    public void closeIfRequested() {
        if (BubbleHelper.getBoolForId(widgetId, prefs,"close_folder", false)) {
            finish(); }
    }

    /**
     * One load of the folder. Its items, bubbles and circleCache carry data from doInBackground to
     * onPostExecute, and refresh says whether cached positions must be discarded.
     */
    public class LoadTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<Bubble> bubbles; boolean hasLabels; boolean refresh;
        private String circleCache = null; boolean freezeLayout; private int layoutHeight, layoutWidth; List<Bookmark> items = null; String editSpec;
        public LoadTask(boolean b) {
            refresh = b;
        }
        /**
         * Builds a label from a ':'-separated link. Apps use their launcher activity's label,
         * falling back to the package's launcher entry. Contacts use the third field and folders
         * the stored folder name. Home links use their name with U+2593 turned back into ':', or
         * the shortened URL when the name is empty. Any exception yields "?".
         */
        private CharSequence labelFor(String string) {
            try {
                String[] split = string.split(":");
                Intent intent;
                ResolveInfo resolveActivity;
                switch (split[0]) {
                    case "app":
                        intent = new Intent("android.intent.action.MAIN");
                        intent.addCategory("android.intent.category.LAUNCHER");
                        intent.setClassName(split[1], split[2]);
                        resolveActivity = packageManager3.resolveActivity(intent, 0);
                        if (resolveActivity == null) {
                            Intent zap = new Intent();
                            zap.setPackage(split[1]);
                            zap.addCategory("android.intent.category.LAUNCHER");
                            return packageManager3.resolveActivity(zap, 0).loadLabel(packageManager3).toString();
                        }
                        return resolveActivity.activityInfo.loadLabel(packageManager3).toString();
                    case "contact":
                        return split[2];
                    case "folder":
                        return prefs.getString("name" + split[1].replace("-", ""), "/");
                    case "home":
                        if (split[1].isEmpty())
                            return BubbleHelper.shortenUrl(split[2]);
                        return split[1].replace("\u2593", ":");
                    case "task":
                        return split[1];
                    case "clock":
                    case "editconfig":
                        return appContext.getString(R.string.clockBubble);
                    default:
                        if (split[0].startsWith("edit"))
                            return appContext.getString(R.string.clockBubble);
                        return string.substring(0, Math.min(string.length(), 30)).
                                replace("/www.", "/").replace("http://", "").replace("https://", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "?";
        }

        /**
         * Syncs an auto-contact folder with its contact group and then schedules the next sync.
         * The returned flag starts as refr and becomes true when any bubble was deleted or added,
         * so the caller knows cached positions are stale.
         */
        private boolean syncContacts(int widgetId, boolean refr, String orphanIds, BookmarkDatabase db) {
            final String all = FolderDialog.this.appContext.getResources().getString(R.string.all);
            final String groupName = prefs.getString("categ" + widgetId, all);
            if (BubbleHelper.hasContactsPermission(FolderDialog.this.appContext, groupName)) {
                final ContactLoader cl = new ContactLoader(FolderDialog.this.appContext,
                        groupName, all, widgetId, this,
                        prefs.getBoolean("photo" + widgetId, false),
                        prefs.getBoolean("phone" + widgetId, false));
                // Entries with timestamp -1 are deleted from folder -widgetId first. Each deletion
                // lowers the running count that the additions below are checked against.
                if (cl.getEntries() != null && cl.getEntryCount() > 0) {
                    int bubbleCount3 = 0;
                    for(ListEntry phoneEntry : cl.getEntries()) {
                        if (phoneEntry.timestamp == -1) {
                            db.deleteByLinkAndWidget("contact:" + phoneEntry.label, -widgetId);
                            bubbleCount3--;
                            refr = true;
                        }
                    }
                    for(ListEntry phoneEntry2 : cl.getEntries()) {
                        if (phoneEntry2.timestamp == -1) continue;
                        // Once the count exceeds the folder maximum, the loop either stops or
                        // deletes the smallest bubble to make room, as the folder's setting
                        // decides.
                        if (bubbleCount3 > BubbleHelper
                                .getMaxValue(widgetId, prefs)) {
                            if (!BubbleHelper.shouldDeleteDwarfs(widgetId, prefs)) break;
                            db.deleteSmallestInWidget(widgetId);
                            refr = true;
                        }
                        // Only contacts not already present are created through AvatarMaker, and
                        // each one raises the count.
                        if (!db.hasContact(phoneEntry2.label, orphanIds)) {
                            new AvatarMaker(appContext, -widgetId, phoneEntry2, null,
                                    prefs.getInt("contact_border", 3), -1,
                                    BubbleHelper.getBubbleColor(prefs, widgetId), true);
                            bubbleCount3++; refr = true;
                        }
                    }
                }
            }
            // One day divided by "update_freq"; the default 4 gives 21,600,000 ms, or six hours.
            final long delay = 24 * 60 * 60 * 1000 / prefs.getInt("update_freq", 4);
            // Android 8 and later use a JobScheduler job that waits for the battery not to be low;
            // older versions set an alarm for ContactUpdaterService. A missing AlarmManager skips
            // scheduling.
            if (LauncherConstants.isAndroid8Plus) {
                final JobInfo.Builder builder = new JobInfo.Builder(ContactUpdaterJobService.jobId,
                        new ComponentName(FolderDialog.this.appContext, ContactUpdaterJobService.class))
                        .setRequiresBatteryNotLow(true).setMinimumLatency(delay);
                ((JobScheduler)FolderDialog.this.appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(builder.build());
            } else {
                final AlarmManager alarmManager = (AlarmManager) FolderDialog.this.appContext.getSystemService(
                        Context.ALARM_SERVICE);
                if (alarmManager == null) return refr;
                final Intent intent = new Intent(appContext, ContactUpdaterService.class);
                final PendingIntent pendingIntent = PendingIntent.getService(FolderDialog.this.appContext, 0, intent, 0);
                alarmManager.set(1, System.currentTimeMillis() + delay, pendingIntent);
            }
            return refr;
        }

        /**
         * Reads the bookmarks, optionally syncs contacts, sets the static Bubble sizing fields and
         * lets Bubble.computeLayout place the bubbles. These static fields are shared, so
         * reloadBubbles cancels and waits for the previous load first.
         */
        @Override
        protected Void doInBackground(Void... voidArr) {
            final boolean freeNow;
            int order;
            BookmarkDatabase db = new BookmarkDatabase(appContext);
            packageManager3 = appContext.getPackageManager();
            editSpec = prefs.getString("edit", null);
            pruneOrphans();
            Bubble.throttle(logTag);
            freeNow = System.currentTimeMillis() < prefs.getLong("djfilter", 0) &&
                    System.currentTimeMillis() > prefs.getLong("hideYellow", 7 * System.currentTimeMillis() + 11) * 7;
            if (isWidgetType(0)) {
                // The second argument is true when freeNow holds, or when the premium bit is set
                // and the "edit" preference passes its character check.
                items = db.layoutBookmarks(0, freeNow || (premiumFlags & 1) != 0 &&
                                (editSpec == null || editSpec.charAt(9) == editSpec.charAt(24)),
                        prefs.getInt("variance",4), BubbleHelper.getMaxValue(0, prefs),
                        false);
            } else {
                // Contact sync runs only for contact folders on a non-refreshing load, and only if
                // the folder is listed in "autocontacts". A sync that changes anything turns this
                // load into a refreshing one.
                if (isWidgetType(2) && !refresh) {
                    final Set<String> autocontacts = prefs.getStringSet("autocontacts", new HashSet<String>());
                    String orphanIds = "2147483547";
                    // orphanIds starts with a fixed entry and collects the orphan ids whose
                    // absolute value is below 99999, comma-separated.
                    for (String arg2 : prefs.getStringSet("orphans", new HashSet<String>())) {
                        if (Math.abs(Integer.parseInt(arg2)) < 99999)
                            orphanIds = orphanIds + "," + arg2;
                    }
                    if (autocontacts.contains("" + widgetId)) {
                        refresh = syncContacts(widgetId, refresh, orphanIds, db);
                    }
                }
                items = db.layoutBookmarks(widgetId, freeNow || (premiumFlags & 1) != 0 &&
                                (editSpec == null || editSpec.charAt(9) == editSpec.charAt(24)),
                        BubbleHelper.getIntForId(widgetId, prefs, "variance", 4),
                        BubbleHelper.getMaxValue(widgetId, prefs), false);
            }
            hasLabels = BubbleHelper.getBoolForId(widgetId, prefs, "labels", false);
            freezeLayout = editMode && BubbleHelper.getBoolForId(widgetId, prefs, "freeze", false);
            // The edit bar is excluded from the bubble area.
            Bubble.height = frameParams.height - editBarHeight;
            Bubble.width = frameParams.width;
            try {
                // reuse the stored positions only if the folder size is unchanged
                if (!refresh && prefs.getFloat("h" + widgetPrefix + widgetId, 0) == Bubble.height &&
                        prefs.getFloat("w" + widgetPrefix + widgetId, 0) == Bubble.width) {
                    circleCache = prefs.getString("circle" + widgetPrefix + widgetId, null);
                }
            } catch (Exception ex) {
                // If reading the stored keys throws, the size keys are removed so the next load
                // starts clean.
                final SafeEditor editor3 = prefs.edit();
                editor3.removeKey("w" + widgetPrefix + widgetId);
                editor3.removeKey("h" + widgetPrefix + widgetId);
                editor3.apply();
                ex.printStackTrace();
            }
            // Scales the gap by the folder's share of the screen. Example: 972×842 on 1080×2340
            // gives 0.3 + (0.36 + 0.9) / 2 ≈ 0.93.
            final float resolutionCompensation = 0.3f + (Bubble.height * 1f / displayMetrics.heightPixels +
                    Bubble.width * 1f / displayMetrics.widthPixels) / 2f;

            int MarginResolut = prefs.getInt("gap" + widgetId,
                    prefs.getInt("gap", (int) appContext.getResources().getDimension(R.dimen.circle_gap)));
            Bubble.padding = resolutionCompensation * MarginResolut ;
            layoutHeight = Bubble.height; layoutWidth = Bubble.width;
            // The outer margin defaults to twice the padding, truncated to an int.
            final float circlegap = prefs.getInt("margin" + widgetId,
                    (int) Bubble.padding * 2);
            Bubble.layoutType = prefs.getInt("layout" + widgetId,
                    prefs.getInt("layout", 2) );
            // Layout 2 at full-screen size shrinks with few bubbles: (count + 15) / 30, capped at
            // 1. With 5 bubbles the area is two thirds, minus the margin. Here the edit-bar height
            // is taken off even when the bar is hidden.
            if (Bubble.layoutType == 2 &&
                    prefs.getInt("folderSize" + widgetId, 0)==3) {
                if (editBarHeight == 0) {
                    Bubble.height -= getResources().getDimensionPixelSize(R.dimen.editbar_height);
                }
                Bubble.height = (int) (Bubble.height * Math.min(bubbleCount + 15, 30) / 30 - circlegap);
                Bubble.width = (int) (Bubble.width * Math.min(bubbleCount + 15, 30) / 30 - circlegap);
            } else {
                Bubble.height -= circlegap; Bubble.width -= circlegap;
            }
            Bubble.mode = -1;
            // A missing angle is chosen at random for layout 2 and set to 0 otherwise. A stored
            // angle beyond ±100 is replaced by a random one. Either new value is saved.
            if (!prefs.contains("rad" + widgetId)) {
                Bubble.angle = Bubble.layoutType == 2
                        ? (float)(Math.random() * 2 * Math.PI) : 0;
                final SafeEditor editor = prefs.edit();
                editor.putFloatSafe("rad" + widgetId, Bubble.angle);
                editor.apply();
            } else {
                Bubble.angle = prefs.getFloat("rad" + widgetId, -1);
                if (Math.abs(Bubble.angle) > 100) {
                    Bubble.angle= (float)(Math.random() * 2 * Math.PI);
                    final SafeEditor editor = prefs.edit();
                    editor.putFloatSafe("rad" + widgetId, Bubble.angle);
                    editor.apply();
                }
            }
            // the last entry only carries the order
            order = items.size() == 0 ? 0 : items.get(items.size() - 1).getOrder();
            if (items.size() > 0) items.remove(items.size() - 1);
            if (items != null && items.size() == 2) items.get(0).isClock();
            // On failure the field is cleared only if it still points to this task. bubbles stays
            // null, and onPostExecute then skips its work because loadTask is null.
            if (!Bubble.computeLayout(circleCache, items,true, 0, order, this)) {
                db.close(); if (loadTask == LoadTask.this) loadTask = null;
                return null;
            }
            // Takes ownership of the static result and resets Bubble for the next load.
            bubbles = Bubble.bubbles; Bubble.bubbles = null;
            Bubble.reset();
            db.close();
            return null;
        }

        /**
         * Runs only if this load is still current and not cancelled. It rebuilds every bubble view
         * and, when positions were freshly computed, saves them as "x,y,r#" entries with the size
         * they belong to.
         */
        @Override
        protected void onPostExecute(final Void v) {
            if (loadTask != null && !isCancelled()) {
                final File dir = appContext.getFilesDir();
                // Radius threshold for choosing icon over picture: a twentieth of the screen's
                // geometric mean. For 1080×2340 that is 1589 / 20 = 79.
                int layoutSize = (int) Math.sqrt(displayMetrics.widthPixels * displayMetrics.heightPixels) / 20;
                int itemIndex = 0; int stroke = (int) appContext.getResources().getDimension(R.dimen.circle_stroke);
                clearBubbles();
                String newCache = "";
                for (Bubble bubble : bubbles) {
                    if (isCancelled()) {
                        loadTask = null;
                        return;
                    }
                    if (circleCache == null) {
                        newCache = newCache + bubble.x + "," + bubble.y + "," + bubble.radius + "#";
                    }
                    // Bubbles beyond the bookmark list get no view.
                    if (itemIndex < items.size()) {
                        View view;
                        final long bubbleId = items.get(itemIndex).getId();
                        // Negative ids are placeholders that open the upgrade screen when tapped.
                        if (bubbleId < 0) {
                            view = View.inflate(appContext, R.layout.bubble, null);
                            view.setContentDescription(getString(R.string.action_go_pro));
                            final ImageView iv = view.findViewById(R.id.bubble);
                            iv.setImageResource(BubbleHelper.smallTypeIcons[widgetType]);
                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MyWidgetProvider.openGoPro(R.string.v9778_hide_reminder_intro, appContext);
                                }
                            });
                        } else {
                            String bubbleLink = items.get(itemIndex).getLink();
                            final boolean isClockLink = bubbleLink.startsWith("clock:");
                            boolean clock;
                            final ImageView iv;
                            if (!isClockLink) {
                                // In edit mode, a bubble that is not the chosen swap source gets
                                // the swap layout while swap mode is active, and the delete layout
                                // otherwise. Outside edit mode it gets the plain or labelled
                                // layout.
                                view = View.inflate(appContext, editMode ? FloatWidgetEdit.swapState >= 0
                                        && FloatWidgetEdit.swapState != bubbleId ? R.layout.swap : R.layout.delete :
                                        hasLabels ? R.layout.bubble_label : R.layout.bubble, null);
                                iv = view.findViewById(R.id.bubble);
                                if (iv != null) {
                                    try {
                                        // large bubbles prefer the page picture, small ones the icon
                                        if ((bubble.radius < layoutSize || !new File(dir, "link" + bubbleId + ".png").exists())
                                                && new File(dir, "icon" + bubbleId + ".png").exists())
                                            iv.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/icon" + bubbleId + ".png"));
                                        else if (bubble.radius < layoutSize)
                                            iv.setImageResource(R.drawable.m_help);
                                        else iv.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/link" + bubbleId + ".png"));
                                    } catch (Exception e) {
                                        iv.setImageResource(R.drawable.m_help);
                                    }
                                }
                                clock = false;
                            } else {
                                // Only the last item outside the trash folder is the main clock,
                                // and it gets the "editconfig" action.
                                clock = items.get(itemIndex).isLast() && !isWidgetType(0);
                                // three style letters follow "clock:"
                                int[] c = new int[3];
                                // Characters 6–8 of the link become numbers relative to '@', so
                                // 'A' becomes 1. A third value of 61 selects the rotating variant;
                                // a value of 62 skips that text row.
                                for (int k = 0; k < 3; k++) {
                                    c[k] = bubbleLink.charAt(6 + k) - '@';
                                }
                                boolean rotate = c[2] == 61;
                                boolean squareBack = bubbleLink.charAt(9) == 'S';
                                if (squareBack) {
                                    view = View.inflate(appContext, editMode ? FloatWidgetEdit.swapState >= 0
                                                    && FloatWidgetEdit.swapState != bubbleId ?
                                                    R.layout.swap_square : R.layout.delete_square : R.layout.clock_layout,
                                            null);
                                } else {
                                    view = View.inflate(appContext, editMode ?
                                            FloatWidgetEdit.swapState >= 0 && FloatWidgetEdit.swapState != bubbleId ?
                                                    R.layout.swap_round :
                                                    R.layout.delete_round
                                            : R.layout.clock_layout,
                                            null);
                                }

                                iv = view.findViewById(R.id.bubble);
                                iv.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/"
                                        + String.format("icon%s.png", bubbleId)));
                                int gap45;
                                String[] split = null;
                                try {
                                    // The sixth field is the inset; a bad number counts as 0.
                                    // split stays null for the rotating variant, so its text rows
                                    // are skipped.
                                    if (rotate) gap45 = Integer.parseInt(bubbleLink.split(":")[5]);
                                    else {
                                        split = bubbleLink.split(":");
                                        gap45 = Integer.parseInt(split[5]);
                                    }
                                } catch (NumberFormatException ex) {
                                    ex.printStackTrace();
                                    gap45 = 0;
                                }
                                if (rotate) {
                                    // Limits large rotating clocks: when r × (1 − gap/200) exceeds
                                    // 400, r becomes 160000 / (400 − 2 × gap). With gap 0 and r
                                    // 500 this gives 400.
                                    if (bubble.radius - bubble.radius * 2 * gap45 / 400 > 400) {
                                        bubble.radius = 40 * 40 * 100 / (400
                                                - gap45 * 2);
                                    }
                                }
                                final FrameLayout frame = view.findViewById(R.id.inner);
                                // Inset on each side is 2 × gap × r / (400 + gap). For gap 100 and
                                // r 200 that is 40000 / 500 = 80.
                                final int height45 = gap45 * 2 * bubble.radius / (400 + gap45);
                                if (height45 > 0)
                                    view.findViewById(R.id.inner).setPadding(height45, height45, height45, height45);
                                if (rotate) {
                                    frame.addView(View.inflate(appContext, ClockTables.hourLayoutIds[c[0]], null));
                                    frame.addView(View.inflate(appContext, ClockTables.minuteLayoutIds[c[1]], null));
                                } else {
                                    // Diameter minus both insets; the example above gives 400 −
                                    // 160 = 240, the base for the text sizes and offsets below.
                                    final int innerSize = bubble.radius * 2 - height45 * 2;
                                    int[] len = new int[]{12, 20, 12};
                                    int[] colour10 = {0xffff0000, 0xffffffff, 0xffffff00};
                                    if (split != null) {
                                        int topPad = 0; int bottomPad = 0;
                                        for (int i2 = 0; i2 < 3; i2++) {
                                            if (c[i2] == 62) continue;
                                            try {
                                                // Each row reads its size percentage, colour and
                                                // offset percentage from the link fields listed in
                                                // ClockTables. Row 0, and row 1 with a positive
                                                // offset, pad on top. Otherwise the offset moves to
                                                // the bottom, negated for row 1 only. Example: a row
                                                // 1 offset of −10 on 240 px gives −24, which becomes
                                                // a bottom pad of 24.
                                                len[i2] = Integer.parseInt(split[ClockTables.leftColumnSlots[i2]]);
                                                colour10[i2] = Integer.parseInt(split[ClockTables.middleColumnSlots[i2]]);
                                                topPad = Integer.parseInt(split[ClockTables.rightColumnSlots[i2]]) * innerSize / 100;
                                                if (i2 != 0 && (i2 != 1 || topPad <= 0)) {
                                                    if (i2 != 2) topPad = -topPad;
                                                    bottomPad = topPad; topPad = 0;
                                                } else {
                                                    bottomPad = 0;
                                                }
                                            } catch (NumberFormatException ex) {
                                                ex.printStackTrace();
                                            }
                                            final TextView iv23 = (TextView) View.inflate(appContext, ClockTables.getLayoutId(c[i2]), null);
                                            iv23.setVisibility(View.VISIBLE);
                                            // Text size is a percentage of innerSize: 20% of 240
                                            // is 48 px.
                                            iv23.setTextSize(TypedValue.COMPLEX_UNIT_PX, len[i2] * innerSize / 100);
                                            iv23.setTextColor(colour10[i2]);
                                            if (bottomPad + topPad > 0) {
                                                iv23.setPadding(0, topPad, 0, bottomPad);
                                            }
                                            frame.addView(iv23);
                                        }
                                    }
                                }
                                // A clock bubble's tag action is "editconfig" for the main clock
                                // and "edithit" for the rest, whatever its stored link.
                                bubbleLink = clock ? "editconfig" : "edithit";
                                // The page picture, if one exists, is layered on top of the clock
                                // face.
                                if (new File(dir, String.format("link%s.png", bubbleId)).exists()) {
                                    frame.addView(View.inflate(appContext, R.layout.ztop, null));
                                    ((ImageView) view.findViewById(R.id.top)).setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/"
                                            + String.format("link%s.png", bubbleId)));
                                }
                            }
                            // iv is null only when a non-clock layout lacks R.id.bubble; such a
                            // bubble is shown but takes no clicks.
                            if (iv != null) {
                                if (editMode)
                                    iv.setPadding(stroke, stroke, stroke, stroke);
                                // The size text shows "main" on the main clock in edit mode and
                                // the group id when the layout is frozen; otherwise in edit mode
                                // it is hidden. Clock bubbles other than the main one get no
                                // label.
                                if (editMode || hasLabels) {
                                    final TextView sizeView = view.findViewById(R.id.size);
                                    if (editMode && clock) {
                                        sizeView.setText(appContext.getString(R.string.main));
                                        sizeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bubble.radius / 4);
                                    } else if (freezeLayout) {
                                        sizeView.setText(Integer.toString(items.get(itemIndex).groupId));
                                        sizeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bubble.radius / 4);
                                    } else if (editMode) {
                                        sizeView.setVisibility(View.GONE); }
                                    if (!isClockLink || editMode) {
                                        final TextView label = view.findViewById(R.id.label);
                                        if (isClockLink && !clock) label.setVisibility(View.GONE);
                                        else {
                                            CharSequence labelText = labelFor(bubbleLink);
                                            view.setContentDescription(labelText);
                                            label.setText(labelText);
                                            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, bubble.radius / 5);
                                        }
                                    }
                                }
                                iv.setOnClickListener(bubbleClick);
                                iv.setOnLongClickListener(bubbleLongClick);
                                // In edit mode a normal bubble's action becomes "link" plus its
                                // id, so bubbleClick runs the link action for it.
                                if (editMode && !isClockLink) bubbleLink = "link" + bubbleId;
                                iv.setTag(new BubbleTag(bubbleLink,
                                        bubble.x, bubble.y, bubble.radius, (int) bubbleId));
                            }
                        }
                        // The bubble coordinates are relative to the centre, so padding alone
                        // places each view. Left and right padding plus the diameter equal
                        // layoutWidth; top and bottom equal layoutHeight plus the edit bar, i.e.
                        // the frame height. Example: W 972, x 100, r 80 give a left of 586 and a
                        // right of 286.
                        int abs = bubble.x - bubble.radius + layoutWidth / 2;
                        int abs2 = (bubble.y - bubble.radius) + layoutHeight / 2 + editBarHeight;
                        int abs3 = layoutWidth / 2 - bubble.x - bubble.radius;
                        int abs4 = layoutHeight / 2 - bubble.y - bubble.radius;
                        view.setPadding(abs, abs2, abs3, abs4);
                        rootLayout.addView(view);
                        itemIndex++;
                    }
                }
                // Positions are stored only when they were computed rather than read from the
                // cache, keyed by orientation with the size they belong to.
                if (circleCache == null) {
                    SafeEditor bse = prefs.edit();
                    bse.putStringSafe("circle" + widgetPrefix + widgetId, newCache);
                    bse.putFloatSafe("h" + widgetPrefix + widgetId, layoutHeight);
                    bse.putFloatSafe("w" + widgetPrefix + widgetId, layoutWidth);
                    bse.apply();
                }
                // Clearing the field ends the wait in reloadBubbles.
                loadTask = null;
                super.onPostExecute(v);
            }
        }
    }

    /**
     * Click data for one bubble view. "<>" and the id are appended to the action, so the prefix
     * checks in bubbleClick still match the original start of the action.
     */
    private class BubbleTag {
        String action; int radius; int x; int y; long id;
        public BubbleTag(String action, int x, int y, int radius, long id) {
            this.action = action + "<>" + id; this.radius = radius; this.x = x; this.y = y;
            this.id = id;
        }
    }
}
