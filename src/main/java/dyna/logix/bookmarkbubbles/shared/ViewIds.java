package dyna.logix.bookmarkbubbles.shared;

/**
 * Holds one view resource id for shared code.
 */
public final class ViewIds {
    public static final int resId = R.id.fullscreen_content;
}
