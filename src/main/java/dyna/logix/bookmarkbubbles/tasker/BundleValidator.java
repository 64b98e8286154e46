package dyna.logix.bookmarkbubbles.tasker;

import android.os.Bundle;

/**
 * Checks a plug-in Bundle written by EditActivity or EditTextFieldsTaskerPlugin before it is used:
 * it must hold the version code and the action type as ints and a non-blank task name, or for the
 * text-field action (type 3) its text.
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
        // the text-field action (EditTextFieldsTaskerPlugin, type 3) names no task, only its text
        if (bundle.getInt("dyna.logix.bookmarkbubbles.INT_TYPE") == 3)
            return bundle.get("dyna.logix.bookmarkbubbles.STRING_TEXT") instanceof String;
        Object task = bundle.get("dyna.logix.bookmarkbubbles.STRING_TASK");
        return task instanceof String && ((String) task).trim().length() > 0;
    }
}
