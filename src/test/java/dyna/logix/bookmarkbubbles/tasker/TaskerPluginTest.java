/*
 * Drives the plug-in's edit screens the way the host app does. It checks the blurb and bundle each
 * screen returns on save, and that a saved bundle reopens with the same fields. It then fires
 * saved bundles at FireReceiver after switching the trial on from the welcome screen. From there
 * it follows the data from the phone side to the watch side through the prefs each side reads.
 * Tests call the helpers in a set order: edit a screen, save it, start the trial, fire, wait for
 * the phone to send, switch to the watch side, then check.
 */
package dyna.logix.bookmarkbubbles.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import androidx.appcompat.widget.SwitchCompat;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Tasker opens the plug-in's edit screens (EDIT_SETTING with the saved BUNDLE) and later
 * fires the saved action (FIRE_SETTING); the action is carried out on the watch. Phone and watch run
 * in one process here: the "handheld" pref says which side a step runs on (see MessagingTest).
 */
@RunWith(RobolectricTestRunner.class)
public class TaskerPluginTest {
    /**
     * Extra keys of the host protocol for the saved settings bundle and its one-line summary.
     */
    static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
    /**
     * Prefix of every key the plug-in writes into the bundle.
     */
    static final String K = "dyna.logix.bookmarkbubbles";

