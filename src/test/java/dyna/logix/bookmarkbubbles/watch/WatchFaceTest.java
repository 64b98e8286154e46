/*
 * Robolectric tests run the watch face end to end with native graphics: BubbleWatchFaceService is
 * created, the DraWearService start it requests is replayed through a ServiceController, and the
 * engine is taken from DraWearService's static watchFaceState. Tests then act through engine
 * callbacks (visibility, ambient changes, time ticks, taps, complication updates) and read results
 * from DraWearService statics, the views it lays out, the engine's drawn bitmap and the
 * application's started-activity queue. Setting changes are written to SafePrefs and delivered by
 * a refresh startCommand to the same overlay, after which waitFor polls, since layout and drawing
 * complete only after queued and background work. Static state carries over between tests, so
 * setUp resets activeBubbleId.
 */
package dyna.logix.bookmarkbubbles.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationText;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import dyna.logix.bookmarkbubbles.AmbientTextClock;
import dyna.logix.bookmarkbubbles.ArcComplicationSettings;
import dyna.logix.bookmarkbubbles.BubbleWatchFaceService;
import dyna.logix.bookmarkbubbles.DraWearService;
import dyna.logix.bookmarkbubbles.DynamicAnalogClock;
import dyna.logix.bookmarkbubbles.MyTextClock;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.WordClock;
import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.wear.SettingsActivity;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The watch face (watch side, no "handheld" pref): the system creates BubbleWatchFaceService, whose
 * engine starts the overlay service that lays out the clock and the bubbles; the stand-in host draws
 * the engine's frames onto a bitmap and passes taps and complication data to the engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-226dpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceTest {
    Application app;
    SafePrefs prefs;
    /**
     * The overlay service's controller, kept so refresh intents reach the same instance through
     * startCommand.
     */
    ServiceController<DraWearService> overlay;
    /**
     * The face engine, taken from DraWearService.watchFaceState once the overlay has started.
     */
    BubbleWatchFaceService.WatchFaceEngine engine;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = SafePrefs.ofDefault(app);
        // activeBubbleId is static and one test sets it to 7; resetting it to -1 keeps that choice
        // from reaching later tests.
        DraWearService.activeBubbleId = -1;
    }

    /**
     * Advances the main looper's clock by ms, running the delayed work that falls due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Polls condition up to 1000 times, each pass 10 ms of looper time plus 10 ms of real sleep so
     * background threads progress, about 10 seconds of real time at most; the final assert makes a
     * timeout fail the test here.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            idle(10);
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** An installed app whose bubble is on the favourites page. */
    void addFavourite(String pkg, String cls) throws Exception {
        ComponentName app = new ComponentName(pkg, cls);
        ActivityInfo info = shadowOf(this.app.getPackageManager()).addActivityIfNotPresent(app);
        // nonLocalizedLabel gives the activity a label without a string resource.
        info.nonLocalizedLabel = cls;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(this.app.getPackageManager()).addIntentFilterForActivity(app, filter);
        // Per-class size pref set to 1; the folder test elsewhere uses the same key form with -24.
        prefs.edit().putFloat("size." + cls, 1).commit();
    }

    /** Mail on the favourites page; the rest as Intro leaves it. */
    void startFace() throws Exception {
        addFavourite("com.example.mail", "com.example.mail.Inbox");
        // edge 1 and fullInactive true are written before the face is created, so it starts with
        // them.
        prefs.edit().putInt("edge", 1).putBoolean("fullInactive", true).commit();

        // Creating the face service is what requests the overlay service's start.
        Robolectric.buildService(BubbleWatchFaceService.class).create();
        Intent started;
        // Pops started services until the DraWearService one; started ends as that intent, or null
        // when the queue runs out first.
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !DraWearService.class.getName().equals(started.getComponent().getClassName())) ;
        assertNotNull("the face starts the overlay service", started);
        // The overlay is built from the very intent the face sent, so its extras reach
        // onStartCommand.
        overlay = Robolectric.buildService(DraWearService.class, started).create();
        overlay.startCommand(0, 1);
        // watchFaceState is read only after startCommand, the point at which the test expects the
        // overlay to hold it.
        engine = DraWearService.watchFaceState;
        // Once visible, the wait covers the layout of the clock and of the ambient layout.
        engine.onVisibilityChanged(true);
        waitFor(() -> DraWearService.serviceInstance.clockContainer != null && DraWearService.ambientLayout != null);
    }

    /** One frame from the host; returns the percentage of the clock's square that is not black. */
    int frameClockPixels() throws Exception {
        // Reads the private bitmap the surface holder draws into.
        Bitmap frame = ReflectionHelpers.getField(engine.getSurfaceHolder(), "bitmap");
        // Cleared to transparent so the wait can tell when a new frame has covered pixel (0, 0).
        frame.eraseColor(Color.TRANSPARENT);
        waitFor(() -> {
            // Each pass advances two seconds, ticks the time and idles 300 ms until a frame lands.
            idle(2000);
            engine.onTimeTick();
            idle(300);
            return frame.getPixel(0, 0) != Color.TRANSPARENT;
        });
        int n = 0, all = 0, x0 = DraWearService.bubbleX, y0 = DraWearService.bubbleY;
        // Samples every second pixel both ways over the clock square and counts those with
        // non-zero RGB, alpha ignored; all counts the samples. A radius of 50 gives a 100-pixel
        // side and 50 * 50 = 2500 samples, so 500 lit ones return 500 * 100 / 2500 = 20.
        for (int x = x0; x < x0 + 2 * DraWearService.bubbleRadius; x += 2)
            for (int y = y0; y < y0 + 2 * DraWearService.bubbleRadius; y += 2, all++)
                if ((frame.getPixel(x, y) & 0xffffff) != 0) n++;
        // An integer percentage, rounded down; a bubbleRadius of 0 would leave all at 0 and divide
        // by zero.
        return n * 100 / all;
    }

    /** The clock settings store a style and ask the overlay to reload: the face's clock view becomes hourClass. */
    void restyle(int clock, int words, Class<?> hourClass) throws Exception {
        // Per the tests, clock 2 with cf_words 0 gives MyTextClock and with 7 gives WordClock.
        prefs.edit().putInt("clock", clock).putInt("cf_words", words).commit();
        // startId 2 follows the first start's 1.
        overlay.withIntent(new Intent(app, DraWearService.class).putExtra("refresh", true)).startCommand(0, 2);
        waitFor(() -> hourClass.isInstance(DraWearService.serviceInstance.clockContainer.findViewById(R.id.hour)));
    }

    /** The clock lies on the screen, clear of the bubbles, and is drawn; in ambient mostly black (its ambient copy). */
    void drawsInteractiveAndAmbient() throws Exception {
        // x, y and r describe the clock square, which must lie wholly inside screenSize.
        int x = DraWearService.bubbleX, y = DraWearService.bubbleY, r = DraWearService.bubbleRadius;
        assertTrue(x >= 0 && y >= 0 && x + 2 * r <= DraWearService.screenSize.x && y + 2 * r <= DraWearService.screenSize.y);
        ViewGroup layer = DraWearService.bubbleLayers[0];
        for (int i = 0; i < layer.getChildCount(); i++) {
            View bubble = layer.getChildAt(i);
            Object tag = bubble.findViewById(R.id.bubble) == null ? null : bubble.findViewById(R.id.bubble).getTag();
            // Only bubbles whose inner view has a String tag count; tags containing ":hide:" are
            // skipped.
            if (!(tag instanceof String) || ((String) tag).contains(":hide:")) continue;
            // Each bubble view spans the screen width and is placed by its padding: its radius is
            // half the width left after left and right padding, and its centre sits at paddingLeft
            // + br, paddingTop + br. With width 320 and paddings of 130 and 130, br is 30.
            int br = (DraWearService.screenSize.x - bubble.getPaddingLeft() - bubble.getPaddingRight()) / 2;
            double apart = Math.hypot(bubble.getPaddingLeft() + br - x - r, bubble.getPaddingTop() + br - y - r);
            // Centres must be at least r + br apart, less 2 pixels of slack, so the circles do not
            // overlap.
            assertTrue(tag + " clear of the clock", apart >= r + br - 2);
        }
        engine.onAmbientModeChanged(false);
        // The interactive frame must light some pixels in the clock square.
        assertTrue(frameClockPixels() > 0);
        engine.onAmbientModeChanged(true);
        int ambient = frameClockPixels();
        // The ambient frame must light some, but fewer than half, of the sampled pixels.
        assertTrue(ambient > 0 && ambient < 50);
        // Leaves the engine interactive for whatever follows.
        engine.onAmbientModeChanged(false);
    }

    @Test
    public void faceDrawsTheClockInEachStyleInteractiveAndAmbient() throws Exception {
        startFace();
        // The default style shows an attached analog clock, with a DynamicAnalogClock in the
        // ambient layout.
        assertNotNull(DraWearService.serviceInstance.analogClock);
        assertTrue(DraWearService.serviceInstance.analogClock.getParent() != null);
        assertTrue(DraWearService.ambientLayout.findViewById(R.id.aclock) instanceof DynamicAnalogClock);
        drawsInteractiveAndAmbient();

        restyle(2, 0, MyTextClock.class);
        assertTrue(DraWearService.ambientLayout.findViewById(R.id.ahour) instanceof AmbientTextClock);
        drawsInteractiveAndAmbient();
        // One more frame is drawn before the minute text is read.
        frameClockPixels();
        android.widget.TextView minute = DraWearService.serviceInstance.clockContainer.findViewById(R.id.minute);
        // The minutes show as two characters.
        assertEquals(2, minute.getText().length());

        restyle(2, 7, WordClock.class);
        AmbientTextClock words = DraWearService.ambientLayout.findViewById(R.id.acenter);
        // The word clock's two lines must fit the view's set height.
        assertTrue("the ambient word clock's two lines fit in it", 2 * words.getLineHeight() <= words.getLayoutParams().height);
        drawsInteractiveAndAmbient();
    }

    @Test
    public void faceWithTwoAndThreeFavouritesPlacesItsClockOnScreen() throws Exception {
        startFace();
        // Mail plus chat, then plus maps: two and then three favourites.
        for (String pkg : new String[]{"com.example.chat", "com.example.maps"}) {
            addFavourite(pkg, pkg + ".Main");
            // Each new favourite needs a refresh before the overlay lays it out.
            overlay.withIntent(new Intent(app, DraWearService.class).putExtra("refresh", true)).startCommand(0, 2);
            waitFor(() -> bubbleTagged(pkg + ":") != null && DraWearService.serviceInstance.clockContainer != null);
            drawsInteractiveAndAmbient();
        }
    }

    /**
     * Searches only direct children of the first bubble layer, matching the tag of each child's
     * inner bubble view but returning the child itself, the full-width padded view whose padding
     * gives its position; null if none.
     */
    View bubbleTagged(String prefix) {
        ViewGroup layer = DraWearService.bubbleLayers[0];
        for (int i = 0; i < layer.getChildCount(); i++) {
            View bubble = layer.getChildAt(i).findViewById(R.id.bubble);
            if (bubble != null && bubble.getTag() instanceof String && ((String) bubble.getTag()).startsWith(prefix))
                return layer.getChildAt(i);
        }
        return null;
    }

    void tap(int x, int y) {
        // Touch-down, then tap: 0 and 2 are the wearable library's TAP_TYPE_TOUCH and
        // TAP_TYPE_TAP.
        engine.onTapCommand(0, x, y, 0);
        engine.onTapCommand(2, x, y, 0);
        // 100 ms of looper time lets the tap's posted work run.
        idle(100);
    }

    @Test
    public void tapOnABubbleLaunchesItAndADoubleTapOnTheClockOpensTheHub() throws Exception {
        // The clock's tap function set to the watch hub, as the shortcut settings store it.
        AppSettings.setCustomFunction(app, prefs, 5, 101, null);
        startFace();
        View mail = bubbleTagged("com.example.mail:com.example.mail.Inbox:");
        // The bubble's radius and centre come from its padding, as in drawsInteractiveAndAmbient.
        int r = (DraWearService.screenSize.x - mail.getPaddingLeft() - mail.getPaddingRight()) / 2;
        tap(mail.getPaddingLeft() + r, mail.getPaddingTop() + r);
        assertEquals("com.example.mail.Inbox", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Clock centre: the square's top-left corner plus its radius.
        int cx = DraWearService.bubbleX + DraWearService.bubbleRadius, cy = DraWearService.bubbleY + DraWearService.bubbleRadius;
        // ambientMode2 is static; it is cleared so the first tap's effect can be seen.
        DraWearService.ambientMode2 = false;
        tap(cx, cy);
        assertTrue("a tap on the clock opens the overlay", DraWearService.ambientMode2);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The second tap, with the overlay now open, must start SettingsActivity.
        tap(cx, cy);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * 12000 - 3 is 11997, the id that must appear in activeComplications and that carries arc
     * bubble 3's data.
     */
    static final int slot3 = 12000 - 3;

    /** Arc bubble 3 switched on (its colour made opaque), as the cloud settings store it for a pro user. */
    void startFaceWithArcBubble() throws Exception {
        // Grants the permission to receive complication data before the face starts.
        shadowOf(app).grantPermissions("com.google.android.wearable.permission.RECEIVE_COMPLICATION_DATA");
        // XOR with 0xFF000000 flips the alpha byte of default colour 2 and keeps its RGB.
        prefs.edit().putInt("info_color3", 0xFF000000 ^ AppSettings.defaultColors[2]).commit();
        startFace();
    }

    /** Ranged-value data for arc bubble 3 whose tap opens the weather app. */
    void weather() throws Exception {
        Intent open = new Intent(Intent.ACTION_MAIN).setClassName("com.example.weather", "com.example.weather.Forecast");
        ComplicationData data = new ComplicationData.Builder(ComplicationData.TYPE_RANGED_VALUE)
                .setValue(73).setMinValue(0).setMaxValue(100).setShortText(ComplicationText.plainText("73%"))
                .setTapAction(android.app.PendingIntent.getActivity(app, 0, open, android.app.PendingIntent.FLAG_IMMUTABLE)).build();
        // Delivered straight to the engine's update callback.
        engine.onComplicationDataUpdate(slot3, data);
        // Compares by identity: the engine must hold this exact object.
        waitFor(() -> engine.complicationData.get(slot3) == data);
    }

    /** The middle of arc bubble 3, near the rim. */
    int[] arcBubble() {
        // Degrees: the first arc bubble's start angle plus half an arc span, converted to radians.
        double angle = Math.toRadians(engine.bubbleAngles[0] + BubbleWatchFaceService.bubbleArcSpan / 2.0);
        // Rim radius: half the screen width less half a bubble and the arc offset; with width 320,
        // diameter 60 and offset 4 it is 160 - 30 - 4 = 126.
        int rim = DraWearService.screenSize.x / 2 - engine.bubbleDiameter / 2 - engine.arcOffset;
        // The point at that radius from the screen centre; at angle 0 in the same example it is
        // (286, 160).
        return new int[]{DraWearService.screenSize.x / 2 + (int) (rim * Math.cos(angle)), DraWearService.screenSize.y / 2 + (int) (rim * Math.sin(angle))};
    }

    @Test
    public void complicationBubblesShowTheirData() throws Exception {
        startFaceWithArcBubble();
        Set<Integer> active = new HashSet<>();
        // activeComplications is private; reflection reads the ids the engine asked for.
        for (int id : (int[]) ReflectionHelpers.getField(engine, "activeComplications")) active.add(id);
        assertTrue(active.contains(slot3));
        // Ambient mode for both the before and the after frames.
        engine.onAmbientModeChanged(true);
        Bitmap frame = ReflectionHelpers.getField(engine.getSurfaceHolder(), "bitmap");
        frameClockPixels();
        // Lit samples across the whole frame before any data arrives.
        int before = litPixels(frame);

        weather();
        frameClockPixels();
        // With the data drawn, more than 50 extra samples must be lit.
        assertTrue(litPixels(frame) > before + 50);

        // A tap on that bubble sends its tap action.
        engine.onAmbientModeChanged(false);
        // Clearing the queue makes the next started activity the tap's.
        shadowOf(app).clearNextStartedActivities();
        int[] at = arcBubble();
        tap(at[0], at[1]);
        assertEquals("com.example.weather.Forecast", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressOnAnArcBubbleOpensItsSettings() throws Exception {
        startFaceWithArcBubble();
        weather();
        shadowOf(app).clearNextStartedActivities();
        int[] at = arcBubble();
        // A touch-down, one second of looper time, then the tap together make a long press.
        engine.onTapCommand(0, at[0], at[1], 0);
        idle(1000);
        engine.onTapCommand(2, at[0], at[1], 0);
        idle(100);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ArcComplicationSettings.class.getName(), opened.getComponent().getClassName());
        // The edge extra carries the arc bubble's number, 3.
        assertEquals(3, opened.getIntExtra("edge", 0));
    }

    @Test
    public void peekCardOfAComplicationWithALongTitleShows() throws Exception {
        startFace();
        // the complication shown as the peek card
        DraWearService.activeBubbleId = 7;
        // A long-text complication with a long title for id 7.
        engine.onComplicationDataUpdate(7, new ComplicationData.Builder(ComplicationData.TYPE_LONG_TEXT)
                .setLongTitle(ComplicationText.plainText("Team meeting moved to the big room at 10")).setLongText(ComplicationText.plainText("Calendar")).build());
        // Waits for the card tagged "complications:@7" in the first layer.
        waitFor(() -> DraWearService.bubbleLayers[0].findViewWithTag("complications:@7") != null);
        android.widget.TextView shown = DraWearService.bubbleLayers[0].findViewWithTag("complications:@7").findViewById(R.id.title);
        assertTrue(shown.getText().toString().startsWith("Team meeting"));
    }

    @Test
    public void infoRowOfTheFaceIsCentredAtItsOwnSize() throws Exception {
        // info row 1 switched on (its colour made opaque) in the favourites layout with text rows
        prefs.edit().putInt("info_color1", 0xFF000000 | AppSettings.defaultColors[0]).putInt("cf_fav_layout", 20).commit();
        startFace();
        // Waits until the first complication text view exists.
        waitFor(() -> DraWearService.complicationTexts[0] != null);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) DraWearService.complicationTexts[0].getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.height);
        assertEquals(Gravity.CENTER, params.gravity);
    }

    @Test
    public void tapOnTheVolumeIconCyclesMediaAlarmAndRing() throws Exception {
        // the panel beside the bubbles with the brightness and volume bars, as the side settings store it
        prefs.edit().putInt("other_side", 2).commit();
        startFace();
        // With other_side 2 the volume bar is visible.
        assertEquals(View.VISIBLE, DraWearService.rootLayout.findViewById(R.id.volume).getVisibility());
        ImageView icon = DraWearService.rootLayout.findViewById(R.id.volume_type);
        // Three clicks cycle alarm, ring, media, ending on the third icon.
        icon.performClick();
        assertEquals(R.drawable.vol_alarm, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        assertEquals(R.drawable.vol_ring, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        assertEquals(R.drawable.vol_media, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void brightnessBarShowsTheScreenBrightnessAfterASettingsReload() throws Exception {
        startFace();
        SeekBar bar = DraWearService.rootLayout.findViewById(R.id.seek_brightness);
        // the screen brightness changed elsewhere, then the settings ask the overlay to reload
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        // The refresh makes the overlay reread its settings.
        overlay.withIntent(new Intent(app, DraWearService.class).putExtra("refresh", true)).startCommand(0, 2);
        // Polls until the reload has set the bar to 220.
        waitFor(() -> bar.getProgress() == 220);
        // 220 of the bar's 275: the drawn part is 80% of the drawable's 10000 levels
        assertEquals(8000, ((LayerDrawable) bar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress).getLevel());
    }

    /**
     * Counts every second pixel both ways across the whole frame where RGB is non-zero; a raw
     * count, not a percentage, so a 320 by 320 frame gives 160 * 160 = 25600 samples.
     */
    static int litPixels(Bitmap frame) {
        int n = 0;
        for (int x = 0; x < frame.getWidth(); x += 2)
            for (int y = 0; y < frame.getHeight(); y += 2)
                if ((frame.getPixel(x, y) & 0xffffff) != 0) n++;
        return n;
    }
}
