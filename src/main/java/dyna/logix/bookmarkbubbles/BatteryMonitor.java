/*
 * Reads the phone's battery level, sends it to a wearable through WearSync along with ringer,
 * Bluetooth, Wi-Fi, hotspot, sunrise and sunset data, and schedules the next reading from how fast
 * the level has been changing. refresh is the entry point, reached from onHandleIntent or from a
 * caller that passes a job's parameters. Unless it exits early, it may start a background location
 * fetch and then calls sendBatteryUpdate, which ends in scheduleCheck booking the next run through
 * JobScheduler on Android 8+ or AlarmManager below. Default preferences carry state between runs:
 * the last level, the time of the last change and the planned check time. When built with job
 * parameters on Android 8+, beginStep and finishStep count pending asynchronous steps and run the
 * callback once the count falls below one.
 */
package dyna.logix.bookmarkbubbles;

import android.Manifest;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import dyna.logix.bookmarkbubbles.shared.KeyValue;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.util.BatteryJobService;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.HotspotUtil;
import dyna.logix.bookmarkbubbles.util.LauncherConstants;

import java.util.Calendar;

public class BatteryMonitor extends IntentService {

    /**
     * Percent from the previous reading; each sendBatteryUpdate reloads it from the battery_level
     * preference (default 100) before comparing it with the new reading.
     */
    private static int batteryLevel = 101;
    SafePrefs prefs;
    dyna.logix.bookmarkbubbles.shared.WearSync bubbleSender;
    /**
     * Run by finishStep when the pending-step count drops below one; set only by the
     * three-argument constructor.
     */
    Runnable callback = null;
    JobParameters jobParams = null;
    Context context;
    /**
     * Number of begun but unfinished asynchronous steps; it changes only on Android 8+ when
     * jobParams is set.
     */
    int pendingCount = 0;

    /**
     * Used for a scheduled job: passing callback and jobParams turns on the step counting in
     * beginStep and finishStep.
     */
    public BatteryMonitor(Context ctx, Runnable callback, JobParameters jobParams) {
        super("BatteryMonitor");
        this.callback = callback;
        this.context = ctx;
        this.jobParams = jobParams;
    }

    public BatteryMonitor(Context ctx) {
        super("BatteryMonitor");
        this.context = ctx;
    }

    /**
     * No-argument form the system needs to instantiate the IntentService; onHandleIntent then sets
     * context to the service itself.
     */
    public BatteryMonitor() {
        super("BatteryMonitor");
    }

