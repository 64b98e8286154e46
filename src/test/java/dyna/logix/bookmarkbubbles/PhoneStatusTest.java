/*
 * Exercises the phone's background status work under Robolectric: BatteryMonitor readings and sun
 * times, location requests and the no-location notification, WeatherService scheduling and
 * removal, boot rescheduling, package removal, and the contact update job. side(true) writes the
 * handheld pref before the step under test, and side(false) removes it before the test waits for
 * results. Results are read from prefs, from the JobScheduler's pending jobs, from notifications
 * and from started services. started() and scheduledJob() collect the services and jobs, and
 * waitFor polls for work that finishes off the main thread.
 */
package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.util.BatteryJobService;
import dyna.logix.bookmarkbubbles.util.ContactLoader;
import dyna.logix.bookmarkbubbles.util.CreateDeleteButton;
import dyna.logix.bookmarkbubbles.util.LocationForeground;
import dyna.logix.bookmarkbubbles.util.WeatherJob;
import dyna.logix.bookmarkbubbles.util.WeatherNotificationActivity;
import dyna.logix.bookmarkbubbles.util.WeatherService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the phone tells the watch on its own: battery and sun times, location, weather checks, apps and contacts. */
@RunWith(RobolectricTestRunner.class)
public class PhoneStatusTest {
    Application app;
    SafePrefs prefs;
    SafePrefs wearApps;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = SafePrefs.ofDefault(app);
        // App-level prefs, separate from the default ones; the watch's bubble placements and sizes
        // are seeded here.
        wearApps = SafePrefs.ofApp(app);
    }

    /**
     * Polls up to 2000 times with a looper drain and a 10 ms sleep between tries, then asserts the
     * condition.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /**
     * true writes handheld=true; false removes the key instead of writing false.
     */
    void side(boolean phone) {
        if (phone) prefs.edit().putBoolean("handheld", true).commit();
        else prefs.edit().remove("handheld").commit();
    }

    /**
     * getNextStartedService consumes each intent, so drained intents are kept here and a later
     * started() call can still find a service drained earlier.
     */
    final List<Intent> startedServices = new ArrayList<>();

    /** Waits until the service has been started; returns the intent it was started with. */
    Intent started(Class<?> service) throws Exception {
        // A one-element array, so the lambda can store the intent it finds.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) startedServices.add(i);
            for (Intent s : startedServices)
                if (s.getComponent() != null && service.getName().equals(s.getComponent().getClassName())) found[0] = s;
            return found[0] != null;
        });
        return found[0];
    }

    /** The job Android would run for this service: scheduled, and the service declared as a job service. */
    JobInfo scheduledJob(Class<?> service) throws Exception {
        // Returns null when no pending job targets that class.
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs())
            if (job.getService().getClassName().equals(service.getName())) {
                // JobScheduler only runs a job service declared with the BIND_JOB_SERVICE
                // permission, so a job without it is rejected here.
                assertEquals(Manifest.permission.BIND_JOB_SERVICE, app.getPackageManager().getServiceInfo(job.getService(), 0).permission);
                return job;
            }
        return null;
    }

    void battery(int level) {
        // Sticky, so a later registerReceiver for battery changes returns it at once. With a scale
        // of 100, battery(42) reads as 42 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @Test
    public void phoneBatteryAndSunTimesReachTheWatch() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default time zone is changed for the sun times and restored in finally, so later
        // tests keep the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Budapest"));
        try {
            side(true);
            // A location timestamped now counts as fresh, so the monitor works from these
            // coordinates.
            prefs.edit().putFloat("weather_lat", 47.5f).putFloat("weather_lon", 19.05f).putLong("last_location_time", System.currentTimeMillis()).commit();
            battery(42);
            // handleIntent runs the intent service's work on the test thread, with the force-read
            // extra set.
            Robolectric.buildIntentService(BatteryMonitor.class, new Intent().putExtra("/force_battery_read", true)).create().handleIntent();
            side(false);
            // Waits until the phone bubble holds the level of 42 sent above.
            waitFor(() -> prefs.getInt("phone2_bubble", -1) == 42);
        } finally {
            TimeZone.setDefault(zone);
        }
        // Sun times are minutes after midnight: 8 * 60 = 480 stands for 8:00.
        int sunrise = prefs.getInt("sunrise", -1), sunset = prefs.getInt("sunset", -1);
        // Budapest: sunrise between 4:45 and 7:35, sunset between 15:50 and 20:50
        assertTrue(sunrise + "-" + sunset, sunrise > 4 * 60 && sunrise < 8 * 60 && sunset > 15 * 60 + 30 && sunset < 21 * 60);
        // the next reading is planned as a job
        assertTrue(scheduledJob(BatteryJobService.class).getMinLatencyMillis() >= 6 * 60 * 1000);
    }

    @Test
    public void staleLocationIsAskedForAndKept() throws Exception {
        side(true);
        // Both location permissions are granted, so the monitor may read the location manager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.5);
        here.setLongitude(19.05);
        here.setTime(System.currentTimeMillis());
        // Sets the GPS provider's last known location to this fix, dated now.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        battery(80);
        // The empty intent carries no force flag; the location is still fetched.
        Robolectric.buildIntentService(BatteryMonitor.class, new Intent()).create().handleIntent();
        assertEquals(47.5f, prefs.getFloat("weather_lat", 0), 0.001f);
        assertEquals(19.05f, prefs.getFloat("weather_lon", 0), 0.001f);
        // The saved location time must be within the last minute.
        assertTrue(System.currentTimeMillis() - prefs.getLong("last_location_time", 0) < 60000);
    }

    @Test
    public void withoutLocationTheUserIsAskedAndTheServicesRestart() throws Exception {
        side(true);
        // A sun bubble is recorded while no permission is granted and no fix exists.
        wearApps.edit().putString("sun_activity", "sun_bubble").commit();
        battery(80);
        Robolectric.buildIntentService(BatteryMonitor.class, new Intent()).create().handleIntent();
        // The no-location notice is read by its notification id of 20.
        Notification noLocation = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(20);
        assertEquals(app.getString(R.string.no_location), shadowOf(noLocation).getContentText().toString());
        // "fix": the weather service explains the stopped location and restarts the checks while it does
        Intent fix = shadowOf(noLocation.contentIntent).getSavedIntent();
        // The notification's saved intent is handed to WeatherService as a start command.
        Robolectric.buildService(WeatherService.class, fix).create().startCommand(0, 1);
        Intent explain = shadowOf(app).getNextStartedActivity();
        assertEquals(LocationForeground.class.getName(), explain.getComponent().getClassName());
        Robolectric.buildActivity(LocationForeground.class, explain).setup();
        assertEquals(app.getString(R.string.v986_loc_killed), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        started(BatteryMonitor.class);
        started(WeatherService.class);
    }

    @Test
    public void locationFromTheCompanionAppIsKeptAndSunTimesRefreshed() throws Exception {
        side(true);
        // Set to true first, so the check below shows the broadcast cleared it.
        prefs.edit().putBoolean("ignore_no_loc", true).commit();
        // The broadcast is limited to this package and carries latitude, longitude and a tag.
        app.sendBroadcast(new Intent("dyna.location").setPackage(app.getPackageName())
                .putExtra("lat", 47.5).putExtra("lon", 19.05).putExtra("tag", "s"));
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(47.5f, prefs.getFloat("weather_lat", 0), 0.001f);
        assertEquals(19.05f, prefs.getFloat("weather_lon", 0), 0.001f);
        assertEquals(false, prefs.getBoolean("ignore_no_loc", true));
        started(BatteryMonitor.class);
    }

    @Test
    public void weatherCheckIsScheduledAnHourAfterTheLastOne() throws Exception {
        wearApps.edit().putString("today_activity", "weather_bubble").putInt("size.weather_bubble", 30).commit();
        // The last check was 20 minutes ago, so the next one is about 40 minutes away.
        prefs.edit().putLong("last_weather", System.currentTimeMillis() - 20 * 60 * 1000).commit();
        Robolectric.buildService(WeatherService.class, new Intent(app, WeatherService.class)).create().startCommand(0, 1);
        long latency = scheduledJob(WeatherJob.class).getMinLatencyMillis();
        // The latency must fall between 39 and 51 minutes around that 40-minute figure.
        assertTrue("" + latency, latency >= 39 * 60 * 1000 && latency <= 51 * 60 * 1000);
    }

    @Test
    public void removingTheWeatherBubblesAlsoClearsTomorrowOnTheWatch() throws Exception {
        side(true);
        wearApps.edit().putString("tomorrow_activity", "tomorrow_bubble").putInt("size.tomorrow_bubble", 30).commit();
        prefs.edit().putString("wocity", "Budapest").commit();
        // The remove action removes the weather bubbles.
        Robolectric.buildService(WeatherService.class, new Intent(app, WeatherService.class).setAction("remove")).create().startCommand(0, 1);
        side(false);
        // The tomorrow slot in the default prefs is set to "x" off the main thread, so the test
        // polls for it.
        waitFor(() -> "x".equals(prefs.getString("tomorrow_activity", "")));
        // With a default of "x", this passes whether the app-level key was removed or set to "x".
        assertEquals("x", wearApps.getString("tomorrow_activity", "x"));
    }

    @Test
    public void notificationActionScreenHandsTheActionToTheWeatherServiceAndCloses() throws Exception {
        WeatherNotificationActivity tap = Robolectric.buildActivity(WeatherNotificationActivity.class,
                new Intent(app, WeatherNotificationActivity.class).setAction("ignore")).setup().get();
        // The screen finishes during setup, without showing anything.
        assertTrue(tap.isFinishing());
        assertEquals("ignore", started(WeatherService.class).getAction());
    }

    @Test
    public void bootReArmsTheBatteryWeatherAndContactChecks() throws Exception {
        wearApps.edit().putString("today_activity", "weather_bubble").putInt("size.weather_bubble", 30).commit();
        // The contact list id is stored as a string inside the set.
        prefs.edit().putStringSet("autocontacts", Set.of("" + WatchRequestsTest.WEAR_CONTACTS)).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot delivery happens on the main looper, so it is drained before the jobs are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The delays after boot are 2, 1 and 3 minutes for the battery, weather and contact jobs.
        assertEquals(120000, scheduledJob(BatteryJobService.class).getMinLatencyMillis());
        assertEquals(60000, scheduledJob(WeatherJob.class).getMinLatencyMillis());
        assertEquals(180000, scheduledJob(ContactUpdaterJobService.class).getMinLatencyMillis());
    }

    @Test
    public void removedAppIsHandedToTheBubbleCleanup() throws Exception {
        // (Robolectric drops the data scheme of manifest filters, so the receiver is handed the broadcast)
        new AppInstalled().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone")));
        // The removal is handled by a job whose service class is CreateDeleteButton.
        assertNotNull(scheduledJob(CreateDeleteButton.class));
    }

    @Test
    public void newContactIsPushedToTheWatchByTheContactJob() throws Exception {
        side(true);
        FakeContacts.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        prefs.edit().putStringSet("autocontacts", Set.of("" + WatchRequestsTest.WEAR_CONTACTS)).commit();
        // Ann exists before the snapshot below, so she does not count as new.
        FakeContacts.phone("ann1", "Ann", "+36301234567", Phone.TYPE_MOBILE);
        String all = app.getString(R.string.all);
        // the list as the user last saw it
        new ContactLoader(app, all, all, WatchRequestsTest.WEAR_CONTACTS, null, false, false);
        // Bob is added after the snapshot, with two numbers for the same contact id.
        FakeContacts.phone("bob1", "Bob", "+3612223333", Phone.TYPE_OTHER);
        FakeContacts.phone("bob1", "Bob", "+36209998888", Phone.TYPE_MOBILE);
        ContactUpdaterJobService job = Robolectric.buildService(ContactUpdaterJobService.class).create().get();
        // The job is started by hand with a null parameters object.
        job.onStartJob(null);
        // The job pushes contacts by starting WearDialService, and that service is then run with
        // the same intent.
        Intent send = started(WearDialService.class);
        Robolectric.buildService(WearDialService.class, send).create().startCommand(0, 1);
        side(false);
        // The watch-side contact prefs file.
        SafePrefs watchContacts = new SafePrefs(app.getSharedPreferences("dyna.logix.bookmarkbubbles_contact_prefs", 0));
        // Exactly one item arrives: Bob, the only contact added after the snapshot.
        waitFor(() -> watchContacts.getStringSet("items", new HashSet<>()).size() == 1);
        String id = watchContacts.getStringSet("items", null).iterator().next();
        assertEquals("Bob", watchContacts.getString("name" + id, ""));
        // Both of Bob's numbers are kept in one stored entry.
        assertEquals("msos:+3612223333:null:+36209998888:null", watchContacts.getString("do" + id, ""));
    }
}
