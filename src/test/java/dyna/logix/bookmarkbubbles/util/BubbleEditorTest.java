/*
 * Drives the bubble editing and picking activities under Robolectric with native graphics, then
 * checks what they write back: bookmark links in BookmarkDatabase, PNG files in the app's files
 * directory, and values in the default SafePrefs. Most tests insert a bookmark for widget 5, open
 * EditBubbleTask on it through open(), and press views and dialog buttons. Dialogs are found with
 * ShadowAlertDialog.getLatestAlertDialog(), which returns the most recently shown one, so each
 * dialog is held in a variable before the next one opens. After each button press the main looper
 * is idled so posted work has run before any assertion. Other tests cover the shortcut picker, the
 * live-info picker and the folder creator.
 */
package dyna.logix.bookmarkbubbles.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.CallURL;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import eu.janmuller.android.simplecropimage.CropImage;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** One bubble edited in BubbleEditDialog, opened by EditBubbleTask for a stored bookmark. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BubbleEditorTest {
    /**
     * Set again before each test by setUp, so every test gets its own prefs and database objects
     * over the test application.
     */
    Application app;
    SafePrefs prefs;
    BookmarkDatabase db;

    @Before
    public void setUp() {
        // The activities under test run in this same application, so changes they make to the
        // default prefs and the database are visible through these objects.
        app = RuntimeEnvironment.getApplication();
        prefs = SafePrefs.ofDefault(app);
        db = new BookmarkDatabase(app);
    }

    /**
     * Opens the editor for bookmark id with widget extra 5, the same widget the tests insert their
     * bookmarks into (the Bookmark's fourth argument). setup() takes the activity through create,
     * start and resume, and idling the main looper lets the edit dialog appear before the caller
     * fetches it as the latest dialog.
     */
    EditBubbleTask open(long id) {
        Intent intent = new Intent(app, EditBubbleTask.class).putExtra("id", id).putExtra("widget", 5);
        EditBubbleTask editor = Robolectric.buildActivity(EditBubbleTask.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /**
     * Presses the button and then runs pending main-looper work, so that anything the button's
     * listener posts has finished before the caller goes on.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void httpBubbleLabelFieldsAndSearchReplaceAreSavedToTheStore() {
        // Two bubbles in widget 5 whose addresses both hold do=off. Only the first is opened, so
        // the second shows whether the replace also reaches bubbles that are not being edited.
        long lamp = db.insertBookmark(new Bookmark("home:Lamp:http░//127.0.0.1░1/lamp?do=off▒▒▒n:0:-16776961", 2, 1, 5));
        long hall = db.insertBookmark(new Bookmark("home:Hall:http░//127.0.0.1░1/hall?do=off▒▒▒n:0:-1", 2, 2, 5));
        EditBubbleTask editor = open(lamp);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.editName)).setText("Lamp on");
        EditText address = edit.findViewById(R.id.address);
        String text = address.getText().toString();
        // Selecting the word off in the address field makes the replace dialog open with off as
        // its search text, which the assertion below checks.
        address.setSelection(text.indexOf("off"), text.indexOf("off") + 3);
        edit.findViewById(R.id.history).performClick();
        AlertDialog replace = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("off", ((EditText) replace.findViewById(R.id.search)).getText().toString());
        ((EditText) replace.findViewById(R.id.replace)).setText("on");
        // The replace dialog is confirmed first, while the edit dialog stays open behind it, and
        // the edit dialog is then confirmed on its own.
        click(replace, DialogInterface.BUTTON_POSITIVE);

        click(edit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        // A fresh BookmarkDatabase reads the rows as stored, not anything the editor still holds
        // in memory.
        BookmarkDatabase store = new BookmarkDatabase(app);
        assertTrue(store.getBookmark(lamp).getLink(),
                store.getBookmark(lamp).getLink().startsWith("home:Lamp on:http░//127.0.0.1░1/lamp?do=on▒▒▒n:0:"));
        // The other bubble is compared in full: its address now has do=on, and its former address
        // is appended after the last field.
        assertEquals("home:Hall:http░//127.0.0.1░1/hall?do=on▒▒▒n:0:-1:http░//127.0.0.1░1/hall?do=off▒▒▒n",
                store.getBookmark(hall).getLink());
    }

    @Test
    public void pickedImageIsCroppedAndSavedWithTheChosenColours() throws Exception {
        // A 40 by 20 solid red image is saved as photo.png in the files directory, the name the
        // content URI below ends with. Because it is not square, the 20 by 20 result checked later
        // shows that a crop took place.
        Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "photo.png"))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        long id = db.insertBookmark(new Bookmark("home:Lamp:http░//127.0.0.1░1/lamp▒▒▒n:0:-16776961", 2, 1, 5));
        EditBubbleTask editor = open(id);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();

        // Tapping the icon opens a choice dialog, and its positive button starts an ACTION_CHOOSER
        // for an image.
        edit.findViewById(R.id.icon).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // Returns the image's content URI to the editor as if the chooser had picked it, after
        // which the editor starts a crop activity for a result.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/photo.png")));
        Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
        // CropImage runs for real on the editor's crop intent, and its result code and intent are
        // handed back to the editor unchanged.
        Activity cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        shadowOf(editor).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // the tint starts black; taken as it is, it covers the icon
        edit.findViewById(R.id.foreground_color).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        // Confirming the edit dialog writes raw_<id>.png, the cropped image (40 by 20 becomes 20
        // by 20), and icon<id>.png, the finished bubble icon.
        click(edit, DialogInterface.BUTTON_POSITIVE);
        Bitmap raw = BitmapFactory.decodeFile(new File(app.getFilesDir(), "raw_" + id + ".png").getPath());
        assertEquals(20, raw.getWidth());
        assertEquals(20, raw.getHeight());
        Bitmap icon = BitmapFactory.decodeFile(new File(app.getFilesDir(), "icon" + id + ".png").getPath());
        assertNotNull(icon);
        // The centre pixel is black, not red, because the black tint accepted above covers the
        // photo.
        assertEquals(Color.BLACK, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
    }

    @Test
    public void pickedShortcutIsReturnedWithItsIntent() throws Exception {
        // Registers one activity that answers ACTION_CREATE_SHORTCUT, so the picker lists it under
        // the label Directions.
        ResolveInfo maker = new ResolveInfo();
        maker.activityInfo = new ActivityInfo();
        maker.activityInfo.packageName = "com.example.maps";
        maker.activityInfo.name = "com.example.maps.Directions";
        maker.activityInfo.nonLocalizedLabel = "Directions";
        maker.activityInfo.applicationInfo = new ApplicationInfo();
        maker.activityInfo.applicationInfo.packageName = "com.example.maps";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CREATE_SHORTCUT), maker);
        PickShortcut picker = Robolectric.buildActivity(PickShortcut.class).setup().get();
        // The list may still be filling after setup, so the test polls until the label is shown.
        ClockEditorTest.waitFor(() -> rowFor(picker, "Directions") != null);
        ((View) rowFor(picker, "Directions").getParent()).performClick();
        // Choosing the row starts that shortcut maker's activity for a result, named by its class.
        Intent asked = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals("com.example.maps.Directions", asked.getComponent().getClassName());

        Intent home = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=home"));
        // Plays the maker's answer: a VIEW intent for a geo URI as the shortcut intent, and Home
        // as its name.
        shadowOf(picker).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, home).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Home"));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Home", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The picker returns the shortcut intent as a string in the intent64 extra.
        // CallURL.decodeIntent turns it back into an Intent, and its action and data must match
        // what the maker gave.
        Intent decoded = CallURL.decodeIntent(result.getStringExtra("intent64"));
        assertEquals(home.getData(), decoded.getData());
        assertEquals(Intent.ACTION_VIEW, decoded.getAction());
    }

    /**
     * Searches the whole window from the decor view, so any shown text in the activity can be
     * matched.
     */
    static View rowFor(Activity activity, String text) {
        return withText(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search that returns the first TextView that is shown and whose text equals text
     * character for character, or null if there is none. A view under a hidden parent has isShown
     * false, so it is skipped too.
     */
    static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void worldClockPickedAsLiveInfoIsConfiguredAndReturned() {
        Intent intent = new Intent(app, PickLiveInfo.class).putExtra("activity", "com.example.Clock");
        PickLiveInfo picker = Robolectric.buildActivity(PickLiveInfo.class, intent).setup().get();
        // Choosing the second world clock shows the panel where its city is set.
        picker.findViewById(R.id.world_clock2).performClick();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.world_time_set).getVisibility());
        Spinner cities = picker.findViewById(R.id.cities);
        int tokyo = -1;
        // Finds the spinner position whose item text contains Tokyo; if several match, the last
        // one wins.
        for (int i = 0; i < cities.getCount(); i++)
            if (cities.getItemAtPosition(i).toString().contains("Tokyo")) tokyo = i;
        cities.setSelection(tokyo);
        // The spinner's selection listener is run through the main looper, so the looper is idled
        // before the prefs are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The city is saved as the code TOK and its offset in milliseconds under wclock1: 9 *
        // 3600000 is nine hours.
        assertEquals("TOK", prefs.getString("wcity1", ""));
        assertEquals(9 * 3600000, prefs.getInt("wclock1", 0));
        assertEquals("TOK", ((TextView) picker.findViewById(R.id.wc_city2)).getText().toString());

        withText(picker.getWindow().getDecorView(), picker.getString(R.string.done)).performClick();
        assertTrue(picker.isFinishing());
        // The picker reports the chosen clock's view id as its result code, not RESULT_OK.
        assertEquals(R.id.world_clock2, shadowOf(picker).getResultCode());
    }

    @Test
    public void editorOpenedWithoutABubbleClosesItself() {
        // Without an id extra there is no bookmark to edit, and the editor is already finishing
        // when setup returns.
        Intent intent = new Intent(app, EditBubbleTask.class);
        assertTrue(Robolectric.buildActivity(EditBubbleTask.class, intent).setup().get().isFinishing());
    }

    /** The folder's name is kept where the folder screen and the drawer read it ("name" + id). */
    @Test
    public void folderMadeFromTheLauncherKeepsItsName() {
        // CreateAppsFolder returns a launcher shortcut whose intent carries the new folder's
        // widget number.
        CreateAppsFolder maker = Robolectric.buildActivity(CreateAppsFolder.class).setup().get();
        ((EditText) maker.findViewById(R.id.pop_name)).setText("Games");
        maker.findViewById(R.id.pop_create).performClick();
        Intent folder = shadowOf(maker).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The test does not pick the widget number, so it reads it from the shortcut intent and
        // builds the prefs key from it.
        int id = folder.getIntExtra("widget", 0);
        assertEquals("Games", prefs.getString("name" + id, ""));
    }

    @Test
    public void backgroundColourKeepsTheWidgetTransparency() throws Exception {
        // A bubble in widget 5 with an 8 by 8 image saved as raw_<id>.png, the same file name the
        // crop flow writes, so the editor opens with an image for this bubble.
        long id = db.insertBookmark(new Bookmark("home:Lamp:http░//127.0.0.1░1/lamp▒▒▒n:0:-16776961", 2, 1, 5));
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "raw_" + id + ".png"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The key is transparency followed by the widget number, here 5, to match the widget the
        // editor was opened for.
        prefs.edit().putInt("transparency5", 63).commit();
        open(id);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        edit.findViewById(R.id.background_color).performClick();
        // The colour dialog is accepted as it is shown, and transparency5 must still hold 63
        // afterwards.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // the widget settings show 255 - alpha as the bubbles' transparency (0..255)
        assertEquals(63, prefs.getInt("transparency5", 0));
    }
}
