/*
 * Records the chosen 12- or 24-hour mode on the activity. While recoloring is on, it re-saves the
 * current luminance so that saveAndPreview refreshes the preview with the new hour art.
 */
package dyna.logix.bookmarkbubbles;

import android.widget.RadioGroup;

class HourModeListener implements RadioGroup.OnCheckedChangeListener {
	final LayoutInflatedListener owner;

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		owner.theme.hour12 = checkedId == R.id.h12;
		if (owner.theme.colorSwitch.isChecked())
			owner.theme.saveAndPreview("cf_luminance", owner.theme.luminanceValue);
	}

	HourModeListener(LayoutInflatedListener owner) {
		this.owner = owner;
	}
}
