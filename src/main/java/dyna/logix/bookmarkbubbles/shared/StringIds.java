package dyna.logix.bookmarkbubbles.shared;

/**
 * Holds one string resource id for shared code.
 */
public final class StringIds {
    public static final int resId = R.string.dummy_button;
}
