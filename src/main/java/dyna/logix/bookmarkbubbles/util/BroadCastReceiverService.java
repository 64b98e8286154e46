/*
 * Runs as a sticky foreground service that listens for the system broadcast sent when Do Not
 * Disturb access changes. On each broadcast it compares the stored "size.ringmode_bubble"
 * preference with whether notification policy access is granted. When they disagree, it writes -1
 * for granted or 0 for not granted. The Runnable given to WearSync also pushes that value on
 * "/update_app_data" before stopping the service. A task posted on a shared Handler makes the same
 * preference fix after 15 seconds and then stops the service in any case. onDestroy clears pending
 * tasks, unregisters the receiver and ends the foreground notice.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.WearSync;

public class BroadCastReceiverService extends Service {

    private String TAG = this.getClass().getSimpleName();

    WearSync bubbleUpdater;

    private Handler handler = null;

    /**
     * Holds the state returned by BubbleHelper.startForegroundNotice and is handed back to
     * stopForegroundIfLast in onDestroy.
     */
    boolean accessRequested = false;
    private BroadcastReceiver receiver;

    public BroadCastReceiverService() {
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // The foreground notice shows the notification-access permission text and is tied to
        // GetDoNotDisturbPermission.
        accessRequested = BubbleHelper.startForegroundNotice(accessRequested,this, R.string.permission_access_notification, GetDoNotDisturbPermission.class);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                bubbleUpdater = new WearSync(context, new Runnable() {
                    @Override
                    public void run() {
                        SafePrefs prefs = new SafePrefs(
                                getSharedPreferences("dyna.logix.bookmarkbubbles_wear_apps_prefs", MODE_PRIVATE));
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // Stored 0 with access granted gives true == true and records -1; stored
                        // -1 with access revoked gives false == false and records 0; matching
                        // states fall through to stopSelf.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                ((prefs.getInt("size.ringmode_bubble", 0) == 0) ==
                                notificationManager.isNotificationPolicyAccessGranted())){
                            SafeEditor se = prefs.edit();
                            se.putIntSafe("size.ringmode_bubble", notificationManager.isNotificationPolicyAccessGranted() ? -1 : 0);
                            se.apply();
                            bubbleUpdater.putItem("size.ringmode_bubble", notificationManager.isNotificationPolicyAccessGranted() ? -1f : 0f);
                            bubbleUpdater.syncPath("/update_app_data", new Runnable() {
                                @Override
                                public void run() {
                                    stopSelf();
                                }
                            });
                            // Returning here skips the immediate stopSelf, so the service stays up
                            // until the sync callback stops it.
                            return;
                        }
                        stopSelf();
                    }
                });
                // Created lazily on the first broadcast and reused for later ones, so onDestroy
                // can clear every pending task through one Handler.
                if (handler == null) handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Exceptions are caught so that stopSelf below still runs after the
                        // 15-second delay.
                        try {
                            SafePrefs prefs = new SafePrefs(
                                    getSharedPreferences("dyna.logix.bookmarkbubbles_wear_apps_prefs", MODE_PRIVATE));
                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                    ((prefs.getInt("size.ringmode_bubble", 0) == 0) ==
                                            notificationManager.isNotificationPolicyAccessGranted())) {
                                SafeEditor se = prefs.edit();
                                se.putIntSafe("size.ringmode_bubble", notificationManager.isNotificationPolicyAccessGranted() ? -1 : 0);
                                se.apply();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        stopSelf();

                    }
                }, 15000);
            }
        };

        // The receiver is registered in onCreate, so broadcasts are only seen while this service
        // is alive.
        registerReceiver(receiver, new IntentFilter("android.app.action.NOTIFICATION_POLICY_ACCESS_GRANTED_CHANGED"));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then registers the receiver again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Each cleanup step has its own try, so a failure here doesn't skip unregistering or
        // ending the foreground notice.
        try {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        try {
            unregisterReceiver(receiver);

        } catch (Exception e) {
            e.printStackTrace();
        }
        accessRequested = BubbleHelper.stopForegroundIfLast(accessRequested, this);
        super.onDestroy();
    }
}
