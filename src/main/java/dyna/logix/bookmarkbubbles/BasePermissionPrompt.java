package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Asks for one runtime permission that only exists from minSdkVersion() up: a screen with the
 * permission's title and a button that opens the system's request. It closes with RESULT_OK once
 * the permission is held, at once when it is already held or the platform has no such
 * permission, and with RESULT_CANCELED when the user declines.
 */
public abstract class BasePermissionPrompt extends Activity {
    static final int REQUEST_PERMISSION = 7180;

    abstract String permissionName();

    abstract int titleResId();

    abstract int minSdkVersion();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isGranted()) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        setContentView(R.layout.permission_prompt);
        ((TextView) findViewById(R.id.title)).setText(titleResId());
    }

    boolean isGranted() {
        return Build.VERSION.SDK_INT < minSdkVersion()
                || checkSelfPermission(permissionName()) == PackageManager.PERMISSION_GRANTED;
    }

    /** The allow button: the system asks the user. */
    public void allow(View view) {
        DraWearService.suppressBriefly();
        requestPermissions(new String[]{permissionName()}, REQUEST_PERMISSION);
    }

    /** The cancel button. */
    public void cancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSION) return;
        setResult(isGranted() ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
