/*
 * Computes where to draw a list of bookmark items as circles, filling the shared static list
 * bubbles with centres and radii measured from the middle of a width × height area. computeLayout
 * is the entry point: it narrows width and height by the gutter and then takes one of two paths.
 * Either it dispatches on layoutType to a fixed geometric layout (rings, polygon, concentric
 * rings, small ring, arcs, cluster, grid, table, bands, packed grid), or it runs an incremental
 * packing in which each Bubble(int) constructor finds a spot touching the bubbles already in the
 * list. All layouts read and write static configuration and results (width, height, padding,
 * angle, offset, bounds, search state), so one layout runs at a time. Width, height and pivot can
 * be left changed after a run.
 */
package dyna.logix.bookmarkbubbles.shared;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Each instance is one circle with an integer centre (x, y) and radius in pixels, with (0, 0) at
 * the centre of the layout area; isOutside tests against ±width/2 and ±height/2.
 */
public class Bubble {

    //region Public

    public int x;
    public int y;
    public int radius;

    /**
     * When true, splitCounts merges neighbouring size groups while their sum stays within the page
     * limit, and layoutArc buckets sizes in steps of (maxCount + 1) / 10 instead of / 5.
     */
    public static boolean compactMode = true;
    /**
     * Zero for the plain screen. Non-zero values make several layouts rotate by angle and
     * normalise into the area. A positive value also reserves one item for a corner bubble whose
     * radius is at most mode.
     */
    public static int mode;
    /**
     * Search state of the Bubble(int) constructor that carries over from one bubble to the next:
     * pairIndex is the older bubble paired with the newest one, pairSide is which of the two
     * touching spots is tried first, and attempt counts how often the whole set was moved for the
     * current bubble.
     */
    static int pairIndex;
    static int pairSide;
    static int attempt;
    /**
     * Bounding box of the packed bubbles, edges included; updateBounds grows it, translate and
     * centerOnScreen move it, and scaleToFit reuses maxX and maxY as scratch.
     */
    static int minX;
    static int minY;
    static int maxX;
    static int maxY;
    /**
     * Indices in bubbles of the bubbles that last set minX and minY; the prev values are the
     * indices before that, used when computeLayout takes the last bubble out again.
     */
    static int minXIndex;
    static int minYIndex;
    static int prevMinXIndex;
    static int prevMinYIndex;

    /**
     * Number of size groups in splitCounts; sizes are clamped to 1..maxCount.
     */
    public static int maxCount = 9;
    /**
     * Small variant index: it picks a row of ringSizeTable and a column of routing (0 to 5 in
     * both), is subtracted from item sizes when grouping, and sets turns and grid sizes in several
     * layouts. layoutPolygon overwrites it from angle.
     */
    public static int rotation;
    public static boolean descending;
    public static boolean useTable;
    public static boolean flatArcs;
    public static boolean landscape;
    public static boolean balanced;
    private static String logTag = "cloud";
    /**
     * Cleared by the Bubble(int) constructor when it finds no free spot; the packing loop in
     * computeLayout retries until a full pass leaves it true.
     */
    public static boolean layoutDone;
    public static boolean inset;
    public static float padding;
    /**
     * Result of the last layout; computeLayout replaces it with a new list on each run and reset
     * sets it to null.
     */
    public static ArrayList<Bubble> bubbles;
    /**
     * Angle in radians: the direction of the second packed bubble, the rotation of the mode
     * layouts and the start of concentric rings. computeLayout snaps it to multiples of π/36 when
     * mode is set and layoutType isn't 2, and the packing loop moves it by angleStep between
     * retries.
     */
    public static float angle;
    public static float angleStep = 2.3F;
    public static int height;
    public static int width;
    /**
     * When non-zero, several layouts use it as the available length along one axis; layoutRings
     * swaps its table axes when it is positive, and computeLayout reduces it by the gutter.
     */
    public static int pivot;
    /**
     * computeLayout chooses the layout by its absolute value; a negative value also pages the
     * groups side by side, because offset then starts at half the width.
     */
    public static int layoutType = 2;
    /**
     * Margin taken off width and height (all of it or half, depending on landscape, pivot and
     * inset) while a layout runs; it is added back afterwards.
     */
    public static int gutter;
    public static boolean isCircular;
    public static boolean fixedCount;
    /**
     * Set by computeLayout for fixed-count circular screens that are not much wider than tall; it
     * makes isOutside test against the inscribed circle and restricts translate.
     */
    public static boolean circleMode;
    /**
     * Grows with every splitCounts call made while fixedCount is false; nothing in this class
     * clears it.
     */
    public static String debugInfo = "";
    /**
     * Entry [0] keeps bubbles out of the negative-y side and entry [1] out of the positive-y side,
     * in layoutSmall and in the night variant of layoutConcentric.
     */
    public static boolean[] sideOccupied = new boolean[] {false, false};
    /**
     * Time in milliseconds of the last call that throttle let through; volatile so a value written
     * on one thread is seen by another.
     */
    static volatile long lastTick = 0;
    /**
     * Running x position of the current page when layouts are paged; zero means a single page.
     */
    static int offset = 0;
    //endregion

    //region Static

    public static void reset() {
        // Used when a packing run is cancelled and when there are neither items nor a test string,
        // so callers then see bubbles as null; zeroing lastTick lets the next throttle call
        // through at once.
        lastTick = 0;
        bubbles = null;
    }

    /** Tag of the log lines the layout writes. */
    public static void setLogTag(String tag) {
        logTag = tag;
    }

    /**
     * Squared distance from (x, y) to the centre of b. A null entry (a bubble already taken out
     * of a list) counts as farthest, so nearest-bubble searches skip it.
     */
    public static int distance(int x, int y, Bubble b) {
        if (b == null) return Integer.MAX_VALUE;
        return (x - b.x) * (x - b.x) + (y - b.y) * (y - b.y);
    }

    private static int scaleX (int x) {
        // Scales a coordinate by (height − padding) / width in landscape with no pivot, so a
        // layout sized for the width fits the shorter height: height 400, padding 0 and width 500
        // turn 100 into 80.
        return landscape && pivot == 0 ? (int) (x * (height - padding) / width) : x;
    }

    private static int scaleWithOffset (int x) {
        // Same scaling, but applied when a pivot is set, and the value also moves left by half the
        // gutter.
        return landscape && pivot != 0 ? (int) (x * (height - padding) / width - gutter/2) : x;
    }

    private static void normalizeLayout(int minX, int maxX, int minY, int maxY, int maxRadius, int widthDiff, int heightDiff) {
        // Integer shrink factor: 1 plus the larger integer quotient of box size (centre span plus
        // two maxRadius) over the space left beside the side strip. It is at least 1 for
        // non-negative sizes; a box 1000 wide in 400 pixels gives 1 + 2 = 3.
        int scale = 1 + Math.max((maxX - minX + maxRadius*2)/(width - widthDiff), (maxY - minY + maxRadius*2)/(height - heightDiff));
        // The factor is zero only when a quotient is −1, which needs a negative size; it is then
        // forced to 1 so the divisions below cannot throw, and the inputs are logged.
        if (scale == 0) {
            scale = 1;
            DebugLog.log(logTag, "ERROR scale=0 (h=" + height + " w=" + width + " x[" + minX + "," + maxX + "] y[" + minY + "," + maxY + "] hPlus=" + heightDiff + " wPlus=" + widthDiff + " r=" + maxRadius);
        }
        // Offsets that centre the shrunk box: (width − scaledSpan)/2 − width/2 is about
        // −scaledSpan/2, so with width 400 and a scaled span of 300 the left edge lands at −150
        // and the right edge at 150.
        int offsetX = (width - (maxX - minX + maxRadius * 2) / scale) / 2 - width / 2;
        int offsetY = (height - (maxY - minY + maxRadius * 2) / scale) / 2 - height / 2;
        // when a side strip was reserved, the first bubble already sits in it and is left alone
        boolean skipFirst = widthDiff != heightDiff;
        for(Bubble bubble : bubbles) {
            if (skipFirst) {
                skipFirst = false;
                continue;
            }
            // Each centre is taken relative to the box's left or top edge, divided by scale and
            // shifted by the centring offset. The grid also moves left by half the strip width, or
            // down by half its height, so it centres in the space the strip leaves.
            bubble.x = -(widthDiff) / 2 + (bubble.x - (minX - maxRadius)) / scale + offsetX;
            bubble.y = heightDiff / 2 + (bubble.y - (minY - maxRadius)) / scale + offsetY;
            // Radii shrink by the same integer factor, so the spacing keeps its proportions.
            bubble.radius = bubble.radius / scale;
        }
    }

    /**
     * Stretches or shrinks the packed bubbles to fill width × height and centres them on the
     * origin, using the bounding box that updateBounds kept.
     */
    static void scaleToFit() {
        float factor = 1f;
        // Circular screens with four or more bubbles keep factor 1 and are only centred; a zero
        // span on either axis also leaves the factor at 1.
        if (!isCircular || bubbles.size() < 4) {
            if (maxX - minX != 0 && maxY - minY != 0) {
                // The smaller ratio keeps both axes inside: a 200 × 100 box in a 400 × 400 area
                // gives min(2, 4) = 2.
                factor = Math.min(width * 1f / (maxX - minX), height * 1f / (maxY - minY));
            }
        }
        // maxX / maxY are reused to hold the centering shift
        maxX = width / 2 - (width - (maxX - minX)) / 2 - maxX;
        maxY = height / 2 - (height - (maxY - minY)) / 2 - maxY;
        for (Bubble bubble : bubbles) {
            // The shift comes first and the scaling after it, about the origin, so the centred box
            // grows or shrinks evenly on both sides.
            bubble.x = (int) ((bubble.x + maxX) * factor);
            bubble.y = (int) ((bubble.y + maxY) * factor);
            bubble.radius = (int) (bubble.radius * factor);
        }
    }

    /**
     * Widens width to cover every page of a paged layout and moves all bubbles left by half of it,
     * so the strip is centred on 0. With width 400, no gutter and two pages, offset ends at 600
     * and width becomes 200 + 600 = 800, so a bubble at x 200 moves to −200. The extra term covers
     * landscape with a pivot, where pages advance by the height.
     */
    private static void applyOffset() {
        if (offset == 0) return;
        int oldWidth = width;
        width = oldWidth / 2 + offset + (pivot > 0 && landscape ? (height - oldWidth) / 2 : 0);
        for (Bubble bubble : bubbles) {
            bubble.x = -width / 2 + bubble.x;
        }
    }
//endregion

    //region Layout functions

    final static int ringSizeTable[][] = new int[][] {
            {1, 2, 3, 4, 5},
            {1, 2, 3, 3, 4},
            {2, 3, 3, 4, 5},
            {2, 2, 3, 3, 4},
            {3, 3, 3, 4, 4},
            {3, 3, 3, 3, 3}
    };

    // [shape][count - 2][index] = {x, y[, radius]} in thousandths of the screen size
    final static short ringPositions[][][][] = new short[][][][] {
            {
                    {{0, -138, 361}, {0, 362}},
                    {{0, -143, 358}, {-138, 333}, {138, 333}},
                    {{0, -156, 345}, {-257, 255}, {0, 362}, {257, 255}},
                    {{0, -179, 322}, {-334, 138}, {-138, 333}, {138, 333}, {334, 138}},
                    {{0, -218, 282}, {-362, 0}, {-257, 255}, {0, 362}, {257, 255}, {362, 0}},
                    {{0, 0, 223}, {-362, 0}, {-181, 313}, {181, 313}, {362, 0}, {181, -313}, {-181, -313}},
                    {{0, 0, 223}, {-282, -225}, {-352, 80}, {-157, 325}, {157, 325}, {352, 80}, {282, -225}, {0, -362}}
            },
            {
                    {{-131, 44, 361}, {326, -157}},
                    {{-134, 48, 357}, {269, -241}, {361, 20}},
                    {{-142, 60, 345}, {138, -335}, {334, -138}, {334, 138}},
                    {{-157, 83, 321}, {-33, -361}, {232, -278}, {361, -33}, {279, 231}},
                    {{-145, 133, 273}, {-244, -268}, {17, -362}, {268, -244}, {362, 17}, {244, 268}},
                    {{0, 0, 223}, {-282, 227}, {-354, -79}, {-159, -326}, {159, -326}, {354, -79}, {282, 227}},
                    {{0, 0, 223}, {-256, 256}, {-362, 0}, {-256, -256}, {0, -362}, {256, -256}, {362, 0}, {256, 256}}
            },
            {
                    {{53, -53, 447}, {-362, 362}},
                    {{104, -103, 397}, {-362, 165}, {-166, 362}},
                    {{134, -131, 367}, {-363, -15}, {-225, 227}, {20, 361}},
                    {{134, -131, 367}, {-345, -292}, {-363, -15}, {-225, 227}, {20, 361}},
                    {{134, -131, 367}, {-345, -292}, {-363, -15}, {-225, 227}, {20, 361}, {298, 348}},
                    {{0, 0, 223}, {0, -362}, {-314, -181}, {-314, 181}, {0, 362}, {314, 181}, {314, -181}},
                    {{0, 0, 223}, {0, -362}, {-283, -226}, {-353, 81}, {-157, 326}, {157, 326}, {353, 81}, {283, -226}}
            }
    };

