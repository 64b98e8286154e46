package dyna.logix.bookmarkbubbles;

import android.app.Activity;

/**
 * Theme of the pass-through activities (button actions, recents, media controls): they hand the
 * press on and finish at once, so their window is translucent and shows nothing of its own.
 */
class ThemeApplier {
    /** Called before super.onCreate. */
    static void apply(Activity activity) {
        activity.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
    }
}
