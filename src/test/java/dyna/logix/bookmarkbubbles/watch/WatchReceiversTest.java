/*
 * Drives the watch's receivers, services, content provider and one activity directly under
 * Robolectric on a small round watch configuration, then checks what each leaves behind. The
 * effects are read from the default SafePrefs, the shadowed system services and the application's
 * queue of started services. Each test builds its own input intents and shares only the app field.
 * The static started helper drains the whole started-service queue, so a test that calls it
 * consumes every pending start, not just the one it looks for.
 */
package dyna.logix.bookmarkbubbles.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;
import dyna.logix.bookmarkbubbles.MyThemeCreate;
import dyna.logix.bookmarkbubbles.R;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import ar.com.hjg.pngj.PngReader;
import dyna.logix.bookmarkbubbles.RichImageProvider;
import java.io.File;
import java.io.FileOutputStream;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import dyna.logix.bookmarkbubbles.DraWearService;
import dyna.logix.bookmarkbubbles.NotificationReceiver;
import org.robolectric.Robolectric;
import dyna.logix.bookmarkbubbles.BatteryWatcher;
import dyna.logix.bookmarkbubbles.PhoneNotificationReceiver;
import dyna.logix.bookmarkbubbles.TaskerReceiver;
import dyna.logix.bookmarkbubbles.ToggleOffUntil;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The watch's receivers, given their broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-226dpi")
public class WatchReceiversTest {
    /**
     * The Robolectric application of the running test; receivers get it as their Context, and the
     * prefs, system services and shadows below are all read from this same instance.
     */
    Application app = RuntimeEnvironment.getApplication();

    /**
     * Pops every started service intent the shadow application has queued and reports whether any
     * of them named class c; the loop goes on after a match, so the queue is always empty on
     * return and a later call only sees services started since.
     */
    static boolean started(Application app, Class<?> c) {
        Intent i;
        boolean found = false;
        // An intent with no component is counted as no match instead of being dereferenced.
        while ((i = shadowOf(app).getNextStartedService()) != null)
            found |= i.getComponent() != null && c.getName().equals(i.getComponent().getClassName());
        return found;
    }

    /**
     * The shadowed WifiManager keeps its enabled flag between calls within a test, so setting it
     * before a receiver runs and reading it after shows whether the receiver toggled it.
     */
    WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void phoneNotificationsAreStoredForTheirBubble() {
        // The extras follow a numbered pattern: a total count, then count0, title0 and icon0 for
        // the first item, plus a top-level icon.
        new PhoneNotificationReceiver().onReceive(app, new Intent().putExtra("count", 1)
                .putExtra("count0", 3).putExtra("title0", "Mail").putExtra("icon0", 5).putExtra("icon", 5));
        SafePrefs prefs = SafePrefs.ofDefault(app);
        // The stored keys differ from the extra names (title0 ends up in noti_text0, icon in
        // noification_icon), so these checks pin the mapping, not just the values.
        assertEquals(1, prefs.getInt("notification_count", 0));
        assertEquals(3, prefs.getInt("notification_count0", 0));
        assertEquals("Mail", prefs.getString("noti_text0", null));
        assertEquals(5, prefs.getInt("noification_icon", -1));
    }

    @Test
    public void taskerSwitchesWifiOffUntilItsTimeAndTheTimeSwitchesItBack() {
        // Wi-Fi starts on, so the off state afterwards can only come from the receiver.
        wifi().setWifiEnabled(true);
        // The Tasker message contains wwifi_bubble, the same action that the second half of the
        // test hands to ToggleOffUntil.
        new TaskerReceiver().onReceive(app, new Intent("tasker").putExtra("message", "/activate_3)0730wwifi_bubble"));
        assertFalse(wifi().isWifiEnabled());
        SafePrefs prefs = SafePrefs.ofDefault(app);
        // A pending switch-back leaves three traces: activeSchedule at 1, a queued BatteryWatcher
        // start and a scheduled alarm.
        assertEquals(1, prefs.getInt("activeSchedule", 0));
        assertTrue(started(app, BatteryWatcher.class));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(am).getNextScheduledAlarm());

