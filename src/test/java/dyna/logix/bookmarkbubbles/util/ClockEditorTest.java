/*
 * Tests the clock and notification bubble editors, whose settings must travel from the phone side
 * into the watch side's prefs, and the clock theme grid for a widget's clock bubble. Both sides
 * run in this one process: side() sets or removes the handheld pref, so the same code acts as
 * phone or watch. Each sync test edits on the phone side, pauses the editor, then switches to the
 * watch side before the main looper is idled, so the watch handles the queued data. waitFor polls
 * with looper idling for work that finishes later; BubbleEditorTest uses it as well.
 */
package dyna.logix.bookmarkbubbles.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import java.io.File;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The clock bubble and notification editors (sent to the watch) and the clock theme of a widget. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockEditorTest {
    /**
     * Two stores: the default prefs, where the watch side keeps what it receives, and the app
     * prefs, seeded as the phone's own settings.
     */
    Application app;
    SafePrefs watch;
    SafePrefs phone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        watch = SafePrefs.ofDefault(app);
        phone = SafePrefs.ofApp(app);
    }

    /**
     * Checks condition up to 2000 times, idling the main looper and sleeping 10 ms between checks,
     * about 20 seconds in all. The final assertTrue makes a timeout fail the test instead of
     * letting it pass silently.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** Phone and watch share one process: the "handheld" pref says which side handles what arrives. */
    void side(boolean phone) {
        // side(false) removes the key rather than writing false.
        if (phone) watch.edit().putBoolean("handheld", true).commit();
        else watch.edit().remove("handheld").commit();
    }

    /**
     * Presses the button and runs the main-looper work it posted before the test goes on.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clockBubbleSettingsReachTheWatch() throws Exception {
        // The editor runs on the phone side; the switch to the watch side comes only after its
        // data has been sent.
        side(true);
        // The phone's minute colour is seeded with a value other than the one the watch must end
        // with, so the final check can tell the colour set in the dialog apart from the seed.
        phone.edit().putInt("cf_digital_minute", 0xff123456).commit();
        ActivityController<ClockBubble> controller = Robolectric.buildActivity(ClockBubble.class).setup();
        ClockBubble editor = controller.get();
        // Selects the digital style; later the test waits for clock to read 2 on the watch side.
        editor.findViewById(R.id.rDigital).performClick();
        editor.findViewById(R.id.color_minute).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        // The editor is paused before the wait below; it is only expected to finish after the
        // pause.
        controller.pause();
        // the sync finishes the editor once the items are put; the watch handles them on the main looper
        for (int i = 0; i < 2000 && !editor.isFinishing(); i++) Thread.sleep(10);
        assertTrue(editor.isFinishing());
        // The switch to the watch side happens before waitFor idles the looper, so the queued
        // items are handled as the watch.
        side(false);
        // The watch's clock value only becomes 2 once the items have been handled, so the colour
        // is read after that.
        waitFor(() -> watch.getInt("clock", 0) == 2);
        assertEquals(0xffcc0000, watch.getInt("cf_digital_minute", 0));
    }

    @Test
    public void defaultResetsTheSavedClockPiecesForTheWatch() {
        // Any nonzero value will do. Default must reset it to 0, and the -1 fallback in the check
        // makes a removed key fail the assertion.
        watch.edit().putLong("piece_cb_ad.png", 0x3f00L).commit();
        ClockBubble editor = Robolectric.buildActivity(ClockBubble.class).setup().get();
        // Default is the button's handler and is called directly with a null view.
        editor.Default(null);
        assertEquals(0L, watch.getLong("piece_cb_ad.png", -1L));
    }

    @Test
    public void notificationColoursReachTheWatch() throws Exception {
        side(true);
        // The prefs key for notification colour 4; phone and watch use the same key.
        String textColour = SharedUtils.notificationColorKey(4);
        phone.edit().putInt(textColour, 0xff123456).commit();
        ActivityController<NotificationBubble> controller = Robolectric.buildActivity(NotificationBubble.class).setup();
        NotificationBubble editor = controller.get();
        // Presses plus and then opens the colour dialog for the text; the test later waits for
        // cf_noti_count to reach 4 on the watch.
        editor.findViewById(R.id.plus).performClick();
        editor.findViewById(R.id.text).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        controller.pause();
        // what the data layer hands on is handled on the main looper, by then on the watch side
        side(false);
        waitFor(() -> watch.getInt("cf_noti_count", 0) == 4);
        // The watch ends with SharedUtils.notificationColors[4], not the phone's seeded
        // 0xff123456.
        assertEquals(SharedUtils.notificationColors[4], watch.getInt(textColour, 0));
    }

    /**
     * Looks only at the grid's attached child views, so a thumbnail that is not laid out is not
     * found yet. Each item's image view carries a tag such as the package name, a comma and c12:0,
     * which must match exactly.
     */
    View thumbnail(RecyclerView grid, String tag) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View v = grid.getChildAt(i).findViewById(R.id.image);
            if (tag.equals(v.getTag())) return v;
        }
        return null;
    }

    @Test
    public void clockThemePickedFromTheGridIsSavedWithItsIcon() throws Exception {
        // widget_id, not the id and widget extras that EditBubbleTask takes, names the widget the
        // clock belongs to.
        Intent intent = new Intent(app, EditClockBubble.class).putExtra("widget_id", 5);
        EditClockBubble editor = Robolectric.buildActivity(EditClockBubble.class, intent).setup().get();
        RecyclerView grid = editor.findViewById(R.id.font_list);
        String c12 = app.getPackageName() + ",c12:0";
        waitFor(() -> thumbnail(grid, c12) != null);
        thumbnail(grid, c12).performClick();
        BookmarkDatabase db = new BookmarkDatabase(app);
        // With no bubble id given, picking a theme inserts exactly one clock bookmark into widget
        // 5.
        waitFor(() -> db.countBookmarks(5) == 1);
        Bookmark clock = db.getWidgetBookmarks(5).get(0);
        // Only the clock prefix of the new link is checked.
        assertTrue(clock.getLink(), clock.getLink().startsWith("clock:@@}"));
        // once saved, the rendered icon is shown as the clock's preview
        ImageView preview = editor.findViewById(R.id.preview);
        waitFor(() -> preview.getDrawable() != null);
        // The icon file is named icon followed by the new bookmark's id.
        assertNotNull(BitmapFactory.decodeFile(new File(app.getFilesDir(), "icon" + clock.getId() + ".png").getPath()));
    }

    @Test
    public void restyledClockTakingAllComponentsOfTheNewStyleIsSaved() throws Exception {
        BookmarkDatabase db = new BookmarkDatabase(app);
        // An existing clock bubble of size 2 in widget 5; its id is passed, so the editor changes
        // this bookmark rather than adding one.
        long id = db.insertBookmark(new Bookmark("clock:@@}Sc12:0:N:-7829368:20:12:20:12:-1:-1:-1:0:0:0", 2, 1, 5));
        Intent intent = new Intent(app, EditClockBubble.class).putExtra("widget_id", 5).putExtra("id", id);
        EditClockBubble editor = Robolectric.buildActivity(EditClockBubble.class, intent).setup().get();
        RecyclerView grid = editor.findViewById(R.id.font_list);
        String digital = app.getPackageName() + ",d:0";
        waitFor(() -> thumbnail(grid, digital) != null);
        thumbnail(grid, digital).performClick();
        // Choosing another style for an existing clock opens a customize dialog, which may appear
        // only after the click's work has run.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog customize = ShadowAlertDialog.getLatestAlertDialog();
        // addAll takes every component of the new style before the dialog is confirmed.
        customize.findViewById(R.id.addAll).performClick();
        click(customize, DialogInterface.BUTTON_POSITIVE);
        // The link is rewritten with a new prefix naming the d style, and the icon is rendered
        // again; both may finish later, so both are polled.
        waitFor(() -> db.getBookmark(id).getLink().startsWith("clock:~A~Sd:"));
        waitFor(() -> BitmapFactory.decodeFile(new File(app.getFilesDir(), "icon" + id + ".png").getPath()) != null);
    }

    @Test
    public void clockBubbleResizedInItsEditorIsSaved() throws Exception {
        BookmarkDatabase db = new BookmarkDatabase(app);
        long id = db.insertBookmark(new Bookmark("clock:@@}Sc12:0:N:-7829368:20:12:20:12:-1:-1:-1:0:0:0", 2, 1, 5));
        Intent intent = new Intent(app, EditClockBubble.class).putExtra("widget_id", 5).putExtra("id", id);
        EditClockBubble editor = Robolectric.buildActivity(EditClockBubble.class, intent).setup().get();
        // The resize controls become visible once the editor has loaded the existing bubble.
        waitFor(() -> editor.findViewById(R.id.resize).getVisibility() == View.VISIBLE);
        editor.findViewById(R.id.plus).performClick();
        // plus raises the size from 2 to 3, and the store already holds 3 before save is pressed.
        assertEquals("3", ((TextView) editor.findViewById(R.id.size)).getText().toString());
        assertEquals(3, db.getBookmark(id).getSize());
        editor.findViewById(R.id.save).performClick();
        assertTrue(editor.isFinishing());
    }
}
