/*
 * Keeps a family of home-screen widgets drawn as clusters of circular bubbles, and turns every tap
 * on them into a broadcast back to the same provider class. Update and option-change events go
 * through refreshWidgets, which lets only one WidgetRefreshTask run at a time through the static
 * activeRefresh slot. A request that arrives while a task is running is parked and retried by a
 * Handler, and goAsync keeps the broadcast open until the task finishes it. The task reads sizes,
 * scale factors and stored layouts from SafePrefs, lays bubbles out with Bubble and pushes
 * portrait and landscape RemoteViews. onReceive sorts taps into calibration, edit and launch
 * branches, and getWidgetType and isExpired are the protected hooks that the whole flow branches
 * on.
 */
package dyna.logix.bookmarkbubbles;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.Bubble;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.util.AnimationFloatlessActivity;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.ClockTables;
import dyna.logix.bookmarkbubbles.util.ContactLoader;
import dyna.logix.bookmarkbubbles.util.FloatWidgetEdit;
import dyna.logix.bookmarkbubbles.util.Flower;
import dyna.logix.bookmarkbubbles.util.HelpMeasure;
import dyna.logix.bookmarkbubbles.util.LauncherConstants;
import dyna.logix.bookmarkbubbles.util.ListEntry;
import dyna.logix.bookmarkbubbles.util.RestoreOrphansActivity;
import dyna.logix.bookmarkbubbles.util.WidgetActionTask;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * The platform creates a new receiver instance for each broadcast. State that must outlive one
 * call (activeRefresh, unconfiguredIds, the tap timestamps, skipWidgetId) is therefore static,
 * while context, prefs and the parked refresh arguments belong to the instance.
 */
