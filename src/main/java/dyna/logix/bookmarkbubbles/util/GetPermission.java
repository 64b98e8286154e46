/*
 * Asks for one permission group chosen by the "permission" extra, using that number as the request
 * code. When the permission is granted it finishes the pending action. The contacts code shows a
 * retry toast, 19713 places a call to the "phone" extra, and 19714 sends the "text" extra as an
 * SMS to "phone". A refused SMS shows a failure toast, and the activity always finishes.
 */
package dyna.logix.bookmarkbubbles.util;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import dyna.logix.bookmarkbubbles.R;

public class GetPermission extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        if (in != null) {
            int requested = in.getIntExtra("permission", 0);
            // 19711 asks for contacts, 19713 for CALL_PHONE and every other code (19714) for SEND_SMS.
            String[] perm = requested == 19711 ? new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS} : requested == 19713 ? new String[]{Manifest.permission.CALL_PHONE} : new String[]{Manifest.permission.SEND_SMS};
            // The request code equals the extra, so onRequestPermissionsResult can route the
            // result.
            ActivityCompat.requestPermissions(this, perm, requested);
        } else finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first entry counts; for contacts that is READ_CONTACTS.
        boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (permissionGranted) {
            if (requestCode == 19711) {
                Toast.makeText(this, getString(R.string.try_again, 3), Toast.LENGTH_SHORT).show();
            } else if (requestCode == 19713) {
                try {
                    String phone = getIntent().getStringExtra("phone");
                    if (phone != null) {
                        // The extra is parsed as is, so it must already be a full URI including
                        // its scheme.
                        Intent in = new Intent(Intent.ACTION_CALL, Uri.parse(phone));
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(in);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (requestCode == 19714) {
                try {
                    String number = getIntent().getStringExtra("phone");
                    String message = getIntent().getStringExtra("text");
                    if (number != null && message != null) {
                        // The sent broadcast uses flags 0 and no delivery intent is passed. The
                        // success toast follows the call returning, not a delivery report.
                        SmsManager.getDefault().sendTextMessage(number, null, message, PendingIntent.getBroadcast(this, 0, new Intent("android.telephony.SmsManager.STATUS_ON_ICC_SENT"), 0), null);
                        Toast.makeText(this, R.string.message_sent, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(this, R.string.message_failed, Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
            }
        } else if (requestCode == 19714)
            Toast.makeText(this, R.string.message_failed, Toast.LENGTH_LONG).show();
        finish();
    }
}
