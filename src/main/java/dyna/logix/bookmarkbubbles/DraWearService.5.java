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
package dyna.logix.bookmarkbubbles;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.job.JobService;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import prefs.PrefsEditor;
import java.util.Calendar;
import java.util.List;

public class DraWearService extends JobService implements
        View.OnTouchListener, ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {

    public static int cachedHourColor;
    public static int cachedMinuteColor;
    public static int cachedSecondColor;
    public static int ambientHourColor;
    public static int ambientMinuteColor;
    public static int clockStyle;
    /**
     * Fixed when the class loads: above N_MR1 (Android O and later) overlay windows must use
     * TYPE_APPLICATION_OVERLAY, so TYPE_PHONE is used only on older releases.
     */
    public static final int overlayWindowType = (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ?
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
    /**
     * Default job delay in milliseconds (13 minutes). recordStep uses a third of it (260000 ms) as
     * the minimum gap between history records and a fifth (156000 ms) as the fast-sampling delay.
     */
    public static long idleTimeout = 780000L;
    /**
     * Computed as min(baseSize / 50, 3) in inflateFace. cachedSizeLevel is set to -1 whenever this
     * level changes.
     */
    public static int sizeLevel = 3;
    public static int cachedSizeLevel = 3;
    public static boolean showColon = true;
    public static boolean autoScrollEnabled = true;
    public static boolean dragging = false;
    public static long chargeEndTime = 0L;
    /**
     * While this time is in the future, fast sampling polls every 30 s. Saves stay suppressed
     * until 6.5 minutes after it.
     */
    public static long inactiveUntil = 0L;
    public static boolean dimEnabled = false;
    public static Point screenSize = new Point(0, 0);
    public static boolean ambientMode3 = false;
    public static boolean locked = false;
    /**
     * The alpha byte is zero here. Every (backColor & 0xFF000000) == 0 test treats that as a
     * transparent background, which turns on text shadows and the rim stroke.
     */
    public static int backColor = 0xffffff;
    public static int bubbleAlignment = 2;
    public static int bubbleShape = 2;
    public static boolean dimmed = false;
    public static boolean inCenter = false;
    public static String labelText = "";
    public static boolean fastSampling = false;
    public static boolean fitEnabled = false;
    protected int baseSize;
    long nextAlarmTime;
    Context appContext;
    public BubbleManager settings;
    int countFirst;
    int countNow;
    int countDelta;
    protected WindowManager windowManager;
    private SeekBar batteryColor;
    private int handleSize;
    private ImageView diamondImage;
    private float dragStartX;
    private List<Integer> hiddenIds;
    private boolean hasCenter;
    /**
     * Ordered oldest first. recordStep prunes it from the front and appends or replaces only at
     * the end.
     */
    List<StepRecord> stepRecords;
    boolean padInside;
    int bubbleSize;
    private int screenWidth;
    private boolean paused = false;
    private boolean paused2 = false;
    private boolean[] flags = {false, false};
    private int centerOffset;
    int fillLevel;
    private GradientDrawable fillDrawable;
    TextView stepsText;
    private GradientDrawable bubbleDrawable;
    private GradientDrawable ringDrawable;
    private TextView ambientStepsText;
    public View clockContainer;
    public DynamicAnalogClock analogClock;
    private boolean ambientAllowed;
    private int offsetX;
    private int previewX;
    private int minuteOffset;
    private boolean touchEnabled;
    private int currentTab;
    SensorManager sensorManager;
    Sensor sensor;
    private int ambientOffset;
    private BootReceiver bootReceiver;
    boolean ambientWatch;
    Drawable backgroundDrawable;
    boolean bubbleActive;
    boolean recording;
    boolean drawOnce;
    Runnable autoCloseRunnable;
    BackgroundTask backgroundTask;
    String amPmSuffix;
    int frameCount2;
    Runnable toggleRunnable;
    final long startTime2;
    long lastSnapshot;
    long firstStepDate;
    int stepCount;
    private int lastMinute;
    long lastUpdateMillis;
    GoogleApiClient apiClient;

    /**
     * One history entry: the time it started and the cumulative counter reading.
     */
    class StepRecord {
        long startTime, steps;

        /**
         * Parses the form "start:steps". Missing or non-numeric parts throw from the split index
         * or Long.valueOf.
         */
        public StepRecord(String value) {
            String[] parts = value.split(":");
            startTime = Long.valueOf(parts[0]);
            steps = Long.valueOf(parts[1]);
        }

        public StepRecord(long time, long stepCount) {
            startTime = time; steps = stepCount;
        }
    }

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
                    if (clockStyle > 0 || dark == BubbleManager.brightness(primaryColor) < 100 && dark == BubbleManager.brightness(primaryColor) < 100)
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
        PrefsEditor editor = settings.prefs.edit();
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
                if (!fastSampling || now > inactiveUntil + 1000L * 60 * 6 + 30000) saveSteps(editor);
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
}
