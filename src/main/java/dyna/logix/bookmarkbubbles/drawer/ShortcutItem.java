/*
 * One entry of the shortcut list, decoded from a signed id. The sign picks the kind, the size of
 * the value picks the category, and the label comes from BubbleHelper.buildWidgetTitle when no
 * name is given. The counts and the selected flag are stored as passed; the adapter reads and
 * toggles them.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.content.Context;

import dyna.logix.bookmarkbubbles.util.BubbleHelper;

public class ShortcutItem {
    int kind;
    int value;
    int category;
    String label;
    boolean selected = false;
    int appCount, bookmarkCount, contactCount, taskerCount;

    public ShortcutItem(Context c, int id, String name, int _appCount, int _bookmarkCount, int _contactCount, int _taskerCount, boolean bubble, boolean selected_) {
        appCount = _appCount;
        bookmarkCount = _bookmarkCount;
        contactCount = _contactCount;
        taskerCount = _taskerCount;
        selected = selected_;

        // Example: id -5 gives value 5, kind 2 and category 1 or 0 depending on bubble. A value of
        // 150000 gives category 2, and 199998 or more gives 3. An id of 0 or ±99999 is kind 0, and
        // 99999 itself lands in category 2.
        value = Math.abs(id);
        kind = (value == 0 || value == 99999) ? 0 : (id < 0 ? 2 : 1);
        category = value < 99999 ? (bubble ? 1 : 0) : (value < 99999 * 2 ? 2 : 3);
        label = (name == null) ? BubbleHelper.buildWidgetTitle(c, value, kind) : name;
    }
}
