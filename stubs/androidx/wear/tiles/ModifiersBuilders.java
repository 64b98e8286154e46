// Stand-in for the Wear OS library class androidx.wear.tiles.ModifiersBuilders (tiles 1.x, not served by any
// package registry reachable here), written from its callers in this app (BubbleTileProviderX.kt).
// Builders keep what is set; build() returns an immutable object whose getters return it.
package androidx.wear.tiles;

import androidx.wear.tiles.DimensionBuilders.DpProp;

/**
 * Builders for click and padding modifiers, kept as plain fields and handed to immutable objects
 * by build(). A null id or DpProp is stored here, where the library's proto-backed setters throw
 * NullPointerException.
 */
public final class ModifiersBuilders {
    private ModifiersBuilders() {
    }

    public static final class Clickable {
        private final String id;
        private final ActionBuilders.Action onClick;

        Clickable(String id, ActionBuilders.Action onClick) {
            this.id = id;
            this.onClick = onClick;
        }

        public String getId() {
            return id;
        }

        public ActionBuilders.Action getOnClick() {
            return onClick;
        }

        public static final class Builder {
            private String id;
            private ActionBuilders.Action onClick;

            public Builder() {
            }

            public Builder setId(String id) {
                this.id = id;
                return this;
            }

            public Builder setOnClick(ActionBuilders.Action.Builder onClick) {
                this.onClick = onClick.build();
                return this;
            }

            public Clickable build() {
                return new Clickable(id, onClick);
            }
        }
    }

    public static final class Padding {
        private final DpProp start, top, end, bottom;

        Padding(Builder b) {
            start = b.start;
            top = b.top;
            end = b.end;
            bottom = b.bottom;
        }

        public DpProp getStart() {
            return start;
        }

        public DpProp getTop() {
            return top;
        }

        public DpProp getEnd() {
            return end;
        }

        public DpProp getBottom() {
            return bottom;
        }

        public static final class Builder {
            private DpProp start, top, end, bottom;

            public Builder() {
            }

            /** Sets all four sides. */
            public Builder setAll(DpProp value) {
                start = top = end = bottom = value;
                return this;
            }

            public Builder setStart(DpProp start) {
                this.start = start;
                return this;
            }

            public Builder setTop(DpProp top) {
                this.top = top;
                return this;
            }

            public Builder setEnd(DpProp end) {
                this.end = end;
                return this;
            }

            public Builder setBottom(DpProp bottom) {
                this.bottom = bottom;
                return this;
            }

            public Padding build() {
                return new Padding(this);
            }
        }
    }

    public static final class Modifiers {
        private final Clickable clickable;
        private final Padding padding;

        Modifiers(Clickable clickable, Padding padding) {
            this.clickable = clickable;
            this.padding = padding;
        }

        public Clickable getClickable() {
            return clickable;
        }

        public Padding getPadding() {
            return padding;
        }

        public static final class Builder {
            private Clickable clickable;
            private Padding padding;

            public Builder() {
            }

            public Builder setClickable(Clickable.Builder clickable) {
                this.clickable = clickable.build();
                return this;
            }

            public Builder setPadding(Padding.Builder padding) {
                this.padding = padding.build();
                return this;
            }

            public Modifiers build() {
                return new Modifiers(clickable, padding);
            }
        }
    }
}
