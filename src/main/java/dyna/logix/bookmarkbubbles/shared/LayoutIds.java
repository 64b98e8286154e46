package dyna.logix.bookmarkbubbles.shared;

/**
 * Holds layout resource ids for shared code.
 */
public final class LayoutIds {
    public static final int resId = R.layout.activity_fullscreen;
    public static final int toastLayout = R.layout.toast;
}
