/*
 * Builds and maintains a floating bubble overlay. The class is a JobService that also listens for
 * touches and animator events, and keeps most of its state in static fields that the layout pass
 * writes and outside code reads. ArrowDrawTask.onPostExecute does the main work: it clears two
 * FrameLayout layers, places one view per icon item using padding computed from item geometry,
 * adds up to two info-text rows, then resizes the window and schedules follow-up work. PanelState
 * holds per-panel flags, ThreadExecutor runs each task on a fresh thread, and FetchSettingsTask
 * sends a data-fetch broadcast off the main thread.
 */
package dyna.logix.bookmarkbubbles;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextClock;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;

import common.AppPrefs;
import common.BubbleLayouts;
import common.IconItem;
import common.ServiceLauncher;
import dyna.logix.bookmarkbubbles.shared.MessageListenerService;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Static fields act as shared state between the service instance, its inner tasks and other
 * classes: the layout pass overwrites values such as bubbleX, bubbleY, bubbleRadius, bubblePaints
 * and complicationTexts on every rebuild, so readers see the latest layout rather than a
 * per-instance copy.
 */
public class DraWearService extends JobService implements
        View.OnTouchListener, ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

    /**
     * The three cached hand colors feed pickBrightest, whose result tints the scroll arrows added
     * after the main layer is built.
     */
    public static int cachedHourColor;
    public static int cachedMinuteColor;
    public static int cachedSecondColor;
    /**
     * Set only in ambient mode when the clock dial is placed: the top-left corner of the clock's
     * square, rotated to match cardIndex, with bubbleRadius as the half-size.
     */
    public static int bubbleX;
    public static int bubbleY;
    public static int bubbleRadius;
    /**
     * Takes the cf_digital_ratio preference (default 71) unless bubbleShape is 18 or
     * WordClock.displayMode exceeds 4, in which case it is -1.
     */
    public static int clockStyle;
    public static int labelOffset;
    public static int fullHeight;
    public static Bitmap backgroundBitmap2;
    /**
     * API levels above 25 need TYPE_APPLICATION_OVERLAY for app overlay windows, because
     * TYPE_PHONE is deprecated for that use from Android 8.0; older levels keep TYPE_PHONE.
     */
    public static final int overlayWindowType = Build.VERSION.SDK_INT > 25 ?
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
            WindowManager.LayoutParams.TYPE_PHONE;
    /**
     * 13 minutes, that is 780,000 milliseconds.
     */
    public static long idleTimeout = 13 * 60 * 1000;
    public static boolean brightnessEnabled = true;
    public static boolean showColon = true;
    public static boolean autoScrollEnabled = true;
    public static long chargeEndTime = 0;
    /**
     * Holds a rotation in degrees, one of -90, 0, 90 or 180, chosen from the charger_rotation
     * preference on square screens and applied to the main layer; arrows and the overlay holder
     * rotate by its negative to stay upright.
     */
    public static int cardIndex = 0;
    public static boolean cardShown = false;
    public static boolean dimmed = false;
    public static boolean burnInActive = false;
    public static boolean dirty = false;
    public static String lastLocationKey = null;
    public static FrameLayout rootLayout = null;
    public static boolean overlayShown = false;
    public static Point screenSize = new Point(0, 0);
    public static boolean rightSide = false;
    /**
     * Rightmost scroll position of the drawer, recomputed at the end of every layout pass.
     */
    static int scrollLimit = 0;
    /**
     * Forced to 60,000 ms when a layout produces battery or date text and no interval was set.
     */
    public static long burnInInterval = 0;
    /**
     * Index 0 is the main layer sized to the screen, index 1 the secondary layer sized from
     * innerWidth and innerHeight; both are emptied and refilled by each layout pass.
     */
    public static FrameLayout[] bubbleLayers = null;
    /**
     * One text view per info row; entries are set to null before the rows are rebuilt and stay
     * null for disabled rows.
     */
    public static TextView[] complicationTexts = new TextView[]{null, null};
    /**
     * The first index selects the paint set: 0 holds ambient-color paints, 1 holds paints in the
     * normal row colors, created only when the watch face is in secondary mode; the second index
     * is the row.
     */
    public static Paint[][] bubblePaints = new Paint[][]{{null, null}, {null, null}};
    public static String[] bubbleTags = new String[]{null, null};
    /**
     * True only when an ambient row shows a time pattern containing seconds and has a paint in the
     * active set.
     */
    public static boolean hasSecondsClock = false;
    static HandlerHolder bubbleView2 = null;
    public static PanelHost ambientLayer = null;
    public static boolean ambientMode3 = false;
    public static boolean ambientMode4 = false;
    public static boolean ambientActive = false;
    public static BubbleWatchFaceService.WatchFaceEngine watchFaceState = null;
    public static boolean ambientLocked2 = false;
    /**
     * Opaque black (0xFF000000). The layout pass tests its alpha byte: a zero alpha, or an alpha
     * below 0x80 without forceRotation, disables rotation.
     */
    public static int backgroundColor = -0x1000000;
    public static boolean locked = false;
    public static boolean autoLock = false;
    public static boolean thinStroke = false;
    public static boolean autoLayout = true;
    /**
     * The value 0xffffff has a zero alpha byte; clock placement overwrites it with 0 or the
     * cf_digital_back preference.
     */
    public static int backColor = 0xffffff;
    /**
     * A value of 2 is required for the ghost-clock fallback that mirrors the first main item's
     * vertical offset.
     */
    public static int bubbleAlignment = 2;
    /**
     * Shapes 18 and 20 change how the clock dial is sized and whether it counts as a large clock.
     */
    public static int bubbleShape = 2;
    public static DraWearService instance2 = null;
    public static boolean clickPending = false;
    /**
     * Replaced with a fresh list at the start of every layout pass; the ambient bubble callback
     * iterates it to refresh renderers.
     */
    public static List<BubbleInfo> bubbleList = new LinkedList<BubbleInfo>();
    /**
     * Activity names whose presence on the main layer in ambient mode switches on the ambient copy
     * layout.
     */
    public static Set<String> ambientApps = null;
    public static boolean fullyShown = false;
    public static boolean dimEnabled = false;
    /**
     * Values below 1 mean no drawer slot, which zeroes drawerOffset and hides one of the two
     * arrows.
     */
    public static int bubbleSlot = -1;
    public static boolean panelVisible = false;
    public static String pendingPath = null;
    public static boolean largeClock = false;
    public static FrameLayout backgroundView = null;
    static boolean compatMode = false;
    public static boolean animationsEnabled = true;

    /**
     * Grown during the main-layer pass to the lowest bubble edge, measured as fullHeight minus
     * bottom padding; it also scales the vertical shift of info rows.
     */
    private int cardHeight;
    /**
     * Grown alongside cardHeight to the rightmost bubble edge, screenSize.x minus right padding.
     */
    private int bottomInset;
    private int baseWidth;
    /**
     * The layout pass starts its landscape shift value from clockOffset for the main layer and
     * switches to archiveOffset for the secondary layer.
     */
    private int clockOffset;
    private int archiveOffset;
    private int activeSlot;
    private int favoriteOffset;
    private PowerManager powerManager;
    Context appContext;
    public BubbleManager settings;
    long lastEventTime;
    float touchDownX;
    View cardView;
    View cardViewSecondary;
    int startOffset;
    private ContentResolver contentResolver;
    int scrollStart;
    protected WindowManager windowManager;
    protected WindowManager.LayoutParams layoutParams;
    private View anchorView2;
    int halfHeight;
    public String stepsActivity;
    private SeekBar brightnessSeekBar;
    private int innerWidth;
    private int innerHeight;
    private ImageView dimButton;
    /**
     * Modes -3, -14 and 2 suppress labels on the secondary layer; mode 2 also allows saving the
     * secondary layer geometry.
     */
    private int archiveMode;
    public FrameLayout scrollContainer;
    private float labelHeight;
    private FrameLayout.LayoutParams frameParams;
    protected List<ResolveInfo> appList;
    /**
     * Indexed by the same appList index as the resolved app and passed to bubble creation and
     * registration.
     */
    private List<Integer> hiddenIds;
    float downY;
    /**
     * Per-layer lists that map an item's position to an index in appList; the main layer uses
     * appMap instead when autoLayout is off.
     */
    List<Integer>[] idLists2;
    int[] appMap;
    private Canvas canvas;
    float downX;
    private boolean ambientDirty;
    private List<IconItem> bubbleItems;
    private int screenWidth;
    int brightnessMode;
    public Handler handler;
    private Handler uiHandler;
    int centerY;
    long animDuration = 8200;
    private ValueAnimator fadeInAnimator = new ValueAnimator();
    private ValueAnimator fadeOutAnimator = new ValueAnimator();
    /**
     * Per-layer switch; when true, the pass serializes each item's position, offset and size into
     * the circles preferences.
     */
    private boolean[] flags = {false, false};
    public boolean firstLayout;
    private int viewHeight;
    int drawerOffset;
    private GradientDrawable stepsDrawable;
    private GradientDrawable batteryDrawable;
    private GradientDrawable lockDrawable;
    private ImageView batteryBubble;
    private ImageView stepsBubble;
    private ImageView lockBubble;
    private ImageView lockIcon;
    private ImageView ambientIcon;
    TextView stepsText;
    TextView batteryText;
    private GradientDrawable ambientStepsDrawable;
    private GradientDrawable ambientBatteryDrawable;
    private GradientDrawable ambientLockDrawable;
    private TextView ambientStepsText;
    private TextView ambientBatteryText;
    public View clockContainer;
    private boolean forceRotation;
    private int stepCountHolder;
    private int stepsStroke;
    private int batteryStroke;
    private int lastLevel;
    private boolean initialized;
    private ImageView dimBarIcon;
    private ImageView brightnessIcon;
    private int secondaryOffset;
    SensorManager sensorManager;
    Sensor sensor;
    private long lastSensorTime;
    private int sensorValue;
    private boolean sensorRegistered;
    int lockColor;
    private boolean rotationEnabled;
    private JobScheduler jobScheduler;
    private BootReceiver bootReceiver;
    protected boolean verticalLayout;
    private FrameLayout.LayoutParams containerParams;
    private int gravityFlags;
    public ImageView[] arrowViews;
    String currentPackage;
    boolean pendingRefresh;
    private boolean hidden;
    Drawable savedDrawable;
    Runnable hideRunnable;
    boolean touching;
    boolean animating;
    int touchMode;
    Runnable scrollRunnable;
    public View.OnTouchListener touchListener;
    Runnable autoCloseRunnable;
    ArrowDrawTask loadTask;
    boolean swipeHandled;
    boolean longPressed;
    private ArrayList<IconItem> bubbleCache;
    /**
     * These four arrays are indexed by info row (0 or 1): text colors, position (absolute value
     * scales the text size, a negative value selects the custom typeface), size (absolute value
     * shifts the row, negative means bold) and whether the row is shown.
     */
    private int[] textColors2;
    private int[] bubblePositions2;
    private int[] bubbleSizes2;
    private boolean[] rowEnabled5;
    String lastAction;
    Runnable hideRunnable3;
    final long startTime2;
    int pendingIndex;
    /**
     * The dim button gets clickListenerB when the permanent dim bar is on and clickListener
     * otherwise.
     */
    View.OnClickListener clickListener, clickListenerB;
    boolean hasCenter;
    boolean hasDimBar;
    GoogleApiClient googleApiClient;

    /**
     * Runs the full overlay rebuild in onPostExecute, which AsyncTask calls on the main thread, so
     * every view added here is created on the UI thread.
     */
    class ArrowDrawTask extends AsyncTask {
        /**
         * When set, it is restored as the background view's drawable at full alpha before bubbles
         * are rebuilt.
         */
        Drawable savedBackground = null;

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The service may have been destroyed while the task ran; with no instance nothing is
            // rebuilt.
            if (instance2 == null)
                return;
            // Starting value only; every placed item overwrites it with its own entry.
            ResolveInfo resolveInfo2 = appList.get(0);
            // Without both layers nothing can be placed, so the fallback loader takes over for
            // layer 0.
            if (bubbleLayers == null || bubbleLayers[0] == null || bubbleLayers[1] == null) {
                fallbackLoad(0);
                return;
            }
            // A nonzero cl makes the first item with the clock-dial icon become a clock; it is
            // reset to 0 once a clock is placed, so at most one clock is built per pass.
            int cl = settings.prefs.getInt("clock", 1);
            clockStyle = bubbleShape != 18 && WordClock.displayMode <= 4 ? settings.prefs.getInt("cf_digital_ratio", 71) : -1;
            // In ambient mode a disabled clock is still drawn with style 1.
            if (ambientMode3 && cl == 0) cl = 1;
            // The ambient copy layer is used only in active ambient mode and only when neither the
            // hollow nor the no-bubbles arc style is on.
            settings.useAmbientLayout = ambientMode3 && !settings.hollowArc && !settings.noBubblesArc && ambientActive;
            settings.computeLayout();
            if (settings.customFont) loadCustomFont();
            // Refresh flags are cleared before building, so requests raised during the build
            // survive to the next pass.
            clickPending = false;
            settings.needsRefresh = false;
            settings.forceLayout = false;

            bubbleList = new LinkedList<BubbleInfo>();
            ViewGroup.LayoutParams params = bubbleLayers[0].getLayoutParams();
            // In vertical ambient mode the main layer becomes square when the screen is at least
            // as wide as the view is tall; for example screenWidth 400 and viewHeight 360 give a
            // height of 400.
            params.height = settings.verticalMode && ambientMode3 && screenWidth >= viewHeight ? screenWidth : viewHeight;
            params.width = screenWidth;
            bubbleLayers[0].setLayoutParams(params);
            params = bubbleLayers[1].getLayoutParams();
            // The secondary layer keeps inner dimensions as-is in vertical layout and swaps them
            // otherwise.
            if (verticalLayout) {
                params.height = innerHeight;
                params.width = innerWidth;
            } else {
                params.height = innerWidth;
                params.width = innerHeight;
            }
            bubbleLayers[1].setLayoutParams(params);
            // The dim bar setting is applied only when it differs from the current one;
            // brightnessMode becomes 1 with the bar, -1 with a center but no bar, and 0 without a
            // center.
            if (dimBarIcon != null && hasDimBar != (hasCenter && settings.prefs.getBoolean("permanent_dim_bar", false))) {
                hasDimBar = hasCenter && settings.prefs.getBoolean("permanent_dim_bar", false);
                brightnessMode = hasCenter ? (hasDimBar ? 1 : -1) : 0;
                dimButton.setOnClickListener(hasDimBar ? clickListenerB : clickListener);
            }
            // Mode 1 without a bar is kept only in non-ambient vertical mode; otherwise it drops
            // to 0 before the bar is redrawn.
            if (brightnessMode == 1 && !hasDimBar) {
                if (ambientMode3 || !settings.verticalMode)
                    brightnessMode = 0;
                updateBrightnessBar();
            }

            // The ambient copy layer is emptied when it will be refilled or was locked or marked
            // dirty, and the flag is recomputed: locked ambient keeps it only with alignment 2.
            if (ambientLayer != null && (settings.useAmbientLayout || ambientLocked2 || ambientDirty)) {
                ambientLayer.removeAllViewsInLayout();
                settings.useAmbientLayout = ambientMode3 && (bubbleAlignment == 2 || !ambientLocked2);
            }
            if (anchorView2 != null) {
                anchorView2.setVisibility(brightnessEnabled ? View.VISIBLE : View.GONE);
            }
            int height = viewHeight;
            int width = screenWidth;
            boolean notSquare = screenSize.x != screenSize.y;
            dimEnabled = false;
            // Views from the previous pass are forgotten here; the branches below set them again
            // only if matching bubbles exist, and their null state after the loop decides whether
            // the tick job is cancelled.
            batteryText = ambientBatteryText = null;
            settings.lastBubbleView = null;
            settings.dateText = null;
            stepsText = ambientStepsText = null;
            if (savedBackground != null && backgroundView != null) {
                backgroundView.setAlpha(1.0f);
                backgroundView.setBackground(savedBackground);
            }
            // Outside ambient mode the card extents start at full size in vertical mode, or at 0
            // and baseWidth otherwise, and the main-layer loop then grows them.
            if (!ambientMode3) {
                cardHeight = settings.verticalMode ? fullHeight : 0;
                bottomInset = settings.verticalMode ? screenSize.x : baseWidth;
            }
            // Rotation applies only to square screens; the preference names a clock position, "3"
            // giving -90 degrees, "6" 0, "9" 90 and "12" 180, and any other value leaves cardIndex
            // unchanged.
            if (!notSquare) {
                switch (settings.prefs.getString("charger_rotation", "6")) {
                    case "3": cardIndex = -90; break;
                    case "6": cardIndex = 0; break;
                    case "9": cardIndex = 90; break;
                    case "12": cardIndex = 180; break;
                }
                View view3 = bubbleLayers[0];
                // Rotation is cancelled when disabled, when a non-ambient background is fully
                // transparent, or when the background alpha is below 0x80 and rotation is not
                // forced.
                if (!rotationEnabled || !ambientMode3 && (backgroundColor & 0xff000000) == 0 || !forceRotation && (backgroundColor & 0x80000000) == 0)
                    cardIndex = 0;
                view3.setRotation(cardIndex);
            }
            // Both layers are emptied without a layout request; the following layout pass and
            // window update handle relayout.
            bubbleLayers[0].removeAllViewsInLayout();
            bubbleLayers[1].removeAllViewsInLayout();
            System.gc();
            largeClock = false;

            // k drives the landscape shift of the bubble grid and is switched to archiveOffset
            // before the secondary layer.
            int k = clockOffset;
            boolean showLabels = false;
            // the clock is added after the other bubbles when a ghost placeholder takes its slot
            View pendingView = null;
            // j is the layer index: 0 for the main layer and 1 for the secondary layer, whose
            // height, width, shift and arc style are reset at the end of the first iteration.
            for (int j = 0; j < 2; j++) {
                // Hollow or no-bubbles arc style selects the ambient variants of the lock, battery
                // and steps layouts.
                boolean ambientFlag = settings.noBubblesArc || settings.hollowArc;
                // Landscape holds when the screen is wider than tall, except on the main layer
                // with bubble shape 20.
                boolean landscape = screenSize.x > screenSize.y && (j != 0 || bubbleShape != 20);
                int midX = width / 2;
                // The vertical center is split into top = midY + l and bottom = midY - l; for
                // example height 320 and k 40 in auto horizontal landscape give l = 10, top 170
                // and bottom 150, and item offsets are measured from these.
                int l = (landscape && autoLayout && !verticalLayout) ? (k / 4) : 0;
                int midY = height / 2;
                int top = midY + l;
                int bottom = midY - l;
                StringBuilder sb1 = new StringBuilder();
                StringBuilder sb2 = new StringBuilder();
                // In non-ambient vertical mode the main layer gets no bubbles, only its info rows
                // and arrows.
                if (j == 1 || !settings.verticalMode || ambientMode3) {
                    List<IconItem> list = j == 0 ? bubbleItems : bubbleCache;
                    // A missing item list for a layer stops the pass and falls back for that
                    // layer.
                    if (list == null) {
                        fallbackLoad(j);
                        return;
                    }
                    Iterator<IconItem> iterator = list.iterator();
                    int i2 = 0;
                    boolean ghostClockFallback = false;
                    while (iterator.hasNext()) {
                        IconItem item;
                        int i10;
                        try {
                            item = iterator.next();
                            // The main layer maps positions through appMap when auto layout is
                            // off, otherwise both layers use idLists2; positions past the end of
                            // the map skip their item, and an index past appList advances to the
                            // next position.
                            if (!autoLayout && j != 1) {
                                if (i2 >= appMap.length)
                                    continue;
                                i10 = appMap[i2];
                            } else {
                                if (i2 >= idLists2[j].size())
                                    continue;
                                i10 = idLists2[j].get(i2);
                            }
                            if (i10 >= appList.size()) {
                                i2++;
                                continue;
                            }
                            resolveInfo2 = appList.get(i10);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            fallbackLoad(j);
                            return;
                        }
                        // Only the first main-layer item under auto layout with alignment 2 and a
                        // positive offset triggers the ghost fallback, which mirrors its vertical
                        // offset when padding is computed.
                        if (j == 0 && i2 == 0 && item.offset > 0 && autoLayout && bubbleAlignment == 2) {
                            ghostClockFallback = true;
                        }
                        // The secondary layer is mirrored horizontally unless on the right side,
                        // then shifted; for example basePos 50 and secondaryOffset 30 on layer 1
                        // give -50 + 30 = -20.
                        int posX = (!rightSide && j == 1 ? -item.basePos : item.basePos) + secondaryOffset * j;
                        try {
                            // Builds "basePos,offset,size#" records per item and, for the main
                            // layer, a matching list of activity names; both are written to
                            // preferences after the layer is complete.
                            if (flags[j]) {
                                sb1.append(item.basePos).append(",").append(item.offset).append(",").append(item.size).append("#");
                                if (j == 0)
                                    sb2.append(resolveInfo2.activityInfo.name).append("#");
                            }
                            // A listed ambient app on the main layer in ambient mode turns the
                            // ambient copy on for this and following items.
                            if (!settings.useAmbientLayout && j == 0 && ambientApps != null && (ambientMode3 && ambientApps.contains(resolveInfo2.activityInfo.name)))
                                settings.useAmbientLayout = true;
                            settings.tagExtra = "";
                            View view1;
                            // The clock-dial icon becomes a clock only while cl is still nonzero.
                            if (cl != 0 && resolveInfo2.icon == R.drawable.clock_dials400) {
                                settings.tagKind = "-";
                                // Vertical ambient main-layer clocks get no back color; shape 18
                                // on the main layer forces style 2 with no back color; all others
                                // use the cf_digital_back preference.
                                if (ambientMode3 && settings.verticalMode && j == 0) {
                                    backColor = 0;
                                } else if (bubbleShape != 18 || j != 0) {
                                    backColor = settings.prefs.getInt("cf_digital_back", -1);
                                } else {
                                    cl = 2;
                                    backColor = 0;
                                }
                                // For example screenWidth 400 and favoriteOffset 20 give a clock
                                // size of 180.
                                if ((settings.verticalMode || bubbleShape == 20) && j == 0)
                                    item.size = screenWidth / 2 - favoriteOffset;
                                // Shape 18 uses screenWidth on portrait screens and viewHeight
                                // otherwise, minus the larger of screenWidth/80 and half of
                                // favoriteOffset; screenWidth 400 and favoriteOffset 20 on
                                // portrait give 200 - 10 = 190.
                                if (bubbleShape == 18 && j == 0)
                                    item.size = (screenSize.x < screenSize.y ? screenWidth : viewHeight) / 2 - Math.max(screenWidth / 80, favoriteOffset / 2);

                                // The clock counts as large for shape 20, or under manual layout
                                // with style 1 when its size passes isPastThreshold.
                                largeClock = bubbleShape == 20 || !autoLayout && cl == 1 && isPastThreshold(item.size);
                                view1 = inflateFace(cl, item.size);

                                // The ambient clock origin is the bubble center minus its size,
                                // rotated with the card; at rotation 0 with posX 0, midX 200, size
                                // 100, offset 0 and top 200 it lands at (100, 100).
                                if (ambientMode3) {
                                    int size = item.size;
                                    bubbleRadius = size;
                                    int offset = ghostClockFallback ? -item.offset : item.offset;
                                    switch (cardIndex) {
                                        case -90: bubbleY = height - (posX + midX - size); bubbleX = offset + top - size; break;
                                        case 0: bubbleX = posX + midX - size; bubbleY = offset + top - size; break;
                                        case 90: bubbleY = posX + midX - size; bubbleX = width - (offset + top - size); break;
                                        case 180: bubbleX = width - (posX + midX - size); bubbleY = height - (offset + top - size); break;
                                    }
                                    // The full-screen ambient clock uses half the screen width and
                                    // is moved to x -100, y 0.
                                    if (settings.prefs.getBoolean("full_clock_ambient", false) && bubbleShape != 18) {
                                        bubbleX = -100;
                                        buildAmbientView(cl, screenWidth / 2);
                                        bubbleY = 0;
                                    } else
                                        buildAmbientView(cl, item.size);
                                    // Cleared so the clock is not added to the ambient copy layer
                                    // further down.
                                    settings.ambientView = null;
                                }
                                cl = 0;
                            } else if (BubbleManager.isBubbleEnabled(resolveInfo2.activityInfo.name, "lock_bubble")) {
                                settings.tagKind = "-";
                                view1 = View.inflate(appContext, ambientFlag ? R.layout.lock_bubble_ambient : R.layout.lock_bubble, null);
                                lockColor = settings.batteryColor;
                                if (!ambientFlag) {
                                    lockBubble = view1.findViewById(R.id.bubble);
                                    // A bubble skin bitmap positions the bubble image with the
                                    // inner view; otherwise a plain bubble image is bound.
                                    if (settings.bubbleBitmap != null) {
                                        settings.positionBubble(lockBubble, item.size, view1.findViewById(R.id.inside));
                                    } else
                                        bindBubbleImage(view1);
                                } else lockDrawable = (GradientDrawable) ((ImageView) view1.findViewById(R.id.bubble)).getDrawable();
                                lockIcon = (ImageView) view1.findViewById(R.id.icon);
                                lockIcon.setAlpha(1F);
                                // When the ambient copy is active, a transparent lock bubble is
                                // prepared whose icon is opaque only if a lock color is set.
                                if (settings.useAmbientLayout) {
                                    settings.ambientView = View.inflate(appContext, R.layout.lock_bubble_ambient, null);
                                    ambientLockDrawable = (GradientDrawable) ((ImageView) settings.ambientView.findViewById(R.id.bubble)).getDrawable();
                                    ambientLockDrawable.setColor(0x00000000);
                                    ambientIcon = (ImageView) settings.ambientView.findViewById(R.id.icon);
                                    if (lockColor != 0)
                                        ambientIcon.setAlpha(1F);
                                }
                                updateLockIcons();
                            } else if (settings.panelVisible && BubbleManager.isBubbleEnabled(resolveInfo2.activityInfo.name, settings.batteryTag)) {
                                settings.tagKind = "b";
                                settings.batteryTint = settings.batteryColor;
                                view1 = View.inflate(appContext, ambientFlag ? R.layout.battery_bubble_ambient : R.layout.battery_bubble, null);
                                // Stroke width is 0 for the no-bubbles arc and 2 otherwise.
                                batteryStroke = settings.noBubblesArc ? 0 : 2;
                                // Three drawing routes: a skin bitmap, a filled bubble image, or a
                                // hollow gradient whose stroke uses the battery color or opaque
                                // yellow when that color is 0.
                                if (settings.bubbleBitmap != null) {
                                    batteryDrawable = null;
                                    batteryBubble = view1.findViewById(R.id.bubble);
                                    settings.positionBubble(batteryBubble, item.size, view1.findViewById(R.id.battery_text));
                                } else if (!settings.hollowArc && !settings.noBubblesArc) {
                                    batteryDrawable = null;
                                    batteryBubble = bindBubbleImage(view1);
                                } else {
                                    batteryDrawable = (GradientDrawable) ((ImageView) view1.findViewById(R.id.bubble)).getDrawable();
                                    batteryDrawable.setStroke(batteryStroke, settings.batteryColor != 0 ? settings.batteryColor : 0xffffff00);
                                }
                                batteryText = view1.findViewById(R.id.battery_text);
                                // Having a battery bubble is what enables dimming for this layout.
                                dimEnabled = true;
                                // For example size 50 gives 40 px text without a skin bitmap and
                                // 36 px with one, since 2000 / 55 truncates to 36.
                                batteryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, item.size * 40 / (settings.bubbleBitmap == null ? 50 : 55));
                                if (settings.batteryColor != 0)
                                    batteryText.setTextColor(settings.batteryColor);
                                if (settings.customFont && settings.customTypeface != null) {
                                    batteryText.setTypeface(settings.customTypeface, settings.typefaceStyle);
                                    // The vertical text shift is translateFactor per mille of the
                                    // bubble size.
                                    batteryText.setTranslationY(settings.translateFactor * item.size / 1000);
                                }
                                if (settings.useAmbientLayout) {
                                    settings.ambientView = View.inflate(appContext, R.layout.battery_bubble_ambient, null);
                                    ambientBatteryDrawable = (GradientDrawable) ((ImageView) settings.ambientView.findViewById(R.id.bubble)).getDrawable();
                                    ambientBatteryText = (TextView) settings.ambientView.findViewById(R.id.battery_text);
                                    ambientBatteryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, item.size * 4 / 5);
                                    if (settings.customFont && settings.customTypeface != null) {
                                        ambientBatteryText.setTypeface(settings.customTypeface, settings.typefaceStyle);
                                        ambientBatteryText.setTranslationY(settings.translateFactor * item.size / 1000);
                                    }
                                    // With label color mode 4 the ambient copy uses the ambient
                                    // color, and its stroke clears the top alpha bit so the
                                    // outline is at most half opaque.
                                    if (settings.batteryColor != 0 && settings.labelColor == 4) {
                                        ambientBatteryText.setTextColor(settings.ambientColor);
                                        ambientBatteryDrawable.setStroke(thinStroke ? 0 : 2, settings.ambientColor & 0x7fffffff);
                                    }
                                }
                            } else if (settings.panelVisible && BubbleManager.isBubbleEnabled(resolveInfo2.activityInfo.name, stepsActivity)) {
                                settings.tagKind = "s";
                                settings.stepsTint = settings.batteryColor;
                                view1 = View.inflate(appContext, ambientFlag ? R.layout.steps_bubble_ambient : R.layout.steps_bubble, null);
                                stepsStroke = settings.noBubblesArc ? 0 : 2;
                                ImageView bubbleIcon = view1.findViewById(R.id.icon);
                                if (settings.bubbleBitmap != null) {
                                    stepsDrawable = null;
                                    stepsBubble = view1.findViewById(R.id.bubble);
                                    bubbleIcon.setImageResource(R.drawable.steps_ambient);
                                    settings.positionBubble(stepsBubble, item.size, view1.findViewById(R.id.inside));
                                } else if (!settings.hollowArc && !settings.noBubblesArc) {
                                    stepsDrawable = null;
                                    stepsBubble = bindBubbleImage(view1);
                                } else {
                                    stepsDrawable = (GradientDrawable) ((ImageView) view1.findViewById(R.id.bubble)).getDrawable();
                                    if (settings.batteryColor != 0) stepsDrawable.setStroke(stepsStroke, settings.batteryColor);
                                }
                                stepsText = view1.findViewById(R.id.steps_text);
                                // Steps text is three quarters of the bubble size and the icon is
                                // inset by a twentieth on each side; size 40 gives 30 px text and
                                // 2 px padding.
                                stepsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, item.size * 3 / 4);
                                bubbleIcon.setPadding(item.size / 20, item.size / 20, item.size / 20, item.size / 20);
                                if (settings.customFont && settings.customTypeface != null) {
                                    stepsText.setTypeface(settings.customTypeface, settings.typefaceStyle);
                                    stepsText.setTranslationY(settings.translateFactor * item.size / 1000);
                                }
                                if (settings.batteryColor != 0)
                                    stepsText.setTextColor(settings.batteryColor);
                                if (settings.useAmbientLayout) {
                                    settings.ambientView = View.inflate(appContext, R.layout.steps_bubble_ambient, null);
                                    ambientStepsDrawable = (GradientDrawable) ((ImageView) settings.ambientView.findViewById(R.id.bubble)).getDrawable();
                                    ambientStepsText = (TextView) settings.ambientView.findViewById(R.id.steps_text);
                                    ambientStepsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, item.size * 4 / 5);
                                    if (settings.customFont && settings.customTypeface != null) {
                                        ambientStepsText.setTypeface(settings.customTypeface, settings.typefaceStyle);
                                        ambientStepsText.setTranslationY(settings.translateFactor * item.size / 1000);
                                    }
                                    if (settings.batteryColor != 0 && settings.labelColor == 4) {
                                        ambientStepsText.setTextColor(settings.ambientColor);
                                        ambientStepsDrawable.setStroke(thinStroke ? 0 : 2, settings.ambientColor & 0x7fffffff);
                                    }
                                }
                            } else view1 = settings.createBubbleView(resolveInfo2, ambientFlag, item.size, hiddenIds.get(i10), true);

                            View placed;
                            // The first main-layer item in vertical or large-clock mode is the
                            // clock; when gravity bit 2 is clear a ghost placeholder is placed now
                            // and the clock itself is added after the rest of the layer, so it
                            // sits above the other bubbles.
                            if ((settings.verticalMode || largeClock) && j == 0 && i2 == 0) {
                                if (favoriteOffset > 0) {
                                    // The padding centers the clock at its item position; without
                                    // a favorite offset on a tall view it is only centered
                                    // vertically.
                                    view1.setPadding(posX - item.size + midX, top - item.offset - item.size, midX - posX - item.size, item.offset - item.size + bottom);
                                } else if (viewHeight > screenWidth)
                                    view1.setPadding(0, item.offset - screenWidth / 2 + top, 0, bottom - item.offset - screenWidth / 2);
                                if ((gravityFlags & 2) == 0) {
                                    pendingView = view1;
                                    placed = View.inflate(appContext, R.layout.clock_ghost, null);
                                } else
                                    placed = view1;
                            } else
                                placed = view1;

                            int padRight, padBottom;
                            // All padding branches center a square of side 2 × size on (midX +
                            // posX, top + offset) inside the layer; for example width 400, posX 50
                            // and size 40 give left 210 and right 110.
                            if ((settings.verticalMode || largeClock) && j == 0 && viewHeight < screenWidth) {
                                // A vertical or large clock on a view shorter than it is wide
                                // keeps its own padding, and the ambient origin is reset to zero.
                                bubbleY = 0;
                                bubbleX = 0;
                                padRight = 0;
                                padBottom = 0;
                            } else if (ghostClockFallback) {
                                padRight = midX - posX - item.size;
                                padBottom = item.offset - item.size + bottom;
                                placed.setPadding(posX - item.size + midX, top - item.offset - item.size, padRight, padBottom);
                            } else if (showLabels) {
                                TextView labelText = new TextView(appContext);
                                labelText.setText(settings.labelFor(null, resolveInfo2.activityInfo.packageName, resolveInfo2.activityInfo.name));
                                labelText.setMaxLines(1);
                                if (verticalLayout) {
                                    padRight = bottom - item.offset - item.size;
                                    padBottom = (int) (midX - posX - item.size + labelHeight / 2.0F);
                                    placed.setPadding(item.offset - item.size + top, (int) (posX - item.size + midX - labelHeight / 2.0F), padRight, padBottom);
                                    labelText.setPadding(item.offset - item.size + top, (int) (item.size + posX + midX - labelHeight * 2.0F / 3.0F), padRight, (int) (padBottom - labelHeight - item.size / 10));
                                } else {
                                    padRight = midX - posX - item.size;
                                    padBottom = (int) (bottom - item.offset - item.size + labelHeight / 2.0F);
                                    placed.setPadding(posX - item.size + midX, (int) (item.offset - item.size + top - labelHeight / 2.0F), padRight, padBottom);
                                    labelText.setPadding(posX - item.size + midX, (int) (item.offset + item.size + top - labelHeight * 2.0F / 3.0F), padRight, (int) (padBottom - labelHeight - item.size / 10));
                                }
                                labelText.setGravity(Gravity.CENTER);
                                labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelHeight * 2.0F / 3.0F + item.size / 10.0F);
                                labelText.setTextColor(settings.labelTextColor);
                                labelText.setEllipsize(TextUtils.TruncateAt.END);
                                bubbleLayers[j].addView(labelText);
                            } else if (j == 0 && shouldSwitchLayout(item.size)) {
                                padRight = midX - posX - screenWidth / 2;
                                padBottom = bottom - item.offset - item.size;
                                placed.setPadding(posX - screenWidth / 2 + midX, item.offset - item.size + top, padRight, padBottom);
                            } else if (verticalLayout && j == 1) {
                                padRight = bottom - item.offset - item.size;
                                padBottom = midX - posX - item.size;
                                placed.setPadding(item.offset - item.size + top, posX - item.size + midX, padRight, padBottom);
                            } else {
                                padRight = midX - posX - item.size;
                                padBottom = bottom - item.offset - item.size;
                                placed.setPadding(posX - item.size + midX, item.offset - item.size + top, padRight, padBottom);
                            }
                            final ImageView bubbleIcon = placed.findViewById(R.id.bubble);
                            if (bubbleIcon != null) {
                                // The tag encodes package, activity, signed appList index and
                                // bubble kind; the index is negated on the secondary layer, so the
                                // sign tells which layer was touched.
                                bubbleIcon.setTag(resolveInfo2.activityInfo.packageName + ":" + resolveInfo2.activityInfo.name + ":" + (j == 0 ? i10 : -i10) + ":" + settings.tagKind + settings.tagExtra);
                                if (settings.sizeEnabled) {
                                    // A stored size of 0 or below -19 shows the bubble at 30
                                    // percent alpha; theater and sun icons default to 0, so they
                                    // start dimmed.
                                    float f2 = settings.prefs.getFloat("size." + resolveInfo2.activityInfo.name, resolveInfo2.icon != R.drawable.theater && resolveInfo2.icon != R.drawable.sun ? 1F : 0F);
                                    if (f2 == 0 || f2 < -19)
                                        placed.setAlpha(0.3F);
                                }
                                bubbleIcon.setOnTouchListener(touchListener);
                                bubbleLayers[j].addView(placed);
                                // Card extents grow only in non-ambient horizontal mode; for
                                // example fullHeight 400 and bottom padding 100 raise cardHeight
                                // to at least 300.
                                if (!ambientMode3 && j == 0 && !settings.verticalMode) {
                                    if (fullHeight - padBottom > cardHeight)
                                        cardHeight = fullHeight - padBottom;
                                    if (screenSize.x - padRight > bottomInset)
                                        bottomInset = screenSize.x - padRight;
                                }
                                // The ambient copy gets the same padding as the placed bubble,
                                // including the ghost mirroring.
                                if (settings.useAmbientLayout && settings.ambientView != null) {
                                    if (ghostClockFallback) {
                                        settings.ambientView.setPadding(posX - item.size + midX, top - item.offset - item.size, midX - posX - item.size, item.offset - item.size + bottom);
                                    } else
                                        settings.ambientView.setPadding(posX - item.size + midX, item.offset - item.size + top, midX - posX - item.size, bottom - item.offset - item.size);
                                    ambientLayer.addView(settings.ambientView);
                                }
                                settings.addBubbleView(ambientFlag, placed, resolveInfo2, item.size, hiddenIds.get(i10), bubbleLayers[j]);
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        i2++;
                        // With ambient locked, only items seen before this point get an ambient
                        // copy, unless an ambient app match turns it back on.
                        if (ambientLocked2) settings.useAmbientLayout = false;
                    }
                    // After the main layer, the overlay holder is stopped and rebuilt only when
                    // the watch face supplies overlay data, counter-rotated so it stays upright.
                    if (j == 0) {
                        if (bubbleView2 != null)
                            bubbleView2.stop();
                        if (watchFaceState != null && watchFaceState.overlayData != null) {
                            bubbleView2 = new HandlerHolder(appContext);
                            bubbleView2.setRotation(-cardIndex);
                            bubbleLayers[0].addView(bubbleView2);
                        } else
                            bubbleView2 = null;

                        bubblePaints[1][1] = bubblePaints[1][0] = null;
                        bubblePaints[0][1] = bubblePaints[0][0] = null;
                        complicationTexts[1] = complicationTexts[0] = null;
                        hasSecondsClock = false;
                        // hh picks the paint set that decides whether a seconds pattern counts as
                        // a live seconds clock.
                        int hh = (watchFaceState != null && watchFaceState.secondaryMode) ? 1 : 0;
                        for (int row = 1; row <= 2; row++) {
                            int idx = row - 1;
                            if (rowEnabled5[idx]) {
                                // Text size is viewHeight × |position| / 400 + 10; viewHeight 400
                                // and position 30 give 40 px.
                                int ts = viewHeight * Math.abs(bubblePositions2[idx]) / 400 + 10;
                                // Row 1's top padding is shifted by clockOffset - midY and row 2's
                                // bottom padding is reduced by midY - clockOffset, placing the
                                // rows around the clock.
                                int sy = (row == 1) ? (clockOffset - midY + top) : top;
                                int fy = (row == 1) ? bottom : (bottom - (midY - clockOffset));
                                String tag = settings.prefs.getString("info_cont" + row, BubbleLayouts.labels[idx]);
                                if (ambientMode3) {
                                    int col = settings.prefs.getInt("info_color_amb" + row, BubbleLayouts.colors[idx]);
                                    // A fully transparent ambient color means no ambient paint for
                                    // that row.
                                    if (Color.alpha(col) != 0) {
                                        bubblePaints[0][idx] = new Paint();
                                        bubblePaints[0][idx].setTextAlign(Paint.Align.CENTER);
                                        bubblePaints[0][idx].setTextSize(ts);
                                        bubblePaints[0][idx].setColor(BubbleWatchFaceService.nightVisionColor(col));
                                        bubbleTags[idx] = tag;
                                        bubblePaints[0][idx].setAntiAlias(true);
                                    }
                                    if (hh != 0) {
                                        bubblePaints[1][idx] = new Paint();
                                        bubblePaints[1][idx].setTextAlign(Paint.Align.CENTER);
                                        bubblePaints[1][idx].setTextSize(ts);
                                        bubblePaints[1][idx].setColor(textColors2[idx]);
                                        bubbleTags[idx] = tag;
                                        bubblePaints[1][idx].setAntiAlias(true);
                                    }
                                }
                                TextView text;
                                // Tags found inside this literal get a plain text view filled by
                                // scheduled updates; any other tag is used as a TextClock pattern
                                // for both 12- and 24-hour formats.
                                if ("@L@N-".contains(tag)) {
                                    text = new TextView(appContext);
                                    text.setMaxLines(1);
                                    complicationTexts[idx] = text;
                                    scheduleComplicationUpdate(idx);
                                } else {
                                    TextClock clock = new TextClock(appContext);
                                    complicationTexts[idx] = clock;
                                    clock.setFormat12Hour(tag);
                                    clock.setFormat24Hour(tag);
                                    if (ambientMode3 && tag.contains("s") && bubblePaints[hh][idx] != null)
                                        hasSecondsClock = true;
                                    text = clock;
                                }
                                text.setTextColor(textColors2[idx]);
                                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
                                text.setGravity(Gravity.CENTER);
                                text.setTag("row:" + row);
                                text.setOnTouchListener(touchListener);
                                // One shared centered wrap-content params object serves both rows.
                                if (containerParams == null) {
                                    containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    containerParams.gravity = Gravity.CENTER;
                                }
                                text.setLayoutParams(containerParams);
                                // A negative position on a small layout uses the custom typeface
                                // (the word clock's one when present); otherwise a negative size
                                // alone selects bold.
                                if (bubblePositions2[idx] < 0 && settings.isSmallLayout() && settings.customTypeface != null) {
                                    if (WordClock.customTypeface == null) text.setTypeface(settings.customTypeface, bubbleSizes2[idx] < 0 ? 1 : 0);
                                    else text.setTypeface(bubbleSizes2[idx] < 0 ? settings.customTypeface : WordClock.customTypeface, 0);
                                } else if (bubbleSizes2[idx] < 0)
                                    text.setTypeface(null, 1);
                                // Sizes above 50 shift the row down and below 50 shift it up; size
                                // 65 with cardHeight 300 gives (15 × 300) / 75 = 60 px.
                                int hp = (Math.abs(bubbleSizes2[idx]) - 50) * cardHeight / 75;
                                FrameLayout layout = new FrameLayout(appContext);
                                layout.setPadding(0, sy + hp, 0, fy - hp);
                                layout.addView(text);
                                // The row container is measured and laid out at the exact layer
                                // size straight away.
                                layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                                layout.layout(0, 0, width, height);
                                bubbleLayers[j].addView(layout);
                                // Canvas paints copy the text view's typeface so drawn rows match
                                // the views.
                                if (bubblePaints[0][idx] != null) bubblePaints[0][idx].setTypeface(text.getTypeface());
                                if (bubblePaints[1][idx] != null) bubblePaints[1][idx].setTypeface(text.getTypeface());
                            }
                        }
                    }
                    // The deferred clock is added last so it draws over the ghost and other
                    // bubbles.
                    if (pendingView != null) {
                        bubbleLayers[j].addView(pendingView);
                        pendingView = null;
                    }
                    // Geometry is saved for the main layer only in horizontal auto layout, and for
                    // the secondary layer only in archive mode 2.
                    if (flags[j]) {
                        if (j == 0 && !settings.verticalMode && autoLayout) {
                            settings.prefs.edit().putString("circles" + j, sb1.toString()).putString("favorites", sb2.toString()).apply();
                        } else if (j == 1 && archiveMode == 2) {
                            settings.prefs.edit().putString("circles" + j, sb1.toString()).apply();
                        }
                    }
                }
                // The card view is re-added if clearing the layer removed it.
                if (j == 0) {
                    if (cardView != null && bubbleLayers[0].indexOfChild(cardView) < 0)
                        try { bubbleLayers[0].addView(cardView); } catch (Exception ex) { ex.printStackTrace(); }
                    // Arrows are built only in secondary mode with animations off; with no drawer
                    // slot the arrow on one side is dropped (index 0 on the right side, index 1
                    // otherwise).
                    if (watchFaceState != null && watchFaceState.secondaryMode && !animationsEnabled) {
                        int pickBrightest = pickBrightest(cachedHourColor, cachedMinuteColor, cachedSecondColor);
                        for (int ai = 0; ai < 2; ai++) {
                            if (bubbleSlot < 1 && (rightSide ? ai == 0 : ai == 1)) {
                                arrowViews[ai] = null;
                            } else {
                                arrowViews[ai] = new ImageView(appContext);
                                // Each arrow turns 180 degrees per index and against the card
                                // rotation; gravity pins it to the matching edge, with the default
                                // covering rotation 90.
                                arrowViews[ai].setRotation(180 * ai - cardIndex);
                                arrowViews[ai].setImageResource(R.drawable.arrow_left);
                                arrowViews[ai].setColorFilter(pickBrightest);
                                int gravity;
                                switch (cardIndex) {
                                    case -90: gravity = Gravity.CENTER_HORIZONTAL | (ai == 0 ? Gravity.TOP : Gravity.BOTTOM); break;
                                    case 0: gravity = Gravity.CENTER_VERTICAL | (ai == 0 ? Gravity.LEFT : Gravity.RIGHT); break;
                                    case 180: gravity = Gravity.CENTER_VERTICAL | (ai == 0 ? Gravity.RIGHT : Gravity.LEFT); break;
                                    default: gravity = Gravity.CENTER_HORIZONTAL | (ai == 0 ? Gravity.BOTTOM : Gravity.TOP);
                                }
                                // Arrows are square, height divided by the watch face's card
                                // divisor, with inset margins when inset mode is 0.
                                FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(height / BubbleWatchFaceService.cardDivisor, height / BubbleWatchFaceService.cardDivisor, gravity);
                                if (watchFaceState.insetMode == 0)
                                    arrowParams.setMargins(watchFaceState.insetMargin, watchFaceState.insetMargin, watchFaceState.insetMargin, watchFaceState.insetMargin);
                                bubbleLayers[0].addView(arrowViews[ai], arrowParams);
                            }
                        }
                    }
                    // Switching to the secondary layer swaps dimensions, clears the battery color
                    // and skin bitmap so they do not carry over, and loads the arc-specific style
                    // flags, falling back to the general ones.
                    height = innerWidth;
                    width = innerHeight;
                    settings.batteryColor = 0;
                    settings.bubbleBitmap = null;
                    settings.useAmbientLayout = false;
                    k = archiveOffset;
                    settings.hollowArc = settings.prefs.getBoolean("always_hollow_arc", settings.prefs.getBoolean("always_hollow", false));
                    settings.noBubblesArc = settings.prefs.getBoolean("no_bubbles_arc", settings.prefs.getBoolean("no_bubbles", false));
                    showLabels = !(archiveMode == -3 || archiveMode == -14 || archiveMode == 2) && settings.prefs.getInt("cf_archive_labels", 0) > 0;
                    if (showLabels)
                        settings.labelTextColor = settings.prefs.getInt("cf_label_color", 0xFFffffff);
                    // Live info hints follow the panel visibility and the arc hint preference.
                    settings.liveInfoHints = settings.panelVisible && settings.isLiveHint("liveinfohints", "_arc", false);
                }
            }

            // The general arc style flags are restored after both layers are built.
            settings.hasClock = false;
            dimmed = settings.needsRefresh;
            settings.hollowArc = settings.prefs.getBoolean("always_hollow", false);
            settings.noBubblesArc = settings.prefs.getBoolean("no_bubbles", false);
            clockContainer = bubbleLayers[0].findViewById(R.id.clock);
            updateStepCount();
            // With neither battery nor date text there is nothing to tick, so job 721 is cancelled
            // and the next tick time cleared.
            if (batteryText == null && settings.dateText == null) {
                cancelJob(721);
                BubbleWatchFaceService.nextTickTime = 0;
            } else {
                if (burnInInterval == 0)
                    burnInInterval = 60000;
                try {
                    refreshClockAndBattery(true);
                } catch (Exception ex) { ex.printStackTrace(); }
            }
            drawPanel(true, true, true);
            settings.updateBubbles(true);
            // Scroll limit and drawer offset depend on the side; for example innerHeight 600,
            // activeSlot 50, bubbleSlot 2, screen width 400 and screenWidth 360 on the right side
            // give 600 + 50 - 400 + 360 = 610.
            if (rightSide && bubbleSlot > 0) {
                scrollLimit = innerHeight + (bubbleSlot > 1 ? activeSlot : 0) - screenSize.x + screenWidth;
                drawerOffset = screenSize.x + (brightnessEnabled ? activeSlot : 0);
            } else {
                scrollLimit = innerHeight + (brightnessEnabled ? activeSlot : 0) - screenSize.x + screenWidth;
                drawerOffset = bubbleSlot < 1 ? 0 : screenSize.x + (bubbleSlot > 1 ? activeSlot : 0);
            }
            updateBrightnessBar();
            // With bubbles still pending in ambient mode, animation is switched off and a callback
            // refreshes every bubble renderer and redraws the panel.
            if (ambientMode3 && !settings.pendingBubbles.isEmpty()) {
                settings.animateBubbles = false;
                settings.lastAnimTime = System.currentTimeMillis();
                settings.bubbleCallback = new Runnable() {
                    @Override
                    public void run() {
                        if (bubbleList != null) {
                            for (BubbleInfo bubble : bubbleList) {
                                if (bubble != null && bubble.renderer != null)
                                    bubble.renderer.refresh();
                            }
                        }
                        drawPanel(false, true, false);
                    }
                };
            }
            try {
                if (!ambientMode3) {
                    // A tall card is lifted to at least half the full height plus baseWidth minus
                    // bottomInset.
                    if (IconItem.tallCard && cardHeight < fullHeight / 2)
                        cardHeight = Math.max(cardHeight, fullHeight / 2 + baseWidth - bottomInset);
                    boolean active = isActiveUi();
                    // The window expands only when the UI is active, unlocked and scrolled to the
                    // resting edge, within 2 px: near 0 on the right side, near scrollLimit
                    // otherwise.
                    resizeWindow(active && !locked && (rightSide ? scrollContainer.getScrollX() < 2 : scrollContainer.getScrollX() > scrollLimit - 2));
                }
                // The overlay window is updated only in ambient mode or when the background has
                // some opacity.
                if (overlayShown && (ambientMode3 || (backgroundColor & 0xff000000) != 0))
                    windowManager.updateViewLayout(rootLayout, layoutParams);
                // A pending message is dispatched once, either as a settings fetch or a plain
                // message, then cleared.
                if (lastLocationKey != null) {
                    if ("/mythupdate_phone".equals(lastLocationKey)) {
                        ServiceLauncher.start(appContext, new Intent(appContext, AppSenderService.class).putExtra("/fetch_settings", true));
                    } else MessageListenerService.sendMessage(appContext, lastLocationKey);
                    lastLocationKey = null;
                }
                // The first layout waits one second before showing complications, scheduling the
                // hide and revealing a pending card or text.
                if (firstLayout) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Bit 0x20 of cf_card_options decides whether notifications always
                            // show; the default 10 leaves it clear.
                            PhoneNotificationTextReceiver.alwaysShow = (settings.prefs.getInt("cf_card_options", 10) & 0x20) != 0;
                            if (!PhoneNotificationTextReceiver.alwaysShow)
                                PhoneNotificationTextReceiver.showComplication = true;
                            PhoneNotificationTextReceiver.updateComplication(appContext, settings.prefs.getInt("notification_count", 0), settings.prefs, false);
                            scheduleHide();
                            // A pending card slides in when the overlay is shown; the duration is
                            // |x - centerY| × 500 / screen width / 2, so a 400 px move on a 400 px
                            // screen takes 250 ms.
                            if (!fullyShown && !settings.suspended && pendingPath != null) {
                                if (overlayShown) {
                                    try {
                                        animating = true;
                                        fadeInAnimator.setIntValues(layoutParams.x, centerY);
                                        fadeInAnimator.setDuration(Math.abs(layoutParams.x - centerY) * 500 / screenSize.x / 2).start();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    return;
                                }
                                showPendingCard();
                                return;
                            }
                            showPendingText();
                        }
                    }, 1000);
                    firstLayout = false;
                } else showPendingText();
            } catch (Exception ex) { ex.printStackTrace(); }
            // Cleared after every pass, including after the delayed work is scheduled.
            stepCountHolder = 0;
        }
    }

    /**
     * Flags describing one panel's drawing state; setting the color also records whether it is
     * fully transparent.
     */
    class PanelState {
        public int color;
        public boolean hasCircle = false, dimmed = false, enable = false;
        public boolean hasArc = false, transparent = false;
        boolean dimmed2 = false, ambientMode = false, selected = false;

        public void setColor2(int color) {
            this.color = color;
            transparent = Color.alpha(color) == 0;
        }

        /**
         * Clears every flag but leaves the color and its transparency flag unchanged.
         */
        public void reset() {
            selected = ambientMode = dimmed2 = false;
            hasArc = enable = dimmed = hasCircle = false;
        }
    }

    /**
     * Every execute call starts a new thread, so tasks run concurrently with no pooling and no
     * ordering between them.
     */
    class ThreadExecutor implements Executor {
        @Override
        public void execute(Runnable r) {
            new Thread(r).start();
        }
    }

    /**
     * Builds the stand plugin's intent from the preferences and ambient state, sets the fetch_data
     * action and limits delivery to one package before broadcasting; errors are printed and the
     * task returns null.
     */
    class FetchSettingsTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] paramArrayOfParams) {
            try {
                Intent intent = plugin_stand.createIntent(settings.prefs, ambientMode3);
                intent.setAction("fetch_data");
                intent.setPackage("dyna.logix.wear.inactivity.tracker.stand.up.alert");
                sendBroadcast(intent);
            } catch (Exception ex) { ex.printStackTrace(); }
            return null;
        }
    }
}