    /**
     * Places bubbles in fixed slots of the icons table, page by page as splitCounts groups the
     * items. The whole list goes to layoutDense when a page exceeds the slot budget, or to
     * layoutConcentric for small pages of positive layout types.
     */
    private static void layoutRings(List<Bookmark> items) {

        // Each row is {x, y, radius, exclusion flags, padding weight}. On the plain screen x, y
        // and radius are thousandths of scale, and rows are filled in table order, so the inner
        // rows take the first items.
        final short[][] icons =new short[][]{
                new short[]{0, 0, 130, 0, 2},
                new short[]{-255, 0, 126, 0, 3},
                new short[]{-127, -224, 126, 0, 3},
                new short[]{128, -224, 126, 0, 3},
                new short[]{256, 0, 126, 0, 3},
                new short[]{128, 224, 126, 0, 3},
                new short[]{-127, 224, 126, 0, 3},

                new short[]{-346, 201, 93, 0, 2},
                new short[]{-346, -201, 93, 0, 2},
                new short[]{0,       -404, 93, 0, 2},
                new short[]{347, -201, 93, 0, 2},
                new short[]{347,  200, 93, 0, 2},
                new short[]{0,         404, 93, 1, 2},
                new short[]{-255,-405, 93, 2, 2},
                new short[]{256, -405, 93, 2, 2},
                new short[]{256,  407, 93, 3, 2},
                new short[]{-255, 404, 93, 3, 2},


                new short[]{-419,-359, 78, 2, 1},
                new short[]{420, -357, 78, 2, 1},
                new short[]{420,  357, 78, 3, 1},
                new short[]{-419, 356, 78, 3, 1},

                new short[]{-435, -68, 66, 0, 1},
                new short[]{-435,  68, 66, 0, 1},
                new short[]{435,   68, 66, 0, 1},
                new short[]{435,  -68, 66, 0, 1},
                new short[]{-125,-503, 66, 8, 1},
                new short[]{-125, 503, 66, 8, 1},
                new short[]{125, -503, 66, 8, 1},
                new short[]{125,  503, 66, 8, 1},
                new short[]{-381,-499, 66, 8, 1},
                new short[]{381, -499, 66, 8, 1},
                new short[]{381,  499, 66, 8, 1},
                new short[]{-381, 499, 66, 8, 1},

                new short[]{-229,-379, 58, 4, 0},
                new short[]{230, -379, 58, 4, 0},
                new short[]{230,  379, 58, 5, 0},
                new short[]{-229, 379, 58, 5, 0}

        };

        boolean homeIsEmpty = (mode == 0 && inset);
        boolean homeIsCircular = (mode == 0 && isCircular);

        // Slot budget: 25, less 4 on a circular plain screen and less 3 when inset, plus 8 in
        // landscape; a circular, non-inset portrait screen gets 21.
        int maxInRings = 25 - (homeIsCircular ? 4 : 0) - (!homeIsEmpty ? 0 : 3) + (landscape ? 8 : 0);

        List<Integer> counts = splitCounts(maxInRings, items);

        int minCoord= Integer.MAX_VALUE, maxCoord= Integer.MIN_VALUE;
        int minYCoord= Integer.MAX_VALUE, maxYCoord= Integer.MIN_VALUE;

        int coordX=0;
        int coordY=1;

        // With a positive pivot the table's x and y columns swap, so the pattern is transposed.
        if (pivot > 0) {
            coordX=1;
            coordY=0;
        }

        // The plain screen sizes the table to the width; other modes size it to the shorter side
        // so the rotated pattern fits.
        int scale = mode == 0 ? width : Math.min(width, height);

        double rcos = 0, rsin = 0;
        if (mode != 0) {
            // Rotation by −angle, applied to every slot when mode is set.
            rsin = Math.sin(-angle);
            rcos = Math.cos(-angle);
        }

        int centerX = 0;
        if (pivot != 0) {
            // Centre shifts: inset screens move the pattern along x by a quarter of the
            // height/scale difference and along y by half the width/height difference; landscape
            // with a pivot moves it left by half the gutter.
            if (homeIsEmpty) centerX = (height - scale) / 4;
            else if (landscape) centerX = -gutter / 2;
        }
        int centerY = 0;
        if (homeIsEmpty) {
            centerY = ((pivot > 0 ? 0 : width - height))/2;
        }

        for (Integer count : counts) {
            // A positive mode keeps one item for the corner bubble added after the loop.
            if (mode > 0) count--;

            // A page larger than the slot budget switches the whole item list to the grid layout;
            // with a positive layoutType, a page under 8 uses concentric rings instead.
            if (count > maxInRings) {
                layoutDense(items);
                return;
            } else if ((layoutType > 0 && count < 8))  {
                layoutConcentric(items);
                return;
            }

            // flags in icons[i][3] that exclude a slot for the current screen kind
            int type = 4;

            // Builds the exclusion mask: 4 normally, 2 on circular plain screens, plus 1 when
            // inset and plus 8 in portrait. A slot is skipped when its flags share a bit with the
            // mask, so flag-8 slots appear only in landscape and flag-4 slots only on circular
            // screens. On a circular, non-inset portrait screen (mask 10) flags 2, 3 and 8 are
            // skipped.
            if (homeIsCircular) type = 2;
            if (homeIsEmpty) type += 1;
            if (!landscape) type += 8;

            // Walks the 37 rows in order until the page's count is used up.
            for (int i = 0; i < 37 && count > 0; i++) {
                if ((icons[i][3] & type) != 0) continue;
                if (mode == 0) {
                    // Plain screen: the position is offset plus table value × scale / 1000 plus
                    // the centre shift, and the radius loses padding × weight / 6, so
                    // heavier-weighted slots leave wider gaps.
                    Bubble.bubbles.add(new Bubble(offset + icons[i][coordX] * scale / 1000 + centerX, centerY + icons[i][coordY] * scale / 1000, (int) (icons[i][2] * scale / 1000 - (padding * icons[i][4] / 6f))));
                } else {
                    // Other modes: the slot is scaled by scale/20, which is 50 times the plain
                    // size, and rotated; normalizeLayout later shrinks and centres the result,
                    // which is why padding is also multiplied by 50.
                    int x = (int) (scale * icons[i][coordX] / 20f * rcos - scale * icons[i][coordY] / 20f * rsin),
                            y = (int) (scale * icons[i][coordX] / 20f * rsin + scale * icons[i][coordY] / 20f * rcos);

                    int r = (int) (scale * icons[i][2] / 20f - (padding * icons[i][4] * 50) / 6f);
                    Bubble.bubbles.add(new Bubble(x, y, r));
                    // Tracks the edges of every rotated bubble, radius included, for
                    // normalizeLayout.
                    if (x-r < minCoord) minCoord = x-r;
                    if (y-r < minYCoord) minYCoord = y-r;

                    if (x+r > maxCoord) maxCoord = x+r;
                    if (y+r > maxYCoord) maxYCoord = y+r;
                }
                count--;
            }

            // Advances to the next page. The step is the width plus the gutter (half the gutter in
            // landscape), or the height plus the gutter in landscape with a pivot; portrait width
            // 400 with gutter 20 adds 420.
            if (offset > 0) offset += (pivot > 0 && landscape) ? height + gutter : width + gutter / (landscape ? 2 : 1);
        }

        if (mode != 0) {
            // maxRadius is 0 because the tracked bounds already include each radius.
            normalizeLayout(minCoord,maxCoord,minYCoord,maxYCoord,0,0,0);
        }

        // Corner bubble of radius mode, with its right edge at scale/2 and its top edge at
        // −height/2.
        if (mode > 0)  bubbles.add(new Bubble((scale)/2 - mode, -height/2 + mode, mode));
        else if (mode == 0 && offset > 0) {
            // Takes back the step made after the last page, so offset holds the last page's
            // position when applyOffset reads it.
            offset -= (pivot > 0 && landscape) ? height + gutter : width + gutter / (landscape ? 2 : 1);
            applyOffset();
        }

    }

    /**
     * Places 2 to 8 bubbles at the fixed ringPositions for their count, turned in quarter steps;
     * other counts go to layoutConcentric.
     */
    private static void layoutPolygon(List<Bookmark> items) {
        if (items == null) return;

        // The count leaves out the item reserved for the corner bubble when mode is positive.
        int count = items.size()  - ( mode > 0 ?  1 : 0) ; if (count > 8 || count < 2) {layoutConcentric(items); return;}

        boolean noRotation = isCircular;

        if (mode != 0) {
            // angle was snapped to kπ/36, so steps/π is the integer k and rot = |k| mod 8. Angle
            // 3π/36 gives rot 3, which is odd, so the rotated shape 2 is used with rotation 1; an
            // even rot keeps the unrotated shapes. The static rotation is overwritten here.
            double steps = angle * 36.0F;
            int rot = (int) Math.round(Math.abs(steps / Math.PI)) % 8;
            rotation = rot;
            noRotation = ((rot / 2) * 2 == rot);
            rotation = (rot / 2);
        }

        // With no rotation, shape 1 is used when height is less than width on the plain screen and
        // shape 0 otherwise; the plain non-circular screen gets shape 2.
        boolean portrait = (mode == 0 && height < width);

        int shape = noRotation ? (portrait ? 1 : 0) : 2;

        int roundPadding = Math.round(padding);
        int yOffset = portrait ? (width - height)/2 : 0;
        int scale = mode != 0 ? Math.min(width, height) : width;

        for (int i = 0; i < count; i++) {
            try {
                // Rows are indexed by count − 2 and hold count entries; any exception here, such
                // as an index past the end of a row, ends the loop with the bubbles placed so far.
                short[] position = ringPositions[shape][count - 2][i];

                int x = position[0] * scale / 1000;
                int y = position[1] * scale / 1000;

                // Quarter turns: turn 1 maps (x, y) to (−y, x), turn 2 to (−x, −y) and turn 3 to
                // (y, −x). Shape 1 is only mirrored in x for turns 2 and 3 and is left as it is
                // for turn 1; turn 1 takes (100, 0) to (0, 100).
                switch (rotation) {
                    case 1:
                        if (shape != 1) {
                            int t = x;
                            x = -y;
                            y = t;
                        }
                        break;
                    case 2:
                        x = -x;
                        if (shape != 1) {
                            y = -y;
                        }
                        break;
                    case 3:
                        if (shape != 1) {
                            int t = x;
                            x = y;
                            y = -t;
                        } else {
                            x = -x;
                        }
                        break;
                }

                // The first entry carries its own radius; the others share scale × 277 / 2000 (55
                // for scale 400), and all of them lose the rounded padding.
                int r = (i == 0 ? position[2] * scale / 1000 : scale * 277 / 2000) - roundPadding;

                bubbles.add(new Bubble(x, y + yOffset - (landscape ? gutter / 2 : 0), r));
            } catch (Exception e) {
                break;
            }
        }

        if (mode > 0) {
            // The corner bubble's radius is mode, capped at scale × 277 / 1000.
            float m = Math.min((float)mode,scale * 277/1000);
            int xx = (int)(width/2 - m), yy = (int)(-height/2 + m);

            // The corner bubble starts at the top right. When the shape is rotated, turn 0 moves
            // it to the bottom right, turn 1 to the bottom left and turn 2 to the top left, while
            // turn 3 keeps the top right.
            if (!noRotation) switch (rotation) {
                case 0:
                    yy = (int)(height/2 - m);
                    break;
                case 1:
                    xx = (int)(-width/2 + m);
                    yy = (int)(height/2 - m);
                    break;
                case 2:
                    xx = (int)(-width/2 + m);
                    break;
            }

            bubbles.add(new Bubble(xx, yy, (int) m));
        }
    }

