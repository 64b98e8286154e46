/*
 * Click handler for the icon in the add popup. It opens a BubbleEditDialog on the icon's current
 * drawable and stores it in the fragment's shared selectedBubble field. A BubbleIconRunnable built
 * on this listener is passed as its callback.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.view.View;
import android.widget.ImageView;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.util.BubbleEditDialog;

class BubbleClickListener implements View.OnClickListener {

    final CloudListFragment fragment;
    final View popupView;
    final int bubbleIndex;

    BubbleClickListener(CloudListFragment fragment, View popupView, int bubbleIndex) {
        this.fragment = fragment;
        this.popupView = popupView;
        this.bubbleIndex = bubbleIndex;
    }

    @Override
    public void onClick(View v) {
        fragment.selectedBubble = new BubbleEditDialog(fragment.hostActivity, 0, true, ((ImageView)popupView.findViewById(R.id.bubble)).getDrawable(), new BubbleIconRunnable(BubbleClickListener.this));
    }
}
