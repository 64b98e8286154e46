/*
 * Runs an overlay launcher as a job service and keeps most of its state in static fields, which
 * resetAll puts back to their defaults while dropping the single live instance. The brightness
 * panel ties a seek bar and two buttons to one of three targets, chosen by brightnessMode: the
 * system screen_brightness setting, the ambient dim level, or the alpha of the favorites
 * background. Saves are delayed by reposting saveBrightnessRunnable on handler. Charge tracking
 * ends by storing the step samples and the end time in one edit and may then raise an alert. Step
 * refresh goes through Google Fit when enabled and otherwise straight to finishStepRefresh.
 */
package dyna.logix.bookmarkbubbles;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobService;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import common.BubbleEntry;
import common.PrefsEditor;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DraWearService extends JobService implements View.OnTouchListener, ValueAnimator.AnimatorUpdateListener,
        Animator.AnimatorListener {
    public static Bitmap backgroundBitmap;
    /**
     * The window type used for the overlay is chosen once, at class load, from the SDK level: one
     * value above 25 and another at 25 or below.
     */
    public static final int overlayWindowType = Build.VERSION.SDK_INT > 25 ? 2038 : 2002;
    /**
     * resetAll restores this same default, so a value changed at run time lasts only until the
     * next reset.
     */
    public static long idleTimeoutMs = 780000L;
    public static int retryLimit = 5;
    public static View currentView = null;
    public static boolean veilCentered = true;
    public static int columnCount = 3;
    public static int rowCount = 3;
    public static boolean showLabels = true;
    public static boolean showIcons = true;
    public static int[] colorPalette = null;
    public static int pageIndex = 0;
    public static boolean firstLaunch = true;
    public static boolean refreshPending = false;
    public static long chargeEndTime = 0L;
    public static long chargeStartTime = 0L;
    public static int batteryLevel = 0;
    public static boolean screenLocked = false;
    public static boolean inCall = false;
    public static boolean musicActive = false;
    public static boolean editMode = false;
    /**
     * The starting value -3 is also what resetAll restores.
     */
    public static int lastRotation = -3;
    public static boolean dragging = false;
    public static boolean scrolling = false;
    public static boolean animationsEnabled = true;
    public static DraWearService activeService = null;
    public static boolean overlayPaused = false;
    public static FrameLayout overlayRoot = null;
    public static boolean overlayAttached = false;
    public static HostActivity hostActivity = null;
    public static Point screenSize = new Point(0, 0);
    public static boolean scrollToEnd = false;
    static int homeScrollX = 0;
    public static long lastTouchTime = 0L;
    public static FrameLayout[] pageLayouts = null;
    public static FrameLayout shadowLayout = null;
    public static Panel currentPanel = null;
    public static boolean ambientMode = false;
    public static boolean keyboardShown = false;
    public static int selectedIndex = -1;
    public static boolean wristGesture = false;
    public static boolean tiltActive = false;
    public static long lastWakeTime = 0L;
    /**
     * The high byte is the alpha that the seek bar rewrites in mode 1, keeping the low 24 colour
     * bits; the full value is stored under bg_favorites.
     */
    public static int favoritesBackground = -16777216;
    public static long lastScreenOn = 0L;
    public static long lastScreenOff = 0L;
    static boolean reloadNeeded = false;
    static boolean soundEnabled = true;
    public static boolean vibrating = false;
    public static boolean torchOn = false;
    public static boolean flashlightMode = false;
    public static boolean autoHide = true;
    public static int textColor = 16777215;
    public static boolean started = false;
    private static int startCount = 0;
    public static int textLines = 2;
    /**
     * This is the one live service that the static helpers cancelPendingRunnable and resetAll act
     * on; resetAll sets it to null, after which both skip their instance work.
     */
    public static DraWearService instance = null;
    public static boolean theaterMode = false;
    public static boolean silentMode = false;
    /**
     * resetAll assigns a new list rather than clearing this one, so any code still holding the old
     * list keeps its items.
     */
    public static List<QueuedItem> queuedItems = new LinkedList<>();
    public static Set<String> hiddenPackages = null;
    public static boolean playing = false;
    public static MediaPlayer mediaPlayer = null;
    public static boolean alarmActive = false;
    public static boolean timerActive = false;
    public static boolean notificationsEnabled = true;
    public static long lastNotificationTime = 0L;
    private static PowerManager.WakeLock wakeLock = null;
    public static boolean wakeLockHeld = false;
    public static int lastLevel = -1;
    public static boolean lowBattery = false;
    public static boolean pluggedIn = false;
    public static String lastPackage = null;
    public static long lastLaunchTime = 0L;
    public static int lastPage = -1;
    public static int badgeCount = 0;
    public static boolean showBadges = true;
    static int toastCount = 0;
    static long lastToastTime = 0L;
    static Bitmap snapshotBitmap = null;
    static boolean shuttingDown = false;
    public static boolean clockVisible = true;
    static long lastStepTime = 0L;
    static long lastStepSync = 0L;
    static int lastStepCount = -1;
    public static String statusText = "";
    public static int stepGoal = 0;
    public static boolean chargeTracking = false;
    public static boolean useGoogleFit = false;
    /**
     * Stays within 40..255 when set from the bar in ambient mode. In the other mode it is derived
     * as progress*235/128+20, capped at 255.
     */
    public static int ambientDim = 255;
    public static GradientDrawable veilDrawable = null;
    /**
     * Width of the clock; onStopTrackingTouch uses it to centre a partial veil on round screens.
     */
    private int clockWidth;
    GoogleApiClient fitClient;
    boolean fitFinished;
    Context context;
    public BubbleHelper helper;
    boolean nightMode;
    long touchStartTime;
    View headerView;
    int panelWidth;
    int panelHeight;
    private ContentResolver contentResolver;
    int iconSize;
    int iconSpacing;
    protected WindowManager windowManager;
    int firstVisible;
    int lastVisible;
    private View brightnessPanel;
    int bubbleSize;
    private SeekBar brightnessBar;
    private int touchSlop;
    private ImageView ambientBrightButton;
    public FrameLayout scrollLayout;
    private FrameLayout.LayoutParams layoutParams;
    private List<Integer> itemOrder;
    List<Integer>[] pageOrders;
    /**
     * Serialized by putStoredSteps and parsed back one pair at a time by the StepRecord string
     * constructor.
     */
    List<StepRecord> stepRecords;
    private List<BubbleEntry> entries;
    /**
     * Current veil width; onStopTrackingTouch compares it with a freshly computed width and
     * reapplies the veil only when they differ.
     */
    private int veilWidth;
    /**
     * setupBrightnessPanel sets this to -1 when a light sensor exists and 0 otherwise. Value 1
     * sends the bar to the ambient dim or the background alpha instead of the system setting.
     */
    int brightnessMode;
    public Handler handler;
    long hideDelay = 8200L;
    private ValueAnimator animator = new ValueAnimator();
    private boolean animating = false;
    private boolean reverseAnimation = false;
    int endScrollX;
    private GradientDrawable backgroundDrawable;
    public View floatingView;
    int brightnessLevel;
    private boolean moved;
    long downTime;
    private int startY;
    /**
     * When set, and brightnessLevel is below 16, it raises the lowest bar value written to the
     * system from 21 to 30.
     */
    private boolean limitLowBrightness;
    private ImageView autoBrightButton;
    private long lastScrollTime;
    private int startX;
    protected boolean verticalScroll;
    boolean longPressed;
    boolean swiped;
    boolean pendingPosted;
    /**
     * pendingPosted records whether this runnable is queued, so cancelPendingRunnable removes it
     * only when needed.
     */
    Runnable pendingRunnable;
    Runnable autoHideRunnable;
    private View.OnScrollChangeListener scrollListener;
    private View.OnScrollChangeListener pageScrollListener;
    Runnable updateRunnable;
    StepCountTask stepTask;
    boolean chargeNotified;
    private ArrayList<BubbleEntry> allEntries;
    long nextCheckTime;
    int chargeAlertMode;
    View.OnClickListener brightnessClickListener;
    /**
     * Counts quick taps on the bar; every third one shows the drag hint toast.
     */
    int tapCount;
    boolean hasLightSensor;
    boolean autoBrightness;
    /**
     * Each user change removes this runnable and posts it again, so it runs only once the bar has
     * been still for the delay.
     */
    Runnable saveBrightnessRunnable;
    GoogleApiClient googleClient;

    /** A stored step count sample: time and step total. */
    class StepRecord {
        long time;
        long steps;

        /**
         * Parses one "time:steps" pair as written by putStoredSteps. Text without a colon or with
         * non-numeric parts throws rather than giving a record.
         */
        public StepRecord(String stored) {
            String[] parts = stored.split(":");
            time = Long.valueOf(parts[0]);
            steps = Long.valueOf(parts[1]);
        }

        public StepRecord(long time, long steps) {
            this.time = time;
            this.steps = steps;
        }
    }

    /**
     * Needs overlayRoot already inflated and helper and brightnessClickListener already set,
     * because it looks up views and attaches listeners at once.
     */
    private void setupBrightnessPanel() {
        Sensor lightSensor = ((SensorManager) context.getSystemService("sensor")).getDefaultSensor(5);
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
        ambientDim = helper.prefs.getInt("dim_ambient", 255);
        brightnessPanel = overlayRoot.findViewById(R.id.brightness);
        (brightnessBar = (SeekBar) overlayRoot.findViewById(R.id.seek_brightness)).setMax(275);
        autoBrightButton = (ImageView) overlayRoot.findViewById(R.id.auto_bright);
        ambientBrightButton = (ImageView) overlayRoot.findViewById(R.id.ambient_bright);
        autoBrightButton.setOnClickListener(brightnessClickListener);
        // Because brightnessMode is -1 only when a sensor exists, the ambient button gets a click
        // listener only without a sensor and long-click listeners only with one.
        if (brightnessMode != -1) {
            ambientBrightButton.setOnClickListener(brightnessClickListener);
        }
        if (hasLightSensor) {
            // A long press vibrates, records that the gesture was found by storing
            // long_pressed_brightness, and switches with onBrightnessLongPress(true); the ambient
            // button does the same with false.
            autoBrightButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    DraWearService.this.helper.vibrate(100);
                    DraWearService.this.onBrightnessLongPress(true);
                    DraWearService.this.helper.prefs.edit().putBoolean("long_pressed_brightness", true).apply();
                    return true;
                }
            });
            ambientBrightButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    DraWearService.this.helper.vibrate(100);
                    DraWearService.this.helper.prefs.edit().putBoolean("long_pressed_brightness", true).apply();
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
                        if (DraWearService.ambientMode) {
                            // When auto brightness is on, changes in the first 50 ms after touch
                            // start are ignored, so a tap's jump does not set the dim.
                            if (!service1.autoBrightness || System.currentTimeMillis() - DraWearService.this.touchStartTime > 50L) {
                                DraWearService.this.helper.prefs.edit()
                                        .putInt("dim_ambient", DraWearService.ambientDim = Math.max(Math.min(progress, 255), 40))
                                        .apply();
                                DraWearService service2 = DraWearService.this;
                                if (service2.nightMode) {
                                    int dim = DraWearService.ambientDim;
                                    // With a light sensor this applies the dim unchanged. Without
                                    // one it is capped by the night level scaled the same way:
                                    // bright_night 64 gives 64*235/128+20 = 137, so a dim of 200
                                    // is applied as 137.
                                    service2.applyAmbientDim(Math.min(dim,
                                            service2.hasLightSensor ? dim
                                            : Math.min(service2.helper.prefs.getInt("bright_night", -1) * 235 / 128 + 20, 255)));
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
                            DraWearService.favoritesBackground = DraWearService.favoritesBackground & 0xffffff | alpha << 24;
                            service1.helper.prefs.edit().putInt("bg_favorites", DraWearService.favoritesBackground).apply();
                            DraWearService.overlayRoot.setBackgroundColor(DraWearService.favoritesBackground);
                        }
                        DraWearService service2 = DraWearService.this;
                        // Saving waits 1000 ms after the last move.
                        service2.handler.postDelayed(service2.saveBrightnessRunnable, 1000L);
                    } else {
                        long currentTimeMillis = System.currentTimeMillis();
                        DraWearService service2 = DraWearService.this;
                        // Within 50 ms of touch start, nothing is written and the save is posted
                        // after only 50 ms, so a tap's jump is not written directly.
                        if (currentTimeMillis - service2.touchStartTime > 50L) {
                            // Floors progress at 21, or 30 under limitLowBrightness, so the value
                            // written after subtracting 20 is at least 1 or 10. Progress 100
                            // writes 80, and 275 writes 255.
                            int max = Math.max(progress, service2.limitLowBrightness && DraWearService.this.brightnessLevel < 16 ? 30 : 21);
                            DraWearService service3 = DraWearService.this;
                            BegForPermission.writeSetting(service3.context, service3.helper.prefs, service3.contentResolver, "screen_brightness", max - 20);
                            // Stores the raw progress under the day or night key, chosen by
                            // nightMode, not the value written to the system.
                            DraWearService.this.helper.prefs.edit().putInt(!DraWearService.this.nightMode ? "bright_day" : nightKey, progress)
                                    .apply();
                            DraWearService service4 = DraWearService.this;
                            // The default is on when there is no light sensor. It then keeps the
                            // ambient dim in step: progress 64 gives 64*235/128+20 = 137, and 128
                            // or more gives 255.
                            if (service4.helper.prefs.getBoolean("ambient_brightness", !service4.hasLightSensor)) {
                                DraWearService.this.helper.prefs.edit()
                                        .putInt("dim_ambient", DraWearService.ambientDim = Math.min(progress * 235 / 128 + 20, 255))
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
                DraWearService.this.touchStartTime = System.currentTimeMillis();
                DraWearService service = DraWearService.this;
                service.handler.removeCallbacks(service.autoHideRunnable);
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
                    if (currentTimeMillis - service1.touchStartTime < 50L) {
                        // The toast shows on the third, sixth and later multiples of three quick
                        // taps.
                        if (++service1.tapCount % 3 == 0) {
                            DraWearService.showToast(service1.context, R.string.drag_bar, 0,
                                    R.drawable.ic_brightness_medium_24dp);
                        }
                        DraWearService.this.showBrightnessHint();
                        DraWearService.this.touchStartTime = 0L;
                        return;
                    }
                }
                DraWearService service1 = DraWearService.this;
                // Veil handling runs only in mode 1 outside ambient mode, with the veil enabled
                // and the first page layout present. Any other case resets the tap counter
                // instead.
                if (service1.brightnessMode == 1 && !DraWearService.ambientMode && service1.helper.veilEnabled && DraWearService.pageLayouts[0] != null) {
                    int color = DraWearService.favoritesBackground;
                    // The veil stays off when the background is fully transparent or its alpha is
                    // above 224. Only an alpha of 1..224 turns it on.
                    if ((~0xffffff & color) == 0 || color >>> 24 > 224) {
                        veilOn = 0;
                    }
                    // An active veil covers the full screen width. Otherwise, on a centred round
                    // screen, the margin beside the clock is used, e.g. (400-240)/2 = 80; in all
                    // other cases the width is 0.
                    int width = veilOn != 0 ? DraWearService.screenSize.x
                            : BubbleEntry.roundScreen && DraWearService.veilCentered ? (DraWearService.screenSize.x - service1.clockWidth) / 2 : 0;
                    if (DraWearService.this.veilWidth != width) {
                        DraWearService service2 = DraWearService.this;
                        Toast.makeText(service2.context,
                                service2.getString(veilOn != 0 ? R.string.veil_on
                                : R.string.veil_off), 0).show();
                        // The toast and the reapplied veil happen only when the width actually
                        // changes, so repeated releases at the same level stay quiet.
                        DraWearService.this.applyVeil(false);
                    }
                } else {
                    service1.tapCount = 0;
                }
                DraWearService.this.touchStartTime = 0L;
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
        if (chargeTracking) {
            chargeStartTime = 0L;
            chargeTracking = false;
            // A charge end time of -1 or lower skips saving, so the step samples and the new end
            // time are stored in one apply only from 0 upward.
            if (DraWearService.chargeEndTime > -1L) {
                PrefsEditor editor = putStoredSteps(helper.prefs.edit());
                DraWearService.chargeEndTime = endTime;
                editor.putLong("chargeend2", endTime).apply();
            }
            NotificationManager systemService = (NotificationManager) getSystemService("notification");
            // The pref defaults to 1, so the charge notification is cancelled unless cf_notify was
            // set to 0 or below.
            if (helper.prefs.getInt("cf_notify", 1) > 0) {
                NotificationManagerCompat.from(context).cancel(7171);
            }
            // alert only when do-not-disturb is off or allows all interruptions
            if (helper.prefs.getInt("cf_dnd", 0) == 0 || systemService.getCurrentInterruptionFilter() <= 1) {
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
        if (useGoogleFit && !skipFit) {
            try {
                (fitClient = new GoogleApiClient.Builder(this).useDefaultAccount().addApi(Fitness.HISTORY_API)
                        .addApi(Fitness.RECORDING_API)
                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        DraWearService.this.finishStepRefresh(false);
                    }
                }).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        new FitHistoryTask().execute();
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
            DraWearService service = instance;
            if (service == null || !service.pendingPosted) {
                return;
            }
            service.handler.removeCallbacks(service.pendingRunnable);
            instance.pendingPosted = false;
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
        Bitmap bitmap = helper.bubbleBitmap;
        if (bitmap != null) {
            bubbleView.setImageBitmap(bitmap);
            helper.styleBubble(view);
        }
        return bubbleView;
    }

    /** Stores the step samples as space separated "time:steps" pairs. */
    private PrefsEditor putStoredSteps(PrefsEditor editor) {
        StringBuilder builder = new StringBuilder();
        for (StepRecord record : stepRecords) {
            builder.append(record.time);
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
        DraWearService service = instance;
        if (service != null) {
            View view = service.floatingView;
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
        if (overlayAttached) {
            DraWearService service1 = instance;
            if (service1 != null) {
                FrameLayout layout = overlayRoot;
                if (layout != null) {
                    try {
                        service1.windowManager.removeView(layout);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
        instance = null;
        activeService = null;
        started = false;
        backgroundBitmap = null;
        colorPalette = null;
        chargeEndTime = 0L;
        chargeStartTime = 0L;
        batteryLevel = 0;
        screenLocked = false;
        inCall = false;
        musicActive = false;
        editMode = false;
        refreshPending = false;
        firstLaunch = true;
        currentView = null;
        veilCentered = true;
        columnCount = 3;
        rowCount = 3;
        showLabels = true;
        showIcons = true;
        pageIndex = 0;
        dragging = false;
        scrolling = false;
        animationsEnabled = true;
        overlayPaused = false;
        scrollToEnd = false;
        homeScrollX = 0;
        lastTouchTime = 0L;
        DraWearService.shadowLayout = null;
        currentPanel = null;
        keyboardShown = false;
        selectedIndex = -1;
        wristGesture = false;
        tiltActive = false;
        lastWakeTime = 0L;
        favoritesBackground = -16777216;
        lastScreenOn = 0L;
        lastScreenOff = 0L;
        reloadNeeded = false;
        soundEnabled = true;
        vibrating = false;
        torchOn = false;
        flashlightMode = false;
        autoHide = true;
        textColor = 16777215;
        started = false;
        startCount = 0;
        textLines = 2;
        theaterMode = false;
        silentMode = false;
        queuedItems = new LinkedList<>();
        hiddenPackages = null;
        playing = false;
        mediaPlayer = null;
        alarmActive = false;
        timerActive = false;
        notificationsEnabled = true;
        lastNotificationTime = 0L;
        wakeLock = null;
        wakeLockHeld = false;
        lastLevel = -1;
        lowBattery = false;
        pluggedIn = false;
        lastPackage = null;
        lastLaunchTime = 0L;
        lastPage = -1;
        badgeCount = 0;
        showBadges = true;
        toastCount = 0;
        lastToastTime = 0L;
        snapshotBitmap = null;
        clockVisible = true;
        lastStepSync = 0L;
        lastStepTime = 0L;
        lastStepCount = -1;
        statusText = "";
        stepGoal = 0;
        chargeTracking = false;
        ambientDim = 255;
        veilDrawable = null;
        lastRotation = -3;
        // Statics of other classes are reset too, so a later start does not reuse cached icons,
        // clock faces, gesture state or counters.
        LongPress.downTime = 0L;
        LongPress.upTime = 0L;
        DynamicAnalogClock.resetHands();
        ClockRenderer.cachedFace = null;
        DynamicAnalogClock.ambient = false;
        BubbleHelper.iconCache = null;
        BubbleHelper.labelCache = null;
        IconLoader.pending = null;
        IconLoader.loaded = 0;
        WordClock.resetCache();
        BubbleWatchFaceService.nextRefresh = Long.MAX_VALUE;
        BubbleWatchFaceService.visible = false;
        idleTimeoutMs = 780000L;
        retryLimit = 5;
        LaunchStats.launchCount = 0;
        GestureDetectActivity.setRecording(false);
        ButtonExit.pressed = false;
        ButtonExit.pressTime = 0L;
        overlayAttached = false;
        // Finishing the host activity comes last, after all state is back to defaults.
        Activity activity = hostActivity;
        if (activity != null) {
            activity.finish();
        }
    }

    /** Sizes the clock text view to fit the bubble and returns the view's height. */
    private int layoutClockText(int radius, AppCompatTextView view) {
        view.setTextLocale(WordClock.textLocale);
        boolean round = BubbleEntry.roundScreen;
        long base;
        long scaled;
        if (round) {
            // Round example with radius 200 and textScale 100: base 40 and scaled 100, giving a
            // half height of 140. A square screen gives 20 and 180, so 200.
            base = radius * 2 / 10;
            scaled = radius * 5 / 10 * helper.textScale / 100L;
        } else {
            base = radius * 1 / 10;
            scaled = radius * 9 / 10 * helper.textScale / 100L;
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
        params.bottomMargin = -(params.topMargin = helper.topMargin);
        view.setLayoutParams(params);
        view.setGravity(17);
        BubbleHelper bubbleHelper = helper;
        // The line spacing multiplier comes from WordClock for the helper's font index, and
        // WordClock.twoLines then caps the text at two lines.
        view.setLineSpacing(0.0F, WordClock.lineSpacing(bubbleHelper.fontIndex, bubbleHelper.prefs));
        if (WordClock.twoLines) {
            view.setMaxLines(2);
        }
        return height;
    }

    /**
     * Vertical layouts return to the top. Horizontal ones go to endScrollX when scrollToEnd is set
     * and to homeScrollX otherwise, so endScrollX must already be computed.
     */
    private void resetScroll() {
        if (verticalScroll) {
            scrollLayout.setScrollY(0);
        } else {
            scrollLayout.setScrollX(scrollToEnd ? endScrollX : homeScrollX);
        }
    }
}
