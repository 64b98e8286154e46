/*
 * Reacts to package install and removal broadcasts, to a relayed "dyna.ins" broadcast that carries
 * its action and package as extras, and to boot or self-update events. Boot and self-update
 * reschedule background work and reset a few preferences through restoreAfterBoot. Package events
 * are routed by package name: the key package, the stand-up alert app, theme packs, and any other
 * package, for which a create or delete job is queued with CreateDeleteButton. The "just_deleted"
 * preference links the removal with EXTRA_REPLACING set to the following add of the same package,
 * so an update is not handled as an uninstall followed by an install.
 */
package dyna.logix.bookmarkbubbles;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.util.AppInstallWatcherService;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.CreateDeleteButton;
import dyna.logix.bookmarkbubbles.util.EditClockBubble;
import dyna.logix.bookmarkbubbles.util.LauncherConstants;
import dyna.logix.bookmarkbubbles.util.PackageSyncTask;
import dyna.logix.bookmarkbubbles.util.State;
import dyna.logix.bookmarkbubbles.util.WeatherJob;

import java.util.HashSet;

public class AppInstalled extends BroadcastReceiver {

    /**
     * Default preferences, assigned at the start of every onReceive; restoreAfterBoot reads this
     * field, so it relies on onReceive having set it first.
     */
    SafePrefs prefs;
    
    public AppInstalled() {
        String x=this.getClass().getSimpleName();
    }

    /**
     * Schedules a one-off contact refresh at least 180000 ms (3 minutes) later, and only when the
     * "autocontacts" set is non-empty. Android 8+ uses a job that also waits for device idle and
     * battery not low, so it can run well after the latency; older versions set a wall-clock alarm
     * that starts the service.
     */
    public static void scheduleContactUpdate(final Context c, final SafePrefs prefs)
    {
        // The empty default set makes a missing key behave the same as an empty selection, so
        // nothing is scheduled.
        if(prefs.getStringSet("autocontacts", new HashSet<String>()).isEmpty()) return;
        if(LauncherConstants.isAndroid8Plus)
        {
            // The job id comes from ContactUpdaterJobService, so scheduling again replaces any
            // pending job with that id instead of adding a second one.
            JobInfo.Builder builder = new JobInfo.Builder(ContactUpdaterJobService.jobId,
                    new ComponentName(c, ContactUpdaterJobService.class))
                    .setRequiresDeviceIdle(true)
                    .setRequiresBatteryNotLow(true)
                    .setMinimumLatency(180000);

            JobScheduler jobScheduler = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        }
        else
        {
            AlarmManager am=((AlarmManager)c.getSystemService(Context.ALARM_SERVICE));
            // Without an alarm service there is nowhere to register the alarm, so nothing is
            // scheduled.
            if(am==null) return;
            PendingIntent pi=PendingIntent.getService(c, 0,
                    new Intent(c,ContactUpdaterService.class), 0);
            // RTC does not wake the device; the alarm is delivered at or after the time once the
            // device is awake.
            am.set(AlarmManager.RTC, System.currentTimeMillis()+180000, pi);
        }
    }

    /**
     * Re-arms work lost on boot or app update: a battery check in 120000 ms, weather in 60000 ms
     * if enabled, package sync and the install watcher on Android 8+, and the contact update.
     */
    public void restoreAfterBoot(Context context) {

        BatteryMonitor.scheduleCheck(context, 120000L, prefs, false, 0L);
        WeatherJob.scheduleIfEnabled(context, 60000, prefs);

        boolean android8 = LauncherConstants.isAndroid8Plus;
        if(android8)
            new PackageSyncTask(context, null).execute(new Void[0]);

        // Clears "measure_mode" and "rescale" so neither stays switched on after a restart.
        SafeEditor ed = prefs.edit();
        ed.putBooleanSafe("measure_mode",false);
        ed.putBooleanSafe("rescale",false);
        ed.apply();

        if(android8)
        {
            // notifyInstallers is passed true when the "addnew" set is empty; only when it returns
            // false is the watcher service started, as a foreground service.
            if(!BubbleHelper.notifyInstallers(context, prefs.getStringSet("addnew", new HashSet<String>()).isEmpty()))
                context.startForegroundService(new Intent(context, AppInstallWatcherService.class));
        }

        scheduleContactUpdate(context, prefs);
    }