    /**
     * Arranges each page from splitCounts as a ring of equal bubbles around a centre bubble, with
     * an optional inner ring and an extra ring for items that don't fit. layoutType 20 (night)
     * keeps clear of the sides flagged in sideOccupied and takes extra room off when there is a
     * gutter.
     */
    private static void layoutConcentric(List<Bookmark> items) {

        boolean night = layoutType == 20;
        // Pages hold 12 items, less rotation unless in night.
        List<Integer> counts = splitCounts(night ? 12 :12 - rotation, items);

        // maxA and maxB are the usable extents along the two axes after padding; with night and a
        // gutter, (width + gutter)/8 + gutter is also taken off.
        int maxA = (int) ((pivot == 0 ? width - (night && gutter != 0 ? ( (width + gutter) / 8 + gutter) : 0) : landscape ? height : pivot) - padding * 2);
        int maxB = (int) ((pivot == 0 ? height - (night && gutter != 0 ? (width + gutter) / 8 + gutter : 0) : width) - padding * 2);

        boolean wide = mode == 0 && maxB < maxA;

        // off centres the rings along y when maxB is shorter than maxA; offY moves them along x
        // when a pivot is set.
        int off = (pivot == 0 && wide) ? (maxA - maxB) / 2 : 0;

        int offY = (pivot == 0 ? 0 : landscape ? -gutter : (maxA - maxB)) / 2;

        // Rotated modes and landscape use a circle that fits both axes.
        if (mode != 0 || landscape) {
            maxA = Math.min(maxA, maxB);
        }

        boolean skipTop = night && sideOccupied[0];
        boolean skipBottom = night && sideOccupied[1];
        boolean skipRing = skipTop || skipBottom;

        for (Integer count : counts) {

            int extra = 0;

            // Night pages keep at most 13 on the main ring and centre, 3 fewer per blocked side,
            // and send the rest to the extra ring; 16 items with no blocked side give 13 plus 3
            // extra.
            int tempRing = 13 - (skipTop ? 3 : 0) - (skipBottom ? 3 : 0);
            if (night && !wide && count > tempRing) { extra = count - tempRing; count  = tempRing; }

            // One item is the centre, so the ring gets count − 1. With one blocked side the slot
            // count grows by half, capped at 12 (8 becomes 12), because positions in the blocked
            // zone are dropped.
            int maxInRing =  count - 1;

            if (skipRing) {
                if (skipTop != skipBottom) {
                    maxInRing = Math.min(12, maxInRing * 3 / 2);
                } else {
                    if (maxInRing < 3) maxInRing = 4;
                    else maxInRing = 10;
                }
            }

            if (mode > 0) count--;

            int rings = 0;

            // Rotated modes with more than 14 items put an inner ring at the centre instead of one
            // bubble: 5 bubbles above 24 items, 4 from 16 to 24, and 3 for 15.
            if (mode != 0 && count > 14) {
                if (count > 24) rings = 5;
                else if (count > 15) rings = 4;
                else rings = 3;
            }

            double baseRingOffset;

            // Fixed start angles for rings with blocked sides: −π with both sides blocked, −π/2
            // for 6 slots, otherwise 0 or π by slot parity, mirrored when the bottom is blocked.
            if (skipRing) {
                if (skipTop == skipBottom) baseRingOffset = -Math.PI;
                else if (maxInRing == 6) baseRingOffset = -Math.PI/2;
                else {
                    if (maxInRing % 2 == 1 && maxInRing != 9) baseRingOffset = Math.PI;
                    else baseRingOffset = 0;
                    if (skipBottom) baseRingOffset = Math.PI - baseRingOffset;
                    if (count == 9) maxInRing = 11;
                }
            } else
                baseRingOffset = 0;

            // Slots on the main ring: count − rings with an inner ring; above five items, count −
            // 1 (or maxInRing with blocked sides); otherwise at least 3 slots. For example, 4
            // items give 4 slots and, outside night, no centre bubble, while 7 items give 6 slots
            // and a centre.
            int centerInRing = rings > 0 ? count - rings
                    : count > 5 ? (skipRing ? maxInRing : count - 1)
                    : Math.max(3, skipRing ? maxInRing : count);

            double stepInRing = Math.PI * 2 / centerInRing;
            double lowerPart = stepInRing / 2;
            double sin = Math.sin(lowerPart);
            // Equal circles of radius r on a ring of radius halfA − r touch with a padding gap
            // when 2(halfA − r)·sin(step/2) = 2r + padding, which solves to this. With maxA 400,
            // six slots and no padding, sin is 0.5, r ≈ 66.7 and the ring sits at ≈ 133.3.
            double radius = (maxA * sin - padding) / (sin * 2 + 2);
            double halfA = maxA / 2f;
            double centerOffset = halfA - radius;

            double effectiveRadius;
            if (count == 1) effectiveRadius = 0;
            else effectiveRadius = radius * 2 + padding;

            // Room left inside the ring for the centre: halfA less one ring diameter and the
            // padding, or all of halfA for a single item.
            double subOffset = (halfA - effectiveRadius);

            int intRadius = (int) radius;
            double cornerRadius;

            if (rings > 0) {
                double subStep = Math.PI * 2 / rings;
                double subHalf = subStep / 2;
                double subSin = Math.sin(subHalf);
                // The same tangency formula for the inner ring, fitted into the subOffset circle.
                double subRadius = (subSin * subOffset * 2 - padding) / (subSin * 2 + 2);
                double subRing = subOffset - subRadius;
                for (double i = 0; i < Math.PI * 2 - subHalf; i += subStep) {
                    double angle2 = i + angle;
                    bubbles.add(new Bubble(offset + offY + (int) Math.round(-Math.sin(angle2) * subRing), (int) Math.round(-Math.cos(angle2) * subRing) + off, (int) subRadius));
                    count--;
                }
                cornerRadius = radius;
            } else if (count <= 5 && count != 1 && !night) {
                cornerRadius = radius / 2;
            } else {
                // The centre bubble fills the room inside the ring; night uses half of width plus
                // gutter instead.
                bubbles.add(new Bubble(offset + offY, off, night ? (width + gutter) / 2 : (int) subOffset));
                count--;
                cornerRadius = radius;
            }

            // radius of bubbles pushed back inside the bottom edge, kept for the rest of the ring
            int shrunkRadius = intRadius;
            // Stopping half a step short of 2π keeps rounding in the angle sum from adding an
            // extra slot.
            for (double i = 0; i < Math.PI * 2 - lowerPart && count > 0; i += stepInRing) {
                double start;
                // Normal rings start at angle (negated for night), while rings with blocked sides
                // use the fixed start; night adds a turn that depends on rotation, and a pivot
                // adds a quarter turn.
                if (layoutType >= 0 && !skipRing) start = night ? -angle : angle;
                else start = baseRingOffset;
                double angle2 = start + i;
                double nightTurn = night && !skipRing ? (7 - rotation) * Math.PI / maxInRing : 0.0;
                angle2 = angle2 + nightTurn + (pivot > 0 ? Math.PI / 2 : 0.0);

                // ending is the bubble's y coordinate.
                int ending = (int) Math.round(-Math.cos(angle2) * centerOffset) + off;
                int half = maxB / 2;
                int r;
                // A bubble reaching past the bottom edge (y + r > maxB/2) is rebuilt to span from
                // its old top to the edge, with radius p = (edge − top)/2: edge 200, y 180 and r
                // 60 give top 120, so y 160 and r 40. If p is under maxB/18, the previous shrunk
                // radius is kept and the bubble sits flush against the edge; otherwise p becomes
                // the radius reused by later overflowing bubbles.
                if (ending + radius > half) {
                    double top = ending - radius;
                    int p = (int) ((half - top) / 2.0);
                    ending = (int) (top + p);
                    if (p < maxB / 18) {
                        ending = half - shrunkRadius;
                    } else shrunkRadius = p;
                    r = shrunkRadius;
                } else r = intRadius;

                // Positions on a blocked side beyond two thirds of the ring radius are dropped
                // without using up an item, so the remaining count carries over to the extra ring.
                if ((!skipBottom || !(ending >= centerOffset * 2.0 / 3.0)) && (!skipTop || !(ending <= -2.0 * centerOffset / 3.0))) {
                    bubbles.add(new Bubble(offset + offY + (int) Math.round(-Math.sin(angle2) * centerOffset), ending, r));
                    count--;
                }
            }

            if (skipRing && count > 0) {
                extra += count;
            }

            // Extra ring in the space left inside the main ring, using the same tangency formula
            // with subOffset as the outer radius.
            if (extra > 0) {
                count = extra;

                // At least 4 slots. With both sides blocked the count is rounded up to even and 2
                // added (3 items give 6 slots); with one side blocked, 4 or more items get a
                // quarter more.
                centerInRing= Math.max(4, count);

                if (skipRing) {
                    if (skipTop == skipBottom) {
                        centerInRing = 2 + ((count + 1) / 2) * 2;
                    } else if (count >= 4) centerInRing = centerInRing * 5 / 4;
                }

                stepInRing = Math.PI * 2 / centerInRing;
                double chord = Math.sin(stepInRing / 2) * 2;
                radius = (chord * subOffset - padding) / (chord + 2);
                centerOffset = subOffset - radius;

                double extraRingOffset = -Math.PI;
                double extraRingStart = -Math.PI / 2;
                if (skipTop == skipBottom) extraRingOffset = -Math.PI / 2;
                else if (centerInRing % 2 == 1 ? !skipBottom : !skipTop) extraRingOffset = 0;

                // Up to three items on blocked-side pages: with an odd rotation and fewer than 3
                // items the step doubles; otherwise the ring starts at rotation quarter turns.
                if (skipRing && count < 4) {
                    if (rotation % 2 == 1 && count < 3) stepInRing = stepInRing * 2;
                    else extraRingStart = rotation * Math.PI / 2;
                } else extraRingStart = extraRingOffset;

                for (double i = 0; i < Math.PI * 2 - stepInRing / 2 && count > 0; i += stepInRing) {
                    double start = skipRing ? extraRingStart : (8 - rotation) * Math.PI / centerInRing - angle;
                    double angle2 = i + start;

                    int xx = (int) Math.round(-Math.cos(angle2) * centerOffset) + off;
                    int r = (int) radius;

                    // Here the blocked zones start at five sixths of the ring radius.
                    if ((!skipBottom || !(xx >= 5.0 * centerOffset / 6.0)) && (!skipTop || !(xx <= -5.0 * centerOffset / 6.0))) {
                        bubbles.add(new Bubble(offset + offY + (int) Math.round(-Math.sin(angle2) * centerOffset), xx, r));
                        count--;
                    }
                }
            }

            if (mode > 0) {
                // The corner bubble is capped by mode and by cornerRadius.
                double corner = Math.min(mode, cornerRadius);
                bubbles.add(new Bubble((int) (width / 2 - corner), (int) (-height / 2 + corner), (int) corner));
            }

            if ((skipRing && count > 0)) {
                // Items still left on a blocked-side page get a single centre bubble.
                bubbles.add(new Bubble(offset + offY, off, (int) (centerOffset - radius - padding)) );
            }

            if (offset > 0) offset += (pivot > 0 && landscape) ? height + gutter : width + gutter / (landscape ? 2 : 1);
        }

        if (offset>0) {
            offset -= (pivot > 0 && landscape) ? height + gutter : width + gutter / (landscape ? 2 : 1);
        }

        // applyOffset returns at once for unpaged layouts, where offset is 0.
        applyOffset();
    }

