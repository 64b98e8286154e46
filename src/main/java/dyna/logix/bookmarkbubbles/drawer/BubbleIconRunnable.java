/*
 * Callback given to BubbleEditDialog that applies the dialog's result to the popup icon, using the
 * listener's fragment, popup and index. With restoreDefault set it puts back the indexed folder
 * icon and clears selectedBubble. Otherwise, when a save was requested, it shows the chosen
 * bitmap.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.widget.ImageView;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;

class BubbleIconRunnable implements Runnable {

    final BubbleClickListener listener;

    BubbleIconRunnable(BubbleClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {

        if (listener.fragment.selectedBubble != null) {
            if (listener.fragment.selectedBubble.restoreDefault)
                listener.fragment.setBubbleIcon(listener.popupView, listener.bubbleIndex);
            else if (listener.fragment.selectedBubble.saveRequested) {
                int desiredIdealSize = (int) listener.fragment.hostActivity.getResources().getDimension(android.R.dimen.app_icon_size);
                // Too narrow a bitmap only triggers a toast and is still applied. For example,
                // with a 48 px app icon size, a 32 px bitmap shows "[32]" and is then set.
                if (listener.fragment.selectedBubble.iconBitmap.getWidth() < desiredIdealSize)
                    Toast.makeText(listener.fragment.hostActivity, listener.fragment.getString(R.string.ideal_dial) + " [" + listener.fragment.selectedBubble.iconBitmap.getWidth() + "]", Toast.LENGTH_LONG).show();
                BubbleHelper.setBitmapSafe((ImageView) listener.popupView.findViewById(R.id.bubble), listener.fragment.selectedBubble.iconBitmap);
            }
        }
    }
}
