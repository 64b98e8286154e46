package dyna.logix.bookmarkbubbles.shared;

/**
 * Holds the resource ids of the preset themes for shared code.
 */
public final class ResourceIds {
    public static final int preset1 = R.string.preset1;
    public static final int preset2 = R.string.preset2;
    public static final int preset3 = R.string.preset3;
    public static final int preset4 = R.string.preset4;
}