    Application app;
    /**
     * side() writes the handheld flag to prefs, the default file. phoneWatchData is the file from
     * SafePrefs.ofApp, which holds watch app titles and sizes.
     */
    SafePrefs prefs, phoneWatchData;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = SafePrefs.ofDefault(app);
        phoneWatchData = SafePrefs.ofApp(app);
    }

    void side(boolean phone) {
        if (phone) prefs.edit().putBoolean("handheld", true).commit();
        else prefs.edit().remove("handheld").commit();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    <T extends Activity> T edit(Class<T> screen, Bundle saved) {
        // Opens the screen with the EDIT_SETTING action; a null saved bundle means a new setting.
        // The idle after setup lets posted UI work finish before the test reads the views.
        Intent open = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING").setClass(app, screen);
        if (saved != null) open.putExtra(BUNDLE, saved);
        T a = Robolectric.buildActivity(screen, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** "Save" closes the screen and hands the host what it set up. */
    static Intent saved(Activity a) {
        // Requires that a click on the save menu item finishes the activity with RESULT_OK.
        shadowOf(a).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    static void type(Activity a, int field, String text) {
        // Sets the text directly, with no focus or key events.
        a.<EditText>findViewById(field).setText(text);
    }

    /** The user switches the plug-in on for 36 hours on the premium card (Tasker is installed). */
    void startTrial() throws Exception {
        // A fake installed package with an icon stands for the host app on the premium card.
        PackageInfo tasker = new PackageInfo();
        tasker.packageName = "net.dinglisch.android.taskerm";
        tasker.applicationInfo = new ApplicationInfo();
        tasker.applicationInfo.packageName = tasker.packageName;
        shadowOf(app.getPackageManager()).installPackage(tasker);
        shadowOf(app.getPackageManager()).setApplicationIcon(tasker.packageName, new ColorDrawable(0xff3366cc));
        // Set before the activity is built, so the welcome screen reads them during setup.
        prefs.edit().putBoolean("primary_wear", false).putBoolean("showWidgetsIntro", false).putInt("wearVersion", 1).commit();
        // The go extra asks for the premium card. waitFor idles the looper until the switch is
        // shown, and only then is it clicked.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(app, WelcomeActivity.class)
                .putExtra("go", R.id.card_premium).putExtra("tasker_timeout", true)).setup().get();
        SwitchCompat plugin = welcome.findViewById(R.id.tasker_switch);
        waitFor(plugin::isShown);
        plugin.performClick();
        // If the switch stores now + 36 hours, left equals 36 × 3600000 minus the milliseconds
        // since the click, so it lands in the range (35 h, 36 h]. A shorter, longer or past
        // deadline fails.
        long left = prefs.getLong("tasker_timeout", 0) - System.currentTimeMillis();
        assertTrue(left > 35 * 3600000L && left <= 36 * 3600000L);
    }

    /** Tasker fires the saved action; the phone part runs it and its data goes out to the watch. */
    void fire(Bundle action) {
        // The phone side is set first, so FireReceiver runs as the phone. The idle that follows
        // delivers the broadcast.
        side(true);
        app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setClass(app, FireReceiver.class).putExtra(BUNDLE, action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (without running the main looper) until the phone has put something for the watch. */
    void sentToTheWatch() throws Exception {
        // Sleeps while the main looper has nothing queued, up to about 20 seconds, and stops as
        // soon as something is posted. The looper is not run here, so the posted work is handled
        // only after the switch to the watch side.
        for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        side(false);
    }

    Bundle phoneAction() {
        EditActivity a = edit(EditActivity.class, null);
        type(a, R.id.taskName, "lamp");
        // -65536 is 0xFFFF0000 as a signed int, which is opaque red, so the blurb says "red".
        type(a, R.id.color_code, "-65536");
        type(a, R.id.bubble_text, "On");
        Intent result = saved(a);
        assertEquals("lamp: red text=On", result.getStringExtra(BLURB));
        return result.getBundleExtra(BUNDLE);
    }

    @Test
    public void phoneBubbleActionIsSetUpAndShownAgain() {
        Bundle b = phoneAction();
        // The tests expect INT_TYPE 0 for this phone-bubble screen, 1 for a size action, 2 for a
        // toggle and 3 for the text-field plug-in.
        assertEquals(0, b.getInt(K + ".INT_TYPE"));
        assertEquals("lamp", b.getString(K + ".STRING_TASK"));
        // The flag keys join the prefix with no dot, unlike the value keys.
        assertTrue(b.getBoolean(K + "color") && b.getBoolean(K + "text"));
        assertFalse(b.getBoolean(K + "size") || b.getBoolean(K + "move"));
        assertEquals("-65536", b.getString(K + ".STRING_COLOR"));
        assertEquals("On", b.getString(K + ".STRING_TEXT"));
        assertTrue(b.getBoolean(K + ".BOOL_REFRESH"));

        // Reopening with the saved bundle must restore the text fields and the checkbox states.
        EditActivity again = edit(EditActivity.class, b);
        assertEquals("lamp", again.<EditText>findViewById(R.id.taskName).getText().toString());
        assertEquals("On", again.<EditText>findViewById(R.id.bubble_text).getText().toString());
        assertTrue(again.<CheckBox>findViewById(R.id.cbColor).isChecked());
        assertFalse(again.<CheckBox>findViewById(R.id.cbMove).isChecked());
    }

    Bundle watchSizeAction() {
        // Stores a title for the class name first, so the screen can show "Maps" in the blurb.
        phoneWatchData.edit().putString("titlecom.example.Maps", "Maps").commit();
        WearBubbleActivity a = edit(WearBubbleActivity.class, null);
        type(a, R.id.taskName, "com.example.Maps");
        // Two clicks on plus give weight 3, as both the blurb and INT_SIZE show.
        a.findViewById(R.id.plus).performClick();
        a.findViewById(R.id.plus).performClick();
        // moved to the favourites
        ((View) a.findViewById(R.id.cloud2).getParent()).performClick();
        ListView folders = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.wear_cloud_list);
        // populateItems makes the list create its child views, so getChildAt(0) returns a row.
        shadowOf(folders).populateItems();
        folders.getChildAt(0).performClick();
        Intent result = saved(a);
        assertEquals("Maps: weight=3/\u2B50", result.getStringExtra(BLURB));
        return result.getBundleExtra(BUNDLE);
    }

    Bundle watchToggleAction() {
        phoneWatchData.edit().putString("titlewwifi_bubble", "Wi-Fi").commit();
        WearBubbleActivity a = edit(WearBubbleActivity.class, null);
        type(a, R.id.taskName, "wwifi_bubble");
        // The toggle group is visible for this task name. Choosing rb_off gives INT_TOGGLE 1 and
        // the blurb "toggle OFF".
        assertEquals(View.VISIBLE, a.findViewById(R.id.toggle).getVisibility());
        a.<RadioButton>findViewById(R.id.rb_off).performClick();
        Intent result = saved(a);
        assertEquals("Wi-Fi:toggle OFF", result.getStringExtra(BLURB));
        return result.getBundleExtra(BUNDLE);
    }

    @Test
    public void watchBubbleSizeAndToggleActionsAreSetUp() {
        Bundle size = watchSizeAction();
        assertEquals(1, size.getInt(K + ".INT_TYPE"));
        assertEquals("com.example.Maps", size.getString(K + ".STRING_TASK"));
        assertEquals(3, size.getInt(K + ".INT_SIZE"));
        Bundle toggle = watchToggleAction();
        assertEquals(2, toggle.getInt(K + ".INT_TYPE"));
        assertEquals(1, toggle.getInt(K + ".INT_TOGGLE"));
        assertTrue(toggle.getBoolean(K + ".BOOL_REFRESH"));
    }

    @Test
    public void watchActionInADeletedFolderOpensAgain() {
        Bundle size = watchSizeAction();
        // Saving again without changes must keep the value as it is, not drop the missing folder.
        size.putInt(K + ".INT_SIZE", -53); // weight 3 in user folder 5, which is gone
        WearBubbleActivity again = edit(WearBubbleActivity.class, size);
        assertEquals(-53, saved(again).getBundleExtra(BUNDLE).getInt(K + ".INT_SIZE"));
    }

    @Test
    public void dontSaveReturnsNothing() {
        EditActivity a = edit(EditActivity.class, null);
        // without the trial the screen says the plug-in is off
        assertEquals(View.VISIBLE, a.findViewById(R.id.disable1).getVisibility());
        type(a, R.id.taskName, "lamp");
        // Don't-save must finish the screen with RESULT_CANCELED and return no result intent.
        shadowOf(a).clickMenuItem(R.id.twofortyfouram_locale_menu_dontsave);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getResultIntent());
    }

    @Test
    public void firedPhoneActionRedrawsTheBubbleAndRecoloursTheWatchBubble() throws Exception {
        startTrial();
        // The bookmark's link names the same task "lamp". The inserted id names the icon file that
        // the fired action redraws.
        long bubble = new BookmarkDatabase(app).insertBookmark(new Bookmark("task:lamp:0:0", 2, 1, 5));
        // the watch's maps bubble runs the same task
        phoneWatchData.edit().putString("activity-maps", "com.example.maps.Main:lamp").commit();
        fire(phoneAction());
        sentToTheWatch();
        // The watch side must receive the colour and the bubble text under the class name taken
        // from activity-maps.
        waitFor(() -> prefs.getInt("color.com.example.maps.Main", 0) == -65536);
        assertEquals("On", prefs.getString("titlecom.example.maps.Main", ""));
        assertTrue(new File(app.getFilesDir(), "icon" + bubble + ".png").length() > 0);
    }

    @Test
    public void firedSizeActionMovesTheWatchBubble() throws Exception {
        startTrial();
        fire(watchSizeAction());
        sentToTheWatch();
        // On the watch side the size is a float in the default prefs, while the phone keeps it as
        // an int in the app prefs.
        waitFor(() -> prefs.getFloat("size.com.example.Maps", 0) == 3f);
        assertEquals(3, phoneWatchData.getInt("size.com.example.Maps", 0));
    }

    @Test
    public void firedToggleReachesTheWatchAsACommand() throws Exception {
        startTrial();
        fire(watchToggleAction());
        sentToTheWatch();
        waitFor(() -> taskerCommand() != null);
        assertEquals("/activate_offwwifi_bubble", taskerCommand());
    }

    String taskerCommand() {
        // Scans every broadcast sent so far and returns the message of the first one with action
        // "tasker", or null if there is none.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent i : sent) if ("tasker".equals(i.getAction())) return i.getStringExtra("message");
        return null;
    }

    @Test
    public void withoutTheTrialAFiredActionDoesNothing() throws Exception {
        // No trial is started here. The 500 ms sleep and the looper idle give a fired action time
        // to show, if it did anything.
        Bundle size = watchSizeAction();
        fire(size);
        Thread.sleep(500);
        side(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("size.com.example.Maps"));
        assertFalse(phoneWatchData.contains("size.com.example.Maps"));
    }

    Intent textFieldAction(int row, String text) {
        // Opens the text-field screen with host capability flags 8 and 16 and one relevant
        // variable. It then picks a row, types the text and saves.
        Intent open = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING").setClass(app, EditTextFieldsTaskerPlugin.class)
                .putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 8 | 16)
                .putExtra("net.dinglisch.android.tasker.RELEVANT_VARIABLES", new String[]{"%name"});
        EditTextFieldsTaskerPlugin a = Robolectric.buildActivity(EditTextFieldsTaskerPlugin.class, open).setup().get();
        a.findViewById(row).performClick();
        type(a, R.id.bubble_text, text);
        return saved(a);
    }

    @Test
    public void textFieldPluginSetsTheWatchsInfoRow() throws Exception {
        Intent result = textFieldAction(R.id.top, "Hello %name");
        assertEquals(app.getString(R.string.v983_top_info_row) + ": Hello %name", result.getStringExtra(BLURB));
        Bundle b = result.getBundleExtra(BUNDLE);
        assertEquals(3, b.getInt(K + ".INT_TYPE"));
        assertTrue(b.getBoolean(K + ".BOOL_TOP"));
        // Tasker is told to put its variable in before it fires
        assertEquals(K + ".STRING_TEXT", b.getString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS"));

        startTrial();
        // Puts the variable's value in place, as the host would, before firing.
        b.putString(K + ".STRING_TEXT", "Hello Ann");
        fire(b);
        sentToTheWatch();
        waitFor(() -> "Hello Ann".equals(prefs.getString("info_value1", "")));
        // Only the top row's value is written, so info_value2 stays absent.
        assertFalse(prefs.contains("info_value2"));
    }

    @Test
    public void textFieldPluginStaysOpenUntilARowIsChosen() {
        EditTextFieldsTaskerPlugin a = edit(EditTextFieldsTaskerPlugin.class, null);
        type(a, R.id.bubble_text, "Hi");
        shadowOf(a).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
        // With no row chosen, save leaves the screen open and the fields area takes the
        // R.color.dyna background. Choosing the bottom row then lets save go through with BOOL_TOP
        // false.
        assertFalse(a.isFinishing());
        assertEquals(app.getColor(R.color.dyna), ((ColorDrawable) a.findViewById(R.id.fields).getBackground()).getColor());
        a.findViewById(R.id.bottom).performClick();
        Intent result = saved(a);
        assertFalse(result.getBundleExtra(BUNDLE).getBoolean(K + ".BOOL_TOP"));
        assertEquals("Hi", result.getBundleExtra(BUNDLE).getString(K + ".STRING_TEXT"));
    }
}
