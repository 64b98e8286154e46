/*
 * A distinct ButtonExit subtype that adds no behavior of its own.
 */
package dyna.logix.bookmarkbubbles;

public class OpaqueButtonExit extends ButtonExit {

}
