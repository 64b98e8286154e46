package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.graphics.Canvas;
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

    @Override
    protected void onDraw(Canvas canvas) {
        // The watch face draws the clock without a window (no overlay): a TextClock there gets no
        // time ticks, so its time is set again before it is drawn.
        if (!isAttachedToWindow()) setFormat12Hour(getFormat12Hour());
        super.onDraw(canvas);
    }
}
