/*
 * Runs as a job service that also drives a scrollable bubble overlay: it builds bubble rows,
 * scrolls the content frame, reacts to touch and animation callbacks, and applies brightness
 * settings. Almost all shared state lives in static fields, so other classes and the service
 * instance read and change the same values. Scroll helpers compare the frame's position with a
 * resting target, which is drawerOffset on the right side and scrollLimit otherwise, using a
 * tolerance under two pixels. Two inner tasks work off the main thread: one draws tinted arrow
 * bitmaps into the watch face state, the other reads today's step total.
 */
package dyna.logix.bookmarkbubbles;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.result.DailyTotalResult;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The service is its own touch listener, animator listener and animator update listener, so the
 * overlay's views and both fade animators call back into this one instance.
 */
public class DraWearService extends JobService implements View.OnTouchListener, Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
    public static int cachedHourColor;
    public static int cachedMinuteColor;
    public static int cachedSecondColor;
    public static int clockStyle, fullHeight;
    public static int bubbleCount2 = 5;
    public static View overlayView = null;
    public static boolean brightnessEnabled = true;
    public static boolean autoScrollEnabled = true;
    public static int[] bubbleAngles = null;
    public static boolean dragging = false;
    public static long chargeEndTime = 0;
    /**
     * Starts at -3, outside the range of any list index, so it can be told apart from a real
     * position.
     */
    public static int currentIndex = -3;
    /**
     * Static handle to the running service, shared with classes that are not given a reference.
     */
    public static DraWearService instance = null;
    public static String separator = "~";
    /**
     * Packed as a single byte so several face options share one value.
     */
    public static byte faceFlags = (byte) 0;
    public static boolean overlayShown = false;
    public static Point screenSize = new Point(0, 0);
    public static boolean rightSide = false;
    /**
     * Resting scroll position on the left side; the other side rests at drawerOffset.
     */
    static int scrollLimit = 0;
    public static boolean ambientMode3 = false;
    public static BubbleWatchFaceService.WatchFaceState watchFaceState = null;
    /**
     * Only the alpha byte is read by getButtonClass; the default is fully opaque.
     */
    public static int backgroundColor = 0xff000000;
    /**
     * Holds an absolute time in milliseconds; isSuspended treats any value later than now as
     * suspended.
     */
    public static long idleSince = 0;
    public static boolean autoLayout = true;
    public static int bubbleShape = 2;
    /**
     * createBubble appends here only when activeBubbleId is above -1.
     */
    public static List<BubbleInfo> bubbleList = new LinkedList<BubbleInfo>();
    public static boolean fullyShown = false;
    public static boolean busy = false;
    public static boolean dayNightEnabled = false;
    /**
     * Absolute deadline in milliseconds, overwritten (not extended) by suppressBriefly and
     * suppressFor.
     */
    public static long suppressUntil = 0;
    /**
     * Values above zero enable the side action in animateScroll, and values above 1 add
     * ambientOffset to its target.
     */
    public static int bubbleSlot = -1;
    public static String pendingPath = null;
    /**
     * -1 means bubbles built now are not recorded in bubbleList.
     */
    public static int activeBubbleId = -1;
    /**
     * Also holds the bitmap behind favBackground, so both stay set together once an image is
     * loaded.
     */
    static Bitmap backgroundBitmap3 = null;
    static boolean flagged = false;
    public static boolean animationsEnabled = true;
    /**
     * Two slots that resetTouchState runs in order; a null slot is skipped.
     */
    static Runnable[] deferredActions = new Runnable[]{null, null};
    public static int ambientBrightness = 255;
    private int bubbleBase;
    private int ambientOffset;
    private int favoriteOffset;
    GoogleApiClient apiClient;
    boolean compactMode;
    Context appContext;
    public BubbleManager settings;
    boolean isDaytime;
    float swipeStart;
    View anchorView;
    int pendingScroll;
    int itemSpacing;
    private ContentResolver contentResolver;
    int columnCount;
    boolean pendingLayout;
    public FrameLayout mContentFrame;
    private FrameLayout.LayoutParams frameParams;
    private List<Integer> hiddenIds;
    List<Integer>[] idLists;
    private Canvas canvas;
    float scrollX;
    private boolean scrolled;
    boolean padInside;
    private List<store.StoredEntry> entries;
    int bubbleSize;
    private int screenWidth;
    int rowHeight;
    public Handler handler;
    private Handler timerHandler;
    /**
     * fadingOut decides which of the two animators cancelAnimation stops.
     */
    private ValueAnimator fadeInAnimator = new ValueAnimator(), fadeOutAnimator = new ValueAnimator();
    private boolean[] animating = new boolean[]{false, false};
    private int centerOffset;
    int drawerOffset;
    private GradientDrawable ambientBackground;
    private ImageView iconBottom;
    private GradientDrawable ringDrawable;
    private TextView dateText;
    public View contentView;
    /**
     * Counted by ArrowDrawTask.advanceLayout, which stops rebuilding once it reaches 4.
     */
    private int layoutAttempts;
    private int sweepAngle;
    private int ambientStyle;
    /**
     * Start of the active window checked by isActiveAt, compared on the same scale as endMinute.
     */
    private long lastSensorStamp;
    private long endMinute;
    /**
     * Bitmask of allowed states; isActiveAt tests bit (chargeState - 1).
     */
    private int activeDays;
    private JobScheduler jobScheduler;
    protected boolean verticalLayout;
    boolean mirrored;
    private Runnable updateTask;
    Drawable background;
    BitmapDrawable favBackground;
    long lastUpdate;
    boolean ambientAllowed;
    boolean fadingOut;
    Runnable delayedTask;
    public Runnable hideTask;
    Runnable refreshTask;
    Runnable pendingTask;
    ArrowDrawTask arrowTask;
    boolean touched;
    boolean dimmed;
    boolean expanded;
    private ArrayList<store.StoredEntry> entryCache;
    int scrollOffset;
    boolean scrolling;
    long touchTime;
    long releaseTime;
    int touchCount;
    private int touchSlop;
    private SensorEventListener sensorListener;
    boolean stepSensorOn;
    View.OnClickListener iconClickListener;
    View.OnClickListener textClickListener;
    boolean dirty2;
    int lastScroll;
    Runnable scrollTask;
    ViewGroup container;

    /**
     * Boundary points count as outside because the test is strict; with center (0,0), point (3,4)
     * and radius 5, 25 < 25 is false.
     */
    public static boolean isInsideCircle(int centerX, int centerY, int x, int y, int radius) {
        int dx = x - centerX;
        int dy = y - centerY;
        return dx * dx + dy * dy < radius * radius;
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    public static void showOverlay(final Context context, final int positionX, final int positionY) {
        // Passes 0 as the last argument, the same value showMessage passes for both of its
        // trailing arguments.
        notifyThrottled(context, positionX, positionY, 0);
    }

    public static void showMessage(final Context context, final String messageText, final int flags) {
        notifyThrottledText(context, messageText, flags, 0, 0);
    }

    public static void suppressBriefly() {
        // Sets an absolute deadline one second ahead; calling it after suppressFor with a longer
        // delay shortens the suppression.
        suppressUntil = System.currentTimeMillis() + 1000;
    }

    public static void suppressFor(long delayMs) {
        suppressUntil = System.currentTimeMillis() + delayMs;
    }

    public void showPendingText() {
        // Does nothing until the overlay is fully shown and not busy, so a pending path waits for
        // a later call instead of being lost.
        if (!fullyShown || busy || pendingPath == null) return;
        boolean neverEdit = settings.prefs.getBoolean("never_edit", true);
        notifyThrottledText(appContext, pendingPath, neverEdit ? 1 : 0, R.drawable.ic_info_outline_24dp, 0);
        // Before Android O, with never_edit set, the same text is sent three times in all.
        if (neverEdit && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notifyThrottledText(appContext, pendingPath, 1, R.drawable.ic_info_outline_24dp, 0);
            notifyThrottledText(appContext, pendingPath, 1, R.drawable.ic_info_outline_24dp, 0);
        }
        // Cleared after sending so each pending path is shown only once.
        pendingPath = null;
    }

    Drawable getFavBackground() {
        // A stored value of 1 forces a reload even when an image is cached; it is rewritten to 2
        // first, so a missing file still clears the request and returns null.
        if (favBackground == null || settings.prefs.getInt("bg_image_fav", 0) == 1) {
            settings.prefs.edit().putInt("bg_image_fav", 2).apply();
            if (!new File(settings.filesDir, "bg_fav.png").exists()) {
                return null;
            }
            (backgroundBitmap3 = BitmapFactory.decodeFile(settings.filesDir.getPath() + "/bg_fav.png")).setDensity(settings.metrics.densityDpi);
            BitmapDrawable drawable = favBackground = new BitmapDrawable(settings.resources, backgroundBitmap3);
            Shader.TileMode mode = Shader.TileMode.MIRROR;
            // Mirror tiling on both axes fills a larger area without hard seams at the edges.
            drawable.setTileModeXY(mode, mode);
        }
        return favBackground;
    }

    public Class<?> getButtonClass() {
        // Any transparency picks ButtonExit; the default 0xff000000 has alpha 255 and picks
        // OpaqueButtonExit.
        return Color.alpha(backgroundColor) < 255 ? ButtonExit.class : OpaqueButtonExit.class;
    }

    public boolean animateScroll(int target) {
        // Scrolling onto the far side slot triggers the side action and springs back afterwards
        int reset = (ambientMode3 && !busy && bubbleSlot > 0 && target == (rightSide ? 0 : screenSize.x + scrollLimit + (bubbleSlot > 1 ? ambientOffset : 0))) ? 1 : 0;
        // Vertical layouts use the frame as a NestedScrollView and scroll on Y; horizontal ones
        // scroll on X.
        if (verticalLayout) {
            ((NestedScrollView) mContentFrame).u(0);
            ((NestedScrollView) mContentFrame).U(0, target);
        } else {
            ((HorizontalScrollView) mContentFrame).smoothScrollTo(target, 0);
        }
        if (reset != 0) {
            // Blocks ambient handling while the side action runs and the frame springs back.
            ambientAllowed = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After one second the frame jumps back to its resting position, drawerOffset
                    // on the right or scrollLimit on the left.
                    mContentFrame.setScrollX(rightSide ? drawerOffset : scrollLimit);
                }
            }, 1000);
            // Fallbacks run in order: the side action, then stored links, then voice assist; the
            // first that succeeds ends the method with true.
            if (settings.launchSideAction(true)) return true;
            if (settings.prefs.getInt("other_side", 0) > 4 && settings.prefs.contains("long_app_name")) {
                // The second link falls back to the voice assist action when none is stored.
                settings.pendingLinks = new String[]{settings.prefs.getString("long_link0", ""), settings.prefs.getString("long_link1", "android.intent.action.VOICE_ASSIST")};
                try {
                    settings.openLinks(null, null, handler, null, null);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            launchVoiceAssist(appContext);
            return true;
        }
        // Only scrolls that hit the side slot under the conditions above return true.
        return false;
    }

    public BubbleInfo createBubble(int padding, boolean highlighted, View view, boolean customFont, boolean centered) {
        BubbleInfo bubble = new BubbleInfo(activeBubbleId, (TextView) view.findViewById(R.id.title),
                (TextView) view.findViewById(R.id.text), Boolean.valueOf(highlighted));
        // Horizontal padding goes on the outer side and the text's padding on the inner side,
        // swapping when mirrored; top padding is fullHeight / 40, so 400 gives 10 pixels.
        if (mirrored) {
            view.setPadding(0, fullHeight / 40, padding, 0);
            bubble.text.setPadding(padding, 0, 0, 0);
        } else {
            view.setPadding(padding, fullHeight / 40, 0, 0);
            bubble.text.setPadding(0, 0, padding, 0);
        }
        // The alert colors apply only to highlighted bubbles while an alert state exists.
        if (highlighted && BubbleWatchFaceService.alertState != null) {
            bubble.text.setTextColor(-65536);
            bubble.title.setTextColor(-65536);
            ((ImageView) view.findViewById(R.id.icon)).setColorFilter(-65536);
        }
        if (centered) {
            // Gravity 1 centers title and text horizontally.
            bubble.title.setGravity(1);
            bubble.text.setGravity(1);
            bubble.title.setPadding(mirrored ? padding : 0, 0, mirrored ? 0 : padding, 0);
        }
        if (customFont && settings.typeface != null && settings.customFontEnabled()) {
            bubble.title.setTypeface(settings.typeface, settings.typefaceStyle);
        } else {
            // Without a usable custom font, ordinary bubbles get a bold title and highlighted ones
            // a normal title.
            bubble.title.setTypeface(null, !highlighted ? 1 : 0);
        }
        // A bubble built with activeBubbleId -1 is still returned but never tracked in bubbleList.
        if (activeBubbleId > -1) {
            bubbleList.add(bubble);
        }
        return bubble;
    }

    // Packs three characters into the red, green and blue bytes, keeping the alpha byte
    public int withColor(int _color, String color) {
        // Each character is shifted left and masked to one byte, so only its low five bits
        // survive: 'A' is 65, 65 << 3 is 0x208, and the mask leaves 0x08; the first character
        // lands in blue, the second in red, the third in green.
        int colorData = _color & 0xff000000;
        colorData |= (0xff & (color.charAt(0) << 3));
        colorData |= (0xff0000 & (color.charAt(1) << 19));
        colorData |= (0xff00 & (color.charAt(2) << 11));
        return colorData;
    }

    private boolean isSuspended() {
        // Zero means never suspended; only a timestamp later than now counts.
        return idleSince > 0 && idleSince > System.currentTimeMillis();
    }

    void resetTouchState() {
        // The actions are not cleared after running, so a later call runs them again.
        for (int i = 0; i < 2; i++) if (deferredActions[i] != null) deferredActions[i].run();
    }

    void applyBrightness() {
        // The sun alarm is scheduled before reading isDaytime.
        scheduleSunAlarm();
        // A stored value of -1 means no level is set, and no brightness is written.
        int day = settings.prefs.getInt(isDaytime ? "bright_night" : "bright_day", -1);
        boolean dimAmbient = settings.prefs.getBoolean("scheduled_dim", true);
        if (BegForPermission.canWriteSettings(appContext) && brightnessEnabled && day > -1 && (!dayNightEnabled || settings.prefs.getBoolean("day_night_bright", false))) {
            BegForPermission.putSettingSafely(appContext, settings.prefs, contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS, Math.max(day, 21) - 20);

            // The ambient level scales the same value toward 255: 64 gives 64 * 235 / 128 + 20 =
            // 137, and 128 or more caps at 255.
            if (settings.prefs.getBoolean("ambient_brightness", !dirty2) && ((isDaytime && dimAmbient) || getBrightnessMode() != Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC))
                settings.prefs.edit().putInt("dim_ambient", ambientBrightness = Math.min(day * 235 / 128 + 20, 255)).apply();
            else if (!isDaytime && dimAmbient) {
                settings.prefs.edit().putInt("dim_ambient", ambientBrightness = 255).apply();
            }

            updateBrightnessBar();
        } else {
            // Without permission or a stored level, only nighttime resets the ambient level to
            // full, and any exception there is logged instead of thrown.
            if (!isDaytime) {
                try {
                    if (dimAmbient) {
                        settings.prefs.edit().putInt("dim_ambient", ambientBrightness = 255).apply();
                    }
                    updateBrightnessBar();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs on every path, whether or not brightness was changed.
        checkBatteryUpdate();
    }

    private int scaleValue(int baseline, int value) {
        // Computed in long arithmetic and scaled by bubbleSize: baseline 400, bubbleSize 50 and
        // value 100 give 2,000,000 / 10000 = 200.
        return (int) (baseline * bubbleSize * value / 10000L);
    }

    private int computeOffset(int baseline) {
        // Evaluated left to right in ints: baseline 500, clockStyle 5, margin 20 and no step give
        // 40000 / 1000 = 40, plus 10000 / 1000 = 10, so 50.
        return baseline * 8 * 2 * clockStyle / 1000 + settings.margin * baseline / 1000 - computeStep(baseline);
    }

    private long computeDuration(int baseline) {
        int style = clockStyle;
        long duration;
        if (style < 0) {
            // A negative clock style sizes from baseSize and sizeScale instead of from the style.
            duration = settings.baseSize * settings.sizeScale * baseline / 6400L;
        } else {
            // The factor falls as the style rises, with a small boost above 50: style 30 gives 70,
            // style 80 gives 100 + 6 - 80 = 26, then scaleValue multiplies by baseline and
            // bubbleSize.
            duration = scaleValue((style > 50 ? 100 + (style - 50) / 5 : 100) - style, baseline);
        }
        return duration;
    }

    private int computeStep(int baseline) {
        // With padInside off, the divisor 999999 makes the step zero for ordinary values; with it
        // on, inset 30 and baseline 400 give 4 in layout mode 0 and 2 otherwise.
        int k = settings.inset * baseline / (padInside
                ? (settings.layoutMode == 0 ? 3000 : 6000)
                : 999999);
        return k;
    }

    private boolean isPastThreshold(int drawerWidth) {
        // The threshold is just under half of the usable width: a width of 400 with favoriteOffset
        // 10 gives 380 * 10 / 21 = 180.
        int _drawerWidth = (Math.min(screenWidth, centerOffset) - favoriteOffset * 2) * 10 / 21;
        return drawerWidth >= _drawerWidth;
    }

    private boolean isNearAnimatedTarget() {
        int mode = rightSide ? drawerOffset : scrollLimit;
        // Uses the tracked scrollX field rather than reading the view, so it reflects the last
        // recorded position.
        return Math.abs(scrollX - mode) < 2;
    }

    public boolean isHorizontallyAtTarget() {
        int targetPosition = rightSide ? drawerOffset : scrollLimit;
        return Math.abs(mContentFrame.getScrollX() - targetPosition) < 2;
    }

    public boolean isNearTarget() {
        int target = rightSide ? drawerOffset : scrollLimit;
        // Vertical layouts compare the Y scroll against the same target that horizontal layouts
        // use for X.
        int other = verticalLayout ? mContentFrame.getScrollY() : mContentFrame.getScrollX();
        return Math.abs(other - target) < 2;
    }

    public void scheduleUpdate(boolean fade, int target) {
        // Passes null as the third argument of scheduleBubbleUpdate.
        scheduleBubbleUpdate(fade, target, null);
    }

    void cancelRefresh() {
        handler.removeCallbacks(refreshTask);
    }

    public void cancelDelayedTask() {
        handler.removeCallbacks(delayedTask);
    }

    void rebuild(boolean full) {
        rebuildViews(full, full);
    }

    void cancelJob(int jobId) {
        JobScheduler scheduler = jobScheduler;
        // Tolerates a missing scheduler, unlike cancelAllJobs, which needs jobScheduler already
        // set.
        if (scheduler != null) {
            scheduler.cancel(jobId);
        }
    }

    void cancelAllJobs() {
        jobScheduler.cancelAll();
    }

    public void cancelHide() {
        handler.removeCallbacks(hideTask);
    }

    private boolean shouldSwitchLayout(int drawerWidth) {
        // All four conditions must hold; with centerOffset 220 the drawer must be wider than 100.
        return centerOffset != screenWidth && WordClock.mode > 4 && bubbleShape == 18 && drawerWidth > centerOffset * 5 / 11;
    }

    private int pickBrightest(int a, int b, int c) {
        float a2 = BubbleManager.luminance(a), b2 = BubbleManager.luminance(b), c2 = BubbleManager.luminance(c);
        // Ties go to b over c, b over a, and c over a, so the earlier argument does not always
        // win.
        int result = b2 >= c2 ? (b2 >= a2 ? b : a) : (c2 >= a2 ? c : a);
        return result;
    }

    // The active window may wrap past midnight, when its end lies before its start
    boolean isActiveAt(int chargeState, int startTime) {
        // Day bit chargeState - 1 must be set, so 3 tests mask 4; when the window's end is before
        // its start it wraps midnight, e.g. start 1320 and end 360 accept 60.
        return (activeDays & (1 << chargeState - 1)) != 0 && (endMinute > lastSensorStamp ? (startTime >= lastSensorStamp && startTime <= endMinute) : (startTime <= endMinute || startTime >= lastSensorStamp));
    }

    private void cancelAnimation() {
        // Only the animator matching the current direction is cancelled, and only while the
        // overlay is shown or fading out.
        if (overlayShown || fadingOut) {
            (fadingOut ? fadeOutAnimator : fadeInAnimator).cancel();
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        // Routes cancellation through the end handler so the same cleanup runs either way.
        onAnimationEnd(null);
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // Returning false asks the scheduler not to reschedule a job that was stopped.
        return false;
    }

    /**
     * Draws arrows in the background so bitmap creation and drawing stay off the main thread.
     */
    class ArrowDrawTask extends AsyncTask {
        Drawable arrowDrawable = null;

        @Override
        protected Object doInBackground(Object[] objects) {
            drawArrows();
            return null;
        }

        private void drawArrows() {
            if (watchFaceState.active && animationsEnabled) {
                // The arrow tint is whichever of the three digital clock colors has the highest
                // luminance.
                int color = pickBrightest(settings.prefs.getInt("cf_digital_hour", -12303292),
                        settings.prefs.getInt("cf_digital_minute", -3407872),
                        settings.prefs.getInt("cf_digital_second", -3355648));
                for (int i = 0; i < 2; i++) {
                    // Each of the two bitmaps is rebuilt when missing or when the brightest cached
                    // color differs from the current one; the old bitmap is recycled first.
                    if (watchFaceState.bgBitmaps[i] == null ||
                            color != pickBrightest(cachedHourColor, cachedMinuteColor, cachedSecondColor)) {
                        if (watchFaceState.bgBitmaps[i] != null)
                            watchFaceState.bgBitmaps[i].recycle();

                        watchFaceState.bgBitmaps[i] = Bitmap.createBitmap(
                                screenSize.y / BubbleWatchFaceService.arrowScale,
                                screenSize.y / BubbleWatchFaceService.arrowScale, Bitmap.Config.ARGB_8888);
                        Canvas arrowCanvas = new Canvas(watchFaceState.bgBitmaps[i]);
                        // A null drawable leaves the new bitmap blank but still stored.
                        Drawable drawable = o.a_2.b(appContext, R.drawable.arrow_left);

                        if (drawable != null) {
                            drawable.setBounds(0, 0, screenSize.y / BubbleWatchFaceService.arrowScale,
                                    screenSize.y / BubbleWatchFaceService.arrowScale);
                            drawable.setTint(color);
                            // Slot 0 is rotated 90 degrees and slot 1 is rotated 270 degrees, both
                            // around the same pivot, so they point opposite ways.
                            arrowCanvas.rotate(90 + 180 * i, screenSize.y / BubbleWatchFaceService.arrowCenter,
                                    screenSize.y / BubbleWatchFaceService.arrowCenter);
                            drawable.draw(arrowCanvas);
                        }
                    }
                }
            }
        }

        private void advanceLayout(int count) {
            // Marks the layout invalid before rebuilding so the rebuild recomputes it.
            settings.layoutValid = false;
            if (layoutAttempts < 4) {
                // On the fourth attempt, an empty result with auto layout off turns auto_layout on
                // in preferences.
                if (layoutAttempts > 2 && count == 0 && !autoLayout) {
                    settings.prefs.edit().putBoolean("auto_layout", true).apply();
                }
                // Attempts 0 and 1 rebuild partially and attempts 2 and 3 rebuild fully; from 4 on
                // nothing happens.
                rebuild(layoutAttempts > 1);
                layoutAttempts++;
            }
        }
    }

    class StepCountTask extends AsyncTask {
        int mStepsCount = -1;

        @Override
        protected Object doInBackground(Object[] params) {

            // Blocks for up to ten seconds, which is why it runs in doInBackground.
            DailyTotalResult result = Fitness.HistoryApi.readDailyTotal(apiClient, DataType.TYPE_STEP_COUNT_DELTA).await(10, TimeUnit.SECONDS);
            if (result.getStatus().isSuccess()) {
                compactMode = true;
                try {
                    DataSet totalSet = result.getTotal();
                    // An empty total counts as zero steps rather than a failure.
                    mStepsCount = totalSet.isEmpty()
                            ? 0
                            : totalSet.getDataPoints().get(0).getValue(Field.FIELD_STEPS).asInt();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any read failure turns to registerStepSensor(false) instead of leaving the
                    // count unknown.
                    registerStepSensor(false);
                }
            } else {
                registerStepSensor(false);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Only positive totals are recorded; zero and the initial -1 are both ignored.
            if (mStepsCount > 0) {
                recordStep(mStepsCount, true);
            }
            super.onPostExecute(o);
        }
    }

    class StepRecord {
        long startTime, steps;

        public StepRecord(String saved) {
            // Parses a "start:steps" string, so "1000:250" gives 1000 and 250; extra fields are
            // ignored, a missing colon throws an index error, and non-numbers throw
            // NumberFormatException.
            String[] items = saved.split(":");
            startTime = Long.valueOf(items[0]);
            steps = Long.valueOf(items[1]);
        }

        public StepRecord(long startTime1, long stepCount) {
            startTime = startTime1;
            steps = stepCount;
        }
    }
}