    /**
     * Night layout for up to five items, one fewer per blocked side: one large centre bubble plus
     * the rest on an eight-slot ring picked by a bit mask. Larger lists go to layoutConcentric.
     */
    private static void layoutSmall(List<Bookmark> items)
    {

        if (items.size() > 5 - ( sideOccupied[0] ? 1 : 0) - ( sideOccupied[1] ? 1 : 0)) { layoutConcentric(items); return; }

        int gap = items.size() < 6 ? gutter * 5 / 3 : gutter;

        // Usable size after taking off (width + gap)/8 + gap when there is a gap, and the padding
        // on both sides; off centres vertically when maxA exceeds maxB.
        int maxA = (int) (width - (gap == 0 ? 0 : (width + gap) / 8 + gap) - padding*2);
        int maxB = (int) (height - (gap == 0 ? 0 : (width + gap) / 8 + gap) - padding*2);

        int off = maxA > maxB ?  (maxA - maxB)/2 :0 ;

        // Centre bubble at x 0 with radius (width + gutter)/2.
        bubbles.add(new Bubble( 0, off , (width + gutter) / 2));

        if (items.size() <= 1) return;

        double halfStep = Math.PI / 8;
        double sin = Math.sin(halfStep);

        // Tangency formula for eight equal slots, with a half step of π/8.
        double radius = (maxA * sin - padding) / (sin * 2 + 2);
        double centerOffset = maxA / 2 - radius;

        // bit masks of the used slots around the ring
        final byte places[][] = new byte[][] {
                {1, 5, 37, 85, 93, -35, -3, -1},
                {1, 65, 81, 85, 121, -37, -5, -1}
        };

        // The mask row follows rotation parity and the column follows items + blocked sides − 2; 3
        // items, no blocked side and rotation 0 give 5 (binary 101).
        byte current = places[rotation % 2][items.size()-2 + ( sideOccupied[0] ? 1 : 0  )  + ( sideOccupied[1] ? 1 :0  )   ];
        int count = (items.size()-1);

        // Each π/4 step reads the mask's low bit: 0 skips the slot and 1 places a bubble. With
        // mask 5, slot 0 is placed, slot 1 skipped and slot 2 placed; the mask is then 0, which
        // adds an extra π/4 skip after each placement. A negative mask is shifted as a
        // sign-extended int and narrowed back to byte, so ones keep coming in from the top and it
        // never reaches 0.
        for (double i = 0; i < Math.PI * 2 - halfStep && count > 0; i += Math.PI / 4) {

            if ((current & 1) != 1 && current != 0) {
                current >>>= 1;
            } else {
                // The ring starts at (7 − rotation)·π/divisor; divisor is 2 when both sides are
                // blocked or one side is blocked with four items, and 4 otherwise.
                int divisor = (sideOccupied[0] != sideOccupied[1] && items.size() == 4) || (sideOccupied[0] && sideOccupied[1]) ? 2 : 4;
                double angle2 = (7 - rotation) * Math.PI / divisor + i;

                int x = (int) Math.round(-Math.sin(angle2) * centerOffset);

                int y = (int) Math.round(-Math.cos(angle2) * centerOffset) + off;

                // Positions on a blocked side (y < 0 for [0], y > 0 for [1]) are dropped without
                // using up an item.
                if ((!sideOccupied[0] || y >= 0) && (!sideOccupied[1] || y <= 0)) {
                    // Ring bubbles get 5/3 of the eight-slot radius when there are fewer than six
                    // items.
                    bubbles.add(new Bubble(x, y, (int) (items.size() < 6 ? 5.0 * radius / 3.0 : radius)));
                    count--;
                }

                current >>>= 1;
                if (current == 0) i += Math.PI / 4;
            }
        }
    }

    /**
     * Lays bubbles out in vertical columns from left to right, then centres the strip on x = 0. A
     * non-zero sweep fixes the bubbles per column at |sweep|, and a negative one alternates
     * columns one short and packs them closer; sweep 0 sizes columns by size level through
     * ringSizeTable. The static width is overwritten with the strip width, and padding shrinks as
     * levels run out.
     */
    private static void layoutArc(int count, List<Bookmark> items, final int sweep) {

        // Column height: the pivot in landscape with a pivot, otherwise height less padding.
        int maxA = (int) ( (pivot != 0 && landscape) ? pivot : height - padding*2 );

        boolean asymmetric = sweep < 0;
        // Alternating columns sit sin 60° (about 0.866) of a cell apart, the column spacing of
        // touching circles in staggered columns, unless flatArcs is set.
        double shrink = asymmetric && !flatArcs ? Math.sin(Math.PI / 3) : 1.0;

        int steps = Math.abs(sweep);
        boolean flip = (steps & 1) != 0;
        int level = 5;
        int config[];
        // Items per size level sit in slots 1..5, with slot 0 unused. Without items the quotas
        // come from count alone, and with a fixed sweep every item stays at level 5.
        if (items == null) {
            config = new int[] {0, 100, Math.max(count/4,4),Math.max(count/3,3), Math.max(count/7,3), (steps == 0 ? Math.max(count/10, 2) : 100)};
        } else config = new int[] {0, 100, 0, 0, 0, 0};

        if (items != null) {
            // Level of each bookmark: (size − rotation)/temp + 1, clamped to 1..5. With maxCount 9
            // in compact mode temp is 1, so size 3 at rotation 0 is level 4.
            int temp = (maxCount + 1) / (compactMode ? 10 : 5);
            for (Bookmark bookmark : items) {
                config[Math.min(Math.max((bookmark.size - rotation) / temp + 1, 1), 5)]++;
            }
        }

        // width becomes the running x cursor, starting at |padding|.
        width = (int)Math.abs(padding);
        int radius = 0, sideShift = 0, segments = 0, segmentSize = 0, leftover = 0;

        while (count > 0) {
            // With sweep 0, empty levels are skipped downward, and padding shrinks by 15% per
            // skipped level.
            while (steps == 0 && config[level] == 0) {
                level--;
                padding *= 0.85F;
            }

            // Slots per column: 7 − ringSizeTable[rotation][level − 1], so at rotation 0, level 5
            // gives 2 large slots and level 1 gives 6.
            if (steps == 0)
                segments = 7-ringSizeTable[rotation][level-1];
            else segments = steps;

            int limit = segments;
            if (isCircular) {
                // On circular screens, columns near the end (fewer than two or three columns'
                // worth of items left) lose 2 or 1 slots; 10 items left with 6 slots give limit 4.
                if (count < segments * 2 && segments - sideShift > 3) limit = segments - 2;
                else if (count < segments*3 && segments - sideShift > 4) limit = segments-1;
            }

            // Radius such that segments bubbles and segments − 1 gaps fill the column: height 400,
            // 4 slots and padding 8 give (400 − 24)/4/2 = 47.
            radius =  (int) ((maxA - (segments - 1) * padding) / segments / 2f);

            if (config[level] > count) config[level] = count;

            int add;

            // Above the limit, items spread over ceil(n/limit) columns of ceil(n/columns) each,
            // with +0.999 acting as a ceiling: 10 items with limit 4 give 3 columns of 4.
            if (config[level] <= limit) add = config[level];
            else add = (int) (config[level] * 1f / (int)(config[level] * 1f / limit + 0.999) + 0.999);

            // On an alternating arc, a full column loses one slot on every other column.
            if (add == steps) add -= sideShift;

            count -= add;
            config[level] -= add;

            segmentSize = (int) (radius*2 + padding);

            // When this column's item parity matches the previous column's, its bubbles line up
            // with that column instead of falling between its bubbles, so the gap is widened from
            // shrink to a full cell.
            boolean even = (add & 1) == 0;
            if (flip == even) width = (int) (width + segmentSize * (1.0 - shrink));

            flip = even;

            // Centres the column vertically: the first bubble sits half a cell lower per unused
            // slot, so 4 slots with 3 items and a 100-pixel cell start 50 lower.
            int y = -maxA/2 + radius + (segments - add) * segmentSize / 2;

            while (true) {
                leftover = add - 1;
                if (add <= 0) break;
                // The bubble's left edge sits at the cursor.
                bubbles.add(new Bubble( width + radius,y,radius));
                y += segmentSize;
                add = leftover;
            }

            // Advances the cursor by a possibly shrunk cell; alternating arcs flip sideShift for
            // the next column.
            width = (int) (width + segmentSize * shrink);
            if (asymmetric) sideShift = 1 - sideShift;
        }

        // Adds the last column's right half plus a margin, so width spans the whole strip.
        width = (int) (width + (radius + (isCircular && leftover == segments ? segmentSize : padding)));

        for(Bubble b : Bubble.bubbles) {
            // Centres the strip on x = 0.
            b.x = -width / 2 + b.x;
        }
    }

    /**
     * Pages of up to 9 bubbles: a centre bubble touching four corner bubbles, with four edge
     * bubbles between the corners. More than 9 on a page switches to layoutDense.
     */
    private static void layoutCluster(List<Bookmark> items) {

        List<Integer> c= splitCounts(9, items);

        int shiftY = 0;
        int diameter;

        if (landscape) {
            diameter = Math.min(width, height);
        } else {
            int available = (pivot > 0 ? pivot : height );
            shiftY = inset && pivot == 0 ? -gutter / 4 : 0;
            // Portrait uses the pivot or the height; circular screens use 80% of it, or 90% when
            // inset.
            diameter = isCircular ? (inset ? 9 : 8) * available / 10 : available;
        }

        for (Integer count : c) {

            if (count>9) {
                layoutDense(items);
                return;
            }

            int smallest = diameter/7;
            // The corner radius grows from diameter/7 at rotation 0 to 2·diameter/9 at rotation 5;
            // diameter 630 gives 90 up to 140.
            int outer = smallest + rotation*(diameter*2/9 - smallest)/5;
            int half = diameter / 2;

            int r4 = (half - outer);
            // Corner centres sit at (±r4, ±r4), which is r4·√2 from the centre, so a centre bubble
            // touching them has radius r4·√2 − outer: half 315 and outer 90 give r4 225 and a
            // centre radius of 228.
            int center = (int)(Math.sqrt(r4 * 2 * r4) - outer);
            // Edge bubbles take half of the strip between the centre bubble and the edge: (315 −
            // 228)/2 = 43.
            int inner = (half - center)/2;
            int sum = inner + outer;
            int diff = outer - inner;

            // An edge bubble at (half − inner, 0) lies r4 and outer − inner from a corner centre
            // along the two axes. It overlaps that corner when (inner + outer)² exceeds r4² +
            // (outer − inner)², and its radius is then recomputed from the corner size.
            if (sum * sum > r4 * r4 + diff * diff) {
                 int span = outer * 2 - diameter;
                 inner = span * span / (outer * 16);
            }

            // Each radius loses half the padding, so bubbles that touched end up a padding apart.
            int r = (int)(padding/2f);
            int outerRadius = outer - r;
            int innerRadius = inner - r;
            bubbles.add(new Bubble( offset + scaleWithOffset(0) , shiftY + scaleX(0),  center - r ));
            count--;
            // Two passes of four: whichever set has the larger radius is added first. Corners sit
            // at (±(half − outer), ±(half − outer)); edges come left, then right, then the two on
            // the y axis.
            for (int i = 0; i < 2 && count > 0; i++) {
                for (int j = 0; j < 4 && count > 0; count--, j++) {
                    if ((outerRadius > innerRadius && i == 0) || (outerRadius <= innerRadius && i == 1)) {
                        bubbles.add(new Bubble(offset + scaleWithOffset( j % 2 == 0 ? outerRadius - half : half - outerRadius ), shiftY + scaleX(j < 2 ? half - outerRadius : outerRadius - half) , outerRadius   ));
                    } else {
                        bubbles.add(new Bubble(offset + scaleWithOffset( j == 0 ? innerRadius - half : j == 1 ? half - innerRadius : 0 ), scaleX( j == 2 ? half - innerRadius : j == 3 ? innerRadius - half : 0) + shiftY, innerRadius   ));
                    }
                }
            }

            if (offset > 0) offset += (pivot > 0 && landscape) ? height + gutter : width + gutter / (landscape ? 2 : 1);
        }
        if (offset>0) {
            offset -= (pivot > 0 && landscape) ? height + gutter : width + gutter / (landscape ? 2 : 1);
        }

        applyOffset();

    }

