/*
 * A pass-through activity that opens the system app list and then finishes. It first targets a
 * fixed launcher component. If starting that throws, it looks for another activity that handles
 * ALL_APPS. If that also fails, it calls setHidden, which shows a message and sets which of this
 * app's components are enabled based on BubbleManager's state.
 */
package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.Toast;


// just handle recents button with an activity

public class Recents extends Activity {
    /**
     * iconId is a string resource naming the item, and 0 skips the message. MediaControls is
     * disabled only while BubbleManager is active and not paused, and this activity is enabled
     * only while BubbleManager is active. DONT_KILL_APP keeps the app process running. Failures
     * are only logged.
     */
    public static void setHidden(PackageManager pm, Context context, int iconId) {
        if (iconId != 0) {
            DraWearService.showMessage(context, context.getString(iconId) + ": " + context.getString(R.string.hidden), Toast.LENGTH_SHORT);
        }
        try {
            pm.setComponentEnabledSetting(new ComponentName(context, MediaControls.class), BubbleManager.active && !BubbleManager.paused ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(context, Recents.class), BubbleManager.active ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeApplier.apply(this);
        super.onCreate(savedInstanceState);
        String packageName = "com.google.android.wearable.sysui";
        String activityName = "com.google.android.clockwork.sysui.experiences.globallauncher.GlobalLauncherActivity";
        Intent launcherIntent = new Intent(Intent.ACTION_ALL_APPS);
        try {
            launcherIntent.setComponent(new ComponentName(packageName,
                    activityName));
            startActivity(launcherIntent);
        } catch (Exception e) {
            // fall back to any other activity that handles ALL_APPS
            PackageManager pm = this.getPackageManager();
            launcherIntent = new Intent(Intent.ACTION_ALL_APPS);
            // Keeps the last handler found in another package. If there is none, packageName and
            // activityName still hold the fixed component, so the retry targets it again.
            for (ResolveInfo resolveInfo : pm.queryIntentActivities(launcherIntent, 0)) {
                if (!this.getPackageName().equals(resolveInfo.activityInfo.packageName)) {//ensure the packageName is not of your own app package name, otherwise could lead to infinite loop of calling this activity itself.
                    ActivityInfo activityInfo = resolveInfo.activityInfo;
                    packageName = activityInfo.packageName;
                    activityName = activityInfo.name;
                }
            }

            try {
                launcherIntent.setComponent(new ComponentName(packageName,
                        activityName));
                startActivity(launcherIntent);
            } catch (Exception e2) {
                setHidden(pm, this, R.string.v1023_recents);

            }
        }
        // Finishes in every case, so this activity does not stay on the back stack.
        finish();
    }
}
