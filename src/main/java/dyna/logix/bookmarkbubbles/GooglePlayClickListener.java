/*
 * Dialog button handler that opens the store page for the current theme pack. It reaches the
 * activity and the pack name through the deny listener's owner.
 */
package dyna.logix.bookmarkbubbles;

import android.content.DialogInterface;

class GooglePlayClickListener implements DialogInterface.OnClickListener {
	final HourModeDenyListener owner;

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		ThemePackList.launchMarket(owner.owner.activity, owner.owner.theme.packName);
	}

	GooglePlayClickListener(HourModeDenyListener owner) {
		this.owner = owner;
	}
}
