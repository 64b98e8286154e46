/*
 * Drives the adapter's brightness from the luminance DiscreteSeekBar. Progress changes store the
 * value and push the delayed shared refresh back by the adapter's duration, so dragging redraws
 * only after a pause. Releasing the bar cancels that delayed refresh and redraws at once through
 * the click listener with a null view. It then saves the brightness under cf_luminance.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.view.View;

import dyna.logix.bookmarkbubbles.shared.SafeEditor;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

class LuminanceSeekListener implements DiscreteSeekBar.OnProgressChangeListener { //seekbar change
    final ItemLongClickListener itemListener;
    final Runnable refresh;
    final View.OnClickListener listener;

    LuminanceSeekListener(ItemLongClickListener il, Runnable refresh, View.OnClickListener click) {
        itemListener = il;
        this.refresh = refresh;
        listener = click;
    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        itemListener.adapter.brightness = seekBar.getProgress();
        itemListener.adapter.host.handler.removeCallbacks(refresh);
        // The redraw runs before the preference write, so the preview shows the final value even
        // if saving is slow.
        listener.onClick(null);
        SafeEditor editor = itemListener.adapter.host.preferences.edit();
        editor.putIntSafe("cf_luminance", itemListener.adapter.brightness);
        editor.apply();
    }

    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
        itemListener.adapter.brightness = value;
        itemListener.adapter.host.handler.removeCallbacks(refresh);
        // Example: with a duration of 45 ms, a move at 10 ms is replaced by one at 40 ms, so the
        // refresh runs at 85 ms.
        itemListener.adapter.host.handler.postDelayed(refresh, itemListener.adapter.duration);
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
    }
}
