/*
 * Resets the hue, saturation and luminance bars in root to 500, and writes 500 to the three cf_
 * preferences in a single apply.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.view.View;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

class ResetColorClickListener implements View.OnClickListener {
    final ItemLongClickListener itemListener;
    final View root;

    ResetColorClickListener(ItemLongClickListener il, View v) {
        itemListener = il;
        root = v;
    }

    public void onClick(View v) {
        root.<DiscreteSeekBar>findViewById(R.id.hue).setProgress(500);
        root.<DiscreteSeekBar>findViewById(R.id.saturation).setProgress(500);
        root.<DiscreteSeekBar>findViewById(R.id.luminance).setProgress(500);
        // The preferences are written here because setting progress in code involves no touch, so
        // the seek listeners' onStopTrackingTouch, where they save, never runs.
        SafeEditor editor = itemListener.adapter.host.preferences.edit();
        editor.putIntSafe("cf_saturation", 500);
        editor.putIntSafe("cf_hue", 500);
        editor.putIntSafe("cf_luminance", 500);
        editor.apply();
    }
}
