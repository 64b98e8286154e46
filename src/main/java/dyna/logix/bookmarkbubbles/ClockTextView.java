package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for clock text that can draw its glyphs as an outline: with a stroke width above 0
 * each draw first strokes the text in the stroke colour, then fills it in the current text colour
 * (a transparent text colour leaves only the outline).
 */
public class ClockTextView extends androidx.appcompat.widget.AppCompatTextView {
    private int strokeColor;
    private int strokeWidth;
    private boolean strokePass;

    public ClockTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeColor = getCurrentTextColor();
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setStrokeWidth(int width) {
        strokeWidth = width;
    }

    @Override
    public void invalidate() {
        // Switching colours for the stroke pass must not schedule another frame.
        if (!strokePass) super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokeWidth > 0) {
            TextPaint paint = getPaint();
            int fill = getCurrentTextColor();
            strokePass = true;
            setTextColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(strokeWidth);
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            setTextColor(fill);
            strokePass = false;
        }
        super.onDraw(canvas);
    }
}