    /**
     * Square grid per page of batch × batch cells, where batch is 3 to 5 for rotation 0 to 5,
     * minus the four corner cells on circular screens. Unpaged runs build the whole grid, keep the
     * cells nearest the centre and sort them row by row.
     */
    private static void layoutDense(List<Bookmark> items) {

        // Circular screens add room for two cells in the size estimate; other screens take two
        // away.
        int extraRow = isCircular ? 2 : -2;

        int batch=(rotation/2)+3;
        List<Integer> counts = splitCounts(batch*batch  - (isCircular ? 4 : 0), items);

        int availableY = (pivot > 0 ? pivot : height) - (landscape ? (int) padding : (int)padding*2);
        int crossSize = pivot > 0 ? height : width;

        int offsetX = (-(landscape ? crossSize : availableY)) / 2;

        int offsetY = 0;
        if (pivot > 0) {
            if (inset) offsetY = (availableY - crossSize) / 4;
            else if (landscape) offsetY = (int)(availableY  - crossSize - gutter + padding*2) / 2;
        }

        offsetX += offsetY ;

        int offsetYY = (availableY)/2 + (landscape  && pivot == 0 ? (int)(availableY - crossSize + padding)/2 : 0);

        for (Integer count : counts) {

            // Cells per side: floor(√(count + 1 + extraRow) + 1); 9 items give 3 on a rectangular
            // screen and 4 on a circular one.
            int batches = (int)(Math.sqrt(count + 1 + extraRow) + 1);

            // The radius comes from cells plus gaps filling the available length: (length −
            // padding·(batches − 1))/batches/2. In landscape, rows and columns can get different
            // radii.
            int radius = (landscape && pivot == 0 ? (int)((crossSize - padding*(batches-1)) / batches) : (int)((availableY - padding*(batches -1)) / batches)) / 2;
            int rowRadius = landscape ?  (int)((availableY - padding*(batches-1)) / batches) / 2 : radius;
            int colRadius = landscape && pivot > 0 ?  (int)((crossSize - padding*batches) / batches) / 2 : radius;

            int startY = landscape ? (pivot > 0 ? 0 : height - width) / 2 + rowRadius : radius;
            int startX = landscape ? (pivot == 0 ? 0 : height - width) / 2 + colRadius : radius;

            // Rows and columns continue until the cell centre passes a quarter radius short of the
            // far edge. count only goes down for negative layout types, so positive types fill the
            // whole grid and trim it afterwards.
            for (int y = startY; y <= availableY - rowRadius + rowRadius * 3/4 && count > 0; y = (int) (y + (rowRadius*2 + padding))) {
                for (int x = startX; x <= (landscape ? crossSize : availableY) - colRadius + colRadius *3/4 && count > 0; x = (int) (x + (colRadius*2+padding))) {
                    // On circular screens a cell is kept when its column or its row lies between
                    // the first and the last, which drops the four corner cells.
                    if (!isCircular || ((x > radius) && (x < (availableY - radius*3/2))) || ((y > startY) && (y < (availableY - rowRadius * 3 / 2)))) {
                        bubbles.add(new Bubble(offset + x + offsetX, y - offsetYY, radius));
                        if (layoutType < 0) count--;
                    }
                }

            }

            if (offset > 0) offset += (pivot > 0 && landscape) ? height + gutter : width + gutter / (landscape ? 2 : 1);
        }

        // Paged grids stop here: the pages are spread out, and neither sorted nor trimmed.
        if (offset>0) {
            offset -= (pivot > 0 && landscape) ? height + gutter : width + gutter / (landscape ? 2 : 1);
            applyOffset();
            return;
        }

        // Orders cells by |x| + |y|, so the subList below keeps those nearest the centre.
        Collections.sort(bubbles, new Comparator<Bubble>() {
            @Override
            public int compare(Bubble b1, Bubble b2) {
                return  ( Math.abs(b1.x) + Math.abs(b1.y) - Math.abs(b2.x) - Math.abs(b2.y) );
            }
        });
        // With fewer cells than items, subList throws IndexOutOfBoundsException and every cell is
        // kept.
        try {
            // drop the grid cells that are not needed, keeping the ones closest to the centre
            bubbles.subList(items.size(), bubbles.size()).clear();
        } catch (Exception e) { }

        Collections.sort(bubbles, new Comparator<Bubble>() {
            @Override
            public int compare(Bubble b1, Bubble b2) {
                // Row-major key y·10000 + x: descending true sorts it increasing and false
                // decreasing; (10, 20) has key 200010.
                return ((b1.x + b1.y * 10000 - b2.x - b2.y * 10000) * (descending ? 1 : -1));
            }
        });

    }


    /**
     * A large centre bubble with up to 12 more, split between the negative-y and positive-y halves
     * by the routing table. More than 13 items, or useTable off, switch layoutType to 18 and use
     * layoutFallback.
     */
    private static void layoutTable(List<Bookmark> items) {
        int count = items.size();
        if (count > 13 || !useTable) {
            layoutType = 18;
            layoutFallback(items);
            return;
        }

        // Patterns per half-screen, [orientation][bubbles in the half] = {x, y offset, radius} in
        // thousandths. An entry whose x isn't 0 gives a mirrored pair, so [2] = {145, 145, 145} is
        // two bubbles.
        int array[][][][] = new int[][][][] {
                {
                        {},
                        {
                                {0,160,160}
                        },
                        {
                                {145,145,145}
                        },
                        {
                                {230,121,121},{0,199,121}
                        },
                        {
                                {281,103,103},{103,204,103}
                        },
                        {
                                {313,89,89},{172,194,89},{0,231,89}
                        },
                        {
                                {336,77,77},{222,180,77},{77,236,77}
                        }
                },

                {
                        {},
                        {
                                {0,160,160}
                        },
                        {
                                {160,160,160}
                        },
                        {
                                {279,141,141},{0,179,141}
                        },
                        {
                                {328,115,115},{115,205,115}
                        },
                        {
                                {360,96,96},{190,189,96},{0,224,96}
                        },
                        {
                                {379,84,84},{249,193,84},{84,236,84}
                        }
                },

        };

        // how many bubbles go to the upper half, by count and rotation
        int routing[][] = new int[][]{
                new int[]{0, 0, 0, 0, 0, 0},
                new int[]{0, 0, 0, 1, 1, 1},
                new int[]{0, 0, 1, 1, 2, 2},
                new int[]{0, 0, 1, 2, 3, 3},
                new int[]{0, 1, 2, 2, 3, 4},
                new int[]{0, 1, 2, 3, 4, 5},
                new int[]{0, 2, 3, 4, 5, 6},
                new int[]{1, 2, 3, 4, 5, 6},
                new int[]{2, 3, 4, 4, 5, 6},
                new int[]{3, 4, 4, 5, 5, 6},
                new int[]{4, 4, 5, 5, 6, 6},
                new int[]{5, 5, 5, 6, 6, 6},
                new int[]{6, 6, 6, 6, 6, 6},
        };


        // Orientation row 0 on circular screens and 1 otherwise; the second half switches to 1
        // when height is less than width.
        int orientationIndex = isCircular ? 0 : 1;
        // The centre bubble sits diam/80 above 0 with radius diam/2 less that amount; height 400
        // and no padding give y −5 and radius 195.
        int diam = (int)(height + padding);
        int topY = -(diam)/5/16;
        bubbles.add(new Bubble(0, topY, diam/2 + topY));


        if (count < 2) return;

        int side = -1;
        int rings = count - 1;
        // Bubbles in the first (negative-y) half, by count − 1 and rotation; the rest go to the
        // positive-y half.
        int batch=routing[rings][rotation];
        // Balanced: after the centre item, up to 6 items under size 5 and up to 6 over size 5 are
        // counted. The first half gets at least the second count and the second half at least the
        // first, and the second half wins when they conflict.
        if (balanced) {
            int cLower = 0, cUpper = 0;
            for (int i = 1; i < items.size(); i++) {
                int size = items.get(i).size;

                if (cUpper < 6 && size < 5)  cUpper++;
                else if (cLower < 6 && size > 5) cLower++;
            }
            if (batch < cLower) batch = cLower;
            if (rings - batch < cUpper) batch = rings - cUpper;
        }

        while (rings > 0) {
            // Each entry is inserted right and then left at insertAt, and insertAt moves past only
            // the left one, so later entries land between them. Each half therefore ends up
            // ordered by x; the five-bubble row gives −313, −172, 0, 172, 313.
            int insertAt = bubbles.size();

            for (int item[] : array[orientationIndex][batch]) {
                int rowSpan = side * diam;
                // y lies (180 + offset)/1000 of diam from the centre, with the sign of the side.
                bubbles.add(insertAt,new Bubble(width * item[0] / 1000, ( 180 + item[1]) * rowSpan / 1000, (int)(width * item[2] / 1000 - padding)));
                if (item[0] != 0 ) bubbles.add(insertAt,new Bubble(-width * item[0] / 1000, ( 180 + item[1]) * rowSpan / 1000, (int)(width * item[2] / 1000 - padding)));
                insertAt++;
            }

            // The second pass takes the remaining items; after it, batch and rings become 0, so at
            // most two passes run.
            batch = rings - batch;
            if (height < width) orientationIndex = 1;
            rings = batch;
            side = 1;
        }

    }

    /**
     * Fixed arrangements for up to 19 items (8 fewer on circular screens, 2 more when wider than
     * tall): a large centre bubble plus positions from array chosen through the sets tables;
     * otherwise layoutDense.
     */
    private static void layoutFallback(List<Bookmark> items) {

        int mw = 5*height/18;

        boolean wide = height < width;

        int diam = (int)(height + padding);

        // Base radius: diam − 5·height/18, divided by 4; the other sizes are fractions of it or of
        // the width.
        int radius = (diam - mw) / 4;
        int xxxC = radius * 84 / 100;
        int xx = radius * 55 / 100;
        int x7 = radius * 72 / 100;
        int x6 = width / 6;
        int x9 = width / 8;

        // Rows are {x, distance from the top or bottom edge, radius}.
        int array[][] = new int[][] {
                new int[] {0, radius, radius},
                new int[] {radius, radius, radius},
                new int[] {x6 * 2, radius, x6},
                new int[] {(int) (Math.sqrt(xxxC * radius) * 2), radius * 2 - xxxC, xxxC},
                new int[] {0, radius * 2 - xx, xx},
                new int[] {xx, xx, xx},
                new int[] {xx * 2, radius * 2 - xx, xx},
                new int[] {xx * 3, xx, xx},
                new int[] {0, xx, xx},
                new int[] {xx, radius * 2 - xx, xx},
                new int[] {xx * 2, xx, xx},
                new int[] {xx * 3, radius * 2 - xx, xx},
                new int[] {xx * 4, xx, xx},
                new int[] {0, radius * 2 - x7, x7},
                new int[] {x7 * 2, radius * 2 - x7, x7},
                new int[] {xxxC, radius * 2 - xxxC, xxxC},
                new int[] {0, radius, x6},
                new int[] {x9, radius, x9},
                new int[] {x9 * 3, radius, x9}
        };

        // each code is quadrant * 100 + index into array
        int sets[][] = new int[][] {
                {100}, {100, 300}, {101, 201, 300}, {101, 201, 301, 401}, {102, 116, 202, 301, 401},
                {102, 116, 202, 302, 316, 402}, {118, 117, 217, 218, 302, 316, 402},
                {118, 117, 217, 218, 318, 317, 417, 418}, {107, 105, 205, 207, 106, 104, 206, 301, 401},
                {107, 105, 205, 207, 106, 104, 206, 302, 316, 402},
                {107, 105, 205, 207, 106, 104, 206, 318, 317, 417, 418},
                {107, 105, 205, 207, 106, 104, 206, 306, 304, 406, 305, 405},
                {107, 105, 205, 207, 106, 104, 206, 306, 406, 307, 305, 405, 407},
                {107, 105, 205, 207, 106, 104, 206, 306, 304, 406, 307, 305, 405, 407},
                {107, 105, 205, 207, 106, 104, 206, 311, 309, 409, 411, 312, 310, 410, 412},
                {107, 105, 205, 207, 106, 104, 206, 311, 309, 409, 411, 312, 310, 308, 410, 412},
                {112, 110, 210, 212, 111, 109, 209, 211, 311, 309, 409, 411, 312, 310, 308, 410, 412},
                {112, 110, 108, 210, 212, 111, 109, 209, 211, 311, 309, 409, 411, 312, 310, 308, 410, 412}
        };
        int circularSets[][] = new int[][] {
                new int[0], new int[0], {115, 215, 300}, {115, 215, 315, 415}, {114, 113, 214, 315, 415},
                {114, 113, 214, 314, 313, 414}, {111, 109, 209, 211, 314, 313, 414},
                {111, 109, 209, 211, 311, 309, 409, 411}, {108, 111, 109, 209, 211, 311, 309, 409, 411},
                {108, 111, 109, 209, 211, 311, 309, 409, 411, 308}, new int[0], new int[0]
        };
        int wideSets[][] = new int[][] {
                new int[0], new int[0], {100, 301, 401}, {115, 215, 301, 401}, {115, 215, 303, 300, 403},
                {114, 113, 214, 303, 300, 403}, {111, 109, 209, 211, 303, 300, 403}, new int[0], new int[0], new int[0],
                {108, 111, 109, 209, 211, 311, 309, 411, 409, 310, 410},
                {108, 111, 109, 209, 211, 311, 309, 411, 409, 310, 308, 410}
        };

        // The limit is 19, less 8 on circular screens, plus 2 when wide.
        int limit = 19 - (isCircular ? 8 : 0) + (wide ? 2 : 0);
        int count = items.size();

        if (count > limit) {
            layoutType = 5;
            layoutDense(items);
            return;
        }

        int topY = -diam / 5 / 16;
        int half = diam / 2;

        bubbles.add(new Bubble(0, topY, half + topY));

        if (count < 2) return;

        int currentSet[] = new int[0];
        // Tables indexed by count − 2 are tried in order: wide screens, circular screens, then the
        // general one. An empty row means no arrangement there, and an empty final choice falls
        // back to layoutDense.
        if (wide && 12 > count - 2) currentSet = wideSets[count - 2];
        if (isCircular && currentSet.length==0 && 12 > count - 2) currentSet = circularSets[count - 2];
        if (currentSet.length==0 && 18 > count - 2) currentSet = sets[count - 2];

        if (currentSet.length == 0) {
            layoutType = 5;
            layoutDense(items);
            return;
        }

        int maxItems = currentSet.length;

        for (int i = 0; i < maxItems; i++) {
            int item[] = array[currentSet[i] % 100];
            int quadrant = currentSet[i]/100;
            // Quadrant 1 is (−x, top + y), 2 is (x, top + y), 3 is (−x, bottom − y) and 4 is (x,
            // bottom − y); code 116 is row 16 {0, radius, x6}, placed at x 0 and a radius below
            // the top edge.
            switch (quadrant) {

                case 4: bubbles.add(new Bubble(             item[0] , half - item[1], (int)(item[2] - padding)));
                        break;
                case 3: bubbles.add(new Bubble(-             item[0] , half - item[1], (int)(item[2] - padding)));
                        break;
                case 2: bubbles.add(new Bubble(             item[0] , -diam / 2 + item[1], (int)(item[2] - padding)));
                        break;
                case 1: bubbles.add(new Bubble(-             item[0] , -diam / 2 + item[1], (int)(item[2] - padding)));
                        break;
            }
        }

    }
    //endregion

