/*
 * Checked exception that carries only a message, which it hands to Exception.
 */
package dyna.logix.bookmarkbubbles.util;

public class StoreException extends Exception {
    public StoreException(String message) {
        super(message);
    }
}
