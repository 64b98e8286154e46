// Stand-in for the Wear OS support library class android.support.wearable.input.WearableButtons
// (not served by any package registry), written from its caller in this app.
package android.support.wearable.input;

import android.content.Context;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

/**
 * The watch's hardware buttons.
 */
public final class WearableButtons {

    /**
     * The number of hardware buttons: the primary button plus each stem button the device has
     * (STEM_1 is button 2, STEM_2 button 3, STEM_3 button 4).
     */
    public static int getButtonCount(Context context) {
        int count = 1;
        boolean[] stems = KeyCharacterMap.deviceHasKeys(new int[]{KeyEvent.KEYCODE_STEM_1, KeyEvent.KEYCODE_STEM_2,
                KeyEvent.KEYCODE_STEM_3});
        for (boolean stem : stems)
            if (stem) count++;
        return count;
    }
}
