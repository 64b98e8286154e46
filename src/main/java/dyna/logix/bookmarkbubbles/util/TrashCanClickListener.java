/*
 * Handles the trash-can tap in the bubble edit dialog. For any dialog type other than 1 it only
 * shows a hint. For type 1 it opens a confirmation with cancel, remove and uninstall buttons; the
 * last two are answered by RemoveBubbleClickListener and UninstallClickListener, which read
 * removeAction and uninstallHandler back from this object.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import dyna.logix.bookmarkbubbles.R;

class TrashCanClickListener implements View.OnClickListener {
    final BubbleEditDialog dialog;
    final Runnable removeAction;
    final DialogInterface.OnClickListener uninstallHandler;

    TrashCanClickListener(BubbleEditDialog bubbleDialog, Runnable runnable, DialogInterface.OnClickListener listener) {
        dialog = bubbleDialog;
        removeAction = runnable;
        uninstallHandler = listener;
    }

    @Override
    public void onClick(View v) {
        if (dialog.type != 1) {
            dialog.showHint(R.string.delete_long_press);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(dialog.activity);
        builder.setMessage(R.string.v977_long_press_trash_can)
                .setNeutralButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.v977_remove_bubble, new RemoveBubbleClickListener(this))
                .setNegativeButton(R.string.app_uninstall_on_delete, new UninstallClickListener(this));
        final AlertDialog dialog2 = builder.create();
        // Buttons exist only once the dialog is shown, so their icons are set here; -1 is the
        // positive (remove) button and -2 the negative (uninstall) one.
        dialog2.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                int icon = android.R.drawable.ic_menu_close_clear_cancel;
                dialog2.getButton(-1).setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
                dialog2.getButton(-2).setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_delete, 0);
                BubbleHelper.fixButtonRowLayout(dialog2.getButton(-1));
            }
        });
        dialog2.show();
    }
}
