/*
 * Puts the stored link back on the clock whenever the delete confirmation closes, whether the user
 * deleted or cancelled.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.DialogInterface;

class DeleteDismissListener implements DialogInterface.OnDismissListener {
    final DeleteStyleListener styleListener;

    DeleteDismissListener(DeleteStyleListener deleteStyleListener) {
        styleListener = deleteStyleListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        styleListener.adapter.restoreClock(styleListener.styleName);
    }
}
