/*
 * Runs as a JobService that also listens for touches and animator events on an overlay of bubble
 * layers, and shares most of its state through static fields that the watch face engine and other
 * services read and write. Edge taps open settings or bubble-editing activities. Hiding a card
 * either slides it out and removes it later, or removes it at once and redraws. Card icons come
 * from stored PNG files, the activity's own icon, or a complication provider icon delivered by
 * callback. Lock flags drive the icon colours, and drawPanel renders layer 0 or the ambient layer
 * into a canvas while sibling overlays are briefly hidden.
 */
package dyna.logix.bookmarkbubbles;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationProviderInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;

import d.h_2;
import data.IconItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

public class DraWearService extends JobService
        implements View.OnTouchListener, ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

    public static boolean hasBackgroundAlpha;
    public static int fullHeight;
    public static Bitmap backgroundBitmap2;
    // TYPE_APPLICATION_OVERLAY from Android O on, TYPE_PHONE before
    public static final int overlayWindowType =
            (android.os.Build.VERSION.SDK_INT > 25) ? 2038 : 2002;
    public static boolean firstLaunch = true;
    public static int openPanelEdge = 0;
    /**
     * Used by drawPanel as a rotation in degrees, applied around the canvas centre when the canvas
     * is square.
     */
    public static int cardIndex = 0;
    public static boolean cardEnabled = false;
    public static boolean burnInActive = false;
    public static boolean rightSide = false;
    /**
     * Horizontal layout offset for layer 0 when rightSide is false; drawerOffset is used instead
     * when it is true.
     */
    static int scrollLimit = 0;
    /**
     * Index 0 is the layer that hosts cardView, is measured and laid out in drawPanel, and must be
     * non-null before removePanel does anything.
     */
    public static FrameLayout[] bubbleLayers = null;
    public static TextView[] complicationTexts = {null, null};
    public static AmbientLayerView ambientLayer = null;
    public static boolean ambientMode2 = false;
    public static boolean ambientMode3 = false;
    public static boolean ambientMode4 = false;
    public static boolean ambientActive = false;
    public static BubbleWatchFaceService.FaceEngine watchFaceState = null;
    public static boolean ambientLocked2 = false;
    public static boolean locked = false;
    public static boolean autoLock = false;
    public static boolean clearBackground = false;
    public static boolean thinStroke = false;
    public static int bubbleShape = 2;
    /**
     * Shared list that removePanel prunes of every entry whose id matches activeBubbleId.
     */
    public static List<BubbleInfo> bubbleList = new LinkedList<>();
    public static boolean busy = false;
    public static boolean pendingReload = false;
    public static boolean inCenter = false;
    /**
     * A value of -1 means no active bubble, so both the complication toggle in hidePanel and the
     * list pruning in removePanel are skipped.
     */
    public static int activeBubbleId = -1;
    static Bitmap backgroundBitmap3 = null;
    public static boolean animationsEnabled = true;
    /**
     * Static, so the 600 ms double-tap window and the 3000 ms toast throttle in updateLockColor
     * are measured across all instances.
     */
    static long lastTapTime = 0L;
    static long lastToastTime = 0L;
    /**
     * Current lock-icon tint that updateLockColor flips between white and a lock colour;
     * updateLockIcons seeds it.
     */
    static int ambientColor = -1;
    protected int baseSize;
    private int touchSlop;
    long nextAlarmTime;
    Context appContext;
    public BubbleManager settings;
    private i0.a_2 localBroadcaster;
    long lastUpdateTime;
    View cardView;
    View cardViewSecondary;
    int bubbleGap;
    protected WindowManager windowManager;
    protected WindowManager.LayoutParams layoutParams;
    private View overlayView;
    int bubbleSize;
    public String stepsActivity;
    boolean ambientAllowed;
    private int computeNextAlarm;
    private int panelHeight;
    private float lastTouchX;
    private List<Integer> favoriteIds;
    float density;
    List<Integer>[] idLists;
    private Canvas canvas;
    /**
     * Only the last entry matters to scheduleAlarm, which reads its step count.
     */
    List<StepRecord> stepRecords;
    int centerY;
    private int screenWidth;
    public Handler handler;
    private Handler workerHandler;
    private ValueAnimator scrollAnimator = new ValueAnimator();
    private ValueAnimator fadeAnimator = new ValueAnimator();
    /**
     * Used as the exact layout height for the drawn layers, and also compared with screenWidth to
     * detect a square canvas that may be rotated.
     */
    private int centerOffset;
    int drawerOffset;
    private GradientDrawable lockRingBackground;
    private ImageView iconTop;
    private ImageView iconBottom;
    private ImageView lockIcon;
    private ImageView ambientIcon;
    private GradientDrawable ambientRingBackground;
    public View clockContainer;
    private int iconSize;
    private ImageView ambientBackground;
    SensorManager sensorManager;
    Sensor lightSensor;
    int customColor;
    private boolean hapticEnabled;
    public ImageView[] arrowViews;
    PanelState currentPanel;
    String cachedText;
    String lastFilter;
    boolean empty;
    boolean bubbleEnabled;
    Drawable backgroundDrawable;
    BitmapDrawable cachedBitmapDrawable;
    boolean ambientDimmed;
    boolean animating2;
    final Runnable refreshRunnable;
    Runnable autoAdvanceRunnable;
    boolean hideScheduled;
    Runnable hideRunnable;
    private ArrayList<IconItem> bubbleCache;
    private int[] bubblePositions;
    final long createdAt;
    GoogleApiClient apiClient2;
    
    /**
     * Handles a long press on a bubble or edge: an edge above 0, or a target whose package part is
     * "row", opens a text-field or arc-complication settings screen, and anything else opens the
     * bubble editor for the stored package and activity.
     */
    public void onEdgeTapped(int edge) {
        // The preference defaults to true, so the hint message is shown only when the user has
        // switched long press off explicitly.
        if (!settings.prefs.getBoolean("long_press", true)) {
            String hint = settings.resources.getString(R.string.long_press_disabled);
            String[] targetParts = settings.targetParts;
            String com2 = targetParts[0];
            String cln2 = targetParts[1];
            String message = settings.formatText(hint, com2, cln2);
            showMessage(appContext, message, Toast.LENGTH_SHORT);
            return;
        }
        // When consumeTap reports that the tap is already used up, none of the tap, vibration or
        // navigation side effects run.
        if (settings.consumeTap(true)) {
            return;
        }
        burnInActive = true;
        onBubbleTapped(baseSize);
        settings.vibrate(70);
        
        if ((edge > 0 || settings.targetParts[0].equals("row"))) {
            // Any open panel is closed and openPanelEdge reset before a settings screen is
            // launched, so returning does not find a stale panel marked open.
            if (openPanelEdge > 0) {
                localBroadcaster.d(new Intent("dyna.logix.bookmarkbubbles_close_panel"));
                openPanelEdge = 0;
            }
            
            // Edges 3 and above pass their edge number to the arc settings; edges 1 and 2, and the
            // "row" target with edge 0, go to the text-field settings.
            if (edge >= 3) {
                startActivity(
                        new Intent(appContext, ArcComplicationSettings.class)
                                .putExtra("edge", edge)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                // NEW_TASK is required because the launch comes from a service context. cf_top is
                // true for edge 1, or when the target's second part is "1"; for example edge 0
                // with target {"row","1"} opens the top field.
                startActivity(
                        new Intent(appContext, TextFieldSettings.class)
                                .putExtra("cf_top",
                                        (edge == 1 || settings.targetParts[1]
                                                .equals(Integer.toString(1))))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else {
            // CLEAR_TASK together with NEW_TASK starts the editor in a fresh task without a
            // transition, passing the target's package and activity parts.
            settings.startActivitySafely(
                    new Intent(appContext, EditBubbleActivity.class)
                            .addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .putExtra("activity", settings.targetParts[1])
                            .putExtra("package_name", settings.targetParts[0]));
        }
    }
    
    /**
     * Returns true only when the card is removed at once. The animated path and the no-card case
     * return false even though the card is still removed after the delay.
     */
    public boolean hidePanel() {
        if (cardView != null) {
            // Preserves the filter text before the card goes away.
            lastFilter = cachedText;
            
            // For a non-empty card with an active bubble and alwaysShow set, showComplication is
            // flipped whenever the data source currently selected has data. That source is the
            // receiver's complication when showComplication is set, or otherwise the watch face's
            // complication for the active id.
            if (!empty && !bubbleEnabled && activeBubbleId > -1 && PhoneNotificationTextReceiver.alwaysShow) {
                ComplicationData data = PhoneNotificationTextReceiver.showComplication ? PhoneNotificationTextReceiver.complication : (ComplicationData) watchFaceState.complicationData.get(activeBubbleId);
                if (data != null)
                    PhoneNotificationTextReceiver.showComplication ^= true;
            }
            // In these states the card slides down to fullHeight over 333 ms, and removal is
            // posted with the same delay so the view is not detached mid-animation.
            if (ambientMode2 || busy || cardEnabled || isActiveUi()) {
                cardView.animate().setDuration(333).y(fullHeight).start();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removePanel();
                    }
                }, 333);
            } else {
                removePanel();
                
                // The card-options default of 10 has bit 2 set, so a redraw follows immediate
                // removal unless the user cleared that bit.
                if ((settings.prefs.getInt("cf_card_options", 10) & 2) != 0)
                    drawPanel(false, false, true);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Picks the card's icon by the first character of the resolved activity name and returns the
     * view that later styling should target. This is the card's own icon for secondary panels, for
     * a null activity, and for any exception, including an empty name making charAt throw.
     */
    public ImageView applyIcon(boolean secondaryPanel, ImageView img, int colorOverlay) {
        ActivityInfo info;
        
        boolean customIcon = false;
        
        try {
            info = settings.resolveActivity();
            if (info != null) {
                char first = info.name.charAt(0);
                // Names starting with '-' use a raw_ PNG stored in iconDir under the full name,
                // dash included.
                if (first == '-')
                    backgroundDrawable = new BitmapDrawable(settings.resources,
                                                            settings.iconDir + "/raw_" + info.name + ".png");
                else if (first == '@') {
                    // Marks the icon as delivered later by callback, so the synchronous code below
                    // does not overwrite the views with the previous backgroundDrawable.
                    customIcon = true;
                    
                    h_2 session =
                            new h_2(appContext, new ThreadExecutor());
                    session.g();
                    // The callback sets the drawable on both cards only when the provider info and
                    // its icon are non-null. It uses a black filter for colorOverlay of 96 or more
                    // and white below that, and swallows any exception so the session's final call
                    // still runs.
                    session.i(new h_2.b_2() {
                        @Override
                        public void a(int watchFaceComplicationId,
                                      ComplicationProviderInfo complicationProviderInfo) {
                            if (complicationProviderInfo != null) {
                                try {
                                    Icon icon = complicationProviderInfo.f;
                                    if (icon != null) {
                                        backgroundDrawable = icon.loadDrawable(appContext);
                                        
                                        if (secondaryPanel) {
                                            ImageView imgView =
                                                    cardViewSecondary.findViewById(R.id.icon);
                                            
                                            applyOledMesh(imgView, backgroundDrawable);
                                            imgView.setColorFilter(0xFFFFFFFF);
                                        }
                                        
                                        ImageView iconView = cardView.findViewById(R.id.icon);
                                        
                                        iconView.setColorFilter((colorOverlay >= 96) ? 0xFF000000 :
                                                                    0xFFFFFFFF);
                                        iconView.setImageDrawable(backgroundDrawable);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                session.h();
                            } catch (Exception ignored) {
                            }
                        }
                    }, new ComponentName(appContext, BubbleWatchFaceService.class),
                                      Integer.parseInt(info.name.substring(1)));
                } else {
                    // Other names prefer a wear_ PNG from iconDir and fall back to the activity's
                    // icon from the package manager.
                    File icon = new File(settings.iconDir, "wear_" + info.name + ".png");
                    if (icon.exists())
                        backgroundDrawable = new BitmapDrawable(settings.resources,
                                                             settings.iconDir + "/wear_"
                                                                     + info.name + ".png");
                    else
                        backgroundDrawable = info.loadIcon(settings.packageManager);
                }
                // For a secondary panel the passed view gets the mesh treatment, and the returned
                // view switches to the main card's icon.
                if (secondaryPanel) {
                    if (!customIcon)
                        applyOledMesh(img, backgroundDrawable);
                    
                    img = cardView.findViewById(R.id.icon);
                }
                // Clearing the filter keeps an earlier tint from recolouring a full-colour app
                // icon.
                if (!customIcon && backgroundDrawable != null) {
                    img.setImageDrawable(backgroundDrawable);
                    img.clearColorFilter();
                }
            } else {
                img = cardView.findViewById(R.id.icon);
            }
        } catch (Exception e) {
            e.printStackTrace();
            img = cardView.findViewById(R.id.icon);
        }
        
        return img;
    }
    
    /**
     * Returns false without touching cardView when there is no first layer, but always drops the
     * secondary card reference first.
     */
    public boolean removePanel() {
        cardViewSecondary = null;
        if (bubbleLayers == null || bubbleLayers.length == 0 || bubbleLayers[0] == null)
            return false;
        
        if (activeBubbleId > -1) {
            // Iterator removal allows every matching entry to be dropped in one pass without a
            // ConcurrentModificationException.
            Iterator<BubbleInfo> it = bubbleList.iterator();
            while (it.hasNext()) {
                if (it.next().id == activeBubbleId)
                    it.remove();
            }
        }
        
        if (cardView != null) {
            bubbleLayers[0].removeView(cardView);
            cardView = null;
        }
        
        return true;
    }
    
    /**
     * Applies lock-state colours and icons. The plain branch and the styled branch are mutually
     * exclusive, because their conditions are exact negations, and the ambient ring and icon are
     * then updated on top when ambient is active.
     */
    public void updateLockIcons() {
        if (lockIcon == null)
            return;
        
        // Red when locked, yellow when only auto-lock is on, green otherwise; the icon similarly
        // picks one of four drawables from the two flags.
        final int normalLockColor = settings.resources.getColor(locked ? R.color.lock_red
                : (autoLock ? R.color.lock_yellow :
                           R.color.lock_green));
        int icon = locked ? (autoLock ? R.drawable.autolock : R.drawable.lock) :
                (autoLock ? R.drawable.autounlock : R.drawable.unlock);
        
        if (locked) {
            try {
                // Failures from syncScroll are logged so the icon update still completes.
                syncScroll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        if (!settings.lockBubble && !settings.lockAmbient && customColor == 0) {
            if (iconBottom != null)
                iconBottom.setColorFilter(
                        settings.lockAmbient ? 0 : normalLockColor,
                        PorterDuff.Mode.MULTIPLY);
            if (lockIcon != null) {
                lockIcon.setImageResource(icon);
                // An auto-lock icon shown while unlocked is tinted black. The ambientColor set
                // below starts the toggle in updateLockColor from black for auto-lock and from
                // white otherwise.
                if (autoLock && !locked) {
                    int bgColor = 0xFF000000;
                    lockIcon.setColorFilter(bgColor);
                } else
                    lockIcon.setColorFilter(null);
                ambientColor = autoLock ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        
        if (settings.lockBubble || settings.lockAmbient || customColor != 0) {
            final int ambLockColor = settings.resources.getColor(locked ? R.color.lock_red_ambient
                                                                 : (autoLock ? R.color.dyna
                                                                            :
                                                                            R.color.lock_green_ambient));
            if (lockRingBackground != null) {
                // The ring stroke width is 0 with ambient lock styling and 2 otherwise, and a
                // non-zero customColor replaces the lock colour.
                int width = settings.lockAmbient ? 0 : 2;
                
                lockRingBackground.setStroke(width, (customColor == 0) ? ambLockColor : customColor);
            }
            if (lockIcon != null) {
                lockIcon.setImageResource(icon);
                lockIcon.setColorFilter((customColor != 0) ? customColor : ambLockColor);
            }
        }
        if (ambientActive || ambientLocked2) {
            // In ambient, auto-lock counts as locked, so only two states are shown: red-ambient
            // lock or green-ambient unlock.
            final int ambLockColor = settings.resources.getColor((locked || autoLock) ? R.color.lock_red_ambient : R.color.lock_green_ambient);
            int iconResId = (locked || autoLock) ? R.drawable.lock_amb : R.drawable.unlock_amb;
            
            if (ambientActive || ambientLocked2) {
                if (ambientRingBackground != null)
                    ambientRingBackground.setStroke((thinStroke) ? 0 : 2, (customColor == 0) ? ambLockColor : settings.tintFor(ambLockColor));
                if (ambientIcon != null) {
                    ambientIcon.setImageResource(iconResId);
                    // With a custom colour, the ambient icon uses highlightColor when it is
                    // non-zero and otherwise keeps the lock colour.
                    ambientIcon.setColorFilter((customColor != 0) ? ((settings.highlightColor != 0) ? settings.highlightColor : ambLockColor) : ambLockColor);
                }
            }
        }
    }
    
    /**
     * Does nothing for an empty record list or a non-positive delay; otherwise schedules job 722
     * and stores the absolute wall-clock time at which it should run.
     */
    void scheduleAlarm() {
        if (stepRecords.size() > 0) {
            long delay = computeNextDelay(0, stepRecords.get(stepRecords.size() - 1).steps);
            if (delay > 0) {
                scheduleJob(722, delay);
                nextAlarmTime = delay + System.currentTimeMillis();
            }
        }
    }
    
    /**
     * Renders into the shared canvas only when ambientMode3 is set and a watch face engine exists.
     * drawBackground re-measures and re-lays out the source view first, force requests a layout,
     * and set enables the actual drawing.
     */
    void drawPanel(boolean drawBackground, boolean force, boolean set) {
        if (!ambientMode3 || watchFaceState == null)
            return;
        // requestLayout is skipped while layer 0 is already in a layout pass.
        if (force && !isActiveUi() && (bubbleLayers[0] != null && !bubbleLayers[0].isInLayout()))
            bubbleLayers[0].requestLayout();
        
        if (autoLock && locked && !set && !animationsEnabled) {
            if (watchFaceState.active) {
                for (ImageView view : arrowViews) {
                    if (view != null)
                        view.setVisibility(View.INVISIBLE);
                }
            }
        }
        
        // perform bubble draw
        if (set && canvas != null) {
            // The ambient layer is drawn instead of the bubbles when ambient is active or locked,
            // in ambient mode or with an inactive face, and it has a positive height that is not
            // currently being laid out.
            if ((ambientMode4 || (watchFaceState != null && !watchFaceState.active)) &&
                    (ambientActive || ambientLocked2) && centerOffset > 0 && ambientLayer != null
                    && !ambientLayer
                    .isInLayout()) {
                if (drawBackground) {
                    // Exact specs of screenWidth by centerOffset size the layer to the canvas,
                    // since it is drawn off-screen and never receives a normal layout pass.
                    ambientLayer.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY),
                                      View.MeasureSpec.makeMeasureSpec(centerOffset, View.MeasureSpec.EXACTLY));
                    ambientLayer.layout(0, 0, screenWidth, centerOffset);
                }
                
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                
                // Rotation is applied only on a square canvas; for example screenWidth 400 and
                // centerOffset 400 pivot around (200,200). It is reversed right after the draw so
                // later drawing is not turned.
                if (centerOffset == screenWidth && hapticEnabled)
                    canvas.rotate(cardIndex, centerOffset / 2, centerOffset / 2);
                
                try {
                    ambientLayer.draw(canvas);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                if (centerOffset == screenWidth && hapticEnabled)
                    canvas.rotate(-cardIndex, centerOffset / 2, centerOffset / 2);
            } else {
                // An ambient-locked face whose ambient layer could not be drawn gets no bubble
                // frame at all.
                if (ambientLocked2 && (ambientMode4 || !watchFaceState.active))
                    return;
                if (clearBackground)
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                else {
                    // The favourites background colour defaults to opaque black and passes through
                    // resolveBackgroundColor; the image is added only for transparent panels with
                    // bg_image_fav set.
                    canvas.drawColor(resolveBackgroundColor(settings.prefs.getInt("bg_favorites", 0xFF000000)));
                    
                    if (currentPanel.transparent && backgroundBitmap3 != null && settings.prefs.getInt("bg_image_fav", 0) != 0)
                        canvas.drawBitmap(backgroundBitmap3, 0, 0, null);
                }
                
                if (bubbleLayers[0] != null) {
                    // Layer 0 is laid out starting at this x offset, so the drawn bubbles follow
                    // the drawer or scroll position.
                    int offset = rightSide ? drawerOffset : scrollLimit;
                    
                    if (drawBackground) {
                        bubbleLayers[0].measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY),
                                          View.MeasureSpec.makeMeasureSpec(centerOffset, View.MeasureSpec.EXACTLY));
                        bubbleLayers[0].layout(offset, 0, offset + screenWidth, centerOffset);
                    }
                    // These overlays are made INVISIBLE because a parent's draw skips invisible
                    // children, which keeps them out of the rendered frame. They are restored
                    // after the draw.
                    boolean hidClock = (bubbleShape == 18 || inCenter || hasBackgroundAlpha || watchFaceState != null && watchFaceState.active) && clockContainer != null;
                    
                    if (hidClock)
                        clockContainer.setVisibility(View.INVISIBLE);
                    
                    if (cardView != null)
                        cardView.setVisibility(View.INVISIBLE);
                    
                    if (watchFaceState.active || !ambientActive) {
                        if (complicationTexts[0] != null)
                            complicationTexts[0].setVisibility(View.INVISIBLE);
                        if (complicationTexts[1] != null)
                            complicationTexts[1].setVisibility(View.INVISIBLE);
                        
                        if (!animationsEnabled) {
                            for (ImageView view : arrowViews) {
                                if (view != null)
                                    view.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    
                    if (centerOffset == screenWidth && hapticEnabled)
                        canvas.rotate(cardIndex, centerOffset / 2, centerOffset / 2);
                    bubbleLayers[0].draw(canvas);
                    if (centerOffset == screenWidth && hapticEnabled)
                        canvas.rotate(-cardIndex, centerOffset / 2, centerOffset / 2);
                    
                    if (watchFaceState.active || !ambientActive) {
                        if (complicationTexts[0] != null)
                            complicationTexts[0].setVisibility(View.VISIBLE);
                        if (complicationTexts[1] != null)
                            complicationTexts[1].setVisibility(View.VISIBLE);
                        
                        // Arrows come back only while unlocked, so a lock applied between frames
                        // keeps them hidden.
                        if (!animationsEnabled && !locked) {
                            for (ImageView view : arrowViews) {
                                if (view != null)
                                    view.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    
                    if (cardView != null)
                        cardView.setVisibility(View.VISIBLE);
                    if (hidClock)
                        clockContainer.setVisibility(View.VISIBLE);
                }
            }
            
            // prepareToDraw is called whether or not either drawing branch ran, as long as set and
            // canvas allowed drawing.
            if (backgroundBitmap2 != null)
                backgroundBitmap2.prepareToDraw();
        }
    }
    
    /**
     * Flips the lock-icon tint on each call and always returns false. Two calls within 600 ms show
     * a long hint toast, at most once every 3000 ms.
     */
    public boolean updateLockColor() {
        long time = System.currentTimeMillis();
        
        if (time - lastTapTime < 600) {
            if (time - lastToastTime > 3000) {
                // A positive lock-bubble size selects the shorter "locked" text; otherwise the
                // exit hint for the current settings is joined with the long-lock text.
                boolean longLockSet = settings.prefs.getFloat("size.lock_bubble", 0.0f) > 0.0f;
                
                notifyThrottledText(appContext,
                       longLockSet ? getString(
                                               R.string.locked_toast_more)
                               : (getString(TheaterModeService.exitHintResId(settings.prefs))
                                          + " " + getString(R.string.long_lock)),
                       Toast.LENGTH_LONG, R.drawable.unlock, 0);
                
                ambientColor = (settings.lockBubble || settings.lockAmbient) ?
                        settings.resources.getColor(R.color.lock_red_ambient) : 0xFF000000;
                lastToastTime = time;
            }
        }
        if (lockIcon != null) {
            // Toggles between white and the lock colour. In plain mode, a toast sets black and
            // this line then turns it back to white, so no auto-advance is posted.
            ambientColor = (ambientColor == 0xFFFFFFFF) ? ((settings.lockBubble || settings.lockAmbient) ?
                    settings.resources.getColor(R.color.lock_red_ambient) : 0xFF000000) : 0xFFFFFFFF;
            lockIcon.setColorFilter(ambientColor);
            handler.removeCallbacks(autoAdvanceRunnable);
            
            // The auto-advance is posted after 700 ms only when the new tint differs from the
            // resting colour, which is red-ambient under lock styling and white otherwise. For
            // example, plain mode going from white to black posts it.
            if (ambientColor != ((settings.lockBubble || settings.lockAmbient) ? settings.resources.getColor(R.color.lock_red_ambient) :
                                         0xFFFFFFFF))
                handler.postDelayed(autoAdvanceRunnable, 700);
        }
        
        // Stored last, so the next call measures its 600 ms window from this call.
        lastTapTime = time;
        return false;
    }
    
    /**
     * One step-count sample: a start time and a step total.
     */
    class StepRecord {
        long startTime;
        long steps;
        
        /**
         * Parses "start:steps"; for example "1000:250" gives startTime 1000 and steps 250. A
         * missing colon throws ArrayIndexOutOfBoundsException, a non-number throws
         * NumberFormatException, and parts after the second are ignored.
         */
        public StepRecord(String line) {
            String[] fragm = line.split(":");
            startTime = Long.valueOf(fragm[0]);
            steps = Long.valueOf(fragm[1]);
        }
        
        public StepRecord(long start, long count) {
            steps = count;
            startTime = start;
        }
    }
    
    /**
     * Runs every command on its own new thread, with no pooling and no ordering between commands.
     */
    class ThreadExecutor implements Executor {
        @Override
        public void execute(Runnable command) {
            (new Thread(command)).start();
        }
    }
    
}
