/*
 * A LongPress variant with its own press codes: with plusOffset 0 they are 7 for the first press
 * and 6 otherwise; with any other plusOffset they are 2 or 1 plus plusOffset.
 */
package dyna.logix.bookmarkbubbles;

import android.view.KeyEvent;

public class ShowHide extends LongPress {
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // for hardware key presses register as the initial press
        if (keyCode == KeyEvent.KEYCODE_STEM_1 && getpress(false) == 6 || keyCode == KeyEvent.KEYCODE_STEM_2 && getpress(false) == 8) {
            h.removeCallbacksAndMessages(null);
            handlePress(true);
            return true;
        }
        return super.onKeyUp(keyCode,event);
    }
    @Override
    int getpress(boolean first) {
        return plusOffset == 0 ? (first ? 7 : 6 ) : (first ? 2 : 1) + plusOffset;
    }
}
