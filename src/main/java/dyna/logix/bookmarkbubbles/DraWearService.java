/*
 * Holds the state of a job service that is also its own touch listener and animator callback
 * target. Its static fields keep overlay layout, clock, weather, font, sound and wake settings for
 * the whole process, while its instance fields keep the views, animators, handlers, receivers and
 * runnables of one running service. Two inner helpers support it: StepRecord turns "first:second"
 * text into two longs, and StartFlags pairs a color with a derived transparency bit and eight
 * plain flags. The font and weather tables are fixed arrays that code reads by index or by key.
 */
package dyna.logix.bookmarkbubbles;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import android.content.Intent;
import android.hardware.SensorEvent;
import android.os.AsyncTask;
import android.support.wearable.complications.ComplicationData;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import androidx.core.widget.NestedScrollView;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.wear.SettingsActivity;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;
import android.widget.Toast;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.NotificationManagerCompat;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.fitness.Fitness;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.AudioManager;
import android.media.ToneGenerator;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import dyna.logix.bookmarkbubbles.shared.MessageListenerService;
import dyna.logix.bookmarkbubbles.shared.AppSettings;
import androidx.palette.graphics.Palette;
import dyna.logix.bookmarkbubbles.shared.ToastCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import java.util.Calendar;
import android.graphics.drawable.Icon;
import android.provider.Settings;
import android.support.wearable.complications.ProviderUpdateRequester;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Location;
import android.os.BatteryManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import androidx.appcompat.content.res.AppCompatResources;
import android.graphics.Typeface;


import java.util.Locale;
import android.content.pm.ActivityInfo;
import android.support.wearable.complications.ComplicationProviderInfo;
import android.support.wearable.complications.ProviderInfoRetriever;
import java.io.File;
import java.util.Iterator;
import java.util.concurrent.Executor;
import android.app.job.JobInfo;



import android.graphics.PixelFormat;
import android.view.Gravity;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import android.app.job.JobParameters;
import java.util.HashSet;
import android.graphics.Shader;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.result.DailyTotalResult;
import android.widget.TextClock;


/**
 * Extending JobService and implementing the touch, animator-update and animator-lifecycle
 * interfaces lets one object act as the scheduled job and as the receiver of those callbacks. All
 * static fields below are shared by every instance in the process and keep their values from one
 * instance to the next.
 */
public class DraWearService extends JobService implements View.OnTouchListener, ValueAnimator.AnimatorUpdateListener,
        Animator.AnimatorListener {
    // Overlay window type: application overlay on newer releases, phone window before that.
	// window type for the overlay: application overlay on O and later, phone window before
    // TYPE_APPLICATION_OVERLAY on Android O and later, TYPE_PHONE before
    // TYPE_APPLICATION_OVERLAY from Android O on, TYPE_PHONE before
    /**
     * On API 26 and later, overlays must use TYPE_APPLICATION_OVERLAY, so TYPE_PHONE is used only
     * below that level.
     *
     * The window type used for the overlay is chosen once, at class load, from the SDK level: one
     * value above 25 and another at 25 or below.
     *
     * Fixed when the class loads: above N_MR1 (Android O and later) overlay windows must use
     * TYPE_APPLICATION_OVERLAY, so TYPE_PHONE is used only on older releases.
     *
     * On API levels above 25 the raw window type 2038 is used instead of TYPE_PHONE.
     *
     * API levels above 25 need TYPE_APPLICATION_OVERLAY for app overlay windows, because
     * TYPE_PHONE is deprecated for that use from Android 8.0; older levels keep TYPE_PHONE.
     */
    public static final int overlayWindowType =
            Build.VERSION.SDK_INT > 25
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;

    public static boolean canAnimate = true;

    /**
     * Read and reset at the end of onDestroy to decide whether to start the service again.
     */
    static boolean restartOnDestroy = false;

    public static boolean
            minuteColorMode = false;

	/**
	 * The view attached to the window manager; every updateViewLayout call here passes it with
	 * layoutParams.
	 */
    public static FrameLayout rootLayout = null;

    public static boolean busy = false;
    public static boolean serviceAlive = false;
    /**
     * One shared Point object, so a change through this reference is seen by every holder of it
     * unless the field is replaced.
     *
	 * Width is the divisor for tap thresholds and animation durations, so it must be set before
	 * touches arrive.
     *
     * Starts at 0×0; showPreview uses it for the preview window size, the horizontal wraparound
     * and the screen centre, so it must hold the real size before a preview is shown.
     */
    public static Point screenSize = new Point(0, 0);
    public static Bitmap backgroundBitmap2;
	/**
	 * Mirrors the scroll geometry: on the right side the open edge is at scroll 0 or startScroll,
	 * on the left side it is at scrollLimit.
	 *
     * True when the panel lives on the right edge; switching sides in onStartCommand triggers a
     * full refresh and reset.
	 */
    public static boolean rightSide = false;

    /**
     * Assigned in onCreate only after the first-run and permission checks have passed.
     *
     * This is the one live service that the static helpers cancelPendingRunnable and resetAll act
     * on; resetAll sets it to null, after which both skip their instance work.
     */
    public static DraWearService instance2 = null;
    /**
     * Taps on the face's left or right third count as taps in its middle (open the panel) unless
     * the drawer's stripe is on that side.
     */
    public static boolean leftEdgeTap = true, rightEdgeTap = true;
    /** The watch face is visible (set by the face, cleared by resetAll). */
    public static boolean watchFaceVisible = false;
    /** The same live service under the name the watch face reads it by; set together with instance2. */
    public static DraWearService serviceInstance = null;
    /**
     * Delay in milliseconds before the next clock and battery refresh; while it is zero,
     * refreshClockAndBattery stops right after its idle check.
     *
     * Zero means no clock job is scheduled; onStartCommand sets 60000 when it schedules job 721,
     * so repeated commands do not schedule it again.
     *
     * Forced to 60,000 ms when a layout produces battery or date text and no interval was set.
     */
    public static long burnInInterval = 0;
    public static int normalHeight = -1;
	/**
	 * Redraw target of redrawRunnable; its nextTime field sets when the next redraw is posted.
	 */
    static HandlerHolder bubbleView2 = null;
    /**
     * The lock is private but wakeLockHeld is public and separate, so the flag matches the lock's
     * real state only where code updates both together.
     */
    private static PowerManager.WakeLock wakeLock = null;

    /**
     * The three cached hand colors feed pickBrightest, whose result tints the scroll arrows added
     * after the main layer is built.
     *
     * Static fields with no initializer start at 0, false or null, and readers see those defaults
     * until some code assigns them.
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
	/**
	 * Window height used while a finger is down in watch face mode. normalHeight is raised to at
	 * least this value, and settleRunnable later sets the height back to normalHeight unless the
	 * panel is expanded.
	 */
    public static int fullHeight;
    /**
     * 13 minutes, that is 780,000 milliseconds.
     *
     * resetAll restores this same default, so a value changed at run time lasts only until the
     * next reset.
     *
     * Default job delay in milliseconds (13 minutes). recordStep uses a third of it (260000 ms) as
     * the minimum gap between history records and a fifth (156000 ms) as the fast-sampling delay.
     *
     * 13 minutes, which is 780000 ms: the default delay for job 722 and the cap applied to most
     * delays computed in computeNextDelay.
     *
     * Starts at 780000 ms. onCreate sets it to 390000 ms or 780000 ms depending on the
     * "stand_high" preference.
     */
    public static long idleTimeout = 13 * 60 * 1000;
    public static boolean brightnessEnabled = true;
    public static boolean showColon = true;
    public static boolean autoScrollEnabled = true;
    /**
     * A negative value makes refreshClockAndBattery use a fixed one-minute interval instead of the
     * battery-based estimate.
     *
     * Checked against 0 before use, so a negative value turns off the charge-based inactivity
     * timing in computeNextDelay.
     *
     * Both hold wall-clock milliseconds from System.currentTimeMillis.
     *
     * A negative value, together with the full_clock_charger preference, forces merged favorites
     * in watch face mode.
     */
    public static long chargeEndTime = 0;
    /**
     * Holds a rotation in degrees, one of -90, 0, 90 or 180, chosen from the charger_rotation
     * preference on square screens and applied to the main layer; arrows and the overlay holder
     * rotate by its negative to stay upright.
     *
     * showPreview recognises only 90, -90 and 180 here; any other value leaves the preview centre
     * where the tapped view is.
     *
     * Used by drawPanel as a rotation in degrees, applied around the canvas centre when the canvas
     * is square.
     */
    public static int cardIndex = 0;
    public static boolean dimmed = false;
    public static boolean burnInActive = false;
    public static String lastLocationKey = null;
	/**
	 * True when the panel is a window overlay. When false, a closing drag finishes hostActivity
	 * instead of moving the window.
	 *
     * Static flags read across the ambient and overlay paths; `ambientMode3` selects the activity
     * `launchActivity` opens and changes how `updateTileComponents` treats the first two tile
     * groups.
	 */
    public static boolean overlayShown = false;
    /**
     * Rightmost scroll position of the drawer, recomputed at the end of every layout pass.
     *
	 * Scroll offset of the panel edge in the left-side layout. The snap listener treats a scroll
	 * more than 5 px past it as overscroll into extra pages.
     *
     * Right edge of the horizontal scroll range; showBubble subtracts half the visible width from
     * it to centre the view.
     *
     * Horizontal layout offset for layer 0 when rightSide is false; drawerOffset is used instead
     * when it is true.
     *
     * Horizontal scroll applied to the container on the first left-side touch; it is also the base
     * of the quick panel scroll target.
     *
     * Resting scroll position on the left side; the other side rests at drawerOffset.
     */
    static int scrollLimit = 0;
    /**
     * Index 0 is the main layer sized to the screen, index 1 the secondary layer sized from
     * innerWidth and innerHeight; both are emptied and refilled by each layout pass.
     *
	 * Only layer 0 is touched here: its children are reordered when layers are cycled in
	 * layoutMode 20.
     *
     * Index 0 is the layer that hosts cardView, is measured and laid out in drawPanel, and must be
     * non-null before removePanel does anything.
     *
     * Two panel holders: index 0 gets the favorites background, and index 1 gets the archive
     * background and must exist for the layout to continue.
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
     *
     * A 2x2 array whose four Paint slots start null, so each one must be assigned before it is
     * drawn with.
     */
    public static Paint[][] bubblePaints = new Paint[][]{{null, null}, {null, null}};
    /**
     * True only when an ambient row shows a time pattern containing seconds and has a paint in the
     * active set.
     */
    public static boolean hasSecondsClock = false;
    /**
     * Keeps its last value across service instances because it is static.
     */
    public static PanelHost ambientLayer = null;
    public static boolean ambientMode3 = false;
	/**
	 * While true, redrawRunnable and settleRunnable do nothing, so a closing animation is not
	 * interrupted.
	 */
    public static boolean ambientMode4 = false;
    public static boolean ambientActive = false;
    public static BubbleWatchFaceService.WatchFaceEngine watchFaceState = null;
    public static boolean ambientLocked2 = false;
	/**
	 * When true, a touch on a bubble goes to handleLockedTouch unless its tag action is
	 * "lock_bubble", or "hide" with lockBlocksHide false. The touch listener's final return also
	 * reports every event as consumed while locked.
	 */
    public static boolean locked = false;
    public static boolean autoLock = false;
    /**
     * When set, the ambient step ring in updateSteps gets a stroke width of 0 instead of 2.
     */
    public static boolean thinStroke = false;
    public static boolean autoLayout = true;
    /**
     * The value 0xffffff has a zero alpha byte; clock placement overwrites it with 0 or the
     * cf_digital_back preference.
     *
     * 16777215 is 0x00FFFFFF, which is white with alpha zero. Passed to ColorFlags.setColor, it
     * would set transparent to true.
     *
     * The alpha byte is zero here. Every (backColor & 0xFF000000) == 0 test treats that as a
     * transparent background, which turns on text shadows and the rim stroke.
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
    public static boolean clickPending = false;
    /**
     * Replaced with a fresh list at the start of every layout pass; the ambient bubble callback
     * iterates it to refresh renderers.
     *
     * A LinkedList keeps items in the order they were added and allows cheap removal at the head.
     * The list object is created once and shared by all users of the class.
     *
     * resetAll assigns a new list rather than clearing this one, so any code still holding the old
     * list keeps its items.
     *
     * closePreview trims this list back to baseItemCount, so items appended while a preview is
     * open are dropped when it closes.
     *
     * Shared list that removePanel prunes of every entry whose id matches activeBubbleId.
     *
     * createBubble appends here only when activeBubbleId is above -1.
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
     *
	 * -1 by default. Paging listeners are swapped only when it is positive and currentPage is zero
	 * or more.
     *
     * -1 means the side layout must be recomputed; otherwise it holds 0 to 3, taken from the low
     * two bits of the other_side preference in watch face mode.
     *
     * Values above zero enable the side action in animateScroll, and values above 1 add
     * ambientOffset to its target.
     */
    public static int bubbleSlot = -1;
    public static boolean panelVisible = false;
    public static String pendingPath = null;
    public static boolean largeClock = false;
    public static FrameLayout backgroundView = null;
    public static boolean animationsEnabled = true;
    /**
     * Length in minutes of the inactivity window that computeNextDelay measures steps over; it is
     * multiplied by 60000 wherever milliseconds are needed.
     */
    public static int complicationMinutes;
    public static int faceWidth;
    public static boolean ambientLocked=false;
    /**
     * Two text values, one per info slot, indexed 0 and 1. They are refreshed from the
     * "info_value1" and "info_value2" preferences, and the current entry is the fallback when a
     * key is missing.
     *
     * dateLabels, timeTextViews, timeTexts and pressedStates all have length two, so index 0 and
     * index 1 are their only valid slots.
     */
    public static String[] infoValues={"", ""};
    public static long lastBurnInTime=0;
    public static long increasedVibration=0;
    public static boolean noBubblesAmbient=false;
    public static boolean transparentAmbient=false;
    public static MediaPlayer alarmPlayer=null;
    /**
     * One pending runnable per info slot. ArrowDrawTask removes each non-null entry from handler
     * and nulls it on every rebuild, so a stale action cannot fire after the layout changes.
     *
     * Two slots that resetTouchState runs in order; a null slot is skipped.
     */
    static Runnable[] deferredActions={null, null};
    public static boolean fitEnabled=false;

    /**
     * Set by `buildAmbientView` when the ambient background color preference has an alpha byte
     * below fully opaque.
     */
    public static boolean hasBackgroundAlpha;
    public static View overlayView = null;
    public static int cachedSizeLevel = 3;
    public static int watchFaceType = 2, backgroundStyle = 2;
    /**
     * The start command hides the overlay panel only while this is not 1.
     */
    public static int openPanelEdge = 0;
    /**
     * While true, edge 0 is promoted to 1 and a cloud edit does not launch KeepScreenActivity
     * again.
     */
    public static boolean cardEnabled = false;
    public static FrameLayout ambientLayout = null;

    public static boolean noBackground = false;
    public static boolean inCenter = false;
    public static int brightnessSize = 0;

    public static boolean throttleEnabled = true;

    /**
     * Holds either a notification resource id (`notifyThrottled`) or a text length
     * (`notifyThrottledText`), so a pending entry from one method can be matched or cleared by the
     * other.
     */
    static int lastTextLength = 0;
    /**
     * Time of the last suppressed message; reset to 0 after any shown message, so only the first
     * repeat within 10 s gets through.
     */
    static long lastAlertTime = 0L;

    public static String labelText = "";
    public static GradientDrawable backgroundShape = null;
	public static int bandHeight;
    /**
     * Computed as min(baseSize / 50, 3) in inflateFace. cachedSizeLevel is set to -1 whenever this
     * level changes.
     */
	public static int sizeLevel = 3;
    /**
     * The starting value -3 is also what resetAll restores.
     *
     * Starts at -3, outside the range of any list index, so it can be told apart from a real
     * position.
     */
	public static int currentIndex = -3;
	public static boolean dragging = false;
    /**
     * A static reference keeps the referenced service reachable, and so its views and handlers
     * too, until the field is set back to null. activeService below does the same.
     *
     * Static handle to the running service, shared with classes that are not given a reference.
     */
	public static DraWearService instance = null;
    /**
     * Per complication slot; a tag beginning with '@' makes handleAction send that slot's
     * complication intent and not fall back to button 5.
     */
	public static String[] bubbleTags = {null, null};
    /**
     * -16777216 is 0xFF000000, the same value as Color.BLACK: fully opaque black.
     *
     * The high byte is the alpha that the seek bar rewrites in mode 1, keeping the low 24 colour
     * bits; the full value is stored under bg_favorites.
     *
	 * Any nonzero alpha here makes resizeWindow a no-op.
     *
     * Opaque black; startHideTimer only arms the hide timer while the top bit of the alpha byte is
     * set, that is while alpha is at least 0x80.
     *
     * Only its alpha byte is read, in the overlay width check of onStartCommand.
     *
     * Only the alpha byte is read by getButtonClass; the default is fully opaque.
     *
     * Opaque black (0xFF000000). The layout pass tests its alpha byte: a zero alpha, or an alpha
     * below 0x80 without forceRotation, disables rotation.
     */
	public static int backgroundColor = 0xff000000;
	public static long lastHideTime = 0;
    /**
     * Static, so double-tap detection in handleAction works across calls; two taps less than 700
     * ms apart count as a double tap.
     *
	 * Time of the last tap on a "hide" target in watch face mode. A second such tap within 700 ms
	 * is treated as a double tap in the touch listener.
     */
    public static long lastTapMillis;
	/**
	 * Titles containing this separator never count as instant in updateComplicationCard.
	 */
    public static String separator = "~";
    /**
     * Wall-clock millisecond deadline of a cloud edit window; zero means no window.
     *
     * Holds an absolute time in milliseconds; isSuspended treats any value later than now as
     * suspended.
     */
    public static long idleSince = 0;
    public static boolean postAutoScroll = true;
    /**
     * Set once the inactivity window is first exceeded; while set, the reminder and the fast
     * job-722 polling are not repeated.
     */
    public static boolean fastSampling = false;
    /**
     * 255 is the top of the 0 to 255 alpha range, which means fully opaque.
     *
     * Stays within 40..255 when set from the bar in ambient mode. In the other mode it is derived
     * as progress*235/128+20, capped at 255.
     */
    public static int ambientBrightness = 255;
    public static boolean firstLaunch = true;
    public static boolean ambientMode2 = false;
    public static boolean clearBackground = false;
    /**
     * A value of -1 means no active bubble, so both the complication toggle in hidePanel and the
     * list pruning in removePanel are skipped.
     *
	 * -1 means no notification is selected. Card swipes then act only if
	 * PhoneNotificationTextReceiver holds a notification text.
     *
	 * -1 means no slot. -2 marks the placeholder card, which may be built without any complication
	 * and shows setup text.
     *
     * -1 means no bubble is active; scheduleBubbleUpdate compares slot ids against it.
     *
     * -1 means bubbles built now are not recorded in bubbleList.
     */
    public static int activeBubbleId = -1;
    /** True while a watch screen that is opened over the bubbles (NagActivity, ContactActivity) is in front; it clears it when paused. */
    public static boolean pendingRefresh;
    /** The drawer page is shown; a button press that leaves the panel hidden clears it (LongPress). */
    public static boolean drawerVisible;
    /** A button's second press is held back while its first one acts; the second press clears it (LongPress). */
    public static boolean secondPressBlocked;
    /**
     * Also holds the bitmap behind favBackground, so both stay set together once an image is
     * loaded.
     */
    static Bitmap backgroundBitmap3 = null;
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
    public static boolean autoCloseEnabled = false;
    /**
     * Bit 1 makes refreshClockAndBattery read the battery even without battery views, and it also
     * triggers a complication update whenever the percentage changes.
     *
     * Bit value 2 gates the phone battery complication update in onStartCommand.
     *
     * Packed as a single byte so several face options share one value.
     */
    public static byte faceFlags = 0;
    public static AnimationTicker hostActivity = null;
    public static boolean hourlyMode = false;
    public static int idleTicks = 0;
	public static boolean reducedSensitivity = false;
	public static boolean showTitle = false;
	public static int peekOffset;
    public static int ambientHourColor;
    public static int ambientMinuteColor;
    /**
     * While this time is in the future, fast sampling polls every 30 s. Saves stay suppressed
     * until 6.5 minutes after it.
     *
     * While pauseEnabled is set and this is above zero, updateSteps uses one fixed color instead
     * of the goal-progress color.
     *
     * Until this moment scheduleNextUpdate keeps the 30 s fast polling; after it, the delay climbs
     * back toward idleTimeout.
     */
    public static long inactiveUntil = 0L;
    /**
     * bubbleCount2 is read when baseWidth is computed, before onCreate sets it to 5 or 15, so that
     * width uses the value left by the previous instance, which is 5 on the first creation.
     *
     * Pixels added to the stripe width and to the hidden and offscreen positions, so a closed
     * panel sits just past the screen edge.
     */
    public static int bubbleCount2 = 5;
    /**
     * Set to null when reloading the watch face complications throws.
     */
    public static int[] bubbleAngles = null;
    public static boolean dayNightEnabled = false;
    /**
     * Absolute deadline in milliseconds, overwritten (not extended) by suppressBriefly and
     * suppressFor.
     */
    public static long suppressUntil = 0;
    /**
     * When false, showPreview gives the preview container an opaque black background; when true,
     * startHideTimer always uses the 9800 ms delay.
     */
    public static boolean transparentBackground = false;
    public static BubbleManager controller = null;
    public static boolean holdOpen = false;
    public static boolean pauseEnabled = false;
    /**
     * Number of non-clock jobs currently inside onStartJob that share the static wake lock.
     */
    private static int wakeLockCount = 0;
    public static boolean inCall = false;
    public static boolean scrolling = false;
    public static boolean overlayPaused = false;
    public static FrameLayout shadowLayout = null;
    public static boolean wristGesture = false;
    public static boolean tiltActive = false;
    public static long lastWakeTime = 0L;
    public static long lastScreenOff = 0L;
    static boolean soundEnabled = true;
    public static boolean vibrating = false;
    public static boolean torchOn = false;
    public static boolean flashlightMode = false;
    public static boolean autoHide = true;
    public static boolean started = false;
    public static int textLines = 2;
    public static boolean theaterMode = false;
    public static boolean silentMode = false;
    public static boolean playing = false;
    public static boolean timerActive = false;
    public static boolean notificationsEnabled = true;
    public static long lastNotificationTime = 0L;
    public static boolean wakeLockHeld = false;
    public static boolean lowBattery = false;
    public static boolean pluggedIn = false;
    public static int badgeCount = 0;
    public static boolean showBadges = true;
    static boolean shuttingDown = false;
    public static boolean clockVisible = true;
    static long lastStepTime = 0L;
    static long lastStepSync = 0L;
    public static int stepGoal = 0;
	public static int introState = 0;
	public static boolean firstRun = true;
	/**
	 * Each flag blocks one swipe direction in the watch face swipe handling; with both set, only
	 * vertical swipes can act.
	 */
	public static boolean blockRightSwipe = false;
	public static boolean blockLeftSwipe = false;
	public static boolean autoRedraw = true;
	static boolean lockBlocksHide = true;
	/**
	 * The value 20 turns a hide tap outside the centre circle into a cycle of the bubble layers.
	 */
	public static int layoutMode = 2;
	/**
	 * When set, the listener consumes the down event, and a short tap closes the panel to
	 * closedOffset and clears the flag.
	 */
	public static boolean tapToRestore = false;
	public static boolean hideOnTap = true;
	public static boolean stepsStale = false;
    // Per font: name key followed by four layout metrics.
    static final Object[][] cityPresets = {{"banner", 180, 280, 549, 0}, {"bodiem", 180, 226, 368, 10},
            {"faster", 170, 227, 500, 29}, {"indepe", 180, 227, 563, 59}, {"monoto", 165, 230, 460, 10},
            {"patrio", 170, 230, 511, 15}, {"sancre", 180, 200, 511, 0}, {"specia", 180, 159, 351, 96},
            {"starst", 170, 240, 550, 88}, {"sunshi", 170, 177, 260, 14}, {"cow12", 170, 177, 260, 14},
            {"banger", 180, 226, 527, 76}, {"cabins", 165, 276, 600, 72}, {"coming", 180, 281, 539, 139},
            {"dotted", 180, 265, 547, 109}, {"londri", 180, 270, 558, 60}, {"poiret", 155, 280, 580, 32},
            {"presss", 175, 241, 560, 0}, {"alien1", 173, 277, 467, 0}, {"flubbe", 173, 277, 467, 0},
            {"beep12", 175, 240, 560, 21}, {"advent", 175, 240, 410, 35}, {"classi", 175, 240, 410, 35},
            {"kbyte3", 175, 240, 560, 21}};
    /**
     * A boxed Character array of 25 entries: the ten digits, letters, punctuation, the degree sign
     * U+00B0 and a newline. Order matters for any code that maps a character to its position here.
     */
    static final Character[] FONT_CHARACTERS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '%', 'A', 'M', 'P', 'K', ':', '`',
            ' ', '-', '+', '.', ',', '?', '\u00b0', '\n'};
    /**
     * Eighteen entries: nine "d" drawables, then nine "n" drawables in the same order. Index i and
     * index i+9 therefore name the same kind of icon.
     */
    static final int[] WEATHER_ICONS = {dyna.logix.bookmarkbubbles.R.drawable.w01d, dyna.logix.bookmarkbubbles.R.drawable.w02d,
            dyna.logix.bookmarkbubbles.R.drawable.w03d, dyna.logix.bookmarkbubbles.R.drawable.w04d,
            dyna.logix.bookmarkbubbles.R.drawable.w09d, dyna.logix.bookmarkbubbles.R.drawable.w10d,
            dyna.logix.bookmarkbubbles.R.drawable.w11d, dyna.logix.bookmarkbubbles.R.drawable.w13d,
            dyna.logix.bookmarkbubbles.R.drawable.w50d, dyna.logix.bookmarkbubbles.R.drawable.w01n,
            dyna.logix.bookmarkbubbles.R.drawable.w02n, dyna.logix.bookmarkbubbles.R.drawable.w03n,
            dyna.logix.bookmarkbubbles.R.drawable.w04n, dyna.logix.bookmarkbubbles.R.drawable.w09n,
            dyna.logix.bookmarkbubbles.R.drawable.w10n, dyna.logix.bookmarkbubbles.R.drawable.w11n,
            dyna.logix.bookmarkbubbles.R.drawable.w13n, dyna.logix.bookmarkbubbles.R.drawable.w50n};
    /**
     * Aligned with WEATHER_ICONS, and its second half repeats the first. For example, index 2
     * (w03d) and index 11 (w03n) both map to R.color.cloud. Since weatherIconIndex starts at -1,
     * it must be brought into 0..17 before either table is indexed with it.
     */
    static final int[] WEATHER_COLORS = {dyna.logix.bookmarkbubbles.R.color.clear, dyna.logix.bookmarkbubbles.R.color.clear2,
            dyna.logix.bookmarkbubbles.R.color.cloud, dyna.logix.bookmarkbubbles.R.color.cloud2,
            dyna.logix.bookmarkbubbles.R.color.rain, dyna.logix.bookmarkbubbles.R.color.rain2,
            dyna.logix.bookmarkbubbles.R.color.thunder, dyna.logix.bookmarkbubbles.R.color.snow,
            dyna.logix.bookmarkbubbles.R.color.fog, dyna.logix.bookmarkbubbles.R.color.clear,
            dyna.logix.bookmarkbubbles.R.color.clear2, dyna.logix.bookmarkbubbles.R.color.cloud,
            dyna.logix.bookmarkbubbles.R.color.cloud2, dyna.logix.bookmarkbubbles.R.color.rain,
            dyna.logix.bookmarkbubbles.R.color.rain2, dyna.logix.bookmarkbubbles.R.color.thunder,
            dyna.logix.bookmarkbubbles.R.color.snow, dyna.logix.bookmarkbubbles.R.color.fog};
    Context appContext;


    public BubbleManager settings;
    /**
     * previewX and previewY hold the preview centre in screen coordinates after rotation
     * correction and wraparound.
     */
    private int animStep;
    /**
     * Holds LongPair values, which can come from "a:b" text through the parsing constructor or
     * from two longs.
     *
     * Serialized by putStoredSteps and parsed back one pair at a time by the StepRecord string
     * constructor.
     *
     * Ordered oldest first. recordStep prunes it from the front and appends or replaces only at
     * the end.
     *
     * Only the last entry matters to scheduleAlarm, which reads its step count.
     *
     * Snapshots of time and step count. Every scan starts at index 0 and stops at the first match,
     * so list order decides which record counts.
     */
    List<StepRecord> stepRecords;
    public Handler handler;
    private int halfWidth;
    boolean gestureActive;
    myHScrollbar scrollBar;
    private View anchorView2;
    protected boolean verticalLayout;
    /**
     * Non-null only while a preview window is attached; closePreview relies on this to know
     * whether there is a window to remove.
     */
    ViewGroup rootView;
    public FrameLayout scrollContainer;
    Paint meshPaint;
    protected WindowManager windowManager;
    protected WindowManager.LayoutParams layoutParams;
    private ImageView iconTop;
    SensorManager sensorManager;
    private SensorEventListener sensorListener;
    private PowerManager powerManager;
    private ComponentName componentName;
    private JobScheduler jobScheduler;
    ArrowDrawTask loadTask;
    private FrameLayout.LayoutParams containerParams;
    private BootReceiver bootReceiver;
    public View.OnTouchListener touchListener;
    private LocalBroadcastManager localBroadcaster;
    private Canvas canvas;
    private Handler timerHandler;
    /**
     * Evaluated per instance from the runtime class, so a subclass instance gets its own simple
     * name, not this class's.
     */
    private String tag = getClass().getSimpleName();
	/**
	 * Plain listener that only moves the scrollbar; the snapping listener swaps itself for this
	 * one after it has snapped once.
	 */
    private View.OnScrollChangeListener scrollChangeListener;
    /**
     * Both animators are created when the service object is built, so they are never null. Their
     * values, durations and listeners are not set here. The revealing and fading flags that follow
     * start false.
     *
	 * Integer animator for window and slot positions; fadeOutAnimator runs the 0 to 1 launch
	 * animation.
     *
     * Compared by identity in onAnimationEnd and onAnimationUpdate to tell the fade-in from the
     * expand animation.
     *
     * Single animator reused for every slide; each move resets its values from the current window
     * x, so a new move replaces a running one.
     *
     * fadingOut decides which of the two animators cancelAnimation stops.
     */
    private ValueAnimator fadeInAnimator = new ValueAnimator();
    private ValueAnimator fadeOutAnimator = new ValueAnimator();
    private BroadcastReceiver screenReceiver;
    BroadcastReceiver alarmReceiver;
    /**
     * Extra scroll added to the quick panel target when otherSide is above 1.
     */
    private int ambientOffset;
    private int ringWidth;

    /**
     * Grown during the main-layer pass to the lowest bubble edge, measured as fullHeight minus
     * bottom padding; it also scales the vertical shift of info rows.
     */
    private int cardHeight;
    /**
     * Grown alongside cardHeight to the rightmost bubble edge, screenSize.x minus right padding.
     */
    private int bottomInset;
    /**
     * Width of the visible edge stripe, including edgeMargin when nonzero.
     */
    private int baseWidth;
    /**
     * The layout pass starts its landscape shift value from clockOffset for the main layer and
     * switches to archiveOffset for the secondary layer.
     */
    private int clockOffset;
    private int archiveOffset;
    private int favoriteOffset;
    View cardView;
    View cardViewSecondary;
    private ContentResolver contentResolver;
    int halfHeight;
    public String stepsActivity;
    private int innerWidth;
    private int innerHeight;
    private ImageView dimButton;
    /**
     * Modes -3, -14 and 2 suppress labels on the secondary layer; mode 2 also allows saving the
     * secondary layer geometry.
     */
    private int archiveMode;
    private float labelHeight;
    protected List<ResolveInfo> appList;
    /**
     * Indexed by the same appList index as the resolved app and passed to bubble creation and
     * registration.
     */
    private List<Integer> hiddenIds;
    float downY;
	/**
	 * downX, downY and downScroll are captured on the down event; every move, tap and swipe
	 * distance test measures from them.
	 *
	 * Holds a raw X coordinate compared with event.getRawX() in the tap test of onTouch2, paired
	 * with startY.
	 */
    float downX;
    private List<IconItem> bubbleItems;
    private int screenWidth;
    /**
     * setupBrightnessPanel sets this to -1 when a light sensor exists and 0 otherwise. Value 1
     * sends the bar to the ambient dim or the background alpha instead of the system setting.
     *
     * 1 when the dim bar is enabled and permanent, -1 when enabled but not permanent, 0 when
     * disabled; see setDimBarPermanent.
     */
    int brightnessMode;
    /**
     * A per-instance delay, separate from the static autoCloseDelay. Changing one does not affect
     * the other.
     *
	 * Milliseconds for the launch animation; the finish task in onTouch2 runs 400 ms later, at
	 * 8600 ms.
     *
     * Milliseconds; onAnimationStart sets animStartTime 800 ms short of it, so 8200 ms gives now
     * plus 7400 ms. After the first non-ambient close it drops to 3000 ms.
     */
    long animDuration = 8200;
    /**
     * Per-layer switch; when true, the pass serializes each item's position, offset and size into
     * the circles preferences.
     *
     * One flag per layout pass. While a flag is set, that pass ignores the saved "circles" string
     * and lays items out afresh.
     */
    private boolean[] flags = {false, false};
    public boolean firstLayout;
    private int viewHeight;
    int drawerOffset;
    /**
     * When this ring exists, updateSteps draws the step color as its stroke; otherwise it tints
     * stepsBubble instead.
     */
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
    private ImageView dimBarIcon;
    private ImageView brightnessIcon;
    private int secondaryOffset;
    /**
     * Tracks whether `brightnessListener` is currently registered, so re-registration first
     * removes the old registration.
     */
    private boolean sensorRegistered;
    int lockColor;
    private boolean rotationEnabled;
    private int gravityFlags;
	/**
	 * Two slots. Non-null buttons are left out of the child count when layers cycle, and are
	 * hidden or shown when auto-lock is toggled.
	 */
    public ImageView[] arrowViews;
    private boolean hidden;
    Runnable hideRunnable;
    boolean touching;
    boolean animating;
    Runnable autoCloseRunnable;
    /**
     * Starts null. allEntries, the offset arrays, itemColors and itemVisible must all be allocated
     * before they are indexed.
     */
    private ArrayList<IconItem> bubbleCache;
    /**
     * These four arrays are indexed by info row (0 or 1): text colors, position (absolute value
     * scales the text size, a negative value selects the custom typeface), size (absolute value
     * shifts the row, negative means bold) and whether the row is shown.
     */
    private int[] textColors2 = new int[2];
    private int[] bubbleSizes2 = new int[2];
    Runnable hideRunnable3;
    /**
     * The dim button gets clickListenerB when the permanent dim bar is on and clickListener
     * otherwise.
     */
    View.OnClickListener clickListenerB;
    boolean hasCenter;
    boolean hasDimBar;
    /**
     * Window x used when disabling, further out than hiddenX by the stripe width on the left side.
     */
    private int cardX;
    int currentPosition;
    private SeekBar batteryColor;
    private int computeNextAlarm;
    private int archiveSpan;
    private float lastTouchX;
    /**
     * Two id lists, one per layout pass, rebuilt on every run and handed to settings.buildApps and
     * settings.groupApps.
     *
     * An array of generic lists, so each element is null until a list is allocated for that slot,
     * and the array length fixes how many slots exist.
     *
     * Per-layer lists that map an item's position to an index in appList; the main layer uses
     * appMap instead when autoLayout is off.
     */
    List<Integer>[] idLists;
    /**
     * For each favorites entry, the index of the matching app in appList, or 9999 when no
     * installed app matched.
     */
    int[] appIndexes;
    private boolean alwaysBlackAmbient;
    /**
     * Half the tapped view's measured width plus one pixel; showPreview uses it as the radius of
     * the preview bubble.
     */
    int bubbleMinX;
    /**
     * Used as the exact layout height for the drawn layers, and also compared with screenWidth to
     * detect a square canvas that may be rotated.
     */
    private int centerOffset;
    public DynamicAnalogClock analogClock;
    private int lockCounter;
    private boolean screenLocked;
    /**
     * Bitmask of allowed states; isActiveAt tests bit (chargeState - 1).
     */
    private int activeDays;
    private int accentColor1;
    private int accentColor2;
    Drawable backgroundDrawable;
    boolean ambientDimmed;
    boolean dimmed2;
    int backgroundMode;
    /**
     * pendingPosted records whether this runnable is queued, so cancelPendingRunnable removes it
     * only when needed.
     */
    Runnable pendingRunnable;
    private boolean layoutPending;
    private int[] bubblePositions = new int[2];
    private boolean[] flagArray = new boolean[2];
    private int maxBubbles;
    /**
     * The location client, its connection callbacks and the location callback below are separate
     * fields from wearableClient, and all start null until assigned.
     */
    GoogleApiClient apiClient;
    GoogleApiClient apiClient2;
    String amPmSuffix;
    /**
     * `alarmActive` is a latch set in `cancelHideTimer`, and `compactMode` is set whenever
     * `registerStepSensor` runs.
     */
    boolean alarmActive;

    /**
     * A final field with no initializer must be assigned exactly once during construction, or the
     * class will not compile. The same holds for startTime.
     *
	 * Moves the panel to dismissOffset; exceptions are printed so a failed animation does not
	 * propagate out of the handler.
     */
    Runnable hideRunnable2;
    final Runnable updateRunnable;
    View.OnClickListener clickListener;
    private Bitmap cachedBitmap;

    /**
     * Both listeners are used with the step-counter sensor: `sensorListener` for one-shot reads
     * and `brightnessListener` for continuous registration.
     */
    private SensorEventListener brightnessListener;
    boolean activityPermission;
    Sensor lightSensor;
    /**
     * From here on, fields belong to a single service instance and default to 0, false or null
     * unless they have an initializer.
     *
	 * closedOffset, dismissOffset and openOffset are the window x positions that animateTo and
	 * dragTo move between; closedOffset also bounds horizontal drags.
     *
     * Window x where the panel is closed; onTouch clamps drags between this and shownX.
     */
	protected int baseSize;
	/**
	 * settleRunnable shrinks the window only when this is zero or less; while it is positive the
	 * runnable returns without shrinking or reposting.
	 */
	long cachedMillis;
	View bubbleView;
	View anchorView;
	int bubbleCount;
	int bubbleY2;
	int endX;
	int centerY;
	boolean animating4;
	private View lowerBackgroundView;
    /**
     * When set, the preview click handler makes the source view's parent visible again.
     */
	boolean floating;
	boolean padInside;
	int activeSlot;
	private ImageView volumeIcon;
	boolean cardVisible;
	private Runnable hideIconRunnable;
	long animStartTime;
	boolean verticalSwipe;
	boolean shownFully;
	Runnable closeRunnable;
	boolean bubbleEnabled;
    /**
     * Assigned once at construction, so it records a fixed per-instance value that later code can
     * compare against.
     */
	final long startTime;
    /**
     * Counts quick taps on the bar; every third one shows the drag hint toast.
     */
	int clickCount;
	int audioStream = AudioManager.STREAM_MUSIC;
    /**
     * Absolute time when job 722 is due, written by scheduleNextUpdate; computeNextDelay returns 0
     * only if that run comes no later than its own deadline.
     */
    long nextAlarmTime;
    boolean compactMode;
    boolean isDaytime;
    private boolean animating5 = false;
    private boolean layoutDone = false;
    private ImageView iconBottom;
    private TextView dateText;
    /**
     * Last battery percentage read; the size of the jump from it sets how far ahead the next poll
     * is placed.
     */
    int anchor;
    /**
     * Start of the active window checked by isActiveAt, compared on the same scale as endMinute.
     */
    private long lastSensorStamp;
    private long endMinute;
    private boolean drawerEnabled;
    private boolean receiverBound;
    int iconIndex;
    boolean animating6;
    boolean closeRequested;
    Runnable autoScrollRunnable;
    long lastLaunchRequest;
    long lastLaunchTime;
    String lastPackage;
    private boolean gestureBlocked;
    boolean dirty2;
    long lastSnapshot;
    boolean defaultMode;
    GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    LocationCallback locationCallback;
    int bubbleSize;
    boolean ambientAllowed;
    private int iconSize;
    int customColor;
    private boolean hapticEnabled;
    String cachedText;
    String lastFilter;
    boolean empty;
    /**
     * Used as the stroke width of the ambient background ring; zero leaves the stroke unchanged.
     */
    private int lastMinute;
    private ImageView leftArrow;
    private ImageView rightArrow;
    boolean redrawPending;
    /**
     * Time of the last percentage change, the start of the interval used to estimate the drain
     * rate.
     */
    long lastPollMillis;
    /**
     * Predicted time of the next battery percentage change, which becomes the basis of
     * burnInInterval.
     */
    long deadline;
	int colorOverride;
	/**
	 * In ambient mode a tap only counts within 900 ms (200 with reduced sensitivity) of this time.
	 *
	 * Set on down and zeroed once a watch face swipe is acted on, so a single gesture triggers at
	 * most one swipe action.
	 */
	long lastFrameTime;
	protected View.OnClickListener clickListener2;
	Runnable openRunnable;
    int frameCount2;
    long firstStepDate;
    int stepCount;
    long lastUpdateMillis;
    float scrollX;
    /**
     * Counted by ArrowBitmapTask.advanceLayout, which stops rebuilding once it reaches 4.
     */
    private int layoutAttempts;
    boolean mirrored;
    BitmapDrawable favBackground;
    boolean fadingOut;
    Runnable delayedTask;
    public Runnable hideTask;
    Runnable refreshTask;
    /**
     * Set by showPreview to 8/20 of the screen width, e.g. 144 px on a 360 px wide screen.
     */
    int dismissDistance;
    /**
     * Set to 15 by restartLoadTask whenever it cancels a running LoadTask and posts retryRunnable.
     *
	 * Remaining 200 ms waits that countRunnable may spend on a count task that is still running.
     */
    int retryCount;
    /**
     * Size of overlayItems when the current preview opened; closePreview removes every item at or
     * after this index.
     */
    int baseItemCount;
    private boolean keepVisible;
    /**
     * Wall-clock end of the preview animation; the preview click handler closes the preview once
     * this has passed and otherwise pulls it to at most 400 ms ahead.
     */
    long animationEnd;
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
    boolean hasSteps;
    int columns;
    private int rows;
    private boolean restarted;
    /**
     * Reused for every start command and cleared at its beginning.
     */
    StartFlags startFlags;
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
    /**
     * Width of the clock; onStopTrackingTouch uses it to centre a partial veil on round screens.
     */
    private int clockWidth;
    boolean fitFinished;
    private SeekBar brightnessBar;
    /**
     * Current veil width; onStopTrackingTouch compares it with a freshly computed width and
     * reapplies the veil only when they differ.
     */
    private int veilWidth;
    int brightnessLevel;
    private boolean moved;
    private int startY;
    /**
     * When set, and brightnessLevel is below 16, it raises the lowest bar value written to the
     * system from 21 to 30.
     */
    private boolean limitLowBrightness;
    private int startX;
    boolean pendingPosted;
    long nextCheckTime;
    int chargeAlertMode;
    boolean hasLightSensor;
    boolean autoBrightness;
    /**
     * Each user change removes this runnable and posts it again, so it runs only once the bar has
     * been still for the delay.
     */
    Runnable saveBrightnessRunnable;
	private int extraScroll;
	/**
	 * Raw screen coordinates of the latest touch event, overwritten on every event before any
	 * branch runs.
	 */
	float touchX;
	float touchY;
	/**
	 * Zero or more together with extraPages enables the switch between the plain and the snapping
	 * scroll listener.
	 */
	private int currentPage;
	float downScroll;
	private boolean lockChanged = false;
	public boolean enabled;
	private GradientDrawable buttonShape;
	private GradientDrawable cardShape;
	private ImageView settingsIcon;
	private ImageView clockIcon;
	private ImageView closeIcon;
	TextView titleText;
	TextView subtitleText;
	private GradientDrawable lockShape;
	private GradientDrawable brightnessShape;
	private GradientDrawable clockShape;
	private TextView countText;
	/**
	 * -1 until set. When watchFaceBrightness is on, a value under 16 forces manual brightness mode
	 * in the brightness click handler and shows a toast.
	 */
	int brightnessValue;
	private boolean clockShown;
	private int layoutIndex;
	private boolean watchFaceBrightness;
	private int arrowState;
	Sensor stepSensor;
	private int brightness;
	int lastAngle;
	private boolean receiverRegistered;
	private FrameLayout.LayoutParams cardParams;
	SimpleDateFormat dateFormat;
	boolean cardPending;
	private Bitmap cardBitmap;
	private boolean deletePending;
	Drawable cardIcon;
	int cardColor;
	BitmapDrawable cardDrawable;
	long nextMinute;
	/**
	 * True from down until the finger moves past the touch threshold. Taps and long presses act
	 * only while it is still set.
	 */
	boolean touchActive;
	boolean firstDraw;
	boolean firstAnimation;
	boolean receiverPending;
	boolean unlockReceiverRegistered;
	long unlockTime;
	BroadcastReceiver unlockReceiver;
	boolean updatePending;
	boolean refreshQueued;
	BroadcastReceiver timeReceiver;
	long nextAlarm;
	long lastAlarm;
	String alarmText;
	public Runnable redrawRunnable;
	int redrawMode;
	Runnable layoutUpdateRunnable;
	Runnable resizeRunnable;
	Runnable settleRunnable;
	/**
	 * Sampled through canSwipe on each down; watch face swipes are handled only when it was true.
	 */
	private boolean swipeAllowed;
	/**
	 * Once set, hide taps and long presses skip both the complication hit test and further layer
	 * cycling.
	 */
	private boolean layersCycled;
	private View.OnScrollChangeListener snapScrollListener;
    private SensorEventListener stepListener;
	Runnable longPressRunnable;
	int[] counts;
	int[] previousCounts;
	int[] badgeCounts;
	boolean[] countChanged;
	String badgeText;
	int badgeRetries;
	boolean clearBadges;
	Runnable badgeRunnable;
	long sensorDelay;
	long lastStepCount;
	long stepOffset;
	int stepDay;
	long stepTime;
	Sensor pendingSensor;
	int stepSensorState;
	boolean legacyBrightness;
	boolean autoBrightnessSupported;
	boolean brightnessChanged;
	int brightnessSteps;
	Runnable brightnessHintRunnable;
	View brightnessDialog;
	GoogleApiClient wearApiClient;
	String lastNode;
	String lastMessage;

/*
 * Holds the shared state and the deferred actions behind a bubble panel that is shown either as a
 * window overlay or inside a host activity, often with a watch face engine behind it. Dozens of
 * static fields act as one global state read by every runnable and listener here: overlayShown,
 * panelOpen, panelClosing, locked, watchFaceMode, rightSide and scrollLimit decide which branch
 * runs. The constructor builds all the runnables and listeners; they only run later, posted on
 * `handler` or called back by views, sensors and broadcasts. They use settings, handler,
 * scrollContainer and watchFaceState without null checks, so those must be set before any of them
 * fires. The touch listener is the main path: it records the down point, may post the long-press
 * runnable, and on move or up chooses between tap, page snap, drag, swipe or dismiss.
 */
/**
 * Besides being the job service, the instance is the touch listener and animator callback target.
 * Most cross-component state is static, so a second instance shares flags such as locked and
 * panelOpen with the first.
 */

	/**
	 * The local fallback stays true, so legacyBrightness ends up true on every platform level
	 * below 29.
	 */
	public DraWearService() {
		boolean fallback = true;
		enabled = true;
		centerOffset = 0;
		drawerOffset = 0;
		stepsDrawable = null;
		buttonShape = null;
		cardShape = null;
		brightnessIcon = null;
		settingsIcon = null;
		clockIcon = null;
		lockIcon = null;
		closeIcon = null;
		titleText = null;
		subtitleText = null;
		lockShape = null;
		brightnessShape = null;
		clockShape = null;
		countText = null;
		dateText = null;
		clockContainer = null;
		analogClock = null;
		brightnessValue = -1;
		clockShown = false;
		layoutIndex = 0;
		columns = 2;
		rows = 2;
		lastFrameTime = 0L;
		retryCount = 0;
		watchFaceBrightness = false;
		leftArrow = null;
		rightArrow = null;
		arrowState = 0;
		sensorManager = null;
		stepSensor = null;
		sensorRegistered = false;
		lastSensorStamp = 0L;
		endMinute = 1440L;
		brightness = 127;
		startX = 0;
		startY = 0;
		moved = false;
		lastAngle = 0;
		firstLayout = true;
		layoutDone = false;
		jobScheduler = null;
		bootReceiver = null;
		receiverRegistered = false;
		verticalLayout = false;
		cardParams = null;
		cardHeight = 0;
		arrowViews = new ImageView[]{null, null};
		dateFormat = null;
		startFlags = new StartFlags();
		cardPending = false;
		cardBitmap = null;
		cachedText = "";
		lastFilter = "";
		empty = false;
		bubbleEnabled = true;
		// Posted 3000 ms after the delete button is armed; it puts the card icon back and disarms
		// delete, so the second tap must come within that time.
		hideIconRunnable = new Runnable() {
			@Override
			public void run() {
				View view = DraWearService.this.cardView;
				if (view != null) {
					((ImageView) view.findViewById(dyna.logix.bookmarkbubbles.R.id.icon))
							.setImageDrawable(DraWearService.this.cardIcon);
				}
				DraWearService.this.deletePending = false;
			}
		};
		deletePending = false;
		cardIcon = null;
		cardColor = -1;
		// first tap arms the delete button, a second tap within three seconds clears the card
		clickListener2 = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DraWearService.this.settings.haptic(20);
				if (!DraWearService.this.deletePending) {
					DraWearService.this.deletePending = true;
					((ImageView) view).setImageResource(dyna.logix.bookmarkbubbles.R.drawable.ic_baseline_delete_sweep);
					DraWearService service = DraWearService.this;
					// Arming shows the sweep icon first; the restore runnable undoes it if no
					// second tap follows.
					service.handler.postDelayed(service.hideIconRunnable, 3000L);
				} else {
					DraWearService.this.clearCard();
				}
			}
		};
		cardDrawable = null;
		// Posted elsewhere on handler to slide the panel to openOffset.
		openRunnable = new Runnable() {
			@Override
			public void run() {
				DraWearService service = DraWearService.this;
				service.animateTo(service.activeSlot);
			}
		};
		startTime = System.currentTimeMillis();
		// Initialized to one minute after construction, based on the same clock reading style as
		// createdTime.
		nextMinute = System.currentTimeMillis() + 60000L;
		touchActive = false;
		touchMoved = false;
		lastTouchTime = 0L;
		firstDraw = true;
		firstAnimation = true;
		receiverPending = false;
		unlockReceiverRegistered = false;
		unlockTime = 0L;
		// Unregisters itself only while unlockReceiverRegistered is set, and prints any failure so
		// reloadPanel still runs on every delivery.
		unlockReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				DraWearService service = DraWearService.this;
				if (service.unlockReceiverRegistered) {
					try {
						service.unregisterReceiver(service.unlockReceiver);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				DraWearService.this.reloadPanel();
			}
		};
		// Acts only while introState is 1; a down event during the intro sets it to 2 and removes
		// this runnable, so the automatic close happens only if the intro goes untouched.
		autoScrollRunnable = new Runnable() {
			@Override
			public void run() {
				if (DraWearService.introState == 1) {
					DraWearService.introState = 3;
					DraWearService service = DraWearService.this;
					service.animateTo(service.baseSize);
				}
			}
		};
		updatePending = false;
		hideRunnable = new Runnable() {
			@Override
			public void run() {
				// The update is skipped when the active UI is no longer showing, so a late post
				// does nothing.
				if (!DraWearService.this.isActiveUi()) {
					return;
				}
				DraWearService.this.updateActivePanel();
			}
		};
		refreshQueued = false;
		// Reads the static instance rather than the enclosing object, so it does nothing once no
		// live service is registered. refreshQueued is cleared before refreshContent runs.
		refreshTask = new Runnable() {
			@Override
			public void run() {
				DraWearService service = DraWearService.instance2;
				if (service == null) {
					return;
				}
				try {
					service.refreshQueued = false;
					DraWearService.this.refreshContent();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		timeReceiver = null;
		nextAlarm = Long.MAX_VALUE;
		lastAlarm = 0L;
		alarmText = null;
		// Refreshes the time and then acts only while a handlerHolder exists, the panel is open or
		// not shown as an overlay, and no close is running.
		redrawRunnable = new Runnable() {
			@Override
			public void run() {
				DraWearService.this.updateTime();
				if (DraWearService.bubbleView2 != null && (!DraWearService.overlayShown || DraWearService.ambientMode2)
						&& !DraWearService.ambientMode4) {
					DraWearService.bubbleView2.invalidate();
					// When the active overlay UI or the gesture activity is showing, only the
					// invalidate happens and nothing is reposted.
					if (DraWearService.overlayShown ? DraWearService.this.isActiveUi() : GestureDetectActivity.resumed) {
						return;
					}
					DraWearService.this.drawPanel(false, true, true);
					DraWearService.watchFaceState.scheduleRedraw();
					if (!DraWearService.overlayShown && !DraWearService.autoRedraw) {
						return;
					}
					// The next post waits at least 5 s: nextTime 2 s away gives 5000 ms, 60 s away
					// gives 60000 ms, and Long.MAX_VALUE stops the chain.
					long next = DraWearService.bubbleView2.nextTime;
					if (next < Long.MAX_VALUE) {
						DraWearService.this.handler.postDelayed(this, Math.max(5000L, next - System.currentTimeMillis()));
					}
				}
			}
		};
		redrawPending = false;
		redrawMode = 1;
		// Consumes the engine's layoutPending flag, so several posts made before it runs apply a
		// single window update.
		layoutUpdateRunnable = new Runnable() {
			@Override
			public void run() {
				BubbleWatchFaceService.WatchFaceEngine engine = DraWearService.watchFaceState;
				if (!engine.layoutPending) {
					return;
				}
				engine.layoutPending = false;
				try {
					DraWearService service = DraWearService.this;
					service.windowManager.updateViewLayout(DraWearService.rootLayout, service.layoutParams);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// Closes the panel unless the user is dragging, it is locked or pinned, and in every case
		// schedules the next check through scheduleHide.
		closeRunnable = new Runnable() {
			@Override
			public void run() {
				if (!DraWearService.this.isDragging() && !DraWearService.locked && !DraWearService.this.isPinned()) {
					DraWearService.inactiveUntil = 0L;
					DraWearService service = DraWearService.this;
					service.animateTo(service.baseSize);
				}
				DraWearService.this.scheduleHide();
			}
		};
		// Reads the per-group scale "size.<groupId>", default 1.0. A positive scale is frozen by
		// freeze_favorites and a negative one by freeze_archive. For example 1.0 reloads with
		// (true, false), -0.5 with (false, true), and 0 with (false, false), because archive stays
		// false.
		resizeRunnable = new Runnable() {
			@Override
			public void run() {
				float scale = DraWearService.this.settings.prefs.getFloat("size." + DraWearService.this.settings.groupId, 1.0F);
				try {
					BubbleManager manager = DraWearService.this.settings;
					SafePrefs prefs = manager.prefs;
					boolean archive = false;
					// applyScale reports whether anything changed, and only then are the bubbles
					// reloaded.
					if (manager.applyScale(scale,
							prefs.getBoolean("freeze_favorites", false) && scale > 0.0F
							|| DraWearService.this.settings.prefs.getBoolean("freeze_archive", false) && scale < 0.0F,
							DraWearService.this.settings.groupId)) {
						DraWearService.this.reloadBubbles(scale > 0.0F, scale < 0.0F ? true : archive);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// waits until the scroll position rests near an edge before shrinking the window again
		settleRunnable = new Runnable() {
			@Override
			public void run() {
				settled: {
					// Within 500 ms of ButtonExit.lastExitTime the edge check is skipped and the
					// window shrinks at once.
					if (System.currentTimeMillis() - ButtonExit.pressTime > 500L) {
						if (DraWearService.ambientMode2 && !DraWearService.ambientMode4) {
							DraWearService service = DraWearService.this;
							if (service.cachedMillis <= 0L) {
								int scrollX = service.scrollContainer.getScrollX();
								// Tolerance is a third of the screen width. With width 360 and
								// scrollLimit 400 on the left side, scrollX from 280 to 520 counts
								// as settled; any other value reposts this check after 1000 ms.
								int tolerance = DraWearService.screenSize.x / 3;
								if (DraWearService.rightSide) {
									if (scrollX <= tolerance && scrollX >= DraWearService.this.drawerOffset - tolerance) {
										break settled;
									}
								} else {
									int limit = DraWearService.scrollLimit;
									if (scrollX >= limit - tolerance && scrollX <= limit + tolerance) {
										break settled;
									}
								}
								DraWearService service1 = DraWearService.this;
								service1.handler.removeCallbacks(service1.settleRunnable);
								DraWearService service2 = DraWearService.this;
								service2.handler.postDelayed(service2.settleRunnable, 1000L);
							}
						}
						// Reached when the panel is closed or closing, when holdUntil is positive,
						// or after reposting: nothing shrinks in this run.
						return;
					}
				}
				try {
					if (DraWearService.this.isPinned()) {
						return;
					}
					DraWearService.inactiveUntil = 0L;
					DraWearService service = DraWearService.this;
					// The panel is shrunk only when not expanded, and the window height goes back
					// to fullHeight or normalHeight to match; all failures are swallowed.
					if (!service.settings.expanded) {
						service.shrinkPanel();
					}
					if (DraWearService.overlayShown) {
						DraWearService service1 = DraWearService.this;
						WindowManager.LayoutParams params = service1.layoutParams;
						params.height = service1.settings.expanded ? DraWearService.fullHeight : DraWearService.normalHeight;
						service1.windowManager.updateViewLayout(DraWearService.rootLayout, params);
					}
				} catch (Exception e) {}
			}
		};
		swipeAllowed = false;
		layersCycled = false;
		// Reports the scroll on the layout's axis against a range of startScroll plus scrollLimit.
		scrollChangeListener = new View.OnScrollChangeListener() {
			@Override
			public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				DraWearService service = DraWearService.this;
				myHScrollbar bar = service.scrollBar;
				if (bar != null) {
					bar.update(service.verticalLayout ? scrollY : scrollX, service.drawerOffset + DraWearService.scrollLimit);
				}
			}
		};
		// Like the plain listener, but its range includes extraScroll, and it snaps back once the
		// scroll passes the edge by more than 5 px.
		snapScrollListener = new View.OnScrollChangeListener() {
			@Override
			public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				DraWearService service = DraWearService.this;
				myHScrollbar bar = service.scrollBar;
				if (bar != null) {
					bar.update(!service.verticalLayout ? scrollX : scrollY,
							service.drawerOffset + DraWearService.scrollLimit + service.extraScroll);
				}
				if (!DraWearService.rightSide && scrollX > DraWearService.scrollLimit + 5
						|| DraWearService.rightSide && scrollX < DraWearService.this.drawerOffset - 5) {
					// Swapping in the plain listener first keeps the snap from triggering again
					// while smoothScrollTo moves. In vertical layout only the swap happens.
					DraWearService service1 = DraWearService.this;
					service1.scrollContainer.setOnScrollChangeListener(service1.scrollChangeListener);
					DraWearService service2 = DraWearService.this;
					if (!service2.verticalLayout) {
						((HorizontalScrollView) service2.scrollContainer)
								.smoothScrollTo(DraWearService.rightSide ? service2.drawerOffset : DraWearService.scrollLimit, 0);
					}
				}
			}
		};
		// action codes: 0 down, 1 up, 2 move, 3 cancel
		touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				DraWearService service = DraWearService.this;
				boolean vertical = service.verticalLayout;
				View container = service.scrollContainer;
				// Scroll position along the layout's own axis, used for edge tests and saved as
				// downScroll.
				float scroll = vertical ? container.getScrollY() : container.getScrollX();
				DraWearService.this.touchX = event.getRawX();
				DraWearService.this.touchY = event.getRawY();
				boolean restoring = DraWearService.tapToRestore;
				boolean handled = false;
				if (!restoring) {
					// While touching the watch face, the window grows to fullHeight.
					// settleRunnable is reposted 1000 ms ahead on every event, so it fires only
					// after touches stop.
					if (DraWearService.ambientMode3) {
						try {
							if (DraWearService.overlayShown) {
								DraWearService service1 = DraWearService.this;
								WindowManager.LayoutParams params = service1.layoutParams;
								int height = params.height;
								int full = DraWearService.fullHeight;
								if (height != full) {
									params.height = full;
									service1.windowManager.updateViewLayout(DraWearService.rootLayout, params);
									int normal = DraWearService.normalHeight;
									int fullNow = DraWearService.fullHeight;
									if (normal < fullNow) {
										DraWearService.normalHeight = fullNow;
									}
								}
							}
						} catch (Exception e) {}
						DraWearService service1 = DraWearService.this;
						service1.handler.removeCallbacks(service1.settleRunnable);
						DraWearService service2 = DraWearService.this;
						service2.handler.postDelayed(service2.settleRunnable, 1000L);
					}
					// On the left side with scrollLimit 400, a scroll of 399 counts as the edge
					// and 397 does not; locked always reports no edge.
					DraWearService.this.setEdgeReached(!DraWearService.locked
							&& (DraWearService.rightSide ? scroll < 2.0F : scroll > DraWearService.scrollLimit - 2));
				}
				int snapped;
				if (action == 0) {
					if (DraWearService.introState == 1) {
						DraWearService.introState = 2;
						DraWearService service1 = DraWearService.this;
						service1.handler.removeCallbacks(service1.autoScrollRunnable);
					}
					DraWearService.this.resetTimeout();
					// During a touch the plain scrollbar listener is installed; a cancel may
					// install the snapping one again.
					if (DraWearService.this.currentPage >= 0 && DraWearService.bubbleSlot > 0) {
						DraWearService service1 = DraWearService.this;
						service1.scrollContainer.setOnScrollChangeListener(service1.scrollChangeListener);
					}
					DraWearService service1 = DraWearService.this;
					service1.downScroll = scroll;
					service1.downX = service1.touchX;
					service1.downY = service1.touchY;
					service1.lastFrameTime = System.currentTimeMillis();
					DraWearService service2 = DraWearService.this;
					service2.swipeAllowed = service2.canSwipe();
					DraWearService service3 = DraWearService.this;
					service3.touchActive = true;
					if (!service3.settings.expanded) {
						service3.prepareExpand();
					}
					// Under tapToRestore the down is consumed after the start point is recorded,
					// so the up event can measure the tap.
					if (DraWearService.tapToRestore) {
						return true;
					}
					DraWearService service4 = DraWearService.this;
					BubbleManager manager = service4.settings;
					boolean onBubble;
					// Image, relative-layout and text views count as bubbles. Their tag must be a
					// String with at least two colon-separated parts, since touchTag[1] is read as
					// the action.
					if (!(view instanceof ImageView) && !(view instanceof RelativeLayout) && !(view instanceof TextView)) {
						onBubble = false;
					} else {
						onBubble = true;
					}
					manager.touchOnBubble = onBubble;
					if (onBubble) {
						manager.setTarget(((String) view.getTag()).split(":"));
						if (DraWearService.locked && !DraWearService.this.settings.touchTag[1].equals("lock_bubble")
								&& (!DraWearService.this.settings.touchTag[1].equals("hide") || DraWearService.lockBlocksHide)) {
							DraWearService service5 = DraWearService.this;
							service5.settings.touchOnBubble = false;
							return service5.handleLockedTouch();
						}
						// Long press fires after 900 ms unless a move past the threshold or an up
						// removes it first.
						if (!DraWearService.locked || DraWearService.this.settings.touchTag[1].equals("lock_bubble")) {
							DraWearService service5 = DraWearService.this;
							service5.handler.postDelayed(service5.longPressRunnable, 900L);
						}
						return true;
					}
					if (DraWearService.locked) {
						return service4.handleLockedTouch();
					}
					// The touch must lie in a ring: farther from the centre than the engine's
					// inner radius, and closer than the screen width. Its angle is mapped to 0 to
					// 360 degrees, starting at the right and turning clockwise because screen y
					// grows downward.
					if (DraWearService.ambientMode3 && !service4.layersCycled && DraWearService.watchFaceState.bubbles != null) {
						Point point = DraWearService.screenSize;
						int width = point.x;
						float centerX = width / 2;
						DraWearService service5 = DraWearService.this;
						float x = service5.touchX;
						float dxSquared = (centerX - x) * (width / 2 - x);
						int height = point.y;
						float centerY = height / 2;
						float y = service5.touchY;
						int distanceSquared = (int) (dxSquared + (centerY - y) * (height / 2 - y));
						if (distanceSquared > DraWearService.watchFaceState.touchRadiusSq) {
							Point point1 = DraWearService.screenSize;
							int width1 = point1.x;
							if (distanceSquared < width1 * width1) {
								float angle = (float) Math.toDegrees(Math.atan2(y - point1.y / 2, x - width1 / 2));
								if (angle < 0.0F) {
									angle += 360.0F;
								}
								for (int slot = 0; slot < 4; slot++) {
									int start = DraWearService.watchFaceState.bubbleAngles[slot];
									if (start > -1) {
										// An arc can wrap past 360: start 330 with an arc of 60
										// gives end 30, so end is below start and the angle
										// matches if it is at least 330 or at most 30, for example
										// 10.
										int end = start + BubbleWatchFaceService.bubbleArcSpan;
										if (end > 360) {
											end -= 360;
										} else if (end < 0) {
											end += 360;
										}
										BubbleWatchFaceService.WatchFaceEngine engine = DraWearService.watchFaceState;
										int slotStart = engine.bubbleAngles[slot];
										if (end > slotStart ? angle >= slotStart && angle <= end : angle >= slotStart || angle <= end) {
											// complication ids count down from 11997
											ComplicationData data = engine.complicationData.get(11997 - slot);
											if (data != null && data.getType() != 2 && data.getType() != 10 && data.getType() != 1) {
												try {
													DraWearService service6 = DraWearService.this;
													BubbleManager manager1 = service6.settings;
													manager1.touchOnBubble = true;
													// A touch on such a complication is given the "hide"
													// tag, so the long-press runnable treats it as a
													// face touch and can open that slot's menu.
													manager1.setTarget(new String[]{"", "hide"});
													service6.handler.postDelayed(service6.longPressRunnable, 900L);
													return true;
												} catch (Exception e) {}
											}
										}
									}
								}
							}
						}
					}
					// An empty tag marks a touch on the background; the up handling then passes it
					// to handleTap.
					DraWearService.this.settings.setTarget(new String[]{"", ""});
					snapped = 0;
				} else {
					// With pages, a cancel that began within half an icon of the edge returns at
					// once. With iconSize 80 and scrollLimit 400, a downScroll above 360 keeps the
					// plain listener instead of installing the snapping one.
					if (action == 3) {
						DraWearService service1 = DraWearService.this;
						service1.settings.touchOnBubble = false;
						service1.handler.removeCallbacks(service1.longPressRunnable);
						if (DraWearService.this.currentPage >= 0 && DraWearService.bubbleSlot >= 1) {
							if (!DraWearService.rightSide) {
								DraWearService service2 = DraWearService.this;
								if (service2.downScroll > DraWearService.scrollLimit - service2.iconSize / 2) {
									return true;
								}
							}
							if (DraWearService.rightSide) {
								DraWearService service2 = DraWearService.this;
								if (service2.downScroll < service2.drawerOffset + service2.iconSize / 2) {
									return true;
								}
							}
							DraWearService service2 = DraWearService.this;
							service2.scrollContainer.setOnScrollChangeListener(service2.snapScrollListener);
						}
						return true;
					}
					boolean faceMode = DraWearService.ambientMode3;
					long fineDivisor = 40L;
					if (faceMode || action != 2 || DraWearService.locked) {
						// A move on a bubble keeps the long press pending while the total x plus y
						// distance stays within screen width over 30, or over 40 when sensitive;
						// at width 360 that is 12 or 9 px.
						checkMove: {
							if (action == 2) {
								DraWearService service1 = DraWearService.this;
								if (service1.settings.touchOnBubble) {
									float distX = Math.abs(service1.touchX - service1.downX);
									DraWearService service2 = DraWearService.this;
									if (!(distX + Math.abs(service2.touchY - service2.downY)
											> DraWearService.screenSize.x / (DraWearService.reducedSensitivity ? 40L : 30L))) {
										break checkMove;
									}
								}
							}
							DraWearService service1 = DraWearService.this;
							service1.handler.removeCallbacks(service1.longPressRunnable);
							// Any event other than up clears touchActive here, so a drag cancels
							// the tap; an up keeps it for the tap logic below.
							if (action != 1) {
								DraWearService.this.touchActive = false;
							}
						}
						if (action == 1 && (view instanceof HorizontalScrollView || view instanceof NestedScrollView)) {
							DraWearService service1 = DraWearService.this;
							float start;
							float current;
							if (service1.verticalLayout) {
								start = service1.downY;
								current = service1.touchY;
							} else {
								start = service1.downX;
								current = service1.touchX;
							}
							// snapTarget receives the drag length and returns a negative value for
							// no snap. When scrollToPage returns false, snapped makes the final
							// return report the event as consumed.
							int target = service1.snapTarget(start - current);
							if (target >= 0) {
								DraWearService.this.setEdgeReached(!DraWearService.locked
										&& target == (DraWearService.rightSide ? 0 : DraWearService.scrollLimit));
								if (DraWearService.this.scrollToPage(target)) {
									return true;
								}
								snapped = 1;
							} else {
								snapped = 0;
							}
						} else {
							snapped = 0;
						}
						DraWearService service1;
						if (action == 1 && (service1 = DraWearService.this).touchActive) {
							service1.touchActive = false;
							float distX = Math.abs(service1.touchX - service1.downX);
							DraWearService service2 = DraWearService.this;
							int movedFar;
							if (distX + Math.abs(service2.touchY - service2.downY)
									> DraWearService.screenSize.x / (!DraWearService.reducedSensitivity ? 30L : fineDivisor)) {
								movedFar = 1;
							} else {
								movedFar = 0;
							}
							if (DraWearService.tapToRestore && movedFar == 0) {
								DraWearService service3 = DraWearService.this;
								service3.animateTo(service3.baseSize);
								DraWearService.tapToRestore = false;
								return true;
							}
							if (DraWearService.locked && !DraWearService.this.settings.touchTag[1].equals("lock_bubble")
									&& (!DraWearService.this.settings.touchTag[1].equals("hide") || DraWearService.lockBlocksHide)) {
								return false;
							}
							MotionEvent tapEvent;
							if (DraWearService.this.settings.touchTag[1].equals("hide")) {
								DraWearService service3 = DraWearService.this;
								BubbleManager manager = service3.settings;
								manager.touchOnBubble = false;
								if (DraWearService.ambientMode3 && !manager.expanded && DraWearService.watchFaceState != null) {
									int mode;
									// A second hide tap within 700 ms with a nonzero tapMode
									// counts as a double tap; it runs action 5 unless tapMode is
									// 10 and then falls through to the dismiss below.
									if (Math.abs(System.currentTimeMillis() - DraWearService.lastTapMillis) < 700L
											&& (mode = DraWearService.watchFaceState.tapMode) != 0) {
										if (mode != 10) {
											DraWearService.this.performAction(5);
										}
									} else {
										if (DraWearService.this.settings.consumeTouch(false)) {
											return false;
										}
										DraWearService.lastTapMillis = System.currentTimeMillis();
										if (!DraWearService.this.layersCycled) {
											if (DraWearService.watchFaceState.bubbles != null) {
												Point point = DraWearService.screenSize;
												int width = point.x;
												float centerX = width / 2;
												DraWearService service4 = DraWearService.this;
												float x = service4.touchX;
												float dxSquared = (centerX - x) * (width / 2 - x);
												int height = point.y;
												float centerY = height / 2;
												float y = service4.touchY;
												int distanceSquared = (int) (dxSquared + (centerY - y) * (height / 2 - y));
												if (distanceSquared > DraWearService.watchFaceState.touchRadiusSq) {
													Point point1 = DraWearService.screenSize;
													int width1 = point1.x;
													if (distanceSquared < width1 * width1) {
														float angle = (float) Math.toDegrees(Math.atan2(y - point1.y / 2,
																x - width1 / 2));
														if (angle < 0.0F) {
															angle += 360.0F;
														}
														for (int slot = 0; slot < 4; slot++) {
															int start = DraWearService.watchFaceState.bubbleAngles[slot];
															if (start > -1) {
																int end = start + BubbleWatchFaceService.bubbleArcSpan;
																if (end > 360) {
																	end -= 360;
																} else if (end < 0) {
																	end += 360;
																}
																BubbleWatchFaceService.WatchFaceEngine engine = DraWearService.watchFaceState;
																int slotStart = engine.bubbleAngles[slot];
																if (end > slotStart ? angle >= slotStart && angle <= end
																		: angle >= slotStart || angle <= end) {
																	ComplicationData data = engine.complicationData.get(11997 - slot);
																	// A tap on a complication in the ring sends that
																	// complication's own tap action, using the same
																	// angle test as the down handler.
																	if (data != null && data.getTapAction() != null) {
																		try {
																			DraWearService.instance2.settings.sendTapAction(DraWearService.this.handler,
																					data.getTapAction());
																			return true;
																		} catch (Exception e) {}
																	}
																}
															}
														}
													}
												}
											}
											if (DraWearService.layoutMode == 20) {
												DraWearService service4 = DraWearService.this;
												if (!DraWearService.isInsideCircle((int) service4.touchX, (int) service4.touchY,
														service4.iconSize / 2, DraWearService.this.centerOffset / 2,
														DraWearService.this.centerOffset / 4)) {
													// Cycling rotates layer 0: with four children and no
													// card, three moves of child 0 to the front turn
													// A,B,C,D into D,A,B,C. A card keeps its place by
													// moving the second-to-last child first and doing
													// one move less.
													int childCount = DraWearService.bubbleLayers[0].getChildCount();
													if (!DraWearService.hideOnTap) {
														BubbleWatchFaceService.WatchFaceEngine engine = DraWearService.watchFaceState;
														if (engine != null && engine.bgBitmaps[0] != null) {
															ImageView[] buttons = DraWearService.this.arrowViews;
															for (ImageView button : buttons) {
																if (button != null) {
																	childCount--;
																}
															}
														}
													}
													if (DraWearService.this.cardView != null && childCount > 1) {
														DraWearService.bubbleLayers[0].getChildAt(childCount - 2).bringToFront();
													}
													int count = 0;
													DraWearService service5;
													while (true) {
														service5 = DraWearService.this;
														if (count >= childCount - (service5.cardView == null ? 1 : 2)) {
															break;
														}
														DraWearService.bubbleLayers[0].getChildAt(0).bringToFront();
														count++;
													}
													service5.layersCycled = true;
													return true;
												}
											}
										}
										// With hideOnTap and tapMode 10, a single tap is consumed
										// without dismissing the panel.
										if (DraWearService.hideOnTap && DraWearService.watchFaceState.tapMode == 10) {
											return true;
										}
									}
									// Redraws before animating out, so the face behind the panel
									// is current when it leaves.
									DraWearService.this.drawPanel(false, true, true);
									DraWearService service4 = DraWearService.this;
									service4.animateTo(service4.cardX);
									return true;
								}
								StartFlags state = service3.startFlags;
								// A short tap while the animation is both active and pending
								// collapses the panel and finishes the fade-in at once through
								// onAnimationEnd.
								if (state.show && state.keepPanel && movedFar == 0) {
									service3.collapsePanel();
									DraWearService service4 = DraWearService.this;
									service4.onAnimationEnd(service4.fadeInAnimator);
									return true;
								}
								// Both limits use the screen width: at 360 px, a move under 72 px
								// across and 90 px down passes a null event to handleTap,
								// otherwise the event is passed.
								if (Math.abs(service3.touchX - service3.downX) < DraWearService.screenSize.x / 5) {
									DraWearService service4 = DraWearService.this;
									if (Math.abs(service4.touchY - service4.downY) < DraWearService.screenSize.x / 4) {
										tapEvent = null;
									} else {
										tapEvent = event;
									}
								} else {
									tapEvent = event;
								}
							} else {
								tapEvent = event;
							}
							// The "@-2" tag opens SettingsActivity with hint_peek set instead of
							// passing the tap on.
							if (DraWearService.this.settings.touchTag[1].equals("@-2")) {
								DraWearService.this.startActivity(new Intent(DraWearService.this.appContext,
										SettingsActivity.class).putExtra("hint_peek", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							} else if (DraWearService.this.handleTap(view, tapEvent)) {
								return true;
							}
						} else if (DraWearService.ambientMode3 && !DraWearService.locked && DraWearService.this.swipeAllowed) {
							DraWearService service2 = DraWearService.this;
							if (service2.lastFrameTime > 0L) {
								float distX = Math.abs(service2.touchX - service2.downX);
								int width = DraWearService.screenSize.x;
								int swipeDown;
								int swipeUp;
								// A vertical swipe needs under a fifth of the width sideways and
								// over a third of it up or down; at 360 px that is under 72 and
								// over 120.
								if (distX < width / 5) {
									DraWearService service3 = DraWearService.this;
									float y = service3.touchY;
									float startY = service3.downY;
									if (y - startY > width / 3) {
										swipeDown = 1;
									} else {
										swipeDown = 0;
									}
									if (startY - y > width / 3) {
										swipeUp = 1;
									} else {
										swipeUp = 0;
									}
								} else {
									swipeUp = 0;
									swipeDown = 0;
								}
								DraWearService service3;
								// Without a vertical swipe, a left swipe counts only on the left
								// side when not blocked and the swipe_left pref is false; a right
								// swipe counts only on the right side when not blocked; any other
								// gesture returns here.
								if (swipeDown == 0 && swipeUp == 0 && (DraWearService.rightSide || DraWearService.blockLeftSwipe
										|| !((service3 = DraWearService.this).downX - service3.touchX > DraWearService.screenSize.x / 3)
										|| service3.settings.prefs.getBoolean("swipe_left", false))) {
									if (!DraWearService.rightSide || DraWearService.blockRightSwipe) {
										return DraWearService.locked || snapped != 0 ? true : handled;
									}
									DraWearService service4 = DraWearService.this;
									if (!(service4.touchX - service4.downX > DraWearService.screenSize.x / 3)) {
										return DraWearService.locked || snapped != 0 ? true : handled;
									}
								}
								DraWearService service4 = DraWearService.this;
								service4.lastFrameTime = 0L;
								// A swipe up opens the notification card when none is shown, and a
								// swipe down closes an open card.
								if ((DraWearService.activeBubbleId != -1 || !PhoneNotificationTextReceiver.lastText.isEmpty())
										&& service4.cardView == null && swipeUp != 0) {
									service4.showCard(false, DraWearService.activeBubbleId, null);
									return true;
								}
								if ((DraWearService.activeBubbleId != -1 || !PhoneNotificationTextReceiver.lastText.isEmpty())
										&& service4.cardView != null && swipeDown != 0) {
									service4.hideCard();
									return true;
								}
								// Otherwise the panel is redrawn, and it is dismissed unless extra
								// pages exist and the swipe was horizontal, or tapMode 10 keeps
								// it.
								if ((DraWearService.hideOnTap || DraWearService.locked) && !service4.settings.consumeTouch(false)) {
									DraWearService.this.drawPanel(false, true, true);
									if ((DraWearService.bubbleSlot < 1 || swipeUp != 0 || swipeDown != 0)
											&& (!DraWearService.hideOnTap || DraWearService.watchFaceState.tapMode != 10)) {
										DraWearService service5 = DraWearService.this;
										service5.animateTo(service5.cardX);
									}
									DraWearService.this.settings.touchOnBubble = false;
									return action == 1 ? true : handled;
								}
							}
						}
					} else {
						DraWearService service1 = DraWearService.this;
						boolean isVertical = service1.verticalLayout;
						// In an overlay in vertical layout, sideways motion drags the window when
						// it beats the vertical motion: at the top of the list, any upward motion
						// counts against it, elsewhere twice the vertical distance. The drag is
						// clamped to plus or minus closedOffset.
						if (isVertical && DraWearService.overlayShown) {
							float distX = Math.abs(service1.touchX - service1.downX);
							DraWearService service2 = DraWearService.this;
							if (distX > (service2.downScroll < 2.0F ? service2.downY - service2.touchY
									: Math.abs(service2.downY - service2.touchY) * 2.0F)) {
								DraWearService service3 = DraWearService.this;
								int limit = service3.baseSize;
								service3.dragTo(Math.max(-limit, Math.min((int) (service3.touchX - service3.downX), limit)));
								DraWearService service4 = DraWearService.this;
								if (Math.abs(service4.touchX - service4.downX)
										> DraWearService.screenSize.x / (!DraWearService.reducedSensitivity ? 30L : fineDivisor)) {
									DraWearService service5 = DraWearService.this;
									service5.handler.removeCallbacks(service5.longPressRunnable);
								}
								return true;
							}
							return false;
						}
						// Vertical motion is tested against the screen height over 30 or 40,
						// doubled. Outside an overlay, or when no drag applies, the event is
						// returned without being consumed.
						if (isVertical && !(Math.abs(service1.touchY - service1.downY) * 2.0F
								< DraWearService.screenSize.y / (DraWearService.reducedSensitivity ? 40L : 30L))) {
							if (!DraWearService.overlayShown) {
								snapped = 0;
								return DraWearService.locked || snapped != 0 ? true : handled;
							}
							DraWearService service2 = DraWearService.this;
							if (!service2.verticalLayout || service2.layoutParams.x == service2.activeSlot
									&& (!(service2.downScroll < 2.0F) || !(service2.touchY > service2.downY))) {
								snapped = 0;
								return DraWearService.locked || snapped != 0 ? true : handled;
							}
						}
						// Small moves on an icon are consumed so the scroll view does not take
						// them while a long press may still fire.
						if (view instanceof ImageView) {
							DraWearService service2 = DraWearService.this;
							if (!(Math.abs(service2.touchX - service2.downX)
									> DraWearService.screenSize.x / (!DraWearService.reducedSensitivity ? 30L : fineDivisor))) {
								return true;
							}
						}
						DraWearService service2 = DraWearService.this;
						// A closing drag needs either a clear vertical swipe in vertical layout,
						// or a mostly sideways swipe, over a quarter of the width, that starts at
						// the open edge. It must also head toward the panel's own side.
						swipeCheck: {
							DraWearService service3;
							if (!service2.verticalLayout || !(Math.abs(service2.touchY - service2.downY) > DraWearService.screenSize.x / 4)
									|| !(Math.abs((service3 = DraWearService.this).touchX - service3.downX)
									< DraWearService.screenSize.x / 4)) {
								if (DraWearService.rightSide ? !(DraWearService.this.downScroll < 2.0F)
										: !(DraWearService.this.downScroll > DraWearService.scrollLimit - 2)) {
									break swipeCheck;
								}
								DraWearService service4 = DraWearService.this;
								if (!(Math.abs(service4.touchY - service4.downY) < DraWearService.screenSize.x / 4)) {
									break swipeCheck;
								}
								DraWearService service5 = DraWearService.this;
								if (!(Math.abs(service5.touchX - service5.downX) > DraWearService.screenSize.x / 4)) {
									break swipeCheck;
								}
							}
							if (DraWearService.rightSide) {
								DraWearService service4 = DraWearService.this;
								if (!(service4.touchX > service4.downX)) {
									break swipeCheck;
								}
							} else {
								DraWearService service4 = DraWearService.this;
								if (!(service4.touchX < service4.downX)) {
									break swipeCheck;
								}
							}
							DraWearService service4 = DraWearService.this;
							if (service4.touchActive && !service4.settings.consumeTouch(true)) {
								if (DraWearService.overlayShown) {
									DraWearService service5 = DraWearService.this;
									// The drag is clamped between the open and closed offsets in
									// the order that fits the side. Outside an overlay the host
									// activity is finished with a slide-out instead.
									service5.dragTo(DraWearService.rightSide
											? Math.max(service5.activeSlot,
											Math.min((int) (service5.touchX - service5.downX), service5.baseSize))
											: Math.max(service5.baseSize,
											Math.min((int) (service5.touchX - service5.downX), service5.activeSlot)));
								} else {
									AnimationTicker activity = DraWearService.hostActivity;
									if (activity != null) {
										try {
											activity.exitAnimation = android.R.anim.slide_out_right;
											activity.finish();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
								DraWearService service5 = DraWearService.this;
								service5.handler.removeCallbacks(service5.longPressRunnable);
								return DraWearService.overlayShown;
							}
						}
						DraWearService service3 = DraWearService.this;
						// In vertical layout, a drag away from the panel's side moves it between
						// openOffset and minus closedOffset.
						if (service3.verticalLayout
								&& (!DraWearService.rightSide ? service3.touchX > service3.downX : service3.touchX < service3.downX)
								&& service3.touchActive && !service3.settings.consumeTouch(true)) {
							DraWearService service4 = DraWearService.this;
							service4.dragTo(!DraWearService.rightSide
									? Math.max(service4.activeSlot, Math.min((int) (service4.touchX - service4.downX), -service4.baseSize))
									: Math.max(-service4.baseSize, Math.min((int) (service4.touchX - service4.downX), service4.activeSlot)));
							DraWearService service5 = DraWearService.this;
							service5.handler.removeCallbacks(service5.longPressRunnable);
							return true;
						}
						snapped = 0;
					}
				}
				// snapped is nonzero only after a snap that did not change the page; handled stays
				// false.
				return DraWearService.locked || snapped != 0 ? true : handled;
			}
		};
		hideRunnable2 = new Runnable() {
			@Override
			public void run() {
				try {
					DraWearService service = DraWearService.this;
					service.animateTo(service.cardX);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		updateRunnable = new Runnable() {
			@Override
			public void run() {
				// lockColor is -1 when the manager has no lock active or pending, otherwise the
				// ambient lock red; the lock icon is then tinted with it.
				if (DraWearService.this.lockIcon != null) {
					BubbleManager manager = DraWearService.this.settings;
					DraWearService.ambientColor = !manager.lockActive && !manager.lockPending ? -1
							: manager.resources.getColor(dyna.logix.bookmarkbubbles.R.color.lock_red_ambient);
					DraWearService.this.lockIcon.setColorFilter(DraWearService.ambientColor);
				}
			}
		};
		longPressRunnable = new Runnable() {
			@Override
			public void run() {
				DraWearService service = DraWearService.this;
				BubbleManager manager = service.settings;
				String[] tagParts = manager.touchTag;
				// Needs a tag with at least two parts; the second part selects the long-press
				// behaviour.
				if (tagParts.length >= 2) {
					String action = tagParts[1];
					if (action != null) {
						if (!manager.dragMode && service.touchActive && action.equals("hide")) {
							DraWearService service1 = DraWearService.this;
							service1.touchActive = false;
							if (DraWearService.ambientMode3 && !service1.layersCycled && DraWearService.watchFaceState.bubbles != null) {
								Point point = DraWearService.screenSize;
								int width = point.x;
								float centerX = width / 2;
								DraWearService service2 = DraWearService.this;
								float x = service2.touchX;
								float dxSquared = (centerX - x) * (width / 2 - x);
								int height = point.y;
								float centerY = height / 2;
								float y = service2.touchY;
								int distanceSquared = (int) (dxSquared + (centerY - y) * (height / 2 - y));
								if (distanceSquared > DraWearService.watchFaceState.touchRadiusSq) {
									Point point1 = DraWearService.screenSize;
									int width1 = point1.x;
									if (distanceSquared < width1 * width1) {
										float angle = (float) Math.toDegrees(Math.atan2(y - point1.y / 2, x - width1 / 2));
										if (angle < 0.0F) {
											angle += 360.0F;
										}
										for (int slot = 0; slot < 4; slot++) {
											int start = DraWearService.watchFaceState.bubbleAngles[slot];
											if (start > -1) {
												int end = start + BubbleWatchFaceService.bubbleArcSpan;
												if (end > 360) {
													end -= 360;
												} else if (end < 0) {
													end += 360;
												}
												BubbleWatchFaceService.WatchFaceEngine engine = DraWearService.watchFaceState;
												int slotStart = engine.bubbleAngles[slot];
												if (end > slotStart ? angle >= slotStart && angle <= end : angle >= slotStart || angle <= end) {
													ComplicationData data = engine.complicationData.get(11997 - slot);
													if (data != null && data.getType() != 2 && data.getType() != 10 && data.getType() != 1) {
														try {
															// Complications map to menu ids 3 to 6, one per
															// slot, using the same ring and angle test as the
															// tap handling.
															DraWearService.this.openMenu(slot + 3);
															return;
														} catch (Exception e) {}
													}
												}
											}
										}
									}
								}
							}
							DraWearService service2 = DraWearService.this;
							// pendingCollapse is set before action 4 runs, so the action can clear
							// it; the panel collapses only if it stays set and the panel is not
							// expanded.
							service2.settings.pendingCollapse = true;
							if (service2.performAction(4)) {
								DraWearService.this.settings.haptic(50);
								DraWearService service3 = DraWearService.this;
								BubbleManager manager1 = service3.settings;
								if (manager1.pendingCollapse && !manager1.expanded) {
									service3.collapsePanel();
								}
								DraWearService.this.settings.tapCount = 0;
							}
							return;
						}
						DraWearService service1 = DraWearService.this;
						if (service1.touchActive) {
							BubbleManager manager1 = service1.settings;
							if (manager1.touchOnBubble && !manager1.expanded) {
								service1.touchActive = false;
								if (DraWearService.ambientMode3 && !manager1.dragMode && manager1.touchTag[1].equals("lock_bubble")) {
									if (DraWearService.this.settings.prefs.getBoolean("vibrate", true)) {
										SharedUtils.vibrate(DraWearService.this.appContext, new long[]{30L, 30L, 30L, 30L}, -1);
									}
									// locked and autoLock are flipped together, so a long press on
									// the lock bubble toggles both; the edge buttons are hidden
									// only when both end up true.
									DraWearService.locked ^= true;
									DraWearService.autoLock ^= true;
									DraWearService.showHint(DraWearService.this.appContext,
											dyna.logix.bookmarkbubbles.R.string.enable_auto_lock, 0,
											dyna.logix.bookmarkbubbles.R.drawable.lock_amb);
									DraWearService.this.lockChanged = true;
									DraWearService.this.refreshLock();
									if (!DraWearService.hideOnTap) {
										BubbleWatchFaceService.WatchFaceEngine engine = DraWearService.watchFaceState;
										if (engine != null && engine.bgBitmaps[0] != null) {
											for (ImageView button : DraWearService.this.arrowViews) {
												if (button != null) {
													button.setVisibility(DraWearService.autoLock && DraWearService.locked ? 4 : 0);
												}
											}
										}
									}
									return;
								}
								// Any other bubble long-pressed while collapsed opens menu 0.
								DraWearService.this.openMenu(0);
							}
						}
					}
				}
			}
		};
		loadTask = null;
		cancelPending = false;
		resetFirstCount = false;
		resetSecondCount = false;
		// waits for a running count task, then resets the requested counters and starts a new one
		retryRunnable = new Runnable() {
			@Override
			public void run() {
				AsyncTask task = DraWearService.this.loadTask;
				if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
					DraWearService service = DraWearService.this;
					// Waits 200 ms per retry while the previous task runs; with countRetries at 5
					// that is up to about 1 s, after which a new task starts even if the old one
					// has not finished.
					if (service.retryCount > 0) {
						service.handler.postDelayed(service.retryRunnable, 200L);
						DraWearService.this.retryCount--;
						return;
					}
				}
				DraWearService service = DraWearService.this;
				if (service.resetFirstCount) {
					// -1 is written for a counter that was asked to reset, before the new task
					// starts.
					service.settings.prefs.edit().putInt("count0", -1).apply();
				}
				DraWearService service1 = DraWearService.this;
				if (service1.resetSecondCount) {
					service1.settings.prefs.edit().putInt("count1", -1).apply();
				}
				DraWearService service2 = DraWearService.this;
				service2.resetFirstCount = false;
				service2.resetSecondCount = false;
				// Both reset flags are cleared before the new task starts, so each reset request
				// is applied once.
				service2.loadTask = new ArrowDrawTask();
				DraWearService.this.loadTask.execute();
				DraWearService.this.cancelPending = false;
			}
		};
		bubbleCache = null;
		counts = new int[]{0, 0};
		previousCounts = new int[]{0, 0};
		badgeCounts = new int[]{0, 0};
		countChanged = new boolean[]{false, false};
		badgeText = "";
		badgeRetries = 3;
		clearBadges = false;
		badgeRunnable = new Runnable() {
			@Override
			public void run() {
				DraWearService service = DraWearService.this;
				// clearBadges selects -1 instead of 0 as the second argument of refreshBadges.
				service.refreshBadges(false, service.clearBadges ? -1 : 0);
			}
		};
		this.sensorDelay = 25L;
		lastStepCount = -1L;
		stepOffset = 19711971L;
		stepDay = -1;
		stepGoal = 10000;
		stepTime = 0L;
		pendingSensor = null;
		brightnessListener = stepListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				// 19 is the step counter sensor
				if (event.sensor.getType() == 19) {
					float[] values = event.values;
					if (values != null && values.length > 0) {
						DraWearService.stepsStale = false;
						// Only the first value is read and truncated to a long; stepsStale is
						// cleared before onStepCount runs.
						long steps = (long) values[0];
						DraWearService.this.onStepCount(steps, false);
					}
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		};
		stepSensorState = 0;
		legacyBrightness = Build.VERSION.SDK_INT >= 29 ? false : fallback;
		screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Refreshes the watch face when an overlay is shown under a lock or auto-lock, or
				// when auto-lock is armed but not yet locked.
				if (DraWearService.watchFaceState != null && (DraWearService.overlayShown && (DraWearService.autoLock || DraWearService.locked)
						|| DraWearService.autoLock && !DraWearService.locked)) {
					DraWearService.watchFaceState.scheduleRedraw();
				}
			}
		};
		clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DraWearService.this.settings.haptic(20);
				DraWearService service = DraWearService.this;
				int target = service.brightnessMode;
				if (target > -1) {
					// A non-negative target flips between 0 and 1, and the toast names the new
					// target: active brightness for 0, and for 1 either ambient brightness in
					// watch face mode or transparency.
					int next = service.brightnessMode = 1 - target;
					ToastCompat.makeTextResource(service.appContext,
							next == 0 ? dyna.logix.bookmarkbubbles.R.string.active_display_brightness
							: DraWearService.ambientMode3 ? dyna.logix.bookmarkbubbles.R.string.ambient_display_brightness
							: dyna.logix.bookmarkbubbles.R.string.augmented_transparency, 0).show();
					DraWearService service1 = DraWearService.this;
					// Without auto brightness support, choosing target 0 writes manual mode (0) to
					// the system setting.
					if (!service1.autoBrightnessSupported && service1.brightnessMode == 0) {
						BegForPermission.putSettingSafely(service1.appContext, service1.settings.prefs, service1.contentResolver,
								"screen_brightness_mode", 0);
					}
				} else {
					Context context = service.appContext;
					SafePrefs prefs = service.settings.prefs;
					ContentResolver resolver = service.contentResolver;
					DraWearService service1;
					int mode;
					if ((!DraWearService.this.watchFaceBrightness || DraWearService.this.brightnessValue >= 16)
							&& (service1 = DraWearService.this).autoBrightnessSupported) {
						// With no target set, the system mode is flipped from its current value;
						// it is forced to 0 instead when auto brightness is unsupported, or when
						// watch face brightness is on with a value under 16.
						mode = 1 - service1.getBrightnessMode();
					} else {
						mode = 0;
					}
					BegForPermission.putSettingSafely(context, prefs, resolver, "screen_brightness_mode", mode);
					DraWearService service2 = DraWearService.this;
					// The long-press hint is shown after each toggle until the
					// long_pressed_brightness pref becomes true.
					if (service2.autoBrightnessSupported && !service2.settings.prefs.getBoolean("long_pressed_brightness", false)) {
						DraWearService.showHint(DraWearService.this.appContext,
								dyna.logix.bookmarkbubbles.R.string.long_press_to_set_ambient_dimming, 0,
								dyna.logix.bookmarkbubbles.R.drawable.brightness_dimmed);
					}
				}
				DraWearService.this.updateBrightnessUi();
				if (DraWearService.this.watchFaceBrightness) {
					DraWearService service1 = DraWearService.this;
					if (service1.brightnessValue < 16) {
						ToastCompat.makeTextResource(service1.appContext, dyna.logix.bookmarkbubbles.R.string.watchface_auto_brightness, 0).show();
					}
				}
			}
		};
		clickListenerB = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DraWearService.this.settings.haptic(20);
				DraWearService.this.switchPanel(false);
			}
		};
		brightnessLevel = 0;
		autoBrightnessSupported = false;
		brightnessChanged = false;
		brightnessSteps = 3;
		// shows the ambient brightness hint at most three times
		brightnessHintRunnable = new Runnable() {
			@Override
			public void run() {
				DraWearService service = DraWearService.this;
				if (service.brightnessMode == 0 && service.settings.prefs.getBoolean("ambient_brightness", !service.autoBrightnessSupported)
						&& DraWearService.this.brightnessBar.getProgress() < 128
						&& DraWearService.this.settings.prefs.getInt("count_ambient_message", 0) < 3) {
					DraWearService.showHint(DraWearService.this.appContext, dyna.logix.bookmarkbubbles.R.string.ambient_brightness, 1,
							dyna.logix.bookmarkbubbles.R.drawable.brightness_dimmed);
					DraWearService.this.settings.prefs.edit()
							.putInt("count_ambient_message",
							DraWearService.this.settings.prefs.getInt("count_ambient_message", 0) + 1).apply();
				}
				DraWearService.this.updateBrightnessUi();
				DraWearService.this.resetTimeout();
			}
		};
		brightnessDialog = null;
		wearApiClient = null;
		lastNode = null;
		lastMessage = null;
	}

/*
 * Runs an overlay launcher as a job service and keeps most of its state in static fields, which
 * resetAll puts back to their defaults while dropping the single live instance. The brightness
 * panel ties a seek bar and two buttons to one of three targets, chosen by brightnessMode: the
 * system screen_brightness setting, the ambient dim level, or the alpha of the favorites
 * background. Saves are delayed by reposting saveBrightnessRunnable on handler. Charge tracking
 * ends by storing the step samples and the end time in one edit and may then raise an alert. Step
 * refresh goes through Google Fit when enabled and otherwise straight to finishStepRefresh.
 */


    /**
     * Needs overlayRoot already inflated and helper and brightnessClickListener already set,
     * because it looks up views and attaches listeners at once.
     */
    private void setupBrightnessPanel() {
        Sensor lightSensor = ((SensorManager) appContext.getSystemService("sensor")).getDefaultSensor(Sensor.TYPE_LIGHT);
        int noSensorMode = 0;
        boolean hasSensor;
        if (lightSensor != null) {
            hasSensor = true;
        } else {
            hasSensor = false;
        }
        hasLightSensor = hasSensor;
        autoBrightness = false;
        // -1 marks a device with a light sensor; 0 is the mode used without one.
        brightnessMode = hasSensor ? -1 : noSensorMode;
        ambientBrightness = settings.prefs.getInt("dim_ambient", 255);
        anchorView2 = rootLayout.findViewById(R.id.brightness);
        (brightnessBar = (SeekBar) rootLayout.findViewById(R.id.seek_brightness)).setMax(275);
        dimBarIcon = (ImageView) rootLayout.findViewById(R.id.auto_bright);
        dimButton = (ImageView) rootLayout.findViewById(R.id.ambient_bright);
        dimBarIcon.setOnClickListener(clickListener);
        // Because brightnessMode is -1 only when a sensor exists, the ambient button gets a click
        // listener only without a sensor and long-click listeners only with one.
        if (brightnessMode != -1) {
            dimButton.setOnClickListener(clickListener);
        }
        if (hasLightSensor) {
            // A long press vibrates, records that the gesture was found by storing
            // long_pressed_brightness, and switches with onBrightnessLongPress(true); the ambient
            // button does the same with false.
            dimBarIcon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    DraWearService.this.settings.vibrate(100);
                    DraWearService.this.onBrightnessLongPress(true);
                    DraWearService.this.settings.prefs.edit().putBoolean("long_pressed_brightness", true).apply();
                    return true;
                }
            });
            dimButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    DraWearService.this.settings.vibrate(100);
                    DraWearService.this.settings.prefs.edit().putBoolean("long_pressed_brightness", true).apply();
                    DraWearService.this.onBrightnessLongPress(false);
                    return true;
                }
            });
        }
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Changes made in code are ignored. For user drags, the pending save is removed
                // first so it runs only after the last change.
                if (fromUser) {
                    DraWearService service = DraWearService.this;
                    service.handler.removeCallbacks(service.saveBrightnessRunnable);
                    DraWearService service1 = DraWearService.this;
                    int mode = service1.brightnessMode;
                    String nightKey = "bright_night";
                    int alpha = 255;
                    // Mode 1 changes no system setting: in ambient mode it sets the ambient dim,
                    // and otherwise it sets the background alpha.
                    if (mode == 1) {
                        if (DraWearService.ambientMode2) {
                            // When auto brightness is on, changes in the first 50 ms after touch
                            // start are ignored, so a tap's jump does not set the dim.
                            if (!service1.autoBrightness || System.currentTimeMillis() - DraWearService.this.cachedMillis > 50L) {
                                DraWearService.this.settings.prefs.edit()
                                        .putInt("dim_ambient", DraWearService.ambientBrightness = Math.max(Math.min(progress, 255), 40))
                                        .apply();
                                DraWearService service2 = DraWearService.this;
                                if (service2.isDaytime) {
                                    int dim = DraWearService.ambientBrightness;
                                    // With a light sensor this applies the dim unchanged. Without
                                    // one it is capped by the night level scaled the same way:
                                    // bright_night 64 gives 64*235/128+20 = 137, so a dim of 200
                                    // is applied as 137.
                                    service2.applyAmbientDim(Math.min(dim,
                                            service2.hasLightSensor ? dim
                                            : Math.min(service2.settings.prefs.getInt("bright_night", -1) * 235 / 128 + 20, 255)));
                                }
                            }
                        } else {
                            // map the bar onto the alpha of the favorites background
                            if (progress < 50) {
                                alpha = 0;
                            } else if (progress <= 225) {
                                // Maps 50..225 linearly onto 0..255; progress 137 gives 87*255/175
                                // = 126. Above 225 alpha keeps its initial 255.
                                alpha = (progress - 50) * 255 / 175;
                            }
                            // Replaces only the top byte, so the colour stays the same and only
                            // its opacity changes.
                            DraWearService.backgroundColor = DraWearService.backgroundColor & 0xffffff | alpha << 24;
                            service1.settings.prefs.edit().putInt("bg_favorites", DraWearService.backgroundColor).apply();
                            DraWearService.rootLayout.setBackgroundColor(DraWearService.backgroundColor);
                        }
                        DraWearService service2 = DraWearService.this;
                        // Saving waits 1000 ms after the last move.
                        service2.handler.postDelayed(service2.saveBrightnessRunnable, 1000L);
                    } else {
                        long currentTimeMillis = System.currentTimeMillis();
                        DraWearService service2 = DraWearService.this;
                        // Within 50 ms of touch start, nothing is written and the save is posted
                        // after only 50 ms, so a tap's jump is not written directly.
                        if (currentTimeMillis - service2.cachedMillis > 50L) {
                            // Floors progress at 21, or 30 under limitLowBrightness, so the value
                            // written after subtracting 20 is at least 1 or 10. Progress 100
                            // writes 80, and 275 writes 255.
                            int max = Math.max(progress, service2.limitLowBrightness && DraWearService.this.brightnessLevel < 16 ? 30 : 21);
                            DraWearService service3 = DraWearService.this;
                            BegForPermission.putSettingSafely(service3.appContext, service3.settings.prefs, service3.contentResolver, "screen_brightness", max - 20);
                            // Stores the raw progress under the day or night key, chosen by
                            // nightMode, not the value written to the system.
                            DraWearService.this.settings.prefs.edit().putInt(!DraWearService.this.isDaytime ? "bright_day" : nightKey, progress)
                                    .apply();
                            DraWearService service4 = DraWearService.this;
                            // The default is on when there is no light sensor. It then keeps the
                            // ambient dim in step: progress 64 gives 64*235/128+20 = 137, and 128
                            // or more gives 255.
                            if (service4.settings.prefs.getBoolean("ambient_brightness", !service4.hasLightSensor)) {
                                DraWearService.this.settings.prefs.edit()
                                        .putInt("dim_ambient", DraWearService.ambientBrightness = Math.min(progress * 235 / 128 + 20, 255))
                                        .apply();
                            }
                            DraWearService service5 = DraWearService.this;
                            service5.handler.postDelayed(service5.saveBrightnessRunnable, 1000L);
                        } else {
                            service2.handler.postDelayed(service2.saveBrightnessRunnable, 50L);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Stores the time that the 50 ms tap checks compare against, and stops the
                // auto-hide so the panel stays up while dragging.
                DraWearService.this.cachedMillis = System.currentTimeMillis();
                DraWearService service = DraWearService.this;
                service.handler.removeCallbacks(service.closeRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                DraWearService service = DraWearService.this;
                boolean auto = service.autoBrightness;
                int veilOn = 1;
                // In mode 1 without auto brightness the tap check is skipped, so even a short
                // touch goes on to the veil logic.
                if (auto || service.brightnessMode != 1) {
                    long currentTimeMillis = System.currentTimeMillis();
                    DraWearService service1 = DraWearService.this;
                    // a quick tap instead of a drag
                    if (currentTimeMillis - service1.cachedMillis < 50L) {
                        // The toast shows on the third, sixth and later multiples of three quick
                        // taps.
                        if (++service1.clickCount % 3 == 0) {
                            DraWearService.showToast(service1.appContext, R.string.drag_bar, 0,
                                    R.drawable.ic_brightness_medium_24dp);
                        }
                        DraWearService.this.showBrightnessHint();
                        DraWearService.this.cachedMillis = 0L;
                        return;
                    }
                }
                DraWearService service1 = DraWearService.this;
                // Veil handling runs only in mode 1 outside ambient mode, with the veil enabled
                // and the first page layout present. Any other case resets the tap counter
                // instead.
                if (service1.brightnessMode == 1 && !DraWearService.ambientMode2 && service1.settings.veilEnabled && DraWearService.bubbleLayers[0] != null) {
                    int color = DraWearService.backgroundColor;
                    // The veil stays off when the background is fully transparent or its alpha is
                    // above 224. Only an alpha of 1..224 turns it on.
                    if ((~0xffffff & color) == 0 || color >>> 24 > 224) {
                        veilOn = 0;
                    }
                    // An active veil covers the full screen width. Otherwise, on a centred round
                    // screen, the margin beside the clock is used, e.g. (400-240)/2 = 80; in all
                    // other cases the width is 0.
                    int width = veilOn != 0 ? DraWearService.screenSize.x
                            : IconItem.roundScreen && DraWearService.brightnessEnabled ? (DraWearService.screenSize.x - service1.clockWidth) / 2 : 0;
                    if (DraWearService.this.veilWidth != width) {
                        DraWearService service2 = DraWearService.this;
                        Toast.makeText(service2.appContext,
                                service2.getString(veilOn != 0 ? R.string.veil_on
                                : R.string.veil_off), 0).show();
                        // The toast and the reapplied veil happen only when the width actually
                        // changes, so repeated releases at the same level stay quiet.
                        DraWearService.this.applyVeil(false);
                    }
                } else {
                    service1.clickCount = 0;
                }
                DraWearService.this.cachedMillis = 0L;
            }
        });
        // Runs after all listeners are attached, so the icons and bar show the mode and level
        // chosen above.
        refreshBrightnessIcons();
        refreshBrightnessBar();
    }

    /**
     * Does nothing unless tracking is active. Clearing chargeTracking first makes a second call a
     * no-op.
     */
    private void endChargeTracking(long endTime, long delay) {
        if (fastSampling) {
            inactiveUntil = 0L;
            fastSampling = false;
            // A charge end time of -1 or lower skips saving, so the step samples and the new end
            // time are stored in one apply only from 0 upward.
            if (DraWearService.chargeEndTime > -1L) {
                SafeEditor editor = putStoredSteps(settings.prefs.edit());
                DraWearService.chargeEndTime = endTime;
                editor.putLong("chargeend2", endTime).apply();
            }
            NotificationManager systemService = (NotificationManager) getSystemService("notification");
            // The pref defaults to 1, so the charge notification is cancelled unless cf_notify was
            // set to 0 or below.
            if (settings.prefs.getInt("cf_notify", 1) > 0) {
                NotificationManagerCompat.from(appContext).cancel(7171);
            }
            // alert only when do-not-disturb is off or allows all interruptions
            if (settings.prefs.getInt("cf_dnd", 0) == 0 || systemService.getCurrentInterruptionFilter() <= 1) {
                alertChargeDone(chargeAlertMode);
            }
            // Only a call with zero delay schedules the next check here.
            if (delay == 0L) {
                scheduleCheck(nextCheckTime);
            }
        }
    }

    /**
     * Cancels job 722 and clears fitFinished before starting, so an earlier refresh cannot finish
     * this one.
     */
    private void refreshSteps(boolean skipFit) {
        cancelJob(722);
        fitFinished = false;
        // With Google Fit, the result arrives through the callbacks, so this method returns
        // without calling finishStepRefresh itself. A connect failure or a build exception falls
        // back to finishStepRefresh(false).
        if (fitEnabled && !skipFit) {
            try {
                (apiClient = new GoogleApiClient.Builder(this).useDefaultAccount().addApi(Fitness.HISTORY_API)
                        .addApi(Fitness.RECORDING_API)
                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        DraWearService.this.finishStepRefresh(false);
                    }
                }).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        new StepCountTask().execute();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        DraWearService service = DraWearService.this;
                        // A suspension finishes the refresh only if the history task has not
                        // already set fitFinished, which avoids finishing twice.
                        if (!service.fitFinished) {
                            service.finishStepRefresh(false);
                        }
                    }
                }).build()).connect();
            } catch (Exception e2) {
                e2.printStackTrace();
                finishStepRefresh(false);
            }
            return;
        }
        // Without Fit, or when asked to skip it, the refresh finishes at once and passes skipFit
        // through.
        finishStepRefresh(skipFit);
    }

    /**
     * Static, so it can run without a service reference. It does nothing when no instance exists
     * or nothing is posted. Any exception is printed and swallowed.
     */
    public static void cancelPendingRunnable() {
        try {
            DraWearService service = instance2;
            if (service == null || !service.pendingPosted) {
                return;
            }
            service.handler.removeCallbacks(service.pendingRunnable);
            instance2.pendingPosted = false;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Finds the bubble image in the view. It sets and styles the helper's bitmap only when one
     * exists, and returns the view either way so callers can use it.
     */
    private ImageView bindBubble(View view) {
        ImageView bubbleView = (ImageView) view.findViewById(R.id.bubble);
        Bitmap bitmap = settings.bubbleBitmap;
        if (bitmap != null) {
            bubbleView.setImageBitmap(bitmap);
            settings.styleBubble(view);
        }
        return bubbleView;
    }

    /** Stores the step samples as space separated "time:steps" pairs. */
    private SafeEditor putStoredSteps(SafeEditor editor) {
        StringBuilder builder = new StringBuilder();
        for (StepRecord record : stepRecords) {
            builder.append(record.startTime);
            builder.append(":");
            builder.append(record.steps);
            builder.append(" ");
        }
        return editor.putString("stored_steps2", builder.toString());
    }

    /** Hides and removes the overlay and puts all static state back to its defaults. */
    public static void resetAll() {
        // shuttingDown is set first and is not cleared by this method.
        shuttingDown = true;
        DraWearService service = instance2;
        if (service != null) {
            View view = service.clockContainer;
            if (view != null) {
                // Hiding failures are ignored so the window removal and the resets below still
                // run.
                try {
                    view.setVisibility(8);
                    View shadow = DraWearService.shadowLayout;
                    if (shadow != null) {
                        shadow.setVisibility(8);
                    }
                } catch (Exception e2) {}
            }
        }
        // The root is removed only while marked attached and while a service still exists to
        // supply the window manager. overlayAttached is cleared further down whether or not the
        // removal worked.
        if (overlayShown) {
            DraWearService service1 = instance2;
            if (service1 != null) {
                FrameLayout layout = rootLayout;
                if (layout != null) {
                    try {
                        service1.windowManager.removeView(layout);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
        serviceInstance = instance2 = null;
        instance = null;
        started = false;
        backgroundBitmap2 = null;
        bubbleAngles = null;
        chargeEndTime = 0L;
        inactiveUntil = 0L;
        cardIndex = 0;
        cardEnabled = false;
        inCall = false;
        blockRightSwipe = false;
        blockLeftSwipe = false;
        dragging = false;
        firstLaunch = true;
        overlayView = null;
        brightnessEnabled = true;
        sizeLevel = 3;
        cachedSizeLevel = 3;
        showColon = true;
        autoScrollEnabled = true;
        openPanelEdge = 0;
        dragging = false;
        scrolling = false;
        animationsEnabled = true;
        overlayPaused = false;
        rightSide = false;
        scrollLimit = 0;
        burnInInterval = 0L;
        DraWearService.shadowLayout = null;
        bubbleView2 = null;
        ambientMode3 = false;
        normalHeight = -1;
        wristGesture = false;
        tiltActive = false;
        lastWakeTime = 0L;
        backgroundColor = -16777216;
        idleSince = 0L;
        lastScreenOff = 0L;
        locked = false;
        soundEnabled = true;
        vibrating = false;
        torchOn = false;
        flashlightMode = false;
        autoHide = true;
        backColor = 16777215;
        started = false;
        wakeLockCount = 0;
        textLines = 2;
        theaterMode = false;
        silentMode = false;
        bubbleList = new LinkedList<>();
        ambientApps = null;
        playing = false;
        alarmPlayer = null;
        pauseEnabled = false;
        timerActive = false;
        notificationsEnabled = true;
        lastNotificationTime = 0L;
        wakeLock = null;
        wakeLockHeld = false;
        bubbleSlot = -1;
        lowBattery = false;
        pluggedIn = false;
        pendingPath = null;
        lastHideTime = 0L;
        activeBubbleId = -1;
        badgeCount = 0;
        showBadges = true;
        lastTextLength = 0;
        lastAlertTime = 0L;
        backgroundBitmap3 = null;
        clockVisible = true;
        lastStepSync = 0L;
        lastStepTime = 0L;
        ambientColor = -1;
        labelText = "";
        stepGoal = 0;
        fastSampling = false;
        ambientBrightness = 255;
        backgroundShape = null;
        currentIndex = -3;
        // Statics of other classes are reset too, so a later start does not reuse cached icons,
        // clock faces, gesture state or counters.
        LongPress.t0 = 0L;
        LongPress.paused_at = 0L;
        DynamicAnalogClock.resetStatics();

        BubbleManager.iconCache = null;
        BubbleManager.labelCache = null;

        WordClock.reset();
        BubbleWatchFaceService.nextTickTime = Long.MAX_VALUE;
        watchFaceVisible = false;
        idleTimeout = 780000L;
        bubbleCount2 = 5;

        GestureDetectActivity.setResumed(false);
        ButtonExit.pressed = false;
        ButtonExit.pressTime = 0L;
        overlayShown = false;
        // Finishing the host activity comes last, after all state is back to defaults.
        Activity activity = hostActivity;
        if (activity != null) {
            activity.finish();
        }
    }

    /** Sizes the clock text view to fit the bubble and returns the view's height. */
    private int layoutClockText(int radius, AppCompatTextView view) {
        view.setTextLocale(WordClock.locale != null ? WordClock.locale : Locale.getDefault());
        boolean round = IconItem.roundScreen;
        long base;
        long scaled;
        if (round) {
            // Round example with radius 200 and textScale 100: base 40 and scaled 100, giving a
            // half height of 140. A square screen gives 20 and 180, so 200.
            base = radius * 2 / 10;
            scaled = radius * 5 / 10 * settings.textScale / 100L;
        } else {
            base = radius * 1 / 10;
            scaled = radius * 9 / 10 * settings.textScale / 100L;
        }
        int halfHeight = (int) (base + scaled);
        if (round) {
            // on a round screen the width is limited by the circle at that height
            int squared;
            // When the circle is wider than the veil, the width is limited by half the veil width
            // instead of the radius.
            if (exceedsVeil(radius)) {
                int width = veilWidth;
                squared = width * width / 4;
            } else {
                squared = radius * radius;
            }
            // Continuing the example: sqrt(40000 - 140*3*140/5) = sqrt(28240), which gives 168.
            // The view is then 336 wide and 280 high; on a square screen it stays 400 by 400.
            radius = (int) Math.sqrt(squared - halfHeight * 3 * halfHeight / 5);
        }
        int height;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(radius * 2, height = halfHeight * 2);
        params.gravity = 17;
        // Top and bottom margins take opposite signs of helper.topMargin, so the centred view
        // moves vertically without its size changing.
        params.bottomMargin = -(params.topMargin = settings.topMargin);
        view.setLayoutParams(params);
        view.setGravity(17);
        BubbleManager bubbleHelper = settings;
        // The line spacing multiplier comes from WordClock for the helper's font, and a two-line
        // word layout (a line break as separator) caps the text at two lines.
        view.setLineSpacing(0.0F, WordClock.spacingFor(bubbleHelper.fontName, bubbleHelper.prefs));
        if ("\n".equals(WordClock.separator)) {
            view.setMaxLines(2);
        }
        return height;
    }

    /**
     * Vertical layouts return to the top. Horizontal ones go to endScrollX when scrollToEnd is set
     * and to homeScrollX otherwise, so endScrollX must already be computed.
     */
    private void resetScroll() {
        if (verticalLayout) {
            scrollContainer.setScrollY(0);
        } else {
            scrollContainer.setScrollX(rightSide ? drawerOffset : scrollLimit);
        }
    }

/*
 * Posts stand-up reminders, builds the ambient-mode clock view, and toggles which tile provider
 * components are enabled, all inside a job service that also reacts to touches and animations.
 * Most settings come from the shared preferences in `settings` (a `BubbleManager`), and many
 * static fields are shared with the watch face and activity classes. Step counts come from the
 * step-counter sensor through `registerStepSensor`; reminders then beep, notify and vibrate
 * through `showStandReminder` and `vibratePattern`. Two static throttling methods share one pair
 * of static fields, so they suppress each other's messages. `cancelHideTimer` is the entry to
 * `launchActivity`, and a one-time `alarmActive` latch blocks repeat calls.
 */
/**
 * Implements touch, animator-update and animator-lifecycle callbacks on top of `JobService`, so
 * one instance serves as the listener for its own views and animators.
 */


    /**
     * Raises a stand-up reminder for the given step count; `vibrateLevel` 0 means no vibration,
     * and a positive value adds a short vibration pattern to the notification or channel and
     * selects the pattern used by `vibratePattern`.
     */
    private void showStandReminder(long steps, int vibrateLevel) {

        int limit = Build.VERSION.SDK_INT;
        long[] noPattern = null;
        NotificationManager notificationManager=null;

        // When the `cf_dnd` preference is set, any interruption filter stricter than "all" (such
        // as priority-only or none) skips the whole reminder, including vibration.
        if((settings.prefs.getInt("cf_dnd", 0)) != 0)
        {
            notificationManager = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);

            if (notificationManager.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL) {
                return;
            }

        }

        // Above API 25 the beep is delegated by broadcasting the step count to another package; on
        // older releases it is played locally, and only when bit 0 of `cf_standoptions` is set.
        if (limit > 25) {


            try {
                appContext.sendBroadcast(
                        new Intent("standup_beep")
                                .setPackage("dyna.logix.wear.inactivity.tracker.stand.up.alert")
                                .putExtra("cf_steps", steps));

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if ((settings.prefs.getInt("cf_standoptions", 0) & 1) != 0) {
                try {


                    if(notificationManager==null) notificationManager = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);

                    // Applies the same Do Not Disturb test again here, because the earlier check
                    // only runs when `cf_dnd` is set.
                    if (!(notificationManager.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL))
                    {

                        if (BubbleManager.audioManager == null) BubbleManager.audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

                        // Scales the current music volume to a 0–50 tone volume; for example,
                        // volume 5 of a 15-step maximum gives 5*50/15 = 16.
                        final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_MUSIC, BubbleManager.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 50 / BubbleManager.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                        tg.startTone(66, 49);

                        // Stops and releases the generator 50 ms later so the native tone resource
                        // is freed after the short tone.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (tg != null) {
                                    tg.stopTone();
                                    tg.release();
                                }
                            }
                        }, 50);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        }
        halfHeight = vibrateLevel / 2;

        // `cf_notify` defaults to 1, so a notification is posted unless the preference is set to 0
        // or below.
        if (settings.prefs.getInt("cf_notify", 1) > 0)

        {
            // Launcher intent for a settings activity in another package, used as the
            // notification's tap action.
            Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.setClassName("dyna.logix.wear.inactivity.tracker.stand.up.alert", "dyna.logix.wear.inactivity.tracker.stand.up.alert.StandUpSettings");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            if(notificationManager==null) notificationManager = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);

            // From Android O onward a notification must belong to a channel; creating the "stand"
            // channel again with the same id just updates it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel =
                        new NotificationChannel("stand", this.getString(R.string.stand_up_reminders), NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription(this.getString(R.string.stand_up));
                mChannel.setVibrationPattern(vibrateLevel > 0 ? new long[]{100L, 100L} : null);
                mChannel.enableVibration(vibrateLevel > 0);

                NotificationManagerCompat.from(appContext).createNotificationChannel(mChannel);
            }

            // The step figure in the text is never below 2, so a count of 0 or 1 still reads as 2.
            String menace = String.format(this.getString(R.string.stand_text), Math.max(2L, steps), complicationMinutes);
            // Uses the fixed id 7171, so a new reminder replaces the previous one instead of
            // stacking; the O+ branch passes the "stand" channel id and a big-text style.
            NotificationManagerCompat.from(appContext).notify(7171, Build.VERSION.SDK_INT < Build.VERSION_CODES.O ?
                    new NotificationCompat.Builder(appContext)
                            .setContentTitle(this.getString(R.string.stand_up))
                            .setContentText(menace)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setLargeIcon(BitmapFactory.decodeResource(settings.resources, R.drawable.walk))
                            .setPriority(2)
                            .setDeleteIntent(PendingIntent.getBroadcast(appContext, 0,
                                    new Intent(appContext, NotificationReceiver.class).setAction("stand_cancel"),
                                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT))
                            .setContentIntent(PendingIntent.getActivity(appContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT))
                            .setVibrate(vibrateLevel > 0 ? new long[]{100L, 100L} : noPattern)
                            .build()

                    :

                    new NotificationCompat.Builder(appContext, "stand")
                            .setContentTitle(this.getString(R.string.stand_up))
                            .setContentText(menace)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setLargeIcon(BitmapFactory.decodeResource(settings.resources, R.drawable.walk))
                            .setPriority(2)
                            .setDeleteIntent(PendingIntent.getBroadcast(appContext, 0,
                                    new Intent(appContext, NotificationReceiver.class).setAction("stand_cancel"),
                                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT))
                            .setContentIntent(PendingIntent.getActivity(appContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(menace))
                            .setAutoCancel(false)
                            .build()


            );

            // Vibration runs one second after the notification is posted; without a notification
            // it runs at once (the `else` below).
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    vibratePattern(vibrateLevel);
                }
            }, 1000);

        } else vibratePattern(vibrateLevel);
    }

    /**
     * Shows a toast immediately when `throttleEnabled` is true. Otherwise the first request is
     * only recorded, and a second request for the same resource id within 10 seconds is shown. For
     * example, with throttling off, calls at t=0 and t=4 s with the same id show one toast, at 4
     * s. Requests whose `throttle` lies between 2 and 300 inclusive are never recorded, so they
     * show only while `throttleEnabled` is true or when they match an entry that is still pending.
     */
    public static void notifyThrottled(Context context,int notification, final int throttle, int viewId)
    {
        if(throttleEnabled || (Math.abs(System.currentTimeMillis() - lastAlertTime) < 10000 && notification == lastTextLength))
        {
            ToastCompat.makeTextResourceWithIcons(context,notification,throttle,viewId).show();

            // Clears the pending record after showing, so a third identical request starts the
            // cycle again.
            lastTextLength = 0;
            lastAlertTime = 0;
        }
        else if((throttle < 2 || throttle > 300))
        {
            lastTextLength=notification;
            lastAlertTime= System.currentTimeMillis();
        }

    }

    /**
     * Subscribes to the step counter: with `once` true, a temporary listener delivers one reading
     * and then unregisters; otherwise `brightnessListener` stays registered until the next call.
     */
    private void registerStepSensor(boolean once)
    {
        compactMode= true;
        // Removes the previous continuous registration first, so repeated calls do not stack
        // registrations of the same listener.
        if(sensorRegistered) sensorManager.unregisterListener(brightnessListener);
        // Looks up the sensor service and the step-counter sensor only on the first call; the
        // ACTIVITY_RECOGNITION permission result is recorded only on API 29+, where that runtime
        // permission exists.
        if (sensorManager==null)
        {
            sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

            if (Build.VERSION.SDK_INT >= 29) {

                activityPermission = ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
            }
        }

        if(once)
        {
            // one-shot listener: reads the current step count, then unregisters itself
            sensorListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {

                        float[] values = event.values;

                        if (values != null && values.length > 0) {

                            // The step counter reports a float total in `values[0]`; it is cast to
                            // `long` before being passed on.
                            long steps=(long) values[0];
                            recordStep(steps,false);
                            try {
                                // Unregistering from inside the callback turns this into a
                                // single-read subscription; the field is cleared so a later `once`
                                // call creates a fresh listener.
                                sensorManager.unregisterListener(sensorListener);

                                sensorListener=null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            };

            sensorManager.registerListener(sensorListener, lightSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
        else {
            sensorManager.registerListener(brightnessListener, lightSensor, SensorManager.SENSOR_DELAY_FASTEST);
            sensorRegistered = true;
        }

    }

    /**
     * Renders `baseDrawable` into a square bitmap `brightnessSize` pixels wide, erases pixels
     * through the mesh image, and shows the result in `container`; a null drawable leaves the
     * container unchanged.
     */
    private void applyOledMesh(ImageView container, Drawable baseDrawable) {
        if(baseDrawable == null) return;

        // The size is read from resources on first use and cached statically; 0 means not yet
        // loaded.
        if(brightnessSize==0) brightnessSize = getResources().getDimensionPixelSize(R.dimen.brightness_bar);

        Bitmap base = Bitmap.createBitmap(brightnessSize, brightnessSize, Bitmap.Config.ARGB_8888);
        Canvas combo = new Canvas(base);

        baseDrawable.setBounds(0, 0, brightnessSize, brightnessSize);
        baseDrawable.draw(combo);
        base.setHasAlpha(true);

        // The mesh bitmap and its paint are created together on first use, so `meshPaint` is never
        // null once `cachedBitmap` is set.
        if(cachedBitmap == null) {
            cachedBitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.oled_mesh);

            meshPaint = new Paint();
            // DST_OUT keeps the drawn image only where the mesh is transparent; opaque mesh pixels
            // punch holes in it.
            meshPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }

        // The mesh is drawn at 0,0 at its own size; when it is smaller than `brightnessSize`, only
        // the top-left part is masked.
        combo.drawBitmap(cachedBitmap, 0, 0, meshPaint);

        container.setImageBitmap(base);
        // Removes any earlier tint so the masked bitmap appears in its own colors.
        container.clearColorFilter();
    }

    /**
     * Same throttling as `notifyThrottled`, but keyed on text length, so two different messages of
     * equal length count as a repeat of each other.
     */
    public static void notifyThrottledText(Context context, String s, int throttle, int viewId, int lengthShort) {
        if(throttleEnabled || (Math.abs(System.currentTimeMillis() - lastAlertTime) < 10000 && s.length() == lastTextLength))
        {
            ToastCompat.makeTextWithIcons(context,s,throttle,viewId, lengthShort).show();
            lastTextLength = 0;
            lastAlertTime = 0;
        }
        else if((throttle < 2 || throttle > 300))
        {
            lastTextLength=s.length();
            lastAlertTime= System.currentTimeMillis();
        }
    }

    /**
     * Enables or disables the tile provider components to match the `wear4tiles` preference. The
     * resulting state is encoded as a three-letter string, and nothing is done when it equals the
     * stored `tile_states` value. For example, with `wear4tiles` true the string is "DDE": the
     * first two providers are disabled and the third group is enabled. Any exception is printed
     * and the stored state is left unchanged, so the next call tries again.
     */
    public static void updateTileComponents(Context ctx, SafePrefs appPrefs, PackageManager packageManager)
    {
        int sdk = Build.VERSION.SDK_INT;
        try {
            boolean wear4Tiles = appPrefs.getBoolean("wear4tiles", AppSettings.defaultWear4Tiles);

            // one letter per provider group, E = enabled, D = disabled
            String s = (wear4Tiles || (ambientMode3 && !appPrefs.contains("last_update_tile"))) ? "D" : "E";
            s += (wear4Tiles || (ambientMode3 && !appPrefs.contains("last_update_favtile"))) ? "D" : "E";
            s += wear4Tiles ? "E" : "D";


            // The default "x" never equals a three-letter state, so the first call always applies
            // the settings.
            if(appPrefs.getString("tile_states","x").equals(s)) return;


            // In ambient mode the first two providers stay disabled until their `last_update_*`
            // key has been written; those keys are removed at the end, so each one counts only
            // until the next state change.
            packageManager.setComponentEnabledSetting(new ComponentName(ctx, "dyna.logix.bookmarkbubbles.BubbleTileProvider"),
                    (wear4Tiles || (ambientMode3 && !appPrefs.contains("last_update_tile")))
                            ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);

            packageManager.setComponentEnabledSetting(new ComponentName(ctx, "dyna.logix.bookmarkbubbles.FavoriteTileProvider"),
                    (wear4Tiles || (ambientMode3 && !appPrefs.contains("last_update_favtile")))
                            ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            // The four settings/X providers are switched only above API 25, and tiles are
            // refreshed only there; below it the third letter is stored but not applied.
            if(sdk > 25) {
                packageManager.setComponentEnabledSetting(new ComponentName(ctx, "dyna.logix.bookmarkbubbles.BubbleSettingsTileProviderX"),
                        wear4Tiles ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);

                packageManager.setComponentEnabledSetting(new ComponentName(ctx, "dyna.logix.bookmarkbubbles.BubbleSettingsTileProvider"),
                        wear4Tiles ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(new ComponentName(ctx, "dyna.logix.bookmarkbubbles.BubbleTileProviderX"),
                        wear4Tiles ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(new ComponentName(ctx, "dyna.logix.bookmarkbubbles.BubbleFolderTileProviderX"),
                        wear4Tiles ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                MessageListenerService.updateNextUpdateTimes(ctx,appPrefs,1);
            }
            // The new state is saved only after every component call succeeded, because an
            // exception skips this line.
            appPrefs.edit().remove("last_update_tile").remove("last_update_favtile").putString("tile_states",s).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*************** Ambient ********************/

    private void buildAmbientView(int drawFrameway, int size)
    {
        // The level is size/50 capped at 3; for example, size 120 gives 2 and size 200 gives 3.
        int iconSize = size / 50;
        int temp=Math.min(iconSize, 3);

        if (temp != cachedSizeLevel) cachedSizeLevel = temp;

        // Layout choice: `drawFrameway` 1 uses the analog layout; otherwise a negative
        // `clockStyle` picks the single-line layout when `WordClock.displayMode` is below 4 and
        // the words layout when it is 4 or more; any other `clockStyle` uses the digital layout.
        ambientLayout = (FrameLayout) View.inflate(appContext, drawFrameway==1 ? R.layout.analog_ambient400
                : clockStyle < 0 ? WordClock.displayMode<4 ? R.layout.digital_ambient_single
                : R.layout.digital_ambient_words
                : R.layout.digital_ambient, null);
        ImageView bubble = ambientLayout.findViewById(R.id.bubble);

        // A dial loaded from file replaces the gradient background only for digital mode
        // (`drawFrameway` 2), outside type 18, and when bit 1 of `frameCount2` is set;
        // `backgroundShape` is then null so later code knows there is no shape to recolor.
        if(drawFrameway==2 && DynamicAnalogClock.ambientDialFromFile && watchFaceType != 18 && (frameCount2 & 2) != 0)
        {
            bubble.setImageDrawable(DynamicAnalogClock.ambientDial);
            backgroundShape=null;
        }
        else {

            backgroundShape = (GradientDrawable) (bubble).getDrawable();
            int ambientColor=BubbleWatchFaceService.nightVisionColor(settings.prefs.getInt("cf_digital_back_ambient3", Color.BLACK));
            hasBackgroundAlpha=(ambientColor & 0xff000000) != 0xff000000;

            // Background is transparent for type 18, `noBackground` or style 1. Otherwise the
            // theme or accent color is used when the ambient layout is unlocked; failing that, the
            // preference color is used, forced fully opaque by OR-ing in black unless
            // `ambientActive`.
            backgroundShape.setColor(watchFaceType == 18 || noBackground || backgroundStyle == 1 ? 0 : !ambientLocked2 && (settings.useThemeColor || settings.useAccentColor) ? BubbleWatchFaceService.nightVisionColor(resolveBackgroundColor(null)) : ambientColor | (ambientActive ? 0 : Color.BLACK));

            if (WordClock.displayMode > 4 && watchFaceType == 18)
                backgroundShape.setStroke(0, 0);
            else backgroundShape.setStroke((thinStroke && !(clearBackground && ambientLocked2)) || watchFaceType == 18 || backgroundStyle == 1 || noBackground || (ambientMode3 && settings.hideOutline) || bubbleX == -100 ? 0 : 2, BubbleWatchFaceService.nightVisionColor(settings.prefs.getInt("cf_digital_back_ambient", backColor) & (settings.halfAlphaOutline != 0 ? 0x7fffffff : 0xffffffff)));
        }

        if (drawFrameway==2)
        {
            // `cf_outline` uses the same -3 default as the static `currentIndex`.
            currentIndex = settings.prefs.getInt("cf_outline", -3);

            AmbientTextClock dc = (AmbientTextClock) ambientLayout.findViewById(clockStyle < 0 ? R.id.acenter:  R.id.ahour);


            dc.setTextSize(0, computeDuration(size));
            int ambientColor2 = BubbleWatchFaceService.nightVisionColor(settings.prefs.getInt("cf_digital_hour_ambient", Color.LTGRAY));
            dc.setTextColor(ambientColor2);

            // Display modes above 4 take their layout and typeface from `applyTextLayout` and
            // `WordClock`; lower modes use the shared typeface and per-field sizing.
            if (WordClock.displayMode > 4) {

                int ps2 = applyTextLayout(size, dc);

                WordClock.applyTypeface(dc, 12, settings, ps2);
            }

            else {
                dc.setTypeface(settings.typeface, settings.typefaceStyle);

                if (clockStyle >= 0) {
                    TextView mc = (TextView) ambientLayout.findViewById(R.id.aminute);

                    mc.setTypeface(settings.typeface, settings.typefaceStyle);
                    mc.setTextSize(0, scaleValue(clockStyle, size));
                    mc.setTextColor(BubbleWatchFaceService.nightVisionColor(settings.prefs.getInt("cf_digital_minute_ambient", Color.WHITE)));
                    dc.setPadding(0, computeStep(size), 0, computeOffset(size));
                    mc.setPadding(0, computeShift(size), 0, 0);

                    TextView date = (TextView) ambientLayout.findViewById(R.id.aseconds);
                    if (labelText.isEmpty()) date.setVisibility(View.GONE);
                    else {
                        date.setTypeface(settings.typeface, settings.typefaceStyle);
                        date.setTextSize(0, scaleValue(20, size));
                        date.setTextColor(ambientColor2);
                        // The date's bottom padding is `screenWidth - centerOffset` only when the
                        // clock is exactly half the screen wide and `centerOffset` is inside it;
                        // otherwise it is size/10, e.g. 20 px for size 200.
                        date.setPadding(0, 0, 0, centerOffset < screenWidth && size == (screenWidth / 2) ? screenWidth - centerOffset : size / 10);
                    }

                } else if (settings.verticalShift != 0 || settings.verticalOffset != 0)
                    dc.setPadding(0, (int) (settings.verticalShift * size / 1000) + settings.verticalOffset, 0, -((int) (settings.verticalShift * size / 1000)) - settings.verticalOffset);
            }
        }

        if (padInside) {
            // The inner padding is size/20 for digital and 1.5*size/20 for analog; with size 200
            // that is 10 px or 15 px.
            int pad = (drawFrameway == 1 ? size * 3 / 2 : size) / 20;
            ambientLayout.findViewById(R.id.inside).setPadding(pad, pad, pad, pad);
        }

        // The view is laid out as a 2*size square; when `shouldSwitchLayout` holds, it spans the
        // full screen width instead and `bubbleX` is reset to 0.
        int r2 = size * 2;
        int ivX;
        if (shouldSwitchLayout(size)) {
            ivX = screenWidth;
            bubbleX = 0;
        } else ivX = r2;
        // Measuring and laying out by hand is needed because the inflated view is never attached
        // to a window, and it must have a size before it can be drawn.
        ambientLayout.measure(View.MeasureSpec.makeMeasureSpec(ivX, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(r2, View.MeasureSpec.EXACTLY));
        ambientLayout.layout(0, 0, ivX, r2);
    }

    /**
     * Fills `bubbleSize`, the hour and minute shifts and `colorOverride` for the current font, in
     * this priority: fixed defaults when there is no typeface, saved tuning when `params_font`
     * names the current font, otherwise the first matching preset row, or a second set of
     * defaults.
     */
    private void applyFontSettings()
    {
        if(settings.typeface==null)
        {
            bubbleSize = 173;
            settings.hourShift = 100;
            settings.minuteShift = 138;
            colorOverride = 50;
            return;
        }
        if(settings.fontName.equals(settings.prefs.getString("params_font", "x")))
        {
            bubbleSize =  settings.prefs.getInt("fontmulti", 173);
            settings.hourShift = settings.prefs.getInt("shifthr", 100);
            settings.minuteShift = settings.prefs.getInt("shiftmn", 138);
            colorOverride = settings.prefs.getInt("shiftsec", 50);
            return;
        }

        bubbleSize = 175;
        settings.hourShift = 240;
        settings.minuteShift = 500;
        colorOverride =20;

        // preset rows: font name prefix, size multiplier, hour shift, minute shift, seconds shift
        for(int i=0;i<cityPresets.length;i++) {
            if (settings.fontName.startsWith((String) cityPresets[i][0])) {
                bubbleSize = (int) (Integer)cityPresets[i][1];
                settings.hourShift = (int) (Integer)cityPresets[i][2];
                settings.minuteShift = (int) (Integer)cityPresets[i][3];
                colorOverride = (int) (Integer)cityPresets[i][4];
                break;
            }
        }
    }

    /**
     * Vibrates with a pattern derived from the reminder level; level 0, or a negative
     * `chargeEndTime`, does nothing.
     */
    private void vibratePattern(int pattern) {
        if(pattern==0 || chargeEndTime < 0) return;

        // Level 2 reads `cf_vibrate` (default 4); any other level reads `cf_vibrate_off`,
        // defaulting to half of `cf_vibrate`. The count is doubled to get on/off pairs.
        final int p2=settings.prefs.getInt(pattern==2?"cf_vibrate":"cf_vibrate_off",pattern==2?4:settings.prefs.getInt("cf_vibrate",4)/2) * 2;

        if (p2 == 0) {
            return;
        }

        long[] mVibratePattern = new long[p2];
        for (int i=0;i<p2; i++) {

            // Even slots are on-times of 200*level ms and odd slots are off-times of 200/level ms.
            // For example, level 2 with `cf_vibrate` 4 gives eight entries: 400,100,400,100,…
            mVibratePattern[i] =
                    (i&1)==0 ? 200 * (pattern)
                    : 200/(pattern);
        }

        // A repeat index of -1 plays the pattern once.
        if(p2>0) SharedUtils.vibrate(appContext, mVibratePattern, -1);
    }

    /**
     * Opens the gesture activity in ambient mode, or the button activity otherwise. It tries a
     * one-shot PendingIntent first and falls back to a direct start.
     */
    private void launchActivity() {

        final Intent intent = new Intent(appContext, ambientMode3?GestureDetectActivity.class:getButtonClass())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if(!ambientMode3) intent.putExtra("keep_drawer", settings.prefs.getBoolean("keep_drawer", true));



        try {

            final PendingIntent pending = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            pending.send();
            if(!overlayShown)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(GestureDetectActivity.wasRecentlyResumed() && !GestureDetectActivity.resumed)
                    {
                        try {

                            pending.cancel();

                            appContext.startActivity(intent);
                        } catch (Exception e)  {
                            e.printStackTrace();
                        }
                    }
                }
            }, 300);


        } catch (Exception e) {e.printStackTrace();
            // If creating or sending the PendingIntent fails, the activity is started directly.
            appContext.startActivity(intent);
        }

        // Marks the target as showing right away, before it actually resumes, so a call soon after
        // this one is rejected by the `wasRecentlyResumed` test in `cancelHideTimer`.
        if(!overlayShown)
        {
            if(ambientMode3) GestureDetectActivity.setResumed(true);
        else ButtonExit.panelShowing=true;
        }
    }

    /**
     * Does nothing while the latch is set, a card is enabled, or the gesture activity resumed
     * recently. Outside ambient mode it launches the activity. In ambient mode it sets
     * `alarmActive` and posts `hideRunnable2`, 500 ms later when the overlay is shown and 100 ms
     * otherwise.
     */
    public void cancelHideTimer() {
        if(alarmActive || cardEnabled || GestureDetectActivity.wasRecentlyResumed()) return;
        if(!ambientMode3)
        {
            launchActivity();
        }
        else
        {
            // Setting the latch before posting keeps repeated calls from posting `hideRunnable2`
            // more than once.
            alarmActive = true;
            handler.postDelayed(hideRunnable2, overlayShown?500:100);
        }
    }

/*
 * Builds the clock face shown in a floating bubble and tracks a hardware step counter for a job
 * service that also listens for touches and animation events. Public static fields hold display
 * settings and cached colors shared by every instance in the process, while instance fields hold
 * one service's views, sensor handles and step state. inflateFace reads colors and formats from
 * the preferences, then inflates and styles an analog, digital or word layout with shadows,
 * padding and a dial drawable. recordStep takes each cumulative counter reading, keeps a short
 * rolling history, keeps a daily baseline so today's count starts at zero, redraws the panel when
 * needed and schedules the next job run. cacheScreenSize fills the shared screenSize once.
 */


    private View inflateFace(int mode, int baseSize) {
        // The clock_edited flag is cleared right away, so a forced rebuild of the shared dial
        // drawables happens once per edit.
        boolean rebuild = settings.isClockEdited();
        if (rebuild) settings.prefs.edit().putBoolean("clock_edited", false).apply();
        // Drawables are also released when the size bucket changes. For example, baseSize 120
        // gives level 2, and baseSize 200 gives 4, which is capped to 3.
        if (rebuild || Math.min(baseSize / 50, 3) != sizeLevel) {
            DynamicAnalogClock.releaseDrawables(rebuild);
            sizeLevel = Math.min(baseSize / 50, 3);
            cachedSizeLevel = -1;
        }
        // A dial background is used only off-center, for shapes other than 18, when not aligned as
        // 1, below the threshold and with a nonzero theme style. Padding inside a theme also needs
        // a theme object.
        boolean useDial = !inCenter && bubbleShape != 18 && bubbleAlignment != 1 && !isPastThreshold(baseSize) && settings.themeStyle != 0;
        padInside = useDial && settings.theme != null;
        if (clockStyle > 0) WordClock.displayMode = 0;
        ambientMinuteColor = settings.prefs.getInt("cf_digital_minute_ambient", 0xFFFFFFFF);
        cachedMinuteColor = settings.prefs.getInt("cf_digital_minute", 0xFFCC0000);
        cachedHourColor = settings.prefs.getInt("cf_digital_hour", 0xFF444444);
        cachedSecondColor = settings.prefs.getInt("cf_digital_second", 0xFFCCCC00);
        View root;
        ImageView dialView;
        boolean useImage = false;
        // Mode 1 is the analog face, and its second hand shows only when secondsMode is 1. Every
        // other mode builds a digital or word face.
        if (mode == 1) {
            ambientHourColor = settings.prefs.getInt("cf_digital_hour_ambient", 0xFFCCCCCC);
            DynamicAnalogClock.showSecondHand = settings.secondsMode == 1;
            root = View.inflate(appContext, padInside ? R.layout.analog400_theme : R.layout.analog400, null);
            analogClock = (DynamicAnalogClock) root.findViewById(R.id.clock);
            root.setId(R.id.clock);
            dialView = (ImageView) root.findViewById(R.id.bubble);
            DynamicAnalogClock.setHourFormat(settings.prefs.getInt("cf_24", 0));
        } else {
            // A negative clockStyle gives a single-line layout, with words when
            // WordClock.displayMode is 4 or more. Otherwise the layout has separate hour, minute
            // and seconds views. Each has a themed variant when padInside is set.
            root = View.inflate(appContext, clockStyle < 0
                            ? (WordClock.displayMode < 4 ? (padInside ? R.layout.digital_single_theme : R.layout.digital_single)
                            : (padInside ? R.layout.digital_words_theme : R.layout.digital_words))
                            : (padInside ? R.layout.digital_theme : R.layout.digital)
                    , null);
            dialView = (ImageView) root.findViewById(R.id.bubble);
            root.setId(R.id.clock);
            // Fonts load lazily the first time a digital face is built.
            if (!settings.fontsLoaded) {
                settings.loadFonts();
                applyFontSettings();
            }
            // Integer percentage, so a bubbleSize of 200 becomes 184.
            if (padInside && clockStyle > 0) bubbleSize = 92 * bubbleSize / 100;

            int primaryColor = cachedHourColor;
            if (WordClock.displayMode > 4) {
                WordClock wordClock = (WordClock) root.findViewById(R.id.hour);
                WordClock.applyTypeface(wordClock, 3, settings, applyTextLayout(baseSize, wordClock));
                wordClock.setTextColor(primaryColor);
                // A shadow of radius baseSize / 30 is added only on a transparent background. It
                // is white behind dark text (brightness below 100) and black otherwise, so the
                // text stays readable on any wallpaper.
                if ((backColor & 0xFF000000) == 0) {
                    boolean dark = BubbleManager.brightness(primaryColor) < 100;
                    if (clockStyle > 0 || dark == BubbleManager.brightness(cachedMinuteColor) < 100 && dark == BubbleManager.brightness(cachedSecondColor) < 100)
                        wordClock.setShadowLayer(baseSize / 30, 0, 0, dark ? 0xFFFFFFFF : 0xFF000000);
                }
            } else {
                CustomTextClock textClock = (CustomTextClock) root.findViewById(R.id.hour);
                // The hour pattern becomes, for example, "hh:" with auto-scroll and colon on, or
                // plain "h" with both off.
                String formatString = (autoScrollEnabled ? "hh" : "h") + (showColon ? ":" : "");
                // secondsMode 0 shows nothing after the minutes, 1 shows seconds and 2 shows the
                // am/pm marker. amPmSuffix is the tail used in the 24-hour format, so it stays
                // empty for mode 2.
                switch (settings.secondsMode) {
                    case 0:
                        labelText = ""; amPmSuffix = ""; settings.suffixPercent = 100; break;
                    case 2:
                        amPmSuffix = ""; labelText = showColon && clockStyle < 0 ? " aa" : "aa"; break;
                    case 1:
                        labelText = showColon ? ":ss" : "ss"; amPmSuffix = labelText; break;
                }
                textClock.setTextColor(primaryColor);
                textClock.setTypeface(settings.typeface, settings.typefaceStyle);
                textClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, computeDuration(baseSize));
                int minuteColor = primaryColor, hour24Color = primaryColor;
                if (clockStyle < 0) {
                    // The single-line format is hour in the primary color, "mm" in the minute
                    // color, then the tail in the second color. Flag 33 is
                    // SPAN_EXCLUSIVE_EXCLUSIVE.
                    SpannableString concatFormat = SpannableString.valueOf(formatString);
                    SpannableString minuteText = new SpannableString("mm");
                    SpannableString secondsText = new SpannableString(labelText);
                    minuteText.setSpan(new ForegroundColorSpan(minuteColor = cachedMinuteColor), 0, 2, 33);
                    if (settings.secondsMode != 0) {
                        ForegroundColorSpan secondSpan = new ForegroundColorSpan(hour24Color = settings.prefs.getInt("cf_digital_second", 0xFFCCCC00));
                        // The span skips a leading colon or space. ":ss" and " aa" are colored
                        // over 1..3, and "ss" and "aa" over 0..2.
                        secondsText.setSpan(secondSpan, showColon ? 1 : 0, showColon ? 3 : 2, 33);
                    }
                    textClock.setFormat12Hour(TextUtils.concat(concatFormat, minuteText, secondsText));
                    // Upper-casing "hh:" gives "HH:", the 0-23 hour pattern. The 24-hour tail
                    // carries seconds only in mode 1, so 24-hour time never shows a marker.
                    SpannableString hour24Text = new SpannableString(formatString.toUpperCase());
                    SpannableString ampmText = new SpannableString(amPmSuffix);
                    if (settings.secondsMode == 1) {
                        ForegroundColorSpan ampmSpan = new ForegroundColorSpan(hour24Color);
                        ampmText.setSpan(ampmSpan, showColon ? 1 : 0, showColon ? 3 : 2, 33);
                    }
                    textClock.setFormat24Hour(TextUtils.concat(hour24Text, minuteText, ampmText));
                } else {
                    textClock.setFormat12Hour(formatString);
                    textClock.setFormat24Hour(formatString.toUpperCase());
                }

                // The shadow is added only when hour, minute and seconds colors are all dark or
                // all light, so one shadow color suits all spans. Separate-view layouts
                // (clockStyle > 0) always get it.
                if ((backColor & 0xFF000000) == 0) {
                    boolean dark = BubbleManager.brightness(primaryColor) < 100;
                    if (clockStyle > 0 || dark == BubbleManager.brightness(minuteColor) < 100 && dark == BubbleManager.brightness(hour24Color) < 100)
                        textClock.setShadowLayer(baseSize / 30, 0, 0, dark ? 0xFFFFFFFF : 0xFF000000);
                }
                // In separate-view layouts, each view gets its own size, color, shadow and padding
                // from the helper methods.
                if (clockStyle >= 0) {
                    CustomTextClock minuteClock = (CustomTextClock) root.findViewById(R.id.minute);
                    textClock.setPadding(0, computeStep(baseSize), 0, computeOffset(baseSize));
                    minuteClock.setPadding(0, computeShift(baseSize), 0, 0);
                    CustomTextClock secondsClock = (CustomTextClock) root.findViewById(R.id.seconds);
                    if (settings.secondsMode == 0) secondsClock.setVisibility(View.GONE);
                    else {
                        secondsClock.setTypeface(settings.typeface, settings.typefaceStyle);
                        secondsClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleValue(20, baseSize));
                        int secondColor = settings.prefs.getInt("cf_digital_second", 0xFFCCCC00);
                        secondsClock.setTextColor(secondColor);
                        if ((backColor & 0xFF000000) == 0) secondsClock.setShadowLayer(baseSize / 30, 0, 0, BubbleManager.brightness(secondColor) < 100 ? 0xFFFFFFFF : 0xFF000000);
                        // When centerOffset is inside the screen and the face is exactly half the
                        // screen width, the bottom padding is screenWidth - centerOffset.
                        // Otherwise it is a tenth of the face, so baseSize 120 gives 12 px.
                        secondsClock.setPadding(0, 0, 0, centerOffset < screenWidth && baseSize == screenWidth / 2 ? screenWidth - centerOffset : baseSize / 10);
                        secondsClock.setFormat12Hour(labelText);
                        secondsClock.setFormat24Hour(amPmSuffix);
                    }
                    minuteClock.setTypeface(settings.typeface, settings.typefaceStyle);
                    minuteClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleValue(clockStyle, baseSize));
                    int minuteTextColor = settings.prefs.getInt("cf_digital_minute", 0xFFCC0000);
                    minuteClock.setTextColor(minuteTextColor);
                    if ((backColor & 0xFF000000) == 0) minuteClock.setShadowLayer(baseSize / 30, 0, 0, BubbleManager.brightness(minuteTextColor) < 100 ? 0xFFFFFFFF : 0xFF000000);
                } else {
                    // digitalOffset is in thousandths of baseSize, plus the pixel digitalShift.
                    // Equal top and negative bottom padding moves the text vertically. For
                    // example, offset 50 and baseSize 200 with shift 0 shift it down 10 px.
                    int size = settings.digitalOffset;
                    if (size != 0 || settings.digitalShift != 0) textClock.setPadding(0, size * baseSize / 1000 + settings.digitalShift, 0, -size * baseSize / 1000 - settings.digitalShift);
                }

                // Once the formats are set, the am/pm tail is rewritten to a %p form. For seconds
                // or none, both strings are cleared and suffixPercent returns to 100.
                if (labelText.contains("aa")) labelText = showColon && clockStyle < 0 ? " %p" : "%p";
                else { amPmSuffix = ""; labelText = ""; settings.suffixPercent = 100; }
            }
            DynamicAnalogClock.loadDialImages(settings.dialImage, appContext);
            frameCount2 = settings.prefs.getInt("cf_dimage", 3);
            // A file dial image is used only when one is loaded, bit 0 of cf_dimage is set (the
            // default 3 has it) and the shape is not 18.
            useImage = DynamicAnalogClock.dialFromFile && (frameCount2 & 1) != 0 && bubbleShape != 18;
            if (useImage) dialView.setImageDrawable(DynamicAnalogClock.dial);
        }
        if (padInside) {
            BubbleManager manager = settings;
            ImageView padView = (ImageView) root.findViewById(R.id.theme_bubble);
            // The analog theme pad is 1.5 times the face, so baseSize 200 gives 300.
            int padSize = mode == 1 ? 3 * baseSize / 2 : baseSize;
            manager.applyTheme(padView, padSize, root.findViewById(R.id.inside));
        }
        // The dial drawable is colored unless an image replaces it. A layout whose dial is not a
        // GradientDrawable lands in the empty catch and keeps its own look.
        if ( mode == 1 || !useImage || (settings.dialOverImage && useDial) ) {
            try {
                ((GradientDrawable) dialView.getDrawable()).setColor(inCenter ? 0 : backColor);
                if (WordClock.displayMode > 4 && bubbleShape == 18)
                    ((GradientDrawable) dialView.getDrawable()).setStroke(0, 0);
                else
                ((GradientDrawable) dialView.getDrawable()).setStroke(
                        (!settings.hideRim && (backColor & 0xFF000000) == 0) && bubbleShape != 18 && !(bubbleAlignment == 1 && isPastThreshold(baseSize)) && !inCenter && (!settings.hideRimAmbient || !ambientMode3) && !padInside ? 2 : 0,
                        (backColor & 0xFF000000) == 0 ? settings.prefs.getInt("cf_digital_back_ambient", 0xFFFFFFFF) : 0);
            } catch (Exception ignored) { }
        }
        return root;
    }

    /**
     * lastUpdate is the raw cumulative counter reading. closeAfter chooses connectFitness over
     * writing a new baseline on a new day, and it blocks the reset adjustment.
     */
    private void recordStep(long lastUpdate, boolean closeAfter) {
        long now = System.currentTimeMillis();
        long nextDelay = idleTimeout;
        // The previous reading is read before the editor overwrites it, so a counter reset can be
        // seen as a drop.
        long storedLastStep = settings.prefs.getLong("last_step", 0L);
        SafeEditor editor = settings.prefs.edit();
        // Runs while dragging, or once the stored next-midnight time has passed.
        if ( dragging || now > lastUpdateMillis ) {
            Calendar calendar = Calendar.getInstance();
            // History is kept only when dragging, chargeEndTime is set and the schedule is active
            // at this weekday and minute of day (14:30 gives 870). Front entries are dropped when
            // their count exceeds the new reading or they are older than 8100000 ms (2 h 15 min).
            if ( dragging && chargeEndTime > 0 && isActiveAt(calendar.get(Calendar.DAY_OF_WEEK), calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE) )) {
                while ( !stepRecords.isEmpty() && (stepRecords.get( 0 ).steps > lastUpdate || now - stepRecords.get(0).startTime > 8100000L)) stepRecords.remove( 0 );
                // The minimum gap is 60 s when fast sampling, otherwise 260000 ms.
                long minGap = fastSampling ? 1000L * 60 : idleTimeout / 3;
                // A new entry is added only after the gap. Otherwise the last entry's count is
                // updated but its start time kept, so entries stay at least minGap apart.
                if ( stepRecords.isEmpty() || now - stepRecords.get( stepRecords.size() - 1 ).startTime >= minGap )
                    stepRecords.add( new StepRecord( now, lastUpdate ) );
                else
                    stepRecords.set( stepRecords.size() - 1, new StepRecord( stepRecords.get( stepRecords.size() - 1 ).startTime, lastUpdate ) );
                // 1000 * 60 * 6 + 30000 is 390000 ms, so fast-sampling saves wait until 6.5
                // minutes after inactiveUntil.
                if (!fastSampling || now > inactiveUntil + 1000L * 60 * 6 + 30000) putStoredSteps(editor);
                // An unchanged reading sets the base delay to 260000 ms (4 min 20 s) before
                // computeNextDelay adjusts it.
                nextDelay = computeNextDelay(lastUpdate - storedLastStep == 0 ? 1000L * 60 * 4 + 20000 : nextDelay, lastUpdate);
            }
            if (now > lastUpdateMillis) {
                firstStepDate = settings.prefs.getInt("first_step_date", -1);
                // On a new day (DAY_OF_YEAR differs), the current reading becomes the baseline, so
                // today's count starts at zero.
                if ( firstStepDate != calendar.get( Calendar.DAY_OF_YEAR ) ) {
                    if (closeAfter) connectFitness(true);
                    else editor.putInt("first_step_date", calendar.get(Calendar.DAY_OF_YEAR)).putLong("first_step", firstStepDate = lastUpdate);
                } else {
                    // Worked example: baseline 5000, stored reading 8000, then a reset reading of
                    // 100. The baseline becomes -3000 and the count shows 100 - (-3000) = 3100.
                    firstStepDate = settings.prefs.getLong("first_step", lastUpdate);
                    // the step counter was reset: shift the day's start so the count continues
                    if ( !closeAfter && lastUpdate < storedLastStep ) editor.putLong("first_step", firstStepDate = firstStepDate - storedLastStep);
                }
                // next local midnight
                calendar.set(Calendar.HOUR_OF_DAY, 0); calendar.set(Calendar.MINUTE, 0); calendar.set(Calendar.SECOND, 0);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                // Holds the next local midnight, so the day check reruns only after it.
                lastUpdateMillis = calendar.getTimeInMillis();
            }
        }
        // The last reading is always saved, even when nothing above ran, so the next call can
        // detect a counter reset.
        editor.putLong("last_step", lastUpdate);
        editor.apply();
        if ( stepsText != null) {
            // With fitEnabled the raw reading is shown, otherwise the reading minus today's
            // baseline.
            long steps = lastUpdate - (fitEnabled ? 0 : firstStepDate);
            int count = updateDisplayValue(steps);
            // The panel is redrawn when the display value changes, or after more than 25 steps
            // since the last snapshot.
            if (count != stepCount || steps - lastSnapshot > 25) {
                // With a goal and stepStyle 2, a change in whether the value equals 0xFF2979FF
                // forces a full refresh instead of a panel redraw.
                if (settings.stepGoal != 0 && settings.stepStyle == 2 && (stepCount == 0xFF2979FF) != (count == 0xFF2979FF)) refresh(false);
                else { lastSnapshot = steps; stepCount = count; drawPanel(!locked, true, true); }
            }
        }
        // Fast sampling overrides the computed delay: 30 s while inactiveUntil is ahead, otherwise
        // 156000 ms.
        if ( fastSampling ) {
            if ( inactiveUntil > now ) nextDelay = 1000L * 30;
            else nextDelay = idleTimeout / 5;
        }
        unregisterBrightnessListener();
        // Job 722 is rescheduled only while a steps view exists or dragging is on. nextAlarmTime
        // stores the absolute due time.
        if (stepsText != null || dragging) { scheduleJob(722, nextDelay); nextAlarmTime = nextDelay + System.currentTimeMillis(); }
    }

    /**
     * The size is filled only while x is 0, so it is queried once per process. getRealSize
     * includes system decoration areas.
     */
    public static void cacheScreenSize(Context context) {
        if (screenSize.x == 0)
            ((WindowManager) context.getSystemService( Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(screenSize);
    }

/*
 * Runs a touch-driven overlay of bubbles and cards from a JobService, keeping its overlay state
 * (root layout, screen size, side, lock and ambient flags) in static fields that other classes
 * read and write. onTouch2 decides whether a touch is a tap or a drag. A drag snaps the overlay
 * window with fadeInAnimator. A tap runs the configured target through settings, then slides,
 * hides or animates the overlay. resizeWindow switches the window between card size and full size.
 * updateComplicationCard builds a card view from complication data, colors it, adds it to
 * bubbleLayers[0] and slides it to peekOffset; getBrightnessMode reports the brightness mode in
 * effect.
 */


	boolean onTouch2(View v, MotionEvent event) {
		// While locked, only the lock_bubble target, or the hide target after the first run, gets
		// through; returning false leaves the event unhandled.
		if (locked && !settings.target[1].equals("lock_bubble") && (!settings.target[1].equals("hide") || firstRun))
			return false;
		// Recomputed on every touch because the overlay permission and the preference can change
		// between touches.
		settings.animateLaunch = BegForPermission.hasOverlayPermission(appContext) && settings.prefs.getBoolean("animate", false);
		// A sticky launch still waiting out its delay consumes this touch to reset sticky state
		// instead of launching again.
		if (settings.prefs.getBoolean("sticky", settings.animateLaunch) && settings.launchDelay > 0) {
			settings.launchDelay = 0;
			settings.resetSticky(false);
			return true;
		}
		if (settings.launching)
			return true;
		// anything but a short tap is treated as a drag of the overlay
		if (event != null && !(settings.touchDown && Math.abs(event.getRawX() - downX) + Math.abs(event.getRawY() - downY) < screenSize.x / (reducedSensitivity ? 40 : 30) && (!ambientMode3 || Math.max(0, System.currentTimeMillis() - lastFrameTime)< (reducedSensitivity ? 200 : 900)))) {
			// Snapping applies only with the overlay shown, in vertical layout, or outside ambient
			// mode once the position is past activeSlot on the overlay's side.
			if (overlayShown && (verticalLayout || !ambientMode3 && (rightSide ? currentPosition > activeSlot : currentPosition < activeSlot))) {
				ambientAllowed = false;
				if (verticalLayout && (rightSide ? currentPosition < 0 : currentPosition > 0)) {
					// Past a third of the screen width the overlay slides off to -baseSize, else
					// back to activeSlot. Duration is distance*1000/width/2, so 200 px on a 400 px
					// screen takes 250 ms.
					int end = Math.abs(currentPosition) > screenSize.x / 3 ? -baseSize : activeSlot;
					if (!settings.launching) {
						fadeInAnimator.setIntValues(currentPosition, end);
						fadeInAnimator.setDuration(Math.abs(end - currentPosition) * 1000 / screenSize.x / 2).start();
					}
					return true;
				}
				// Right side snaps to baseSize once x exceeds a third of the screen width; left
				// side once x is below minus a third of the window width.
				int dest = rightSide ? (layoutParams.x > screenSize.x / 3 ? baseSize : activeSlot) : (layoutParams.x < -layoutParams.width / 3 ? baseSize : activeSlot);
				if (layoutParams.x != dest) {
					if (!settings.launching) {
						fadeInAnimator.setIntValues(layoutParams.x, dest);
						fadeInAnimator.setDuration(Math.abs(dest - layoutParams.x) * 1000 / screenSize.x / 2).start();
					}
					return true;
				}
			}
			return false;
		}
		// From here on the touch is a tap.
		settings.vibrate(20);
		// Outside ambient mode, with animation and no drawer, a HOME intent starts before the
		// target launches.
		if (!drawerEnabled && settings.animateLaunch && !ambientMode3) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		settings.launched = true;
		// target[1] names the action or app; a false result from handleAction or launchBubble
		// aborts, still consuming the touch.
		if (settings.target[1].equals("hide")) {
			if (!handleAction(5))
				return true;
			settings.launchDelay = 0;
		} else if (settings.target[1].equals("light_bubble")) {
			settings.launched = true;
			try {
				Intent intent = new Intent(appContext, FlashLight.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
				settings.startIntent(intent);
				if (ambientMode3) {
					handler.removeCallbacks(closeRunnable);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							onBubbleTapped(cardX);
						}
					}, 500);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (settings.target[0].equals("row")) {
			// For row targets, target[1] is a number that is negated and passed to handleAction.
			if (!handleAction(-Integer.parseInt(settings.target[1])))
				return true;
		} else {
			if (settings.target[1].equals("lock_bubble")) {
				toggleHiddenMode();
				return true;
			}
			if (!settings.launchBubble(v, updateRunnable, handler, closeRunnable, openRunnable))
				return true;
		}
		settings.touchDown = false;
		// system settings screens and listed apps are opened with the overlay hidden
		if (!ambientMode3 && overlayShown && (settings.target[1] != null && settings.target[1].startsWith("com.google.android.clockwork.settings.") && settings.target[1].endsWith("SettingsActivity") || settings.stopApps.contains(settings.target[1]))) {
			Intent intent = new Intent(appContext, HideForSettingsService.class);
			SharedUtils.startServiceCompat(this, intent.putExtra("sticky", settings.stickyApps.contains(settings.target[1])));
			// overlay_warn counts shown warnings, so at most five appear; the first two pass 1 to
			// notifyThrottled, the rest 0.
			int warnCount; if ((warnCount = settings.prefs.getInt("overlay_warn",0)) < 5) {
				notifyThrottled(appContext, R.string.marshmallow_settings, warnCount < 2 ? 1 : 0, R.drawable.drawer_drag_2x);
				settings.prefs.edit().putInt("overlay_warn", warnCount + 1).apply();
			}
			onBubbleTapped(cardX);
			if (settings.stopApps.contains(settings.target[1]))
				stopSelf();
			settings.launchDelay = 0;
			return true;
		}
		if (settings.launched && !settings.launching) {
			if (settings.animateLaunch) {
				// Cancelling first keeps two launch animations from overlapping on the same
				// animator.
				if (fadeOutAnimator.isStarted())
					fadeOutAnimator.cancel();
				// If showBubble fails, animateLaunch is dropped and the delayed slide below runs
				// instead.
				if (showBubble(v)) {
					settings.launching = true;
					animating6 = false;
					fadeOutAnimator.setFloatValues(0, 1);
					fadeOutAnimator.setDuration(animDuration).start();
				} else
					settings.animateLaunch = false;
			}
			if (!settings.animateLaunch) {
				// After launchDelay the overlay slides from activeSlot to baseSize in 1000 minus
				// the delay, read when the task runs; e.g. 300 ms delay gives a 700 ms slide. A
				// hidden overlay hides the dock instead.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (overlayShown) {
							fadeInAnimator.setIntValues(activeSlot, baseSize);
							fadeInAnimator.setDuration(1000 - settings.launchDelay).start();
						} else
							hideDock();
						settings.launchDelay = 0;
					}
				}, settings.launchDelay);
				if (v != null) {
					try {
						// The tapped view fades back in over one second; any exception here is
						// ignored.
						v.setAlpha(0);
						v.animate().alpha(1).setDuration(1000).start();
					} catch (Exception ignored) {
					}
				}
			} else if (settings.launchDelay > 0) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						settings.launchDelay = 0;
					}
				}, settings.launchDelay);
			}
			// Per-target size defaults to 1; positive sizes fall under freeze_favorites, negative
			// ones under freeze_archive.
			float size = settings.prefs.getFloat("size." + settings.target[1], 1);
			// Only when animateSize reports an animation does the cleanup run, animDuration+400 ms
			// later, clearing launching and starting the dim task.
			if (settings.animateSize(size, settings.prefs.getBoolean("freeze_favorites", false) && size > 0 || settings.prefs.getBoolean("freeze_archive", false) && size < 0, settings.target[1]))
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finishAnimation();
						settings.launching = false;
						animating6 = false;
						startDimTask(size > 0, size < 0);
					}
				}, animDuration + 400);
		}
		return true;
	}

	public void resizeWindow(boolean reset) {
		// Skipped in ambient mode or when the background color has any alpha.
		if (ambientMode3 || (backgroundColor & 0xff000000) != 0)
			return;
		// Returns early when the window already has the target size, avoiding a redundant layout
		// update.
		if (windowManager == null || !overlayShown || layoutParams.height == (reset ? cardHeight : fullHeight) && layoutParams.width == (reset && !rightSide ? bottomInset : screenSize.x + baseWidth))
			return;
		try {
			// Reset shrinks width to bottomInset only on the left side; the right side keeps
			// screenSize.x+baseWidth, and height switches between cardHeight and fullHeight.
			layoutParams.width = reset && !rightSide ? bottomInset : screenSize.x + baseWidth;
			layoutParams.height = reset ? cardHeight : fullHeight;
			// updateViewLayout throws when rootLayout is not attached; that exception is
			// swallowed.
			windowManager.updateViewLayout(rootLayout, layoutParams);
		} catch (Exception ignored) {
		}
	}

    /**
     * Returns whether the new card counts as instant, or false on any early exit; a null
     * complication rebuilds the card from the watch face's complication for activeBubbleId or the
     * stored notification complication.
     */
    public boolean updateComplicationCard(boolean justUpdate, int slot, ComplicationData complication) {
		String title = "";
		int navigationColor, textColor;
		boolean instant = true;
		// Bit flags: bit 0 icon-derived color, bit 1 second card, bit 2 passed to createBubble,
		// bit 3 showTitle, bit 5 alwaysShow. The default 10 sets bits 1 and 3.
		int complicationOptions = settings.prefs.getInt("cf_card_options", 10);
		if (complication != null) {
			activeBubbleId = slot;
			String shortTitle = null;
			// title joins the m() and k() texts, while shortTitle keeps only the m() part for the
			// prefix check.
			if (complication.getLongTitle() != null) {
				title = complication.getLongTitle().getText(appContext, 0).toString();
				shortTitle = title;
			}
			if (complication.getLongText() != null) {
				title += complication.getLongText().getText(appContext, 0).toString();
			}
			// An empty title, or one equal to lastFilter, drops the complication.
			if (!(empty = title.isEmpty()) && !title.equals(lastFilter)) {
				if (title.equals(getString(R.string.sync))) {
					empty = true;
					bubbleEnabled = true;
					return false;
				}
				// Unchanged text returns false while a card exists; otherwise the card is rebuilt
				// as not instant.
				if (title.equals(cachedText))
					if (cardView != null)
						return false;
					else
						instant = false;
				else
					instant = (shortTitle == null || !cachedText.startsWith(shortTitle)) && !title.contains(separator) && !similarText(title, cachedText);
				bubbleEnabled = false;
				cachedText = title;
				String upperCaseTiles = title.toUpperCase();
				boolean skip = false;
				// card_filter holds semicolon-separated, case-insensitive substrings; blank
				// entries are skipped and any match hides the card.
				String[] filter = settings.prefs.getString("card_filter", getString(R.string.no_notifications)).toUpperCase().split(";");
				for (String f : filter) {
					if (!f.isEmpty() && upperCaseTiles.contains(f.trim())) {
						empty = true;
						bubbleEnabled = true;
						skip = true;
						break;
					}
				}
				if (skip)
					complication = null;
			} else
				complication = null;
			// A filtered-out card falls back to the stored notification when alwaysShow is set.
			// The recursive null call takes the else branch, so it recurses only once.
			if (complication == null && PhoneNotificationTextReceiver.alwaysShow) {
				PhoneNotificationTextReceiver.showComplication = false;
				return updateComplicationCard(justUpdate, slot, null);
			}
			PhoneNotificationTextReceiver.showComplication = true;
		} else {
			if (watchFaceState == null)
				return false;
			PhoneNotificationTextReceiver.alwaysShow = (complicationOptions & 1 << 5) != 0;
			if (!PhoneNotificationTextReceiver.alwaysShow) {
				PhoneNotificationTextReceiver.showComplication = true;
			}
			complication = PhoneNotificationTextReceiver.showComplication ? watchFaceState.complicationData.get(activeBubbleId) : PhoneNotificationTextReceiver.complication;
			// Clearing lastFilter keeps the next title from being treated as already filtered.
			lastFilter = "";
		}
		if (!hasLocationPermissionOrTrue())
			return false;
		// Only the placeholder id -2 may continue without a complication.
		if (activeBubbleId != -2 && complication == null)
			return false;
		// maxCards is the card height in percent, default 30, read from the notification key when
		// the stored notification is shown.
		int maxCards = settings.prefs.getInt(!PhoneNotificationTextReceiver.showComplication && PhoneNotificationTextReceiver.alwaysShow ? "cf_noti_card_height" : "cf_card_height", 30);
		boolean two_cards = (complicationOptions & 1 << 1) != 0;
		showTitle = (complicationOptions & 1 << 3) != 0;
		// With scaled cards N = 6 + max(0, maxCards-25)*14/25, e.g. 30 gives 6+70/25 = 8
		// divisions; otherwise 20.
		int N = IconItem.scaledCards ? 6 + Math.max(0, maxCards - 25) * 14 / 25 : 20;
		int bubblePadding = fullHeight / N;
		// Default card color is white with 0xe0 alpha, keyed by slot or -1.
		navigationColor = settings.prefs.getInt("color.@" + (PhoneNotificationTextReceiver.showComplication ? activeBubbleId : -1), 0xe0ffffff);
		textColor = settings.luma(navigationColor);
		Icon icon = null;
		cardView = View.inflate(appContext, R.layout.card_complication, null);
		if (two_cards)
			cardViewSecondary = View.inflate(appContext, R.layout.card_complication, null);
		ImageView iconView = cardView.findViewById(R.id.icon);
		backgroundDrawable = null;
		if (complication == null) {
			iconView.setImageResource(R.drawable.peek_card);
			iconView.setColorFilter(0xff888888);
		} else {
			// g() is preferred; t() is the fallback and marks the icon as small.
			boolean isSmallIcon = (icon = complication.getIcon()) == null;
			if (isSmallIcon)
				icon = complication.getSmallImage();
			if (icon != null && (complicationOptions & 1) != 0) {
				try {
					Palette palette = Palette.from(WearSync.toBitmap(icon.loadDrawable(appContext))).maximumColorCount(12).generate();
					int typeColor = palette.getDominantColor(navigationColor);
					int size = palette.getSwatches().size();
					// With fewer than two entries from p(), or brightness below 0.2, the color
					// comes from withColorCode on the m() text instead.
					if (size < 2 || BubbleManager.brightness(palette.getVibrantColor(-1)) < 0.2f) {
						if (complication.getLongTitle() != null)
							navigationColor = withColorCode(navigationColor, complication.getLongTitle().getText(appContext, System.currentTimeMillis()) + "abc");
					} else {
						// take the card color from the icon, keeping the configured alpha
						int adjusted;
						if (settings.luma(typeColor) < 128) {
							// Low 24 bits come from the computed color and alpha from the
							// configured one, e.g. 0xff336699 with 0xe0ffffff gives 0xe0336699;
							// the second call is used if nothing changed.
							adjusted = (palette.getLightVibrantColor(navigationColor) & 0xffffff) | (navigationColor & 0xff000000);
							if (adjusted == navigationColor)
								adjusted = (palette.getLightMutedColor(navigationColor) & 0xffffff) | (navigationColor & 0xff000000);
						} else {
							adjusted = (palette.getDarkVibrantColor(navigationColor) & 0xffffff) | (navigationColor & 0xff000000);
							if (adjusted == navigationColor)
								adjusted = (palette.getDarkMutedColor(navigationColor) & 0xffffff) | (navigationColor & 0xff000000);
						}
						navigationColor = adjusted;
					}
					textColor = settings.luma(navigationColor);
					// The icon is tinted white or black when luma differs by under 48 or few
					// entries exist; textColor below 96 picks white.
					if ((!isSmallIcon || size < 9) && (size < 3 || Math.abs(settings.luma(typeColor) - textColor) < 48)) {
						iconView.setColorFilter(textColor < 96 ? -1 : 0xff000000);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				try {
					Palette palette = Palette.from(WearSync.toBitmap(icon.loadDrawable(appContext))).maximumColorCount(5).generate();
					if (Math.abs(settings.luma(palette.getDominantColor(navigationColor)) - textColor) < 48)
						iconView.setColorFilter(textColor < 96 ? -1 : 0xff000000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// A loaded icon's drawable is kept in backgroundDrawable, which later decides whether
			// applyIcon runs.
			if (icon == null)
				iconView.setVisibility(View.GONE);
			else {
				iconView.setImageIcon(icon);
				backgroundDrawable = icon.loadDrawable(appContext);
			}
		}
		cardView.setBackgroundColor(navigationColor);
		// The second card prefers e() tinted white, then g() tinted white, then t() through
		// applyOledMesh.
		if ((activeBubbleId != -2 || complication != null) && two_cards) {
			iconView = cardViewSecondary.findViewById(R.id.icon);
			if (iconView != null) {
				if (complication == null) {
					iconView.setImageResource(R.drawable.peek_card);
					iconView.setColorFilter(0xff888888);
				} else {
					if ((icon = complication.getBurnInProtectionIcon()) != null) {
						iconView.setImageIcon(icon);
						iconView.setColorFilter(-1);
					} else {
						if ((icon = complication.getIcon()) != null)
							iconView.setColorFilter(-1);
						else
							icon = complication.getSmallImage();
						if (icon == null)
							iconView.setVisibility(View.GONE);
						else
							applyOledMesh(iconView, icon.loadDrawable(appContext));
					}
				}
			}
			// Only the alpha of navigationColor is kept, so the second card's background is black.
			cardViewSecondary.setBackgroundColor(navigationColor & 0xff000000);
		}
		BubbleInfo bubbleInfo = createBubble(bubblePadding, false, cardView, (complicationOptions & 1 << 2) != 0, activeBubbleId != -2 && icon == null);
		// Body turns white below luma 128, title below 144.
		bubbleInfo.text.setTextColor(textColor < 128 ? -1 : 0xff000000);
		bubbleInfo.title.setTextColor(textColor < 144 ? -1 : 0xff000000);
		// peekOffset is the hidden top share, e.g. 30% on 400 px gives 280, leaving 120 px of card
		// visible.
		peekOffset = (100 - maxCards) * fullHeight / 100;
		if (activeBubbleId == -2 && (complication == null)) {
			bubbleInfo.title.setText(R.string.peek_cards);
			bubbleInfo.text.setText(R.string.setup_or_remove);
		} else if (two_cards) {
			settings.fillCard(createBubble(bubblePadding, true, cardViewSecondary, (complicationOptions & 1 << 2) != 0, icon == null), true, complication);
			// The second card is measured and laid out at exactly the visible height because it is
			// not attached to a layer here.
			cardViewSecondary.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(fullHeight - peekOffset, View.MeasureSpec.EXACTLY));
			cardViewSecondary.layout(0, 0, screenWidth, fullHeight - peekOffset);
		}
		cardView.setTag("complications:@" + activeBubbleId);
		cardView.setOnTouchListener(touchListener);
		bubbleLayers[0].addView(cardView);
		int slot2;
		if ((slot2 = activeBubbleId) > -1 || complication != null) {
			scrollAnimated(false, slot2);
			if (bubbleInfo.details.isEmpty())
				settings.fillCard(bubbleInfo, false, complication);
			if (settings.cardTextEnabled()) {
				settings.cardText = bubbleInfo.text.getVisibility() == View.GONE ? "" : bubbleInfo.text.getText().toString();
				settings.cardText = (bubbleInfo.title.getVisibility() != View.GONE ? bubbleInfo.title.getText().toString() + "\u2592" : "") + settings.cardText.substring(0, Math.min(settings.cardText.length(), 60)) + "\u2592";
			} else
				settings.cardText = null;
		}
		if (backgroundDrawable != null) {
			if (PhoneNotificationTextReceiver.showComplication)
				iconIndex = settings.notificationIcon();
			else {
				// Falls back from noification_icon0 to noification_icon when the first is
				// negative.
				iconIndex = settings.prefs.getInt("noification_icon0", -1);
				if (iconIndex < 0)
					iconIndex = settings.prefs.getInt("noification_icon", -1);
			}
			// The pending hide task is cancelled so it cannot hide the icon just applied.
			handler.removeCallbacks(hideIconRunnable);
			// A click listener is attached only when an icon index exists.
			if (iconIndex > -1) {
				hidden = false;
				applyIcon((activeBubbleId != -2 || complication != null) && two_cards, iconView, textColor).setOnClickListener(clickListener2);
			} else
				applyIcon((activeBubbleId != -2 || complication != null) && two_cards, iconView, textColor);
		}
		// The card jumps straight to peekOffset on updates, or for slot -1 while showing
		// complications; otherwise it slides up from fullHeight in 333 ms.
		if (slot == -1 && PhoneNotificationTextReceiver.showComplication || justUpdate)
			cardView.setY(peekOffset);
		else {
			cardView.setY(fullHeight);
			cardView.animate().setDuration(333).y(peekOffset).start();
		}
		return instant;
	}

    public int getBrightnessMode() {
        // While SunlightService is active its saved mode is returned; otherwise the system
        // setting, defaulting to manual.
        return SunlightService.active ? SunlightService.savedBrightnessMode : Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

/*
 * A job service keeps a watch overlay of notification bubbles and its clock, date and battery
 * readouts up to date, and shares its state through static fields that other classes read and
 * write directly. refreshSunTimes gets a device location, works out sunrise and sunset as minutes
 * after midnight, saves them to preferences and then refreshes. refreshClockAndBattery reads the
 * battery level from the sticky broadcast, recolours the readouts and estimates when the
 * percentage will next change. It then sets the delay before its next run, either through the
 * watch face's next tick or through job 721. scheduleBubbleUpdate shows or hides bubbles and
 * clears layout slots, then redraws the panel at once or keeps the redraw as a pending runnable.
 */
/**
 * Acts as a job service and also as the touch and animator listener for the overlay. The static
 * fields below are process-wide, so they outlive any single instance and are set from outside this
 * class.
 */

    /**
     * Without location permission, only the battery_updated timestamp is written and no location
     * lookup is started.
     */
    public void refreshSunTimes() {
        if (!hasLocationPermission(appContext)) {
            settings.prefs.edit().putLong("battery_updated", System.currentTimeMillis()).apply();
            return;
        }
        // The client connects asynchronously; onConnected asks for the last known location, and
        // the success listener runs later with a possibly null result.
        apiClient2 = new GoogleApiClient.Builder(this).addConnectionCallbacks(connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
                try {
                    if (hasLocationPermission(appContext)) {
                        LocationServices.getFusedLocationProviderClient(appContext).getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                try {
                                    if (location != null) {
                                        float lat = (float) location.getLatitude();
                                        float lon = (float) location.getLongitude();
                                        com.luckycatlabs.sunrisesunset.dto.Location geoLocation = new com.luckycatlabs.sunrisesunset.dto.Location(lat, lon);
                                        Calendar today = Calendar.getInstance();
                                        SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(geoLocation, today.getTimeZone());
                                        Calendar sunset = calculator.getOfficialSunsetCalendarForDate(today);
                                        Calendar sunrise = calculator.getOfficialSunriseCalendarForDate(today);
                                        // minutes after midnight
                                        int sunriseMinutes = sunrise.get(Calendar.HOUR_OF_DAY) * 60 + sunrise.get(Calendar.MINUTE);
                                        int sunsetMinutes = sunset.get(Calendar.HOUR_OF_DAY) * 60 + sunset.get(Calendar.MINUTE);
                                        if (sunriseMinutes < 0) sunriseMinutes = 5;
                                        // A sunset that comes out earlier than sunrise is moved to
                                        // 1435, which is 23:55, so the stored pair always keeps
                                        // sunrise before sunset.
                                        if (sunsetMinutes < sunriseMinutes) sunsetMinutes = 1435;
                                        settings.prefs.edit()
                                                .putInt("sunrise", sunriseMinutes)
                                                .putInt("sunset", sunsetMinutes)
                                                .putLong("battery_updated", System.currentTimeMillis()).apply();
                                        // The new times are saved before the alarm is scheduled
                                        // and the refresh runs, so both see the updated values.
                                        scheduleSunAlarm();
                                        refresh(false);
                                        return;
                                    } else {
                                        // no cached location: request a single fresh fix, then retry
                                        final FusedLocationProviderClient fusedClient = LocationServices.getFusedLocationProviderClient(appContext);
                                        // Low-power updates at a 10-second interval, accepted as
                                        // often as once a second, only to get a first fix.
                                        LocationRequest locationRequest = LocationRequest.create()
                                                .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                                                .setInterval(10_000)
                                                .setFastestInterval(1000);
                                        locationCallback = new LocationCallback() {
                                            @Override
                                            public void onLocationResult(LocationResult locationResult) {
                                                // The first delivered location ends the updates and
                                                // disconnects the client, then re-runs the whole
                                                // method so the last-location lookup is tried again;
                                                // the loop never passes its first element.
                                                for (Location location : locationResult.getLocations()) {
                                                    try {
                                                        fusedClient.removeLocationUpdates(locationCallback);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    try {
                                                        apiClient2.disconnect();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    refreshSunTimes();
                                                    return;
                                                }
                                            }
                                        };
                                        fusedClient.requestLocationUpdates(locationRequest, locationCallback, null);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                apiClient2.disconnect();
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }
        }).addApi(LocationServices.API).build();
        apiClient2.connect();
    }

    /**
     * The item count is stored as a float preference and cast to int; a value of 0 or outside
     * -9..9 makes the call do nothing.
     */
    public void clearNotificationsUpTo(int until) {
        int ln = (int) settings.prefs.getFloat("size.dynalogix.bubblecloud.themepack1.NotificationList", 1);
        if (ln == 0 || ln < -9 || ln > 9) return;
        // A non-negative argument calls removeBubble for indices 0 to until-1, for example 0, 1
        // and 2 when until is 3; the panel is redrawn only for a positive count with items left.
        if (until >= 0) {
            for (int i = 0; i < until; i++) {
                settings.removeBubble(i);
            }
            if (ln > 0 && settings.hasItems()) {
                drawPanel(false, false, true);
            }
        } else {
            // ln cannot be 0 here, so the first argument equals ln > 0; for example ln = -2 gives
            // (false, true).
            startDimTask(ln > 0 ? true : ln >= 0, ln < 0);
        }
    }

    /**
     * Without the overlay, any host activity or a recently resumed gesture activity counts as
     * active UI; with the overlay, only the active slot's position does.
     */
    public boolean isActiveUi() {
        if (!overlayShown) {
            if (hostActivity != null || GestureDetectActivity.wasRecentlyResumed()) {
                return true;
            }
            return false;
        }
        return (currentPosition == activeSlot);
    }

    public void refreshClockAndBattery(boolean showDate) {
        // In the idle case only the interval is recomputed and clamped to 3..15 minutes, and
        // nothing is scheduled: a deadline 20 minutes away gives 15 minutes and one 1 minute away
        // gives 3.
        if (!(ambientMode3 || isActiveUi() || showDate)) {
            burnInInterval = deadline - System.currentTimeMillis();
            if (burnInInterval > 15 * 60000) burnInInterval = 15 * 60000;
            else if (burnInInterval < 3 * 60000) burnInInterval = 3 * 60000;
            return;
        }
        if (burnInInterval == 0) {
            return;
        }
        try {
            boolean updated = false;
            // Since && binds tighter than ||, this reads as bit 1 of faceFlags, or battery text
            // together with either the top icon or the ambient background.
            if ((faceFlags & 1) != 0 || batteryText != null && (batteryBubble != null || batteryDrawable != null)) {
                // A null receiver returns the current sticky battery intent without registering
                // anything.
                Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int batteryPercent = -1;
                int scale = -1;
                if (intent != null) {
                    batteryPercent = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                }
                if (batteryPercent >= 0 && scale > 0) {
                    // Scales the raw level to a percentage; for example, level 45 of scale 50
                    // gives 90.
                    int newPercent = batteryPercent * 100 / scale;
                    int diff = Math.abs(newPercent - anchor);
                    anchor = newPercent;
                    if (batteryText != null) {
                        // At 100 or more the full string is shown, except when showFullText, a
                        // full badge and badgeState 0 all hold; in that case it shows "100"
                        // without a percent sign.
                        String text = (anchor >= 100 && (!settings.showFullText || settings.fullBadge == null || settings.badgeState != 0) ? settings.context.getString(R.string.battery_full) : (anchor + (anchor < 100 ? "%" : "")));
                        batteryText.setText(text);
                        // red fades to green as the charge rises
                        int warning = 512 - anchor * 512 / 100;
                        int caution = anchor * 512 / 100;
                        accentColor1 = Color.rgb(Math.min(255, warning), Math.min(255, caution), 103);
                        int textColor = settings.iconColorOverride == 0 ? accentColor1 : settings.iconColorOverride;
                        // With a colour override set, the text and icon colours are left alone
                        // here; colour mode 1 only caches the computed accent.
                        if (settings.iconColorOverride != 0) {
                            if (settings.colorMode == 1){
                                settings.colorCache = accentColor1;
                            }
                        } else {
                            // Without an ambient background the text is white (-1) on a dark
                            // accent and black (-16777216) on a light one.
                            batteryText.setTextColor(batteryDrawable != null ? textColor : (settings.isDarkColor(accentColor1) ? -1 : -16777216));
                            if (batteryDrawable != null) {
                                if (lastMinute != 0) {
                                    batteryDrawable.setStroke(lastMinute, textColor);
                                }
                            } else {
                                batteryBubble.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
                            }
                        }
                        if ((ambientActive || ambientLocked2) && dateText != null) {
                            String dateTextValue = (anchor >= 100 && (!settings.showFullText || settings.fullBadge == null || settings.badgeState != 0) ? settings.context.getString(R.string.battery_full) : (anchor + (anchor >= 100 ? "" : "%")));
                            dateText.setText(dateTextValue);
                            // The tint is skipped only when an override, a cached colour and
                            // colour mode 4 are all present.
                            if (settings.iconColorOverride == 0 || settings.colorCache == 0 || settings.colorMode != 4) {
                                dateText.setTextColor(settings.tintFor(accentColor1));
                                ambientBatteryDrawable.setStroke(thinStroke ? 0 : 2, settings.tintFor(accentColor1));
                            }
                            dateText.forceLayout();
                        }
                    }
                    // The time since the last change divided by the points moved gives the time
                    // per point. For example, 10 minutes for 2 points puts the next expected
                    // change 5 minutes ahead.
                    if (diff > 0) {
                        deadline = System.currentTimeMillis();
                        deadline += (deadline - lastPollMillis) / diff;
                        lastPollMillis = System.currentTimeMillis();
                        adjustBrightness();
                        if ((faceFlags & 1) != 0) updateComplication();
                        updated = true;
                    } else if (deadline <= System.currentTimeMillis()) {
                        deadline = System.currentTimeMillis();
                        deadline += (deadline - lastPollMillis) * 2 / 3;
                    }
                }
                // The result is capped at 15 minutes, with a floor of 1 minute in ambient mode 3
                // or with a negative charge end time and 3 minutes otherwise. A deadline 90
                // seconds away therefore gives 3 minutes outside ambient mode 3.
                burnInInterval = chargeEndTime < 0 ? 60000 : deadline - System.currentTimeMillis();
                if (burnInInterval > 15 * 60000) {
                    burnInInterval = 15 * 60000;
                } else if (burnInInterval < ((ambientMode3 || chargeEndTime < 0) ? 60000 : 3 * 60000)) {
                    burnInInterval = !ambientMode3 && chargeEndTime >= 0 ? 3 * 60000 : 60000;
                }
            }
            if (settings.dateTopText != null) {
                Calendar calendar = Calendar.getInstance();
                // The pattern gives weekday and day number on one line, or only the weekday when a
                // separate bottom line holds the number.
                String day = settings.dateBottomText == null ? "E d" : "E";
                SimpleDateFormat formatter = new SimpleDateFormat(day);
                // Marks an update during the first five minutes after midnight or when the shown
                // day number differs. In single-line mode the top text holds the weekday form, so
                // the comparison there always marks an update.
                if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) < 5 || !settings.dateTopText.getText().equals("" + calendar.get(Calendar.DAY_OF_MONTH))) {
                    updated = true;
                }
                if (settings.dateBottomText == null) {
                    // The formatted date is upper-cased with dots removed, so abbreviated weekdays
                    // appear without a trailing period.
                    settings.dateTopText.setText(formatter.format(calendar.getTime()).toUpperCase().replace(".", ""));
                } else {
                    settings.dateTopText.setText("" + calendar.get(Calendar.DAY_OF_MONTH));
                    settings.dateBottomText.setText(formatter.format(calendar.getTime()).toUpperCase().replace(".", ""));
                }
                if (ambientActive || ambientLocked2) {
                    if (settings.ambientDateText != null) {
                        if (settings.ambientDateBottomText == null) {
                            settings.ambientDateText.setText(formatter.format(calendar.getTime()).toUpperCase().replace(".", ""));
                        } else {
                            settings.ambientDateText.setText("" + calendar.get(Calendar.DAY_OF_MONTH));
                            settings.ambientDateBottomText.setText(formatter.format(calendar.getTime()).toUpperCase().replace(".", ""));
                        }
                    }
                }
                // wake up again just after midnight
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                // When midnight is sooner than the planned interval, the next run is set one
                // second after it; at 23:58:00 this gives 121000 ms.
                long waitMillis = calendar.getTimeInMillis() - System.currentTimeMillis();
                if (waitMillis < burnInInterval) burnInInterval = waitMillis + 1000;
            }
            // The panel is redrawn only when the battery or the date changed, and it is forced
            // fully unless locked.
            if (updated) drawPanel(!locked, true, true);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        // In ambient mode 3 the watch face's tick time carries the schedule; otherwise job 721 is
        // scheduled with the same delay.
        if (ambientMode3) {
            BubbleWatchFaceService.nextTickTime = System.currentTimeMillis() + burnInInterval;
        } else {
            scheduleJob(721, burnInInterval);
        }
    }

    /**
     * Without the overlay, this is the negation of isActiveUi's non-overlay test; with the
     * overlay, the layout x must equal cardX.
     */
    public boolean isPositionMatched() {
        if (overlayShown) {
            return (layoutParams.x == cardX);
        }
        return hostActivity == null && !GestureDetectActivity.wasRecentlyResumed();
    }

    public void showBubble(final String text, boolean toggle, boolean center) {
        // Scrolling happens only for a centred request on the left side, and the result stays in
        // receiverBound.
        receiverBound = (center && !rightSide);
        if (receiverBound) {
            ((HorizontalScrollView) scrollContainer).smoothScrollTo(scrollLimit - ((brightnessEnabled ? screenSize.x + ambientOffset : screenSize.x) / 2), 0);
        }
        // Clears the enable and disable flags and sets the circle flag before the layout is
        // rebuilt with the text.
        startFlags.enable = false;
        startFlags.disable = false;
        startFlags.refresh = toggle;
        refreshLayout(text);
    }

    public void scheduleBubbleUpdate(boolean entering, int slotId, final Runnable overlay) {
        // In ambient mode 3, entering cancels a pending auto-close. Leaving a bubble other than
        // the active one returns early unless auto-close, ambient mode 2, busy or suspension
        // applies.
        if (ambientMode3) {
            if (entering) {
                handler.removeCallbacks(autoCloseRunnable);
            } else if ((activeBubbleId == -1 || slotId != activeBubbleId) && !autoCloseEnabled && !ambientMode2 && !busy && !isSuspended()) {
                return;
            }
        }
        int pos = 0;
        if (overlayShown && layoutParams == null) {
            return;
        }
        // For the active bubble, show simply follows entering. For any other bubble, entering
        // always shows, and leaving shows only when the position matches and the watch face exists
        // but is not active.
        final boolean show = ((activeBubbleId == -1 || slotId != activeBubbleId) ? (!entering ? isPositionMatched() && watchFaceState != null && !watchFaceState.active : true) : entering);
        // A deferred update older than 2 seconds is given up: the state goes back to idle and both
        // tracking lists are emptied.
        if (settings.pendingUpdate != null) {
            if (System.currentTimeMillis() - settings.lastUpdateTime > 2000) {
                settings.idle = true;
                settings.bubbleIds.clear();
                settings.timestamps.clear();
            }
        }
        boolean change = false;
        if (ambientMode3) {
            if (slotId < 1) settings.deferred = false;
            if (bubbleList != null) {
                // Only idle slots (state 0) whose outgoing flag equals show are toggled; slotId <
                // 0 matches all, 0 matches flagged slots, and any other value matches that slot
                // number.
                for (BubbleInfo slot : bubbleList) {
                    if (slot == null || slot.state != 0) continue;
                    if (show == slot.outgoing &&
                            (slotId < 0 || (slotId == 0 && slot.flagged) || slotId == slot.slot)) {
                        settings.showItem(slot, show, null);
                        change = true;
                    }
                }
                // On leaving, auto-close is re-posted 1 second ahead, either for the active bubble
                // or, while deferred with slotId below 1, unconditionally.
                if (!entering) {
                    if (!settings.deferred || slotId >= 1) {
                        if (slotId == activeBubbleId && activeBubbleId != -1) {
                            handler.removeCallbacks(autoCloseRunnable);
                            handler.postDelayed(autoCloseRunnable, 1000);
                        }
                    } else {
                        handler.removeCallbacks(autoCloseRunnable);
                        handler.postDelayed(autoCloseRunnable, 1000);
                    }
                } else if (change && slotId < 0) {
                    idleTicks = 15;
                }
            }
        } else {
            // Outside ambient mode 3, job 726 is set for the next full hour in hourly mode or the
            // next minute when the UI is active, plus 100 ms. For example, 10:37:25 gives 11:00:00
            // or 10:38:00, and otherwise the method returns without clearing slots.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            if (hourlyMode) {
                calendar.set(Calendar.MINUTE, 0);
                calendar.add(Calendar.HOUR, 1);
            } else if (isActiveUi()) {
                calendar.add(Calendar.MINUTE, 1);
            } else {
                return;
            }
            scheduleJob(726, calendar.getTimeInMillis() - System.currentTimeMillis() + 100);
        }
        // slots has two halves of BubbleManager.slotCount entries. The first half is cleared
        // unless showing with a click pending, and the second half is cleared whenever showing.
        while (settings.running && pos < BubbleManager.slotCount) {
            if (settings.slots[pos] != null && (!show || !clickPending)) {
                settings.clearSlot(pos, 0);
                change = true;
            }
            if (show && settings.slots[BubbleManager.slotCount + pos] != null) {
                settings.clearSlot(pos, BubbleManager.slotCount);
                change = true;
            }
            pos++;
        }
        // drop entries older than 10 seconds
        long cutoff = System.currentTimeMillis() - 10000;
        // timestamps and bubbleIds are parallel lists, so entries are removed together. Walking
        // backwards keeps the indices still to visit from shifting.
        for (int i = settings.timestamps.size() - 1; i >= 0; i--) {
            if (settings.timestamps.get(i) < cutoff) {
                settings.timestamps.remove(i);
                settings.bubbleIds.remove(i);
            }
        }
        // Set when the watch face is active, ambient mode 4 is off and no interactive UI is up; it
        // forces a full redraw below.
        final boolean outgoing = (watchFaceState != null && watchFaceState.active && !ambientMode4 && !isActiveUi());
        // Redraws now when nothing is pending or nothing changed; a change with ids still pending
        // goes to the deferred branch instead.
        if (settings.bubbleIds.isEmpty() || !change) {
            if (change) {
                settings.pendingUpdate = null;
                settings.bubbleIds.clear();
                settings.timestamps.clear();
                if (bubbleList != null) {
                    for (BubbleInfo slot : bubbleList) {
                        if (slot != null && slot.renderer != null) {
                            slot.renderer.render();
                        }
                    }
                }
                drawPanel((show && clickPending && settings.forceFull) || outgoing, !show || !clickPending, (show && clickPending) || outgoing);
                // The watch face is asked to redraw only when no overlay callback was passed and a
                // bubble was shown without entering, or the outgoing case holds.
                if (overlay == null && ((show && !entering) || outgoing) && watchFaceState != null) {
                    watchFaceState.scheduleRedraw();
                }
            }
            if (show && clickPending) {
                settings.forceFull = false;
            }
            // The callback runs whether or not anything changed.
            if (overlay != null) overlay.run();
        } else {
            // defer the redraw until the pending bubbles are handled
            settings.idle = false;
            settings.lastUpdateTime = System.currentTimeMillis();
            // The runnable repeats the render, redraw and callback steps. Unlike the immediate
            // path, it does not clear pendingUpdate or the tracking lists itself.
            settings.pendingUpdate = new Runnable() {
                @Override
                public void run() {
                    if (bubbleList != null) {
                        for (BubbleInfo slot : bubbleList) {
                            if (slot != null && slot.renderer != null) {
                                slot.renderer.render();
                            }
                        }
                    }
                    drawPanel((show && clickPending && settings.forceFull) || outgoing, !show || !clickPending, (show && clickPending) || outgoing);
                    if (show && clickPending) {
                        settings.forceFull = false;
                    }
                    if (overlay != null) overlay.run();
                }
            };
        }
    }

    /**
     * Asks the battery complication provider for a fresh value; any failure is only printed.
     */
    void updateComplication() {
        try {
            ProviderUpdateRequester complicationUpdater = new ProviderUpdateRequester(this, new ComponentName(this, WatchBatteryComplicationProvider.class));
            complicationUpdater.requestUpdateAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scheduleSlide() {
        // One-shot: it acts only after a close request and clears it. The animation start is moved
        // to no later than 400 ms from now.
        if (!closeRequested) return;
        animStartTime = Math.min(animStartTime, System.currentTimeMillis() + 400);
        animating5 = true;
        closeRequested = false;
    }

    public void hideDock() {
        if (overlayShown) {
            // With the overlay shown, the window is widened by baseWidth beyond the screen before
            // the tap handler runs with baseSize.
            layoutParams.width = screenSize.x + baseWidth;
            onBubbleTapped(baseSize);
        } else {
            // Without the overlay, only a live host activity is finished, and any failure is
            // printed.
            if (hostActivity != null) {
                try {
                    hostActivity.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    void resetSlide() {
        // Reconnects fitness and then schedules the midnight alarm, in that order.
        connectFitness(true);
        scheduleMidnightAlarm();
    }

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
/**
 * Besides being a JobService, the class is its own touch and animator listener, so gesture and
 * animation callbacks share the preview fields below (previewX, previewY, dismissDistance,
 * animationEnd) with showPreview and closePreview.
 */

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
        boolean enabled = hasCenter;
        int state = 1;
        boolean isPermanent;
        // The read right after apply() sees the new value because SharedPreferences updates its
        // in-memory copy before the asynchronous write.
        if (enabled && settings.prefs.getBoolean("permanent_dim_bar", false)) {
            isPermanent = true;
        } else {
            isPermanent = false;
        }
        hasDimBar = isPermanent;
        // 1 = shown, -1 = shown but not permanent, 0 = disabled
        if (hasCenter) {
            if (!isPermanent) {
                state = -1;
            }
        } else {
            state = 0;
        }
        brightnessMode = state;
        dimButton.setOnClickListener(isPermanent ? clickListenerB : clickListener);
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
        (loadTask = new ArrowDrawTask()).execute();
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
                    DynamicAnalogClock analogClock = this.analogClock;
                    if (analogClock != null) {
                        analogClock.stopTicking();
                    }
                    List<BubbleInfo> list = bubbleList;
                    // Recorded before closePreview, so that call trims overlayItems back to the
                    // current size, which removes nothing.
                    baseItemCount = list == null ? 0 : list.size();
                    closePreview();
                    anchorView = view;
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
                    bubbleMinX = view.getMeasuredWidth() / 2 + 1;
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
                            if (appList.size() == 0 || hiddenIds.size() == 0) {
                                return false;
                            }
                            search: {
                                // Only an out-of-range index triggers the search. The labelled
                                // break keeps the index of the matching app, e.g. index 7 with
                                // five apps and a match at position 2 gives 2; no match, or an
                                // exception while searching, falls through to 0.
                                if (index >= appList.size() || index < 0) {
                                    index = 0;
                                    try {
                                        for (; index < appList.size(); index++) {
                                            if (appList.get(index).activityInfo.name.equals(settings.bubbleInfo[1])) {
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
                            if (index >= hiddenIds.size()) {
                                index = 0;
                            }
                        }
                        switch (settings.bubbleInfo[3]) {
                            case "0":
                            case "1":
                            case "2":
                                {
                                    // The third argument mirrors the slot; with four entries in
                                    // the face's complication bubbles, slot 1 gives 7.
                                    int slot = Integer.parseInt(settings.bubbleInfo[3]);
                                    bubbleView = settings.createIndexedBubble(bubbleMinX, slot, BubbleManager.complicationBubbles * 2 - slot);
                                    source = null;
                                    break;
                                }
                            case "C":
                                {
                                    BubbleManager manager = settings;
                                    // bubbleInfo[1] here has a one-character prefix followed by
                                    // the contact number, which is what substring(1) parses.
                                    bubbleView = manager.createContactBubble(bubbleMinX, Integer.parseInt(manager.bubbleInfo[1].substring(1)), false, false);
                                    source = null;
                                    break;
                                }
                            case "D":
                                bubbleView = settings.createStatusBubble(false, bubbleMinX, false, 3);
                                source = null;
                                break;
                            case "R":
                                bubbleView = settings.createStatusBubble(false, bubbleMinX, false, 1);
                                source = null;
                                break;
                            case "T":
                                {
                                    String name = appList.get(index).activityInfo.name;
                                    bubbleView = settings.createTileBubble(false, name, hiddenIds.get(index).intValue(),
                                            settings.prefs.getInt("fcolor" + name, 0), false, bubbleMinX);
                                    source = null;
                                    break;
                                }
                            case "U":
                                bubbleView = settings.createStatusBubble(false, bubbleMinX, false, 2);
                                source = null;
                                break;
                            case "W":
                                bubbleView = settings.createWeatherBubble(false, false, bubbleMinX, false);
                                source = null;
                                break;
                            case "a":
                                bubbleView = settings.createAppBubble(false, appList.get(index), hiddenIds.get(index).intValue(), false, bubbleMinX);
                                source = null;
                                break;
                            case "b":
                                {
                                    // Battery, date and steps are inflated from layouts and set
                                    // both source and target, so the text block after the switch
                                    // copies the live bubble's text into the preview.
                                    setupBubble(bubbleView = View.inflate(appContext, dyna.logix.bookmarkbubbles.R.layout.battery_bubble, null));
                                    ((ImageView) bubbleView.findViewById(dyna.logix.bookmarkbubbles.R.id.bubble))
                                            .setColorFilter(accentColor1, PorterDuff.Mode.MULTIPLY);
                                    source = batteryText;
                                    target = (TextView) bubbleView.findViewById(dyna.logix.bookmarkbubbles.R.id.battery_text);
                                    // White text on a dark bubble color, black on a light one.
                                    target.setTextColor(settings.isDark(accentColor1) ? -1 : -16777216);
                                    break;
                                }
                            case "d":
                                {
                                    setupBubble(bubbleView = View.inflate(appContext, dyna.logix.bookmarkbubbles.R.layout.date_bubble, null));
                                    BubbleManager manager = settings;
                                    source = manager.dateText;
                                    // With a separate day line the centre text is hidden and the
                                    // day and date lines are padded apart using the day/date ratio
                                    // preference (default 71).
                                    if (manager.dayText != null) {
                                        TextView dayView = (TextView) bubbleView.findViewById(dyna.logix.bookmarkbubbles.R.id.day_text);
                                        dayView.setTextColor(settings.prefs.getInt("cf_date_hour", -3407872));
                                        dayView.setText(settings.dayText.getText());
                                        dayView.setTextSize(0, settings.dayText.getTextSize());
                                        int ratio = settings.prefs.getInt("cf_date_ratio", 71);
                                        bubbleView.findViewById(dyna.logix.bookmarkbubbles.R.id.center_text).setVisibility(View.GONE);
                                        BubbleManager fonts = settings;
                                        Typeface typeface;
                                        if (fonts.customFont && (typeface = fonts.typeface) != null) {
                                            int rest = 100 - ratio;
                                            int radius = bubbleMinX;
                                            // Used only as a size threshold. For example rest 29
                                            // and radius 41 give 29*17*41/1000 = 20, which is
                                            // above 15, so with a text offset the custom typeface
                                            // is applied to the day line too.
                                            long daySize = rest * 17 * radius / (fonts.secondaryFont == null ? 1000 : 1100);
                                            if (fonts.textOffset != 0 && daySize > 15L) {
                                                dayView.setTypeface(typeface, fonts.typefaceStyle);
                                                int dayRadius = bubbleMinX;
                                                dayView.setPadding(0, dayRadius / 10, 0,
                                                        dayRadius * 8 * 2 * ratio / 1000 + settings.dayPadding * dayRadius / 1000 - dayRadius / 10);
                                            } else {
                                                // For example radius 41, ratio 71 and dayPadding 0
                                                // give a bottom padding of 41*16*71/1000 = 46 px.
                                                dayView.setPadding(0, 0, 0, radius * 8 * 2 * ratio / 1000 + fonts.dayPadding * radius / 1000);
                                            }
                                            target = (TextView) bubbleView.findViewById(dyna.logix.bookmarkbubbles.R.id.date_text);
                                            BubbleManager dateFonts = settings;
                                            target.setTypeface(dateFonts.typeface, dateFonts.typefaceStyle);
                                            int dateRadius = bubbleMinX;
                                            target.setPadding(0,
                                                    dateRadius / 15 + dateRadius * 8 * 2 * rest / 1000 + (50 - ratio) * 2 * dateRadius / 800
                                                    + (settings.datePadding - 200) * dateRadius / 1000, 0, 0);
                                        } else {
                                            int radius = bubbleMinX;
                                            dayView.setPadding(0, 0, 0, radius * 8 * 2 * ratio / 1000 + fonts.dayPadding * radius / 1000);
                                            target = (TextView) bubbleView.findViewById(dyna.logix.bookmarkbubbles.R.id.date_text);
                                            int dateRadius = bubbleMinX;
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
                                        target = (TextView) bubbleView.findViewById(dyna.logix.bookmarkbubbles.R.id.center_text);
                                        bubbleView.findViewById(dyna.logix.bookmarkbubbles.R.id.date_text).setVisibility(View.GONE);
                                        bubbleView.findViewById(dyna.logix.bookmarkbubbles.R.id.day_text).setVisibility(View.GONE);
                                        int offset = settings.textOffset;
                                        int radius = bubbleMinX;
                                        target.setPadding(0, offset * radius / 1000, 0, -offset * radius / 1000);
                                    }
                                    target.setTextColor(settings.prefs.getInt("cf_date_minute", -16777216));
                                    ((ImageView) bubbleView.findViewById(dyna.logix.bookmarkbubbles.R.id.bubble))
                                            .setColorFilter(settings.prefs.getInt("cf_date_back", -1), PorterDuff.Mode.MULTIPLY);
                                    break;
                                }
                            case "s":
                                {
                                    setupBubble(bubbleView = View.inflate(appContext, dyna.logix.bookmarkbubbles.R.layout.steps_bubble, null));
                                    ((ImageView) bubbleView.findViewById(dyna.logix.bookmarkbubbles.R.id.bubble))
                                            .setColorFilter(accentColor2, PorterDuff.Mode.MULTIPLY);
                                    target = (TextView) bubbleView.findViewById(dyna.logix.bookmarkbubbles.R.id.steps_text);
                                    target.setTextColor(settings.isDark(accentColor2) ? -1 : -16777216);
                                    source = stepsText;
                                    break;
                                }
                            case "t":
                                bubbleView = settings.createTimeBubble(false, bubbleMinX, false);
                                source = null;
                                break;
                            case "w":
                                bubbleView = settings.createWeatherBubble(true, false, bubbleMinX, false);
                                source = null;
                                break;
                            default:
                                source = null;
                                break;
                        }
                    } else {
                        BubbleManager manager = settings;
                        bubbleView = manager.createNotificationBubble(false, Integer.parseInt(manager.bubbleInfo[3].substring(1)), bubbleMinX,
                                settings.prefs.getInt("color.dynalogix.bubblecloud.themepack1.NotificationList", SharedUtils.notificationColors[0]),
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
                    ViewGroup group = rootView = new FrameLayout(appContext);
                    try {
                        group.addView(bubbleView);
                    } catch (Exception ex) {
                        return false;
                    }
                    // FrameLayout.addView gives the child default layout params when it has none,
                    // so this only works after the addView call.
                    ViewGroup.LayoutParams layoutParams = bubbleView.getLayoutParams();
                    layoutParams.width = layoutParams.height = bubbleMinX * 2;
                    bubbleView.setLayoutParams(layoutParams);
                    int[] location = new int[2];
                    // The top-left corner on screen plus the radius gives the centre of the tapped
                    // view.
                    view.getLocationOnScreen(location);
                    int left = location[0];
                    int radius = bubbleMinX;
                    int centerX = left + radius;
                    animStep = centerX;
                    int centerY = location[1] + radius;
                    bubbleY2 = centerY;
                    // Rotation shifts the centre by one diameter: 90 moves X, -90 moves Y, 180
                    // moves both. For example, centre (100,100) with radius 41 at 180 becomes
                    // (18,18).
                    if (adjust != 0) {
                        int rotation = cardIndex;
                        if (rotation != -90) {
                            if (rotation != 90) {
                                if (rotation == 180) {
                                    animStep = centerX - radius * 2;
                                    bubbleY2 = centerY - radius * 2;
                                }
                            } else {
                                animStep = centerX - radius * 2;
                            }
                        } else {
                            bubbleY2 = centerY - radius * 2;
                        }
                    }
                    // wrap the horizontal position back onto the screen
                    int startX = animStep;
                    if (startX < 0) {
                        animStep = startX + screenSize.x;
                    }
                    int wrappedX = animStep;
                    int width = screenSize.x;
                    if (wrappedX >= width) {
                        animStep = wrappedX - width;
                    }
                    // setX and setY take the top-left corner, so the radius is subtracted from the
                    // centre.
                    bubbleView.setX(animStep - radius);
                    bubbleView.setY(bubbleY2 - bubbleMinX);
                    bubbleView.setPadding(0, 0, 0, 0);
                    bubbleView.setScaleX(1.0F);
                    bubbleView.setScaleY(1.0F);
                    if (!transparentBackground) {
                        rootView.setBackgroundColor(-16777216);
                    }
                    bubbleView.setOnClickListener(new View.OnClickListener() {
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
                            if (service.floating) {
                                ((View) service.anchorView.getParent()).setVisibility(View.VISIBLE);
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
                    endX = screenWidth / 2;
                    centerY = size.y / 2;
                    dismissDistance = screenWidth * 8 / 20;
                    animating4 = false;
                    Point fullSize;
                    // The window covers the whole screen at 0,0, so the bubble's setX/setY values
                    // above are screen coordinates.
                    windowManager.addView(rootView, new WindowManager.LayoutParams((fullSize = screenSize).x, fullSize.y, 0, 0, overlayWindowType, 2568, -3));
                    floating = false;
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
        if (!keepVisible && !touching && !holdOpen && !settings.animationEnabled && (backgroundColor & 0x80000000) != 0) {
            startIdle();
            Handler target = handler;
            Runnable runnable = closeRunnable;
            long delay;
            // Thanks to short-circuiting, hideDelay is only read when the first test fails; both a
            // transparent background and a hideDelay of exactly 5000 become 9800 ms.
            if (transparentBackground && !keepVisible || (delay = BubbleManager.hideDelay) == 5000L) {
                delay = 9800L;
            }
            target.postDelayed(runnable, delay);
            idleSince = 0L;
            return;
        }
        BubbleManager current = controller;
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
        if (rootView != null) {
            try {
                bubbleView.setOnClickListener(null);
                rootView.removeAllViews();
                windowManager.removeView(rootView);
                View view = anchorView;
                View parent;
                if (view == null) {
                    parent = null;
                } else {
                    parent = (View) view.getParent();
                }
                if (parent != null) {
                    parent.setVisibility(View.VISIBLE);
                }
                anchorView = null;
            } catch (Exception ignored) {}
        }
        rootView = null;
        bubbleView = null;
        // drop the items added while the preview was shown
        if (bubbleList != null) {
            // Each removal at index base shifts the later items down, e.g. base 3 and size 5
            // remove index 3 twice.
            while (true) {
                int size = bubbleList.size();
                int base = baseItemCount;
                if (size <= base) {
                    return;
                }
                bubbleList.remove(base);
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
        if (!compactMode) {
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
        int progress = (int) (Math.min(stepGoal, steps) * 512L / stepGoal);
        int color;
        if (pauseEnabled && inactiveUntil > 0L) {
            color = -14059009;
        } else {
            // The red part falls and the green part rises as progress grows: 128 gives
            // rgb(255,128,103), 384 gives rgb(128,255,103) and the full goal gives rgb(0,255,103).
            color = Color.rgb(Math.min(255, 512 - progress), Math.min(255, progress), 103);
        }
        accentColor2 = color;
        BubbleManager manager = settings;
        if (manager.ambientStyle == 0) {
            TextView text = stepsText;
            // Without a ring the bubble itself is tinted, so the text switches to white or black
            // for contrast; with a ring the text takes the step color.
            if (stepsDrawable == null) {
                if (manager.isDark(color)) {
                    color = -1;
                } else {
                    color = -16777216;
                }
            }
            text.setTextColor(color);
            GradientDrawable ring = stepsDrawable;
            if (ring != null) {
                ring.setStroke(ringWidth, accentColor2);
            } else {
                stepsBubble.setColorFilter(accentColor2, PorterDuff.Mode.MULTIPLY);
            }
        } else if (manager.colorMode == 2) {
            manager.ambientColor = color;
        }
        if (ambientActive || ambientLocked2) {
            TextView ambientText = ambientStepsText;
            if (ambientText != null) {
                ambientText.setText(label);
                BubbleManager current = settings;
                // The ambient text and ring are recolored unless ambientStyle, ambientColor and
                // colorMode 4 together select a fixed ambient color.
                if (current.ambientStyle == 0 || current.ambientColor == 0 || current.colorMode != 4) {
                    ambientStepsText.setTextColor(current.contrastColor(accentColor2));
                    // hiddenWidth is always 0 here, so noStroke gives a stroke width of 0 and
                    // otherwise 2.
                    ambientStepsDrawable.setStroke(!thinStroke ? 2 : hiddenWidth, settings.contrastColor(accentColor2));
                }
                ambientStepsText.forceLayout();
            }
        }
        return accentColor2;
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
            isDaytime = settings.prefs.getInt("sunrise", 0) + settings.prefs.getInt("sunset", 0) > 0;
        } catch (Exception ignored) {
            settings.prefs.edit().remove("sunset").remove("sunrise").apply();
        }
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
            isDaytime = false;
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

/*
 * Runs as a JobService that also listens for touches and animator events on an overlay of bubble
 * layers, and shares most of its state through static fields that the watch face engine and other
 * services read and write. Edge taps open settings or bubble-editing activities. Hiding a card
 * either slides it out and removes it later, or removes it at once and redraws. Card icons come
 * from stored PNG files, the activity's own icon, or a complication provider icon delivered by
 * callback. Lock flags drive the icon colours, and drawPanel renders layer 0 or the ambient layer
 * into a canvas while sibling overlays are briefly hidden.
 */

    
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
                localBroadcaster.sendBroadcast(new Intent("dyna.logix.bookmarkbubbles_close_panel"));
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
                    
                    ProviderInfoRetriever session =
                            new ProviderInfoRetriever(appContext, new ThreadExecutor());
                    session.init();
                    // The callback sets the drawable on both cards only when the provider info and
                    // its icon are non-null. It uses a black filter for colorOverlay of 96 or more
                    // and white below that, and swallows any exception so the session's final call
                    // still runs.
                    session.retrieveProviderInfo(new ProviderInfoRetriever.OnProviderInfoReceivedCallback() {
                        @Override
                        public void onProviderInfoReceived(int watchFaceComplicationId,
                                      ComplicationProviderInfo complicationProviderInfo) {
                            if (complicationProviderInfo != null) {
                                try {
                                    Icon icon = complicationProviderInfo.providerIcon;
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
                                session.release();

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
            if (lockDrawable != null) {
                // The ring stroke width is 0 with ambient lock styling and 2 otherwise, and a
                // non-zero customColor replaces the lock colour.
                int width = settings.lockAmbient ? 0 : 2;
                
                lockDrawable.setStroke(width, (customColor == 0) ? ambLockColor : customColor);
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
                if (ambientLockDrawable != null)
                    ambientLockDrawable.setStroke((thinStroke) ? 0 : 2, (customColor == 0) ? ambLockColor : settings.tintFor(ambLockColor));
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
                    
                    if (startFlags.transparent && backgroundBitmap3 != null && settings.prefs.getInt("bg_image_fav", 0) != 0)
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
            handler.removeCallbacks(updateRunnable);
            
            // The auto-advance is posted after 700 ms only when the new tint differs from the
            // resting colour, which is red-ambient under lock styling and white otherwise. For
            // example, plain mode going from white to black posts it.
            if (ambientColor != ((settings.lockBubble || settings.lockAmbient) ? settings.resources.getColor(R.color.lock_red_ambient) :
                                         0xFFFFFFFF))
                handler.postDelayed(updateRunnable, 700);
        }
        
        // Stored last, so the next call measures its 600 ms window from this call.
        lastTapTime = time;
        return false;
    }

    /**
     * Runs every command on its own new thread, with no pooling and no ordering between commands.
     *
     * Every execute call starts a new thread, so tasks run concurrently with no pooling and no
     * ordering between them.
     */
    class ThreadExecutor implements Executor {
        @Override
        public void execute(Runnable command) {
            (new Thread(command)).start();
        }
    }

/*
 * Runs as a JobService that keeps a watch-face bubble overlay and a step-based inactivity reminder
 * up to date. Jobs 722 and 723 set the timing: scheduleNextUpdate picks when 722 runs and records
 * that moment in nextAlarmTime, and computeNextDelay weighs its own inactivity deadline against
 * that moment before it reschedules 723. Step history is kept in stepRecords and scanned from the
 * front. Much of the mode state sits in public static fields shared with the watch-face engine and
 * other services. Taps go through handleAction into onBubbleTapped, and the animator callbacks end
 * expand and fade-in animations by calling back into onBubbleTapped and scheduleHide.
 */
/**
 * Acts as the listener for its own animators, so one onAnimationEnd serves both the expand
 * animation and fadeInAnimator and tells them apart by state flags and object identity.
 */

    // Works out how long to wait before the next inactivity check and schedules job 723 for it.
    long computeNextDelay(long delay, long steps) {
        long nowTime = System.currentTimeMillis();
        final Calendar calstat = Calendar.getInstance();
        int time = calstat.get(Calendar.HOUR_OF_DAY) * 60 + calstat.get(Calendar.MINUTE);
        int dayOfWeek = calstat.get(Calendar.DAY_OF_WEEK);
        // Cancelling first means each call leaves at most the one job 723 it schedules below; the
        // early return delay path leaves none.
        cancelJob(723);
        // The detailed path runs only while dragging and when both now and the start of the window
        // fall inside an active period.
        if (dragging && isActiveAt(dayOfWeek, time) && isActiveAt(dayOfWeek, time - complicationMinutes)) {
            long chargeEnd = chargeEndTime;
            if (chargeEnd >= 0L && nowTime - chargeEnd >= complicationMinutes * 60000L) {
                int minSteps = settings.prefs.getInt("cf_steps", 100);
                // With no records, elapsed defaults to one full window, so an empty history counts
                // as already inactive.
                long elapsed = stepRecords.isEmpty() ? complicationMinutes * 60000L : nowTime - stepRecords.get(0).startTime;
                long stepAmt = stepRecords.isEmpty() ? 0L : steps - stepRecords.get(0).steps;
                long reminderSteps = 0L;
                // Finds the oldest record from which fewer than minSteps steps were taken; its age
                // is how long the wearer has been inactive.
                for (final StepRecord stepRecord : stepRecords) {
                    if (steps - stepRecord.steps < minSteps) {
                        stepAmt = steps - stepRecord.steps;
                        elapsed = nowTime - stepRecord.startTime;
                        reminderSteps = stepAmt;
                        break;
                    }
                }
                if (canAnimate) {
                    if (elapsed > complicationMinutes * 60000L) {
                        // When inactivity is longer than the window, the step count shown is taken
                        // from the first record inside the window, not from the start of the
                        // inactivity.
                        for (final StepRecord stepRecord : stepRecords) {
                            if (nowTime - stepRecord.startTime <= complicationMinutes * 60000L) {
                                stepAmt = steps - stepRecord.steps;
                                break;
                            }
                        }
                    }
                    // In fast-sampling mode a window not yet full is reported as 0 elapsed.
                    if (fastSampling && elapsed < complicationMinutes * 60000L)
                        elapsed = 0L;
                    sendStandComplicationUpdate(elapsed, stepAmt, minSteps);
                }
                if (elapsed >= complicationMinutes * 60000L) {
                    if (!fastSampling) {
                        fastSampling = true;
                        settings.prefs.edit().putLong("inactive_since", nowTime).apply();
                        // Backdates the newest record to one minute ago with the current count, so
                        // the new inactivity period starts from now, unless the second-newest
                        // record is less than a minute old.
                        if (delay == 0 && (stepRecords.size() < 2 || stepRecords.get(stepRecords.size() - 2).startTime < nowTime - 60000L)) {
                            if (stepRecords.size() > 0)
                                stepRecords.set(stepRecords.size() - 1, new StepRecord(nowTime - 60000L, steps));
                            else
                                stepRecords.add(new StepRecord(nowTime - 60000L, steps));
                        }
                        // Fast polling lasts complicationMinutes/15 + 2 minutes; a 60-minute
                        // window gives 6 minutes.
                        inactiveUntil = nowTime + ((complicationMinutes / 15 + 2) * 60000L);
                        if (delay == 0)
                            updateDisplayValue(lastSnapshot);
                        showStandReminder(reminderSteps, 2);
                        // 30 s is returned only on the call that first crosses the window; later
                        // calls keep the caller's delay.
                        return 30000L;
                    }
                    return delay;
                }
                handleChargeEnd(nowTime, delay);
                // Waits until both the window fills and the window since charge end has passed.
                // With a 60-minute window, 20 minutes elapsed and charge ended 50 minutes ago, it
                // is max(40, 10) = 40 minutes.
                long maxDelay = Math.max(complicationMinutes * 60000L - elapsed, chargeEndTime + complicationMinutes * 60000L - nowTime);
                if (canAnimate && maxDelay > idleTimeout)
                    maxDelay = idleTimeout;
                // Also wakes one minute after endMinute, if that comes sooner.
                if (endMinute > time && (endMinute - time + 1) * 60000L < maxDelay)
                    maxDelay = (endMinute - time + 1) * 60000L;
                // The extra 30 s lets job 723 fire after the deadline instead of just before it.
                scheduleJob(723, maxDelay + 30000);
                // A nonzero delay becomes the smaller of the two. A delay of 0 stays 0 only when
                // the next job 722 comes no later than maxDelay; with 722 due in 5 minutes and
                // maxDelay 3 minutes, 3 minutes is returned.
                return maxDelay >= delay && (delay != 0 || maxDelay >= nextAlarmTime - nowTime) ? delay : maxDelay;
            }
        }
        handleChargeEnd(nowTime, delay);
        // lastSensorStamp is treated as a minute of the day here. With lastSensorStamp 480, time
        // 600 and a 60-minute window, (480 - 600 + 60) minutes is negative, so a day is added,
        // giving 23 hours.
        long delay2 = (lastSensorStamp - time + complicationMinutes) * 60000L;
        if (time > lastSensorStamp)
            delay2 += 24L * 60L * 60L * 1000L;
        if (canAnimate) {
            int minSteps = settings.prefs.getInt("cf_steps", 100);
            // The name aside, this holds a step difference, taken from the first record inside the
            // window.
            long secs = stepRecords.isEmpty() ? 0 : (steps - stepRecords.get(0).steps);
            for (final StepRecord stepRecord : stepRecords) {
                if (nowTime - stepRecord.startTime <= 60000L * complicationMinutes) {
                    secs = (steps - stepRecord.steps);
                    break;
                }
            }
            long minElapsed;
            // minElapsed is the shorter of the time since lastSensorStamp and the time since
            // charge end, and it shrinks further to the age of the oldest low-step record if that
            // is younger; -1 tells the complication there is nothing to count.
            if (chargeEndTime >= 0 && chargeEndTime <= nowTime && isActiveAt(dayOfWeek, time)) {
                minElapsed = Math.min((time - lastSensorStamp) * 60000L, nowTime - chargeEndTime);
                for (final StepRecord stepRecord : stepRecords) {
                    if ((steps - stepRecord.steps) >= minSteps)
                        continue;
                    if ((nowTime - stepRecord.startTime) < minElapsed) {
                        secs = (steps - stepRecord.steps);
                        minElapsed = (nowTime - stepRecord.startTime);
                    }
                    break;
                }
            } else
                minElapsed = -1;
            sendStandComplicationUpdate(minElapsed, secs, minSteps);
        }
        // Outside an active period, job 723 waits for delay2 and no reminder timing applies.
        if (!isActiveAt(dayOfWeek, time)) {
            scheduleJob(723, delay2 + 30000);
            // Without stepsText the result is moved one window earlier, or capped at idleTimeout
            // when delay2 is shorter than a window.
            if (stepsText == null)
                return delay2 > 60000L * complicationMinutes ? delay2 - 60000L * complicationMinutes : Math.min(idleTimeout, delay2);
            return delay2 >= delay && (delay != 0 || delay2 >= nextAlarmTime - nowTime) ? delay : delay2;
        }
        long nextDelay;
        if (isActiveAt(dayOfWeek, time - complicationMinutes)) {
            // If the whole window is active but dragging is off or charge timing is disabled, no
            // job 723 is left scheduled.
            if (!dragging || chargeEndTime < 0)
                return delay;
            // One window plus one minute after charge end.
            nextDelay = chargeEndTime + 60000L * complicationMinutes + 60000 - nowTime;
            if (canAnimate && delay == 0 && nextDelay > idleTimeout)
                nextDelay = idleTimeout;
        } else if (canAnimate && delay == 0) {
            nextDelay = delay2 > idleTimeout ? idleTimeout : delay2;
        } else
            nextDelay = delay2;
        scheduleJob(723, nextDelay + 30000);
        if (stepsText == null && delay == 0)
            return nextDelay > 60000L * complicationMinutes ? nextDelay - 60000L * complicationMinutes : Math.min(idleTimeout, nextDelay);
        return nextDelay >= delay && (delay != 0 || nextDelay >= nextAlarmTime - nowTime) ? delay : nextDelay;
    }

    void scheduleNextUpdate() {
        // connectFitness(false) is called before every reschedule of job 722.
        connectFitness(false);
        long delay = idleTimeout, nowTime = System.currentTimeMillis();
        if (fastSampling && (stepsText != null || dragging)) {
            if (inactiveUntil > nowTime)
                delay = 30000;
            else {
                long inactiveFor = (nowTime - inactiveUntil);
                if (inactiveFor > 3600000L) {
                    delay = idleTimeout;
                } else {
                    // Linear ramp back to idleTimeout over an hour: 30 minutes after inactiveUntil
                    // gives 780000 × 0.5 = 390000 ms. Right after inactiveUntil the delay is close
                    // to 0.
                    delay = idleTimeout * inactiveFor / 3600000L;
                }
            }
        }
        scheduleJob(722, delay);
        // computeNextDelay reads this to avoid waking earlier than job 722 would.
        nextAlarmTime = delay + nowTime;
    }

    void refreshAmbient() {
        // The scheduled dim level replaces the ambient brightness only in ambient mode during
        // daytime; when the pref is absent the default is !defaultMode.
        if (brightnessEnabled && ambientMode3 && settings.prefs.getBoolean("ambient_brightness", !defaultMode) && isDaytime) {
            // If sched_dim_lev is missing, the current level is kept.
            ambientBrightness = settings.prefs.getInt("sched_dim_lev", ambientBrightness);
            settings.prefs.edit().putInt("dim_ambient", ambientBrightness).apply();
            if (brightnessMode == 1)
                updateBrightnessBar();
        }
        // Runs on every call, whether or not the level changed.
        scheduleDimAlarm();
    }

    public boolean handleAction(int button) {
        // Action 0 means the button has no action of its own. Negative buttons are complication
        // slots, and they may still act through the complication or through button 5.
        int action = AppSettings.getCustomFunction(ambientMode3, settings.prefs, button);
        if (action == 0) {
            if (button < 0) {
                try {
                    BubbleWatchFaceService.WatchFaceEngine engine = watchFaceState;
                    if (engine != null) {
                        PendingIntent[] intents = engine.complicationIntents;
                        // Button -1 maps to slot 0 and -2 to slot 1.
                        int slot = -button - 1;
                        if (intents[slot] != null && bubbleTags[slot].charAt(0) == '@') {
                            settings.sendIntent(handler, watchFaceState.complicationIntents[slot]);
                            // For button -1 this tests id 12000; a match resets nextEventTime so
                            // the engine refreshes soon.
                            if (watchFaceState.pendingComplicationIds.contains(button + 12000 + 1))
                                watchFaceState.nextEventTime = 0;
                            return true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int target = AppSettings.getCustomFunction(ambientMode3, settings.prefs, 5);
                if (!ambientMode3) {
                    if (target != 10)
                        return handleAction(5);
                    else return false;
                }
                // In ambient mode a tap on an empty slot is taken as a single or double tap. If
                // button 5 maps to 10, a single tap with animations on does nothing. Otherwise a
                // double tap runs button 5's action.
                boolean isDoubleTap = Math.abs(System.currentTimeMillis() - lastTapMillis) < 700;
                lastTapMillis = System.currentTimeMillis();
                if (target == 10) {
                    if (animationsEnabled && !isDoubleTap)
                        return false;
                } else if (isDoubleTap)
                    return handleAction(5);
                // If launching isn't possible, the panel is drawn and the card slot is tapped.
                if (!settings.canLaunch(false)) {
                    drawPanel(false, true, true);
                    onBubbleTapped(cardX);
                }
            }
            return false;
        } else if (action == 7 || action >= 101) {
            // Custom long-press targets come from prefs keyed by button number, defaulting to this
            // package and the ShortcutSettings class.
            settings.pendingTarget = new String[]{settings.prefs.getString("long_link0" + button, getPackageName()), settings.prefs.getString("long_link1" + button, ShortcutSettings.class.getCanonicalName())};
        } else if (action == 3) {
            // Action 3 either toggles hidden mode, when a lock bubble has a size, or starts
            // TheaterModeService with dimMode 3.
            if (ambientMode3 && settings.prefs.getFloat("size.lock_bubble", 0f) > 0f) {
                toggleHiddenMode();
            } else {
                LongPress.showToast(this, "", R.drawable.lock);
                TheaterModeService.dimMode = action;
                TheaterModeService.altExitEnabled = true;
                SharedUtils.startServiceCompat(this, new Intent(this, TheaterModeService.class));
            }
            return true;
        } else
            settings.pendingTarget = new String[]{(action == 6) ? "" : getPackageName(), AppSettings.labelFor(action)};
        return settings.showTarget(null, updateRunnable, handler, closeRunnable, null);
    }

    void scheduleJob(int jobID, long delay) {
        // Jobs 721–723 may run once two thirds of the delay has passed. The deadline adds a third
        // of the delay, at most 8 minutes: 30000 ms gives a window of 20000–40000 ms, and 780000
        // ms gives 520000–1040000 ms.
        JobInfo.Builder builder = new JobInfo.Builder(jobID, componentName)
                .setMinimumLatency(jobID == 723 || jobID == 721 || jobID == 722 ? 2 * delay / 3 : delay)
                .setOverrideDeadline(delay + Math.min(4 * delay / 3 - delay, 8 * 60 * 1000));
        try {
            // Scheduling again with the same id replaces the pending job. A failure is only
            // printed, so the job then stays unscheduled.
            jobScheduler.schedule(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void scheduleHide() {
        // While burn-in protection is active or the service is suspended, the scroll is left as it
        // is and the idle timer is not reset.
        if (burnInActive || isSuspended())
            return;
        syncScroll();
        idleSince = 0;
    }

    public void dismissBubble() {
        if (iconIndex >= 0) {
            // The pending hide for the icon is dropped before the broadcast, so it cannot run
            // after the panel is hidden.
            handler.removeCallbacks(hideIconRunnable);
            sendBroadcast(new Intent("dismiss").setPackage("dynalogix.bubblecloud.themepack11").putExtra("icon", iconIndex));
            hidePanel();
        }
    }

    void onBubbleTapped(int pos) {
        if (pos == activeSlot) {
            long nowTime = System.currentTimeMillis();
            // A tap on the active slot within a minute after a launch request relaunches
            // lastPackage instead of scrolling, at most once every 5 s. Any exception, including a
            // missing launch intent, is printed and ignored.
            if (lastLaunchRequest < nowTime && nowTime - lastLaunchRequest < 60 * 1000) {
                if (lastPackage != null && nowTime - lastLaunchTime > 5000) {
                    try {
                        lastLaunchTime = nowTime;
                        Intent intent = settings.packageManager.getLaunchIntentForPackage(lastPackage);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
        }
        // From here every tap scrolls to its slot; the rest applies only in ambient mode.
        setScrollPosition(pos);
        if (ambientMode3) {
            scrollAnimated(ambientMode4, -1);
            if (watchFaceState != null && (pos == activeSlot || watchFaceState.active))
                redrawRunnable.run();

            // If cardX equals activeSlot, only this branch runs.
            if (pos == cardX) {
                if (busy || !panelVisible) {
                    if (watchFaceState != null)
                        watchFaceState.forceRefresh = true;
                } else {
                    handler.removeCallbacks(hideRunnable);
                    // If the gesture screen was just shown, the engine is made to redraw and
                    // gesture sensing is stopped.
                    if (GestureDetectActivity.wasRecentlyResumed() || GestureDetectActivity.resumed) {
                        if (watchFaceState != null)
                            watchFaceState.forceRefresh = true;
                        localBroadcaster.sendBroadcast(new Intent("dyna.logix.bookmarkbubbles_stop_gesture_sense"));
                    }
                }
                busy = false;
            } else if (pos == activeSlot) {
                // Without overlay permission the overlay can't be kept, so the service resets and
                // stops.
                if (overlayShown && !BegForPermission.hasOverlayPermission(appContext)) {
                    resetState();
                    stopSelf();
                    return;
                }
                if (!busy && panelVisible && !receiverBound && !GestureDetectActivity.wasRecentlyResumed() && !cardEnabled && !isSuspended()) {
                    handler.removeCallbacks(hideRunnable);
                    // Removing the callback first keeps a single pending hide, 250 ms after the
                    // last tap.
                    handler.postDelayed(hideRunnable, 250);
                }
                // Clock, card and, when the engine is active without animations, the arrows are
                // raised over the bubble layers once, then the flag is cleared.
                if (gestureBlocked && bubbleLayers != null && bubbleLayers[0] != null) {
                    if (clockContainer != null)
                        clockContainer.bringToFront();
                    if (cardView != null)
                        cardView.bringToFront();
                    if (!animationsEnabled && watchFaceState != null && watchFaceState.active) {
                        for (View arrow : arrowViews)
                            if (arrow != null)
                                arrow.bringToFront();
                    }
                    gestureBlocked = false;
                }
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Only an expand started with settings.animPending is tracked; fade-in starts are ignored
        // here.
        if (!settings.animPending)
            return;
        animStartTime = System.currentTimeMillis() + animDuration - 800;
        animating6 = true;
        // Outside ambient mode the end of this animation also sets off the compatibility warning
        // below.
        if (!ambientMode3)
            closeRequested = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Runs for both animators, and also from onAnimationUpdate with a null animation when the
        // expand finishes early.
        animating = false;
        if (animating6 && settings.animPending) {
            settings.animPending = false;
            scheduleHide();
            // Finishing the expand taps the card slot in ambient mode and baseSize otherwise.
            onBubbleTapped(ambientMode3 ? cardX : baseSize);
            if (closeRequested) {
                if (!ambientMode3)
                    animDuration = 3000;
                closeRequested = false;
                // The warning is shown at most once per service instance and never while the
                // drawer is enabled.
                if (animating5 || drawerEnabled)
                    return;
                animating5 = true;
                // The stored count sets how many overlays appear: counts 0 and 1 give three, 2
                // gives two, 3 and 4 give one. After five warnings, none.
                int badFaceWarning = settings.prefs.getInt("animation_warning", 0);
                if (badFaceWarning > 4) {
                    return;
                }
                settings.prefs.edit().putInt("animation_warning", badFaceWarning + 1).apply();
                showOverlay(this, R.string.non_compatible_watchface, badFaceWarning <= 3 ? 1 : 0);
                if (badFaceWarning > 2)
                    return;
                showOverlay(this, R.string.non_compatible_watchface, 1);
                if (badFaceWarning <= 1)
                    showOverlay(this, R.string.non_compatible_watchface, 1);
            }
        } else if (animation == fadeInAnimator && drawerEnabled) {
            // The fade-in end either closes an open panel, when a swipe is possible or the
            // position already matches, or opens the button activity and sets openPanelEdge.
            if (canSwipeNow() || isPositionMatched()) {
                if (verticalLayout)
                    onBubbleTapped(baseSize);
                if (openPanelEdge > 0) {
                    localBroadcaster.sendBroadcast(new Intent("dyna.logix.bookmarkbubbles_close_panel"));
                    openPanelEdge = 0;
                }
            } else if (!busy) {
                openPanelEdge = 1;
                if (!ButtonExit.panelShowing) {
                    Activity activity = SettingsActivityBase.currentActivity;
                    if (activity != null)
                        try {
                            activity.finishAffinity();
                        } catch (Exception e) {
                        }
                    settings.startIntent(new Intent(appContext, getButtonClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("keep_drawer", settings.prefs.getBoolean("keep_drawer", true)));
                }
                // postAutoScroll is reset to true afterward, so clearing it skips the auto-scroll
                // only once.
                if (postAutoScroll) {
                    handler.removeCallbacks(autoScrollRunnable);
                    handler.postDelayed(autoScrollRunnable, 3500);
                }
                postAutoScroll = true;
            }
            // Runs in both fade-in branches.
            showPendingText();
        }
    }

    @Override
    public void onAnimationUpdate(final ValueAnimator animation) {
        // In ambient mode or during a pending expand, frames drive updateExpandAnimation; true
        // means it finished early, so the end is handled now.
        if (ambientMode3 || settings.animPending) {
            if (settings.animPending && animating6) {
                if (updateExpandAnimation(animation.getAnimatedFraction()))
                    onAnimationEnd(null);
            }
        } else if (!animating6 && animation == fadeInAnimator) {
            try {
                // Otherwise each fade-in frame sets the scroll position; a value that isn't an
                // Integer is ignored.
                setScrollPosition((Integer) animation.getAnimatedValue());
            } catch (Exception ignored) {
            }
        }
    }

/*
 * Builds and runs an edge overlay of bubbles, or a full-screen ambient layer, from stored
 * preferences. onCreate reads preferences, sends first-run or permission-less users to the intro
 * or permission activities and returns early, then picks the edge and stripe width, restores step
 * records, and inflates a layout that it either adds as an overlay window or announces with a
 * "root_ready" local broadcast. Many static fields carry mode flags and live objects for other
 * classes to read. onDestroy reverses the registrations, clears static references and may start
 * the service again when restartOnDestroy is set.
 */
/**
 * The service registers itself as the touch listener of the root layout (outside ambient mode) and
 * as the update and lifecycle listener of both fade animators.
 */

    @Override
    public void onCreate() {
        serviceAlive = true;
        appContext = this;
        settings = new BubbleManager(this, 0);

        // Sends the data request broadcast off the main thread. It runs before the first-run
        // check, so it fires even when onCreate returns early.
        new FetchSettingsTask().execute();

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        // Adds a .png extension to an existing icon file. If the file is missing, renameTo just
        // returns false, and any thrown exception is only logged.
        try {
            //noinspection ResultOfMethodCallIgnored
            new File(settings.dataDir, "quick_panel_icon")
                    .renameTo(new File(settings.dataDir, "quick_panel_icon.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        throttleEnabled = !settings.prefs.getBoolean("hide_toasts", false);

        // A missing "edge" key marks the first run: defaults are written, the intro is shown and
        // setup stops, so handler, jobScheduler and rootLayout stay unset.
        if (!settings.prefs.contains("edge")) {
            SettingsActivity.initDefaults(settings.prefs);

            if(!settings.prefs.contains("force_overlay"))settings.prefs.edit().putBoolean("force_overlay", false).apply();

            suppressBriefly();
            startActivity(new Intent(appContext, Intro.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        verticalLayout = false;
        int edge = settings.prefs.getInt("edge", 1);
        // Edge 0 hides the stripe, but card, busy or ambient mode forces the left edge (1) so
        // there is still something to show.
        if (edge == 0)
            if (cardEnabled || busy || ambientMode3) edge = 1;
        int flags = 0;
        // Edge 2 puts the stripe on the right, edge 3 on the right with a vertical layout (not in
        // ambient mode), and every other value on the left.
        switch (edge) {
            default:
                rightSide = false;
                break;
            case 2:
                rightSide = true;
                break;
            case 3:
                if (!ambientMode3) verticalLayout = true;
                rightSide = true;
                break;
        }

        // The stripe is 0 for vertical, ambient or drawer method above 3. Otherwise it is the
        // "stripe" preference, and baseWidth adds bubbleCount2: 40 + 5 gives 45, while 0 stays 0.
        if (verticalLayout || ambientMode3 || settings.prefs.getInt("cf_drawer_method", 3) > 3) flags = 0;
        else flags = settings.prefs.getInt("stripe", 40);

        baseWidth = flags > 0 ? flags + bubbleCount2 : flags;
        overlayShown = settings.prefs.getBoolean("force_overlay", true);
        // Written only once: a "ver1" value of "0000" gives 2, anything else (including the
        // default "x") gives 0.
        if (!settings.prefs.contains("other_side"))
            settings.prefs.edit().putInt("other_side",
                    settings.prefs.getString("ver1", "x").equals("0000") ? 2 : 0).apply();

        // When setup is not ready but the overlay check passes, the permission screen is opened
        // and setup stops. Otherwise the service continues without an overlay and with no stripe.
        if (!BegForPermission.isReady(getApplicationContext(), settings.prefs, false)) {
            if (BegForPermission.isOverlayReady(this)) {
                suppressBriefly();
                startActivity(new Intent(appContext, BegForPermission.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }

            overlayShown = false;
            baseWidth = 0;
        }
        // Without an overlay window, non-ambient layouts always treat the right side as active.
        if (!overlayShown) if(!ambientMode3) rightSide = true;

        // set some flags we take frequently throughout execution
        dayNightEnabled = settings.prefs.getInt("phone_ver", 0) < 1;
        canAnimate = settings.prefs.getBoolean("active_complications", true);
        // 390000 ms is 6.5 minutes and 780000 ms is 13 minutes.
        idleTimeout = settings.prefs.getBoolean("stand_high", SharedUtils.standHighDefault) ? 390000L : 780000L;
        serviceInstance = instance2 = this;
        // With edge 0 and no ambient, busy or card mode, only the static flags above are set, and
        // no handlers, views or receivers are created.
        if (settings.prefs.getInt("edge", 1) == 0 && !ambientMode3 && !busy && !cardEnabled) return;
        handler = new Handler();
        timerHandler = new Handler();
        contentResolver = getContentResolver();
        jobScheduler = (JobScheduler) getSystemService("jobscheduler");
        componentName = new ComponentName(this, DraWearService.class);
        powerManager = (PowerManager) appContext.getSystemService(POWER_SERVICE);
        scheduleMidnightAlarm();

        stepRecords = new LinkedList<>();
        long now = System.currentTimeMillis();
        // "stored_steps2" holds space-separated "start:steps" tokens. Empty tokens, such as those
        // from doubled spaces, are skipped.
        for (String s : settings.prefs.getString("stored_steps2", " ").split(" ")) {
            if (!s.isEmpty())
                stepRecords.add(new StepRecord(s));
        }
        chargeEndTime = settings.prefs.getLong("chargeend2", now);
        complicationMinutes = settings.prefs.getInt("cf_min", 60);

        // The charge end time is reset to now when it is negative, when there are no records, or
        // when the newest record is older than cf_min minutes. With 60 minutes, a record 61
        // minutes old gives 3,660,000 > 3,600,000, so it is reset.
        if (chargeEndTime < 0 || stepRecords.isEmpty() ||
                (now - stepRecords.get(stepRecords.size() - 1).startTime) > (long) complicationMinutes * 60000)
            chargeEndTime = now;

        // Inactivity recorded after the charge end turns on fast sampling for (2 + cf_min/15)
        // minutes. With 60 that is 6 minutes, or 360000 ms.
        fastSampling = settings.prefs.getLong("inactive_since", 0) > chargeEndTime;
        if (fastSampling) {
            inactiveUntil = now + ((2 + complicationMinutes / 15) * 60000L);
            showStandReminder(settings.prefs.getInt("cf_steps", 100), 0);
        }
        SafeEditor editor = settings.prefs.edit();
        // Set only once, to "x" when the size key for that activity already exists, otherwise to
        // the activity name.
        if (!settings.prefs.contains("dual_activity"))
            editor.putString("dual_activity", settings.prefs.contains(
                    "size.com.google.android.apps.gsa.wearable.now.views.StreamActivity") ?
                    "x" : "com.google.android.apps.gsa.wearable.now.views.StreamActivity");

        // Probes "clock" as an int. If the read throws, the key is removed so later int reads
        // succeed.
        try {
            settings.prefs.getInt("clock", 0);
        } catch (Exception e) {
            editor.remove("clock");
        }
        editor.remove("wearlog");

        // The key is "animate" plus the boolean, so "animatetrue" or "animatefalse" is copied into
        // "animate" for the current mode.
        editor.putBoolean("animate", settings.prefs.getBoolean("animate" + ambientMode3, false));

        clearBackground = ambientMode3 && settings.prefs.getBoolean("minute_color", false);
        // Solid minute colour requires clearBackground, which in turn requires ambient mode.
        minuteColorMode = clearBackground && settings.prefs.getBoolean("minute_color_solid", false);
        backgroundColor = Color.BLACK;
        // Fade-in listeners are attached only when an overlay window exists. Fade-out is always
        // wired, and a null interpolator makes it linear.
        if (overlayShown) {
            fadeInAnimator.addUpdateListener(this);
            fadeInAnimator.addListener(this);
        }
        fadeOutAnimator.addUpdateListener(this);
        fadeOutAnimator.addListener(this);
        fadeOutAnimator.setInterpolator(null);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // getRealSize includes system decorations. For a 454-pixel-tall screen, bandHeight =
        // 454*16/29 = 250 after integer division.
        windowManager.getDefaultDisplay().getRealSize(screenSize);
        fullHeight = cardHeight = screenSize.y;
        halfWidth = screenSize.x / 2;
        bandHeight = screenSize.y * 16 / 29;
        normalHeight = screenSize.y;
        reducedSensitivity = settings.prefs.getBoolean("reduced_sensitivity", true);

        // The ambient layout takes precedence over the vertical layout, which takes precedence
        // over the standard one.
        rootLayout = (FrameLayout) View.inflate(appContext,
                ambientMode3 ? R.layout.launcher_service_wf :
                        verticalLayout ? R.layout.launcher_service_v : R.layout.launcher_service, null);

        scrollBar = rootLayout.findViewById(R.id.hsb);
        if (scrollBar != null)
            scrollBar.setLayoutParams(new FrameLayout.LayoutParams(screenSize.x, screenSize.y));
        // Ambient mode skips touch handling and instead draws into a full-screen ARGB bitmap
        // through its own canvas. gestureActive records whether the layout direction is
        // right-to-left.
        if (!ambientMode3) rootLayout.setOnTouchListener(this);
        else {
            backgroundBitmap2 = Bitmap.createBitmap(screenSize.x, screenSize.y, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(backgroundBitmap2);
            gestureActive = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            initVolumeControls();
            registerAlarmReceiver();
            // screenReceiver is registered only in this branch. onDestroy wraps its unregistration
            // in a try because of that.
            registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        }

        // Leaving ambient mode clears the lock flags and stops the helper services that belong to
        // other modes.
        if (!ambientMode3) {
            autoLock = false;
            locked = false;
            stopService(new Intent(appContext, ForceScreenOffService.class));
            stopService(new Intent(appContext, StickyService.class));
            stopService(new Intent(appContext, HideForSettingsService.class));
        }

        scrollContainer = rootLayout.findViewById(R.id.scroll);
        scrollContainer.setOnScrollChangeListener(scrollChangeListener);
        scrollContainer.setOnTouchListener(touchListener);
        if (verticalLayout) scrollContainer.setNestedScrollingEnabled(false);

        setupBrightnessControls();
        // The offset is one brightness bar plus spacing on both sides of it.
        ambientOffset = settings.resources.getDimensionPixelSize(R.dimen.brightness_bar)
                + settings.resources.getDimensionPixelSize(R.dimen.brightness_spacing) * 2;
        containerParams=new FrameLayout.LayoutParams(screenSize.x,screenSize.y);

        // The non-ambient window is half the screen wide. On the right side its x is screen width
        // minus baseWidth, so only the stripe shows: a 454-wide screen with a 45-pixel stripe
        // gives x = 409. On the left, x = -screenSize.x. The ambient window is full width at x =
        // 0, or at -screenSize.x on the right.
        if (overlayShown) {
            layoutParams = new WindowManager.LayoutParams(
                    ambientMode3 ? screenSize.x : screenSize.x / 2,
                    ambientMode3 ? normalHeight : screenSize.y,
                    rightSide ?
                            ambientMode3 ? -screenSize.x : screenSize.x - baseWidth
                            : ambientMode3 ? 0 : -screenSize.x,
                    0,
                    overlayWindowType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            // If the reflection fails, the error is only logged and the window is added without
            // the flag.
            try {
                // set a hidden window flag through reflection
                Field privateFlags = layoutParams.getClass().getDeclaredField("privateFlags");
                privateFlags.setAccessible(true);
                privateFlags.set(layoutParams, (Integer) privateFlags.get(layoutParams)
                        | 0x00000040);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With TOP|LEFT gravity, the x and y offsets above are measured from the screen's
            // top-left corner.
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            windowManager.addView(rootLayout, layoutParams);
        } else {
            // Without an overlay, no window is added. A null layoutParams marks that state, and
            // the "root_ready" broadcast tells listeners the layout exists.
            localBroadcaster.sendBroadcast(new Intent("root_ready"));
            layoutParams = null;
        }

        if (ambientMode3) {
            ambientLayer = new PanelHost(this);
            drawerEnabled = false;
        }

        // Set after baseWidth was computed, so the new count only affects later instances.
        bubbleCount2 = !ambientMode3 ? 5 : 15;

        updateTileComponents(appContext, settings.prefs, settings.packageManager);

        // True once more than 48 hours (172,800,000 ms) have passed since "install_time". A
        // missing value defaults to now, which gives false. This apply also commits every edit
        // queued on the editor since it was created.
        editor.putBoolean("wf_clock_hint",
                System.currentTimeMillis() - settings.prefs.getLong("install_time",
                        System.currentTimeMillis()) > 1000 * 60 * 60 * 48)
                .apply();

        // One receiver handles package-added and power events on API 26 and later, so the single
        // unregister in onDestroy removes both filters.
        if (Build.VERSION.SDK_INT > 25) {
            IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addDataScheme("package");
            registerReceiver(bootReceiver = new BootReceiver(), packageFilter);

            IntentFilter powerFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
            powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            registerReceiver(bootReceiver, powerFilter);
        }

        if (Build.VERSION.SDK_INT > 25) {
            try {
                ((NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE)).cancelAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SharedUtils.startServiceCompat(appContext, new Intent(appContext, AppSenderService.class).putExtra("/fetch_settings", true));

        // The loading notice uses a 2000 value and the hourglass icon.
        notifyThrottled(this, R.string.v978_loading, 2000, R.drawable.ic_hourglass);
    }

    @Override
    public void onDestroy() {
        fullyShown = false;
        serviceAlive = false;
        // jobScheduler is set only after all the early returns in onCreate. A non-null value means
        // full setup ran, so the window, handlers and listeners exist.
        if (jobScheduler != null) {
            if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
                loadTask.cancel(true);
            // The root view is removed only if it was added as an overlay window.
            if (overlayShown) {
                windowManager.removeView(rootLayout);
            }
            try {
                if (bootReceiver != null) unregisterReceiver(bootReceiver);
                if (settings != null) {
                    // Saves the current auto-lock state so the next instance can read it back.
                    settings.prefs.edit().putBoolean("auto_lock", autoLock).apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            burnInInterval = 0;

            if (timerHandler != null) {
                timerHandler.removeCallbacksAndMessages(null);
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            cancelAllJobs();
            unregisterBrightnessListener();
            if (sensorListener != null) try {
                sensorManager.unregisterListener(sensorListener);
                sensorListener = null;
            } catch (Exception ignored) {
            }

            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        }
        // Shuts down the bubble manager and unregisters its shared static receiver, clearing it
        // even if unregistration throws.
        if (settings != null) {
            settings.shutdown();
            try {
                if (BubbleManager.bubbleReceiver != null)
                    unregisterReceiver(
                            BubbleManager.bubbleReceiver
                    );
                BubbleManager.bubbleReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (alarmReceiver != null) {
            try {
                unregisterReceiver(alarmReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This throws, and is only logged, when the receiver was never registered outside ambient
        // mode.
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // rootLayout is null after an early return from onCreate. The resulting exception is
            // caught, and the field is cleared anyway.
            rootLayout.setOnTouchListener(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        rootLayout = null;
        try {
            if (bubbleView2 != null) {
                bubbleView2.release();
                bubbleView2 = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
        // The flag is consumed first so it triggers at most one restart. The service is not
        // restarted for edge 0 outside ambient mode.
        if (restartOnDestroy) {
            restartOnDestroy = false;
            if (ambientMode3 || settings == null || settings.prefs.getInt("edge", 1) != 0) try {
                startService(new Intent(this, DraWearService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the request intent from the current preferences and mode, and sends it to a fixed
     * external package. Failures are only logged.
     *
     * Builds the stand plugin's intent from the preferences and ambient state, sets the fetch_data
     * action and limits delivery to one package before broadcasting; errors are printed and the
     * task returns null.
     */
    class FetchSettingsTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            try {
                sendBroadcast(plugin_stand.createIntent(settings.prefs, ambientMode3)
                        .setAction("fetch_data")
                        .setPackage("dyna.logix.wear.inactivity.tracker.stand.up.alert"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    // Pair of longs, parsed from "first:second" or given directly.
    /** A stored step count sample: time and step total. */
    /**
     * One stored step entry: a start time and a step count.
     *
     * One history entry: the time it started and the cumulative counter reading.
     *
     * One step-count sample: a start time and a step total.
     *
     * One step-count sample. The string form is "startTime:steps", so "60000:120" gives startTime
     * 60000 and steps 120. Text without a colon or with non-numeric parts makes the constructor
     * throw.
     */
    class StepRecord {
        long startTime, steps;

        /**
         * Parses "start:steps". A token without a colon or with non-numeric parts throws, and the
         * loading loop in onCreate does not catch it.
         */
        public StepRecord(String s) {
            String[] x = s.split(":");
            startTime = Long.valueOf(x[0]);
            steps = Long.valueOf(x[1]);
        }

        public StepRecord(long startTime, long steps) {
            this.startTime = startTime;
            this.steps = steps;
        }
    }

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
/**
 * Implements the touch and animator listener interfaces itself; onStartCommand also calls
 * onAnimationEnd directly when it places the panel without animating.
 */

    // What a start command asks the panel to do
    /**
     * Bundles a color int with flags. Only transparent is derived, and only setColor updates it.
     * Like LongPair, each instance keeps a reference to its enclosing service.
     *
     * Drawing flags for the current panel. showBubble and the panel drawing read and change them
     * between layouts.
     *
     * Flags describing one panel's drawing state; setting the color also records whether it is
     * fully transparent.
     */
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
        int edge = settings.prefs.getInt("edge", 1);
        // Edge 0 stops the service further down, so it is promoted to 1 while the screen is kept,
        // the quick panel is shown or a watch face hosts the panel.
        if (edge == 0 && (cardEnabled || busy || DraWearService.ambientMode3)) {
            edge = 1;
        }
        boolean faceMode = DraWearService.ambientMode3;
        // A service built for edge 3 only, or not for it, cannot switch kinds, so a mismatch tears
        // everything down outside watch face mode.
        if (!faceMode && verticalLayout != (edge == 3)) {
            clearPanels();
            stopAll();
            stopSelf();
            return 2;
        }
        // Outside overlay and watch face mode, edge 1 is treated as edge 2, putting the panel on
        // the right.
        if (!overlayShown && !faceMode && edge == 1) {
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
                        showToast(appContext, dyna.logix.bookmarkbubbles.R.string.v978_loading, 1);
                        clearPanels();
                        bubbleSlot = -1;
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
                    showToast(appContext, dyna.logix.bookmarkbubbles.R.string.v978_loading, 1);
                    clearPanels();
                    bubbleSlot = -1;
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
                                bubbleSlot = -1;
                            }
                            // A force_overlay request always ends this service.
                            if (intent.hasExtra("force_overlay")) {
                                stopAll();
                                stopSelf();
                                return 2;
                            }
                            if (intent.hasExtra("edge")) {
                                BubbleWatchFaceService.WatchFaceEngine engine = DraWearService.watchFaceState;
                                if (engine != null) {
                                    updateEdgeTaps(settings.prefs.getInt("edge", 1));
                                }
                            }
                            // refresh, hide and enable default to the values the side switch may
                            // have set; show is also forced while the quick panel is shown.
                            startFlags.refresh = intent.getBooleanExtra("refresh", startFlags.refresh);
                            startFlags.show = intent.getBooleanExtra("show", false) || busy;
                            startFlags.keepPanel = intent.getBooleanExtra("keep_panel", false);
                            startFlags.hide = intent.getBooleanExtra("hide", startFlags.hide);
                            startFlags.disable = intent.getBooleanExtra("disable", false);
                            startFlags.enable = intent.getBooleanExtra("enable", startFlags.enable);
                            if (startFlags.keepPanel && startFlags.refresh && intent.getBooleanExtra("tasker_bubble", false)) {
                                settings.taskerBubble = true;
                            }
                            // Only when complication bit 2 is set and the stored battery_updated
                            // time is newer than the provider's last refresh; a failed update
                            // request is logged and ignored.
                            if (startFlags.keepPanel && startFlags.refresh && (faceFlags & 2) != 0
                                    && PhoneBatteryComplicationProvider.lastBatteryUpdate < settings.prefs.getLong("battery_updated", 0L)) {
                                try {
                                    new ProviderUpdateRequester(this,
 new ComponentName(this, PhoneBatteryComplicationProvider.class)).requestUpdateAll();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Example: complications {"3","7"} with complication_bg 7 becomes
                            // {"3"} with complication_bg -1; the watch face reloads only if it had
                            // a background complication.
                            if (settings.prefs.getInt("bg_image_fav", 0) == 1) {
                                boolean reload = DraWearService.ambientMode3 && settings.prefs.getInt("complication_bg", -1) > 0;
                                Set<String> set = new HashSet<>(settings.prefs.getStringSet("complications", new HashSet<>()));
                                set.remove("" + settings.prefs.getInt("complication_bg", -1));
                                settings.prefs.edit().putStringSet("complications", set).putInt("complication_bg", -1).apply();
                                if (reload) {
                                    try {
                                        DraWearService.watchFaceState.loadComplications();
                                    } catch (Exception e) {
                                        bubbleAngles = null;
                                    }
                                }
                            }
                            // Trace of the mode: -1 opens the window without forcing show, 1 opens
                            // it and forces show, 2 also sets strict, 0 clears the deadline, and
                            // any other value leaves everything unchanged.
                            if (intent.hasExtra("cloud_edit")) {
                                locked = false;
                                int mode = settings.prefs.getInt("cloud_edit", -1);
                                if (mode != -1) {
                                    if (mode == 0) {
                                        idleSince = 0L;
                                        break intentDone;
                                    }
                                    if (mode != 1) {
                                        if (mode != 2) {
                                            break intentDone;
                                        }
                                        locked = true;
                                    }
                                    startFlags.show = true;
                                }
                                // 180000 ms gives a three-minute edit window from now.
                                idleSince = System.currentTimeMillis() + 180000L;
                                // Gesture detection is marked stopped before KeepScreenActivity is
                                // launched, and neither happens if the screen is already kept.
                                if (!cardEnabled) {
                                    GestureDetectActivity.setResumed(false);
                                    settings.launch(new Intent(this, KeepScreenActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION));
                                }
                            }
                        }
                    }
                    int stripe;
                    // Only a full overlay-style panel with cf_drawer_method at most 3 gets a
                    // stripe; with the default 40 and margin 5, stripeWidth becomes 45.
                    if (!verticalLayout && !DraWearService.ambientMode3 && settings.prefs.getInt("cf_drawer_method", 3) <= 3) {
                        stripe = settings.prefs.getInt("stripe", 40);
                    } else {
                        stripe = 0;
                    }
                    baseWidth = stripe;
                    if (stripe > 0) {
                        baseWidth = stripe + DraWearService.bubbleCount2;
                    }
                    BubbleWatchFaceService.WatchFaceEngine engine = DraWearService.watchFaceState;
                    // The screen counts as round if the watch face has a round mask or
                    // round_screen is true, which is the default.
                    IconItem.roundScreen = engine != null && getResources().getConfiguration().isScreenRound() || settings.prefs.getBoolean("round_screen", true);
                    // Watch face mode reads big_clock and overlay mode reads merge_favs; on the
                    // charger, full_clock_charger can still force merging.
                    settings.mergeFavorites = settings.prefs.getBoolean(DraWearService.ambientMode3 ? "big_clock" : "merge_favs", false);
                    if (!settings.mergeFavorites && DraWearService.ambientMode3 && DraWearService.chargeEndTime < 0L
                            && settings.prefs.getBoolean("full_clock_charger", false)) {
                        settings.mergeFavorites = true;
                    }
                    boolean brightness = settings.prefs.getBoolean("brightness_bar", true);
                    // A changed brightness bar setting forces a rebuild.
                    if (brightnessEnabled != brightness) {
                        brightnessEnabled = brightness;
                        startFlags.refresh = true;
                    }
                    startFlags.setColor(settings.prefs.getInt("bg_archive", -16777216));
                    // Outside watch face mode the side layout is always recomputed; in watch face
                    // mode only before the first layout, after a side change seen in the gravity,
                    // or while otherSide is -1.
                    if (!DraWearService.ambientMode3 || !settings.layoutReady || rightSide != (containerParams.gravity == 5) || bubbleSlot < 0) {
                        if (rightSide) {
                            // 5 and 3 are the Gravity RIGHT and LEFT values.
                            containerParams.gravity = 5;
                        } else {
                            containerParams.gravity = 3;
                        }
                        scrollContainer.setLayoutParams(containerParams);
                        int sideSetting = settings.prefs.getInt("other_side", 0);
                        int side;
                        // Values of sideSetting above 4 are kept whole, because they select the
                        // custom quick panel icon below.
                        if (DraWearService.ambientMode3) {
                            side = sideSetting & 3;
                        } else {
                            side = 0;
                        }
                        bubbleSlot = side;
                        boolean right = rightSide;
                        int holder3 = dyna.logix.bookmarkbubbles.R.id.holder3;
                        int holder2 = dyna.logix.bookmarkbubbles.R.id.holder2;
                        if (right) {
                            bubbleLayers = new FrameLayout[]{(FrameLayout) rootLayout.findViewById(side > 0
                                    ? dyna.logix.bookmarkbubbles.R.id.holder2 : dyna.logix.bookmarkbubbles.R.id.holder),
                                    (FrameLayout) rootLayout.findViewById(bubbleSlot > 0 ? dyna.logix.bookmarkbubbles.R.id.holder3 : holder2)};
                            // Example with width 320, stripeWidth 45, margin 5: hiddenX 280,
                            // shownX -45, offscreenX 325.
                            int width = screenSize.x;
                            int band = baseWidth;
                            int margin = DraWearService.bubbleCount2;
                            baseSize = width - band + margin;
                            activeSlot = -band;
                            cardX = width + margin;
                        } else {
                            bubbleLayers = new FrameLayout[]{(FrameLayout) rootLayout.findViewById(dyna.logix.bookmarkbubbles.R.id.holder2),
                                    (FrameLayout) rootLayout.findViewById(dyna.logix.bookmarkbubbles.R.id.holder)};
                            // Same example on the left: hiddenX -325, shownX 0, offscreenX -370,
                            // so the stripe is what stays reachable.
                            int width = screenSize.x;
                            int margin = DraWearService.bubbleCount2;
                            baseSize = -width - margin;
                            activeSlot = 0;
                            cardX = -width - baseWidth - margin;
                        }
                        View last = bubbleLayers[1];
                        // The second holder must exist in rootLayout; otherwise the service stops.
                        if (last == null) {
                            stopSelf();
                            return 2;
                        }
                        last.setRotation(0.0F);
                        if (DraWearService.ambientMode3) {
                            // Unless the quick panel is open, the holder that is not used as the
                            // quick panel loses any click listener left from an earlier layout.
                            if (!busy) {
                                rootLayout.findViewById(rightSide && bubbleSlot > 0 ? dyna.logix.bookmarkbubbles.R.id.holder3
                                        : dyna.logix.bookmarkbubbles.R.id.holder).setOnClickListener(null);
                            }
                            FrameLayout layout = (FrameLayout) rootLayout.findViewById(rightSide && bubbleSlot > 0
                                    ? dyna.logix.bookmarkbubbles.R.id.holder : holder3);
                            backgroundView = layout;
                            int gone = 8;
                            if (layout != null) {
                                // 0 is VISIBLE and 8 is GONE: the quick panel shows only for
                                // otherSide above 0, and the extra panel only above 1.
                                layout.setVisibility(bubbleSlot > 0 ? 0 : 8);
                            }
                            bubbleLayers[0].setVisibility(0);
                            bubbleLayers[1].setVisibility(0);
                            lowerBackgroundView.setVisibility(bubbleSlot > 1 ? 0 : gone);
                            if (bubbleSlot > 0) {
                                // The quick panel covers the whole screen and is emptied before it
                                // is decorated again.
                                ViewGroup.LayoutParams layoutParams = backgroundView.getLayoutParams();
                                Point point = screenSize;
                                layoutParams.height = point.y;
                                layoutParams.width = point.x;
                                backgroundView.setLayoutParams(layoutParams);
                                backgroundView.removeAllViews();
                                backgroundView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Toggles: an open quick panel moves to hiddenX, otherwise
                                        // it scrolls to 0 on the right, or on the left to
                                        // scrollOffset plus screen width plus panelWidth when
                                        // otherSide is above 1; for example 0 + 320 + 100 = 420.
                                        boolean shown = DraWearService.busy;
                                        int offset = 0;
                                        if (shown) {
                                            DraWearService service = DraWearService.this;
                                            service.moveTo(service.baseSize);
                                            DraWearService.busy = false;
                                        } else {
                                            DraWearService service = DraWearService.this;
                                            if (!DraWearService.rightSide) {
                                                int base = DraWearService.scrollLimit + DraWearService.screenSize.x;
                                                if (DraWearService.bubbleSlot > 1) {
                                                    offset = service.ambientOffset;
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
                                        String string = settings.prefs.getString("long_link1", " ");
                                        if (string.charAt(0) == ']' || ContactActivity.class.getName().equals(string)) {
                                            // A link starting with ']' or naming ContactActivity
                                            // leaves the quick panel invisible and without an
                                            // icon, which the null params signal below.
                                            backgroundView.setAlpha(0.0F);
                                            layoutParams = null;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (layoutParams != null) {
                                    backgroundView.setBackground(null);
                                    // The black backing is skipped when the archive color is fully
                                    // transparent.
                                    if (!startFlags.transparent) {
                                        backgroundView.setBackgroundColor(-16777216);
                                    }
                                    ImageView icon = new ImageView(appContext);
                                    // A saved quick_panel_icon.png in dataDir is used when present
                                    // and decodable, with the flags drawable as fallback; without
                                    // a custom app the ok_google drawable is used.
                                    if (sideSetting > 4 && settings.prefs.contains("long_app_name")) {
                                        boolean exists = new File(settings.dataDir, "quick_panel_icon.png").exists();
                                        if (exists) {
                                            try {
                                                icon.setImageBitmap(BitmapFactory.decodeFile(settings.dataDir.getPath()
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
                                    backgroundView.addView(icon);
                                    // quickPanel stays non-null only in the invisible case and
                                    // when otherSide is 0.
                                    backgroundView = null;
                                }
                            } else {
                                backgroundView.setOnClickListener(null);
                            }
                        }
                    }
                    if (DraWearService.ambientMode3) {
                        // In watch face mode the face draws the panel itself, so the window logic
                        // below is skipped.
                        refreshFace(null);
                        super.onStartCommand(intent, flags, startId);
                        return 1;
                    }
                    if (!settings.noAnimation) {
                        touchMoved = false;
                    }
                    if (settings.prefs.getBoolean("real_clock", true)) {
                        // The clockInterval guard makes repeated commands schedule the one-minute
                        // clock job 721 only once.
                        if (burnInInterval == 0L) {
                            burnInInterval = 60000L;
                            scheduleJob(721, 60000L);
                        }
                    } else {
                        burnInInterval = 0L;
                    }
                    // Backgrounds are recomputed only for the first layout or on refresh.
                    if (!settings.layoutReady || startFlags.refresh) {
                        int color = settings.prefs.getInt("bg_favorites", -16777216);
                        if (settings.mergeFavorites) {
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
                        if (isExpanded() || !overlayShown) {
                            rootLayout.setBackgroundColor(background);
                        }
                        int favImage = settings.prefs.getInt("bg_image_fav", 0);
                        int arcImage = settings.prefs.getInt("bg_image_arc", 0);
                        // With a transparent archive color and any image, a single drawable goes
                        // on the whole container: the archive image, unless favorites has its own
                        // unmerged image or no archive image exists.
                        if (startFlags.transparent && (arcImage != 0 || favImage != 0)) {
                            bubbleLayers[0].setBackground(null);
                            bubbleLayers[1].setBackground(null);
                            View bg = anchorView2;
                            if (bg != null) {
                                bg.setBackground(null);
                            }
                            View target = scrollContainer;
                            Drawable drawable;
                            if (arcImage != 0) {
                                if (settings.mergeFavorites || favImage == 0) {
                                    drawable = settings.getArchiveBackground(false);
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
                            bubbleLayers[0].setBackground(!settings.mergeFavorites && favImage != 0 ? getFavoritesBackground() : null);
                            scrollContainer.setBackground(null);
                            View bg = anchorView2;
                            if (bg != null) {
                                bg.setBackgroundColor(startFlags.archiveColor);
                            }
                            if (arcImage != 0) {
                                bubbleLayers[1].setBackground(settings.getArchiveBackground(false));
                            } else {
                                bubbleLayers[1].setBackground(null);
                                bubbleLayers[1].setBackgroundColor(startFlags.archiveColor);
                            }
                        }
                    }
                    // A rebuild happens on first layout, on refresh, or when the command neither
                    // shows nor hides.
                    if (!startFlags.hide && !startFlags.show || !settings.layoutReady || startFlags.refresh) {
                        rebuild(startFlags.refresh);
                        startHideTimer();
                    }
                    // While the quick panel is shown or the panel is locked, all hide and show
                    // logic is skipped and the panel jumps to shownX below.
                    if (!busy && !isLocked()) {
                        if (!startFlags.show || !startFlags.keepPanel) {
                            // Example for disabling: x 280 to offscreenX 325 at width 320 gives 45
                            // * 500 / 320 / 2 = 35 ms, in integer math.
                            if (startFlags.disable && !isPanelOpen()) {
                                if (!settings.noAnimation) {
                                    if (overlayShown) {
                                        fadeInAnimator.setIntValues(layoutParams.x, cardX);
                                        fadeInAnimator.setDuration(Math.abs(layoutParams.x - cardX) * 500 / screenSize.x / 2).start();
                                    } else {
                                        hidePanel();
                                    }
                                }
                                break handled;
                            }
                            if (!overlayShown) {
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
                            int width = layoutParams.width;
                            // Panel is either fully laid out or collapsed to a see-through stripe
                            if (width == screenSize.x + baseWidth || width == bottomInset && (backgroundColor & ~0xffffff) <= 0) {
                                if ((startFlags.show || startFlags.keepPanel) && (!startFlags.enable || !isPanelOpen())) {
                                    if (!startFlags.reset) {
                                        // A show opens only if nothing is pending, canShowNow
                                        // allows it, or a panel is already open; a full-width 320
                                        // px slide lasts 250 ms.
                                        if (startFlags.show && (pendingSince == 0L || canShowNow() || isPanelOpen())) {
                                            if (!settings.noAnimation) {
                                                opening = true;
                                                fadeInAnimator.setIntValues(layoutParams.x, activeSlot);
                                                fadeInAnimator.setDuration(Math.abs(layoutParams.x - activeSlot) * 500 / screenSize.x / 2).start();
                                            }
                                            startHideTimer();
                                        }
                                        break handled;
                                    }
                                }
                            }
                            // Everything else hides the panel, unless touchMode is 1 or the
                            // ButtonExit view is showing.
                            if (openPanelEdge != 1 && !ButtonExit.panelShowing) {
                                hidePanel();
                            }
                            break handled;
                        }
                    }
                    // Reached when the quick panel is shown, when the panel is locked, or for show
                    // with keep_panel; the latter runs the animation end handler directly because
                    // nothing animates.
                    moveTo(activeSlot);
                    if (startFlags.show && startFlags.keepPanel) {
                        onAnimationEnd(fadeInAnimator);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (overlayShown && !BegForPermission.hasOverlayPermission(this)) {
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
        overlayShown = false;
        return 2;
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // Reads as (overlay without window params) or no power manager; either means the service
        // is not ready.
        if (overlayShown && layoutParams == null || powerManager == null) {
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
                } else if (jobId.equals(726)) {
                    scrollAnimated(false, -1);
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
        if (verticalLayout) {
            return false;
        }
        int action = event.getAction();
        // 0 is ACTION_DOWN: the hide timer stops, the start x is stored, and scrollOffset is
        // applied once, on the left side only.
        if (action == 0) {
            if (!settings.noAnimation) {
                cancelHideTimer();
            }
            downX = event.getX();
            touchMoved = false;
            if (!scrollSet && !rightSide) {
                scrollSet = true;
                scrollContainer.setScrollX(scrollLimit);
            }
        } else if (dragEnabled && action == 2) {
            int delta = (int) (event.getRawX() - downX);
            dragTo(rightSide ? Math.max(activeSlot, Math.min(delta, baseSize)) : Math.max(baseSize, Math.min(delta, activeSlot)));
        } else if (action == 1 || action == 3) {
            int duration = 2000;
            int target;
            // A quick second tap toggles the panel
            if (this.tapToggle && Math.abs(System.currentTimeMillis() - lastTouchTime) < 600L) {
                // Example at width 320 on the right: a window x below 160 closes the panel,
                // otherwise it opens, with a 500 base for the duration.
                if (rightSide) {
                    if (layoutParams.x < screenSize.x / 2) {
                        target = baseSize;
                    } else {
                        target = activeSlot;
                    }
                } else if (layoutParams.x > -screenSize.x / 2) {
                    target = baseSize;
                } else {
                    target = activeSlot;
                }
                duration = 500;
            } else {
                if (!dragEnabled) {
                    lastTouchTime = System.currentTimeMillis();
                    return false;
                }
                // The panel snaps open when its window x is past the middle, for example at x 160
                // or less on the right at width 320; a cancel always closes it.
                if ((rightSide ? layoutParams.x <= screenSize.x / 2 : layoutParams.x >= -screenSize.x / 2) && action != 3) {
                    target = activeSlot;
                } else {
                    target = baseSize;
                }
                settings.vibrate(20);
            }
            // Opening the panel stops the service held in helper.serviceIntent and clears the
            // reference.
            if (target == activeSlot) {
                try {
                    Intent serviceIntent = settings.serviceIntent;
                    if (serviceIntent != null) {
                        stopService(serviceIntent);
                    }
                    settings.serviceIntent = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            lastTouchTime = System.currentTimeMillis();
            if (!settings.noAnimation) {
                fadeInAnimator.setIntValues(layoutParams.x, target);
                // Duration is base * distance / width / 2; for example, a 2000 base over 160 px at
                // width 320 gives 500 ms.
                fadeInAnimator.setDuration(duration * Math.abs(target - layoutParams.x) / screenSize.x / 2).start();
            }
            // An opened panel restarts the hide timer so it closes again after the delay.
            if (target == activeSlot) {
                startHideTimer();
            }
        }
        return true;
    }

/*
 * Runs an overlay panel of bubbles in a system window and keeps the window in step with a scroll
 * position. setScrollPosition turns an index into window position, size, background alpha and
 * clock visibility. updateExpandAnimation moves one bubble view per frame and then fades the root
 * view out. initVolumeControls connects a seek bar and an icon to audio stream volumes, and
 * computeSnapPosition picks the offset a finished drag settles on. Most layout state is kept in
 * public static fields, so the watch face engine and other classes read and change it alongside
 * these methods; rootLayout, layoutParams and settings must be set before any of these run.
 */
/**
 * Implements touch and animator listeners on top of JobService; the static fields are one shared
 * state for the whole process, not per instance.
 */

	/**
	 * Applies a new scroll index, or only records it while the overlay is collapsed, and then
	 * updates the window layout. While settings.frozen is set, the min only ever moves
	 * animStartTime earlier, to at most 400 ms from now, and nothing else changes.
	 */
	void setScrollPosition(int index) {  if (settings.frozen) {
		// Extend freeze while the controller is frozen
		animStartTime = Math.min(animStartTime, System.currentTimeMillis() + 400);
		return;
	}

		// When collapsed, only two indices act: activeSlot shows the clock again and baseSize
		// hides the dock. Any other index is just stored in currentPosition.
		if (!overlayShown) {
			// Handle collapsed state
			if (index == activeSlot && !isActiveUi()) {
				cancelHideTimer();
				refreshClockAndBattery(false);
				resetTouchState();
				if (settings.jobsEnabled)
					scrollAnimated(false, -1);
				if (clockContainer != null && clockContainer.getVisibility() != View.VISIBLE) {
					if (ambientMode3)
						DraWearService.instance = DraWearService.this;
					clockContainer.setVisibility(View.VISIBLE);
				}
			} else if (index == baseSize) {
				if (!canSwipeNow()) {
					hideDock();
					if (settings.jobsEnabled)
						cancelJob(726);
					if (clockContainer != null) {
						if (ambientMode3 && watchFaceState != null && !busy) {
							watchFaceState.needsHide = true;
						} else {
							clockContainer.setVisibility(View.GONE);
						}
					}
					if (ambientMode3 && watchFaceState != null) {
						watchFaceState.forceRefresh = true;
						watchFaceState.scheduleRedraw();
					}
				}
				if (!busy)
					scheduleHide();
			}
			currentPosition = index;
				// The collapsed state never reaches the window layout code below.
				return;
		} else
			currentPosition = index;

		// Layout updates
		if (!ambientMode3 && verticalLayout && rightSide && verticalSwipe) {
			// Maps the horizontal index onto the vertical axis by the screen ratio, so on a
			// 400x400 screen index 100 gives y 100; x stays pinned to activeSlot.
			layoutParams.y = (screenSize.y * index) / screenSize.x;
			layoutParams.x = activeSlot;
		} else {
			layoutParams.x = index;
		}

		fullyShown = isActiveUi();

		// hidden drives the cleanup block further down; vertical layouts also count as hidden once
		// past -baseSize on the closed side.
		boolean hidden = canSwipeNow() || isPositionMatched();

		if (verticalLayout && !hidden) {
			hidden = rightSide ? (index < -baseSize) : (index > -baseSize);
		}

		if (!ambientMode3) {
			// Transparent means the alpha byte of backgroundColor is zero.
			boolean transparent = (backgroundColor & 0xff000000) == 0;

			// The height is bandHeight while a swipe is possible. An unlocked, horizontal,
			// transparent panel scrolled to within 2 px of its near edge gets cardHeight. Every
			// other case gets fullHeight.
			layoutParams.height = canSwipeNow()
					? bandHeight
					: (!locked && !verticalLayout && transparent && (rightSide
					? (scrollContainer.getScrollX() < 2)
					: (scrollContainer.getScrollX() > scrollLimit - 2)))
					? cardHeight
					: fullHeight;
			// The window narrows to bottomInset only on the left side, fully shown and scrolled to
			// the far end; otherwise it spans the screen plus baseWidth.
			layoutParams.width = (!locked && !verticalLayout && transparent && !rightSide && fullyShown
					&& scrollContainer.getScrollX() > (scrollLimit - 2))
					? bottomInset
					: screenSize.x + baseWidth;

			if (scrollBar != null) scrollBar.setOffset(
					rightSide ? 0 :
							baseWidth);

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
				// On a right-side panel with a negative index, x is pinned at 0 and the width
				// shrinks instead, so index -50 on a 450 px window gives width 400 at x 0.
				if (rightSide && index < 0) {
					layoutParams.x = 0;
					layoutParams.width += index;
				}
			}

			if (backgroundMode == 2) {
				// Mode 2 scales the background alpha with distance. With alpha 200, a 400 px
				// screen, the left side and index -100, factor is -100*200/400 = -50, and the
				// applied alpha is 200 - 50 = 150.
				int alpha = backgroundColor >>> 24;
				int factor = rightSide ? (Math.min(index - activeSlot, screenSize.x) * alpha / screenSize.x) :
						Math.max(index, -screenSize.x) * alpha / screenSize.x;
				if (verticalLayout && rightSide) {
					factor = index < activeSlot ? (Math.min(activeSlot - index, screenSize.x) * alpha / screenSize.x) : (Math.min(index - activeSlot, screenSize.x) * alpha / screenSize.x);
				} else if (verticalLayout && index > activeSlot) {
					factor = (index > screenSize.x ? screenSize.x : (screenSize.x - index)) * alpha / screenSize.x;
				}

				rootLayout.setBackgroundColor(((rightSide ? (alpha - factor) : (alpha + factor)) << 24)
						| (backgroundColor & 0x00ffffff));
			}
		}

		// Runs once per reveal: shownFully latches until the panel is hidden or fully shown. Mode
		// 1 clears the top alpha bit, so 0xff becomes 0x7f, and mode 0 uses the full colour.
		if (!shownFully && !hidden) {
			shownFully = true;
			if (!ambientMode3 && !fullyShown && rootLayout != null) {
				if (backgroundMode == 1)
					rootLayout.setBackgroundColor(backgroundColor & 0x7fffffff);
				else if (backgroundMode == 0)
					rootLayout.setBackgroundColor(backgroundColor);
			}

			if (clockContainer != null && clockContainer.getVisibility() != View.VISIBLE) {
				if (ambientMode3)
					DraWearService.instance = this;
				clockContainer.setVisibility(View.VISIBLE);
			}
		}

		// When fully shown, the background goes solid except in mode 2, and shownFully is cleared
		// so the next partial reveal applies the mode background again.
		if (fullyShown) {
			resetTouchState();

			if (!ambientMode3) {
				if (backgroundMode != 2 && rootLayout != null)
					rootLayout.setBackgroundColor(backgroundColor);
				shownFully = false;
				refreshClockAndBattery(false);
				if (settings.jobsEnabled)
					scrollAnimated(false, -1);
			}
		}

		// In ambient mode a partly shown panel is not hidden here; the watch face redraw does it,
		// unless busy is set.
		boolean ambientHide = ambientMode3 && !fullyShown && watchFaceState != null;
		ambientHide = ambientHide && !busy;
		if (hidden) {
			try {
				// lastHideTime records when the panel last went hidden; exceptions in this block
				// are swallowed so the layout update below still runs.
				lastHideTime = System.currentTimeMillis();
				shownFully = false;
				if (!ambientMode3) {
					if (settings.jobsEnabled)
						cancelJob(726);
					if (backgroundMode != 2 && rootLayout != null)
						rootLayout.setBackgroundColor(0);
				}

				if (!ambientHide && clockContainer != null) {
					clockContainer.setVisibility(View.GONE);
				}
				if (!busy)
					scheduleHide();
			} catch (Exception ignored) {
			}
		}

		if (ambientHide) {
			// The ambient path skips updateViewLayout and instead asks the watch face to redraw,
			// posting hideRunnable3 after 300 ms.
			watchFaceState.needsHide = true;
			watchFaceState.forceRefresh = true;
			watchFaceState.scheduleRedraw();
			handler.postDelayed(hideRunnable3, 300);
		} else {
			// The window is updated only while instance is null; a successful update clears any
			// pending needsHide on the watch face.
			if (windowManager != null && instance == null)
				try {
					windowManager.updateViewLayout(rootLayout, layoutParams);
					if (watchFaceState != null)
						watchFaceState.needsHide = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}




	/**
	 * Colours the title, text and icon red when highlighted and white otherwise; it does nothing
	 * if the secondary card was never set.
	 */
	void highlightTitle(boolean highlight) {
		if (cardViewSecondary == null) return;
		((TextView) cardViewSecondary.findViewById(R.id.title)).setTextColor(highlight ? 0xffff0000 : 0xffffffff);
		((TextView) cardViewSecondary.findViewById(R.id.text)).setTextColor(highlight ? 0xffff0000 : 0xffffffff);
		((ImageView) cardViewSecondary.findViewById(R.id.icon)).setColorFilter(highlight ? 0xffff0000 : 0xffffffff);
	}

	/**
	 * Advances the expand animation by one frame for a progress value. It returns true when the
	 * animation is finished or the views are missing, and false while more frames are needed.
	 */
	boolean updateExpandAnimation(float percent) {
		if (rootView == null || rootLayout == null) return true;
		// Compute animation curve parameters
		float phase = (float) (Math.PI * 0.5f) * percent;
		View showable = null;
		// Until percent passes 0.09 this branch fades in the ambient backdrop; after that
		// animating4 stays set and every frame instead spins the bubble by (percent - 0.1) *
		// animDuration / 5 degrees, for example 820 at percent 0.6.
		if (!animating4) {
			animating4 = percent > 0.09f;
			if (overlayShown) {
				// dialEff is 1 - cos(10·phase): at percent 0.05, phase is about 0.0785, dialEff is
				// about 0.293, and the backdrop alpha is about 74.
				float dialEff = (float) (1 - Math.cos(phase * 10));
				if (ambientMode3)
					rootView.setBackgroundColor((animating4 ? 255 : (int) (dialEff * 255)) << 24);
				// On the frame that sets the latch, the window is moved and widened once and its
				// own background is cleared.
				if (animating4 && rootLayout.isAttachedToWindow()) {

					layoutParams.x = ambientMode3 ? cardX : baseSize;
					layoutParams.width = screenSize.x + baseWidth;
					windowManager.updateViewLayout(rootLayout, layoutParams);
					if (!ambientMode3) rootLayout.setBackgroundColor(0);
				}
				showable = anchorView == null ? null : (View) anchorView.getParent();
				if (showable != null) showable.setVisibility(View.VISIBLE);
				// The stop-animation hint shows at most three times across runs, counted in
				// preferences.
				if (ambientMode3 && settings.prefs.getInt("stopped_animation_ever", 0) < 3) {
					showOverlay(appContext, R.string.stop_animation, 1);
					settings.prefs.edit()
							.putInt("stopped_animation_ever", settings.prefs.getInt("stopped_animation_ever", 0) + 1)
							.apply();
				}
			}
		} else bubbleView.setRotationY((percent - 0.1f) * animDuration / 5);

		// curve is sin(min(π/2, 3·phase)), so it reaches 1 once percent is 1/3 and the movement
		// settles early.
		float curve = (float) Math.sin(Math.min(1.5708, phase * 3));
		// The size interpolates from bubbleMinX to bubbleCount, and the scale is that size's ratio
		// to bubbleMinX: with 40 and 120 and curve 0.5, the size is 80 and the scale is 2.
		float targetSize = (int) (bubbleMinX + (bubbleCount - bubbleMinX) * curve);
		float scaleTemp = targetSize / bubbleMinX;
		bubbleView.setScaleX(scaleTemp);
		bubbleView.setScaleY(scaleTemp);
		// Position interpolates from (animStep, bubbleY2) to (endX, centerY), shifted back by
		// bubbleMinX.
		bubbleView.setX(animStep + (endX - animStep) * curve - (bubbleMinX));
		bubbleView.setY((bubbleY2) + (centerY - (bubbleY2)) * curve - (bubbleMinX));

		// Handle visibility and completion timing
		if (!floating && (targetSize - bubbleMinX) > 2.0f) {

			// Once the bubble has grown by more than 2, the anchor's parent is hidden; floating
			// latches so this happens only once.
			if (showable == null) showable = anchorView == null ? null : (View) anchorView.getParent();
			if (showable != null) ((View) anchorView.getParent()).setVisibility(View.INVISIBLE);
			floating = true;
		}

		long now = System.currentTimeMillis();
		// After animStartTime the root alpha falls linearly over 800 ms, so at 200 ms it is 0.75;
		// at 800 ms finishAnimation runs and the method reports done.
		if (now > animStartTime) {
			rootView.setAlpha(Math.max(0, (animStartTime + 800 - now) * 1f / 800));
			if (now - animStartTime >= 800) {
				finishAnimation();
				return true;
			}
		}
		return false;
	}

	/**
	 * While the "vol_save_music" preference exists, three streams are set to volume zero on every
	 * call, each in its own try so one refusal does not stop the others. Otherwise the slider and
	 * icon are synced to the selected stream, in ambient mode only.
	 */
	public void updateVolumeIcon() {
		if (BubbleManager.audioManager == null) BubbleManager.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		try {
			if (settings.prefs.contains("vol_save_music")) {
				try {
					BubbleManager.audioManager.setStreamVolume(3,
							0, 0);
				} catch (Exception ignore) {
				}
				try {
					BubbleManager.audioManager.setStreamVolume(4,
							0, 0);
				} catch (Exception ignore) {
				}
				try {
					BubbleManager.audioManager.setStreamVolume(2,
							0, 0);
				} catch (Exception ignore) {
				}
				// Outside ambient mode the slider views are never touched.
				if (!ambientMode3) return;
				rootLayout.findViewById(R.id.seek_volume_wrapper).setVisibility(View.GONE);
				volumeIcon.setImageResource(R.drawable.ic_mute);

			} else if (ambientMode3) {
				rootLayout.findViewById(R.id.seek_volume_wrapper).setVisibility(View.VISIBLE);

				// Volume maps onto 20..275 of a 0..295 bar: 7 of 15 gives 7*255/15 + 20 = 139. The
				// ends snap to 0 and 295, so silent and maximum sit at the bar's ends.
				int vol = (BubbleManager.audioManager.getStreamVolume(audioStream) * 255) / BubbleManager.audioManager.getStreamMaxVolume(audioStream) + 20;
				if (vol == 20) vol = 0;
				if (vol == 275) vol = 295;

				batteryColor.setProgress(vol);
				// A stream other than these three keeps the current icon.
				switch (audioStream) {
					case AudioManager.STREAM_RING:
						volumeIcon.setImageResource(R.drawable.vol_ring);
						break;
					case AudioManager.STREAM_MUSIC:
						volumeIcon.setImageResource(R.drawable.vol_media);
						break;
					case AudioManager.STREAM_ALARM:
						volumeIcon.setImageResource(R.drawable.vol_alarm);
						break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the volume views in rootLayout, so it must run after that layout is inflated; it
	 * ends by syncing the bar once.
	 */
	void initVolumeControls() {
		lowerBackgroundView = rootLayout.findViewById(R.id.volume);

		batteryColor = (SeekBar) rootLayout.findViewById(R.id.seek_volume);
		batteryColor.setMax(295);
		volumeIcon = (ImageView) rootLayout.findViewById(R.id.volume_type);

		// Long press toggles mute through settings and then redraws the controls.
		volumeIcon.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				settings.vibrate(100);
				if (settings.prefs.contains("vol_save_music"))
					settings.unmute();
				else
					settings.mute();
				updateVolumeIcon();
				settings.logEvent("mute_bubble");
				return true;
			}
		});

		volumeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While muted, a tap only shows the long-press hint and does not change the
				// stream.
				settings.vibrate(20);
				if (settings.prefs.contains("vol_save_music")) {
					notifyThrottled(appContext, R.string.long_press_mute, 0, R.drawable.ic_mute);
					return;
				}

				// Cycle ring -> media -> alarm -> ring
				switch (audioStream) {
					case AudioManager.STREAM_ALARM:
						audioStream = AudioManager.STREAM_RING;
						break;
					case AudioManager.STREAM_RING:
						audioStream = AudioManager.STREAM_MUSIC;
						// The hint on moving to music appears only if the "vol_save_alarm"
						// preference is absent.
						if (!settings.prefs.contains("vol_save_alarm"))
							notifyThrottled(appContext, R.string.long_press_mute, 0, R.drawable.ic_mute);
						break;
					case AudioManager.STREAM_MUSIC:
						audioStream = AudioManager.STREAM_ALARM;
						break;
				}
				updateVolumeIcon();
			}
		});

		updateVolumeIcon();

		batteryColor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				// Stores the touch start time and cancels the pending closeRunnable while the bar
				// is held.
				cachedMillis = System.currentTimeMillis();
				handler.removeCallbacks(closeRunnable);
			}

			public void onStopTrackingTouch(SeekBar seekBar) {

				// A release within 50 ms counts as a tap, not a drag.
				if (System.currentTimeMillis() - cachedMillis < 50) {
					// Hint on every third tap without dragging
					if (++clickCount % 3 == 0)
						notifyThrottled(appContext, R.string.drag_bar, 0, R.drawable.vol_media);
				} else {
					// This reverses the display mapping: progress 139 gives 119, and 119*15/255 =
					// 7 on a 15-step stream. Drags into the 20-wide end zones snap the thumb to 0
					// or 295.
					int vol = seekBar.getProgress() - 20;
					if (vol < 0) {
						seekBar.setProgress(0);
						vol = 0;
					} else if (vol > 255) {
						seekBar.setProgress(295);
						vol = 255;
					}

					if (BubbleManager.audioManager == null)
						BubbleManager.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					try {
						int id = audioStream;
						BubbleManager.audioManager.setStreamVolume(id, vol * BubbleManager.audioManager.getStreamMaxVolume(id) / 255, 0);
					} catch (Exception ignored) {
						// If the system refuses the change, a toast shows and the bar is resynced
						// from the real volume.
						ToastCompat.makeTextResourceWithIcons(appContext, R.string.no_volume_dnd, 0, R.drawable.pref_off).show();
						updateVolumeIcon();
					}
					clickCount = 0;
				}
				cachedMillis = 0;
			}
		});
	}

	/**
	 * Returns the offset a drag should settle on, or -1 when locked or when no rule applies
	 * (archiveMode not negative and not near an edge).
	 */
	public int computeSnapPosition(float totalDragDistance) {
		if (locked) return -1;
		int snapTarget = -1;
		int screenExtent = verticalLayout ? screenSize.y : screenSize.x;
		float scrollPosition = verticalLayout ? scrollContainer.getScrollY() : scrollContainer.getScrollX();
		// Dragging is slowed down on the edge pages
		float currentScroll = scrollPosition + (totalDragDistance * 3) / (brightnessEnabled && (rightSide
				? scrollPosition < screenExtent
				: scrollPosition > (scrollLimit - screenExtent)) ? 5 : 4);
		int quarter = screenExtent / 4;
		// Near the start on the right side, the target is drawerOffset within a quarter page, else
		// the half-way point if brightnessEnabled and close enough, else 0.
		if (rightSide && currentScroll < drawerOffset + quarter) {
			float target = 0;
			if (currentScroll > drawerOffset - quarter)
				target = drawerOffset;
			else if (brightnessEnabled && currentScroll >= (ambientOffset + screenExtent) / 2 - quarter)
				target = (ambientOffset + screenExtent) / 2;
			return Math.round(target);
		}
		// Near the end on the left side, the drag stays at scrollLimit unless it went a quarter
		// page past it; then bubbleSlot decides between a full page and the half-way point.
		if (!rightSide && currentScroll > scrollLimit - quarter) {
			int target = scrollLimit;
			if (currentScroll >= scrollLimit + quarter) {
				if (bubbleSlot < 2)
					target += screenExtent;
				else if (currentScroll < (ambientOffset + screenExtent) / 2 + scrollLimit + quarter)
					target += (ambientOffset + screenExtent) / 2;
				else
					target += screenExtent + ambientOffset;
			}
			return target;
		}
		if (archiveMode < 0) {
			if (ambientMode3 && rightSide) {
				// On the ambient right side, pages count from defaultIdx: with drawerOffset and
				// ambientOffset 0 and a 400 px extent, currentScroll 650 rounds 1.625 to 2 and
				// snaps to 800.
				boolean withOffset = bubbleSlot > 1 || bubbleSlot == 0 && brightnessEnabled;
				int defaultIdx = drawerOffset + (withOffset ? ambientOffset : 0);
				int res;
				if (withOffset && currentScroll < (ambientOffset + screenExtent) / 2 + drawerOffset + quarter)
					res = drawerOffset + (ambientOffset + screenExtent) / 2;
				else
					res = Math.round((currentScroll - defaultIdx) / screenExtent) * screenExtent + defaultIdx;
				snapTarget = res;
			} else {
				// centerIdx is the middle stop, mirrored from scrollLimit on the left side;
				// iconsStart shifts the page grid when icons are padded.
				int centerIdx = (verticalLayout ? centerOffset == 0 : screenWidth == 0) ? ambientOffset : (ambientOffset + screenExtent) / 2;
				if (!rightSide) centerIdx = scrollLimit - centerIdx;
				int iconsStart = rightSide && brightnessEnabled ? ambientOffset + (settings.padIcons ? (verticalLayout ? centerOffset : screenWidth) : 0) : 0;
				float target;
				if (brightnessEnabled && (rightSide ? currentScroll < quarter : currentScroll > scrollLimit - quarter))
					target = rightSide ? drawerOffset : scrollLimit;
				else if (brightnessEnabled && Math.abs(currentScroll - centerIdx) < screenExtent / 2)
					target = centerIdx;
				else if (verticalLayout && screenSize.x > screenSize.y)
					target = Math.round((currentScroll - iconsStart) / screenSize.x) * screenSize.x + iconsStart +
							(bubbleAlignment != 20 ? screenSize.y - screenSize.x : 0);
				else if (verticalLayout)
					target = Math.round((currentScroll - iconsStart) / screenSize.y) * screenSize.y + iconsStart;
				else
					target = Math.round((currentScroll - iconsStart) / screenSize.x) * screenSize.x + iconsStart;
				snapTarget = Math.round(target);
			}
		}
		return snapTarget;
	}

/*
 * Runs as a job service that also drives a scrollable bubble overlay: it builds bubble rows,
 * scrolls the content frame, reacts to touch and animation callbacks, and applies brightness
 * settings. Almost all shared state lives in static fields, so other classes and the service
 * instance read and change the same values. Scroll helpers compare the frame's position with a
 * resting target, which is drawerOffset on the right side and scrollLimit otherwise, using a
 * tolerance under two pixels. Two inner tasks work off the main thread: one draws tinted arrow
 * bitmaps into the watch face state, the other reads today's step total.
 */
/**
 * The service is its own touch listener, animator listener and animator update listener, so the
 * overlay's views and both fade animators call back into this one instance.
 */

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
            ((NestedScrollView) scrollContainer).fling(0);
            ((NestedScrollView) scrollContainer).smoothScrollTo(0, target);

        } else {
            ((HorizontalScrollView) scrollContainer).smoothScrollTo(target, 0);
        }
        if (reset != 0) {
            // Blocks ambient handling while the side action runs and the frame springs back.
            ambientAllowed = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After one second the frame jumps back to its resting position, drawerOffset
                    // on the right or scrollLimit on the left.
                    scrollContainer.setScrollX(rightSide ? drawerOffset : scrollLimit);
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
        if (highlighted && PhoneNotificationTextReceiver.hadAlert) {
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
            // A negative clock style sizes from the clock text sizes (digitalSize, dateSize) instead of from the style.
            duration = settings.digitalSize * settings.dateSize * baseline / 6400L;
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
        return Math.abs(scrollContainer.getScrollX() - targetPosition) < 2;
    }

    public boolean isNearTarget() {
        int target = rightSide ? drawerOffset : scrollLimit;
        // Vertical layouts compare the Y scroll against the same target that horizontal layouts
        // use for X.
        int other = verticalLayout ? scrollContainer.getScrollY() : scrollContainer.getScrollX();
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
        return centerOffset != screenWidth && WordClock.displayMode > 4 && bubbleShape == 18 && drawerWidth > centerOffset * 5 / 11;
    }

    private int pickBrightest(int a, int b, int c) {
        float a2 = BubbleManager.luminance(a), b2 = BubbleManager.luminance(b), c2 = BubbleManager.luminance(c);
        // Ties go to b over c, b over a, and c over a, so the earlier argument does not always
        // win.
        return b2 >= c2 ? (b2 >= a2 ? b : a) : (c2 >= a2 ? c : a);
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
    class ArrowBitmapTask extends AsyncTask {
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
                                screenSize.y / BubbleWatchFaceService.gridCells,
                                screenSize.y / BubbleWatchFaceService.gridCells, Bitmap.Config.ARGB_8888);
                        Canvas arrowCanvas = new Canvas(watchFaceState.bgBitmaps[i]);
                        // A null drawable leaves the new bitmap blank but still stored.
                        Drawable drawable = AppCompatResources.getDrawable(appContext, R.drawable.arrow_left);

                        if (drawable != null) {
                            drawable.setBounds(0, 0, screenSize.y / BubbleWatchFaceService.gridCells,
                                    screenSize.y / BubbleWatchFaceService.gridCells);
                            drawable.setTint(color);
                            // Slot 0 is rotated 90 degrees and slot 1 is rotated 270 degrees, both
                            // around the same pivot, so they point opposite ways.
                            arrowCanvas.rotate(90 + 180 * i, screenSize.y / BubbleWatchFaceService.gridDiv2F,
                                    screenSize.y / BubbleWatchFaceService.gridDiv2F);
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
                            : totalSet.getDataPoints().get(0).getValue(com.google.android.gms.fitness.data.Field.FIELD_STEPS).asInt();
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
            // The read is done: the refresh is finished and its client let go.
            fitFinished = true;
            if (apiClient != null) apiClient.disconnect();
            super.onPostExecute(o);
        }
    }

/*
 * Rebuilds a watch face's bubble layout and display options from stored preferences. The AsyncTask
 * subclass reads BubbleSettings prefs on a background thread and copies them into this service's
 * static flags, which other code can read, and into its instance fields. It then drives IconItem's
 * static layout state through two passes: first the favorites page, then a second page set from
 * the "_arc" keys. Each pass's results are copied out before IconItem is set up for the next one.
 * At the end IconItem's shared statics are cleared, the pending preference edits are applied, and
 * an app refresh may be started.
 */
/**
 * Job service that also listens for touch and animator events. Most of its configuration lives in
 * public static fields, so values computed in ArrowDrawTask are visible to any code that reads the
 * class statics.
 */
/*
 * Builds and maintains a floating bubble overlay. The class is a JobService that also listens for
 * touches and animator events, and keeps most of its state in static fields that the layout pass
 * writes and outside code reads. ArrowDrawTask.onPostExecute does the main work: it clears two
 * FrameLayout layers, places one view per icon item using padding computed from item geometry,
 * adds up to two info-text rows, then resizes the window and schedules follow-up work. PanelState
 * holds per-panel flags, ThreadExecutor runs each task on a fresh thread, and FetchSettingsTask
 * sends a data-fetch broadcast off the main thread.
 */
/**
 * Static fields act as shared state between the service instance, its inner tasks and other
 * classes: the layout pass overwrites values such as bubbleX, bubbleY, bubbleRadius, bubblePaints
 * and complicationTexts on every rebuild, so readers see the latest layout rather than a
 * per-instance copy.
 */

    /**
     * Background task that reloads all settings, recomputes both bubble pages and, when the
     * background view is fully transparent, loads the quick panel icon into arrowDrawable.
     */
    class ArrowDrawTask extends AsyncTask
    {
        /**
         * When set, it is restored as the background view's drawable at full alpha before bubbles
         * are rebuilt.
         */
        Drawable arrowDrawable;

        ArrowDrawTask() {
            arrowDrawable=null;
        }

        /**
         * Always returns null. The whole body runs under the task's own monitor, so two calls on
         * the same task instance cannot interleave their writes to the shared statics.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            synchronized (this) {
                settings.loadSettings();
                analogClock=null;
                settings.showHidden = (settings.prefs.getLong("show_hidden_5m", 0)>System.currentTimeMillis());
                settings.uniformColor = settings.prefs.getInt("cf_uniform_color", 0xffffff);
                // An alpha byte of zero switches uniform colouring off entirely. The default
                // 0xffffff has no alpha, so uniform colour stays off until a colour with alpha is
                // stored.
                if((settings.uniformColor&0xff000000)==0) settings.uniformColor=settings.ambientColor=settings.ambientType=0;
                else {
                    settings.ambientType=settings.prefs.getInt("cf_uniform_amb_type", 4);
                    // Ambient types 1 to 3 take an accent or stored ambient colour only if that
                    // colour is non-zero; otherwise they fall through to "cf_uniform_color_amb".
                    // The result is always forced fully opaque by OR-ing 0xff000000.
                    if(settings.ambientType==0) settings.ambientColor=0;
                    else if(settings.ambientType==1&&accentColor1!=0) settings.ambientColor=accentColor1|0xff000000;
                    else if(settings.ambientType==2&&accentColor2!=0) settings.ambientColor=accentColor2|0xff000000;
                    else if(settings.ambientType==3&&settings.uniformAmbColor!=0) settings.ambientColor=settings.uniformAmbColor|0xff000000;
                    else settings.ambientColor=settings.prefs.getInt("cf_uniform_color_amb", 0xffffff)|0xff000000;
                    // When neither watch flag is set, uniform colouring also needs the theme
                    // bubble image. If that file is missing or fails to decode, uniformColor is
                    // zeroed.
                    if(!settings.watchActive&&!settings.watchHidden) {
                        File bitmapFile = new File(settings.themeDir, "wear_theme_bubble.png");
                        settings.themeBitmap = bitmapFile.exists()? BitmapFactory.decodeFile(bitmapFile.getPath()):null;
                        if(settings.themeBitmap==null) settings.uniformColor=0;
                    }
                }
                // A negative chargeEndTime enables hapticEnabled regardless of the "always_rotate"
                // preference.
                hapticEnabled=(chargeEndTime<0||settings.prefs.getBoolean("always_rotate", false));
                // If settings changed while a cache from an earlier build exists, only the info
                // values and the ambient bubble flag are refreshed. Pending edits are applied and
                // the task returns without relaying out, leaving settingsChanged set.
                if(settings.settingsChanged) {
                    infoValues[0]=settings.prefs.getString("info_value1", infoValues[0]);
                    infoValues[1]=settings.prefs.getString("info_value2", infoValues[1]);
                    if(bubbleCache!=null) {
                        if(!((settings.watchActive||settings.watchHidden)&&(ambientApps==null)))
                            noBubblesAmbient=settings.prefs.getBoolean("no_bubbles_amb", false);
                        settings.editor.apply();
                        return null;
                    }
                    // With no cache, the full build below runs, so the change flag is cleared and
                    // the "update_moved_bubbles" key is queued for removal.
                    settings.settingsChanged=false;
                    settings.editor.remove("update_moved_bubbles");
                }
                int sdkInt = Build.VERSION.SDK_INT;
                // The assignment always yields false, so screenLocked is cleared and lockCounter
                // is reset to 0 on every run.
                if(!(screenLocked=false)) lockCounter=0;
                alwaysBlackAmbient=settings.prefs.getBoolean("alwaysBlackAmb", false);
                // Ambient is active when in ambient mode and either always-black ambient is set,
                // or neither watch flag is set and "ambient_mode" is on (default true).
                ambientActive=(alwaysBlackAmbient&&ambientMode3||!settings.watchHidden&&!settings.watchActive&&ambientMode3&&
                        settings.prefs.getBoolean("ambient_mode", true));
                stepsActivity = settings.prefs.getString("steps_activity", "dyna.logix.wear.inactivity.tracker.stand.up.alert.StandUpSettings");
                maxBubbles = settings.prefs.getInt("steps_goal", 10000);
                // Reduces to: dragging is true when the "stand" preference is on and it is not the
                // case that the face is out of ambient mode on API 26 or higher with canAnimate
                // set. For example, with stand on, ambientMode3 false, SDK 28 and canAnimate true,
                // dragging ends up false.
                dragging = !((!ambientMode3&&sdkInt>=26&&canAnimate)||!settings.prefs.getBoolean("stand", false));
                if(dragging) {
                    // Both bounds are stored as minutes of the day. The defaults give 8*60+0 = 480
                    // for the start and 20*60+0 = 1200 for the end.
                    lastSensorStamp = settings.prefs.getInt("cf_from_hour", 8)*60+settings.prefs.getInt("cf_from_min", 0);
                    endMinute = settings.prefs.getInt("cf_to_hour", 20)*60+settings.prefs.getInt("cf_to_min", 0);
                    activeDays = settings.prefs.getInt("cf_days", 127);
                    complicationMinutes = settings.prefs.getInt("cf_min", 60);
                }
                fitEnabled=(dragging&&settings.prefs.getInt("cf_fit", 0)!=0);
                // The tick player is created once and reused while "cf_tick" is non-zero. When the
                // option is off, any existing player is stopped, reset, released and dropped, so a
                // later enable creates a fresh one.
                if(settings.prefs.getInt("cf_tick", 0)!=0) {
                    if(alarmPlayer==null) try {
                        alarmPlayer=MediaPlayer.create(appContext, R.raw.tick);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                } else if(alarmPlayer!=null) {
                    try {
                        alarmPlayer.stop();
                        alarmPlayer.reset();
                        alarmPlayer.release();
                    } catch(IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                    alarmPlayer=null;
                }
                // A disabled layout yields empty strings. Those fail the length check below and
                // force autoLayout on.
                String customLayout = (settings.layoutDisabled ? "" : settings.prefs.getString("custom_layout", "")),
                       favorites = (settings.layoutDisabled ? "" : settings.prefs.getString("favorites", ""));
                layoutPending=false;
                // Automatic layout is used when the preference asks for it or when either saved
                // string is shorter than 3 characters, too short to hold a usable entry list.
                autoLayout = (settings.prefs.getBoolean("auto_layout", true)||customLayout.length()<3||favorites.length()<3);
                // With automatic layout the favorites layout type comes from "cf_fav_layout"
                // (default 2); otherwise it is 1. The same value seeds both bubbleAlignment and
                // bubbleShape.
                int pageDivider = (autoLayout? settings.prefs.getInt("cf_fav_layout", 2):1);
                bubbleAlignment=pageDivider;
                bubbleShape=pageDivider;
                if(settings.layoutDisabled) {
                    autoLayout=true;
                    bubbleAlignment=2;
                    if(!ambientMode3) bubbleShape=bubbleAlignment;
                }
                // The vertical shift applies only for shape 18 or alignment 1, and is centred on a
                // preference value of 50. For example, a value of 70 with faceWidth 400 gives
                // (70-50)*400/200 = 40. The default of 50 gives 0.
                settings.vShift=(bubbleShape!=18&&bubbleAlignment!=1)? 0:(settings.prefs.getInt("cf__vshift", 50)-50)*faceWidth/200;
                if(ambientMode3) {
                    animationsEnabled=settings.prefs.getBoolean("swipes", true);
                    if(watchFaceState!=null) {
                        watchFaceState.active=settings.prefs.getBoolean("fullInactive", false);
                        if(locked) {
                            if(watchFaceState.active) animationsEnabled=false;
                            watchFaceState.active=false;
                        }
                        // setupBrightnessControls runs only after ambientEngine2's active flag has
                        // been settled for the locked case, on the service's main thread, as it
                        // looks up views and sets their listeners.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setupBrightnessControls();
                            }
                        });
                        watchFaceState.tapMode=AppSettings.getCustomFunction(true, settings.prefs, 5);
                    }
                    // The stored vibration level is multiplied by 20, and dropped back to 0 when
                    // "vibrate" is off.
                    if(((increasedVibration=settings.prefs.getInt("increased_vibration", 0)*20L)>0)&&!settings.prefs.getBoolean("vibrate", true))
                        increasedVibration=0;
                    panelVisible=settings.prefs.getBoolean("wrist_gestures", !settings.prefs.getBoolean("animate", false));
                    dimEnabled=(settings.prefs.getBoolean("overrideLeft", false)||
                                settings.prefs.getBoolean("swipe_left", false));
                    ambientLocked=settings.prefs.getBoolean("overrideRight", false);
                    transparentAmbient=settings.prefs.getBoolean("transparent_ambient", false);
                    // An ambient app set is kept only when ambientLocked2 is set and neither
                    // full-clock nor big-clock ambient is chosen. Otherwise it is null, which in
                    // turn decides whether "no_bubbles_amb" is read just below.
                    if(ambientLocked2&&!settings.prefs.getBoolean("full_clock_ambient", false)&&
                       !settings.prefs.getBoolean("big_clock", false))
                        ambientApps=settings.prefs.getStringSet("ambient_apps", new HashSet<String>());
                    else ambientApps=null;
                    if(!((settings.watchHidden||settings.watchActive)&&(ambientApps==null)))
                        noBubblesAmbient=settings.prefs.getBoolean("no_bubbles_amb", false);
                } else {
                    // backgroundMode is first used to hold the drawer-method bits (bit 0 sets
                    // ambientDimmed, bit 1 sets dimmed2) and is then overwritten with the
                    // "cf_drawer" value.
                    backgroundMode=settings.prefs.getInt("cf_drawer_method", 3);
                    ambientDimmed=((backgroundMode&1) != 0);
                    dimmed2=((backgroundMode&2) != 0);
                    dragEnabled=ambientDimmed; tapToggle=dimmed2;
                    backgroundMode=settings.prefs.getInt("cf_drawer", 1);
                    settings.noDrawerApps=settings.prefs.getStringSet("no_drawer_apps", settings.noDrawerApps);
                    // The drawer is enabled only when the top bit of backgroundColor, the high bit
                    // of its alpha, is set.
                    drawerEnabled=((backgroundColor&0x80000000) != 0);
                }
                IconItem.portrait=(screenSize.y>screenSize.x);
                // Runs for info slots 1 and 2. Preference keys use the 1-based number while the
                // arrays use i-1.
                for(int i=1; i<3; i++) {
                    if(deferredActions[i-1]!=null) {
                        handler.removeCallbacks(deferredActions[i-1]);
                        deferredActions[i-1]=null;
                    }
                    // The slot colour is read only for portrait screens, a disabled layout, or
                    // alignments 1, 18, 19 and 20. Otherwise it is 0, whose zero alpha marks the
                    // slot invisible on the next line.
                    textColors2[i-1]= IconItem.portrait||settings.layoutDisabled||
                            bubbleAlignment==1||bubbleAlignment==20||
                            bubbleAlignment==18||bubbleAlignment==19 ?
                                              settings.prefs.getInt("info_color"+i, AppSettings.defaultColors[i-1]) : 0;
                    flagArray[i-1]=IconItem.visible[i-1]=(Color.alpha(textColors2[i-1])!=0);
                    if(IconItem.visible[i-1]) {
                        infoValues[i-1]=settings.prefs.getString("info_value"+i, infoValues[i-1]);
                        // An empty value whose "info_cont" preference is "-" hides the slot even
                        // when its colour is visible.
                        if((infoValues[i-1]!=null&&infoValues[i-1].length()==0)&&
                           "-".equals(settings.prefs.getString("info_cont"+i, "x")))
                            flagArray[i-1]=IconItem.visible[i-1]=false;
                        else {
                            bubbleSizes2[i-1]=settings.prefs
                                    .getInt("info_shift"+SharedUtils.adjustIndex(IconItem.portrait, bubbleShape)+i, 50);
                            // With shape 20 a slot stays visible only when its shift is within 20
                            // of ±50. A shift of 60 gives |60-50| = 10, so the slot is visible; a
                            // shift of 80 gives 30, so it is hidden.
                            if(bubbleShape==20)
                                IconItem.visible[i-1]=(Math.abs(Math.abs(bubbleSizes2[i-1])-50)<20);
                            bubblePositions[i-1]=settings.prefs.getInt("info_size"+i, -35);
                            // The default size of -35 is negative, so a size that was never stored
                            // triggers a settings rebuild and font refresh when the settings are
                            // not yet loaded.
                            if(bubblePositions[i-1]<0&&!settings.loaded) {
                                settings.rebuild();
                                applyFontSettings();
                            }
                        }
                    }
                }
                AnimationTicker.timeoutMs=settings.prefs.getInt("cf_timeout", 5000);
                // These lists are new on every run. appLabels[i] and idLists[i] are later read by
                // the matching layout pass.
                List[] appLabels = {new ArrayList<String>(), new ArrayList<String>()};
                idLists=new List[]{new ArrayList<Integer>(), new ArrayList<Integer>()};
                hiddenIds=new ArrayList<Integer>();
                appList=settings.buildApps(0, appLabels, idLists, hiddenIds, stepsActivity);
                // The clock card is handled in ambient mode or when a non-zero "size.hide" is
                // stored. Only then are the word-clock and seconds options refreshed.
                cardVisible=(ambientMode3||settings.prefs.getFloat("size.hide", 0)!=0);
                if(cardVisible) {
                    // Display modes above 4 use number words. These are rebuilt only when missing
                    // or when the language changed, so repeated runs reuse the cached words.
                    if((WordClock.displayMode=settings.prefs.getInt("cf_words", 0))>4) {
                        int lang = settings.prefs.getInt("cf_language", 1);
                        if(WordClock.numberWords==null||lang!=WordClock.languageIndex) {
                            WordClock.languageIndex=lang;
                            WordClock.numberWords=WordClock.numberWordsFor(lang);
                        }
                        WordClock.setWordOptions(settings.prefs.getInt("cf_word_opt", 1));
                        WordClock.displayOptions=settings.prefs.getInt("cf_light_words", 10);
                    } else {
                        WordClock.numberWords=null;
                    }
                    showColon=(settings.prefs.getInt("cf_colon", 1)!=0);
                    autoScrollEnabled=(settings.prefs.getInt("cf_leading", 1)!=0);
                    // The seconds mode is read per clock ("cf_sec3" plus the clock number) and
                    // falls back to the shared "cf_sec3" value. Mode 1 is then kept only in
                    // ambient mode.
                    settings.secondsMode=settings.prefs.getInt("cf_sec3"+settings.prefs.getInt("clock", 1),
                            settings.prefs.getInt("cf_sec3", 0));
                    if(!ambientMode3&&settings.secondsMode==1) settings.secondsMode=0;
                    // Bit 0 of "cf_top" controls the interactive sub hand and bit 1 the ambient
                    // one. For example, a value of 3 turns both on.
                    DynamicAnalogClock.showSubHand = (settings.prefs.getInt("cf_top", 0)&1)!=0;
                    DynamicAnalogClock.showAmbientSubHand = (settings.prefs.getInt("cf_top", 0)&2)!=0;
                }
                gravityFlags=settings.prefs.getInt("cf_smart_auto_layout_options", 0);
                settings.dateSize=settings.prefs.getInt("cf_date_single_size", 40);
                // Word modes (above 4) read their height from "cf_word_height"; digital modes read
                // "cf_digital_single_size".
                settings.digitalSize=settings.prefs.getInt(WordClock.displayMode>4 ?
                                                                   "cf_word_height" : "cf_digital_single_size", 40);
                // A negative "info_shift" pushes the favorites inward when the ambient engine has
                // bubbles and a finite touch radius. For example, with screen width 400, a shift
                // of -20 and a shape other than 20, the result is 400*20/400 = 20. The default of
                // 30 gives 0.
                favoriteOffset=(watchFaceState!=null&&watchFaceState.bubbles!=null&&watchFaceState.touchRadiusSq!=Integer.MAX_VALUE) ?
                                       screenSize.x*Math.max(0, -settings.prefs.getInt("info_shift", 30))/
                                               (bubbleShape==20 ? 1000 : 400) : 0;
                IconItem.setTag(tag);
                IconItem.layoutType=bubbleAlignment;
                // The default gap is a 29th of the screen height, so a 400 px tall screen gives
                // 13.
                IconItem.gap=settings.prefs.getInt("cf_gap_fav", screenSize.y/29);
                // The margin is in fifths of a percent of screen width plus favoriteOffset. With
                // width 400 and the default margin of 8, 3200/500 = 6 px before the offset is
                // added.
                clockOffset=IconItem.marginPx=favoriteOffset+
                                              screenSize.x*settings.prefs
                                                         .getInt(SharedUtils.marginKey(bubbleShape),
                                                                 settings.prefs.getInt("cf_margin", 8))/500;
                // For alignments 18 and 19, modeIndex is -1 when the clock is shifted too far
                // down, 1 when shifted too far up, and 0 otherwise. For example, in word mode with
                // digitalSize 40, digitalSize/7 = 5: vShift 0 gives 0, vShift 40 gives 45 > 30 and
                // so -1, and vShift -40 gives 1.
                if(bubbleAlignment==18||bubbleAlignment==19) {
                    if(WordClock.displayMode>4)
                        IconItem.modeIndex=settings.vShift+settings.digitalSize/7<=30 ?
                                                   (-settings.vShift+settings.digitalSize/7<=30 ? 0 : 1) : -1;
                    else {
                        IconItem.modeIndex=settings.vShift<=2L*settings.digitalSize/3 ?
                                                   (-settings.vShift<=2L*settings.digitalSize/3 ? 0 : 1) : -1;
                    }
                }
                IconItem.depth=(settings.layoutDisabled ? 10 : 0)+9;
                settings.visibleCount=0;
                IconItem.sortArchive=false;
                IconItem.sizeVariance=settings.prefs.getInt("cf_size_variance", settings.prefs.getInt("size_variance", 2));
                int offset2 = 0;
                // Pass 0 lays out the favorites page and pass 1 the second page. IconItem's
                // statics are reloaded between the two passes, so the order matters.
                for(int i=0; i<2; i++) {
                    // basePos normally follows the screen height. It switches to the width for the
                    // first pass with alignment 20 on a landscape screen, and for the second pass
                    // in a vertical layout that is not portrait.
                    IconItem.basePos=((i!=0||bubbleAlignment!=20||screenSize.x<screenSize.y)&&
                                      (!verticalLayout||i!=1||IconItem.portrait)) ? screenSize.y : screenSize.x;
                    IconItem.wide=((screenSize.x>screenSize.y)&&(bubbleShape!=20||i==1));
                    if(settings.layoutDisabled&&i==0&&!ambientMode3) {
                        // Colours with an alpha above 224 (or none in vertical layout) leave the whole width
                        if((!verticalLayout||(backgroundColor&0xff000000)!=0)&&backgroundColor>>>24<=224)
                            IconItem.spanPx=((backgroundColor&0xff000000)!=0&&backgroundColor>>>24<=224) ? screenSize.x :
                                                    (IconItem.hasArc&&brightnessEnabled ? (screenSize.x-ambientOffset)/2 : 0);
                        else {
                            IconItem.spanPx=screenSize.x;
                            IconItem.basePos=IconItem.hasArc&&brightnessEnabled ? (screenSize.y-ambientOffset)/2 : 0;
                        }
                    } else {
                        List<String> extraLabels;
                        if(i!=1&&!autoLayout) {
                            String items[] = favorites.split("#");
                            int count = items.length, remaining = count;
                            // The first "hide" entry is moved to the front of the favorites list,
                            // and the custom layout entry at the same index is moved with it. For
                            // example, "a#hide#b" becomes "hide#a#b". Both strings are saved, and
                            // the search stops after that one move.
                            if(favorites.contains("#hide#")) {
                                for(int i2=0; i2<count; i2++) {
                                    if(items[i2].equals("hide")) {
                                        favorites="hide#"+favorites.replace("#hide#", "#");
                                        settings.editor.putString("favorites", favorites);
                                        items=favorites.split("#");
                                        if(customLayout.length()>2) {
                                            String hiddenEntry = customLayout.split("#")[i2]+"#";
                                            customLayout=hiddenEntry+customLayout.replace("#"+hiddenEntry, "#");
                                            settings.editor.putString("custom_layout", customLayout);
                                        }
                                        settings.editor.apply();
                                        break;
                                    }
                                }
                            }
                            int found = appList.size();
                            // Each favorite slot starts at the 9999 marker. The scan stops once
                            // every slot has been matched or all apps are checked.
                            appIndexes=new int[count];
                            for(int i2=0; i2<count; i2++) appIndexes[i2]=9999;
                            for(int i2=0; i2<found&&remaining>0; i2++) {
                                String cls = appList.get(i2).activityInfo.name;
                                for(int i3=0; i3<items.length; i3++)
                                    if(BubbleManager.matches(cls, items[i3])) {
                                        appIndexes[i3]=i2;
                                        remaining--;
                                        // Most apps fill only the first matching slot, but the
                                        // notification-list class keeps matching so it can occupy
                                        // several favorite slots.
                                        if(!cls.equals("dynalogix.bubblecloud.themepack1.NotificationList")) break;
                                    }
                            }
                            extraLabels=null;
                        } else {
                            extraLabels=new ArrayList<String>();
                            offset2=settings.groupApps(appLabels[i], extraLabels, i, appList, cardVisible, flags, idLists[i]);
                        }
                        IconItem.extraOffset=(verticalLayout&&i==1) ? (IconItem.portrait ? screenSize.x : screenSize.y) : 0;
                        // The second page's span grows with the number of visible items and never
                        // drops below the full width. For example, with width 400, 20 visible
                        // items, no arc and size variance 2, the factor is 200/10 = 20, giving
                        // 400*20/10 = 800.
                        IconItem.spanPx=screenSize.x*Math.max(10, (i!=0&&IconItem.layoutType>=0) ? settings.visibleCount*10/
                                                                                                         (IconItem.hasArc ? IconItem.sizeVariance+6 : IconItem.sizeVariance+8) : 10)/10;
                        if(settings.visibleCount==0&&i==1) IconItem.spanPx=0;
                        // Start angle for the layout, different for each pass and for rightSide.
                        IconItem.scale=(rightSide) ? (i==0 ? 5.76f : 2.09f) : (i==0 ? 2.62f : 5.23f);
                        IconItem.ready=true;
                        if(i==0) {
                            if(ambientMode3&&settings.prefs.getBoolean("burn_in", false)) {
                                if(IconItem.layoutType!=3&&IconItem.layoutType!=20) {
                                    // Shift the layout a little every half hour against burn-in
                                    if((System.currentTimeMillis()-lastBurnInTime)>30*60*1000L) {
                                        // Shifts the start angle by up to ±0.39 and sets the pass
                                        // flag so the saved circle layout is not reused.
                                        IconItem.scale=(float)(IconItem.scale+(Math.random()*0.78f-0.39f));
                                        flags[i]=true;
                                        lastBurnInTime=System.currentTimeMillis();
                                    }
                                } else {
                                    if(ambientLocked2) {
                                        Calendar now = Calendar.getInstance();
                                        // Points the layout at the current hour hand. Minutes past
                                        // 12 are scaled to radians and offset by π/2. For example,
                                        // 3:00 gives 180*2π/720 + π/2 = π, so the scale becomes
                                        // -π.
                                        IconItem.scale=-(float)((now.get(Calendar.HOUR_OF_DAY)%12*60+
                                                                 now.get(Calendar.MINUTE))*2*Math.PI/720.0+Math.PI/2);
                                    } else
                                        IconItem.scale=(float)(Math.random()*0.2f-0.4f);
                                    lastBurnInTime=System.currentTimeMillis();
                                }
                            } else if(IconItem.layoutType==3||IconItem.layoutType==20)
                                IconItem.scale=0;
                        }
                        IconItem.angle=-1;
                        if(IconItem.layoutType==18) {
                            IconItem.useRound=((watchFaceState!=null&&watchFaceState.bubbles!=null)||
                                       settings.prefs.getInt("cf_round_split", 0)==1);
                            IconItem.splitRound=((gravityFlags&1)!=0);
                        }
                        IconItem.archiveLabels=(verticalLayout&&i==1&&
                                                settings.prefs.getInt("cf_archive_labels", 0)>0);
                        // Pass 0 without automatic layout uses the custom layout string. Otherwise
                        // layout type 2 reuses the saved "circles" string unless the flag is set.
                        // A false result aborts the whole rebuild after applying the pending
                        // edits.
                        if(!IconItem.layoutItems(i==0&&!autoLayout ? customLayout :
                                                         (!flags[i]&&IconItem.layoutType==2)?
                                                                 settings.prefs.getString("circles"+i, null) : null, extraLabels, false, 0, offset2, this)) {
                            settings.editor.apply();
                            return null;
                        }
                        // Once no saved circles exist for this pass, the flag stays set and later
                        // runs lay out afresh.
                        if(!flags[i]) flags[i]=!settings.prefs.contains("circles"+i);
                    }
                    // The favorites results must be copied out here, because the lines below
                    // reconfigure IconItem for the second pass.
                    if(i==0) {
                        bubbleItems=IconItem.items;
                        bubbleAlignment=IconItem.layoutType;
                        centerOffset=viewHeight=IconItem.basePos;
                        screenWidth=IconItem.spanPx;
                        IconItem.layoutType=settings.prefs.getInt("cf_arc_layout", 9);
                        IconItem.gap=settings.prefs.getInt("cf_gap_arc", screenSize.y/29);
                        IconItem.sortArchive=(IconItem.layoutType!=2&&IconItem.layoutType!=9&&IconItem.layoutType!=10&&
                                              settings.prefs.getInt("cf_sort_archive", 0)==1);
                        IconItem.sizeVariance=settings.prefs.getInt("cf_size_variance_arc", IconItem.sizeVariance);
                        // The margin for the second pass falls back from "cf_margin_arc" to the
                        // shape's margin key and then to "cf_margin". It is scaled like the
                        // favorites margin.
                        cardX=IconItem.marginPx=screenSize.x*settings.prefs
                                                           .getInt("cf_margin_arc", settings.prefs
                                                                                            .getInt(SharedUtils.marginKey(bubbleShape),
                                                                                                    settings.prefs.getInt("cf_margin", 8)))/500;
                        IconItem.mergePages=(settings.prefs.getInt("cf_merge_pages", 1)==1);
                    } else {
                        innerHeight=0;
                        // Recomputes the span from the placed items. c is the widest horizontal
                        // extent, and innerHeight and b measure how far items on the right and,
                        // when screenWidth is 0, on the left reach beyond c. The inner offset is
                        // then halved, with its sign flipped for rightSide.
                        if(IconItem.layoutType==2||(screenWidth==0&&IconItem.hasArc&&IconItem.layoutType>0)) {
                            int b=0, c=0;
                            for(IconItem w: IconItem.items) {
                                c=Math.max(c, Math.abs(w.x)+w.size);
                                if(IconItem.hasArc) {
                                    if(w.x>0)
                                        innerHeight= Math.max(innerHeight,
                                                Math.abs(w.x)+w.size+Math.abs(w.offset));
                                    if(screenWidth==0&&w.x<0)
                                        b=Math.max(b, Math.abs(w.x)+w.size+Math.abs(w.offset));
                                }
                            }
                            innerHeight=IconItem.hasArc ? innerHeight-c : 0;
                            b=(IconItem.hasArc&&screenWidth==0) ? b-c : 0;
                            IconItem.spanPx=c*2+innerHeight+b;
                            innerHeight/=(rightSide? -2 : 2);
                        }
                    }
                }
                // Keeps the second page's items and geometry, then clears IconItem's shared
                // statics so the next run starts clean.
                bubbleCache=IconItem.items;
                computeNextAlarm=IconItem.extraOffset>0 ? (screenSize.x>=screenSize.y ? IconItem.basePos : screenSize.x) : IconItem.basePos;
                archiveSpan=IconItem.spanPx;
                archiveMode=IconItem.layoutType;
                lastTouchX=IconItem.gap;
                IconItem.items=null;
                IconItem.extraOffset=0;
                IconItem.archiveLabels=false;
                IconItem.finish();
                // Copies "animate" into a mode-specific key, either "animatetrue" or
                // "animatefalse".
                settings.editor.putBoolean("animate"+ambientMode3,
                        settings.prefs.getBoolean("animate", false));
                if(!settings.prefs.getBoolean("regenerate_colors", false)&&
                   !settings.prefs.getBoolean("regenerate_sizes", false))
                    settings.editor.apply();
                else {
                    // A pending regenerate request clears both flags and asks AppSenderService to
                    // fetch wear apps again.
                    settings.editor.putBoolean("regenerate_colors", false).putBoolean("regenerate_sizes", false).apply();
                    SharedUtils.startServiceCompat(appContext, new Intent(appContext, AppSenderService.class).putExtra("/fetch_wear_apps", true));
                }
                // The quick panel icon is loaded only when a background view exists and is fully
                // transparent; otherwise arrowDrawable stays null.
                if(backgroundView!=null&&backgroundView.getAlpha()==0)
                    arrowDrawable=Drawable.createFromPath(settings.themeDir.getPath()+"/quick_panel_icon.png");
                return null;
            }
        }

        /**
         * Runs the full overlay rebuild in onPostExecute, which AsyncTask calls on the main thread, so
         * every view added here is created on the UI thread.
         */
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
            if (ambientLayer != null && (settings.useAmbientLayout || ambientLocked2 || alwaysBlackAmbient)) {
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
            if (arrowDrawable != null && backgroundView != null) {
                backgroundView.setAlpha(1.0f);
                backgroundView.setBackground(arrowDrawable);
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
                                if (i2 >= appIndexes.length)
                                    continue;
                                i10 = appIndexes[i2];
                            } else {
                                if (i2 >= idLists[j].size())
                                    continue;
                                i10 = idLists[j].get(i2);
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
                        int posX = (!rightSide && j == 1 ? -item.x : item.x) + secondaryOffset * j;
                        try {
                            // Builds "basePos,offset,size#" records per item and, for the main
                            // layer, a matching list of activity names; both are written to
                            // preferences after the layer is complete.
                            if (flags[j]) {
                                sb1.append(item.x).append(",").append(item.offset).append(",").append(item.size).append("#");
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
                        if (watchFaceState != null && watchFaceState.complicationData != null) {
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
                        int hh = (watchFaceState != null && watchFaceState.active) ? 1 : 0;
                        for (int row = 1; row <= 2; row++) {
                            int idx = row - 1;
                            if (flagArray[idx]) {
                                // Text size is viewHeight × |position| / 400 + 10; viewHeight 400
                                // and position 30 give 40 px.
                                int ts = viewHeight * Math.abs(bubblePositions[idx]) / 400 + 10;
                                // Row 1's top padding is shifted by clockOffset - midY and row 2's
                                // bottom padding is reduced by midY - clockOffset, placing the
                                // rows around the clock.
                                int sy = (row == 1) ? (clockOffset - midY + top) : top;
                                int fy = (row == 1) ? bottom : (bottom - (midY - clockOffset));
                                String tag = settings.prefs.getString("info_cont" + row, AppSettings.defaultInfo[idx]);
                                if (ambientMode3) {
                                    int col = settings.prefs.getInt("info_color_amb" + row, AppSettings.defaultAmbientColors[idx]);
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
                                if (cardParams == null) {
                                    cardParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    cardParams.gravity = Gravity.CENTER;
                                }
                                text.setLayoutParams(cardParams);
                                // A negative position on a small layout uses the custom typeface
                                // (the word clock's one when present); otherwise a negative size
                                // alone selects bold.
                                if (bubblePositions[idx] < 0 && settings.isSmallLayout() && settings.customTypeface != null) {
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
                    if (watchFaceState != null && watchFaceState.active && !animationsEnabled) {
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
                                // Arrows are square, one grid cell of the face high, kept clear
                                // of the face's bubble ring when it sits at the edge.
                                FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(height / BubbleWatchFaceService.gridCells, height / BubbleWatchFaceService.gridCells, gravity);
                                if (watchFaceState.arcOffset == 0)
                                    arrowParams.setMargins(watchFaceState.bubbleDiameter, watchFaceState.bubbleDiameter, watchFaceState.bubbleDiameter, watchFaceState.bubbleDiameter);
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
                    settings.lockBubble = settings.hollowArc = settings.prefs.getBoolean("always_hollow_arc", settings.prefs.getBoolean("always_hollow", false));
                    settings.lockAmbient = settings.noBubblesArc = settings.prefs.getBoolean("no_bubbles_arc", settings.prefs.getBoolean("no_bubbles", false));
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
            settings.lockBubble = settings.hollowArc = settings.prefs.getBoolean("always_hollow", false);
            settings.lockAmbient = settings.noBubblesArc = settings.prefs.getBoolean("no_bubbles", false);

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
                scrollLimit = innerHeight + (bubbleSlot > 1 ? ambientOffset : 0) - screenSize.x + screenWidth;
                drawerOffset = screenSize.x + (brightnessEnabled ? ambientOffset : 0);
            } else {
                scrollLimit = innerHeight + (brightnessEnabled ? ambientOffset : 0) - screenSize.x + screenWidth;
                drawerOffset = bubbleSlot < 1 ? 0 : screenSize.x + (bubbleSlot > 1 ? ambientOffset : 0);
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
                        SharedUtils.startServiceCompat(appContext, new Intent(appContext, AppSenderService.class).putExtra("/fetch_settings", true));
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
                                        fadeInAnimator.setIntValues(layoutParams.x, activeSlot);
                                        fadeInAnimator.setDuration(Math.abs(layoutParams.x - activeSlot) * 500 / screenSize.x / 2).start();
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

    // ---------------------------------------------------------------------------------------------
    // Members the merged pieces call under their own names. The first group only forwards to the
    // method of the piece that holds the behaviour; the second is written from the callers.

    void dragTo(int position) { setScrollPosition(position); }

    void moveTo(int position) { setScrollPosition(position); }

    int snapTarget(float distance) { return computeSnapPosition(distance); }

    boolean scrollToPage(int target) { return animateScroll(target); }

    void scrollToOffset(int offset) { animateScroll(offset); }

    boolean performAction(int button) { return handleAction(button); }

    boolean handleTap(View view, MotionEvent event) { return onTouch2(view, event); }

    boolean showCard(boolean justUpdate, int slot, ComplicationData complication) { return updateComplicationCard(justUpdate, slot, complication); }

    boolean hideCard() { return hidePanel(); }

    void openMenu(int edge) { onEdgeTapped(edge); }

    void refreshLock() { updateLockIcons(); }

    void onStepCount(long steps, boolean closeAfter) { recordStep(steps, closeAfter); }

    void connectFitness(boolean skipFit) { refreshSteps(skipFit); }

    int updateDisplayValue(long steps) { return updateSteps(steps); }

    void handleChargeEnd(long endTime, long delay) { endChargeTracking(endTime, delay); }

    void syncScroll() { resetScroll(); }

    void clearCard() { dismissBubble(); }

    boolean isPanelOpen() { return isActiveUi(); }

    ImageView bindBubbleImage(View view) { return bindBubble(view); }

    ImageView setupBubble(View view) { return bindBubble(view); }

    boolean showBubble(View view) { return showPreview(view); }

    void setupBrightnessControls() { setupBrightnessPanel(); }

    Drawable getFavoritesBackground() { return getFavBackground(); }

    int withColorCode(int color, String code) { return withColor(color, code); }

    void scrollAnimated(boolean entering, int slot) { scheduleUpdate(entering, slot); }

    void updateClock(boolean showDate) { refreshClockAndBattery(showDate); }

    void adjustBrightness() { applyBrightness(); }

    void updateBrightnessUi() { updateBrightnessBar(); }

    void updateDimBar() { updateBrightnessBar(); }

    /** The overlay is started afresh: the static state goes back to its defaults. */
    public static void resetState() { resetAll(); }

    /** A tap on the watch face picks a bubble: it acts as that button (-1, -2: the face's text rows). */
    void selectBubble(int button) { handleAction(button); }

    void applyBubblePosition(int position) { setScrollPosition(position); }

    /** The face's complication data changed: the bubbles of that slot (-1: all) follow. */
    void updateDisplayValue(boolean entering, int slotId, Runnable overlay) { scheduleBubbleUpdate(entering, slotId, overlay); }

    // State the watch face (BubbleWatchFaceService) keeps here, next to the overlay's.
    /** The face's unread-notification count, as last reported to it. */
    public static int unreadCount = 0;
    /** The unread count the panel shows, so that it is rebuilt when the count changes; -1: it shows none. */
    public static int panelUnreadCount = -1;
    /** The face's interruption filter, as last reported to it. */
    public static int interruptionFilter = 0;
    /** The interruption filter the panel was built for, so that it is rebuilt on a change; -1: none. */
    public static int panelInterruptionFilter = -1;
    /** The face's screen is low-bit in ambient: the face dims it at most half way. */
    public static boolean lowBitAmbient = false;
    /** The face does not open the bubble the next time it becomes visible. */
    public static boolean skipNextShow = false;
    /** The card goes away once the face reports no unread notifications. */
    public static boolean hideWhenRead = false;

    /** The ambient minute colour at the given alpha (red in night vision): the face outlines its background with it. */
    public static int minuteColor(int alpha) {
        return BubbleWatchFaceService.nightVisionColor((ambientMinuteColor & 0xffffff) | (alpha << 24));
    }

    /** The face went out of sight, and the panel drawn over it with it. */
    public static void onWatchFaceHidden() {
        lastHideTime = System.currentTimeMillis();
    }

    /** While the face is out of sight, pending opens and redraws of the panel are dropped. */
    public void pauseOverlay() {
        if (handler == null) return;
        handler.removeCallbacks(openRunnable);
        handler.removeCallbacks(redrawRunnable);
    }

    /** Job 722: the step count is read again and the next read scheduled. */
    void onScheduledUpdate() { scheduleNextUpdate(); }

    /** Job 723: the inactivity window is checked against the last step reading. */
    void onScheduledRefresh() { scheduleAlarm(); }

    /** Job 724, at midnight: today's step baseline starts over. */
    void onScheduledSync() { resetSlide(); }

    /** Job 725, at sunrise and sunset. */
    void onScheduledCheck() { scheduleSunAlarm(); }

    /** Job 727: the scheduled ambient dim level. */
    void onScheduledCleanup() { refreshAmbient(); }

    void rebuildViews(boolean resetFirst, boolean resetSecond) { restartLoadTask(resetFirst, resetSecond); }

    void reloadBubbles(boolean resetFirst, boolean resetSecond) { restartLoadTask(resetFirst, resetSecond); }

    void startDimTask(boolean resetFirst, boolean resetSecond) { restartLoadTask(resetFirst, resetSecond); }

    /** Pages are laid out again; reset also recounts both pages' apps. */
    void refresh(boolean reset) { restartLoadTask(reset, reset); }

    static void showHint(Context context, int text, int throttle, int icon) { notifyThrottled(context, text, throttle, icon); }

    static void showToast(Context context, int text, int throttle, int icon) { notifyThrottled(context, text, throttle, icon); }

    static void showToast(Context context, int text, int throttle) { showOverlay(context, text, throttle); }

    /** Slides the window (or the collapsed panel) to position, at half a screen width a second. */
    void animateTo(int position) {
        int from = overlayShown && layoutParams != null ? layoutParams.x : currentPosition;
        if (from == position || settings.noAnimation) {
            setScrollPosition(position);
            return;
        }
        if (fadeInAnimator.isStarted()) fadeInAnimator.cancel();
        fadeInAnimator.setIntValues(from, position);
        fadeInAnimator.setDuration(Math.abs(position - from) * 1000L / Math.max(1, screenSize.x) / 2).start();
    }

    /** The scroll reached (or left) the resting edge: only there may a drag move the window. */
    void setEdgeReached(boolean reached) {
        swipeAllowed = reached;
    }

    /** A touch may drag the window: not locked, and an overlay or host activity to move. */
    boolean canSwipe() {
        return !locked && (overlayShown || hostActivity != null);
    }

    /** The panel rests closed as the see-through stripe that a swipe opens. */
    boolean canSwipeNow() {
        return overlayShown && baseWidth > 0 && !verticalLayout && currentPosition == baseSize;
    }

    /** A finger went down: the watch face window grows to full height while it is followed. */
    void prepareExpand() {
        if (!ambientMode3 || !overlayShown || layoutParams == null || windowManager == null) return;
        if (normalHeight < fullHeight) normalHeight = fullHeight;
        if (layoutParams.height != fullHeight) {
            layoutParams.height = fullHeight;
            try {
                windowManager.updateViewLayout(rootLayout, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        handler.removeCallbacks(settleRunnable);
        handler.postDelayed(settleRunnable, 1000L);
    }

    /** After a pending collapse: the panel closes to the stripe. */
    void collapsePanel() {
        settings.pendingCollapse = false;
        settings.expanded = false;
        animateTo(baseSize);
    }

    /** The scroll settled: the panel goes back to its resting scroll. */
    void shrinkPanel() {
        settings.expanded = false;
        resetScroll();
    }

    /** Held open: by a running launch, the quick panel or holdOpen. */
    boolean isPinned() {
        return holdOpen || busy || settings.launching;
    }

    /** A finger is down and has moved. */
    boolean isDragging() {
        return touchActive && touchMoved;
    }

    /** An interaction happened: the close timer starts over. */
    void resetTimeout() {
        handler.removeCallbacks(closeRunnable);
        startHideTimer();
    }

    /** A touch while locked only flashes the lock (and names the way out on a double tap). */
    boolean handleLockedTouch() {
        return updateLockColor();
    }

    /** The screen was unlocked: lock state and panel are shown again. */
    void reloadPanel() {
        unlockReceiverRegistered = false;
        updateLockIcons();
        if (ambientMode3) drawPanel(false, true, true);
        else scheduleHide();
    }

    /** The active panel is redrawn with the current clock, battery and lock state. */
    void updateActivePanel() {
        refreshClockAndBattery(false);
        updateLockIcons();
        drawPanel(false, true, true);
    }

    /** A queued refresh: the card is updated from the current complication and the panel redrawn. */
    void refreshContent() {
        if (cardView != null) updateComplicationCard(true, activeBubbleId, null);
        drawPanel(false, true, true);
    }

    /** Reads the next alarm clock for the alarm info text. */
    void updateTime() {
        lastAlarm = System.currentTimeMillis();
        try {
            android.app.AlarmManager alarmManager = (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
            android.app.AlarmManager.AlarmClockInfo info = alarmManager == null ? null : alarmManager.getNextAlarmClock();
            nextAlarm = info == null ? Long.MAX_VALUE : info.getTriggerTime();
            alarmText = info == null ? null : android.text.format.DateFormat.getTimeFormat(appContext).format(new java.util.Date(nextAlarm));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The next alarm clock changed: the alarm text is read again and the panel redrawn. */
    void registerAlarmReceiver() {
        if (alarmReceiver != null) return;
        alarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateTime();
                if (ambientMode3) drawPanel(false, true, true);
            }
        };
        registerReceiver(alarmReceiver, new IntentFilter(android.app.AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED));
        updateTime();
    }

    /** Notification badges: counts read again (mode -1: cleared) and the panel redrawn. */
    void refreshBadges(boolean force, int mode) {
        if (mode < 0) {
            badgeCounts[0] = badgeCounts[1] = 0;
            clearBadges = false;
        } else {
            badgeCounts[0] = settings.prefs.getInt("notification_count", 0);
            badgeCounts[1] = settings.prefs.getInt("notification_count0", 0);
        }
        int count = showBadges ? badgeCounts[0] : 0;
        if (force || count != badgeCount) {
            badgeCount = count;
            drawPanel(false, true, true);
        }
    }

    /** The permanent dim bar's button: between brightness and the other target of the bar. */
    void switchPanel(boolean reverse) {
        brightnessMode = hasDimBar ? (reverse ? 0 : 1 - Math.max(0, brightnessMode)) : 0;
        updateBrightnessBar();
        resetTimeout();
    }

    /** Long press on a brightness button: auto brightness on (true) or off, the bar then sets ambient dimming. */
    void onBrightnessLongPress(boolean auto) {
        autoBrightness = auto;
        BegForPermission.putSettingSafely(appContext, settings.prefs, contentResolver, "screen_brightness_mode", auto ? 1 : 0);
        brightnessMode = 1;
        updateBrightnessBar();
        resetTimeout();
    }

    /** Ambient dimming of the face (0..255). */
    void applyAmbientDim(int level) {
        ambientBrightness = Math.max(0, Math.min(level, 255));
        if (watchFaceState != null) watchFaceState.scheduleRedraw();
    }

    /** A tap on the bar instead of a drag: the ambient brightness hint (at most three times). */
    void showBrightnessHint() {
        handler.removeCallbacks(brightnessHintRunnable);
        handler.postDelayed(brightnessHintRunnable, 300);
    }

    /**
     * The veil (the favorites background colour over the page) covers the whole width while the
     * background is partly transparent, else only the margins beside a centred clock.
     */
    void applyVeil(boolean animate) {
        int color = backgroundColor;
        boolean on = (color & 0xff000000) != 0 && color >>> 24 <= 224;
        veilWidth = on ? screenSize.x : IconItem.roundScreen && brightnessEnabled ? (screenSize.x - clockWidth) / 2 : 0;
        if (bubbleLayers == null || bubbleLayers[0] == null) return;
        if (veilWidth <= 0) {
            bubbleLayers[0].setForeground(null);
            return;
        }
        int inset = Math.max(0, (bubbleLayers[0].getWidth() - veilWidth) / 2);
        Drawable veil = new android.graphics.drawable.InsetDrawable(new android.graphics.drawable.ColorDrawable(color), inset, 0, inset, 0);
        bubbleLayers[0].setForeground(veil);
        if (animate) {
            bubbleLayers[0].setAlpha(0f);
            bubbleLayers[0].animate().alpha(1f).setDuration(300).start();
        }
    }

    /** The clock circle is wider than the veil. */
    boolean exceedsVeil(int radius) {
        return veilWidth > 0 && radius * 2 > veilWidth;
    }

    /** Icons of the brightness buttons follow the target of the bar and the system mode. */
    void refreshBrightnessIcons() {
        if (dimBarIcon != null) {
            dimBarIcon.setImageResource(brightnessMode == 1 ? R.drawable.brightness_dimmed : R.drawable.ic_brightness_medium_24dp);
            dimBarIcon.setAlpha(getBrightnessMode() == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC ? 1f : 0.6f);
        }
        if (dimButton != null) dimButton.setAlpha(brightnessMode == 1 ? 1f : 0.6f);
    }

    /** The bar shows the value of its target: screen brightness, ambient dimming or background alpha. */
    void refreshBrightnessBar() {
        if (brightnessBar == null) return;
        int progress;
        if (brightnessMode == 1) {
            if (ambientMode2) progress = ambientBrightness;
            else {
                int alpha = backgroundColor >>> 24;
                progress = alpha == 0 ? 0 : alpha * 175 / 255 + 50;
            }
        } else {
            brightnessLevel = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128);
            progress = brightnessLevel + 20;
        }
        brightnessBar.setProgress(progress);
    }

    void updateBrightnessBar() {
        refreshBrightnessIcons();
        refreshBrightnessBar();
    }

    /** The inactivity window ended while charging: the reminder vibrates in the chosen pattern. */
    void alertChargeDone(int pattern) {
        if (pattern > 0) vibratePattern(pattern);
    }

    /** The next inactivity check (job 723) at the given time. */
    void scheduleCheck(long time) {
        long delay = time - System.currentTimeMillis();
        if (delay > 0) scheduleJob(723, delay);
    }

    /** The step count is read from the step counter (Fit is done or not used). */
    void finishStepRefresh(boolean skipFit) {
        fitFinished = true;
        if (apiClient != null) {
            try {
                apiClient.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            apiClient = null;
        }
        registerStepSensor(true);
    }

    /** The minute line of a two-line digital clock starts below the hour line. */
    private int computeShift(int baseline) {
        return baseline * settings.minuteShift / 1000;
    }

    /** Sizes a word clock's text to the bubble; returns the width it gets. */
    int applyTextLayout(int size, AppCompatTextView view) {
        layoutClockText(size, view);
        return view.getLayoutParams().width;
    }

    void unregisterBrightnessListener() {
        if (sensorRegistered && sensorManager != null) {
            sensorManager.unregisterListener(brightnessListener);
            sensorRegistered = false;
        }
    }

    /** Both pages are emptied before the layout changes (edge switch, reload). */
    void clearPanels() {
        removePanel();
        if (bubbleLayers != null)
            for (FrameLayout layer : bubbleLayers)
                if (layer != null) layer.removeAllViews();
        bubbleItems = null;
        bubbleCache = null;
    }

    /** Everything the service runs is stopped before it stops itself. */
    void stopAll() {
        restartOnDestroy = false;
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (timerHandler != null) timerHandler.removeCallbacksAndMessages(null);
        if (jobScheduler != null) cancelAllJobs();
        unregisterBrightnessListener();
        if (loadTask != null) loadTask.cancel(true);
    }

    /** A page could not be built: the load task runs again a little later (15 tries at most). */
    void fallbackLoad(int layer) {
        if (retryCount <= 0) retryCount = 15;
        if (--retryCount <= 0 || handler == null) return;
        final boolean first = layer == 0;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                restartLoadTask(first, !first);
            }
        }, 1000L);
    }

    /** The step bubble of a new layout shows the last reading. */
    void updateStepCount() {
        if (stepsText != null) stepCount = updateSteps(lastSnapshot);
    }

    /** Without the overlay, the panel is opened first and the pending text shown on it. */
    void showPendingCard() {
        showPanel();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showPendingText();
            }
        }, 1000);
    }

    void loadCustomFont() {
        if (!settings.fontsLoaded) settings.loadFonts();
        applyFontSettings();
    }

    /** An info row shows complication text: the face asks its complication for fresh data. */
    static void scheduleComplicationUpdate(int row) {
        if (watchFaceState == null || bubbleTags[row] == null || !bubbleTags[row].startsWith("@")) return;
        try {
            watchFaceState.requestComplicationUpdate(12000 - row);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The stand-up companion's complication shows the inactive time and the steps in it (-1: nothing to count). */
    void sendStandComplicationUpdate(long elapsed, long steps, int minSteps) {
        try {
            sendBroadcast(new Intent("stand_complication").setPackage(BubbleManager.STAND_PLUGIN)
                    .putExtra("elapsed", elapsed).putExtra("steps", steps).putExtra("cf_steps", minSteps));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A tap on the lock bubble: the panel is locked or unlocked. */
    void toggleHiddenMode() {
        locked = !locked;
        if (!locked) autoLock = false;
        lockChanged = true;
        settings.vibrate(50);
        updateLockIcons();
        if (ambientMode3) drawPanel(false, true, true);
    }

    /** A delayed show may go ahead one second after it was asked for. */
    boolean canShowNow() {
        return System.currentTimeMillis() - pendingSince > 1000L;
    }

    /** A launch or the quick panel is under way. */
    boolean isBusy() {
        return busy || settings.launching;
    }

    /** The idle time counts from now. */
    void startIdle() {
        idleSince = System.currentTimeMillis();
    }

    /** Day or night changed: brightness bar and face follow. */
    void applyDayNight() {
        updateBrightnessBar();
        if (watchFaceState != null) watchFaceState.scheduleRedraw();
    }

    /**
     * A background colour as drawn: the given colour, or for null the theme (uniform) colour or,
     * when chosen, the accent colour; opaque except while the ambient layer is active.
     */
    int resolveBackgroundColor(Integer color) {
        int c = color != null ? color : settings.useAccentColor && accentColor1 != 0 ? accentColor1 : settings.uniformColor;
        return ambientActive ? c : c | 0xff000000;
    }

    /** The root background: a transparent colour stays see-through until the panel is expanded. */
    int adjustColor(int color) {
        return (color & 0xff000000) == 0 && !isExpanded() ? color : resolveBackgroundColor(color);
    }

    /** The panel was asked to show a text (or only a refresh): rebuilt, the text shown after it. */
    void refreshLayout(String text) {
        // The face passes the tag of the bubble it was tapped on (overlayView): that bubble is tapped.
        if (text != null && overlayView != null) {
            View tapped = overlayView;
            overlayView = null;
            settings.setTarget(text.split(":"));
            handleTap(tapped, null);
            return;
        }
        if (text != null) pendingPath = text;
        rebuild(startFlags.refresh);
    }

    boolean isExpanded() {
        return settings.expanded;
    }

    /** Locked panels skip the show/hide handling and stay where they are. */
    boolean isLocked() {
        return locked;
    }

    /** Opens the panel: the window slides in, or without the overlay the host activity is started. */
    void showPanel() {
        if (overlayShown) animateTo(activeSlot);
        else launchActivity();
    }

    /** In watch face mode the face draws the panel: it is reloaded when a refresh was asked, redrawn, then overlay runs. */
    void refreshFace(Runnable overlay) {
        if (startFlags.refresh) rebuild(true);
        drawPanel(false, true, true);
        if (watchFaceState != null) watchFaceState.scheduleRedraw();
        if (overlay != null) overlay.run();
    }

    /** Brightness changed with the battery: the battery complication follows. */
    void checkBatteryUpdate() {
        if ((faceFlags & 1) != 0) updateComplication();
    }

    /** Two card texts read the same when one starts with the other's first half. */
    boolean similarText(String a, String b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) return false;
        int half = Math.min(a.length(), b.length()) / 2;
        return half > 0 && a.regionMatches(true, 0, b, 0, half);
    }

    /** Cards need location only for the weather complications; without that setting they may show. */
    boolean hasLocationPermissionOrTrue() {
        return settings.prefs.getBoolean("ignore_loc_plugin", true) || hasLocationPermission(appContext);
    }

    /** The launch animation is over: the preview goes. */
    void finishAnimation() {
        closePreview();
        animating = false;
    }

    /** Starts the voice assistant. */
    static void launchVoiceAssist(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VOICE_COMMAND).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            try {
                context.startActivity(new Intent("android.intent.action.VOICE_ASSIST").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /** The drawer edge changed (1 left, 2 right, 3 right and vertical): the face keeps that third for it. */
    static void updateEdgeTaps(int edge) {
        leftEdgeTap = edge != 1;
        rightEdgeTap = edge < 2;
    }
}
