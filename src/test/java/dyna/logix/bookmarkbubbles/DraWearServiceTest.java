/*
 * Holds the shared fixture for the watch overlay tests and tests the overlay service together with
 * its helper services and activities. setUp binds the Robolectric application and its SafePrefs,
 * allows overlays, grants phone permissions and resets DraWearService's static flags. The helpers
 * install fake launcher apps, write a saved two-favourite layout, start the overlay, walk every
 * view of every window the WindowManager shadow holds to find a bubble by its tag, and drain the
 * started-services queue for one class. waitFor runs the main looper with real sleeps between
 * rounds, for work that finishes on other threads. DraWearJobsTest and DraWearGestureTest use this
 * class as their base.
 */
package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;

/** The watch bubble overlay (watch side: no "handheld" pref). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-226dpi")
public class DraWearServiceTest {
    /**
     * The Robolectric application, set afresh in each setUp.
     */
    Application app;
    /**
     * Default preferences of the application; tests write settings here before starting a service
     * so the service reads them at start.
     */
    SafePrefs prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = SafePrefs.ofDefault(app);
        // Lets the service add its overlay window; the permissions allow phone features.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        // DraWearService's static fields are set to fixed values before each test, so each test
        // starts from the same static state whatever ran before.
        DraWearService.ambientMode3 = false;
        DraWearService.instance2 = null;
        DraWearService.cardEnabled = false;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds of running due main-looper tasks and sleeping 10 ms of real time, at
        // least 10 s; unlike settle it does not move the virtual clock, and the real sleep gives
        // work on other threads time to finish and post back.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition never held.
        assertTrue(condition.call());
    }

    void installApp(String pkg, String cls, String label) {
        ComponentName component = new ComponentName(pkg, cls);
        // Registers the activity under the given label with a MAIN/LAUNCHER filter, so launcher
        // queries of the package manager find it.
        ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Depth-first, parent before children, so the list starts with the root.
     */
    static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    List<View> overlayViews() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> all = new ArrayList<>();
        // Covers every window added through the WindowManager, the overlay and any other.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) collect(root, all);
        return all;
    }

    /**
     * Returns the first view whose String tag begins with the prefix, or null; bubble tags start
     * with "package:activity:", which is the form callers pass.
     */
    View bubble(String tagPrefix) {
        for (View v : overlayViews())
            if (v.getTag() instanceof String && ((String) v.getTag()).startsWith(tagPrefix)) return v;
        return null;
    }

    /** Saved layout of two favourites, edge 1, overlay on. */
    void savedLayout() {
        installApp("com.example.mail", "com.example.mail.Inbox", "Mail");
        installApp("com.example.maps", "com.example.maps.Main", "Maps");
        // favorites and custom_layout are both '#'-separated with two entries each, one layout
        // entry per favourite in the same order; auto_layout off makes the saved layout the one
        // used.
        prefs.edit().putInt("edge", 1).putBoolean("force_overlay", true).putBoolean("auto_layout", false)
                .putString("favorites", "com.example.mail.Inbox#com.example.maps.Main")
                .putString("custom_layout", "-60,0,40#60,0,40").commit();
    }

    /**
     * The "show" extra starts the overlay opened; it returns right after onStartCommand, before
     * the bubbles exist.
     */
    ServiceController<DraWearService> startOverlay() {
        savedLayout();
        ServiceController<DraWearService> service = Robolectric.buildService(DraWearService.class,
                new Intent(app, DraWearService.class).putExtra("show", true)).create();
        service.startCommand(0, 1);
        return service;
    }

    @Test
    public void serviceShowsSavedBubblesInItsOverlayAndSchedulesJobs() throws Exception {
        startOverlay();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The overlay window is already added when onStartCommand returns, while jobs and bubbles
        // appear only later, hence the waits.
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().isEmpty());
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        waitFor(() -> !js.getAllPendingJobs().isEmpty());
        waitFor(() -> bubble("com.example.mail:com.example.mail.Inbox:") != null);
        // Once the mail bubble exists, the maps bubble is expected to be there too.
        assertNotNull(bubble("com.example.maps:com.example.maps.Main:"));
    }

    Intent nextServiceFor(Class<?> cls) {
        Intent i;
        // Each intent taken off the queue is gone even if it doesn't match, and intents without a
        // component are skipped; null when no start for the class remains.
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) return i;
        return null;
    }

    @Test
    public void openDrawerActivityAsksTheServiceToShowAndFinishes() {
        savedLayout();
        // The activity is expected to start DraWearService with "show" and finish right away.
        Activity activity = Robolectric.buildActivity(OpenDrawerActivity.class).setup().get();
        Intent started = nextServiceFor(DraWearService.class);
        assertNotNull(started);
        assertTrue(started.getBooleanExtra("show", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hideForSettingsHidesTheOverlayAtTheNextScreenOn() {
        ServiceController<HideForSettingsService> service = Robolectric.buildService(HideForSettingsService.class).create();
        // After start, the service waits for the screen to turn on.
        service.startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = nextServiceFor(DraWearService.class);
        assertNotNull(started);
        // At screen-on the overlay is asked to hide and enable in one start intent, and the helper
        // service stops itself.
        assertTrue(started.getBooleanExtra("hide", false) && started.getBooleanExtra("enable", false));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void sunlightBoostsBrightnessUntilScreenOnAndRestoresIt() throws Exception {
        android.content.ContentResolver cr = app.getContentResolver();
        // Automatic mode at brightness 80 is the state the service must restore.
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 80);
        ServiceController<SunlightService> service = Robolectric.buildService(SunlightService.class).create();
        service.startCommand(0, 1);
        // While the service runs, brightness is at full 255 in manual mode.
        assertEquals(255, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // isStoppedBySelf only records stopSelf; Robolectric doesn't run onDestroy by itself, so
        // destroy is called explicitly before the restored settings are checked.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(80, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void theaterModeCoversTheScreenDimmedUntilStopped() {
        prefs.edit().putInt("cf_dim_level", 100).commit();
        // cf_dim_level 100 and dimMode 1 are read by the service when it starts.
        TheaterModeService.dimMode = 1;
        ServiceController<TheaterModeService> service = Robolectric.buildService(TheaterModeService.class).create();
        service.startCommand(0, 1);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        assertEquals(1, windows.size());
        View background = windows.get(0).findViewById(R.id.background);
        // 100 << 24 is alpha 100 with RGB 0, a translucent black of 0x64000000, so the dim level
        // becomes the cover's alpha.
        assertEquals(100 << 24, ((android.graphics.drawable.ColorDrawable) background.getBackground()).getColor());
        assertTrue(TheaterModeService.running);
        service.destroy();
        // Destroying the service must remove its window and clear the running flag.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().isEmpty());
        assertFalse(TheaterModeService.running);
    }

    @Test
    public void forceScreenOffCountsDownThenSendsTheWatchHome() {
        ServiceController<ForceScreenOffService> service = Robolectric.buildService(ForceScreenOffService.class).create();
        service.startCommand(0, 1);
        // After 13 s of virtual time the countdown window shows 7 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(13));
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        assertEquals(1, windows.size());
        assertEquals("7", ((TextView) windows.get(0).findViewById(R.id.seconds)).getText().toString());
        // Ten more seconds end the countdown: DummyActivity is started and the service stops
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertNotNull(home);
        assertEquals(DummyActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void keepScreenHoldsTheScreenOnWhileTheCloudIsEdited() {
        DraWearService.overlayShown = false;
        // cloud_edit 1 marks the cloud as being edited while the overlay isn't shown.
        prefs.edit().putInt("cloud_edit", 1).commit();
        Activity activity = Robolectric.buildActivity(KeepScreenActivity.class).setup().get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Intent started = nextServiceFor(DraWearService.class);
        // The activity keeps the screen on, starts the overlay with "show" and "cloud_edit", and
        // stays open.
        assertTrue(started.getBooleanExtra("show", false) && started.getBooleanExtra("cloud_edit", false));
        assertFalse(activity.isFinishing());
        prefs.edit().putInt("cloud_edit", 0).commit();
        // sendBroadcastSync delivers to receivers before it returns, so the finishing check can
        // follow right away; cloud_edit is cleared first, then the update broadcast arrives.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).sendBroadcastSync(
                new Intent("dyna.logix.bookmarkbubbles_keep_screen").putExtra("update_cloud", 2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stickyReopensItsAppAtEveryScreenOnUntilLongPressed() {
        installApp("com.example.mail", "com.example.mail.Inbox", "Mail");
        // package_name and activity name the app the service keeps reopening.
        prefs.edit().putString("package_name", "com.example.mail").putString("activity", "com.example.mail.Inbox").commit();
        ServiceController<StickyService> service = Robolectric.buildService(StickyService.class).create();
        service.startCommand(0, 1);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // The service shows one window of its own.
        assertEquals(1, windows.size());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.mail.Inbox", launched.getComponent().getClassName());
        // A long press on that window stops the service and writes unlock_sticky = 1.
        windows.get(0).performLongClick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(1, prefs.getInt("unlock_sticky", 0));
    }

    @Test
    public void buttonExitStaysUnderTheOpenPanelUntilItCloses() {
        // openPanelEdge 0 is set before the activity starts, so it counts the panel as showing.
        DraWearService.openPanelEdge = 0;
        Activity activity = Robolectric.buildActivity(ButtonExit.class).setup().get();
        assertTrue(ButtonExit.panelShowing);
        assertFalse(activity.isFinishing());
        // The close-panel local broadcast finishes the activity; sendBroadcastSync delivers it
        // within the call.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app)
                .sendBroadcastSync(new Intent("dyna.logix.bookmarkbubbles_close_panel"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openDrawerWithTheEdgeOffOpensSettingsInstead() {
        // Edge 0 means no panel edge is set, so the drawer activity opens SettingsActivity instead
        // and starts no DraWearService.
        prefs.edit().putInt("edge", 0).commit();
        Activity activity = Robolectric.buildActivity(OpenDrawerActivity.class).setup().get();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(nextServiceFor(DraWearService.class));
        assertTrue(activity.isFinishing());
    }
}
