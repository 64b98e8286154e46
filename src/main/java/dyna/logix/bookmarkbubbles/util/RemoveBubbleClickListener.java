/*
 * Positive button of the trash-can confirmation: it deletes the bubble by handing the
 * TrashCanClickListener's removeAction to the dialog's deleteBubble.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.DialogInterface;

class RemoveBubbleClickListener implements DialogInterface.OnClickListener {
    final TrashCanClickListener trashCan;

    RemoveBubbleClickListener(TrashCanClickListener listener) {
        trashCan = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TrashCanClickListener outer = trashCan;
        outer.dialog.deleteBubble(outer.removeAction);
    }
}
