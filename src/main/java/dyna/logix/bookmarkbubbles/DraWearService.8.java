/*
 * Runs as a JobService that keeps much of its display state in public static fields, such as the
 * background color, screen size, rotation and overlay item list, so that state is reachable
 * without an instance. showPreview builds an enlarged copy of a tapped bubble from the description
 * in settings.bubbleInfo, positions it over the tapped view and adds it to the WindowManager as a
 * full-screen overlay. closePreview undoes that and is also called at the start of showPreview, so
 * only one preview window exists at a time. restartLoadTask makes sure only one LoadTask runs: it
 * cancels a running task and posts retryRunnable instead of starting a second one. The scheduling
 * methods turn minute-of-day preferences (sunrise, sunset, dim offset) into delays for
 * scheduleJob, and updateSteps formats the step count and recolors the step bubbles from red
 * toward green as the goal nears.
 */
package dyna.logix.bookmarkbubbles;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.job.JobService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import common.Entry;
import common.Palette;
import common.Slots;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Besides being a JobService, the class is its own touch and animator listener, so gesture and
 * animation callbacks share the preview fields below (previewX, previewY, dismissDistance,
 * animationEnd) with showPreview and closePreview.
 */
public class DraWearService extends JobService implements View.OnTouchListener, ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener{

    public static Bitmap sharedBitmap;
    // TYPE_APPLICATION_OVERLAY on Android O and later, TYPE_PHONE before
    public static final int overlayWindowType = Build.VERSION.SDK_INT > 25 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
    public static boolean showColon = true;
    /**
     * While pauseEnabled is set and this is above zero, updateSteps uses one fixed color instead
     * of the goal-progress color.
     */
    public static long inactiveUntil = 0L;
    /**
     * showPreview recognises only 90, -90 and 180 here; any other value leaves the preview centre
     * where the tapped view is.
     */
    public static int screenRotation = 0;
    public static DraWearService instance = null;
    /**
     * When false, showPreview gives the preview container an opaque black background; when true,
     * startHideTimer always uses the 9800 ms delay.
     */
    public static boolean transparentBackground = false;
    public static BubbleController controller = null;
    /**
     * Starts at 0×0; showPreview uses it for the preview window size, the horizontal wraparound
     * and the screen centre, so it must hold the real size before a preview is shown.
     */
    public static Point screenSize = new Point(0, 0);
    public static ServiceState serviceState = null;
    public static boolean holdOpen = false;
    public static boolean ambientStepsActive = false;
    public static boolean stepsWidgetActive = false;
    /**
     * Opaque black; startHideTimer only arms the hide timer while the top bit of the alpha byte is
     * set, that is while alpha is at least 0x80.
     */
    public static int backgroundColor = -16777216;
    public static long idleSince = 0L;
    /**
     * When set, the ambient step ring in updateSteps gets a stroke width of 0 instead of 2.
     */
    public static boolean noStroke = false;
    /**
     * closePreview trims this list back to baseItemCount, so items appended while a preview is
     * open are dropped when it closes.
     */
    public static List<OverlayItem> overlayItems = new LinkedList<>();
    public static boolean serviceStarted = false;
    public static boolean pauseEnabled = false;
    boolean pendingUpdate;
    Context appContext;
    public BubbleManager settings;
    boolean nightMode;
    View previewBubble;
    View sourceView;
    /**
     * Set by showPreview to 8/20 of the screen width, e.g. 144 px on a 360 px wide screen.
     */
    int dismissDistance;
    /**
     * Half the tapped view's measured width plus one pixel; showPreview uses it as the radius of
     * the preview bubble.
     */
    int previewRadius;
    /**
     * previewX and previewY hold the preview centre in screen coordinates after rotation
     * correction and wraparound.
     */
    int previewX;
    int previewY;
    private ContentResolver contentResolver;
    int screenCenterX;
    int screenCenterY;
    protected WindowManager windowManager;
    /**
     * Set to 15 by restartLoadTask whenever it cancels a running LoadTask and posts retryRunnable.
     */
    int retryCount;
    /**
     * Size of overlayItems when the current preview opened; closePreview removes every item at or
     * after this index.
     */
    int baseItemCount;
    boolean previewMoved;
    int touchMode;
    /**
     * When set, the preview click handler makes the source view's parent visible again.
     */
    boolean sourceHidden;
    private ImageView dimBarIcon;
    private float touchScale;
    protected List<ResolveInfo> apps;
    private List<Integer> appIds;
    float textScale;
    int[] slotColors;
    private List<Entry> entries;
    /**
     * 1 when the dim bar is enabled and permanent, -1 when enabled but not permanent, 0 when
     * disabled; see setDimBarPermanent.
     */
    int dimBarState;
    public Handler handler;
    private Handler workerHandler;
    int slotCount;
    private String tag = getClass().getSimpleName();
    long animDuration = 8200L;
    private boolean[] flags = {false, false};
    /**
     * When this ring exists, updateSteps draws the step color as its stroke; otherwise it tints
     * stepsBubble instead.
     */
    private GradientDrawable stepsRing;
    private ImageView stepsBubble;
    private ImageView batteryBubble;
    TextView stepsText;
    TextView batteryText;
    private GradientDrawable ambientStepsDrawable;
    private GradientDrawable ambientBatteryDrawable;
    private TextView ambientStepsText;
    private TextView ambientBatteryText;
    public View rootView;
    public DynamicAnalogClock clock;
    private boolean dragging;
    private int ringWidth;
    private int lastCount;
    private boolean initialized;
    SensorManager sensorManager;
    private int batteryColor;
    private int stepsColor;
    private boolean keepVisible;
    private FrameLayout.LayoutParams bubbleParams;
    public ImageView[] bubbleViews;
    private Bitmap backgroundBitmap;
    Drawable backgroundDrawable;
    int iconSize;
    BitmapDrawable wallpaperDrawable;
    boolean started;
    boolean animating;
    /**
     * Wall-clock end of the preview animation; the preview click handler closes the preview once
     * this has passed and otherwise pulls it to at most 400 ms ahead.
     */
    long animationEnd;
    Runnable hideRunnable;
    Runnable refreshRunnable;
    LoadTask loadTask;
    /**
     * Set while a LoadTask cancellation is waiting for retryRunnable; extra restart requests
     * return early until a new task has been started.
     */
    boolean cancelPending;
    /**
     * resetFirstCount and resetSecondCount remember reset requests across a deferred restart, so a
     * request made while a task is still running is applied when the next task starts.
     */
    boolean resetFirstCount;
    boolean resetSecondCount;
    Runnable retryRunnable;
    private ArrayList<Entry> entryList;
    String lastPackage;
    boolean overlayShown;
    private int stepsGoal;
    boolean hasSteps;
    View.OnClickListener dimBarClickListener;
    View.OnClickListener permanentDimBarClickListener;
    boolean dimBarEnabled;
    boolean dimBarPermanent;
    int pageOffset;
    /**
     * Non-null only while a preview window is attached; closePreview relies on this to know
     * whether there is a window to remove.
     */
    ViewGroup previewContainer;
    GoogleApiClient apiClient;

