package device;

import android.content.Context;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

/**
 * What the watch's hardware offers for shortcuts.
 */
public class DeviceInfo {

    /**
     * The number of hardware buttons: the primary button plus each stem button the device has
     * (STEM_1 is button 2, STEM_2 button 3, STEM_3 button 4).
     */
    public static int getDeviceTier(Context context) {
        int tier = 1;
        boolean[] stems = KeyCharacterMap.deviceHasKeys(new int[]{KeyEvent.KEYCODE_STEM_1, KeyEvent.KEYCODE_STEM_2,
                KeyEvent.KEYCODE_STEM_3});
        for (boolean stem : stems)
            if (stem) tier++;
        return tier;
    }
}
