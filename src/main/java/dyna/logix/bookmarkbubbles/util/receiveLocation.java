/*
 * Receives location broadcasts, saves latitude, longitude and the receive time in the default
 * preferences, and cancels the notification with id 20. The tag extra chooses what follows. For
 * "s" it clears ignore_no_loc and starts BatteryMonitor. For "w" it sets a default unit setting
 * the first time, appends to the weather log and calls WeatherJob.scheduleIfEnabled with 60000.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dyna.logix.bookmarkbubbles.BatteryMonitor;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class receiveLocation extends BroadcastReceiver {

    SafePrefs   prefs;
    /**
     * Appends the text, capped at 40 characters, on a new line of weather_log; with no log yet,
     * the start is made by formatting the current date. A null text is appended as the word null.
     */
    private void logWeather(String text){
        String old="";
        if(prefs.contains("weather_log")){
            old=prefs.getString("weather_log", "");
        }else old=new SimpleDateFormat("", Locale.US).format(new Date());
        SafeEditor edit=prefs.edit();
        if(text!=null)text=text.substring(0,Math.min(text.length(), 40));
        edit.putStringSafe("weather_log", old+"\n"+text);
        edit.apply();
    }
    
    private void cancelNotification(Context context) {
        try{
            ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(20);
        }catch(Exception ex){ ex.printStackTrace(); }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent==null)return;
        // Set before logWeather runs, since logWeather reads this field.
        prefs=SafePrefs.ofDefault(context);
        // Missing extras default to 0, so an intent without coordinates stores 0,0; the doubles
        // are narrowed to float.
        float lon=(float)intent.getDoubleExtra("lon", 0);
        float lat=(float)intent.getDoubleExtra("lat", 0);
        SafeEditor edit=prefs.edit();
        edit.putFloatSafe("weather_lat", lat);
        edit.putFloatSafe("weather_lon", lon);
        edit.putLongSafe("last_location_time", System.currentTimeMillis());
        edit.apply();
        cancelNotification(context);
        String tag=intent.getStringExtra("tag");
        if("s".equals(tag)){
            edit=prefs.edit();
            edit.putBooleanSafe("ignore_no_loc", false);
            edit.apply();
            SharedUtils.startServiceCompat(context,new Intent(context, BatteryMonitor.class));
        }else if("w".equals(tag)){
            // Only written while unset, so a stored choice is never overwritten.
            if(!prefs.contains("weather_metric")){
                edit=prefs.edit();
                // metric by default outside this longitude/latitude box
                edit.putBooleanSafe("weather_metric", lon < -167.1 || lon > -67.1 || lat > 49.01 || lat < 26.17);
                edit.apply();
            }
            logWeather("Location:OK");
            WeatherJob.scheduleIfEnabled(context,60000, prefs);
        }
    }

	  
}
