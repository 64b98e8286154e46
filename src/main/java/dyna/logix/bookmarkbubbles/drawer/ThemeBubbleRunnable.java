/*
 * Runs after confirmation: it collects the checked flags under the parent's anchor view, sends
 * them to the host's change listener as a path, and reports the result in a toast.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.widget.Toast;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;

class ThemeBubbleRunnable implements Runnable {
    final ThemeBubbleClickListener parent;
    final String title;

    ThemeBubbleRunnable(ThemeBubbleClickListener themeBubbleClickListener, String str) {
        this.parent = themeBubbleClickListener;
        this.title = str;
    }

    @Override
    public void run() {
        int collectCheckedFlags = this.parent.adapter.collectCheckedFlags(this.parent.anchorView);
        // Zero means nothing was checked, so nothing is sent and the toast says so. For example,
        // prefix "t" with flags 6 sends "/mythbubblet6" and the toast shows the checksum of "=t6".
        if (collectCheckedFlags != 0) {
            this.parent.adapter.host.changeListener.sendPath("/mythbubble" + this.parent.prefix + collectCheckedFlags);
        }
        Toast.makeText(this.parent.adapter.context, collectCheckedFlags == 0 ? this.parent.adapter.context.getString(R.string.v975_nothing_selected) : this.parent.adapter.context.getString(R.string.v975_theme_bubble_added, new Object[]{SharedUtils.checksum("=" + this.parent.prefix + collectCheckedFlags), this.title}), Toast.LENGTH_SHORT).show();
    }
}
