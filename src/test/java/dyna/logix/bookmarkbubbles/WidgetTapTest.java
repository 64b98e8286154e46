/*
 * Drives widget bubble taps end to end under Robolectric: each test stores a bubble row through
 * BookmarkDatabase, sends MyWidgetProvider or MyContactsWidgetProvider the broadcast a tap would
 * send, then reads what the provider started from the shadow application's queues of started
 * activities and services. The bubble's link text picks the outcome: a URL view, an app launch, a
 * store page, a stored shortcut intent, a folder window, a flower menu or a permission request.
 * Provider work can run after sendBroadcast returns, so checks on it go through waitFor, which
 * idles the main looper between polls.
 */
package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.util.Flower;
import dyna.logix.bookmarkbubbles.util.FolderDialog;
import dyna.logix.bookmarkbubbles.util.FolderDialogTest;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Taps on a home-screen widget's bubbles: the widget's click broadcast runs the bubble's action. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTapTest {
    Application app;
    SafePrefs prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = SafePrefs.ofDefault(app);
        // taps closer than 800 ms to the one before are dropped; each test is a fresh first tap
        MyWidgetProvider.lastClickTime = 0;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls at most 2000 times, idling the main looper and sleeping 10 ms each round, so a
        // condition gets roughly 20 seconds; the condition is called once more after the loop so a
        // timeout fails with an assertion instead of returning quietly.
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /**
     * Inserts the bubble for the given widget and returns its row id, which the tap intent must
     * carry; the URL and flower tests store 3 as the second constructor argument and expect
     * getSize() to read 4 after one tap.
     */
    long bubble(String link, int widget) {
        BookmarkDatabase db = new BookmarkDatabase(app);
        long id = db.insertBookmark(new Bookmark(link, 3, 1, widget));
        db.close();
        return id;
    }

    /** The broadcast a bubble's PendingIntent sends (MyWidgetProvider.pendingPositionedBroadcast). */
    Intent tap(String link, long id, int widget) {
        // The action joins link, id and widget with "<>"; since the expression is already a
        // String, 1020 and 30 are appended as text, so for id 1 on widget 7 the action ends in
        // "<>1<>7<>102030", while the extras repeat id and widget and add x 10, y 20 and r 30.
        return new Intent(app, MyWidgetProvider.class).setAction(link + "<>" + id + "<>" + widget + "<>" + 1020 + 30)
                .putExtra("myid", id).putExtra("widgetId", widget).putExtra("x", 10).putExtra("y", 20).putExtra("r", 30);
    }

    /** Waits for the next activity the tap starts that matches. */
    Intent startedActivity(java.util.function.Predicate<Intent> match) throws Exception {
        // A one-element array lets the lambda store its match, since a captured local must be
        // effectively final.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            // Drains the queue of started activities until one matches; intents that don't match
            // are taken off the queue and dropped, so a later call cannot see them.
            while (found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null)
                if (match.test(i)) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void urlBubbleOpensItsPageAndGrows() throws Exception {
        long id = bubble("http://example.com/news", 7);
        app.sendBroadcast(tap("http://example.com/news", id, 7));
        // The VIEW intent must carry the bubble's own link as its data, and the size read afresh
        // from the database must reach 4.
        Intent page = startedActivity(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals(Uri.parse("http://example.com/news"), page.getData());
        waitFor(() -> new BookmarkDatabase(app).getBookmark(id).getSize() == 4);
    }

    @Test
    public void appBubbleStartsTheAppsLauncherActivity() throws Exception {
        long id = bubble("app:com.example.mail:com.example.mail.Inbox", 7);
        app.sendBroadcast(tap("app:com.example.mail:com.example.mail.Inbox", id, 7));
        // The package and class from the "app:" link are checked along with the launcher category
        // and the new-task flag, which a start from a non-activity context needs.
        Intent launch = startedActivity(i -> i.getComponent() != null && "com.example.mail".equals(i.getComponent().getPackageName()));
        assertEquals("com.example.mail.Inbox", launch.getComponent().getClassName());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void bubbleOfAnAppThatIsGoneOpensItsStorePage() throws Exception {
        // With activity checking on, the shadow throws ActivityNotFoundException for an intent no
        // registered activity resolves, so launching the unregistered com.example.gone cannot
        // succeed, while the store component gets a VIEW/DEFAULT filter for the market scheme so
        // the store intent can resolve.
        shadowOf(app).checkActivities(true);
        android.content.ComponentName store = new android.content.ComponentName("com.android.vending", "com.android.vending.Details");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(store);
        android.content.IntentFilter details = new android.content.IntentFilter(Intent.ACTION_VIEW);
        details.addCategory(Intent.CATEGORY_DEFAULT);
        details.addDataScheme("market");
        pm.addIntentFilterForActivity(store, details);
        long id = bubble("app:com.example.gone:com.example.gone.Main", 7);
        app.sendBroadcast(tap("app:com.example.gone:com.example.gone.Main", id, 7));
        Intent page = startedActivity(i -> i.getData() != null);
        // The expected store intent names the missing package in its query and is pinned to the
        // store's package.
        assertEquals(Uri.parse("market://details?id=com.example.gone"), page.getData());
        assertEquals("com.android.vending", page.getPackage());
    }

    @Test
    public void shortcutBubbleStartsTheStoredIntent() throws Exception {
        // The shortcut payload is the stored intent written to a Parcel, marshalled and
        // Base64-encoded URL-safe with no line wraps or padding, placed after "shortcut:" and a
        // title.
        Intent stored = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=home"));
        android.os.Parcel parcel = android.os.Parcel.obtain();
        stored.writeToParcel(parcel, 0);
        String encoded = android.util.Base64.encodeToString(parcel.marshall(),
                android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
        // marshall has already copied the bytes out, so the parcel can return to the pool before
        // the link is used.
        parcel.recycle();
        String link = "shortcut:Home:" + encoded;
        long id = bubble(link, 7);
        app.sendBroadcast(tap(link, id, 7));
        Intent started = startedActivity(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals(Uri.parse("geo:0,0?q=home"), started.getData());
    }

    @Test
    public void folderBubbleOpensTheFolderWindowWithItsBubbles() throws Exception {
        // Two bubbles go on widget 5 and the folder bubble on widget 7, with a link naming widget
        // 5 and the dialog class; the window opened from it must show exactly those two.
        bubble("http://a.example", 5);
        bubble("http://b.example", 5);
        String link = "folder:5:" + FolderDialog.class.getName();
        long id = bubble(link, 7);
        app.sendBroadcast(tap(link, id, 7));
        Intent open = startedActivity(i -> i.getComponent() != null && FolderDialog.class.getName().equals(i.getComponent().getClassName()));
        // The folder's widget number reaches the dialog as the int extra "widget", and the dialog
        // is then built from that very intent.
        assertEquals(5, open.getIntExtra("widget", 0));
        FolderDialog folder = Robolectric.buildActivity(FolderDialog.class, open).setup().get();
        waitFor(() -> FolderDialogTest.bubbles(folder.getWindow().getDecorView()).size() == 2);
    }

    /** A toggle link: "home:" title, URL with a [on|off] choice (':' written as \u2591, flag \u2592a), colours. */
    static final String LAMP = "home::http\u2591//lamp.local/set?s=[on|off]\u2592a:-1:-16777216";

    /** The flower menu (util.Flower) a tap on the toggle bubble opens, its petals laid out. */
    Flower flowerOfLamp(long id) throws Exception {
        // The prefs keys join "centerX" or "centerY", the shorter screen side and the widget id;
        // on a 480 by 800 display they would be centerX4807 and centerY4807 with the values 240
        // and 400.
        android.util.DisplayMetrics m = app.getResources().getDisplayMetrics();
        // the widget was measured: its centre on screen is known
        prefs.edit().putInt("centerX" + Math.min(m.widthPixels, m.heightPixels) + "7", m.widthPixels / 2)
                .putInt("centerY" + Math.min(m.widthPixels, m.heightPixels) + "7", m.heightPixels / 2).commit();
        app.sendBroadcast(tap(LAMP, id, 7));
        Intent open = startedActivity(i -> i.getComponent() != null && Flower.class.getName().equals(i.getComponent().getClassName()));
        Flower flower = Robolectric.buildActivity(Flower.class, open).setup().get();
        // Petals are found by view id: 0 and 1 hold the two choices of "[on|off]" in order and
        // 1000 is the edit petal, and both 1 and 1000 must exist before the menu counts as laid
        // out.
        waitFor(() -> flower.findViewById(1000) != null && flower.findViewById(1) != null);
        return flower;
    }

    @Test
    public void flowerMenuAroundAToggleBubbleCallsTheUrlWithTheChosenPetal() throws Exception {
        long id = bubble(LAMP, 7);
        Flower flower = flowerOfLamp(id);
        assertEquals("on", ((android.widget.TextView) flower.findViewById(0)).getText().toString());
        assertEquals("off", ((android.widget.TextView) flower.findViewById(1)).getText().toString());
        flower.findViewById(1).performClick();
        Intent call = null;
        // Drains the started services and keeps the last one whose class name ends in CallURL.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().endsWith("CallURL")) call = i;
        // Only the bracketed choice is replaced by the tapped petal's text; the encoded ':' and
        // the flag marker stay as they were in the link.
        assertEquals("http\u2591//lamp.local/set?s=off\u2592a", call.getStringExtra("url_link"));
        // The menu closes itself after a choice, and the tap still grows the bubble to size 4.
        waitFor(flower::isFinishing);
        assertEquals(4, new BookmarkDatabase(app).getBookmark(id).getSize());
    }

    @Test
    public void flowerEditPetalOpensTheBubbleEditor() throws Exception {
        long id = bubble(LAMP, 7);
        Flower flower = flowerOfLamp(id);
        flower.findViewById(1000).performClick();
        Intent edit = startedActivity(i -> i.getComponent() != null && i.getComponent().getClassName().endsWith("EditBubbleTask"));
        // The editor receives the bubble's row id as the long extra "id".
        assertEquals(id, edit.getLongExtra("id", 0));
    }

    @Test
    public void contactBubbleAsksForTheContactsPermissionThenOpensTheContact() throws Exception {
        // A negative widget id, and setClass replacing the component that tap() set, route this
        // tap to MyContactsWidgetProvider.
        String link = "contact:0r12-ABC:Anna";
        long id = bubble(link, -8);
        app.sendBroadcast(tap(link, id, -8).setClass(app, MyContactsWidgetProvider.class));
        // Without READ_CONTACTS, the first activity started with a component must be GetPermission
        // carrying the permission extra 19711.
        Intent ask = startedActivity(i -> i.getComponent() != null);
        assertEquals(dyna.logix.bookmarkbubbles.util.GetPermission.class.getName(), ask.getComponent().getClassName());
        assertEquals(19711, ask.getIntExtra("permission", 0));

        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        // The repeat tap comes within 800 ms of the first, so the click time is cleared again or
        // the provider would drop it.
        MyWidgetProvider.lastClickTime = 0;
        app.sendBroadcast(tap(link, id, -8).setClass(app, MyContactsWidgetProvider.class));
        Intent card = startedActivity(i -> android.provider.ContactsContract.QuickContact.ACTION_QUICK_CONTACT.equals(i.getAction()));
        // Once the permission is granted, the quick-contact intent's data URI ends with the lookup
        // key taken from the link.
        assertTrue(card.getData().toString().endsWith("/0r12-ABC"));
    }
}
