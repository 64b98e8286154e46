/*
 * Saves the luminance slider value when the finger lifts. The range is 0 to 1000, and 500 leaves
 * brightness unchanged.
 */
package dyna.logix.bookmarkbubbles;

import android.widget.SeekBar;

class LuminanceSeekListener implements SeekBar.OnSeekBarChangeListener {
	final LayoutInflatedListener owner;

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Releasing within 800 ms of the last saved change counts as a double tap. It snaps the
		// bar to the middle value 500 before saving.
		if (Math.max(0, System.currentTimeMillis() - owner.theme.lastChangeTime) < 800) {
			owner.theme.lastChangeTime = 500;
			seekBar.setProgress(500);
		}
		owner.theme.saveAndPreview("cf_luminance", owner.theme.luminanceValue = seekBar.getProgress());
	}

	LuminanceSeekListener(LayoutInflatedListener owner) {
		this.owner = owner;
	}
}
