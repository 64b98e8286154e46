/*
 * Switches the adapter's asset set from a toggle: checking it sets altAssets false and unchecking
 * sets it true. Any delayed refresh is then cancelled, and the preview is redrawn at once via the
 * listener with a null view.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.view.View;
import android.widget.CompoundButton;

class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener {
    final ItemLongClickListener itemListener;
    final Runnable refresh;
    final View.OnClickListener listener;

    ToggleCheckListener(ItemLongClickListener il, Runnable refresh, View.OnClickListener click) {
        itemListener = il;
        this.refresh = refresh;
        listener = click;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        itemListener.adapter.altAssets = !isChecked;
        itemListener.adapter.host.handler.removeCallbacks(refresh);
        // The redraw runs after altAssets is updated, so the preview uses the newly chosen assets.
        listener.onClick(null);

    }
}
