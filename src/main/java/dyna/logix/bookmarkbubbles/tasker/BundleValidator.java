package dyna.logix.bookmarkbubbles.tasker;

import android.os.Bundle;

/**
 * Checks a plug-in Bundle written by EditActivity before it is used: it must hold the version
 * code and the action type as ints and a non-blank task name.
 */
public final class BundleValidator {

    private BundleValidator() {
    }

    public static boolean isValid(Bundle bundle) {
        if (bundle == null)
            return false;
        if (!(bundle.get("dyna.logix.bookmarkbubbles.INT_VERSION_CODE") instanceof Integer)
                || !(bundle.get("dyna.logix.bookmarkbubbles.INT_TYPE") instanceof Integer))
            return false;
        Object task = bundle.get("dyna.logix.bookmarkbubbles.STRING_TASK");
        return task instanceof String && ((String) task).trim().length() > 0;
    }
}
