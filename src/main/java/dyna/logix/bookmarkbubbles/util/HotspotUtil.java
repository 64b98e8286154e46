/*
 * Turns the device's Wi-Fi hotspot on or off and reports its state, with two strategies split at
 * API level 25. Above it the code does not touch WifiManager: it launches a separate hotspot
 * helper app, sends it a turnon or turnoff view URI, then opens FindMyPhoneActivity with the same
 * word. In that mode the state lives only in the static hotspotEnabled flag. At API 25 and below
 * it calls hidden WifiManager methods through reflection. The static fields are shared by all
 * callers, and lastToggleTime lets isHotspotEnabledCached trust the flag for two seconds after a
 * reflective toggle.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import dyna.logix.bookmarkbubbles.FindMyPhoneActivity;

import java.lang.reflect.Method;

public class HotspotUtil {
    static boolean hotspotEnabled = false;
    static long lastToggleTime = 0;

    public static boolean toggleHotspot(Context c) {
        if (Build.VERSION.SDK_INT > 25)
            try {

                // The state flips before any launch; if a launch throws, the flag is flipped
                // back before false is returned.
                hotspotEnabled = !hotspotEnabled;
                // When the helper app is absent this intent is null, so setFlags throws and the
                // catch below undoes the flip and returns false.
                Intent intent = c.getPackageManager().getLaunchIntentForPackage("com.fitc.wifihotspot");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(intent);
                final Uri magic = new Uri.Builder().scheme("wifihotspot").authority(hotspotEnabled ? "turnon" : "turnoff").build();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(magic);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setPackage("com.fitc.wifihotspot");
                c.startActivity(i);
                intent = new Intent(c, FindMyPhoneActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("hotspot_bubble", hotspotEnabled ? "turnon" : "turnoff");
                c.startActivity(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                hotspotEnabled = !hotspotEnabled;
                return false;
            }

        final WifiManager wifiManager = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            // When the hotspot is currently off, station Wi-Fi is disabled first, before the
            // reflective call turns the hotspot on.
            if (!isHotspotEnabled(c))
                wifiManager.setWifiEnabled(false);

            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // The new state is the negation of a fresh query and is stored in the flag while the
            // arguments are evaluated, before invoke runs; a null WifiConfiguration is passed.
            method.invoke(wifiManager, null, hotspotEnabled = !isHotspotEnabled(c));
            lastToggleTime = System.currentTimeMillis();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isHotspotEnabled(Context c) {
        // On newer devices nothing is queried, so the result is only the flag last set by
        // toggleHotspot, which is false after process start.
        if (Build.VERSION.SDK_INT > 25)
            return hotspotEnabled;
        final WifiManager wifiManager = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifiManager);
        } catch (Throwable e) {
        }
        // Any reflection failure, such as a missing method or denied access, is reported as
        // hotspot off.
        return false;
    }

    public static boolean isHotspotEnabledCached(Context c) {
        // Within 2000 ms of a reflective toggle the flag is returned without querying, e.g. a
        // toggle at t=10000 makes calls before t=12000 read the flag while later calls query
        // again.
        if (System.currentTimeMillis()-lastToggleTime< 2000)
            return hotspotEnabled;
        return isHotspotEnabled(c);
    }
}
