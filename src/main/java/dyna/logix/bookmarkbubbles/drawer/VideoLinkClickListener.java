/*
 * Dialog button handler that opens a YouTube video through BubbleHelper. It passes the adapter's
 * context and prefs, the arguments 1m12s and 8, and the video_link_pack8 string, whichever button
 * was pressed.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.content.DialogInterface;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;

class VideoLinkClickListener implements DialogInterface.OnClickListener {
    final ItemLongClickListener itemListener;

    VideoLinkClickListener(ItemLongClickListener il) {
        itemListener = il;
    }

    public void onClick(DialogInterface dialog, int which) {
        BubbleHelper.openYoutubeVideo(itemListener.adapter.context, "1m12s", R.string.video_link_pack8, "8", itemListener.adapter.prefs);
    }
}
