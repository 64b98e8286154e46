/*
 * Blocks the 12-hour choice for packs that have no 12-hour clock art. It snaps the group back to
 * 24 hours and offers a pack update from the store.
 */
package dyna.logix.bookmarkbubbles;

import android.widget.RadioGroup;

class HourModeDenyListener implements RadioGroup.OnCheckedChangeListener {
	final LayoutInflatedListener owner;

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.h24)
			return;
		// Checking h24 fires this listener again, and that call returns at the early exit, so
		// there is no loop.
		group.check(R.id.h24);
		new DialogBuilder(owner.activity).setMessage(R.string.update_pack_12h).setNegativeButton(android.R.string.cancel, null).setPositiveButton(R.string.google_play, new GooglePlayClickListener(this)).show();
	}

	HourModeDenyListener(LayoutInflatedListener owner) {
		this.owner = owner;
	}
}
