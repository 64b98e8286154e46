package dyna.logix.bookmarkbubbles;

/**
 * The screen metrics of the last tile layout request (BubbleTileProviderX.buildTile), which the
 * following resource request uses to size the tile's background image, plus the resource id of
 * the tile's placeholder image.
 */
public final class TileMetrics {
    private static int widthDp, heightDp;
    private static float density = 1f;

    private TileMetrics() {
    }

    public static String getImageId() {
        return "tile_image";
    }

    public static int getWidthDp() {
        return widthDp;
    }

    public static void setWidthDp(int width) {
        widthDp = width;
    }

    public static int getHeightDp() {
        return heightDp;
    }

    public static void setHeightDp(int height) {
        heightDp = height;
    }

    public static float getDensity() {
        return density;
    }

    public static void setDensity(float screenDensity) {
        density = screenDensity;
    }
}
