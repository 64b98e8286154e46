// Stand-in for the Wear OS platform class android.support.wearable.input.RotaryEncoder
// (not served by any package registry), written from its callers in this app.
package android.support.wearable.input;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public final class RotaryEncoder {
    private RotaryEncoder() {
    }

    public static boolean isFromRotaryEncoder(MotionEvent event) {
        return event.getSource() == InputDevice.SOURCE_ROTARY_ENCODER;
    }

    /** The turn of the crown in this event, in scroll units. */
    public static float getRotaryAxisValue(MotionEvent event) {
        return event.getAxisValue(MotionEvent.AXIS_SCROLL);
    }

    /** Pixels to scroll per scroll unit: the system's vertical scroll factor, or a list row height. */
    public static float getScaledScrollFactor(Context context) {
        if (Build.VERSION.SDK_INT >= 26)
            return ViewConfiguration.get(context).getScaledVerticalScrollFactor();
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true))
            return value.getDimension(context.getResources().getDisplayMetrics());
        return 0;
    }
}
