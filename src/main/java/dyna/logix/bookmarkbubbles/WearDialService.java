/*
 * Background service that carries out requests arriving from the watch as a "message" string
 * extra. onStartCommand routes each command: a /tasker_ prefix fires a Tasker task; a _bubble
 * suffix toggles a phone setting (ringer, find-phone, Bluetooth, hotspot or Wi-Fi); any other
 * message containing an underscore is split and run by ContactActionRunner. Each route replaces
 * the shared messenger with a new WearSync whose Runnable reports the result to the watch. The
 * fields prefs, service, handler, appName and receiver are shared with ContactActionRunner,
 * AuthTokenCallback, SmsResultReceiver and SendMessageTask. Contact commands end in sendContacts,
 * which pushes the contact list and stops the command in the callback of its /status sync.
 */
package dyna.logix.bookmarkbubbles;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.ContactInfo;
import dyna.logix.bookmarkbubbles.shared.KeyValue;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.Does;
import dyna.logix.bookmarkbubbles.util.ContactLoader;
import dyna.logix.bookmarkbubbles.util.GetDoNotDisturbPermission;
import dyna.logix.bookmarkbubbles.util.HotspotUtil;
import dyna.logix.bookmarkbubbles.util.LauncherConstants;
import dyna.logix.bookmarkbubbles.util.MailSender;
import dyna.logix.bookmarkbubbles.util.TaskerIntent;

import java.util.List;

/**
 * background service handling the requests that come from the watch
 */

public class WearDialService extends Service {
    /**
     * Text of the "app" extra for the current contact command. It is used as the SMS text and
     * passed to MailSender; the email path truncates a copy of it.
     */
    String appName;
    /**
     * Status code shared between a toggle and the WearSync runnable that reports it. The ringer,
     * hotspot and Wi-Fi branches set it before creating that runnable.
     */
    private int ringerState;
    /**
     * Reloaded for every command in onStartCommand, before any handler reads it.
     */
    SafePrefs prefs;
    /**
     * Created in onCreate on the main thread, so posted toasts and delayed Wi-Fi retries run
     * there.
     */
    Handler handler;
    /**
     * Replaced by each command. Callbacks such as showGmailAuthNotification and sendContacts use
     * whichever instance was set last.
     */
    WearSync messenger;
    /**
     * Set to this in onStartCommand and used as the Context by helpers and inner classes.
     */
    Service service;
    /**
     * Holds the pending SMS result receiver so it can unregister itself.
     */
    BroadcastReceiver receiver = null;
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Whether the service is in the foreground, as tracked by BubbleHelper on start and on
     * destroy.
     */
    boolean foreground=false;

    @Override
    @SuppressLint("MissingPermission")
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        service = this;
        // A null intent arrives when the system restarts a sticky service after killing it, and
        // there is nothing to do then.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        if(intent.hasExtra("foreground"))
            foreground = BubbleHelper.showApi26Hint(foreground,this);
        String message = intent.getStringExtra("message");
        // Loaded before the routing below because the bubble and contact handlers read it.
        prefs = SafePrefs.ofDefault(service);
        
