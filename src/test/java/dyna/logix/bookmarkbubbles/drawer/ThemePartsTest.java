/*
 * Robolectric tests of the watch style page, where a long press on a theme pack's card opens a
 * dialog for choosing which clock parts to apply. installThemePack fakes an installed launcher app
 * whose Resources read a zip holding three assets, all the same blue PNG. longPressTheme sets
 * prefs, opens the welcome activity on the styles card and long-presses the card tagged for the
 * theme "neon". The tests check which part boxes show, how the hue bar tints the preview file and
 * is saved to wearPrefs, that restoreDefaults undoes this, and that applying writes the parts into
 * filesDir and sets "clock" to 1.
 */
package dyna.logix.bookmarkbubbles.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import androidx.recyclerview.widget.RecyclerView;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The watch page's clock styles: a long press on a theme pack's card applies chosen parts of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemePartsTest {
    /**
     * Package of the faked theme pack, used for its launcher component, as the key for its
     * Resources and inside the card's tag.
     */
    static final String PACK = "dynalogix.bubblecloud.themepack1";
    Application app;
    /**
     * Two separate stores: the hue and "clock" checks read wearPrefs, while the piece timestamp is
     * read from prefs.
     */
    SafePrefs prefs, wearPrefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = SafePrefs.ofDefault(app);
        wearPrefs = SafePrefs.ofApp(app);
    }

    /** A theme pack app with the theme "neon": its archive background and its two hands. */
    void installThemePack() throws Exception {
        ComponentName main = new ComponentName(PACK, PACK + ".Main");
        // A launcher activity is registered so the pack shows up as an installed app with a
        // MAIN/LAUNCHER entry.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        // One 8x8 image filled with 0xff3366cc, compressed to PNG; every asset gets these bytes,
        // so an untinted preview pixel equals this colour.
        Bitmap blue = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        blue.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        blue.compress(Bitmap.CompressFormat.PNG, 100, png);
        File apk = new File(app.getCacheDir(), "themepack1.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // A background and two hands, but no dial asset, which is why the dial box stays
            // invisible in the test.
            for (String name : new String[]{"arc/neon_red.jpg", "clock/neon_ah.png", "clock/neon_am.png"}) {
                zip.putNextEntry(new ZipEntry("assets/" + name));
                zip.write(png.toByteArray());
                zip.closeEntry();
            }
        }
        // The AssetManager constructor and addAssetPath are reached by reflection so the zip file
        // can be read as an asset path.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        Resources own = app.getResources();
        // Registers these Resources under the pack's name in Robolectric's package manager, so the
        // code under test reads the pack's assets from the zip.
        ShadowPackageManager.resources.put(PACK, new Resources(assets, own.getDisplayMetrics(), own.getConfiguration()));
    }

    /** The watch page's themes card opened, and a long press on the pack's theme "neon". */
    AlertDialog longPressTheme() throws Exception {
        installThemePack();
        // Committed before buildActivity so the activity sees them during setup; last_premium is
        // set to the current time.
        prefs.edit().putBoolean("primary_wear", false).putBoolean("showWidgetsIntro", false).putInt("wearVersion", 1)
                .putLong("last_premium", System.currentTimeMillis()).commit();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(app, WelcomeActivity.class).putExtra("go", R.id.wear_style_title)).setup().get();
        // Runs work posted during startup before the card title is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        welcome.findViewById(R.id.wear_style_title).performClick();
        // idleFor advances the clock by two seconds, so delayed tasks that fill the style list
        // also run, which a plain idle would not do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecyclerView styles = welcome.findViewById(R.id.style_list);
        // Card tags have the form theme,package,variant; "red" matches the asset arc/neon_red.jpg.
        styles.findViewWithTag("neon," + PACK + ",red").performLongClick();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    int previewPixel() {
        // Pixel (4,4) is the centre of the 8x8 tinted hour-hand preview; if the file is missing,
        // decodeFile returns null and the test fails here.
        return BitmapFactory.decodeFile(new File(app.getFilesDir(), "tinted_cb_ah.png").getPath()).getPixel(4, 4);
    }

    @Test
    public void partsOfAThemeAreChosenTintedAndApplied() throws Exception {
        AlertDialog dialog = longPressTheme();
        CheckBox hour = dialog.findViewById(R.id.hourHand), minute = dialog.findViewById(R.id.minuteHand);
        // only the parts the pack has are offered
        assertEquals(View.VISIBLE, hour.getVisibility());
        // INVISIBLE rather than GONE, so the dial's slot keeps its place in the layout.
        assertEquals(View.INVISIBLE, dialog.<View>findViewById(R.id.dial).getVisibility());
        // addAll checks every offered part; the hour hand's image is then loaded and its tinted
        // preview written.
        dialog.findViewById(R.id.addAll).performClick();
        assertTrue(hour.isChecked() && minute.isChecked());
        assertNotNull(dialog.<ImageView>findViewById(R.id.hourHand_image).getDrawable());
        // The bars start at 500, which leaves the colour unchanged (compare the same pixel after
        // restoreDefaults).
        assertEquals(0xff3366cc, previewPixel());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.colorBox).getVisibility());
        // Restore is hidden while every bar is still at its default.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.restoreDefaults).getVisibility());

        SeekBar hue = dialog.findViewById(R.id.hue);
        // The listener is called by hand around setProgress, so the change arrives as a finished
        // drag, as it would from a touch.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(hue).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(hue);
        hue.setProgress(700);
        drag.onStopTrackingTouch(hue);
        assertEquals(700, wearPrefs.getInt("cf_hue", 0));
        assertNotEquals(0xff3366cc, previewPixel());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.restoreDefaults).getVisibility());

        // Resets hue, saturation and luminance to 500 and writes 500 back to cf_hue.
        dialog.findViewById(R.id.restoreDefaults).performClick();
        // the preview follows the bars once they rest
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int bar : new int[]{R.id.hue, R.id.saturation, R.id.luminance})
            assertEquals(500, dialog.<SeekBar>findViewById(bar).getProgress());
        assertEquals(500, wearPrefs.getInt("cf_hue", 0));
        assertEquals(0xff3366cc, previewPixel());

        // Apply copies the checked parts to cb_ah.png and cb_am.png, from the pack's neon_ah and
        // neon_am, and stores a non-zero piece_ timestamp for each.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(app.getFilesDir(), "cb_ah.png").exists());
        assertTrue(new File(app.getFilesDir(), "cb_am.png").exists());
        assertTrue(prefs.getLong("piece_cb_ah.png", 0) != 0);
        // the watch draws the theme's clock from now on
        assertEquals(1, wearPrefs.getInt("clock", 0));
    }

    @Test
    public void applyWithNothingCheckedAsksThenAppliesEveryPart() throws Exception {
        AlertDialog dialog = longPressTheme();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(dialog, ask);
        assertFalse(new File(app.getFilesDir(), "cb_ah.png").exists());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(app.getFilesDir(), "cb_ah.png").exists());
        assertTrue(new File(app.getFilesDir(), "cb_am.png").exists());
        assertEquals(1, wearPrefs.getInt("clock", 0));
    }
}
