/*
 * Widget provider that reports widget type 1 to its parent.
 */
package dyna.logix.bookmarkbubbles;

public class MyAppsWidgetProvider extends MyWidgetProvider{

    @Override
    protected int getWidgetType(){return 1; }

}
