/*
 * Checks that Bubble.computeLayout gives one bubble per bookmark, each inside a 400 by 400 screen
 * and not overlapping the others, for layout types 2 and 3. It also checks that an empty list
 * gives no bubbles. The layout reads and writes static Bubble fields, so each test starts from the
 * state that the @Before method resets.
 */
package dyna.logix.bookmarkbubbles.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

public class BubbleLayoutTest {

    /**
     * Builds one bookmark per entry of sizes, with the size as the second constructor argument.
     * Ids start at 1, so no two bookmarks share an id.
     */
    static List<Bookmark> items(int... sizes) {
        List<Bookmark> list = new ArrayList<>();
        for (int i = 0; i < sizes.length; i++) {
            Bookmark b = new Bookmark("http://" + i, sizes[i], i, 0);
            b.setId(i + 1);
            list.add(b);
        }
        return list;
    }

    @Before
    public void screen() {
        // The Bubble fields are static, so without this reset one test's bubbles and screen
        // settings would carry into the next test.
        Bubble.reset();
        Bubble.width = 400;
        Bubble.height = 400;
        Bubble.mode = 0;
        Bubble.layoutType = 2;
        Bubble.gutter = 0;
        Bubble.pivot = 0;
        Bubble.landscape = false;
        Bubble.isCircular = false;
    }

    /**
     * The +1 slack on the edges and the −2 slack on distances absorb rounding. For example, on the
     * 400-wide screen a bubble at x = 150 with radius 51 still passes, because 201 ≤ 201.
     */
    static void assertInsideAndApart(int count) {
        assertEquals(count, Bubble.bubbles.size());
        for (Bubble b : Bubble.bubbles) {
            assertTrue(b.radius > 0);
            assertTrue(Math.abs(b.x) + b.radius <= Bubble.width / 2 + 1);
            assertTrue(Math.abs(b.y) + b.radius <= Bubble.height / 2 + 1);
        }
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                Bubble a = Bubble.bubbles.get(i), b = Bubble.bubbles.get(j);
                assertTrue(Math.hypot(a.x - b.x, a.y - b.y) >= a.radius + b.radius - 2);
            }
        }
    }

    @Test
    public void packedCirclesFitTheScreen() {
        assertTrue(Bubble.computeLayout(null, items(2, 1, 1, 1, 1, 1), true, 0, 7, null));
        assertInsideAndApart(6);
    }

    @Test
    public void concentricRingsFitTheScreen() {
        // Overrides the layout type 2 that setUp picks.
        Bubble.layoutType = 3;
        assertTrue(Bubble.computeLayout(null, items(2, 2, 2, 2, 2, 2, 2, 2), true, 0, 8, null));
        assertInsideAndApart(8);
    }

    @Test
    public void emptyListGivesNoBubbles() {
        assertTrue(Bubble.computeLayout(null, new ArrayList<>(), true, 0, 0, null));
        assertEquals(0, Bubble.bubbles.size());
    }
}
