/*
 * Static lookup tables shared by the clock-editing code. They cover image file name patterns,
 * groups of slot indexes, row view ids, and four parallel per-style tables. The layout tables are
 * filled once by a static block at class load. `getLayoutId` shifts a signed code by
 * `layoutOffset`, so codes from -20 up to 61 map onto one array. `ClockGridAdapter` extends this
 * class and uses the style tables to find missing theme packs.
 */
package dyna.logix.bookmarkbubbles.util;

import dyna.logix.bookmarkbubbles.R;

public class ClockTables {
    /**
     * Three groups of three slot indexes, split into a top row and three columns.
     */
    public static final int[] topRowSlots = {4, 3, 0};
    /**
     * Each pattern takes a clock id or name, so id 7 gives "back7.png". Indexes 0 to 2 match the
     * three layers in `ClockGridAdapter.bitmaps`. Index 3 is the "clock_" name that
     * `buildClockFileName` also produces.
     */
    public static final String[] clockImageFormats = {"back%s.png", "dial%s.png", "link%s.png", "clock_%s.png"};
    public static final int[] leftColumnSlots = {6, 7, 8};
    public static final int[] middleColumnSlots = {9, 10, 11};
    public static final int[] rightColumnSlots = {12, 13, 14};
    public static final int[] rowViewIds;
    /**
     * Array index 0 of `layoutResIds` stands for code -20.
     */
    private static int layoutOffset = 20;
    private static int[] layoutResIds;
    /**
     * Forty entries, parallel by style index with `themePackCodes`, `hourLayoutIds` and
     * `minuteLayoutIds`. Index 0 is never looked up by `resolveMissingPack`, since code 0 returns
     * early and its loop starts at 1.
     */
    public static final String[] clockStyleNames = {"c12", "afric12", "alien12", "aristocratic12", "attic12", "beep12", "blackc24", "blanc12", "bluec00", "boxic12", "bubbles", "carbonic12", "classic12", "clippy", "cow12", "dots", "dottybic12", "electric12", "goldc24", "julec12", "lilac12", "marc12", "mouc12", "namoc12", "patric12", "pinc12", "pompoc12", "pumpkin12", "redbluec12", "santa12", "skinny12", "splitc00", "stic12", "stripypec12", "ulric12", "veronic12", "zac12", "xsanta", "notific12", "flac12"};
    /**
     * Theme-pack number needed for each style. The -1 at index 0 is the unused placeholder slot.
     */
    public static final int[] themePackCodes = {-1, 8, 3, 4, 4, 3, 13, 4, 13, 7, 1, 4, 1, 7, 3, 7, 9, 4, 13, 10, 8, 8, 10, 8, 8, 10, 10, 5, 7, 6, 5, 13, 7, 9, 8, 8, 8, 6, 11, 6};
    public static final int[] hourLayoutIds;
    public static final int[] minuteLayoutIds;

    /**
     * For example, code 0 reads array index 20, which is `zext_d00s00n`, and code -20 reads index
     * 0. Codes -6 and -5 land on the two 0 entries.
     */
    public static int getLayoutId(int codeIndex) {
        return layoutResIds[codeIndex + layoutOffset];
    }

    /**
     * The array holds 82 ids, so this returns 62, the number of non-negative codes (0 to 61).
     */
    public static int getLayoutCount() {
        return layoutResIds.length - layoutOffset;
    }

