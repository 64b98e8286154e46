/*
 * Builds and runs an edge overlay of bubbles, or a full-screen ambient layer, from stored
 * preferences. onCreate reads preferences, sends first-run or permission-less users to the intro
 * or permission activities and returns early, then picks the edge and stripe width, restores step
 * records, and inflates a layout that it either adds as an overlay window or announces with a
 * "root_ready" local broadcast. Many static fields carry mode flags and live objects for other
 * classes to read. onDestroy reverses the registrations, clears static references and may start
 * the service again when restartOnDestroy is set.
 */
package dyna.logix.bookmarkbubbles;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import common.BubbleConstants;
import common.PrefsEditor;
import localbroadcast.BroadcastSender;

/**
 * The service registers itself as the touch listener of the root layout (outside ambient mode) and
 * as the update and lifecycle listener of both fade animators.
 */
public class DraWearService extends JobService implements View.OnTouchListener,
        ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
    /**
     * On API 26 and later, overlays must use TYPE_APPLICATION_OVERLAY, so TYPE_PHONE is used only
     * below that level.
     */
    public static final int overlayWindowType =
            Build.VERSION.SDK_INT > 25
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
    /**
     * Starts at 780000 ms. onCreate sets it to 390000 ms or 780000 ms depending on the
     * "stand_high" preference.
     */
    public static long idleTimeout = TimeUnit.MINUTES.toMillis(13);
    /**
     * bubbleCount2 is read when baseWidth is computed, before onCreate sets it to 5 or 15, so that
     * width uses the value left by the previous instance, which is 5 on the first creation.
     */
    public static int bubbleCount2 = 5, fullHeight, bandHeight;

    public static boolean canAnimate = true;
    /**
     * Both hold wall-clock milliseconds from System.currentTimeMillis.
     */
    public static long chargeEndTime = 0, inactiveUntil = 0;

    /**
     * Read and reset at the end of onDestroy to decide whether to start the service again.
     */
    static boolean restartOnDestroy = false;

    public static boolean
            fullyShown = false,
            dayNightEnabled = false,
            dimmed = false, locked = false, autoLock = false,
            reducedSensitivity = false, cancelled = false,
            ambientMode3 = false,
            fastSampling = false, throttleEnabled = true,
            cardEnabled = false, clearBackground = false, minuteColorMode = false;
    public static BubbleRecord ambientLayer = null;

    public static FrameLayout rootLayout = null;

    public static boolean busy = false;
    public static boolean overlayShown = false, serviceAlive = false;
    public static Point screenSize = new Point(0, 0);
    public static Bitmap backgroundBitmap2;
    public static boolean rightSide = false;

    /**
     * Assigned in onCreate only after the first-run and permission checks have passed.
     */
    public static DraWearService instance2 = null;
    public static long burnInInterval = 0;
    public static int normalHeight = -1;
    static HandlerHolder bubbleView2 = null;
    private static PowerManager.WakeLock wakeLock = null;
    public static int backgroundColor = Color.BLACK, complicationMinutes;
    static boolean dimEnabled = false;
    Context appContext;


    public BubbleManager settings;

    int currentPosition, bottomInset;
    private int animStep;
    List<StepRecord> stepRecords;
    public Handler handler;
    private int baseWidth, cardHeight, halfWidth;
    boolean gestureActive, animating2, gestureBlocked, ambientMode;
    boolean ambientAllowed, cardVisible;
    private boolean drawerEnabled, closeRequested;
    String loadDate;
    myHScrollbar scrollBar;
    private View anchorView2;
    protected boolean verticalLayout;
    ViewGroup rootView;
    public FrameLayout scrollContainer;
    Paint meshPaint;
    protected WindowManager windowManager;
    protected WindowManager.LayoutParams layoutParams;
    private boolean[] flagArray = new boolean[]{false, false};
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
    private BroadcastSender localBroadcaster;
    private Runnable autoCloseRunnable;
    Runnable hideIconRunnable;
    private Canvas canvas;
    private ContentResolver resolver;
    private Handler timerHandler;
    private boolean[] flags;
    private String tag = getClass().getSimpleName();
    private View.OnScrollChangeListener scrollChangeListener;
    private ValueAnimator fadeInAnimator = new ValueAnimator();
    private ValueAnimator fadeOutAnimator = new ValueAnimator();
    private BroadcastReceiver screenReceiver;
    BroadcastReceiver alarmReceiver;

    private GradientDrawable gradientDrawable;
    private int ambientOffset;
    private int ringWidth;

    @Override
    public void onCreate() {
        serviceAlive = true;
        appContext = this;
        settings = new BubbleManager(this, 0);

        // Sends the data request broadcast off the main thread. It runs before the first-run
        // check, so it fires even when onCreate returns early.
        new FetchSettingsTask().execute();

        localBroadcaster = BroadcastSender.getInstance(this);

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
        idleTimeout = settings.prefs.getBoolean("stand_high", BubbleConstants.standHighDefault) ? 390000L : 780000L;
        instance2 = this;
        // With edge 0 and no ambient, busy or card mode, only the static flags above are set, and
        // no handlers, views or receivers are created.
        if (settings.prefs.getInt("edge", 1) == 0 && !ambientMode3 && !busy && !cardEnabled) return;
        handler = new Handler();
        timerHandler = new Handler();
        resolver = getContentResolver();
        jobScheduler = (JobScheduler) getSystemService("jobscheduler");
        componentName = new ComponentName(this, DraWearService.class);
        new androidx.work.Configuration.Builder().setJobSchedulerJobIdRange(7200, 9200);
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
        PrefsEditor editor = settings.prefs.edit();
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
            ambientLayer = new BubbleRecord(this);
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

        BubbleConstants.startServiceCompat(appContext, new Intent(appContext, AppSenderService.class).putExtra("/fetch_settings", true));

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

    /**
     * One stored step entry: a start time and a step count.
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


}
