/*
 * Explains the need for notification-policy (Do Not Disturb) access in a confirm dialog after
 * cancelling notification 24. On confirm it starts BroadCastReceiverService and opens the system
 * access settings. If launching fails, it shows a permission-denied toast.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dyna.logix.bookmarkbubbles.R;

public class GetDoNotDisturbPermission extends AppCompatActivity {
    public GetDoNotDisturbPermission() {
        String logTag = getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BubbleHelper.cancelNotification(this, 24);
        BubbleHelper.showConfirmDialog(this, R.string.permission, R.string.permission_access_notification, R.drawable.ic_main, new Runnable() {
            @Override
            public void run() {
                try {
                    startService(new Intent(getApplicationContext(), BroadCastReceiverService.class));
                    // NO_HISTORY keeps the settings screen out of the back stack once the user
                    // leaves it.
                    startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
            }
        });
        // This stop is issued from onCreate itself, not from the dialog's confirm action.
        stopService(new Intent(getApplicationContext(), BroadCastReceiverService.class));
    }
}
