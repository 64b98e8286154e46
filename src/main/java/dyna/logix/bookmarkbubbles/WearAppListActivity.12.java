/*
 * Collects the phone-side bubble launcher state (app entries, colours, sizes, icons, folders,
 * clock and theme settings) into a WearSync data map and sends it to the watch under
 * "/update_app_data". UpdateWatch guards against reentry with the busy flag, optionally rebuilds
 * the list, then builds a WearSync whose ready callback fills the map from the entries in bubbles2
 * and the two SafePrefs stores. After the send completes, a second callback handles a pending
 * watch restore, may ask for permissions, and may wait and then re-fetch the app list from the
 * watch. The ready callback also starts BatteryMonitor or WeatherService when the synced settings
 * call for them.
 */
package dyna.logix.bookmarkbubbles;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import dyna.logix.bookmarkbubbles.shared.KeyValue;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.LauncherConstants;
import dyna.logix.bookmarkbubbles.util.PickLiveInfo;
import dyna.logix.bookmarkbubbles.util.WeatherService;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Holds the list UI state and the two preference stores: prefs (per-item keys such as icons, sizes
 * and activities) and settings (flags such as restore_watch and freeze). UpdateWatch reads both
 * stores and writes flags back to them during a sync.
 */
public class WearAppListActivity extends AppCompatActivity {
    /**
     * Its checked state is stored and synced as "auto_layout" when the layout is dirty; if it is
     * unchecked, favourites are frozen.
     */
    CheckBox autoLayoutBox;
    ImageView archiveIcon;

    private View rootView;
    Handler handler;

    ImageView archiveButton;
    MenuItem menuItem;

    ViewGroup container;
    /**
     * Twenty entries in a public static array; the final modifier fixes only the reference, so the
     * entries can still be changed from outside.
     */
    public final static  boolean[] archiveTextFlags=new boolean[]{true,false,false,false,false,false,false,
            true,true,true,false,false,false,false,false,false,false,false,false,false};