    //region layoutBands

    private static void layoutBands(List<Bookmark> items) {

        // Bubbles in bands along the top, right, bottom and left edges, cCount slots each, around
        // a central bubble. Fewer than 7 items on a non-circular screen use three slots and only
        // the top and right bands.
        int count = items.size();

        int hasMore = (isCircular ? 4 : 0);

        int cCount;
        float scale;
        if (!isCircular && count < 7) {
            cCount = 3;
            scale = 1f;
        } else {
            // Slots per side come from the item count, plus 4 on circular screens, with at least
            // 4; 14 items on a rectangular screen give 16/4 + 1 = 5. Circular screens that need
            // more than 5 go to layoutDense.
            cCount = Math.max(4, (count + 2 + hasMore) / 4 + 1);
            if (cCount > 5 && isCircular) {layoutDense(items);return;}
            scale = 2f;
        }

        float shortest = Math.min(height, width);
        // cCount bubbles and cCount − 1 gaps fill the shorter side: 400 pixels, 5 slots and
        // padding 10 give radius 36.
        float radius = ((shortest - (cCount - 1) * padding) / cCount) / 2f;

        // Centre radius: half of what is left after one band (scale 1) or two bands (scale 2) with
        // their padding; 400 − 144 − 20 gives 118.
        float acc = (shortest - scale * 2f * radius - scale * padding) / 2f;
        float diameter = radius * 2 + padding;
        // Circular screens start one cell in, so the corner slots stay empty.
        float startPieLeft = isCircular ? diameter : 0f;
        float startTop = landscape ? (scale == 1f ? 0f : diameter) : startPieLeft;

        int base = (inset ? width - height : 0) / 2;
        int base2 = (landscape ? height - width : 0) / 2;

        // The centre bubble sits at the origin for scale 2; for scale 1 it moves to x −(width or
        // height)/2 + acc, just below the top band.
        bubbles.add(new Bubble((int) (scale == 1f ? -(landscape ? width : height) / 2f + acc : 0f), scale == 1f ? (int) (-height / 2f + radius * 2 + acc + padding + base2) : 0, (int) (acc) ));

        // Top band. The side counts are trimmed so corner slots are not filled twice, and the
        // cursor keeps advancing after the items run out.
        int topCount = cCount - (!isCircular && (!landscape || scale != 2f) ? 1 : 2);
        float x2 = radius + startTop;
        while (topCount-- > 0) {
            if (count-- > 0) {
                bubbles.add(new Bubble( (int) (-width / 2f + x2 + base), (int) (-height / 2f + radius), (int) radius));
            }
            x2 += diameter;
        }

        // Right band, from top to bottom.
        int rightCount = cCount - (isCircular ? 2 : !landscape && scale != 1f ? 1 : 0);
        float y2 = radius + startPieLeft;
        while (rightCount-- > 0) {
            if (count-- > 0) {
                bubbles.add(new Bubble((int) (width / 2f - radius), (int) (-height / 2f + y2 + base2), (int) (radius)));
            }
            y2 += diameter;
        }
        if (scale==1f) return;

        // Bottom band, from right to left; in landscape it continues from the last top position.
        int bottomCount = cCount - (!landscape && !isCircular ? 1 : 2);
        float x3 = landscape ? x2 - diameter : height - radius - startTop;
        while (bottomCount-- > 0) {
            if (count-- > 0) {
                bubbles.add(new Bubble((int) (- width / 2f + x3 + base), (int) (height / 2f - radius), (int) radius));
            }
            x3 -= diameter;
        }

        // Left band, from bottom to top.
        int leftCount = cCount - (isCircular ? 2 : landscape ? 0 : 1);
        float y3 = landscape ? y2 - diameter : height - radius - startPieLeft;
        while (leftCount-- > 0) {
            if (count-- > 0) {
                bubbles.add(new Bubble((int) (-width / 2f + radius), (int) (-height / 2f + y3 + base2), (int) radius));
            }
            y3 -= diameter;
        }
    }
    //endregion

    //region Layouts
    public static boolean computeLayout(String test, List<Bookmark> items, boolean useRefinements, int lastRadius, int targetCount, AsyncTask task) {

        // An empty list gives an empty layout; a null list skips the layout and goes straight to
        // the test string.
        if (items != null && items.size() < 1) {
            Bubble.bubbles = new ArrayList<>();
            return true;
        }

        // A '#'-separated test string whose entry count matches the items replaces the
        // computation, but only for layoutType 2; otherwise tt stays null and the layout is
        // computed.
        String tt[] = null;
        if (items != null)
            if (layoutType != 2) tt = null;
            else if (test != null && (tt = test.split("#")).length != items.size()) tt = null;
        if (items != null && tt == null) {

            bubbles = new ArrayList<Bubble>();

            int count = items.size();

            int oldHeight = height;
            int oldWidth = width;
            int wBonus = gutter;

            // Takes the gutter off width (half of it in landscape without a pivot) and off height
            // (half when inset or in landscape without a pivot) for the length of the layout.
            width  = oldWidth  - wBonus/(landscape && pivot == 0 ? 2 : 1);
            // Negative layout types page their groups: the first page centres at half the width,
            // or half the old height in landscape with a pivot.
            offset = layoutType < 0 ?  (pivot == 0 || !landscape  ? width/2 : oldHeight/2) : 0;
            height = oldHeight - wBonus/(!inset && (!landscape || pivot != 0) ? 1 : 2);

            if (mode != 0 && layoutType != 2) {
                // snap the angle to steps of pi/36
                angle = (float) (Math.round(angle * 36.0F / Math.PI) * Math.PI / 36.0);

                // Sorts the caller's list in place by key, largest first, where the key is the id
                // when the id is negative and the size otherwise: sizes 7 and 3 and an id of −1
                // come out as 7, 3, −1.
                if (count > 1) {
                    Collections.sort(items, new Comparator<Bookmark>() {
                        @Override
                        public int compare(Bookmark b1, Bookmark b2) {
                            return -Integer.compare(b1.getId() < 0 ? (int) b1.getId() : b1.getSize(), b2.getId() < 0 ? (int) b2.getId() : b2.getSize());
                        }
                    });
                }

            }

            // The pivot loses the gutter (half of it when inset) and is not put back at the end.
            if (pivot > 0) pivot -= wBonus/(inset ? 2 : 1);

            boolean packCircles = false;

            // A single item with a positive type uses packing; negative types choose by absolute
            // value.
            switch (count == 1 && layoutType > 0 ? 2 : Math.abs(layoutType)) {
                case 2: {
                    packCircles = true;
                    break;
                }

                case 3: {
                    layoutConcentric(items);
                    break;
                }

                case 4: {
                    layoutBands(items);
                    break;
                }

                case 5: {

                    // Case 5 is the square grid on the plain screen and the rotated packed grid
                    // otherwise; case 6 packs staggered rows.
                    if (mode == 0) {

                        layoutDense(items);

                    } else {
                        layoutPacked(items,false);
                    }

                    break;
                }

                case 6: {
                    layoutPacked(items,true);
                    break;
                }

                case 7: {
                    // The arc cases differ only in sweep: a positive sweep fixes the bubbles per
                    // column, a negative one alternates, and 0 follows size levels (case 9 passes
                    // the items for them).
                    layoutArc(count,null, 4);
                    break;
                }

                case 8: {
                    layoutArc(count,null, -4);
                    break;
                }

                case 9: {
                    layoutArc(count,items,0);
                    break;
                }
                case 10: {
                    layoutArc(count,null,0);
                    break;
                }

                case 11: {
                    layoutArc(count,null, 3);
                    break;
                }

                case 12: {
                    layoutArc(count,null,2);
                    break;
                }

                case 13: {
                    layoutArc(count,null,-3);
                    break;
                }


                case 14: {
                    // Rotated modes with 27 or more items use packing instead of rings.
                    if (mode != 0 && count >= 27) packCircles = true; else layoutRings(items);
                    break;
                }

                case 15: {
                    layoutArc(count,null,rotation/2+2);
                    break;
                }

                case 16: {
                    layoutArc(count,null,-2-rotation/2);
                    break;
                }

                case 17: {
                    layoutCluster(items);
                    break;
                }

                case 18: {
                    layoutTable(items);
                    break;
                }


                case 20: {
                    layoutSmall(items);
                    break;
                }

                case 21: {
                    layoutPolygon(items);
                    break;
                }

                // Other values leave bubbles empty, and the call still returns true.
                default:
                    break;
            }

            // Fixed layouts end here. width gets the gutter back, keeping any widening made by
            // applyOffset or layoutArc, and height is reset.
            if (!packCircles) {
                width  += wBonus/(landscape && pivot == 0 ? 2 : 1);
                height = oldHeight;
                return true;
            }

            double area;

            // Area per unit of size for the packing: the screen area over max(targetCount, 5),
            // over π and over a spacing factor. 400 × 400 with target 10 and no padding gives ≈
            // 3773, so size 4 starts at radius ≈ 123. Circular fixed-count screens mix a square
            // part with the extra width.
            if (isCircular && fixedCount) {
                float divisor = Math.max(targetCount + 0f, 5f);
                double spacing = padding / 100f + 1.4f;
                double perItem = height * 1f * width / divisor / Math.PI / spacing;
                area = (height * (height * Math.PI * width / 4.0 / divisor / Math.PI / spacing) + (width - height) * perItem) / width;
            } else {
                area = height * 1f * width / Math.max(targetCount + 0f, 5f);
                area = area / Math.PI / (padding / 100f + 1.35f);
            }

            circleMode = fixedCount && isCircular && width < height *10/9;
            // Packing stops shrinking once area drops below a third of its starting value.
            double globalMin = area/3;
            layoutDone = false;

            // Landscape with a pivot packs into the pivot as the height.
            if (landscape && pivot > 0) height = pivot;
            // alternate between turning the angle and shrinking the area until everything fits
            boolean turned = false;
            while (!layoutDone)
            {
                // Each pass rebuilds the list. Every Bubble(int) places itself against the bubbles
                // already added and against the static bounds and search state, so items must be
                // added in order.
                bubbles = new ArrayList<Bubble>();
                layoutDone = true;
                int k = 0;
                for (Bookmark b : items) {
                    // Cancellation clears the result, restores the sizes and reports false.
                    if (task != null  && task.isCancelled()) {
                        reset();
                        width  += wBonus/(landscape && pivot == 0 ? 2 : 1);
                        height = oldHeight;
                        return false;
                    }

                    // Radius √(size × area) less half the padding; the last item uses lastRadius
                    // when that is positive.
                    double s = (k == items.size() - 1 && lastRadius > 0) ? lastRadius : Math.sqrt(b.getSize()*area) - padding/2f;
                    bubbles.add(new Bubble((int) Math.round(s)));
                    // A failed placement first turns the angle by angleStep. The next failure
                    // turns it back and shrinks area by 10%, and padding too with refinements, so
                    // the area goes 3773, then 3396, then 3056.
                    if (!layoutDone) {
                        if (!turned) {
                            angle += angleStep;
                            turned = true;
                        } else {
                            area = area*0.9;
                            if (useRefinements) padding = (float) (padding * 0.90);
                            angle -= angleStep;
                            turned = false;
                        }

                        // Below a third of the starting area the pass is accepted as it stands,
                        // and items after the failed one are left out.
                        if (area < globalMin) {
                            // With lastRadius, the loop below replaces the failed bubble.
                            if (lastRadius == 0) bubbles.remove(bubbles.size() - 1);
                            layoutDone = true;
                        }
                        break;
                    }
                    k++;
                }
            }

            // With lastRadius set, the last bubble is replaced by one of radius lastRadius,
            // shrinking 20% per round (50, 40, 32), until a placement leaves layoutDone true.
            layoutDone = lastRadius == 0;
            while (!layoutDone) {
                layoutDone = true;
                bubbles.remove(bubbles.size() - 1);
                // If the removed bubble held the minimum, the index falls back to the one before
                // it; minX and minY themselves stay unchanged.
                if (minXIndex > bubbles.size()-1) minXIndex = prevMinXIndex;
                if (minYIndex > bubbles.size()-1) minYIndex = prevMinYIndex;
                bubbles.add(new Bubble(lastRadius));
                lastRadius = lastRadius * 80/100;
            }

            // Fills the area and centres the packing on the origin.
            scaleToFit();
            width  += wBonus/(landscape && pivot == 0 ? 2 : 1);
            height = oldHeight;
            return true;
        }

        // No computed layout: without a test string the result is cleared and false is returned.
        // With one, each non-empty '#' entry 'x,y,r' becomes a bubble, as in '0,0,50#100,0,30';
        // Integer.parseInt throws NumberFormatException for a part that isn't a number.
        if (test == null)
        {
            reset();
            return false;
        }
        else
        {
            bubbles = new ArrayList<Bubble>();
            if (tt == null) tt = test.split("#");
            for (String t: tt)
            {
                if (!t.isEmpty()) {
                    String data[] = t.split(",");
                    bubbles.add(new Bubble(Integer.parseInt(data[0]), Integer.parseInt(data[1]), Integer.parseInt(data[2])));
                }
            }
            return true;
        }
    }


