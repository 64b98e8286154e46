/*
 * Runs a scheduled job in which a BatteryMonitor refreshes battery state, records the job id in
 * the static lastJobId, and reports the job finished without a reschedule from the Runnable handed
 * to that monitor.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.job.JobParameters;
import android.app.job.JobService;

import dyna.logix.bookmarkbubbles.BatteryMonitor;

public class BatteryJobService extends JobService {
    public static int FIRST_JOB_ID =73;
    public static int SECOND_JOB_ID =74;
    public static int lastJobId = 0;
    private String TAG = this.getClass().getSimpleName();

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        lastJobId = jobParameters.getJobId();
        new BatteryMonitor(this, new Runnable() {
            @Override
            public void run() {
                jobFinished(jobParameters, false);
            }
        }, jobParameters).refresh(false);
        // Returning true keeps the job open until jobFinished is called from that Runnable.
        return true;
    }
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
