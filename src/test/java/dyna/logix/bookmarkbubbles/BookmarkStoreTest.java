/*
 * Robolectric tests of the bookmark store through both BookmarkDatabase and MySQLiteHelper. They
 * cover adding, ordering, swapping, moving between widgets, deleting, laying out and
 * de-duplicating bubbles, and adopting another widget's bubbles with rescaled sizes.
 */
package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import dyna.logix.bookmarkbubbles.shared.Bookmark;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarkStoreTest {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reduces bookmarks to their links so that an order can be compared as a plain list.
     */
    static List<String> links(List<Bookmark> bookmarks) {
        List<String> links = new ArrayList<>();
        for (Bookmark b : bookmarks) links.add(b.getLink());
        return links;
    }

    @Test
    public void widgetBookmarksAreAddedReadMovedCountedAndDeleted() {
        BookmarkDatabase db = new BookmarkDatabase(context);
        long a = db.insertBookmark(new Bookmark("http://a", 2, 1, 5));
        long b = db.insertBookmark(new Bookmark("http://b", 2, 2, 5));
        long c = db.insertBookmark(new Bookmark("http://c", 2, 3, 5));
        assertEquals(3, db.countBookmarks(5));
        // Read back newest first here, c before b before a.
        assertEquals(List.of("http://c", "http://b", "http://a"), links(db.getWidgetBookmarks(5)));

        // Swapping by the ids that insertBookmark returned exchanges the two ends, turning c, b, a
        // into a, b, c.
        db.swapBookmarks(a, c);
        assertEquals(List.of("http://a", "http://b", "http://c"), links(db.getWidgetBookmarks(5)));

        // Moves b out of widget 5 into widget 6, which leaves two bubbles in 5 and only b in 6.
        db.moveWidget("http://b", 6, 5);
        assertEquals(2, db.countBookmarks(5));
        assertEquals(List.of("http://b"), links(db.getWidgetBookmarks(6)));

        db.deleteBookmark(a);
        assertEquals(List.of("http://c"), links(db.getWidgetBookmarks(5)));
        // Deleting a by id leaves b reachable by its own id after the move.
        assertEquals("http://b", db.getBookmark(b).getLink());
    }

    @Test
    public void fixedEntriesAboveTheMaxCountStillLayOut() throws Exception {
        BookmarkDatabase db = new BookmarkDatabase(context);
        for (int i = 0; i < 3; i++) db.insertBookmark(new Bookmark("clock:" + i, 2, Integer.MAX_VALUE, 5));
        db.insertBookmark(new Bookmark("http://a", 2, 1, 5));
        // on its own thread, so a layout that never ends fails the test instead of hanging it
        FutureTask<List<Bookmark>> layout = new FutureTask<>(() -> db.layoutBookmarks(5, true, 4, 2, false));
        Thread thread = new Thread(layout);
        // A daemon thread, so a layout still running after the timeout cannot keep the test JVM
        // alive.
        thread.setDaemon(true);
        thread.start();
        // get throws TimeoutException after 20 seconds, which fails the test.
        assertEquals(List.of("clock:0", "clock:1", "clock:2", "edit"), links(layout.get(20, TimeUnit.SECONDS)));
    }

    @Test
    public void sameStoreThroughTheOlderHelper() {
        MySQLiteHelper db = new MySQLiteHelper(context);
        long a = db.addBookmark("http://a", 5);
        db.addBookmark("http://b", 5);
        // Adding the same link to the same widget returns the existing row's id instead of making
        // a second row, so the count stays at 2.
        assertEquals(a, db.addBookmark("http://a", 5));
        assertEquals(2, db.countBookmarks(5));
        assertTrue(db.hasBookmark("http://b", 5));
        db.deleteBookmark("http://b", 5);
        assertFalse(db.hasBookmark("http://b", 5));
        assertEquals(1, db.countBookmarks(5));
        // one file, one table: what one helper wrote the other reads
        assertEquals(1, new BookmarkDatabase(context).countBookmarks(5));
    }

    @Test
    public void adoptedBookmarksAreRescaledToTheWidgetSizes() {
        MySQLiteHelper db = new MySQLiteHelper(context);
        // Double-brace subclasses set the widget: widget 5 gets sizes 0 and 10, widget 9 gets 2, 4
        // and 6.
        for (int size : new int[]{0, 10}) db.addBookmark(new Bookmark("http://w" + size, size, size, 0) {{ setWidget(5); }});
        for (int size : new int[]{2, 4, 6}) db.addBookmark(new Bookmark("http://o" + size, size, size, 0) {{ setWidget(9); }});
        // Widget 5 takes over widget 9's three bubbles: 2 + 3 = 5.
        db.adoptBookmarks(5, 9);
        assertEquals(5, db.countBookmarks(5));
        List<Integer> sizes = new ArrayList<>();
        for (Bookmark b : db.getAllBookmarks(5, false, true)) if (b.getLink().startsWith("http://o")) sizes.add(b.getSize());
        // Mapping 2..6 onto 0..10 gives (s - 2) * 10 / 4 = 0, 5, 10, and the rebase adds one to
        // give 1, 6, 11.
        sizes.sort(null);
        // 2..6 spread over the widget's 0..10, read back rebased so the smallest is 1
        assertEquals(List.of(1, 6, 11), sizes);
    }
}
