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
package dyna.logix.bookmarkbubbles;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import geodata.GeoLocation;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import layouts.BubbleLayouts;
import layouts.IconItem;
import suntimes.SunTimes;

/**
 * Acts as a job service and also as the touch and animator listener for the overlay. The static
 * fields below are process-wide, so they outlive any single instance and are set from outside this
 * class.
 */
public class DraWearService extends JobService
        implements View.OnTouchListener, ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

    public static boolean brightnessEnabled = true;
    /**
     * A negative value makes refreshClockAndBattery use a fixed one-minute interval instead of the
     * battery-based estimate.
     */
    public static long chargeEndTime = 0L;
    public static boolean serviceStarted = false;
    public static boolean autoCloseEnabled = true;
    public static String pendingPackage = null;
    /**
     * Bit 1 makes refreshClockAndBattery read the battery even without battery views, and it also
     * triggers a complication update whenever the percentage changes.
     */
    public static byte faceFlags = 0;
    public static boolean previewMode = false;
    public static FrameLayout overlayRoot = null;
    public static boolean overlayShown = false;
    public static OverlayActivity hostActivity = null;
    public static Point screenSize = new Point(0, 0);
    public static boolean rightSide = false;
    /**
     * Right edge of the horizontal scroll range; showBubble subtracts half the visible width from
     * it to centre the view.
     */
    static int scrollLimit = 0;
    /**
     * Delay in milliseconds before the next clock and battery refresh; while it is zero,
     * refreshClockAndBattery stops right after its idle check.
     */
    public static long burnInInterval = 0L;
    public static Paint[][] bubblePaints = {{null, null}, {null, null}};
    public static DockLayout dockLayout = null;
    public static boolean ambientMode2 = false;
    public static boolean ambientMode3 = false;
    public static boolean ambientMode4 = false;
    public static boolean ambientActive = false;
    public static BubbleWatchFaceService.FaceEngine watchFaceState = null;
    public static boolean ambientLocked2 = false;
    public static boolean locked = false;
    public static boolean thinStroke = false;
    public static boolean hourlyMode = false;
    public static boolean clickPending = false;
    public static List<BubbleInfo> bubbleList = new LinkedList<>();
    public static boolean busy = false;
    /**
     * -1 means no bubble is active; scheduleBubbleUpdate compares slot ids against it.
     */
    public static int activeBubbleId = -1;
    public static int idleTicks = 0;
    protected int baseSize;
    private int cardX;
    private int baseWidth;
    private int ambientOffset;
    GoogleApiClient apiClient;
    boolean apiConnected;
    Context appContext;
    public FaceSettings settings;
    long startTime2;
    float alpha;
    private boolean dragging;
    View touchView;
    int panelLeft;
    int panelTop;
    int panelRight;
    private ContentResolver contentResolver;
    int panelBottom;
    int scrollStartX;
    int scrollStartY;
    protected WindowManager.LayoutParams layoutParams;
    int currentPosition;
    private int drawerOffset2;
    public FrameLayout scrollContainer;
    private float lastTouchX;
    private List<Integer> visibleSlots;
    float downX;
    public Handler handler;
    int activeSlot;
    private String tag = getClass().getSimpleName();
    long animDuration = 8200L;
    private ValueAnimator fadeOutAnimator = new ValueAnimator();
    private boolean animating5 = false;
    private boolean paused2 = false;
    private GradientDrawable ambientBackground;
    private GradientDrawable iconBackground;
    private ImageView iconTop;
    private ImageView iconBottom;
    private ImageView iconLeft;
    private ImageView iconRight;
    private ImageView iconCenter;
    TextView batteryText;
    private GradientDrawable ambientBatteryDrawable;
    private GradientDrawable ambientDateDrawable;
    private TextView labelText;
    private TextView dateText;
    public View panelView;
    /**
     * Last battery percentage read; the size of the jump from it sets how far ahead the next poll
     * is placed.
     */
    int anchor;
    /**
     * Used as the stroke width of the ambient background ring; zero leaves the stroke unchanged.
     */
    private int lastMinute;
    private int strokeColor;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private int arrowColor;
    private int accentColor1;
    private boolean receiverBound;
    PanelState currentPanel;
    boolean redrawPending;
    String lastTitle;
    boolean firstLayout;
    private Runnable layoutRunnable;
    Drawable iconDrawable;
    BitmapDrawable iconBitmap;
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
    boolean scrolling;
    boolean flinging;
    boolean closeRequested;
    long animStartTime;
    int touchSlop;
    Runnable hideRunnable;
    public View.OnTouchListener touchListener;
    RefreshTask refreshTask;
    boolean refreshing;
    private ArrayList<IconItem> bubbleCache;
    private int[] bubblePositions;
    private int[] bubbleSizes;
    Runnable autoCloseRunnable;
    final long startupDelay;
    private SensorEventListener sensorListener;
    private BroadcastReceiver receiver;
    boolean screenOn;
    GoogleApiClient apiClient2;
    GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    LocationCallback locationCallback;

    /**
     * Without location permission, only the battery_updated timestamp is written and no location
     * lookup is started.
     */
    void refreshSunTimes() {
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
                                        GeoLocation geoLocation = new GeoLocation(lat, lon);
                                        Calendar today = Calendar.getInstance();
                                        SunTimes calculator = new SunTimes(geoLocation, today.getTimeZone());
                                        Calendar sunset = calculator.sunset(today);
                                        Calendar sunrise = calculator.sunrise(today);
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
            if ((faceFlags & 1) != 0 || batteryText != null && (iconTop != null || ambientBackground != null)) {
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
                            batteryText.setTextColor(ambientBackground != null ? textColor : (settings.isDarkColor(accentColor1) ? -1 : -16777216));
                            if (ambientBackground != null) {
                                if (lastMinute != 0) {
                                    ambientBackground.setStroke(lastMinute, textColor);
                                }
                            } else {
                                iconTop.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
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
        currentPanel.enable = false;
        currentPanel.disable = false;
        currentPanel.hasCircle = toggle;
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
                } else if (change && slotId < 0 && !change) {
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
        // slots has two halves of BubbleLayouts.names.length entries. The first half is cleared
        // unless showing with a click pending, and the second half is cleared whenever showing.
        while (settings.running && pos < BubbleLayouts.names.length) {
            if (settings.slots[pos] != null && (!show || !clickPending)) {
                settings.clearSlot(pos, 0);
                change = true;
            }
            if (show && settings.slots[BubbleLayouts.names.length + pos] != null) {
                settings.clearSlot(pos, BubbleLayouts.names.length);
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
            ComplicationUpdater complicationUpdater = new ComplicationUpdater(this, new ComponentName(this, WatchBatteryComplicationProvider.class));
            complicationUpdater.update();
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

    /**
     * Drawing flags for the current panel. showBubble and the panel drawing read and change them
     * between layouts.
     */
    class PanelState {
        public int color;
        public boolean hasCircle = false;
        public boolean dimmed = false;
        public boolean enable = false;
        public boolean hasArc = false;
        public boolean transparent = false;
        boolean dimmed2 = false;
        boolean ambientMode = false;
        boolean disable = false;

        /**
         * A fully transparent colour (alpha 0) marks the panel transparent, and any other alpha
         * clears the mark.
         */
        public void setColor2(int color) {
            this.color = color;
            transparent = Color.alpha(color) == 0;
        }

        /**
         * Clears every boolean flag except transparent; color is also kept.
         */
        public void reset() {
            dimmed2 = ambientMode = disable = hasArc = enable = dimmed = hasCircle = false;
        }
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
}
