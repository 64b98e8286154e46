// Stand-in for the Wear OS library class androidx.wear.tiles.LayoutElementBuilders (tiles 1.x, not served by any
// package registry reachable here), written from its callers in this app (BubbleTileProviderX.kt).
// Builders keep what is set; build() returns an immutable object whose getters return it.
package androidx.wear.tiles;

import androidx.wear.tiles.ColorBuilders.ColorProp;
import androidx.wear.tiles.DimensionBuilders.ContainerDimension;
import androidx.wear.tiles.DimensionBuilders.ImageDimension;
import androidx.wear.tiles.DimensionBuilders.SpProp;
import androidx.wear.tiles.ModifiersBuilders.Modifiers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builder classes for the tile layout tree. Each Builder holds plain fields, and any setter that
 * takes another Builder calls its build() at once. build() copies the fields into an immutable
 * element whose getters return them. Unlike the library, whose builders copy values into protocol
 * buffers and throw NullPointerException on a null value, setters here that take a plain value
 * (text, resource id, dimension) store a null as given.
 */
public final class LayoutElementBuilders {
    private LayoutElementBuilders() {
    }

    public interface LayoutElement {
        interface Builder {
            LayoutElement build();
        }
    }

    public static final class Box implements LayoutElement {
        private final List<LayoutElement> contents;
        private final ContainerDimension width, height;
        private final Modifiers modifiers;
        private final int verticalAlignment;

        Box(Builder b) {
            contents = Collections.unmodifiableList(new ArrayList<>(b.contents));
            width = b.width;
            height = b.height;
            modifiers = b.modifiers;
            verticalAlignment = b.verticalAlignment;
        }

        public List<LayoutElement> getContents() {
            return contents;
        }

        public ContainerDimension getWidth() {
            return width;
        }

        public ContainerDimension getHeight() {
            return height;
        }

        public Modifiers getModifiers() {
            return modifiers;
        }

        public int getVerticalAlignment() {
            return verticalAlignment;
        }

        public static final class Builder implements LayoutElement.Builder {
            private final List<LayoutElement> contents = new ArrayList<>();
            private ContainerDimension width, height;
            private Modifiers modifiers;
            private int verticalAlignment;

            public Builder() {
            }

            public Builder addContent(LayoutElement.Builder content) {
                contents.add(content.build());
                return this;
            }

            public Builder setWidth(ContainerDimension width) {
                this.width = width;
                return this;
            }

            public Builder setHeight(ContainerDimension height) {
                this.height = height;
                return this;
            }

            public Builder setModifiers(Modifiers.Builder modifiers) {
                this.modifiers = modifiers.build();
                return this;
            }

            public Builder setVerticalAlignment(int verticalAlignment) {
                this.verticalAlignment = verticalAlignment;
                return this;
            }

            @Override
            public Box build() {
                return new Box(this);
            }
        }
    }

    public static final class ColorFilter {
        private final ColorProp tint;

        ColorFilter(ColorProp tint) {
            this.tint = tint;
        }

        public ColorProp getTint() {
            return tint;
        }

        public static final class Builder {
            private ColorProp tint;

            public Builder() {
            }

            public Builder setTint(ColorProp.Builder tint) {
                this.tint = tint.build();
                return this;
            }

            public ColorFilter build() {
                return new ColorFilter(tint);
            }
        }
    }

    public static final class Image implements LayoutElement {
        private final String resourceId;
        private final ImageDimension width, height;
        private final ColorFilter colorFilter;

        Image(Builder b) {
            resourceId = b.resourceId;
            width = b.width;
            height = b.height;
            colorFilter = b.colorFilter;
        }

        public String getResourceId() {
            return resourceId;
        }

        public ImageDimension getWidth() {
            return width;
        }

        public ImageDimension getHeight() {
            return height;
        }

        public ColorFilter getColorFilter() {
            return colorFilter;
        }

        public static final class Builder implements LayoutElement.Builder {
            private String resourceId;
            private ImageDimension width, height;
            private ColorFilter colorFilter;

            public Builder() {
            }

            public Builder setResourceId(String resourceId) {
                this.resourceId = resourceId;
                return this;
            }

            public Builder setWidth(ImageDimension width) {
                this.width = width;
                return this;
            }

            public Builder setHeight(ImageDimension height) {
                this.height = height;
                return this;
            }

            public Builder setColorFilter(ColorFilter.Builder colorFilter) {
                this.colorFilter = colorFilter.build();
                return this;
            }

            @Override
            public Image build() {
                return new Image(this);
            }
        }
    }

    public static final class FontStyle {
        private final SpProp size;

        FontStyle(SpProp size) {
            this.size = size;
        }

        public SpProp getSize() {
            return size;
        }

        public static final class Builder {
            private SpProp size;

            public Builder() {
            }

            public Builder setSize(SpProp size) {
                this.size = size;
                return this;
            }

            public FontStyle build() {
                return new FontStyle(size);
            }
        }
    }

    public static final class Text implements LayoutElement {
        private final String text;
        private final int maxLines, multilineAlignment;
        private final FontStyle fontStyle;
        private final Modifiers modifiers;

        Text(Builder b) {
            text = b.text;
            maxLines = b.maxLines;
            multilineAlignment = b.multilineAlignment;
            fontStyle = b.fontStyle;
            modifiers = b.modifiers;
        }

        public String getText() {
            return text;
        }

        public int getMaxLines() {
            return maxLines;
        }

        public int getMultilineAlignment() {
            return multilineAlignment;
        }

        public FontStyle getFontStyle() {
            return fontStyle;
        }

        public Modifiers getModifiers() {
            return modifiers;
        }

        public static final class Builder implements LayoutElement.Builder {
            private String text;
            private int maxLines, multilineAlignment;
            private FontStyle fontStyle;
            private Modifiers modifiers;

            public Builder() {
            }

            public Builder setText(String text) {
                this.text = text;
                return this;
            }

            public Builder setMaxLines(int maxLines) {
                this.maxLines = maxLines;
                return this;
            }

            public Builder setMultilineAlignment(int multilineAlignment) {
                this.multilineAlignment = multilineAlignment;
                return this;
            }

            public Builder setFontStyle(FontStyle.Builder fontStyle) {
                this.fontStyle = fontStyle.build();
                return this;
            }

            public Builder setModifiers(Modifiers.Builder modifiers) {
                this.modifiers = modifiers.build();
                return this;
            }

            @Override
            public Text build() {
                return new Text(this);
            }
        }
    }

    public static final class Layout {
        private final LayoutElement root;

        Layout(LayoutElement root) {
            this.root = root;
        }

        public LayoutElement getRoot() {
            return root;
        }

        public static final class Builder {
            private LayoutElement root;

            public Builder() {
            }

            public Builder setRoot(LayoutElement.Builder root) {
                this.root = root.build();
                return this;
            }

            public Layout build() {
                return new Layout(root);
            }
        }
    }
}
