/*
 * Drives the adapter's saturation from a DiscreteSeekBar. Each progress change stores the value
 * and reposts the shared refresh runnable after the adapter's duration, so a drag ends in a single
 * delayed redraw. Releasing the bar cancels that post, redraws immediately through the click
 * listener with a null view, and saves the value under cf_saturation.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.view.View;

import dyna.logix.bookmarkbubbles.shared.SafeEditor;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

class SaturationSeekListener implements DiscreteSeekBar.OnProgressChangeListener {
    final ItemLongClickListener itemListener;
    final Runnable refresh;
    final View.OnClickListener listener;

    SaturationSeekListener(ItemLongClickListener il, Runnable refresh, View.OnClickListener click) {
        itemListener = il;
        this.refresh = refresh;
        listener = click;
    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        itemListener.adapter.saturation = seekBar.getProgress();
        itemListener.adapter.host.handler.removeCallbacks(refresh);
        // The queued refresh was removed just before, so this direct call is the only redraw for
        // the release.
        listener.onClick(null);
        SafeEditor editor = itemListener.adapter.host.preferences.edit();
        editor.putIntSafe("cf_saturation", itemListener.adapter.saturation);
        editor.apply();
    }

    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
        itemListener.adapter.saturation = value;
        itemListener.adapter.host.handler.removeCallbacks(refresh);
        // Example: with a duration of 30 ms, changes at 0 and 20 ms leave only the refresh due at
        // 50 ms.
        itemListener.adapter.host.handler.postDelayed(refresh, itemListener.adapter.duration);
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
    }
}
