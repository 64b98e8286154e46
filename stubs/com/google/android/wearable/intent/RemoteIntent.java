// Stand-in for the Wear OS platform class com.google.android.wearable.intent.RemoteIntent
// (not served by any package registry), written from its callers in this app.
// There is no paired device here, so the intent is started on this device; the receiver hears
// RESULT_OK, or RESULT_FAILED when no activity takes the intent.
package com.google.android.wearable.intent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

public final class RemoteIntent {
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;

    private RemoteIntent() {
    }

    public static void startRemoteActivity(Context context, Intent intent, ResultReceiver resultReceiver) {
        int result = RESULT_OK;
        try {
            context.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            result = RESULT_FAILED;
        }
        if (resultReceiver != null) resultReceiver.send(result, null);
    }
}
