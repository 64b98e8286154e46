package dyna.logix.bookmarkbubbles;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationProviderInfo;
import android.support.wearable.complications.ComplicationText;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowInsets;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

import android.support.wearable.complications.ProviderInfoRetriever;
import android.support.wearable.watchface.CanvasWatchFaceService;
import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.wear.SettingsActivity;

/**
 * The static fields below are read and written from the engine and from static helpers, so their
 * values outlive any one engine instance.
 */
public class BubbleWatchFaceService extends CanvasWatchFaceService {
    /**
     * Set elsewhere to ask for a new WatchFaceStyle; the next onVisibilityChanged calls
     * applyWatchFaceStyle(), which clears it again.
     */
    public static boolean needsStyleRefresh = false;
    /**
     * onTimeTick refreshes clock and battery once the current time passes this value, then puts it
     * back to Long.MAX_VALUE, so each value set here fires at most once.
     */
    public static long nextTickTime = Long.MAX_VALUE;

    /**
     * When true, a tap on a bubble shows the rotation, the touch-down point and the bubble tag as
     * a message for 2000 ms.
     */
    public static boolean debugMode = false;
    /**
     * Assigned in the engine's onCreate; the engine methods that read preferences, resetShift
     * among them, must not run before that.
     */
    SafePrefs prefs;
    private String tag = getClass().getSimpleName();

    private Intent serviceIntent;
    private Handler handler;
    /**
     * Read from "wf_large_card" in onCreate; it picks the card peek mode and adds 22 px to
     * normalHeight in onPeekCardPositionUpdate.
     */
    boolean largeCard = false;
    /**
     * Set as a side effect while the watch face style is built, from "wf_ambient_peek"; onDraw
     * shades the peek card in ambient only while it is true.
     */
    private boolean peekEnabled = true;
    /**
     * alarmManager and tickIntent are created in onCreateEngine only while
     * BubbleManager.alarmsEnabled is set, and scheduleTickAlarm uses them only under that same
     * flag.
     */
    AlarmManager alarmManager;
    PendingIntent tickIntent;
    /**
     * Holds the "complication_bg" preference (default -1); onComplicationDataUpdate compares it
     * with each incoming complication id, and a match turns the update into a background image
     * load.
     */
    private int complicationBgColor;
    /**
     * gridLast and the float copies are computed once when the class loads, so a later change to
     * gridCells leaves them at 15, 16 and 32. They place bgBitmaps in onDraw.
     */
    public static int gridCells = 16, gridLast = gridCells - 1;
    public static float gridDivF = gridCells, gridDiv2F = gridCells * 2;
    /**
     * Written by computeBubbleLayout: the number of degrees each ring bubble covers, used by the
     * tap hit test to build each bubble's angular range.
     */
    public static int bubbleArcSpan;

    /**
     * cfShift is the burn-in offset radius used by stepBurnInShift; cfShiftRadiusSq is (cfShift +
     * 1) squared, so a shift of 3 gives 16. resetShift reloads both from "cf_gw4shift".
     */
    public static int cfShift = SharedUtils.defaultShift;
    public static int cfShiftRadiusSq = (cfShift + 1) * (cfShift + 1);

    /**
     * cardPaint is black at alpha 0x88, used to shade the peek card in ambient. blackPaint is
     * created only while shiftEnabled is set, which is also the only case in which stepBurnInShift
     * returns true and the strips that use it are drawn.
     */
    private Paint cardPaint;
    private Paint blackPaint;

    /**
     * A non-null nightVisionPaint means night vision is on; updateNightVision creates or clears
     * both fields together, and nightVisionColor returns its input unchanged while the paint is
     * null.
     */
    public static Paint nightVisionPaint = null;
    public static ColorFilter nightVisionFilter = null;

    /**
     * Only vibrates; it returns at once unless chargeEndTime is positive.
     */
    public static void wakeForNotification(final Context context) {

        if (DraWearService.chargeEndTime <= 0) return;
        // Vibrates for increasedVibration only when the current interruption filter is at or below
        // INTERRUPTION_FILTER_ALL; the stricter filters (priority, none, alarms) have larger
        // values and skip the vibration.
        if (DraWearService.increasedVibration > 0 && ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getCurrentInterruptionFilter() <= NotificationManager.INTERRUPTION_FILTER_ALL) {
            SharedUtils.vibrate(context, DraWearService.increasedVibration);
        }
    }
    /**
     * Keeps the alpha and puts the colour's luminance into red with green and blue zero. For
     * example opaque white (luminance 1.0) becomes alpha 255, red 255, green 0, blue 0.
     */
    public static int nightVisionColor(int c){
        if(nightVisionPaint==null)return c;
        return Color.argb(Color.alpha(c),(int)(Color.luminance(c)*255),0,0);
    }