    /**
     * Lays the items on a rectangular grid (first pass) or a staggered grid (secondPass) rotated
     * by angle. The grid is computed in 50× units and then scaled and centred by normalizeLayout.
     */
    static void layoutPacked(List<Bookmark> items, boolean secondPass) {
        int count = items.size() - (mode>0 ? 1 : 0);
        int sideW;
        int sideH;

        // With more than four items and a first item that isLast, that item gets its own bubble in
        // a strip at the right (wide screens) or top (tall screens), and the grid uses the rest;
        // 600 × 400 reserves min(200, 200) = 200 pixels. The sizes are restored before
        // normalising.
        if (count > 4 && items.get(0).isLast()) {
            count-=1;
            if (width > height) {
                sideW = Math.min(height / 2, width / 3);
                int centerRadius = (int)((sideW - padding/2f)/2f);
                bubbles.add(new Bubble(width - centerRadius - width/2, 0, centerRadius));
                width-=sideW;
                sideH = 0;
            } else {
                sideH = Math.min(width / 2, height / 3);
                int centerRadius = (int)((sideH - padding/2f)/2f);
                bubbles.add(new Bubble(0, centerRadius - height/2, centerRadius));
                height-=sideH;
                sideW = 0;
            }
        } else {
            sideW = 0;
            sideH = 0;
        }

        boolean wide = width > height;
        int shortSide = wide ? height : width;
        int longSide = wide ? width : height;

        double sin = Math.abs(Math.sin(-angle));
        double cos = Math.abs(Math.cos(-angle));

        // size of the grid area measured along the rotated axes
        int spanX;
        int spanY;
        // Largest box that, rotated by angle, fits in width × height. From width = X·cos + Y·sin
        // and height = X·sin + Y·cos it follows that X = (width·cos − height·sin)/(cos² − sin²),
        // and angle 0 gives width and height. Near 45° (cos² = sin²), or when the short side is
        // too small for that box, half the short side over sin or cos is used.
        if (!(shortSide < sin * 2 * cos * longSide) && !(Math.abs(sin - cos) < 1e-10)) {
            double denominator = cos * cos - sin * sin;
            spanX = (int) ((width * cos - height * sin) / denominator);
            spanY = (int) ((height * cos - width * sin) / denominator);
        } else {
            double half = shortSide / 2f;
            spanX = (int) (wide ? half / sin : half / cos);
            spanY = (int) (wide ? half / cos : half / sin);
        }

        // Staggered rows sit √3/2 of a cell apart.
        double parameter = secondPass ?  0.8660253882408142 : 1;
        double downShift = secondPass ?  0.5 : 0; // every other row is shifted by half a cell

        // Lengths are scaled by 50; the radius below scales padding by 50 too, and normalizeLayout
        // brings the result back to screen size.
        int areaY = spanY * 50;
        int areaX = spanX * 50;

        int cellSize;
        try {
            if (secondPass) {
                // Staggered grid: the cell size comes from a quadratic in the column count that
                // accounts for the half-cell shift and the shorter row pitch.
                double root = Math.sqrt(downShift * downShift + areaX * count * 4 / (areaY / parameter));
                cellSize = (int) (areaX * 2 / (downShift + root));
            } else {
                // Square cells of size √(areaX·areaY/count): 20000 × 20000 with 4 items gives
                // 10000, a 2 × 2 grid.
                cellSize = (int) (areaY / Math.sqrt(areaY * 1f * count / areaX));
            }
        } catch (Exception e) {
            e.printStackTrace();
            cellSize = 2;
        }

        int cols;
        int rows;
        try {
            // A zero cellSize makes the integer division throw ArithmeticException, and a 2 × 2
            // grid is used instead.
            cols = areaX / cellSize;
            rows = (int) (areaY / parameter / cellSize - (1.0 - parameter));
        } catch (Exception e) {
            e.printStackTrace();
            cols = 2;
            rows = 2;
        }

        // grow the grid by a column or a row until every item has a cell
        while ((cols - downShift) * rows < count) {
            // Compares the cell size of one more column with that of one more row. A column is
            // added when only the column option fits, when both fit and it gives the larger cell,
            // or when neither fits and it gives the smaller cell; otherwise a row is added. The
            // other dimension is then trimmed while the grid still fits.
            double widerCols = cols + 1 - downShift;
            boolean colsFit = widerCols * rows >= count;
            boolean rowsFit = (cols - downShift) * (rows + 1) >= count;
            cellSize = (int) (areaY / ((rows - parameter + 2.0) * parameter));
            double candidateCell = areaX / (cols + 1 + downShift);
            boolean widerCell = candidateCell > cellSize;

            if (colsFit && rowsFit && widerCell || colsFit && !rowsFit || !colsFit && !rowsFit && !widerCell) {
                cellSize = (int) candidateCell;
                while ((rows - 1) * widerCols >= count) {
                    rows--;
                }
                cols++;
            } else {
                while ((cols - 1 - downShift) * (rows + 1) >= count) {
                    cols--;
                }
                rows++;
            }
        }

        // Radius: half a cell less half the scaled padding.
        int bubbleRadius = (int) ((cellSize - padding * 50f) / 2f);
        int skip;
        int shift;
        int skipIndex = -1;

        if (secondPass) {
            // Staggered rows alternate between cols and cols − 1 cells, and shift 1 makes the
            // first row the short one. Three rows of 4 hold 3 + 4 + 3 = 10 with shift 1, or 4 + 3
            // + 4 = 11 otherwise; an even number of rows holds (cols − 0.5)·rows.
            int oddRows = rows % 2;
            int total;
            if (oddRows == 1) {
                double half = rows / 2f;
                total = (int) (Math.ceil(half) * (cols - 1) + Math.floor(half) * cols);
                if (total == count) {
                    shift = 1;
                } else {
                    total = (int) ((cols - 1) * Math.floor(half) + cols * Math.ceil(half));
                    shift = 0;
                }
            } else {
                total = (int) ((cols - 0.5F) * rows);
                shift = 0;
            }

            // Empty cells, all taken from the last row, which moves right by skip half-cells to
            // centre it.
            skip = total - count;
            int nextRows = rows + 1;
            int rowLength = cols - (nextRows + shift) % 2;

            // A half-cell shift lines up with the stagger only for matching parity. These branches
            // drop a last row left fully empty, flip which rows are short, or leave one cell of
            // the last row empty (skipIndex, covered by the extra count).
            if (skip > 0) {
                int skipOdd = skip % 2;
                int rowOdd = rowLength % 2;
                if (skipOdd != rowOdd || skipOdd == 1) {
                    if (skip == rowLength) {
                        rows--;
                        skip = 0;
                    } else if (oddRows == 1) {
                        if (skipOdd == 1) {
                            shift = 1 - shift;
                            skip += shift != 0 ? -1 : 1;
                        }
                    } else if (skipOdd == 1) {
                        if (rowOdd == 0) {
                            shift = 1 - shift;
                            skip += shift == 0 ? 1 : -1;
                            rowLength = cols - (nextRows + shift) % 2;
                        } else {
                            skip--;
                        }
                        // leave one cell of the last row empty
                        skipIndex = 1 + (rowLength - skip) / 2;
                        count++;
                    }
                }
            }
        } else {
            skip = cols * rows - count;
            shift = 0;
        }

        double rsin = Math.sin(-angle);
        double rcos = Math.cos(-angle);

        int ma = Integer.MIN_VALUE, mir = Integer.MAX_VALUE;
        int mir2 = Integer.MAX_VALUE, ma2 = Integer.MIN_VALUE;

        for (int row = 0; row < rows && count > 0; row++) {
            for (int col = 0; col < cols - shift && count > 0; col++) {
                // x is the column times the cell, plus half a cell per empty cell on the last row
                // and per shift.
                double x = col * cellSize + ((row == rows - 1 ? skip : 0) + shift) * cellSize / 2f;
                double y = row * cellSize * parameter;

                // Rotation by −angle about the first cell.
                int plusX = (int) (x * rcos - y * rsin);
                int plusY = (int) (x * rsin + y * rcos);

                if (plusX < mir) mir = plusX;
                if (plusY < mir2) mir2 = plusY;
                if (plusX > ma) ma = plusX;
                if (plusY > ma2) ma2 = plusY;

                // count reaches 1 at the final cell, so the cell whose remaining count equals
                // skipIndex gets no bubble.
                if (skipIndex != count) {
                    bubbles.add(new Bubble(plusX, plusY, bubbleRadius));
                }
                count--;
            }
            if (secondPass) shift = 1 - shift;
        }

        // Restores the sizes narrowed for the side strip; normalizeLayout then fits the grid into
        // what the strip leaves and skips the strip's own bubble.
        height += sideH;
        width += sideW;

        normalizeLayout(mir, ma, mir2, ma2, bubbleRadius, sideW, sideH);
        if (mode>0) bubbles.add(new Bubble( (width)/2 - mode, -height/2 + mode, mode));
    }

    /**
     * Splits items into pages of at most max by size group, largest sizes first, for the layouts
     * that lay out one group per page.
     */
    public static List<Integer> splitCounts(int max, List<Bookmark> items) {

        // Rotated modes, fixed counts with positive types and empty lists get a single group
        // holding every item (0 for an empty list).
        if (mode != 0 || (fixedCount && layoutType > 0) || items.isEmpty()) return Arrays.<Integer>asList(items.size());

        List<Integer> counts = new LinkedList<>();
        List<String> description = new LinkedList<>();
        int[] groups = new int[maxCount + 1];

        Arrays.fill(groups, 0);
        for (Bookmark item : items) {
            // Group index is maxCount − clamp(size − rotation, 1, maxCount), so larger sizes come
            // first: with maxCount 9 and rotation 0, size 9 or more goes to 0 and size 1 or less
            // to 8.
            groups[maxCount - Math.min(Math.max(item.size - rotation, 1), maxCount)]++;
        }

        // layoutType −3 outside compact mode pairs neighbouring groups.
        if (layoutType == -3 && !compactMode) {
            for (int i = 0; i < maxCount; i += 2) {
                if (groups[i] + groups[i + 1] > 0) {
                    counts.add(groups[i] + groups[i + 1]);
                    description.add((maxCount - i) + "+" + (maxCount- i - 1) + ":" + (groups[i] + groups[i + 1]));
                }
            }
        } else {
            for (int i = 0; i < maxCount; i++) {
                if (groups[i] > 0) {
                    counts.add(groups[i]);
                    description.add((maxCount - i) + ":" + groups[i]);
                }
            }
        }

        // Merges the first neighbouring pair whose sum fits within max and rescans until no pair
        // fits: max 12 and [5, 4, 6] give [9, 6].
        if (compactMode) {
            boolean change;
            do {
                change = false;
                for (int i = 0; i < (counts.size() - 1); ) {
                    int condensed = counts.get(i) + counts.get(i + 1);
                    if (condensed <= max) {
                        description.set(i, description.get(i) + "+" + description.get(i + 1));
                        description.remove(i + 1);
                        counts.set(i, condensed);
                        counts.remove(i + 1);
                        change = true;
                        break;
                    } else {
                        i++;
                    }
                }
            } while (change);
        }

        // A group over max keeps ceil(n/splits) items, where splits = ceil(n/max); the rest is
        // inserted after it and split in turn, so 30 with max 12 gives [10, 20] and then [10, 10,
        // 10].
        for (int i = 0; i < counts.size(); i++) {
            if (counts.get(i) > max) {

                int splits = counts.get(i)/max + Math.min(counts.get(i)%max , 1);
                int aver = counts.get(i)/splits + Math.min(counts.get(i)%splits , 1);

                description.add(i + 1, description.get(i).split(":")[0] + ":" + (counts.get(i)-aver));
                description.set(i, description.get(i).split(":")[0] + ":" + aver);
                counts.add(i + 1, counts.get(i)-aver);
                counts.set(i, aver);
            }
        }

        // Appends the group descriptions, such as [9:3+8:2]/12, to debugInfo.
        if (!fixedCount) {
            for (String s : description) {
                debugInfo += "[" + s + "]";
            }
            debugInfo += "/" + max;
        }

        return counts;
    }

