/*
 * Confirm action for Hour12CheckListener that opens the theme pack page for the adapter's
 * packageName from WelcomeActivity.instance2, passing 0L.
 */
package dyna.logix.bookmarkbubbles.drawer;

import dyna.logix.bookmarkbubbles.util.BubbleHelper;

class ShowWelcomeRunnable implements Runnable {
    final Hour12CheckListener hour12Listener;

    ShowWelcomeRunnable(Hour12CheckListener hour12CheckListener) {
        hour12Listener = hour12CheckListener;
    }

    public void run() {
        BubbleHelper.openThemePackPage(WelcomeActivity.instance2, hour12Listener.itemListener.adapter.packageName, 0L);
    }
}
