/*
 * Robolectric tests for the widget setup screens: the apps picker (ListAppsActivity) and the watch
 * contact list (ListWearContactsActivity). installApp registers a package with one launcher
 * activity in the shadow package manager, so the picker's grid can list it, and labels reads the
 * grid's ResolveInfo labels. The tests create widgets through the shadow AppWidgetManager, open a
 * screen for a widget id and poll with waitFor until the loaded data appears. They then assert on
 * the grid order, the saved preferences and database links, and, for the contact list, on what a
 * test watch service receives.
 */
package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.appwidget.AppWidgetManager;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.Spinner;
import dyna.logix.bookmarkbubbles.shared.Bookmark;
import android.widget.TextView;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import android.view.View;
import android.widget.GridView;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsTest {
    /**
     * Set per test instance, and JUnit creates a new instance for each test method.
     */
    final Application app = RuntimeEnvironment.getApplication();

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            // Unlike the waitFor in WearAppListTest, each pass also moves the looper clock forward
            // 10 ms, so delayed posts run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /**
     * Installs a package with the given label and adds a MAIN/LAUNCHER filter for its ".Main"
     * activity, the filter a launcher query matches.
     */
    void installApp(String pkg, String label) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /**
     * Each grid item is a ResolveInfo, and its label is resolved through the package manager.
     */
    static List<String> labels(GridView grid) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            labels.add(((ResolveInfo) grid.getAdapter().getItem(i)).loadLabel(grid.getContext().getPackageManager()).toString());
        return labels;
    }

    @Test
    public void appsScreenPicksSortsAndSavesAppsToTheWidget() throws Exception {
        installApp("com.zed", "Zed");
        installApp("com.alpha", "Alpha");
        // Creates a real widget id for the apps provider, which the screen receives in the
        // "widget" extra.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MyAppsWidgetProvider.class, R.layout.widget_wait);
        ActivityController<ListAppsActivity> c = Robolectric.buildActivity(ListAppsActivity.class,
                new Intent(app, ListAppsActivity.class).putExtra("widget", id)).setup();
        ListAppsActivity a = c.get();
        GridView grid = a.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter() != null && labels(grid).contains("Zed"));

        // sorted by name on the user's word, and that choice kept for this widget
        Object byAge = grid.getAdapter();
        a.findViewById(R.id.togglePhoneABC).performClick();
        waitFor(() -> grid.getAdapter() != byAge);
        List<String> sorted = new ArrayList<>(labels(grid));
        // Natural string order, so "Alpha" comes before "Zed".
        sorted.sort(null);
        assertEquals(sorted, labels(grid));
        // The name-sort choice is kept per widget, under "phone" plus the widget id.
        assertTrue(SafePrefs.ofDefault(app).getBoolean("phone" + id, false));

        int zed = labels(grid).indexOf("Zed");
        // Clicking Zed selects it, and pause() then saves the selection and the typed name.
        grid.performItemClick(grid.getAdapter().getView(zed, null, grid), zed, zed);
        ((EditText) a.findViewById(R.id.editName)).setText("Tools");
        c.pause();
        BookmarkDatabase db = new BookmarkDatabase(app);
        // Each saved app link has the form "app:" plus the package, ":" and the activity class.
        // Here that gives "app:com.zed:com.zed.Main" in list "0".
        assertEquals(List.of("app:com.zed:com.zed.Main"), db.getAppLinks(id, "0"));
        db.close();
        assertEquals("Tools", SafePrefs.ofDefault(app).getString("name" + id, ""));
    }

    @Test
    public void orphanListPickedThenFirstEntryAgainListsAllAppsAgain() throws Exception {
        installApp("com.zed", "Zed");
        installApp("com.alpha", "Alpha");
        // a removed apps widget that still holds an Alpha bubble
        int gone = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MyAppsWidgetProvider.class, R.layout.widget_wait);
        BookmarkDatabase db = new BookmarkDatabase(app);
        // Gives the widget about to be deleted one stored Alpha bubble, so its list stays behind
        // as an orphan.
        db.insertBookmark(new Bookmark("app:com.alpha:com.alpha.Main", 2, 1, gone));
        db.close();
        // Tells the provider the widget was deleted, the way the launcher would.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, MyAppsWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, gone));
        shadowOf(Looper.getMainLooper()).idle();
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MyAppsWidgetProvider.class, R.layout.widget_wait);
        ListAppsActivity a = Robolectric.buildActivity(ListAppsActivity.class,
                new Intent(app, ListAppsActivity.class).putExtra("widget", id)).setup().get();
        GridView grid = a.findViewById(R.id.gridView);
        Spinner orphans = a.findViewById(R.id.sOrphansList);
        // The orphans spinner lists the categories first, so a count above categoryCount means at
        // least one orphan list is there.
        waitFor(() -> grid.getAdapter() != null && labels(grid).contains("Zed")
                && orphans.getAdapter() != null && orphans.getAdapter().getCount() > WidgetSettingsActivity.categoryCount);

        // the user picks the removed widget's list, then the first entry again
        Object before = grid.getAdapter();
        // Position categoryCount is the first orphan list, just after the categories.
        orphans.setSelection(WidgetSettingsActivity.categoryCount, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Going back to entry 0 has to rebuild the grid with all installed apps.
        orphans.setSelection(0, true);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> grid.getAdapter() != before);
        assertTrue(labels(grid).toString(), labels(grid).containsAll(List.of("Zed", "Alpha")));
        // The category selection is static, so the return to 0 is checked on the class itself.
        assertEquals(0, WidgetSettingsActivity.selectedCategory);
    }

    @Test
    public void watchContactListShowsOnTheWatchAndSendsItsBorder() throws Exception {
        // Registers PhoneSettingsTest's watch service for Wearable DATA_CHANGED, so messages sent
        // to the watch reach it in the test.
        ComponentName watch = new ComponentName(app, PhoneSettingsTest.Watch.class);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(watch);
        shadowOf(app.getPackageManager()).addIntentFilterForService(watch, new IntentFilter("com.google.android.gms.wearable.DATA_CHANGED"));
        // heard and paths are static and shared with other tests, so they are cleared first.
        PhoneSettingsTest.Watch.heard.clear();
        PhoneSettingsTest.Watch.paths.clear();
        SafePrefs.ofDefault(app).edit().putBoolean("handheld", true).commit();
        ActivityController<ListWearContactsActivity> c = Robolectric.buildActivity(ListWearContactsActivity.class,
                new Intent(app, ListWearContactsActivity.class).putExtra("widget", 2147483547)).setup();
        // once linked, the watch is asked to open its contacts and the user told to look there
        View decor = c.get().getWindow().getDecorView();
        // The snackbar is found through the decor view once it is shown.
        waitFor(() -> decor.findViewById(R.id.snackbar_text) != null);
        assertEquals(app.getString(R.string.check_contacts_on_watch), ((TextView) decor.findViewById(R.id.snackbar_text)).getText().toString());
        waitFor(() -> PhoneSettingsTest.Watch.paths.contains("/MPstart_contacts"));

        // Dragging the border control to 6 saves the value locally and sends it to the watch as
        // "contact_border".
        PhoneSettingsTest.drag(c.get().findViewById(R.id.contact_border), 6);
        assertEquals(6, SafePrefs.ofDefault(app).getInt("contact_border_wear", 0));
        waitFor(() -> Integer.valueOf(6).equals(PhoneSettingsTest.Watch.heard.get("contact_border")));
    }
}
