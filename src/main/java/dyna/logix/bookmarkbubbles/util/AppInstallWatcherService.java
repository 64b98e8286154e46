package dyna.logix.bookmarkbubbles.util;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;

/**
 * From Android 8 on, app install and removal broadcasts no longer reach manifest receivers. While
 * no helper app watches installs (BubbleHelper.notifyInstallers), this foreground service listens
 * for them and passes each one on to AppInstalled as a "dyna.ins" broadcast with the real action
 * and package as extras.
 */
public class AppInstallWatcherService extends Service {

    public static boolean running = false;
    private boolean foreground = false;
    private BroadcastReceiver receiver = null;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        foreground = BubbleHelper.showApi26Hint(foreground, this);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Uri data = intent.getData();
                if (data == null)
                    return;
                context.sendBroadcast(new Intent("dyna.ins").setPackage(context.getPackageName())
                        .putExtra("action", intent.getAction())
                        .putExtra("package", data.getSchemeSpecificPart())
                        .putExtra(Intent.EXTRA_REPLACING, intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)));
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (receiver != null)
            unregisterReceiver(receiver);
        receiver = null;
        foreground = BubbleHelper.stopForegroundIfLast(foreground, this);
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
