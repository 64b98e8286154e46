/*
 * Toggles every visible checkbox in root together, following the first checkbox in checkIds: if it
 * is checked, all are cleared, otherwise all are checked. Each changed box is passed to the
 * listener as the clicked view.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.view.View;
import android.widget.CheckBox;

class SelectAllClickListener implements View.OnClickListener {
    final ItemLongClickListener itemListener;
    final View.OnClickListener listener;
    final View root;

    SelectAllClickListener(ItemLongClickListener itemLongClickListener, View v, View.OnClickListener listener) {
        itemListener = itemLongClickListener;
        root = v;
        this.listener = listener;
    }

    public void onClick(View v) {
        // The state is read once before the loop, because the loop changes the first box too.
        boolean select = !((CheckBox) root.findViewById(itemListener.adapter.checkIds[0])).isChecked();
        for (int id : itemListener.adapter.checkIds) {
            // Hidden boxes are neither changed nor reported to the listener.
            if (root.findViewById(id).getVisibility() == View.VISIBLE) {
                ((CheckBox) root.findViewById(id)).setChecked(select);
                listener.onClick(root.findViewById(id));
            }
        }
    }
}
