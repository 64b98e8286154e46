/*
 * Keeps a checkbox from being turned off. Checking it does nothing, while unchecking re-checks it
 * and shows a confirm dialog whose action is ShowWelcomeRunnable.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.widget.CompoundButton;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;

class Hour12CheckListener implements CompoundButton.OnCheckedChangeListener {
    final ItemLongClickListener itemListener;

    Hour12CheckListener(ItemLongClickListener il) {
        itemListener = il;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked)
            return;
        // Re-checking fires this listener again with true, which returns at once, so this cannot
        // loop.
        buttonView.setChecked(true);
        BubbleHelper.showConfirmDialog(itemListener.adapter.context, R.string.hour12, R.string.update_pack_12h, R.drawable.ic_playstore, new ShowWelcomeRunnable(this));
    }
}
