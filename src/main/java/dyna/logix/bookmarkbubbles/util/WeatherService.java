/*
 * Started service that schedules weather checks for the watch's today and tomorrow activities and
 * handles three actions from notifications: "ignore", "location" or "location_sun", and "remove".
 * onStartCommand reloads its state from the default and wear-apps preferences on each start,
 * handles the action, and otherwise schedules the next WeatherJob relative to "last_weather". Each
 * path returns START_NOT_STICKY, and the remove path stops the service only after its wear sync
 * completes. appendLog keeps a short text log in "weather_log".
 */
package dyna.logix.bookmarkbubbles.util;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.WearSync;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WeatherService extends Service {

    private final String TAG = getClass().getSimpleName();
    SafePrefs prefs;
    private boolean  hasTodayActivity;
    private boolean hasTomorrowActivity;
     WearSync dataClient;
    Context context;
    SafePrefs wearPrefs ;
    String weatherCity = "North Pole";
    boolean cityUnset = true;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A new log starts with a day/hour:minute stamp; each message is cut to 40 characters, and a
     * null message is written as "null".
     */
    private void appendLog(String message){
        String log=prefs.contains("weather_log") ? prefs.getString("weather_log", "") :
                (new SimpleDateFormat("d/H:mm", Locale.US).format( new Date()));
        SafeEditor e = prefs.edit();
        e.putStringSafe("weather_log", log +
                "\n" +(message!=null? message.substring(0,Math.min(message.length(),40)):message));
        e.apply();
    }

    private void cancelNotification() {
        try{ final NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            n.cancel(20);
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Takes milliseconds, logs whole minutes rounded down and hands the job seconds, e.g.
     * 3,900,000 ms logs "Check in 65min" and schedules 3900 s; the service then stops.
     */
    private void scheduleCheck(long delay){
        appendLog("Check in " + (delay/60000) +"min");
        WeatherJob.schedule(context, (int)(delay/1000));
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context=this;
        prefs = SafePrefs.ofDefault(this);
        wearPrefs = new SafePrefs(getSharedPreferences("dyna.logix.bookmarkbubbles_wear_apps_prefs", MODE_PRIVATE));
        // An activity counts only if its name is set (not the "x" default) and its "size."+name
        // entry is nonzero.
        hasTodayActivity = !wearPrefs.getString("today_activity","x").equals("x")&&wearPrefs.getInt("size."+wearPrefs.getString("today_activity","x"),0)!=0;
        hasTomorrowActivity = !wearPrefs.getString("tomorrow_activity","x").equals("x")&&wearPrefs.getInt("size."+wearPrefs.getString("tomorrow_activity","x"),0)!=0;
        weatherCity = prefs.getString("wocity","x");
        cityUnset = weatherCity.equals("x");

        long delay;

        if (intent!=null) {
            if ("ignore".equals(intent.getAction())) {
                final SafeEditor e = prefs.edit();
                e.putBooleanSafe("ignore_no_loc", true);
                e.apply();
                stopSelf();
                return START_NOT_STICKY;
            }
            if ("location".equals(intent.getAction())|| "location_sun".equals(intent.getAction())) {


                // Asks the system to close open dialogs such as the notification shade before a
                // screen is opened.
                try{Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    context.sendBroadcast(it);
                }catch (Exception e){e.printStackTrace();}


                // Above Android 9 a foreground location screen opens; otherwise the notification
                // is cleared, a check is set for 3 minutes, and location settings open if
                // permission is granted (or on Android 5.1 and older), else the permission screen,
                // told whether the sun activity asked.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {


                    startActivity(new Intent(context, LocationForeground.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));


                } else {
                    cancelNotification();
                    scheduleCheck(180000);
                    startActivity((Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ||
                            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED
                            ? new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS) :
                            new Intent(context, GetLocationPermission.class)
                                    .putExtra("sun_activity", "location_sun".equals(intent.getAction())))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                stopSelf();
                return START_NOT_STICKY;
            }
            if ("remove".equals(intent.getAction())) {
                cancelNotification();
                // Tomorrow's key is cleared only when a city is set; the sun key is always
                // cleared.
                SafeEditor edit =wearPrefs.edit();
                if(hasTodayActivity) edit.removeKey("today_activity");
                if(hasTomorrowActivity && !cityUnset) edit.removeKey("tomorrow_activity");
                edit.removeKey("sun_activity");
                edit.apply();
                // With nothing to sync the service stops at once; otherwise the callback given to
                // WearSync writes "x" for each cleared key, syncs "/update_app_data" and stops the
                // service when that finishes.
                if(!hasTodayActivity&&!(hasTomorrowActivity&&!cityUnset)) stopSelf();
                else
                        dataClient =new WearSync (this, new Runnable() {
                                @Override
                                public void run() {

                                              if(hasTodayActivity)  dataClient.putItem("today_activity", "x");
                                              if(hasTomorrowActivity && !cityUnset) dataClient.putItem("tomorrow_activity", "x");
                                              dataClient.putItem("sun_activity", "x");
                                                dataClient.syncPath("/update_app_data", new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        stopSelf();
                                                    }
                                                });
                                            }
                                        });

                return START_NOT_STICKY;
            }
        }

        // With no active activity nothing is scheduled. Example: weather fetched 20 minutes ago
        // gives delay 1,200,000, so the next check falls 40 to 50 minutes out; after an hour or
        // more, or with no "last_weather", the log is reset and the check runs at once.
        if(hasTodayActivity||hasTomorrowActivity) {
            delay = System.currentTimeMillis() - prefs.getLong("last_weather", 0);
            if (delay < 3600000) {
                scheduleCheck(3600000 - delay + Math.round(Math.random() * 600000.0));
            } else {
                final SafeEditor e = prefs.edit();
                e.removeKey("weather_log");
                e.apply();
                scheduleCheck(0);
            }
        }
        stopSelf();
        return START_NOT_STICKY;
    }
}
