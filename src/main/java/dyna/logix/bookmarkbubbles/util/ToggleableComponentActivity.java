/*
 * Base activity that sets up preferences, the package manager and an async executor in onCreate,
 * and lets subclasses enable or disable one of the app's own components. The last state applied to
 * each component is stored in preferences under its class name. Because setComponentEnabled reads
 * preferences and packageManager, it must run after onCreate.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;

import java.util.concurrent.Executor;

public class ToggleableComponentActivity extends AppCompatActivity {
    protected SafePrefs preferences;
    protected Executor executor;
    public PackageManager packageManager;

    public void setComponentEnabled(Class<?> classname, boolean state) {
        // With no stored value a component counts as enabled, so enabling it returns at once,
        // while disabling it reaches PackageManager.
        if (preferences.getBoolean(classname.getName(), true) == state)
            return;
        try {
            // DONT_KILL_APP keeps this process running through the change.
            packageManager.setComponentEnabledSetting(new ComponentName(getBaseContext(), classname), state ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            // The preference is written only after the platform call returns, so a failure leaves
            // it unchanged and a later call tries again.
            SafeEditor ed = preferences.edit();
            ed.putBooleanSafe(classname.getName(), state);
            ed.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        preferences = SafePrefs.ofDefault(this);
        packageManager = getPackageManager();
        executor = BubbleHelper.getAsyncExecutor(preferences);
	}
}