public class MyWidgetProvider extends AppWidgetProvider {
    /**
     * Only onUpdate reads this flag; while it is true, no wait placeholder is pushed after a
     * refresh starts.
     */
    public static boolean refreshing = false;
    private String logTag = getClass().getSimpleName();
    /**
     * Handle from goAsync that keeps the current broadcast open while the background refresh runs.
     * onPostExecute and onCancelled finish it and reset it to null, and retryRunnable swaps in a
     * newer handle when it can get one.
     */
    private BroadcastReceiver.PendingResult pendingResult = null;
    /**
     * The refresh loop passes over a widget whose absolute id equals this value once, then resets
     * it to 0, so 0 means nothing is skipped.
     */
    public static int skipWidgetId = 0;
    /**
     * String ids of widgets that currently show a first-run layout; the edit branch of onReceive
     * opens the list editor for any tap on one of them.
     */
    static Set<String> unconfiguredIds = new HashSet<String>();
    /**
     * The single refresh task allowed to run, shared by every provider instance. doInBackground
     * sets it back to null on each exit path, and retryRunnable and cancelRefresh poll for that
     * null.
     */
    static WidgetRefreshTask activeRefresh = null;
    /**
     * Timestamps and a counter for tap debouncing: a tweak needs two taps within 700 ms, a
     * hidden-area edit needs two taps within 800 ms, and a launch tap is ignored when it comes
     * within 800 ms of the previous one.
     */
    private static long lastTweakTime = 0;
    private static long lastHiddenTapTime = 0;
    private static int hiddenTapCount = 0;
    static long lastClickTime = 0;
    /**
     * Set from the context in each entry point before use; the refresh task's constructor also
     * replaces it.
     */
    SafePrefs prefs;
    Context context;
    String launcherPackage = null;
    Handler  handler = null;
    /**
     * Polls until the running refresh clears activeRefresh, then starts the parked request stored
     * in widgetManager, widgetIds and fullRefresh. The wait grows by 12 ms per tick: the first run
     * comes 12 ms after parking, tick n reposts after n*12 ms, and tick 76 force-cancels. A stuck
     * task is therefore replaced after about 12 + 12*(1+2+...+75) = 34,212 ms.
     */
    Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            retryTicks++;
            if (activeRefresh == null || retryTicks > 75) {
                if (activeRefresh != null)
                    cancelRefresh(true);
                activeRefresh = new WidgetRefreshTask(context, widgetManager, widgetIds, fullRefresh);
                // A new goAsync handle is taken only when an older one is held. goAsync gives null
                // once onReceive has returned, and in that case the held handle stays in place for
                // the new task to finish.
                if ( pendingResult != null ) {
                    BroadcastReceiver.PendingResult result = goAsync();
                    if ( result != null )
                        pendingResult = result;
                }
                activeRefresh.executeOnExecutor(executor);
                // Cleared so that the next refreshWidgets call builds a fresh Handler instead of
                // reusing this one.
                handler=null;
            }
            else
                handler.postDelayed(retryRunnable, (long) retryTicks*12 );
        }
    };
    /**
     * Chosen by BubbleHelper from the preferences on the first refresh, and again on each launch
     * tap.
     */
    private Executor executor;
    /**
     * Arguments of the latest refresh request that arrived while another task was running.
     * retryRunnable reads them, so a later request overwrites an earlier parked one.
     */
    AppWidgetManager widgetManager;
    int[] widgetIds;
    boolean fullRefresh;
    int retryTicks;
    /**
     * Display metrics captured at the start of onReceive for the edit and calibration branches.
     */
    DisplayMetrics metrics;


    /**
     * Applies the stored language and starts or parks a refresh. Then, for a non-empty array whose
     * first id is positive, it shows widget_wait unless refreshing is set or rescale calibration
     * is on. The wait view's tap carries the current time as myid, which the editredraw branch of
     * onReceive uses to allow a forced redraw only after 15 seconds.
     */
    @Override
    public void onUpdate(Context context, final AppWidgetManager widgetManager, final int[] widgetIds) {
        this.context = context;

        // prefs may still be set from an earlier call on this instance; otherwise it is loaded
        // here, because applyLanguage and the refresh both read it.
        if ( prefs == null )
            prefs = SafePrefs.ofDefault(context);
        BubbleHelper.applyLanguage( this.context, prefs );

        refreshWidgets(widgetManager, widgetIds, false);

        // Checks run in order, so a null or empty array returns before widgetIds[0] is read.
        if ( widgetIds == null || widgetIds.length == 0 ||  widgetIds[0] <= 0 || refreshing || prefs.getBoolean("rescale", false ))
            return;

        RemoteViews wait = new RemoteViews(this.context.getPackageName(), R.layout.widget_wait);
        wait.setOnClickPendingIntent(R.id.bubble, pendingBroadcast( 0, System.currentTimeMillis(), this.context,"editredraw" ));
        widgetManager.updateAppWidget(widgetIds, wait);
    }

    /**
     * Starts a refresh, or parks it when one is already running. Only the latest parked request
     * survives, because removeCallbacksAndMessages drops an earlier pending retry before the new
     * arguments and the 12 ms first tick are posted.
     */
    private void refreshWidgets(AppWidgetManager widgetManager, int[] widgetIds, boolean full) {
        if ( executor == null )
            executor = BubbleHelper.getAsyncExecutor(prefs);

        if ( activeRefresh != null) {
            try {
                // new Handler() throws on a thread without a Looper, so the main looper is the
                // fallback.
                if ( handler == null) {
                    try {
                        handler = new Handler();
                    }catch (Exception e ) {
                        handler = new Handler(Looper.getMainLooper());
                    }
                } else
                    handler.removeCallbacksAndMessages(null );
                this.widgetManager = widgetManager;
                this.widgetIds = widgetIds;
                this.fullRefresh = full;
                retryTicks = 0;
                handler.postDelayed(retryRunnable, 12 );
                return;
            }
            catch (Exception e ) {
                // If parking fails, the running task is first waited on without cancelling, then
                // cancelled and waited on again, and a fresh task is started below either way.
                e.printStackTrace();
                cancelRefresh(false);
                cancelRefresh(true);
            }
        }

        activeRefresh = new WidgetRefreshTask(context,widgetManager, widgetIds, full);
        // goAsync must be called while onReceive is still on the stack; the handle is finished by
        // the task's onPostExecute or onCancelled.
        pendingResult= goAsync();
        activeRefresh.executeOnExecutor(executor);
    }

    /**
     * Opens the contacts or apps list editor for one widget in a new, cleared task; a failed start
     * is only logged.
     */
    public static void openList(final int widgetId, Context context, boolean contacts) {
        Intent intent = new Intent(context, contacts ? ListContactsActivity.class : ListAppsActivity.class);
        try {
            intent.putExtra("widget", widgetId).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only for an expired user or a widget that is not type 2, and only when cleanOrphans
     * reports at least one orphan. It then opens RestoreOrphansActivity with the widget id and
     * type. It returns true only when that activity was started, and the caller then skips opening
     * the list.
     */
    private boolean tryRestoreOrphans(final int widgetId) {
        if ( isExpired() || !isWidgetType(2) )
            if ( BubbleHelper.cleanOrphans( prefs, context) > 0 ) {
                Intent intent = new Intent(context, RestoreOrphansActivity.class);
                try {
                    intent.putExtra("widget", widgetId).
                            putExtra("iam", getWidgetType()).
                            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        return false;
    }

    private boolean isWidgetType(int type) {
        return getWidgetType() == type;
    }

    /**
     * Waits for the running task to clear activeRefresh, sleeping i*12 ms on try i for up to 30
     * tries, which is at most 12*(1+...+30) = 5,580 ms. With force, cancel(true) is sent first, so
     * the task's isCancelled checks end it sooner. This method never clears activeRefresh itself.
     */
    private void cancelRefresh(boolean force) {
        if ( activeRefresh == null )
            return;
        if ( force )
            activeRefresh.cancel(true);
        try {
            for ( int i = 1; i <= 30; i ++ ) {
                if (activeRefresh == null)
                    break;
                Thread.sleep(i*12);
            }
        } catch (InterruptedException e) {

        }
    }

    /**
     * Runs once per install: the presence of "wedit" marks it as done. It removes every key
     * starting with "wedit" or "delete", then writes wedit = -1, the value the refresh and
     * onReceive read as "no widget in edit mode".
     */
    public static void clearEditKeys(SafePrefs prefs) {
        if ( prefs.contains("wedit") )
            return;
        SafeEditor editor = prefs.edit();
        // The keys are read from prefs and removals go through a separate editor, so the loop
        // never changes the map it is walking.
        Map<String, ?> dump =  prefs.getAll();
        Set<String> keys = dump.keySet();
        for ( String key : keys )
            if ( key.startsWith("wedit") || key.startsWith("delete") )
                editor.removeKey(key);
        editor.putIntSafe("wedit", -1);
        editor.apply();
    }

    /**
     * Removes one widget's size keys and its <id>.dat file from the app's files directory. Each
     * step has its own catch, so a failure on one widget does not stop the caller's loop over the
     * others.
     */
    private void deleteWidgetData(Context context, SafeEditor editor, int widget_id) {
        try {
            BubbleHelper.removeSizeKeys( prefs, editor, widget_id );
            File dir = context.getFilesDir();
            try {
                File file = new File(dir, widget_id + ".dat");
                if (file.exists())
                    file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the upgrade screen in a new, cleared task, with the feature string id naming what
     * triggered it; wear is false because this comes from the phone widget.
     */
    public static void openGoPro( final int strId, Context context ) {
        Intent intent = new Intent(context, GoProActivity.class);
        intent.putExtra("feature", strId);
        intent.putExtra("wear", false);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Cleans up after widgets are removed. It shrinks sizes in BookmarkDatabase and deletes
     * per-widget data. It drops both the id and its negative from "widgets", because type 0 ids
     * are stored negated there. For type 1 the id is added to "orphans" and removed from "addnew";
     * for type 2 "-id" is added to "orphans" and the id removed from "autocontacts". All changes
     * are applied at once, then DeleteWidgetContent is started with the type and ids.
     */
    @Override
    public void onDeleted(Context context, int[] widgetIds) {
        this.context = context;
        prefs = SafePrefs.ofDefault(context);
        SafeEditor editor = prefs.edit();

        try {
            BookmarkDatabase db = new BookmarkDatabase(this.context);
            db.shrinkSizes(widgetIds);
            db.close();
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        // Edits go to fresh HashSet copies of the stored sets, which are written back whole by the
        // editor below.
        Set<String> widgets = new HashSet<>( prefs.getStringSet("widgets", new HashSet<String>()) );
        Set<String> orphans = new HashSet<>( prefs.getStringSet("orphans", new HashSet<String>()) );
        Set<String> addnew = new HashSet<>( prefs.getStringSet("addnew", new HashSet<String>()) );
        Set<String> autocontacts = new HashSet<>( prefs.getStringSet("autocontacts", new HashSet<String>()) );
        for ( int widgetId : widgetIds) {
            try {
                deleteWidgetData(this.context, editor, widgetId);
            } catch ( Exception e ) {
                e.printStackTrace();
            }
            try {
                widgets.remove( widgetId+"" );
                widgets.remove( -widgetId+"" );
            } catch ( Exception e ) {
                e.printStackTrace();
            }
            if ( isWidgetType(1) ) {
                try {
                    orphans.add(widgetId + "");
                    addnew.remove(widgetId + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if ( isWidgetType(2) ) {
                try {
                    orphans.add("-"+widgetId);
                    autocontacts.remove(widgetId+"");
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        }
        editor.putStringSetSafe("orphans", orphans );
        editor.putStringSetSafe("widgets", widgets );
        editor.putStringSetSafe("addnew", addnew );
        editor.putStringSetSafe("autocontacts", autocontacts );
        // Removing clean_up_time makes the next full refresh run the orphan reconciliation at
        // once, because now minus the default 0 is always over 60,000 ms.
        editor.removeKey("clean_up_time");
        editor.apply();

        Intent i = new Intent(this.context, DeleteWidgetContent.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("iam", getWidgetType());
        i.putExtra("ids", widgetIds);
        this.context.startActivity(i);

        super.onDeleted(this.context, widgetIds);
    }

    /**
     * Builds every requested widget off the main thread. It opens BookmarkDatabase, works out
     * sizes and scales, lays out bubbles, converts each bubble to a child RemoteViews and pushes
     * the result. Each exit path closes the database and clears activeRefresh, so waiting code can
     * go on. The partialUpdate flag is what refreshWidgets passes as full: onUpdate sends false
     * for a pass over all provider types, and refreshAll sends true to limit the pass to this
     * provider's own ids.
     */
    public class WidgetRefreshTask extends AsyncTask<Void,Void,Void> {
        BookmarkDatabase db;
        int[] ids;
        boolean partialUpdate;
        String editState;
        private PackageManager packageManager;
        AppWidgetManager manager;
        Context context;

        public WidgetRefreshTask(Context context, AppWidgetManager manager, int[] widgetIds, boolean partialUpdate) {
            this.context = context;
            this.manager = manager;

            ids = widgetIds;
            this.partialUpdate = partialUpdate;
            // Replaces the outer prefs field, so the provider and the task read the same SafePrefs
            // object from here on.
            prefs = SafePrefs.ofDefault(context);
        }

        /**
         * Syncs a contacts widget's bubbles with the contact list of its stored category, when
         * BubbleHelper reports permission. Entries with timestamp -1 are deleted from the database
         * under link "contact:"+label and widget -widgetId. Then each contact not yet present gets
         * an avatar, while bubbles over the limit are evicted smallest first or adding stops. It
         * always schedules the next contact update. It returns resetLinks, which becomes true
         * whenever a bubble was added or removed.
         */
        private boolean addContactBubbles(int widgetId, boolean resetLinks, String orphanIds) {

            String prefCategory = this.context.getResources().getString(R.string.all );
            String categName = prefs.getString("categ" + widgetId, prefCategory);
            boolean contactsEnabled = BubbleHelper.hasContactsPermission(context, categName);

            if (contactsEnabled) {
                ContactLoader contacts4bubbles = new ContactLoader(context, categName, prefCategory, widgetId, this, prefs.getBoolean("photo" + widgetId, false), prefs.getBoolean("phone" + widgetId, false));
                if (contacts4bubbles.getEntries() != null && contacts4bubbles.getEntryCount() > 0) {
                    // myCount tracks only the net change made in this call: each removal lowers it
                    // and each new avatar raises it, and it is compared to the widget's maximum
                    // before each addition.
                    int myCount = 0;
                    for (ListEntry entries : contacts4bubbles.getEntries())
                        if ( entries.timestamp == -1 ) {
                            db.deleteByLinkAndWidget("contact:"+entries.label, -widgetId);
                            myCount--;
                            resetLinks = true;
                        }
                    for (ListEntry entries : contacts4bubbles.getEntries()) {
                        if (entries.timestamp != -1) {
                            if (myCount > BubbleHelper.getMaxValue(widgetId,prefs)) {
                                // When dwarf deletion is off, hitting the maximum stops adding
                                // contacts for this pass instead of evicting anything.
                                if ( !BubbleHelper.shouldDeleteDwarfs(widgetId, prefs) )
                                    break;
                                db.deleteSmallestInWidget(widgetId);
                                resetLinks = true;
                            }

                            if (!db.hasContact(entries.label, orphanIds)) {
                                // The AvatarMaker instance is discarded, so all of its work
                                // happens in its constructor; it receives the negated widget id
                                // and the widget's bubble colour.
                                new AvatarMaker(context,-widgetId,entries, null,
                                        prefs.getInt("contact_border", 3), -1, BubbleHelper.getBubbleColor(prefs, widgetId), true);
                                myCount++;
                                resetLinks = true;
                            }
                        }
                    }
                }
            }
            // The next sync comes a day divided by update_freq later; the default of 4 gives
            // 86,400,000 / 4 = 21,600,000 ms, which is 6 hours.
            long delay = 1000 * 60 * 60 * 24 / prefs.getInt("update_freq", 4);
            // From Android 8 a JobScheduler job that waits for battery-not-low is used; older
            // systems get a one-shot RTC alarm that starts ContactUpdaterService.
            if (LauncherConstants.isAndroid8Plus) {
                JobInfo.Builder builder = new JobInfo.Builder(ContactUpdaterJobService.jobId,
                        new ComponentName(context, ContactUpdaterJobService.class))
                        .setRequiresBatteryNotLow(true).setMinimumLatency(delay);
                JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                js.schedule(builder.build());
            } else {
                AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmMgr != null) {
                    Intent intent = new Intent(context, ContactUpdaterService.class);
                    PendingIntent alarmIntent = PendingIntent.getService(context, 0, intent, 0);
                    alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, alarmIntent);
                }
            }


            return resetLinks;
        }

        @Override
        protected Void doInBackground(Void... params) {
            File dir = context.getFilesDir();
            db = new BookmarkDatabase(context);

            DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
            // Minimum widget side of 80 dp and minimum bubble size of a quarter of that; at
            // density 2 these are 160 px and 40 px.
            int minSize = (int) (80 * metrics.density);
            int bubbleMinSize = minSize / 4 ;

            packageManager = context.getPackageManager();

            final String mPackageName = context.getPackageName();
            final String prefix = getLauncherPackage();

            boolean autofit = prefs.getBoolean("rescale", false);
            // Per-orientation scale factors: index 0 is portrait, read from "scale_x_"+launcher;
            // index 1 is landscape, read from the same key with "l" appended. These are the same
            // keys the puzzle branch of onReceive adjusts.
            final float[] ss_x = {0,0};
            final float[] ss_y = {0,0};
            if ( autofit || prefs.getBoolean("autofit_widgets", false ) ) {
                String portversion = prefix;
                for (int i = 0; i <2; i++) {
                    // The default factor is the density below API 25 and 1 from API 25 on. Without
                    // launcher-specific or generic keys, pre-25 devices get 0, which later selects
                    // the old_bubbles layouts.
                    ss_x[i] = ss_y[i] =  Build.VERSION.SDK_INT < 25 ?  metrics.density : 1;
                    if ( prefs.contains("scale_x_"+portversion ) || prefs.contains("scale_y_"+portversion ) ) {
                        ss_x[i] = prefs.getFloat("scale_x_" + portversion, ss_x[i]);
                        ss_y[i] = prefs.getFloat("scale_y_" + portversion, ss_y[i]);
                    }
                    else if ( prefs.contains("scale_x_" ) || prefs.contains("scale_y_" ) ) {
                        ss_x[i] = prefs.getFloat("scale_x_", ss_x[i]);
                        ss_y[i] = prefs.getFloat("scale_y_", ss_y[i]);
                    }
                    else
                        ss_x[i] = ss_y[i] =  Build.VERSION.SDK_INT < 25 ?  0 : 1;
                    portversion +="l";
                }
            }
            // Early cancel: closes the database, resets Bubble's static state and clears
            // activeRefresh so that waiting code stops polling.
            if ( isCancelled() ) {
                db.close();
                Bubble.reset();
                activeRefresh = null;
                return null;
            }
            // Must run before "wedit" is read in the loop, so that a first run starts with no
            // widget in edit mode.
            clearEditKeys(prefs);

            editState = prefs.getString("edit", null);
            // dmw and dmh hold the screen size last stored by onReceive or
            // onAppWidgetOptionsChanged, with the current metrics as fallback; myMinSide prefixes
            // the per-resolution size keys.
            final int dmWidthPixels = (int) prefs.getFloat("dmw",metrics.widthPixels);
            final int dmHeightPixels = (int) prefs.getFloat("dmh", metrics.heightPixels);
            final  boolean launcherSafe = prefs.getBoolean("launcher_safe", false );
            final int myMinSide = Math.min(dmWidthPixels,dmHeightPixels);

            boolean resetLinks;

            final int appIds[];
            int appWidgetIds[] = null;
            try {
                // A null array or a first id below -1 forces stored layouts to be rebuilt. An
                // empty array throws on ids[0], and the catch leaves resetLinks false.
                resetLinks = ids == null || ids[0] < -1;
            }
            catch ( Exception e ) {
                e.printStackTrace();
                resetLinks = false;
            }
            // Each of the three provider classes has its live ids fetched unless this is a partial
            // pass for another type: 0 is MyWidgetProvider, 1 MyAppsWidgetProvider, 2
            // MyContactsWidgetProvider. With no ids passed in, the ids of this provider's own type
            // are used.
            if (partialUpdate && !isWidgetType(1)) {
                appIds = null;
            } else {
                ComponentName thisAppWidgetComponentName = new ComponentName(context, MyAppsWidgetProvider.class.getName());
                appIds = manager.getAppWidgetIds(thisAppWidgetComponentName);

                // without passed ids all widgets of this type are refreshed
                if (ids == null && isWidgetType(1))
                    ids = appIds;
            }

            if (partialUpdate && !isWidgetType(0)) {
                appWidgetIds = null;
            } else {
                ComponentName thisAppWidgetComponentName = new ComponentName(context, MyWidgetProvider.class.getName());
                appWidgetIds = manager.getAppWidgetIds(thisAppWidgetComponentName);
                if (ids == null && isWidgetType(0))
                    ids = appWidgetIds;
            }

            final int contactIds[];
            if (partialUpdate && !isWidgetType(2)) {
                contactIds = null;
            } else {
                ComponentName thisAppWidgetComponentName = new ComponentName(context, MyContactsWidgetProvider.class.getName());
                contactIds = manager.getAppWidgetIds(thisAppWidgetComponentName);
                if (ids == null && isWidgetType(2))
                    ids = contactIds;
            }

            // Working copies of the stored sets; the loop and the cleanup change the copies and
            // write them back through an editor.
            final Set<String> widgets4Deletion = prefs.getStringSet("widgets", new HashSet<String>());
            final Set<String> widgets = new HashSet<String>(widgets4Deletion);

            final Set<String> contacts4Update = prefs.getStringSet("autocontacts", new HashSet<String>());
            final Set<String> contacts = new HashSet<String>(contacts4Update);

            // On a full pass of a type 2 provider, the entry 2147483547 in autocontacts is synced
            // like a widget and used as its own orphan list. When that sync changes bubbles,
            // invalidate_all is set and "/dial_send" is sent to WearDialService.
            if (isWidgetType(2) && !partialUpdate && contacts.contains("2147483547")) {
                boolean contactsEnabled = addContactBubbles(2147483547, false, "2147483547");
                if ( contactsEnabled ) {
                    try {
                        SafeEditor editor = prefs.edit();
                        editor.putBooleanSafe("invalidate_all", true);
                        editor.apply();
                        SharedUtils.startServiceCompat(context, new Intent(context, WearDialService.class).putExtra("message", "/dial_send"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            final Set<String> orphans4Autoadd = prefs.getStringSet("orphans", new HashSet<String>());
            final Set<String> orphans = new HashSet<String>(orphans4Autoadd);

            // Reconciliation runs only on a full pass and at most once per 60,000 ms. On this path
            // all three id arrays are non-null, because partialUpdate is false, and they are
            // sorted so binarySearch can be used.
            if ( !partialUpdate ) {
                long now = System.currentTimeMillis();
                if (now - prefs.getLong("clean_up_time", 0) > 60000) {
                    final Set<String> addnew = prefs.getStringSet("addnew", new HashSet<String>());
                    final Set<String> myAddnew = new HashSet<String>(addnew);
                    final Set<String> widgets2keep = new HashSet<String>();
                    Arrays.sort(appIds);
                    Arrays.sort(contactIds);
                    Arrays.sort(appWidgetIds);
                    SafeEditor editor = prefs.edit();
                    int widgetId;
                    for (String number : widgets) {
                        try {
                            widgetId = Integer.parseInt(number);
                            // Ids with an absolute value of 2147483547 or more are left alone;
                            // those of 99999 or more move into orphans, and their negation is
                            // removed from orphans.
                            if (Math.abs(widgetId) >= 2147483547)
                                continue;
                            if (Math.abs(widgetId) >= 99999 ) {
                                orphans.add(number);
                                orphans.remove(-widgetId+"");
                            } else {
                                // A stored id is live when it is found among the contacts or apps
                                // ids, or its negation among MyWidgetProvider's ids. For example,
                                // stored "-12" is kept when 12 is a live MyWidgetProvider id.
                                if (Arrays.binarySearch(contactIds, widgetId) >= 0 || Arrays.binarySearch(appIds, widgetId) >= 0 || Arrays.binarySearch(appWidgetIds, -widgetId) >= 0) {
                                    widgets2keep.add(number);
                                    orphans.remove(number);
                                    orphans.remove(-widgetId+"");
                                } else {
                                    // A dead id loses its addnew and autocontacts entries and its
                                    // data. A positive dead id is recorded in orphans in both
                                    // signs, unless either sign is already there.
                                    myAddnew.remove(number);
                                    contacts.remove(number);
                                    deleteWidgetData(context, editor, Math.abs(widgetId));
                                    if (widgetId > 0 && !orphans.contains(widgetId+"") && !orphans.contains(-widgetId+"") ) {
                                        orphans.add( widgetId+"" );
                                        orphans.add(-widgetId+"" );
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The kept set is rebuilt from the live arrays: apps and contacts ids
                    // positive, MyWidgetProvider ids negated, so ids added since the last pass are
                    // registered too.
                    for (int id : appIds)
                        widgets2keep.add(id + "");
                    for (int id : contactIds)
                        widgets2keep.add(id + "");
                    for (int id : appWidgetIds)
                        widgets2keep.add("-" + id);
                    editor.putLongSafe("clean_up_time", now );
                    editor.putStringSetSafe("widgets", widgets2keep);
                    editor.putStringSetSafe("addnew", myAddnew);
                    editor.putStringSetSafe("orphans", orphans);
                    editor.putStringSetSafe("autocontacts", contacts);
                    editor.apply();
                }
            }

            // Comma list handed to hasContact: 2147483547 followed by each orphan id with an
            // absolute value below 99999. For orphans {"5","-5","123456"} it becomes
            // "2147483547,5,-5" in HashSet order.
            String orphans_IN = "2147483547";
            for ( String orphan : orphans ) {
                int id = Integer.parseInt(orphan);
                if ( Math.abs(id) < 99999 )
                    orphans_IN += "," + orphan;
            }
            final List<Bookmark> links;
            boolean iapRecentlyExpired = System.currentTimeMillis() < prefs.getLong("djfilter", 0 ) && System.currentTimeMillis() > prefs.getLong("hideYellow", System.currentTimeMillis() * 7 + 11 ) * 7;
            // Type 0 lays out one shared bookmark list under widget id 0 for all its widgets; the
            // other types lay out per widget inside the loop.
            if ( isWidgetType(0) )
                links = db.layoutBookmarks(0, iapRecentlyExpired || isExpired() && (editState == null || editState.charAt(9) == editState.charAt(24)), prefs.getInt("variance", 4), BubbleHelper.getMaxValue(0,prefs), !prefs.getBoolean("hidden_pencil", false));
            else
                links = null;

            float paddingY, paddingX;
            // Stored padding is offset by 51, so the default of 51 means no padding and 57 means
            // +6; the offset is later multiplied by density.
            paddingX = prefs.getInt("pad_x", 51) - 51;

            paddingY = prefs.getInt("pad_y", 51) - 51;

            // Stretch 41 gives a factor of 1. Above 41 the factor is (s-31)/10, so 51 gives 2.0.
            // Below 41 it is 1/((51-s)/10), so 31 gives 0.5. Both formulas meet at 1 when s is 41.
            float stretch = prefs.getInt("stretch", 41);
            float newScaleX;
            if ( stretch < 41 )
                newScaleX = 1/((51 - stretch)/10);
            else if ( stretch > 41 )
                newScaleX = (stretch - 31)/10;
            else
                newScaleX = 1;
            try {
                // On LG devices whose stored or current width plus height exceeds 3700 px, or on
                // the listed small models, with the stock LG launcher or "android" resolved as
                // home and no user padding or stretch, 6 px padding and a 1.1 stretch are applied.
                // A null launcher package ends in the catch and keeps the user values.
                int totalW = metrics.widthPixels + metrics.heightPixels;
                int newW = dmWidthPixels + dmHeightPixels;
                if ( (totalW > 3700 || newW > 3700 || isLgSmallScreen() )
                        && Build.MANUFACTURER.toLowerCase().equals("lge") && paddingX == 0 && paddingY == 0 && newScaleX == 1 ) {
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    if ( "com.lge.launcher2".equals( getLauncherPackage().toLowerCase() ) ||
                            "android".equals( launcherPackage.toLowerCase()  ) ) {
                        paddingX = 6;
                        newScaleX = 1.1f;
                        paddingY = 6;
                    }
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }

            Bubble.throttle(logTag);
            for (int widget_id : ids) {
                if (isCancelled()) {
                    db.close();
                    Bubble.reset();
                    activeRefresh = null;
                    return null;
                }

                // Ids are made positive here; the sign only served to set resetLinks above.
                widget_id = Math.abs(widget_id);
                if (widget_id == skipWidgetId) {
                    skipWidgetId = 0;
                    continue;
                }

                final boolean  hiddenPencil = BubbleHelper.getBoolForId(widget_id, prefs, "hidden_pencil", false);
                final boolean  drawLabels = BubbleHelper.getBoolForId(widget_id, prefs, "labels", false);
                // A caption colour of 0 means no caption; a colour is read only when the widget
                // has a stored name and captions are enabled for it.
                int captionColor = 0;
                if ( prefs.contains("name"+widget_id)  && BubbleHelper.getBoolForId(widget_id, prefs, "caption", false) )
                    captionColor = BubbleHelper.getIntForId(widget_id, prefs, "caption_color", Color.WHITE);

                // On a full pass, each widget listed in autocontacts gets its contacts synced
                // before layout, and any change forces this widget's layout to be rebuilt.
                if ( !partialUpdate && contacts.contains(widget_id+"") )
                    resetLinks = addContactBubbles(widget_id, resetLinks, orphans_IN);

                // Registers the widget in "widgets", with type 0 negated. The new entry goes into
                // a fresh copy of the stored set and is applied at once, independent of the
                // cleanup write above.
                if ( !widgets.contains(""+(isWidgetType(0) ? -widget_id : widget_id ) ) ) {
                    widgets.add("" + (isWidgetType(0) ? -widget_id : widget_id ) );
                    Set<String> storedWidgets = new HashSet<String>(prefs.getStringSet("widgets", new HashSet<String>()));
                    storedWidgets.add("" + (isWidgetType(0) ? -widget_id : widget_id ) );
                    SafeEditor editor = prefs.edit();
                    editor.putStringSetSafe("widgets", storedWidgets);
                    editor.apply();
                }

                final List<Bookmark> contactLinks;
                if ( !isWidgetType(0) )
                    contactLinks = db.layoutBookmarks(widget_id,
                            iapRecentlyExpired ||
                            isExpired(),
                            BubbleHelper.getIntForId(widget_id, prefs, "variance", 4),
                            BubbleHelper.getMaxValue(widget_id,prefs),
                            !hiddenPencil);
                else
                    contactLinks = links;

                // A widget holding exactly two links, the first a clock, counts as a clock-only
                // widget: its last bubble gets no tool view and the minimum bubble size passed to
                // layout is 0.
                final boolean timeBubbles = contactLinks != null && contactLinks.size() == 2 && contactLinks.get(0).isClock();

                boolean freeze;
                final RemoteViews remoteViews[];
                // The widget is in edit mode when "wedit" holds its id; frozen switches bubbles to
                // delete, swap or add layouts.
                final boolean frozen = prefs.getInt("wedit", -1) == widget_id;
                boolean redrawAll = prefs.getBoolean("launcher_rotate", false);

                // 0 = portrait views, 1 = landscape views
                int first;
                int last;
                // Only the current orientation is built, landscape when the stored width is at
                // least the height. With launcher_rotate both are built and later combined.
                if (!redrawAll) {
                    if ( dmWidthPixels >= dmHeightPixels )
                        first = last = 1;
                    else
                        first = last = 0;
                } else {
                    first = 0;
                    last = 1;
                }
                remoteViews = new RemoteViews[2];

                // With contact action 8 and the flower option on, contact taps carry their
                // position so that onReceive can open the radial menu at the bubble.
                boolean longRadialClick = BubbleHelper.getIntForId(widget_id, prefs, "revised_contact_action", 9 ) == 8 && BubbleHelper.getBoolForId(widget_id, prefs, "flower", true);

                for (int iterator = first; iterator <= last; iterator++) {

                    freeze = frozen && BubbleHelper.getBoolForId(widget_id, prefs, "freeze", false);

                    // Size keys are per orientation and per resolution. For a landscape build of
                    // widget 7 on a screen whose smaller side is 1080 px, suffix is "l7" and old
                    // is "1080l7", so sizes stored on another resolution are not reused.
                    String suffix = (iterator == 1 ? "l" : "") + widget_id;
                    String old = myMinSide + suffix;

                    // Animation is offered only when anim is positive and a measured centre exists
                    // under either the resolution key or the plain key for both axes.
                    boolean supportAnimation = BubbleHelper.getIntForId(widget_id, prefs, "anim", -LauncherConstants.animationDuration)>0 && (prefs.contains("centerX" + old ) || prefs.contains("centerX" + suffix)) && (prefs.contains("centerY" + old) || prefs.contains("centerY" + suffix)   );
                    // Both sides start at -widget_id, which is negative, meaning "size unknown"; a
                    // stored size or a database measure replaces them below.
                    int minH = -widget_id;
                    int minW = (int) (minH*1.0f);
                    // Sizes stored under the older key without the resolution prefix are copied to
                    // the prefixed key once and used from then on.
                    boolean hasSize = prefs.contains("h" + old );

                    if ( !hasSize && prefs.contains("h" + suffix )) {
                        hasSize = true;
                        SafeEditor editor = prefs.edit();
                        editor.putFloatSafe("h" + old, prefs.getFloat("h" + suffix, 0) );
                        editor.putFloatSafe("w" + old, prefs.getFloat("w" + suffix, 0) );
                        editor.apply();
                    }
                    if ( hasSize )
                        try {
                            minH = (int) prefs.getFloat("h" + old, 0);
                            minW = (int) prefs.getFloat("w" + old, 0);
                        } catch ( Exception e ) {
                            e.printStackTrace();
                        }

                    // On screens under 300 px in both directions the whole display is used, with
                    // 19 px taken off the height; a 320x320 display uses its full size.
                    if ( dmWidthPixels < 300 && dmHeightPixels < 300 ) {
                        minW = dmWidthPixels;
                        minH = dmHeightPixels - 19;
                        hasSize = true;
                    }
                    else if (dmHeightPixels == 320 && dmWidthPixels == 320) {
                        minW = 320;
                        minH = 320;
                    }

                    // In launcher-safe mode, or when the size is still unknown, the measure saved
                    // by the editok branch is looked up per orientation and screen side.
                    if ( launcherSafe || minH < 0 || minW < 0 ) {
                        minH = db.getMeasure("h" + ( iterator == 1 ? "l" : ""), minH, myMinSide);
                        minW = db.getMeasure("w" + ( iterator == 1 ? "l" : ""), minW, myMinSide);
                    }

                    boolean smartMeasured = minH >= 0 && minW >= 0;

                    // Unless launcher-safe mode or Samsung padding applies, the size is the stored
                    // size times the stretch factor plus padding in dp. While the result does not
                    // fit the screen and the factor is at most 1.01, the factor shrinks: first to
                    // 1/density, then by adding 0.1 to its reciprocal each time. For example, at
                    // density 3 a width of 1200 against a 1000 px bound gives 1/3, and the width
                    // becomes 400.
                    if ( smartMeasured ) {
                        if ( !launcherSafe && prefs.getInt("samsung" + widget_id, 0) <= 0) {
                            // shrink the stretch factor until the widget fits the screen
                            float fitScale = newScaleX;
                            do {
                                Bubble.height = (int) (minH * fitScale + paddingY * metrics.density);
                                Bubble.width = (int) (minW * fitScale + metrics.density * paddingX);
                                if (!launcherSafe && fitScale < 1.01f
                                        && (Bubble.height > (iterator == 1 ? myMinSide : Math.max(dmWidthPixels, dmHeightPixels))
                                        || Bubble.width > (iterator == 0 ? Math.min(dmWidthPixels, dmHeightPixels) : Math.max(dmWidthPixels, dmHeightPixels))))
                                    fitScale = 1 / (Math.abs(fitScale - 1) < 0.001 ? metrics.density : 1 / fitScale + 0.1f);
                            }
                            // The loop ends as soon as the factor is 0.999 or more, or the size
                            // fits. A stretch above 1.01 is never shrunk, and on density 1 the
                            // first shrink leaves the factor at 1 and the loop ends.
                            while (fitScale < 0.999f && !launcherSafe && (Bubble.height > (iterator == 1 ? myMinSide : Math.max(dmWidthPixels, dmHeightPixels))
                                    || Bubble.width > (iterator == 0 ? myMinSide : Math.max(dmWidthPixels, dmHeightPixels))));
                        }
                        else {
                            Bubble.height = minH;
                            Bubble.width = minW;
                        }
                        // A measured size below 80 dp on either side is raised to 80 dp square and
                        // treated as unsized.
                        if (Bubble.height < minSize || Bubble.width < minSize) {
                            Bubble.height = minSize;
                            Bubble.width = minSize;
                            hasSize = false;
                        }
                    }
                    // In rescale calibration the canvas is two thirds of the scaled size (for
                    // example 900 px at factor 1 gives 600), and its arrows, done, clear and help
                    // buttons send the puzzle actions handled in onReceive.
                    if (autofit) {
                        if ( ss_x[iterator] == 0 || ss_y[iterator] == 0 )
                            ss_x[iterator] = ss_y[iterator] = Build.VERSION.SDK_INT < 25 ? metrics.density : 1;

                        remoteViews[iterator] = new RemoteViews(mPackageName, R.layout.puzzle_rescale_measure);
                        Bubble.width = (int) (Bubble.width * 2 * ss_x[iterator] / 3);
                        Bubble.height = (int) (Bubble.height * 2 * ss_y[iterator] / 3);
                        remoteViews[iterator].setImageViewUri(R.id.canvas, Uri.parse(String.format(LauncherConstants.blankImageUriFormat, Bubble.width, Bubble.height)));
                        remoteViews[iterator].setOnClickPendingIntent(R.id.up, pendingBroadcast(widget_id, widget_id, context, "puzzleup"));
                        remoteViews[iterator].setOnClickPendingIntent(R.id.down, pendingBroadcast(widget_id, widget_id, context, "puzzledown"));
                        remoteViews[iterator].setOnClickPendingIntent(R.id.right, pendingBroadcast(widget_id, widget_id, context, "puzzleright"));
                        remoteViews[iterator].setOnClickPendingIntent(R.id.left, pendingBroadcast(widget_id, widget_id, context, "puzzleleft"));
                        remoteViews[iterator].setOnClickPendingIntent(R.id.done, pendingBroadcast(widget_id, widget_id, context, "puzzleok"));
                        remoteViews[iterator].setOnClickPendingIntent(R.id.clear, pendingBroadcast(widget_id, widget_id, context, "puzzlecancel"));
                        remoteViews[iterator].setOnClickPendingIntent(R.id.help, pendingBroadcast(widget_id, widget_id, context, "puzzlehelp"));
                    } else if (prefs.getBoolean("measure_mode", false)) {
                        // Measure mode shows the measure layout; its OK sends "editok", which
                        // saves the measurement.
                        remoteViews[iterator] = new RemoteViews(mPackageName, R.layout.measure_widget);
                        remoteViews[iterator].setOnClickPendingIntent(R.id.ok, pendingBroadcast(widget_id, widget_id, context, "editok"));
                        unconfiguredIds.remove("" + widget_id);
                    } else if ( launcherSafe && !smartMeasured ) {
                        // Launcher-safe mode without a measure shows a view whose tap starts the
                        // measuring flow.
                        remoteViews[iterator] = new RemoteViews(mPackageName, R.layout.unmeasured_widget);
                        remoteViews[iterator].setOnClickPendingIntent(R.id.bubble, pendingBroadcast(widget_id, widget_id, context, "editmeasure"));
                        unconfiguredIds.remove("" + widget_id);
                    } else if (!smartMeasured && !hasSize) {
                        // With no size from any source, the init view asks for a double tap, which
                        // opens the tweak service.
                        remoteViews[iterator] = new RemoteViews(mPackageName, R.layout.bubbles_init);
                        remoteViews[iterator].setOnClickPendingIntent(R.id.bubble, pendingBroadcast(widget_id, widget_id, context, "edittweak"));
                        unconfiguredIds.remove("" + widget_id);
                    } else if (contactLinks == null || contactLinks.isEmpty()) {
                        // An empty widget shows a first-run layout chosen by widget type. It
                        // offers the upgrade for a type 2 widget, or for a type 1 widget when
                        // another stored widget with an id below 99999 already has bookmarks,
                        // subject to the listed conditions. The id joins unconfiguredIds so taps
                        // open the list editor.
                        boolean offerUpgrade = false;
                        if (isWidgetType(1) && ( !isExpired() || editState != null && editState.charAt(13) > editState.charAt(19))) {
                            for (String id : widgets) {
                                if (Integer.parseInt(id) < 99999 && !id.equals(widget_id + "") && db.countBookmarks(Integer.parseInt(id)) > 0) {
                                    offerUpgrade = true;
                                    break;
                                }
                            }
                        } else if (isWidgetType(2)) {
                            offerUpgrade = !isExpired() || editState != null && !editState.endsWith(android.os.Build.DISPLAY);
                        }
                        final int[] firstLayouts = {R.layout.links4first, offerUpgrade ? R.layout.apps4first2free : R.layout.apps4first, offerUpgrade ? R.layout.contacts4first2free : R.layout.contacts4first};
                        remoteViews[iterator] = new RemoteViews(mPackageName, firstLayouts[getWidgetType()]);
                        remoteViews[iterator].setOnClickPendingIntent(R.id.bubble, pendingBroadcast(widget_id, widget_id, context, offerUpgrade ? "editbuy2" : "editzero"));
                        unconfiguredIds.add(widget_id + "");
                    } else {
                        // Scaled layouts need non-zero factors for this orientation and no
                        // launcher-safe mode. Below API 25 only the blank canvas image gets the
                        // scaled size; from API 25 on Bubble's own size is scaled. Otherwise the
                        // old_bubbles layouts are used.
                        if ( !launcherSafe && ss_x[iterator] != 0 && ss_y[iterator] != 0) {
                            if (Build.VERSION.SDK_INT < 25 ) {
                                int myLayout = captionColor == 0 ? R.layout.bubbles:R.layout.bubbles_caption;
                                remoteViews[iterator] = new RemoteViews(mPackageName, myLayout);
                                remoteViews[iterator].setImageViewUri(R.id.canvas, Uri.parse(String.format(LauncherConstants.blankImageUriFormat, (int) (Bubble.width * ss_x[iterator]), (int) (Bubble.height * ss_y[iterator]))));
                            } else {
                                Bubble.width = (int) (Bubble.width * ss_x[iterator]);
                                Bubble.height = (int) (Bubble.height * ss_y[iterator]);
                                int myLayout = captionColor == 0 ? R.layout.bubbles:R.layout.bubbles_caption;
                                remoteViews[iterator] = new RemoteViews(mPackageName, myLayout);
                                remoteViews[iterator].setImageViewUri(R.id.canvas, Uri.parse(String.format(LauncherConstants.blankImageUriFormat, Bubble.width, Bubble.height)));
                            }
                        }
                        else {

                            int myLayout = captionColor == 0 ? R.layout.old_bubbles:R.layout.old_bubbles_caption;
                            remoteViews[iterator] = new RemoteViews(mPackageName, myLayout);
                        }
                        // Children from an earlier update are removed before bubbles are added
                        // again.
                        remoteViews[iterator].removeAllViews(R.id.bubbles);

                        // With double tap or a hidden pencil, a tap on the background sends
                        // "edithidden", which onReceive turns into edit mode on a second quick
                        // tap.
                        if ( prefs.getBoolean("double_tap", true ) || BubbleHelper.getBoolForId(widget_id, prefs, "hidden_pencil", false))
                            remoteViews[iterator].setOnClickPendingIntent(R.id.bubbles, pendingBroadcast(widget_id, widget_id, context, "edithidden"));
                        else
                            remoteViews[iterator].setOnClickPendingIntent(R.id.bubbles, null );
                        remoteViews[iterator].setInt(R.id.bubbles, "setBackgroundColor", BubbleHelper.getBubbleColor(prefs, widget_id ));

                        if (captionColor != 0) {
                            remoteViews[iterator].setTextColor(R.id.caption, captionColor);
                            remoteViews[iterator].setTextViewText(R.id.caption, prefs.getString("name" + widget_id, ""));
                        }

                        unconfiguredIds.remove("" + widget_id);
                        // Radius threshold tied to the screen: sqrt(1080*1920) = 1440, divided by
                        // 20, gives 72 px. Smaller bubbles prefer the icon file and larger ones
                        // the link image.
                        final int appIconRadius = (int) Math.sqrt(metrics.widthPixels * metrics.heightPixels) / 20;
                        // A stored layout string is reused unless links changed; null makes
                        // computeLayout place bubbles afresh and the new layout is saved after the
                        // loop.
                        String circle = resetLinks ? null : prefs.getString("circle" + (iterator == 1 ? "land" : "") + widget_id, null);

                        int padArea = bubbleMinSize / 5;
                        float scaleA = 1;
                        // Gaps grow with the widget's share of the screen. A 960x540 widget on a
                        // 1080x1920 screen gives (540/1920 + 960/1080)/2 + 0.3 ≈ 0.885.
                        if (hasSize)
                            scaleA = ((float) Bubble.height / dmHeightPixels + (float) Bubble.width / dmWidthPixels) / 2 + 0.3f;
                        Bubble.padding = prefs.getInt("gap" + widget_id, prefs.getInt("gap", bubbleMinSize / 4)) * (scaleA);
                        Bubble.mode = this.context.getResources().getDimensionPixelSize(R.dimen.tool_size);
                        Bubble.layoutType = prefs.getInt("layout" + widget_id, prefs.getInt("layout", 2));
                        // The layout angle is random for layout type 2 and 0 otherwise, and is
                        // stored so that later refreshes keep it; a stored value with an absolute
                        // size over 100 is replaced by a new random angle.
                        if (!prefs.contains("rad" + widget_id)) {
                            Bubble.angle = Bubble.layoutType != 2 ? 0 : (float) (Math.random() * Math.PI * 2);
                            SafeEditor editor = prefs.edit();
                            editor.putFloatSafe("rad" + widget_id, Bubble.angle);
                            editor.apply();
                        } else {
                            Bubble.angle = prefs.getFloat("rad" + widget_id, -1);
                            if (Math.abs(Bubble.angle) > 100) {
                                Bubble.angle = (float) (Math.PI * (Math.random() * 2));
                                SafeEditor editor = prefs.edit();
                                editor.putFloatSafe("rad" + widget_id, Bubble.angle);
                                editor.apply();
                            }
                        }

                        // The margin shrinks only the area passed to computeLayout; the full size
                        // is restored afterwards because the frame padding below is measured from
                        // the full size.
                        int origW = Bubble.width;
                        int origH = Bubble.height;
                        int margin = BubbleHelper.getIntForId(widget_id, prefs, "margin", LauncherConstants.pendingCount);
                        Bubble.width -= margin;
                        Bubble.height -= margin;
                        // contactLinks is non-empty here because the empty case took the first-run
                        // branch. A false result stops the whole task without pushing any widget,
                        // and activeRefresh is cleared.
                        if (!Bubble.computeLayout(circle, contactLinks, hasSize, timeBubbles || hiddenPencil ? 0 : bubbleMinSize, contactLinks.get(contactLinks.size() - 1).getOrder(), activeRefresh)   ) {
                            db.close();
                            activeRefresh = null;
                            return null;
                        }
                        Bubble.width = origW;
                        Bubble.height = origH;
                        // When no layout was stored, each bubble is recorded as "x,y,radius#", for
                        // example "120,-40,60#", and saved under "circle" or "circleland" plus the
                        // widget id after the loop.
                        String new_circle = "";
                        int index = 0;
                        for (Bubble bubble : Bubble.bubbles) {
                            if ( isCancelled() ) {
                                db.close();
                                Bubble.reset();
                                activeRefresh = null;
                                return null;
                            }
                            // Bubbles beyond the number of links are left out.
                            if ( index >= contactLinks.size() )
                                break;
                            if ( circle == null )
                                new_circle += bubble.x+","+bubble.y+","+bubble.radius+"#";
                            long id = contactLinks.get(index).getId();

                            // The last bubble is the tool slot; with a hidden pencil or a
                            // clock-only widget it gets no view at all.
                            if (index == Bubble.bubbles.size() - 1 && ( hiddenPencil || timeBubbles )){
                            }
                            else if (index == Bubble.bubbles.size() - 1 ) {

                                // The tool bubble shows a checkmark (type 0) or add icon in edit
                                // mode and a pencil otherwise, and sends "edithit".
                                RemoteViews xml = new RemoteViews(mPackageName, R.layout.tool);
                                if ( drawLabels )
                                    xml.setContentDescription(R.id.bubble, context.getString(frozen ? ( isWidgetType(0) ? R.string.done : isWidgetType(2) ? R.string.add_contacts : R.string.add_apps) : R.string.edit_delete_hint));
                                xml.setImageViewResource(R.id.bubble, frozen ? (isWidgetType(0) ? R.drawable.ic_checkmark : android.R.drawable.ic_menu_add ) : android.R.drawable.ic_menu_edit);
                                xml.setOnClickPendingIntent(R.id.bubble, pendingBroadcast(widget_id, widget_id, context, "edithit"));
                                // Bubble coordinates are relative to the widget centre, and
                                // padding places the bubble's square. With a 600x600 widget and
                                // x=100, y=0, r=50, the padding is left 350, top 250, right 150,
                                // bottom 250, which leaves a 100x100 box centred at (400,300).
                                xml.setViewPadding(R.id.frame, bubble.x - bubble.radius + Bubble.width / 2, bubble.y - bubble.radius + Bubble.height / 2, Bubble.width / 2 - bubble.x - bubble.radius, Bubble.height / 2 - bubble.y - bubble.radius);
                                remoteViews[iterator].addView(R.id.bubbles, xml);
                            } else  if (id < 0) {

                                // Links with negative ids are upgrade placeholders that show the
                                // type's go-pro icon; their link string becomes the broadcast
                                // action.
                                RemoteViews xml = new RemoteViews(mPackageName, R.layout.bubble);
                                if ( drawLabels )
                                    xml.setContentDescription(R.id.bubble, context.getString(R.string.action_go_pro));
                                xml.setImageViewResource(R.id.bubble,  BubbleHelper.goProIcons[getWidgetType()]);
                                xml.setOnClickPendingIntent(R.id.bubble, pendingBroadcast(widget_id,  id, context, contactLinks.get(index).getLink()));
                                xml.setViewPadding(R.id.frame, bubble.x - bubble.radius + Bubble.width / 2, bubble.y - bubble.radius + Bubble.height / 2, Bubble.width / 2 - bubble.x - bubble.radius, Bubble.height / 2 - bubble.y - bubble.radius);
                                remoteViews[iterator].addView(R.id.bubbles, xml);

                            }else {
                                RemoteViews xml = null;
                                String link = contactLinks.get(index).getLink();
                                // Clock links start with "clock:". Characters 6 to 8 become three
                                // numbers by subtracting 'A' and adding 1, so "ABC" gives 1, 2 and
                                // 3, and character 9 equal to 'S' selects square layouts.
                                boolean clock = link.startsWith("clock:");
                                boolean spare_button_has_empty_label = false;
                                if (clock) {
                                    // The spare clock is the last link on a widget that is not
                                    // type 0; it later gets the "main" label and the config action
                                    // in edit mode.
                                    spare_button_has_empty_label = contactLinks.get(index).isLast() && !isWidgetType(0);
                                    int[] clock_elements = new int[3];
                                    for (int i = 0; i < 3; i++) {
                                        clock_elements[i] = link.charAt(6+i) - 'A' + 1;
                                    }
                                    boolean haveOldtype = clock_elements[2] == 61;
                                    boolean isSquare = link.charAt(9)=='S';
                                    // In edit mode a clock shows a delete layout when no swap is
                                    // pending or this bubble is the one being swapped, and a swap
                                    // layout otherwise.
                                    if ( !frozen )
                                        xml = new RemoteViews(mPackageName, R.layout.clock_layout );
                                    else
                                        xml = new RemoteViews(mPackageName,  ( FloatWidgetEdit.swapState < 0 || FloatWidgetEdit.swapState == id ? ( isSquare ? R.layout.delete_square : R.layout.delete_round ) : ( isSquare ? R.layout.swap_square : R.layout.swap_round)  ));

                                    xml.setImageViewUri(R.id.bubble, Uri.parse("content://dyna.logix.bookmarkbubbles.provider/"+String.format("icon%s.png", id)));

                                    String[] tokens = null;
                                    int offset = 0;
                                    // The offset is the sixth colon-separated field; a non-numeric
                                    // value is logged and leaves it at 0.
                                    try {
                                        if (haveOldtype) {
                                            offset = Integer.parseInt(link.split(":")[5]);
                                        } else {
                                            tokens = link.split(":");
                                            offset = Integer.parseInt(tokens[5]);
                                        }
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }

                                    // For the old clock format, when the shrunk radius exceeds 400
                                    // the radius is reset to 160000/(400-2*offset), so an offset
                                    // of 50 gives 533.
                                    if ( haveOldtype ) {
                                        int shrunkSize = bubble.radius - (bubble.radius * 2 * offset/400);
                                        if ( shrunkSize > 400 )
                                            bubble.radius = 400*400/(400-offset*2);
                                    }

                                    // Inner padding grows with the offset: radius 100 with offset
                                    // 40 gives 200*40/440 = 18 px on each side.
                                    int clock_padding = (bubble.radius * 2 * offset) / (400 + offset);
                                    if ( clock_padding > 0 )
                                        xml.setViewPadding(R.id.inner, clock_padding, clock_padding, clock_padding, clock_padding);
                                    if ( haveOldtype ) {
                                        RemoteViews time = new RemoteViews(mPackageName, ClockTables.hourLayoutIds[clock_elements[0]]);
                                        xml.addView(R.id.inner, time);
                                        RemoteViews date = new RemoteViews(mPackageName, ClockTables.minuteLayoutIds[clock_elements[1]]);
                                        xml.addView(R.id.inner, date);
                                    }
                                    else {

                                        // For the newer format each of the three rows has defaults
                                        // of 12, 20 and 12 percent of the inner diameter, coloured
                                        // red, white and yellow. Size, colour and padding are read
                                        // from the token positions listed in ClockTables.
                                        int diameter = bubble.radius*2 - 2*clock_padding;
                                        int sizetable[] = {12, 20, 12};
                                        int colortable[] = {0xFFFF0000, 0xFFFFFFFF, 0xFFFFFF00};
                                        int childrentablefirst[] = ClockTables.leftColumnSlots;
                                        int childrentablesecond[] = ClockTables.middleColumnSlots;
                                        int childrentablethird[] = ClockTables.rightColumnSlots;


                                        if (tokens != null) {
                                            int paddingTop = 0;
                                            int paddingBottom = 0;

                                            for (int i = 0; i < 3; i++) {
                                                // Element value 62 leaves that row out.
                                                if ( clock_elements[i] == 62 )
                                                    continue;
                                                try {
                                                    sizetable[i] = Integer.parseInt(tokens[childrentablefirst[i]]);
                                                    colortable[i] = Integer.parseInt(tokens[childrentablesecond[i]]);
                                                    paddingTop = Integer.parseInt(tokens[childrentablethird[i]]);
                                                    paddingTop = diameter * paddingTop / 100;
                                                    // Padding is a percentage of the diameter: 10 with a
                                                    // 200 px diameter gives 20 px. Row 2 always pads at
                                                    // the bottom, row 1 moves a non-positive value to
                                                    // the bottom with its sign flipped, and other rows
                                                    // pad at the top.
                                                    if (i == 2 || (i == 1 && paddingTop <= 0)) {
                                                        if ( i != 2 )
                                                            paddingTop = -paddingTop;
                                                        paddingBottom = paddingTop;
                                                        paddingTop = 0;
                                                    }
                                                    else {
                                                        paddingBottom = 0;
                                                    }


                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                }

                                                RemoteViews ttt = new RemoteViews(mPackageName, ClockTables.getLayoutId(clock_elements[i]));
                                                xml.addView(R.id.inner, ttt);

                                                // Text size in pixels is the percentage times the
                                                // diameter, so 20 percent of 200 px is 40 px.
                                                xml.setTextViewTextSize(ClockTables.rowViewIds[i], TypedValue.COMPLEX_UNIT_PX, sizetable[i] * diameter / 100);
                                                xml.setTextColor(ClockTables.rowViewIds[i], colortable[i]);
                                                if ((paddingBottom + paddingTop) > 0)
                                                    xml.setViewPadding(ClockTables.rowViewIds[i], 0, paddingTop, 0, paddingBottom);
                                            }
                                        }
                                    }
                                    // An optional link<id>.png in the files directory is laid over
                                    // the clock.
                                    String topimage = String.format("link%s.png", id);
                                    File file = new File(dir, topimage);
                                    if (file.exists()) {
                                        RemoteViews top = new RemoteViews(mPackageName, R.layout.ztop);
                                        xml.addView(R.id.inner, top);
                                        xml.setImageViewUri(R.id.top, Uri.parse("content://dyna.logix.bookmarkbubbles.provider/"+String.format("link%s.png", id)));
                                    }

                                    // Clock actions: the spare clock sends "editconfig" in edit
                                    // mode. Outside edit mode, the spare of a clock-only widget
                                    // sends "edithiddenclock" and every other clock sends
                                    // "edithit". Other clocks in edit mode keep their link.
                                    if (frozen && spare_button_has_empty_label)
                                        link = "editconfig";
                                    else if (!frozen) {
                                        if (spare_button_has_empty_label && timeBubbles)
                                            link = "edithiddenclock";
                                        else
                                            link = "edithit";

                                    }
                                }
                                else {

                                    int layout = R.layout.bubble;
                                    // Non-clock bubbles use delete or swap layouts in edit mode
                                    // and a labelled layout when labels are on.
                                    if ( frozen ) {
                                        layout = FloatWidgetEdit.swapState < 0 || FloatWidgetEdit.swapState == id ? R.layout.delete :  R.layout.swap;
                                    }
                                    else if (drawLabels) {
                                        layout = R.layout.bubble_label;
                                    }

                                    xml = new RemoteViews(mPackageName, layout);

                                    // Bubbles at least appIconRadius in size use link<id>.png when
                                    // it exists. Otherwise icon<id>.png is used; failing that,
                                    // small bubbles get the help drawable and large ones the link
                                    // URI anyway.
                                    if (bubble.radius >= appIconRadius && (new File(dir, "link" + id + ".png")).exists())
                                        xml.setImageViewUri(R.id.bubble, Uri.parse("content://dyna.logix.bookmarkbubbles.provider/link" + id + ".png"));
                                    else {
                                        String iconName = "icon" + id + ".png";
                                        if ((new File(dir, iconName)).exists())
                                            xml.setImageViewUri(R.id.bubble, Uri.parse("content://dyna.logix.bookmarkbubbles.provider/icon" + id + ".png"));
                                        else if (bubble.radius < appIconRadius)
                                            xml.setImageViewResource(R.id.bubble, R.drawable.m_help);
                                        else
                                            xml.setImageViewUri(R.id.bubble, Uri.parse("content://dyna.logix.bookmarkbubbles.provider/link" + id + ".png"));
                                    }

                                }
                                // The size text shows "main" on the spare clock in edit mode and
                                // the group id when freeze is on; other edit-mode bubbles hide it.
                                // Labels come from labelFor and are hidden on clocks other than
                                // the spare.
                                if ( frozen || drawLabels ) {
                                    if ( frozen && spare_button_has_empty_label)
                                    {
                                        xml.setTextViewText(R.id.size, context.getString(R.string.main));
                                        xml.setTextViewTextSize(R.id.size, TypedValue.COMPLEX_UNIT_PX, bubble.radius / 4);

                                    } else if (freeze ) {
                                        xml.setTextViewText(R.id.size, Integer.toString(contactLinks.get(index).groupId));
                                        xml.setTextViewTextSize(R.id.size, TypedValue.COMPLEX_UNIT_PX, bubble.radius / 4);
                                    } else if (frozen) {
                                        xml.setViewVisibility(R.id.size, View.GONE );
                                    }
                                    if ( !clock || frozen ) {
                                        if ( clock && !spare_button_has_empty_label )
                                            xml.setViewVisibility(R.id.label,  View.GONE );
                                        else {
                                            CharSequence desc = labelFor(link);

                                            xml.setContentDescription(R.id.bubble, desc);
                                            xml.setTextViewText(R.id.label, desc);
                                            xml.setTextViewTextSize(R.id.label, TypedValue.COMPLEX_UNIT_PX, bubble.radius / 5);
                                        }
                                    }
                                }
                                // In edit mode the icon is inset by a fifth of the minimum bubble
                                // size so that the edit decorations stay visible.
                                if ( frozen )
                                    xml.setViewPadding(R.id.bubble, padArea, padArea, padArea, padArea);

                                if (link != null) {
                                    // A plain broadcast is used unless the tap needs the bubble's
                                    // position: animation, home links, or contacts with the radial
                                    // menu. In edit mode non-clock bubbles send "link"+id instead
                                    // of their link.
                                    if (!supportAnimation && !link.startsWith("home:" ) && ( !link.startsWith("contact:") || !longRadialClick ) )
                                        xml.setOnClickPendingIntent(R.id.bubble, pendingBroadcast(widget_id, id, context, frozen && !clock ? "link"+id : link));
                                    else
                                        xml.setOnClickPendingIntent(R.id.bubble, pendingPositionedBroadcast(widget_id, id, context, frozen && !clock ? "link"+id : link, bubble.x, bubble.y, bubble.radius));
                                }

                                xml.setViewPadding(R.id.frame, bubble.x - bubble.radius + Bubble.width / 2, bubble.y - bubble.radius + Bubble.height / 2, Bubble.width / 2 - bubble.x - bubble.radius, Bubble.height / 2 - bubble.y - bubble.radius);
                                // The spare clock is left off in edit mode while a swap is in
                                // progress.
                                if ( !spare_button_has_empty_label || !frozen || FloatWidgetEdit.swapState < 0 )
                                    remoteViews[iterator].addView( R.id.bubbles, xml);
                            }
                            index++;
                        }

                        if (circle == null) {
                            SafeEditor editor = prefs.edit();
                            editor.putStringSafe("circle" + (iterator > 0 ? "land" : "") + widget_id, new_circle);
                            editor.apply();
                        }
                    }
                    // Between the portrait and landscape passes, Bubble is preset from the
                    // landscape keys (migrating the plain "hl"/"wl" keys). It is clamped to 80 dp,
                    // and the landscape pass keeps these values only when its own measurement
                    // leaves smartMeasured false.
                    if (iterator < last ) {
                        Bubble.width = minSize;
                        Bubble.height = minSize;
                        String oldl = myMinSide + "l" + widget_id;
                        String prefl = "l" + widget_id;
                        if (prefs.contains("h" + oldl)) {
                            Bubble.height = (int) (prefs.getFloat("h" + oldl, minSize) * newScaleX + paddingY);
                            Bubble.width = (int) (prefs.getFloat("w" + oldl, minSize) * newScaleX + paddingX);
                        } else if (prefs.contains("hl" + widget_id)) {
                            SafeEditor editor = prefs.edit();
                            Bubble.height = (int) prefs.getFloat("h" + prefl, Bubble.height);
                            editor.putFloatSafe("h" + oldl, Bubble.height);
                            Bubble.width = (int) prefs.getFloat("w" + prefl, Bubble.width);
                            editor.putFloatSafe("w" + oldl, Bubble.width);
                            editor.apply();
                        }
                        if (Bubble.height < minSize || Bubble.width < minSize) {
                            Bubble.height = minSize;
                            Bubble.width = minSize;
                        }
                    }
                }
                try {
                    // With both orientations built, RemoteViews(landscape, portrait) lets the
                    // launcher pick by orientation.
                    manager.updateAppWidget(widget_id, first == last ? remoteViews[first] : new RemoteViews(remoteViews[last], remoteViews[first]));
                }
                catch (Exception e) {
                    // If the push fails, only the view for the current orientation is sent. The
                    // out-of-memory toast is shown in both the fallback's failure and the outer
                    // handler.
                    try {
                        manager.updateAppWidget(widget_id, remoteViews[metrics.widthPixels < metrics.heightPixels ? first : last]);
                    } catch (Exception e1) {
                        try {
                            showOutOfMemoryToast();
                        } catch (Exception e1a) {
                            e1a.printStackTrace();
                        }
                    }
                    try {
                        showOutOfMemoryToast();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    e.printStackTrace();
                }
            }

            // Normal completion releases the same resources as the cancel paths.
            db.close();
            Bubble.reset();
            activeRefresh = null;
            return null;
        }

        CharSequence labelFor(String detail) {
            String[] triplet;
            try {
                triplet = detail.split(":");
                switch (triplet[0]) {
                    case "app":
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setClassName(triplet[1], triplet[2]);
                        ResolveInfo launchable = packageManager.resolveActivity(intent, 0);
                        if (launchable == null) {
                            Intent packaged = new Intent();
                            packaged.setPackage(triplet[1]);
                            packaged.addCategory(Intent.CATEGORY_LAUNCHER);
                            launchable = packageManager.resolveActivity(packaged, 0);
                            return launchable == null ? "??" : launchable.loadLabel(packageManager).toString();
                        } else
                            return launchable.activityInfo.loadLabel(packageManager).toString();

                    case "folder":
                        return prefs.getString("name" + triplet[1].replace("-",""), "/");

                    case "contact":
                        return  triplet[2];

                    case "home":
                        return triplet[1].isEmpty() ? BubbleHelper.shortenUrl(triplet[2]) :
                                triplet[1].replace("\u2593", ":");
                    case "task":
                        return triplet[1];

                    case "clock":
                        return context.getString(R.string.clockBubble);

                    default:
                        // Edit actions, which the clock code can put in place of a link, get the
                        // clock bubble label.
                        if ( triplet[0].startsWith("edit") )
                            return context.getString(R.string.clockBubble);
                        return detail.substring(0, Math.min(detail.length(), 30))
                                .replace("/www.","/")
                                .replace("http://","")
                                .replace("https://","");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "?";
            }
        }

        /**
         * Finishing the goAsync handle ends the broadcast that started this refresh; it is cleared
         * so that a later task does not finish it twice.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (pendingResult != null)
                pendingResult.finish();
            pendingResult = null;
            super.onPostExecute(aVoid);
        }

        /**
         * Runs instead of onPostExecute after a cancel and must finish the handle the same way, or
         * the broadcast would stay open.
         */
        @Override
        protected void onCancelled(Void aVoid) {
            if (pendingResult != null)
                pendingResult.finish();
            pendingResult = null;
            super.onCancelled(aVoid);
        }

        /**
         * Toasts are posted to the main looper because this runs on the task's worker thread.
         */
        private void showOutOfMemoryToast() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(context, R.string.out_of_memory, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Shows the measuring help first while measure_help is on. Otherwise it starts
     * FloatMeasureService with both markers at the screen centre (540, 960 on a 1080x1920 screen)
     * and the widget id and type.
     */
    private void startMeasure(Context context, int d_x, int d_y, int widgetId) {
        if (prefs.getBoolean("measure_help", true)) {
            Intent intent = new Intent(context, HelpMeasure.class);
            intent.putExtra("name", R.string.launcher_safe);
            intent.putExtra("widget_id", widgetId);
            intent.putExtra("who_am_i", getWidgetType());
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, FloatMeasureService.class);
            intent.putExtra("red_x", d_x / 2);
            intent.putExtra("red_y", d_y / 2);
            intent.putExtra("green_x", d_x / 2);
            intent.putExtra("green_y", d_y / 2);
            intent.putExtra("widget_id", widgetId);
            intent.putExtra("who_am_i", getWidgetType());
            intent.putExtra("name", R.string.launcher_safe);
            SharedUtils.startServiceCompat(context, intent);
        }
    }

    /**
     * Turns the launcher's dp size options into pixel sizes. Portrait uses max height and min
     * width; landscape uses min height and max width. Each is stored under the resolution-prefixed
     * keys when it changed and is at least 40 dp. Stored layouts are dropped, the orientations
     * seen are recorded and this widget is refreshed.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        this.context = context;
        prefs = SafePrefs.ofDefault(context);
        final SafeEditor editor = prefs.edit();

        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        int samsungPadding = prefs.getInt("samsung"+appWidgetId, 0);
        float maxHeight = newOptions.getInt( AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT ) * metrics.density;
        float minWidth = newOptions.getInt( AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH ) * metrics.density;
        float minHeight = newOptions.getInt( AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT ) * metrics.density;
        float maxWidth = newOptions.getInt( AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH ) * metrics.density;
        boolean isLandscape = metrics.widthPixels > metrics.heightPixels;

        // A Samsung stock launcher that reports equal minimum and maximum sizes gets a one-time 48
        // px padding, which also turns off the fit loop in the refresh.
        if ( maxHeight == minHeight && minWidth == maxWidth && Build.MANUFACTURER.toLowerCase().equals("samsung" ) ) {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                if (  "com.sec.android.app.launcher".equals( getLauncherPackage().toLowerCase() ) && samsungPadding == 0 ) {
                    editor.putIntSafe("samsung" + appWidgetId, 48);
                    samsungPadding = 48;
                }
        }
        final int min_size = (int) (40 * metrics.density );

        String old =  Math.min(metrics.widthPixels, metrics.heightPixels) +""+ appWidgetId;
        // When the launcher reports equal minimum and maximum heights, only the current
        // orientation's size is stored.
        if ( !isLandscape || maxHeight != minHeight) {
            float height = maxHeight + samsungPadding;
            float width = minWidth + samsungPadding;
            if (height >= min_size && width >= min_size) {
                float oldH = prefs.getFloat("h" + old, prefs.getFloat("h" + appWidgetId, -100));
                float oldW = prefs.getFloat("w" + old, prefs.getFloat("w" + appWidgetId, -100));
                boolean heightDiffers = oldH != height;
                boolean widthDiffers = oldW != width;
                if (heightDiffers || widthDiffers ) {
                    // A change in only one dimension on a widget that already has a measured
                    // centre triggers the remeasure reminder.
                    if ((!heightDiffers || !widthDiffers) && prefs.contains("centerX" + old))
                        showRemeasureToast(editor);
                    // The older keys without the resolution prefix are removed once the prefixed
                    // ones are written.
                    editor.removeKey("h" + appWidgetId);
                    editor.removeKey("w" + appWidgetId);
                    editor.putFloatSafe("h" + old, height);
                    editor.putFloatSafe("w" + old, width);
                }
            }
        }

        old =  Math.min(metrics.widthPixels, metrics.heightPixels) +"l"+ appWidgetId;
        if ( isLandscape || maxHeight != minHeight) {
            float height = minHeight + samsungPadding;
            float width = maxWidth + samsungPadding;
            if (height >= min_size && width >= min_size) {
                float oldH = prefs.getFloat("h" + old, prefs.getFloat("hl" + appWidgetId, -100));
                float oldW = prefs.getFloat("w" + old, prefs.getFloat("wl" + appWidgetId, -100));
                boolean heightDiffers = oldH != height;
                boolean widthDiffers = oldW != width;
                if (heightDiffers || widthDiffers) {
                    if ((!heightDiffers || !widthDiffers ) && prefs.contains("centerX" + old))
                        showRemeasureToast(editor);
                    editor.removeKey("hl" + appWidgetId);
                    editor.removeKey("wl" + appWidgetId);
                    editor.putFloatSafe("h" + old, height);
                    editor.putFloatSafe("w" + old, width);
                }
            }
        }
        // Dropping the stored layout strings makes the next refresh place the bubbles afresh at
        // the new size.
        editor.removeKey("circle" + appWidgetId );
        editor.removeKey("circleland" + appWidgetId );

        editor.putBooleanSafe( metrics.widthPixels < metrics.heightPixels ? "portrait" : "landscape" , true );
        editor.putFloatSafe("dmw", metrics.widthPixels);
        editor.putFloatSafe("dmh", metrics.heightPixels);
        // Once both orientations have been seen, launcher_rotate is switched on so that both views
        // are built from then on, with a one-time hint; instVer1st is written only when absent.
        if (  !prefs.getBoolean("launcher_rotate", false ) && prefs.getBoolean("portrait", false ) && prefs.getBoolean("landscape", false)){
            try {
                Toast.makeText(context, R.string.consider_rotation, Toast.LENGTH_LONG).show();
            }catch (Exception e ){}
            if ( !prefs.contains("instVer1st") )
                editor.putIntSafe("instVer1st",9896 );
            editor.putBooleanSafe("launcher_rotate", true);
        }
        editor.apply();

        // Any running refresh is cancelled and awaited, then this widget is refreshed with the
        // flag set to true.
        cancelRefresh(true);
        refreshAll( context, appWidgetManager, new int[]{appWidgetId} );

    }

    /**
     * Passes true, which the refresh task receives as partialUpdate.
     */
    private void refreshAll(Context context, AppWidgetManager appWidgetManager, int[] ids) {
        refreshWithOptions(context, appWidgetManager, ids, true);
    }

    private void refreshWithOptions(Context context, AppWidgetManager appWidgetManager, int[] ids, boolean full) {
        refreshWidgets(appWidgetManager, ids, full);
    }

    /**
     * True for LG model names that contain any of the listed model codes.
     */
    private boolean isLgSmallScreen() {
        String idString = Build.MODEL.toLowerCase();
        return idString.startsWith("lg") && (
                idString.contains("h50")|| idString.contains("h525")
                        || idString.contains("h522")
                        || idString.contains("h340") || idString.contains("h326")
                        || idString.contains("ms345")  || idString.contains("h345") );
    }

    /**
     * True only when bit 0 of "fajta" is set (the default of 1 sets it) and the stored "delete"
     * time is later than the fixed threshold; any exception gives false.
     */
    public static boolean isLegacyUser(SafePrefs prefs) {
            try {
                if ( (prefs.getInt("fajta",1) & 1) > 0)
                    if ( prefs.getLong("delete", 0) > 1412275802777l )
                        return true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return false;
    }

    /**
     * Shows the remeasure reminder at most once per 30 seconds while enabled. The time is written
     * into the caller's editor, so it is saved only when the caller applies that editor.
     */
    public void showRemeasureToast(SafeEditor editor) {
        if ( prefs.getBoolean("remind_after_resize", true ) && System.currentTimeMillis() - prefs.getLong("remeasure_toast", 0 ) > 30000 ) {
            try {
                Toast.makeText(context, context.getString(R.string.v984_widget_remeasure, context.getString(R.string.compatibility_label),context.getString(R.string.advanced_title)), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                editor.putLongSafe("remeasure_toast", System.currentTimeMillis() );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Standard update broadcasts go to the base class and so to onUpdate. Every other action is a
     * tap built by pendingBroadcast or a Samsung launcher broadcast. Before dispatch it stores the
     * screen size and sets portversion to "l" in landscape, which picks the landscape keys in
     * later branches.
     */
    @Override
    public void onReceive(Context context, Intent param) {
        String action = param.getAction();

        if ( action != null && action.contains("APPWIDGET_UPDATE") ) {
            super.onReceive(context, param );
            return;
        }

        this.context = context;
        // The extra is 0 when the broadcast carries no widget id.
        final int widget_id = param.getIntExtra("widgetId", 0);

        metrics = this.context.getResources().getDisplayMetrics();

        boolean isLandscape = metrics.widthPixels > metrics.heightPixels;

        long now = System.currentTimeMillis() ;
        String portversion = "";

            prefs = SafePrefs.ofDefault(this.context);
            try {
                SafeEditor editor = prefs.edit();
                editor.putFloatSafe("dmw", metrics.widthPixels);
                editor.putFloatSafe("dmh", metrics.heightPixels);
                editor.apply();
                if ( isLandscape )
                    portversion += "l";
            } catch (Exception e) {
                e.printStackTrace();
            }


        // A click sound plays when one is chosen and the action starts with one of BubbleHelper's
        // action names.
        int sound_id = prefs.getInt("click", 0 );
        if ( sound_id > 0 )
            for ( String started : BubbleHelper.actionNames )
                if ( action.startsWith( started )) {
                    BubbleHelper.playSound( this.context, sound_id);
                    break;
                }

        if ( action.contentEquals("com.sec.android.widgetapp.APPWIDGET_DELETED")) {
            try {
                onDeleted(this.context, new int[]{widget_id});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if ( action.startsWith("puzzle")) {
            // Calibration taps adjust the factors for this launcher and orientation, using the
            // same keys the refresh task reads. The seventh character tells the buttons apart:
            // "puzzleright" has 'r', "puzzleup" has 'u'.
            String next = getLauncherPackage();
            float density = Build.VERSION.SDK_INT < 25 ? metrics.density : 1;
            SharedUtils.vibrate(this.context, 10);
            switch (action.charAt(6)) {
                // Right divides the x factor by 1.035 and left multiplies it by 1.03, so from 1.0
                // one right tap gives about 0.966 and one left tap 1.03; up and down do the same
                // for y.
                case 'r':
                    SafeEditor editor = prefs.edit();
                    editor.putFloatSafe("scale_x_"+next + portversion, prefs.getFloat("scale_x_" + next + portversion, density) / 1.035f );
                    editor.apply();
                    break;
                // Clear removes both the launcher-specific and the generic keys, so the refresh
                // falls back to its defaults.
                case 'c':
                    editor = prefs.edit();
                    editor.removeKey("scale_x_" + next + portversion );
                    editor.removeKey("scale_y_" + next + portversion );
                    editor.removeKey("scale_x_" );
                    editor.removeKey("scale_y_" );
                    editor.apply();
                    break;
                case 'l':
                    editor = prefs.edit();
                    editor.putFloatSafe("scale_x_"+ next + portversion, prefs.getFloat("scale_x_"+next+portversion, density) * 1.03f);
                    editor.apply();
                    break;
                case 'd':
                    editor = prefs.edit();
                    editor.putFloatSafe("scale_y_"+ next + portversion, prefs.getFloat("scale_y_"+next+portversion, density) / 1.035f );
                    editor.apply();
                    break;
                case 'u':
                    editor = prefs.edit();
                    editor.putFloatSafe("scale_y_"+ next + portversion, prefs.getFloat("scale_y_"+next+portversion, density) * 1.03f);
                    editor.apply();
                    break;
                // Done leaves calibration, enables autofit and refreshes all widgets after old
                // blank files are deleted. Setting density to -1 skips the extra onUpdate below,
                // as does help.
                case 'o':
                    editor = prefs.edit();
                    editor.putBooleanSafe("rescale", false );
                    editor.putBooleanSafe("autofit_widgets", true);
                    editor.apply();
                    onUpdate( this.context, AppWidgetManager.getInstance(this.context), new int[] { widget_id });
                    executor = BubbleHelper.getAsyncExecutor(prefs);
                    new RefreshTask().executeOnExecutor(executor);
                    density = -1;
                    break;
                case 'h':
                    BubbleHelper.openYoutubeVideo(context, null, R.string.video_autofit_rescale,"v", prefs );
                    density = -1;
                    break;
            }
            if ( density >= 0 )
                onUpdate( this.context, AppWidgetManager.getInstance(this.context), new int[] { widget_id });
        }
        else if ( action.contentEquals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
            handleResize(this.context, param );
        }
        else if (action.startsWith("edit")) {
            // A wedit value of -1 means no widget is in edit mode.
            int widgetInEdit = prefs.getInt("wedit", -1);
            // A hidden-area tap needs a second tap within 800 ms. The first only records its time
            // and, for the clock variant, shows a hint. With double tap turned off, every third
            // quick second tap shows why nothing happens.
            if ( widgetInEdit == -1 && action.startsWith("edithidden") ) {
                if ( now - lastHiddenTapTime > 800 ) {
                    if ( action.startsWith("edithiddenclock") )
                        Toast.makeText(this.context, R.string.v977_tap_again_to_edit, Toast.LENGTH_SHORT).show();
                    lastHiddenTapTime = now;
                    return;
                }
                if ( !prefs.getBoolean("double_tap", true ) ) {
                    hiddenTapCount++;
                    if ( hiddenTapCount % 3 == 0 )
                        Toast.makeText(this.context, R.string.hide_pencil_no2x, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // The floating editor is stopped unless this is a hidden or hit tap on a widget other
            // than the one in edit mode.
            if ( widgetInEdit == widget_id || !action.startsWith("edithi") )
                this.context.stopService(new Intent(this.context, FloatWidgetEdit.class));

            boolean isFrozen = widgetInEdit == widget_id;
            int smaller_side = Math.min(metrics.widthPixels, metrics.heightPixels);
            // Size keys as the refresh task builds them: the smaller screen side, then "l" in
            // landscape, then the widget id.
            String old = portversion + widget_id ;
            String new_value = smaller_side + old;
            if ( action.startsWith("editmeasure") ) {
                startMeasure(this.context, metrics.widthPixels, metrics.heightPixels, widget_id);
                return;
            }
            else if (  action.startsWith("editok")) {
                // Takes the measured size from the prefixed keys, or copies it from the unprefixed
                // ones. It stores it in the database per orientation with the measured overlay
                // size, saves the measured centre, and leaves measure mode. -widget_id marks a
                // side as unknown.
                BookmarkDatabase db = new BookmarkDatabase(this.context);
                int minWidth = -widget_id;
                int minHeight = -widget_id;
                try {
                    if (prefs.contains("w" + new_value)) {
                        minWidth = (int) prefs.getFloat("w" + new_value, -widget_id);
                        minHeight = (int) prefs.getFloat("h" + new_value, -widget_id);
                    }
                    else if (prefs.contains("w" + old)) {
                        SafeEditor editor = prefs.edit();
                        minWidth = (int) prefs.getFloat("w" + old, -widget_id);
                        editor.putFloatSafe("w" + new_value, minWidth);
                        minHeight = (int) prefs.getFloat("h" + old, -widget_id);
                        editor.putFloatSafe("h" + new_value, minHeight);
                        editor.apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                db.saveMeasure("w" + portversion, minWidth, prefs.getInt("measured_W", -1),smaller_side);
                db.saveMeasure( "h" + portversion, minHeight, prefs.getInt("measured_H", -1),smaller_side);
                SafeEditor editor = prefs.edit();
                editor.putBooleanSafe("measure_mode", false );
                editor.putIntSafe("centerY" + new_value , prefs.getInt("measured_Y", -1));
                editor.putIntSafe("centerX" + new_value , prefs.getInt("measured_X", -1));
                editor.apply();
                db.close();
                this.context.stopService(new Intent(this.context, FloatMeasureService.class));
                // When measuring was started for animation, animation is turned on; type 0 first
                // drops its per-widget setting so that the global duration applies.
                if ( prefs.getBoolean("for_animation", false) ) {
                    if ( isWidgetType(0)) {
                        SafeEditor ed = prefs.edit();
                        ed.removeKey("anim" + widget_id);
                        ed.apply();
                    }
                    setAnimation(widget_id, true);
                    Toast.makeText(this.context, R.string.widget_animation_reminder, Toast.LENGTH_LONG).show();
                }
                return;
            }
            else if ( action.startsWith("edittweak")) {
                // Only a second tap within 700 ms opens the tweak service.
                if ( now - lastTweakTime < 700 )
                    try {
                        Intent intent = new Intent(this.context, FloatTweakService.class);
                        intent.putExtra("cardTopX", 0);
                        intent.putExtra("cardTopY", 0);
                        SharedUtils.startServiceCompat(this.context, intent );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                lastTweakTime = now;
                return;
            }
            else if ( action.startsWith("editredraw")) {
                try {
                    // myid holds the time the wait view was built. After 15 seconds every widget
                    // is redrawn; sooner, a toast shows the remaining seconds, so a tap after 6
                    // seconds shows 9.
                    long diff = (now - param.getLongExtra("myid", 0)) / 1000;
                    if ( diff > 15 ) {
                        BubbleHelper.refreshWidgets(this.context, -1, 0);
                    } else {
                        Toast.makeText(this.context, this.context.getString(R.string.try_again).replace("%d", "" + (15 - diff)), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            else if ( action.startsWith("editbuy")) {
                // Buy taps open the upgrade screen; "editbuy2" names the more-widgets or
                // contact-bubbles feature according to widget type.
                openGoPro(action.startsWith("editbuy2") ? ( isWidgetType(1) ?  R.string.feature_more_widgets :R.string.feature_contact_bubbles ) : R.string.v9778_hide_reminder_intro, this.context);
            }
            else if ( !isWidgetType(0) && ( isFrozen || action.startsWith("editconfig") || action.startsWith("edithiddenclock") || unconfiguredIds.contains(""+widget_id ) ) ) {
                // Non-type-0 widgets in edit mode, unconfigured, or tapped through the config or
                // clock actions open their list editor, unless an empty widget can restore orphans
                // first. A contacts widget for a user who is not expired is sent to the upgrade
                // screen instead.
                if ( !action.startsWith("editzero") || !tryRestoreOrphans(widget_id) ) {
                    if (isExpired() || !isWidgetType(2))
                        openList( widget_id, this.context, isWidgetType(2));
                    else
                        openGoPro(R.string.feature_contact_bubbles, this.context);
                }
            }
            else if ( isWidgetType(0) && action.startsWith("editzero") ) {
                // An empty bookmark widget shows a hint, then a video, or a web page when
                // "youtube" already contains "Z".
                Toast.makeText(this.context, R.string.no_links, Toast.LENGTH_LONG).show();
                try {
                    if ( prefs.getString("youtube", "").contains("Z") )
                        this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    else
                        BubbleHelper.openYoutubeVideo(this.context, null, R.string.video_bookmark,"Z", prefs );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if ( !isFrozen )
                SharedUtils.startServiceCompat(this.context, new Intent(this.context, FloatWidgetEdit.class).putExtra("widget_id", widget_id).putExtra("who_am_i", getWidgetType() ) );

        }
        else {
            // Launch taps within 800 ms of the previous one are dropped.
            if (now - lastClickTime > 800) {
                lastClickTime = now;
                executor = BubbleHelper.getAsyncExecutor(prefs);
                final long id = param.getLongExtra("myid", 0);

                if ( !action.contains("dyna.logix.bookmarkbubbles") && !action.startsWith("link") && !action.startsWith("folder") )
                    prefs.getInt("anim" + widget_id, -prefs.getInt("anim", LauncherConstants.animationDuration));

                // Folder taps count as pooled when the executor is the shared thread pool; they
                // keep the animation and send -1000 as its duration.
                boolean pooledFolder = action.startsWith("folder") && executor == AsyncTask.THREAD_POOL_EXECUTOR;
                int duration;
                // Internal actions, edit-mode link taps and androidGo mode run without animation;
                // otherwise the per-widget duration applies, with a negative value meaning off.
                if ( action.contains("dyna.logix.bookmarkbubbles") && !pooledFolder || action.startsWith("link")
                        || prefs.getBoolean("androidGo", false ) )
                    duration = 0;
                else
                    duration = prefs.getInt("anim" + widget_id, -prefs.getInt("anim", LauncherConstants.animationDuration));

                // When BubbleHelper decides the tap opens the radial menu, Flower gets the bubble
                // position, action and ids, and nothing else runs.
                if ( BubbleHelper.opensFlowerMenu(action,prefs,widget_id) ) {

                    Intent intent = new Intent(this.context, Flower.class);
                    intent.putExtra("x", param.getIntExtra("x", 0));
                    intent.putExtra("y", param.getIntExtra("y", 0));
                    intent.putExtra("r", param.getIntExtra("r", 0));
                    intent.putExtra("action", action);
                    intent.putExtra("amI", getWidgetType() );
                    intent.putExtra("id", id);
                    intent.putExtra("widgetid", widget_id);
                    intent.putExtra("widget", portversion+widget_id );
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    this.context.startActivity(intent);
                    return;
                }
                // The animation overlay gets the bubble's position and the duration; type 0 always
                // uses the global duration.
                if ( duration > 0 ) {
                    if ( isWidgetType(0) )
                        duration = prefs.getInt("anim", LauncherConstants.animationDuration );
                    Intent intent = new Intent(this.context, AnimationFloatlessActivity.class);
                    intent.putExtra("x", param.getIntExtra("x", 0));
                    intent.putExtra("y", param.getIntExtra("y", 0));
                    intent.putExtra("r", param.getIntExtra("r", 0));
                    intent.putExtra("duration", pooledFolder ? -1000 : duration );
                    intent.putExtra("id", id);
                    intent.putExtra("widget", portversion+widget_id );
                    SharedUtils.startServiceCompat(this.context, intent);
                }
                // The action itself runs in WidgetActionTask on the executor, holding its own
                // goAsync handle.
                new WidgetActionTask(this.context, prefs, id, widget_id, action, duration, getWidgetType(),this, null, goAsync() ).executeOnExecutor(executor);
            }
        }
        // For the custom tap actions the base class finds no widget action to dispatch; branches
        // that return early skip this call.
        super.onReceive(this.context, param);
    }

    /**
     * Deletes old blank canvas files off the main thread, then redraws all widgets once that is
     * done.
     */
    private class RefreshTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            BubbleHelper.deleteOldBlankFiles(context);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            BubbleHelper.refreshWidgets(context, -1, 0);
            super.onPostExecute(o);
        }
    }


    /**
     * 0 marks the bookmark provider; the checks against 1 and 2 go with MyAppsWidgetProvider and
     * MyContactsWidgetProvider in the refresh task, and this hook is protected so it can be
     * overridden.
     */
    protected int getWidgetType() {
        return 0;
    }

    protected boolean isExpired() {
        return isLegacyUser(prefs);
    }

    /**
     * Targets this same class, so taps come back to onReceive. Equality of PendingIntents ignores
     * extras, so action, myid and widget id are joined with "<>" into the action to keep each
     * bubble's intent distinct under request code 0. For example, action "edithit" with myid 7 on
     * widget 7 gives "edithit<>7<>7".
     */
    protected PendingIntent pendingBroadcast(int widgetId, long myid, Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action+"<>"+myid+"<>"+widgetId);
        intent.putExtra("myid", myid);
        intent.putExtra("widgetId", widgetId);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE); // API 31+ needs a mutability flag
    }

    /**
     * x, y and r are appended as bare digits, so 120, -40 and 60 give "120-4060".
     * FLAG_UPDATE_CURRENT replaces the extras of a matching earlier intent with this bubble's
     * position.
     */
    protected PendingIntent pendingPositionedBroadcast(int widgetId, long myid, Context context, String action, int x, int y, int r) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action+"<>"+myid+"<>"+widgetId+"<>"+x+y+r);
        intent.putExtra("x", x);
        intent.putExtra("y", y);
        intent.putExtra("r", r);
        intent.putExtra("myid", myid);
        intent.putExtra("widgetId", widgetId);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Resolved once per provider instance and cached; the value may be null, which callers meet
     * through toLowerCase.
     */
    String getLauncherPackage() {
        if ( launcherPackage == null )
            launcherPackage = BubbleHelper.getDefaultLauncherPackage( context );
        return launcherPackage;
    }

    /**
     * The sign of "anim"+id switches animation on or off while the stored duration is kept, with a
     * magnitude of at least 1. A stored -300 becomes 300 when created; with no keys, the default
     * duration is used.
     */
    void setAnimation(int widget_id, boolean create) {
        SafeEditor editor = prefs.edit();
        editor.putIntSafe("anim"+widget_id,
                ( create ? 1 : -1 )
                        * (Math.max(1, Math.abs( prefs.getInt("anim"+widget_id, prefs.getInt("anim", LauncherConstants.animationDuration)) ))));
        editor.apply();
    }

    /**
     * A Samsung resize broadcast with a valid id and spans stores min(48, 16*density) as this
     * widget's padding: 32 at density 2, and 48 at density 3.5 because 56 is capped.
     */
    protected void handleResize(Context context, Intent intent) {
        int widgetId = intent.getIntExtra("widgetId",0);
        int widgetSpanX =  intent.getIntExtra("widgetspanx",0);
        int widgetSpanY = intent.getIntExtra("widgetspany",0);

        if (  widgetId > 0 && widgetSpanX > 0 && widgetSpanY > 0 ) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            prefs = SafePrefs.ofDefault(context);
            SafeEditor editor = prefs.edit();
            editor.putIntSafe( "samsung"+widgetId, (int) Math.min(48, 16 * metrics.density) );
            editor.apply();
        }
    }

}
