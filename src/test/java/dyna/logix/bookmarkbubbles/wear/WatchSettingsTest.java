/*
 * Tests the watch settings screens under Robolectric. Each test builds a screen and acts on it
 * through sliders, clicks, dialogs or a child activity's result. It then checks the default
 * SafePrefs and, in several tests, that DraWearService was started with refresh set. The helpers
 * share the main looper: drag and waitFor idle it, pickRed runs the real ColorPickActivity and
 * passes its result back, and latestToast waits for a toast to appear. setUp and tearDown reset
 * static state in ToastCompat and DraWearService that would otherwise carry over from one test to
 * the next.
 */
package dyna.logix.bookmarkbubbles.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import dyna.logix.bookmarkbubbles.ArcComplicationSettings;
import dyna.logix.bookmarkbubbles.BegForBtPermission;
import dyna.logix.bookmarkbubbles.BegForPermission;
import dyna.logix.bookmarkbubbles.BegForStepPermission;
import dyna.logix.bookmarkbubbles.BubbleWatchFaceService;
import dyna.logix.bookmarkbubbles.DraWearService;
import dyna.logix.bookmarkbubbles.EditBubbleActivity;
import dyna.logix.bookmarkbubbles.ExpertSettings;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.SettingsClock;
import dyna.logix.bookmarkbubbles.SettingsCloud;
import dyna.logix.bookmarkbubbles.SwitchClock;
import dyna.logix.bookmarkbubbles.TextFieldSettings;
import dyna.logix.bookmarkbubbles.ThemeApply;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.ToastCompat;
import dyna.logix.bookmarkbubbles.shared.ViewIds;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;
import org.jraf.android.androidwearcolorpicker.app.ColorPickActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The watch's settings screens: each changes and saves its prefs and sends the change on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-226dpi")
public class WatchSettingsTest {
    /**
     * Permission the complication screens check; granted only by the tests that open the face
     * cloud or the arc settings.
     */
    static final String COMPLICATIONS = "com.google.android.wearable.permission.RECEIVE_COMPLICATION_DATA";
    static final int RED = 0xffff0000;
    final Application app = RuntimeEnvironment.getApplication();
    final SafePrefs prefs = SafePrefs.ofDefault(app);

    @Before
    public void setUp() {
        // edge is set to 0 before every test, so each screen starts from the same layout setting.
        prefs.edit().putInt("edge", 0).apply();
        // no toast of an earlier test is still queued (the queue runs on the wall clock)
        ReflectionHelpers.setStaticField(ToastCompat.class, "lastShownTime", 0L);
    }

    @After
    public void tearDown() {
        // Some tests put DraWearService in face mode or leave a watch face state behind; clearing
        // both keeps later tests in the plain overlay case.
        DraWearService.ambientMode3 = false;
        DraWearService.watchFaceState = null;
    }

