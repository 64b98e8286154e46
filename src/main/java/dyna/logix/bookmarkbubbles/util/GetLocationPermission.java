/*
 * Requests coarse location under code 19716. A "sun_activity" extra shows a rationale dialog
 * first, and "invalidate_all" also asks for contacts, calling and phone state. On a grant it
 * zeroes "last_weather" and starts WeatherService. When every permission of the invalidate set is
 * granted on API 23+, it chains to the Do Not Disturb request. A denial shows a toast, and outside
 * invalidate mode the app's system settings page opens. The activity finishes after the result.
 */
package dyna.logix.bookmarkbubbles.util;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import dyna.logix.bookmarkbubbles.R;

public class GetLocationPermission extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        if (getIntent() != null && getIntent().getBooleanExtra("sun_activity", false))
            BubbleHelper.showPermissionDialog(this, R.string.v984_location_why_sunset, R.drawable.ic_sun, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 19716, denyAction);
        else if (getIntent() != null && getIntent().getBooleanExtra("invalidate_all", false)) {
            // Stays true only if every permission in the larger request is later granted.
            invalidateAll = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE}, 19716);
        } else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 19716);
    }

    boolean invalidateAll = false;
    /**
     * Keeps this activity so denyAction can show its toast.
     */
    Context activity;

    /**
     * Used both as the rationale dialog's deny action and on a refused request.
     */
    Runnable denyAction = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(activity, R.string.permission_denied, Toast.LENGTH_LONG).show();
            finish();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result decides success; location comes first in every request here.
        boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == 19716) {
            if (permissionGranted) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("last_weather", 0).apply();
                startService(new Intent(this, WeatherService.class));
                // Any refused permission clears invalidateAll, which skips the Do Not Disturb
                // step.
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        invalidateAll = false;
                        break;
                    }
                }
                // isNotificationPolicyAccessGranted needs API 23, hence the version check.
                if (invalidateAll && Build.VERSION.SDK_INT >= 23) {
                    try {
                        NotificationManager n = (NotificationManager) activity.getSystemService(NOTIFICATION_SERVICE);
                        if (!n.isNotificationPolicyAccessGranted())
                            startActivity(new Intent(this, GetDoNotDisturbPermission.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                denyAction.run();
                // The settings page only opens for location-only or sun requests, not after the
                // larger request.
                if (!invalidateAll) try {
                    Intent in = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    in.setData(Uri.fromParts("package", getPackageName(), null));
                    in.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(in);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Runs for any request code, so the activity never stays open.
        finish();
    }
}
