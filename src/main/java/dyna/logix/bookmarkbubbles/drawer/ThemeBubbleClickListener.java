/*
 * Asks for confirmation before creating a theme bubble from the selections under anchorView,
 * naming the target folder derived from defThemeBubbleSize; confirming runs ThemeBubbleRunnable.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.view.View;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;

class ThemeBubbleClickListener implements View.OnClickListener {
    final ThemeStyleAdapter adapter;
    /**
     * View whose checked boxes ThemeBubbleRunnable reads; prefix is placed into the path it sends.
     */
    final View anchorView;
    final String prefix;

    ThemeBubbleClickListener(ThemeStyleAdapter themeStyleAdapter, View view, String str) {
        this.adapter = themeStyleAdapter;
        this.anchorView = view;
        this.prefix = str;
    }

    @Override
    public void onClick(View view) {
        try {
            String folderTitle = BubbleHelper.getFolderTitle(this.adapter.prefs.getInt("defThemeBubbleSize", -1), this.adapter.context, this.adapter.host.settings);
            BubbleHelper.showDialog(this.adapter.context, R.string.v975_create_bubble, this.adapter.context.getString(R.string.v975_confirm_theme_bubble, new Object[]{folderTitle}), R.drawable.ic_theme_bubble, new ThemeBubbleRunnable(this, folderTitle));
        } catch (Exception e) {
            Toast.makeText(this.adapter.context, R.string.open_error, Toast.LENGTH_SHORT).show();
        }
    }
}