        // Example routing: "/tasker_5" runs saved Tasker entry 5, and a message ending in
        // "wifi_bubble" toggles Wi-Fi. Both stop the command right after the handler returns.
        if (message.startsWith("/tasker_")) {
            handleTasker(message);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        if (message.endsWith("_bubble")) {
            handleBubble(message);
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        appName = intent.hasExtra("app") ? intent.getStringExtra("app") : "";
        // A contact command needs at least one underscore so the action lands in parts[1].
        if (!message.contains("_")) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String[] parts = message.split("_");
        // WearSync receives the runner, and the command is stopped by the runner or its callbacks,
        // so START_STICKY is returned instead of stopping here.
        messenger = new WearSync(this, new ContactActionRunner(this, parts, startId));
        return START_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * handles tasks sent from the watch
     * sorts of things we can do from the main screen are:
     *  changing ringer mode, bluetooth, etc...
     * @param message to parse keyMessage
     */
    private void handleBubble(String message) {
        int sdkVersion = Build.VERSION.SDK_INT;
        try {
            if (message.endsWith("ringmode_bubble")) {
                try {
                    if(sdkVersion>=23) {
                        final NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Without notification-policy access, a notification (id 24) leads to the
                        // permission screen, or that screen is opened directly if building the
                        // notification fails. The ringer toggle below is still attempted.
                        if(!notificationManager.isNotificationPolicyAccessGranted()) { //test if we already have permission
                            try{
                                final NotificationManager m = BubbleHelper.getErrorNotificationManager(service);
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "error");
                                builder.setContentTitle(getText(R.string.permission));
                                builder.setContentIntent(PendingIntent.getActivity(service, 24,
                                        new Intent(service, GetDoNotDisturbPermission.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME)
                                        , PendingIntent.FLAG_UPDATE_CURRENT));
                                builder.setContentText(service.getString(R.string.permission_access_notification));
                                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                                bigTextStyle.bigText(service.getString(R.string.permission_access_notification));
                                builder.setStyle(bigTextStyle);
                                builder.setSmallIcon(R.drawable.toggle_ringmode_silent);
                                m.notify(24, builder.build());
                            }catch(Exception e){
                                startActivity(new Intent(getApplicationContext(), GetDoNotDisturbPermission.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        }
                    }
                    final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // Cycles normal to vibrate (state 1), vibrate to silent (state 0) and silent
                    // to normal (state 2). The state sent to the watch names the new mode.
                    switch (audioManager.getRingerMode()) {
                        case AudioManager.RINGER_MODE_SILENT:
                            if (sdkVersion >= 21) {
                                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            }
                            ringerState = 2;
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            ringerState = 0;
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            ringerState = 1;
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                            break;
                    }
                    messenger = new WearSync(this, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SafePrefs prefs = SafePrefs.ofApp(service);
                                // The update key comes from the bubble's size preference divided
                                // by ten. Example: size 35 gives "update_cloud3".
                                messenger.putItem("update_cloud" + Math.abs(prefs.getInt("size.ringmode_bubble", 0) / 10), 1);
                                messenger.sendItem(new KeyValue("ring_mode_status", ringerState));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (message.endsWith("phone2_bubble")) {
                // Runs when find-phone is enabled (default true) or a fully-charged alert is
                // pending. The alert flag is then cleared and synced to the watch.
                if (prefs.getBoolean("find_phone", true) || prefs.getBoolean("fully_charged", false)) {
                    Intent findPhone = new Intent(this, FindMyPhoneActivity.class);
                    findPhone.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    findPhone.putExtra("fully_charged", prefs.getBoolean("fully_charged", false));
                    startActivity(findPhone);

                    messenger = new WearSync(this, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                BubbleHelper.saveBoolAndNotify(prefs, messenger, "fully_charged", false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } else {
                    // Toasts are posted to the main-thread handler.
                    handler.post(new ToastRunnable(this, R.string.find_my_phone_disabled, Toast.LENGTH_LONG));
                }
            } else if (message.endsWith("bt_bubble")) {
                messenger = new WearSync(this, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Bluetooth state is read inside the runnable, and bt_status is 0 when
                            // it was on and 1 when off. The adapter is flipped only in the /status
                            // sync callback, after the status item was set.
                            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                            final boolean enabled = adapter.isEnabled();
                            SafePrefs prefs = SafePrefs.ofApp(service);
                            messenger.putItem("update_cloud" + Math.abs(prefs.getInt("size.bt_bubble", 0) / 10), 1);
                            messenger.setItem(new KeyValue("bt_status", enabled ? 0 : 1));
                            messenger.syncPath("/status", new Runnable() {
                                @Override
                                public void run() {
                                    if (enabled) adapter.disable();
                                    else adapter.enable();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (message.endsWith("hotspot_bubble")) {
                // 0 when the hotspot was on before the toggle, 71 when it was off. A false return
                // from toggleHotspot shows a toast.
                ringerState = HotspotUtil.isHotspotEnabled(service) ? 0 : 71;
                if(!HotspotUtil.toggleHotspot(service))
                    handler.post(new ToastRunnable(this, R.string.oreo_hotspot, Toast.LENGTH_LONG));
                messenger = new WearSync(this, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final SafePrefs prefs = SafePrefs.ofApp(service);
                            messenger.putItem("update_cloud" + Math.abs(prefs.getInt("size.hotspot_bubble", 0) / 10), 1);
                            messenger.sendItem(new KeyValue("hotspot_status", ringerState));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (message.endsWith("wifi_bubble")) {
                final WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // There are three cases. If Wi-Fi and the hotspot are both off and the hotspot
                // preference is set, the hotspot is turned on (state 71). A running hotspot is
                // turned off and Wi-Fi enabled (state 2). Otherwise Wi-Fi is flipped, giving 0
                // when it was on and 2 when off.
                if (!wifi.isWifiEnabled()
                        && !HotspotUtil.isHotspotEnabled(service)
                        && prefs.getBoolean("hotspot", false)) {
                    if(!HotspotUtil.toggleHotspot(service))
                        handler.post(new ToastRunnable(this, R.string.oreo_hotspot, Toast.LENGTH_LONG));
                    ringerState=71;
                } else if (HotspotUtil.isHotspotEnabled(service)) {
                    if(!HotspotUtil.toggleHotspot(service))
                        handler.post(new ToastRunnable(this, R.string.oreo_hotspot, Toast.LENGTH_LONG));
                    setWifiEnabled(wifi, true);
                    // The enable request is sent again 5000 ms later, and once more from the
                    // report runnable when the state is 2.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setWifiEnabled(wifi, true);
                        }
                    },5000);
                    ringerState=2;
                } else {
                    ringerState = wifi.isWifiEnabled() ? 0 : 2;
                    setWifiEnabled(wifi, !wifi.isWifiEnabled());
                }

                messenger = new WearSync(this, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SafePrefs prefs = SafePrefs.ofApp(service);
                            messenger.putItem("update_cloud" + Math.abs(prefs.getInt("size.wifi_bubble", 0) / 10), 1);
                            messenger.sendItem(new KeyValue("wifi_status", ringerState));
                            if (ringerState == 2)
                                setWifiEnabled(wifi, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * handles tasks sent from the watch
     * @param message the string indicating the requested action
     */
    private void handleTasker(String message) {
        String tasker_thime = getString(R.string.tasker_error)+" (";
        try {
            // Example: "/tasker_5" gives id "5" and the preference key "activity5". Field 1 of the
            // saved value is used as the Tasker task name. With no entry, the default "5:?:0"
            // yields "?".
            String id = message.split("_")[1];
            //grab the tasker action saved on the phone
            SafePrefs wearAppsPrefs = new SafePrefs(getSharedPreferences("dyna.logix.bookmarkbubbles_wear_apps_prefs", Context.MODE_PRIVATE));
            String tasker_action =
                    wearAppsPrefs.getString("activity" + id,id + ":?:0");
            if(TaskerIntent.getStatus(service).equals(TaskerIntent.TaskerStatus.OK)) {
                Intent taskerIntent = new TaskerIntent(tasker_action.split(":")[1]);
                service.sendBroadcast(taskerIntent);
            }else{
                // When Tasker is not ready, its status is appended to the error text and shown as
                // a toast.
                tasker_thime +="status: "+TaskerIntent.getStatus(service)+")";
                handler.post(new ToastRunnable(this, tasker_thime, Toast.LENGTH_LONG));
            }
        }catch(Exception e){
            // Any failure appends the exception message to the error text. An example is
            // "/tasker_" with nothing after it, where index 1 is out of range.
            tasker_thime=tasker_thime+e.getMessage()+")";
            e.printStackTrace();
            handler.post(new ToastRunnable(this, tasker_thime, Toast.LENGTH_LONG));
        }
    }

    /**
     * switches wifi; above API 28 this is delegated to the companion app,
     * or a notification explains the workaround if it is missing
     * @param wifi Manager for our wifi
     * @param b enable or disable
     */
    private void setWifiEnabled(WifiManager wifi, boolean b) {
        // Above API 28, apps targeting newer releases cannot switch Wi-Fi through WifiManager. The
        // request is broadcast to the companion package when isPackageNewer accepts its version;
        // otherwise notification 26 links to the workaround text.
        if(Build.VERSION.SDK_INT > 28){
            if(BubbleHelper.isPackageNewer(service,"dyna.logix.summary",399))
                sendBroadcast(new Intent("dyna.wifi").setPackage("dyna.logix.summary").putExtra("enable",b));
            else {
                NotificationManager m = BubbleHelper.getErrorNotificationManager(service);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "error");
                builder.setContentTitle(getText(R.string.title_wear_contacts_killed));
                builder.setContentIntent(PendingIntent.getActivity(service, 26, new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.wifi_workaround))), PendingIntent.FLAG_UPDATE_CURRENT));
                builder.setContentText(getString(R.string.v985_wifi_killed));
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(getString(R.string.v985_wifi_killed));
                builder.setStyle(bigTextStyle);
                builder.setSmallIcon(R.drawable.toggle_wifi_on);
                m.notify(26, builder.build());
            }
        }else
            wifi.setWifiEnabled(b);
    }

    class SendMessageTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled from AuthTokenCallback. startId is ended through sendContacts when the mail is
         * sent.
         */
        long rowId;
        String destination, message, defaultToken, account;
        Bundle authResult;
        int startId;

        /**
         *
         * @param id id within the bookmarks
         * @param defToken stored token, used if the auth result has none
         * @param _account gmail account name
         * @param authBundle Bundle coming from the gmail auth request
         * @param _startId start id of the service command
         */
        public SendMessageTask(long id, String _message, String _destination, String defToken, String _account, Bundle authBundle, int _startId) {
            rowId = id;
            destination = _destination;
            message = _message;
            defaultToken = defToken;
            account = _account;
            authResult = authBundle;
            startId = _startId;
        }

        @Override
        protected Void doInBackground(Void... devNull) {
            try {
                // "authtoken" is the key AccountManager uses for the token. A new token is saved
                // so the next request can invalidate it and fall back to it.
                String token = authResult.getString("authtoken");
                if (token != null) {
                    SafeEditor editor = prefs.edit();
                    editor.putStringSafe("token", token);
                    editor.apply();
                }
                BookmarkDatabase db = new BookmarkDatabase(service);
                try {
                    // The stored token is used when the auth result carried none.
                    new MailSender().sendMail(destination, appName, account, token == null ? defaultToken : token, message);
                    db.bumpBookmark(rowId,prefs,true);
                    messenger.sendPath("/msg_ok");
                    // sendContacts closes db and stops the command. On failure the database is
                    // closed here and the user is asked to sign in again.
                    sendContacts(db, startId);
                } catch (Exception e) {
                    e.printStackTrace();
                    db.close();
                    showGmailAuthNotification();
                }
            } catch (Exception e) {
                // Catches failures before the database is opened, such as a null auth result.
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * shows a notification asking the user to authenticate with gmail again
     */
    public void showGmailAuthNotification() {
        // The watch is told first, so it learns of the failure even if building the notification
        // throws.
        messenger.sendPath("/gmail_failed");
        try {
            final Intent intent = new Intent(service, ListWearContactsActivity.class);
            // The extras are go=-3 and the widget value Integer.MAX_VALUE - 100, the same value
            // sendContacts uses for the watch layout.
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME)
                    .putExtra("go", -3)
                    .putExtra("widget", Integer.MAX_VALUE - 100);
            NotificationManager m = BubbleHelper.getErrorNotificationManager(service);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "error");
            builder.setContentTitle(getText(R.string.authenticate));
            PendingIntent pendingIntent = PendingIntent.getActivity(service, 23, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            builder.setContentText(service.getString(R.string.gmail_auth));
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(service.getString(R.string.gmail_auth));
            builder.setStyle(bigTextStyle);
            builder.setSmallIcon(R.drawable.mail_alert);
            // Notifying again with id 23 replaces the earlier notification instead of stacking a
            // new one.
            m.notify(23, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted to handler so Toast.makeText runs on the main thread, whatever thread queued it.
     */
    class ToastRunnable implements Runnable {
        private final Context context;
        int duration;
        String text = "";

        ToastRunnable(Context c, int resid, int length) {
            context = c;
            // The resource is resolved when the runnable is built, through the service's
            // getString.
            text = getString(resid);
            duration = length;
        }
        ToastRunnable(Context c, String _text, int length) {
            context = c;
            text = _text;
            duration = length;
        }

        @Override
        public void run() {
            Toast.makeText(context, text, duration).show();
        }
    }

    void showCallNotification(long id, String caller) {
        PendingIntent pendingIntent;
        //hang up
        Intent wearIntent = new Intent(this, WearActionReceiver.class);
        wearIntent.putExtra("action", "end");
        pendingIntent = PendingIntent.getBroadcast(this, 71, wearIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action a =
                new NotificationCompat.Action.Builder(R.drawable.ic_hang_up, getString(R.string.touch_to_hang_up), pendingIntent).build();
        NotificationCompat.WearableExtender g = new NotificationCompat.WearableExtender();
        g.addAction(a);
        g.setContentAction(0);
        g.setCustomContentHeight(150);
        g.setContentIcon(R.drawable.ic_hang_up_small);
        // The bookmark's saved icon file becomes the watch background. decodeFile returns null
        // when the file is missing, which leaves no background.
        g.setBackground(BitmapFactory.decodeFile(this.getFilesDir() + "/icon" + id + ".png"));
        // getNotificationManager makes sure the "call" channel exists before a notification is
        // posted on it.
        NotificationManager m = getNotificationManager();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"call");
        builder.setSmallIcon(R.drawable.ic_hang_up);
        builder.setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.drawable.contacts));
        builder.setContentTitle(getResources().getString(R.string.touch_to_hang_up));
        builder.setContentText(getResources().getString(R.string.call_with) + caller);
        builder.addAction(R.drawable.ic_hang_up, getResources().getString(R.string.hang_up), pendingIntent); //add action (the hang up one)
        builder.extend(g);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setContentIntent(pendingIntent);
        m.notify(22, builder.build());
    }

    void showSmsNotification(){
        //switch 'send sms' to true
        SafeEditor editor = prefs.edit();
        editor.putBooleanSafe("enablesms", true);
        editor.apply();
        final NotificationManager m = BubbleHelper.getErrorNotificationManager(service);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "error");
        builder.setContentTitle(getText(R.string.permission));
        builder.setContentIntent(PendingIntent.getActivity(service, 25,
                new Intent(service, ListWearContactsActivity.class)
                        .putExtra("auto_start", false)
                        .putExtra("widget", Integer.MAX_VALUE - 100)
                        .putExtra("go", -1)
                        .putExtra("wear_order", true)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME)
                , PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setContentText(service.getString(R.string.enable_sms));
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(service.getString(R.string.enable_sms));
        builder.setStyle(bigTextStyle);
        builder.setSmallIcon(R.drawable.mail_alert);
        m.notify(25, builder.build());
    }

    NotificationManager getNotificationManager() {
        final NotificationManager m = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel with an existing id only updates it, so this can repeat on every
        // call. Failures are logged and the manager is returned anyway.
        if (LauncherConstants.isAndroid8Plus){
            try {
                String description = getString(R.string.wear_contacts) + " " + getString(R.string.call_contact) + ": " + getString(R.string.hang_up);
                NotificationChannel channel = new NotificationChannel("call", description, m.IMPORTANCE_HIGH);
                m.createNotificationChannel(channel);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return m;
    }

    /**
     * sends the contact list to the watch and stops the service once synced
     * @param db bookmark database, closed when done
     * @param startId start id of the service command
     */
    public void sendContacts(BookmarkDatabase db,  int startId){
        // Lays out the watch list for widget value Integer.MAX_VALUE - 100. That widget's variance
        // preference falls back to the global one, which defaults to 4.
        final List<Bookmark> bookmarks = db.layoutBookmarks(Integer.MAX_VALUE - 100, true, prefs.getInt("variance" + (Integer.MAX_VALUE - 100), prefs.getInt("variance", 4)), BubbleHelper.getMaxValue(Integer.MAX_VALUE - 100, null), false);
        // When invalidate_all is set, the watch is told to drop every contact before the new list
        // arrives.
        messenger.timestamped = prefs.getBoolean("invalidate_all", false);
        if (messenger.timestamped) {
            messenger.sendPath("/clear_all_contacts");
        }
        if (bookmarks != null) {
            for (int i = 0; i < bookmarks.size() - 1; i++) {
                long id = 0;
                String name;
                String total;
                try {
                    id = bookmarks.get(i).getId();
                    String link = bookmarks.get(i).getLink();
                    String[] link_parts = link.split(":");
                    String maybeNewKey = link_parts[1];
                    String old_ids = "";
                    Does details;
                    // follow the lookup key while the contact has been linked to another one
                    do {
                        old_ids += maybeNewKey + ",";
                        details = ContactLoader.getContactDetails(WearDialService.this.service, maybeNewKey);
                        if (!details.isLinked()) break;
                        maybeNewKey = ContactLoader.findLookupKey(WearDialService.this.service, link_parts[2], old_ids);
                    } while (maybeNewKey != null);
                    if (maybeNewKey != null && old_ids.length() > maybeNewKey.length() + 1) {
                        link_parts[1] = maybeNewKey;
                        db.setLink(id, TextUtils.join(":", link_parts));
                        link_parts[2] += " \ud83d\udd04";
                    }
                    name = link_parts[2];
                    // Capability codes come first, then the four numbers in a fixed order.
                    // Example: email plus mobile "555" gives "gms:null:null:555:null", since Java
                    // writes a null string as "null".
                    total = (details.email == null ? "" : "g")
                            + (details.mobile == null ? "" : "ms")
                            + (details.home == null ? "" : "hs")
                            + (details.work == null ? "" : "ws")
                            + (details.other == null ? "" : "os")
                            + ":" + details.other + ":" + details.home + ":" + details.mobile + ":" + details.work;

                } catch (Exception e) {
                    e.printStackTrace();
                    // A bookmark that fails to resolve is still sent, with "?" as its name and
                    // data.
                    name = "?";
                    total = "?";
                }
                // The icon is offered through the app's content provider under the bookmark id.
                messenger.addContact(new ContactInfo(id + "", name, total, bookmarks.get(i).getSize(), Uri.parse("content://dyna.logix.bookmarkbubbles.provider/icon" + id + ".png"), bookmarks.get(i).getOrder()));
            }
        }
        // invalidate_all is cleared and first_time_resend set to false only after a full resend.
        if (messenger.timestamped) {
            SafeEditor ed = prefs.edit();
            ed.putBooleanSafe("invalidate_all", false);
            ed.apply();
            messenger.setItem(new KeyValue("first_time_resend", false));
        }
        messenger.setItem(new KeyValue("color", prefs.getInt("color" + (Integer.MAX_VALUE - 100), 0)));
        // stopSelf and the restore_watch reset run in the /status sync callback, not immediately.
        messenger.syncPath("/status", new Runnable() {
            @Override
            public void run() {
                if (prefs.getInt("restore_watch", 0) > 0) {
                    SafeEditor editor = prefs.edit();
                    editor.putIntSafe("restore_watch", 0);
                    editor.apply();
                }
                stopSelf(startId);
            }
        });
        // Closed right after the sync is queued, because the callback does not use db.
        db.close();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so the handler binds to the main thread's looper.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        // BubbleHelper leaves the foreground state before the service is torn down.
        foreground = BubbleHelper.stopForegroundIfLast(foreground,this);
        super.onDestroy();
    }
}