    /**
     * Builds the text for text complication 0 or 1; any other index gives an empty string.
     */
    public static String complicationText(Context context, int index){
        if(index<0||index>1)return "";
        // With ambientMode3 set and an engine present, the text comes from complicationTexts,
        // where [0] is the title and [1] the body; otherwise the cached infoValues entry is used.
        if (DraWearService.ambientMode3 && DraWearService.watchFaceState != null) {
            ComplicationText[] ct = DraWearService.watchFaceState.complicationTexts[index];
            // The body becomes the label; with no body the label is empty when a title exists, and
            // falls back to infoValues only when both parts are null.
            String label = ct[1] == null ? (ct[0] == null ? DraWearService.infoValues[index] : "") : ct[1].getText(context, System.currentTimeMillis()).toString();
            // A title is put in front of the body as "title: body"; with an empty body the title
            // stands alone. For example title "Team" and body "10:00" give "Team: 10:00".
            if (DraWearService.watchFaceState.complicationTexts[index][0] != null)
                label = DraWearService.watchFaceState.complicationTexts[index][0]
                        .getText(context, System.currentTimeMillis()).toString() + (label.isEmpty() ? "" : ": " + label);
            // Both branches cut the result to at most 30 characters.
            return label.substring(0, Math.min(label.length(), 30));
        } else
            return DraWearService.infoValues[index].substring(0, Math.min(30,DraWearService.infoValues[index].length()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // "cf_tick" is the action of the PendingIntent built in onCreateEngine. It drives onTimeTick()
        // through the alarm path only while alarms are enabled, ambientMode4 is set and an engine
        // exists.
        if (BubbleManager.alarmsEnabled && DraWearService.ambientMode4 && DraWearService.watchFaceState != null && intent != null) {
            if ("cf_tick".equals(intent.getAction())) {
                DraWearService.watchFaceState.onTimeTick();
            }
        }
        // Every start request, the tick action included, is also passed on to the base class.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public WatchFaceEngine onCreateEngine() {
        // One engine per service. The new engine is published in DraWearService.watchFaceState so that
        // static helpers such as complicationText and onStartCommand can reach it.
        serviceIntent = new Intent(this, DraWearService.class);
        // The tick PendingIntent uses request code 1 and targets this service with action
        // "cf_tick", which onStartCommand matches; it is rebuilt on each onCreateEngine call.
        if (BubbleManager.alarmsEnabled) {
            tickIntent = PendingIntent.getService(this, 1,
                    new Intent(this, BubbleWatchFaceService.class).setAction("cf_tick"), PendingIntent.FLAG_IMMUTABLE);
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        }
        // The static reference is replaced on every call, so static callers always reach the most
        // recently created engine.
        DraWearService.watchFaceState = new WatchFaceEngine();
        return DraWearService.watchFaceState;
    }

    //region Watch face

    @SuppressLint("NewApi")
    public class WatchFaceEngine extends CanvasWatchFaceService.Engine {
        /**
         * Squared distance from the screen centre beyond which a tap is tested against the ring
         * bubbles; computeBubbleLayout sets it to Integer.MAX_VALUE when no ring bubble is
         * visible, so no tap can reach the ring.
         */
        public int touchRadiusSq;


        /**
         * Both come from computeBubbleLayout and are reset by loadComplications; onDraw also uses
         * them to place bgBitmaps.
         */
        public int arcOffset, bubbleDiameter;
        /**
         * Keyed by complication id; the background tasks write into it only through handler posts,
         * so it is changed on the main thread.
         */
        public SparseArray<ComplicationData> complicationData = null;
        public SparseArray<CharSequence> complicationNames = null;
        /**
         * Two optional bitmaps drawn near the top and the bottom of the screen while animations
         * are enabled and the face is not compact.
         */
        public Bitmap[] bgBitmaps = new Bitmap[]{null, null};

        /**
         * Large image from the background complication; BackgroundImageTask caches it to a file
         * and then sets it back to null, on success and on error alike.
         */
        Icon backgroundIcon;
        /**
         * Last calendar event values; ComplicationDataTask compares fresh query results against
         * them to decide whether anything changed.
         */
        String eventTitle, eventTime;
        /**
         * Set when a left-half touch opens the swipe bubble; for 250 ms afterwards a hide in
         * onVisibilityChanged leaves ambientMode2 unchanged.
         */
        private long lastSwipeTime = 0;
        /**
         * Touch-down position recorded by action 0; actions 1 and 2 compare it with the event
         * position to tell swipes and regions apart.
         */
        int tapX, tapY;
        public ComplicationText[][] complicationTexts = new ComplicationText[][]{{null, null}, {null, null}};
        /**
         * Tap actions of the same two text slots, filled alongside complicationTexts.
         */
        public PendingIntent[] complicationIntents = new PendingIntent[]{null, null};
        /**
         * active chooses the interactive paints (index 1) and cardView over cardViewSecondary.
         * needsHide is consumed once by afterDraw().
         */
        public boolean active = true, needsHide = false;
        /** A window layout update of the overlay waits; its layout runnable applies it once. */
        public boolean layoutPending = false;
        /**
         * 0 turns off double-tap cycling. 10 makes cycleMode open the overlay instead, and with
         * animations disabled single taps in mode 10 open nothing.
         */
        public int tapMode = 0;
        /**
         * Minute boundary of the last armed tick alarm; scheduleTickAlarm skips re-arming the same
         * boundary.
         */
        long nextAlarmTime = 0;

        /**
         * Four ring drawers, index i - 3 for slots 3 to 6; null until computeBubbleLayout builds
         * them, and drawBubbles does nothing while it is null.
         */
        public BubbleDrawer[] bubbles = null;
        /**
         * Start angle in degrees (0 to 359) of each ring bubble, or -1 for a slot skipped by
         * computeBubbleLayout, which the tap hit test then ignores.
         */
        public int[] bubbleAngles = new int[]{0,0,0,0};
        /**
         * Layout mask used for the last built ring; computeBubbleLayout reloads the complications
         * whenever the current mask has a bit this one lacks.
         */
        int bubbleMask = 0;

        /**
         * Ids still expected to report; onComplicationDataUpdate removes each id on arrival and
         * cancels startupRunnable when the set becomes empty.
         */
        HashSet<Integer> activeComplicationIds = new HashSet<>();
        public Runnable startupRunnable = new Runnable() {
            @Override
            public void run() {
                // Delayed fallback posted from onCreate. onComplicationDataUpdate() removes it once every expected
                // complication id has delivered data. If it runs, the watch face reinitialises
                // (setActiveComplications()) and reloads the complication set.
                setActiveComplications();
                loadComplications();
            }
        };
        /**
         * Provider classification per id: id + 1 marks a calendar-like provider that needs the
         * calendar query, -id - 1 marks one already checked and found not calendar-like. Provider
         * callbacks add to it from other threads, hence the copy-on-write set.
         */
        Set<Integer> pendingComplicationIds = new CopyOnWriteArraySet<>();
        /**
         * Time at which calendar data should be queried again; Long.MAX_VALUE means none is due.
         */
        long nextEventTime = Long.MAX_VALUE;

        /**
         * Posted 500 ms after a background update; each new update removes the pending post first,
         * so only the last update of a burst starts a BackgroundImageTask.
         */
        Runnable bgImageRunnable = new Runnable() {
            @Override
            public void run() {
                new BackgroundImageTask().execute(new Void[0]);
            }
        };

        boolean longPressReady = false;
        Runnable longPressRunnable = new Runnable() {
            @Override
            public void run() {
                // After 900 ms of holding without lifting, the next tap is treated as a long
                // press. A short vibration tells the user so.
                SharedUtils.vibrate(getApplicationContext(), 50);
                longPressReady = true;
            }
        };


        /**
         * Start of the last handled onTimeTick, used to drop ticks less than 1000 ms apart.
         */
        long lastTickTime = 0;
        /**
         * refreshPending lets the next invalidate() through; firstFrame lets every invalidate()
         * through until onDraw has run once.
         */
        boolean refreshPending = false;
        boolean firstFrame = true;
        Runnable tickRunnable = new Runnable() {
            @Override
            public void run() {
                // Skips the tick when a tick-driven draw happened less than 500 ms ago; onDraw
                // resets lastDrawTime to 0, so after a completed draw the next tick passes.
                if (System.currentTimeMillis() - lastDrawTime < 500) return;
                lastDrawTime = System.currentTimeMillis();
                refreshPending = true;
                // No invalidate while the overlay is fully shown, or while the gesture activity is
                // resumed when no overlay is shown. refreshPending stays true, so the next invalidate()
                // call still draws.
                if ((DraWearService.overlayShown ? DraWearService.fullyShown : GestureDetectActivity.resumed)) return;
                invalidate();
            }
        };
        /**
         * When set, scheduleRedraw invalidates at once instead of posting tickRunnable, then
         * clears the flag.
         */
        boolean forceRefresh = false;
        /**
         * lastDrawTime is the time of the last tick-driven invalidate, or 0 after onDraw.
         * lastVisibilityTime debounces onAmbientModeChanged and suppresses one idle update in
         * onTimeTick.
         */
        long lastDrawTime = 0, lastVisibilityTime = 0;
        /**
         * The first target is cfShift pixels up, so the offset first climbs from the centre before
         * the spiral starts.
         */
        private int targetX = 0, targetY = -cfShift;
        private int offsetX = 0, offsetY = 0;
        /**
         * Step table: x uses entry i and y uses entry (i + 6) % 8, giving (1,0), (1,1), (0,1),
         * (-1,1), (-1,0), (-1,-1), (0,-1), (1,-1) for i = 0 to 7, a clockwise turn in screen
         * coordinates.
         */
        private final int[] spiralSteps = new int[]{1, 1, 0, -1, -1, -1, 0, 1};
        private int spiralIndex = 0;
        /**
         * Recomputed at the start of each onDraw: true while inactive or while ambientMode4 is
         * set.
         */
        boolean compactMode = false;
        /**
         * Text baseline per slot relative to bubbleY; -100 means not measured yet, and
         * drawComplication draws no text until it changes.
         */
        int[] baselines = new int[]{-100, -100};

        /**
         * Draws the ring only in compact mode and only once both the drawers and complicationData
         * exist. Slots 3 to 6 read ids 11997 to 11994, and the first argument asks for the dimmed
         * look when inactive, in night vision or in ambient.
         */
        private void drawBubbles(Canvas canvas) {
            if (compactMode && bubbles != null && complicationData != null) {
                for (int i = 3; i <= 6; i++) {
                    bubbles[i - 3].draw(!active || nightVisionPaint != null || isInAmbientMode(), canvas, complicationData.get(12000 - i));
                }
            }
        }

        /**
         * Filters invalidate calls: the base call happens only for a flagged refresh or before the
         * first frame, and refreshPending is cleared in every case, so a plain invalidate() from
         * elsewhere is dropped.
         */
        @Override
        public void invalidate() {
            if (refreshPending || firstFrame) {
                super.invalidate();
            }
            refreshPending = false;
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // Clearing lastDrawTime lets the next tickRunnable or scheduleRedraw pass its 500 ms
            // throttle.
            lastDrawTime = 0;
            // Without a running overlay service, a placeholder image is scaled to the bounds,
            // drawn and recycled, and nothing else is drawn.
            if (DraWearService.serviceInstance == null) {
                Bitmap b = BitmapFactory.decodeResource(BubbleWatchFaceService.this.getResources(), R.drawable.watchface_square);
                canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), bounds, null);
                b.recycle();
                return;
            }
            firstFrame = false;
            // Compact drawing covers both the inactive state and ambientMode4; it picks
            // ambientLayout over clockContainer below.
            compactMode = !active || DraWearService.ambientMode4;
            boolean bgShown = false, bgDraw = false, bgDraw2 = false;
            // Compact with ambient active, ambient locked or the bubble centred: the frame is
            // cleared to opaque black (0xFF000000), the second background is drawn only when
            // centred, and bgDraw makes that bitmap use nightVisionPaint.
            if (compactMode && (DraWearService.ambientActive || DraWearService.ambientLocked2 || DraWearService.inCenter)) {
                canvas.drawColor(-16777216);
                bgDraw2 = DraWearService.inCenter && DraWearService.backgroundBitmap2 != null;
                bgDraw = true;
            } else {
                // Otherwise the second background is drawn whenever it exists, with a fill first
                // only when the background is cleared or has alpha; bgShown then stops the later
                // ambient redraw of the same bitmap.
                if (DraWearService.backgroundBitmap2 != null) {
                    bgDraw2 = true;
                    if (DraWearService.clearBackground || DraWearService.hasBackgroundAlpha) {
                        canvas.drawColor(DraWearService.hasBackgroundAlpha ? -16777216 : DraWearService.serviceInstance.resolveBackgroundColor(null));
                        bgDraw = true;
                    }
                }
                bgShown = bgDraw2;
            }
            // In ambient with shifting enabled the whole frame moves by the burn-in offset; when
            // nothing filled the frame, the strip uncovered at each edge is painted black first.
            // For example offsetX -2 paints the rightmost 2 px.
            if (stepBurnInShift()) {
                if (!bgDraw) {
                    if (offsetX < 0)
                        canvas.drawRect(offsetX + bounds.right, bounds.top, bounds.right, bounds.bottom, blackPaint);
                    else if (offsetX > 0)
                        canvas.drawRect(bounds.left, bounds.top, bounds.left + offsetX, bounds.bottom, blackPaint);
                    if (offsetY < 0)
                        canvas.drawRect(bounds.left, offsetY + bounds.bottom, bounds.right, bounds.bottom, blackPaint);
                    else if (offsetY > 0)
                        canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.top + offsetY, blackPaint);
                }

                // The strips are painted before the translate so they stay in unshifted screen
                // coordinates.
                canvas.translate(offsetX, offsetY);
            }
            if (bgDraw2) {
                // The night vision filter applies to this bitmap only on the paths that filled the
                // frame first; nightVisionPaint is null when night vision is off.
                canvas.drawBitmap(DraWearService.backgroundBitmap2, 0, 0, bgDraw ? nightVisionPaint : null);
            }
            // With an overlay layout present it is drawn here; otherwise only the two text
            // complications are drawn, further down.
            if (DraWearService.ambientLayout != null) {
                // The background shape gets a 2 px minute-coloured stroke in ambient states, or
                // the resolved background colour as fill otherwise.
                if (DraWearService.clearBackground && DraWearService.backgroundShape != null) {
                    if (DraWearService.ambientActive || DraWearService.ambientLocked2)
                        DraWearService.backgroundShape.setStroke(2, DraWearService.minuteColor(255));
                    else DraWearService.backgroundShape.setColor(DraWearService.serviceInstance.resolveBackgroundColor(null));
                }
                // For alignment 20 or a custom layout the ring goes under the clock; for every
                // other alignment it is drawn after the clock further down.
                if(DraWearService.bubbleAlignment == 20||DraWearService.serviceInstance.settings.customLayout)drawBubbles(canvas);
                canvas.save();
                // Compact drawing first draws the text complications rotated about the screen
                // centre (alignment 20 or custom layout only), then translates to the bubble
                // position and rotates about that new origin for the layout.
                if (compactMode) {

                    if(DraWearService.bubbleAlignment == 20||DraWearService.serviceInstance.settings.customLayout) {
                        canvas.rotate(DraWearService.cardIndex, bounds.centerX(), bounds.centerY());
                        drawComplication(canvas, 0);
                        drawComplication(canvas, 1);
                        canvas.restore();
                        canvas.save();
                    }

                    // Translate to rect:
                    canvas.translate(Math.max(0, DraWearService.bubbleX), Math.max(0, DraWearService.bubbleY));
                    // The translation just above clamps negative positions to 0, so the -100
                    // sentinel for bubbleX draws at the left edge.
                    canvas.rotate(DraWearService.cardIndex);


                } else {
                    // Rotate the canvas.
                    canvas.rotate(DraWearService.cardIndex, bounds.centerX(), bounds.centerY());
                    if(DraWearService.bubbleAlignment == 20 || DraWearService.serviceInstance.settings.customLayout){
                        drawComplication(canvas, 0);
                        drawComplication(canvas, 1);
                    }
                }

                // Any exception from drawing the layouts is printed and the rest of the frame is
                // still drawn.
                try {if (compactMode) {
                    if (DraWearService.serviceInstance.settings.customLayout && !DraWearService.clearBackground && DraWearService.backgroundShape != null)
                        DraWearService.backgroundShape.setColor(Color.TRANSPARENT);
                    // In compact mode the seconds redraw is posted only outside ambient; the delay
                    // aligns it to the next whole second, so at 250 ms past a second the delay is
                    // 750 ms.
                    DraWearService.ambientLayout.draw(canvas);
                    if (!isInAmbientMode() && DraWearService.hasSecondsClock)
                        handler.postDelayed(tickRunnable, 1000 - (System.currentTimeMillis() % 1000));
                } else {
                    // The interactive path redraws every second when a seconds clock is shown or
                    // tickMode is 1. Ambient mode does this only while isInAmbientMode() is false.
                    WordClock.keepText = true;
                    DraWearService.serviceInstance.clockContainer.draw(canvas);

                    if (DraWearService.hasSecondsClock || (DraWearService.serviceInstance.settings.tickMode == 1))
                        handler.postDelayed(tickRunnable, 1000 - (System.currentTimeMillis() % 1000));
                }}catch(Exception e){e.printStackTrace();}

                // For the other alignments the text complications are drawn after the clock; in
                // compact mode the translated canvas is first reset to a rotation about the screen
                // centre so both modes place the text alike.
                if(DraWearService.bubbleAlignment != 20 && !DraWearService.serviceInstance.settings.customLayout){
                    if(compactMode){
                        canvas.restore();
                        canvas.save();
                        canvas.rotate(DraWearService.cardIndex, bounds.centerX(), bounds.centerY());
                    }

                    drawComplication(canvas, 0);
                    drawComplication(canvas, 1);
                }
                canvas.restore();

                // Second place the ring can be drawn: on top of the clock, for every alignment
                // other than 20 without a custom layout.
                if(DraWearService.bubbleAlignment != 20 && !DraWearService.serviceInstance.settings.customLayout)drawBubbles(canvas);


            } else if (DraWearService.bubblePaints[active && !isInAmbientMode() ? 1 : 0][0] != null || DraWearService.bubblePaints[active && !isInAmbientMode() ? 1 : 0][1] != null) {
                // Without an overlay layout, the text complications are drawn only if a paint
                // exists for the current mode. bubbleX -100 rotates about the screen centre, any
                // other value rotates about the translated origin.
                canvas.save();
                // Translate to rect:
                canvas.translate(Math.max(0, DraWearService.bubbleX), Math.max(0, DraWearService.bubbleY));
                // Rotate the canvas.
                if (DraWearService.cardIndex != 0){if (DraWearService.bubbleX == -100)
                    canvas.rotate(DraWearService.cardIndex, bounds.centerX(), bounds.centerY());
                else
                    canvas.rotate(DraWearService.cardIndex);}

                // Each drawComplication call itself returns early when its slot has no paint.
                drawComplication(canvas, 0);
                drawComplication(canvas, 1);
                canvas.restore();

            }


            // When the background was not drawn under the layout, a positioned bubble (not
            // centred) in an ambient state redraws the second background on top with the night
            // vision paint.
            if (!bgShown) {
                if (DraWearService.bubbleX > -100 && !DraWearService.inCenter && (DraWearService.ambientActive || DraWearService.ambientLocked2)) {
                    if (DraWearService.backgroundBitmap2 != null)
                        canvas.drawBitmap(DraWearService.backgroundBitmap2, 0, 0, nightVisionPaint);
                }
            }
            // The info card is drawn only without rotation, moved down by peekOffset: cardView in
            // interactive, non-compact drawing, cardViewSecondary otherwise.
            if (DraWearService.cardIndex == 0) {
                if (!compactMode && DraWearService.serviceInstance.cardView != null) {
                    // Draw info card
                    canvas.save();
                    canvas.translate(0, DraWearService.peekOffset);
                    DraWearService.serviceInstance.cardView.draw(canvas);
                    canvas.restore();
                } else if (DraWearService.serviceInstance.cardViewSecondary != null) {
                    // Draw info card
                    canvas.save();
                    canvas.translate(0, DraWearService.peekOffset);
                    DraWearService.serviceInstance.cardViewSecondary.draw(canvas);
                    canvas.restore();
                }
            }
            if (isInAmbientMode()) {
                // Dims the frame by darkening with black alpha 255 - ambientBrightness. While
                // lowBitAmbient is set, the alpha is masked to 0..127. For example, brightness 55
                // gives alpha 200, masked to 72.
                if (DraWearService.ambientBrightness < 255)
                    canvas.drawColor((255 - DraWearService.ambientBrightness & (DraWearService.lowBitAmbient ? 127 : 255)) << 24);
                // The peek card rectangle from getPeekCardPosition() is shaded only for bright ambient, with peek
                // enabled, a non-transparent ambient and a reduced card height.
                if (DraWearService.ambientBrightness > 128 && peekEnabled && !DraWearService.transparentAmbient
                        && DraWearService.normalHeight < DraWearService.fullHeight)
                    canvas.drawRect(getPeekCardPosition(), cardPaint);
            }

            // Grid bitmaps are centred horizontally at width / 2 minus height / 32. For a 400 x
            // 400 screen with arcOffset 0 and diameter 30, x is 187.5 and the two bitmaps sit at y
            // 30 and y 345.
            if (!compactMode && DraWearService.animationsEnabled) {
                if (bgBitmaps[0] != null)
                    canvas.drawBitmap(bgBitmaps[0], DraWearService.screenSize.x / 2f - DraWearService.screenSize.y / gridDiv2F,
                            arcOffset == 0 ? bubbleDiameter : 0, null);
                if (bgBitmaps[1] != null)
                    canvas.drawBitmap(bgBitmaps[1], DraWearService.screenSize.x / 2f - DraWearService.screenSize.y / gridDiv2F,
                            DraWearService.screenSize.y * gridLast / gridDivF - (arcOffset == 0 ? bubbleDiameter : 0), null);
            }
            // afterDraw runs after every frame that got past the placeholder check, applying a
            // pending hide and the ambient bubble position.
            afterDraw();
        }

