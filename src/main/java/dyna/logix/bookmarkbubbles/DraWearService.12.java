/*
 * Runs a bubble side panel that slides in from the left or right screen edge, either as an overlay
 * window or inside a watch face, and also serves scheduled jobs. onStartCommand resets a reused
 * StartFlags record and fills it from preferences and intent extras. It then picks the side,
 * computes the hidden, shown and offscreen x positions, sets backgrounds, and finally rebuilds,
 * shows or hides the panel. onTouch turns drags and taps into moves of the same animator, using
 * the positions onStartCommand computed. onStartJob sends job ids to clock updates or other
 * scheduled work under one shared wake lock. Much of the state is static, so the watch face engine
 * and other components in the process see the same values.
 */
package dyna.logix.bookmarkbubbles;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Implements the touch and animator listener interfaces itself; onStartCommand also calls
 * onAnimationEnd directly when it places the panel without animating.
 */
public class DraWearService extends JobService implements View.OnTouchListener, ValueAnimator.AnimatorUpdateListener,
        Animator.AnimatorListener {
    public static Bitmap sharedBitmap;
    /**
     * Pixels added to the stripe width and to the hidden and offscreen positions, so a closed
     * panel sits just past the screen edge.
     */
    public static int edgeMargin = 5;
    public static boolean brightnessBar = true;
    /**
     * Set to null when reloading the watch face complications throws.
     */
    public static int[] complicationIds = null;
    /**
     * The start command hides the overlay panel only while this is not 1.
     */
    public static int touchMode = 0;
    /**
     * A negative value, together with the full_clock_charger preference, forces merged favorites
     * in watch face mode.
     */
    public static long chargerSince = 0L;
    /**
     * While true, edge 0 is promoted to 1 and a cloud edit does not launch KeepScreenActivity
     * again.
     */
    public static boolean screenKept = false;
    public static boolean hideRequested = false;
    public static boolean restartPending = false;
    /**
     * Bit value 2 gates the phone battery complication update in onStartCommand.
     */
    public static byte complicationFlags = 0;
    public static FrameLayout rootLayout = null;
    public static boolean overlayMode = false;
    public static Point screenSize = new Point(0, 0);
    /**
     * True when the panel lives on the right edge; switching sides in onStartCommand triggers a
     * full refresh and reset.
     */
    public static boolean rightSide = false;
    /**
     * Horizontal scroll applied to the container on the first left-side touch; it is also the base
     * of the quick panel scroll target.
     */
    static int scrollOffset = 0;
    /**
     * Zero means no clock job is scheduled; onStartCommand sets 60000 when it schedules job 721,
     * so repeated commands do not schedule it again.
     */
    public static long clockInterval = 0L;
    /**
     * Two panel holders: index 0 gets the favorites background, and index 1 gets the archive
     * background and must exist for the layout to continue.
     */
    public static FrameLayout[] holders = null;
    public static LinkStore linkStore = null;
    public static boolean watchFaceMode = false;
    public static BubbleWatchFaceService.FaceEngine faceEngine = null;
    /**
     * Only its alpha byte is read, in the overlay width check of onStartCommand.
     */
    public static int overlayColor = -16777216;
    /**
     * Wall-clock millisecond deadline of a cloud edit window; zero means no window.
     */
    public static long cloudEditUntil = 0L;
    static boolean cloudEditStrict = false;
    /**
     * Number of non-clock jobs currently inside onStartJob that share the static wake lock.
     */
    private static int wakeLockCount = 0;
    public static boolean quickPanelShown = false;
    private static PowerManager.WakeLock wakeLock = null;
    public static boolean dimmed = false;
    /**
     * -1 means the side layout must be recomputed; otherwise it holds 0 to 3, taken from the low
     * two bits of the other_side preference in watch face mode.
     */
    public static int otherSide = -1;
    public static FrameLayout quickPanel = null;
    /**
     * Window x where the panel is closed; onTouch clamps drags between this and shownX.
     */
    protected int hiddenX;
    /**
     * Window x used when disabling, further out than hiddenX by the stripe width on the left side.
     */
    private int offscreenX;
    private int collapsedWidth;
    /**
     * Width of the visible edge stripe, including edgeMargin when nonzero.
     */
    private int stripeWidth;
    /**
     * Extra scroll added to the quick panel target when otherSide is above 1.
     */
    private int panelWidth;
    GoogleApiClient apiClient;
    private PowerManager powerManager;
    boolean apiConnected;
    Context context;
    public AppHelper helper;
    private i0.a_2 broadcaster;
    long lastSync;
    int syncCount;
    protected WindowManager windowManager;
    protected WindowManager.LayoutParams windowParams;
    private View backgroundView;
    int barHeight;
    private View extraPanel;
    private int itemWidth;
    private int itemHeight;
    public FrameLayout container;
    private float scale;
    private FrameLayout.LayoutParams containerParams;
    float touchStartX;
    public Handler handler;
    private Handler uiHandler;
    int shownX;
    private String tag = getClass().getSimpleName();
    long hideDelay = 8200L;
    /**
     * Single animator reused for every slide; each move resets its values from the current window
     * x, so a new move replaces a running one.
     */
    private ValueAnimator animator = new ValueAnimator();
    int columns;
    private GradientDrawable leftGradient;
    TextView label;
    private GradientDrawable rightGradient;
    int bubbleSize;
    private int rows;
    private int padding;
    long lastClick;
    private int iconSize;
    private int itemMargin;
    private boolean restarted;
    protected boolean edgeOnly;
    /**
     * Reused for every start command and cleared at its beginning.
     */
    StartFlags startFlags;
    boolean loaded;
    Drawable favoritesDrawable;
    BitmapDrawable archiveDrawable;
    Runnable hideRunnable;
    boolean scrollSet;
    /**
     * Time of the last touch release, used to detect a second tap within 600 ms.
     */
    long lastTouchTime;
    boolean dragEnabled;
    boolean tapToggle;
    boolean touchMoved;
    /**
     * Zero means nothing is pending; otherwise a show request animates only if canShowNow or a
     * panel is already open.
     */
    long pendingSince;
    boolean opening;
    final Runnable refreshRunnable;
    boolean visible;
    boolean pendingRefresh;
    private ArrayList<bubbles.BubbleItem> bubbleItems;
    private int[] rowStarts;
    private int[] rowEnds;
    int itemCount;
    boolean redrawNeeded;
    final long startTime;
    private BroadcastReceiver receiver;
    int lastLevel;
    boolean charging;
    GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    LocationCallback locationCallback;

    // What a start command asks the panel to do
    class StartFlags {
        /**
         * Background color of the archive holder; setColor also derives the transparent flag from
         * it.
         */
        public int archiveColor;
        public boolean refresh = false;
        public boolean hide = false;
        public boolean enable = false;
        public boolean reset = false;
        public boolean transparent = false;
        boolean keepPanel = false;
        boolean show = false;
        boolean disable = false;

        /**
         * transparent is true only for a zero alpha byte, for example 0x00FFFFFF, while opaque
         * black 0xFF000000 gives false.
         */
        public void setColor(int color) {
            archiveColor = color;
            transparent = Color.alpha(color) == 0;
        }

        /**
         * Resets every request flag but leaves archiveColor and transparent, which onStartCommand
         * overwrites through setColor on every command.
         */
        public void clear() {
            disable = false;
            show = false;
            keepPanel = false;
            reset = false;
            enable = false;
            hide = false;
            refresh = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without container layout params the panel views were never set up, so there is nothing
        // to show or hide.
        if (containerParams == null) {
            stopSelf();
            return 2;
        }
        // Clearing first keeps flags from an earlier command from leaking into this one.
        startFlags.clear();
        int edge = helper.prefs.getInt("edge", 1);
        // Edge 0 stops the service further down, so it is promoted to 1 while the screen is kept,
        // the quick panel is shown or a watch face hosts the panel.
        if (edge == 0 && (screenKept || quickPanelShown || DraWearService.watchFaceMode)) {
            edge = 1;
        }
        boolean faceMode = DraWearService.watchFaceMode;
        // A service built for edge 3 only, or not for it, cannot switch kinds, so a mismatch tears
        // everything down outside watch face mode.
        if (!faceMode && edgeOnly != (edge == 3)) {
            clearPanels();
            stopAll();
            stopSelf();
            return 2;
        }
        // Outside overlay and watch face mode, edge 1 is treated as edge 2, putting the panel on
        // the right.
        if (!overlayMode && !faceMode && edge == 1) {
            edge = 2;
        }
        if (edge != 0) {
            if (edge != 1) {
                // Edges 2 and 3 mean the right side; coming from the left, refresh, hide, enable
                // and reset are set so the panel is rebuilt and closed, and otherSide -1 forces
                // the layout to be recomputed.
                if (edge == 2 || edge == 3) {
                    if (!rightSide) {
                        startFlags.refresh = true;
                        startFlags.hide = true;
                        startFlags.enable = true;
                        startFlags.reset = true;
                        showToast(context, dyna.logix.bookmarkbubbles.R.string.v978_loading, 1);
                        clearPanels();
                        otherSide = -1;
                    }
                    rightSide = true;
                }
            } else {
                // Mirror of the right-side case: moving back to the left forces the same rebuild
                // and reset.
                if (rightSide) {
                    startFlags.refresh = true;
                    startFlags.hide = true;
                    startFlags.enable = true;
                    startFlags.reset = true;
                    showToast(context, dyna.logix.bookmarkbubbles.R.string.v978_loading, 1);
                    clearPanels();
                    otherSide = -1;
                }
                rightSide = false;
            }
            // Breaking out of this block skips the final moveTo to shownX but still calls super
            // and returns 1.
            handled:
            {
                try {
                    restarted = false;
                    // Breaking out of this block ends the extra parsing early but keeps the layout
                    // and visibility steps.
                    intentDone:
                    {
                        if (intent != null) {
                            if (intent.hasExtra("other_side")) {
                                otherSide = -1;
                            }
                            // A force_overlay request always ends this service.
                            if (intent.hasExtra("force_overlay")) {
                                stopAll();
                                stopSelf();
                                return 2;
                            }
                            if (intent.hasExtra("edge")) {
                                BubbleWatchFaceService.FaceEngine engine = DraWearService.faceEngine;
                                if (engine != null) {
                                    engine.updateEdge();
                                }
                            }
                            // refresh, hide and enable default to the values the side switch may
                            // have set; show is also forced while the quick panel is shown.
                            startFlags.refresh = intent.getBooleanExtra("refresh", startFlags.refresh);
                            startFlags.show = intent.getBooleanExtra("show", false) || quickPanelShown;
                            startFlags.keepPanel = intent.getBooleanExtra("keep_panel", false);
                            startFlags.hide = intent.getBooleanExtra("hide", startFlags.hide);
                            startFlags.disable = intent.getBooleanExtra("disable", false);
                            startFlags.enable = intent.getBooleanExtra("enable", startFlags.enable);
                            if (startFlags.keepPanel && startFlags.refresh && intent.getBooleanExtra("tasker_bubble", false)) {
                                helper.taskerBubble = true;
                            }
                            // Only when complication bit 2 is set and the stored battery_updated
                            // time is newer than the provider's last refresh; a failed update
                            // request is logged and ignored.
                            if (startFlags.keepPanel && startFlags.refresh && (complicationFlags & 2) != 0
                                    && PhoneBatteryComplicationProvider.lastRefresh < helper.prefs.getLong("battery_updated", 0L)) {
                                try {
                                    new ComplicationUpdater(this, new ComponentName(this, PhoneBatteryComplicationProvider.class)).requestUpdateAll();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Example: complications {"3","7"} with complication_bg 7 becomes
                            // {"3"} with complication_bg -1; the watch face reloads only if it had
                            // a background complication.
                            if (helper.prefs.getInt("bg_image_fav", 0) == 1) {
                                boolean reload = DraWearService.watchFaceMode && helper.prefs.getInt("complication_bg", -1) > 0;
                                Set<String> set = new HashSet<>(helper.prefs.getStringSet("complications", new HashSet<>()));
                                set.remove("" + helper.prefs.getInt("complication_bg", -1));
                                helper.prefs.edit().putStringSet("complications", set).putInt("complication_bg", -1).apply();
                                if (reload) {
                                    try {
                                        DraWearService.faceEngine.reloadComplications();
                                    } catch (Exception e) {
                                        complicationIds = null;
                                    }
                                }
                            }
                            // Trace of the mode: -1 opens the window without forcing show, 1 opens
                            // it and forces show, 2 also sets strict, 0 clears the deadline, and
                            // any other value leaves everything unchanged.
                            if (intent.hasExtra("cloud_edit")) {
                                cloudEditStrict = false;
                                int mode = helper.prefs.getInt("cloud_edit", -1);
                                if (mode != -1) {
                                    if (mode == 0) {
                                        cloudEditUntil = 0L;
                                        break intentDone;
                                    }
                                    if (mode != 1) {
                                        if (mode != 2) {
                                            break intentDone;
                                        }
                                        cloudEditStrict = true;
                                    }
                                    startFlags.show = true;
                                }
                                // 180000 ms gives a three-minute edit window from now.
                                cloudEditUntil = System.currentTimeMillis() + 180000L;
                                // Gesture detection is marked stopped before KeepScreenActivity is
                                // launched, and neither happens if the screen is already kept.
                                if (!screenKept) {
                                    GestureDetectActivity.setRunning(false);
                                    helper.launch(new Intent(this, KeepScreenActivity.class).setFlags(276889600));
                                }
                            }
                        }
                    }
                    int stripe;
                    // Only a full overlay-style panel with cf_drawer_method at most 3 gets a
                    // stripe; with the default 40 and margin 5, stripeWidth becomes 45.
                    if (!edgeOnly && !DraWearService.watchFaceMode && helper.prefs.getInt("cf_drawer_method", 3) <= 3) {
                        stripe = helper.prefs.getInt("stripe", 40);
                    } else {
                        stripe = 0;
                    }
                    stripeWidth = stripe;
                    if (stripe > 0) {
                        stripeWidth = stripe + DraWearService.edgeMargin;
                    }
                    BubbleWatchFaceService.FaceEngine engine = DraWearService.faceEngine;
                    // The screen counts as round if the watch face has a round mask or
                    // round_screen is true, which is the default.
                    bubbles.BubbleItem.roundScreen = engine != null && engine.roundMask != null || helper.prefs.getBoolean("round_screen", true);
                    // Watch face mode reads big_clock and overlay mode reads merge_favs; on the
                    // charger, full_clock_charger can still force merging.
                    helper.mergeFavorites = helper.prefs.getBoolean(DraWearService.watchFaceMode ? "big_clock" : "merge_favs", false);
                    if (!helper.mergeFavorites && DraWearService.watchFaceMode && DraWearService.chargerSince < 0L
                            && helper.prefs.getBoolean("full_clock_charger", false)) {
                        helper.mergeFavorites = true;
                    }
                    boolean brightness = helper.prefs.getBoolean("brightness_bar", true);
                    // A changed brightness bar setting forces a rebuild.
                    if (brightnessBar != brightness) {
                        brightnessBar = brightness;
                        startFlags.refresh = true;
                    }
                    startFlags.setColor(helper.prefs.getInt("bg_archive", -16777216));
                    // Outside watch face mode the side layout is always recomputed; in watch face
                    // mode only before the first layout, after a side change seen in the gravity,
                    // or while otherSide is -1.
                    if (!DraWearService.watchFaceMode || !helper.layoutReady || rightSide != (containerParams.gravity == 5) || otherSide < 0) {
                        if (rightSide) {
                            // 5 and 3 are the Gravity RIGHT and LEFT values.
                            containerParams.gravity = 5;
                        } else {
                            containerParams.gravity = 3;
                        }
                        container.setLayoutParams(containerParams);
                        int sideSetting = helper.prefs.getInt("other_side", 0);
                        int side;
                        // Values of sideSetting above 4 are kept whole, because they select the
                        // custom quick panel icon below.
                        if (DraWearService.watchFaceMode) {
                            side = sideSetting & 3;
                        } else {
                            side = 0;
                        }
                        otherSide = side;
                        boolean right = rightSide;
                        int holder3 = dyna.logix.bookmarkbubbles.R.id.holder3;
                        int holder2 = dyna.logix.bookmarkbubbles.R.id.holder2;
                        if (right) {
                            holders = new FrameLayout[]{(FrameLayout) rootLayout.findViewById(side > 0
                                    ? dyna.logix.bookmarkbubbles.R.id.holder2 : dyna.logix.bookmarkbubbles.R.id.holder),
                                    (FrameLayout) rootLayout.findViewById(otherSide > 0 ? dyna.logix.bookmarkbubbles.R.id.holder3 : holder2)};
                            // Example with width 320, stripeWidth 45, margin 5: hiddenX 280,
                            // shownX -45, offscreenX 325.
                            int width = screenSize.x;
                            int band = stripeWidth;
                            int margin = DraWearService.edgeMargin;
                            hiddenX = width - band + margin;
                            shownX = -band;
                            offscreenX = width + margin;
                        } else {
                            holders = new FrameLayout[]{(FrameLayout) rootLayout.findViewById(dyna.logix.bookmarkbubbles.R.id.holder2),
                                    (FrameLayout) rootLayout.findViewById(dyna.logix.bookmarkbubbles.R.id.holder)};
                            // Same example on the left: hiddenX -325, shownX 0, offscreenX -370,
                            // so the stripe is what stays reachable.
                            int width = screenSize.x;
                            int margin = DraWearService.edgeMargin;
                            hiddenX = -width - margin;
                            shownX = 0;
                            offscreenX = -width - stripeWidth - margin;
                        }
                        View last = holders[1];
                        // The second holder must exist in rootLayout; otherwise the service stops.
                        if (last == null) {
                            stopSelf();
                            return 2;
                        }
                        last.setRotation(0.0F);
                        if (DraWearService.watchFaceMode) {
                            // Unless the quick panel is open, the holder that is not used as the
                            // quick panel loses any click listener left from an earlier layout.
                            if (!quickPanelShown) {
                                rootLayout.findViewById(rightSide && otherSide > 0 ? dyna.logix.bookmarkbubbles.R.id.holder3
                                        : dyna.logix.bookmarkbubbles.R.id.holder).setOnClickListener(null);
                            }
                            FrameLayout layout = (FrameLayout) rootLayout.findViewById(rightSide && otherSide > 0
                                    ? dyna.logix.bookmarkbubbles.R.id.holder : holder3);
                            quickPanel = layout;
                            int gone = 8;
                            if (layout != null) {
                                // 0 is VISIBLE and 8 is GONE: the quick panel shows only for
                                // otherSide above 0, and the extra panel only above 1.
                                layout.setVisibility(otherSide > 0 ? 0 : 8);
                            }
                            holders[0].setVisibility(0);
                            holders[1].setVisibility(0);
                            extraPanel.setVisibility(otherSide > 1 ? 0 : gone);
                            if (otherSide > 0) {
                                // The quick panel covers the whole screen and is emptied before it
                                // is decorated again.
                                ViewGroup.LayoutParams layoutParams = quickPanel.getLayoutParams();
                                Point point = screenSize;
                                layoutParams.height = point.y;
                                layoutParams.width = point.x;
                                quickPanel.setLayoutParams(layoutParams);
                                quickPanel.removeAllViews();
                                quickPanel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Toggles: an open quick panel moves to hiddenX, otherwise
                                        // it scrolls to 0 on the right, or on the left to
                                        // scrollOffset plus screen width plus panelWidth when
                                        // otherSide is above 1; for example 0 + 320 + 100 = 420.
                                        boolean shown = DraWearService.quickPanelShown;
                                        int offset = 0;
                                        if (shown) {
                                            DraWearService service = DraWearService.this;
                                            service.moveTo(service.hiddenX);
                                            DraWearService.quickPanelShown = false;
                                        } else {
                                            DraWearService service = DraWearService.this;
                                            if (!DraWearService.rightSide) {
                                                int base = DraWearService.scrollOffset + DraWearService.screenSize.x;
                                                if (DraWearService.otherSide > 1) {
                                                    offset = service.panelWidth;
                                                }
                                                offset += base;
                                            }
                                            service.scrollToOffset(offset);
                                        }
                                    }
                                });
                                if (sideSetting > 4) {
                                    try {
                                        // The " " default keeps charAt(0) valid when the key is
                                        // missing; an empty stored string throws, is logged, and
                                        // the icon is still drawn.
                                        String string = helper.prefs.getString("long_link1", " ");
                                        if (string.charAt(0) == ']' || ContactActivity.class.getName().equals(string)) {
                                            // A link starting with ']' or naming ContactActivity
                                            // leaves the quick panel invisible and without an
                                            // icon, which the null params signal below.
                                            quickPanel.setAlpha(0.0F);
                                            layoutParams = null;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (layoutParams != null) {
                                    quickPanel.setBackground(null);
                                    // The black backing is skipped when the archive color is fully
                                    // transparent.
                                    if (!startFlags.transparent) {
                                        quickPanel.setBackgroundColor(-16777216);
                                    }
                                    ImageView icon = new ImageView(context);
                                    // A saved quick_panel_icon.png in dataDir is used when present
                                    // and decodable, with the flags drawable as fallback; without
                                    // a custom app the ok_google drawable is used.
                                    if (sideSetting > 4 && helper.prefs.contains("long_app_name")) {
                                        boolean exists = new File(helper.dataDir, "quick_panel_icon.png").exists();
                                        if (exists) {
                                            try {
                                                icon.setImageBitmap(BitmapFactory.decodeFile(helper.dataDir.getPath()
                                                        + "/quick_panel_icon.png"));
                                            } catch (Exception e) {
                                                exists = false;
                                            }
                                        }
                                        if (!exists) {
                                            icon.setImageResource(dyna.logix.bookmarkbubbles.R.drawable.flags);
                                        }
                                    } else {
                                        icon.setImageResource(dyna.logix.bookmarkbubbles.R.drawable.ok_google);
                                    }
                                    int size = screenSize.x;
                                    // Example with width 320: padding 106 left and right, 160 top,
                                    // 53 bottom, which pushes the icon toward the lower middle.
                                    icon.setPadding(size / 3, size / 2, size / 3, size / 6);
                                    quickPanel.addView(icon);
                                    // quickPanel stays non-null only in the invisible case and
                                    // when otherSide is 0.
                                    quickPanel = null;
                                }
                            } else {
                                quickPanel.setOnClickListener(null);
                            }
                        }
                    }
                    if (DraWearService.watchFaceMode) {
                        // In watch face mode the face draws the panel itself, so the window logic
                        // below is skipped.
                        refreshFace(null);
                        super.onStartCommand(intent, flags, startId);
                        return 1;
                    }
                    if (!helper.noAnimation) {
                        touchMoved = false;
                    }
                    if (helper.prefs.getBoolean("real_clock", true)) {
                        // The clockInterval guard makes repeated commands schedule the one-minute
                        // clock job 721 only once.
                        if (clockInterval == 0L) {
                            clockInterval = 60000L;
                            scheduleJob(721, 60000L);
                        }
                    } else {
                        clockInterval = 0L;
                    }
                    // Backgrounds are recomputed only for the first layout or on refresh.
                    if (!helper.layoutReady || startFlags.refresh) {
                        int color = helper.prefs.getInt("bg_favorites", -16777216);
                        if (helper.mergeFavorites) {
                            // With merged favorites, an alpha above 224 becomes fully opaque and
                            // keeps its RGB; otherwise RGB is dropped, for example 0xE0123456
                            // becomes 0xE0000000 and 0xF0123456 becomes 0xFF123456.
                            if (color >>> 24 > 224) {
                                color |= 0xff000000;
                            } else {
                                color &= ~0xffffff;
                                if (color == 0) {
                                    color = 0;
                                }
                            }
                        }
                        int background = adjustColor(color);
                        // The root gets the color only when the panel is expanded or not an
                        // overlay.
                        if (isExpanded() || !overlayMode) {
                            rootLayout.setBackgroundColor(background);
                        }
                        int favImage = helper.prefs.getInt("bg_image_fav", 0);
                        int arcImage = helper.prefs.getInt("bg_image_arc", 0);
                        // With a transparent archive color and any image, a single drawable goes
                        // on the whole container: the archive image, unless favorites has its own
                        // unmerged image or no archive image exists.
                        if (startFlags.transparent && (arcImage != 0 || favImage != 0)) {
                            holders[0].setBackground(null);
                            holders[1].setBackground(null);
                            View bg = backgroundView;
                            if (bg != null) {
                                bg.setBackground(null);
                            }
                            View target = container;
                            Drawable drawable;
                            if (arcImage != 0) {
                                if (helper.mergeFavorites || favImage == 0) {
                                    drawable = helper.getArchiveBackground(false);
                                } else {
                                    drawable = getFavoritesBackground();
                                }
                            } else {
                                drawable = getFavoritesBackground();
                            }
                            target.setBackground(drawable);
                        } else {
                            // Otherwise each holder gets its own background, and the archive side
                            // falls back to startFlags.archiveColor.
                            holders[0].setBackground(!helper.mergeFavorites && favImage != 0 ? getFavoritesBackground() : null);
                            container.setBackground(null);
                            View bg = backgroundView;
                            if (bg != null) {
                                bg.setBackgroundColor(startFlags.archiveColor);
                            }
                            if (arcImage != 0) {
                                holders[1].setBackground(helper.getArchiveBackground(false));
                            } else {
                                holders[1].setBackground(null);
                                holders[1].setBackgroundColor(startFlags.archiveColor);
                            }
                        }
                    }
                    // A rebuild happens on first layout, on refresh, or when the command neither
                    // shows nor hides.
                    if (!startFlags.hide && !startFlags.show || !helper.layoutReady || startFlags.refresh) {
                        rebuild(startFlags.refresh);
                        startHideTimer();
                    }
                    // While the quick panel is shown or the panel is locked, all hide and show
                    // logic is skipped and the panel jumps to shownX below.
                    if (!quickPanelShown && !isLocked()) {
                        if (!startFlags.show || !startFlags.keepPanel) {
                            // Example for disabling: x 280 to offscreenX 325 at width 320 gives 45
                            // * 500 / 320 / 2 = 35 ms, in integer math.
                            if (startFlags.disable && !isPanelOpen()) {
                                if (!helper.noAnimation) {
                                    if (overlayMode) {
                                        animator.setIntValues(windowParams.x, offscreenX);
                                        animator.setDuration(Math.abs(windowParams.x - offscreenX) * 500 / screenSize.x / 2).start();
                                    } else {
                                        hidePanel();
                                    }
                                }
                                break handled;
                            }
                            if (!overlayMode) {
                                // A show or keep request with no reset either shows the panel or
                                // leaves it as it is; enabling while a panel is open, or
                                // resetting, hides it instead.
                                if ((startFlags.show || startFlags.keepPanel) && (!startFlags.enable || !isPanelOpen())) {
                                    if (!startFlags.reset) {
                                        if (startFlags.show) {
                                            showPanel();
                                            startHideTimer();
                                        }
                                        break handled;
                                    }
                                }
                                hidePanel();
                                break handled;
                            }
                            int width = windowParams.width;
                            // Panel is either fully laid out or collapsed to a see-through stripe
                            if (width == screenSize.x + stripeWidth || width == collapsedWidth && (overlayColor & ~0xffffff) <= 0) {
                                if ((startFlags.show || startFlags.keepPanel) && (!startFlags.enable || !isPanelOpen())) {
                                    if (!startFlags.reset) {
                                        // A show opens only if nothing is pending, canShowNow
                                        // allows it, or a panel is already open; a full-width 320
                                        // px slide lasts 250 ms.
                                        if (startFlags.show && (pendingSince == 0L || canShowNow() || isPanelOpen())) {
                                            if (!helper.noAnimation) {
                                                opening = true;
                                                animator.setIntValues(windowParams.x, shownX);
                                                animator.setDuration(Math.abs(windowParams.x - shownX) * 500 / screenSize.x / 2).start();
                                            }
                                            startHideTimer();
                                        }
                                        break handled;
                                    }
                                }
                            }
                            // Everything else hides the panel, unless touchMode is 1 or the
                            // ButtonExit view is showing.
                            if (touchMode != 1 && !ButtonExit.showing) {
                                hidePanel();
                            }
                            break handled;
                        }
                    }
                    // Reached when the quick panel is shown, when the panel is locked, or for show
                    // with keep_panel; the latter runs the animation end handler directly because
                    // nothing animates.
                    moveTo(shownX);
                    if (startFlags.show && startFlags.keepPanel) {
                        onAnimationEnd(animator);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (overlayMode && !BegForPermission.hasOverlayPermission(this)) {
                        stopAll();
                        stopSelf();
                        return 2;
                    }
                }
            }
            super.onStartCommand(intent, flags, startId);
            return 1;
        }
        // Edge 0 stops the service and leaves overlay mode.
        stopSelf();
        overlayMode = false;
        return 2;
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // Reads as (overlay without window params) or no power manager; either means the service
        // is not ready.
        if (overlayMode && windowParams == null || powerManager == null) {
            return false;
        }
        Integer jobId = parameters.getJobId();
        // The clock job 721 runs without the wake lock.
        if (jobId.equals(721)) {
            updateClock(false);
        } else {
            // Other jobs share one static wake lock with a 2-second timeout, created only if none
            // exists and counted through wakeLockCount.
            if (DraWearService.wakeLock == null) {
                (DraWearService.wakeLock = powerManager.newWakeLock(1, "B:CL")).acquire(2000L);
            }
            wakeLockCount++;
            boolean release;
            if (jobId.equals(722)) {
                onScheduledUpdate();
                // Job 722 never releases explicitly; its lock is only dropped here and ends
                // through the acquire timeout.
                release = false;
            } else {
                if (jobId.equals(723)) {
                    onScheduledRefresh();
                } else if (jobId.equals(724)) {
                    onScheduledSync();
                } else if (jobId.equals(725)) {
                    onScheduledCheck();
                } else if (jobId.equals(727)) {
                    onScheduledCleanup();
                }
                release = true;
            }
            // The last job out drops the shared reference and resets the count, so the next job
            // creates a fresh lock.
            int remaining = --wakeLockCount;
            PowerManager.WakeLock lock = DraWearService.wakeLock;
            if (lock != null && remaining < 1) {
                if (release && lock.isHeld()) {
                    DraWearService.wakeLock.release();
                }
                DraWearService.wakeLock = null;
                wakeLockCount = 0;
            }
        }
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (edgeOnly) {
            return false;
        }
        int action = event.getAction();
        // 0 is ACTION_DOWN: the hide timer stops, the start x is stored, and scrollOffset is
        // applied once, on the left side only.
        if (action == 0) {
            if (!helper.noAnimation) {
                cancelHideTimer();
            }
            touchStartX = event.getX();
            touchMoved = false;
            if (!scrollSet && !rightSide) {
                scrollSet = true;
                container.setScrollX(scrollOffset);
            }
        } else if (dragEnabled && action == 2) {
            int delta = (int) (event.getRawX() - touchStartX);
            dragTo(rightSide ? Math.max(shownX, Math.min(delta, hiddenX)) : Math.max(hiddenX, Math.min(delta, shownX)));
        } else if (action == 1 || action == 3) {
            int duration = 2000;
            int target;
            // A quick second tap toggles the panel
            if (this.tapToggle && Math.abs(System.currentTimeMillis() - lastTouchTime) < 600L) {
                // Example at width 320 on the right: a window x below 160 closes the panel,
                // otherwise it opens, with a 500 base for the duration.
                if (rightSide) {
                    if (windowParams.x < screenSize.x / 2) {
                        target = hiddenX;
                    } else {
                        target = shownX;
                    }
                } else if (windowParams.x > -screenSize.x / 2) {
                    target = hiddenX;
                } else {
                    target = shownX;
                }
                duration = 500;
            } else {
                if (!dragEnabled) {
                    lastTouchTime = System.currentTimeMillis();
                    return false;
                }
                // The panel snaps open when its window x is past the middle, for example at x 160
                // or less on the right at width 320; a cancel always closes it.
                if ((rightSide ? windowParams.x <= screenSize.x / 2 : windowParams.x >= -screenSize.x / 2) && action != 3) {
                    target = shownX;
                } else {
                    target = hiddenX;
                }
                helper.vibrate(20);
            }
            // Opening the panel stops the service held in helper.serviceIntent and clears the
            // reference.
            if (target == shownX) {
                try {
                    Intent serviceIntent = helper.serviceIntent;
                    if (serviceIntent != null) {
                        stopService(serviceIntent);
                    }
                    helper.serviceIntent = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            lastTouchTime = System.currentTimeMillis();
            if (!helper.noAnimation) {
                animator.setIntValues(windowParams.x, target);
                // Duration is base * distance / width / 2; for example, a 2000 base over 160 px at
                // width 320 gives 500 ms.
                animator.setDuration(duration * Math.abs(target - windowParams.x) / screenSize.x / 2).start();
            }
            // An opened panel restarts the hide timer so it closes again after the delay.
            if (target == shownX) {
                startHideTimer();
            }
        }
        return true;
    }
}
