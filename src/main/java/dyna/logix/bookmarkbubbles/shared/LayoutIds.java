package dyna.logix.bookmarkbubbles.shared;

/**
 * Holds one layout resource id for shared code.
 */
public final class LayoutIds {
    public static final int resId = R.layout.activity_fullscreen;
}
