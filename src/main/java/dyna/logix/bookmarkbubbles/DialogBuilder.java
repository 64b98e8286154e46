package dyna.logix.bookmarkbubbles;

import android.app.AlertDialog;
import android.content.Context;

/**
 * AlertDialog.Builder for the watch screens: the device's dark alert dialog theme, which suits the
 * small black watch screens.
 */
public class DialogBuilder extends AlertDialog.Builder {

    public DialogBuilder(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Dialog_Alert);
    }
}
