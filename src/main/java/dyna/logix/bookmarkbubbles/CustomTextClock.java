package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextClock;

/**
 * The overlay's digital clock text (hour, minute and seconds parts of the clock layouts); the
 * overlay sets its formats, font, size, colour and shadow through the TextClock API.
 */
public class CustomTextClock extends TextClock {
    public CustomTextClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