	@Override
	public void onReceive(Context context, Intent intent) {

        if(intent==null) return;
        String action=intent.getAction();
        // Loaded before any branch, because restoreAfterBoot and every package branch below read
        // this field.
        prefs=SafePrefs.ofDefault(context);

        String pname=null;
        // For the relayed broadcast the extras replace the action and supply the package name, so
        // the data URI is not read.
        if("dyna.ins".equals(action))
        {
            if(intent==null) return;
            action=intent.getStringExtra("action");
            pname=intent.getStringExtra("package");
        }

        // removed is true only for full removal. replaced is true for ACTION_PACKAGE_REMOVED,
        // which also arrives during an update with EXTRA_REPLACING set, so update is what
        // separates an update from an uninstall.
        boolean removed=Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action);
        boolean replaced=Intent.ACTION_PACKAGE_REMOVED.equals(action);
        boolean update=intent.getBooleanExtra(Intent.EXTRA_REPLACING,false);

        try {
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                    || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action))
            {
                // If restoreAfterBoot throws, the error is logged and handling continues with the
                // package logic below.
                restoreAfterBoot(context);
                return;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        if(pname==null)
        {
            try
            {
                // Package broadcasts carry a "package:<name>" URI whose scheme-specific part is
                // the name; a missing URI throws, which ends handling here.
                pname = intent.getData().getEncodedSchemeSpecificPart();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return;
            }
        }

        if(pname==null) return;

        boolean installed=Intent.ACTION_PACKAGE_ADDED.equals(action);

        // Key package. Example: during an update, REMOVED with replacing stores the name and
        // returns, then ADDED finds it in "just_deleted", resets the marker to "x" and returns, so
        // the welcome screen is not shown. A plain install or uninstall clears "delete", "net" and
        // "pro" and opens WelcomeActivity.
        if(pname.equals("dyna.logix.bookmarkbubbles.key"))
        {
            // an update removes and re-adds the package; remember it so the re-add is ignored
            if(replaced || removed)
            {
                if(update) {
                    SafeEditor ed=prefs.edit();
                    ed.putStringSafe("just_deleted",pname);
                    ed.apply();
                    return;
                }
            }
            else if(installed)
            {
                if(pname.equals(prefs.getString("just_deleted", "x"))) {
                    SafeEditor ed=prefs.edit();
                    ed.putStringSafe("just_deleted", "x");
                    ed.apply();
                    return;
                }
            }

            // If the activity cannot be started, the error is logged and handling falls through to
            // the generic branches below.
            try
            {
                SafeEditor ed=prefs.edit();
                ed.removeKey("delete");
                ed.removeKey("net");
                ed.removeKey("pro");
                ed.apply();
                // NEW_TASK is required to start an activity from a receiver context; CLEAR_TASK
                // replaces any existing task of the app.
                context.startActivity(new Intent(context, WelcomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));
                return;
            }
            catch(Exception exc)
            {
                exc.printStackTrace();
            }
        }

        if(removed)
        {
            // Full removal of the summary app starts the install watcher, and processing still
            // continues to the branches below.
            if(pname.equals("dyna.logix.summary")) {
                BubbleHelper.startInstallWatcher(context, prefs);
            }
        }

        // The stand-up alert app uses the same update suppression. Every install, including the
        // re-add after an update, first pings it before the marker check; a real install or
        // removal sets "primary_wear" and opens the welcome screen.
        if(pname.equals("dyna.logix.wear.inactivity.tracker.stand.up.alert")) {

            if(replaced || removed)
            {
                if(update)
                {
                    SafeEditor ed=prefs.edit();
                    ed.putStringSafe("just_deleted", pname);
                    ed.apply();
                    return;
                }
            }
            else if(installed)
            {
                try {
                    // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the app while it is
                    // still in the stopped state that follows installation.
                    context.sendBroadcast(new Intent("dyna.logix.wear.inactivity.tracker.stand.up.alert")
                            .setPackage("dyna.logix.wear.inactivity.tracker.stand.up.alert")
                            .setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(pname.equals(prefs.getString("just_deleted", "x"))) {
                    SafeEditor ed=prefs.edit();
                    ed.putStringSafe("just_deleted", "x");
                    ed.apply();
                    return;
                }
            }
            try
            {
                SafeEditor ed=prefs.edit();
                ed.putBooleanSafe("primary_wear", true);
                ed.apply();
                context.startActivity(new Intent(context, WelcomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));
                return;
            }
            catch(Exception exc)
            {
                exc.printStackTrace();
            }
        }

        // Theme packs: a real removal queues deletion of the button, an update only records the
        // marker, and a fresh install queues creation of the button. Every removal returns here.
        if(pname.startsWith("dynalogix.bubblecloud.themepack")) {
            if(replaced || removed)
            {
                if(update)
                {
                    SafeEditor ed=prefs.edit();
                    ed.putStringSafe("just_deleted", pname);
                    ed.apply();
                }
                else
                    CreateDeleteButton.enqueueWork(context, new Intent(context, CreateDeleteButton.class).putExtra("name", pname).putExtra("delete", true));
                return;
            }
            else if(installed)
            {
                if(pname.equals(prefs.getString("just_deleted", "x"))) {
                    SafeEditor ed=prefs.edit();
                    ed.putStringSafe("just_deleted", "x");
                    ed.apply();
                    return;
                }
                else
                    CreateDeleteButton.enqueueWork(context, new Intent(context, CreateDeleteButton.class).putExtra("name", pname).putExtra("delete", false));
            }
            // Reached after a fresh install, or for an action that is neither install nor removal.
            // It runs when a follow-up is pending in "after_ins", or when themepack11 arrives
            // while "wearmodel" is set.
            if(prefs.contains("after_ins")||(pname.equals("dynalogix.bubblecloud.themepack11")&&prefs.contains("wearmodel"))) {
                try {
                    // The key is removed before acting, so the follow-up runs once. Its sign picks
                    // the target: negative is a negated widget id, positive is a bookmark id, and
                    // zero (also the default when the key is absent) opens the wear style card.
                    long id = prefs.getLong("after_ins", 0);
                    SafeEditor ed=prefs.edit();
                    ed.removeKey("after_ins");
                    ed.apply();
                    if (id < 0) {
                        BookmarkDatabase db = new BookmarkDatabase(context);
                        // Example: after_ins = -7 looks up widget 7; a negative match result opens
                        // the contacts list, otherwise the apps list, with 7 passed as a long
                        // "widget" extra.
                        Intent newIntent = new Intent(context, db.getMatchingWidget((int) -id) < 0 ? ListContactsActivity.class : ListAppsActivity.class);
                        db.close();
                        newIntent.putExtra("widget",-id).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(newIntent);
                    } else if (id > 0) {
                        BookmarkDatabase db = new BookmarkDatabase(context);
                        Bookmark bm = db.getBookmark(id);
                        db.close();
                        if (bm != null) {
                            // Only clock bookmarks reopen an editor; any other bookmark, or one
                            // that is not found, leads to no activity.
                            if (bm.link.startsWith("clock:")) {
                                context.startActivity(new Intent(context, EditClockBubble.class)
                                        .putExtra("widget_id", bm.position).putExtra("id", id)
                                        .addFlags(
                                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
                            }
                        }
                    } else {
                        ed=prefs.edit();
                        ed.putIntSafe("show_card",R.id.wear_style_title);
                        ed.apply();
                        context.startActivity(
                                new Intent(context, WelcomeActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        .putExtra("go",R.id.wear_style_title));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if(installed&&!update) {
            // Any other package on a fresh install: unless the marker names it, button creation is
            // queued and the marker is reset.
            if(!pname.equals(prefs.getString("just_deleted", "x"))) {
                CreateDeleteButton.enqueueWork(context, new Intent(context, CreateDeleteButton.class).putExtra("name", pname).putExtra("delete", false));
                SafeEditor ed=prefs.edit();
                ed.putStringSafe("just_deleted", "x");
                ed.apply();

                if ("dyna.logix.bookmarkbubbles.widgets".equals(pname)) {
                    try {
                        PackageManager pm = context.getPackageManager();
                        try {
                            // getLaunchIntentForPackage returns null when the package has no
                            // launcher activity; the resulting exception is caught and logged, and
                            // nothing is launched.
                            Intent lint = pm.getLaunchIntentForPackage("dyna.logix.bookmarkbubbles.widgets").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            State.passIntent(prefs, lint);
                            context.startActivity(lint);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if(installed) {
            if(pname.equals(prefs.getString("just_deleted", "x"))) {
                SafeEditor ed=prefs.edit();
                ed.putStringSafe("just_deleted", "x");
                ed.apply();
            }
        }
        else if(removed||replaced) {
            if(!update)
                CreateDeleteButton.enqueueWork(context, new Intent(context, CreateDeleteButton.class).putExtra("name", pname).putExtra("delete", true));
            else
            {
                SafeEditor ed=prefs.edit();
                ed.putStringSafe("just_deleted", pname);
                ed.apply();
            }
        }

	}
}
