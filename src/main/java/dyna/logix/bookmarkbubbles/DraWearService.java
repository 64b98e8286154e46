/*
 * Holds the state of a job service that is also its own touch listener and animator callback
 * target. Its static fields keep overlay layout, clock, weather, font, sound and wake settings for
 * the whole process, while its instance fields keep the views, animators, handlers, receivers and
 * runnables of one running service. Two inner helpers support it: LongPair turns "first:second"
 * text into two longs, and ColorFlags pairs a color with a derived transparency bit and seven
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
import apps.AppEntry;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import support.SupportManager;

/**
 * Extending JobService and implementing the touch, animator-update and animator-lifecycle
 * interfaces lets one object act as the scheduled job and as the receiver of those callbacks. All
 * static fields below are shared by every instance in the process and keep their values from one
 * instance to the next.
 */
public class DraWearService extends JobService implements View.OnTouchListener, ValueAnimator.AnimatorUpdateListener,
        Animator.AnimatorListener {

    // Pair of longs, parsed from "first:second" or given directly.
    class LongPair {
        long first;
        long second;

        /**
         * Splits on ':' and parses the first two pieces with Long.valueOf, which unboxes into the
         * primitive fields. For example, "120:480" gives first=120 and second=480, and "1:2:3"
         * gives 1 and 2 because extra pieces are ignored. Text with no colon throws
         * ArrayIndexOutOfBoundsException, and a non-numeric piece such as " 5" with a space throws
         * NumberFormatException.
         */
        public LongPair(String text) {
            String[] parts = text.split(":");
            first = Long.valueOf(parts[0]);
            second = Long.valueOf(parts[1]);
        }

        /**
         * Stores both values as given, with no parsing or range check.
         */
        public LongPair(long first, long second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Bundles a color int with flags. Only transparent is derived, and only setColor updates it.
     * Like LongPair, each instance keeps a reference to its enclosing service.
     */
    class ColorFlags {
        public int color;
        public boolean first = false;
        public boolean second = false;
        public boolean third = false;
        public boolean fourth = false;
        public boolean transparent = false;
        boolean fifth = false;
        boolean sixth = false;
        boolean seventh = false;

        /**
         * transparent becomes true only when the alpha byte is zero. For example, 0x00FF0000 gives
         * true and 0x80FF0000 gives false. Writing the public color field directly skips this step
         * and leaves transparent stale.
         */
        public void setColor(int color) {
            this.color = color;
            transparent = Color.alpha(color) == 0;
        }

        // Clears every flag except the color and its transparency.
        public void reset() {
            // Leaves color and transparent alone, so after reset the transparency result from the
            // last setColor call still matches color.
            seventh = false;
            sixth = false;
            fifth = false;
            fourth = false;
            third = false;
            second = false;
            first = false;
        }
    }
    /**
     * Static fields with no initializer start at 0, false or null, and readers see those defaults
     * until some code assigns them.
     */
    public static int gridColumns;
    public static int gridRows;
    public static int iconSizePx;
    public static int iconMarginPx;
    public static int labelSizePx;
    public static int bottomBarHeight;
    public static boolean ambientActive;
    public static int screenWidth;
    public static int screenHeight;
    public static int screenRadius;
    public static long lastShownTime;
    public static int weatherCode;
    public static int textColor;
    public static int accentColor;
    public static int defaultBackgroundColor;
    public static int highlightColor;
    public static int overlayX;
    public static int overlayY;
    public static int stepCount;
    public static Bitmap wallpaperBitmap;
    // Overlay window type: application overlay on newer releases, phone window before that.
    public static final int OVERLAY_WINDOW_TYPE = Build.VERSION.SDK_INT > 25 ? 2038 : 2002;
    public static long autoCloseDelay = 780000L;
    public static int visibleRows = 5;
    public static View overlayView = null;
    public static boolean showLabels = true;
    public static int columnsPortrait = 3;
    public static int columnsLandscape = 3;
    public static boolean vibrateOnTap = true;
    public static boolean animateOpen = true;
    public static int[] customColors = null;
    public static int themeIndex = 0;
    public static boolean showClock = true;
    public static boolean ambientMode = false;
    public static long lastTouchTime = 0L;
    public static long lastOpenTime = 0L;
    public static int openCount = 0;
    public static boolean isOpen = false;
    public static boolean isClosing = false;
    public static boolean isDragging = false;
    public static boolean isLocked = false;
    public static int currentPage = -3;
    public static boolean needsRefresh = false;
    public static boolean hasOverlayPermission = false;
    public static boolean firstRun = true;
    public static String lastPackage = null;
    /**
     * dateLabels, timeTextViews, timeTexts and pressedStates all have length two, so index 0 and
     * index 1 are their only valid slots.
     */
    public static String[] dateLabels = {"", ""};
    /**
     * A static reference keeps the referenced service reachable, and so its views and handlers
     * too, until the field is set back to null. activeService below does the same.
     */
    public static DraWearService instance = null;
    public static String separator = "~";
    public static byte displayMode = 0;
    public static boolean serviceRunning = false;
    public static FrameLayout rootLayout = null;
    public static boolean isScrolling = false;
    public static PanelState panelState = null;
    /**
     * One shared Point object, so a change through this reference is seen by every holder of it
     * unless the field is replaced.
     */
    public static Point touchPoint = new Point(0, 0);
    public static boolean screenOff = false;
    static int retryCount = 0;
    public static long lastRefreshTime = 0L;
    public static FrameLayout[] bubbleFrames = null;
    public static FrameLayout clockFrame = null;
    public static TextView[] timeTextViews = {null, null};
    /**
     * A 2x2 array whose four Paint slots start null, so each one must be assigned before it is
     * drawn with.
     */
    public static Paint[][] textPaints = {{null, null}, {null, null}};
    public static String[] timeTexts = {null, null};
    public static boolean is24Hour = false;
    static ClockHelper clockHelper = null;
    public static LayoutHelper layoutHelper = null;
    public static boolean showSeconds = false;
    public static boolean showDate = false;
    public static boolean showBattery = false;
    public static boolean showWeather = false;
    public static int selectedIndex = -1;
    public static BubbleWatchFaceService.FaceEngine faceEngine = null;
    public static boolean isCharging = false;
    public static boolean isMuted = false;
    public static long chargeStartTime = 0L;
    /**
     * -16777216 is 0xFF000000, the same value as Color.BLACK: fully opaque black.
     */
    public static int clockColor = -16777216;
    public static long lastBatteryTime = 0L;
    public static long lastWeatherTime = 0L;
    static boolean weatherPending = false;
    public static boolean locationEnabled = false;
    public static boolean useMetric = false;
    static boolean useCelsius = true;
    public static boolean showSteps = false;
    public static boolean showHeartRate = false;
    public static boolean showNotifications = false;
    public static boolean showIcons = true;
    /**
     * 16777215 is 0x00FFFFFF, which is white with alpha zero. Passed to ColorFlags.setColor, it
     * would set transparent to true.
     */
    public static int glowColor = 16777215;
    public static boolean darkTheme = false;
    private static int wakeCount = 0;
    public static int hourDigits = 2;
    public static int minuteDigits = 2;
    public static DraWearService activeService = null;
    public static boolean isPaused = false;
    public static boolean isReady = false;
    /**
     * A LinkedList keeps items in the order they were added and allows cheap removal at the head.
     * The list object is created once and shared by all users of the class.
     */
    public static List<QueuedItem> pendingItems = new LinkedList<>();
    public static Set<String> hiddenPackages = null;
    public static boolean isPlaying = false;
    public static MediaPlayer mediaPlayer = null;
    public static boolean soundEnabled = false;
    public static boolean tickSoundEnabled = false;
    public static boolean hapticsEnabled = true;
    public static long lastSoundTime = 0L;
    /**
     * The lock is private but wakeLockHeld is public and separate, so the flag matches the lock's
     * real state only where code updates both together.
     */
    private static PowerManager.WakeLock wakeLock = null;
    public static boolean wakeLockHeld = false;
    public static int lastMinute = -1;
    public static boolean hourlyChime = false;
    public static boolean chimePlayed = false;
    public static String weatherText = null;
    public static long weatherUpdateTime = 0L;
    public static boolean weatherLoading = false;
    public static boolean weatherFailed = false;
    public static FrameLayout weatherFrame = null;
    public static StringBuilder logBuilder = null;
    public static int temperature = -1;
    public static int humidity = 0;
    public static boolean autoLocation = true;
    static int locationRetries = 0;
    static long lastLocationTime = 0L;
    static Bitmap weatherBitmap = null;
    static boolean locationRequested = false;
    public static boolean showAnimations = true;
    static long sunriseTime = 0L;
    static long sunsetTime = 0L;
    static int weatherIconIndex = -1;
    /**
     * fontNames, fontLoaders and fontLoadTimes form two-slot arrays. The loader slots start null
     * and the times start at 0 until they are assigned.
     */
    static String[] fontNames = {"x", "x"};
    static Runnable[] fontLoaders = {null, null};
    static long[] fontLoadTimes = {0L, 0L};
    public static String currentFont = "";
    // Per font: name key followed by four layout metrics.
    static final Object[][] FONT_METRICS = {{"banner", 180, 280, 549, 0}, {"bodiem", 180, 226, 368, 10},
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
    public static int fontIndex = 0;
    public static boolean fontLoaded = false;
    public static boolean fontFailed = false;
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
    /**
     * 255 is the top of the 0 to 255 alpha range, which means fully opaque.
     */
    public static int backgroundAlpha = 255;
    public static GradientDrawable sharedBackground = null;
    /**
     * From here on, fields belong to a single service instance and default to 0, false or null
     * unless they have an initializer.
     */
    protected int panelWidth;
    private int lastX;
    private int contentHeight;
    private int lastY;
    private int contentWidth;
    private int startX;
    private int startY;
    private int bubbleSize;
    private int touchSlop;
    long sensorTimestamp;
    private ComponentName componentName;
    GoogleApiClient wearableClient;
    private PowerManager powerManager;
    boolean clientConnected;
    Context context;
    public ServiceHelper serviceHelper;
    boolean locationConnected;
    private SupportManager supportManager;
    long lastLocationRequest;
    myHScrollbar scrollbar;
    float touchDownX;
    float touchDownY;
    View headerView;
    View weatherView;
    private boolean initialized;
    View footerView;
    View forecastView;
    int weatherWidth;
    int weatherHeight;
    Paint iconPaint;
    int forecastWidth;
    int forecastHeight;
    private ContentResolver contentResolver;
    int forecastColumns;
    int forecastRows;
    protected WindowManager windowManager;
    int scrollPosition;
    int forecastIndex;
    protected WindowManager.LayoutParams layoutParams;
    private View brightnessPanel;
    boolean forecastShown;
    int gravity;
    private View opacityPanel;
    public String selectedPackage;
    boolean forecastLoaded;
    private SeekBar brightnessSeekBar;
    private SeekBar opacitySeekBar;
    private int itemCount;
    private int visibleCount;
    private ImageView brightnessIcon;
    private int firstVisible;
    public FrameLayout scrollContainer;
    private float density;
    private FrameLayout.LayoutParams containerParams;
    protected List<ResolveInfo> appList;
    private List<Integer> hiddenIds;
    float scale;
    /**
     * An array of generic lists, so each element is null until a list is allocated for that slot,
     * and the array length fixes how many slots exist.
     */
    List<Integer>[] pageItems;
    float offsetX;
    int[] pageSizes;
    private Canvas canvas;
    float offsetY;
    private boolean scrolled;
    /**
     * Holds LongPair values, which can come from "a:b" text through the parsing constructor or
     * from two longs.
     */
    List<LongPair> timeRanges;
    boolean dimmed;
    private List<AppEntry> appEntries;
    int dimLevel;
    private int maxBubbles;
    int bubbleCount;
    int dimDelay;
    public Handler handler;
    private Handler backgroundHandler;
    int columns;
    /**
     * Evaluated per instance from the runtime class, so a subclass instance gets its own simple
     * name, not this class's.
     */
    private String tag = getClass().getSimpleName();
    /**
     * A per-instance delay, separate from the static autoCloseDelay. Changing one does not affect
     * the other.
     */
    long closeDelay = 8200L;
    /**
     * Both animators are created when the service object is built, so they are never null. Their
     * values, durations and listeners are not set here. The revealing and fading flags that follow
     * start false.
     */
    private ValueAnimator revealAnimator = new ValueAnimator();
    private ValueAnimator fadeAnimator = new ValueAnimator();
    private boolean revealing = false;
    private boolean fading = false;
    private boolean[] pressedStates = {false, false};
    public boolean active;
    private int pageIndex;
    int rows;
    private GradientDrawable bubbleBackground;
    private GradientDrawable highlightBackground;
    private GradientDrawable pressedBackground;
    private ImageView closeButton;
    private ImageView settingsButton;
    private ImageView upButton;
    private ImageView downButton;
    private ImageView lockButton;
    TextView titleText;
    TextView subtitleText;
    private GradientDrawable titleBackground;
    private GradientDrawable subtitleBackground;
    private GradientDrawable clockBackground;
    private TextView dateText;
    private TextView batteryText;
    public View clockView;
    public DynamicAnalogClock analogClock;
    int clockSize;
    private boolean clockVisible;
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    long openTime;
    private int marginBottom;
    private boolean centered;
    private ImageView weatherIcon;
    private ImageView backgroundImage;
    private int fillColor;
    SensorManager sensorManager;
    Sensor stepSensor;
    private boolean sensorRegistered;
    private long touchStartTime;
    private long touchEndTime;
    private int touchCount;
    int scrollX;
    private int scrollY;
    private boolean longPressed;
    int animationStep;
    private boolean receiverRegistered;
    private boolean jobScheduled;
    private JobScheduler jobScheduler;
    private BootReceiver bootReceiver;
    private boolean bootReceiverRegistered;
    protected boolean overlayAdded;
    private FrameLayout.LayoutParams clockParams;
    private int clockMargin;
    public ImageView[] bubbleIcons;
    SimpleDateFormat dateFormat;
    /**
     * A ColorFlags instance is tied to this service through its enclosing reference. colorsLoaded
     * starts false until it is assigned.
     */
    ColorFlags colorFlags;
    boolean colorsLoaded;
    private Bitmap iconBitmap;
    String timeText;
    String dateString;
    boolean timeChanged;
    boolean dateChanged;
    private Runnable clockTicker;
    private boolean tickerRunning;
    Drawable wallpaperDrawable;
    int wallpaperColor;
    protected View.OnClickListener iconClickListener;
    BitmapDrawable iconDrawable;
    Runnable hideRunnable;
    long hideTime;
    long showTime;
    boolean hideScheduled;
    boolean showScheduled;
    long lastTickTime;
    boolean screenOn;
    boolean interactive;
    boolean ambientEntered;
    boolean ambientExited;
    long ambientTime;
    BroadcastReceiver screenReceiver;
    Runnable ambientRunnable;
    boolean ambientScheduled;
    Runnable batteryRunnable;
    boolean batteryScheduled;
    Runnable weatherRunnable;
    BroadcastReceiver batteryReceiver;
    long batteryTime;
    long chargeTime;
    String batteryStatus;
    public Runnable closeRunnable;
    boolean closePending;
    int closeCount;
    Runnable scrollUpRunnable;
    Runnable scrollDownRunnable;
    Runnable scrollLeftRunnable;
    Runnable scrollRightRunnable;
    private boolean scrollingUp;
    private boolean scrollingDown;
    private View.OnScrollChangeListener verticalScrollListener;
    private View.OnScrollChangeListener horizontalScrollListener;
    public View.OnTouchListener touchListener;
    /**
     * A final field with no initializer must be assigned exactly once during construction, or the
     * class will not compile. The same holds for startTime.
     */
    final Runnable refreshRunnable;
    Runnable updateRunnable;
    Runnable layoutRunnable;
    LoaderTask loaderTask;
    boolean loading;
    boolean loaded;
    boolean loadFailed;
    Runnable loadRunnable;
    /**
     * Starts null. allEntries, the offset arrays, itemColors and itemVisible must all be allocated
     * before they are indexed.
     */
    private ArrayList<AppEntry> allEntries;
    private int[] rowOffsets;
    private int[] columnOffsets;
    private int[] itemColors;
    private boolean[] itemVisible;
    String searchText;
    int searchIndex;
    boolean searching;
    Runnable searchRunnable;
    /**
     * Assigned once at construction, so it records a fixed per-instance value that later code can
     * compare against.
     */
    final long startTime;
    long lastDrawTime;
    long frameTime;
    int frameCount;
    private int fps;
    long lastStepTime;
    private SensorEventListener stepListener;
    private SensorEventListener heartRateListener;
    int heartRate;
    boolean heartRateActive;
    private BroadcastReceiver packageReceiver;
    View.OnClickListener weatherClickListener;
    View.OnClickListener forecastClickListener;
    int forecastDays;
    boolean weatherExpanded;
    boolean forecastExpanded;
    int weatherColor;
    Runnable forecastRunnable;
    ViewGroup weatherContainer;
    /**
     * The location client, its connection callbacks and the location callback below are separate
     * fields from wearableClient, and all start null until assigned.
     */
    GoogleApiClient locationClient;
    GoogleApiClient.ConnectionCallbacks locationCallbacks;
    LocationCallback locationCallback;
}
