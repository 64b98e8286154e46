package dyna.logix.bookmarkbubbles;

import android.os.AsyncTask;

/**
 * Loads the bubble layout of one folder in the background.
 */
public class BubbleLoadTask extends AsyncTask<Object, Object, Object> {
    @Override
    protected Object doInBackground(Object... objects) {
        return null;
    }
}
