/*
 * Robolectric tests that start the watch app's settings screens in a round-watch configuration and
 * check where each one leads and what it saves. Each test builds an activity with
 * Robolectric.buildActivity(...).setup(), acts on it through a view click or a public handler,
 * then reads the intent queued through shadowOf(...).getNextStartedActivity() or the values in the
 * shared default SafePrefs. launcherEntries asks the package manager which activities answer a
 * launcher intent, so the tests can watch components join the launcher.
 */
package dyna.logix.bookmarkbubbles.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import dyna.logix.bookmarkbubbles.ExpertSettings;
import dyna.logix.bookmarkbubbles.Intro;
import dyna.logix.bookmarkbubbles.LongPress;
import dyna.logix.bookmarkbubbles.MyThemes;
import dyna.logix.bookmarkbubbles.NagActivity;
import dyna.logix.bookmarkbubbles.OpenDrawerActivity;
import dyna.logix.bookmarkbubbles.PrefSwitch;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.SettingsClock;
import dyna.logix.bookmarkbubbles.SettingsCloud;
import dyna.logix.bookmarkbubbles.ShortcutSettings;
import dyna.logix.bookmarkbubbles.ShowHide;
import dyna.logix.bookmarkbubbles.ThemePackList;
import dyna.logix.bookmarkbubbles.WhatsNew;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The qualifiers give every test a 227dp round screen at 226dpi, so layouts load from their
 * round-watch resource variants.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-226dpi")