    /**
     * Pass a non-null item to sync the whole list; pass null to keep the current selectedItem, in
     * which case the list is not rebuilt. Returns early, without touching busy, when the activity
     * is destroyed or the menu item is not set yet.
     */
    public void UpdateWatch(MenuItem item) {
        // Drops any pending run of refreshRunnable so it cannot start a second sync right behind
        // this one.
        handler.removeCallbacks(refreshRunnable);
        if(destroyed){
            return;
        }

        // A call with a menu item always clears the selection, which forces the full rebuild
        // below.
        if(item!=null){
            selectedItem=null;
        }

        // When cloudEditMode is above 93 and an item is still selected, no sync is started.
        if(cloudEditMode>93&&selectedItem!=null){
            return;
        }
        // The menu item is the only sync indicator, so without it the method returns before busy
        // is set.
        if(null!=menuItem){
            menuItem.setVisible(false);
        }else{
            return;
        }
        // busy is reset only inside the sendData completion callback, so a second call made while
        // a send is in flight does nothing.
        if(busy)return;
        busy=true;

        // The list and hideSize are recomputed only for a full sync, that is, when no single item
        // is selected.
        if(null==selectedItem) {
            prepareAppList();
            hideSize = computeHideSize();

            // runOnUiThread makes the adapter notification safe to request from any thread that
            // calls UpdateWatch.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
        // The sync icon stays visible until the later code changes it.
        menuItem.setIcon(android.R.drawable.stat_notify_sync);
        menuItem.setVisible(true);

        syncPending=true;
        final WearAppListActivity activity = this;
        // The runnable reads the bubbleConfig field, not a local variable, so it relies on the
        // field already holding this new WearSync when it runs.
        bubbleConfig=new WearSync(this, new Runnable() {
            //use existing data to copy to watch
            private void copyThisKey1(String key, Object value) {
                // A key on any of the three exclusion lists is never sent by this helper, not even
                // as null.
                for (String a : AppSettings.excludedKeys) {
                    if (a.equals(key))
                        return;
                }
                for (String a : AppSettings.excludedKeysExtra) {
                    if (a.equals(key))
                        return;
                }
                for (String a : BubbleHelper.excludedKeys) {
                    if (a.equals(key))
                        return;
                }
                // The type is taken from the class name of the default value, and the stored value
                // is read with that type. The default must be non-null whenever settings contains
                // the key. Types other than String, Integer and Boolean send nothing. A key absent
                // from settings is sent as null.
                if (settings.contains(key)) {
                    if (value.getClass().toString().contains("String"))
                        bubbleConfig.putValue(key, settings.getString(key, ""));
                    else if (value.getClass().toString().contains("Integer"))
                        bubbleConfig.putValue(key, settings.getInt(key, 0));
                    else if (value.getClass().toString().contains("Boolean"))
                        bubbleConfig.putValue(key, settings.getBoolean(key, false));
                } else
                    bubbleConfig.putValue(key, null);
            }

            // The map is filled in a fixed order: reset marker, removed icons, per-entry data,
            // bulk settings on restore, always-copied values, then pref writes. Only after that
            // does sendData run.
            @Override
            public void run() {
                // called when data map is ready to be sent

                //reset
                bubbleConfig.putItem(new KeyValue("reset_data_map", null));
                // Holds the fill-type numbers derived from standard app sizes; they decide which
                // hollow/no-bubble flags are cleared below.
                Set<Integer> cFillType = new HashSet<>();
                // edit2 writes to prefs and editPrefs writes to settings; they are applied
                // separately, near the end, before sendData.
                SafeEditor edit2 = prefs.edit(),editPrefs=settings.edit();

                //calculate this to determine force loading entire data set
                int restore_mode=(settings.getInt("restore_watch",0)>0)?1:0;

                //remove all custom icons as needed
                for (String i : removedIcons)
                    bubbleConfig.putValue("wear_" + i, null);
                // Cleared after queuing the null values, so the next sync does not send the same
                // removals again.
                removedIcons.clear();
                // Folder names are built as "]" plus the folder number; for example, folder 3
                // gives "]3", which later forms keys such as "title]3".
                Set<String> foldnames=new HashSet<>();

                //copy to watch
                for (AppEntry item : bubbles2) {
                    // Only entries with a folder above 0 add a name, so a folder with no entries
                    // drops out of "folders" when that set is replaced below.
                    if(item.folder>0)foldnames.add("]"+item.folder);

                    //set cSize
                    bubbleConfig.putItem(new KeyValue("size." + (item.isTasker?item.taskerId:item.key), item.size * 1f));
                    // Entries that are not shortcuts, contacts or actions take this branch; Tasker
                    // entries are keyed by taskerId instead of key.
                    if (!item.isShortcut && !item.isContact && !item.isAction) { //normal app
                        if (item.isTasker) {//colors
                            bubbleConfig.putItem(new KeyValue("color." + item.taskerId, item.color));
                            try {
                                // A missing "noicon" flag counts as true, so the icon is offered
                                // once and the flag is then set false; later syncs skip the icon
                                // until the flag is reset.
                                if (prefs.getBoolean("noicon" + item.taskerId, true)) { //special icon
                                    // iconFile is a shared scratch field that is overwritten for
                                    // every entry.
                                    iconFile = new File(iconDir, "raw_" + item.taskerId + ".png");
                                    if (iconFile.exists()) {
                                        //send it to watch
                                        bubbleConfig.putItem(new KeyValue("raw_" + item.taskerId, Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + "raw_" + item.taskerId + ".png")));
                                    }
                                    edit2.putBoolean("noicon" + item.taskerId, false);
                                }

                                // The third colon-separated part of the key becomes the filter
                                // colour. For a key "a:Name:5", fcolor is 5 and tasker_name is
                                // "Name". A key with no colon makes index 2 throw; the exception
                                // is caught, so 0 and "?" are sent.
                                int colorilter = 0;
                                try {
                                    colorilter = Integer.parseInt(item.key.split(":")[2]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                bubbleConfig.putItem(new KeyValue("fcolor" + item.taskerId, colorilter));
                                bubbleConfig.putItem(new KeyValue("tasker_name" + item.taskerId, item.key.contains(":")?item.key.split(":")[1]:"?"));
                                bubbleConfig.putValue("tasker_close" + item.taskerId, prefs.getBoolean("tasker_close" + item.taskerId, false));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else {//standard
                            // Standard apps send colour, icon state and, for widgets, layout, all
                            // keyed by item.key.
                            bubbleConfig.putItem(new KeyValue("color." + item.key, item.color)); //send color settings

                            //set the icon as needed
                            if (saveIconSetting(edit2,item.key)) {
                                // The size maps to a fill type as (size-10)/10 with Java integer
                                // division, which truncates toward zero. Sizes 1 to 19 give 0,
                                // size 25 gives 1, sizes -1 to -9 give -1, and size -10 gives -2.
                                // Size 0 and restore mode add nothing.
                                if(item.size!=0&&!(restore_mode==1)){
                                    int cF=item.size;
                                    cF-=10;
                                    cF/=10;
                                    cFillType.add(cF);
                                }
                            }

                            //update widget config position
                            if(item.isWidget)
                                bubbleConfig.putValue("wfc_layout" + item.key.replace("@", ""), item.layout);
                        }
                    } else { //custom (not in traditional drawer)
                        // Shortcuts, contacts and actions carry their own icon, name and close
                        // flag; any exception here only skips the rest of that entry.
                        try {
                            // check if there are custom icons
                            if (prefs.getBoolean("noicon" + item.key, true)) { //load icon
                                // The icon is sent as a content URI to the app's provider with the
                                // file name, not as the file bytes.
                                iconFile = new File(iconDir, "icon" + item.key + ".png");
                                if (iconFile.exists()) {
                                    bubbleConfig.putItem(new KeyValue("wear_" + item.key, Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + "icon" + item.key + ".png")));
                                }
                                edit2.putBoolean("noicon" + item.key, false);
                            }

                            // Actions have no phone number, so "pn_" is sent only for shortcuts
                            // and contacts.
                            if (!item.isAction) {
                                bubbleConfig.putItem(new KeyValue("pn_" + item.key, item.phoneNumber));
                            }
                            bubbleConfig.putItem(new KeyValue("tasker_name" + item.key, item.name));
                            bubbleConfig.putValue("tasker_close" + item.key, prefs.getBoolean("tasker_close" + item.key, false));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The loop does not stop early, so saveIconSetting runs for both live keys even
                // after the first one returns true.
                boolean copy_all = false;
                //set and copy data accordingly
                for(String a:new String[]{"_live_back","_live_front"})
                    if (saveIconSetting(edit2,a))
                        copy_all=true;

                // A missing "got_apps_from_phone" counts as true, so the bulk copy below runs for
                // a first sync only when the key is stored as false.
                boolean gotApps=prefs.getBoolean("got_apps_from_phone",true);
                // On a restore, or when the watch lacks the app list, every setting group is
                // copied. Keys missing from prefs are skipped rather than sent as null.
                if (restore_mode == 1 || !gotApps) {
                    //get all settings from preferences
                    for (int i = 0; i < BubbleHelper.settingKeys.length; i++)
                        copyThisKey1(BubbleHelper.settingKeys[i], BubbleHelper.settingDefaults[i]);
                    for (String a : SharedUtils.intSettingKeys)
                        if(prefs.contains(a))
                            bubbleConfig.putValue(a,prefs.getInt(a,0));
                    for(String a:SharedUtils.stringSettingKeys)
                        if(prefs.contains(a))
                            bubbleConfig.putValue(a,prefs.getString(a,null));

                    backupSettings(settings,bubbleConfig);
                    if(settings.contains("mythorder"))bubbleConfig.putValue("mythorder",settings.getString("mythorder",""));
                    for (String a : SharedUtils.extraIntSettingKeys) {
                        if (prefs.contains(a))
                            bubbleConfig.putValue(a, prefs.getInt(a, 0));
                    }
                }

                //things to always copy
                bubbleConfig.putValue("phone_apps", phoneApps);

                // Outside restore mode, cf_uniform_color is masked with 0xFF000000 to keep its top
                // byte. The default 0xFFFFFF has a zero top byte, so a missing value lets fill
                // type 0 clear the plain hollow flags.
                if (restore_mode == 0) {
                    // && binds tighter than ||, so copy_all alone is enough; otherwise the fill
                    // type must be 0 and the top byte must be zero.
                    if(copy_all||cFillType.contains(0)&&0==(prefs.getInt("cf_uniform_color",0xFFFFFF)&0xFF000000)) {
                        editPrefs.putBoolean("always_hollow", false);
                        editPrefs.putBoolean("no_bubbles", false);
                        bubbleConfig.putItem(new KeyValue("always_hollow", false));
                        bubbleConfig.putItem(new KeyValue("no_bubbles", false));
                    }
                    if(copy_all||cFillType.contains(-1)){
                        editPrefs.putBoolean("always_hollow_arc", false);
                        editPrefs.putBoolean("no_bubbles_arc", false);
                        bubbleConfig.putItem(new KeyValue("always_hollow_arc", false));
                        bubbleConfig.putItem(new KeyValue("no_bubbles_arc", false));
                    }
                    // Fill types below -1 map to an index: -2 gives 1 and -3 gives 2. So a size of
                    // -10 clears "always_hollow_arc1" and "no_bubbles_arc1". Fill type -1 was
                    // handled above.
                    for(int a:cFillType){
                        if(a<-1) {
                            a=-a-1;
                            editPrefs.putBoolean("always_hollow_arc"+a, false);
                            editPrefs.putBoolean("no_bubbles_arc"+a, false);
                            bubbleConfig.putItem(new KeyValue("always_hollow_arc" + a, false));
                            bubbleConfig.putItem(new KeyValue("no_bubbles_arc" +a, false));
                        }
                    }
                }
                // These theme sets and values are sent on every sync, using empty sets or -1 when
                // they are absent.
                bubbleConfig.putValue("setThemeBubbles",settings.getStringSet("setThemeBubbles",new HashSet<String>()));
                bubbleConfig.putValue("delThemeBubblesfalse",prefs.getStringSet("delThemeBubblesfalse",new HashSet<String>()));
                bubbleConfig.putValue("delThemeBubblestrue",prefs.getStringSet("delThemeBubblestrue",new HashSet<String>()));
                bubbleConfig.putValue("defThemeBubbleSize",settings.getInt("defThemeBubbleSize",-1));
                bubbleConfig.putItem(new KeyValue("clock",prefs.getInt("clock",1)));

                // A null ambientApps leaves both the stored set and the watch value unchanged.
                if(ambientApps!=null){
                    edit2.putStringSet("ambient_apps", ambientApps);
                    bubbleConfig.putValue("ambient_apps", ambientApps);
                }

                // Status 2 loads the clock pieces and moves the status to 3, so later syncs do not
                // resend them.
                if(prefs.getInt("cf_status",0)==2){
                    for (String s : SharedUtils.clockPieceFiles) {
                        loadPiece(s);
                    }

                    edit2.putInt("cf_status",3);
                    bubbleConfig.putValue("clock_edited", true);
                }

                // Flag value 1 sends the favourites background once and moves the flag to 2 on
                // both sides; a restore or first sync sends the image without changing the flag.
                if(settings.getInt("bg_image_fav",0)==1){
                    loadPiece("bg_fav.png");
                    editPrefs.putInt("bg_image_fav",2);
                    bubbleConfig.putItem(new KeyValue("bg_image_fav",2));
                } else if(restore_mode==1||!gotApps)loadPiece("bg_fav.png");

                if(settings.getInt("bg_image_arc",0)==1){
                    loadPiece("bg_arc.png");
                    editPrefs.putInt("bg_image_arc",2);
                    bubbleConfig.putItem(new KeyValue("bg_image_arc",2));
                }else if(restore_mode==1||!gotApps)loadPiece("bg_arc.png");

                if(restore_mode==1||!gotApps)loadPiece("wear_theme_bubble.png");

                //copy clock settings
                for (String a : prefs.getAll().keySet())
                    if(a.startsWith("cf_"))
                        bubbleConfig.putItem(new KeyValue(a,prefs.getInt(a,0)));

                // The stored folder set is replaced, not merged, with the names found in this
                // pass.
                edit2.putStringSet("folders",foldnames); //update phone
                bubbleConfig.putValue("folders",foldnames);  //update watch
                for(String name:foldnames){
                    if(prefs.contains("title"+name)){
                        bubbleConfig.putValue("title"+name,prefs.getString("title"+name,""));
                    }
                    //folder bg settings
                    for(String a:SharedUtils.folderSettingKeys){
                        // Folder keys starting with "cf_" are skipped. Keys starting with "bg_"
                        // are read as ints, and all others as booleans.
                        if(!a.startsWith("cf_")&&settings.contains(a+name)){
                            if(a.startsWith("bg_")) {
                                bubbleConfig.putValue(a + name, settings.getInt(a + name, 0));
                            }else{
                                bubbleConfig.putValue(a + name, settings.getBoolean(a + name, false));
                            }
                        }
                    }
                }

                //utility stuff to copy
                bubbleConfig.putItem(new KeyValue("battery_activity", prefs.getString("battery_activity", "android.intent.action.SET_TIMER")));
                // "x" is the stored value for an activity slot with no activity set, and later
                // checks compare against it.
                bubbleConfig.putItem(new KeyValue("calendar_activity", prefs.getString("calendar_activity", "android.intent.action.SET_ALARM")));
                bubbleConfig.putItem(new KeyValue("today_activity",prefs.getString("today_activity","x")));
                bubbleConfig.putItem(new KeyValue("steps_activity",prefs.getString("steps_activity","x")));
                bubbleConfig.putItem(new KeyValue("tomorrow_activity",prefs.getString("tomorrow_activity","x")));
                bubbleConfig.putItem(new KeyValue("sun_activity",prefs.getString("sun_activity","x")));
                bubbleConfig.putItem(new KeyValue("read_activity",prefs.getString("read_activity","x")));
                bubbleConfig.putItem(new KeyValue("unread_activity",prefs.getString("unread_activity","x")));
                bubbleConfig.putItem(new KeyValue("dual_activity",prefs.getString("dual_activity","com.google.android.apps.gsa.wearable.now.views.StreamActivity")));

                // Indexes AppSettings.defaultCities, defaultColors and defaultClocks, so each must
                // have at least as many entries as PickLiveInfo.worldClocks.
                for(int i=0;i<PickLiveInfo.worldClocks.length;i++) {
                    bubbleConfig.putItem(new KeyValue("wc_activity" + i, prefs.getString("wc_activity" + i, "x")));
                    bubbleConfig.putItem(new KeyValue("wcity" + i, settings.getString("wcity" + i, AppSettings.defaultCities[i])));
                    bubbleConfig.putItem(new KeyValue("wcolor" + i, settings.getInt("wcolor" + i, AppSettings.defaultColors[i])));
                    bubbleConfig.putItem(new KeyValue("wclock" + i, settings.getInt("wclock" + i, AppSettings.defaultClocks[i])));
                }
                bubbleConfig.putItem(new KeyValue("wc1224",settings.getBoolean("wc1224",false)));

                bubbleConfig.putItem(new KeyValue("find_phone",settings.getBoolean("find_phone",true)));
                bubbleConfig.putItem(new KeyValue("auto_exit", exitApps));
                bubbleConfig.putItem(new KeyValue("auto_sticky",stickyApps));
                // The drawer exclusion set is stored and sent only when ambientMode is off.
                if(!ambientMode) {
                    edit2.putStringSet("no_drawer_apps",drawerExcludedApps);
                    bubbleConfig.putItem(new KeyValue("no_drawer_apps",drawerExcludedApps));
                }
                bubbleConfig.putValue("vibrate_feedback",settings.getBoolean("vibrate_feedback",true));
                bubbleConfig.putItem(new KeyValue("got_apps_from_phone",true));
                // The full package set is sent only while the watch has no app list from the
                // phone.
                if(!gotApps)
                    bubbleConfig.putValue("all_packages",prefs.getStringSet("all_packages",new HashSet<String>()));

                bubbleConfig.putItem(new KeyValue("lock_clock",lockClock));
                bubbleConfig.putItem(new KeyValue("steps_goal",settings.getInt("steps_goal",10000)));
                // An edited layout is sent only outside favourites mode. If bubbleSlots is not
                // built yet, nothing is sent and needsRefresh makes the completion callback
                // re-fetch instead.
                if(dirty&&!favoritesMode){
                    editPrefs.putBoolean("auto_layout",autoLayoutBox.isChecked());
                    bubbleConfig.putItem(new KeyValue("auto_layout",autoLayoutBox.isChecked()));
                    if(bubbleSlots!=null) {
                        String bubbleStr = saveFavoritesOnly(true);
                        bubbleConfig.putItem(new KeyValue("custom_layout", bubbleStr));
                        bubbleConfig.putItem(new KeyValue("favorites", prefs.getString("favorites", "")));
                    }else{
                        needsRefresh=true;
                    }

                    dirty=false;
                    // An unchecked auto-layout box freezes favourites, and the freeze is written
                    // to settings just below.
                    if(!autoLayoutBox.isChecked()){
                        favoritesFrozen=true;
                    }
                } else if(isEmptyViewHidden())
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rebuildPreview(false);
                        }
                    });
                // True below API 23, or when either location permission returns 0, which is
                // PackageManager.PERMISSION_GRANTED.
                bubbleConfig.putValue("location_permission",Build.VERSION.SDK_INT<23||(ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION")==0||ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION")==0));
                if(favoritesFrozen)editPrefs.putBoolean("freeze_favorites",true);
                if(archiveFrozen)editPrefs.putBoolean("freeze_archive",true);
                editPrefs.apply();
                // Read after editPrefs.apply(). If the flag is absent, the value falls back to
                // "freeze", then to false.
                bubbleConfig.putValue("freeze_favorites",settings.getBoolean("freeze_favorites", settings.getBoolean("freeze", false)));
                bubbleConfig.putValue("freeze_archive",settings.getBoolean("freeze_archive", settings.getBoolean("freeze", false)));
                bubbleConfig.putValue("real_clock",settings.getBoolean("real_clock",true));

                edit2.apply();
                bubbleConfig.putValue("update_tile", 1);
                // A cloudEditMode of -1 is sent as 1 when the archive is shown or the battery is
                // disabled, and as 2 otherwise; any other mode is sent as it is.
                bubbleConfig.putItem(new KeyValue("cloud_edit",cloudEditMode==-1?(archiveShown||!batteryEnabled)?1:2:cloudEditMode));

                // The completion callback clears busy and then acts on restore_watch and
                // needsRefresh.
                bubbleConfig.sendData("/update_app_data", new Runnable() {
                    @Override
                    public void run() {
                        busy=false;
                        // restore_watch 1 resets to 0 with invalidate_all false. A value above 1,
                        // such as 2, is kept, sets invalidate_all true and also sends "/dial_send"
                        // through WearDialService.
                        int restore=settings.getInt("restore_watch",0);
                        if(restore>0){
                            final SafeEditor even=settings.edit();
                            even.putBoolean("invalidate_all",restore>1);
                            even.putInt("restore_watch",restore>1?restore:0);
                            even.apply();

                            if(restore>1) {
                                Intent i = new Intent(context, WearDialService.class);
                                i.putExtra("message", "/dial_send");
                                SharedUtils.startServiceCompat(context, i);
                            }

                            try {
                                boolean getLoc=false,contacts=false;
                                // Location is requested when today or sun has an activity, or
                                // tomorrow has one while wocity is unset, and neither location
                                // permission is granted. This check runs only above API 22.
                                if(Build.VERSION.SDK_INT>22){
                                    getLoc=(!"x".equals(prefs.getString("today_activity", "x"))||
                                            !"x".equals(prefs.getString("tomorrow_activity", "x"))&&
                                                    "x".equals(settings.getString("wocity", "x"))||
                                            !"x".equals(prefs.getString("sun_activity", "x")))&&
                                            ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION")!=0&&
                                            ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION")!=0;

                                    // Contact-related permissions are checked only on a full
                                    // restore, when restore_watch is above 1.
                                    contacts= restore > 1 &&
                                            (!BubbleHelper.hasPermission(activity, "android.permission.READ_CONTACTS")||
                                                    !BubbleHelper.hasPermission(activity,"permission.READ_CALL_LOG")||
                                                    !BubbleHelper.hasPermission(activity, "android.permission.CALL_PHONE")||
                                                    !BubbleHelper.hasPermission(activity, "android.permission.READ_PHONE_STATE"));
                                }

                                if(getLoc||contacts){
                                    final boolean locationNeeded=getLoc;
                                    final boolean contactsNeeded=contacts;
                                    runOnUiThread(new Runnable() {
                                        public void run () {
                                            try {
                                                // Asks for coarse location alone, the three contact
                                                // and phone permissions alone, or all four,
                                                // depending on which of the two needs is set; a
                                                // denial shows the permission_denied message.
                                                BubbleHelper.showPermissionDialog(activity, R.string.permission_restore, R.drawable.ic_checkmark2,locationNeeded&&!contactsNeeded? new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}:contactsNeeded&&!locationNeeded?new String[]{Manifest.permission.READ_CONTACTS,Manifest.permission.CALL_PHONE,Manifest.permission.READ_PHONE_STATE}:new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.READ_CONTACTS,Manifest.permission.CALL_PHONE,Manifest.permission.READ_PHONE_STATE}, 19715, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        BubbleHelper.showMessageRes(context,R.string.permission_denied,rootView);
                                                    }
                                                });
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }});
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Any restore forces the re-fetch below.
                            needsRefresh=true;
                        }
                        if(needsRefresh){
                            //arbitrary wait time
                            try {
                                // Sleeps for 3 s on whichever thread runs this callback before
                                // asking the watch for its list.
                                Thread.sleep(3000);
                            } catch (InterruptedException ignored) {
                                ignored.printStackTrace();
                            }

                            //reload the app list from the watch
                            bubbles2=new LinkedList<>();
                            // Sends the force variant when prefs has no "got_apps_from_phone" key
                            // at all.
                            bubbleConfig.sendMessage(prefs.contains("got_apps_from_phone")?"/fetch_wear_apps":"/fetch_wear_apps_force");
                        }
                    }}

                );

                int phone2=prefs.getInt("size.phone2_bubble", 0);
                // The battery service is needed when the second phone bubble has a size. On
                // Android 8 or later it is also needed for the brightness bar (on by default), any
                // of the toggle bubbles, or a sun activity.
                boolean start_service=phone2!=0;

                if(!start_service&& LauncherConstants.isAndroid8Plus&&(settings.getBoolean("brightness_bar",true)||
                        prefs.getInt("size.wifi_bubble",0)!=0||
                        prefs.getInt("size.hotspot_bubble",0)!=0||
                        prefs.getInt("size.bt_bubble",0)!=0||
                        prefs.getInt("size.ringmode_bubble",0)!=0||
                        !prefs.getString("sun_activity","x").equals("x")
                ))
                    start_service=true;

                // phone2_bubble -1 marks the service as off, and 50 is stored when it is turned
                // on. The service is started only on a change in either direction; the force-read
                // extra is true only when turning on.
                if(start_service && settings.getInt("phone2_bubble",-1)==-1
                        ||(!start_service&& settings.getInt("phone2_bubble",-1)>-1)){
                    Intent i=new Intent(context,BatteryMonitor.class);
                    i.putExtra("/force_battery_read",start_service&& settings.getInt("phone2_bubble",-1)==-1);

                    SafeEditor editor=settings.edit();
                    editor.putInt("phone2_bubble",start_service?50:-1);
                    editor.apply();
                    startService(i);
                }
                //start the weather service when a weather activity is set
                if(!todayActivity.equals("x")||!tomorrowActivity.equals("x")){
                    // Uses the todayActivity and tomorrowActivity fields, not prefs, so both must
                    // be non-null before a sync.
                    startService(new Intent(context,WeatherService.class));
                }
            }
        });
    }

    /**
     * Replaced by a new WearSync on every UpdateWatch call.
     */
    protected WearSync bubbleConfig;

    boolean batteryEnabled;
    boolean busy;
    Set<String> phoneApps,stickyApps,exitApps,drawerExcludedApps;
    String calendarActivity,todayActivity,tomorrowActivity;

    /**
     * The value -1 has its own mapping when sent as "cloud_edit", and values above 93 block a sync
     * while an item is selected.
     */
    private int cloudEditMode;

    private boolean lockClock;
    boolean archiveShown;

    private SeekBar alphaSeekBar;

    final int[] colorIds;

    SafePrefs prefs,settings;

    /**
     * dirty marks an unsent layout edit and is cleared once that layout is sent. needsRefresh
     * triggers the delayed re-fetch after a send.
     */
    private boolean favoritesFrozen,archiveFrozen,dirty,needsRefresh;

    private int hideSize;

    private boolean favoritesMode,ambientMode;

    private Set<String> ambientApps;
    private boolean destroyed;
    /**
     * Cancelled at the start of each UpdateWatch call.
     */
    Runnable refreshRunnable;

    /**
     * Keys whose custom icon should be removed on the watch; each is sent as a null "wear_" value
     * and then the list is cleared.
     */
    LinkedList<String> removedIcons;
    /**
     * The entries synced to the watch; replaced with an empty list when a re-fetch is started.
     */
    protected List<AppEntry> bubbles2;
    /**
     * Cleared when a sync is started from the menu item.
     */
    protected AppEntry selectedItem;

    Context context;
    AppListAdapter adapter;

    int gridColumns, dragOffsetY;

    /**
     * Scratch file for icon lookups; icon files are looked up in iconDir.
     */
    private File iconFile,iconDir;
    /**
     * Set true each time a sync starts.
     */
    boolean syncPending;

    /**
     * One slot in the custom bubble layout, with position, radius and order.
     */
    class BubbleSlot{
        public int posY;
        public int posX;
        public int radius;
        int order;
    }
    /**
     * Null until a layout has been built; a dirty sync with no slots re-fetches instead of sending
     * the layout.
     */
    BubbleSlot[] bubbleSlots;
}
