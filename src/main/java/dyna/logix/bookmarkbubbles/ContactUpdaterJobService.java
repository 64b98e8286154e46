/*
 * Runs as a scheduled job that refreshes all home-screen widgets of MyContactsWidgetProvider by
 * calling its onUpdate directly with their current ids, and reports the work as done at once.
 */
package dyna.logix.bookmarkbubbles;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

public class ContactUpdaterJobService extends JobService {

    public static int jobId = 72;

    public ContactUpdaterJobService() {
        String tag = this.getClass().getSimpleName();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        AppWidgetManager manager = AppWidgetManager.getInstance(getApplication());
        ComponentName thisWidget = new ComponentName(this, MyContactsWidgetProvider.class);
        int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
        //refresh the widget
        new MyContactsWidgetProvider().onUpdate(getApplicationContext(), manager, appWidgetIds);
        // False tells the scheduler no work continues on another thread, so the job ends here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks the scheduler not to reschedule a stopped job.
        return false;
    }
}
