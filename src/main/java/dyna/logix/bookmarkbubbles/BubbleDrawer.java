package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationText;

/**
 * One of the watch face's four edge complications (slots 3..6): a round bubble on the edge ring
 * holding the complication's icon, followed along the ring by an arc. The arc is drawn in the
 * slot's second colour; a ranged value covers the part of it that the value reaches in the first
 * colour, and a text complication writes its text along it. In ambient mode the ambient colours
 * are used, the bubble is only outlined and burn-in-safe icons are preferred.
 */
public class BubbleDrawer {
    private final Context context;
    /** The circle through the bubble centres; arcs are drawn on it. */
    private final RectF ring;
    private final Rect bubble;
    private final float width;
    private final int color, color2, ambientColor, ambientColor2;
    private final int startAngle, slices;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path textPath = new Path();

    /**
     * @param ring        the circle on which the bubble centres lie
     * @param bubble      the bubble's bounds
     * @param width       the bubble diameter, also the arc's stroke width
     * @param color       first colour; its alpha 0 switches the slot off
     * @param color2      second colour, the arc's background
     * @param startAngle  where the arc starts, in degrees clockwise from 3 o'clock
     * @param slices      how many slots share the ring
     */
    public BubbleDrawer(Context context, RectF ring, Rect bubble, float width, int color, int color2,
                        int ambientColor, int ambientColor2, int startAngle, int slices) {
        this.context = context;
        this.ring = ring;
        this.bubble = bubble;
        this.width = width;
        this.color = color;
        this.color2 = color2;
        this.ambientColor = ambientColor;
        this.ambientColor2 = ambientColor2;
        this.startAngle = startAngle;
        this.slices = slices;
        paint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextSize(width * 0.6f);
        textPath.addArc(ring, startAngle, BubbleWatchFaceService.bubbleArcSpan);
    }

    public void draw(boolean ambient, Canvas canvas, ComplicationData data) {
        if (data == null || Color.alpha(color) == 0) return;
        int type = data.getType();
        if (type != ComplicationData.TYPE_RANGED_VALUE && type != ComplicationData.TYPE_SHORT_TEXT
                && type != ComplicationData.TYPE_LONG_TEXT && type != ComplicationData.TYPE_ICON
                && type != ComplicationData.TYPE_SMALL_IMAGE) return;
        int fore = BubbleWatchFaceService.nightVisionColor(ambient ? ambientColor : color);
        int back = BubbleWatchFaceService.nightVisionColor(ambient ? ambientColor2 : color2);
        float span = BubbleWatchFaceService.bubbleArcSpan;

        // The arc: full length in the second colour (thin in ambient).
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ambient ? Math.max(2f, width / 8f) : width);
        paint.setColor(back);
        canvas.drawArc(ring, startAngle, span, false, paint);
        if (type == ComplicationData.TYPE_RANGED_VALUE && data.getMaxValue() > data.getMinValue()) {
            float part = (data.getValue() - data.getMinValue()) / (data.getMaxValue() - data.getMinValue());
            part = Math.max(0f, Math.min(1f, part));
            if (part > 0) {
                paint.setColor(fore);
                canvas.drawArc(ring, startAngle, span * part, false, paint);
            }
        }

        // The bubble: filled in the first colour, or only outlined in ambient.
        paint.setStyle(ambient ? Paint.Style.STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(Math.max(2f, width / 12f));
        paint.setColor(fore);
        canvas.drawCircle(bubble.exactCenterX(), bubble.exactCenterY(), width / 2f, paint);

        Icon icon = ambient && data.getBurnInProtectionIcon() != null ? data.getBurnInProtectionIcon() : data.getIcon();
        boolean tint = icon != null;
        if (icon == null) icon = data.getSmallImage();
        if (icon != null) {
            Drawable d = icon.loadDrawable(context);
            if (d != null) {
                int inset = bubble.width() / 5;
                d.setBounds(bubble.left + inset, bubble.top + inset, bubble.right - inset, bubble.bottom - inset);
                // Icons are monochrome and take the second colour; small images keep theirs.
                if (tint) d.setTint(ambient ? fore : back);
                if (ambient && !tint) d.setColorFilter(BubbleWatchFaceService.nightVisionFilter);
                d.draw(canvas);
            }
        }

        // Text along the arc: the long text where the ring has room for it, else the short text.
        ComplicationText text = slices < 3 && data.getLongText() != null ? data.getLongText() : data.getShortText();
        if (text == null) text = data.getLongText();
        if (text != null && type != ComplicationData.TYPE_ICON && type != ComplicationData.TYPE_SMALL_IMAGE) {
            CharSequence s = text.getText(context, System.currentTimeMillis());
            if (s != null && s.length() > 0) {
                // Over a value's two colours the text is white; elsewhere it takes the first colour.
                textPaint.setColor(type == ComplicationData.TYPE_RANGED_VALUE && !ambient ? Color.WHITE : fore);
                float length = (float) (Math.PI * ring.width() * span / 360f);
                float offset = Math.max(0f, (length - textPaint.measureText(s, 0, s.length())) / 2f);
                canvas.drawTextOnPath(s.toString(), textPath, offset, textPaint.getTextSize() / 3f, textPaint);
            }
        }
    }
}
