/*
 * Checks that SettingsActivity saves its controls to prefs on pause and sends only the watch-side
 * settings over the wearable data layer. Watch stands in for the watch: the test registers it in
 * the package manager with the DATA_CHANGED filter, and it records every data path it sees and
 * every key of each /status item in static collections. The test clears those collections, seeds a
 * contact border, moves two seek bars and clicks two check boxes, pauses the activity, and then
 * polls until the sticky value arrives at Watch.
 */
package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.SeekBar;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PhoneSettingsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SafePrefs prefs = SafePrefs.ofDefault(app);

    /** The watch's ear: every setting that reaches it in a /status item. */
    public static class Watch extends WearableListenerService {
        /**
         * Static, because the framework creates the service instance and the test can only read
         * what it heard this way. Later values for a key overwrite earlier ones.
         */
        static final Map<String, Object> heard = new HashMap<>();
        static final Set<String> paths = new HashSet<>();

        @Override
        public void onDataChanged(DataEventBuffer events) {
            for (DataEvent e : events) {
                // The path of every event is recorded before the /status filter, so other item
                // paths can be seen as well.
                paths.add(e.getDataItem().getUri().getPath());
                if (!e.getDataItem().getUri().getPath().equals("/status")) continue;
                DataMap map = DataMapItem.fromDataItem(e.getDataItem()).getDataMap();
                for (String key : map.keySet()) heard.put(key, map.get(key));
            }
        }
    }

    /**
     * Polls up to 2000 times, draining the main looper and sleeping 10 ms between tries, and fails
     * if the condition still does not hold.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress reports the change with fromUser false. Calling the listener again with true
        // makes the activity see it as a finger drag.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    @Test
    public void settingsAreSavedAndTheWatchOnesSentToTheWatch() throws Exception {
        ComponentName watch = new ComponentName(app, Watch.class);
        // Declares Watch with the DATA_CHANGED filter, so data items the app puts are delivered to
        // it.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(watch);
        shadowOf(app.getPackageManager()).addIntentFilterForService(watch, new IntentFilter("com.google.android.gms.wearable.DATA_CHANGED"));
        // The collections are static, so they are cleared before this test runs.
        Watch.heard.clear();
        Watch.paths.clear();
        // Seeded before the activity starts, so the border sent later is the value the phone had
        // at start.
        prefs.edit().putInt("contact_border", 5).commit();

        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup();
        SettingsActivity a = c.get();
        // Waits until a watch node is known, so the settings have a destination.
        waitFor(() -> a.phoneWear.hasNode());
        drag(a.findViewById(R.id.sbGap), 9);
        drag(a.findViewById(R.id.update_interval), 3);
        a.findViewById(R.id.cbDwarfs).performClick();
        a.findViewById(R.id.cbSticky).performClick();
        // The asserts after this line read prefs only once the activity has been paused.
        c.pause();

        assertEquals(9, prefs.getInt("gap", 0));
        // The bar was dragged to 3 but the stored frequency is 4: the saved value is one more than
        // the bar position.
        assertEquals(4, prefs.getInt("update_freq", 0));
        // The true default means a key left unset would fail this check; only the click turning it
        // off passes.
        assertFalse(prefs.getBoolean("del_dwarfs", true));
        assertTrue(prefs.getBoolean("sticky", false));
        // The data item arrives through the listener service asynchronously, so the test polls for
        // it.
        waitFor(() -> Boolean.TRUE.equals(Watch.heard.get("sticky")));
        // the contact border the phone had at start went to the watch too
        assertEquals(5, Watch.heard.get("contact_border"));
        // The gap setting stays on the phone and is never part of the /status item.
        assertFalse(Watch.heard.containsKey("gap"));
    }
}
