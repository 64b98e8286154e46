/*
 * Exercises the watch's theme screens end to end under Robolectric with native graphics.
 * installThemePack builds a theme pack at run time, with assets in a zip and resources registered
 * in the shadow package manager, for ThemePackList and ThemeApply. The MyThemes tests feed
 * MyThemeCreate and MyThemeApply results back by hand, since no real activity stack returns them.
 * The static fields of DraWearService and PhoneNotificationTextReceiver are shared across tests,
 * so watchFaceOff resets them before each one. startOverlay then runs DraWearService until its
 * bubble layers are drawn, and the theme previews and the notification card test run after that.
 */
package dyna.logix.bookmarkbubbles.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.wearable.complications.ComplicationData;
import android.view.View;
import dyna.logix.bookmarkbubbles.DraWearService;
import dyna.logix.bookmarkbubbles.MyThemeApply;
import dyna.logix.bookmarkbubbles.MyThemes;
import dyna.logix.bookmarkbubbles.PhoneNotificationTextReceiver;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.ThemeApply;
import dyna.logix.bookmarkbubbles.ThemePackList;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

/** The watch's theme screens: theme packs, own themes; and the phone notification card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-226dpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchThemesTest {
    /**
     * Package name of the theme pack; installThemePack registers it, and the list row and the
     * launched activity are matched against it.
     */
    static final String PACK = "dynalogix.bubblecloud.themepack5";
    /**
     * Fully opaque ARGB colour that fills the pack's dial image, so a recoloured copy can be told
     * apart from it by one pixel.
     */
    static final int DIAL = 0xffcc3333;
    Application app = RuntimeEnvironment.getApplication();
    SafePrefs prefs = SafePrefs.ofDefault(app);

    /**
     * Static state left by an earlier test or by the overlay would otherwise make a test start
     * with the face on, old bubble layers or the card forced visible.
     */
    @Before
    public void watchFaceOff() {
        DraWearService.ambientMode3 = false;
        DraWearService.bubbleLayers = null;
        PhoneNotificationTextReceiver.alwaysShow = false;
    }

    /**
     * Polls the condition up to 2000 times, idling the main looper and sleeping 10 ms each round
     * (about 20 s at most), then asserts it. The real sleep gives work on other threads time to
     * finish and post back.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** Theme pack 5 installed, its theme "red": a dial and an archive background. */
    void installThemePack() throws Exception {
        // Registers a MAIN/LAUNCHER/DEFAULT activity for the pack, so package queries for
        // launchable activities find it.
        ComponentName main = new ComponentName(PACK, PACK + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        // An 8 by 8 image filled with DIAL is encoded once as PNG; the same bytes are written
        // under both asset names.
        Bitmap dial = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        dial.eraseColor(DIAL);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        dial.compress(Bitmap.CompressFormat.PNG, 100, png);
        File apk = new File(app.getCacheDir(), "themepack5.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entry names give the theme red an arc background and a clock dial; both entries
            // hold the PNG bytes, even the one named .jpg.
            for (String name : new String[]{"arc/red_ffffff.jpg", "clock/red_ad.png"}) {
                zip.putNextEntry(new ZipEntry("assets/" + name));
                zip.write(png.toByteArray());
                zip.closeEntry();
            }
        }
        // A fresh AssetManager is pointed at the zip by reflection, because its constructor and
        // addAssetPath are not public API. Wrapped in Resources and put into
        // ShadowPackageManager.resources, it is what the app gets when it asks for the pack's
        // resources.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        Resources own = app.getResources();
        ShadowPackageManager.resources.put(PACK, new Resources(assets, own.getDisplayMetrics(), own.getConfiguration()));
    }

    @Test
    public void packListShowsTheInstalledPackAndApplyRecoloursItsDial() throws Exception {
        installThemePack();
        // Each pack the list finds has a row tagged with its package name, which is how the row is
        // found here.
        Activity list = Robolectric.buildActivity(ThemePackList.class).setup().get();
        View pack = list.findViewById(R.id.frame).findViewWithTag(PACK);
        assertNotNull(pack);
        pack.performClick();
        // Tapping the row launches an activity inside the pack itself, not in this app.
        assertEquals(PACK, shadowOf(list).getNextStartedActivity().getComponent().getPackageName());

        // the pack's screen hands its theme to ThemeApply; recolour on, hue turned by 90 degrees
        prefs.edit().putBoolean("recolor", true).putInt("cf_hue", 750).commit();
        // ThemeApply gets the theme name and the pack as the pack's own screen would pass them;
        // idling runs its loading posts before the dial and apply buttons are tapped.
        ThemeApply apply = Robolectric.buildActivity(ThemeApply.class, new Intent(app, ThemeApply.class)
                .putExtra("theme", "red").putExtra("pack", PACK)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        apply.findViewById(R.id.dial).performClick();
        apply.findViewById(R.id.apply).performClick();
        // the current look is saved as the undo theme first
        ShadowActivity.IntentForResult save = shadowOf(apply).getNextStartedActivityForResult();
        assertEquals("/mythsave", save.intent.getStringExtra("command"));
        // Cancelling the undo save does not stop the apply, and the recoloured copy checked below
        // is still written.
        shadowOf(apply).receiveResult(save.intent, Activity.RESULT_CANCELED, null);

        // The dial is copied into the files dir as cb_ad.png; with recolour on, its centre pixel
        // no longer equals DIAL.
        Bitmap copied = BitmapFactory.decodeFile(new File(app.getFilesDir(), "cb_ad.png").getPath());
        assertNotEquals(DIAL, copied.getPixel(4, 4));
        // The piece_cb_ad.png long records the source of the piece: its low 14 bits must equal (5
        // << 8) + 0x81 = 1409, and the 10 bits from bit 16 up must hold the hue 750 set above.
        long piece = prefs.getLong("piece_cb_ad.png", 0);
        assertEquals((5 << 8) + 0x81, piece & 0x3fff);
        assertEquals(750, (piece >>> 16) & 0x3ff);
        assertTrue(prefs.getBoolean("clock_edited", false));
    }

    /** The bubble overlay running (it draws the theme previews). */
    void startOverlay() throws Exception {
        // Overlay permission, the two phone permissions and force_overlay are set before the
        // service starts, and edge is set to 1.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        prefs.edit().putInt("edge", 1).putBoolean("force_overlay", true).commit();
        // Started with show true; the wait holds until the first bubble layer exists with a width
        // above 0, because the previews are drawn from those layers.
        Robolectric.buildService(DraWearService.class, new Intent(app, DraWearService.class).putExtra("show", true))
                .create().startCommand(0, 1);
        waitFor(() -> DraWearService.bubbleLayers != null && DraWearService.bubbleLayers[0].getWidth() > 0);
    }

    /** Taps the saved theme, applies all of it and hands the answer back to the list. */
    static void applyAll(MyThemes themes, String id) {
        // The saved theme's row is tagged with its id; tapping it starts MyThemeApply for a
        // result, with the theme's fields in the intent.
        themes.findViewById(R.id.frame).findViewWithTag(id).performClick();
        ShadowActivity.IntentForResult open = shadowOf(themes).getNextStartedActivityForResult();
        assertNotNull(open.intent.getStringExtra("fields"));
        MyThemeApply apply = Robolectric.buildActivity(MyThemeApply.class, open.intent).setup().get();
        apply.findViewById(R.id.applyall).performClick();
        // The result code MyThemeApply set is handed back to the list, as the system would on
        // return.
        shadowOf(themes).receiveResult(open.intent, shadowOf(apply).getResultCode(), null);
    }

    @Test
    public void myThemeIsCreatedListedAppliedAndDeleted() throws Exception {
        startOverlay();
        // bg_favorites serves as a marker: it is 0xff112233 when the theme is saved, is
        // overwritten with black, and must come back after applying.
        prefs.edit().putInt("bg_favorites", 0xff112233).commit();
        MyThemes themes = Robolectric.buildActivity(MyThemes.class).setup().get();
        themes.findViewById(R.id.add).performClick();
        ShadowActivity.IntentForResult create = shadowOf(themes).getNextStartedActivityForResult();
        // MyThemeCreate's answer: analog, date and favorites
        shadowOf(themes).receiveResult(create.intent, 13, null);
        // The first id in the comma-separated mythorder is the new theme, whose record is stored
        // under mytheme plus that id.
        String id = prefs.getString("mythorder", "").split(",")[0];
        assertTrue(prefs.contains("mytheme" + id));
        // The new row can show up only after background work, hence the wait before it is tapped.
        waitFor(() -> themes.findViewById(R.id.frame).findViewWithTag(id) != null);

        prefs.edit().putInt("bg_favorites", 0xff000000).commit();
        applyAll(themes, id);
        assertEquals(0xff112233, prefs.getInt("bg_favorites", 0));

        // The list may rebuild after the apply, so the row is looked up again and not reused.
        waitFor(() -> themes.findViewById(R.id.frame).findViewWithTag(id) != null);
        themes.findViewById(R.id.frame).findViewWithTag(id).performClick();
        ShadowActivity.IntentForResult open = shadowOf(themes).getNextStartedActivityForResult();
        MyThemeApply apply = Robolectric.buildActivity(MyThemeApply.class, open.intent).setup().get();
        // Delete asks for confirmation first; pressing the dialog's positive button confirms it
        // and sets RESULT_OK.
        apply.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(apply).getResultCode());
        shadowOf(themes).receiveResult(open.intent, Activity.RESULT_OK, null);
        // Advancing the main looper's clock six seconds runs any delayed removal before the pref
        // and the jpg are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(prefs.contains("mytheme" + id));
        assertFalse(new File(app.getFilesDir(), "mytheme" + id + ".jpg").exists());
    }

    @Test
    public void myThemeWithLongInfoTextsIsAppliedBack() throws Exception {
        startOverlay();
        // The same 40-character text goes into both info fields; field 1 is cleared before
        // applying, so getting it back shows that the long record survived the round trip.
        String text = "Forty characters of complication info...";
        prefs.edit().putInt("bg_favorites", 0xff112233).putInt("info_color1", 0xffffffff).putInt("info_color2", 0xffffffff)
                .putString("info_cont1", text).putString("info_cont2", text).commit();
        // five clock pieces from theme pack 5, each of another hue
        for (int k = 0; k < 5; k++)
            prefs.edit().putLong("piece_" + dyna.logix.bookmarkbubbles.shared.SharedUtils.iconFileNames[k], (k + 1L) << 16 | 0x581).commit();
        MyThemes themes = Robolectric.buildActivity(MyThemes.class).setup().get();
        themes.findViewById(R.id.add).performClick();
        ShadowActivity.IntentForResult create = shadowOf(themes).getNextStartedActivityForResult();
        // every section, so the record is longer than 400 bytes
        shadowOf(themes).receiveResult(create.intent, 127, null);
        String id = prefs.getString("mythorder", "").split(",")[0];
        waitFor(() -> themes.findViewById(R.id.frame).findViewWithTag(id) != null);

        prefs.edit().putInt("bg_favorites", 0xff000000).putString("info_cont1", "").commit();
        applyAll(themes, id);
        assertEquals(0xff112233, prefs.getInt("bg_favorites", 0));
        assertEquals(text, prefs.getString("info_cont1", ""));
    }

    @Test
    public void phoneNotificationTextBecomesTheCard() throws Exception {
        startOverlay();
        // the watch face is on and the card option "always show" is set
        DraWearService.ambientMode3 = true;
        PhoneNotificationTextReceiver.alwaysShow = true;
        // One string carries title and text separated by U+2592; it is stored whole, and the card
        // splits it there into long title and long text.
        new PhoneNotificationTextReceiver().onReceive(app, new Intent().putExtra("count", 1)
                .putExtra("title0", "Mail\u2592Lunch at noon").putExtra("icon", 2));
        assertEquals("Mail\u2592Lunch at noon", prefs.getString("noti_text0", null));
        assertEquals(2, prefs.getInt("noification_icon", -1));
        // The card is read from the receiver's static complication field; both texts are resolved
        // with time 0.
        ComplicationData card = PhoneNotificationTextReceiver.complication;
        assertEquals("Mail", card.getLongTitle().getText(app, 0).toString());
        assertEquals("Lunch at noon", card.getLongText().getText(app, 0).toString());
        assertFalse(PhoneNotificationTextReceiver.showComplication);
    }
}
