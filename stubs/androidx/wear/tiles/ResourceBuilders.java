// Stand-in for the Wear OS library class androidx.wear.tiles.ResourceBuilders (tiles 1.x, not served by any
// package registry reachable here), written from its callers in this app (BubbleTileProviderX.kt).
// Builders keep what is set; build() returns an immutable object whose getters return it.
package androidx.wear.tiles;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Resource builders that map string ids to image resources, given either by Android resource id or
 * as inline bytes with a size and format.
 */
public final class ResourceBuilders {
    private ResourceBuilders() {
    }

    public static final class AndroidImageResourceByResId {
        private final int resourceId;

        AndroidImageResourceByResId(int resourceId) {
            this.resourceId = resourceId;
        }

        public int getResourceId() {
            return resourceId;
        }

        public static final class Builder {
            private int resourceId;

            public Builder() {
            }

            public Builder setResourceId(int resourceId) {
                this.resourceId = resourceId;
                return this;
            }

            public AndroidImageResourceByResId build() {
                return new AndroidImageResourceByResId(resourceId);
            }
        }
    }

    public static final class InlineImageResource {
        private final byte[] data;
        private final int widthPx, heightPx, format;

        InlineImageResource(Builder b) {
            data = b.data;
            widthPx = b.widthPx;
            heightPx = b.heightPx;
            format = b.format;
        }

        public byte[] getData() {
            return data;
        }

        public int getWidthPx() {
            return widthPx;
        }

        public int getHeightPx() {
            return heightPx;
        }

        public int getFormat() {
            return format;
        }

        public static final class Builder {
            private byte[] data;
            private int widthPx, heightPx, format;

            public Builder() {
            }

            public Builder setData(byte[] data) {
                // The caller's array is kept, not copied, so later writes to it show through
                // getData. The library copies the bytes when they are set and again on each
                // getData.
                this.data = data;
                return this;
            }

            public Builder setWidthPx(int widthPx) {
                this.widthPx = widthPx;
                return this;
            }

            public Builder setHeightPx(int heightPx) {
                this.heightPx = heightPx;
                return this;
            }

            public Builder setFormat(int format) {
                this.format = format;
                return this;
            }

            public InlineImageResource build() {
                return new InlineImageResource(this);
            }
        }
    }

    public static final class ImageResource {
        private final AndroidImageResourceByResId androidResourceByResId;
        private final InlineImageResource inlineResource;

        ImageResource(AndroidImageResourceByResId androidResourceByResId, InlineImageResource inlineResource) {
            this.androidResourceByResId = androidResourceByResId;
            this.inlineResource = inlineResource;
        }

        public AndroidImageResourceByResId getAndroidResourceByResId() {
            return androidResourceByResId;
        }

        public InlineImageResource getInlineResource() {
            return inlineResource;
        }

        public static final class Builder {
            private AndroidImageResourceByResId androidResourceByResId;
            private InlineImageResource inlineResource;

            public Builder() {
            }

            public Builder setAndroidResourceByResId(AndroidImageResourceByResId.Builder resource) {
                this.androidResourceByResId = resource.build();
                return this;
            }

            public Builder setInlineResource(InlineImageResource.Builder resource) {
                this.inlineResource = resource.build();
                return this;
            }

            public ImageResource build() {
                return new ImageResource(androidResourceByResId, inlineResource);
            }
        }
    }

    public static final class Resources {
        private final String version;
        private final Map<String, ImageResource> idToImageMapping;

        Resources(String version, Map<String, ImageResource> idToImageMapping) {
            this.version = version;
            this.idToImageMapping = Collections.unmodifiableMap(new LinkedHashMap<>(idToImageMapping));
        }

        public String getVersion() {
            return version;
        }

        public Map<String, ImageResource> getIdToImageMapping() {
            return idToImageMapping;
        }

        public static final class Builder {
            private String version;
            private final Map<String, ImageResource> images = new LinkedHashMap<>();

            public Builder() {
            }

            public Builder setVersion(String version) {
                this.version = version;
                return this;
            }

            public Builder addIdToImageMapping(String id, ImageResource.Builder image) {
                images.put(id, image.build());
                return this;
            }

            public Resources build() {
                return new Resources(version, images);
            }
        }
    }
}
