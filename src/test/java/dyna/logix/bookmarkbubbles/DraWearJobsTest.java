/*
 * Drives a running DraWearService overlay through touches, direct method calls and job callbacks,
 * then checks the activities, broadcasts, prefs, texts and pending jobs that result. It builds on
 * the DraWearServiceTest fixture held in base, whose setUp must run first. overlay() starts the
 * service with the saved two-bubble layout and waits until the mail bubble is in a window. The
 * touch and swipe helpers send synthetic MotionEvents, settle moves the main looper's virtual
 * clock on until a condition holds, and job() builds the JobParameters that onStartJob receives.
 * Tests that expect a job to be set again cancel that id first, so a pending entry afterwards
 * points to the onStartJob call.
 */
package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The overlay's taps, long press, edge menu and scheduled jobs (watch side). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-226dpi")
public class DraWearJobsTest {
    /**
     * Shared fixture reused by composition: its app, prefs, installApp, savedLayout and bubble
     * lookup serve every test here, and DraWearGestureTest reuses this class the same way.
     */
    final DraWearServiceTest base = new DraWearServiceTest();
    Application app;
    JobScheduler jobs;

    @Before
    public void setUp() {
        // Must come before the next lines, because base.setUp is what fills base.app with the
        // Robolectric application.
        base.setUp();
        app = base.app;
        jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Sends one event of the given action at view-local (10, 10), with down time 0 and the current
     * uptime as event time; a tap is two calls, DOWN then UP.
     */
    static void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    /** The overlay with the saved layout, its mail bubble shown. */
    DraWearService overlay() throws Exception {
        // startOverlay writes the saved layout and starts the service with the "show" extra;
        // bubbles are added later, so the wait on the mail bubble's tag is needed before callers
        // look for views.
        ServiceController<DraWearService> service = base.startOverlay();
        DraWearServiceTest.waitFor(() -> base.bubble("com.example.mail:com.example.mail.Inbox:") != null);
        return service.get();
    }

    /** The job as the JobScheduler hands it to onStartJob (hidden constructor). */
    static JobParameters job(int id) {
        // Only the job id carries a value; every other constructor argument is null, 0 or false,
        // and the thirteen ClassParameters must match the hidden constructor's parameter list
        // exactly or the reflective call fails.
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(android.os.IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, id), ClassParameter.from(android.os.PersistableBundle.class, null),
                ClassParameter.from(android.os.Bundle.class, null), ClassParameter.from(android.content.ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(android.net.Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(android.net.Network.class, null));
    }

    /** Every activity started since the last call, one a line. */
    String started() {
        // Drains the queue of started activities, so a second call sees only starts since the
        // first; calling it and ignoring the result just clears the queue.
        Intent i;
        StringBuilder seen = new StringBuilder();
        while ((i = shadowOf(app).getNextStartedActivity()) != null) seen.append(i).append('\n');
        return seen.toString();
    }

    @Test
    public void tapOnABubbleLaunchesItsApp() throws Exception {
        overlay();
        View mail = base.bubble("com.example.mail:com.example.mail.Inbox:");
        touch(mail, MotionEvent.ACTION_DOWN);
        touch(mail, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
        // The check relies on Intent.toString writing the component in its short form, package
        // then "/.Inbox".
        assertTrue(started().contains("cmp=com.example.mail/.Inbox"));
    }

    /**
     * A horizontal drag at y = 100: DOWN at fromX, five MOVEs 10 ms apart at equal fifths of the
     * distance, UP at toX after 60 ms; for 250 to 20 the moves land at 204, 158, 112, 66 and 20.
     */
    static void swipe(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    /** Lets the clock run (animations, delayed posts) until the condition holds, at most 10 s. */
    static void settle(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // At most 100 rounds of 100 ms of virtual main-looper time, 10 s in all; unlike
        // DraWearServiceTest.waitFor it advances the clock, so delayed posts and animations run.
        for (int i = 0; i < 100 && !condition.call(); i++)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // Fails the test if the condition still doesn't hold after the time runs out.
        assertTrue(condition.call());
    }

    @Test
    public void swipeOrExitButtonClosesThePanel() throws Exception {
        DraWearService service = overlay();
        // The swipe is sent only once the service reports isNearTarget, so it doesn't land while
        // the panel is still moving.
        settle(service::isNearTarget);
        // A leftward drag across the scroll container; the panel counts as closed once the
        // window's x is back at baseSize.
        swipe(service.scrollContainer, 250, 20);
        settle(() -> service.layoutParams.x == service.baseSize);
        assertTrue(!service.isActiveUi());
        // opened again: the exit button goes up behind the panel; a touch on it closes the panel
        service.onStartCommand(new Intent(app, DraWearService.class).putExtra("show", true), 0, 2);
        settle(() -> DraWearService.fullyShown);
        // The first activity started after reopening is expected to be the exit button.
        Intent exit = shadowOf(app).getNextStartedActivity();
        assertEquals(OpaqueButtonExit.class.getName(), exit.getComponent().getClassName());
        // The button activity is built with the very intent the service sent, so it sees the same
        // extras.
        ActivityController<OpaqueButtonExit> button = Robolectric.buildActivity(OpaqueButtonExit.class, exit).setup();
        button.get().onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(button.get().isFinishing());
        // The activity's lifecycle is run on past finish before the test waits for the window to
        // return to baseSize.
        button.pause().stop();
        settle(() -> service.layoutParams.x == service.baseSize);
    }

    @Test
    public void draggingTheEdgeStripeOpensThePanel() throws Exception {
        // Only the layout is saved; the service starts without the "show" extra, so the panel
        // stays closed.
        base.savedLayout();
        ServiceController<DraWearService> controller = Robolectric.buildService(DraWearService.class).create();
        controller.startCommand(0, 1);
        DraWearService service = controller.get();
        DraWearServiceTest.waitFor(() -> base.bubble("com.example.mail:com.example.mail.Inbox:") != null);
        // closed (edge 1, left): only the stripe at the window's right end is on the screen
        assertTrue(service.layoutParams.x < -DraWearService.screenSize.x / 2);
        // x is negative while closed, so -x is the window-local position of the screen's left edge
        // and +10 puts the touch 10 px onto the screen; with x = -200 the drag starts at local 210
        // and ends at 410.
        int stripe = -service.layoutParams.x + 10;
        swipe(DraWearService.rootLayout, stripe, stripe + 200);
        // The panel counts as open when the window's x has reached activeSlot.
        settle(() -> service.layoutParams.x == service.activeSlot);
    }

    @Test
    public void longPressOnABubbleOpensItsEditor() throws Exception {
        overlay();
        // Clears activities started while the overlay came up, so only starts caused by the press
        // are scanned below.
        started();
        touch(base.bubble("com.example.mail:com.example.mail.Inbox:"), MotionEvent.ACTION_DOWN);
        // DOWN with no UP, then a full second of virtual time, well past the long-press delay.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Intent editor = null, i;
        // Other activities started meanwhile are skipped; the last EditBubbleActivity intent is
        // kept.
        while ((i = shadowOf(app).getNextStartedActivity()) != null)
            if (EditBubbleActivity.class.getName().equals(i.getComponent().getClassName())) editor = i;
        assertNotNull(editor);
        assertEquals("com.example.mail", editor.getStringExtra("package_name"));
        assertEquals("com.example.mail.Inbox", editor.getStringExtra("activity"));
    }

    @Test
    public void edgeTapsOpenTheTextFieldOrArcSettings() throws Exception {
        DraWearService service = overlay();
        started();
        // Edge 1 and edge 4 are expected to open different settings screens; the started list is
        // drained between the two calls so each check sees only its own start.
        service.onEdgeTapped(1);
        String top = started();
        // The drained list is passed as the message, so a failure shows what was started instead.
        assertTrue(top, top.contains(TextFieldSettings.class.getSimpleName()));
        service.onEdgeTapped(4);
        assertTrue(started().contains(ArcComplicationSettings.class.getSimpleName()));
    }

    @Test
    public void sunTimesComeFromTheLocationAndDriveTheDayNightJob() throws Exception {
        // Coarse location permission plus a fresh last-known GPS fix give the service a place to
        // compute sun times for.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.5);
        here.setLongitude(19.0);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        DraWearService service = overlay();
        // what EditBubbleActivity asks for when day/night mode is switched on
        dyna.logix.bookmarkbubbles.wear.SettingsActivity.requestSettingsRefresh();
        // -1 is the default for an absent key, so this waits until sunrise has been written.
        DraWearServiceTest.waitFor(() -> base.prefs.getInt("sunrise", -1) >= 0);
        int sunrise = base.prefs.getInt("sunrise", -1), sunset = base.prefs.getInt("sunset", -1);
        // Both values are minutes of the day: sunrise above 0, sunset after sunrise and below
        // 1440.
        assertTrue(sunrise + " " + sunset, sunrise > 0 && sunrise < sunset && sunset < 1440);
        // Cancelling 725 first means the pending job checked below comes from this onStartJob
        // call.
        jobs.cancel(725);
        service.onStartJob(job(725));
        assertNotNull(jobs.getPendingJob(725));
    }

    @Test
    public void standUpReminderAfterAnInactiveWindow() throws Exception {
        long now = System.currentTimeMillis();
        // active all day (the window wraps midnight), 1010 steps now but only 10 in the last 70 minutes
        base.prefs.edit().putBoolean("stand", true).putBoolean("active_complications", false)
                .putInt("cf_from_hour", 23).putInt("cf_from_min", 59).putInt("cf_to_hour", 23).putInt("cf_to_min", 58)
                .putLong("chargeend2", now - 3 * 3600000L)
                .putString("stored_steps2", (now - 70 * 60000L) + ":1000 " + (now - 10 * 60000L) + ":1010").commit();
        // The prefs are written before the overlay starts, so the service reads them at start.
        DraWearService service = overlay();
        // Drops broadcasts sent while the overlay came up, so only those sent by job 723 are
        // searched.
        shadowOf(app).clearBroadcastIntents();
        service.onStartJob(job(723));
        Intent beep = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) if ("standup_beep".equals(i.getAction())) beep = i;
        assertNotNull(beep);
        // 10 is the step difference between the two stored samples, 1010 minus 1000.
        assertEquals(10L, beep.getLongExtra("cf_steps", -1));
    }

    @Test
    public void batteryAndStepBubblesShowTheirValues() throws Exception {
        // Two launchable apps are registered and named as the battery and steps bubbles;
        // first_step 1000 is stored with today's day of the year.
        base.installApp("com.example.power", "com.example.power.Battery", "Battery");
        base.installApp("com.example.walk", "com.example.walk.Steps", "Steps");
        base.savedLayout();
        base.prefs.edit().putString("battery_activity", "com.example.power.Battery").putString("steps_activity", "com.example.walk.Steps")
                .putString("favorites", "com.example.power.Battery#com.example.walk.Steps")
                .putInt("first_step_date", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).putLong("first_step", 1000).commit();
        // A sticky ACTION_BATTERY_CHANGED is still delivered to receivers registered later; level
        // 45 of scale 50 is 0.9, the "90%" expected below.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Without a step-counter sensor registered in the shadow, no step events can be sent to
        // listeners.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        ServiceController<DraWearService> controller = Robolectric.buildService(DraWearService.class,
                new Intent(app, DraWearService.class).putExtra("show", true)).create();
        controller.startCommand(0, 1);
        DraWearService service = controller.get();
        // Both bubble texts are created asynchronously, so the jobs run only after they exist.
        DraWearServiceTest.waitFor(() -> service.batteryText != null && service.stepsText != null);
        service.onStartJob(job(721));
        assertEquals("90%", service.batteryText.getText().toString());
        service.onStartJob(job(722));
        // The expected "3.3k" matches 4321 minus first_step 1000, that is 3321, shown in thousands
        // with one decimal.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), new float[]{4321}).build());
        assertEquals("3.3k", service.stepsText.getText().toString());
    }

    @Test
    public void minuteJobOfTheOpenPanelIsHandledAndSetAgain() throws Exception {
        DraWearService service = overlay();
        // Same cancel-then-run pattern: a pending 726 afterwards shows the minute job was set
        // again while the panel is open.
        jobs.cancel(726);
        service.onStartJob(job(726));
        assertNotNull(jobs.getPendingJob(726));
    }

    @Test
    public void scheduledDimSetsTheFacesAmbientBrightnessAtNight() throws Exception {
        // sunrise and sunset at 24:00: every minute of the day is before sunrise, in the dim span
        base.prefs.edit().putInt("edge", 1).putBoolean("fullInactive", true).putInt("sunrise", 1440).putInt("sunset", 1440)
                .putBoolean("ambient_brightness", true).putInt("sched_dim_lev", 77).commit();
        // The watch face service is created before the overlay service, and the overlay is then
        // built with the start intent the face service sent, taken from the started-services
        // queue.
        Robolectric.buildService(BubbleWatchFaceService.class).create();
        ServiceController<DraWearService> controller = Robolectric.buildService(DraWearService.class,
                base.nextServiceFor(DraWearService.class)).create();
        controller.startCommand(0, 1);
        DraWearService service = controller.get();
        // Job 725, the day/night job of the sun-times test, runs before the dim job 727.
        service.onStartJob(job(725));
        jobs.cancel(727);
        service.onStartJob(job(727));
        // The dim level stored in sched_dim_lev is expected to be copied to dim_ambient.
        assertEquals(77, base.prefs.getInt("dim_ambient", -1));
        assertNotNull(jobs.getPendingJob(727));
    }
}
