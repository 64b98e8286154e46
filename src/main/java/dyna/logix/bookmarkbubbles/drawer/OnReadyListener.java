package dyna.logix.bookmarkbubbles.drawer;

/**
 * Callback the host activity gets once a drawer fragment's view has first been laid out.
 */
public interface OnReadyListener
{
    void onReady();
}
