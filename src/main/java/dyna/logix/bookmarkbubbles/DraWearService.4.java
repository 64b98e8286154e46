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
package dyna.logix.bookmarkbubbles;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.common.api.GoogleApiClient;

import dyna.logix.bookmarkbubbles.shared.MessageListenerService;
import java.util.ArrayList;
import java.util.List;
import util.AppPrefs;
import util.BubbleLayouts;
import util.Haptics;
import util.ListEntry;
import util.ToastMaker;

/**
 * Implements touch, animator-update and animator-lifecycle callbacks on top of `JobService`, so
 * one instance serves as the listener for its own views and animators.
 */
public class DraWearService extends JobService implements View.OnTouchListener, ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener
{

    /**
     * Set by `buildAmbientView` when the ambient background color preference has an alpha byte
     * below fully opaque.
     */
    public static boolean hasBackgroundAlpha;
    public static Bitmap backgroundBitmap2;
    public static View overlayView = null;
    Context appContext;
    public BubbleManager settings;
    private ContentResolver resolver;
    protected WindowManager.LayoutParams layoutParams;
    private String tag = getClass().getSimpleName();
    public static boolean brightnessEnabled = true;
    public static int cachedSizeLevel = 3;
    private List<Integer> hiddenIds;
    long animDuration = 8200L;
    private ValueAnimator fadeInAnimator = new ValueAnimator();
    private ValueAnimator fadeOutAnimator = new ValueAnimator();
    private boolean paused2 = false;

    public Handler handler;
    public static boolean showColon = true;

    int[] appIndexes;
    private FrameLayout.LayoutParams containerParams;
    private ImageView bubbleImage;
    private ImageView iconView;

    int halfHeight, colorOverride, frameCount2, bubbleSize, offsetY, lineCount, anchor, rightPadding;
    private int bubbleAlignment;
    public static int watchFaceType = 2, backgroundStyle = 2, bubbleX, complicationMinutes;
    public static int openPanelEdge = 0;
    boolean dimEnabled2;
    GoogleApiClient apiClient2;

    public static boolean canAnimate = true, dragging = false;
    boolean throttleAllowed, ambientDimmed, isConcat;

    private GradientDrawable background;
    public static boolean cardEnabled = false;
    public FrameLayout scrollContainer;
    private boolean[] flagArray;
    private int centerOffset, centerY;
    private int screenWidth;
    public static long chargeEndTime = 0L;
    public static int currentIndex = -3, clockStyle;
    private boolean animating2;
    /**
     * Static flags read across the ambient and overlay paths; `ambientMode3` selects the activity
     * `launchActivity` opens and changes how `updateTileComponents` treats the first two tile
     * groups.
     */
    public static boolean overlayShown = false, ambientMode3 = false, ambientActive = false, ambientLocked2 = false, clearBackground = false, thinStroke = false;
    public static FrameLayout ambientLayout = null;
    /**
     * Keeps its last value across service instances because it is static.
     */
    public static BubbleRecord ambientLayer = null;
    public static int backColor = 16777215;
    String amPmSuffix;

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
    /**
     * `alarmActive` is a latch set in `cancelHideTimer`, and `compactMode` is set whenever
     * `registerStepSensor` runs.
     */
    boolean compactMode, alarmActive, padInside;

    public static String labelText = "";
    public static GradientDrawable backgroundShape = null;

    Runnable hideRunnable2;
    final Runnable updateRunnable;
    BackgroundTask backgroundTask;
    private ArrayList<ListEntry> items;
    float scaleFactor;
    List<Integer>[] idLists;
    long startTime;
    BitmapDrawable bitmapDrawable;
    final long baseTime;
    long lastUpdateTime, lastDrawTime, lastEventTime;
    View.OnClickListener clickListener;
    Paint meshPaint;
    private Bitmap cachedBitmap;

    /**
     * Both listeners are used with the step-counter sensor: `sensorListener` for one-shot reads
     * and `brightnessListener` for continuous registration.
     */
    private SensorEventListener sensorListener, brightnessListener;
    /**
     * Tracks whether `brightnessListener` is currently registered, so re-registration first
     * removes the old registration.
     */
    private boolean sensorRegistered;
    boolean activityPermission;
    SensorManager sensorManager;
    Sensor lightSensor;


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

