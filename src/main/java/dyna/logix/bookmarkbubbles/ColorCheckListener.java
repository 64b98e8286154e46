/*
 * Reacts to the recolor switch. Turning it on shows the hue, saturation and luminance sliders.
 * Turning it off hides them and the done button, and brings back the apply button. The first time
 * recoloring is switched on before any preview exists, a hint toast appears once and the apply-all
 * button is hidden.
 */
package dyna.logix.bookmarkbubbles;

import android.view.View;
import android.widget.CompoundButton;

import dyna.logix.bookmarkbubbles.shared.ToastCompat;

class ColorCheckListener implements CompoundButton.OnCheckedChangeListener {
	final LayoutInflatedListener owner;

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		owner.theme.watchStub.findViewById(R.id.saturation).setVisibility(isChecked ? View.VISIBLE : View.GONE);
		owner.theme.watchStub.findViewById(R.id.luminance).setVisibility(isChecked ? View.VISIBLE : View.GONE);
		owner.theme.watchStub.findViewById(R.id.hue).setVisibility(isChecked ? View.VISIBLE : View.GONE);
		if (!isChecked) {
			owner.theme.watchStub.findViewById(R.id.done).setVisibility(View.GONE);
			owner.theme.applyButton.setVisibility(View.VISIBLE);
		} else if (owner.theme.applyButton.getVisibility() != View.GONE) {
			if (!owner.theme.luminanceHinted) {
				ToastCompat.makeTextResourceWithIcons(owner.theme.getApplicationContext(), R.string.double_tap_to_reset, 0, R.drawable.drawer_2x).show();
			}
			owner.theme.luminanceHinted = true;
			owner.theme.watchStub.findViewById(R.id.applyall).setVisibility(View.GONE);
		}
		// updateRecolorSwitch hides the switch before unchecking it, so that programmatic uncheck
		// does not overwrite the saved recolor choice.
		if (owner.theme.colorSwitch.getVisibility() == View.VISIBLE)
			owner.theme.prefs.edit().putBoolean("recolor", isChecked).apply();
	}

	ColorCheckListener(LayoutInflatedListener owner) {
		this.owner = owner;
	}
}
