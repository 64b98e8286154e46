// Stand-in for the Wear OS platform class android.support.wearable.complications.ComplicationData
// (not served by any package registry), written from its callers in this app.
// The Builder keeps what is set; build() returns immutable data whose getters return it.
package android.support.wearable.complications;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;

public class ComplicationData {
    public static final int TYPE_SHORT_TEXT = 3;
    public static final int TYPE_LONG_TEXT = 4;
    public static final int TYPE_RANGED_VALUE = 5;
    public static final int TYPE_ICON = 6;
    public static final int TYPE_SMALL_IMAGE = 7;
    public static final int TYPE_LARGE_IMAGE = 8;

    private final int type, imageStyle;
    private final ComplicationText shortText, longText, longTitle;
    private final Icon icon, burnInProtectionIcon, smallImage, largeImage;
    private final PendingIntent tapAction;
    private final float minValue, maxValue, value;

    private ComplicationData(Builder b) {
        type = b.type;
        imageStyle = b.imageStyle;
        shortText = b.shortText;
        longText = b.longText;
        longTitle = b.longTitle;
        icon = b.icon;
        burnInProtectionIcon = b.burnInProtectionIcon;
        smallImage = b.smallImage;
        largeImage = b.largeImage;
        tapAction = b.tapAction;
        minValue = b.minValue;
        maxValue = b.maxValue;
        value = b.value;
    }

    public int getType() { return type; }
    public int getImageStyle() { return imageStyle; }
    public ComplicationText getShortText() { return shortText; }
    public ComplicationText getLongText() { return longText; }
    public ComplicationText getLongTitle() { return longTitle; }
    public Icon getIcon() { return icon; }
    public Icon getBurnInProtectionIcon() { return burnInProtectionIcon; }
    public Icon getSmallImage() { return smallImage; }
    public Icon getLargeImage() { return largeImage; }
    public PendingIntent getTapAction() { return tapAction; }
    public float getMinValue() { return minValue; }
    public float getMaxValue() { return maxValue; }
    public float getValue() { return value; }

    public static class Builder {
        private final int type;
        private int imageStyle;
        private ComplicationText shortText, longText, longTitle;
        private Icon icon, burnInProtectionIcon, smallImage, largeImage;
        private PendingIntent tapAction;
        private float minValue, maxValue, value;

        public Builder(int type) {
            this.type = type;
        }

        /**
         * Unlike the library, whose setters throw IllegalStateException when a field is not valid
         * for the builder's type, this stub stores any field for any type.
         */
        public Builder setImageStyle(int imageStyle) { this.imageStyle = imageStyle; return this; }
        public Builder setShortText(ComplicationText shortText) { this.shortText = shortText; return this; }
        public Builder setLongText(ComplicationText longText) { this.longText = longText; return this; }
        public Builder setLongTitle(ComplicationText longTitle) { this.longTitle = longTitle; return this; }
        public Builder setIcon(Icon icon) { this.icon = icon; return this; }
        public Builder setBurnInProtectionIcon(Icon icon) { this.burnInProtectionIcon = icon; return this; }
        public Builder setSmallImage(Icon smallImage) { this.smallImage = smallImage; return this; }
        public Builder setLargeImage(Icon largeImage) { this.largeImage = largeImage; return this; }
        public Builder setTapAction(PendingIntent tapAction) { this.tapAction = tapAction; return this; }
        public Builder setMinValue(float minValue) { this.minValue = minValue; return this; }
        public Builder setMaxValue(float maxValue) { this.maxValue = maxValue; return this; }
        public Builder setValue(float value) { this.value = value; return this; }

        /**
         * No check is made here; the library's build() throws IllegalStateException when a field
         * the type requires, such as the short text of TYPE_SHORT_TEXT, is unset, while this stub
         * builds from whatever was set.
         */
        public ComplicationData build() {
            return new ComplicationData(this);
        }
    }
}