    /**
     * Stores the planned check time (now plus waitTime) and the last-change time, then books the
     * next run. A lastChange of 0 keeps the stored value, or uses now if none is stored. The
     * stored battery_check is what sendBatteryUpdate later compares with the clock to decide
     * whether a planned check is due.
     */
    public static void scheduleCheck(Context context, long waitTime, SafePrefs prefs, boolean isPower, long lastChange) {
        if (prefs == null)
            prefs = SafePrefs.ofDefault(context);
        if (lastChange == 0)
            lastChange = prefs.getLong("battery_changed", System.currentTimeMillis());
        long lastCheck = System.currentTimeMillis() + waitTime;
        SafeEditor editor = prefs.edit();
        editor.putLongSafe("battery_check", lastCheck);
        editor.putLongSafe("battery_changed", lastChange);
        editor.apply();

        if (LauncherConstants.isAndroid8Plus) {
            // The deadline lets the job run up to half the wait late, capped at 15 minutes: a
            // 26-minute wait gives a 26-to-39-minute window, a 6-minute wait a 6-to-9-minute one.
            JobInfo.Builder builder = new JobInfo.Builder(BatteryJobService.FIRST_JOB_ID, new ComponentName(context, BatteryJobService.class))
                    .setOverrideDeadline(waitTime + Math.min(waitTime / 2, 900000))
                    .setMinimumLatency(waitTime);

            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());

            // While not charging, a second job that needs the charger and waits at least a minute
            // lets plugging in trigger an early reading; it is not booked when
            // BatteryJobService.lastJobId already equals that second job's id.
            if (!isPower && BatteryJobService.lastJobId != BatteryJobService.SECOND_JOB_ID) {
                builder = new JobInfo.Builder(BatteryJobService.SECOND_JOB_ID, new ComponentName(context, BatteryJobService.class))
                        .setRequiresCharging(true)
                        .setMinimumLatency(60 * 1000);
                jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.schedule(builder.build());
            }
        } else {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, BatteryMonitor.class), 0);
            // On API 19+ the alarm may fire anywhere in a four-minute window starting at the check
            // time; older versions get an exact alarm.
            if (Build.VERSION.SDK_INT >= 19) {
                alarmManager.setWindow(AlarmManager.RTC_WAKEUP, lastCheck, 240 * 1000L, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, lastCheck, pendingIntent);
            }
        }
    }

    /**
     * Removes notification 20; a failure is only logged.
     */
    private void cancelNotification() {
        try {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(20);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Tells the watch to refresh its tile when any given bubble is shown or sits in the tile
     * folder, and returns whether it sent that. It gives up when the watch face is active, when
     * the recorded wear SDK is below 25 (a missing value counts as 24), or when no tile folder is
     * set.
     */
    public static boolean pushTileUpdate(Context context, SafePrefs prefs1, SafePrefs prefs2, WearSync bubbleSender, String[] bubbleArray) {
        if (prefs1.getBoolean("watch_face_active", false))
            return false;
        if (prefs1.getInt("sdk_wear", 24) < 25)
            return false;

        if (prefs2 == null)
            prefs2 = SafePrefs.ofApp(context);
        int tileFolder = prefs2.getInt("cf_tile_folder", 0);
        if (tileFolder == 0)
            return false;

        int sum = 0;
        boolean mine = false;
        for (String bubble: bubbleArray) {
            // Sizes above zero count as shown; negative sizes encode a folder, read by integer
            // division by -10, so -35 gives 3 and matches tile folder 3.
            int folder = prefs2.getInt("size." + bubble, 0);
            if ((folder / -10) == tileFolder)
                mine = true;
            if (folder > 0)
                sum ++;
            // Both facts found, so the rest of the array cannot change the result.
            if (sum > 0 && mine)
                break;
        }

        if (sum > 0 || mine) {
            // 1: shown and in the tile folder, 2: only in the tile folder, 0: only shown
            if ((sum > 0) == mine)
                sum = 1;
            else if (sum == 0)
                sum = 2;
            else
                sum = 0;

            bubbleSender.putItem("update_tile", sum);
            return true;
        }
        return false;
    }

    /**
     * Compares the current charge with the stored level, optionally sends the phone's statuses to
     * the watch, then picks the delay until the next reading. offPower forces the send even when
     * the level is unchanged; with alsoSendItems false nothing is sent and it only reschedules.
     */
    public void sendBatteryUpdate(SafePrefs prefs, boolean offPower, boolean alsoSendItems) {
        batteryLevel = prefs.getInt("battery_level", 100);
        long lastBatteryChange = prefs.getLong("battery_changed", 0);
        long lastBatteryCheck = prefs.getLong("battery_check", 0);
        long now = System.currentTimeMillis();
        boolean isPower = false;
        int level = -1, scale = -1;
        long waitTime = 0;

        // Registering a null receiver for the sticky battery broadcast returns its last value
        // without subscribing; a null result leaves level at -1, so no reading is taken.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null) {
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 101);
        }

        if (level >= 0 && scale > 0) {
            // Scale-independent percent: level 90 of scale 200 gives 45. A rise over the previous
            // level is treated as charging.
            int newBatteryLevel = (level * 100 / scale);
            isPower = newBatteryLevel > batteryLevel;
            int difference = Math.abs(newBatteryLevel - batteryLevel);
            batteryLevel = newBatteryLevel;
            if (difference > 0 || offPower) { //charged or discharged
                if (alsoSendItems) {
                    // Balanced by the finishStep that updateSunTimes runs after its /status sync,
                    // in both of its branches.
                    beginStep("sendBattery");
                    bubbleSender = WearSync.connect(context, new WearSync.ClientCallback() {
                        @Override
                        public void onConnected(WearSync bubbleSender) {
                            SafePrefs pref2 = SafePrefs.ofApp(context);
                            try {
                                bubbleSender.putItem("bubble_resizer", BubbleHelper.isPastCutoff(prefs));

                                try {
                                    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                                    bubbleSender.setItem(new KeyValue("ring_mode_status", am.getRingerMode()));
                                    // The update_cloud key carries the bubble's folder number
                                    // taken from its size: size -35 gives update_cloud3, size 0
                                    // gives update_cloud0.
                                    bubbleSender.putItem("update_cloud" + Math.abs(pref2.getInt("size.ringmode_bubble", 0) / 10), 1);
                                } catch (Exception ringmode) {
                                    ringmode.printStackTrace();
                                }
                                try {
                                    BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
                                    if (bta != null) {
                                        boolean isEnabled = bta.isEnabled();
                                        bubbleSender.setItem(new KeyValue("bt_status", isEnabled ? 1 : 0));
                                    }
                                } catch (Exception bt) {
                                    bt.printStackTrace();
                                }
                                bubbleSender.putItem("update_cloud" + Math.abs(pref2.getInt("size.bt_bubble", 0) / 10), 1);

                                int bubbleID = pref2.getInt("size.wifi_bubble", 0);
                                if (bubbleID != 0) {
                                    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                    int status = wifi.getWifiState();
                                    // When Wi-Fi is neither enabled nor enabling and the hotspot
                                    // is cached as on, the status sent is 71, the value
                                    // hotspot_status gets when the hotspot is enabled.
                                    if (status != WifiManager.WIFI_STATE_ENABLING && status != WifiManager.WIFI_STATE_ENABLED && HotspotUtil.isHotspotEnabledCached(context))
                                        status = 71;

                                    bubbleSender.setItem(new KeyValue("wifi_status", status));
                                    bubbleSender.putItem("update_cloud" + Math.abs(bubbleID / 10), 1);
                                }

                                int hotspotID = pref2.getInt("size.hotspot_bubble", 0);
                                if (hotspotID != 0) {
                                    bubbleSender.setItem(new KeyValue("hotspot_status", HotspotUtil.isHotspotEnabledCached(context) ? 71 : 0));
                                    bubbleSender.putItem("update_cloud" + Math.abs(hotspotID / 10), 1);
                                }
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }
                            // Placed after the try so the timestamp and level reach the watch even
                            // if a status read above throws.
                            bubbleSender.setItem(new KeyValue("battery_updated", System.currentTimeMillis()));

                            bubbleSender.setItem(new KeyValue("phone2_bubble", batteryLevel));

                            float oldLat = prefs.getFloat("weather_lat", 0);
                            float oldLon = prefs.getFloat("weather_lon", 0);
                            long locUpdate = prefs.getLong("last_location_time", 0);

                            //push the tile update here unless the sun update already did
                            if (!updateSunTimes(bubbleSender, oldLat, oldLon, locUpdate))
                                BatteryMonitor.pushTileUpdate(context, prefs, pref2, bubbleSender, new String[]{"phone2_bubble", "ringmode_bubble", "bt_bubble", "wifi_bubble", "hotspot_bubble"});
                        }
                    });
                }
            }
            if (difference > 0) {
                // Time per percent since the last change: a 2-percent drop over 60 minutes gives
                // 30 minutes, so the next reading is planned for when about one more percent has
                // gone.
                waitTime = ((now - lastBatteryChange) / difference);
                lastBatteryCheck = now + waitTime;
                SafeEditor editor = prefs.edit();
                editor.putIntSafe("battery_level", batteryLevel);
                editor.apply();
                lastBatteryChange = now;
            } else if (lastBatteryCheck <= now) {
                waitTime = (2 * (now - lastBatteryChange)) / 3;
                lastBatteryCheck = now + waitTime;
            }
        }
        // The delay always comes from the planned check time; if no reading was taken and that
        // time has passed, it is negative and the clamp below raises it to six minutes.
        waitTime = lastBatteryCheck - now;

        int additMinutes = Build.VERSION.SDK_INT < 19 ? 4 : 0;

        // Charging re-reads after two minutes and moves the last-change time two minutes back, so
        // a later rate estimate measures from that point. Otherwise the delay is held between 6
        // and 26 minutes (30 below API 19): 3 minutes becomes 6, 45 becomes 26.
        if (isPower) {
            waitTime = 120 * 1000; //try again in two minutes
            lastBatteryChange = now - waitTime;
        } else if (waitTime <= (26 + additMinutes) * 60 * 1000)
        {
            waitTime = (waitTime < 6 * 60 * 1000 ? 6 * 60 * 1000 : waitTime);  //at least 6 minutes
        } else {
            waitTime = (26 + additMinutes) * 60 * 1000;
        }
        scheduleCheck(context, waitTime, prefs, isPower, lastBatteryChange);
    }



    /**
     * Sends today's sunrise and sunset as minutes after local midnight for the given coordinates,
     * whether a location permission is held, and a tile update for the bubble named by
     * sun_activity, then ends the step after a /status sync. Returns whether that tile update was
     * sent; a location older than 72 hours sends nothing but the sync and returns false.
     */
    boolean updateSunTimes(WearSync bubbleSender, float oldLat, float oldLon, long locUpdateTime) {
        if (System.currentTimeMillis() - locUpdateTime > 1000L * 60 * 60 * 72) {
            //location older than 72 hours: skip the sun update
            bubbleSender.syncPath("/status", new Runnable() {
                @Override
                public void run() {
                    finishStep("GPS-timeout");
                }
            });
            return false;
        }

        Calendar c = Calendar.getInstance();
        SunriseSunsetCalculator calc = new SunriseSunsetCalculator(new com.luckycatlabs.sunrisesunset.dto.Location(oldLat, oldLon), c.getTimeZone());

        Calendar sunset = calc.getOfficialSunsetCalendarForDate(c), sunrise = calc.getOfficialSunriseCalendarForDate(c);
        // Minutes after midnight in the device time zone: sunrise at 06:42 gives 402.
        int sunriseMins = sunrise.get(Calendar.HOUR_OF_DAY) * 60 + sunrise.get(Calendar.MINUTE);
        int sunsetMins = sunset.get(Calendar.HOUR_OF_DAY) * 60 + sunset.get(Calendar.MINUTE);
        // Out-of-range results fall back to 00:05 for sunrise and 23:55 for sunset, keeping sunset
        // after sunrise.
        if (sunriseMins < 0) sunriseMins = 5;
        if (sunsetMins < sunriseMins) sunsetMins = 23 * 60 + 55;
        bubbleSender.putItem("sunrise", sunriseMins);
        // True below API 23, where permissions are granted at install, or when either fine or
        // coarse location is granted.
        bubbleSender.putItem("location_permission", Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        bubbleSender.putItem("sunset", sunsetMins);
        SafePrefs appPrefs = SafePrefs.ofApp(context);
        boolean success = BatteryMonitor.pushTileUpdate(context, prefs, appPrefs, bubbleSender, new String[]{appPrefs.getString("sun_activity", "x")});
        bubbleSender.syncPath("/status", new Runnable() {
            @Override
            public void run() {
                finishStep("commitsun");
            }
        });
        return success;
    }

    /**
     * The extra's presence, not its value, forces a full refresh: the early exits are skipped and
     * the battery data is sent even when the level is unchanged.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        context = this;
        boolean triggerWeather = intent != null && intent.hasExtra("/force_battery_read");
        refresh(triggerWeather);
    }

    /**
     * Computes sun times from the stored coordinates, or from fixed defaults when none are stored;
     * passing the current time as the update time keeps the 72-hour staleness check in
     * updateSunTimes from skipping them. It begins no step of its own, so the step that
     * updateSunTimes finishes must be begun by the caller.
     */
    public void useDefaultLocation() {
        bubbleSender = WearSync.connect(context, new WearSync.ClientCallback() {
            @Override
            public void onConnected(WearSync bubbleSender) {
                updateSunTimes(bubbleSender, prefs.getFloat("weather_lat", 40.73f), prefs.getFloat("weather_lon", -73.93f), System.currentTimeMillis());
            }
        });
    }

    /**
     * On Android 8+ with job parameters, ends one step and runs callback once none remain pending.
     */
    void finishStep(String who) {
        if (LauncherConstants.isAndroid8Plus && jobParams != null) {
            if (--pendingCount < 1) {
                callback.run();
            }
        }
    }

    /**
     * Returns true when it exits early without reading the battery and false after
     * sendBatteryUpdate ran. force skips the checks for whether any live information or battery
     * bubble is shown, and seeds a missing level.
     */
    public boolean refresh(boolean force) {

        prefs = SafePrefs.ofDefault(context);

        // Step for the whole refresh, ended by one of the finishStep calls before each return.
        beginStep("\u25babattery");

        //side 1. fetch the location when it is stale

        long locUpdateTime = prefs.getLong("last_location_time", 0);
        // A location older than four hours is fetched in the background and the early-exit checks
        // below are skipped; the battery update goes ahead without waiting for the fetch.
        if (System.currentTimeMillis() - locUpdateTime > 1000 * 60 * 60 * 4) {
            fetchGpsLocation();
        } else if (!force && ((!prefs.getBoolean("real_clock", true) || prefs.getInt("edge", 1) == 0) && !prefs.getBoolean("watch_face_active", false))) {
            //no live info shown
            finishStep("battery-noliveinfo");
            return true;
        } else if (!force && new SafePrefs(context.getSharedPreferences("dyna.logix.bookmarkbubbles_wear_apps_prefs", Context.MODE_MULTI_PROCESS)).getInt("size.phone2_bubble", 0) == 0) {
            //don't need to update the bubble
            finishStep("battery-nobubble");
            return true;
        }

        //side 2. send the battery info
        try {
            // A negative or missing level (default -1) means no phone reading is available:
            // unforced, the watch gets -1 and a tile update and no battery reading is taken;
            // forced, 50 is stored so the update goes ahead.
            int level = prefs.getInt("phone2_bubble", -1);
            if (level < 0) {
                if (!force) {
                    beginStep("nophone");

                    bubbleSender = WearSync.connect(context, new WearSync.ClientCallback() {
                        @Override
                        public void onConnected(WearSync bubbleSender) {
                            bubbleSender.putItem("bubble_resizer", BubbleHelper.isPastCutoff(prefs));
                            BatteryMonitor.pushTileUpdate(context, prefs, null, bubbleSender, new String[]{"phone2_bubble"});
                            bubbleSender.putItem("phone2_bubble", -1);
                            bubbleSender.syncPath("/status", new Runnable() {
                                @Override
                                public void run() {
                                    finishStep("nophone");
                                }
                            });
                        }
                    });


                    // Ends the refresh's own step at once; the nophone step stays pending until
                    // the /status sync completes, so the callback waits for it.
                    finishStep("battery-nophone");
                    return true;
                } else {
                    SafeEditor editor = prefs.edit();
                    editor.putIntSafe("phone2_bubble", 50);
                    editor.apply();
                }
            }
        } catch (ClassCastException cast) {
            SafeEditor editor = prefs.edit();
            editor.removeKey("phone2_bubble");
            editor.apply();
        }

        sendBatteryUpdate(prefs, force, true);
        finishStep("battery");
        return false;
    }

    /**
     * Stores the device's last known location and sends sun times for it, falling back to the
     * stored or default coordinates; without a location permission on API 23+ it shows a
     * notification instead. The getGPS step is ended by gotGPS once the location answer arrives,
     * or by the sun update itself when a recent location is reused.
     */
    void fetchGpsLocation() {
        try {
            beginStep("getGPS");
            long locUpdateTime = prefs.getLong("last_location_time", 0);
            // Fetched less than an hour ago: reuse the stored coordinates rather than query the
            // provider.
            if (System.currentTimeMillis() - locUpdateTime < 60 * 1000 * 60) {
                //location fetched within the last hour
                useDefaultLocation();
                return;
            }
            if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                BubbleHelper.showNoLocationNotification(context, prefs);
                finishStep("nolocation");
            } else {
                FusedLocationProviderClient locClient = LocationServices.getFusedLocationProviderClient(context);
                locClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            final float newLat = (float) location.getLatitude();
                            final float newLon = (float) location.getLongitude();
                            SafeEditor editor = prefs.edit();
                            editor.putFloatSafe("weather_lat", newLat);
                            editor.putFloatSafe("weather_lon", newLon);
                            // A fresh fix clears ignore_no_loc and cancels notification 20.
                            editor.putBooleanSafe("ignore_no_loc", false);
                            editor.putLongSafe("last_location_time", System.currentTimeMillis());
                            editor.apply();
                            cancelNotification();
                            // Ended by updateSunTimes after its sync; the gotGPS finishStep below
                            // ends getGPS.
                            beginStep("commitSun");
                            bubbleSender = WearSync.connect(context, new WearSync.ClientCallback() {
                                @Override
                                public void onConnected(WearSync bubbleSender) {
                                    updateSunTimes(bubbleSender, newLat, newLon, System.currentTimeMillis());
                                }
                            });

                        } else {
                            //no cached location: use the default and ask the summary app for one
                            try {
                                beginStep("GPSerror");
                                useDefaultLocation();
                            } catch (Exception no) {
                                no.printStackTrace();
                            }
                            // The summary app is asked for a location only when
                            // BubbleHelper.isPackageNewer accepts it with 499.
                            if (BubbleHelper.isPackageNewer(context, "dyna.logix.summary", 499))
                                context.getApplicationContext().sendBroadcast(new Intent("dyna.location").setPackage("dyna.logix.summary").putExtra("tag", "s").putExtra("package", "dyna.logix.bookmarkbubbles"));
                        }
                        finishStep("gotGPS");
                    }
                });
            }
        } catch (Exception ignore) {
            // Any exception above falls back to the stored or default coordinates and also shows
            // the no-location notification.
            try {
                beginStep("GPSerror");
                useDefaultLocation();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            BubbleHelper.showNoLocationNotification(context, prefs);
        }
    }

    /**
     * Counts one more pending asynchronous step, only on Android 8+ when running for a job; each
     * call must be matched by a finishStep for the count to fall below one and the callback to
     * run.
     */
    void beginStep(String name) {
        if (LauncherConstants.isAndroid8Plus && jobParams != null) {
            ++pendingCount;
        }
    }
}