    /**
     * Blocks the calling thread until 3 seconds have passed since the last call it let through,
     * polling every 100 ms, and then records the time. It returns the number of sleeps, about 20
     * when the last call was a second ago; an interrupt restores the flag and returns without
     * recording.
     */
    public static int throttle(String message) {
        int attempts = 0;
        while (System.currentTimeMillis() - lastTick < 3000) {
            try {
                Thread.sleep(100);
                attempts++;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return attempts;
            }
        }
        lastTick = System.currentTimeMillis();
        return attempts;
    }

    //endregion

    //region Other
    void translate(int x, int y) {
        // Moves all bubbles and the bounding box by (x, y). In circle mode the set is first
        // centred and then moved along one axis only: y when the box is wider than tall, x
        // otherwise. A box wider than 80% of the width stops the y move, and one taller than that
        // stops the x move.
        if (circleMode) {

            centerOnScreen();
            if (maxX-minX > maxY-minY) x = 0; else y = 0;

            if (maxX-minX > width *80/100) y = 0;
            if (maxY-minY > width *80/100) x = 0;

            if (x == 0 && y == 0) return;
        }

        int i = 0;
        for (Bubble bubble : bubbles) {
            bubble.x += x;
            bubble.y += y;
            // Writes the same object back at its index.
            bubbles.set(i++, bubble);
        }
        minX += x;
        minY += y;
        maxX += x;
        maxY += y;
    }

    void alignTopLeft(){
        // Puts the box's left edge at −width/2 and its top edge at −height/2.
        translate(-width /2 - minX, -height /2 - minY);
    }

    void alignTopRight(){
        translate(width /2 - maxX, -height /2 - minY);
    }

    void centerOnScreen(){
        // The shift −(minX + maxX)/2 (rounded) centres the box on the origin; it also moves this
        // bubble, which is not in the list yet.
        int x = width /2-(width -(maxX- minX))/2- maxX;
        int y = height /2-(height -(maxY- minY))/2- maxY;

        int i = 0;
        for (Bubble bubble : bubbles) {
            bubble.x += x;
            bubble.y += y;
            bubbles.set(i++, bubble);
        }
        minX += x;
        minY += y;
        maxX += x;
        maxY += y;

        this.x += x;
        this.y += y;
    }

    void alignByAngle(){
        // Chooses the corner by angle in quarter turns of about π/2, π and 3π/2. Angle 1.0 aligns
        // to the bottom right, and anything from 4.71 up, including values past 2π, to the bottom
        // left.
        if (angle <1.57) {
            alignBottomRight();
        } else if (angle < 3.15) {
            alignTopRight();
        } else if (angle < 4.71) {
            alignTopLeft();
        } else {
            alignBottomLeft();
        }
    }

    /**
     * Centres where a circle of the given radius (the gap already included) touches both p0 and
     * p1: the two intersections of circles of radius p0.radius + radius and p1.radius + radius
     * around their centres.
     */
    Bubble[] circleIntersections(Bubble p0, Bubble p1, int radius) {
        double x0 = p0.x, y0 = p0.y;
        double x1 = p1.x, y1 = p1.y;
        double r0 = p0.radius + radius;
        double r1 = p1.radius + radius;
        double dx = x1-x0, dy = y1-y0;
        double d=Math.sqrt(dx*dx+dy*dy);
        // Coinciding centres give two copies of the midpoint with the average radius; centres
        // further apart than r0 + r1 leave no touching spot, so the result is null.
        if (d == 0) return new Bubble[] {new Bubble((p0.x + p1.x)/2,(p0.y + p1.y)/2,(p0.radius + p1.radius)/2),new Bubble((p0.x + p1.x)/2,(p0.y + p1.y)/2,(p0.radius + p1.radius)/2)};
        if (r0+r1 <=d) return null;
        // area of the triangle spanned by both centres and an intersection point
        double area = Math.sqrt((d + r0 + r1) * (d + r0 - r1) * (d - r0 + r1) * (-d + r0 + r1)) * 0.25;
        double radiusDiff = r0 * r0 - r1 * r1;
        double twiceSquare = d * 2 * d;
        // (xm, ym) is the foot point on the centre line, (r0² − r1² + d²)/(2d) from p0, and the
        // two points lie 2·area/d off it on either side. p0 at (0, 0) and p1 at (100, 0), both of
        // radius 40, with a new radius of 20 give r0 = r1 = 60, area ≈ 1658 and points (50, 33)
        // and (50, −33).
        double xm = (x0 + x1) / 2 + dx * radiusDiff / twiceSquare;
        double square = d * d;
        double xh = (y0 - y1) / square * 2 * area;
        double ym = (y0 + y1) / 2 + dy * radiusDiff / twiceSquare;
        double yh = (x0 - x1) / square * 2 * area;
        return new Bubble[] {new Bubble((int)Math.round(xm + xh), (int)Math.round(ym - yh),radius),new Bubble((int)Math.round(xm - xh), (int)Math.round(ym + yh),radius)};
    }

    void alignBottomLeft(){
        translate(-width /2 - minX, height /2 - maxY);
    }

    void alignBottomRight(){
        translate(width /2 - maxX, height /2 - maxY);
    }

    boolean isOutside(Bubble b) {
        // On circular screens outside circle mode, at each corner the bubble's distances from the
        // two edges, each less 1.4 radii, must sum to at least 8/25 of the height. On a 400 × 400
        // screen a radius-20 bubble at (−150, −150) sums to 44 against 128, so it is outside. In
        // circle mode the bubble must lie within radius width/2, and every bubble must also fit
        // the rectangle.
        if (isCircular) {
            int a1 = b.x;
            int b1 = b.y;

            if (!circleMode) {
                // keep clear of the diagonal corners
                int margin = b.radius * 7 / 5;
                int limit = Bubble.height * 8 / 25;
                if (
                        a1 - margin + Bubble.width/2  + b1 - margin  +Bubble.height /2 < limit ||

                        -a1 - margin + Bubble.width/2  + b1 - margin  +height/2 < limit ||

                        -a1 - margin + Bubble.width/2  - b1 - margin  +height/2 < limit ||

                        a1 - margin + Bubble.width/2  - b1 - margin  +height/2 < limit
                ) {
                    return true;
                }
            } else {
                double distance = Math.sqrt(a1*a1 + b1*b1 + 0f);
                if (distance + b.radius > width / 2) return true;
            }
        }
        return (b.x - b.radius < -width /2 || b.x + b.radius > width /2
                || b.y - b.radius < -height /2 || b.y + b.radius > height /2);
    }

    boolean isClear(Bubble b1, Bubble b2) {
        // Zero radii count as clear, which also keeps the division below from dividing by zero.
        if (b1.radius + b2.radius == 0) return true;
        int dx = b2.x - b1.x;
        int dy = b2.y - b1.y;
        int sum = b1.radius + b2.radius;
        // centres must be further apart than about 99% of the radius sum
        return (dx * dx + dy * dy) * 100L / (sum * sum) > 98L;
    }

    boolean isClearOfAll(Bubble b1) {
        // The candidate isn't in the list yet, so it is compared only with bubbles already placed.
        for (Bubble b2 : bubbles) {
            if (!isClear(b1, b2)) return false;
        }
        return true;
    }

    void updateBounds(){
        // Grows the box to include this bubble; bubbles.size() is the index the bubble gets once
        // added after construction, and the old index is kept for rollback.
        if (x - radius < minX) {
            minX = x - radius;
            prevMinXIndex = minXIndex;
            minXIndex = bubbles.size();
        }

        if (x + radius > maxX) {
            maxX = x + radius;
        }

        if (y - radius < minY) {
            minY = y - radius;
            prevMinYIndex = minYIndex;
            minYIndex = bubbles.size();
        }
        if (y + radius > maxY) {
            maxY = y + radius;
        }
    }
//endregion

    //region Bubble
    public Bubble(int radius) {
        // First bubble: placed at the origin, with the box set to it.
        if (bubbles.isEmpty()) {
            x = 0;
            y = 0;
            this.radius = radius;
            minX = -radius;
            minY = -radius;
            maxY = radius;
            maxX = radius;
            minYIndex = 0;
            minXIndex = 0;
        } else if (bubbles.size() == 1) {
            this.radius = radius;
            pairSide = 0;
            Bubble first = bubbles.get(0);
            // Second bubble: touches the first with a padding gap in direction angle, using sin
            // for x and cos for y; angle 0, radii 100 and 50 and padding 10 put it at (0, 160).
            // Outside circle mode, the pair is centred if this bubble leaves the area.
            x = (int) (first.x + (first.radius + radius + (int)padding) * Math.sin(angle));
            y = (int) (first.y + (first.radius + radius + (int)padding) * Math.cos(angle));
            pairIndex = 0;
            updateBounds();

            if (!circleMode && isOutside(this)) {
                centerOnScreen();
            }
        } else {
            this.radius = radius;

            // Later bubbles try the spots touching a pair: pairIndex (carried over from the
            // previous bubble) together with i, which starts at the newest bubble, preferred side
            // first.
            int i = bubbles.size() - 1;
            attempt = 0;
            while (attempt < 3) {
                // Padding is added to the radius so the spot keeps the gap from both bubbles.
                Bubble[] circles = circleIntersections(bubbles.get(pairIndex), bubbles.get(i), (int) padding + radius);
                if (circles != null) {
                    if (!isOutside(circles[pairSide]) && isClearOfAll(circles[pairSide])) {
                        x = circles[pairSide].x;
                        y = circles[pairSide].y;
                        updateBounds();
                        return;
                    }
                    if (!isOutside(circles[1 - pairSide]) && isClearOfAll(circles[1 - pairSide])) {
                        x = circles[1 - pairSide].x;
                        y = circles[1 - pairSide].y;
                        updateBounds();
                        return;
                    }
                }
                // Toggles the side. When it wraps to 0, pairIndex moves on; once pairIndex runs
                // off the list, or either spot is outside, it resets to 0 and i steps back to an
                // older bubble.
                if ((pairSide = 1 - pairSide) == 0 && (++pairIndex > bubbles.size() - 1 || circles != null && (isOutside(circles[0]) || isOutside(circles[1])))) {
                    pairIndex = 0;
                    if (--i < 1) {
                        // When i runs out, the first two rounds move the whole set (centre it, or
                        // align it to the corner for angle) and search again.
                        if (attempt < 2) {
                            if (attempt == 0 && (!fixedCount || circleMode)) centerOnScreen();
                            else alignByAngle();

                            i = bubbles.size() - 1;
                            attempt++;
                            continue;
                        }

                        // last resort: walk around the outermost bubbles
                        int[] arr = {height < width ? minXIndex : minYIndex, height < width ? minYIndex : minXIndex};

                        // Last resort: 15 directions π/8 apart around the bubbles holding minX and
                        // minY, in an order set by the screen's aspect; if none fits, the pass is
                        // marked failed.
                        for (int c : arr) for (int t = 1; t < 16; t++) {
                            double turn = angle + t * Math.PI / 8.0;
                            Bubble anchor = bubbles.get(c);
                            x = (int) (anchor.x + (anchor.radius + radius + (int) padding) * Math.sin(turn));
                            y = (int) (anchor.y + (anchor.radius + radius + (int) padding) * Math.cos(turn));
                            this.radius = radius;
                            if (!isOutside(this) && isClearOfAll(this)) {
                                updateBounds();
                                return;
                            }
                        }

                        layoutDone = false;
                        return;
                    }
                }
            }
            layoutDone = false;
        }
    }

    /**
     * Fixed-position bubble; unlike Bubble(int), it leaves the bounds and the search state
     * untouched.
     */
    public Bubble(int x, int y, int radius) {
        this.x = x;
        this.y = y;
        this.radius = radius;
    }

    //endregion

}
