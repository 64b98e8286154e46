/*
 * Runs as a JobService that keeps a watch-face bubble overlay and a step-based inactivity reminder
 * up to date. Jobs 722 and 723 set the timing: scheduleNextUpdate picks when 722 runs and records
 * that moment in nextAlarmTime, and computeNextDelay weighs its own inactivity deadline against
 * that moment before it reschedules 723. Step history is kept in stepRecords and scanned from the
 * front. Much of the mode state sits in public static fields shared with the watch-face engine and
 * other services. Taps go through handleAction into onBubbleTapped, and the animator callbacks end
 * expand and fade-in animations by calling back into onBubbleTapped and scheduleHide.
 */
package dyna.logix.bookmarkbubbles;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import broadcast.LocalBroadcaster;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import helpers.BubbleConstants;
import helpers.BubbleLayouts;
import helpers.IconItem;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the listener for its own animators, so one onAnimationEnd serves both the expand
 * animation and fadeInAnimator and tells them apart by state flags and object identity.
 */
public class DraWearService extends JobService implements View.OnTouchListener, ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
    /**
     * Length in minutes of the inactivity window that computeNextDelay measures steps over; it is
     * multiplied by 60000 wherever milliseconds are needed.
     */
    public static int complicationMinutes;
    /**
     * Static, so double-tap detection in handleAction works across calls; two taps less than 700
     * ms apart count as a double tap.
     */
    public static long lastTapMillis;
    /**
     * On API levels above 25 the raw window type 2038 is used instead of TYPE_PHONE.
     */
    public static final int overlayWindowType = Build.VERSION.SDK_INT > 25 ? 2038 : WindowManager.LayoutParams.TYPE_PHONE;
    /**
     * 13 minutes, which is 780000 ms: the default delay for job 722 and the cap applied to most
     * delays computed in computeNextDelay.
     */
    public static long idleTimeout = 13 * 60 * 1000;
    public static boolean brightnessEnabled = true;
    public static boolean autoScrollEnabled = true;
    public static int openPanelEdge = 0;
    public static boolean canAnimate = true;
    public static boolean dragging = false;
    /**
     * Checked against 0 before use, so a negative value turns off the charge-based inactivity
     * timing in computeNextDelay.
     */
    public static long chargeEndTime = 0;
    /**
     * Until this moment scheduleNextUpdate keeps the 30 s fast polling; after it, the delay climbs
     * back toward idleTimeout.
     */
    public static long inactiveUntil = 0;
    public static int cardIndex = 0;
    public static boolean cardEnabled = false;
    public static boolean burnInActive = false;
    public static String[] infoValues = {"", ""};
    public static String separator = "~";
    public static boolean overlayShown = false;
    public static FrameLayout[] bubbleLayers = null;
    /**
     * Per complication slot; a tag beginning with '@' makes handleAction send that slot's
     * complication intent and not fall back to button 5.
     */
    public static String[] bubbleTags = {null, null};
    public static boolean ambientMode3 = false;
    public static boolean ambientMode4 = false;
    public static BubbleWatchFaceService.WatchFaceEngine watchFaceState = null;
    public static long idleSince = 0;
    public static boolean busy = false;
    public static boolean postAutoScroll = true;
    public static boolean panelVisible = false;
    public static boolean animationsEnabled = true;
    /**
     * Set once the inactivity window is first exceeded; while set, the reminder and the fast
     * job-722 polling are not repeated.
     */
    public static boolean fastSampling = false;
    public static int ambientBrightness = 255;
    protected int baseSize;
    private int cardX;
    /**
     * Absolute time when job 722 is due, written by scheduleNextUpdate; computeNextDelay returns 0
     * only if that run comes no later than its own deadline.
     */
    long nextAlarmTime;
    private ComponentName componentName;
    boolean compactMode;
    Context appContext;
    public BubbleManager settings;
    boolean isDaytime;
    private LocalBroadcaster localBroadcaster;
    View cardView;
    int bubbleMinX;
    int bubbleY2;
    private ContentResolver contentResolver;
    int centerY;
    protected WindowManager windowManager;
    private View anchorView2;
    private int ringWidth;
    private int bubbleSize;
    private ImageView bubbleImage;
    private int innerHeight;
    public FrameLayout scrollContainer;
    private float scaleFactor;
    private FrameLayout.LayoutParams containerParams;
    private List<Integer> slotOrder;
    int[] appIndexes;
    private Canvas canvas;
    /**
     * Snapshots of time and step count. Every scan starts at index 0 and stops at the first match,
     * so list order decides which record counts.
     */
    List<StepRecord> stepRecords;
    int panelWidth;
    int brightnessMode;
    public Handler handler;
    int activeSlot;
    private String tag = getClass().getSimpleName();
    /**
     * Milliseconds; onAnimationStart sets animStartTime 800 ms short of it, so 8200 ms gives now
     * plus 7400 ms. After the first non-ambient close it drops to 3000 ms.
     */
    long animDuration = 8200;
    /**
     * Compared by identity in onAnimationEnd and onAnimationUpdate to tell the fade-in from the
     * expand animation.
     */
    private ValueAnimator fadeInAnimator = new ValueAnimator();
    private boolean animating5 = false;
    private boolean layoutDone = false;
    private ImageView dateImage;
    private ImageView iconBottom;
    TextView stepsText;
    private GradientDrawable gradient;
    private TextView dateText;
    public View clockContainer;
    int anchor;
    private boolean hasBarometer;
    private int iconCount;
    private ImageView ambientBatteryIcon;
    private long lastSensorStamp;
    private long endMinute;
    private boolean drawerEnabled;
    private JobScheduler jobScheduler;
    private boolean receiverBound;
    protected boolean verticalLayout;
    public ImageView[] arrowViews;
    private Runnable hideIconRunnable;
    int iconIndex;
    BitmapDrawable backgroundDrawable;
    boolean paused2;
    boolean animating6;
    boolean closeRequested;
    long animStartTime;
    Runnable autoScrollRunnable;
    boolean animating;
    Runnable hideRunnable;
    long lastLaunchRequest;
    long lastLaunchTime;
    String lastPackage;
    public Runnable dismissRunnable;
    Runnable closeRunnable;
    private boolean gestureBlocked;
    final Runnable updateRunnable;
    Runnable refreshRunnable;
    ArrowDrawTask loadTask;
    boolean dirty2;
    Runnable delayedRunnable;
    private ArrayList<IconItem> bubbleCache;
    private int[] bubbleSizes;
    private int[] bubblePositions;
    private int[] bubbleOffsets;
    long lastSnapshot;
    private BroadcastReceiver screenReceiver;
    int layoutMode;
    boolean defaultMode;
    GoogleApiClient apiClient;
    GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    LocationCallback locationCallback;

    /**
     * One step-count sample. The string form is "startTime:steps", so "60000:120" gives startTime
     * 60000 and steps 120. Text without a colon or with non-numeric parts makes the constructor
     * throw.
     */
    class StepRecord {
        public StepRecord(String line) {
            String[] vals = line.split(":");
            startTime = Long.valueOf(vals[0]);
            steps = Long.valueOf(vals[1]);
        }

        public StepRecord(long pStartTime, long pSteps) {
            startTime = pStartTime;
            steps = pSteps;
        }

        long startTime, steps;
    }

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
        int action = BubbleLayouts.resolveAction(ambientMode3, settings.prefs, button);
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
                int target = BubbleLayouts.resolveAction(ambientMode3, settings.prefs, 5);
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
                BubbleConstants.startService(this, new Intent(this, TheaterModeService.class));
            }
            return true;
        } else
            settings.pendingTarget = new String[]{(action == 6) ? "" : getPackageName(), BubbleLayouts.labelFor(action)};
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
                dismissRunnable.run();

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
                        localBroadcaster.send(new Intent("dyna.logix.bookmarkbubbles_stop_gesture_sense"));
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
                    localBroadcaster.send(new Intent("dyna.logix.bookmarkbubbles_close_panel"));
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
}
