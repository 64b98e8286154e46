package dyna.logix.bookmarkbubbles.util;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;

/**
 * The weather check that WeatherService schedules. The weather download itself is not part of
 * this code (no weather source is configured), so a run only records that the check took place,
 * which lets WeatherService plan the next one an hour later.
 */
public class WeatherJob extends JobService {

    public static int jobId = 75;

    public static void schedule(Context context, int seconds) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        scheduler.schedule(new JobInfo.Builder(jobId, new ComponentName(context, WeatherJob.class))
                .setMinimumLatency(seconds * 1000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    /**
     * Schedules the check only while the watch shows a weather bubble for today or tomorrow.
     */
    public static void scheduleIfEnabled(Context context, int ms, SafePrefs prefs) {
        SafePrefs wearPrefs = SafePrefs.ofApp(context);
        for (String key : new String[]{"today_activity", "tomorrow_activity"}) {
            String activity = wearPrefs.getString(key, "x");
            if (!activity.equals("x") && wearPrefs.getInt("size." + activity, 0) != 0) {
                schedule(context, ms / 1000);
                return;
            }
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        SafeEditor e = SafePrefs.ofDefault(this).edit();
        e.putLongSafe("last_weather", System.currentTimeMillis());
        e.apply();
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
