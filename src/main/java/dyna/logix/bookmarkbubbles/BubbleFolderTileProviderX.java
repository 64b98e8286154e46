/*
 * Tile provider variant with favorites-only mode turned off.
 */
package dyna.logix.bookmarkbubbles;

public class BubbleFolderTileProviderX extends BubbleTileProviderX {
	@Override
	protected boolean isFavoritesOnly() {
		return false;
	}
}
