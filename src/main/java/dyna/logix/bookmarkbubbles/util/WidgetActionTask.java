/*
 * Carries out the action behind a tapped bubble off the main thread. The action string is split on
 * "<>": the first field is a colon-separated link whose prefix picks the branch, and the second
 * field is the bookmark id, bumped in BookmarkDatabase before opening. Branches open URLs,
 * shortcuts, apps, folders, contacts, Tasker tasks or home URLs, or open an editor or swap two
 * bubbles in edit mode. Most branches then wait and refresh the widget through widgetProvider or
 * the folder through folderDialog. Any failure text goes to errorMessage, shown as a toast in
 * onPostExecute, which also finishes the receiver's pendingResult.
 */
package dyna.logix.bookmarkbubbles.util;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.MyWidgetProvider;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.CallURL;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;

import java.util.HashSet;
import java.util.List;

public class WidgetActionTask extends AsyncTask<Object, Void, Void> {
    final long bubbleId;
    final int widgetId;
    final Context context;
    final int position;
    String action;
    final int delay;
    String errorMessage;
    private final SafePrefs prefs;
    private final MyWidgetProvider widgetProvider;
    private final FolderDialog folderDialog;
    BroadcastReceiver.PendingResult pendingResult;

    public WidgetActionTask(Context context, SafePrefs prefs, long bubbleId, int widgetId, String action, int delay, int position, MyWidgetProvider widgetProvider, FolderDialog folderDialog, BroadcastReceiver.PendingResult pendingResult) {
        this.bubbleId = bubbleId;
        this.widgetId = widgetId;
        this.action = action;
        this.delay = delay;
        this.errorMessage = null;
        // A folder's own window starts what its bubbles open: the editor opens without a new task.
        this.context = folderDialog != null ? folderDialog : context;
        this.prefs = prefs;
        this.position = position;
        this.widgetProvider = widgetProvider;
        this.folderDialog = folderDialog;
        this.pendingResult = pendingResult;
    }

    /**
     * Refreshes whichever host started the task; either or both of folderDialog and widgetProvider
     * may be null, in which case that host is skipped. widgetId 0 asks onUpdate for every widget
     * by passing null, otherwise a single id, negated when widgetIdhasNegativ is set.
     */
    private void refreshWidget(int widgetId, boolean widgetIdhasNegativ) {
        if (folderDialog != null) {
            folderDialog.reloadBubbles(widgetIdhasNegativ);
        }
        if (widgetProvider != null) {
            // The static flag is raised only for the length of this onUpdate call and lowered
            // right after it returns.
            MyWidgetProvider.refreshing = true;
            widgetProvider.onUpdate(context, AppWidgetManager.getInstance(context), widgetId == 0 ? null : new int[]{widgetIdhasNegativ ? -widgetId : widgetId});
            MyWidgetProvider.refreshing = false;
        }
    }

