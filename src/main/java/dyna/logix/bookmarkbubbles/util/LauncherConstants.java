/*
 * Holds app-wide values: launcher theme intent strings, content URIs, resource-id tables for
 * favourite slots, a few values chosen from the running API level at class load, and some mutable
 * static counters.
 */
package dyna.logix.bookmarkbubbles.util;

import android.net.Uri;
import android.os.Build;

import dyna.logix.bookmarkbubbles.R;

public class LauncherConstants {
    /**
     * These three are plain mutable statics, not constants, so every reader shares one copy per
     * process.
     */
    public static int animationDuration = 700;
    public static int activeCount = 0;
    public static int pendingCount = 0;
    public static final String[] themeActions = {"ginlemon.smartlauncher.THEMES", "org.adw.launcher.THEMES", "com.gau.go.launcherex.theme",};
    public static final String[] themePackages = {"com.anddoes.launcher.THEME", "com.fede.launcher.THEME_ICONPACK",};
    /**
     * SDK_INT above 25 means API 26 or newer; buildYearStamp is chosen from this flag.
     */
    public static final boolean isAndroid8Plus = Build.VERSION.SDK_INT > 25;
    public static final int buildYearStamp = isAndroid8Plus ? 2038 : 2002;
    public static final Uri logUri = Uri.parse("content://dyna.logix.summary.log/log");
    public static final Uri smsUri = Uri.parse("content://dyna.logix.summary.sms/smsprovider");
    /**
     * favSlots, favIconRes and favViewIds each hold six entries, so one index can address all
     * three; favViewIdsTail repeats the last three view ids.
     */
    public static final int[] favSlots = {2, 3, 5, 14, 21, 6};
    public static final int[] favIconRes = {R.drawable.fav2, R.drawable.fav3, R.drawable.fav_grid, R.drawable.fav_galaxy, R.drawable.fav10, R.drawable.fav_diagrid};
    public static final int[] favViewIds = {R.id.fav1, R.id.fav2, R.id.fav3, R.id.fav4, R.id.fav5, R.id.fav6};
    public static final int[] favViewIdsTail = {R.id.fav4, R.id.fav5, R.id.fav6};
    public static final int[] crownViewIds = {R.id.crown1, R.id.crown2, R.id.crown3};
    public static final Integer[] slotValues = {5, 6};
    /**
     * Takes two %d arguments and ends in PNG below API 23 and WebP from 23, e.g.
     * String.format(blankImageUriFormat, 4, 3) on API 23 gives a path ending in blank.4.3.webp.
     */
    public static final String blankImageUriFormat = "content://dyna.logix.bookmarkbubbles.provider/blank." + (Build.VERSION.SDK_INT < 23 ? "%d.%d.png" : "%d.%d.webp");

}