    /**
     * Stores the new choice, but the effective permanence is the stored value ANDed with
     * dimBarEnabled, so a disabled bar is never permanent even with the preference set. For
     * example, enabled with permanent false gives dimBarState -1 and the non-permanent click
     * listener. The state and listener must be set before updateDimBar runs, because it redraws
     * from them.
     */
    void setDimBarPermanent(boolean permanent)
    {
        settings.vibrate(50);
        settings.prefs.edit().putBoolean("permanent_dim_bar", permanent).apply();
        boolean enabled = dimBarEnabled;
        int state = 1;
        boolean isPermanent;
        // The read right after apply() sees the new value because SharedPreferences updates its
        // in-memory copy before the asynchronous write.
        if (enabled && settings.prefs.getBoolean("permanent_dim_bar", false)) {
            isPermanent = true;
        } else {
            isPermanent = false;
        }
        dimBarPermanent = isPermanent;
        // 1 = shown, -1 = shown but not permanent, 0 = disabled
        if (dimBarEnabled) {
            if (!isPermanent) {
                state = -1;
            }
        } else {
            state = 0;
        }
        dimBarState = state;
        dimBarIcon.setOnClickListener(isPermanent ? permanentDimBarClickListener : dimBarClickListener);
        updateDimBar();
    }

