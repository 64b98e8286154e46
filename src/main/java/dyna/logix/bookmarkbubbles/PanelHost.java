package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The ambient copy layer of the overlay: holds simplified copies of the bubbles, is never attached
 * to a window, and is measured, laid out and drawn onto the watch face's canvas in ambient mode.
 */
public class PanelHost extends FrameLayout {
    public PanelHost(Context context) {
        super(context);
    }
}
