/*
 * Tile provider variant that uses the "set" data scheme, receiver slot 1 and fallback mode.
 */
package dyna.logix.bookmarkbubbles;

public class BubbleSettingsTileProvider extends BubbleTileProvider {

	@Override
	String getDataScheme() {
		return "set";
	}

	@Override
	int receiverSlot() {
		return 1;
	}

	@Override
	boolean isFallbackMode() {
		return true;
	}
}
