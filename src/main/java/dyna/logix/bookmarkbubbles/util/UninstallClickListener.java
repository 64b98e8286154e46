/*
 * Negative button of the trash-can confirmation: it stores R.id.uninstall as the dialog's selected
 * menu item, then calls the stored uninstallHandler with a null dialog and 0.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.DialogInterface;

import dyna.logix.bookmarkbubbles.R;

class UninstallClickListener implements DialogInterface.OnClickListener {
    final TrashCanClickListener trashCan;

    UninstallClickListener(TrashCanClickListener listener) {
        trashCan = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TrashCanClickListener outer = trashCan;
        outer.dialog.selectedMenuItem = R.id.uninstall;
        outer.uninstallHandler.onClick(null, 0);
    }
}
