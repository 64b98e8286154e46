/*
 * Runs the adapter's save of the dialog's view, file and keys with the last argument true, as the
 * confirm action of ApplyClickListener.
 */
package dyna.logix.bookmarkbubbles.drawer;

class ApplyAllRunnable implements Runnable {
    ApplyClickListener applyListener;

    ApplyAllRunnable(ApplyClickListener acl) {
        applyListener = acl;
    }

    public void run() {
        applyListener.itemListener.adapter.saveSelectedParts(applyListener.view, applyListener.file, applyListener.keys, true);
    }
}
