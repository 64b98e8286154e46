/*
 * Builds the broadcast that asks Tasker to run a task, and works out whether such a broadcast can
 * succeed. getStatus walks the conditions in a fixed order and returns the first one that fails:
 * package present, permission held, two switches read from Tasker's preferences table through
 * prefSet, then a receiver registered. Callers therefore learn only the earliest missing step.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

/**
 * Runs a named Tasker task: a broadcast with Tasker's ACTION_TASK and the task name, which Tasker
 * accepts when it is installed, enabled and allows external access. getStatus tells which of these
 * is missing.
 */
public class TaskerIntent extends Intent {

    public static final String TASKER_PACKAGE = "net.dinglisch.android.tasker";
    /**
     * The second package name that taskerInstalled accepts; finding either package counts as
     * installed.
     */
    public static final String TASKER_PACKAGE_MARKET = TASKER_PACKAGE + "m";
    public static final String ACTION_TASK = TASKER_PACKAGE + ".ACTION_TASK";
    public static final String PERMISSION_RUN_TASKS = TASKER_PACKAGE + ".PERMISSION_RUN_TASKS";
    public static final String EXTRA_VERSION_NUMBER = "version_number";
    public static final String EXTRA_TASK_NAME = "task_name";
    public static final String VERSION_NUMBER = "1.1";
    /**
     * The one-row table that prefSet queries for the enabled and external access switches.
     */
    private static final Uri PREFS_URI = Uri.parse("content://" + TASKER_PACKAGE + "/prefs");

    public enum TaskerStatus {
        NotInstalled, NoPermission, NotEnabled, AccessBlocked, NoReceiver, OK
    }

    public TaskerIntent(String taskName) {
        super(ACTION_TASK);
        // Lets the broadcast reach Tasker even while its package is in the stopped state, as after
        // install or a force stop.
        setFlags(FLAG_INCLUDE_STOPPED_PACKAGES);
        putExtra(EXTRA_VERSION_NUMBER, VERSION_NUMBER);
        putExtra(EXTRA_TASK_NAME, taskName);
    }

    public static TaskerStatus getStatus(Context context) {
        if (!taskerInstalled(context))
            return TaskerStatus.NotInstalled;
        if (context.checkCallingOrSelfPermission(PERMISSION_RUN_TASKS) != PackageManager.PERMISSION_GRANTED)
            return TaskerStatus.NoPermission;
        if (!prefSet(context, "enabled"))
            return TaskerStatus.NotEnabled;
        if (!prefSet(context, "ext_access"))
            return TaskerStatus.AccessBlocked;
        // A throwaway intent with an empty task name; only its action matters for the receiver
        // query.
        if (context.getPackageManager().queryBroadcastReceivers(new TaskerIntent(""), 0).isEmpty())
            return TaskerStatus.NoReceiver;
        return TaskerStatus.OK;
    }

    public static boolean taskerInstalled(Context context) {
        for (String name : new String[]{TASKER_PACKAGE, TASKER_PACKAGE_MARKET}) {
            try {
                context.getPackageManager().getPackageInfo(name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignore) {
            }
        }
        return false;
    }

    // Tasker publishes its switches as a one-row table; a column holds "true" when set.
    private static boolean prefSet(Context context, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(PREFS_URI, null, null, null, null);
            // A null cursor or an empty table reads as unset.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                // A missing column also reads as unset; parseBoolean gives true only for the text
                // true, in any letter case.
                return index >= 0 && Boolean.parseBoolean(cursor.getString(index));
            }
        } catch (Exception e) {
            // Any exception from the query is logged and ends in false.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }
}
