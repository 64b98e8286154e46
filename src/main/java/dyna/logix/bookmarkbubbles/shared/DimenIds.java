package dyna.logix.bookmarkbubbles.shared;

/**
 * Holds one dimen resource id for shared code.
 */
public final class DimenIds {
    public static final int toastYOffset = R.dimen.toast_y_offset;
}
