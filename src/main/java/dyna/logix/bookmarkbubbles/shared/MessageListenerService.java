/*
 * Turns Wearable data-layer events and messages into preference writes, file writes, broadcasts
 * and service or activity starts, on either the watch or the phone. The side is decided by whether
 * the default preferences hold a "handheld" key, kept in isWear. onDataChanged routes each changed
 * item by its path, mostly to ThemeSyncTask. That task copies the DataMap into a SafePrefs store
 * on a background thread, downloads assets, and may send a reply item through WearSync before
 * running a per-path callback. Plain messages, and "/M..." data items, go through handleMessage.
 * Overlay refreshes are debounced through one Handler and refreshRunnable, and filesDir, editor
 * and bgUpdateStarted are instance state shared by these paths.
 */
package dyna.logix.bookmarkbubbles.shared;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.wearable.activity.ConfirmationActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MessageListenerService extends WearableListenerService {


    /**
     * Bumped at the start of every ThemeSyncTask run; static, so the count is shared by all
     * instances of this service in the process and is not reset in onCreate.
     */
    public static int syncCounter =1;
    @Override
    public void onCreate() {
        super.onCreate();
        // Cached once here; later code assumes broadcastManager, handler and context are set, so
        // onCreate must run before any callback.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler();
        context = this;

        try {
            // The watch is the side whose default preferences lack "handheld". This value is what
            // onMessageReceived relies on, while onDataChanged reads the key again on each batch.
            isWear = !PreferenceManager.getDefaultSharedPreferences(this).contains("handheld");
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Created in onCreate, so it posts to that thread's looper; the toasts and the debounced
     * refresh below run there, even when scheduled from the sync task's background thread.
     */
    Handler handler;

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);
        // Freezing copies the events so they stay usable after the buffer is closed on the next
        // line; iterating the live buffer after close would not be possible.
        List<DataEvent> events = FreezableUtils
                .freezeIterable(dataEvents);
        dataEvents.close();
        SafePrefs settings = SafePrefs.ofDefault(this);
        // Re-read per batch so a change to the "handheld" key since onCreate takes effect here.
        isWear=!settings.contains("handheld");
        for (DataEvent event : events) {
            Uri uri = event.getDataItem().getUri();
            String path = uri.getPath();
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                // Cuts the path just after the first '#', keeping the '#'. For example
                // "/app_data#42" becomes "/app_data#", which the exact match further down expects,
                // and "/wear_statusmyth#x" becomes "/wear_statusmyth#".
                if(path.contains("#"))path = path.substring(0,path.indexOf("#")+1);
                DataMap dmap;
                try {
                    // An item whose DataMap cannot be read skips only this event; the rest of the
                    // batch is still handled.
                    dmap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                // "/M" items wrap a message. The watch accepts only "/MP..." and the phone only
                // "/MW...". The first three characters are replaced by "/", so "/MPstart_launcher"
                // reaches handleMessage as "/start_launcher".
                if(path.startsWith("/M")){
                    if(isWear ? path.startsWith("/MP") : path.startsWith("/MW")){
                        // The sender's timeStamp must be within 180000 ms, or three minutes, of
                        // local time in either direction, unless diff_time_wear_phone is set. A
                        // missing timeStamp reads as 0 and so falls outside the window.
                        if((Math.abs(System.currentTimeMillis() - dmap.getLong("timeStamp",0)))<180000 || settings.getBoolean("diff_time_wear_phone",false)){
                            handleMessage(settings,"/"+path.substring(3));
                        }
                    }
                    // Every "/M" path ends here, including one meant for the other side or one
                    // that is too old.
                    continue;
                }else if(path.endsWith("myth#")){
                    // Theme replies sent by the other side's ThemeSyncTask. "/wear_statusmyth#" is
                    // handled only on the phone, where startsWith is true and isWear is false, and
                    // "/statusmyth#" only on the watch.
                    if(path.startsWith("/wear_status")!=isWear){
                        runSyncTask(settings,dmap,"", uri,null);
                    }
                    continue;
                }else if (isWear && path.equals("/"+"status")) {
                    // Both values are read before the sync, so the callback can compare them with
                    // what the sync stored. If other_side changed, the refresh carries
                    // "other_side". Otherwise, if force_overlay changed, it carries
                    // "force_overlay". Otherwise a plain debounced refresh is scheduled.
                    int other_side = settings.getInt("other_side", 0);
                    boolean force_overlay = settings.getBoolean("force_overlay", true);
                    runSyncTask(settings,dmap,"", uri,new Runnable(){public void run(){
                        broadcastManager.sendBroadcast(new Intent("dyna.logix.bookmarkbubbles_keep_screen").putExtra("update_cloud", 1));
                        // A non-zero edge or an active watch face means the overlay is in use and
                        // gets refreshed; otherwise the overlay service is stopped and the stand
                        // plugin asked to fetch data.
                        if (settings.getInt("edge", 1) != 0 || settings.getBoolean("watch_face_active", false)) {
                            scheduleRefresh(other_side == settings.getInt("other_side", 0) ? force_overlay != settings.getBoolean("force_overlay", true) ? "force_overlay" : null : "other_side");
                        }else {
                            if (!settings.getBoolean("watch_face_active", false)){
                                stopWatchService();
                            }
                            startStandPlugin();
                        }
                    }});
                }else if (!isWear && path.equals("/"+"wear_status")) {
                    runSyncTask(settings,dmap,"", uri,new Runnable(){public void run(){
                        // LocalBroadcastManager returns false when no receiver is registered. In
                        // that case the background update is started and a package-replaced style
                        // broadcast is sent to this package instead.
                        if(!broadcastManager.sendBroadcast(new Intent("dyna.logix.bookmarkbubbles_wear_settings"))){
                            sendBgUpdate(true);
                            sendBroadcast(new Intent("dyna.ins").putExtra("action", "android.intent.action.MY_PACKAGE_REPLACED").putExtra("package", getPackageName()).setPackage(getPackageName()));
                        }
                    }});
                }else if (!isWear && path.equals("/"+"send_text")) {
                    ComponentName n = new ComponentName(getPackageName(), "dyna.logix.bookmarkbubbles.WearDialService");
                    Intent i = new Intent();
                    i.setComponent(n);
                    // The "message" extra is built from the map's app and id values, while the
                    // "app" extra carries the map's "message" value; WearDialService receives them
                    // under these names.
                    i.putExtra("message", "/dial_" + dmap.getString("app", "?") + "_" + dmap.getString("id", "?"));
                    i.putExtra("app", dmap.getString("message", ""));
                    SharedUtils.startServiceCompat(this, i);
                }else if (isWear && path.equals("/contacts")) {
                    ensureContactSizes(settings);
                    openContacts();
                }else if (isWear && path.startsWith("/contacts")) {
                    ensureContactSizes(settings);
                    // The contact id is the path after the nine characters of "/contacts". Values
                    // go to the contact preferences with that id appended to each key. The uri is
                    // null, so the task's "reply needed" test does not fire on uri alone.
                    runSyncTask(new SafePrefs(getSharedPreferences("dyna.logix.bookmarkbubbles_contact_prefs", 0)),dmap,path.substring(9), null,null);
                }else if (!isWear && path.equals("/sizedata")) {
                    runSyncTask(new SafePrefs(getSharedPreferences("dyna.logix.bookmarkbubbles_wear_apps_prefs", 0)),dmap,"", uri,null);
                }else if (!isWear && path.equals("/app_data#")) {
                    runSyncTask(new SafePrefs(getSharedPreferences("dyna.logix.bookmarkbubbles_wear_apps_prefs", 0)),dmap,"", uri,new Runnable(){public void run(){
                        Intent launcherUpdate = new Intent("dyna.logix.bookmarkbubbles_update_app_list");
                        launcherUpdate.putExtra("/wear_icons_rec", false);
                        broadcastManager.sendBroadcast(launcherUpdate);
                    }});
                }else if (isWear && path.equals("/update_fetch_only")) {
                    runSyncTask(settings,dmap,"", uri,null);
                }else if (isWear && path.equals("/update_app_data_no_move") && !settings.getBoolean("update_moved_bubbles",false)) {
                    runSyncTask(settings,dmap,"", uri,new Runnable(){public void run(){
                        broadcastManager.sendBroadcast(new Intent("dyna.logix.bookmarkbubbles_keep_screen").putExtra("update_cloud", 1));
                        // Refresh or stop only when an update_cloud0 key exists after the sync.
                        if (settings.contains("update_cloud0")) {
                            if (settings.getInt("edge", 1) != 0 || settings.getBoolean("watch_face_active", false)) {
                                scheduleRefresh("tasker_bubble");
                            }else {
                                if (!settings.getBoolean("watch_face_active", false))stopWatchService();
                            }
                        }
                    }});
                }else if (isWear && path.startsWith("/update_app_data")) {
                    runSyncTask(settings,dmap,"", uri,new Runnable(){public void run(){
                        ensureContactSizes(settings);
                        applyCloudSettings(settings);
                        // The limit is 0 when the NotificationList size is 0; otherwise it is
                        // cf_noti_count, default 3.
                        sendBroadcast(new Intent("update").setPackage("dynalogix.bubblecloud.themepack11").putExtra("limit", settings.getFloat("size.dynalogix.bubblecloud.themepack1.NotificationList",0)==0?0:settings.getInt("cf_noti_count",3)));
                    }});
                }else if (isWear && path.equals("/wear_icons_req")){
                    runSyncTask(new SafePrefs(getSharedPreferences("dyna.logix.bookmarkbubbles_wear_apps_prefs", 0)),dmap,"", uri,null);
                }else if (!isWear && path.equals("/wear_icons_rec")) {
                    runSyncTask(new SafePrefs(getSharedPreferences("dyna.logix.bookmarkbubbles_wear_apps_prefs", 0)),dmap,"", uri,new Runnable(){public void run(){
                        Intent launcherUpdate = new Intent("dyna.logix.bookmarkbubbles_update_app_list");
                        launcherUpdate.putExtra("/wear_icons_rec", true);
                        broadcastManager.sendBroadcast(launcherUpdate);
                    }});
                }
            } else if (isWear && event.getType() == DataEvent.TYPE_DELETED) {
                if (path.startsWith("/contacts")) {
                    removeContact(new SafePrefs(getSharedPreferences("dyna.logix.bookmarkbubbles_contact_prefs", 0)), path.substring(9),settings);
                }
            }
        }


    }

    /**
     * Drops one contact from the "items" set, clears every sortKeys entry suffixed with its id,
     * and deletes its icon file. The stored set is copied first because a set returned by
     * SharedPreferences must not be modified in place.
     */
    private void removeContact(SafePrefs pref, String id,SafePrefs settings) {
        Set<String> items;
        SafeEditor editor = pref.edit();
        items = new HashSet<String>(pref.getStringSet("items",new HashSet<String>()));
        items.remove(id);
        editor.putStringSetSafe("items", items);
        if (settings.getInt("edge", 1) != 0 || settings.getBoolean("watch_face_active", false) && items.size()==0) {
            scheduleRefresh(null);
        }else {
            if(!settings.getBoolean("watch_face_active", false))stopWatchService();
        }
        // Per-contact values are stored as key plus id, matching how ThemeSyncTask appends
        // contactId, so these removals clear exactly the keys a contact sync wrote.
        for(String key: SharedUtils.sortKeys)
            editor.removeKey(key + id);
        // filesDir is cached lazily; every file helper in this class sets it the same way before
        // use.
        if(filesDir==null)filesDir = getFilesDir();
        File f = new File(filesDir, "icon"+id + ".png");
        // The icon file is deleted only after the preference edits are applied.
        editor.apply();
        if (f.exists())
            f.delete();
    }

    /**
     * Each call makes a new AsyncTask. execute() uses AsyncTask's serial executor, so sync tasks
     * run one at a time in arrival order, and that is what lets them share the editor field.
     */
    private void runSyncTask(SafePrefs pref,DataMap dmap,String id, Uri uri, Runnable callback){
        new ThemeSyncTask(pref,dmap,id, uri, callback).execute();
    }

    private void stopWatchService(){
        // The package name is fixed here, unlike the other DraWearService intents in this class
        // that use getPackageName().
        ComponentName n = new ComponentName("dyna.logix.bookmarkbubbles", "dyna.logix.bookmarkbubbles.DraWearService");
        Intent i = new Intent();
        i.setComponent(n);
        stopService(i);
    }

    /**
     * Runs after "/update_app_data" syncs. It refreshes the overlay with "cloud_edit" or stops it,
     * clears cached cloud pieces when cf_status is 1, then tells the screen with update_cloud 2.
     */
    private void applyCloudSettings(final SafePrefs settings){
        if (settings.getInt("edge", 1) != 0 || settings.getBoolean("watch_face_active", false)) {
            scheduleRefresh("cloud_edit");
        }else {
            if (!settings.getBoolean("watch_face_active", false))stopWatchService();
        }
        if (settings.getInt("cf_status",0) == 1) {
            resetCloudFlags(settings);
        }
        broadcastManager.sendBroadcast(new Intent("dyna.logix.bookmarkbubbles_keep_screen").putExtra("update_cloud", 2));
    }

    /**
     * Deletes each icon file and zeroes its "piece_<name>" value. A later non-zero piece value
     * then differs from the stored one, so syncLongPiece applies it again. cf_status is reset to 0
     * so this runs once per request.
     */
    private void resetCloudFlags(SafePrefs settings){
        SafeEditor edit = settings.edit();
        for (String fileName : SharedUtils.iconFileNames) {
            deleteLocalFile(fileName);
            edit.putLongSafe("piece_" + fileName, 0);
        }
        edit.putIntSafe("cf_status", 0);
        edit.apply();
    }

    /**
     * Once a theme background update is started it stays set for the life of this service
     * instance, so later theme updates send no further "bgupdate_start".
     */
    boolean bgUpdateStarted = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced at the start of each ThemeSyncTask run. syncItem writes through both this field and
     * its editor parameter, which are the same object during a run.
     */
    private SafeEditor editor;

    /**
     * A non-theme update (myTheme false) is broadcast every time; a theme update goes out at most
     * once per service instance.
     */
    private void sendBgUpdate(boolean myTheme){
        if(myTheme) {
            if (bgUpdateStarted) return;
            bgUpdateStarted = true;
        }
        broadcastManager.sendBroadcast(new Intent("bgupdate_start").putExtra("mytheme",myTheme));
    }

    /**
     * Applies one DataMap to one SafePrefs store on a background thread. It then, when needed,
     * connects a WearSync to download assets, delete the source item, and send back answers or
     * icons, and runs the callback through finishSync. For contact syncs, contactId is appended to
     * every stored key; for others it is "".
     */
    private class ThemeSyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created only when something must be sent or downloaded; the reply work runs in its
         * callback and uses its client.
         */
        private WearSync  sender = null;
        /**
         * pendingNotify is raised by syncLongPiece on the phone; themeChanged is raised when a
         * theme order is accepted and leads to a theme background update in finishSync.
         */
        private boolean pendingNotify = false, themeChanged = false;
        SafePrefs prefs;
        DataMap dataMap;
        String contactId;
        Uri uri;
        Runnable callback;

        public ThemeSyncTask(SafePrefs prefs, DataMap dataMap, String contactId, Uri uri, Runnable callback) {
            this.prefs = prefs;
            this.dataMap = dataMap;
            this.contactId = contactId;
            this.uri = uri;
            this.callback = callback;
        }

        /**
         * Created lazily, on first need, by whichever branch needs it.
         */
        BubbleThemeLoader themeStore = null;

        /**
         * Handles one "myth..." entry or "wear_=" asset for the theme exchange. It returns true
         * only for Asset values, which tells the caller to run the download pass. Other branches
         * answer by putting entries into deleted, which becomes the reply map. A null value there
         * means the file of that name is sent, and a string is sent as is.
         */
        private boolean syncItem(HashMap<String, String> deleted, String key, Object value,SafeEditor editor){
            if (key.equals("mythorder")) {
                String orderList = (String)value,currentList = prefs.getString(key, "");
                if (currentList == null) currentList = "";
                // newList starts as "the strings are equal". When they differ, it becomes true
                // only if every incoming id occurs in the current list. contains is a substring
                // test, so an id that is part of a longer id also counts as present.
                boolean newList = currentList.equals(orderList);
                boolean restored = false;
                String[] newItems = null;
                // Example: current "a1,b2", incoming "b2,a1": both ids are found, so the incoming
                // order is adopted. Incoming "c3,a1": c3 is missing, so the else branch below asks
                // for it.
                if (!newList) {
                    newItems = orderList.split(",");
                    newList = true;
                    for (String s : newItems){
                        if (!currentList.contains(s)){
                            newList = false;
                            break;
                        }
                    }
                    // Local ids missing from the incoming list are looked at only when the current
                    // text is longer. Each is deleted if its jpg or its "mytheme<id>" value is
                    // absent, or if the loader rejects it; otherwise it is put back at the front
                    // of the incoming order.
                    if (currentList.length() > orderList.length()) {
                        // themes missing from the other side's order are dropped, unless they are still valid here
                        for (String s : currentList.split(",")) {
                            if (!orderList.contains(s)) {
                                if(filesDir==null)filesDir = getFilesDir();
                                File f = new File(filesDir, "mytheme" + s + ".jpg");
                                boolean del = !f.exists() || prefs.getString("mytheme" + s, "").isEmpty();
                                if (!del) {
                                    if (themeStore == null) themeStore = new BubbleThemeLoader(context);
                                    del = !themeStore.isValidTheme(s);
                                }
                                if (del) {
                                    try {
                                        BubbleThemeLoader.cleanThemeDir(filesDir, s);
                                        editor.removeKey("mytheme" + s);
                                        f.delete();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Example: current "a1,b2,c3", incoming "a1,b2", c3 still
                                    // valid here: orderList becomes "c3,a1,b2" and restored is
                                    // set, so that order is sent back.
                                    orderList = !orderList.isEmpty() ? s + "," + orderList : s;
                                    restored = true;
                                }
                            }
                        }
                        // Split again because orderList may have grown with restored ids.
                        newItems = orderList.split(",");
                    }
                }
                if (newList) {
                    // newItems is null only when the two strings were identical, in which case
                    // nothing needs writing, but themeChanged is still set.
                    if (newItems != null) editor.putStringSafe("mythorder", orderList);
                    themeChanged = true;
                    if (restored)
                        deleted.put("mythorder", orderList);
                } else {
                    // For each incoming id not held here: a theme already waiting on pieces gets
                    // its piece request sent again; an id listed in mythnew_list is dropped from
                    // that set without a request; the rest are gathered into one comma list asked
                    // for as "mythreq_themes".
                    StringBuilder reqThemes = new StringBuilder(orderList.length());
                    // Copied because a set returned by SharedPreferences must not be modified in
                    // place.
                    HashSet<String> mythnew_list = new HashSet<>(prefs.getStringSet("mythnew_list",new HashSet<>()));
                    boolean updateListSet = false;
                    for (String s : newItems) {
                        if(!currentList.contains(s)){
                            if(prefs.contains("mythtemp_theme"+s) && !prefs.getString("mythreq_pieces"+s,"").isEmpty()){
                                deleted.put("mythreq_pieces"+s, prefs.getString("mythreq_pieces"+s,""));
                            } else{
                                if (mythnew_list.contains(s)) {
                                    mythnew_list.remove(s);
                                    updateListSet = true;
                                } else {
                                    if ((reqThemes).length() > 0) reqThemes.append(",");
                                    reqThemes.append(s);
                                }
                            }
                        }
                    }
                    if ((reqThemes).length() > 0)
                        deleted.put("mythreq_themes",reqThemes.toString());
                    if (updateListSet)
                        editor.putStringSetSafe("mythnew_list", mythnew_list);
                    // The other side's order is parked until all its themes have arrived; the
                    // Asset branch adopts it then.
                    editor.putStringSafe("mythother_order", orderList);
                }
            }else if (value instanceof Asset){
                // The theme id is the 8 characters after a prefix of 7 for "mytheme" keys, 6 for
                // "wear_" keys and 4 otherwise. For example "wear_=ABCDEFGH01.png" gives
                // "ABCDEFGH", and "mythemeABCDEFGH.jpg" gives "ABCDEFGH".
                int offset = key.startsWith("mytheme")?7:(key.startsWith("wear_")?6:4);
                String themeId = key.substring(offset,offset+8);
                // Applied first so the prefs reads below see values queued earlier in this same
                // map, such as a piece list written by another entry.
                editor.apply();
                // Removes this key from the theme's outstanding list. Example:
                // "wear_=ABCDEFGH01.png,mythemeABCDEFGH.jpg," minus the png leaves
                // "mythemeABCDEFGH.jpg,". The file itself is written later, in the download pass.
                String pieces = prefs.getString("mythreq_pieces"+themeId, "").replace(key + ",", "");
                // With no pieces left the theme is complete. The temporary definition becomes
                // "mytheme<id>", falling back to any existing one, the temporary keys go, and the
                // id is put at the front of mythorder if absent.
                if (pieces.isEmpty()) {
                    editor.putStringSafe("mytheme" + themeId, prefs.getString("mythtemp_theme" + themeId, prefs.getString("mytheme" + themeId, "")));
                    editor.removeKey("mythtemp_theme" + themeId);
                    editor.removeKey("mythreq_pieces" + themeId);
                    String currentList = prefs.getString("mythorder", "");
                    if(!currentList.contains(themeId))currentList = !currentList.isEmpty()?themeId+","+currentList:themeId;
                    // A parked order from the other side is adopted once every id in it is present
                    // locally, and then dropped.
                    if(prefs.contains("mythother_order")){
                        String other_list = prefs.getString("mythother_order", "");
                        boolean update_order = currentList.equals(other_list);
                        String[] newItems = null;
                        if (!update_order) {
                            newItems = other_list.split(",");
                            update_order = true;
                            for (String s : newItems){
                                if (!currentList.contains(s)){
                                    update_order = false;
                                    break;
                                }
                            }
                        }
                        if (update_order) {
                            if(newItems!=null)currentList = other_list;
                            editor.removeKey("mythother_order");
                            themeChanged = true;
                        }
                    }
                    editor.putStringSafe("mythorder", currentList);
                } else {
                    editor.putStringSafe("mythreq_pieces" + themeId, pieces);
                }
                return true;
            }else if (key.equals("mythreq_themes")) {
                String[] themes = ((String)value).split(",");
                for (String s : themes) {
                    if (prefs.contains("mytheme" + s)) {
                        deleted.put("mytheme" + s, prefs.getString("mytheme" + s, ""));
                    }
                }
            }
            else if(key.startsWith("mythupdate")){
                if(themeStore==null)themeStore = new BubbleThemeLoader(context);
                // "mythupdate" is 10 characters, so the rest is the theme id. The files the loader
                // lists become the outstanding piece list, which is stored and also sent as a
                // request for those files.
                String theme = (String)value,offset = key.substring(10), filesToSend = themeStore.collectThemeFiles(offset,theme, true);
                editor.putStringSafe("mythreq_pieces"+offset,filesToSend);
                editor.putStringSafe("mythtemp_theme"+offset,theme);
                deleted.put("mythreq_pieces"+offset,filesToSend);
            }
            else if(key.startsWith("mythnew_bubble")) {
                String theme = (String)value,offset = key.substring("mythnew_bubble".length());
                if(filesDir == null)filesDir = getFilesDir();
                // key is reassigned to the bubble's file name. Example: suffix "=ABCDEFGH01" gives
                // "wear_=ABCDEFGH01.png".
                File bubble = new File(filesDir,key="wear_"+offset+".png");
                if(!bubble.exists()){
                    // Only a missing bubble is requested. The theme id is characters 1 to 8 of the
                    // suffix, "ABCDEFGH" in the example, and the request lists just that one file.
                    editor.putStringSafe("mythreq_pieces"+(offset = offset.substring(1,9)),key+",");
                    editor.putStringSafe("mythtemp_theme"+offset,theme);
                    deleted.put("mythreq_pieces"+offset,key+",");
                }
            }
            else if (key.startsWith("mytheme")) {
                if(themeStore==null)themeStore = new BubbleThemeLoader(context);
                // A theme definition string from the other side; the files the loader lists for it
                // are requested and the definition is held as temporary until they arrive.
                String theme = (String)value,offset = key.substring(7), filesToSend = themeStore.listThemeFiles(offset,theme);
                editor.putStringSafe("mythreq_pieces"+offset,filesToSend);
                editor.putStringSafe("mythtemp_theme"+offset,theme);
                deleted.put("mythreq_pieces"+offset,filesToSend);
            }
            else if(key.startsWith("mythreq_pieces")){
                // The other side requests these files; each name maps to null so the reply
                // attaches that file from filesDir.
                String[] pieces = ((String)value).split(",");
                for (String s : pieces) {
                    deleted.put(s, null);
                }
                // On the watch the answered theme id is also removed from update_themes. The first
                // listed bubble whose id, the name between "wear_" and ".png", is found in
                // new_theme_bubbles is removed from that list.
                if(isWear) {
                    String updateThemes = prefs.getString("update_themes", "");
                    if (!updateThemes.isEmpty() && updateThemes.contains(key.substring("mythreq_pieces".length()) + ",")) {
                        editor.putStringSafe("update_themes", updateThemes.replace(key.substring("mythreq_pieces".length()) + ",", ""));
                    }
                    String newBubbles = prefs.getString("new_theme_bubbles", "");
                    if(!newBubbles.isEmpty()){
                        for(String file : pieces) {
                            if(file.startsWith("wear_=")){
                                String bubbleId = file.substring(5,file.length()-4);
                                if(newBubbles.contains(bubbleId)){
                                    editor.putStringSafe("new_theme_bubbles",newBubbles.replace(bubbleId+",",""));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            else if (key.equals("mythdel_list")){
                // A trailing comma is added so replace(id + ",") also removes the last entry.
                // Example: "a1,b2" becomes "a1,b2,", and deleting b2 leaves "a1,". A lone ","
                // means the list is now empty and is stored as "".
                String mytheme_order_list = prefs.getString("mythorder","")+",";
                String mythother_order_list = prefs.getString("mythother_order","")+",";
                if(filesDir == null)filesDir = getFilesDir();
                String items = (String) value;
                for(String tDel : items.split(",")) {
                    BubbleThemeLoader.cleanThemeDir(filesDir,tDel);
                    (new File(filesDir, "mytheme" + tDel + ".jpg")).delete();
                    editor.removeKey("mythtemp_theme" + tDel);
                    editor.removeKey("mythreq_pieces" + tDel);
                    editor.removeKey("mytheme" + tDel);
                    BubbleThemeLoader.resetPieceFlags(tDel,editor, prefs);
                    mytheme_order_list = mytheme_order_list.replace(tDel+",","");
                    mythother_order_list = mythother_order_list.replace(tDel+",","");
                }
                editor.putStringSafe("mythorder",",".equals(mytheme_order_list)?"":mytheme_order_list);
                editor.putStringSafe("mythother_order",!",".equals(mythother_order_list)?mythother_order_list:"");
                // The deletion is acknowledged with a key made from the first deleted id, carrying
                // the whole list, which the other side's "mythack_del" branch consumes.
                deleted.put("mythack_del"+items.split(",")[0],items);
            }
            else if (key.startsWith("mythack_del")){
                // Removes the acknowledged text from this side's pending delete list, trims a
                // leading comma left behind, and replies with the current mythorder.
                String del_list = prefs.getString("mythdel_list","").replace((CharSequence)value,"");
                if(!del_list.isEmpty() && del_list.charAt(0)==',')del_list = del_list.substring(1);
                editor.putStringSafe("mythdel_list", del_list);
                deleted.put("mythorder",prefs.getString("mythorder",""));
            }
            else if (key.equals("mythtemp_theme")) {
                // An exact "mythtemp_theme" key starts the themes screen with an import command
                // built from its value.
                launchThemes(context,"/mythimport"+dataMap.getString(key));
            }
            return false;
        }

        /**
         * Runs the path's callback first, then the theme background update if an order was
         * accepted during this task.
         */
        private void finishSync(){
            if(callback!=null)callback.run();
            if(themeChanged) sendBgUpdate(true);
        }

        /**
         * Acts only when the incoming value differs from the stored one, so repeated values are
         * skipped. The loader's result decides whether the caller stores the new value, and a
         * failed apply leaves the old value so a resend retries it. Example: after resetCloudFlags
         * stores 0, an incoming 17 is applied.
         */
        private boolean syncLongPiece(String key,long value,SafeEditor editor){
            if (prefs.getLong(key, 0) != value) {
                if (themeStore == null) themeStore = new BubbleThemeLoader(context);
                boolean success = themeStore.applyTheme(key,value,editor);
                // On the phone, successful pieces other than "cb_" ones mark a single background
                // notification, sent after the whole map is processed.
                if (success && !isWear && !key.startsWith("cb_"))
                    pendingNotify = true;
                return success;
            }
            return false;
        }

        @Override
        protected Void doInBackground(Void... params) {

            syncCounter++;

            editor = prefs.edit();
            // contactId is non-empty only for "/contacts<id>" items. The id is added to the
            // contact "items" set, and adding the first contact schedules an overlay refresh.
            if(!contactId.isEmpty()) {
                boolean emptyBefore;
                Set<String> items = new HashSet<String>(prefs.getStringSet("items", new HashSet<String>()));
                emptyBefore = items.size() == 0;
                if (!items.contains(contactId)) {
                    items.add(contactId);
                    editor.putStringSetSafe("items", items);
                    editor.apply();
                }
                if (emptyBefore) {
                    scheduleRefresh(null);
                }
            }
            LinkedList<KeyValue> filesToSend = new LinkedList<>();
            boolean otheritems = false;
            Set<String> keys = dataMap.keySet();
            String sharedKeys = "";
            int i = 0;
            HashMap<String, String> deleted = new HashMap<String, String>();
            for (String key : keys) {
                if(i++<7)sharedKeys+=" "+key;
                Object item;
                if (dataMap != null)
                    item = dataMap.get(key);
                else
                    break;
                // A null value means removal. Image keys delete their png, and only when it
                // resolves inside filesDir; any other key removes its stored value.
                if(item==null){
                    if(key.startsWith("wear_") || key.endsWith(".png")){
                        if(filesDir==null) filesDir = getFilesDir();
                        File f = new File(filesDir,key+ (key.endsWith(".png")?"":".png"));
                        if(isInFilesDir(f) && f.exists()) f.delete();
                    }else{
                        editor.removeKey(key + contactId);
                    }
                }else if (key.equals("update_tile")) {
                    // An Integer selects which tile timers to reset; any other value is treated as
                    // 1.
                    if (item instanceof Integer) {
                        updateNextUpdateTimes(context, prefs, (int) item);
                    }else {
                        updateNextUpdateTimes(context, prefs, 1);
                    }
                } else if (key.startsWith("myth")) {
                    otheritems = syncItem(deleted,key,item,editor) || otheritems;
                } else if ((key.startsWith("wear_")) && item instanceof String) {
                    if(filesDir == null)filesDir = getFilesDir();
                    File f = new File(filesDir, key+(key.endsWith(".png")?"":".png"));
                    if (isWear || !f.exists()) {
                        filesToSend.add(new KeyValue(key, dataMap.getString(key)));
                    }
                } else if (item instanceof Boolean) {
                    editor.putBooleanSafe(key + contactId, dataMap.getBoolean(key, false));
                } else if (item instanceof Integer) {
                    editor.putIntSafe(key + contactId, dataMap.getInt(key, 0));
                } else if (item instanceof Float) {
                    editor.putFloatSafe(key + contactId, dataMap.getFloat(key, 0));
                } else if (item instanceof String) {
                    editor.putStringSafe(key + contactId, dataMap.getString(key, null));
                } else if (item instanceof String[]) {
                    HashSet<String> set = new HashSet<String>(Arrays.asList(dataMap.getStringArray(key)));
                    // The key names a side by its boolean. Example: on the watch
                    // "delThemeBubblestrue" is a delete order for its own bubbles, so the files
                    // and theme keys of each id are removed here, and the set is still stored.
                    if(key.equals("delThemeBubbles"+isWear)){
                        // delete files
                        for (String id : set){
                            deleteFile("wear_"+id+".png");
                            deleteFile("icon"+id+".png");
                            for (String prefix:SharedUtils.themeKeyPrefixes)
                                editor.removeKey(prefix+id);
                        }
                    }else if(key.equals("delThemeBubbles"+(!isWear))){
                        HashSet<String> replace = new HashSet<>(prefs.getStringSet(key,new HashSet<String>()));
                        for (String id : set){
                            replace.remove(id);
                        }
                        set = replace;
                    }
                    editor.putStringSetSafe(key + contactId, set);
                } else if (item instanceof Long) {
                    // timeStamp is only used for the freshness check in onDataChanged and is never
                    // stored.
                    if (!key.equals("timeStamp")) {
                        if (!key.startsWith("piece_") || syncLongPiece(key, dataMap.getLong(key, 0), editor)) {
                            editor.putLongSafe(key + contactId, dataMap.getLong(key, 0));
                        }
                    }
                } else if (item instanceof Asset) {
                    // Only "wear_=" assets update the piece bookkeeping; any asset at all triggers
                    // the download pass.
                    if (key.startsWith("wear_=")) {
                        otheritems = syncItem(deleted, key, item,editor) || otheritems;
                    }
                    otheritems = true;
                }
            }
            // Sent once after the loop, however many pieces were applied.
            if(pendingNotify) sendBgUpdate(false);
            // A reply connection is needed for assets to download, icons to send, answers to send,
            // or a non-contact item to delete. Otherwise the edits are applied and the callback
            // runs at once.
            if(otheritems || !filesToSend.isEmpty() || !deleted.isEmpty() || (uri!=null && contactId.isEmpty())) {
                final boolean otheritems2 = otheritems;
                // Everything that needs the data-layer client happens inside this callback, which
                // reads sender.client.
                sender = new WearSync(context, new Runnable() {
                    @Override
                    public void run() {
                        boolean otheritemsPart2 = otheritems2;
                        if (otheritemsPart2 && dataMap != null) {
                            Set<String> keys = dataMap.keySet();
                            InputStream assetInputStream;
                            FileOutputStream fos;
                            File outFile;
                            if(filesDir == null)filesDir = getFilesDir();
                            int len;
                            byte[] buffer;
                            for (String key : keys) {
                                if (dataMap == null) break;
                                Object item = dataMap.get(key);
                                if(item instanceof Asset) {
                                    assetInputStream = null;
                                    fos = null;
                                    outFile = null;
                                    try {
                                        buffer = new byte[2048];
                                        // Each asset is written as key plus contactId, with ".png"
                                        // added unless the key already ends in png or jpg.
                                        outFile = new File(filesDir, key+contactId+ (key.endsWith(".png") || key.endsWith(".jpg")?"":".png"));
                                        // Skips any key whose canonical path leaves filesDir, for
                                        // example one containing "../".
                                        if (!isInFilesDir(outFile)) continue;
                                        assetInputStream = Wearable.DataApi.getFdForAsset(sender.client,(Asset) dataMap.getAsset(key)).await().getInputStream();
                                        // A key like "dir/name.png" needs its first-level folder;
                                        // only that one level is created.
                                        if(key.contains("/")){
                                            File dirFile = new File(filesDir,key.split("/")[0]);
                                            if(!dirFile.exists()) dirFile.mkdir();
                                        }
                                        if (outFile.exists()) {
                                            outFile.delete();
                                        }
                                        fos = new FileOutputStream(outFile);
                                        // Copies in 2048-byte chunks until read returns -1.
                                        while ((len = assetInputStream.read(buffer)) != -1) {
                                            fos.write(buffer, 0, len);
                                        }
                                        fos.flush();
                                        fos.close();
                                        fos = null;
                                        // When a background image arrives and its mode is already
                                        // non-zero, the mode is set to 1.
                                        if(key.equals("bg_arc.png") && prefs.getInt("bg_image_arc",0)!=0) {
                                            SafeEditor edit = prefs.edit();
                                            edit.putIntSafe("bg_image_arc", 1);
                                            edit.apply();
                                        } else if(key.equals("bg_fav.png") && prefs.getInt("bg_image_fav",0)!=0) {
                                            SafeEditor edit = prefs.edit();
                                            edit.putIntSafe("bg_image_fav", 1);
                                            edit.apply();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // On failure mid-write the stream is closed and the
                                        // partial file deleted; a failure before the stream opened
                                        // leaves any existing file untouched.
                                        if (fos != null) {
                                            try {
                                                fos.close();
                                            } catch (IOException ignored) {
                                            }
                                            outFile.delete();
                                        }
                                    } finally {
                                        if (assetInputStream != null) {
                                            try {
                                                assetInputStream.close();
                                            } catch (IOException ignored) {
                                            }
                                        }
                                    }
                                }

                            }
                            // One debounced refresh after all assets are written.
                            scheduleRefresh(null);
                        }

                        // The source item is removed and "/received" is sent; the other side's
                        // handleMessage turns that into the "phoneWear_uri_deleted" local
                        // broadcast.
                        sender.deleteUri(uri);
                        sender.sendPath("/received");

                        // The reply starts with a reset_data_map marker. Two passes put all
                        // "mytheme" keys before the rest. Null values become the named file from
                        // filesDir as a BitmapDrawable, and strings go as is. It is sent on the
                        // "myth#" path that the other side routes back into ThemeSyncTask.
                        if (!deleted.isEmpty()) {
                            sender.setItem(new KeyValue("reset_data_map", null));
                            if(filesDir == null)filesDir = getFilesDir();
                            for (boolean pass : new boolean[]{true,false}) {
                                for (String key : deleted.keySet()) {
                                    if (key.startsWith("mytheme")==pass) {
                                        String del = deleted.get(key);
                                        if (del == null) {
                                            sender.putItem(key, new BitmapDrawable(getResources(), filesDir + "/" + key));
                                        } else {
                                            sender.putItem(key, del);
                                        }
                                    }
                                }
                            }
                            sender.syncPath((isWear ? "/wear_status" : "/status") + "myth#",new Runnable(){public void run() {
                                finishSync();
                            }});
                        } else if (!filesToSend.isEmpty()) {
                            final PackageManager packageMan = getPackageManager();
                            sender.setItem(new KeyValue("reset_data_map", null));
                            Drawable drawable;
                            for (KeyValue s : filesToSend) {
                                // The watch builds real icons. The settings entry uses a bundled
                                // resource, a "mytheme" value loads "<key>.png" from filesDir, and
                                // any other value is a package whose activity is the key minus
                                // "wear_". Example: "wear_com.x.Main" with "com.x" uses
                                // ComponentName("com.x", "com.x.Main").
                                if (isWear) {
                                    try {
                                        if (s.key.contains("bubbles.Setting")) {
                                            Bitmap bm = BitmapFactory.decodeResource(getResources(), DrawableIds.settingsIcon);
                                            drawable = new BitmapDrawable(getResources(), bm);
                                        } else if ("mytheme".equals(s.value)) {
                                            if(filesDir == null)filesDir = getFilesDir();
                                            drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(filesDir + "/" + s.key + ".png"));
                                        } else {
                                            drawable = packageMan.getActivityIcon(new ComponentName((String) s.value, s.key.substring(5)));
                                            if (!(drawable instanceof BitmapDrawable)) {
                                                Bitmap myLogo = WearSync.toBitmap(drawable);
                                                drawable = new BitmapDrawable(getResources(), myLogo);
                                            }
                                        }
                                        sender.setItem(new KeyValue(s.key, drawable));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // The phone sends the entries unchanged as a request for these
                                    // icons.
                                    sender.setItem(s);
                                }
                            }
                            // The watch answers on "/wear_icons_rec" and the phone asks on
                            // "/wear_icons_req", matching the branches in onDataChanged that
                            // handle each on the other side.
                            sender.syncPath(isWear ? "/wear_icons_rec" : "/wear_icons_req",new Runnable(){public void run(){
                                finishSync();
                            }});
                        }else{
                            finishSync();
                        }
                    }
                });
                editor.apply();
            }else{
                editor.apply();
                finishSync();
            }
            return null;
        }
    }

    @SuppressLint("MissingPermission")
    void handleMessage(SafePrefs settings,String message){
        boolean vibrate=false;
        if (message.equals("/start_launcher")){
            ComponentName n = new ComponentName(getPackageName(), "dyna.logix.bookmarkbubbles.DraWearService");
            Intent i = new Intent();
            i.setComponent(n);
            i.putExtra("show",true);
            SharedUtils.startServiceCompat(context,i);
            vibrate = true;
        }else if(message.startsWith("/phoneDAck")){
            try{
                // The text after the ten characters of "/phoneDAck" is the link being
                // acknowledged; it clears the pending delayed link only when it matches.
                if(message.substring(10).equals(settings.getString("delayedLocalHTTP",""))){
                    SafeEditor edit = settings.edit();
                    edit.removeKey("delayedLocalHTTP");
                    edit.apply();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if(message.startsWith("/phoneDLink")){
            try{
                // After the eleven characters of "/phoneDLink" come 13 digits of send time in
                // milliseconds, then the link. A short or non-numeric message throws and is
                // caught.
                final long time = Long.parseLong(message.substring(11,24));
                final String link = message.substring(24);
                // The link is opened only within 5000 ms of the send time. Its acknowledgement
                // goes back as "/phoneDAck" plus the link, which the other side's branch above
                // consumes.
                if(System.currentTimeMillis()<time+5000){
                    SharedUtils.startServiceCompat(this,new Intent(context,CallURL.class).putExtra("url_link",link));
                    linkSender = new WearSync(context, new Runnable(){
                        @Override
                        public void run() {
                            linkSender.sendPath("/phoneDAck"+link);
                        }
                    });
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if(message.startsWith("/phoneLink")){
            SharedUtils.startServiceCompat(this,new Intent(context,CallURL.class).putExtra("url_link",message.substring(10)));
        }else if(message.startsWith("/shortcut")){
            try {
                // The text after "/shortcut" selects a stored intent under "pn_<name>" in the app
                // preferences.
                context.startActivity(CallURL.decodeIntent(SafePrefs.ofApp(context).getString("pn_"+message.substring(9), "")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(message.startsWith("/phoneApp!")){
            // The message is "/phoneApp!<package>!<class>". Each failure falls back in turn: the
            // launcher intent, a plain explicit intent, the package's launch intent, then the
            // store page for the package.
            String[] values = message.split("!");
            try {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.setClassName(values[1], values[2]);
                i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Intent i = new Intent();
                    i.setClassName(values[1], values[2]);
                    i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                } catch (Exception e2) {
                    try {
                        Intent i = context.getPackageManager().getLaunchIntentForPackage(values[1]);
                        i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    } catch (Exception e3) {
                        e3.printStackTrace();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + values[1])).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setPackage("com.android.vending"));
                        } catch (Exception e4) {
                            e4.printStackTrace();
                        }
                    }
                }
            }
        }else if(message.startsWith("/activate")){
            sendBroadcast(new Intent("tasker").putExtra("message",message).setPackage(getPackageName()));
        }else if(message.startsWith("/start_")){
            if(isWear)ensureContactSizes(settings);
            try {
                // The exact "/start_contacts" opens the contacts screen of this side, and any
                // other "/start_" message opens this side's settings or welcome screen. A missing
                // class is caught.
                Intent i = new Intent(this,Class.forName(message.equals("/start_contacts")?(isWear?"dyna.logix.bookmarkbubbles.ContactActivity":"dyna.logix.bookmarkbubbles.ListWearContactsActivity"):(isWear?"dyna.logix.bookmarkbubbles.wear.SettingsActivity":"dyna.logix.bookmarkbubbles.drawer.WelcomeActivity")));
                i.putExtra("auto_start",false)
                        .putExtra("widget",  2147483547)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME)
                        .putExtra("go",message.equals("/start_settings_wear")?-2:-1).putExtra("wear_order",true);
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
            vibrate = true;
        }else if(message.startsWith("/dial_") || message.endsWith("_bubble")){
            ComponentName n = new ComponentName(getPackageName(), "dyna.logix.bookmarkbubbles.WearDialService");
            Intent i = new Intent();
            i.setComponent(n);
            i.putExtra("message",message);
            SharedUtils.startServiceCompat(this,i);
        }else if(message.equals("/assign_button")){
            try {
                Intent myIntent = new Intent();
                myIntent.setAction("com.google.android.clockwork.settings.BUTTON_SETTINGS");
                myIntent.setPackage("com.google.android.apps.wearable.settings");
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(myIntent);
                vibrate = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(message.equals("/received")){
            broadcastManager.sendBroadcast(new Intent("phoneWear_uri_deleted"));
        } else if(message.startsWith("/packs_")){
            SafeEditor edit = settings.edit();
            // The pack list after "/packs_" is kept only when it contains a comma; otherwise "" is
            // stored.
            edit.putStringSafe("packs_on_wear", message.contains(",")?message.substring("/packs_".length()):"");
            edit.apply();
            broadcastManager.sendBroadcast(new Intent("packs_on_wear"));
        } else if(message.equals("/resend")){
            SafeEditor edit = settings.edit();
            edit.putBooleanSafe("invalidate_all",true);
            edit.apply();
            ComponentName n = new ComponentName(getPackageName(), "dyna.logix.bookmarkbubbles.WearDialService");
            Intent i = new Intent();
            i.setComponent(n);
            i.putExtra("message","/dial_send");
            SharedUtils.startServiceCompat(this,i);
        }else if(message.equals("/req_overlay")){
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(message.equals("/msg_call_ok")){
            Intent i = new Intent("dyna.logix.bookmarkbubbles_update_contacts");
            i.putExtra("/msg_call_ok",true);
            broadcastManager.sendBroadcast(i);
        }else if(message.equals("/msg_call_failed")){
            // The toast work is posted through handler so it runs on the looper thread, not the
            // caller's.
            handler.post(new Runnable(){
                @Override
                public void run() {
                    ToastCompat.makeTextResourceWithIcons(getApplicationContext(), StringIds.callFailed, 0, DrawableIds.errorIcon).cancel();
                }
            });

        }else if(message.equals("/msg_call_permission")){
            handler.post(new Runnable(){
                @Override
                public void run() {
                    ToastCompat.makeTextResourceWithIcons(getApplicationContext(), StringIds.callPermission, 1, DrawableIds.errorIcon).cancel();
                    try {
                        Intent intent = new Intent(context, ConfirmationActivity.class);
                        intent.putExtra("android.support.wearable.activity.extra.ANIMATION_TYPE", 2);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }else if(message.equals("/msg_ok")){
            handler.post(new Runnable(){
                @Override
                public void run() {
                    ToastCompat.makeTextResourceWithIcons(getApplicationContext(), StringIds.messageSent, 0, DrawableIds.okIcon).cancel();
                }
            });
            Intent i = new Intent("dyna.logix.bookmarkbubbles_update_contacts");
            i.putExtra("/msg_ok",true);
            broadcastManager.sendBroadcast(i);
        }else if(message.equals("/msg_failed")){
            handler.post(new Runnable(){
                @Override
                public void run() {
                    ToastCompat.makeTextResourceWithIcons(getApplicationContext(), StringIds.messageFailed, 0, DrawableIds.errorIcon).cancel();
                }
            });
        }else if(message.equals("/gmail_failed")){
            handler.post(new Runnable(){
                @Override
                public void run() {
                    ToastCompat.makeTextResource(getApplicationContext(), StringIds.gmailFailed, 1).cancel();
                }
            });
        }else if(message.equals("/hide_tray") || message.equals("/show_tray")){
            // Tray show or hide is forwarded only while the overlay is in use.
            if(settings.getInt("edge",1)!=0 || settings.getBoolean("watch_face_active",false)){
                ComponentName n = new ComponentName(getPackageName(), "dyna.logix.bookmarkbubbles.DraWearService");
                Intent i = new Intent();
                i.setComponent(n);
                i.putExtra(message.equals("/hide_tray")?"disable":"enable",true);
                SharedUtils.startServiceQuietly(context,i);
            }
        }else if(message.equals("/force_battery_read") || message.equals("/force_sunset_read")){
            // Sends the package-replaced style broadcast to this package before asking
            // BatteryMonitor, passing the message itself as a boolean extra.
            sendBroadcast(new Intent("dyna.ins").putExtra("action", "android.intent.action.MY_PACKAGE_REPLACED").putExtra("package", getPackageName()).setPackage(getPackageName()));
            ComponentName n = new ComponentName(getPackageName(), "dyna.logix.bookmarkbubbles.BatteryMonitor");
            Intent i = new Intent();
            i.setComponent(n);
            i.putExtra(message,true);
            SharedUtils.startServiceCompat(this,i);
        }else if(message.startsWith("/fetch_")){
            // The forced variant first records got_apps_from_phone; every "/fetch_" message then
            // goes to AppSenderService as a boolean extra named by the message.
            if(message.equals("/fetch_wear_apps_force")){
                SafeEditor edit = settings.edit();
                edit.putBooleanSafe("got_apps_from_phone",true);
                edit.apply();
            }
            ComponentName n = new ComponentName(getPackageName(), "dyna.logix.bookmarkbubbles.AppSenderService");
            Intent i = new Intent();
            i.putExtra(message,true);
            i.setComponent(n);
            try{
                SharedUtils.startServiceCompat(context,i);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if(message.equals("/get_location_permission")){
            try {
                Intent intent = new Intent(this, Class.forName("dyna.logix.bookmarkbubbles.util.GetLocationPermission"));
                intent.putExtra("sun_activity", true).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            vibrate = true;
        }else if(message.equals("/open_noti_settings")){
            try {
                startActivity(new Intent(this,Class.forName("dyna.logix.bookmarkbubbles.util.NotificationBubble"))
                        .setFlags( Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } catch (Exception e) {
                e.printStackTrace();
            }
            vibrate = true;
        }else if(message.startsWith("/cast_")){
            broadcastManager.sendBroadcast(new Intent(message));
        }else if(message.startsWith("/myth")){
            launchThemes(context,message);
        }else if(message.equals("/clear_wear_colors")){
            SafeEditor edit = settings.edit();
            // The regenerate flags are stored before the debounced refresh is scheduled.
            edit.putBooleanSafe("regenerate_colors", true);
            edit.apply();
            scheduleRefresh(null);
        }
        else if(message.equals("/clear_wear_sizes")){
            SafeEditor edit = settings.edit();
            edit.putBooleanSafe("regenerate_sizes", true);
            edit.apply();
            scheduleRefresh(null);
        }else if (message.equals("/clear_all_contacts")){
            // Icon files of the listed contacts are deleted before the contact preferences are
            // cleared, since the list is gone afterwards.
            SafePrefs pref = new SafePrefs(getSharedPreferences("dyna.logix.bookmarkbubbles_contact_prefs", 0));
            File f;
            for(String item: pref.getStringSet("items",new HashSet<String>())){
                f = new File(getFilesDir()+"/icon"+item+".png");
                if(f.exists()) f.delete();
            }
            SafeEditor contactEditor = pref.edit();
            contactEditor.clearAll();
            contactEditor.apply();
        }
        if(vibrate && settings.getBoolean("vibrate",true))
            SharedUtils.vibrate(context,50);
    }

    /**
     * True on the watch; set in onCreate and again for each data batch.
     */
    boolean isWear;

    /**
     * Seeds the contacts bubble size only when absent, so a value already stored is kept.
     */
    private void ensureContactSizes(SafePrefs settings){
        if(!settings.contains("size.dyna.logix.bookmarkbubbles.ContactActivity")){
            SafeEditor edit = settings.edit();
            edit.putFloatSafe("size.dyna.logix.bookmarkbubbles.ContactActivity", -5);
            edit.apply();
        }
    }

    /**
     * Shared instance, so removeCallbacks can cancel a pending debounced refresh.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            sendRefresh(null);
        }
    };

    /**
     * Cancels any pending debounced refresh first, so an immediate refresh replaces a scheduled
     * plain one rather than adding a second.
     */
    private void sendRefresh(String action){
        handler.removeCallbacks(refreshRunnable);
        ComponentName n = new ComponentName(getPackageName(), "dyna.logix.bookmarkbubbles.DraWearService");
        Intent i = new Intent();
        i.setComponent(n);
        i.putExtra("refresh",true);
        i.putExtra("keep_panel",true);
        if(action !=null)i.putExtra(action,true);
        SharedUtils.startServiceQuietly(context,i);
    }

    /**
     * With no action, each call restarts a 2000 ms timer. Several calls within two seconds
     * therefore lead to one refresh two seconds after the last. With an action, the refresh is
     * sent at once.
     */
    private void scheduleRefresh(String action){
        if(action ==null){
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 2000);
        }else sendRefresh(action);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // The message path is the whole message.
        String message = messageEvent.getPath();
        SafePrefs prefs = SafePrefs.ofDefault(this);

        handleMessage(prefs,message);
    }

    /**
     * Passes the command to the themes screen by local broadcast when it has a receiver; otherwise
     * the broadcast returns false and the screen is started in a new task with the same intent. A
     * missing class is caught.
     */
    public static void launchThemes(Context context,String action) {
        try {
            Intent i = new Intent(context, Class.forName("dyna.logix.bookmarkbubbles.MyThemes"));
            i.setAction("MyThemes");
            i.putExtra("command",action);
            if (!LocalBroadcastManager.getInstance(context).sendBroadcast(i)) {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Context context;

    /**
     * Asks the stand plugin to fetch its data; a failed start is caught.
     */
    void startStandPlugin() {
        Intent i = new Intent();
        i.setComponent(new ComponentName(getPackageName(), "dyna.logix.bookmarkbubbles.plugin_stand"));
        i.putExtra("fetch_data", true);
        try {
            SharedUtils.startServiceCompat(context, i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    void deleteLocalFile(String fileName){
        if(filesDir==null)filesDir = getFilesDir();
        File f = new File(filesDir, fileName);
        if (f.exists())
            f.delete();
    }

    /**
     * Held in a field so its callback can call it back; each delayed link replaces the previous
     * one.
     */
    WearSync linkSender;
    private File filesDir = null;

    /**
     * Compares canonical paths against filesDir plus a separator, so a sibling folder such as
     * "files2" does not count as inside. An I/O error counts as outside. filesDir must be set
     * before the call.
     */
    private boolean isInFilesDir(File f) {
        try {
            String base = filesDir.getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The "circles" value is cleared first. Then the open contacts screen is told to update, or,
     * when no receiver is registered, the screen is started.
     */
    void openContacts(){
        SafeEditor contactPrefs = new SafePrefs( getSharedPreferences("dyna.logix.bookmarkbubbles_contact_prefs", 0)).edit();
        contactPrefs.removeKey("circles");
        contactPrefs.apply();
        if (!broadcastManager.sendBroadcast(new Intent("dyna.logix.bookmarkbubbles_update_contacts"))) {
            try {
                startActivity(new Intent().setComponent(new ComponentName(getPackageName(), "dyna.logix.bookmarkbubbles.ContactActivity")).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Sends a message path to the phone once the data layer has a node (the overlay's pending
    // request, e.g. a theme update).
    public static void sendMessage(Context context, final String path) {
        WearSync.connect(context, new WearSync.ClientCallback() {
            @Override
            public void onConnected(WearSync sync) {
                sync.sendMessage(path);
            }
        });
    }

    /**
     * Works only above SDK 24 and only when at least one tile has a last-update record. type below
     * 2 resets the favourites tile and type above 0 the main tile, so 0 means favourites only, 1
     * both and 2 the main tile only. The next update time is set to now, then a refresh broadcast
     * is sent.
     */
    public static void updateNextUpdateTimes(Context context,SafePrefs prefs,int type) {
        if (Build.VERSION.SDK_INT > 24) {
            boolean hasFav = prefs.contains("last_update_favtile");
            boolean hasTile = prefs.contains("last_update_tile");
            if (hasFav || hasTile) {
                SafeEditor edit = prefs.edit();
                if (hasFav && type < 2)
                    edit.putLongSafe("next_update_favtile", System.currentTimeMillis());
                if (hasTile && type > 0)
                    edit.putLongSafe("next_update_tile", System.currentTimeMillis());
                edit.apply();
                context.sendBroadcast(new Intent("bbc_set").setData(Uri.fromParts("refresh", "", null)));
            }
        }
    }

}
