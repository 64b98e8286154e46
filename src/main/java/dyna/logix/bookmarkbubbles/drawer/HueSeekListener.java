/*
 * Drives the adapter's hue from a DiscreteSeekBar. Each progress change stores the value and
 * reschedules the shared refresh runnable, so a quick burst of moves ends in one redraw. On
 * release, the pending refresh is cancelled, the preview is redrawn at once through the click
 * listener with a null view, and the value is saved under cf_hue.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.view.View;

import dyna.logix.bookmarkbubbles.shared.SafeEditor;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

class HueSeekListener implements DiscreteSeekBar.OnProgressChangeListener {
    final ItemLongClickListener itemListener;
    final Runnable refresh;
    final View.OnClickListener listener;

    HueSeekListener(ItemLongClickListener il, Runnable refresh, View.OnClickListener click) {
        itemListener = il;
        this.refresh = refresh;
        listener = click;
    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        itemListener.adapter.hue = seekBar.getProgress();
        itemListener.adapter.host.handler.removeCallbacks(refresh);
        // Removing the queued refresh first keeps the preview from being redrawn a second time
        // once the delay runs out.
        listener.onClick(null);
        SafeEditor editor = itemListener.adapter.host.preferences.edit();
        editor.putIntSafe("cf_hue", itemListener.adapter.hue);
        editor.apply();
    }

    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
        itemListener.adapter.hue = value;
        itemListener.adapter.host.handler.removeCallbacks(refresh);
        // Example: with a duration of 60 ms, moves at 0, 30 and 50 ms cancel each earlier post,
        // leaving a single refresh due at 110 ms.
        itemListener.adapter.host.handler.postDelayed(refresh, itemListener.adapter.duration);
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
    }
}