    /**
     * Polls up to 2000 rounds of idling and a 10 ms sleep (about 20 s at most), then asserts, so
     * results posted from other threads have time to arrive.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** A finger drags the slider to progress and lets go. */
    static void drag(SeekBar bar, int progress) {
        // The listener is called around setProgress as a real touch would call it, so code tied to
        // the start or end of a touch runs; idling then runs whatever the callbacks posted.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The colour picker the screen opened: the user taps red (the swatch after the old colour). */
    static void pickRed(Activity screen) {
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(ColorPickActivity.class, pick).setup().get();
        // The picker's content view holds the grid as its first child; the item is clicked at
        // position 1 with id 1, and the picker's result code and intent are handed straight back
        // to the screen.
        GridView grid = (GridView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        grid.performItemClick(null, 1, 1);
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The overlay service (which also draws the watch face) was told to reload the prefs. */
    void assertRefreshSent() {
        // Drains the started-service queue until a DraWearService intent with refresh true turns
        // up. Starts that do not match are consumed on the way, so two calls in one test need two
        // refresh starts.
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; )
            if (sent.getComponent() != null && DraWearService.class.getName().equals(sent.getComponent().getClassName())
                    && sent.getBooleanExtra("refresh", false))
                return;
        throw new AssertionError("no refresh sent to DraWearService");
    }

    String latestToast() throws Exception {
        // The toast's text is read from the ViewIds.toastText child of its custom view, after
        // waiting for any toast to appear.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(ViewIds.toastText)).getText().toString();
    }

    @Test
    public void cloudSpacingSizeAndColourSavedAndSent() {
        Activity cloud = Robolectric.buildActivity(SettingsCloud.class,
                new Intent(app, SettingsCloud.class).putExtra("favorites", true)).setup().get();
        // With favorites true, the spacing slider saves to cf_gap_fav and sends a refresh.
        drag(cloud.findViewById(R.id.spacing), 7);
        assertEquals(7, prefs.getInt("cf_gap_fav", -1));
        assertRefreshSent();
        drag(cloud.findViewById(R.id.variance), 5);
        // Dragging variance to 5 must leave cf_size_variance at 0: the stored value is not the raw
        // slider progress.
        assertEquals(0, prefs.getInt("cf_size_variance", -1));
        cloud.findViewById(R.id.colorLabel).performClick();
        pickRed(cloud);
        assertEquals(RED, prefs.getInt("cf_label_color", 0));
    }

    Activity faceCloud() {
        // Puts DraWearService in face mode and grants the complication permission before building
        // SettingsCloud without extras, so the screen is the face's cloud with its complication
        // button.
        DraWearService.ambientMode3 = true;
        shadowOf(app).grantPermissions(COMPLICATIONS);
        return Robolectric.buildActivity(SettingsCloud.class).setup().get();
    }

    @Test
    public void cloudComplicationBubbleChosenAndStored() {
        Activity cloud = faceCloud();
        cloud.findViewById(R.id.complication).performClick();
        Intent chooser = shadowOf(cloud).getNextStartedActivityForResult().intent;
        // An empty OK result from the chooser is enough for slot 1 to be added to complications
        // and for complication_bg to become 1.
        shadowOf(cloud).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertEquals(Collections.singleton("1"), prefs.getStringSet("complications", null));
        assertEquals(1, prefs.getInt("complication_bg", -1));
    }

    @Test
    public void secondComplicationNeedsPro() throws Exception {
        // With one complication already stored, a second one is refused: the not_pro toast shows,
        // no chooser starts and the set is unchanged.
        prefs.edit().putStringSet("complications", new HashSet<>(Collections.singleton("1"))).apply();
        Activity cloud = faceCloud();
        cloud.findViewById(R.id.complication).performClick();
        assertEquals(app.getString(R.string.not_pro), latestToast());
        assertNull(shadowOf(cloud).getNextStartedActivityForResult());
        assertEquals(Collections.singleton("1"), prefs.getStringSet("complications", null));
    }

    @Test
    public void clockHourModeStyleAndHandColour() {
        Activity clock = Robolectric.buildActivity(SettingsClock.class).setup().get();
        // leading0 sets cf_24 to 1; digital sets clock to 2 and sends a refresh; the hour hand
        // colour then goes through the picker.
        clock.findViewById(R.id.leading0).performClick();
        assertEquals(1, prefs.getInt("cf_24", 0));
        clock.findViewById(R.id.digital).performClick();
        assertEquals(2, prefs.getInt("clock", 1));
        assertRefreshSent();
        clock.findViewById(R.id.hourHandColor).performClick();
        pickRed(clock);
        assertEquals(RED, prefs.getInt("cf_digital_hour", 0));
    }

    @Test
    public void backgroundTapKeepsTheStoredHideSize() throws Exception {
        // clock is 2, size.hide is 1.5 and an empty cb_ad.png exists; tapping the background
        // colour must leave size.hide at 1.5.
        prefs.edit().putInt("clock", 2).putFloat("size.hide", 1.5f).apply();
        new java.io.File(app.getFilesDir(), "cb_ad.png").createNewFile();
        Activity clock = Robolectric.buildActivity(SettingsClock.class).setup().get();
        clock.findViewById(R.id.backgroundColor).performClick();
        assertEquals(1.5f, prefs.getFloat("size.hide", 0), 0);
    }

    @Test
    public void switchClockFlipsAnalogToDigital() {
        // Just opening SwitchClock, with clock unset (read as 1), stores 2 and finishes the
        // screen.
        Activity sw = Robolectric.buildActivity(SwitchClock.class).setup().get();
        assertEquals(2, prefs.getInt("clock", 1));
        assertTrue(sw.isFinishing());
    }

    @Test
    public void themeRecolourSlidersAndTwelveHourRefused() throws Exception {
        // A themepack13 with versionCode 2600 is installed so ThemeApply finds the pack when it
        // opens theme t24.
        PackageInfo pack = new PackageInfo();
        pack.packageName = "dynalogix.bubblecloud.themepack13";
        pack.versionCode = 2600;
        shadowOf(app.getPackageManager()).installPackage(pack);
        Activity theme = Robolectric.buildActivity(ThemeApply.class, new Intent(app, ThemeApply.class)
                .putExtra("pack", pack.packageName).putExtra("theme", "t24")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        drag(theme.findViewById(R.id.hue), 300);
        // The 850 ms pause puts the saturation drag beyond the 800 ms window after hue. Saturation
        // and luminance then come within it, so luminance lands on the middle value 500 instead of
        // 600.
        Thread.sleep(850);
        drag(theme.findViewById(R.id.saturation), 700);
        // a second touch within 800 ms resets the slider to the middle
        drag(theme.findViewById(R.id.luminance), 600);
        assertEquals(300, prefs.getInt("cf_hue", 0));
        assertEquals(700, prefs.getInt("cf_saturation", 0));
        assertEquals(500, prefs.getInt("cf_luminance", 0));
        // Switching this theme to 12 hours is refused: the group goes back to h24 and an alert
        // dialog is showing.
        RadioGroup hours = theme.findViewById(R.id.hour24);
        hours.check(R.id.h24);
        hours.check(R.id.h12);
        assertEquals(R.id.h24, hours.getCheckedRadioButtonId());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void textFieldSizeSaved() {
        Activity fields = Robolectric.buildActivity(TextFieldSettings.class,
                new Intent(app, TextFieldSettings.class).putExtra("cf_top", true).putExtra("favorites", true)).setup().get();
        // With cf_top and favorites, the size slider at 40 stores -40 in info_size1; the sign is
        // part of the stored value.
        drag(fields.findViewById(R.id.size), 40);
        assertEquals(-40, prefs.getInt("info_size1", 0));
        assertRefreshSent();
    }

    @Test
    public void longPressDeletesOnlyTheCurrentCustomFormat() {
        // info_history holds formats separated by U+2665; the long press removes dd, the current
        // format of field 1, and leaves the other entries.
        prefs.edit().putString("info_history", "yyyy-MM-dd\u2665dd\u2665h:mm a").putString("info_cont1", "dd").apply();
        Activity fields = Robolectric.buildActivity(TextFieldSettings.class,
                new Intent(app, TextFieldSettings.class).putExtra("cf_top", true).putExtra("favorites", true)).setup().get();
        fields.findViewById(R.id.custom).performLongClick();
        java.util.List<String> history = java.util.Arrays.asList(prefs.getString("info_history", "").split("\u2665"));
        assertFalse(history.contains("dd"));
        assertTrue(history.contains("yyyy-MM-dd"));
    }

    @Test
    public void expertSwitchAndDimLevelSaved() {
        Activity expert = Robolectric.buildActivity(ExpertSettings.class).setup().get();
        // Tapping sensitivity stores reduced_sensitivity as false; reading it with true as the
        // default shows that it was written.
        expert.findViewById(R.id.sensitivity).performClick();
        assertFalse(prefs.getBoolean("reduced_sensitivity", true));
        drag(expert.findViewById(R.id.dim_level), 60);
        assertEquals(60, prefs.getInt("cf_dim_level", 0));
    }

    @Test
    public void forceOverlayEnabledThroughItsDialog() {
        // Overlay permission is granted first; the dialog's neutral button is the one that turns
        // force_overlay on, after the looper runs what it posted.
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putBoolean("force_overlay", false).apply();
        Activity expert = Robolectric.buildActivity(ExpertSettings.class).setup().get();
        expert.findViewById(R.id.force_overlay).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("force_overlay", false));
    }

    @Test
    public void arcComplicationShownAndSized() {
        DraWearService.ambientMode3 = true;
        shadowOf(app).grantPermissions(COMPLICATIONS);
        // A watch face engine is created before the arc screen opens for edge 3 with favorites.
        Robolectric.buildService(BubbleWatchFaceService.class).create().get().onCreateEngine();
        // info_color3 is stored with alpha 0; showing the complication sets the alpha to ff and
        // keeps the RGB, so 0x00123456 becomes 0xff123456.
        prefs.edit().putInt("info_color3", 0x00123456).apply();
        Activity arc = Robolectric.buildActivity(ArcComplicationSettings.class,
                new Intent(app, ArcComplicationSettings.class).putExtra("edge", 3).putExtra("favorites", true)).setup().get();
        arc.findViewById(R.id.complication).performClick();
        assertEquals(0xff123456, prefs.getInt("info_color3", 0));
        drag(arc.findViewById(R.id.size), 44);
        assertEquals(44, prefs.getInt("info_size", 0));
        assertRefreshSent();
    }

    @Test
    public void editBubbleLabelColourAndButtonAction() throws Exception {
        // The bubble named ]2 is set up as a folder, with a size and an entry in the folders set;
        // its title, colour and long-press link keys are all built from this name.
        String name = "]2";
        prefs.edit().putFloat("size." + name, 2f).putStringSet("folders", new HashSet<>(Collections.singleton(name))).apply();
        ActivityController<EditBubbleActivity> screen = Robolectric.buildActivity(EditBubbleActivity.class, new Intent(app, EditBubbleActivity.class)
                .putExtra("activity", name).putExtra("package_name", "dyna.logix.bookmarkbubbles")).setup();
        EditBubbleActivity edit = screen.get();
        ((EditText) edit.findViewById(R.id.folder_name)).setText("Notes");
        // Setting the folder_name text alone saves the title, with no button press.
        assertEquals("Notes", prefs.getString("title" + name, null));
        edit.findViewById(R.id.button_color).performClick();
        screen.pause(); // the picker covers the editor
        pickRed(edit);
        screen.resume();
        assertEquals(RED, prefs.getInt("color." + name, 0));
        View selector = edit.findViewById(R.id.longFunction);
        // the slot list loads in the background: the selector opens once it is there
        waitFor(() -> selector.performClick() && ShadowAlertDialog.getLatestDialog() != null);
        ShadowAlertDialog.getLatestDialog().findViewById(1004).performClick(); // slot 4: the drawer's timer tap
        // exit followed by pause writes the long-press choice: long_link14 holds the bubble's name
        // and custom_function4 is 7.
        edit.exit(null);
        screen.pause();
        assertEquals(name, prefs.getString("long_link14", null));
        assertEquals(7, prefs.getInt("custom_function4", 0));
    }

    @Test
    public void permissionPromptsAskAndReportTheAnswer() {
        Activity steps = Robolectric.buildActivity(BegForStepPermission.class).setup().get();
        steps.findViewById(R.id.allow).performClick();
        // Allow requests ACTIVITY_RECOGNITION. A grant reported under request code 7180 gives
        // RESULT_OK and finishes the screen. On the Bluetooth prompt, a denied BLUETOOTH_CONNECT
        // (-1) gives RESULT_CANCELED.
        assertEquals("android.permission.ACTIVITY_RECOGNITION", shadowOf(steps).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions("android.permission.ACTIVITY_RECOGNITION");
        steps.onRequestPermissionsResult(7180, new String[]{"android.permission.ACTIVITY_RECOGNITION"}, new int[]{0});
        assertEquals(Activity.RESULT_OK, shadowOf(steps).getResultCode());
        assertTrue(steps.isFinishing());

        Activity bt = Robolectric.buildActivity(BegForBtPermission.class).setup().get();
        bt.findViewById(R.id.allow).performClick();
        bt.onRequestPermissionsResult(7180, new String[]{"android.permission.BLUETOOTH_CONNECT"}, new int[]{-1});
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bt).getResultCode());
    }

    @Test
    public void phonePermissionGrantedPlacesThePendingCall() throws Exception {
        // The pending call travels in the call extra; okClick requests several permissions, with
        // CALL_PHONE second in the list.
        Intent call = new Intent(Intent.ACTION_CALL, android.net.Uri.parse("tel:123"));
        Activity beg = Robolectric.buildActivity(BegForPermission.class,
                new Intent(app, BegForPermission.class).putExtra("call", call)).setup().get();
        ((BegForPermission) beg).okClick(null);
        String[] asked = shadowOf(beg).getLastRequestedPermission().requestedPermissions;
        assertEquals(android.Manifest.permission.CALL_PHONE, asked[1]);
        Thread.sleep(150); // an answer within 100 ms counts as "never ask again" without a dialog
        shadowOf(app).grantPermissions(asked);
        // Both permissions granted under request code 2: the stored call is started, the screen
        // finishes and ask_phone_permission is removed.
        beg.onRequestPermissionsResult(2, asked, new int[]{0, 0});
        assertEquals(Intent.ACTION_CALL, shadowOf(beg).getNextStartedActivity().getAction());
        assertTrue(beg.isFinishing());
        assertFalse(prefs.contains("ask_phone_permission"));
    }
}