        // The alarm firing is played by handing its action straight to ToggleOffUntil; afterwards
        // Wi-Fi is on, the schedule count is back at 0 and sched_msg is removed.
        new ToggleOffUntil().onReceive(app, new Intent("wwifi_bubble"));
        assertTrue(wifi().isWifiEnabled());
        assertEquals(0, prefs.getInt("activeSchedule", 0));
        assertFalse(prefs.contains("sched_msg"));
    }

    @Test
    public void toggleOffUntilSwitchesBluetoothBackOn() {
        // Bluetooth is disabled first, so an enabled adapter afterwards proves that ToggleOffUntil
        // turned it on for the wbt_bubble action.
        BluetoothAdapter.getDefaultAdapter().disable();
        new ToggleOffUntil().onReceive(app, new Intent("wbt_bubble"));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void standCancelEndsInactivityAndRefreshesTheBubbles() {
        // After stand_cancel, chargeend2 must hold a value above 0 and a DraWearService start must
        // be queued.
        new NotificationReceiver().onReceive(app, new Intent("stand_cancel"));
        assertTrue(SafePrefs.ofDefault(app).getLong("chargeend2", 0) > 0);
        assertTrue(started(app, DraWearService.class));
    }

    @Test
    public void batteryWatcherReadsTheChargeWhileChargingThenStops() {
        // chargeend2 is set to -1 before the service starts; the service must then keep running
        // until a battery broadcast reaches it.
        SafePrefs.ofDefault(app).edit().putLong("chargeend2", -1).commit();
        // create followed by startCommand with flags 0 and start id 1 runs the service's start
        // path synchronously.
        BatteryWatcher service = Robolectric.buildService(BatteryWatcher.class).create().startCommand(0, 1).get();
        assertFalse(shadowOf(service).isStoppedBySelf());
        // A sticky ACTION_BATTERY_CHANGED at level 50 of scale 100; the service's receiver only
        // runs once the main looper is idled on the next line.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void richImageProviderServesTheThemeImageWithItsCode() throws Exception {
        // A blank 40 by 30 bitmap saved as mytheme12345678.jpg in the files dir is the theme
        // background the provider reads.
        Bitmap background = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "mytheme12345678.jpg"))) {
            background.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The pref with the same name as the image holds the code the provider must write into the
        // served PNG.
        SafePrefs.ofDefault(app).edit().putString("mytheme12345678", "THEMECODE").commit();
        Robolectric.setupContentProvider(RichImageProvider.class, "dyna.logix.bookmarkbubbles.richimage");
        // The URI asks for richimage_themes12345678.png, with the same digits as the saved theme
        // but served as PNG.
        ParcelFileDescriptor fd = app.getContentResolver().openFileDescriptor(
                Uri.parse("content://dyna.logix.bookmarkbubbles.richimage/richimage_themes12345678.png"), "r");
        // PNGJ skips all pixel rows and reads only chunks and metadata, which is enough to find
        // the text entry under the key code.
        PngReader png = new PngReader(new ParcelFileDescriptor.AutoCloseInputStream(fd));
        png.readSkippingAllRows();
        assertEquals("THEMECODE", png.getMetadata().getTxtForKey("code"));
    }

    @Test
    public void myThemeCreateOffersTheCurrentFacePieces() {
        // clock is set to 1 before the screen opens; favorites is then ticked and apply returns
        // the chosen sections as a bit sum in the result code.
        SafePrefs.ofDefault(app).edit().putInt("clock", 1).commit();
        Activity a = Robolectric.buildActivity(MyThemeCreate.class).setup().get();
        CheckBox favorites = a.findViewById(R.id.favorites);
        // performClick toggles the box, so clicking only when it is unchecked leaves it checked in
        // either case.
        if (!favorites.isChecked()) favorites.performClick();
        a.findViewById(R.id.apply).performClick();
        // analog (1), date (4) and favorites (8)
        assertEquals(13, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }
}
