/*
 * Robolectric tests of sharing flows: ShareWWW turning shared text into a bookmark bubble, a cloud
 * exported through the share sheet and imported by CloudZipReceiver or CloudZipReceiver2, a
 * settings zip restoring a custom clock, ImportTheme reading a PNG with text metadata, icon packs
 * served by faked package Resources, and hiding theme pack icons. Helpers put state into prefs,
 * BookmarkDatabase and filesDir and fake installed apps through ShadowPackageManager. Each test
 * then drives activities and dialogs and checks the resulting prefs, database rows, files and
 * started intents. waitFor and withText come from PhoneStartTest.
 */
package dyna.logix.bookmarkbubbles.drawer;

import static dyna.logix.bookmarkbubbles.drawer.PhoneStartTest.waitFor;
import static dyna.logix.bookmarkbubbles.drawer.PhoneStartTest.withText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.util.EditBubbleTask;
import dyna.logix.bookmarkbubbles.util.EditClockBubble;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngWriter;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.GoProActivity;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.ShareWWW;
import dyna.logix.bookmarkbubbles.io.CloudZipReceiver;
import dyna.logix.bookmarkbubbles.io.CloudZipReceiver2;
import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.util.FolderDialog;
import dyna.logix.bookmarkbubbles.util.ImportTheme;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A shared web link, cloud zips out and back in, themes from a shared PNG. */
@RunWith(RobolectricTestRunner.class)
public class ThemesAndCloudsTest {
    Application app;
    SafePrefs prefs;
    BookmarkDatabase db;

    @Before
    public void setUp() {
        // Each test gets a new application, prefs store and database object.
        app = RuntimeEnvironment.getApplication();
        prefs = SafePrefs.ofDefault(app);
        db = new BookmarkDatabase(app);
    }