    static {
        int[] rows = new int[3];
        rows[0] = R.id.row1;
        rows[1] = R.id.row2;
        rows[2] = R.id.row3;
        rowViewIds = rows;
        // Twenty negative-code entries come first, including two 0 placeholders. Then come `d00`
        // to `d27` and `c28` to `c61` for codes 0 to 61.
        int[] layouts = {R.layout.zext_c_18c24n, R.layout.zext_c_17c24b, R.layout.zext_c_16c24n, R.layout.zext_c_15c24b, R.layout.zext_c_14c12n, R.layout.zext_c_13c12b, R.layout.zext_c_12cen, R.layout.zext_c_11ceb, R.layout.zext_c_10cen, R.layout.zext_c_9ceb, R.layout.zext_c_8cmn, R.layout.zext_c_7cmb, R.layout.zext_c_6cmn, R.layout.zext_c_5cmb, 0, 0, R.layout.zext_c_4bn, R.layout.zext_c_3bb, R.layout.zext_c_2tmdn, R.layout.zext_c_1tmdb, R.layout.zext_d00s00n, R.layout.zext_d01s00b, R.layout.zext_d02s24nca, R.layout.zext_d03s24bca, R.layout.zext_d04s12nca, R.layout.zext_d05s12bca, R.layout.zext_d06s24nba, R.layout.zext_d07s24bba, R.layout.zext_d08s12nba, R.layout.zext_d09s12bba, R.layout.zext_d10s24nc, R.layout.zext_d11s24bc, R.layout.zext_d12s12nc, R.layout.zext_d13s12bc, R.layout.zext_d14s24nb, R.layout.zext_d15s24bb, R.layout.zext_d16s12nb, R.layout.zext_d17s12bb, R.layout.zext_d18t12n, R.layout.zext_d19t12b, R.layout.zext_d20t24n, R.layout.zext_d21t24b, R.layout.zext_d22cn, R.layout.zext_d23cb, R.layout.zext_d24bn, R.layout.zext_d25bb, R.layout.zext_d26bn, R.layout.zext_d27bb, R.layout.zext_c28tdn, R.layout.zext_c29tdb, R.layout.zext_c30cdn, R.layout.zext_c31cdb, R.layout.zext_c32bdn, R.layout.zext_c33bdb, R.layout.zext_c34ten, R.layout.zext_c35teb, R.layout.zext_c36ben, R.layout.zext_c37beb, R.layout.zext_c38tmn, R.layout.zext_c39tmb, R.layout.zext_c40bmn, R.layout.zext_c41bmb, R.layout.zext_c42byn, R.layout.zext_c43byb, R.layout.zext_c44cdmnp, R.layout.zext_c45cdmbp, R.layout.zext_c46cmdnp, R.layout.zext_c47cmdbp, R.layout.zext_c48cdmnd, R.layout.zext_c49cdmbd, R.layout.zext_c50cmdnd, R.layout.zext_c51cmdbd, R.layout.zext_c52cmdn, R.layout.zext_c53cmdb, R.layout.zext_c54cdmn, R.layout.zext_c55cdmb, R.layout.zext_c56bmdn, R.layout.zext_c57bmdb, R.layout.zext_c58bdmn, R.layout.zext_c59bdmb, R.layout.zext_c60tdmn, R.layout.zext_c61tdmb};
        layoutResIds = layouts;
        // Styles 37, 38 and 39 reuse the layouts of styles 29, 26 and 19. That is why
        // `resolveMissingPack` can accept another pack's package for them.
        int[] hourLayouts = {R.layout.znal_c0h, R.layout.znal_c1h, R.layout.znal_c2h, R.layout.znal_c3h, R.layout.znal_c4h, R.layout.znal_c5h, R.layout.znal_c6h, R.layout.znal_c7h, R.layout.znal_c8h, R.layout.znal_c9h, R.layout.znal_c10h, R.layout.znal_c11h, R.layout.znal_c12h, R.layout.znal_c13h, R.layout.znal_c14h, R.layout.znal_c15h, R.layout.znal_c16h, R.layout.znal_c17h, R.layout.znal_c18h, R.layout.znal_c19h, R.layout.znal_c20h, R.layout.znal_c21h, R.layout.znal_c22h, R.layout.znal_c23h, R.layout.znal_c24h, R.layout.znal_c25h, R.layout.znal_c26h, R.layout.znal_c27h, R.layout.znal_c28h, R.layout.znal_c29h, R.layout.znal_c30h, R.layout.znal_c31h, R.layout.znal_c32h, R.layout.znal_c33h, R.layout.znal_c34h, R.layout.znal_c35h, R.layout.znal_c36h, R.layout.znal_c29h, R.layout.znal_c26h, R.layout.znal_c19h};
        hourLayoutIds = hourLayouts;
        // Same order and reuse as `hourLayouts`, so hour and minute parts of one style always
        // share an index.
        int[] minuteLayouts = {R.layout.znal_c0m, R.layout.znal_c1m, R.layout.znal_c2m, R.layout.znal_c3m, R.layout.znal_c4m, R.layout.znal_c5m, R.layout.znal_c6m, R.layout.znal_c7m, R.layout.znal_c8m, R.layout.znal_c9m, R.layout.znal_c10m, R.layout.znal_c11m, R.layout.znal_c12m, R.layout.znal_c13m, R.layout.znal_c14m, R.layout.znal_c15m, R.layout.znal_c16m, R.layout.znal_c17m, R.layout.znal_c18m, R.layout.znal_c19m, R.layout.znal_c20m, R.layout.znal_c21m, R.layout.znal_c22m, R.layout.znal_c23m, R.layout.znal_c24m, R.layout.znal_c25m, R.layout.znal_c26m, R.layout.znal_c27m, R.layout.znal_c28m, R.layout.znal_c29m, R.layout.znal_c30m, R.layout.znal_c31m, R.layout.znal_c32m, R.layout.znal_c33m, R.layout.znal_c34m, R.layout.znal_c35m, R.layout.znal_c36m, R.layout.znal_c29m, R.layout.znal_c26m, R.layout.znal_c19m};
        minuteLayoutIds = minuteLayouts;
    }
}
