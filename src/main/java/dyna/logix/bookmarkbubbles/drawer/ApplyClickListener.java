/*
 * Handles a dialog's apply button by checking the checkboxes listed in the adapter's checkIds
 * inside the given view. If any box is checked, it saves the selected parts with the last argument
 * false. If none is checked, it first shows a confirm dialog, and ApplyAllRunnable, the confirm
 * action, then repeats the save with true.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;

import java.io.File;

class ApplyClickListener implements DialogInterface.OnClickListener {
    final ItemLongClickListener itemListener;
    final View view;
    final File file;
    final String[] keys;

    ApplyClickListener(ItemLongClickListener parent, View view, File file, String[] keys) {
        itemListener = parent;
        this.view = view;
        this.file = file;
        this.keys = keys;
    }

    public void onClick(DialogInterface dialog, int which) {
        boolean anySelected = false;
        // The scan stops at the first checked box, since one is enough to take the normal save
        // path.
        for (int i : itemListener.adapter.checkIds) {
            CheckBox cb = (CheckBox) view.findViewById(i);
            if (cb.isChecked()) {
                anySelected = true;
                break;
            }
        }
        if (!anySelected) {
            // The early return means the save with false never runs when nothing is checked; only
            // confirming the dialog saves anything.
            BubbleHelper.showConfirmDialog(itemListener.adapter.context, R.string.nothing_selected, R.string.apply_all, R.drawable.select_all, new ApplyAllRunnable(this));
            return;
        }
        itemListener.adapter.saveSelectedParts(this.view, this.file, this.keys, false);
    }
}
