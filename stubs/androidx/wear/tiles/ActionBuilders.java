// Stand-in for the Wear OS library class androidx.wear.tiles.ActionBuilders (tiles 1.x, not served by any
// package registry reachable here), written from its callers in this app (BubbleTileProviderX.kt).
// Builders keep what is set; build() returns an immutable object whose getters return it.
package androidx.wear.tiles;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each built object keeps its values in plain Java fields, so a string that was never set reads
 * back as null. The library's protocol-buffer-backed objects give an empty string instead.
 */
public final class ActionBuilders {
    private ActionBuilders() {
    }

    public interface Action {
        interface Builder {
            Action build();
        }
    }

    public interface AndroidExtra {
        interface Builder {
            AndroidExtra build();
        }
    }

    public static final class AndroidStringExtra implements AndroidExtra {
        private final String value;

        AndroidStringExtra(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static final class Builder implements AndroidExtra.Builder {
            private String value;

            public Builder() {
            }

            public Builder setValue(String value) {
                this.value = value;
                return this;
            }

            @Override
            public AndroidStringExtra build() {
                return new AndroidStringExtra(value);
            }
        }
    }

    public static final class AndroidIntExtra implements AndroidExtra {
        private final int value;

        AndroidIntExtra(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static final class Builder implements AndroidExtra.Builder {
            private int value;

            public Builder() {
            }

            public Builder setValue(int value) {
                this.value = value;
                return this;
            }

            @Override
            public AndroidIntExtra build() {
                return new AndroidIntExtra(value);
            }
        }
    }

    public static final class AndroidActivity {
        private final String packageName, className;
        private final Map<String, AndroidExtra> keyToExtraMapping;

        AndroidActivity(Builder b) {
            packageName = b.packageName;
            className = b.className;
            keyToExtraMapping = Collections.unmodifiableMap(new LinkedHashMap<>(b.extras));
        }

        public String getPackageName() {
            return packageName;
        }

        public String getClassName() {
            return className;
        }

        public Map<String, AndroidExtra> getKeyToExtraMapping() {
            return keyToExtraMapping;
        }

        public static final class Builder {
            private String packageName, className;
            private final Map<String, AndroidExtra> extras = new LinkedHashMap<>();

            public Builder() {
            }

            public Builder setPackageName(String packageName) {
                this.packageName = packageName;
                return this;
            }

            public Builder setClassName(String className) {
                this.className = className;
                return this;
            }

            public Builder addKeyToExtraMapping(String key, AndroidExtra.Builder extra) {
                extras.put(key, extra.build());
                return this;
            }

            public AndroidActivity build() {
                return new AndroidActivity(this);
            }
        }
    }

    public static final class LaunchAction implements Action {
        private final AndroidActivity androidActivity;

        LaunchAction(AndroidActivity androidActivity) {
            this.androidActivity = androidActivity;
        }

        public AndroidActivity getAndroidActivity() {
            return androidActivity;
        }

        public static final class Builder implements Action.Builder {
            private AndroidActivity androidActivity;

            public Builder() {
            }

            public Builder setAndroidActivity(AndroidActivity.Builder androidActivity) {
                this.androidActivity = androidActivity.build();
                return this;
            }

            @Override
            public LaunchAction build() {
                return new LaunchAction(androidActivity);
            }
        }
    }
}
