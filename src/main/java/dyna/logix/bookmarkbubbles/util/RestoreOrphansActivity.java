/*
 * Shows a dialog of "orphan" bubble ids saved in preferences that still have bookmarks, so the
 * user can attach one to the widget that launched this activity, start blank, or jump to the cloud
 * list. onCreate reads the launch mode ("iam") and widget id, fills the list in six ordered passes
 * while pruning the stored orphan set and the preference keys of empty ids, then saves the pruned
 * set. Picking a row merges that id's bookmarks into the widget, copies its bubble settings,
 * refreshes widgets and finishes. Row 0 is the header entry, so later rows map to data shifted by
 * one.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.BubbleCloudActivity;
import dyna.logix.bookmarkbubbles.ListAppsActivity;
import dyna.logix.bookmarkbubbles.ListContactsActivity;
import dyna.logix.bookmarkbubbles.MyContactsWidgetProvider;
import dyna.logix.bookmarkbubbles.MyWidgetProvider;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class RestoreOrphansActivity extends ToggleableComponentActivity {

    /**
     * 2 opens the contacts list, any other value the apps list; mode 1 also means the widget id is
     * merged as positive, otherwise as negative.
     */
    private int launchMode;
    private int widgetId;
    boolean widgetUnused = false;
    private Context context;
    /**
     * Rows before this index are the header plus the ids below 99999; rows at or after it come
     * from the larger id ranges.
     */
    private int itemCount;

    /**
     * finish runs only if startActivity did not throw, so a failed launch leaves this activity
     * open.
     */
    void launchListActivity() {
        Intent intent = new Intent(context, launchMode==2 ? ListContactsActivity.class : ListAppsActivity.class);
        try {
            intent.putExtra("widget", widgetId);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if(intent==null) {finish();return;}
        launchMode = intent.getIntExtra("iam", 1);
        // Stored without sign; the raw extra's sign is read again for the title, negative choosing
        // the contacts wording.
        widgetId =Math.abs(intent.getIntExtra("widget", 0)) ;


        // Closes an open cloud activity if there is one; a null instance just raises an exception
        // that is ignored.
        try{BubbleCloudActivity.instance.finish();}catch (Exception ignored){}

        this.context = this;
        final SafeEditor editor = preferences.edit();
        final BookmarkDatabase database = new BookmarkDatabase(this);
        // orphans_ collects the ids to keep and replaces "orphans" once all passes end.
        final Set<String> orphans = preferences.getStringSet("orphans",new HashSet<String>());
        final Set<String> orphans_ = new HashSet<>();
        final LinkedList<Integer> data = new LinkedList<>();
        int c=0,w=0;
        final ArrayAdapter<String> list = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        String title = getString( intent.hasExtra("add")?
                                 intent.getIntExtra("widget", 0) <0 ? R.string.add_contacts : R.string.add_apps : R.string.start_with_blank);
        list.add("["+title+"]");
        // Six passes group the orphans by id range and by sign relative to the launch mode
        for (int step = 0; step < 6; step++) {
            // Taken before pass 2 adds rows, so it counts the header and the rows from passes 0
            // and 1.
            if(step ==2) itemCount = list.getCount();
            for(String id:orphans){
                try{
                    c=Integer.parseInt(id);
                    w=Math.abs(c);
                }catch(Exception e){e.printStackTrace();}

                // ids this close to Integer.MAX_VALUE are never listed
                boolean act = w >= 2147483547;
                // Each pass takes one range (below 99999, 99999 to 199997, or 199998 and up) and
                // one sign: even passes take the launch mode's sign (non-negative for mode 1,
                // non-positive for mode 2), odd passes the other. Example with mode 1: id -5 is
                // listed in pass 1, id 150000 in pass 2.
                if (!act && (step ==0? w <99999 && !(c < 0 && launchMode==1) && !(c>0 && launchMode==2)
                            : step ==1?w <99999 && !(c < 0 && launchMode==2) && !(c>0 && launchMode==1)
                            : step ==2?w < 199998 && w >= 99999 && !(c < 0 && launchMode==1) && !(c>0 && launchMode==2)
                            : step ==3?w < 199998 && w >= 99999 && !(c < 0 && launchMode==2) && !(c>0 && launchMode==1)
                            : step ==4 ?  w>=199998 && !(c < 0 && launchMode==1) && !(c>0 && launchMode==2)
                                              : w>=199998 && !(c < 0 && launchMode==2) && !(c>0 && launchMode==1)
                            )) {

                    // Ids with bookmarks are listed and kept; empty ids below 99999 lose every
                    // per-bubble key and leave the set; empty larger ids stay in the set but are
                    // not shown.
                    int count = database.countBookmarks(c);
                    if(count > 0) {orphans_.add(""+c);
                        data.add(c);
                        list.add(BubbleHelper.buildItemLabel(this,preferences,c,w, count));
                    }else if (w<99999) {for(String p: BubbleHelper.prefKeys) {editor.removeKey(p+w);}}
                    else orphans_.add(""+c);

                    // Size keys go for every empty id and for every id below 99999, even one that
                    // still has bookmarks.
                    if (count == 0 || w < 99999) {
                        BubbleHelper.removeSizeKeys(preferences,editor,w);
                    }
                }
            }
        }
        // True when the launching widget has no bookmarks yet; it gates the upgrade check below.
        widgetUnused = database.countBookmarks(widgetId)==0;
        editor.putStringSetSafe("orphans", orphans_);
        editor.apply();
        database.close();
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.restore_orphans)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {@Override public void onCancel(DialogInterface dialog) { finish();}})
                .setAdapter(list, new DialogInterface.OnClickListener() {  @Override public void onClick(DialogInterface dialog, int which) {

                                // For an empty widget whose id is above 99999, choosing the header
                                // or a row for an id below 99999 opens the upgrade prompt instead,
                                // unless the user is a legacy user.
                                if (widgetUnused&&widgetId>99999 && which<itemCount && !MyWidgetProvider.isLegacyUser(preferences)) {
                                    MyWidgetProvider.openGoPro(R.string.popup_pro_feature, context);return;}

                                if(which ==0) launchListActivity();
                                else {
                                    final BookmarkDatabase database = new BookmarkDatabase(context);
                                    int cid = data.get(which-1);
                                    // The widget side is signed by launch mode, e.g. widget 7 is
                                    // merged as 7 in mode 1 and as -7 in mode 2.
                                    database.mergeWidgets(launchMode ==1? widgetId : -widgetId , cid);
                                    database.close();
                                    int id = Math.abs(cid);
                                    // Ids above 99999 also get a folder shortcut named from the
                                    // "name"+id preference, of type 2 for negative ids and 1
                                    // otherwise.
                                    if(id>99999) {
                                        BubbleHelper.createFolderIntent(false, context,
                                                id,preferences.getString("name"+id,null),
                                                cid <0 ? 2 : 1);
                                    }


                                    orphans_.remove("" + cid);
                                    orphans_.remove("-" + cid);
                                    // The editor returned by copyBubbleSettings also carries the
                                    // updated orphan set, so both land in one apply.
                                    final SafeEditor widgetEditor = BubbleHelper.copyBubbleSettings(preferences,widgetId,id);
                                    widgetEditor.putStringSetSafe("orphans", orphans_);
                                    widgetEditor.apply();
                                    BubbleHelper.refreshWidgets(context,launchMode, -widgetId);
                                    try
                                    {   if (widgetId<99999 && !preferences.getBoolean("looks_ok_first",false)){
                                        setComponentEnabled(MyContactsWidgetProvider.class, true);
                                        setComponentEnabled(MyWidgetProvider.class, true);
                                        startActivity(new Intent(context, looksOK.class));
                                    }
                                    }
                                    catch(Exception e)
                                    {       e.printStackTrace();
                                    }
                                    finish();


                                }
        }})
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { @Override  public void onClick(DialogInterface dialog, int which) {finish();}})
                .setNeutralButton(R.string.action_kill_orphans, new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which) {
            // Opens the welcome screen at its cloud list entry, then closes this dialog's
            // activity.
            startActivity(new Intent(context, WelcomeActivity.class).putExtra("go",R.id.nav_cloud_list));
            finish();
        }  })
                .setIcon(BubbleHelper.smallTypeIcons[launchMode]).create();
                      // The button row is adjusted only once the dialog is shown.
                      dialog.setOnShowListener(new DialogInterface.OnShowListener() {   @Override  public void onShow(DialogInterface dialogInterface) {
                            BubbleHelper.fixButtonRowLayout(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
                        }});

        dialog.show();
    }
}
