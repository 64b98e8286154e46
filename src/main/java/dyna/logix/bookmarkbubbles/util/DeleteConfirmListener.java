/*
 * On confirmation, deletes the current clock through the shared settings, restores the stored link
 * and runs ClockIconTask on the executor that applyStyle created.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DeleteStyleListener styleListener;

    DeleteConfirmListener(DeleteStyleListener deleteStyleListener) {
        styleListener = deleteStyleListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        styleListener.adapter.settings.deleteClock();
        styleListener.adapter.restoreClock(styleListener.styleName);
        new ClockIconTask(styleListener.adapter.settings).executeOnExecutor(styleListener.adapter.executor);

    }
}
