package dyna.logix.bookmarkbubbles.shared;

/**
 * Holds one integer resource id for shared code.
 */
public final class IntegerIds {
    public static final int toastGravity = R.integer.toast_gravity;
}
