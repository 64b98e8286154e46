/*
 * Robolectric tests drive the folder-shortcut screens as a launcher would, then follow the intents
 * those screens return or start. createShortcut runs a create screen to its confirmed result, and
 * the returned shortcut intent is fed into FolderDialog; the restore test instead fills a
 * BookmarkDatabase and drives RestoreOrphansActivity. nextStarted then reads the activities those
 * screens queued on the shared application. Tests read and write the default SafePrefs and the
 * database of one Robolectric application, so setUp must run before any helper. The last test
 * calls the package-added receiver and then the queued job's worker by hand, and checks the target
 * folder's bookmark count afterwards.
 */
package dyna.logix.bookmarkbubbles.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import dyna.logix.bookmarkbubbles.AppInstalled;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.GoProActivity;
import dyna.logix.bookmarkbubbles.ListAppsActivity;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Folder shortcuts made from the launcher's shortcut list, orphaned folders restored into a widget, new apps. */
@RunWith(RobolectricTestRunner.class)
public class FolderShortcutTest {
    /**
     * The Robolectric application; its shadow records the activities the screens start, which
     * nextStarted consumes.
     */
    Application app;
    SafePrefs prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Default SafePrefs over the same application, so the keys written here (addnew) and read
        // here (orphans) are the ones the code under test sees.
        prefs = SafePrefs.ofDefault(app);
    }

    /** The launcher's "create shortcut" request to one of the folder screens, named and confirmed. */
    Intent createShortcut(Class<? extends Activity> screen, String name) {
        // setup() takes the activity through create, start and resume, so the name field and the
        // create button exist before they are touched.
        Activity create = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        // A null name leaves whatever name the screen fills in itself; the contacts and bookmarks
        // tests rely on that.
        if (name != null) ((EditText) create.findViewById(R.id.pop_name)).setText(name);
        create.findViewById(R.id.pop_create).performClick();
        // Fails the test here if the screen did not confirm, before callers read extras from the
        // result.
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The result holds the shortcut's name under EXTRA_SHORTCUT_NAME and the intent it
        // launches under EXTRA_SHORTCUT_INTENT.
        return shadowOf(create).getResultIntent();
    }

    /**
     * Pops started activities in order until one targets cls; every intent popped before it, and
     * the match itself, leaves the queue, so a second call sees only later starts. Returns null
     * once the queue is empty, which is how the contacts test shows an activity was never started.
     */
    Intent nextStarted(Class<?> cls) {
        Intent found = null;
        // found is tested first, so the loop stops right after a match without popping further
        // intents.
        for (Intent i; found == null && (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) found = i;
        return found;
    }

    @Test
    public void launcherShortcutListOffersTheThreeFolders() {
        // Collects the class names of all activities registered for ACTION_CREATE_SHORTCUT.
        Set<String> offered = new HashSet<>();
        for (android.content.pm.ResolveInfo r : app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0))
            offered.add(r.activityInfo.name);
        assertTrue(offered.contains(CreateAppsFolder.class.getName()));
        assertTrue(offered.contains(CreateBookmarkFolder.class.getName()));
        assertTrue(offered.contains(CreateContactsFolder.class.getName()));
    }

    @Test
    public void appsFolderShortcutOpensTheNamedFolderWhichAsksForApps() {
        Intent shortcut = createShortcut(CreateAppsFolder.class, "Games");
        assertEquals("Games", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent folder = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(FolderDialog.class.getName(), folder.getComponent().getClassName());
        // A default of 0 makes a missing extra fail the next assertion rather than pass.
        int id = folder.getIntExtra("widget", 0);
        assertEquals(100000, id);

        // Opens the shortcut's own intent, as the launcher would on a tap.
        FolderDialog open = Robolectric.buildActivity(FolderDialog.class, folder).setup().get();
        assertEquals("Games", ((TextView) open.findViewById(R.id.tvName)).getText().toString());
        // an empty apps folder opens the app picker for it
        assertEquals(id, nextStarted(ListAppsActivity.class).getIntExtra("widget", 0));
    }

    @Test
    public void bookmarksFolderShortcutAlwaysOpensTheOneLinksFolder() {
        // Passing null skips typing a name; only the launched intent is checked.
        Intent folder = createShortcut(CreateBookmarkFolder.class, null).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(99999, folder.getIntExtra("widget", 0));
    }

    @Test
    public void emptyContactsFolderAsksFreeUsersToGoPro() {
        Intent folder = createShortcut(CreateContactsFolder.class, null).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The contacts folder's id is the negative of the first apps folder's id.
        assertEquals(-100000, folder.getIntExtra("widget", 0));
        // setup() alone is enough: opening the empty folder is what queues the GoPro screen.
        Robolectric.buildActivity(FolderDialog.class, folder).setup();
        // The GoPro intent carries the feature string resource; nextStarted consumes it, so the
        // next line searches only the starts after it.
        assertEquals(R.string.feature_contact_bubbles, nextStarted(GoProActivity.class).getIntExtra("feature", 0));
        // Null means the contact picker was never started after the GoPro screen.
        assertNull(nextStarted(dyna.logix.bookmarkbubbles.ListContactsActivity.class));
    }

    @Test
    public void orphanedFolderIsRestoredIntoAWidget() {
        Intent folder = createShortcut(CreateAppsFolder.class, "Games").getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The folder's id is also the owner key for the bookmarks inserted below and for
        // countBookmarks.
        int games = folder.getIntExtra("widget", 0);
        BookmarkDatabase db = new BookmarkDatabase(app);
        // Two app bookmarks are attached to the Games folder's id, giving the count 2 shown in the
        // restore list.
        db.insertBookmark(new Bookmark("app:com.example.chess:com.example.chess.Main", 3, 1, games));
        db.insertBookmark(new Bookmark("app:com.example.go:com.example.go.Main", 2, 2, games));
        // Closed before the restore screen opens its own BookmarkDatabase; the test reopens one
        // afterwards to read the result.
        db.close();

        // The restore targets widget 5, which the asserts then read with countBookmarks(5).
        Robolectric.buildActivity(RestoreOrphansActivity.class, new Intent().putExtra("widget", 5).putExtra("iam", 1)).setup();
        // Robolectric keeps the most recently shown AlertDialog, here the list of orphaned
        // folders.
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = list.getListView();
        assertEquals("Folder Games [2 App]", rows.getAdapter().getItem(1));
        // Clicking row 1 picks Games; the idle then runs whatever the click posted to the main
        // looper before the database is read.
        shadowOf(rows).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();

        db = new BookmarkDatabase(app);
        // Both bookmarks now belong to widget 5 and none remain under the folder id: they are
        // moved, not copied.
        assertEquals(2, db.countBookmarks(5));
        assertEquals(0, db.countBookmarks(games));
        // The orphans pref holds ids as strings, hence "" + games; the restored folder must be
        // gone from it.
        assertTrue(!prefs.getStringSet("orphans", new HashSet<>()).contains("" + games));
        // a first restored widget asks whether it looks right
        assertTrue(nextStarted(looksOK.class) != null);
    }

    @Test
    public void newAppIsQueuedForTheFoldersButOnlyLicensedUsersGetItAdded() {
        Set<String> takesNewApps = new HashSet<>();
        // Lists widget 5, as a string, in the addnew set before the install broadcast.
        takesNewApps.add("5");
        // commit() writes synchronously, so the receiver below reads the set.
        prefs.edit().putStringSet("addnew", takesNewApps).commit();
        // Calls the receiver directly with a package-added broadcast whose data is the package
        // URI.
        new AppInstalled().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.chess")));
        // The receiver must leave job 77 pending; getPendingJob returns null otherwise and the
        // next line fails.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(77);
        assertEquals(CreateDeleteButton.class.getName(), job.getService().getClassName());

        // create() is enough, since the test calls onHandleWork itself instead of letting the
        // scheduler run the job.
        CreateDeleteButton worker = Robolectric.buildService(CreateDeleteButton.class).create().get();
        // Hands the worker the package name with delete false, the add case.
        worker.onHandleWork(new Intent(app, CreateDeleteButton.class).putExtra("name", "com.example.chess").putExtra("delete", false));
        // the auto-add is a licensed feature (BubbleHelper.isPastCutoff); the free build adds nothing
        assertEquals(0, new BookmarkDatabase(app).countBookmarks(5));
    }
}