    /**
     * Pulls started activities off Robolectric's queue, dropping any for other classes, and
     * returns the first whose component class matches, or null once the queue is empty; the
     * intents it drops cannot be read again.
     */
    Intent nextStarted(Class<?> activity) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null)
            if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) return next;
        return null;
    }

    /**
     * Four bytes ending in the seed, so files written with different seeds differ; the bytes are
     * returned so a later copy can be compared.
     */
    byte[] writeFile(String name, int seed) throws Exception {
        byte[] data = {1, 2, 3, (byte) seed};
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), name))) {
            out.write(data);
        }
        return data;
    }

    @Test
    public void sharedLinkIsSavedAsABookmarkBubbleInTheChosenCloud() throws Exception {
        // Cloud 100005 exists only as a named orphan, not a widget, with one bookmark already in
        // it.
        prefs.edit().putStringSet("orphans", Set.of("100005")).putString("name100005", "Reading").commit();
        db.insertBookmark(new Bookmark("http://old", 2, 1, 100005));
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Read this http://example.com/story now");
        // The activity pulls the URL out of the surrounding words and loads it into the web view.
        ShareWWW a = Robolectric.buildActivity(ShareWWW.class, share).setup().get();
        WebView page = a.findViewById(R.id.webview);
        assertEquals("http://example.com/story", shadowOf(page).getLastLoadedUrl());
        Spinner clouds = a.findViewById(R.id.cloud);
        // The cloud list loads in the background; the test waits for its two entries, the first
        // being "Reading".
        waitFor(() -> clouds.getAdapter() != null && clouds.getAdapter().getCount() == 2);
        assertTrue(clouds.getAdapter().getItem(0).toString().contains("Reading"));
        clouds.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking a cloud saves its id as bookmark_target.
        assertEquals(100005, prefs.getInt("bookmark_target", 0));

        // the page's site icon arrives and becomes the bubble
        Bitmap favicon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        favicon.eraseColor(Color.RED);
        // Calling the chrome client directly stands in for the web view delivering the page's
        // favicon.
        shadowOf(page).getWebChromeClient().onReceivedIcon(page, favicon);
        a.findViewById(R.id.save).performClick();
        // Saving finishes the activity only after its work completes, so the test waits for
        // isFinishing.
        waitFor(a::isFinishing);
        int id = db.getBookmarkId(100005, "http://example.com/story");
        assertTrue(id > 0);
        // Both the icon and the link image of the new bookmark are written as non-empty files
        // named by its id.
        assertTrue(new File(app.getFilesDir(), "icon" + id + ".png").length() > 0);
        assertTrue(new File(app.getFilesDir(), "link" + id + ".png").length() > 0);
        // Two rows: the old bookmark and the new one.
        assertEquals(2, db.countBookmarks(100005));
        // a cloud that is no widget opens as a folder to show the new bubble
        assertEquals(100005, nextStarted(FolderDialog.class).getIntExtra("widget", 0));
    }

    @Test
    public void textWithoutALinkIsRefused() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "no link here");
        ShareWWW a = Robolectric.buildActivity(ShareWWW.class, share).setup().get();
        assertTrue(a.isFinishing());
        assertEquals("Bookmark bubbles - not a link:no link here…", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** The cloud list exports the selected cloud: the share sheet gets the provider's zip links. */
    ArrayList<Uri> exportCloud(String name) throws Exception {
        // Needs exactly one cloud row, so callers save a single cloud first.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(app, WelcomeActivity.class).putExtra("go", R.id.nav_cloud_list)).setup().get();
        RecyclerView list = welcome.findViewById(R.id.recycler);
        waitFor(() -> list.getChildCount() == 1);
        View row = list.findContainingItemView(withText(welcome.getWindow().getDecorView(), name));
        // a tap toggles the selection, which shows the cloud's delete button
        for (int i = 0; i < 2 && welcome.findViewById(R.id.cloud_delete).getVisibility() != View.VISIBLE; i++) row.performClick();
        welcome.findViewById(R.id.cloud_export).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = shadowOf(app).getNextStartedActivity();
        // The chooser wraps the real SEND_MULTIPLE intent, whose EXTRA_STREAM holds the zip URIs.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // the list keeps its selection while the app runs: it is cleared again
        list.findContainingItemView(withText(welcome.getWindow().getDecorView(), name)).performClick();
        // One more tap deselects the row, so later tests in the same run start unselected.
        assertEquals(View.GONE, welcome.findViewById(R.id.cloud_delete).getVisibility());
        return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    void savedCloud() throws Exception {
        // Widget cloud 5, named "Work", with its own colour and gap prefs that the import must
        // carry over.
        prefs.edit().putBoolean("primary_wear", false).putBoolean("showWidgetsIntro", false)
                .putLong("last_premium", System.currentTimeMillis()).putStringSet("widgets", Set.of("5"))
                .putString("name5", "Work").putInt("color5", 0xff112233).putInt("gap5", 7).commit();
        // Two bookmarks; the second gets only an icon file and no link file, so the import is
        // checked for a file that is absent as well as for ones that exist.
        long a = db.insertBookmark(new Bookmark("http://a", 3, 1, 5));
        long b = db.insertBookmark(new Bookmark("app:com.b", 2, 2, 5));
        writeFile("icon" + a + ".png", 1);
        writeFile("link" + a + ".png", 2);
        writeFile("icon" + b + ".png", 3);
    }

    void bePaid() {
        // Binds the billing intent to PhoneStartTest.PaidStore, so the app's purchase check finds
        // the user has paid.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), new PhoneStartTest.PaidStore());
    }

    @Test
    public void exportedCloudIsImportedAgainWithItsPrefsAndIcons() throws Exception {
        bePaid();
        savedCloud();
        ArrayList<Uri> zips = exportCloud("Work");
        // One zip per exported cloud, named after the cloud's id and name, served by the app's
        // cloud provider.
        assertEquals(List.of(Uri.parse("content://dyna.logix.bookmarkbubbles.cloud/BubbleCloud 5 Work.zip")), zips);
        // With the paid store bound, the export leaves iap at 3.
        assertEquals(3, prefs.getInt("iap", 0));

        // the user picks this app in the share sheet
        Intent received = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/zip")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, zips).setClass(app, CloudZipReceiver.class);
        CloudZipReceiver importer = Robolectric.buildActivity(CloudZipReceiver.class, received).setup().get();
        waitFor(importer::isFinishing);
        // After the import the cloud list is opened through the "go" extra.
        assertEquals(R.id.nav_cloud_list, nextStarted(WelcomeActivity.class).getIntExtra("go", 0));

        // The import adds exactly one cloud, as an orphan under a new id; the original cloud 5
        // stays.
        Set<String> orphans = prefs.getStringSet("orphans", Set.of());
        assertEquals(1, orphans.size());
        int cloud = Integer.parseInt(orphans.iterator().next());
        assertEquals("Work", prefs.getString("name" + cloud, ""));
        // Colour and gap are copied onto the new id's keys.
        assertEquals(0xff112233, prefs.getInt("color" + cloud, 0));
        assertEquals(7, prefs.getInt("gap" + cloud, 0));
        List<Bookmark> copied = db.getWidgetBookmarks(cloud);
        assertEquals(2, copied.size());
        for (Bookmark copy : copied) {
            // Each copy is matched to its original by link within cloud 5, and the size must match
            // too.
            long original = db.getBookmarkId(5, copy.getLink());
            assertEquals(db.getBookmark(original).getSize(), copy.getSize());
            for (String prefix : new String[]{"icon", "link"}) {
                File from = new File(app.getFilesDir(), prefix + original + ".png"), to = new File(app.getFilesDir(), prefix + copy.getId() + ".png");
                // Files must mirror the original: both present with identical bytes, or both
                // absent, as for the second bookmark's link file.
                assertEquals(from.exists(), to.exists());
                if (from.exists()) assertArrayEquals(Files.readAllBytes(from.toPath()), Files.readAllBytes(to.toPath()));
            }
        }
        // nothing of the import is left behind
        for (String f : app.getFilesDir().list()) assertFalse(f, f.startsWith("import"));
    }

    @Test
    public void unpaidImportOfACloudOpensGoProAndChangesNothing() throws Exception {
        // bePaid is not called here, so the purchase check fails.
        savedCloud();
        ArrayList<Uri> zips = exportCloud("Work");
        // A single-stream SEND to the second receiver class, which must apply the same payment
        // check.
        Intent received = new Intent(Intent.ACTION_SEND).setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, zips.get(0)).setClass(app, CloudZipReceiver2.class);
        CloudZipReceiver2 importer = Robolectric.buildActivity(CloudZipReceiver2.class, received).setup().get();
        waitFor(importer::isFinishing);
        // The pro screen is opened for the import-settings feature.
        assertEquals(R.string.feature_import_settings, nextStarted(GoProActivity.class).getIntExtra("feature", 0));
        // No cloud was added and the original still has its two bookmarks.
        assertEquals(Set.of(), prefs.getStringSet("orphans", Set.of()));
        assertEquals(2, db.countBookmarks(5));
    }

    @Test
    public void zipOfAnotherAppIsReportedAndNothingIsImported() throws Exception {
        bePaid();
        // A zip holding only an empty prefs map, not one made by this app's export.
        File zip = new File(app.getFilesDir(), "other.zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("prefs.xml"));
            out.write("<map/>".getBytes());
        }
        Intent received = new Intent(Intent.ACTION_SEND).setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zip)).setClass(app, CloudZipReceiver.class);
        CloudZipReceiver importer = Robolectric.buildActivity(CloudZipReceiver.class, received).setup().get();
        // The pack_list TextView serves as the importer's log, where the error text appears.
        TextView log = importer.findViewById(R.id.pack_list);
        waitFor(() -> log.getText().toString().contains(importer.getString(R.string.import_error)));
        // The importer stays open while the error is shown, until back is pressed.
        assertFalse(importer.isFinishing());
        // back while the message is shown closes at once
        importer.onBackPressed();
        assertTrue(importer.isFinishing());
        // Nothing opens the cloud list and no cloud is added.
        assertEquals(null, nextStarted(WelcomeActivity.class));
        assertEquals(Set.of(), prefs.getStringSet("orphans", Set.of()));
    }

    @Test
    public void settingsZipBringsBackACustomClock() throws Exception {
        // One custom clock entry, and dial7.png written with seed 5.
        prefs.edit().putStringSet("custom_clocks", Set.of("clock:abcd7")).commit();
        byte[] dial = writeFile("dial7.png", 5);
        File zip = new File(app.getFilesDir(), "settings.zip");
        // Reading the settings zip from the cloud provider builds it from the current prefs and
        // files; it is copied out before they are cleared.
        try (java.io.InputStream in = app.getContentResolver().openInputStream(
                Uri.parse("content://dyna.logix.bookmarkbubbles.cloud/BubbleCloud Settings.zip"))) {
            Files.copy(in, zip.toPath());
        }
        // a fresh install: no clock yet
        prefs.edit().remove("custom_clocks").commit();
        new File(app.getFilesDir(), "dial7.png").delete();
        Intent received = new Intent(Intent.ACTION_SEND).setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zip)).setClass(app, CloudZipReceiver.class);
        CloudZipReceiver importer = Robolectric.buildActivity(CloudZipReceiver.class, received).setup().get();
        waitFor(importer::isFinishing);
        // The import brings back both the pref entry and the dial file, byte for byte.
        assertEquals(Set.of("clock:abcd7"), prefs.getStringSet("custom_clocks", Set.of()));
        assertArrayEquals(dial, Files.readAllBytes(new File(app.getFilesDir(), "dial7.png").toPath()));
    }

    /** A shared theme image: preview, icon tiles in the first row, generic images in the second. */
    File themePng(boolean withCode) throws Exception {
        // One slot for the preview, one per icon file name and three for generic images; a width
        // and height of "0" mean the part is absent. With ten icon names, parts would be 14 and
        // bg_fav.png would sit at index 12.
        int parts = 1 + SharedUtils.iconFileNames.length + 3;
        String[] w = new String[parts], h = new String[parts];
        Arrays.fill(w, "0");
        Arrays.fill(h, "0");
        w[0] = "4"; h[0] = "3";      // preview
        w[1] = "2"; h[1] = "5";      // cb_ad.png, taller than the preview
        w[parts - 2] = "3"; h[parts - 2] = "2"; // bg_fav.png, below
        File file = new File(app.getFilesDir(), "shared_theme.png");
        // 8x8 pixels, 8 bits per channel, with alpha: four ints per pixel in each scanline.
        ImageInfo info = new ImageInfo(8, 8, 8, true);
        PngWriter png = new PngWriter(new FileOutputStream(file), info);
        if (withCode) {
            // Without withCode the PNG has no text chunks at all: no code and no size lists.
            png.getMetadata().setText("code", "1a2b3c");
            png.getMetadata().setText("w", String.join(",", w));
            png.getMetadata().setText("h", String.join(",", h));
        }
        for (int row = 0; row < 8; row++) {
            ImageLineInt line = new ImageLineInt(info);
            for (int x = 0; x < 8; x++) {
                // Red grows by 30 per column, from 0 to 210, green and blue stay 0, alpha is 255;
                // all eight rows are the same.
                line.getScanline()[x * 4] = x * 30;
                line.getScanline()[x * 4 + 3] = 255;
            }
            png.writeRow(line);
        }
        // Finishes the PNG and closes the output stream.
        png.end();
        return file;
    }

    ImportTheme shareImage(File png) {
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + png.getName()));
        return Robolectric.buildActivity(ImportTheme.class, share).setup().get();
    }

    @Test
    public void themeImageWithItsCodeIsSavedAsANewTheme() throws Exception {
        // An earlier theme id, so the test can check that the new id is put in front of it.
        prefs.edit().putString("mythorder", "older").commit();
        ImportTheme importer = shareImage(themePng(true));
        waitFor(importer::isFinishing);
        assertEquals(R.id.wear_style_title, nextStarted(WelcomeActivity.class).getIntExtra("go", 0));
        // The new id is the first entry of the comma-separated order.
        String id = prefs.getString("mythorder", "").split(",")[0];
        assertEquals(id + ",older", prefs.getString("mythorder", ""));
        // The PNG's "code" text is stored under mytheme plus the id.
        assertEquals("1a2b3c", prefs.getString("mytheme" + id, ""));
        assertTrue(new File(app.getFilesDir(), "mytheme" + id + ".jpg").exists());
        File dir = new File(app.getFilesDir(), "myth" + id);
        Bitmap hand = android.graphics.BitmapFactory.decodeFile(new File(dir, "cb_ad.png").getPath());
        // The hand is cut at its own 2x5 size, even though it is taller than the 4x3 preview.
        assertEquals(2, hand.getWidth());
        assertEquals(5, hand.getHeight());
        Bitmap back = android.graphics.BitmapFactory.decodeFile(new File(dir, "bg_fav.png").getPath());
        assertEquals(3, back.getWidth());
        // Only the two parts with non-zero sizes are written to the theme folder.
        assertEquals(Set.of("bg_fav.png", "cb_ad.png"), new HashSet<>(Arrays.asList(dir.list())));
    }

    @Test
    public void imageWithoutThemeCodeIsReported() throws Exception {
        ImportTheme importer = shareImage(themePng(false));
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The message is the missing-metadata string with the rich-image warning filled in.
        assertEquals(importer.getString(R.string.v965_missing_meta_data, importer.getString(R.string.v965_rich_image_warning)),
                shadowOf(dialog).getMessage().toString());
        assertEquals("", prefs.getString("mythorder", ""));
        // Confirming the dialog closes the importer without saving a theme.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(importer.isFinishing());
    }

    /** An installed app with a launcher activity. */
    void installApp(String pkg, String activity, String label, String... categories) {
        // Uses icon id 0 for an app with no icon of its own.
        installApp(pkg, activity, label, 0, categories);
    }

    void installApp(String pkg, String activity, String label, int icon, String... categories) {
        // This local app shadows the field, which is why the package manager is reached through
        // this.app.
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.nonLocalizedLabel = label;
        ActivityInfo main = new ActivityInfo();
        main.packageName = pkg;
        main.name = activity;
        main.applicationInfo = app;
        main.nonLocalizedLabel = label;
        main.exported = true;
        main.icon = icon;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        // The package, its exported activity and a MAIN filter with the given categories are all
        // registered, so both package queries and intent queries find the app.
        shadowOf(this.app.getPackageManager()).installPackage(info);
        shadowOf(this.app.getPackageManager()).addOrUpdateActivity(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        for (String category : categories) filter.addCategory(category);
        shadowOf(this.app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, activity), filter);
    }

    /**
     * Package of the faked icon pack in this class's tests.
     */
    static final String PACK = "com.example.icons";

    /**
     * The icon pack's own resources, as another app's package would hold them: its appfilter,
     * a shader script and one-colour drawables.
     */
    static class PackageResources extends Resources {
        /**
         * Other Resources calls fall through to the test app's own assets and resources.
         */
        final String pkg;
        final Map<String, Integer> ids = new HashMap<>();
        final Map<Integer, String> xml = new HashMap<>();
        final Map<Integer, Integer> colors = new HashMap<>();

        PackageResources(String pkg, Resources base) {
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
            this.pkg = pkg;
        }

        void addXml(String name, String text) {
            // The id is a base plus the count of names added so far, a counter shared with
            // drawables, so ids never repeat within one instance: appfilter gets 0x7f0a0000,
            // shader 0x7f0a0001, then mail 0x7f020002.
            ids.put("xml/" + name, 0x7f0a0000 + ids.size());
            xml.put(ids.get("xml/" + name), text);
        }

        int addDrawable(String name, int color) {
            ids.put("drawable/" + name, 0x7f020000 + ids.size());
            colors.put(ids.get("drawable/" + name), color);
            // The id is returned so it can be used as an installed app's icon id.
            return ids.get("drawable/" + name);
        }

        @Override
        public int getIdentifier(String name, String type, String pkg) {
            // Names asked for another package, or never added, give 0, the same answer real
            // Resources give when nothing is found.
            Integer id = this.pkg.equals(pkg) ? ids.get(type + "/" + name) : null;
            return id == null ? 0 : id;
        }

        @Override
        public XmlResourceParser getXml(int id) {
            try {
                // The stored text is read by a standard pull parser; a proxy presents it as an
                // XmlResourceParser by forwarding each call to the XmlPullParser method with the
                // same name and parameter types.
                XmlPullParser parser = android.util.Xml.newPullParser();
                parser.setInput(new StringReader(xml.get(id)));
                return (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(),
                        new Class<?>[]{XmlResourceParser.class}, (proxy, method, args) -> {
                            // close is a no-op, since a StringReader holds nothing that needs
                            // releasing.
                            if (method.getName().equals("close")) return null;
                            try {
                                return XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes()).invoke(parser, args);
                            } catch (InvocationTargetException e) {
                                // The wrapper exception is unwrapped, so callers see the parser's
                                // own exception, such as XmlPullParserException.
                                throw e.getCause();
                            }
                        });
            } catch (XmlPullParserException e) {
                // A parser setup failure is reported the way a missing resource would be.
                throw new NotFoundException(e.toString());
            }
        }

        @Override
        public Drawable getDrawable(int id, Theme theme) {
            // Known drawables become 12x12 bitmaps of one colour, so any pixel, the centre
            // included, equals that colour.
            if (!colors.containsKey(id)) throw new NotFoundException("" + id);
            Bitmap bitmap = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors.get(id));
            return new BitmapDrawable(this, bitmap);
        }

        @Override
        public Drawable getDrawable(int id) {
            // The one-argument form passes a null theme to the two-argument form.
            return getDrawable(id, null);
        }
    }

    void installIconPack() throws Exception {
        // The THEME category is what lets the pack be found as an icon pack.
        installApp(PACK, PACK + ".Apply", "Neon Icons", "com.anddoes.launcher.THEME");
        PackageResources pack = new PackageResources(PACK, app.getResources());
        // The appfilter maps the mail and maps components to the drawables "mail" and "maps".
        pack.addXml("appfilter", "<resources>"
                + "<item component=\"ComponentInfo{com.example.mail/com.example.mail.Inbox}\" drawable=\"mail\"/>"
                + "<item component=\"ComponentInfo{com.example.maps/com.example.maps.Main}\" drawable=\"maps\"/>"
                + "</resources>");
        // turns what it draws grey: every colour channel becomes the pixel's mean
        pack.addXml("shader", "<shader><exec t=\"OA\" m=\"W\" v=\"IA\"/><exec t=\"OR\" m=\"W\" v=\"II\"/>"
                + "<exec t=\"OG\" m=\"W\" v=\"II\"/><exec t=\"OB\" m=\"W\" v=\"II\"/></shader>");
        // Blue for mail, green for maps.
        pack.addDrawable("mail", 0xff0000ff);
        pack.addDrawable("maps", 0xff00ff00);
        ShadowPackageManager.resources.put(PACK, pack);
        // Only mail is installed from the appfilter; maps is not.
        installApp("com.example.mail", "com.example.mail.Inbox", "Mail", Intent.CATEGORY_LAUNCHER);
        // an app the pack has no icon for, with a red icon of its own
        PackageResources notes = new PackageResources("com.example.notes", app.getResources());
        // Notes is missing from the appfilter; its icon is the red drawable from its own
        // registered Resources.
        installApp("com.example.notes", "com.example.notes.Main", "Notes", notes.addDrawable("icon", 0xffff0000), Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager.resources.put("com.example.notes", notes);
    }

    static int centre(ImageView view) {
        // The drawable is turned into a bitmap, and its centre pixel is returned.
        Bitmap b = WearSync.toBitmap(view.getDrawable());
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    AlertDialog editAppBubble(String link) {
        // Puts the bookmark in cloud 5 and opens its editor, returning the dialog that was shown
        // last.
        long id = db.insertBookmark(new Bookmark(link, 2, 1, 5));
        Robolectric.buildActivity(EditBubbleTask.class, new Intent(app, EditBubbleTask.class).putExtra("id", id).putExtra("widget", 5)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void installedIconPackIsListedLoadedAndItsIconsShown() throws Exception {
        installIconPack();
        AlertDialog edit = editAppBubble("app:com.example.mail:com.example.mail.Inbox");
        ImageView bubbleIcon = edit.findViewById(R.id.icon);
        bubbleIcon.performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Spinner packs = picker.findViewById(R.id.pack_list);
        waitFor(() -> packs.getAdapter() != null);
        // No pack, the installed pack, and an entry for finding packs on Play.
        assertEquals(3, packs.getAdapter().getCount());
        assertEquals(app.getString(R.string.no_icon_pack), packs.getAdapter().getItem(0));
        assertEquals("Neon Icons", packs.getAdapter().getItem(1));
        assertEquals(app.getString(R.string.icon_pack_play), packs.getAdapter().getItem(2));

        packs.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The choice is stored per cloud, as pack plus the cloud id.
        assertEquals(PACK, prefs.getString("pack5", null));
        GridView grid = picker.findViewById(R.id.gridView);
        // Both appfilter drawables are listed, including maps even though that app is not
        // installed.
        waitFor(() -> grid.getAdapter().getCount() == 2 && grid.getChildCount() == 2);
        // Icons load in the background, so the test waits until the last cell has a bitmap.
        waitFor(() -> ((ImageView) grid.getChildAt(1)).getDrawable() instanceof BitmapDrawable);
        // Cells follow the appfilter order: mail's blue, then maps' green.
        assertEquals(0xff0000ff, centre((ImageView) grid.getChildAt(0)));
        assertEquals(0xff00ff00, centre((ImageView) grid.getChildAt(1)));

        // the tapped pack icon becomes the bubble's image
        grid.getChildAt(1).performClick();
        // Tapping a cell closes the picker and puts that icon on the bubble.
        assertFalse(picker.isShowing());
        assertEquals(0xff00ff00, centre(bubbleIcon));
    }

    @Test
    public void appsGetThePacksIconOrTheirOwnThroughThePacksScript() throws Exception {
        installIconPack();
        // With pack5 set, mail gets its blue pack icon; notes' red 0xffff0000 becomes its channel
        // mean, (255+0+0)/3 = 85 = 0x55, which gives 0xff555555.
        prefs.edit().putString("pack5", PACK).commit();
        // the pack has an icon for the mail app
        assertEquals(0xff0000ff, centre(editAppBubble("app:com.example.mail:com.example.mail.Inbox").findViewById(R.id.icon)));
        // none for the notes app: its own icon is drawn through the pack's script, in grey
        assertEquals(0xff555555, centre(editAppBubble("app:com.example.notes:com.example.notes.Main").findViewById(R.id.icon)));
    }

    @Test
    public void hidingThemeIconsAsksEachThemePackAndOffersToOpenIt() throws Exception {
        String pack = "dynalogix.bubblecloud.themepack3";
        // A theme pack app, found through the themepack category, with a launcher entry as well.
        installApp(pack, pack + ".Main", "Theme pack 3", "dynalogix.bubblecloud.themepack", Intent.CATEGORY_LAUNCHER);
        prefs.edit().putBoolean("primary_wear", false).putBoolean("showWidgetsIntro", false).putInt("wearVersion", 1)
                .putLong("last_premium", System.currentTimeMillis()).commit();
        Intent stylesCard = new Intent(app, WelcomeActivity.class).putExtra("go", R.id.wear_style_title);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, stylesCard).setup().get();
        SwitchCompat easy = welcome.findViewById(R.id.easy_mode);
        // The switch is made checked, and the activity is built again so that mode applies from
        // the start.
        if (!easy.isChecked()) easy.performClick();
        // in expert mode the watch page, opened again, offers to hide the packs' icons
        welcome = Robolectric.buildActivity(WelcomeActivity.class, stylesCard).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox hide = welcome.findViewById(R.id.cbHideIcons);
        assertEquals(View.VISIBLE, hide.getVisibility());
        while (shadowOf(app).getNextStartedService() != null) ;
        hide.performClick();
        assertTrue(prefs.getBoolean("hide_theme_icons", false));
        Intent asked = shadowOf(app).getNextStartedService();
        // The service asked sits in the installed pack's package, under the class name shown.
        assertEquals(new ComponentName(pack, "dynalogix.bubblecloud.themepack1.hi"), asked.getComponent());
        // The request carries hide=true.
        assertTrue(asked.getBooleanExtra("hide", false));

        // then each pack is offered to be opened, to hide its icon there
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second later the box is unchecked again and the pref is reset to false.
        assertFalse(hide.isChecked());
        assertFalse(prefs.getBoolean("hide_theme_icons", true));
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.hide_icons), shadowOf(offer).getTitle().toString());
        while (shadowOf(app).getNextStartedActivity() != null) ;
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The opened intent may name the pack by component or by package only; either one is
        // accepted.
        assertEquals(pack, opened.getComponent() != null ? opened.getComponent().getPackageName() : opened.getPackage());
    }
}
