/*
 * Logging hook whose log method ignores both arguments and does nothing.
 */
package dyna.logix.bookmarkbubbles.shared;

public class DebugLog {
    public static void log(String key, String text) {
    }
}
