/*
 * Shows a one-screen warning about floating windows and turns its single button into the matching
 * fix. onCreate checks in order for missing overlay permission on API 23 and up, an installed
 * vendor system-manager app, and then a vendor security center or manufacturer. It records the
 * first match in warningState; when nothing matches, the button offers to email the developer.
 * launch then acts on that state, clears hint bits in a stored int preference and finishes the
 * activity. A stored androidGo flag closes the screen at once.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;

public class enableFloat extends AppCompatActivity {
    SafePrefs preferences;
    /**
     * 0 means email, 1 overlay permission, 2 system-manager app, 3 app details or help page;
     * onCreate sets it and launch switches on it.
     */
    int warningState = 0;

    public enableFloat() {
        getClass().getSimpleName();
    }

	/**
	 * Takes a View so it can serve as the button's click handler; any exception from a start call
	 * is swallowed, and finish still runs.
	 */
	public void launch(View view) {
		try {
			switch (warningState) {
                case 0:
                    startActivity(new Intent(this, WelcomeActivity.class).putExtra("go", R.id.action_email));
                    break;
				case 1:
					startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
					break;
				case 2: {
					startActivity(getPackageManager().getLaunchIntentForPackage("com.huawei.systemmanager"));
					SafeEditor editor = preferences.edit();
					// Masking with 6 clears bit 0 and keeps bits 1 and 2, e.g. 7 becomes 6.
					editor.putIntSafe("huawei_xiaomi", preferences.getInt("huawei_xiaomi", 0) & 6);
					editor.apply();
					SafeEditor defaultEditor = SafePrefs.ofDefault(this).edit();
					defaultEditor.putBooleanSafe("huawei_xiaomi", true);
					defaultEditor.apply();
                    break;
				}
				case 3:
					// Bit 0 picks the step: when it is clear the help page opens and bit 1 is
					// cleared, and when it is set app details open and bit 0 is cleared. E.g. a
					// stored 3 opens app details and leaves 2, and a later press with 2 opens help
					// and leaves 0.
					int bit = preferences.getInt("huawei_xiaomi", 0) & 1;
					if (bit == 0) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.xiaomi_help))));
						SafeEditor editor = preferences.edit();
						editor.putIntSafe("huawei_xiaomi", preferences.getInt("huawei_xiaomi", 0) & 5);
						editor.apply();
					} else {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(Uri.fromParts("package", "dyna.logix.bookmarkbubbles", null));
						startActivity(intent);
						SafeEditor editor = preferences.edit();
						editor.putIntSafe("huawei_xiaomi", preferences.getInt("huawei_xiaomi", 0) & 6);
						editor.apply();
					}
                    break;
            }
		} catch (Exception ignored) {
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = SafePrefs.ofDefault(this);
		if (preferences.getBoolean("androidGo", false)) {
			finish();
			return;
		}
        setContentView(R.layout.float_warning);
        TextView message = findViewById(R.id.message);
        TextView settings = findViewById(R.id.settings);
        // Overlay permission is checked first, so on API 23 and up without it the vendor branches
        // are never reached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            warningState = 1;
            message.setText(R.string.marshmallow);
            settings.setText(R.string.button_settings);
        } else if (BubbleHelper.isPackageInstalled(this, "com.huawei.systemmanager")) {
            // This branch keeps the layout's default message and button texts.
            warningState = 2;
        } else if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER) || BubbleHelper.isPackageInstalled(this, "com.miui.securitycenter")) {
            message.setText(R.string.miui_float);
            settings.setText(R.string.click_app_info);
            warningState = 3;
        } else {
            message.setText(R.string.email_dev_title);
            settings.setText(R.string.action_email);
        }
    }
}
