/*
 * Stand-in for DrawableBuilder (top.defaults:drawabletoolbox), a library that no package registry
 * serves. Only the members the app calls: an oval or rectangle shape with a solid colour and a
 * stroke, optionally wrapped in a ripple of a given colour.
 */
package top.defaults.drawabletoolbox;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

public class DrawableBuilder {
    private int shape = GradientDrawable.RECTANGLE;
    private int solidColor = 0;
    private int strokeWidth = 0;
    private int strokeColor = 0;
    private boolean ripple = false;
    private int rippleColor = 0x1f000000;

    public DrawableBuilder rectangle() {
        shape = GradientDrawable.RECTANGLE;
        return this;
    }

    public DrawableBuilder oval() {
        shape = GradientDrawable.OVAL;
        return this;
    }

    public DrawableBuilder solidColor(int color) {
        solidColor = color;
        return this;
    }

    public DrawableBuilder strokeWidth(int width) {
        strokeWidth = width;
        return this;
    }

    public DrawableBuilder strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public DrawableBuilder ripple() {
        return ripple(true);
    }

    public DrawableBuilder ripple(boolean enabled) {
        ripple = enabled;
        return this;
    }

    public DrawableBuilder rippleColor(int color) {
        rippleColor = color;
        return this;
    }

    public Drawable build() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(solidColor);
        if (strokeWidth > 0)
            drawable.setStroke(strokeWidth, strokeColor);
        if (!ripple)
            return drawable;
        GradientDrawable mask = new GradientDrawable();
        mask.setShape(shape);
        mask.setColor(0xff000000);
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), drawable, mask);
    }
}
