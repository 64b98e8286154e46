/*
 * Draws a preview of four coloured arcs around the view's centre, each a light track with a darker
 * part over its first half, plus four guide lines when the view is wide enough. A size change runs
 * getColors, which first sizes the arcs from the info_size setting and then builds the paints from
 * stored colours. onDraw draws no arcs until that has run.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import dyna.logix.bookmarkbubbles.R;

import k3.ColorDefaults;
import k3.Settings;

public class ArcPreview extends AppCompatImageView {
    protected String tag = getClass().getSimpleName();
    Paint[][] paints = {{null, null}, {null, null}, {null, null}, {null, null}};
    Paint outlinePaint;
    RectF arcRect;
    int arcInset;
    int strokeWidth;
    Settings prefs;
    /**
     * Start angles are 90° apart with a 10° offset, so with the 70° span in onDraw each arc stays
     * in its own quadrant, leaving 20° gaps.
     */
    static final int[] startAngles = {180 + 10, 270 + 10, 0 + 10, 90 + 10};
    int boxHeight;

    public ArcPreview(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcPreview(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        prefs = Settings.get(context);
        outlinePaint = new Paint();
        outlinePaint.setColor(getResources().getColor(R.color.dark_gray));
        outlinePaint.setStrokeWidth(2);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(true);
        boxHeight = getResources().getDimensionPixelSize(R.dimen.color_box_height2) + getResources().getDimensionPixelSize(R.dimen.color_box_pad) * 2;
    }

    public void getArcWidth() {
        int size = prefs.getInt("info_size", 30);
        // The stroke grows with the height and |info_size|. For example, height 400 and size 30
        // give a stroke of 20 + 7 = 27, an inset of 3 + 2 = 5 and an off of 40 + 13 = 53, making
        // the arc box a 294-pixel square centred horizontally.
        strokeWidth = (getHeight() / 20 + getHeight() * Math.abs(size) / 1600);
        arcInset = 3 + strokeWidth / 11;
        int off = getHeight() / 10 + strokeWidth / 2;
        arcRect = new RectF(getWidth() / 2f - getHeight() / 2f + off, off, getWidth() / 2f + getHeight() / 2f - off, getHeight() - off);
        invalidate();
    }

    public void getColors() {
        //called from onSizeChanged
        getArcWidth();

        // This alpha is ORed into every arc colour: opaque when flag 14 is set, otherwise 0x30.
        int blackBg = (WidgetUtils.isFlagSet(prefs, "14") ? 0xff : 0x30) << 24;
        int bgColor = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 2; j++) {
                // The keys are info_color3..6 for the dark parts and info_color23..26 for the
                // light parts, defaulting to entries 2..5 of the colour arrays.
                int color = prefs.getInt("info_color" + ((j == 1) ? 2 : "") + (i + 3),
                        j == 0 ?
                                ColorDefaults.darkColors[i + 2] : ColorDefaults.lightColors[i + 2]);
                if (j == 0) {
                    // bgColor is set only for the dark entry (j == 0) and reused for the light
                    // one, so both parts of an arc share the dark colour's alpha ORed with
                    // blackBg; for example, 0x80 | 0x30 = 0xB0.
                    bgColor = color & 0xff000000 | blackBg;
                }
                paints[i][j] = new Paint();
                paints[i][j].setColor((color & 0xffffff) | bgColor);
                paints[i][j].setStyle(Paint.Style.STROKE);
                paints[i][j].setAntiAlias(true);
                paints[i][j].setStrokeCap(Paint.Cap.ROUND);
                paints[i][j].setStrokeWidth(strokeWidth);
                paints[i][j].setShadowLayer(2, 0, 0, Color.BLACK);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (arcRect != null) {
            // Guide lines are drawn only when the gap left of the arcs (half the width minus 3/8
            // of the height) exceeds four box heights. Each line runs from three box heights in to
            // that gap edge, mirrored on the right, one box height from the top and bottom.
            if (getWidth() / 2f - getHeight() * 3 / 8f > boxHeight * 4) {
                canvas.drawLine(boxHeight * 3, boxHeight, getWidth() / 2f - getHeight() * 3 / 8f, boxHeight, outlinePaint);
                canvas.drawLine(getWidth() - boxHeight * 3, boxHeight, getWidth() - (getWidth() / 2f - getHeight() * 3 / 8f), boxHeight, outlinePaint);

                canvas.drawLine(boxHeight * 3, getHeight() - boxHeight, getWidth() / 2f - getHeight() * 3 / 8f, getHeight() - boxHeight, outlinePaint);
                canvas.drawLine(getWidth() - boxHeight * 3, getHeight() - boxHeight, getWidth() - (getWidth() / 2f - getHeight() * 3 / 8f), getHeight() - boxHeight, outlinePaint);
            }
            for (int i = 0; i < 4; i++) {
                // The light track spans 70° minus both insets, and the dark part drawn over it
                // spans the first 35° minus one inset; an inset of 5 gives 60° and 30°.
                canvas.drawArc(arcRect, startAngles[i] + arcInset, 70 - arcInset * 2, false, paints[i][1]);
                canvas.drawArc(arcRect, startAngles[i] + arcInset, 35 - arcInset, false, paints[i][0]);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        getColors();
    }
}
