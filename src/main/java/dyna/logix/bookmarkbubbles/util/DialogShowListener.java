/*
 * Once the bubble edit dialog is showing, gives its neutral button an ActionClickListener that
 * reads the dialog and data kept here. Setting the button's own click listener this way means a
 * tap no longer dismisses the dialog automatically.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.AlertDialog;
import android.content.DialogInterface;

class DialogShowListener implements DialogInterface.OnShowListener {
    final BubbleEditDialog dialog;
    final String data;

    DialogShowListener(BubbleEditDialog bubbleDialog, String value) {
        dialog = bubbleDialog;
        data = value;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new ActionClickListener(this));
    }
}
