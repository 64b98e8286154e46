/*
 * Robolectric tests open single watch screens that the bubbles launch and check what they start,
 * show or store. Shared helpers read the application's queues: startedService drains started
 * services, startedActivity pops the next started activity, and viewTagged searches a view tree by
 * String tag. Several screens add their bubbles only after later work has run, so those tests
 * poll, idling the main looper and sleeping 10 ms of real time, until the tagged view appears.
 * Prefs are written with commit() before each screen is built, so the values are in place when it
 * starts.
 */
package dyna.logix.bookmarkbubbles.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import dyna.logix.bookmarkbubbles.ContactActivity;
import dyna.logix.bookmarkbubbles.DraWearService;
import dyna.logix.bookmarkbubbles.FlashLight;
import dyna.logix.bookmarkbubbles.FlowerActivity;
import dyna.logix.bookmarkbubbles.FolderActivity;
import dyna.logix.bookmarkbubbles.LongPress;
import dyna.logix.bookmarkbubbles.MediaControls;
import dyna.logix.bookmarkbubbles.Recents;
import dyna.logix.bookmarkbubbles.SecondsClockActivity;
import dyna.logix.bookmarkbubbles.ShowHide;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.R;
import java.time.Duration;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Watch screens that bubbles open. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-226dpi")
public class WatchBubbleScreensTest {

