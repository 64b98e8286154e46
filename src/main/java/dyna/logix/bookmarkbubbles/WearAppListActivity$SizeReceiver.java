package dyna.logix.bookmarkbubbles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dyna.logix.bookmarkbubbles.shared.WearSync;

/**
 * Runs when the size reply arrives, then restarts the activity so it shows the new value.
 */
class WearAppListActivity$SizeReceiver extends BroadcastReceiver {
  final WearAppListActivity this$0;
  final float val$value;
  
  WearAppListActivity$SizeReceiver(WearAppListActivity activity, float value) {
    this$0 = activity;
    val$value = value;
  }
  
  public void onReceive(final Context context, Intent intent) {
    this$0.onStatusReceived();
    this$0.wearSync = new WearSync(context, new Runnable() {
          public void run() {
            // The given value is stored under size.wifi_bubble, then /status is synced; the
            // restart only happens after that sync finishes.
            this$0.wearSync.putItem("size.wifi_bubble", val$value);
            this$0.wearSync.syncPath("/status", new Runnable() {
                  public void run() {
                    this$0.finish();
                    context.startActivity(this$0.getIntent());
                  }
                });
          }
        });
  }
}
