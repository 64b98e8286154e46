package dyna.logix.bookmarkbubbles.shared;

/**
 * Holds view resource ids for shared code.
 */
public final class ViewIds {
    public static final int resId = R.id.fullscreen_content;
    public static final int toastText = R.id.toast_text;
}