    /**
     * Drains the whole started-service queue and returns the last intent aimed at class c, or
     * null; every other queued service is discarded along the way.
     */
    static Intent startedService(Class<?> c) {
        Intent i, found = null;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) found = i;
        return found;
    }

    @Test
    public void flashLightShinesWhiteTurnsRedThenCloses() {
        Activity a = Robolectric.buildActivity(FlashLight.class).setup().get();
        View bg = a.findViewById(R.id.background);
        // The window's screenBrightness must be 1f, the maximum.
        assertEquals(1f, a.getWindow().getAttributes().screenBrightness, 0f);
        // The flashlight must start DraWearService with the hide extra set.
        assertTrue(startedService(DraWearService.class).getBooleanExtra("hide", false));
        // idleFor moves the main looper's clock 27 seconds forward, running the delayed posts due
        // by then; after that the background must be red.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(27));
        assertEquals(Color.RED, ((ColorDrawable) bg.getBackground()).getColor());
        // A click on the background brings white back.
        bg.performClick();
        assertEquals(Color.WHITE, ((ColorDrawable) bg.getBackground()).getColor());
        // A further 31 seconds of looper time must finish the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(a.isFinishing());
    }

    /**
     * Pops the next started activity from the application's queue; null if none.
     */
    static Intent startedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void longPressRunsItsSlotAction() {
        // Slot 1's long press: function 7, long_link11 "light_bubble" named Light, long_link01
        // empty and cf_double_long2 0; the expected result is the FlashLight screen.
        SafePrefs.ofDefault(RuntimeEnvironment.getApplication()).edit().putInt("cf_long_func", 7)
                .putInt("cf_double_long2", 0).putString("long_link01", "").putString("long_link11", "light_bubble")
                .putString("long_app_name1", "Light").commit();
        Robolectric.buildActivity(LongPress.class).setup();
        assertEquals(FlashLight.class.getName(), startedActivity().getComponent().getClassName());
    }

    @Test
    public void showHideRunsTheStemSlotsAction() {
        // Slot 6: function 7, long_link16 "hide" named Clock, long_link06 empty; the screen must
        // start SecondsClockActivity.
        SafePrefs.ofDefault(RuntimeEnvironment.getApplication()).edit().putInt("custom_function6", 7)
                .putInt("custom_function7", 0).putString("long_link06", "").putString("long_link16", "hide")
                .putString("long_app_name6", "Clock").commit();
        Robolectric.buildActivity(ShowHide.class).setup();
        assertEquals(SecondsClockActivity.class.getName(), startedActivity().getComponent().getClassName());
    }

    @Test
    public void mediaControlsOpensTheSystemControlsAndCloses() {
        Activity a = Robolectric.buildActivity(MediaControls.class).setup().get();
        // The media screen starts the system action by name and finishes at once.
        assertEquals("com.google.android.wearable.action.MEDIA_CONTROLS", startedActivity().getAction());
        assertTrue(a.isFinishing());
    }

    @Test
    public void recentsOpensTheWatchLauncherAndCloses() {
        Activity a = Robolectric.buildActivity(Recents.class).setup().get();
        Intent i = startedActivity();
        assertEquals(Intent.ACTION_ALL_APPS, i.getAction());
        // The all-apps intent goes by explicit component to the watch's system UI package.
        assertEquals("com.google.android.wearable.sysui", i.getComponent().getPackageName());
        assertTrue(a.isFinishing());
    }

    /**
     * Depth-first search that returns the first view, the root included, whose tag is a String
     * containing part; other tags are ignored; null if none matches.
     */
    static View viewTagged(View v, String part) {
        if (v.getTag() instanceof String && ((String) v.getTag()).contains(part)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = viewTagged(((ViewGroup) v).getChildAt(i), part);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void folderShowsItsBubblesAndATapLaunchesOne() throws Exception {
        ComponentName app = new ComponentName("com.example.notes", "com.example.notes.Main");
        // Registers a launcher activity for a test app so the folder can list and launch it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        SafePrefs.ofDefault(RuntimeEnvironment.getApplication()).edit().putFloat("size.com.example.notes.Main", -24f).commit();
        // The folder number, 2, is passed in the folders extra.
        Activity a = Robolectric.buildActivity(FolderActivity.class, new Intent().putExtra("folders", 2)).setup().get();
        View root = a.getWindow().getDecorView();
        // Bubbles appear only after later work, so the loop idles and sleeps up to 2000 times,
        // about 20 seconds of real time, until a tag contains the activity name.
        for (int i = 0; i < 2000 && viewTagged(root, ":com.example.notes.Main") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If the bubble never appeared, viewTagged returns null and this throws.
        viewTagged(root, ":com.example.notes.Main").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap must launch exactly the registered component.
        assertEquals(app, startedActivity().getComponent());
    }

    @Test
    public void secondsClockCountsDownThreeMinutesAndLongPressCyclesVibration() {
        Activity a = Robolectric.buildActivity(SecondsClockActivity.class).setup().get();
        // After 10 seconds of looper time the instructions switch to timer_long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(a.getString(R.string.timer_long), ((TextView) a.findViewById(R.id.instructions)).getText().toString());
        // A long click moves timer_vibrate from its default of 1 to 2.
        a.findViewById(R.id.seconds).performLongClick();
        assertEquals(2, SafePrefs.ofDefault(a).getInt("timer_vibrate", 1));
        // 10 + 170 = 180 seconds, the three minutes of the countdown, after which the screen
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(170));
        assertTrue(a.isFinishing());
    }

    @Test
    public void contactBubbleCallsItsNumberWithinADayOfInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Install time set to now, inside the one day named in the test.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis();
        // CALL_PHONE is granted before the contact screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        SafePrefs.ofDefault(app).edit().putBoolean("first_time_resend", false).commit();
        // Ann's entry lives in its own SharedPreferences file; the colon-separated do entry
        // carries 555123, the number that must end up in the call URI.
        new SafePrefs(app.getSharedPreferences("dyna.logix.bookmarkbubbles_contact_prefs", 0)).edit()
                .putStringSet("items", Collections.singleton("Ann")).putString("defAnn", "m")
                .putString("doAnn", "x:null:null:555123:null").commit();
        Activity a = Robolectric.buildActivity(ContactActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        for (int i = 0; i < 2000 && viewTagged(root, "Ann") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Tapping Ann's bubble must start ACTION_CALL with tel:555123.
        viewTagged(root, "Ann").performClick();
        Intent call = startedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555123", call.getDataString());
        // With handheld now true, a second phase polls for the dial service start.
        SafePrefs.ofDefault(app).edit().putBoolean("handheld", true).commit();
        Intent[] dial = new Intent[1];
        // Each pass idles, sleeps and drains the service queue, keeping any WearDialService start,
        // until one is found or 2000 passes run out.
        for (int i = 0; i < 2000 && dial[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            Intent s;
            while ((s = shadowOf(app).getNextStartedService()) != null)
                if (s.getComponent() != null && s.getComponent().getClassName().endsWith("WearDialService")) dial[0] = s;
        }
        // If no dial service started, dial[0] is null and this throws.
        assertEquals("/dial_callP_Ann", dial[0].getStringExtra("message"));
    }

    @Test
    public void flowerPetalFillsTheLinksChoiceAndOpensIt() throws Exception {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.View");
        // Registers an http VIEW handler so the link can resolve to an activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser,
                new IntentFilter(Intent.ACTION_VIEW) {{ addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http"); }});
        // The flower gets ")lamp" as its activity and, as package_name, a link template holding
        // the bracketed choice [on|off].
        Activity a = Robolectric.buildActivity(FlowerActivity.class, new Intent().putExtra("activity", ")lamp")
                .putExtra("package_name", "http░//lamp.local/set?state=[on|off]")).setup().get();
        // Waits for the view with id 1, which the screen adds later.
        for (int i = 0; i < 2000 && a.findViewById(1) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        a.findViewById(1).performClick();
        Intent open = startedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Clicking view 1 must open the link with the bracketed part replaced by off, and then
        // finish the screen.
        assertEquals("http://lamp.local/set?state=off", open.getDataString());
        assertTrue(a.isFinishing());
    }
}