    /**
     * The two flags are only ever raised here, never lowered, before a task has actually started,
     * so resets requested by several callers add up. If a LoadTask is still running it is
     * cancelled once and retryRunnable is posted after 200 ms; a second call during that window
     * returns without doing anything.
     */
    void restartLoadTask(boolean resetFirst, boolean resetSecond)
    {
        if (resetFirst) {
            resetFirstCount = true;
        }
        if (resetSecond) {
            resetSecondCount = true;
        }
        AsyncTask task = loadTask;
        // A null task or a FINISHED one means the way is clear to start a new task; a cancelled
        // task whose status has not yet reached FINISHED still counts as running here.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            if (cancelPending) {
                return;
            }
            cancelPending = true;
            try {
                loadTask.cancel(true);
                retryCount = 15;
                handler.postDelayed(retryRunnable, 200L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        // Writing -1 happens only once no task is running, so the running task never sees its
        // counts reset under it.
        if (resetFirstCount) {
            settings.prefs.edit().putInt("count0", -1).apply();
        }
        if (resetSecondCount) {
            settings.prefs.edit().putInt("count1", -1).apply();
        }
        resetFirstCount = false;
        resetSecondCount = false;
        (loadTask = new LoadTask()).execute();
        // Cleared only after the new task has been started, which reopens the cancel path for the
        // next restart.
        cancelPending = false;
    }

    /**
     * Returns false, with no window added, unless view is non-null and bubbleInfo has at least
     * four entries with a non-empty type at index 3. bubbleInfo[1] holds a name, [2] a position
     * index and [3] the bubble type letter. The clock is paused and any old preview closed before
     * the new one is built.
     */
    boolean showPreview(View view)
    {
        if (view != null) {
            String[] info = settings.bubbleInfo;
            if (info.length >= 4) {
                String type = info[3];
                if (type != null && !type.isEmpty()) {
                    DynamicAnalogClock analogClock = clock;
                    if (analogClock != null) {
                        analogClock.pause();
                    }
                    List<OverlayItem> list = overlayItems;
                    // Recorded before closePreview, so that call trims overlayItems back to the
                    // current size, which removes nothing.
                    baseItemCount = list == null ? 0 : list.size();
                    closePreview();
                    sourceView = view;
                    int index = Integer.parseInt(settings.bubbleInfo[2]);
                    // a negative index means the position is not adjusted for the screen rotation
                    int adjust;
                    // For example "-3" gives index 3 with no rotation correction, while "3" gives
                    // index 3 with the correction applied further down.
                    if (index < 0) {
                        index = -index;
                        adjust = 0;
                    } else {
                        adjust = 1;
                    }
                    // For example, a tapped view 80 px wide gives a radius of 41 and a preview 82
                    // px across.
                    previewRadius = view.getMeasuredWidth() / 2 + 1;
                    char first = settings.bubbleInfo[3].charAt(0);
                    TextView target = null;
                    TextView source;
                    // Types starting with 'n' are notification bubbles whose number follows the
                    // letter; everything else goes through the switch.
                    if (first != 'n') {
                        String kind = settings.bubbleInfo[3];
                        // App and tile bubbles need both lists; when the stored index is out of
                        // range the app is looked up by activity name in bubbleInfo[1].
                        if (kind.equals("T") || kind.equals("a")) {
                            if (apps.size() == 0 || appIds.size() == 0) {
                                return false;
                            }
                            search: {
                                // Only an out-of-range index triggers the search. The labelled
                                // break keeps the index of the matching app, e.g. index 7 with
                                // five apps and a match at position 2 gives 2; no match, or an
                                // exception while searching, falls through to 0.
                                if (index >= apps.size() || index < 0) {
                                    index = 0;
                                    try {
                                        for (; index < apps.size(); index++) {
                                            if (apps.get(index).activityInfo.name.equals(settings.bubbleInfo[1])) {
                                                break search;
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    index = 0;
                                }
                            }
                            // appIds can be shorter than apps, so the index is clamped again
                            // before appIds.get below.
                            if (index >= appIds.size()) {
                                index = 0;
                            }
                        }
                        switch (settings.bubbleInfo[3]) {
                            case "0":
                            case "1":
                            case "2":
                                {
                                    // The third argument mirrors the slot; with four entries in
                                    // Slots.items, slot 1 gives 7.
                                    int slot = Integer.parseInt(settings.bubbleInfo[3]);
                                    previewBubble = settings.createIndexedBubble(previewRadius, slot, Slots.items.length * 2 - slot);
                                    source = null;
                                    break;
                                }
                            case "C":
                                {
                                    BubbleManager manager = settings;
                                    // bubbleInfo[1] here has a one-character prefix followed by
                                    // the contact number, which is what substring(1) parses.
                                    previewBubble = manager.createContactBubble(previewRadius, Integer.parseInt(manager.bubbleInfo[1].substring(1)), false, false);
                                    source = null;
                                    break;
                                }
                            case "D":
                                previewBubble = settings.createStatusBubble(false, previewRadius, false, 3);
                                source = null;
                                break;
                            case "R":
                                previewBubble = settings.createStatusBubble(false, previewRadius, false, 1);
                                source = null;
                                break;
                            case "T":
                                {
                                    String name = apps.get(index).activityInfo.name;
                                    previewBubble = settings.createTileBubble(false, name, appIds.get(index).intValue(),
                                            settings.prefs.getInt("fcolor" + name, 0), false, previewRadius);
                                    source = null;
                                    break;
                                }
                            case "U":
                                previewBubble = settings.createStatusBubble(false, previewRadius, false, 2);
                                source = null;
                                break;
                            case "W":
                                previewBubble = settings.createWeatherBubble(false, false, previewRadius, false);
                                source = null;
                                break;
                            case "a":
                                previewBubble = settings.createAppBubble(false, apps.get(index), appIds.get(index).intValue(), false, previewRadius);
                                source = null;
                                break;
                            case "b":
                                {
                                    // Battery, date and steps are inflated from layouts and set
                                    // both source and target, so the text block after the switch
                                    // copies the live bubble's text into the preview.
                                    setupBubble(previewBubble = View.inflate(appContext, dyna.logix.bookmarkbubbles.R.layout.battery_bubble, null));
                                    ((ImageView) previewBubble.findViewById(dyna.logix.bookmarkbubbles.R.id.bubble))
                                            .setColorFilter(batteryColor, PorterDuff.Mode.MULTIPLY);
                                    source = batteryText;
                                    target = (TextView) previewBubble.findViewById(dyna.logix.bookmarkbubbles.R.id.battery_text);
                                    // White text on a dark bubble color, black on a light one.
                                    target.setTextColor(settings.isDark(batteryColor) ? -1 : -16777216);
                                    break;
                                }
                            case "d":
                                {
                                    setupBubble(previewBubble = View.inflate(appContext, dyna.logix.bookmarkbubbles.R.layout.date_bubble, null));
                                    BubbleManager manager = settings;
                                    source = manager.dateText;
                                    // With a separate day line the centre text is hidden and the
                                    // day and date lines are padded apart using the day/date ratio
                                    // preference (default 71).
                                    if (manager.dayText != null) {
                                        TextView dayView = (TextView) previewBubble.findViewById(dyna.logix.bookmarkbubbles.R.id.day_text);
                                        dayView.setTextColor(settings.prefs.getInt("cf_date_hour", -3407872));
                                        dayView.setText(settings.dayText.getText());
                                        dayView.setTextSize(0, settings.dayText.getTextSize());
                                        int ratio = settings.prefs.getInt("cf_date_ratio", 71);
                                        previewBubble.findViewById(dyna.logix.bookmarkbubbles.R.id.center_text).setVisibility(View.GONE);
                                        BubbleManager fonts = settings;
                                        Typeface typeface;
                                        if (fonts.customFont && (typeface = fonts.typeface) != null) {
                                            int rest = 100 - ratio;
                                            int radius = previewRadius;
                                            // Used only as a size threshold. For example rest 29
                                            // and radius 41 give 29*17*41/1000 = 20, which is
                                            // above 15, so with a text offset the custom typeface
                                            // is applied to the day line too.
                                            long daySize = rest * 17 * radius / (fonts.secondaryFont == null ? 1000 : 1100);
                                            if (fonts.textOffset != 0 && daySize > 15L) {
                                                dayView.setTypeface(typeface, fonts.typefaceStyle);
                                                int dayRadius = previewRadius;
                                                dayView.setPadding(0, dayRadius / 10, 0,
                                                        dayRadius * 8 * 2 * ratio / 1000 + settings.dayPadding * dayRadius / 1000 - dayRadius / 10);
                                            } else {
                                                // For example radius 41, ratio 71 and dayPadding 0
                                                // give a bottom padding of 41*16*71/1000 = 46 px.
                                                dayView.setPadding(0, 0, 0, radius * 8 * 2 * ratio / 1000 + fonts.dayPadding * radius / 1000);
                                            }
                                            target = (TextView) previewBubble.findViewById(dyna.logix.bookmarkbubbles.R.id.date_text);
                                            BubbleManager dateFonts = settings;
                                            target.setTypeface(dateFonts.typeface, dateFonts.typefaceStyle);
                                            int dateRadius = previewRadius;
                                            target.setPadding(0,
                                                    dateRadius / 15 + dateRadius * 8 * 2 * rest / 1000 + (50 - ratio) * 2 * dateRadius / 800
                                                    + (settings.datePadding - 200) * dateRadius / 1000, 0, 0);
                                        } else {
                                            int radius = previewRadius;
                                            dayView.setPadding(0, 0, 0, radius * 8 * 2 * ratio / 1000 + fonts.dayPadding * radius / 1000);
                                            target = (TextView) previewBubble.findViewById(dyna.logix.bookmarkbubbles.R.id.date_text);
                                            int dateRadius = previewRadius;
                                            // For example radius 41 and ratio 71 give
                                            // 41*16*29/1000 = 19 plus (50-71)*2*41/800 = -2
                                            // (integer division rounds toward zero), so 17 px.
                                            target.setPadding(0,
                                                    dateRadius * 8 * 2 * (100 - ratio) / 1000 + (50 - ratio) * 2 * dateRadius / 800, 0, 0);
                                        }
                                    } else {
                                        // Without a day line only the centre text is used, moved
                                        // down by textOffset per mille of the radius, e.g. offset
                                        // 100 and radius 41 give 4 px top and -4 px bottom
                                        // padding.
                                        target = (TextView) previewBubble.findViewById(dyna.logix.bookmarkbubbles.R.id.center_text);
                                        previewBubble.findViewById(dyna.logix.bookmarkbubbles.R.id.date_text).setVisibility(View.GONE);
                                        previewBubble.findViewById(dyna.logix.bookmarkbubbles.R.id.day_text).setVisibility(View.GONE);
                                        int offset = settings.textOffset;
                                        int radius = previewRadius;
                                        target.setPadding(0, offset * radius / 1000, 0, -offset * radius / 1000);
                                    }
                                    target.setTextColor(settings.prefs.getInt("cf_date_minute", -16777216));
                                    ((ImageView) previewBubble.findViewById(dyna.logix.bookmarkbubbles.R.id.bubble))
                                            .setColorFilter(settings.prefs.getInt("cf_date_back", -1), PorterDuff.Mode.MULTIPLY);
                                    break;
                                }
                            case "s":
                                {
                                    setupBubble(previewBubble = View.inflate(appContext, dyna.logix.bookmarkbubbles.R.layout.steps_bubble, null));
                                    ((ImageView) previewBubble.findViewById(dyna.logix.bookmarkbubbles.R.id.bubble))
                                            .setColorFilter(stepsColor, PorterDuff.Mode.MULTIPLY);
                                    target = (TextView) previewBubble.findViewById(dyna.logix.bookmarkbubbles.R.id.steps_text);
                                    target.setTextColor(settings.isDark(stepsColor) ? -1 : -16777216);
                                    source = stepsText;
                                    break;
                                }
                            case "t":
                                previewBubble = settings.createTimeBubble(false, previewRadius, false);
                                source = null;
                                break;
                            case "w":
                                previewBubble = settings.createWeatherBubble(true, false, previewRadius, false);
                                source = null;
                                break;
                            default:
                                source = null;
                                break;
                        }
                    } else {
                        BubbleManager manager = settings;
                        previewBubble = manager.createNotificationBubble(false, Integer.parseInt(manager.bubbleInfo[3].substring(1)), previewRadius,
                                settings.prefs.getInt("color.dynalogix.bubblecloud.themepack1.NotificationList", Palette.colors[0]),
                                false);
                        source = null;
                    }
                    // target is only non-null for the b, d and s cases, where source is the live
                    // text view. Unit 0 is pixels, so the preview copies the source's exact pixel
                    // size.
                    if (target != null) {
                        target.setTextSize(0, source.getTextSize());
                        target.setText(source.getText());
                        BubbleManager manager = settings;
                        if (manager.customFont) {
                            Typeface typeface = manager.typeface;
                            if (typeface != null) {
                                target.setTypeface(typeface, manager.typefaceStyle);
                            }
                        }
                    }
                    // If the bubble cannot be added to the new container the method returns false
                    // without adding a window.
                    ViewGroup group = previewContainer = new FrameLayout(appContext);
                    try {
                        group.addView(previewBubble);
                    } catch (Exception ex) {
                        return false;
                    }
                    // FrameLayout.addView gives the child default layout params when it has none,
                    // so this only works after the addView call.
                    ViewGroup.LayoutParams layoutParams = previewBubble.getLayoutParams();
                    layoutParams.width = layoutParams.height = previewRadius * 2;
                    previewBubble.setLayoutParams(layoutParams);
                    int[] location = new int[2];
                    // The top-left corner on screen plus the radius gives the centre of the tapped
                    // view.
                    view.getLocationOnScreen(location);
                    int left = location[0];
                    int radius = previewRadius;
                    int centerX = left + radius;
                    previewX = centerX;
                    int centerY = location[1] + radius;
                    previewY = centerY;
                    // Rotation shifts the centre by one diameter: 90 moves X, -90 moves Y, 180
                    // moves both. For example, centre (100,100) with radius 41 at 180 becomes
                    // (18,18).
                    if (adjust != 0) {
                        int rotation = screenRotation;
                        if (rotation != -90) {
                            if (rotation != 90) {
                                if (rotation == 180) {
                                    previewX = centerX - radius * 2;
                                    previewY = centerY - radius * 2;
                                }
                            } else {
                                previewX = centerX - radius * 2;
                            }
                        } else {
                            previewY = centerY - radius * 2;
                        }
                    }
                    // wrap the horizontal position back onto the screen
                    int startX = previewX;
                    if (startX < 0) {
                        previewX = startX + screenSize.x;
                    }
                    int wrappedX = previewX;
                    int width = screenSize.x;
                    if (wrappedX >= width) {
                        previewX = wrappedX - width;
                    }
                    // setX and setY take the top-left corner, so the radius is subtracted from the
                    // centre.
                    previewBubble.setX(previewX - radius);
                    previewBubble.setY(previewY - previewRadius);
                    previewBubble.setPadding(0, 0, 0, 0);
                    previewBubble.setScaleX(1.0F);
                    previewBubble.setScaleY(1.0F);
                    if (!transparentBackground) {
                        previewContainer.setBackgroundColor(-16777216);
                    }
                    previewBubble.setOnClickListener(new View.OnClickListener() {
                        // With the sticky preference on (the default) and a positive stickyCount,
                        // a tap only clears the sticky count. Otherwise a tap after animationEnd
                        // closes the preview and turns animation off for good, while a tap during
                        // the animation shortens it to at most 400 ms from now.
                        @Override
                        public void onClick(View clicked) {
                            if (DraWearService.this.settings.prefs.getBoolean("sticky", true)) {
                                BubbleManager manager = DraWearService.this.settings;
                                if (manager.stickyCount > 0) {
                                    manager.stickyCount = 0;
                                    manager.updateSticky(false);
                                    return;
                                }
                            }
                            DraWearService service = DraWearService.this;
                            if (service.sourceHidden) {
                                ((View) service.sourceView.getParent()).setVisibility(View.VISIBLE);
                            }
                            if (DraWearService.this.animationEnd < System.currentTimeMillis()) {
                                DraWearService.this.closePreview();
                                DraWearService current = DraWearService.this;
                                BubbleManager manager = current.settings;
                                current.animating = false;
                                manager.animationEnabled = false;
                                manager.prefs.edit().putInt("stopped_animation_ever", 3).apply();
                                return;
                            }
                            DraWearService current = DraWearService.this;
                            current.animationEnd = Math.min(current.animationEnd, System.currentTimeMillis() + 400L);
                            DraWearService.this.settings.vibrate(20);
                        }
                    });
                    // For example, a 360×360 screen gives a centre of (180,180) and a
                    // dismissDistance of 144.
                    Point size = screenSize;
                    int screenWidth = size.x;
                    screenCenterX = screenWidth / 2;
                    screenCenterY = size.y / 2;
                    dismissDistance = screenWidth * 8 / 20;
                    previewMoved = false;
                    Point fullSize;
                    // The window covers the whole screen at 0,0, so the bubble's setX/setY values
                    // above are screen coordinates.
                    windowManager.addView(previewContainer, new WindowManager.LayoutParams((fullSize = screenSize).x, fullSize.y, 0, 0, overlayWindowType, 2568, -3));
                    sourceHidden = false;
                    return true;
                }
            }
        }
        return false;
    }

    void scheduleMidnightAlarm()
    {
        // The next midnight is found by zeroing hour, minute and second and adding one day; the
        // extra millisecond moves the job just past midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        scheduleJob(724, calendar.getTimeInMillis() - System.currentTimeMillis() + 1L);
    }

    /**
     * The dim time is the stored offset added to sunset, both in minutes; the defaults 120 + 1200
     * give 1320, which is 22:00. If that minute has already passed today the alarm moves to
     * tomorrow. Calendar is lenient by default, so a sum of 1440 or more rolls the hour over into
     * the next day.
     */
    void scheduleDimAlarm()
    {
        Calendar calendar = Calendar.getInstance();
        // Subtracting one millisecond from now makes the delay end just after the target second.
        long now = calendar.getTimeInMillis() - 1L;
        int current = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        int dimTime = settings.prefs.getInt("sched_dim_time", 120) + settings.prefs.getInt("sunset", 1200);
        calendar.set(Calendar.HOUR_OF_DAY, dimTime / 60);
        calendar.set(Calendar.MINUTE, dimTime % 60);
        if (current > dimTime)
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.SECOND, 0);
        scheduleJob(727, calendar.getTimeInMillis() - now);
    }

    /**
     * The hide timer is armed only when nothing holds the screen open: not busy, not kept visible,
     * not dragging, not holdOpen, animation off and a background with alpha of at least 0x80. In
     * every other case the controller is refreshed instead.
     */
    void startHideTimer()
    {
        if (isBusy()) {
            return;
        }
        if (!keepVisible && !dragging && !holdOpen && !settings.animationEnabled && (backgroundColor & 0x80000000) != 0) {
            startIdle();
            Handler target = handler;
            Runnable runnable = hideRunnable;
            long delay;
            // Thanks to short-circuiting, hideDelay is only read when the first test fails; both a
            // transparent background and a hideDelay of exactly 5000 become 9800 ms.
            if (transparentBackground && !keepVisible || (delay = BubbleController.hideDelay) == 5000L) {
                delay = 9800L;
            }
            target.postDelayed(runnable, delay);
            idleSince = 0L;
            return;
        }
        BubbleController current = controller;
        if (current != null) {
            current.refresh();
        }
    }

    void setScheduledDimLevel(int level)
    {
        // For example, called at 21:30 (1290) with sunset at 1200 it stores 90, so the dim time
        // stays 90 minutes after sunset if the sunset preference changes later.
        Calendar calendar = Calendar.getInstance();
        // the dim time is stored relative to sunset
        settings.prefs.edit().putInt("sched_dim_lev", level)
                .putInt("sched_dim_time", calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE) - settings.prefs.getInt("sunset", 1200))
                .apply();
        scheduleDimAlarm();
    }

    /**
     * Removes the preview window and makes the source view's parent visible again. Exceptions
     * during removal are swallowed, and the preview fields are cleared either way, so the method
     * can be called when no preview is open.
     */
    void closePreview()
    {
        if (previewContainer != null) {
            try {
                previewBubble.setOnClickListener(null);
                previewContainer.removeAllViews();
                windowManager.removeView(previewContainer);
                View view = sourceView;
                View parent;
                if (view == null) {
                    parent = null;
                } else {
                    parent = (View) view.getParent();
                }
                if (parent != null) {
                    parent.setVisibility(View.VISIBLE);
                }
                sourceView = null;
            } catch (Exception ignored) {}
        }
        previewContainer = null;
        previewBubble = null;
        // drop the items added while the preview was shown
        if (overlayItems != null) {
            // Each removal at index base shifts the later items down, e.g. base 3 and size 5
            // remove index 3 twice.
            while (true) {
                int size = overlayItems.size();
                int base = baseItemCount;
                if (size <= base) {
                    return;
                }
                overlayItems.remove(base);
            }
        }
    }

    /**
     * Returns 0 when stepsText is null and otherwise the step color it chose. Without step data
     * the label is "?"; below 1000 steps the count is rounded down to a multiple of 50 by integer
     * division, e.g. 987 shows 950; from 1000 up it is formatted from thousands with the k1 string
     * below 10000 and k0 above.
     */
    public int updateSteps(long steps)
    {
        TextView view = stepsText;
        int hiddenWidth = 0;
        if (view == null) {
            return 0;
        }
        String label;
        if (!hasSteps) {
            label = "?";
        } else if (steps < 1000L) {
            label = "" + Math.round(steps / 50L) * 50;
        } else {
            label = String.format(Locale.US,
                    getString(steps < 10000L ? dyna.logix.bookmarkbubbles.R.string.k1
                    : dyna.logix.bookmarkbubbles.R.string.k0), Float.valueOf(steps / 1000.0F));
        }
        stepsText.setText(label);
        // 0..512: red to green as the goal is approached
        int progress = (int) (Math.min(stepsGoal, steps) * 512L / stepsGoal);
        int color;
        if (pauseEnabled && inactiveUntil > 0L) {
            color = -14059009;
        } else {
            // The red part falls and the green part rises as progress grows: 128 gives
            // rgb(255,128,103), 384 gives rgb(128,255,103) and the full goal gives rgb(0,255,103).
            color = Color.rgb(Math.min(255, 512 - progress), Math.min(255, progress), 103);
        }
        stepsColor = color;
        BubbleManager manager = settings;
        if (manager.ambientStyle == 0) {
            TextView text = stepsText;
            // Without a ring the bubble itself is tinted, so the text switches to white or black
            // for contrast; with a ring the text takes the step color.
            if (stepsRing == null) {
                if (manager.isDark(color)) {
                    color = -1;
                } else {
                    color = -16777216;
                }
            }
            text.setTextColor(color);
            GradientDrawable ring = stepsRing;
            if (ring != null) {
                ring.setStroke(ringWidth, stepsColor);
            } else {
                stepsBubble.setColorFilter(stepsColor, PorterDuff.Mode.MULTIPLY);
            }
        } else if (manager.colorMode == 2) {
            manager.ambientColor = color;
        }
        if (ambientStepsActive || stepsWidgetActive) {
            TextView ambientText = ambientStepsText;
            if (ambientText != null) {
                ambientText.setText(label);
                BubbleManager current = settings;
                // The ambient text and ring are recolored unless ambientStyle, ambientColor and
                // colorMode 4 together select a fixed ambient color.
                if (current.ambientStyle == 0 || current.ambientColor == 0 || current.colorMode != 4) {
                    ambientStepsText.setTextColor(current.contrastColor(stepsColor));
                    // hiddenWidth is always 0 here, so noStroke gives a stroke width of 0 and
                    // otherwise 2.
                    ambientStepsDrawable.setStroke(!noStroke ? 2 : hiddenWidth, settings.contrastColor(stepsColor));
                }
                ambientStepsText.forceLayout();
            }
        }
        return stepsColor;
    }

    /**
     * Schedules the next day/night switch, sets nightMode for the current span and applies it.
     * Before sunrise (default 360, i.e. 06:00) the target is today's sunrise; before sunset
     * (default 1200, i.e. 20:00) it is today's sunset and nightMode is false; after sunset it is
     * tomorrow's sunrise.
     */
    void scheduleSunAlarm()
    {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis() - 1L;
        int current = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        try {
            nightMode = settings.prefs.getInt("sunrise", 0) + settings.prefs.getInt("sunset", 0) > 0;
        } catch (Exception ignored) {
            settings.prefs.edit().remove("sunset").remove("sunrise").apply();
        }
        nightMode = true;
        // For example at 14:00 (840) the job targets 20:00 and nightMode ends false.
        if (current < settings.prefs.getInt("sunrise", 360)) {
            // go until sunrise
            calendar.set(Calendar.HOUR_OF_DAY, settings.prefs.getInt("sunrise", 360) / 60);
            calendar.set(Calendar.MINUTE, settings.prefs.getInt("sunrise", 360) % 60);
        } else if (current < settings.prefs.getInt("sunset", 1200))
        {
            // go until sunset
            calendar.set(Calendar.HOUR_OF_DAY, settings.prefs.getInt("sunset", 1200) / 60);
            calendar.set(Calendar.MINUTE, settings.prefs.getInt("sunset", 1200) % 60);
            nightMode = false;
        } else {
            // go until next sunrise
            calendar.set(Calendar.HOUR_OF_DAY, settings.prefs.getInt("sunrise", 360) / 60);
            calendar.set(Calendar.MINUTE, settings.prefs.getInt("sunrise", 360) % 60);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        calendar.set(Calendar.SECOND, 0);
        // The delay counts from one millisecond before now, so the job runs just after the switch
        // minute begins.
        scheduleJob(725, calendar.getTimeInMillis() - now);
        applyDayNight();
    }
}
