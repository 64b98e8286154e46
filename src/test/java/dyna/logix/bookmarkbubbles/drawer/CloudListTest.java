/*
 * Drives the cloud list page of WelcomeActivity against seeded prefs and bookmark rows, where
 * widget 5 is a listed widget named Work and widget 7 an orphan named Old. The page is reached
 * through the "go" deep-link extra, and a recent "last_premium" time keeps the premium page from
 * coming first. The test then selects the Old row, confirms its deletion and checks that prefs and
 * the bookmark store lose widget 7 while widget 5 is untouched.
 */
package dyna.logix.bookmarkbubbles.drawer;

import static dyna.logix.bookmarkbubbles.drawer.PhoneStartTest.waitFor;
import static dyna.logix.bookmarkbubbles.drawer.PhoneStartTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The cloud list page: the saved widget clouds and the clouds left over from removed widgets. */
@RunWith(RobolectricTestRunner.class)
public class CloudListTest {
    @Test
    public void savedCloudsAreListedAndTheSelectedOneIsDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SafePrefs prefs = SafePrefs.ofDefault(app);
        // The "name" plus widget id keys give the rows their titles, and the two sets decide which
        // clouds are widgets and which are orphans.
        prefs.edit().putBoolean("primary_wear", false).putBoolean("showWidgetsIntro", false)
                .putLong("last_premium", System.currentTimeMillis())
                .putStringSet("widgets", Set.of("5")).putStringSet("orphans", Set.of("7"))
                .putString("name5", "Work").putString("name7", "Old").commit();
        BookmarkDatabase db = new BookmarkDatabase(app);
        // Widget 5 gets one "app:" and one "http:" bubble, widget 7 a single "app:" bubble.
        db.insertBookmark(new Bookmark("app:com.a", 2, 1, 5));
        db.insertBookmark(new Bookmark("http://b", 2, 2, 5));
        db.insertBookmark(new Bookmark("app:com.c", 2, 1, 7));
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(app, WelcomeActivity.class).putExtra("go", R.id.nav_cloud_list)).setup().get();
        RecyclerView list = welcome.findViewById(R.id.recycler);
        // One row per cloud, whether its widget is listed or orphaned.
        waitFor(() -> list.getChildCount() == 2);
        View decor = welcome.getWindow().getDecorView();
        // withText finds only shown text views, ignoring case; findContainingItemView climbs from
        // that view to its row.
        View work = list.findContainingItemView(withText(decor, "Work"));
        // the widget's cloud with one app and one bookmark
        assertEquals("1", ((TextView) work.findViewById(R.id.apps_text)).getText().toString());
        assertEquals("1", ((TextView) work.findViewById(R.id.bookmark_text)).getText().toString());

        // The delete button stays hidden until a row is selected.
        assertEquals(View.GONE, welcome.findViewById(R.id.cloud_delete).getVisibility());
        list.findContainingItemView(withText(decor, "Old")).performClick();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.cloud_delete).getVisibility());
        // Deletion happens only after the positive button of the confirmation dialog is pressed.
        welcome.findViewById(R.id.cloud_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 1);
        assertNull(withText(decor, "Old"));
        assertNotNull(withText(decor, "Work"));
        // The orphan set is left empty rather than removed, and the other widget keeps both its
        // bubbles.
        assertEquals(Set.of(), prefs.getStringSet("orphans", null));
        assertFalse(prefs.contains("name7"));
        assertEquals(0, db.countBookmarks(7));
        assertEquals(2, db.countBookmarks(5));
        // The button hides again only once the main looper has run its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, welcome.findViewById(R.id.cloud_delete).getVisibility());
    }
}
