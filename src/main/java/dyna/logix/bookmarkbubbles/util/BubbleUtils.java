package dyna.logix.bookmarkbubbles.util;

/**
 * Checks on cloud-editor entry keys, whose first character tells the entry's kind.
 */
public class BubbleUtils {

	/**
	 * Folders ("]" keys) and complications ("@" keys) show their kind's glyph as a badge over a
	 * custom icon, so they stay recognisable after the user gave them their own picture.
	 */
	public static boolean hasOverlayIcon(String key) {
		return key != null && (key.startsWith("]") || key.startsWith("@"));
	}
}
