package dyna.logix.bookmarkbubbles.util;

import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Package visibility: before Android 11 the package manager lists every installed package; from
 * Android 11 on an app sees only the packages its manifest declares, so the list is not complete.
 */
public class WidgetUpdater {
    public static boolean canQueryPackages(PackageManager pm) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    }
}
