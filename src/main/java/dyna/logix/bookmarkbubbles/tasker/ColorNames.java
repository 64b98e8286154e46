package dyna.logix.bookmarkbubbles.tasker;

import android.graphics.Color;

/**
 * Spoken-style name of a colour for the plug-in's summary line: the nearest of a small set of
 * basic colour names, or "transparent" when the alpha is 0.
 */
public class ColorNames {

    private static final String[] names = {"black", "white", "gray", "red", "green", "blue", "yellow",
            "cyan", "magenta", "orange", "purple", "pink", "brown", "dark green", "navy", "olive"};
    private static final int[] values = {0x000000, 0xffffff, 0x808080, 0xff0000, 0x00c000, 0x0000ff, 0xffff00,
            0x00ffff, 0xff00ff, 0xffa500, 0x800080, 0xffc0cb, 0x8b4513, 0x006400, 0x000080, 0x808000};

    public String getColorName(int color) {
        if (Color.alpha(color) == 0)
            return "transparent";
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < values.length; i++) {
            long dr = Color.red(color) - Color.red(values[i]);
            long dg = Color.green(color) - Color.green(values[i]);
            long db = Color.blue(color) - Color.blue(values[i]);
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return names[best];
    }
}
