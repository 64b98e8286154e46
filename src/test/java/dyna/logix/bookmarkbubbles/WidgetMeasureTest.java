/*
 * Robolectric tests for the widget edit tools that float over the launcher: the measure markers,
 * the "looks OK" panel, the tweak card and the edit bar. editTap sends the provider the same
 * broadcast a tap on one of the widget's edit areas does. startedService picks the resulting
 * service intent, and each test builds that service from it. The tests then press buttons on the
 * overlay views, which overlays reads from the window manager, and assert on the default
 * preferences, the measure database, self-stops and the overlays left after destroy.
 */
package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.util.FloatWidgetEdit;
import dyna.logix.bookmarkbubbles.util.HelpMeasure;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Measuring a home-screen widget and its overlay edit bar, started from the widget's edit taps. */
@RunWith(RobolectricTestRunner.class)
public class WidgetMeasureTest {
    Application app;
    SafePrefs prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = SafePrefs.ofDefault(app);
    }

    /** A tap on one of the widget's edit areas (the action prefix says which). */
    void editTap(String action, int widget) {
        // The action is the prefix followed by the widget id twice, joined by "<>". For example,
        // editTap("editmeasure", 7) sends "editmeasure<>7<>7", with myid as a long and widgetId as
        // an int. The looper is idled so the provider handles the broadcast before the test goes
        // on.
        app.sendBroadcast(new Intent(app, MyWidgetProvider.class).setAction(action + "<>" + widget + "<>" + widget)
                .putExtra("myid", (long) widget).putExtra("widgetId", widget));
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent startedService(Class<?> cls) {
        Intent found = null;
        // Drains the whole started-service queue and returns the last intent for the class, or
        // null. A second call sees an empty queue.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) found = i;
        return found;
    }

    static List<View> overlays(Service service) {
        // The shadow window manager lists the views currently added through this service's
        // WindowManager.
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(WindowManager.class));
        return wm.getViews();
    }

    @Test
    public void measureTapShowsTheMarkersAndOkSavesTheMeasuredSize() throws Exception {
        // Skipping the help makes the measure tap start the markers at once (compare the next
        // test).
        prefs.edit().putBoolean("measure_help", false).commit();
        editTap("editmeasure", 7);
        Intent measure = startedService(FloatMeasureService.class);
        assertEquals(7, measure.getIntExtra("widget_id", 0));

        // startCommand(0, 1) delivers the measure intent with start id 1.
        ServiceController<FloatMeasureService> markers = Robolectric.buildService(FloatMeasureService.class, measure).create().startCommand(0, 1);
        // the control panel and the red and green markers float over the launcher
        assertEquals(3, overlays(markers.get()).size());
        assertTrue(prefs.getBoolean("measure_mode", false));
        // Advances the looper clock by 1.6 s, after which a positive measured width has been
        // stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        int width = prefs.getInt("measured_W", -1);
        assertTrue(width > 0);
        // the arrows nudge the red (top right) marker one pixel
        View panel = overlays(markers.get()).get(0);
        panel.findViewById(R.id.right).performClick();
        assertEquals(width + 1, prefs.getInt("measured_W", -1));

        // The OK tap saves the measurement for widget 7 and stops the marker service.
        editTap("editok", 7);
        android.util.DisplayMetrics m = app.getResources().getDisplayMetrics();
        // The shorter screen side is part of both saved keys.
        int smaller = Math.min(m.widthPixels, m.heightPixels);
        // The width is stored under the negated widget id, -7.
        assertEquals(width + 1, new BookmarkDatabase(app).getMeasure("w", -7, smaller));
        // The centre key is a plain concatenation. With a shorter side of 480 it would be
        // "centerX4807".
        assertEquals(prefs.getInt("measured_X", -1), prefs.getInt("centerX" + smaller + 7, -2));
        Intent stopped, measureStopped = null;
        // Drains the stopped-service queue and keeps the FloatMeasureService stop, if there is
        // one.
        while ((stopped = shadowOf(app).getNextStoppedService()) != null)
            if (FloatMeasureService.class.getName().equals(stopped.getComponent().getClassName())) measureStopped = stopped;
        assertTrue(measureStopped != null);
        // Destroying the service clears measure_mode and removes all three overlays.
        markers.destroy();
        assertFalse(prefs.getBoolean("measure_mode", true));
        assertEquals(0, overlays(markers.get()).size());
    }

    @Test
    public void firstMeasureShowsTheHelpWhichThenStartsTheMarkers() {
        // With measure_help unset, the first measure tap opens the help screen instead of the
        // markers.
        editTap("editmeasure", 7);
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(HelpMeasure.class.getName(), help.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<HelpMeasure> screen = Robolectric.buildActivity(HelpMeasure.class, help).setup();
        ((CheckBox) screen.get().findViewById(R.id.never)).setChecked(true);
        // leaving the help (it is started without history) brings up the markers
        screen.pause();
        assertEquals(7, startedService(FloatMeasureService.class).getIntExtra("widget_id", 0));
        assertFalse(prefs.getBoolean("measure_help", true));
    }

    @Test
    public void looksOkPanelRecordsTheAnswer() {
        // Started without an intent extra, the panel shows its OK button as the first overlay.
        ServiceController<FloatLookOKService> panel = Robolectric.buildService(FloatLookOKService.class).create().startCommand(0, 1);
        overlays(panel.get()).get(0).findViewById(R.id.ok).performClick();
        assertTrue(prefs.getBoolean("looks_ok_first", false));
        // OK stores the answer, then the service stops itself.
        assertTrue(shadowOf(panel.get()).isStoppedBySelf());
    }

    @Test
    public void tweakDoubleTapOpensTheTweakCardWhosePlusButtonStretches() {
        // A single tap does not open the card; the second tap on the same widget does.
        editTap("edittweak", 7);
        editTap("edittweak", 7);
        Intent tweak = startedService(FloatTweakService.class);
        FloatTweakService card = Robolectric.buildService(FloatTweakService.class, tweak).create().startCommand(0, 1).get();
        overlays(card).get(0).findViewById(R.id.stretch_p).performClick();
        // One tap on plus moves stretch to 42. The 41 is only the fallback this read uses if the
        // key is missing.
        assertEquals(42, prefs.getInt("stretch", 41));
    }

    @Test
    public void pencilTapShowsTheEditBarThatRotatesCyclesLayoutsAndCloses() {
        editTap("edit", 7);
        Intent bar = startedService(FloatWidgetEdit.class);
        assertEquals(7, bar.getIntExtra("widget_id", 0));
        ServiceController<FloatWidgetEdit> edit = Robolectric.buildService(FloatWidgetEdit.class, bar).create().startCommand(0, 1);
        // Starting the bar records the widget being edited under "wedit".
        assertEquals(7, prefs.getInt("wedit", -1));
        View top = overlays(edit.get()).get(0);

        prefs.edit().putFloat("rad7", 1f).commit();
        top.findViewById(R.id.rotateRight).performClick();
        // Rotating right changes the widget's stored radius away from 1.
        assertNotEquals(1f, prefs.getFloat("rad7", 1f), 0.0001f);
        // free users cycle the favourite layouts 2, 3 and 5 only
        prefs.edit().putInt("layout7", 5).commit();
        // The settings button steps to the next layout. From 5, the last one, the key is removed.
        top.findViewById(R.id.settings).performClick();
        assertFalse(prefs.contains("layout7"));

        top.findViewById(R.id.done).performClick();
        assertTrue(shadowOf(edit.get()).isStoppedBySelf());
        // The service has to be destroyed before "wedit" goes back to -1.
        edit.destroy();
        assertEquals(-1, prefs.getInt("wedit", 7));
    }
}
