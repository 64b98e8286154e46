/*
 * Returns the app's own version code through the package manager, or 1 when looking up its own
 * package fails.
 */
package dyna.logix.bookmarkbubbles.tasker;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's own version code, stored in every plug-in Bundle.
 */
public final class VersionHelper {

    private VersionHelper() {
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Any int still passes BundleValidator's version-code check, which only tests that the
            // stored value is an Integer.
            return 1;
        }
    }
}
