/*
 * Robolectric tests ask each watch complication provider for an update through
 * ProviderUpdateRequester and inspect the ComplicationData stored for that complication id. update
 * is the single way in: it requests the update and reads the data back with a fresh
 * ComplicationManager, and each test uses its own ids to keep results apart. Inputs come from a
 * sticky battery broadcast or from default SafePrefs keys written before the request. Taps are
 * tested by sending the data's PendingIntent and idling the main looper so its target runs. The
 * config-activity tests drive FolderComplicationProviderConfigActivity directly and read the
 * folder it stores under "folders" plus the complication id.
 */
package dyna.logix.bookmarkbubbles.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ProviderUpdateRequester;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.wearable.complications.ComplicationHelperActivity;
import dyna.logix.bookmarkbubbles.AppDrawerComplicationProvider;
import dyna.logix.bookmarkbubbles.AppDrawerComplicationProvider2;
import dyna.logix.bookmarkbubbles.FolderActivity;
import dyna.logix.bookmarkbubbles.FolderComplicationProvider;
import dyna.logix.bookmarkbubbles.FolderComplicationProviderConfigActivity;
import dyna.logix.bookmarkbubbles.OpenDrawerActivity;
import dyna.logix.bookmarkbubbles.PhoneBatteryComplicationProvider;
import java.util.Arrays;
import java.util.HashSet;
import org.robolectric.Robolectric;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.WatchBatteryComplicationProvider;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Complication providers asked by the stand-in host (ProviderUpdateRequester), watch side. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-226dpi")
public class ComplicationTest {
    Application app;
    SafePrefs prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Default SafePrefs, the store the providers read and the tap targets write.
        prefs = SafePrefs.ofDefault(app);
    }

    /**
     * Requests an update for id from the provider class, then returns what was published for that
     * id.
     */
    ComplicationData update(Class<?> provider, int id) {
        new ProviderUpdateRequester(app, new ComponentName(app, provider.getName())).requestUpdate(id);
        return new ComplicationManager().getComplicationData(id);
    }

    @Test
    public void watchBatteryShowsSystemLevelAndTapReachesReceiver() throws Exception {
        // A sticky ACTION_BATTERY_CHANGED stays readable after it is sent; level 45 on a scale of
        // 50 is 45 * 100 / 50 = 90, which must show as "90%" and as the ranged value 90.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        ComplicationData data = update(WatchBatteryComplicationProvider.class, 11);
        assertEquals(ComplicationData.TYPE_RANGED_VALUE, data.getType());
        assertEquals("90%", data.getShortText().getText(app, 0).toString());
        // A delta of 0 requires exactly 90.
        assertEquals(90f, data.getValue(), 0f);

        // Sends the tap PendingIntent; idling runs its target, which must record a tap time in the
        // pref.
        data.getTapAction().send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getLong("last_battery_complication_tap", 0) > 0);
    }

    @Test
    public void phoneBatteryShowsLevelSentFromPhoneAndTapRingsPhone() throws Exception {
        // Phone level 73 with a current timestamp, a fresh reading.
        prefs.edit().putInt("phone2_bubble", 73).putLong("battery_updated", System.currentTimeMillis()).commit();
        ComplicationData data = update(PhoneBatteryComplicationProvider.class, 12);
        assertEquals("73%", data.getShortText().getText(app, 0).toString());
        assertEquals(73f, data.getValue(), 0f);
        // A fresh reading shows the mobile icon; the next test ages the timestamp to get the
        // unlinked one.
        assertEquals(R.drawable.type_mobile, data.getIcon().getResId());

        data.getTapAction().send();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap's target must show the ring_phone toast text.
        assertEquals(app.getString(R.string.ring_phone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneBatteryOlderThan19MinutesShowsUnlinked() {
        // 20 * 60000 ms is 20 minutes, past the 19 minutes in the test's name, so the reading
        // counts as stale.
        prefs.edit().putInt("phone2_bubble", 73).putLong("battery_updated", System.currentTimeMillis() - 20 * 60000L).commit();
        assertEquals(R.drawable.ic_phone_unlinked, update(PhoneBatteryComplicationProvider.class, 13).getIcon().getResId());
    }

    /**
     * Sends the tap action, idles the main looper and returns the next activity started on the
     * application, or null if none.
     */
    Intent tapped(ComplicationData data) throws Exception {
        data.getTapAction().send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void appDrawerShowsLauncherImageAndTapOpensDrawer() throws Exception {
        ComplicationData data = update(AppDrawerComplicationProvider.class, 21);
        assertEquals(ComplicationData.TYPE_SMALL_IMAGE, data.getType());
        // The first drawer provider shows the launcher icon as its small image.
        assertEquals(R.drawable.ic_launcher, data.getSmallImage().getResId());
        assertEquals(OpenDrawerActivity.class.getName(), tapped(data).getComponent().getClassName());
    }

    @Test
    public void secondAppDrawerShowsTheEdgeIconItWasChosenForAndTapOpensDrawer() throws Exception {
        // Runs the chooser helper for complication 22 with TYPE_ICON before the update; only
        // create() is called, not a full setup.
        Robolectric.buildActivity(ComplicationHelperActivity.class, ComplicationHelperActivity.createProviderChooserHelperIntent(
                app, new ComponentName(app, "face"), 22, ComplicationData.TYPE_ICON)).create();
        // edge 2 is the stored value that must yield the pref_right icon.
        prefs.edit().putInt("edge", 2).commit();
        ComplicationData data = update(AppDrawerComplicationProvider2.class, 22);
        assertEquals(R.drawable.pref_right, data.getIcon().getResId());
        Intent open = tapped(data);
        assertEquals(OpenDrawerActivity.class.getName(), open.getComponent().getClassName());
        // The drawer opened from this provider gets animate set to true.
        assertTrue(open.getBooleanExtra("animate", false));
    }

    @Test
    public void folderComplicationOpensItsFolderOrAsksForOne() throws Exception {
        // With no folders31 pref, the update starts the config activity instead of publishing a
        // folder image.
        update(FolderComplicationProvider.class, 31);
        // The pref key is "folders" followed by the complication id.
        Intent config = shadowOf(app).getNextStartedActivity();
        assertEquals(FolderComplicationProviderConfigActivity.class.getName(), config.getComponent().getClassName());

        // Folder 3 stored for complication 31, as the config activity would store it.
        prefs.edit().putInt("folders31", 3).commit();
        ComplicationData data = update(FolderComplicationProvider.class, 31);
        // With a folder stored, the small image is a bitmap icon.
        assertEquals(android.graphics.drawable.Icon.TYPE_BITMAP, data.getSmallImage().getType());
        Intent open = tapped(data);
        assertEquals(FolderActivity.class.getName(), open.getComponent().getClassName());
        // FolderActivity receives the stored folder number under the folders extra.
        assertEquals(3, open.getIntExtra("folders", 0));
    }

    @Test
    public void folderConfigActivityStoresPickedFolder() {
        // Two folders, "]2" and "]5", for the config screen to offer.
        prefs.edit().putStringSet("folders", new HashSet<>(Arrays.asList("]2", "]5"))).commit();
        // The complication id reaches the activity through the wearable library's config extra
        // key.
        Intent intent = new Intent(app, FolderComplicationProviderConfigActivity.class)
                .putExtra("android.support.wearable.complications.EXTRA_CONFIG_COMPLICATION_ID", 41);
        FolderComplicationProviderConfigActivity activity =
                Robolectric.buildActivity(FolderComplicationProviderConfigActivity.class, intent).setup().get();
        // Each folder is a child view of the frame; the loop keeps the last child whose label ends
        // in 5.
        ViewGroup frame = activity.findViewById(R.id.frame);
        View row5 = null;
        for (int i = 0; i < frame.getChildCount(); i++) {
            TextView label = frame.getChildAt(i).findViewById(R.id.label);
            if (label != null && label.getText().toString().endsWith("5")) row5 = frame.getChildAt(i);
        }
        // If no label ends in 5, row5 stays null and the click throws, failing the test.
        row5.performClick();
        // Picking a row stores the folder number, 5, under folders41 and finishes the screen.
        assertEquals(5, prefs.getInt("folders41", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void folderConfigWithOneFolderPicksItWithoutCircle() {
        prefs.edit().putStringSet("folders", new HashSet<>(Arrays.asList("]7"))).commit();
        // setup alone must store the folder; no click follows.
        Robolectric.buildActivity(FolderComplicationProviderConfigActivity.class, new Intent()
                .putExtra("android.support.wearable.complications.EXTRA_CONFIG_COMPLICATION_ID", 42)).setup();
        // The single-folder path stores the number negated, -7 for "]7", where a clicked row
        // stores it as is.
        assertEquals(-7, prefs.getInt("folders42", 0));
    }
}
