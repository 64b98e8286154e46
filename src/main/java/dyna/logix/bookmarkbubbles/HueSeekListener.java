/*
 * Saves the hue slider value (0 to 1000, 500 neutral) only when the finger lifts, so drag
 * positions in between are never stored or previewed.
 */
package dyna.logix.bookmarkbubbles;

import android.widget.SeekBar;

class HueSeekListener implements SeekBar.OnSeekBarChangeListener {
	final LayoutInflatedListener owner;

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// a second touch shortly after the last change resets to the middle
		if (Math.max(System.currentTimeMillis() - owner.theme.lastChangeTime, 0) < 800) {
			owner.theme.lastChangeTime = 500;
			seekBar.setProgress(500);
		}
		owner.theme.saveAndPreview("cf_hue", owner.theme.hueValue = seekBar.getProgress());
	}

	HueSeekListener(LayoutInflatedListener owner) {
		this.owner = owner;
	}
}