                NotificationManagerCompat.e(appContext).createNotificationChannel(mChannel);
            }

            // The step figure in the text is never below 2, so a count of 0 or 1 still reads as 2.
            String menace = String.format(this.getString(R.string.stand_text), Math.max(2L, steps), complicationMinutes);
            // Uses the fixed id 7171, so a new reminder replaces the previous one instead of
            // stacking; the O+ branch passes the "stand" channel id and a big-text style.
            NotificationManagerCompat.e(appContext).notify(7171, Build.VERSION.SDK_INT < Build.VERSION_CODES.O ?
                    new NotificationCompat.Builder(appContext)
                            .i(this.getString(R.string.stand_up))
                            .h(menace)
                            .o(R.drawable.ic_launcher)
                            .setLargeIcon(BitmapFactory.decodeResource(settings.resources, R.drawable.walk))
                            .n(2)
                            .j(PendingIntent.getBroadcast(appContext, 0,
                                    new Intent(appContext, NotificationReceiver.class).setAction("stand_cancel"),
                                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT))
                            .g(PendingIntent.getActivity(appContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT))
                            .setVibrate(vibrateLevel > 0 ? new long[]{100L, 100L} : noPattern)
                            .b()

                    :

                    new NotificationCompat.Builder(appContext, "stand")
                            .i(this.getString(R.string.stand_up))
                            .h(menace)
                            .o(R.drawable.ic_launcher)
                            .setLargeIcon(BitmapFactory.decodeResource(settings.resources, R.drawable.walk))
                            .n(2)
                            .j(PendingIntent.getBroadcast(appContext, 0,
                                    new Intent(appContext, NotificationReceiver.class).setAction("stand_cancel"),
                                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT))
                            .g(PendingIntent.getActivity(appContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT))
                            .setStyle(new NotificationCompat.BigTextStyle().h(menace))
                            .e(false)
                            .b()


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
            ToastMaker.fromResource(context,notification,throttle,viewId).show();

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
            ToastMaker.fromText(context,s,throttle,viewId, lengthShort).show();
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
    public static void updateTileComponents(Context ctx, AppPrefs appPrefs, PackageManager packageManager)
    {
        int sdk = Build.VERSION.SDK_INT;
        try {
            boolean wear2 = appPrefs.getBoolean("wear4tiles", BubbleLayouts.defaultWear4Tiles);

            // one letter per provider group, E = enabled, D = disabled
            String s = (wear2 || (ambientMode3 && !appPrefs.contains("last_update_tile"))) ? "D" : "E";
            s += (wear2 || (ambientMode3 && !appPrefs.contains("last_update_favtile"))) ? "D" : "E";
            s += wear2 ? "E" : "D";


            // The default "x" never equals a three-letter state, so the first call always applies
            // the settings.
            if(appPrefs.getString("tile_states","x").equals(s)) return;


            // In ambient mode the first two providers stay disabled until their `last_update_*`
            // key has been written; those keys are removed at the end, so each one counts only
            // until the next state change.
            packageManager.setComponentEnabledSetting(new ComponentName(ctx, "dyna.logix.bookmarkbubbles.BubbleTileProvider"),
                    (wear2 || (ambientMode3 && !appPrefs.contains("last_update_tile")))
                            ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);

            packageManager.setComponentEnabledSetting(new ComponentName(ctx, "dyna.logix.bookmarkbubbles.FavoriteTileProvider"),
                    (wear2 || (ambientMode3 && !appPrefs.contains("last_update_favtile")))
                            ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            // The four settings/X providers are switched only above API 25, and tiles are
            // refreshed only there; below it the third letter is stored but not applied.
            if(sdk > 25) {
                packageManager.setComponentEnabledSetting(new ComponentName(ctx, "dyna.logix.bookmarkbubbles.BubbleSettingsTileProviderX"),
                        wear2 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);

                packageManager.setComponentEnabledSetting(new ComponentName(ctx, "dyna.logix.bookmarkbubbles.BubbleSettingsTileProvider"),
                        wear2 ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(new ComponentName(ctx, "dyna.logix.bookmarkbubbles.BubbleTileProviderX"),
                        wear2 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(new ComponentName(ctx, "dyna.logix.bookmarkbubbles.BubbleFolderTileProviderX"),
                        wear2 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                MessageListenerService.updateTiles(ctx,appPrefs,1);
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
        if(p2>0) Haptics.vibrate(appContext, mVibratePattern, -1);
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
    private void cancelHideTimer() {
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
}
