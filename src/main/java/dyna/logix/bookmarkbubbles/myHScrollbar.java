package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin scroll indicator drawn along the bottom edge of the overlay panel. The panel reports its
 * scroll position and range; the thumb shows the visible share of the range.
 */
public class myHScrollbar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int position;
    private int range;
    private int offset;

    public myHScrollbar(Context context) {
        this(context, null);
    }

    public myHScrollbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x80ffffff);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Scroll position and the scroll range (0: nothing to scroll, no bar). */
    public void update(int position, int range) {
        if (position == this.position && range == this.range) return;
        this.position = position;
        this.range = range;
        invalidate();
    }

    /** Horizontal shift of the bar, the width of the stripe beside the panel. */
    public void setOffset(int offset) {
        if (offset == this.offset) return;
        this.offset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - offset;
        if (range <= 0 || width <= 0) return;
        float stroke = Math.max(2f, getHeight() / 80f);
        paint.setStrokeWidth(stroke);
        // the thumb is as long as the visible share of width + range and slides with the position
        float thumb = width * (float) width / (width + range);
        float start = offset + (width - thumb) * Math.max(0, Math.min(position, range)) / range;
        float y = getHeight() - stroke * 2;
        canvas.drawLine(start, y, start + thumb, y, paint);
    }
}
