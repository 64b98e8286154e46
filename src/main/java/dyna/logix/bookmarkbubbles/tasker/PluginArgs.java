package dyna.logix.bookmarkbubbles.tasker;

import android.content.Intent;
import android.os.Bundle;

/**
 * Guards against a host sending a Bundle with a private Serializable or Parcelable in it: reading
 * such a Bundle throws, so any Bundle that cannot be read is emptied before it is used.
 */
public final class PluginArgs {

    private PluginArgs() {
    }

    /**
     * Scrubs the extras of the intent. Returns true if something had to be cleared.
     */
    public static boolean scrubIntent(Intent intent) {
        if (intent == null)
            return false;
        if (scrubBundle(intent.getExtras())) {
            intent.replaceExtras(new Bundle());
            return true;
        }
        return false;
    }

    /**
     * Reading any key forces the Bundle to unparcel; if that throws, the Bundle is cleared.
     * Returns true if it was cleared.
     */
    public static boolean scrubBundle(Bundle bundle) {
        if (bundle == null)
            return false;
        try {
            bundle.containsKey(null);
        } catch (Exception e) {
            bundle.clear();
            return true;
        }
        return false;
    }
}
