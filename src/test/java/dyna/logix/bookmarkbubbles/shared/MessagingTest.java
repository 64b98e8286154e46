/*
 * Runs the phone and watch halves of the wearable messaging in one Robolectric process. The
 * "handheld" pref is flipped between steps, so the receiving code takes the other side's branch.
 * Tests send settings, contacts and path messages through WearSync or the Wearable data API. They
 * then idle the main looper until the receiving side's prefs, files or started services show the
 * result. Other tests check URL calls made through CallURL against a local HTTP server, and that
 * the watch's launcher app list reaches the phone's app prefs.
 */
package dyna.logix.bookmarkbubbles.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import dyna.logix.bookmarkbubbles.AppSenderService;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Phone and watch run in one process here: the "handheld" pref says which side a step runs on. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    Application app;
    SafePrefs prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = SafePrefs.ofDefault(app);
    }

    /**
     * The watch side is marked by removing the key, not by storing false.
     */
    void side(boolean phone) {
        if (phone) prefs.edit().putBoolean("handheld", true).commit();
        else prefs.edit().remove("handheld").commit();
    }

    /** Idles the main looper (where the data layer delivers) until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 2000 times with a 10 ms sleep each, so about 20 seconds plus idle time. The
        // final assert turns a timeout into a test failure.
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    WearSync connectedSync() throws Exception {
        // Blocks until WearSync's callback counts down. The 20-second await fails the test instead
        // of letting it hang.
        CountDownLatch connected = new CountDownLatch(1);
        WearSync sync = new WearSync(app, connected::countDown);
        assertTrue(connected.await(20, TimeUnit.SECONDS));
        return sync;
    }

    void putPath(String path, long timeStamp) {
        // Writes the data item straight through the Wearable data API rather than WearSync, so the
        // test can choose the timeStamp the receiver checks. A new client is built on each call,
        // and await blocks until the put completes.
        PutDataMapRequest request = PutDataMapRequest.create(path);
        request.getDataMap().putLong("timeStamp", timeStamp);
        GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        Wearable.DataApi.putDataItem(client, request.asPutDataRequest()).await();
    }

    Intent nextServiceFor(String className) throws Exception {
        Intent[] found = new Intent[1];
        // Each poll drains every queued started-service intent and keeps the last one whose
        // component class matches. Intents for other services are thrown away, not requeued.
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                if (i.getComponent() != null && className.equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void settingFromThePhoneIsAppliedOnTheWatch() throws Exception {
        side(true);
        WearSync sync = connectedSync();
        // putItem only queues the values. syncPath sends them, and the latch waits for its
        // completion callback before the sides are switched.
        sync.putItem("cf_gap", 12);
        sync.putItem("cf_label", "big");
        CountDownLatch sent = new CountDownLatch(1);
        sync.syncPath("/status", sent::countDown);
        assertTrue(sent.await(20, TimeUnit.SECONDS));
        // Switching to the watch side before waiting makes the delivered data get handled as the
        // watch.
        side(false);
        waitFor(() -> prefs.getInt("cf_gap", 0) == 12);
        assertEquals("big", prefs.getString("cf_label", ""));
    }

    @Test
    public void pathMessageOlderThanThreeMinutesIsIgnored() throws Exception {
        side(true);
        // 200000 ms is about 3 minutes 20 seconds, past the three-minute limit, so this message
        // must leave packs_on_wear unset. The second put uses the current time and must be
        // applied.
        putPath("/MWpacks_,3,", System.currentTimeMillis() - 200000);
        // Idles once, so that if the old message were processed its result would already show in
        // the next assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("packs_on_wear"));
        putPath("/MWpacks_,4,", System.currentTimeMillis());
        waitFor(() -> ",4,".equals(prefs.getString("packs_on_wear", "")));
    }

    @Test
    public void watchRequestStartsThePhoneAction() throws Exception {
        side(false);
        WearSync watch = connectedSync();
        // Sent as the watch. The phone side is then expected to start WearDialService with the
        // same path in its "message" extra.
        watch.sendPath("/dial_call_42");
        side(true);
        Intent dial = nextServiceFor("dyna.logix.bookmarkbubbles.WearDialService");
        assertEquals("/dial_call_42", dial.getStringExtra("message"));
    }

    @Test
    public void contactPushedToTheWatchLandsInItsContactPrefs() throws Exception {
        side(true);
        byte[] icon = {1, 2, 3, 4};
        // Puts the icon bytes in the files dir under the same file name as the contact Uri's last
        // segment. After the sync, the watch side must hold a copy of equal length named
        // icon7.png.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "contact7.png"))) {
            out.write(icon);
        }
        WearSync sync = connectedSync();
        sync.addContact(new ContactInfo("7", "Ann", "call", 3, Uri.parse("file:///x/contact7.png"), 0xff00ff00));
        CountDownLatch sent = new CountDownLatch(1);
        sync.syncPath("/status", sent::countDown);
        assertTrue(sent.await(20, TimeUnit.SECONDS));
        side(false);
        // Contact fields live in their own prefs file, with each key suffixed by the contact id
        // "7".
        SafePrefs contacts = new SafePrefs(app.getSharedPreferences("dyna.logix.bookmarkbubbles_contact_prefs", 0));
        File iconFile = new File(app.getFilesDir(), "icon7.png");
        // Waits for the icon file to reach the 4 written bytes before reading the contact prefs.
        waitFor(() -> iconFile.length() == icon.length);
        assertEquals("Ann", contacts.getString("name7", ""));
        assertEquals("call", contacts.getString("do7", ""));
        assertEquals(3, contacts.getInt("size7", 0));
        assertTrue(contacts.getStringSet("items", null).contains("7"));
    }

    @Test
    public void httpBubbleCallsItsUrl() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // link is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] asked = new String[1];
        // Records the method and URI, then answers with two lines. The toast is expected to show
        // only the first line.
        server.createContext("/", exchange -> {
            asked[0] = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            byte[] body = "light on\nsecond line".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            side(true);
            // This pref is set together with the phone side. With both set, the response text is
            // expected to appear in a toast.
            prefs.edit().putBoolean("debug_smart_home", true).commit();
            String link = "http░//127.0.0.1░" + server.getAddress().getPort() + "/lamp?on=1";
            Intent intent = new Intent(app, CallURL.class).putExtra("url_link", link);
            // handleIntent runs the service's work on the test thread. The handler stores asked[0]
            // before it responds, so the value is in place by the next line.
            Robolectric.buildIntentService(CallURL.class, intent).create().handleIntent();
            assertEquals("GET /lamp?on=1", asked[0]);
            waitFor(() -> ShadowToast.getLatestToast() != null);
            // The text is read from the toast's custom view by the ViewIds.toastText id.
            TextView shown = ShadowToast.getLatestToast().getView().findViewById(ViewIds.toastText);
            assertEquals("light on", shown.getText().toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedHttpBubbleOnTheWatchIsForwardedToThePhone() throws Exception {
        side(false);
        // Nothing is expected to listen on port 1 of localhost, so fetchUrl returns text starting
        // with "Error: ". The phone side must then get a CallURL start carrying the same url_link.
        String link = "http░//127.0.0.1░1/nothing";
        assertTrue(CallURL.fetchUrl(link, true, prefs, app).startsWith("Error: "));
        side(true);
        Intent forwarded = nextServiceFor(CallURL.class.getName());
        assertEquals(link, forwarded.getStringExtra("url_link"));
    }

    @Test
    public void watchAppListReachesThePhone() throws Exception {
        side(false);
        prefs.edit().putBoolean("got_apps_from_phone", true).commit();
        // Registers one fake launcher activity with the shadow package manager, so the service has
        // exactly one app to send.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.name = "com.example.clock.Main";
        ri.activityInfo.packageName = "com.example.clock";
        ri.activityInfo.nonLocalizedLabel = "Clock";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = "com.example.clock";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, ri);
        boolean[] updated = new boolean[1];
        // The phone side announces the updated list with a local broadcast. The flag flips once
        // that broadcast is delivered while the looper idles.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { updated[0] = true; }
        }, new IntentFilter("dyna.logix.bookmarkbubbles_update_app_list"));
        // Calls onStartCommand directly with start id 1. The phone side is switched on only after
        // this, so the service runs as the watch.
        Robolectric.buildService(AppSenderService.class, new Intent()).create().startCommand(0, 1);
        side(true);
        waitFor(() -> updated[0]);
        SafePrefs wearApps = SafePrefs.ofApp(app);
        // Keys are a prefix followed by the activity class name, and the title is stored with a
        // leading space.
        assertEquals(" Clock", wearApps.getString("titlecom.example.clock.Main", ""));
        assertTrue(wearApps.contains("color.com.example.clock.Main"));
        assertTrue(wearApps.getStringSet("all_packages", null).contains("com.example.clock"));
        assertTrue(wearApps.contains("noicondyna.logix.bookmarkbubbles.OpenDrawerActivity")); // the drawer entry
    }
}