public class WatchStartTest {
    /**
     * JUnit builds a new instance for each test and Robolectric gives each test a new application,
     * so these fields are set up again for every test method.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final SafePrefs prefs = SafePrefs.ofDefault(app);

    @Test
    public void hubListsAndOpensEachScreen() {
        // An edge value is written before the hub is built; firstStartGoesToIntro writes nothing
        // and sees the hub send the user to Intro and finish.
        prefs.edit().putInt("edge", 0).apply();
        Activity hub = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        // Parallel arrays: the row at index i must start the screen at index i, so both arrays
        // need the same order and length.
        int[] rows = {R.id.clock, R.id.favorites, R.id.archive, R.id.shortcuts, R.id.expert, R.id.whats_new, R.id.intro, R.id.themes, R.id.my_themes};
        Class<?>[] screens = {SettingsClock.class, SettingsCloud.class, SettingsCloud.class, ShortcutSettings.class,
                ExpertSettings.class, WhatsNew.class, Intro.class, ThemePackList.class, MyThemes.class};
        for (int i = 0; i < rows.length; i++) {
            // performClick returns true only when the row has a click listener, so a row without a
            // handler fails here.
            assertTrue(hub.findViewById(rows[i]).performClick());
            // Reading the next started activity takes it off the queue, so each pass of the loop
            // sees only the intent its own click started.
            Intent started = shadowOf(hub).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // The target is built from the intent actually started, so its extras reach it (the
            // favorites and archive rows differ only there); any exception thrown while the screen
            // is created fails the test.
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup();
        }
    }

    @Test
    public void firstStartGoesToIntro() {
        // No intent is passed and the prefs are empty, which is the first-start case.
        Activity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(Intro.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        assertTrue(hub.isFinishing());
    }
    @Test
    public void introStoresDefaultsAndLeaves() {
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        // exit takes a View as its argument; null is passed because no view is used here.
        intro.exit(null);
        assertEquals(SettingsActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        // The -1 default tells a missing key apart from a stored value.
        assertEquals(1, prefs.getInt("edge", -1));
        assertTrue(prefs.getBoolean("alwaysBlackAmb", false));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void whatsNewMarksVersionSeen() {
        Robolectric.buildActivity(WhatsNew.class).setup();
        assertEquals("10.27", prefs.getString("whats_new", null));
    }

    @Test
    public void nagUpgradeOpensHubAtPremium() {
        NagActivity nag = Robolectric.buildActivity(NagActivity.class).setup().get();
        nag.openApp(null);
        Intent started = shadowOf(nag).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("go", false));
    }
    @Test
    public void switchRowWritesItsPref() {
        Activity expert = Robolectric.buildActivity(ExpertSettings.class).setup().get();
        PrefSwitch row = expert.findViewById(R.id.animate);
        row.performClick();
        assertTrue(prefs.contains("animate"));
        // The default is the opposite of the switch state, so the test fails if the key is absent,
        // whatever the switch state is.
        assertEquals(row.isSwitchChecked(), prefs.getBoolean("animate", !row.isSwitchChecked()));
    }
    @Test
    public void shortcutSettingsSavesButtonVibration() {
        Activity screen = Robolectric.buildActivity(ShortcutSettings.class).setup().get();
        PrefSwitch row = screen.findViewById(R.id.vibrate);
        row.performClick();
        // The vibration setting is stored as an int, 1 when checked and 0 when not; -1 shows the
        // key was never written.
        assertEquals(row.isSwitchChecked() ? 1 : 0, prefs.getInt("cf_vibrate_button", -1));
    }

    /**
     * The query runs again on every call, so results after applyShortcutComponents reflect the
     * package manager's state at that point.
     */
    Set<String> launcherEntries() {
        Set<String> names = new HashSet<>();
        for (ResolveInfo ri : app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0))
            names.add(ri.activityInfo.name);
        return names;
    }

    @Test
    public void buttonEntriesJoinTheLauncherOnlyWhileAButtonFunctionIsChosen() {
        assertTrue(launcherEntries().contains(OpenDrawerActivity.class.getName()));
        assertFalse(launcherEntries().contains(LongPress.class.getName()));
        assertFalse(launcherEntries().contains(ShowHide.class.getName()));
        // These four values are written before applyShortcutComponents reads them through prefs;
        // afterwards LongPress and ShowHide must both answer the launcher query.
        prefs.edit().putInt("shortcutCountv1023", 8).putInt("cf_long_func", 2).putInt("custom_function6", 2)
                .putBoolean("remap_voice", false).apply();
        ShortcutSettings.applyShortcutComponents(-1, app, app.getPackageManager(), prefs);
        assertTrue(launcherEntries().contains(LongPress.class.getName()));
        assertTrue(launcherEntries().contains(ShowHide.class.getName()));
    }

    @Test
    public void arcRowWithoutProPromptsInsteadOfOpening() {
        // The favorites extra opens SettingsCloud the way the hub's favorites row does.
        Intent intent = new Intent(app, SettingsCloud.class).putExtra("favorites", true);
        Activity cloud = Robolectric.buildActivity(SettingsCloud.class, intent).setup().get();
        cloud.findViewById(R.id.edge_1).performClick();
        Intent started = shadowOf(cloud).getNextStartedActivity();
        assertEquals(NagActivity.class.getName(), started.getComponent().getClassName());
        // A second null read proves the click started exactly one activity, the nag screen, and
        // not the arc screen as well.
        assertEquals(null, shadowOf(cloud).getNextStartedActivity());
    }

    @Test
    public void nagOpensBubblePackageWhenItsActivityIsGone() {
        ComponentName main = new ComponentName("com.example.mail", "com.example.mail.Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Setting an icon registers the package with the shadow package manager, with this green
        // drawable as its icon.
        pm.setApplicationIcon("com.example.mail", new ColorDrawable(0xff00ff00));
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher filter lets Main answer a MAIN/LAUNCHER query for the package.
        pm.addIntentFilterForActivity(main, filter);
        // With activity checking on, starting a component that does not resolve throws, so a start
        // of the missing activity cannot pass unnoticed.
        shadowOf(app).checkActivities(true);
        // The activity extra names a class that was never registered, so only the package's
        // launcher activity can be opened.
        Intent intent = new Intent(app, NagActivity.class).putExtra("package_name", "com.example.mail")
                .putExtra("activity", "com.example.mail.Removed");
        NagActivity nag = Robolectric.buildActivity(NagActivity.class, intent).setup().get();
        nag.openApp(null);
        // The expected component is the launcher activity registered above, not the one named in
        // the extra.
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(nag.isFinishing());
    }
}
