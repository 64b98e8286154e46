package dyna.logix.bookmarkbubbles.tasker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The parts of Tasker's plug-in protocol the edit screen uses: the variables the host offers, and
 * the keys of result values in which the host replaces variables before it fires the action.
 */
public final class TaskerHelper {

    private static final String EXTRAS_PREFIX = "net.dinglisch.android.tasker.extras.";
    private static final String EXTRA_HOST_CAPABILITIES = EXTRAS_PREFIX + "HOST_CAPABILITIES";
    private static final String BUNDLE_KEY_VARIABLE_REPLACE_STRINGS = EXTRAS_PREFIX + "VARIABLE_REPLACE_KEYS";
    private static final String BUNDLE_KEY_RELEVANT_VARIABLES = "net.dinglisch.android.tasker.RELEVANT_VARIABLES";
    private static final int CAPABILITY_SETTING_FIRE_VARIABLES = 8;
    private static final int CAPABILITY_RELEVANT_VARIABLES = 16;
    // Tasker versions above this replace variables on fire even without announcing it.
    private static final int FIRST_ON_FIRE_VARIABLES_TASKER_VERSION = 80;

    private TaskerHelper() {
    }

    public static boolean supportsVariables(Bundle extrasFromHost) {
        return hostSupports(extrasFromHost, CAPABILITY_RELEVANT_VARIABLES);
    }

    public static String[] getVariableList(Bundle extrasFromHost) {
        Object list = extrasFromHost == null ? null : extrasFromHost.get(BUNDLE_KEY_RELEVANT_VARIABLES);
        return list instanceof String[] ? (String[]) list : new String[0];
    }

    private static boolean hostSupports(Bundle extrasFromHost, int capability) {
        Object flags = extrasFromHost == null ? null : extrasFromHost.get(EXTRA_HOST_CAPABILITIES);
        return flags instanceof Integer && ((Integer) flags & capability) > 0;
    }

    public static final class TaskerPluginSupport {

        private TaskerPluginSupport() {
        }

        public static boolean supportsReplacement(Activity editActivity) {
            if (hostSupports(editActivity.getIntent().getExtras(), CAPABILITY_SETTING_FIRE_VARIABLES))
                return true;
            ComponentName caller = editActivity.getCallingActivity();
            if (caller == null || !caller.getPackageName().startsWith("net.dinglisch.android.tasker"))
                return false;
            try {
                return editActivity.getPackageManager().getPackageInfo(caller.getPackageName(), 0).versionCode
                        > FIRST_ON_FIRE_VARIABLES_TASKER_VERSION;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /**
         * Lists the keys, space-separated, whose values may hold variables. Keys with spaces
         * cannot be listed and are left out.
         */
        public static void setReplaceKeys(Bundle resultBundle, String[] keys) {
            StringBuilder builder = new StringBuilder();
            for (String key : keys) {
                if (key.contains(" "))
                    continue;
                if (builder.length() > 0)
                    builder.append(' ');
                builder.append(key);
            }
            if (builder.length() > 0)
                resultBundle.putString(BUNDLE_KEY_VARIABLE_REPLACE_STRINGS, builder.toString());
        }
    }
}