    /**
     * Two-tap swap driven by the static FloatWidgetEdit.swapState: 0 means no bubble is picked
     * yet, any other value holds the first picked bubble id. r starts as widgetId so that the
     * first tap, which swaps nothing, refreshes only this widget.
     */
    private void swapBubbles(BookmarkDatabase db) {
        // swap both bubbles start
        int r = widgetId;
        if (FloatWidgetEdit.swapState == 0) {
            FloatWidgetEdit.swapState = bubbleId;
            errorMessage = context.getString(R.string.swap2);
        } else {
            // Tapping the already picked bubble again only clears the pick without swapping.
            if (FloatWidgetEdit.swapState != bubbleId) {
                try {
                    r = db.swapBookmarks(FloatWidgetEdit.swapState, bubbleId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // swapBookmarks returns a widget id, possibly negative, so ids are compared by
                // absolute value; freezeSizes runs only when the swap stayed within this widget.
                if (Math.abs(r) == Math.abs(widgetId) && widgetId != 0) {
                    errorMessage = BubbleHelper.freezeSizes(context, prefs, widgetId);
                }
            }
            FloatWidgetEdit.swapState = 0;
        }
        db.close();
        // Example: widgetId 5 and r -5 refresh widget 5 alone; r 7 means another widget changed,
        // so every widget is refreshed.
        if (Math.abs(r) == Math.abs(widgetId) || Math.abs(r) >= 99999) {
            int id = Math.abs(widgetId);
            refreshWidget(id, false);
        } else {
            // Without a provider, refreshWidget can only reload the folder, so all widgets are
            // refreshed through BubbleHelper first.
            if (widgetProvider == null) {
                BubbleHelper.refreshWidgets(context, -1, 0);
                refreshWidget(widgetId, false);
            } else {
                refreshWidget(0, false);
            }
        }
    }

        @Override
        protected Void doInBackground(Object... params) {
            // sp[1] must hold a parseable bookmark id for the branches that call Long.parseLong on
            // it, otherwise NumberFormatException ends the task except where it is caught.
            String[] sp = action.split("<>");
            int flags = 0;
            if (delay > 0) {

                flags = Intent.FLAG_ACTIVITY_NO_ANIMATION;
            }
            if (delay > 0) {
                if (!action.startsWith("folder")) {
                    try {
                        // Folder actions skip this pause; with delay 1000 the thread sleeps (1000
                        // + 500) / 3 = 500 ms.
                        Thread.currentThread().sleep((delay + 500) / 3);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Each branch that needs the database closes it itself; the close at the end covers
            // the branches that do not.
            BookmarkDatabase db = new BookmarkDatabase(context);
            if (action.startsWith("http")) {
                try {
                    Intent url2 = new Intent(Intent.ACTION_VIEW, Uri.parse(sp[0]));
                    url2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | flags);

                    context.startActivity(url2);

                    db.bumpBookmark(Long.parseLong(sp[1]), prefs, true);
                    db.close();
                    try {
                        // Waits one second inside a folder and four seconds from a widget before
                        // closing the folder or updating, giving the browser time to come up.
                        Thread.sleep(widgetProvider == null ? 1000 : 4000);
                    } catch (InterruptedException ignored) {

                    }
                    if (folderDialog != null) {
                        folderDialog.closeIfRequested();
                    }
                    if (widgetProvider != null) {
                        widgetProvider.onUpdate(context, AppWidgetManager.getInstance(context), null);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = "Error: " + this.action;
                }

            } else if (action.startsWith("shortcut")) {

                try {
                    // sp is replaced by the colon fields of the link, so the error text below
                    // shows the second field when the link has one.
                    sp = sp[0].split(":");
                    Intent it = new Intent(CallURL.decodeIntent(sp[2]));
                    it.setFlags(flags | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(it);
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = "Error: " + sp[sp.length > 1 ? 1 : 0] + "";
                }

            } else if (action.startsWith("link")) {
                // A negative swapState makes a tap open the editor; otherwise the tap takes part
                // in a swap.
                if (FloatWidgetEdit.swapState < 0) {
                    Intent edit = new Intent(context, EditBubbleTask.class);
                    // When started from a widget the editor gets a fresh task of its own; from a
                    // folder it opens in the folder's task.
                    edit.setFlags((widgetProvider != null ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK : 0x0) | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | flags);
                    edit.putExtra("id", bubbleId);
                    edit.putExtra("widget", widgetId);
                    edit.putExtra("amI", position);
                    context.startActivity(edit);
                } else {
                    swapBubbles(db);
                }
                // The edit overlay service is started only when the tap came from a widget, not
                // from a folder.
                if (folderDialog == null) {
                    SharedUtils.startServiceCompat(context, new Intent(context, FloatWidgetEdit.class));
                }


            } else if (action.startsWith("clock:")) {
                if (FloatWidgetEdit.swapState < 0)
                    context.startActivity(
                            new Intent(context, EditClockBubble.class)
                                    .putExtra("widget_id", widgetId)
                                    .putExtra("id", Long.parseLong(sp[1]))
                                    .addFlags((widgetProvider != null ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK : 0x0) | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | flags));
                else {
                    swapBubbles(db);
                }
                if (folderDialog == null) {
                    SharedUtils.startServiceCompat(context, new Intent(context, FloatWidgetEdit.class));
                }
            } else if (action.startsWith("task:")) {
                // Preset so that every exit except the successful broadcast leaves an error to
                // show.
                errorMessage = context.getString(R.string.tasker_error);
                try {
                    int r = db.bumpBookmark(Long.parseLong(sp[1]), prefs, true);
                    db.close();
                    String[] parts = sp[0].split(":");
                    if (TaskerIntent.getStatus(context).equals(TaskerIntent.TaskerStatus.OK)) {
                        context.sendBroadcast(new TaskerIntent(parts[1]));
                        errorMessage = null;
                        // bumpBookmark's result is passed with the negate flag set, so
                        // refreshWidget negates it before handing it to onUpdate.
                        refreshWidget(r, true);
                    } else
                        errorMessage += " (status: " + TaskerIntent.getStatus(context) + ")";

                } catch (NumberFormatException e) {
                    if (errorMessage == null) errorMessage = "Error ";
                    errorMessage += "(" + e.getMessage() + ")";
                    e.printStackTrace();

                }
            } else if (action.startsWith("home:")) {
                try {
                    int r = db.bumpBookmark(Long.parseLong(sp[1]), prefs, true);
                    db.close();
                    String[] parts = sp[0].split(":");
                    // Whatever fetchUrl returns becomes the toast text, so a null result shows
                    // nothing.
                    errorMessage = CallURL.fetchUrl(parts[2], false, prefs, context);
                    refreshWidget(r, true);
                } catch (NumberFormatException e) {
                    if (errorMessage == null) errorMessage = "Error ";
                    errorMessage += " (" + e.getMessage() + ")";
                    e.printStackTrace();

                }
            } else if (action.startsWith("app:")) {
                // Unlike the task and home branches, a bad id here is not caught and ends the task
                // before the app is opened.
                int r = db.bumpBookmark(Long.parseLong(sp[1]), prefs, true);
                String[] result2 = sp[0].split(":");
                db.close();

                boolean ok = true;
                try {
                    Intent it = new Intent(Intent.ACTION_MAIN);
                    it.addCategory(Intent.CATEGORY_LAUNCHER);
                    it.setClassName(result2[1], result2[2]);
                    it.setFlags(flags | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(it);

                } catch (Exception s) {
                    s.printStackTrace();
                    String lab = "?";
                    try {
                        Intent it = new Intent();
                        lab = result2[2];
                        it.setClassName(result2[1], result2[2]);
                        it.setFlags(flags | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(it);
                    } catch (Exception asd) {
                        try {
                            // A null launch intent makes setFlags throw, which moves on to the
                            // store page.
                            Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage(result2[1]);

                            LaunchIntent.setFlags(flags | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(LaunchIntent);
                        } catch (Exception asds) {
                            asds.printStackTrace();
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + result2[1]))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        .setPackage("com.android.vending");
                                context.startActivity(intent);
                            } catch (Exception eEE) {
                                eEE.printStackTrace();

                                errorMessage = context.getString(R.string.open_error) + " " + lab;
                            }
                        }
                    }
                }
                try {
                    // Outside a folder, apps listed in the delayed_apps set skip both the wait and
                    // the refresh that follows; this app's own package is never waited for.
                    if (folderDialog != null || !prefs.getStringSet("delayed_apps", new HashSet<String>()).contains(result2[1])) {
                        if (!result2[1].equals("dyna.logix.bookmarkbubbles")) {
                            Thread.sleep(widgetProvider == null ? 1000 : 3000);
                        }
                    } else {
                        ok = false;
                    }
                } catch (Exception ignored) {
                }

                if (ok) {
                    if (folderDialog != null) {
                        folderDialog.closeIfRequested();
                    }
                    if (widgetProvider != null) {
                        // r 0 refreshes all widgets; any other value is passed as the negated
                        // absolute id.
                        widgetProvider.onUpdate(context, AppWidgetManager.getInstance(context), r == 0 ? null : new int[]{-Math.abs(r)});
                    }
                }


            } else if (this.action.startsWith("folder:")) {
                int r = db.bumpBookmark(Long.parseLong(sp[1]), prefs, true);
                String[] wID = sp[0].split(":");
                db.close();
                String folderID = "?";
                try {
                    folderID = wID[1];
                    Intent it2 = new Intent(context, FolderDialog.class);
                    // The second colon field must parse as an int; otherwise the error toast names
                    // the folder field.
                    it2.putExtra("widget", Integer.parseInt(folderID));
                    it2.setFlags(flags | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(it2);
                } catch (Exception e1) {
                    errorMessage = context.getString(R.string.open_error) + " folder" + folderID;
                }
                if (widgetProvider != null) {
                    // With the poolExecutor preference set, the refresh is held back by 1.5 s
                    // after the folder opens.
                    if (prefs.getBoolean("poolExecutor", false)) {
                        try {
                            Thread.currentThread().sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    widgetProvider.onUpdate(context, AppWidgetManager.getInstance(context), r == 0 ? null : new int[]{-Math.abs(r)});
                }
            } else if (action.startsWith("contact:")) {
                // Without contact permission, the permission screen is started and the contact is
                // not opened on this tap.
                if (!BubbleHelper.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
                    BubbleHelper.startActivitySafely(context, new Intent(context, GetPermission.class).putExtra("permission", 19711));
                } else {
                    try {
                        String user = sp[0].split(":")[1];
                        String key2 = sp[0].split(":")[2];
                        String was = "";
                        // follow the lookup key to a contact that still has call or sms data
                        do {
                            // was keeps a comma-separated list of every lookup id already tried so
                            // findLookupKey can skip them; the loop stops at the first id that has
                            // call or SMS rows, or when no candidate is left.
                            was += user + ",";
                            List<ClockSlot> call = ContactLoader.queryDataRows(context, user, true);
                            List<ClockSlot> sms = ContactLoader.queryDataRows(context, user, false);

                            if (call.isEmpty() && sms.isEmpty()) {
                                user = ContactLoader.findLookupKey(context, key2, was);
                            } else { //all done
                                break;
                            }
                        } while (user != null);
                        // True only when more than one id was tried: was "12," with user "12" has
                        // length 3, not more than 2 + 1, so the link is kept; was "12,57," with
                        // user "57" has length 6, so field 1 becomes "57" and the link is saved.
                        if (user != null && was.length() > user.length() + 1) {
                            String newLink = sp[0];
                            String[] dLP = newLink.split(":");
                            dLP[1] = user;
                            sp[0] = TextUtils.join(":", dLP);
                            db.setLink(bubbleId, sp[0]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The per-widget contact action setting wins over the global one, which
                    // defaults to 9; the returned value is used as the widget id to refresh.
                    int action = BubbleHelper.openContact(db, sp, flags, prefs, context, prefs.getInt("revised_contact_action" + Math.abs(widgetId), prefs.getInt("revised_contact_action", 9)), null);
                    db.close();
                    try {
                        Thread.sleep(widgetProvider == null ? 1000 : 2000);
                    } catch (InterruptedException ignored) {
                    }
                    if (folderDialog != null) {
                        folderDialog.closeIfRequested();
                    }
                    if (widgetProvider != null) {
                        widgetProvider.onUpdate(context, AppWidgetManager.getInstance(context), action == 0 ? null : new int[]{-Math.abs(action)});
                    }
                }
            }
            db.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, so the toast can be shown here rather than in
            // doInBackground.
            if (errorMessage != null) {
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            }
            // Ends the broadcast receiver's asynchronous work only after the action and its toast
            // are done.
            if (pendingResult != null)
                pendingResult.finish();
            super.onPostExecute(result);
        }
    }
