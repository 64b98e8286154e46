package dyna.logix.bookmarkbubbles.shared;

/**
 * Holds one drawable resource id for shared code.
 */
public final class DrawableIds {
    public static final int resId = R.drawable.ic_screen;
}
