/*
 * Widget provider that reports widget type 2 to its parent.
 */
package dyna.logix.bookmarkbubbles;

public class MyContactsWidgetProvider extends MyWidgetProvider {
    @Override
    protected int getWidgetType() { return 2; }
}
