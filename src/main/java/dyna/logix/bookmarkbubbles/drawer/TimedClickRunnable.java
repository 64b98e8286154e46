/*
 * Refresh task that redraws through the click listener with a null view and times how long the
 * redraw takes.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.view.View;

class TimedClickRunnable implements Runnable {
    final ItemLongClickListener itemListener;
    final View.OnClickListener listener;

    TimedClickRunnable(ItemLongClickListener parent, View.OnClickListener click) {
        itemListener = parent;
        listener = click;
    }

    public void run() {
        long time = System.currentTimeMillis();
        listener.onClick(null);
        // The new delay is 1.5 times the measured time; for example, a 40 ms redraw sets a 60 ms
        // duration for the seek listeners' delayed refresh.
        itemListener.adapter.duration = (System.currentTimeMillis() - time) * 3 / 2;
    }
}
