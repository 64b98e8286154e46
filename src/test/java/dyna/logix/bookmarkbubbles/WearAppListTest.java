/*
 * Robolectric tests that drive the phone-side editor for the watch's bubbles (WearAppListActivity)
 * and check what it stores and sends. Before each test the default preferences are marked as the
 * handheld side and the watch-app preferences are opened. watchApp writes the keys one synced
 * watch app uses, and startEditor then opens the editor. Most tests send the "update_app_list"
 * local broadcast and poll with waitFor until the ListView shows the expected labels. They then
 * tap a row, dialog or menu item and assert on the watch-app preferences, the activities or
 * services started, or the default preferences.
 */
package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.util.ClockBubble;
import dyna.logix.bookmarkbubbles.util.PickLiveInfo;
import dyna.logix.bookmarkbubbles.util.PickShortcut;
import eu.janmuller.android.simplecropimage.CropImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The watch cloud editor on the phone (the "handheld" side). */
@RunWith(RobolectricTestRunner.class)
public class WearAppListTest {
    Application app;
    /**
     * Default preferences, which hold the "handheld" flag and which the update test polls for the
     * sizes sent back.
     */
    SafePrefs phone;
    /**
     * Watch-app preferences: the editor reads the apps from here, and every save the tests check
     * lands here.
     */
    SafePrefs wearApps;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        phone = SafePrefs.ofDefault(app);
        // commit writes synchronously, so the editor sees the handheld flag as soon as it is
        // created.
        phone.edit().putBoolean("handheld", true).commit();
        wearApps = SafePrefs.ofApp(app);
    }

    /**
     * Polls up to 2000 times, idling the main looper and sleeping 10 ms between checks, so work
     * posted later or done off the main thread has time to finish. The condition is checked once
     * more at the end and asserted, so a condition that is never met fails the test instead of
     * returning quietly.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** Stores one watch app as the watch's /app_data# sync writes it on the phone. */
    void watchApp(String activity, String label, int color) {
        // The title is stored with a leading space, which labels() trims away, so "Clock" is what
        // the list shows. The size starts at 0, and tests that need a sized bubble overwrite it
        // afterwards.
        wearApps.edit().putInt("size." + activity, 0).putInt("color." + activity, color)
                .putString("title" + activity, " " + label).putBoolean("noicon" + activity, true)
                .putBoolean("got_apps_from_phone", true).commit();
    }

    WearAppListActivity startEditor() {
        // setup() takes the activity through create, start and resume, so its views and options
        // menu exist when the test gets it.
        ActivityController<WearAppListActivity> c = Robolectric.buildActivity(WearAppListActivity.class,
                new Intent(app, WearAppListActivity.class)).setup();
        return c.get();
    }

    /**
     * Inflates a fresh row for each adapter position (convertView is null) and reads its trimmed
     * R.id.label text. Index i in the result is adapter position i, which is what the indexOf
     * calls elsewhere rely on.
     */
    static List<String> labels(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.label)).getText().toString().trim());
        }
        return out;
    }

    @Test
    public void editorListsTheWatchApps() throws Exception {
        watchApp("com.example.clock.Main", "Clock", 0xff00ff00);
        watchApp("com.example.mail.Inbox", "Mail", 0xffff0000);
        WearAppListActivity editor = startEditor();
        // Asks the running editor to reload its list from the watch-app preferences.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("dyna.logix.bookmarkbubbles_update_app_list"));
        ListView list = editor.findViewById(R.id.appList);
        waitFor(() -> labels(list).contains("Clock") && labels(list).contains("Mail"));
    }

    @Test
    public void resizedBubbleIsSavedAndSentToTheWatch() throws Exception {
        watchApp("com.example.clock.Main", "Clock", 0xff00ff00);
        // Size 3 to start, so one tap on plus should give 4.
        wearApps.edit().putInt("size.com.example.clock.Main", 3).commit();
        WearAppListActivity editor = startEditor();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("dyna.logix.bookmarkbubbles_update_app_list"));
        ListView list = editor.findViewById(R.id.appList);
        waitFor(() -> labels(list).contains("Clock"));
        View row = list.getAdapter().getView(labels(list).indexOf("Clock"), null, list);
        // Calls the plus handler with the row's own plus view, the same way a tap on that row
        // would.
        editor.changeSize(row.findViewById(R.id.plus));
        assertEquals(4, wearApps.getInt("size.com.example.clock.Main", 0));
        // Triggers the "update watch" menu action with the item from the real options menu.
        editor.UpdateWatch(shadowOf(editor).getOptionsMenu().findItem(R.id.action_update));
        // Each pass first clears the handheld flag, then expects size 4 (3 plus one tap) as a
        // float under the same key in the default preferences.
        waitFor(() -> {
            phone.edit().remove("handheld").commit();
            return phone.getFloat("size.com.example.clock.Main", 0) == 4f;
        });
    }

    @Test
    public void clockBubbleOpensItsSettings() throws Exception {
        // "hide" is used as the activity key, and the editor treats it as the clock bubble.
        watchApp("hide", "Clock bubble", 0xffffffff);
        WearAppListActivity editor = startEditor();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("dyna.logix.bookmarkbubbles_update_app_list"));
        ListView list = editor.findViewById(R.id.appList);
        waitFor(() -> labels(list).contains("Clock bubble"));
        View row = list.getAdapter().getView(labels(list).indexOf("Clock bubble"), null, list);
        // Tapping the label opens the clock bubble's settings screen rather than the usual edit
        // dialog.
        editor.EditBubble(row.findViewById(R.id.label));
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(ClockBubble.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void fullRestoreResendsEverythingToTheWatch() throws Exception {
        watchApp("com.example.clock.Main", "Clock", 0xff00ff00);
        // as CloudZipReceiver leaves it after restoring a cloud backup that holds bubbles
        phone.edit().putInt("restore_watch", 2).commit();
        startEditor();
        List<Intent> services = new ArrayList<>();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the editor's 2 s pause
            // Drains every service started so far into the list, because the send can come after
            // several other service starts.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) services.add(i);
            return services.stream().anyMatch(i -> "/dial_send".equals(i.getStringExtra("message")));
        });
        // The restore also leaves invalidate_all set in the default preferences.
        assertTrue(phone.getBoolean("invalidate_all", false));
    }

    @Test
    public void appsFetchedAfterARestoreShowInTheList() throws Exception {
        watchApp("com.example.clock.Main", "Clock", 0xff00ff00);
        phone.edit().putInt("restore_watch", 2).commit(); // a restored cloud backup with bubbles
        WearAppListActivity editor = startEditor();
        ListView list = editor.findViewById(R.id.appList);
        // The watch app must show up first, before the restore empties the list.
        waitFor(() -> labels(list).contains("Clock"));
        // the restore is sent after the editor's 2 s pause, then the list is fetched again
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Once the restore has been sent, the editor clears its items and waits for a fresh
            // app list.
            return editor.items.isEmpty();
        });
        // A new app arrives after the clear, and a single reload must be enough to show it.
        watchApp("com.example.mail.Inbox", "Mail", 0xffff0000);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("dyna.logix.bookmarkbubbles_update_app_list"));
        shadowOf(Looper.getMainLooper()).idle();
        // The label list doubles as the failure message.
        assertTrue(labels(list).toString(), labels(list).contains("Mail"));
    }

    /**
     * Puts one watch app at size 3, opens the editor, reloads the list and waits until the label
     * is shown. Most tests below start from this.
     */
    WearAppListActivity editorWith(String activity, String label) throws Exception {
        watchApp(activity, label, 0xff00ff00);
        wearApps.edit().putInt("size." + activity, 3).commit();
        WearAppListActivity editor = startEditor();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("dyna.logix.bookmarkbubbles_update_app_list"));
        ListView list = editor.findViewById(R.id.appList);
        waitFor(() -> labels(list).contains(label));
        return editor;
    }

    /**
     * Inflates the row for the given label. The label must already be listed, or indexOf returns
     * -1 and the adapter is asked for position -1.
     */
    static View row(WearAppListActivity editor, String label) {
        ListView list = editor.findViewById(R.id.appList);
        return list.getAdapter().getView(labels(list).indexOf(label), null, list);
    }

    @Test
    public void appsFetchedAfterRestoringDefaultColoursShowInTheList() throws Exception {
        WearAppListActivity editor = editorWith("com.example.clock.Main", "Clock");
        // Opens the confirmation dialog for restoring the default colours; the positive button on
        // the next line accepts it.
        editor.ConfirmAction(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> editor.items.isEmpty()); // the list waits for the watch's apps in their default colours
        watchApp("com.example.mail.Inbox", "Mail", 0xffff0000);
        // As after a restore, apps sent later still have to reach the emptied list.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("dyna.logix.bookmarkbubbles_update_app_list"));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = editor.findViewById(R.id.appList);
        assertTrue(labels(list).toString(), labels(list).contains("Mail"));
    }

    @Test
    public void hiddenBubbleIsSaved() throws Exception {
        WearAppListActivity editor = editorWith("com.example.clock.Main", "Clock");
        // A tap on the status icon opens a dialog listing the size choices.
        editor.ToggleFavorite(row(editor, "Clock").findViewById(R.id.status));
        ListView folders = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.wear_cloud_list);
        folders.getAdapter().getView(2, null, folders).performClick(); // 1, -1, 0: hidden
        // The read default is -1, so the test fails when the key is missing, not only when it is
        // wrong.
        assertEquals(0, wearApps.getInt("size.com.example.clock.Main", -1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the saved icon is drawn from its content URI
    public void recolouredBubbleIsSaved() throws Exception {
        // Stores a package name for the activity key under the "pn_" prefix before the editor
        // loads.
        wearApps.edit().putString("pn_com.example.clock.Main", "com.example.clock").commit();
        WearAppListActivity editor = editorWith("com.example.clock.Main", "Clock");
        editor.EditBubble(row(editor, "Clock").findViewById(R.id.label));
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        edit.findViewById(R.id.background_color).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The hue bar comes from the colour-picker library, so its id is looked up by name at run
        // time.
        View hue = picker.findViewById(app.getResources().getIdentifier("ambilwarna_viewHue", "id", app.getPackageName()));
        // A touch-down at x 0, halfway down the hue bar, moves the selection away from green.
        hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, hue.getMeasuredHeight() / 2f, 0));
        // The picker's OK comes first, then the edit dialog's OK, which saves the bubble.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Any colour other than the original green passes the check.
        assertTrue(wearApps.getInt("color.com.example.clock.Main", 0) != 0xff00ff00);
    }

    @Test
    public void smartLayoutIsSavedAndProLayoutsAskForPro() throws Exception {
        WearAppListActivity editor = editorWith("com.example.clock.Main", "Clock");
        // Opens the layout chooser, whose options are the views listed in favViewIds.
        editor.AutoLayout(null);
        AlertDialog layouts = ShadowAlertDialog.getLatestAlertDialog();
        layouts.findViewById(WearAppListActivity.favViewIds[11]).performClick();
        // Option 11 is stored as arc layout 2.
        assertEquals(2, wearApps.getInt("cf_arc_layout", 0));
        layouts.findViewById(WearAppListActivity.favViewIds[13]).performClick();
        // Option 13 opens GoProActivity instead of saving, and the next assertion checks that the
        // stored layout stays 2.
        assertEquals(GoProActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, wearApps.getInt("cf_arc_layout", 0));
    }

    @Test
    public void builtInBubbleOpensItsVideoLink() throws Exception {
        // "lock_bubble" is a built-in bubble key, not an app activity.
        WearAppListActivity editor = editorWith("lock_bubble", "Lock");
        // For a built-in bubble, "more" opens a video link instead of the live-info picker.
        editor.LiveInfo(row(editor, "Lock").findViewById(R.id.more));
        Intent view = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.getString(R.string.video_lock_bubble), view.getDataString());
    }

    @Test
    public void liveInfoPickedForABubbleIsSaved() throws Exception {
        WearAppListActivity editor = editorWith("com.example.clock.Main", "Clock");
        editor.LiveInfo(row(editor, "Clock").findViewById(R.id.more));
        // The pick request is run through a real PickLiveInfo activity, and that activity's result
        // is fed back to the editor.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(PickLiveInfo.class, pick).setup().get();
        picker.findViewById(R.id.battery).performClick();
        shadowOf(editor).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Choosing battery stores the bubble's activity key as the battery bubble.
        assertEquals("com.example.clock.Main", wearApps.getString("battery_activity", ""));
    }

    @Test
    public void pickedShortcutBecomesABubble() throws Exception {
        WearAppListActivity editor = editorWith("com.example.clock.Main", "Clock");
        editor.configClick(editor.findViewById(R.id.fab_shortcut));
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(PickShortcut.class.getName(), pick.getComponent().getClassName());
        // Returns a shortcut result with the name "Home" and an "intent64" extra, the two values
        // the editor reads to build the bubble.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Home").putExtra("intent64", "AAAA"));
        assertTrue(labels(editor.findViewById(R.id.appList)).contains("Home"));
        // The new shortcut is recorded in phone_apps under a key that starts with "}".
        assertTrue(wearApps.getStringSet("phone_apps", null).stream().anyMatch(k -> k.startsWith("}")));
    }

    @Test
    public void backupSharesAZipWithTheWatchBubbles() throws Exception {
        WearAppListActivity editor = editorWith("com.example.clock.Main", "Clock");
        // Opens the backup dialog; confirming it builds the zip and starts a share.
        editor.backup(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started activity wraps the share intent in EXTRA_INTENT, and that intent carries the
        // zip's URI in EXTRA_STREAM.
        Intent share = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri zip = share.getParcelableExtra(Intent.EXTRA_STREAM);
        String prefsXml = null;
        // Scans every zip entry and keeps the text of the watch-app preferences file.
        try (ZipInputStream in = new ZipInputStream(app.getContentResolver().openInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; )
                if (e.getName().equals("dyna.logix.bookmarkbubbles_wear_apps_prefs.xml"))
                    prefsXml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(prefsXml, prefsXml.contains("size.com.example.clock.Main"));
    }

    /**
     * Finds the bubble view whose view id equals the slot number, or returns null if no child
     * matches.
     */
    static View bubble(WearAppListActivity editor, int slot) {
        for (int i = 0; i < editor.bubbleContainer.getChildCount(); i++)
            if (editor.bubbleContainer.getChildAt(i).getId() == slot) return editor.bubbleContainer.getChildAt(i);
        return null;
    }

    @Test
    public void swappedBubblesAreSavedInEachOthersPlace() throws Exception {
        // Mail is stored first, ahead of the apps editorWith adds, and the favourites list puts
        // Clock before Mail.
        watchApp("com.example.mail.Inbox", "Mail", 0xffff0000);
        // the watch's favourites, as it sent them with its apps
        wearApps.edit().putInt("size.com.example.mail.Inbox", 3)
                .putString("favorites", "com.example.clock.Main#com.example.mail.Inbox#").commit();
        WearAppListActivity editor = editorWith("com.example.clock.Main", "Clock");
        editor.Layout(null);
        // Switches the layout editor into swap mode.
        editor.LayoutButton(editor.findViewById(R.id.tool_swap));
        String[] place = new String[2];
        // Records each slot's place as "x,y,radius". For example, slot 0 might read "120,80,40".
        for (int i = 0; i < 2; i++) place[i] = editor.slots[i].posX + "," + editor.slots[i].posY + "," + editor.slots[i].radius;
        // The two slots must differ, or the swap could not be seen.
        assertTrue(!place[0].equals(place[1]));
        // Touching slot 0 and then slot 1 in swap mode exchanges the two bubbles.
        for (int slot : new int[]{0, 1})
            bubble(editor, slot).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        editor.UpdateWatch(shadowOf(editor).getOptionsMenu().findItem(R.id.action_update));
        // After the update, the custom layout lists the places in swapped order, each followed by
        // "#".
        waitFor(() -> (place[1] + "#" + place[0] + "#").equals(wearApps.getString("custom_layout", "")));
        // The favourites order stays the same; only the places are exchanged.
        assertEquals("com.example.clock.Main#com.example.mail.Inbox#", wearApps.getString("favorites", ""));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedImageBecomesTheBubbleIcon() throws Exception {
        // Writes a 40 by 20 red PNG to the app's files directory, which the provider URI below
        // points at.
        Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "photo.png"))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        wearApps.edit().putString("pn_com.example.clock.Main", "com.example.clock").commit();
        WearAppListActivity editor = editorWith("com.example.clock.Main", "Clock");
        // Clears the flag after the list has loaded, so the final assertion shows that saving set
        // it again.
        wearApps.edit().putBoolean("noiconcom.example.clock.Main", false).commit();
        editor.EditBubble(row(editor, "Clock").findViewById(R.id.label));
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // A tap on the icon opens a dialog, and confirming it starts the image pick.
        edit.findViewById(R.id.icon).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        // Answers the pick with the provider URI of the saved PNG.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/photo.png")));
        // The picked image then goes to a real CropImage activity, whose result is passed back to
        // the editor.
        Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
        Activity cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        shadowOf(editor).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wearApps.getBoolean("noiconcom.example.clock.Main", false)); // the icon goes to the watch
    }

    @Test
    public void watchSettingsBubbleShowsAsSettings() throws Exception {
        // the key the watch's AppSenderService sends for its own launcher
        watchApp(dyna.logix.bookmarkbubbles.wear.SettingsActivity.class.getName(), "Bubble Cloud", 0xffffffff);
        WearAppListActivity editor = startEditor();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("dyna.logix.bookmarkbubbles_update_app_list"));
        ListView list = editor.findViewById(R.id.appList);
        // The watch's own launcher is listed under the app_name_settings string, not the stored
        // title.
        waitFor(() -> labels(list).contains(app.getString(R.string.app_name_settings)));
    }
}