        /**
         * Draws text slot 0 or 1 at the horizontal screen centre, after refreshing its text
         * according to the slot tag.
         */
        public void drawComplication(Canvas canvas, int index) {
            // Paint row 1 is used while active outside ambient and row 0 otherwise; the drawText
            // call below picks the row with the same rule written the other way round.
            if (DraWearService.bubblePaints[active && !isInAmbientMode() ? 1 : 0][index] == null) return;
            // The baseline is taken from the slot's TextView relative to bubbleY; a getBaseline()
            // of -1 keeps the previously measured value.
            if (DraWearService.complicationTexts[index] != null && DraWearService.complicationTexts[index].getBaseline() != -1)
                baselines[index] = DraWearService.complicationTexts[index].getBaseline() + DraWearService.complicationTexts[index].getTop() - DraWearService.bubbleY;
            if (baselines[index] != -100) {
                // Tag "-" keeps the cached text, "@L" and "@N" take the complication text, and any
                // other tag is used as a DateFormat pattern, so "HH:mm" gives, for example,
                // "09:05".
                switch (DraWearService.bubbleTags[index]) {
                    case "-":
                        break;
                    case "@L":
                    case "@N":
                        DraWearService.infoValues[index] = complicationText(getApplicationContext(), index);
                        break;
                    default:
                        DraWearService.infoValues[index] = DateFormat.format(DraWearService.bubbleTags[index], System.currentTimeMillis()).toString();
                }
                // bubbleY is added back because the stored baseline is relative to it, so the text
                // follows the bubble when bubbleY changes.
                canvas.drawText(DraWearService.infoValues[index], DraWearService.screenSize.x / 2f, baselines[index] + DraWearService.bubbleY, DraWearService.bubblePaints[!active || isInAmbientMode() ? 0 : 1][index]);
            }
        }

        /**
         * Double-tap action: in tap mode 10 it opens the overlay; otherwise it asks the service to
         * select bubble 5 and resets the settings cycle step. Exceptions, such as a missing
         * service instance, are printed.
         */
        public void cycleMode() {
            if (tapMode == 10) {
                DraWearService.ambientMode2 = true;
                openOverlay();
                return;
            }
            try {
                DraWearService.serviceInstance.selectBubble(5);
                DraWearService.serviceInstance.settings.cycleStep = 0;
            } catch (Exception ignored) {ignored.printStackTrace();}
        }

        /**
         * Scales src to scaledWidth x scaledHeight and keeps the centred destWidth x destHeight
         * part. For a 200 x 100 source scaled to 800 x 400 with a 400 x 400 target, both scales
         * are 4, dx2 is (800 - 400) / 2 / 4 = 50 and dy2 is 0, so a 100 x 100 source square from x
         * 50 becomes 400 x 400.
         */
        Bitmap scaleCrop(final Bitmap src, int scaledWidth, int scaledHeight, int destWidth, int destHeight) {

            final int srcWidth = src.getWidth();
            final int srcHeight = src.getHeight();

            // Separate scales per axis allow a non-uniform stretch when the scaled size does not
            // keep the source aspect ratio.
            final float xScale = (float) scaledWidth / srcWidth;
            final float yScale = (float) scaledHeight / srcHeight;

            Matrix m = new Matrix();
            m.postScale(xScale, yScale);

            // Now compute how much we need excise from the middle of the longest dimension
            int dx2;
            int dy2;

            // Cropping happens only on an axis where the scaled size exceeds the target; otherwise
            // that offset stays 0 and the whole axis is used.
            if (scaledWidth > destWidth) {
                dx2 = (int) ((scaledWidth - destWidth) / 2 / xScale);

            } else {

                dx2 = 0;
            }

            if (scaledHeight > destHeight) {
                dy2 = (int) ((scaledHeight - destHeight) / 2 / yScale);

            } else {
                dy2 = 0;
            }


            // Offsets and size are given in source pixels; the matrix scales the cut-out.

            Bitmap cropped = Bitmap.createBitmap(src, dx2, dy2,
                    (int) (destWidth / xScale),
                    (int) (destHeight / yScale),
                    m,
                    true

            );
            // createBitmap can hand back the source itself; it is recycled only when a new bitmap
            // was made, so the caller must not use src afterwards.
            if (src != cropped) src.recycle();
            return cropped;
        }

        /**
         * Advances the anti-burn-in offset by one step. It returns false (no shift) unless
         * shifting is enabled, cfShift is nonzero and isInAmbientMode() is true. Once the offset reaches its
         * target, a new target one step along the spiral is picked. Otherwise the offset moves one
         * pixel per axis toward the target.
         */
        boolean stepBurnInShift() {
            if (!BubbleManager.shiftEnabled || cfShift == 0 || !isInAmbientMode()) return false;
            // Once the offset sits on its target it takes one step in the current direction and
            // makes that spot the new target, so the offset advances one pixel every ambient
            // frame.
            if (offsetX == targetX && offsetY == targetY) {
                int nx = offsetX + spiralSteps[spiralIndex];
                offsetX = nx;
                int ny = offsetY + spiralSteps[(spiralIndex + 6) % 8];
                offsetY = ny;
                // A step outside the (cfShift + 1) squared radius turns the direction one entry
                // clockwise and steps from the old target instead; that replacement step is not
                // measured. With cfShift 2 (limit 9), (2,-2) to (3,-2) gives 13, so the new offset
                // is (2,-2) + (1,1) = (3,-1).
                if (nx * nx + ny * ny > cfShiftRadiusSq) {
                    spiralIndex = spiralIndex + 1;
                    spiralIndex = spiralIndex % 8;
                    offsetX = targetX + spiralSteps[spiralIndex];
                    offsetY = targetY + spiralSteps[(spiralIndex + 6) % 8];
                }
                targetX = offsetX;
                targetY = offsetY;
            } else {
                // Off target, which happens after a reset or after an external zeroing of the
                // offset, each axis moves one pixel per frame toward the target.
                if (offsetX > targetX) offsetX--;
                else if (offsetX < targetX) offsetX++;
                if (offsetY > targetY) offsetY--;
                else if (offsetY < targetY) offsetY++;
            }
            return true;
        }

