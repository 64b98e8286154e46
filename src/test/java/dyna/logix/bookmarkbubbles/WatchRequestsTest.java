package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.telephony.SmsManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.util.BroadCastReceiverService;
import dyna.logix.bookmarkbubbles.util.GetDoNotDisturbPermission;
import dyna.logix.bookmarkbubbles.util.GetLocationPermission;
import dyna.logix.bookmarkbubbles.util.GetPermission;
import dyna.logix.bookmarkbubbles.util.WeatherService;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Requests from the watch that WearDialService carries out on the phone: call, SMS, mail, find phone, toggles. */
@RunWith(RobolectricTestRunner.class)
public class WatchRequestsTest {
    /**
     * Passed as the fourth Bookmark argument for every contact bubble seeded here.
     */
    static final int WEAR_CONTACTS = Integer.MAX_VALUE - 100;
    Application app;
    SafePrefs prefs;
    /** What the watch's listener announces about contact actions ("/msg_ok", "/msg_call_ok"). */
    final List<String> watchNews = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = SafePrefs.ofDefault(app);
        // Installed before each test, so contact phone and email lookups hit the fake data.
        FakeContacts.install();
        // The receiver is on LocalBroadcastManager, so only in-process local broadcasts reach it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Only the extra keys are kept, not their values; tests check for keys such as
                // "/msg_ok".
                for (String key : i.getExtras().keySet()) watchNews.add(key);
            }
        }, new IntentFilter("dyna.logix.bookmarkbubbles_update_contacts"));
    }

    /**
     * Polls up to 2000 times, 10 ms apart (about 20 s), idling the main looper between checks. The
     * final assert calls the condition once more, so a timeout fails the test instead of passing
     * silently.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** Ann, with a home, a mobile and a work number and an address, is a contact bubble on the watch. */
    long annOnTheWatch() {
        // Ann gets three typed numbers so each test can show which one was chosen: home, mobile or
        // work.
        FakeContacts.phone("ann1", "Ann", "+3612345678", Phone.TYPE_HOME);
        FakeContacts.phone("ann1", "Ann", "+36301234567", Phone.TYPE_MOBILE);
        FakeContacts.phone("ann1", "Ann", "+3619876543", Phone.TYPE_WORK);
        FakeContacts.email("ann1", "Ann", "ann@example.com");
        BookmarkDatabase db = new BookmarkDatabase(app);
        // Bob is inserted first, so Ann is not the first row; requests reach her only through the
        // returned id.
        db.insertBookmark(new Bookmark("contact:bob1:Bob", 5, 1, WEAR_CONTACTS));
        long id = db.insertBookmark(new Bookmark("contact:ann1:Ann", 3, 2, WEAR_CONTACTS));
        db.close();
        return id;
    }

    /**
     * Opens a new BookmarkDatabase on each call, so it reads what the service wrote from its own
     * thread. Successful actions are expected to raise Ann's size to 4.
     */
    int sizeOf(long id) {
        return new BookmarkDatabase(app).getBookmark(id).getSize();
    }

    /** The watch's request reaches the phone's WearDialService; what the phone sends back is then handled on the watch. */
    WearDialService request(String message, String text) {
        // The flag is set only around creation and start, and removed afterwards so it does not
        // stay set for the rest of the test.
        prefs.edit().putBoolean("handheld", true).commit();
        // "message" carries the request path, and "app" carries the optional text that goes with
        // it.
        Intent intent = new Intent(app, WearDialService.class).putExtra("message", message);
        if (text != null) intent.putExtra("app", text);
        // startCommand(0, 1) delivers the intent with no flags as start id 1.
        WearDialService service = Robolectric.buildService(WearDialService.class, intent).create().startCommand(0, 1).get();
        prefs.edit().remove("handheld").commit();
        return service;
    }

    Intent startedActivity(String action) throws Exception {
        // A one-element array lets the lambda hand its result out.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            // Drains every started activity so far and keeps the last one whose action or
            // component class name equals the argument. Drained intents are gone for later
            // getNextStartedActivity calls.
            while ((i = shadowOf(app).getNextStartedActivity()) != null)
                if (action.equals(i.getAction()) || action.equals(i.getComponent() == null ? null : i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void watchCallsAContactsMobileThroughThePhone() throws Exception {
        // Only READ_CONTACTS and CALL_PHONE are granted, so the call can go straight out.
        long id = annOnTheWatch();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        request("/dial_callm_" + id, null);
        Intent call = startedActivity(Intent.ACTION_CALL);
        // The expected number is Ann's mobile.
        assertEquals("tel:+36301234567", call.getDataString());
        waitFor(() -> watchNews.contains("/msg_call_ok"));
        // Notification 22 must show the call_with text followed by the contact's name.
        Notification hangUp = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(22);
        assertEquals(app.getString(R.string.call_with) + "Ann", shadowOf(hangUp).getContentText().toString());
        // Polled, because the size is updated asynchronously after the call.
        waitFor(() -> sizeOf(id) == 4);
    }

    /** The companion app (dyna.logix.summary) that sends texts for the watch: its version and its SMS provider. */
    public static class CompanionSms extends ContentProvider {
        /**
         * Registers the companion package with versionCode 600 and attaches this provider at the
         * companion's SMS authority, so the phone finds both.
         */
        static void install(Context app) {
            PackageInfo info = new PackageInfo();
            info.packageName = "dyna.logix.summary";
            info.versionCode = 600;
            shadowOf(app.getPackageManager()).installPackage(info);
            ProviderInfo provider = new ProviderInfo();
            provider.authority = "dyna.logix.summary.sms";
            // Creating the provider with this ProviderInfo registers it under that authority.
            Robolectric.buildContentProvider(CompanionSms.class).create(provider);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Only the provider's presence and type are exercised here; the other operations
            // answer with null or 0.
            return "vnd.android.cursor.dir/sms";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void watchTextsAContactAndHearsThatItWasSent() throws Exception {
        long id = annOnTheWatch();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        CompanionSms.install(app);
        // Only READ_CONTACTS is granted here, and the text goes out through the companion instead.
        request("/dial_s_" + id, "On my way home");
        Intent[] sms = new Intent[1];
        waitFor(() -> {
            // by index: the request's own thread may broadcast meanwhile
            java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // Scans the whole broadcast list on every poll and keeps the last "dyna.sms" intent
            // found.
            for (int k = 0; k < sent.size(); k++) if ("dyna.sms".equals(sent.get(k).getAction())) sms[0] = sent.get(k);
            return sms[0] != null;
        });
        // The broadcast must be addressed to the companion package and carry Ann's mobile number
        // and the text.
        assertEquals("dyna.logix.summary", sms[0].getPackage());
        assertEquals("+36301234567", sms[0].getStringExtra("number"));
        assertEquals("On my way home", sms[0].getStringExtra("text"));
        // the companion reports the text as sent
        app.sendBroadcast(new Intent("dyna.success").putExtra("success", true));
        waitFor(() -> watchNews.contains("/msg_ok"));
        assertEquals(4, sizeOf(id));
    }

    /** A local SMTP server with STARTTLS (as Gmail's) that keeps the conversation. */
    static class MailServer extends Thread {
        /**
         * Binds an ephemeral port on the loopback address with a backlog of 1. Its single run
         * serves one connection.
         */
        final ServerSocket socket;
        final SSLContext tls;
        /**
         * Every line the client sends is recorded, including the AUTH line, guarded by its own
         * lock because the test thread reads it concurrently.
         */
        final StringBuilder heard = new StringBuilder();

        MailServer(SSLContext tls) throws Exception {
            this.tls = tls;
            socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            // The thread starts in the constructor, so the port is listening before the caller
            // gets the object.
            start();
        }

        @Override
        public void run() {
            try (Socket plain = socket.accept()) {
                // s and the streams are reassigned after STARTTLS; s == plain tells which phase
                // the conversation is in.
                Socket s = plain;
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                OutputStream out = s.getOutputStream();
                // Replies end in CRLF, as SMTP requires.
                out.write("220 test ESMTP\r\n".getBytes());
                boolean data = false;
                String line;
                while ((line = in.readLine()) != null) {
                    synchronized (heard) {
                        heard.append(line).append('\n');
                    }
                    String reply;
                    // Inside DATA, lines are recorded but not answered until the lone "." that
                    // ends the message, which gets "250 queued".
                    if (data) {
                        if (!line.equals(".")) continue;
                        data = false;
                        reply = "250 queued";
                    } else if (line.startsWith("EHLO")) {
                        // Before TLS only STARTTLS is offered; afterwards AUTH XOAUTH2 is. The
                        // inner CRLF makes a multi-line EHLO reply.
                        reply = s == plain ? "250-test\r\n250 STARTTLS" : "250-test\r\n250 AUTH XOAUTH2";
                    } else if (line.startsWith("STARTTLS")) {
                        out.write("220 go ahead\r\n".getBytes());
                        out.flush();
                        // Wraps the open socket in server mode (autoClose true) and completes the
                        // handshake before the next command is read. This branch sends its own 220
                        // and continues, so no second reply is written.
                        SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, "127.0.0.1", plain.getPort(), true);
                        secure.setUseClientMode(false);
                        secure.startHandshake();
                        s = secure;
                        in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        out = s.getOutputStream();
                        continue;
                    } else if (line.startsWith("AUTH")) {
                        reply = "235 accepted";
                    } else if (line.startsWith("DATA")) {
                        data = true;
                        reply = "354 go on";
                    } else if (line.startsWith("QUIT")) {
                        out.write("221 bye\r\n".getBytes());
                        // 221 is sent and the loop ends; the try-with-resources then closes the
                        // accepted socket.
                        break;
                    } else {
                        reply = "250 ok";
                    }
                    out.write((reply + "\r\n").getBytes());
                    out.flush();
                }
            } catch (Exception e) {
                // Any failure only prints and ends the thread; the test then fails at its own
                // waits or asserts.
                e.printStackTrace();
            }
        }

        String heard() {
            synchronized (heard) {
                return heard.toString();
            }
        }
    }

    /** A TLS context whose key and trusted certificate is a fresh self-signed one for 127.0.0.1. */
    static SSLContext localTls() throws Exception {
        // The empty temp file is deleted first because keytool rejects an existing empty keystore
        // file.
        File store = File.createTempFile("smtp", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "smtp", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // A non-zero exit fails the test here, before the store is loaded.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store feeds both the key managers and the trust managers, so anything using
        // this context trusts the server's self-signed certificate.
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return tls;
    }

    @Test
    public void watchMailsAContactThroughTheGmailAccount() throws Exception {
        long id = annOnTheWatch();
        // The account manager holds a fresh token while the preferences hold an old one; the test
        // expects the fresh one to be sent and saved.
        Account gmail = new Account("me@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(gmail);
        AccountManager.get(app).setAuthToken(gmail, "oauth2:https://mail.google.com/", "fresh-token");
        prefs.edit().putString("gmail_type", "com.google").putString("gmail", "me@example.com").putString("token", "old-token").commit();
        SSLContext tls = localTls();
        SSLContext before = SSLContext.getDefault();
        // The default SSLContext is swapped, so client connections made with default settings
        // trust the local certificate.
        SSLContext.setDefault(tls);
        MailServer server = new MailServer(tls);
        // These system properties point the mail sender at the local server's host and port.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", "" + server.socket.getLocalPort());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Console output is captured to check that the auth exchange is not printed.
        System.setOut(new PrintStream(printed, true));
        try {
            request("/dial_g_" + id, "Running late see you at six");
            waitFor(() -> watchNews.contains("/msg_ok"));
        } finally {
            System.setOut(out);
            System.clearProperty("mail.smtp.host");
            System.clearProperty("mail.smtp.port");
            SSLContext.setDefault(before);
            server.socket.close();
        }
        String mail = server.heard();
        // Takes the base64 payload after "AUTH XOAUTH2 " on that line and decodes it.
        String auth = new String(Base64.getDecoder().decode(mail.split("AUTH XOAUTH2 ")[1].split("\n")[0]));
        // The SASL XOAUTH2 layout: the user, then the bearer token, separated and ended by \1
        // (Ctrl-A) bytes.
        assertEquals("user=me@example.com\1auth=Bearer fresh-token\1\1", auth);
        // the token goes to the mail server, not to the log
        assertFalse(printed.toString(), printed.toString().contains("AUTH XOAUTH2"));
        assertTrue(mail, mail.contains("RCPT TO:<ann@example.com>"));
        assertTrue(mail, mail.contains("Subject: Running late see"));
        assertTrue(mail, mail.contains("\nRunning late see you at six\n"));
        assertEquals("fresh-token", prefs.getString("token", null));
        assertEquals(4, sizeOf(id));
    }

    @Test
    public void findMyPhoneRingsUntilThePhoneIsMoved() throws Exception {
        request("/dial_phone2_bubble", null);
        // The request only starts the ring activity; the test builds that activity itself from the
        // captured intent.
        Intent ring = startedActivity(FindMyPhoneActivity.class.getName());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A known starting volume of 3 lets the test see the raise to maximum and the later
        // restore.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // Every media source reports a 500 ms duration, so the player can prepare under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before the activity is built, so the activity can find it.
        shadowOf(sensors).addSensor(accelerometer);
        FindMyPhoneActivity alarm = Robolectric.buildActivity(FindMyPhoneActivity.class, ring).setup().get();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // the screen flashes, and after 5 s the phone listens for being picked up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Two readings with gravity on z, first x = 0 and then x = 25; the jump in x is the
        // movement.
        for (float x : new float[]{0, 25})
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, 0, 9.8f}).build());
        // Once moved, the original volume of 3 is back.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void ringerToggleFromTheWatchCyclesTheModeAndReportsIt() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Policy access is granted, so the ringer can change: normal goes to vibrate.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        request("/dial_ringmode_bubble", null);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // The status is written asynchronously, so it is polled.
        waitFor(() -> prefs.getInt("ring_mode_status", -1) == 1);
    }

    @Test
    public void hotspotToggleFromTheWatchGoesThroughTheHotspotApp() throws Exception {
        // The helper is registered as a launcher activity so the phone finds it installed.
        ComponentName helper = new ComponentName("com.fitc.wifihotspot", "com.fitc.wifihotspot.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(helper);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(helper, launcher);
        request("/dial_hotspot_bubble", null);
        // The helper is opened with an ACTION_VIEW deep link targeted at its package.
        Intent turnOn = startedActivity(Intent.ACTION_VIEW);
        assertEquals("wifihotspot://turnon", turnOn.getDataString());
        assertEquals("com.fitc.wifihotspot", turnOn.getPackage());
        waitFor(() -> prefs.getInt("hotspot_status", 0) == 71);
    }

    /** The screen asks for what its request names; granted, the screen goes on with the action. */
    static <A extends Activity> A askAndGrant(Class<A> screen, Intent intent, String... expected) {
        A activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The requested permissions must match exactly and in order.
        assertEquals(List.of(expected), List.of(asked.requestedPermissions));
        // The array is all zeros, and 0 is PERMISSION_GRANTED, so every permission is reported
        // granted.
        int[] granted = new int[expected.length];
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void callWithoutThePhonePermissionAsksForItThenCalls() throws Exception {
        // Without CALL_PHONE, the request first opens GetPermission; once granted, the work number
        // is called.
        long id = annOnTheWatch();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        request("/dial_callw_" + id, null);
        Intent ask = startedActivity(GetPermission.class.getName());
        askAndGrant(GetPermission.class, ask, Manifest.permission.CALL_PHONE);
        assertEquals("tel:+3619876543", startedActivity(Intent.ACTION_CALL).getDataString());
    }

    @Test
    public void smsPermissionScreenAsksToSendTextsThenSendsIt() throws Exception {
        // The screen is started directly with the extras it reads: the request code, the phone
        // number and the text.
        Intent ask = new Intent(app, GetPermission.class).putExtra("permission", 19714).putExtra("phone", "+36301234567").putExtra("text", "Hi");
        askAndGrant(GetPermission.class, ask, Manifest.permission.SEND_SMS);
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+36301234567", sent.getDestinationAddress());
        assertEquals("Hi", sent.getText());
        assertEquals(app.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationPermissionScreenAsksForLocationThenFetchesWeather() throws Exception {
        // A stored last_weather of 123 is reset to 0 on grant, and WeatherService is started.
        prefs.edit().putLong("last_weather", 123).commit();
        askAndGrant(GetLocationPermission.class, new Intent(app, GetLocationPermission.class), Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(0, prefs.getLong("last_weather", -1));
        assertEquals(WeatherService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void ringerToggleWithoutAccessLeadsToTheDoNotDisturbSettings() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Policy access is not granted here, so the ringer request posts notification 24 instead
        // of changing the mode.
        request("/dial_ringmode_bubble", null);
        Notification notice = shadowOf(notifications).getNotification(24);
        // The notification's content intent opens GetDoNotDisturbPermission, whose dialog's
        // positive button leads to the system settings.
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        GetDoNotDisturbPermission screen = Robolectric.buildActivity(GetDoNotDisturbPermission.class, open).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        // Besides the settings screen, a BroadCastReceiverService start is queued; its intent is
        // reused below.
        Intent watcher = shadowOf(app).getNextStartedService();
        assertEquals(BroadCastReceiverService.class.getName(), watcher.getComponent().getClassName());
        // the user grants the access; the service mirrors it for the watch's ringer bubble
        prefs.edit().putBoolean("handheld", true).commit();
        Robolectric.buildService(BroadCastReceiverService.class, watcher).create().startCommand(0, 1);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        app.sendBroadcast(new Intent(NotificationManager.ACTION_NOTIFICATION_POLICY_ACCESS_GRANTED_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        prefs.edit().remove("handheld").commit();
        SafePrefs wearApps = new SafePrefs(app.getSharedPreferences("dyna.logix.bookmarkbubbles_wear_apps_prefs", 0));
        // Both the wear-apps preferences and the default preferences must show the ringer bubble
        // size as -1.
        waitFor(() -> wearApps.getInt("size.ringmode_bubble", 0) == -1 && prefs.getFloat("size.ringmode_bubble", 0) == -1f);
    }
}
