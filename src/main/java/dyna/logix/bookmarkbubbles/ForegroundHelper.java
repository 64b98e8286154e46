package dyna.logix.bookmarkbubbles;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Foreground state of the watch's own services (AppSenderService, BatteryWatcher). Each call takes
 * the caller's current state and returns the new one, so a service only shows or removes its
 * notification once.
 */
class ForegroundHelper {
    private static final String CHANNEL = "watch_services";
    private static final int NOTIFICATION_ID = 74;

    /** Shows the service's notification with the sync text. */
    static boolean start(boolean active, Service service) {
        return showNotification(active, service, R.string.sync_with_phone, null);
    }

    static boolean stop(boolean active, Service service) {
        return hideNotification(active, service);
    }

    /**
     * Makes the service a foreground service whose notification shows the text textId, with
     * details below it when not null. A service already in the foreground gets the new text.
     */
    static boolean showNotification(boolean active, Service service, int textId, String details) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(new NotificationChannel(CHANNEL, service.getString(R.string.status), NotificationManager.IMPORTANCE_MIN));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL)
                    .setSmallIcon(R.drawable.bubble_cloud_vector)
                    .setContentTitle(service.getString(textId))
                    .setOngoing(true);
            if (details != null) builder.setContentText(details);
            service.startForeground(NOTIFICATION_ID, builder.build());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return active;
        }
    }

    static boolean hideNotification(boolean active, Service service) {
        if (active) service.stopForeground(true);
        return false;
    }

    /** Plays the raw sound resource once on the alarm stream. */
    static void playSound(Context context, int rawId) {
        try {
            MediaPlayer player = MediaPlayer.create(context, rawId, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM).build(), 0);
            if (player == null) return;
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
