/*
 * Service that waits for the next screen-on broadcast, then starts DraWearService with the "hide"
 * and "enable" extras and stops itself. A start with the "sticky" extra set to true only stops the
 * service. Any other start replaces the receiver, so only one is registered. onDestroy catches the
 * exception raised when no receiver is registered.
 */
package dyna.logix.bookmarkbubbles;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import dyna.logix.bookmarkbubbles.shared.SharedUtils;

public class HideForSettingsService extends Service {

    private String tag = this.getClass().getSimpleName();
    BroadcastReceiver hideReceiver;
    Context context;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(hideReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && intent.getBooleanExtra("sticky", false)) {
            super.onStartCommand(intent, flags, startId);
            stopSelf();
            return START_NOT_STICKY;
        }
        context = this;
        // Unregisters the previous receiver so repeated starts do not stack receivers.
        if (hideReceiver != null) unregisterReceiver(hideReceiver);
        hideReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent serviceControl = new Intent(context, DraWearService.class);
                serviceControl.putExtra("hide", true);
                serviceControl.putExtra("enable", true);

                SharedUtils.startServiceCompat(context, serviceControl);


                stopSelf();
            }
        };
        registerReceiver(hideReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));

        super.onStartCommand(intent, flags, startId);
        // START_STICKY restarts the service after it is killed. The restart delivers a null
        // intent, which takes the registration path again.
        return START_STICKY;
    }
}