        /**
         * Runs after each drawn frame and when the face is hidden while unlocked.
         */
        protected void afterDraw() {
            // A pending hide is handled once: the clock container is hidden when the overlay shows
            // or the gesture activity was not recently resumed, and the root layout is updated
            // only while DraWearService.instance is null.
            if (needsHide) {
                needsHide = false;
                if (DraWearService.overlayShown || !GestureDetectActivity.wasRecentlyResumed()) {
                    if (DraWearService.serviceInstance.clockContainer != null)
                        DraWearService.serviceInstance.clockContainer.setVisibility(View.GONE);
                }
                if (DraWearService.serviceInstance.layoutParams != null && DraWearService.serviceInstance.windowManager != null && DraWearService.instance == null)
                    try {
                        DraWearService.serviceInstance.windowManager.updateViewLayout(DraWearService.rootLayout, DraWearService.serviceInstance.layoutParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
            // In ambient with an active UI, the bubble position is reapplied after every frame, so
            // it follows changes made during the frame.
            if (DraWearService.serviceInstance != null && isInAmbientMode() && DraWearService.serviceInstance.isActiveUi())
                DraWearService.serviceInstance.applyBubblePosition(DraWearService.serviceInstance.baseSize);
        }

        /**
         * Reloads the shift radius and puts the burn-in state back at the centre, targeting
         * cfShift pixels up with the first spiral direction; prefs must already be set.
         */
        public void resetShift() {
            cfShift = prefs.getInt("cf_gw4shift",SharedUtils.defaultShift);
            cfShiftRadiusSq = (cfShift + 1) * (cfShift + 1);
            targetX = 0;
            offsetY = offsetX = 0;
            spiralIndex = 0;
            targetY = -cfShift;
        }

        /**
         * Creates or clears the shared night vision paint and filter from the "nightVision"
         * preference and returns whether it is on.
         */
        boolean updateNightVision() {
            if (prefs.getBoolean("nightVision", false)) {
                nightVisionPaint = new Paint();
                ColorMatrix matrix = new ColorMatrix();
                ColorMatrix redOnly = new ColorMatrix();
                // The concatenation applies the zero saturation first and then the red-only scale,
                // so each pixel keeps its grey level in red only, with green and blue zero and
                // alpha unchanged.
                matrix.setSaturation(0f);
                redOnly.setScale(1f, 0f, 0f, 1f);
                matrix.setConcat(redOnly, matrix);
                nightVisionFilter = new ColorMatrixColorFilter(matrix);
                nightVisionPaint.setColorFilter(nightVisionFilter);
                return true;
            }
            nightVisionPaint = null;
            nightVisionFilter = null;
            return false;
        }

        /**
         * Full style used when onCreate finds a newer companion package or when needsStyleRefresh
         * is set; it clears the refresh flag first and stores peekEnabled while building.
         */
        public void applyWatchFaceStyle() {
            needsStyleRefresh = false;
            setWatchFaceStyle(new WatchFaceStyle.Builder(BubbleWatchFaceService.this)
                    .setCardPeekMode(!largeCard ? 1 : 0)
                    .setBackgroundVisibility(0)
                    .setShowSystemUiTime(false)
                    .setStatusBarGravity(53)
                    .setPeekOpacityMode(prefs.getBoolean("wf_solid_card", true) ? 1 : 0)
                    .setHideStatusBar(!prefs.getBoolean("status_bar", true))
                    .setAcceptsTapEvents(true)
                    .setShowUnreadCountIndicator(false)
                    .setHideNotificationIndicator(!prefs.getBoolean("unread_dot", false))
                    .setAmbientPeekMode(!(peekEnabled = prefs.getBoolean("wf_ambient_peek", true)) ? 1 : 0)
                    .build());
        }

        /**
         * Shows the overlay through the running service, clearing burn-in and the hide timer
         * first; when there is no service or that call throws, it starts the service instead.
         */
        void openOverlay() {
            try {
                if (DraWearService.serviceInstance != null) {
                    DraWearService.burnInActive = false;
                    DraWearService.serviceInstance.cancelHideTimer();
                    DraWearService.serviceInstance.showBubble(null, false, false);
                    return;
                }
            } catch (Exception ignored) {ignored.printStackTrace();}
            try {
                startService(serviceIntent);
            } catch (Exception ignored) {}
        }

        /**
         * Same as openOverlay but passes data to showBubble and leaves burn-in state and the hide
         * timer alone.
         */
        void openBubble(final String data) {
            try {
                if (DraWearService.serviceInstance != null) {
                    DraWearService.serviceInstance.showBubble(data, false, false);
                    return;
                }
            } catch (Exception ignored) {ignored.printStackTrace();}
            try {
                startService(serviceIntent);
            } catch (Exception ignored) {}
        }

        /**
         * Rebuilds the expected complication ids from preferences, lays out the ring, publishes
         * the ids and registers them with the system. It also runs from the startup fallback and
         * whenever computeBubbleLayout sees a new slot mask.
         */
        public void loadComplications() {
            pendingComplicationIds.clear();
            nextEventTime = Long.MAX_VALUE;
            // Stored ids are decimal strings; entries starting with '-' are skipped here and
            // purged from the stored set below.
            Set<String> idStr = prefs.getStringSet("complications", new HashSet<String>());
            complicationBgColor = prefs.getInt("complication_bg", -1);
            activeComplicationIds.clear();
            for(String s:idStr){
                if(s.charAt(0)=='-')continue;
                activeComplicationIds.add(Integer.parseInt(s));
            }
            // The preference is rewritten only when at least one '-' entry was skipped, since only
            // then is the id set smaller than the stored set.
            if(activeComplicationIds.size()<idStr.size()) {
                for(Iterator<String> it = idStr.iterator();it.hasNext();)
                    if(it.next().charAt(0)=='-')it.remove();
                prefs.edit().putStringSet("complications", idStr).apply();
            }

            // Clearing bubbles makes the loop below build the ring layout once, at the first
            // visible slot.
            bubbles = null;
            bubbleDiameter = 0;

            if(SettingsActivity.hasComplicationBubbles(getApplicationContext())){
                // For slots 3 to 6 in order, these arrays give the provider and type arguments
                // used as the system default when the slot has no stored provider name.
                int[] yas = new int[]{1,16,7,9};
                int[] nos =new int[]{5,3,3,4};
                for(int i = 3;i<7;i++) {

                    // A ring slot counts only when its stored colour has nonzero alpha; its id is
                    // 12000 - i, so slots 3 to 6 become 11997 to 11994.
                    if ((Color.alpha(prefs.getInt("info_color" + i, AppSettings.defaultColors[i - 1])) != 0)) {
                        // No stored provider name: register the default provider for this slot.
                        if (!prefs.contains("info_compName" + i)) {
                            int jj = i-3;
                            int idx = 12000 - i;
                            setDefaultSystemComplicationProvider(idx, yas[jj], nos[jj]);
                        }
                        activeComplicationIds.add(12000 - i);

                        // computeBubbleLayout may itself call loadComplications again when the
                        // mask changed; that inner pass builds bubbles, so this outer loop does
                        // not build them twice.
                        if (bubbles == null)
                            computeBubbleLayout();
                    }
                }
            }

            // Text slots 1 and 2 (ids 11999 and 11998) are registered only when visible and their
            // content preference starts with '@'; the default "x" does not.
            for(int i = 1;i<3;i++){
                if ((Color.alpha(prefs.getInt("info_color" + i, AppSettings.defaultColors[i - 1])) != 0)) {
                    String content = prefs.getString("info_cont" + i, "x");
                    if(content.length()>0 && content.charAt(0) == '@') activeComplicationIds.add(12000 - i);
                }

            }
            // Despite its name this array holds complication ids, in HashSet iteration order;
            // onVisibilityChanged reloads everything while it is null.
            DraWearService.bubbleAngles = new int[activeComplicationIds.size()];
            int index = 0;
            for(int i : activeComplicationIds) DraWearService.bubbleAngles[index++] = i;

            // complicationData is created once and kept across reloads, so earlier data stays
            // until replaced.
            if (complicationData == null)
                complicationData = new SparseArray<>(DraWearService.bubbleAngles.length);

            // Provider names are reset on each reload while alarms are enabled, so
            // onComplicationDataUpdate fetches them again.
            if (BubbleManager.alarmsEnabled)
                this.complicationNames = new SparseArray<>(DraWearService.bubbleAngles.length);

            // The published id array is what gets registered with the system.
            setActiveComplications(DraWearService.bubbleAngles);
        }

        /**
         * Always cancels a pending tick first. With forceRefresh it invalidates immediately;
         * otherwise a call within 500 ms of the last tick-driven draw does nothing more, and any
         * other call posts tickRunnable 100 ms later.
         */
        public void scheduleRedraw() {
            handler.removeCallbacks(tickRunnable);
            if (forceRefresh) {
                lastDrawTime = System.currentTimeMillis();
                refreshPending = true;
                forceRefresh = false;
                invalidate();
            } else {
                if (System.currentTimeMillis() - lastDrawTime < 500) return;
                handler.postDelayed(tickRunnable, 100);
            }
        }

        /**
         * Places the four ring bubbles on a circle and sets the hit test values. Mask bits 8, 4, 2
         * and 1 stand for visible slots 3, 4, 5 and 6, so slots 3 and 6 alone give 9.
         */
        void computeBubbleLayout() {
            int[] colorsDef = new int[]{
                    prefs.getInt("info_color3", AppSettings.defaultColors[2]),
                    prefs.getInt("info_color4", AppSettings.defaultColors[3]),
                    prefs.getInt("info_color5", AppSettings.defaultColors[4]),
                    prefs.getInt("info_color6", AppSettings.defaultColors[5])
            };
            int compLayoutMask = ((Color.alpha(colorsDef[0]) == 0 ? 0 : 8) + (Color.alpha(colorsDef[1]) == 0 ? 0 : 4) +
                    (Color.alpha(colorsDef[2]) == 0 ? 0 : 2) + (Color.alpha(colorsDef[3]) == 0 ? 0 : 1));
            // A new visible slot makes the mask grow: the complications are re-registered and
            // reloaded, and that reload calls back here with a matching mask to build the drawers.
            if ((bubbleMask & compLayoutMask) != compLayoutMask) {
                bubbleMask = compLayoutMask;
                setActiveComplications();
                loadComplications();
                return;
            }

            bubbles = new BubbleDrawer[4];
            Context context = getApplicationContext();
            DraWearService.cacheScreenSize(context);
            // A negative info_shift is treated as 0; info_size defaults to 30 and its sign picks
            // the slice rule below.
            int shift = Math.max(0, prefs.getInt("info_shift", 0));
            int radio = prefs.getInt("info_size", 30);

            int screenDim = Math.max(DraWearService.screenSize.x, DraWearService.screenSize.y);
            // For a 400 px screen with shift 20 and size 30: arcOffset is 400 * 20 / 400 = 20 and
            // the diameter is 400 / 20 + 400 * 30 / 1600 = 20 + 7 = 27.
            arcOffset = screenDim * shift / 400;
            int ry = screenDim - arcOffset;
            int rx = screenDim - arcOffset;
            bubbleDiameter = (screenDim / 20 + screenDim * Math.abs(radio) / 1600);

            // With those numbers the inner radius is 200 - 27 - 20 = 153, so taps with squared
            // distance above 23409 reach the ring; with no visible slot no tap does.
            touchRadiusSq = compLayoutMask==0?Integer.MAX_VALUE:(screenDim / 2 - bubbleDiameter - arcOffset)*(screenDim / 2 - bubbleDiameter - arcOffset);

            float radius = bubbleDiameter;
            int cx = bubbleDiameter / 2;
            int cy = cx;

            // The ring rectangle is inset by half a bubble and by arcOffset, and moved left by
            // half of any excess of height over width.
            RectF r = new RectF(cx + arcOffset - Math.max(0, DraWearService.screenSize.y - DraWearService.screenSize.x) / 2, cy + arcOffset, rx - cx - Math.max(0, DraWearService.screenSize.y - DraWearService.screenSize.x) / 2, ry - cy);
            // For shift 20 and size 30, pad is 20 / 15 + 30 / 11 - 3 = 1 + 2 - 3 = 0; it narrows
            // each bubble's arc and shifts its start.
            int pad = (shift / 15) + (Math.abs(radio) / 11) - 3;
            // A positive size always uses four slices; otherwise one slice per colour with full
            // alpha, since alpha / 255 is 1 only at 255.
            int arc = (radio>0?4:(Color.alpha(colorsDef[0])/255+Color.alpha(colorsDef[1])/255+Color.alpha(colorsDef[2])/255+Color.alpha(colorsDef[3])/255));
            int[] layouts = new int[]{8, 4, 2, 1, 12, 3, 9, 6, 10, 5, 7, 11, 13, 14};
            int degrees = 190;
            // With fewer than four slices the start angle comes from the table entry of the same
            // index as the mask; mask 12 (slots 3 and 4) gives 100, and masks not listed keep 190.
            if (arc < 4) {
                for (int i = 0; i < 14; ++i){if (layouts[i] == compLayoutMask)
                    degrees = new int[]{190, 280, 10, 100, 100, 280, 190, 190,145,235,220,190,160,130}[i];}
            }
            double mraduis = r.width() / 2f;
            int cxx = screenDim / 2, cyy = screenDim / 2;
            // With four slices and pad 0 each bubble covers 360 / 4 - 20 = 70 degrees.
            bubbleArcSpan = 360 / arc - 20 - pad * 2;
            int slicesUsed = 0;
            for (int i = 3; i < 7; i++) {

                // Each bubble centre lies on the ring's half-width radius around the screen
                // centre, 10 degrees before its slice start.
                int zx = (int) (mraduis * Math.cos(Math.toRadians(degrees - 10 + (360f / arc) * (slicesUsed))) + cxx);
                int zy = (int) (mraduis * Math.sin(Math.toRadians(degrees - 10 + (360f / arc) * (slicesUsed))) + cyy);
                Rect rr = new Rect(zx - cx - Math.max(0, DraWearService.screenSize.y - DraWearService.screenSize.x) / 2, zy - cy, zx + cx - Math.max(0, DraWearService.screenSize.y - DraWearService.screenSize.x) / 2, zy + cy);

                // The start angle stored for hit testing is (degrees + pad + slice * 360 / arc) %
                // 360, so 190 with four slices gives 190, 280, 10 and 100.
                bubbles[i - 3] = new BubbleDrawer(context, r, rr, (radius),
                        colorsDef[i - 3],
                        prefs.getInt("info_color2" + i, AppSettings.defaultAmbientColors[i - 1]),
                        prefs.getInt("info_color_amb" + i, AppSettings.defaultColors[i - 1] | 0xff000000),
                        prefs.getInt("info_color_amb2" + i, AppSettings.defaultAmbientColors[i - 1]),
                        bubbleAngles[i - 3] = (degrees + pad + ((360) / arc) * slicesUsed) % 360, arc);
                // With fewer than four slices a transparent slot still gets a drawer but is marked
                // -1 and does not use up a slice.
                if(arc != 4 && (Color.alpha(colorsDef[i - 3]) == 0)){//skip bubble
                    bubbleAngles[i - 3] = -1;
                    continue;
                }
                slicesUsed++;

            }
        }

        /**
         * When the stored event time has passed, every id marked calendar-like (stored as id + 1)
         * is queried again with no new data.
         */
        void refreshCalendarIfDue() {
            if (nextEventTime < System.currentTimeMillis()) {
                nextEventTime = Long.MAX_VALUE;
                for (int id : pendingComplicationIds)
                    if (id > 0)
                        new ComplicationDataTask(id - 1, null).execute(new Void[0]);
            }
        }

        /**
         * Stores whether the screen is round, taking the configuration value and falling back to
         * the insets when that call throws.
         */
        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            try{
                boolean round = getResources().getConfiguration().isScreenRound();
                prefs.edit().putBoolean("round_screen", round).apply();
            }catch(Throwable e){
                prefs.edit().putBoolean("round_screen", insets.isRound()).apply();
            }
            super.onApplyWindowInsets(insets);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            // State is reset and the preference flag written before the overlay service starts, so
            // the service sees a fresh state with the face marked active.
            DraWearService.resetState();
            prefs = new SafePrefs(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
            prefs.edit().putBoolean("watch_face_active", true).apply();

            handler = new Handler();
            largeCard = prefs.getBoolean("wf_large_card", false);
            DraWearService.interruptionFilter = getInterruptionFilter();
            DraWearService.unreadCount = getUnreadCount();
            DraWearService.ambientMode3 = true;
            DraWearService.ambientMode2 = true;
            // With auto close the overlay service is stopped; otherwise it is started, and if that
            // throws the settings activity opens as a new task.
            if (DraWearService.autoCloseEnabled)
                stopService(serviceIntent);
            else
                try {
                    startService(serviceIntent);
                } catch (Exception ignored) {
                    startActivity(new Intent(getApplicationContext(), SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            cardPaint = new Paint();
            cardPaint.setColor(0x88000000);
            // The burn-in paint and shift state exist only while shifting is enabled, matching the
            // only case in which onDraw uses them.
            if (BubbleManager.shiftEnabled) {
                blackPaint = new Paint();

                blackPaint.setColor(Color.BLACK);
                blackPaint.setStyle(Paint.Style.FILL);

                resetShift();
            }
            // Style setup and complication loading come after the base onCreate has run.
            super.onCreate(surfaceHolder);
            setOffsetNotificationsEnabled(false);

            updateNightVision();
            // A version code above the threshold of the named package selects the full style with
            // status bar and notification indicator preferences; otherwise, or when the package is
            // absent, a reduced style always hides the indicator.
            boolean wearOld = false;
            try {
                wearOld = getPackageManager().getPackageInfo("com.google.android.wearable.app", 0).versionCode > 720000000;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (wearOld)
                applyWatchFaceStyle();
            else {
                setWatchFaceStyle(new WatchFaceStyle.Builder(BubbleWatchFaceService.this)
                        .setCardPeekMode(!largeCard ? 1 : 0)
                        .setBackgroundVisibility(0)
                        .setShowSystemUiTime(false)
                        .setStatusBarGravity(53)
                        .setPeekOpacityMode(prefs.getBoolean("wf_solid_card", true) ? 1 : 0)
                        .setAmbientPeekMode(!(peekEnabled = prefs.getBoolean("wf_ambient_peek", true)) ? 1 : 0)
                        .setHideNotificationIndicator(true)
                        .build());
            }

            // Loading right after the style gives the startup timer below the number of expected
            // ids.
            loadComplications();

            // The fallback waits 400 ms per expected id plus 2000 ms, capped at 5000; four ids
            // give 3600 ms and eight or more give 5000.
            int wait = Math.min(5000, activeComplicationIds.size() * 400 + 2000);
            handler.postDelayed(startupRunnable, wait);

        }

        @Override
        public void onDestroy() {
            // Teardown order: clear the ambient flags, detach overlay views, drop all posted
            // runnables, stop the service, reset shared state, then open settings and notify the
            // plugin.
            super.onDestroy();
            prefs.edit().putBoolean("watch_face_active", false).apply();
            // All three ambient flags are cleared so static helpers stop reading engine state.
            DraWearService.ambientMode4 = DraWearService.ambientMode2 = DraWearService.ambientMode3 = false;
            try {
                if (DraWearService.bubbleLayers != null) {
                    DraWearService.bubbleLayers[0].removeAllViewsInLayout();
                    DraWearService.bubbleLayers[1].removeAllViewsInLayout();
                }
                if (DraWearService.ambientLayout != null)
                    DraWearService.ambientLayout.removeAllViewsInLayout();
                // Removing every callback and message also cancels startupRunnable, tickRunnable
                // and any long-press timer.
                handler.removeCallbacksAndMessages(null);
            } catch (Exception ignored) {ignored.printStackTrace();}
            stopService(serviceIntent);
            DraWearService.resetState();
            System.gc();
            // When the overlay permission is ready, settings open as a new task with "go" false,
            // after suppressBriefly() is called.
            if (BegForPermission.isOverlayReady(getApplicationContext())) {
                Intent launch = new Intent(getApplicationContext(), SettingsActivity.class);
                launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launch.putExtra("go", false);
                DraWearService.suppressBriefly();
                startActivity(launch);
            }
            // A broadcast built by plugin_stand with action "fetch_data" is sent to one fixed
            // package; failures are printed and ignored.
            try {
                Intent standIntent = plugin_stand.createIntent(prefs, false);
                standIntent.setAction("fetch_data");
                standIntent.setPackage("dyna.logix.wear.inactivity.tracker.stand.up.alert");
                sendBroadcast(standIntent);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Published first so everything below, and other classes, see the new visibility.
            DraWearService.watchFaceVisible = visible;
            if (needsStyleRefresh) applyWatchFaceStyle();
            // A null id array means the complications were never loaded or the state was reset;
            // they are reloaded here.
            if (DraWearService.bubbleAngles == null) loadComplications();
            // Hiding pauses the overlay; showing while active with no overlay runs the service's
            // open runnable.
            if (!visible) {
                DraWearService.onWatchFaceHidden();
                if (DraWearService.serviceInstance != null)
                    DraWearService.serviceInstance.pauseOverlay();
            } else if (!DraWearService.overlayShown && active) {
                if (DraWearService.serviceInstance != null)
                    DraWearService.serviceInstance.openRunnable.run();
            }
            // On show every bubble in the list is marked not displayed.
            if (visible && DraWearService.bubbleList != null) {
                for (BubbleInfo item : DraWearService.bubbleList)
                    item.displayed = false;
            }
            long now = System.currentTimeMillis();
            // The first branch covers showing while the overlay or button panel is up with
            // ambientMode2 already true, showing inside the suppression window, and a pending path
            // with no overlay shown.
            if (visible && (((DraWearService.overlayShown || ButtonExit.panelShowing) && DraWearService.ambientMode2 == visible) || now <= DraWearService.suppressUntil)
                    || (!DraWearService.overlayShown && DraWearService.pendingPath != null)) {
                if (!DraWearService.overlayShown)
                    DraWearService.ambientMode2 = visible;
                else if (DraWearService.locked && !isInAmbientMode()) {
                    DraWearService.ambientMode2 = true;
                    openOverlay();
                }
            } else {
                // A hide less than 250 ms after a left-half swipe leaves ambientMode2 as it is;
                // any other change sets it from visibility and the animation or lock settings.
                if (visible || now - lastSwipeTime > 250)
                    DraWearService.ambientMode2 = visible && (DraWearService.animationsEnabled || DraWearService.locked);
                // skipNextShow swallows exactly one show; otherwise the bubble opens unless in
                // ambient.
                if (DraWearService.skipNextShow && visible) {
                    DraWearService.ambientMode2 = false;
                    DraWearService.skipNextShow = false;
                } else if (!isInAmbientMode())
                    openBubble(null);
            }
            // With animations off and unlocked, each text slot with a title or text gets an update
            // scheduled when shown.
            if (!DraWearService.animationsEnabled && !DraWearService.locked && visible) {
                if (complicationTexts[0][0] != null || complicationTexts[0][1] != null)
                    DraWearService.scheduleComplicationUpdate(0);
                if (complicationTexts[1][0] != null || complicationTexts[1][1] != null)
                    DraWearService.scheduleComplicationUpdate(1);
            }
            // Exceptions from the base visibility handler are printed so the calendar check below
            // still runs.
            try {
                super.onVisibilityChanged(visible);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Hiding while unlocked runs afterDraw() directly, since no frame may be drawn while
            // hidden.
            if (!visible && !DraWearService.locked) afterDraw();
            refreshCalendarIfDue();
        }

        /**
         * The parameter is the new ambient state.
         */
        @Override
        public void onAmbientModeChanged(boolean forced) {
            // A repeat of the current ambient state within 300 ms of the last change is ignored.
            if(forced==DraWearService.ambientMode4 && System.currentTimeMillis()-lastVisibilityTime<300)return;
            lastVisibilityTime = System.currentTimeMillis();
            // With auto lock, every accepted ambient change locks the overlay.
            if(DraWearService.autoLock)DraWearService.locked = true;
            // Entering ambient clears burn-in and the hide timer, and zeroes the shift offset when
            // the state really changes, so the spiral restarts from the centre.
            if (forced) {
                DraWearService.burnInActive = false;
                if (DraWearService.serviceInstance != null)
                try {
                    DraWearService.serviceInstance.cancelHideTimer();
                } catch (Exception ignored) {ignored.printStackTrace();}
                if (BubbleManager.shiftEnabled && DraWearService.ambientMode4 != forced)
                    offsetY = offsetX = 0;
            }
            // Leaving ambient marks the gesture activity as not resumed.
            if (!forced) GestureDetectActivity.setResumed(false);
            DraWearService.idleTicks = 0;
            // ambientMode4 mirrors the ambient state; ambientMode2 is true only outside ambient
            // while visible with animations on or locked.
            DraWearService.ambientMode4 = forced;
            DraWearService.ambientMode2 = !forced && isVisible() &&
                    (DraWearService.animationsEnabled || DraWearService.locked);
            // A shortened card height is restored to full after 4000 ms, if it is still short
            // then, and the bubble is reopened.
            if (DraWearService.normalHeight < DraWearService.fullHeight)
                handler.postDelayed(new Runnable() {
                    // Restore the full height after a delay.
                    @Override
                    public void run() {
                        if (DraWearService.normalHeight < DraWearService.fullHeight) {
                            DraWearService.normalHeight = DraWearService.fullHeight;
                            openBubble(null);
                        }
                    }
                }, 4000);
            // The bubble is reopened at once for the new state, in addition to the delayed reopen
            // above.
            openBubble(null);
            if(!DraWearService.animationsEnabled && !DraWearService.locked){
                if(!forced){
                    if(complicationTexts[0][0] != null ||complicationTexts[0][1] != null)
                        DraWearService.scheduleComplicationUpdate(0);
                    if(complicationTexts[1][0] != null ||complicationTexts[1][1] != null)
                        DraWearService.scheduleComplicationUpdate(1);

                }
            }
            // The panel is redrawn while active, unless locked outside ambient.
            if (active &&
                    (!DraWearService.locked || forced) && DraWearService.serviceInstance != null)
                DraWearService.serviceInstance.drawPanel(forced, false, true);
            super.onAmbientModeChanged(forced);

        }

        @Override
        public void onComplicationDataUpdate(int id, ComplicationData data) {
            // Any complication update counts as activity and resets the idle tick count.
            DraWearService.idleTicks = 0;
            // Only the last expected id to arrive cancels the startup fallback; repeated or
            // unexpected ids leave the set unchanged.
            if (activeComplicationIds.remove(id) && activeComplicationIds.isEmpty())
                handler.removeCallbacks(startupRunnable);
            // An update for the background id only loads its large image; any exception, such as
            // missing data, is printed and the update dropped.
            if (id == complicationBgColor) {
                try {
                    backgroundIcon = data.getLargeImage();
                    handler.removeCallbacks(bgImageRunnable);
                    // A null image schedules a load only when "retain_last" is off, and that load
                    // then clears the cached favourite flag.
                    if (backgroundIcon != null || !prefs.getBoolean("retain_last", false))
                        handler.postDelayed(bgImageRunnable, 500);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            // Ids above 11990 skip complicationData here and go straight to the task, which stores
            // ring data itself.
            if (id > 11990) // Custom bubble
                new ComplicationDataTask(id, data).execute(new Void[0]);
            else {
                // Other ids are stored first, so the service's display update can read them.
                complicationData.put(id, data);
                // For an id other than the active bubble whose type is neither 4 nor 10, the
                // service recomputes its display value and the provider name is fetched once;
                // otherwise the task handles it.
                if (DraWearService.serviceInstance != null) {
                    // Check if this is a currently-active complication.
                    if (DraWearService.activeBubbleId != id && data.getType() != 4 && data.getType() != 10) {
                        requestComplicationUpdate(id);
                        if (BubbleManager.alarmsEnabled && complicationNames.get(id) == null)
                            new ComplicationInfoTask().execute(id);
                    } else
                        new ComplicationDataTask(id, data).execute(new Void[0]);

                }
            }
        }

        /**
         * Asks the service to recompute the display value of id for the current ambient state,
         * then redraw; onTimeTick passes -1.
         */
        public void requestComplicationUpdate(int id) {
            DraWearService.serviceInstance.updateDisplayValue(isInAmbientMode(),id, new Runnable() {
                @Override
                public void run() {
                    scheduleRedraw();
                }
            });
        }

        @SuppressLint("WrongConstant")
        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            DraWearService.interruptionFilter = interruptionFilter;
            // A filter change triggers an overlay refresh once panelInterruptionFilter holds a different, set
            // value.
            if (DraWearService.panelInterruptionFilter > -1 && DraWearService.interruptionFilter != DraWearService.panelInterruptionFilter) refreshOverlay();
            super.onInterruptionFilterChanged(interruptionFilter);
        }

        /**
         * Sets the ambient height: a card top of 300 with largeCard gives 322, and no card on
         * screen (top 0 or less) restores fullHeight.
         */
        @Override
        public void onPeekCardPositionUpdate(Rect screenBounds) {
            // Set the ambient height.
            DraWearService.normalHeight = screenBounds.top > 0 ? screenBounds.top + (largeCard ? 22 : 0) : DraWearService.fullHeight;
            // The base handler runs before the bubble reopens with the new height, and the reopen
            // happens only while ambientMode2 is set.
            super.onPeekCardPositionUpdate(screenBounds);
            if (DraWearService.ambientMode2) openBubble(null);
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Low-bit ambient limits the dimming alpha in onDraw to the range 0 to 127.
            DraWearService.lowBitAmbient = properties.getBoolean("low_bit_ambient", false);
        }

        @Override
        public void onTapCommand(int action, int eventX, int eventY, long eventTime) {
            // Every action cancels the long-press timer, so the long-press flag can only be set
            // while the touch is held.
            handler.removeCallbacks(longPressRunnable);
            switch (action) {
                // Action 1 handles the end of a touch that did not become a tap, mostly vertical
                // swipes over the middle of the screen.
                case 1:
                    if (DraWearService.animationsEnabled && isVisible()) {
                        // ambientMode2 becomes true only when the touch started in the middle
                        // third both ways; the edge tap flags widen the horizontal range, so a 390
                        // px wide screen normally needs x between 130 and 260.
                        DraWearService.ambientMode2 =
                                tapY > DraWearService.fullHeight / 3 && tapY < 2 * DraWearService.fullHeight / 3 &&
                                        (tapX > DraWearService.screenSize.x / 3 || DraWearService.leftEdgeTap) &&
                                        (tapX < 2 * DraWearService.screenSize.x / 3 || DraWearService.rightEdgeTap);
                        try {
                            // A touch starting on the left half with "swipe_left" enabled opens
                            // the swipe bubble and ends handling.
                            if (tapX < DraWearService.screenSize.x / 2 &&
                                    DraWearService.serviceInstance != null && prefs.getBoolean("swipe_left", false)) {
                                lastSwipeTime = System.currentTimeMillis();
                                DraWearService.serviceInstance.showBubble(null, false, true);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        openOverlay();
                        // A mostly vertical stroke from the middle third, drifting less than width
                        // / 40 sideways, acts as a swipe: up by more than height / 40 opens the
                        // complication card when no card is shown and SDK is above 29, and down
                        // hides the panel when a card is shown.
                        if (active && DraWearService.overlayShown && DraWearService.serviceInstance != null) {
                            if (tapY > DraWearService.fullHeight / 3 && tapY < (2 * DraWearService.fullHeight / 3) &&
                                    tapX > (DraWearService.screenSize.x / 3) && tapX < (2 * DraWearService.screenSize.x / 3) &&
                                    Math.abs(eventX - tapX) < DraWearService.screenSize.x / 40) {
                                // card is true when no card view exists yet.
                                boolean card = DraWearService.serviceInstance.cardView == null;
                                if ((DraWearService.activeBubbleId != -1 || !PhoneNotificationTextReceiver.alwaysShow) &&
                                        tapY - eventY > DraWearService.screenSize.y / 40 && card && Build.VERSION.SDK_INT > 29) {
                                    DraWearService.serviceInstance.updateComplicationCard(false, DraWearService.activeBubbleId, null);
                                } else if (eventY - tapY > DraWearService.screenSize.y / 40 && !card)
                                    DraWearService.serviceInstance.hidePanel();
                            }
                        }
                    } else if (active && DraWearService.overlayShown && DraWearService.serviceInstance != null)
                        if (tapY > DraWearService.fullHeight / 3 && tapY < (2 * DraWearService.fullHeight / 3) &&
                                tapX > (DraWearService.screenSize.x / 3) && tapX < (2 * DraWearService.screenSize.x / 3) &&
                                Math.abs(eventX - tapX) < DraWearService.screenSize.x / 40) {
                            // Without animations the same swipes first mark the service busy and
                            // open the overlay, then close it again 333 ms later; any other stroke
                            // returns with nothing done.
                            boolean card = DraWearService.serviceInstance.cardView == null;
                            if (((DraWearService.activeBubbleId != -1 || !PhoneNotificationTextReceiver.alwaysShow) &&
                                    tapY - eventY > DraWearService.screenSize.y / 40 && card && Build.VERSION.SDK_INT > 29))
                            {
                                DraWearService.busy = true;
                                openOverlay();
                                try {
                                    DraWearService.serviceInstance.updateComplicationCard(false, DraWearService.activeBubbleId, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (eventY - tapY > DraWearService.screenSize.y / 40 && !card) {
                                DraWearService.busy = true;
                                openOverlay();
                                try {
                                    DraWearService.serviceInstance.hidePanel();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            else return;
                            DraWearService.busy = false;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        DraWearService.serviceInstance.closeRunnable.run();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 333);
                        }
                    break;

                // Action 0 starts a touch: the position is stored and a long press becomes ready
                // after 900 ms of holding.
                case 0:
                    longPressReady = false;
                    tapX = eventX;
                    tapY = eventY;
                    handler.postDelayed(longPressRunnable, 900);
                    break;
                // Action 2 is the tap itself; handling order is text complications, ring and
                // bubble layers, then the rest of the screen.
                case 2:
                    // The gesture activity is marked not resumed before the tap is handled.
                    GestureDetectActivity.setResumed(false);
                    // Send intent to show the interface.
                    if (DraWearService.serviceInstance == null) {
                        // With no service instance the tap only stops the service (auto close) or
                        // starts it with the "show" extra.
                        if (DraWearService.autoCloseEnabled) {
                            DraWearService.resetState();
                            stopService(serviceIntent);
                        } else
                            try {
                                serviceIntent.putExtra("show", true);
                                startService(serviceIntent);
                            } catch (Exception ignored) {ignored.printStackTrace();}
                        return;
                    }
                    // A tap on text slot 0's view acts only on a long press or when a custom
                    // function is set for it; otherwise the tap falls through to the checks below.
                    if (DraWearService.bubblePaints[active && !isInAmbientMode() ? 1 : 0][0] != null && hitsView(eventX, eventY, DraWearService.complicationTexts[0])
                            && (longPressReady || AppSettings.getCustomFunction(true, prefs, -1) != 0)) {
                        if (longPressReady)
                            DraWearService.serviceInstance.onEdgeTapped(1);
                        else
                            DraWearService.serviceInstance.selectBubble(-1);
                        return;
                    }
                    // Text slot 1 uses the same rule with edge 2 and bubble -2.
                    if (DraWearService.bubblePaints[active && !isInAmbientMode() ? 1 : 0][1] != null && hitsView(eventX, eventY, DraWearService.complicationTexts[1])
                            && (longPressReady || AppSettings.getCustomFunction(true, prefs, -2) != 0)) {
                        if (longPressReady)
                            DraWearService.serviceInstance.onEdgeTapped(2);
                        else
                            DraWearService.serviceInstance.selectBubble(-2);
                        return;
                    }
                    // Bubble layers are hit-tested when bubbles are positioned or the ring exists,
                    // no custom layout is used, and the alignment is 18 or 20, the face is
                    // rotated, or the tap lies outside the bubble circle; other taps reach the
                    // final branch.
                    if ((DraWearService.bubbleX != -100 || bubbles != null) && !DraWearService.serviceInstance.settings.customLayout && (DraWearService.bubbleAlignment == 18 || DraWearService.bubbleAlignment == 20 || DraWearService.cardIndex != 0 || !DraWearService.isInsideCircle(eventX, eventY, DraWearService.bubbleX + DraWearService.bubbleRadius, DraWearService.bubbleY + DraWearService.bubbleRadius, DraWearService.bubbleRadius))) {
                        if (DraWearService.bubbleLayers == null || DraWearService.bubbleLayers[0] == null)
                            return;
                        String shortcut = null;
                        int childs = DraWearService.bubbleLayers[0].getChildCount();
                        // mustTranslate starts as whether a card exists for the current mode, then
                        // becomes whether the tap lies on the card side of peekOffset for the
                        // rotation; fromSwip marks a tap in the leading third.
                        boolean mustTranslate = (active ? DraWearService.serviceInstance.cardView : DraWearService.serviceInstance.cardViewSecondary) != null, fromSwip = false;
                        if (mustTranslate)
                            switch (DraWearService.cardIndex) {
                                case 0:
                                    mustTranslate = eventY > DraWearService.peekOffset;
                                    fromSwip = eventX < DraWearService.screenSize.y / 3;
                                    break;
                                case 90:
                                    mustTranslate = eventX < DraWearService.screenSize.y - DraWearService.peekOffset;
                                    fromSwip = eventY > DraWearService.screenSize.y * 2 / 3;
                                    break;
                                case 180:
                                    mustTranslate = eventY < DraWearService.screenSize.y - DraWearService.peekOffset;
                                    fromSwip = eventX > DraWearService.screenSize.y * 2 / 3;
                                    break;
                                case -90:
                                    mustTranslate = eventX > DraWearService.peekOffset;
                                    fromSwip = eventY < DraWearService.screenSize.y / 3;
                                    break;
                            }
                        // Ring bubbles are tested only when the tap is not on the card; the
                        // squared distance from the centre must lie between the inner radius and
                        // the screen width squared.
                        if (!mustTranslate && bubbles != null) {
                            int distSq = (DraWearService.screenSize.x / 2 - tapX) * (DraWearService.screenSize.x / 2 - tapX) + (DraWearService.screenSize.y / 2 - tapY) * (DraWearService.screenSize.y / 2 - tapY);
                            if (distSq > touchRadiusSq && distSq < DraWearService.screenSize.x * DraWearService.screenSize.x) {
                                // atan2 with screen y pointing down gives 0 to the right and 90
                                // below the centre, moved into 0 to 360.
                                float angle = (float) Math.toDegrees(Math.atan2(tapY - DraWearService.screenSize.y / 2, tapX - DraWearService.screenSize.x / 2));
                                if (angle < 0)
                                    angle += 360;
                                for (int i = 0; i < 4; i++) {
                                    if (bubbleAngles[i] > -1) {
                                        // The arc end wraps past 360, so a start of 330 with span
                                        // 70 ends at 40 and matches angles of 330 and above or 40
                                        // and below.
                                        int end = bubbleAngles[i] + bubbleArcSpan;
                                        if (end > 360)
                                            end -= 360;
                                        else if (end < 0)
                                            end += 360;
                                        if ((end > bubbleAngles[i] ? angle >= bubbleAngles[i] && angle <= end : angle >= bubbleAngles[i] || angle <= end)) {
                                            // See if we can find this complication:
                                            ComplicationData b = complicationData.get(11997 - i);
                                            // Ring slot i reads id 11997 - i, the id
                                            // loadComplications gave slot i + 3; types 1, 2 and 10
                                            // take no taps.
                                            if (b != null && b.getType() != 2 && b.getType() != 10 &&
                                                    b.getType() != 1) {
                                                // A long press on a ring bubble reports edge 3 + i
                                                // instead of running its tap action.
                                                if (longPressReady) {
                                                    DraWearService.serviceInstance.onEdgeTapped(3 + i);
                                                    return;
                                                }
                                                // See if it has an action.
                                                PendingIntent l = b.getTapAction();
                                                // A failing launch falls through to the bubble layer
                                                // checks below.
                                                if (l != null)
                                                    try {
                                                        DraWearService.serviceInstance.settings.launch(null, l);
                                                        return;
                                                    }catch(Exception ignored){
                                                    }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The bubble layer children are scanned only while bubbles are positioned.
                        if (DraWearService.bubbleX != -100) {
                            int mediumX = 0;
                            for (int i = 0; i < childs; i++) {
                                View bubble = DraWearService.bubbleLayers[0].getChildAt(i);
                                // Outside the card, the hit circle radius is half the screen width
                                // left after the child's horizontal padding.
                                if (!mustTranslate)
                                    mediumX = (DraWearService.screenSize.x - bubble.getPaddingLeft() - bubble.getPaddingRight()) / 2;
                                // Outside the card, RelativeLayout and HandlerHolder children are
                                // skipped and the others need a hit on their rotated circle; on
                                // the card only RelativeLayout children are considered, with no
                                // hit test.
                                if (!mustTranslate || !(bubble instanceof RelativeLayout)) {
                                    if (bubble instanceof RelativeLayout || bubble instanceof HandlerHolder || mustTranslate)
                                        continue;
                                    if (!hitsRotatedChild(eventX, eventY, bubble.getPaddingLeft(),
                                            bubble.getPaddingTop(), mediumX))
                                        continue;
                                }
                                // The bubble's string tag decides the action; a missing bubble
                                // view gives a null tag.
                                View view = bubble.findViewById(R.id.bubble);
                                DraWearService.overlayView = view;
                                String value = view == null ? null : (String) view.getTag();
                                if (debugMode && value != null)
                                    DraWearService.showMessage(getApplicationContext(), DraWearService.cardIndex + ":(" + tapX + "," + tapY + ") " + value, 2000);
                                // With alignment 18 or 20 a ":hide:" tag is remembered as the
                                // shortcut and the scan goes on.
                                if (value != null && (DraWearService.bubbleAlignment == 18 || DraWearService.bubbleAlignment == 20) && DraWearService.bubbleX != -100
                                        && value.startsWith(":hide:")) {
                                    shortcut = value;
                                    continue;
                                }
                                // Any other tag opens that bubble when no app filter is set, the
                                // tap is on the card, or the field after the first colon is in
                                // ambientApps.
                                if (value != null && !value.startsWith(":hide:")) {
                                    DraWearService.ambientMode2 = true;
                                    if (DraWearService.ambientApps == null || mustTranslate || DraWearService.ambientApps.contains(value.split(":")[1])) {
                                        DraWearService.overlayView = bubble.findViewById(R.id.bubble);
                                        // A card tap from the leading third with a valid icon
                                        // index clicks the card's icon and then opens the overlay.
                                        if (!mustTranslate || !fromSwip) {
                                            openBubble(value);
                                            return;
                                        }
                                        if (DraWearService.serviceInstance.iconIndex <= -1) {
                                            openBubble(value);
                                            return;
                                        }
                                        DraWearService.serviceInstance.cardView.findViewById(R.id.icon).callOnClick();
                                    }
                                    openOverlay();
                                    return;
                                }
                                // A null or ":hide:" tag without a shortcut makes a second tap
                                // within 700 ms cycle the mode; otherwise the tap is timestamped
                                // and opens the overlay.
                                if(tapMode!=0 && Math.abs(System.currentTimeMillis() - DraWearService.lastTapMillis) <= 700){
                                    cycleMode();
                                    return;
                                }
                                DraWearService.lastTapMillis = System.currentTimeMillis();
                                if(!DraWearService.animationsEnabled && tapMode == 10) return;
                                DraWearService.ambientMode2 = true;
                                openOverlay();
                                return;
                            }
                        }

                        // When bubbles are positioned and no child matched, the tap is ignored
                        // unless a shortcut tag was found.
                        if (shortcut == null && DraWearService.bubbleX != -100) return;
                        // Double taps within 700 ms cycle the mode when tapMode is nonzero; single
                        // taps open the overlay except in mode 10 without animations.
                        if (Math.abs(System.currentTimeMillis() - DraWearService.lastTapMillis) <= 700 && tapMode != 0) {
                            cycleMode();
                            return;
                        }
                        DraWearService.lastTapMillis = System.currentTimeMillis();
                        if(!DraWearService.animationsEnabled && tapMode == 10) return;
                        DraWearService.ambientMode2 = true;
                        openOverlay();
                    } else if (tapMode == 0 || Math.abs(System.currentTimeMillis() - DraWearService.lastTapMillis) > 700) {
                        // Taps that skipped the bubble checks follow the same single or double tap
                        // rule.
                        DraWearService.lastTapMillis = System.currentTimeMillis();
                        if(!DraWearService.animationsEnabled && tapMode == 10) return;
                        DraWearService.ambientMode2 = true;
                        openOverlay();
                    } else
                        cycleMode();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onTimeTick() {
            // No tick work while the overlay is fully shown, and at most one tick per 1000 ms.
            if (DraWearService.fullyShown) return;
            if (System.currentTimeMillis() - lastTickTime < 1000) return;
            lastTickTime = System.currentTimeMillis();
            // The clock and battery refresh runs once when nextTickTime has passed, then that time
            // is cleared.
            if(lastTickTime > nextTickTime && DraWearService.serviceInstance!=null){
                nextTickTime = Long.MAX_VALUE;
                try{
                    DraWearService.serviceInstance.refreshClockAndBattery(false);
                }catch(Exception e){e.printStackTrace();}
            }
            // The next minute alarm is rearmed on each handled tick so ambient ticks continue
            // through the alarm path.
            scheduleTickAlarm();
            // The first tick within 100 ms of an ambient change only clears lastVisibilityTime.
            if(lastVisibilityTime!=0 && lastTickTime - lastVisibilityTime <= 100) lastVisibilityTime = 0;
            else if(((DraWearService.dimmed || !DraWearService.bubbleList.isEmpty()) && DraWearService.serviceInstance!=null && (!DraWearService.ambientActive || DraWearService.clickPending || DraWearService.serviceInstance.cardViewSecondary!=null) && (!DraWearService.hourlyMode || Calendar.getInstance().get(Calendar.MINUTE)==0 || !DraWearService.bubbleList.isEmpty())) &&
                    DraWearService.idleTicks--<1){
                // When dimmed or bubbles are listed, with a service and the listed ambient
                // conditions, an idle count below 1 before its decrement triggers a full display
                // update instead of a redraw; each tick in this branch decrements the count.
                requestComplicationUpdate(-1);
                return;
            }
            // Normal ticks redraw, check whether calendar data is due, and pass the tick to the
            // base class.
            scheduleRedraw();
            refreshCalendarIfDue();
            super.onTimeTick();
        }

        @Override
        public void onUnreadCountChanged(int count) {
            // A count equal to or above the previous one is treated as a new notification; in
            // ambient with "peek2" the card height drops to 19 / 30 of full, 247 px for a 390 px
            // screen.
            if (count >= DraWearService.unreadCount) {
                if (isInAmbientMode() && prefs.getBoolean("peek2", false))
                    DraWearService.normalHeight = DraWearService.fullHeight * 19 / 30;
                wakeForNotification(getApplicationContext());
            }
            // With hideWhenRead, reaching zero unread hides the panel, and a redraw is scheduled
            // when hidePanel returns false.
            if (DraWearService.hideWhenRead && count == 0 && (!PhoneNotificationTextReceiver.alwaysShow || DraWearService.activeBubbleId > -1)) {
                if (DraWearService.serviceInstance != null && !DraWearService.serviceInstance.hidePanel())
                    scheduleRedraw();
            }
            DraWearService.unreadCount = count;
            // The overlay is refreshed when the panel's recorded count is set and differs from the
            // new count.
            if (DraWearService.panelUnreadCount > -1 && DraWearService.unreadCount != DraWearService.panelUnreadCount) refreshOverlay();
            super.onUnreadCountChanged(count);
        }

        private void scheduleTickAlarm() {
            if (BubbleManager.alarmsEnabled && DraWearService.ambientMode4) {
                try {
                    long currentTime = System.currentTimeMillis();
                    // Rounds up to the next minute boundary, so 42.3 s past a minute gives 17.7 s
                    // later; an exact boundary moves a full minute on.
                    long nextAlarm = currentTime + 60000 - (currentTime % 60000);
                    if (nextAlarm != nextAlarmTime) {
                        AlarmManager am = alarmManager;
                        nextAlarmTime = nextAlarm;
                        // The same PendingIntent serves as both alarm action and show intent, and
                        // it reaches onStartCommand as "cf_tick".
                        am.setAlarmClock(new AlarmManager.AlarmClockInfo(nextAlarmTime, tickIntent), tickIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Inclusive test against the view's layout bounds; comp must not be null.
         */
        private boolean hitsView(int eventX, int eventY, TextView comp) { return eventX >= comp.getLeft() && eventX <= comp.getRight() && eventY >= comp.getTop() && eventY <= comp.getBottom(); }

        /**
         * Refreshes the overlay through the service when it runs, or starts the service with the
         * "refresh" extra.
         */
        private void refreshOverlay() {
            if (DraWearService.serviceInstance != null) {
                try {
                    DraWearService.serviceInstance.showBubble(null,true, false);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            serviceIntent.putExtra("refresh", true);
            try {
                startService(serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The extra is removed after the start so later starts with the shared intent do not
            // carry it.
            serviceIntent.removeExtra("refresh");
        }

        /**
         * Maps a child's padding origin plus pad into rotated screen coordinates and tests a
         * circle of radius pad there. At rotation 90 with height 400, padding left 50, top 100 and
         * pad 40 the centre is (260, 90).
         */
        private boolean hitsRotatedChild(int touchX, int touchY, int paddingLeft, int paddingTop, int pad) {
            // Map the child's centre into the rotated screen coordinates.
            int adjWidth = DraWearService.cardIndex ==-90 ? paddingTop+pad:
                    DraWearService.cardIndex ==90 ? DraWearService.screenSize.y-paddingTop-pad:
                            DraWearService.cardIndex ==180 ? DraWearService.screenSize.y-paddingLeft-pad:
                                    paddingLeft+pad;
            int adjHeight = DraWearService.cardIndex ==-90 ? DraWearService.screenSize.y-paddingLeft-pad:
                    DraWearService.cardIndex ==90 ? paddingLeft+pad:
                            DraWearService.cardIndex ==180 ? DraWearService.screenSize.y-paddingTop-pad:
                                    paddingTop+pad;
            return DraWearService.isInsideCircle(touchX, touchY, adjWidth, adjHeight, pad);
        }

        /**
         * Loads the background complication's image off the main thread, writes it as a square PNG
         * to bg_fav.png and refreshes the overlay.
         */
        class BackgroundImageTask extends AsyncTask<Void, Void, Void> {

            /**
             * Each colour channel becomes channel * contrast + translate with alpha kept, so
             * contrast 0.9 and translate -40 turn 200 into 140.
             */
            Bitmap applyContrast(Bitmap bm, float contrast, float translate) {
                float[] mat = new float[]{contrast, 0.0f, 0.0f, 0.0f, translate, 0.0f, contrast, 0.0f, 0.0f, translate, 0.0f, 0.0f, contrast, 0.0f, translate, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f};
                ColorMatrix cm = new ColorMatrix(mat);
                Bitmap ret = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
                Canvas canvas = new Canvas(ret);
                Paint paint = new Paint();
                paint.setColorFilter(new ColorMatrixColorFilter(cm));
                canvas.drawBitmap(bm, 0.0f, 0.0f, paint);
                return ret;
            }

            @Override
            protected Void doInBackground(Void... params) {
                Bitmap bitmap;
                // s records progress markers that are saved with the error message, so a stored
                // error shows which step failed.
                String s = "";
                try {
                    SafeEditor editor = prefs.edit();
                    int fav = 0;
                    if (backgroundIcon != null) {
                        Drawable d;
                        try {
                            d = backgroundIcon.loadDrawable(getApplicationContext());
                        } catch (Exception e) {
                            s = "A";
                            throw e;
                        }
                        try {
                            bitmap = ((BitmapDrawable) d).getBitmap();
                            DraWearService.cacheScreenSize(getApplicationContext());
                            s = bitmap.getWidth() + "," + bitmap.getHeight() + ":" + DraWearService.screenSize.x + "," + DraWearService.screenSize.y;
                        } catch (Exception e) {
                            s = "B";
                            throw e;
                        }
                        int widest = Math.max(DraWearService.screenSize.x, DraWearService.screenSize.y);
                        // The shorter side is scaled to the longest screen side and a centred
                        // square of that size is kept; a 200 x 100 image on a 400 px screen is
                        // scaled to 800 x 400 and cropped to 400 x 400.
                        bitmap = scaleCrop(bitmap,
                                bitmap.getHeight() > bitmap.getWidth() ? widest : bitmap.getWidth() * widest / bitmap.getHeight(),
                                bitmap.getHeight() > bitmap.getWidth() ? bitmap.getHeight() * widest / bitmap.getWidth() : widest,
                                widest, widest);
                        s += "D";
                        // The previous file is deleted before a new one is written.
                        File f = new File(getFilesDir(), "bg_fav.png");
                        f.delete();
                        s += "E";
                        FileOutputStream fos = new FileOutputStream(f);

                        // A positive "cf_dim_background" darkens the image before saving: dim 40
                        // gives contrast 0.9 and translate -40.
                        int dim = prefs.getInt("cf_dim_background", 0);
                        if (dim > 0) {
                            s += "F";
                            Bitmap bb = applyContrast(bitmap, 1f - dim / 400f, -dim);
                            bitmap.recycle();
                            s += "G";
                            // PNG output is lossless, so the quality value has no effect.
                            bb.compress(Bitmap.CompressFormat.PNG, 85, fos);
                            bb.recycle();
                        } else {
                            s += "H";
                            bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
                            bitmap.recycle();
                        }
                        s += "I";
                        fos.flush();
                        fos.close();
                        // A saved image sets the favourite flag to 1 and counts the update.
                        fav = 1;
                        editor.putLong("bgupdate_count", prefs.getLong("bgupdate_count", 0L) + 1);
                    } else if (prefs.getInt("bg_image_fav",0) == 0) return null;
                    editor.putInt("bg_image_fav", fav).apply();
                    s += "J";
                    refreshOverlay();
                    s += "K";
                    // Clear this, now it's cached.
                    backgroundIcon = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Errors are stored in "bgupdate_name" with the progress markers.
                    prefs.edit().putString("bgupdate_name", "Error: " + e.getMessage()+" ("+s+")").apply();

                    backgroundIcon = null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Runs on the main thread after the file work, so the redraw sees the new
                // background.
                scheduleRedraw();
            }
        }

        /**
         * Turns one complication update into stored data, text slots or card updates, adding
         * calendar data for calendar-like providers.
         */
        class ComplicationDataTask extends AsyncTask<Void, Void, Void> {
            boolean isActive;
            int slot;
            ComplicationData data;
            boolean changed, needsCalendar;
            public ComplicationDataTask(int id, ComplicationData d) {
                // The active bubble keeps its id as slot; other ids become id - 12000, so 11999
                // gives -1 and 11997 gives -3.
                isActive = id == DraWearService.activeBubbleId;
                slot = isActive?id:id - 12000;
                data = d;
                // changed starts true whenever data was passed in; refreshCalendarIfDue passes
                // null so only a calendar change counts.
                changed = d != null;

                // Unclassified ids with phone-type data trigger a provider info lookup whose
                // callback records the classification and, for calendar-like providers, runs this
                // task again.
                if (!(needsCalendar = pendingComplicationIds.contains(id + 1)) && d != null &&
                        BubbleManager.isPhoneType(d.getType()) && !pendingComplicationIds.contains(-id - 1)) {
                    final ProviderInfoRetriever sess = new ProviderInfoRetriever(
                            getApplicationContext(),
                            new ThreadExecutor());
                    sess.init();
                    sess.retrieveProviderInfo(new ProviderInfoRetriever.OnProviderInfoReceivedCallback() {
                        @Override
                        public void onProviderInfoReceived(int complicationId, ComplicationProviderInfo cpi) {
                            if (cpi != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && cpi.providerIcon != null) {
                                // Calendar-like means the icon's resource package contains a fixed
                                // substring and either the resource id matches a fixed value or
                                // the provider name contains "alendar".
                                boolean forPhone = (cpi.providerIcon.getResPackage().contains("samsung") && (cpi.providerIcon.getResId() == 2131231601 || cpi.providerName.contains("alendar")));
                                pendingComplicationIds.add(forPhone ? id + 1 : -id - 1);
                                if (forPhone) {
                                    // For a calendar-like non-custom id whose provider type is 4,
                                    // that id becomes the active bubble before the task is re-run.
                                    if (!isActive && id < 11990)
                                        if (cpi.complicationType == 4)
                                            DraWearService.activeBubbleId = id;
                                    new ComplicationDataTask(id, d).execute(new Void[0]);
                                }
                            }
                            // The retriever is released once its callback has run.
                            try {
                                sess.release();
                            } catch (Exception ignored) {
                            }
                        }
                    }, new ComponentName(getApplicationContext(),
                            BubbleWatchFaceService.class), id);
                }
            }

            @SuppressLint("NewApi")
            @Override
            protected Void doInBackground(Void... voids) {
                // The calendar query runs only above API 25 for ids marked calendar-like, and only
                // when no event time is stored or it has passed.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && this.needsCalendar) {
                    try {
                        if (nextEventTime == Long.MAX_VALUE || System.currentTimeMillis() >= nextEventTime) {
                            String title = null, time = null;
                            Cursor cur = getContentResolver().query(Uri.parse("content://com.samsung.android.calendar.watch/nextEvents"),
                                    null,
                                    null,
                                    null);
                            if (cur != null) {
                                if (cur.moveToFirst()) {
                                    try {
                                        // The next event time is the begin time plus 1 ms, so the
                                        // event is queried again once it starts.
                                        nextEventTime = cur.getLong(cur.getColumnIndex(CalendarContract.Instances.BEGIN)) + 1;
                                        boolean allDay = cur.getInt(cur.getColumnIndex(CalendarContract.Instances.ALL_DAY)) == 1;
                                        // All-day events show "0-24"; others show the start as
                                        // 24-hour "HH:mm".
                                        time = allDay ? "0-24" : new SimpleDateFormat("HH:mm", Locale.US).format(new Date(nextEventTime));
                                        title = cur.getString(cur.getColumnIndex("title"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                cur.close();
                            }

                            if (!changed) changed = !TextUtils.equals(time, eventTime) || !TextUtils.equals(title, eventTitle);
                            eventTitle = title;
                            eventTime = time;
                            // The next query happens within 20 minutes even when the event lies
                            // further ahead.
                            nextEventTime = Math.min(System.currentTimeMillis() + 20 * 60_000, nextEventTime); // 20 minutes
                        }
                        // The active card shows the title as text and the time as title; other
                        // slots get the time as text and the title as title.
                        String event = isActive ? eventTime : eventTitle, time = isActive ? eventTitle : eventTime;
                        // Calendar data is rebuilt as type 4 with a fixed calendar activity as tap
                        // action; without an event the text comes from a string resource.
                        data = new ComplicationData.Builder(4)
                                .setLongText(ComplicationText.plainText(time == null ? getString(R.string.v1005_no_upcoming) : time))
                                .setLongTitle(ComplicationText.plainText(event == null ? "" : event))
                                .setTapAction(PendingIntent.getActivity(getApplicationContext(), 0, new Intent().setComponent(new ComponentName("com.samsung.android.calendar", "com.samsung.android.app.calendar.view.daily.DailyActivity")), PendingIntent.FLAG_IMMUTABLE))
                                .setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.ic_calendar))
                                .setBurnInProtectionIcon(Icon.createWithResource(getApplicationContext(), R.drawable.ic_calendar_outline))
                                .build();
                        if (isActive) {
                            final ComplicationData calendarData = data;
                            // Writes go through the handler so complicationData changes on the
                            // main thread.
                            handler.post(() -> complicationData.put(slot, calendarData));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // -slot of 3 or more means a ring slot; its data is stored back under slot +
                // 12000.
                if (-slot >= 3) {
                    final ComplicationData slotData = data;
                    handler.post(() -> complicationData.put(slot + 12000, slotData));
                }
                else {
                    // Text slots 0 and 1 (slot -1 and -2) take the long title only for tag "@L",
                    // plus the long text and tap action.
                    if (!isActive && data.getType() == 4 && -slot - 1 < 2) {
                        try {
                            complicationTexts[-slot - 1][0] = DraWearService.bubbleTags[-slot - 1] != null && DraWearService.bubbleTags[-slot - 1].equals("@L") ? data.getLongTitle() : null;
                            complicationTexts[-slot - 1][1] = data.getLongText();
                            complicationIntents[-slot - 1] = data.getTapAction();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // When the calendar path found nothing new, onPostExecute does nothing.
                if (!needsCalendar || changed) {
                    if (isActive) {
                        // The card update result decides whether to vibrate; a redraw follows
                        // either way.
                        if (DraWearService.serviceInstance.updateComplicationCard(isInAmbientMode(), slot, data))
                            wakeForNotification(getApplicationContext());
                        scheduleRedraw();
                    } else if (-slot >= 3 && !WatchFaceEngine.this.isInAmbientMode()) {
                        // Ring slots outside ambient refresh bubbleView2 and the panel instead of
                        // the watch face.
                        if (DraWearService.bubbleView2 != null) {
                            DraWearService.bubbleView2.invalidate();
                            if (DraWearService.serviceInstance != null) try {
                                DraWearService.serviceInstance.drawPanel(false, true, false);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    else if (data != null && data.getType() == 4 && !WatchFaceEngine.this.isInAmbientMode()) {
                        // Text slots with type 4 data outside ambient schedule their text update
                        // and a redraw.
                        try {
                            DraWearService.scheduleComplicationUpdate(-slot - 1);
                            scheduleRedraw();
                        }catch(Exception ignored){ignored.printStackTrace();}
                    }
                }
                super.onPostExecute(aVoid);
            }
        }

        class ThreadExecutor implements Executor {

            @Override
            public void execute(Runnable runnable) {
                // Each call starts a new thread, so provider callbacks run off the main thread and
                // post their results through the handler.
                new Thread(runnable).start();
            }
        }

        /**
         * Fetches a complication's provider name into complicationNames and refreshes
         * calendar-matching complications; doInBackground only starts the lookup, and the callback
         * runs later on a ThreadExecutor thread.
         */
        class ComplicationInfoTask extends AsyncTask<Integer, Void, Void> {
            @Override
            protected Void doInBackground(Integer[] id) {
                final ProviderInfoRetriever sess = new ProviderInfoRetriever(
                        getApplicationContext(),
                        new ThreadExecutor());
                sess.init();
                sess.retrieveProviderInfo((complicationId, cpi) -> {
                    if (cpi != null && cpi.providerName != null) {
                        // The name is stored on the main thread; the calendar check below runs on
                        // the callback thread.
                        handler.post(() -> complicationNames.put(id[0], cpi.providerName));
                        if (BubbleManager.matchesCalendar(cpi.providerName, cpi.providerIcon)) {
                            try {
                                requestComplicationUpdate(id[0]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    try {
                        sess.release();
                    } catch (Exception ignored) {
                    }
                }, new ComponentName(getApplicationContext(),
                        BubbleWatchFaceService.class), id[0]);
                // Returns before the callback arrives; the retriever is released inside the
                // callback.
                return null;
            }
        }
    }
    //endregion

}
