package dyna.logix.bookmarkbubbles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by the running overlay service for package-added and power events: a new app gets its
 * bubble (the pages are laid out again), and plugging or unplugging the charger refreshes the
 * battery bubble and the clock.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DraWearService service = DraWearService.instance2;
        if (service == null || intent == null || intent.getAction() == null) return;
        switch (intent.getAction()) {
            case Intent.ACTION_PACKAGE_ADDED:
                service.restartLoadTask(true, true);
                break;
            case Intent.ACTION_POWER_CONNECTED:
            case Intent.ACTION_POWER_DISCONNECTED:
                service.refreshClockAndBattery(false);
                break;
        }
    }
}
