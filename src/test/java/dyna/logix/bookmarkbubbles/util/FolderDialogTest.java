/*
 * Exercises FolderDialog, the window of an apps folder, against bookmarks stored for widget 5:
 * editing and deleting a bubble, running a shortcut, moving the window, swapping bubbles and
 * cycling layouts. Helpers insert bookmarks, find bubble frames in the view tree by their content
 * description, open the folder and switch it into edit mode, and collect the activities it starts.
 * FloatWidgetEdit.swapState is static and shared by all tests, so setUp resets it before each one.
 * Work that finishes later is awaited with waitFor, which idles the main looper between polls.
 */
package dyna.logix.bookmarkbubbles.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The folder window (FolderDialog) of an apps folder: its bubbles, edit bar and what a tap starts there. */
@RunWith(RobolectricTestRunner.class)
public class FolderDialogTest {
    Application app;
    SafePrefs prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = SafePrefs.ofDefault(app);
        // Static state lasts from one test to the next. The swap test relies on the reset: it
        // waits for the value to become the first bubble's id, then 0.
        FloatWidgetEdit.swapState = -1;
    }

    /**
     * Up to 2000 checks, idling the main looper and sleeping 10 ms between them; the final
     * assertTrue turns a timeout into a failure.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /**
     * Inserts one bookmark of the given size into widget and closes the database right away, so
     * each later read opens its own connection.
     */
    long bubble(String link, int size, int widget) {
        BookmarkDatabase db = new BookmarkDatabase(app);
        long id = db.insertBookmark(new Bookmark(link, size, 1, widget));
        db.close();
        return id;
    }

    /** The bubble frames the folder shows, each labelled (in edit mode) with its link's label. */
    public static List<View> bubbles(View root) {
        // Collects frame views that hold a bubble view. Once a frame matches, its children are not
        // searched, so each frame is counted once.
        List<View> found = new ArrayList<>();
        if (root.getId() == R.id.frame && root.findViewById(R.id.bubble) != null) found.add(root);
        else if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(bubbles(((ViewGroup) root).getChildAt(i)));
        return found;
    }

    static View bubbleLabelled(FolderDialog folder, String label) {
        // Matches a frame by its content description, with null read as empty, and returns the
        // bubble view inside it, which is what takes taps. Returns null if no frame has that
        // label.
        for (View b : bubbles(folder.getWindow().getDecorView()))
            if (label.contentEquals(b.getContentDescription() == null ? "" : b.getContentDescription())) return b.findViewById(R.id.bubble);
        return null;
    }

    FolderDialog openInEditMode(int widget, int bubbleCount) throws Exception {
        FolderDialog folder = Robolectric.buildActivity(FolderDialog.class, new Intent(app, FolderDialog.class).putExtra("widget", widget)).setup().get();
        waitFor(() -> bubbles(folder.getWindow().getDecorView()).size() == bubbleCount);
        folder.findViewById(R.id.done).performClick();
        waitFor(() -> folder.findViewById(R.id.swap).getVisibility() == View.VISIBLE
                && bubbleLabelled(folder, "a.example") != null);
        return folder;
    }

    /** Waits for the next started activity that matches. */
    Intent started(Predicate<Intent> match) throws Exception {
        // A one-element array lets the lambda keep the match. Each poll takes started activities
        // in order, drops those that fail match, and stops at the first that passes.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while (found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null)
                if (match.test(i)) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** An installed app with a launcher activity, as the bubbles' app: links name it. */
    void installApp(String pkg, String cls) {
        // Adds the activity and a MAIN/LAUNCHER filter for it to Robolectric's package manager.
        ComponentName cn = new ComponentName(pkg, cls);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(cn);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(cn, launcher);
    }

    /** Taps an app bubble of the folder in edit mode and opens the bubble editor it starts. */
    AlertDialog editorOf(String label, long id) throws Exception {
        FolderDialog folder = openInEditMode(5, 2);
        bubbleLabelled(folder, label).performClick();
        // A tap on an app bubble in edit mode starts EditBubbleTask carrying the bubble's id and
        // the widget, and both are checked.
        Intent edit = started(i -> i.getComponent() != null && EditBubbleTask.class.getName().equals(i.getComponent().getClassName()));
        assertEquals(id, edit.getLongExtra("id", 0));
        assertEquals(5, edit.getIntExtra("widget", 0));
        // The started intent is run as an activity so that its edit dialog appears and can be
        // returned.
        Robolectric.buildActivity(EditBubbleTask.class, edit).setup();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void editModeTapOpensTheEditorWhoseTrashCanRemovesTheBubble() throws Exception {
        installApp("com.example.mail", "com.example.mail.Inbox");
        // An app bubble is labelled with its activity's class name, which is the label editorOf
        // taps.
        long a = bubble("app:com.example.mail:com.example.mail.Inbox", 3, 5);
        bubble("http://a.example", 2, 5);
        AlertDialog editor = editorOf("com.example.mail.Inbox", a);
        // The trash can opens a second dialog: here its positive button removes the bubble, and
        // the next test uses its negative button to uninstall instead.
        editor.findViewById(R.id.delete).performClick();
        AlertDialog trash = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        trash.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BookmarkDatabase db = new BookmarkDatabase(app);
        assertNull(db.getBookmark(a));
        // Only the web bubble is left in widget 5.
        assertEquals(1, db.countBookmarks(5));
    }

    @Test
    public void trashCanCanUninstallTheAppInstead() throws Exception {
        installApp("com.example.mail", "com.example.mail.Inbox");
        long a = bubble("app:com.example.mail:com.example.mail.Inbox", 3, 5);
        bubble("http://a.example", 2, 5);
        AlertDialog editor = editorOf("com.example.mail.Inbox", a);
        editor.findViewById(R.id.delete).performClick();
        AlertDialog trash = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        trash.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // ACTION_DELETE with a package: URI for the bubble's app is the uninstall request that
        // must be started.
        Intent uninstall = started(i -> Intent.ACTION_DELETE.equals(i.getAction()));
        assertEquals(Uri.parse("package:com.example.mail"), uninstall.getData());
    }

    @Test
    public void shortcutBubbleEditorTestButtonRunsTheShortcut() throws Exception {
        // Builds the link the way a stored shortcut is expected: the intent's parcel bytes,
        // Base64-encoded URL-safe with no wrapping and no padding, after shortcut:Home:.
        Intent stored = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=home"));
        Parcel parcel = Parcel.obtain();
        stored.writeToParcel(parcel, 0);
        String encoded = Base64.encodeToString(parcel.marshall(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        parcel.recycle();
        long s = bubble("shortcut:Home:" + encoded, 3, 5);
        Robolectric.buildActivity(EditBubbleTask.class, new Intent(app, EditBubbleTask.class)
                .putExtra("id", s).putExtra("widget", 5).putExtra("amI", 1)).setup();
        AlertDialog editor = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button runs the stored shortcut; the started VIEW intent must carry the same
        // geo URI.
        editor.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(Uri.parse("geo:0,0?q=home"), started(i -> Intent.ACTION_VIEW.equals(i.getAction())).getData());
    }

    @Test
    public void draggingTheNameMovesTheFolderWindowWhichReopensThere() throws Exception {
        bubble("http://a.example", 3, 5);
        bubble("http://b.example", 2, 5);
        ActivityController<FolderDialog> open =
                Robolectric.buildActivity(FolderDialog.class, new Intent(app, FolderDialog.class).putExtra("widget", 5)).setup();
        View name = open.get().findViewById(R.id.tvName);
        // Press at y 100, then move to y 140: the 40 pixel drag becomes the window's y offset.
        name.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        name.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 140, 0));
        assertEquals(40, open.get().getWindow().getAttributes().y);
        // The first window is fully destroyed before the folder opens again, so the second 40 must
        // come from saved state, not from the old window.
        open.pause().stop().destroy();
        FolderDialog again = Robolectric.buildActivity(FolderDialog.class, new Intent(app, FolderDialog.class).putExtra("widget", 5)).setup().get();
        assertEquals(40, again.getWindow().getAttributes().y);
    }

    @Test
    public void swapButtonThenTwoTapsSwapTwoBubbles() throws Exception {
        // a has size 3 and b size 2; after the swap the sizes have traded places, as the last two
        // assertions check.
        long a = bubble("http://a.example", 3, 5);
        long b = bubble("http://b.example", 2, 5);
        FolderDialog folder = openInEditMode(5, 2);
        // After the swap button each bubble is looked up again before it is tapped, since the view
        // tree may have been rebuilt.
        folder.findViewById(R.id.swap).performClick();
        waitFor(() -> bubbleLabelled(folder, "a.example") != null);
        bubbleLabelled(folder, "a.example").performClick();
        // The first tap stores a's id in swapState, and the second tap completes the swap and sets
        // it to 0.
        waitFor(() -> FloatWidgetEdit.swapState == a);
        waitFor(() -> bubbleLabelled(folder, "b.example") != null);
        bubbleLabelled(folder, "b.example").performClick();
        waitFor(() -> FloatWidgetEdit.swapState == 0);
        BookmarkDatabase db = new BookmarkDatabase(app);
        assertEquals(2, db.getBookmark(a).getSize());
        assertEquals(3, db.getBookmark(b).getSize());
    }

    @Test
    public void layoutButtonCyclesOnlyTheFreeLayoutsWithoutThePurchase() throws Exception {
        bubble("http://a.example", 3, 5);
        bubble("http://b.example", 2, 5);
        // Widget 5 starts on layout 5, the last free layout, so the first press wraps round to 2
        // and the second gives 3.
        prefs.edit().putInt("layout5", 5).commit();
        FolderDialog folder = openInEditMode(5, 2);
        // favourite layouts 2, 3, 5 are free; 14, 21 and 6 need the widgets purchase (premiumFlags & 1)
        folder.findViewById(R.id.settings).performClick();
        assertEquals(2, BubbleHelper.getIntForId(5, prefs, "layout", 2));
        folder.findViewById(R.id.settings).performClick();
        assertEquals(3, BubbleHelper.getIntForId(5, prefs, "layout", 2));
    }
}
