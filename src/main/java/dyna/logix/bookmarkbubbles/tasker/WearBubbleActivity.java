package dyna.logix.bookmarkbubbles.tasker;

import android.view.View;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;

/**
 * This is the "edit" activity for a Locale Plug-in.
 */
public class WearBubbleActivity extends EditActivity {
    @Override
    public void youtube(View v) {
        BubbleHelper.openYoutubeVideo(activity, null, R.string.video_tasker_plugin2, "T", prefs);
    }

    /**
     * Marks this editor as configuring watch bubbles rather than phone ones.
     */
    @Override
    boolean isWatch() {
        return true;
    }
}
