package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.util.ClockBubble;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The watch cloud editor on the phone (the "handheld" side). */
@RunWith(RobolectricTestRunner.class)
public class WearAppListTest {
    Application app;
    SafePrefs phone;
    SafePrefs wearApps;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        phone = SafePrefs.ofDefault(app);
        phone.edit().putBoolean("handheld", true).commit();
        wearApps = SafePrefs.ofApp(app);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** Stores one watch app as the watch's /app_data# sync writes it on the phone. */
    void watchApp(String activity, String label, int color) {
        wearApps.edit().putInt("size." + activity, 0).putInt("color." + activity, color)
                .putString("title" + activity, " " + label).putBoolean("noicon" + activity, true)
                .putBoolean("got_apps_from_phone", true).commit();
    }

    WearAppListActivity startEditor() {
        ActivityController<WearAppListActivity> c = Robolectric.buildActivity(WearAppListActivity.class,
                new Intent(app, WearAppListActivity.class)).setup();
        return c.get();
    }

    static List<String> labels(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.label)).getText().toString().trim());
        }
        return out;
    }

    @Test
    public void editorListsTheWatchApps() throws Exception {
        watchApp("com.example.clock.Main", "Clock", 0xff00ff00);
        watchApp("com.example.mail.Inbox", "Mail", 0xffff0000);
        WearAppListActivity editor = startEditor();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("dyna.logix.bookmarkbubbles_update_app_list"));
        ListView list = editor.findViewById(R.id.appList);
        waitFor(() -> labels(list).contains("Clock") && labels(list).contains("Mail"));
    }

    @Test
    public void resizedBubbleIsSavedAndSentToTheWatch() throws Exception {
        watchApp("com.example.clock.Main", "Clock", 0xff00ff00);
        wearApps.edit().putInt("size.com.example.clock.Main", 3).commit();
        WearAppListActivity editor = startEditor();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("dyna.logix.bookmarkbubbles_update_app_list"));
        ListView list = editor.findViewById(R.id.appList);
        waitFor(() -> labels(list).contains("Clock"));
        View row = list.getAdapter().getView(labels(list).indexOf("Clock"), null, list);
        editor.changeSize(row.findViewById(R.id.plus));
        assertEquals(4, wearApps.getInt("size.com.example.clock.Main", 0));
        editor.UpdateWatch(shadowOf(editor).getOptionsMenu().findItem(R.id.action_update));
        waitFor(() -> {
            phone.edit().remove("handheld").commit();
            return phone.getFloat("size.com.example.clock.Main", 0) == 4f;
        });
    }

    @Test
    public void clockBubbleOpensItsSettings() throws Exception {
        watchApp("hide", "Clock bubble", 0xffffffff);
        WearAppListActivity editor = startEditor();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("dyna.logix.bookmarkbubbles_update_app_list"));
        ListView list = editor.findViewById(R.id.appList);
        waitFor(() -> labels(list).contains("Clock bubble"));
        View row = list.getAdapter().getView(labels(list).indexOf("Clock bubble"), null, list);
        editor.EditBubble(row.findViewById(R.id.label));
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(ClockBubble.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void watchSettingsBubbleShowsAsSettings() throws Exception {
        // the key the watch's AppSenderService sends for its own launcher
        watchApp(dyna.logix.bookmarkbubbles.wear.SettingsActivity.class.getName(), "Bubble Cloud", 0xffffffff);
        WearAppListActivity editor = startEditor();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("dyna.logix.bookmarkbubbles_update_app_list"));
        ListView list = editor.findViewById(R.id.appList);
        waitFor(() -> labels(list).contains(app.getString(R.string.app_name_settings)));
    }
}
