/*
 * Robolectric tests of what happens when an apps widget leaves the home screen. appsWidget creates
 * a widget through the shadow widget manager and fills it with two bubbles and a name.
 * removeFromHomeScreen sends the deleted broadcast, expects DeleteWidgetContent to start and
 * returns its dialog. The tests then pick delete or merge in that dialog and check bubble counts,
 * the orphans set and the per-widget preference keys.
 */
package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import java.time.Duration;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeleteWidgetTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SafePrefs prefs = SafePrefs.ofDefault(app);

    /**
     * Polls up to 2000 times, each time advancing the main looper 10 ms and sleeping 10 ms, so it
     * gives up after about 20 seconds and the final assert fails.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** An apps widget with two bubbles and a name. */
    int appsWidget(String name) throws Exception {
        new BookmarkDatabase(app).countBookmarks(0);
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MyAppsWidgetProvider.class, R.layout.widget_wait);
        // Waits until the provider's refresh has ended and cleared activeRefresh before any
        // bubbles are inserted.
        waitFor(() -> MyWidgetProvider.activeRefresh == null);
        BookmarkDatabase db = new BookmarkDatabase(app);
        db.insertBookmark(new Bookmark("app:com.a:com.a.Main", 2, 1, id));
        db.insertBookmark(new Bookmark("app:com.b:com.b.Main", 3, 2, id));
        db.close();
        // commit writes at once, so the name is stored before the removal is simulated.
        prefs.edit().putString("name" + id, name).commit();
        return id;
    }

    /** The user removes the widget from the home screen: the content dialog it opens. */
    AlertDialog removeFromHomeScreen(int id) throws Exception {
        // Addressed to the provider component with the widget id, as a launcher's removal would
        // be.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, MyAppsWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Runs the receiver, which is expected to start DeleteWidgetContent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(DeleteWidgetContent.class.getName(), opened.getComponent().getClassName());
        // Creating, starting and resuming the activity shows the dialog that getLatestDialog then
        // returns.
        Robolectric.buildActivity(DeleteWidgetContent.class, opened).setup();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static int count(int widget) {
        BookmarkDatabase db = new BookmarkDatabase(RuntimeEnvironment.getApplication());
        int n = db.countBookmarks(widget);
        db.close();
        return n;
    }

    /** Each test is a fresh process: no widget refresh left over from an earlier test. */
    @Before
    public void freshProcess() {
        MyWidgetProvider.activeRefresh = null;
    }

    @Test
    public void removedWidgetsContentIsDeleted() throws Exception {
        int id = appsWidget("Tools");
        AlertDialog dialog = removeFromHomeScreen(id);
        // The id is already listed as an orphan before any choice is made.
        assertTrue(prefs.getStringSet("orphans", null).contains("" + id));
        // The negative button deletes the content: no bubbles, no orphan entry and no name are
        // left.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(id));
        assertFalse(prefs.getStringSet("orphans", null).contains("" + id));
        assertFalse(prefs.contains("name" + id));
    }

    @Test
    public void removedWidgetsBubblesMergeIntoAnotherWidget() throws Exception {
        int keep = appsWidget("Games");
        int gone = appsWidget("Tools");
        // A per-widget setting on the removed widget, expected to follow its bubbles; the default
        // of 9 shows if it did not.
        prefs.edit().putInt("revised_contact_action" + gone, 2).commit();
        AlertDialog dialog = removeFromHomeScreen(gone);
        // the other apps widget is the first choice
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(gone));
        // Two bubbles of its own plus the two merged in.
        assertEquals(4, count(keep));
        // The kept widget keeps its own name rather than taking Tools.
        assertEquals("Games", prefs.getString("name" + keep, ""));
        assertEquals(2, prefs.getInt("revised_contact_action" + keep, 9));
        assertFalse(prefs.getStringSet("orphans", null).contains("" + gone));
    }

    @Test
    public void removedWidgetsSizeKeysGoButNotThoseOfAWidgetWhoseIdEndsTheSame() throws Exception {
        int id = appsWidget("Tools");
        // another widget whose id ends in this one's (15 next to 5), both placed on this screen
        int other = Integer.parseInt("1" + id);
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        int minSize = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Keys are the prefix, the smaller screen side and the id run together; with a side of 320
        // and ids 5 and 15 they are centerX3205 and centerX32015.
        prefs.edit().putInt("centerX" + minSize + id, 40).putInt("h" + minSize + id, 200)
                .putInt("centerX" + minSize + other, 60).putInt("h" + minSize + other, 300).commit();
        // No dialog choice is made here; the keys are expected to go at removal already.
        removeFromHomeScreen(id);
        assertFalse(prefs.contains("centerX" + minSize + id));
        assertFalse(prefs.contains("h" + minSize + id));
        assertEquals(60, prefs.getInt("centerX" + minSize + other, 0));
        assertEquals(300, prefs.getInt("h" + minSize + other, 0));
    }
}
