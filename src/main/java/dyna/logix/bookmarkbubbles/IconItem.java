package dyna.logix.bookmarkbubbles;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.Bubble;

/**
 * One laid-out bubble of the overlay's pages: its centre (x, offset) relative to the page centre
 * and its radius (size). The static fields hold the layout state of the page being laid out; the
 * overlay's load task sets them, calls layoutItems and copies items out before the next page.
 * The placement itself is the bubble layout engine shared with the phone (shared.Bubble).
 */
public class IconItem {

    /** Horizontal position of the centre, from the page centre. */
    public int x;
    /** Vertical position of the centre, from the page centre. */
    public int offset;
    /** Radius in pixels. */
    public int size;

    /** Round screen (set by the overlay from the watch face or the "round_screen" preference). */
    public static boolean roundScreen = true;
    /** Bubbles of a round screen follow the arc of its edge; set from roundScreen for each run. */
    public static boolean hasArc = true;
    public static boolean portrait;
    /** The page is wider than tall. */
    public static boolean wide;
    public static boolean ready;
    public static boolean mergePages = true;
    public static boolean sortArchive;
    public static boolean useRound;
    public static boolean splitRound;
    public static boolean archiveLabels;
    public static boolean tallCard;
    public static boolean scaledCards;
    /** Visibility of the two info rows. */
    public static boolean[] visible = {false, false};
    /** Layout type of the page (the codes of shared.Bubble: 2 packed circles, 3 concentric, 9/10 arcs, 18 table, 20 small ...). */
    public static int layoutType = 2;
    /** Gap between bubbles in pixels. */
    public static int gap;
    /** Margin kept free at the page edge, in pixels. */
    public static int marginPx;
    /** Height available to the page. */
    public static int basePos;
    /** Width available to the page. */
    public static int spanPx;
    /** Width of the part the page is split at in landscape or vertical layouts (0: none). */
    public static int extraOffset;
    public static int sizeVariance = 2;
    public static int depth = 9;
    public static int modeIndex;
    public static int angle = -1;
    /** Start angle of the layout in radians. */
    public static float scale;
    /** Result of the last layoutItems call. */
    public static ArrayList<IconItem> items;
    /**
     * Weight of each label's bubble (relative size in percent); labels without an entry get 100.
     * Filled by the settings object while it groups the apps of a page.
     */
    public static java.util.Map<String, Integer> weights = new java.util.HashMap<>();

    public IconItem(int x, int offset, int size) {
        this.x = x;
        this.offset = offset;
        this.size = size;
    }

    /** Name of the run (the overlay's log tag). */
    static String tag = "cloud";

    /** Names the run; starts a new layout run. */
    public static void setTag(String tag) {
        IconItem.tag = tag;
        hasArc = roundScreen;
        items = null;
    }

    /** Clears the state of the run. */
    public static void finish() {
        ready = false;
        weights.clear();
        Bubble.reset();
    }

    /**
     * Lays out one page. A saved layout ("x,y,r#x,y,r#...") is used as it is when given and, for
     * packed circles, when it has one entry per label; otherwise the labels are placed afresh, each
     * with its weight; as on the phone, the page's area is shared out by the sum of the weights
     * (targetCount, the number of bubbles the page is sized for, counts only without labels).
     * Returns false when the task was cancelled or nothing could be laid out.
     */
    public static boolean layoutItems(String saved, List<String> labels, boolean useRefinements, int lastRadius, int targetCount, AsyncTask task) {
        List<Bookmark> list = null;
        int total = 0;
        if (labels != null) {
            list = new ArrayList<>();
            int order = 0;
            for (String label : labels) {
                Integer weight = weights.get(label);
                int w = weight == null ? 100 : weight;
                // the size variance spreads the weights around the normal size
                w = Math.max(10, 100 + (w - 100) * sizeVariance / 2);
                list.add(new Bookmark(label, w, order, order));
                total += w;
                order++;
            }
        }
        Bubble.layoutType = layoutType;
        Bubble.width = spanPx > 0 ? spanPx : basePos;
        Bubble.height = basePos;
        Bubble.gutter = marginPx * 2;
        Bubble.padding = gap;
        Bubble.angle = scale;
        Bubble.landscape = wide;
        Bubble.pivot = extraOffset;
        Bubble.isCircular = hasArc;
        Bubble.fixedCount = useRound || hasArc;
        if (!Bubble.computeLayout(saved, list, useRefinements, lastRadius,
                list != null ? total : targetCount, task))
            return false;
        items = new ArrayList<>();
        if (Bubble.bubbles != null)
            for (Bubble b : Bubble.bubbles)
                items.add(new IconItem(b.x, b.y, b.radius));
        return true;
    }
}
