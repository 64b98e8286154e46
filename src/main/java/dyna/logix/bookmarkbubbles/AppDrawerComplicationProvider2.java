/*
 * Subclass adding nothing, so it behaves exactly like AppDrawerComplicationProvider.
 */
package dyna.logix.bookmarkbubbles;

public class AppDrawerComplicationProvider2 extends AppDrawerComplicationProvider {
}
