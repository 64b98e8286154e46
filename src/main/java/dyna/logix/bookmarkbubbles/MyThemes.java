/*
 * Keeps the user's saved watch-face themes. It packs the current preferences into a compact binary
 * record, deflated when that is smaller, and stores it as Base64 text under "mytheme" plus an
 * eight-character id. It also renders a JPEG preview of each theme and can unpack a record back
 * into preferences section by section. Work arrives from taps on the tile list, from the results
 * of MyThemeApply and MyThemeCreate, and from "/myth…" command strings carried in an intent extra
 * or a local "MyThemes" broadcast, which handleCommand routes. encodeTheme and applyTheme must
 * read and write fields in the same order and under the same piece flags, because a record holds
 * no field names. The tile order lives in themeOrder and the "mythorder" preference, and changes
 * go out through WearSync items and paths.
 */
package dyna.logix.bookmarkbubbles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.BubbleThemeLoader;
import dyna.logix.bookmarkbubbles.shared.MessageListenerService;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.WearSync;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * The theme list screen. appPrefs and scrollView are inherited, and after onCreate prefs and
 * appPrefs refer to the same SafePrefs object, so a read through either name sees the same values.
 */
public class MyThemes extends BaseThemeActivity {

    /**
     * Card filter sent to MyThemeCreate in onActivityResult when
     * BubbleThemeLoader.isBubbleSelected is false for the theme being edited.
     */
    public static final int noFlags = 0;
    /**
     * Pieces a theme holds: the bits of MyThemeCreate's result and of the record's flags byte (the
     * bits BubbleThemeLoader.flagsToMask turns into piece files). FLAG_INFO is the bit of the
     * info byte that marks shown edge complications.
     */
    static final byte FLAG_CLOCK = 1, FLAG_DIAL = 2, FLAG_TEXT = 4, FLAG_FAVORITES = 8, FLAG_ARCHIVE = 16,
            FLAG_NOTIFICATIONS = 32, FLAG_WORDS = 64, FLAG_INFO = 1;
    /**
     * Alias of the activity, used where an anonymous class needs the outer instance as a Context.
     */
    MyThemes context = this;
    /**
     * Number of leading children of themeList that ThemeLoadTask keeps when it clears the tiles;
     * onCreate sets it to 3 or 4 together with the layout it inflates.
     */
    private int fixedChildCount = 4;
    /**
     * Color preferences, each stored as one int in this order whenever its colorFlags entry shares
     * a bit with the theme's pieces. The three color arrays are parallel, and their order is part
     * of the stored format.
     */
    static String[] colorKeys = new String[]{
        "cf_digital_back", "cf_digital_back_ambient3", "cf_digital_back_ambient", "cf_digital_hour",
        "cf_digital_hour_ambient", "cf_digital_minute", "cf_digital_minute_ambient", "cf_digital_second",
        "cf_date_back", "cf_date_back_ambient2", "cf_date_minute", "cf_date_minute_ambient",
        "cf_date_hour", "cf_date_hour_ambient"
    };
    /**
     * Piece bits for each colorKeys entry. A color is written and read back when any of its bits
     * is among the pieces, so the first three colors travel with either a clock theme or a dial
     * theme.
     */
    static byte[] colorFlags = new byte[]{
        (byte) (FLAG_CLOCK | FLAG_DIAL), (byte) (FLAG_CLOCK | FLAG_DIAL),
        (byte) (FLAG_CLOCK | FLAG_DIAL), FLAG_DIAL, FLAG_DIAL, FLAG_DIAL,
        FLAG_DIAL, FLAG_DIAL,
        FLAG_TEXT, FLAG_TEXT, FLAG_TEXT,
        FLAG_TEXT, FLAG_TEXT, FLAG_TEXT
    };
    /**
     * Values encodeTheme writes when a colorKeys preference is unset; applyTheme never reads them.
     */
    static int[] colorDefaults = new int[]{
        Color.WHITE, Color.BLACK, 0xffffffff, 0xff444444, 0xffcccccc, 0xffcc0000, Color.WHITE, 0xffcccc00,
        Color.WHITE, Color.BLACK, Color.BLACK, Color.WHITE, 0xffcc0000, 0xffffffff
    };
    /**
     * Size-slider preferences, each stored as one byte in this order whenever its sizeFlags entry
     * shares a bit with the pieces. The cast to byte truncates values outside -128..127, except
     * cf_digital_ratio, which encodeTheme folds first.
     */
    static String[] sizeKeys = new String[]{
        "cf_word_height", "cf_light_words", "cf_word_opt", "cf_top",
        "cf_digital_single_size", "cf_digital_ratio", "cf_text_color", "cf_sec31", "cf_sec32", "cf_outline",
        "cf_dimage", "cf_noti_override", "cf_date_ratio", "cf_date_single_size", "cf_card_height"
    };
    /**
     * Piece bits for each sizeKeys entry; this array runs parallel to sizeKeys, resourceIds and
     * sizeDefaults.
     */
    static byte[] sizeFlags = new byte[]{
        FLAG_WORDS, FLAG_WORDS, FLAG_WORDS, FLAG_CLOCK,
        FLAG_DIAL, FLAG_DIAL, (byte) (FLAG_FAVORITES | FLAG_ARCHIVE),
        FLAG_CLOCK, FLAG_DIAL, FLAG_DIAL, FLAG_DIAL,
        FLAG_NOTIFICATIONS, FLAG_TEXT, FLAG_TEXT, FLAG_FAVORITES
    };
    /**
     * Section that each sizeKeys entry belongs to; applyTheme stores a decoded size only when
     * isSectionEnabled accepts this id for the requested flags.
     */
    static int[] resourceIds = new int[]{
        R.id.layout, R.id.layout, R.id.layout, R.id.analog, R.id.layout,
        R.id.layout, R.id.color, R.id.analog, R.id.layout, R.id.layout, R.id.digital, R.id.notifications,
        R.id.layout, R.id.layout, R.id.layout
    };
    /**
     * Encoding fallbacks for unset sizeKeys preferences, for example 71 for cf_digital_ratio, the
     * same default encodeTheme uses when it reads that key directly.
     */
    static int[] sizeDefaults = new int[]{
        40, 10, 1, 0, 40, 71, 32, 0, 0, -3,
        3, 0, 71, 40, 30
    };
    /**
     * Integer preferences packed into bit n of one byte. That byte is written for every theme
     * regardless of pieces, and any nonzero value comes back as 1.
     */
    static String[] boolKeys = new String[]{
        "cf_colon", "cf_leading", "cf_round_split"
    };
    /**
     * Defaults for boolKeys: cf_colon and cf_leading count as on when unset.
     */
    static int[] boolDefaults = new int[]{1, 1, 0};
    /**
     * Vertical list holding the fixed header children, followed by one tile per theme. It stays
     * null when onCreate finishes early on a command, so moveToFront and onResume check it before
     * reloading.
     */
    LinearLayout themeList;
    private BroadcastReceiver commandReceiver;
    /**
     * Prefix for preview files; addTile appends the id and ".jpg", which names the same file
     * saveThemePreview writes into getFilesDir().
     */
    String themePathPrefix;
    Handler handler;
    File themeDir;
    /**
     * Side of a square preview tile in pixels: two thirds of the screen height plus 16.
     */
    int tileWidth;
    Bitmap previewBitmap;
    /**
     * Theme ids, most recently used first; null until ensureLoaded or ThemeLoadTask builds it from
     * "mythorder".
     */
    List<String> themeOrder = null;
    /**
     * Counter shared by ThemeLoadTask's phases. It goes negative while preview tiles are
     * published, then counts up in onPostExecute so the tiles already shown are skipped.
     */
    int tileCount = 0;
    /**
     * Tile last acted on: either the one shrinking towards deletion while animator is set, or the
     * one whose MyThemeApply result is awaited. applyTheme resets it to null.
     */
    private View selectedView = null;
    private SafePrefs prefs;
    /**
     * Created lazily by launchApply, applyTheme or the /mythsave command.
     */
    private BubbleThemeLoader themeData = null;
    /**
     * Non-null only while a delete animation runs; tileClickListener uses it to tell a tap that
     * cancels the deletion from a tap on another tile.
     */
    private ViewPropertyAnimator animator;
    /**
     * The running ThemeLoadTask, or null. moveToFront and onResume start a new one only when this
     * is null, and onPostExecute clears it.
     */
    private AsyncTask loadTask = null;
    private WearSync messenger;
    /**
     * Id of a tapped tile waiting to be opened in MyThemeApply. deleteTheme's sync callback calls
     * launchApply while this is still set, which is how a tap made during a pending deletion is
     * served once the deletion completes.
     */
    String selectedTag = null;
    /**
     * View of that tapped tile; launchApply moves it into selectedView.
     */
    View pendingView = null;
    private View.OnClickListener tileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the tile that is shrinking undoes its deletion. Every callback pending on
            // handler is removed, including the delayed deleteTheme, and the view gets back full
            // size, full opacity and no reset icon.
            if (selectedView == v && animator != null) {
                handler.removeCallbacksAndMessages(null);
                animator.cancel();
                selectedView.setAlpha(1);
                selectedView.setScaleX(1);
                selectedView.setScaleY(1);
                selectedView.setForeground(null);
                selectedView = null;
                animator = null;
                return;
            }
            // Any other tile is remembered and opened at once if no deletion is pending. Otherwise
            // cancelPendingAnimation performs the deletion immediately, and the deletion's sync
            // callback then opens this tile.
            selectedTag = (String) v.getTag();
            pendingView = v;
            if (cancelPendingAnimation()) launchApply();
        }
    };
    /**
     * Warning text shown as a throttled notification after a save or an apply; both reset it to
     * empty first.
     */
    String errorMessage;
    /**
     * Time the current save request started; saveWhenReady keeps waiting for the face layers only
     * within 10 seconds of it.
     */
    long lastUpdateTime = 0;
    /**
     * Record what saveThemePreview changed on the live face (clock container shown, info card
     * hidden), so the same call can put it back after drawing.
     */
    boolean analogVisible = true;
    boolean infoHidden = false;
    /**
     * Id of the theme being re-saved after an edit or a /mythupdate command; null when a new theme
     * is being created. saveWhenReady reads it and then clears it.
     */
    String pendingUpdateId = null;

    /**
     * Builds themeOrder once for paths that run without the tile list, such as commands handled in
     * onCreate. It also sets themeDir, which deleteTheme and saveThemePreview need.
     */
    private void ensureLoaded() {
        if (themeOrder == null) {
            themeDir = getFilesDir();
            loadOrder();
            loadThemeNames();
        }
    }

    /**
     * Tells whether the section with this view id is selected in enabledFlags. The digital section
     * uses bits 0 and 1, and the analog section uses bit clockFaceKeys.length - 1. Each
     * MyThemeApply.checkIds entry then takes one bit, starting at bit clockIds.length; with
     * clockIds.length 4, the third entry is bit 6. Passing -1 sets every bit, so every listed
     * section counts as enabled. An id not listed returns false.
     */
    private boolean isSectionEnabled(int enabledFlags, int resource) {
        // The int is widened to long before the mask, and sign extension keeps -1 all ones.
        if (resource == R.id.analog) return (enabledFlags & (1L << SharedUtils.clockFaceKeys.length - 1)) != 0;
        if (resource == R.id.digital) return (enabledFlags & 3) != 0;
        int flag = 1 << ThemeApply.clockIds.length;
        for (int id : MyThemeApply.checkIds) {
            if (id == resource) return (enabledFlags & flag) != 0;
            flag <<= 1;
        }
        return false;
    }

    /**
     * Stores the encoded record under the key prefix that loadThemeNames scans for.
     */
    private void saveThemeData(String id, String data) {
        appPrefs.edit().putString("mytheme" + id, data).apply();
    }

    /**
     * Renders a square preview into getFilesDir()/mytheme<id>.jpg. It draws the favorites layer
     * (bubbleLayers[0]) when the pieces include favorites or leave out the archive, and the
     * archive layer otherwise. Shared DraWearService drawing state is switched for the capture and
     * restored afterwards. The bitmap is recycled at the end, so previewBitmap is unusable after
     * the call.
     */
    private void saveThemePreview(byte enabledFlags, String id) throws IOException {
        // The square's side is the layer width. A taller screen is shifted up by half the height
        // difference; for example, 384 wide by 400 high moves the drawing up 8 pixels.
        final int dim = DraWearService.bubbleLayers[0].getWidth();
        previewBitmap = Bitmap.createBitmap(dim, dim, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(previewBitmap);
        // fullyShown is forced on for the capture and restored on both branches before scaling.
        boolean saveFull = DraWearService.fullyShown;
        DraWearService.fullyShown = true;
        c.drawColor(appPrefs.getInt("bg_favorites", Color.BLACK));
        if (DraWearService.screenSize.y > DraWearService.screenSize.x)
            c.translate(0, (DraWearService.screenSize.x - DraWearService.screenSize.y) / 2);
        // A theme with neither favorites nor archive bits also takes this branch, so clock-only
        // themes are previewed on the favorites layer.
        if ((enabledFlags & FLAG_FAVORITES) != 0 | (enabledFlags & FLAG_ARCHIVE) == 0) {
            analogVisible = true;
            infoHidden = false;
            // Ambient rendering is turned off for the capture; saveAmbient restores it after
            // drawing.
            boolean saveAmbient = DraWearService.ambientMode4;
            DraWearService.ambientMode4 = false;
            if (DraWearService.instance2 != null) try {
                // When the layer has no background of its own, the scroll container's background
                // is painted first; any failure there is ignored.
                if (DraWearService.bubbleLayers[0].getBackground() == null) {
                    try {
                        // noinspection ConstantConditions
                        DraWearService.instance2.scrollContainer.getBackground().draw(c);
                    } catch (Exception e) {
                    }
                }
                // A hidden clock container is shown for the capture and analogVisible is cleared
                // so it can be hidden again. Likewise a visible info card is hidden and infoHidden
                // is set.
                if (DraWearService.instance2.clockContainer != null && DraWearService.instance2.clockContainer.getVisibility() != View.VISIBLE) {
                    DraWearService.instance2.clockContainer.setVisibility(View.VISIBLE);
                    analogVisible = false;
                }
                if (DraWearService.instance2.cardView != null && DraWearService.instance2.cardView.getVisibility() == View.VISIBLE) {
                    DraWearService.instance2.cardView.setVisibility(View.INVISIBLE);
                    infoHidden = true;
                }
                if (DraWearService.instance2.analogClock != null)
                    DraWearService.instance2.analogClock.startTicking();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The layer is drawn twice while the analog clock ticks and twice more after it stops,
            // each pass painting over the same canvas.
            DraWearService.bubbleLayers[0].draw(c);
            DraWearService.bubbleLayers[0].draw(c);
            if (DraWearService.instance2 != null && DraWearService.instance2.analogClock != null)
                DraWearService.instance2.analogClock.stopTicking();
            DraWearService.bubbleLayers[0].draw(c);
            DraWearService.bubbleLayers[0].draw(c);
            DraWearService.ambientMode4 = saveAmbient;
            // analogVisible and infoHidden only change inside the block that checked instance2 for
            // null, so these dereferences depend on that same check.
            if (!analogVisible)
                DraWearService.instance2.clockContainer.setVisibility(View.GONE);
            if (infoHidden)
                DraWearService.instance2.cardView.setVisibility(View.VISIBLE);
        } else {
            if (DraWearService.instance2 != null && DraWearService.bubbleLayers[1].getBackground() == null) {
                // noinspection ConstantConditions
                DraWearService.instance2.scrollContainer.getBackground().draw(c);
            }
            // When rightSide is false, the canvas is shifted horizontally by the archive layer's
            // height minus its width before that layer is drawn.
            if (!DraWearService.rightSide)
                c.translate(DraWearService.bubbleLayers[1].getHeight() - DraWearService.bubbleLayers[1].getWidth(), 0);
            DraWearService.bubbleLayers[1].draw(c);
        }
        DraWearService.fullyShown = saveFull;
        // Shrinks the image to two thirds of the layer side (300 becomes 200) and writes a JPEG at
        // quality 75, replacing any earlier preview for the id.
        previewBitmap = ThemeApply.scaleAndCrop(previewBitmap, dim * 2 / 3, dim * 2 / 3);
        File p = new File(themeDir, "mytheme" + id + ".jpg");
        FileOutputStream fileOutputStream = new FileOutputStream(p);
        previewBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fileOutputStream);
        fileOutputStream.flush();
        fileOutputStream.close();
        previewBitmap.recycle();
    }

    /**
     * Re-publishes pending theme changes through messenger. Each entry of "new_theme_bubbles"
     * becomes a "mythnew_bubble" item, and each id in "update_themes" a "mythupdate" item, each
     * carrying the theme's record. Entries whose record no longer exists are dropped and the
     * shortened list is written back. Surviving entries are not cleared here, so every later call
     * sends them again.
     */
    public static void syncPendingThemes(SafePrefs prefs, WearSync messenger, Resources res, File path) {
        String paths = prefs.getString("new_theme_bubbles", "");
        if (!paths.isEmpty()) {
            String[] s = paths.split(",");
            boolean updated = false;
            for (String p : s) {
                // A bubble entry is one marker character followed by the eight-character theme id
                // and a bubble number; "=123456787" yields id "12345678".
                String id = p.substring(1, 9);
                if (prefs.getString("mytheme" + id, "").isEmpty()) {
                    // Removing the entry together with its trailing comma works because entries
                    // are prepended as entry + ","; only the local string is edited, while the
                    // split array keeps the original entries.
                    paths = paths.replace(p + ",", "");
                    updated = true;
                } else
                    messenger.putItem("mythnew_bubble" + p, prefs.getString("mytheme" + id, ""));
            }
            if (updated)
                prefs.edit().putString("new_theme_bubbles", paths).apply();
        }
        // The same pruning and sending applies to "update_themes", whose entries are bare ids.
        paths = prefs.getString("update_themes", "");
        if (!paths.isEmpty()) {
            String[] s = paths.split(",");
            boolean updated = false;
            for (String p : s)
                if (prefs.getString("mytheme" + p, "").isEmpty()) {
                    paths = paths.replace(p + ",", "");
                    updated = true;
                } else
                    messenger.putItem("mythupdate" + p, prefs.getString("mytheme" + p, ""));
            if (updated)
                prefs.edit().putString("update_themes", paths).apply();
        }
    }

    /**
     * The "mythorder" value as loadOrder last read it; onResume reloads the tiles when the stored
     * value differs, for example after the order changed while this screen was paused.
     */
    String orderSnapshot = null;

    /**
     * Writes themeOrder as a comma-separated list; the initial capacity allows eight characters
     * plus a comma per id.
     */
    private void saveOrder() {
        StringBuilder order = new StringBuilder(themeOrder.size() * 9);
        for (String id : themeOrder) {
            if (order.length() > 0) order.append(",");
            order.append(id);
        }
        appPrefs.edit().putString("mythorder", order.toString()).apply();
    }

    /**
     * Marks a theme as most recently used: an existing id moves to the head, a new one is inserted
     * there, and the order is saved. The tiles are rebuilt when the list is on screen and no load
     * is running.
     */
    private void moveToFront(String id) {
        themeOrder.remove(id);
        themeOrder.add(0, id);
        saveOrder();
        if (loadTask == null && themeList != null)
            loadTask = new ThemeLoadTask().execute();
    }

    /**
     * Appends the ids of stored "mytheme" records that themeOrder lacks, so records added by
     * commands show up at the end. Keys such as "mythorder" and "mythdel_list" do not match the
     * prefix.
     */
    private void loadThemeNames() {
        for (String e : appPrefs.getAll().keySet())
            if (e.startsWith("mytheme")) {
                String id = e.substring(7);
                if (!themeOrder.contains(id)) themeOrder.add(id);
            }
    }

    /**
     * Opens MyThemeApply for selectedTag with request code 1, passing the section code that
     * buildThemeCode makes from the stored theme. The tapped view becomes selectedView so
     * onActivityResult knows which tile the result is about.
     */
    private void launchApply() {
        DraWearService.suppressBriefly();
        try {
            selectedView = pendingView;
            if (themeData == null) {
                themeData = new BubbleThemeLoader(context);
            }
            startActivityForResult(new Intent(context, MyThemeApply.class).putExtra("uid", selectedTag)
                    .putExtra("fields", themeData.buildThemeCode(selectedTag, ThemeApply.clockIds.length, MyThemeApply.checkIds.length))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK), 1);
            // Cleared so that deleteTheme's sync callback does not launch the same theme again.
            selectedTag = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when no deletion is pending. Otherwise it commits the deletion immediately
     * instead of waiting for the 5-second timer, and returns false because deleteTheme's sync
     * callback continues the flow. onPause makes the same call, so leaving the screen does not
     * lose a pending deletion.
     */
    private boolean cancelPendingAnimation() {
        if (animator == null || selectedView == null) return true;
        handler.removeCallbacksAndMessages(null);
        animator.cancel();
        deleteTheme((String) selectedView.getTag());
        return false;
    }

    /**
     * Saves the current settings as a theme once the face can be captured. The method waits while
     * bubbleLayers is missing, or while instance2 exists with no overlay shown and layer 0 still
     * awaiting layout, as long as less than 10 seconds have passed since lastUpdateTime. While
     * waiting, it asks DraWearService to refresh and retries itself every 2 seconds, returning
     * false. After 10 seconds it saves regardless. It returns true once the save has been
     * attempted.
     */
    private boolean saveWhenReady(final byte enabledFlags) {
        if ((DraWearService.bubbleLayers == null || (DraWearService.instance2 != null && !DraWearService.overlayShown && DraWearService.bubbleLayers[0].isLayoutRequested()))
                && System.currentTimeMillis() - lastUpdateTime < 10000) {
            Intent i = new Intent(this, DraWearService.class);
            // busy makes sure only one refresh request is sent while earlier ones are still
            // outstanding.
            if (!DraWearService.busy) {
                DraWearService.busy = true;
                i.putExtra("refresh", true).putExtra("keep_panel", true);
                SharedUtils.startServiceCompat(this, i);
            }
            final Intent i2 = i;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // When a retry finally saves, the same intent is sent again with "hide", busy
                    // is released, and the theme list is reopened unless this activity was started
                    // for a command.
                    if (saveWhenReady(enabledFlags)) {
                        i2.putExtra("hide", true);
                        SharedUtils.startServiceCompat(context, i2);
                        DraWearService.busy = false;
                        if (!getIntent().hasExtra("command"))
                            startActivity(getIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                }
            }, 2000);
            return false;
        }
        // For an update, cleanThemeDir runs on the existing id before encodeTheme may copy piece
        // files into themeDir/myth<id>.
        if (pendingUpdateId != null)
            BubbleThemeLoader.cleanThemeDir(themeDir, pendingUpdateId);
        // A new theme gets a fresh id from shortTimestamp; an update keeps its own id.
        String id = pendingUpdateId != null ? pendingUpdateId : BubbleThemeLoader.shortTimestamp();
        String data = encodeTheme(enabledFlags, id);
        errorMessage = "";
        ensureLoaded();
        // A new theme whose record equals a stored one reuses that id instead of adding a
        // duplicate, and the directory made for the fresh id is cleaned. Updates skip this check.
        if (pendingUpdateId == null) for (String oid : themeOrder) {
            String storedData = appPrefs.getString("mytheme" + oid, null);
            if (data.equals(storedData)) {
                BubbleThemeLoader.cleanThemeDir(themeDir, id);
                id = oid;
                break;
            }
        }
        saveThemeData(id, data);
        try {
            saveThemePreview(enabledFlags, id);
            // For an update, every "setThemeBubbles" entry of the form "=" + id + number has its
            // watch icon rebuilt from the new record. The id is prepended to "update_themes" so
            // that syncPendingThemes sends it.
            if (pendingUpdateId != null) {
                Set<String> bubbles = prefs.getStringSet("setThemeBubbles", new HashSet<String>());
                for (String path : bubbles) {
                    if (path.startsWith("=" + id)) try {
                        MyThemeApply.createWearIcon(context, Integer.parseInt(path.substring(9)), path.substring(1, 9), appPrefs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                prefs.edit().putString("update_themes", pendingUpdateId + "," + prefs.getString("update_themes", "")).apply();
            }
            syncTheme(id, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            errorMessage = "Error saving theme";
        }
        // Cleared on every path that reaches the save, so the next request creates a new theme
        // unless this is set again.
        pendingUpdateId = null;
        if (!errorMessage.isEmpty())
            DraWearService.notifyThrottledText(getApplicationContext(), errorMessage, 1, android.R.drawable.stat_sys_warning, 0);
        return true;
    }

    /**
     * Compresses at the best level and returns the zlib stream bytes, or null if writing fails.
     * Closing the stream before reading baos finishes the stream, and end() frees the Deflater
     * passed in, which closing the stream does not do for a caller-supplied Deflater.
     */
    public static byte[] deflate(byte[] data) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
            DeflaterOutputStream dos = new DeflaterOutputStream(baos, d);
            dos.write(data);
            dos.flush();
            dos.close();
            d.end();
            return baos.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Runs one "/myth…" command from the intent's "command" extra and returns it; it returns null
     * when there is none or the command is not recognized, which tells onCreate whether to finish.
     * Each id is the eight characters right after the prefix, and any digits after the id are a
     * bubble number or piece flags.
     */
    private String handleCommand(Intent i) {
        String command = i.getStringExtra("command");
        if (command == null) return null;
        ensureLoaded();
        // "/mythdelete12345678" deletes theme 12345678; selectedTag is cleared so the deletion's
        // callback does not open a theme afterwards.
        if (command.startsWith("/mythdelete")) {
            selectedTag = null;
            deleteTheme(command.substring(11));
        } else if (command.startsWith("/mythbubble")) {
            String uid = command.substring(11);
            String id = uid.substring(0, 8);
            String resultPath = MyThemeApply.createWearIcon(context, Integer.parseInt(uid.substring(8)), id, appPrefs);
            if (resultPath != null)
                appPrefs.edit().putString("new_theme_bubbles", resultPath + "," + appPrefs.getString("new_theme_bubbles", ""))
                    .putString("title" + resultPath, getString(R.string.theme) + SharedUtils.themeLabel(resultPath)).apply();
            syncTheme(id, false);
        } else if (command.startsWith("/mythapply")) {
            String uid = command.substring(10);
            applyTheme(uid.substring(0, 8), Integer.parseInt(uid.substring(8)));
            moveToFront(uid.substring(0, 8));
        } else if (command.equals("/mythundo")) {
            applyTheme("10000000", -1);
        } else if (command.equals("/mythsave")) {
            if (themeData == null) {
                themeData = new BubbleThemeLoader(context);
            }
            appPrefs.edit().putString("undo_theme", encodeTheme((byte) 0x81, "10000000")).apply();
            messenger = new WearSync(context, new Runnable() {
                @Override
                public void run() {
                    messenger.sendMessage("/cast_undo_is_saved");
                }
            });
        } else if (command.startsWith("/mythupdate")) {
            pendingUpdateId = command.substring(11, 19);
            lastUpdateTime = System.currentTimeMillis();
            saveWhenReady(Byte.parseByte(command.substring(19)));
        } else if (command.startsWith("/mythcreate")) {
            lastUpdateTime = System.currentTimeMillis();
            saveWhenReady(Byte.parseByte(command.substring(11)));
        } else if (command.startsWith("/mythimport")) {
            boolean duplicate = false;
            String id = BubbleThemeLoader.shortTimestamp();
            String data = command.substring(11);
            for (String oid : themeOrder) {
                String storedData = appPrefs.getString("mytheme" + oid, null);
                if (data.equals(storedData)) {
                    duplicate = true;
                    id = oid;
                    break;
                }
            }
            if (!duplicate)
                saveThemeData(id, data);
            try {
                byte enabledFlags = applyTheme(id, -1);
                if (!duplicate)
                    DraWearService.lastLocationKey = "/mythscreenshot" + id + enabledFlags;
                else
                    syncTheme(id, duplicate);
            } catch (Exception ex) {
                ex.printStackTrace();
                if (!duplicate) {
                    removeThemeData(id);
                    BubbleThemeLoader.cleanThemeDir(themeDir, id);
                }
            }
        } else if (command.startsWith("/mythscreenshot")) try {
            String uid = command.substring(15);
            saveThemePreview(Byte.parseByte(uid.substring(8)), uid.substring(0, 8));
            syncTheme(uid.substring(0, 8), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        else command = null;
        return command;
    }

    /**
     * Reads "mythorder" into a mutable list and drops ids whose record is gone, walking backwards
     * so each removal leaves the unvisited indexes unchanged.
     */
    private void loadOrder() {
        orderSnapshot = appPrefs.getString("mythorder", "");
        themeOrder = new LinkedList<>(Arrays.asList(orderSnapshot.split(",")));
        // Purge order file if it no longer matches data.
        for (int i = themeOrder.size() - 1; i >= 0; i--)
            if (!appPrefs.contains("mytheme" + themeOrder.get(i)))
                themeOrder.remove(i);
    }

    /**
     * Refreshes the undo button, which a command may have changed, and reloads the tiles if
     * "mythorder" changed since the last loadOrder. commandReceiver is null when onCreate finished
     * early without a layout, so the button lookup is skipped then.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (commandReceiver != null) try {
            findViewById(R.id.undo).setVisibility(
                    appPrefs.contains("undo_theme") ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //noinspection ConstantConditions
        if (loadTask == null && themeList != null && !appPrefs.getString("mythorder", "").equals(orderSnapshot))
            loadTask = new ThemeLoadTask().execute();
    }

    /**
     * Serializes the current settings for the given piece flags into the text stored as a theme
     * record. The bytes are version 5, the flags byte and the font pack id, followed by groups
     * that appear only when their piece bits are set, in the order applyTheme reads them. A
     * negative flags byte marks an exclusive theme: its directory is cleaned and piece files are
     * copied into it.
     */
    private String encodeTheme(byte enabledFlags, String id) {
        // The whole record must fit in 800 bytes; a put beyond that throws
        // BufferOverflowException.
        ByteBuffer data = ByteBuffer.allocate(800);
        int top = prefs.getInt("cf_top", 0);
        // The flags byte is written before it is negated, so a stored negative value tells
        // applyTheme the theme is exclusive; 0x81 is -127, which becomes 127 below, all seven
        // piece bits.
        data.put((byte) 5).put(enabledFlags).putShort(getPackId());
        boolean exclusive = enabledFlags < 0;
        if (exclusive) {
            enabledFlags = (byte) -enabledFlags;
            BubbleThemeLoader.cleanThemeDir(themeDir, id);
        }
        // Display flags are stored only for clock, favorites or archive pieces; applyTheme tests
        // the same three bits.
        if ((enabledFlags & (FLAG_ARCHIVE | FLAG_FAVORITES
                | FLAG_CLOCK)) != 0)
            data.putShort(getDisplayFlags(top));
        // Piece records: each path from getImageNames owns one bit, from bit 46 upwards, in fields
        // and in value, and versionPadding clears those bits. For three paths, versionPadding is
        // ~(7L << 46). Each long written is a piece value plus the bits of every selected path
        // that shares it, so equal pieces are stored once.
        List<String> paths = BubbleThemeLoader.getImageNames();
        long fields = BubbleThemeLoader.flagsToMask(enabledFlags);
        long versionPadding = ~((1L << paths.size()) - 1L << 46);
        long dirBit = 1L << 46;
        for (String path : paths) {
            // ownPiece is true when bits 8 to 13 of the stored value are all set; such a value is
            // cut to its low 16 bits. Its files are copied into myth<id>, as are all pieces of an
            // exclusive theme.
            if ((fields & dirBit) != 0) {
                long value = appPrefs.getLong("piece_" + path, 0);
                value &= versionPadding;
                boolean ownPiece = ((int) (value & 0x3f00L)) >>> 8 == 0x3f;
                if (ownPiece) value &= 0xffffL;
                long dupBit = 1L << 46;
                // Every still-unwritten path whose stored value matches joins this record and is
                // removed from fields, so it is not written again; matching uses the low 16 bits
                // for an own piece and all non-path bits otherwise. Without an own piece and with
                // cf_top 0, any path ending "t.png" also joins.
                for (String path2 : paths) {
                    if ((fields & dupBit) != 0
                            && (!ownPiece && top == 0 && path2.endsWith("t.png")
                            || (appPrefs.getLong("piece_" + path2, 0) & (ownPiece ? (long) 0xffff : versionPadding)) == (value & versionPadding))) {
                        value |= dupBit;
                        fields &= ~dupBit;
                        if (exclusive || ownPiece)
                            BubbleThemeLoader.copyFile(new File(themeDir, path2), new File(themeDir + "/myth" + id, path2));
                    }
                    dupBit <<= 1;
                }
                // A value left without any path bit ends the piece list instead of being written.
                if ((~versionPadding & value) == 0)
                    break;
                data.putLong(value);
            }
            dirBit <<= 1;
        }
        // One byte of archive layout for archive pieces.
        if ((enabledFlags & FLAG_ARCHIVE) != 0)
            data.put((byte) prefs.getInt("cf_arc_layout", 9));
        // FLAG_INFO is set when any of info arcs 3 to 6 has a visible color.
        byte bgCount = 0;
        if ((enabledFlags & FLAG_FAVORITES) != 0)
            for (int n = 3; n <= 6; n++)
                if (Color.alpha(appPrefs.getInt("info_color" + n, AppSettings.defaultColors[n - 1])) > 0)
                    bgCount |= FLAG_INFO;
        // This byte is written for every record, and applyTheme skips it for versions above 4. The
        // next byte holds the clock style in its low two bits and cf_words above them; clock 2
        // with words 3 gives 2 | 12 = 14.
        data.put(bgCount);
        // clockStyle & wordLayout as one byte.
        if ((enabledFlags & (FLAG_CLOCK | FLAG_DIAL | FLAG_WORDS)) != 0)
            data.put((byte) (prefs.getInt("clock", 1) | (prefs.getInt("cf_words", 0) << 2)));
        if ((enabledFlags & FLAG_FAVORITES) != 0) {
            // Favorites block: background, layout, scaled gap, uniform color, ambient uniform
            // color with its type in the top byte, then the two margins. Ambient type 4 with white
            // gives 0x04ffffff, which applyTheme splits with & 0xffffff and >>> 24.
            data.putInt(appPrefs.getInt("bg_favorites", Color.BLACK))
                    .put((byte) prefs.getInt("cf_fav_layout", 2)).putShort(getScaledGap("cf_gap_fav", 29))
                    .putInt(prefs.getInt("cf_uniform_color", 0x00ffffff)).putInt(prefs.getInt("cf_uniform_color_amb", 0x00ffffff)
                    & 0xffffff | (prefs.getInt("cf_uniform_amb_type", 4) << 24))
                    .putShort((short) prefs.getInt("cf_margin", 8)).putShort((short) prefs.getInt("cf_marginclock", prefs.getInt("cf_margin", 8)));
        }
        // Archive block: background, scaled gap and margin.
        if ((enabledFlags & FLAG_ARCHIVE) != 0)
            data.putInt(appPrefs.getInt("bg_archive", Color.BLACK)).putShort(getScaledGap("cf_gap_arc", 29))
                    .putShort((short) prefs.getInt("cf_margin_arc", prefs.getInt("cf_margin", 8)));
        // Favorites size variance in the high nibble, archive in the low one, then the
        // getThemeFlags bits.
        if ((enabledFlags & (FLAG_ARCHIVE | FLAG_FAVORITES)) != 0) {
            data.put((byte) ((prefs.getInt("cf_size_variance", 2) << 4) | prefs.getInt("cf_size_variance_arc", prefs.getInt("cf_size_variance", 2)))).put(getThemeFlags());
        }
        // Colors, then sizes, follow the parallel tables; each is written only when its flags
        // share a bit with the pieces.
        for (int n = 0; n < colorKeys.length; n++)
            if ((colorFlags[n] & enabledFlags) != 0)
                data.putInt(prefs.getInt(colorKeys[n], colorDefaults[n]));
        for (int n = 0; n < sizeKeys.length; n++)
            if ((sizeFlags[n] & enabledFlags) != 0) {
                // A negative digital ratio is folded into a byte by adding 880, and applyTheme
                // subtracts 880 from negative bytes, so -1000 is stored as -120 and read back as
                // -1000.
                if (sizeKeys[n].equals("cf_digital_ratio")) {
                    int ratio = prefs.getInt("cf_digital_ratio", 71);
                    if (ratio < 0)
                        ratio += 880;
                    data.put((byte) ratio);
                } else
                    data.put((byte) prefs.getInt(sizeKeys[n], sizeDefaults[n]));
            }
        // Notification colors, one int per SharedUtils.notificationColors entry, for notification
        // pieces only.
        if ((enabledFlags & FLAG_NOTIFICATIONS) != 0)
            for (int n = 0; n < SharedUtils.notificationColors.length; n++)
                data.putInt(prefs.getInt(SharedUtils.notificationColorKey(n), SharedUtils.notificationColors[n]));
        // Bool bits: colon on, leading off and round split on give 0b101 = 5.
        byte boolBits = 0;
        for (int n = 0; n < boolKeys.length; n++)
            boolBits |= prefs.getInt(boolKeys[n], boolDefaults[n]) == 0 ? 0 : (1 << n);
        data.put(boolBits);
        // Favorites extras start with the color of the first complication whose size exceeds 19,
        // or 0xe0ffffff when there is none, which applyTheme treats as nothing to apply.
        if ((enabledFlags & FLAG_FAVORITES) != 0) {
            int color = 0xe0ffffff;
            for (String id2 : appPrefs.getStringSet("complications", new HashSet<String>()))
                if (appPrefs.getFloat("size.@" + id2, 0) > 19) {
                    color = appPrefs.getInt("color.@" + id2, color);
                    break;
                }
            data.putInt(color);
            // The vertical shift is written only with dial or word pieces, and applyTheme reads it
            // under the same condition.
            if ((enabledFlags & (FLAG_DIAL | FLAG_WORDS)) != 0)
                data.put((byte) appPrefs.getInt("cf__vshift", 50));
            boolean hasArcInfos = false;
            // Info arcs 1 to 6 each write their color, and only a color with nonzero alpha gets
            // more data. Arcs 1 and 2 add the ambient color, a size, three shifts and a
            // length-prefixed text. Arcs 3 to 6 add the ambient color and a second color pair, and
            // when any of them is written, one shared size byte and one shared shift byte follow.
            for (int n = 1; n <= 6; n++) {
                int infoArcColor = appPrefs.getInt("info_color" + n, AppSettings.defaultColors[n - 1]);
                data.putInt(infoArcColor);
                if (Color.alpha(infoArcColor) != 0) {
                    data.putInt(appPrefs.getInt("info_color_amb" + n, AppSettings.defaultAmbientColors[n - 1]));
                    if (n < 3) {
                        data.put((byte) appPrefs.getInt("info_size" + n, -35))
                                .put((byte) appPrefs.getInt("info_shift18" + n, 50))
                                .put((byte) appPrefs.getInt("info_shift20" + n, 50))
                                .put((byte) appPrefs.getInt("info_shift1" + n, 50));
                        String text = appPrefs.getString("info_cont" + n, AppSettings.defaultInfo[n - 1]);
                        // Text is cut to 40 characters so its length fits the byte; each character
                        // takes two bytes.
                        if (text.length() > 40) {
                            text = text.substring(0, 40);
                        }
                        data.put((byte) text.length());
                        for (int i = 0; i < text.length(); i++)
                            data.putChar(text.charAt(i));
                    } else {
                        data.putInt(appPrefs.getInt("info_color2" + n, AppSettings.defaultAmbientColors[n - 1]));
                        data.putInt(appPrefs.getInt("info_color_amb2" + n, AppSettings.defaultAmbientColors[n - 1]));
                        hasArcInfos = true;
                    }
                }
            }
            if (hasArcInfos) {
                data.put((byte) appPrefs.getInt("info_size", 30));
                data.put((byte) appPrefs.getInt("info_shift", 0));
            }
        }
        // smartAutoLayoutOptions  only if flags are saved
        if ((enabledFlags & (FLAG_FAVORITES | FLAG_ARCHIVE)) != 0)
            data.putInt(prefs.getInt("cf_smart_auto_layout_options", 0));
        // The record is len bytes; it is read back from position 0 into a new array and deflated.
        int len = data.position();
        byte[] comp = new byte[0];
        try {
            // This reads the record back from position 0..len. The buffer is rewound first, since
            // the read starts at the current position.
            ((Buffer) data).rewind();
            comp = deflate(data.get(new byte[len], 0, len).array());
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
        }
        // The output is one header byte followed by either the deflated bytes or, when deflating
        // made them larger, the raw record. The header holds BubbleThemeLoader.checksumByte(a, 1),
        // negated for the compressed form.
        ByteBuffer out = ByteBuffer.allocate(Math.min(comp.length, len) + 1);
        if (comp.length > len) {
            out.put((byte) 0);
            ((Buffer) data).rewind();
            out.put(Arrays.copyOfRange(data.array(), 0, len));
            data = out;
            byte[] a = data.array();
            a[0] = BubbleThemeLoader.checksumByte(a, 1);
        } else {
            out.put((byte) 0).put(comp);
            data = out;
            byte[] a = data.array();
            a[0] = (byte) -BubbleThemeLoader.checksumByte(a, 1);
        }
        // URL-safe Base64 without padding or line breaks, so the record fits in a preference
        // string and in a command suffix.
        return Base64.encodeToString(data.array(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Turns a stored gap divisor back into pixels for this screen: screen height divided by the
     * divisor, e.g. 360 / 30 = 12. A zero gap is stored as zero without dividing.
     */
    void putScaledGap(SafeEditor edit, String key, int gap) {
        if (gap != 0) {
            DraWearService.cacheScreenSize(context);
            gap = DraWearService.screenSize.y / gap;
        }
        edit.putInt(key, gap);
    }

    /**
     *
     * @param id new UID or "10000000" for previous theme
     */
    byte applyTheme(String id, int enabledFlags) {
        // Reads a stored record and writes back the sections selected by enabledFlags (-1 for
        // all). Every field present for the record's pieces is consumed even when its section is
        // skipped, so later fields stay aligned. The current settings are first encoded as the
        // undo snapshot in the same editor. Returns the record's piece bits, made positive.
        errorMessage = "";
        SafeEditor edit = appPrefs.edit();
        if (themeData == null)
            themeData = new BubbleThemeLoader(context);
        // The record is loaded before the snapshot is encoded. When the snapshot itself is being
        // applied, the new snapshot is encoded under "10000001", so encodeTheme cleans and fills
        // myth10000001 while the files in myth10000000 remain for import until the rename after
        // the piece loop.
        ByteBuffer theme = themeData.loadThemeBuffer(id);
        boolean isPrevious = "10000000".equals(id);
        edit.putString("undo_theme", encodeTheme((byte) 0x81, isPrevious ? "10000001" : "10000000"));
        // The version decides which optional fields exist. Below 1 an older digital-ratio rule
        // applies, below 2 there is no vertical shift or arc data, below 3 no smart layout
        // options, and below 4 only arcs 1 and 2; above 4 there is an extra byte after the archive
        // options.
        byte version = theme.get();
        byte pieces = theme.get();
        boolean exclusive = pieces < 0;
        if (exclusive) pieces = (byte) -pieces;
        // -- Font --
        short packId = theme.getShort();
        // The font pack id holds the pack number above bit 8 and the font within the pack in the
        // low byte; see getPackId.
        if (isSectionEnabled(enabledFlags, R.id.font))
            applyFont(edit, packId);
        // -- Display --
        int bgImageFav = 0;
        if ((pieces & (FLAG_ARCHIVE | FLAG_FAVORITES
                | FLAG_CLOCK)) != 0) {
            // Display flags as getDisplayFlags packs them. cf_24 comes back as 0, 1 or -1 from
            // bits 4 and 8, so any other nonzero value returns as 1 or -1.
            int displayFlags = theme.getShort();
            if (isSectionEnabled(enabledFlags, R.id.digital))
                edit.putInt("cf_top", displayFlags & 3)
                        .putInt("cf_24", (displayFlags & 4) == 0 ? 0 : ((displayFlags & 8) == 0 ? 1 : -1));
            if (isSectionEnabled(enabledFlags, R.id.layout) || isSectionEnabled(enabledFlags, R.id.arc_layout))
                edit.putBoolean("big_clock", (displayFlags & 0x10) != 0)
                        .putBoolean("merge_favs", (displayFlags & 0x0800) != 0);
            if (isSectionEnabled(enabledFlags, R.id.arc_layout))
                edit.putInt("cf_merge_pages", (displayFlags & 0x20) == 0 ? 0 : 1)
                        .putInt("cf_archive_labels", (displayFlags & 0x0400) == 0 ? 0 : 1)
                        .putBoolean("liveinfohints_arc", (displayFlags & 0x80) != 0);
            if (isSectionEnabled(enabledFlags, R.id.layout))
                edit.putBoolean("liveinfohints", (displayFlags & 0x40) != 0);
            if (isSectionEnabled(enabledFlags, R.id.layout) || isSectionEnabled(enabledFlags, R.id.color)) {
                bgImageFav = (displayFlags & 0x0100) == 0 ? 0 : 1;
                edit.putInt("bg_image_fav", bgImageFav);
            }
            if (isSectionEnabled(enabledFlags, R.id.arc_layout) || isSectionEnabled(enabledFlags, R.id.arc_color))
                edit.putInt("bg_image_arc", (displayFlags & 0x0200) == 0 ? 0 : 1);
        }
        // Commits the font and display keys before the piece loop passes the same editor to
        // BubbleThemeLoader.
        edit.apply();
        // -- Pieces --
        List<String> paths = BubbleThemeLoader.getImageNames();
        // Piece records are read until every path bit named by the pieces has been seen; each
        // record clears the bits it carries.
        long fields = BubbleThemeLoader.flagsToMask(pieces);
        long versionPadding = ~((1L << paths.size()) - 1L << 46);
        while (fields != 0) {
            long value = theme.getLong();
            boolean ownPiece = ((int) (value & 0x3f00L)) >>> 8 == 0x3f;
            // An own piece gets the numeric theme id placed from bit 16 upwards; id 12345678 adds
            // 12345678L << 16.
            if (ownPiece)
                value |= Long.parseLong(id) << 16;
            long path2 = 1L << 46;
            for (String path : paths) {
                if ((value & path2) != 0) {
                    fields &= ~path2;
                    // The enabledFlags bit checked for a path has the path's index, so the third
                    // path is bit 2; only then is the stored piece compared.
                    if ((enabledFlags & path2 >>> 46) != 0) {
                        long pv = appPrefs.getLong("piece_" + path, 0);
                        long v2 = value & versionPadding;
                        // In an exclusive theme, every changed piece is saved and its file
                        // imported from the theme directory; BubbleThemeLoader.applyTheme is
                        // called only for paths ending "g.png" or "p.png". In other themes a
                        // changed piece is saved only when applyTheme returns true.
                        if (pv != v2)
                            if (exclusive && !path.endsWith("g.png") && !path.endsWith("p.png") || themeData.applyTheme("piece_" + path, v2, edit)) {
                                edit.putLong("piece_" + path, v2);
                                if (exclusive)
                                    themeData.importThemeFile(edit, path, id);
                            } else if (exclusive) {
                                edit.putLong("piece_" + path, v2);
                                themeData.importThemeFile(edit, path, id);
                            }
                    }
                }
                path2 <<= 1;
            }
        }
        // Applying the undo snapshot ends by renaming myth10000001, which holds the new snapshot's
        // files, to the myth10000000 path returned by cleanThemeDir.
        if (isPrevious)
            new File(themeDir, "myth10000001").renameTo(BubbleThemeLoader.cleanThemeDir(themeDir, "10000000"));
        // -- Archive options --
        if ((pieces & FLAG_ARCHIVE) != 0) {
            // The archive layout byte is consumed for archive pieces and stored only with the
            // archive section.
            byte archiveOptions = theme.get();
            if (isSectionEnabled(enabledFlags, R.id.archive))
                edit.putInt("cf_arc_layout", archiveOptions);
        }
        // Skips the info byte that records above version 4 always carry.
        if (version >4) {
            theme.get();
        }
        // -- Clock style & words layout --
        if ((pieces & (FLAG_CLOCK | FLAG_DIAL | FLAG_WORDS)) != 0) {
            // When the record has no word piece, cf_words keeps only its low two bits.
            byte style = theme.get();
            if (isSectionEnabled(enabledFlags, R.id.layout) || isSectionEnabled(enabledFlags, R.id.analog) || isSectionEnabled(enabledFlags, R.id.digital))
                edit.putInt("clock", style & 3);
            if ((pieces & FLAG_WORDS) != 0) {
                if (isSectionEnabled(enabledFlags, R.id.words))
                    edit.putInt("cf_words", style >>> 2);
            } else
                edit.putInt("cf_words", appPrefs.getInt("cf_words", 0) & 3);
        }
        // -- Favorites layout --
        int layoutType = appPrefs.getInt("cf_fav_layout", 2);
        // layoutType keeps the current layout unless the record has favorites; the old-record
        // digital ratio rule depends on it.
        if ((pieces & FLAG_FAVORITES) != 0) {
            int bgFav = theme.getInt();
            if (isSectionEnabled(enabledFlags, R.id.color))
                edit.putInt("bg_favorites", bgFav).putBoolean("minute_color", false);
            layoutType = theme.get();
            if (isSectionEnabled(enabledFlags, R.id.layout))
                edit.putInt("cf_fav_layout", layoutType);
            // Gaps are stored as divisors of the screen height and converted back by putScaledGap.
            int gap = theme.getShort();
            if (isSectionEnabled(enabledFlags, R.id.layout))
                putScaledGap(edit, "cf_gap_fav", gap);
            int uniformColor = theme.getInt();
            if (isSectionEnabled(enabledFlags, R.id.color))
                edit.putInt("cf_uniform_color", uniformColor);
            int uniformColor2 = theme.getInt();
            if (isSectionEnabled(enabledFlags, R.id.color)) {
                edit.putInt("cf_uniform_color_amb", uniformColor2 & 0xffffff);
                edit.putInt("cf_uniform_amb_type", uniformColor2 >>> 24);
            }
            int flags3 = theme.getShort();
            if (isSectionEnabled(enabledFlags, R.id.layout))
                edit.putInt("cf_margin", flags3);
            int margin2 = theme.getShort();
            if (isSectionEnabled(enabledFlags, R.id.layout))
                edit.putInt("cf_marginclock", margin2);
        }
        // Archive block, read in the order encodeTheme wrote it: background, gap divisor, margin.
        if ((pieces & FLAG_ARCHIVE) != 0) {
            int bgArc = theme.getInt();
            if (isSectionEnabled(enabledFlags, R.id.arc_color))
                edit.putInt("bg_archive", bgArc);
            int gap = theme.getShort();
            if (isSectionEnabled(enabledFlags, R.id.arc_layout))
                putScaledGap(edit, "cf_gap_arc", gap);
            int margin3 = theme.getShort();
            if (isSectionEnabled(enabledFlags, R.id.arc_layout))
                edit.putInt("cf_margin_arc", margin3);
        }
        if ((pieces & (FLAG_ARCHIVE | FLAG_FAVORITES)) != 0) {
            // High nibble: favorites size variance; low nibble: archive. The next byte carries the
            // getThemeFlags bits.
            int flag = theme.get();
            if (isSectionEnabled(enabledFlags, R.id.layout))
                edit.putInt("cf_size_variance", (flag >>> 4));
            if (isSectionEnabled(enabledFlags, R.id.arc_layout))
                edit.putInt("cf_size_variance_arc", (flag & 15));
            flag = theme.get();
            if (isSectionEnabled(enabledFlags, R.id.layout)) {
                edit.putBoolean("always_hollow", (flag&1)!=0)
                    .putBoolean("no_bubbles", (flag&2)!=0)
                    .putBoolean("ambient_mode", (flag&16)!=0)
                    .putBoolean("oled", (flag&32)!=0)
                    .putBoolean("full_clock_ambient", (flag&64)!=0);
            }
            if (isSectionEnabled(enabledFlags, R.id.arc_layout))
                edit.putBoolean("always_hollow_arc", (flag&4)!=0)
                        .putBoolean("no_bubbles_arc", (flag&8)!=0);
        }
        // -- Colors --
        boolean colorsEnabled = isSectionEnabled(enabledFlags, R.id.color);
        // Colors are consumed for every matching piece but written only when the color section is
        // enabled.
        for (int n = 0; n < colorKeys.length; n++)
            if ((pieces & colorFlags[n]) != 0) {
                int color = theme.getInt();
                if (colorsEnabled)
                    edit.putInt(colorKeys[n], color);
            }
        // -- Size sliders --
        for (int n = 0; n < sizeKeys.length; n++)
            if ((pieces & sizeFlags[n]) != 0) {
                // Sizes are read as signed bytes. cf_digital_ratio is unfolded: a negative byte
                // has 880 subtracted (-120 becomes -1000). A byte above 100 has 1024 subtracted
                // (110 becomes -914), and so does any non-negative byte in a record before version
                // 1 with layout 18, 19 or 20.
                int size = theme.get();
                if (isSectionEnabled(enabledFlags, resourceIds[n])) {
                    if (sizeKeys[n].equals("cf_digital_ratio")) {
                        if (size < 0)
                            size -= 880;
                        else if (size > 100 || (
                                version < 1 && (layoutType == 18 || layoutType == 19 || layoutType == 20)))
                            size -= 1024;
                    }
                    edit.putInt(sizeKeys[n], size);
                }
            }
        // -- Notification areas --
        boolean notificationsEnabled = isSectionEnabled(enabledFlags, R.id.notifications);
        // Notification colors are consumed for notification pieces and stored only with that
        // section.
        if ((pieces & FLAG_NOTIFICATIONS) != 0)
            for (int n = 0; n < SharedUtils.notificationColors.length; n++) {
                int flag = theme.getInt();
                if (notificationsEnabled)
                    edit.putInt(SharedUtils.notificationColorKey(n), flag);
            }
        // -- Clock layout --
        byte boolBits = theme.get();
        // The bool byte is present in every record, whatever its pieces.
        if (isSectionEnabled(enabledFlags, R.id.layout))
            for (int n = 0; n < boolKeys.length; n++)
                edit.putInt(boolKeys[n], (boolBits & (1 << n)) != 0 ? 1 : 0);
        // -- Complications --
        boolean scrollsReset = false;
        if ((pieces & FLAG_FAVORITES) != 0) {
            // A complication color other than 0xe0ffffff goes to the first complication of size 20
            // or more; scrollsReset then asks for the info card to be rebuilt at the end.
            int color = theme.getInt();
            if (color != 0xe0ffffff && isSectionEnabled(enabledFlags, R.id.color))
                for (String id2 : appPrefs.getStringSet("complications", new HashSet<String>()))
                    if (appPrefs.getFloat("size.@" + id2, 0) >= 20) {
                        edit.putInt("color.@" + id2, color);
                        scrollsReset = true;
                        break;
                    }
            // Records before version 2 carry no shift or arc data: the shift is reset to 50, and
            // all six arc colors lose their alpha but keep their RGB.
            if (version < 2) {
                edit.putInt("cf__vshift", 50);
                for (int n = 1; n <= 6; n++)
                    edit.putInt("info_color" + n, appPrefs.getInt("info_color" + n, AppSettings.defaultColors[n - 1]) & 0xffffff);
            } else {
                // From version 2 on, the remaining() checks tolerate records that end early: a
                // missing shift becomes 50, and a missing arc color leaves that arc transparent.
                if ((pieces & (FLAG_DIAL | FLAG_WORDS)) != 0)
                    edit.putInt("cf__vshift", theme.remaining() > 0 ? theme.get() : 50);
                // Records of versions 2 and 3 describe only arcs 1 and 2, so arcs 3 to 6 are
                // hidden.
                if (version < 4)
                    for (int n = 3; n <= 6; n++)
                        edit.putInt("info_color" + n, appPrefs.getInt("info_color" + n, AppSettings.defaultColors[n - 1]) & 0xffffff);
                boolean largeInfoEnabled = false;
                for (int n = 1; n <= (version < 4 ? 2 : 6); n++) {
                    if (theme.remaining() < 4)
                        edit.putInt("info_color" + n, appPrefs.getInt("info_color" + n, AppSettings.defaultColors[n - 1]) & 0xffffff);
                    else {
                        int infoArcColor = theme.getInt();
                        // A visible arc takes its colors from the record only with the color
                        // section; otherwise its existing colors are forced opaque so the arc
                        // shows. Arcs 3 to 6 also need arc4show. The sizes, shifts and text of
                        // arcs 1 and 2 are stored regardless of sections.
                        if (Color.alpha(infoArcColor) != 0) {
                            if ((n < 3 || isSectionEnabled(enabledFlags, R.id.arc4show)))
                                if (isSectionEnabled(enabledFlags, R.id.color))
                                    edit.putInt("info_color" + n, infoArcColor);
                                else
                                    edit.putInt("info_color" + n, appPrefs.getInt("info_color" + n, AppSettings.defaultColors[n - 1]) | 0xff000000);
                            int infoArcColor2 = theme.getInt();
                            if ((n < 3 || isSectionEnabled(enabledFlags, R.id.arc4show)))
                                if (isSectionEnabled(enabledFlags, R.id.color))
                                    edit.putInt("info_color_amb" + n, infoArcColor2);
                                else
                                    edit.putInt("info_color_amb" + n, appPrefs.getInt("info_color_amb" + n, AppSettings.defaultAmbientColors[n - 1]) | 0xff000000);
                            if (n < 3) {
                                edit.putInt("info_size" + n, theme.get());
                                edit.putInt("info_shift18" + n, theme.get());
                                edit.putInt("info_shift20" + n, theme.get());
                                edit.putInt("info_shift1" + n, theme.get());
                                // A length byte, then that many two-byte characters, at most 40 as
                                // encodeTheme writes them.
                                byte chars = theme.get();
                                StringBuilder cbuf = new StringBuilder(chars);
                                for (int i = 0; i < chars; i++)
                                    cbuf.append(theme.getChar());
                                edit.putString("info_cont" + n, cbuf.toString());
                            } else {
                                int i = theme.getInt();
                                if (isSectionEnabled(enabledFlags, R.id.arc4show) && isSectionEnabled(enabledFlags, R.id.color))
                                    edit.putInt("info_color2" + n, i);
                                i = theme.getInt();
                                if (isSectionEnabled(enabledFlags, R.id.arc4show) && isSectionEnabled(enabledFlags, R.id.color))
                                    edit.putInt("info_color_amb2" + n, i);
                                largeInfoEnabled = true;
                            }
                        } else {
                            // A transparent arc in the record hides the local arc by clearing its
                            // alpha.
                            if (n < 3 || isSectionEnabled(enabledFlags, R.id.arc4show))
                                edit.putInt("info_color" + n, appPrefs.getInt("info_color" + n, AppSettings.defaultColors[n - 1]) & 0xffffff);
                        }
                    }
                }
                // The shared arc size and shift follow only when some arc from 3 to 6 was visible;
                // without arc4show they are consumed but not stored.
                if (largeInfoEnabled)
                    if (isSectionEnabled(enabledFlags, R.id.arc4show)) {
                        if (theme.remaining() > 0)
                            edit.putInt("info_size", theme.get());
                        if (theme.remaining() > 0)
                            edit.putInt("info_shift", theme.get());
                    } else {
                        if (theme.remaining() > 0)
                            theme.get();
                        if (theme.remaining() > 0)
                            theme.get();
                    }
            }
        }
        // -- Smart auto layout options --
        if ((pieces & (FLAG_ARCHIVE | FLAG_FAVORITES)) != 0) {
            // Records before version 3 reset the smart layout options to 0.
            if (version < 3) {
                edit.putInt("cf_smart_auto_layout_options", 0);
            } else {
                int optionBits = theme.getInt();
                edit.putInt("cf_smart_auto_layout_options", optionBits);
            }
        }
        // -- Background --
        if (bgImageFav != 0) {
            // A favorites background image replaces the complication used as background: that
            // complication is dropped from "complications" and complication_bg is reset. Without
            // such a complication, bgImageFav is cleared, so the restart below depends on the
            // pieces alone.
            if (appPrefs.getInt("complication_bg", -1) > -1) {
                Set<String> complications = new HashSet<>(appPrefs.getStringSet("complications", new HashSet<String>()));
                complications.remove("" + appPrefs.getInt("complication_bg", -1));
                edit.putStringSet("complications", complications).putInt("complication_bg", -1);
            } else
                bgImageFav = 0;
        }
        if (isSectionEnabled(enabledFlags, R.id.analog) || isSectionEnabled(enabledFlags, R.id.digital))
            edit.putBoolean("clock_edited", true);
        edit.apply();
        // -- Reset temporary values --
        if (bgImageFav != 0 || (pieces & FLAG_FAVORITES) != 0)
            try {
                // Reruns the face's startup code and schedules a redraw; if that fails,
                // bubbleAngles is cleared instead.
                DraWearService.watchFaceState.startupRunnable.run();
                DraWearService.watchFaceState.scheduleRedraw();
            } catch (Exception e) {
                DraWearService.bubbleAngles = null;
            }
        // -- Update view --
        DraWearService.lastLocationKey = "/mythupdate_phone";
        // Tags the refresh as a phone-side theme update and asks DraWearService to redraw while
        // keeping the panel.
        Intent i = new Intent(this, DraWearService.class);
        i.putExtra("refresh", true).putExtra("keep_panel", true);
        SharedUtils.startServiceCompat(this, i);
        // The preview overlay appears only when selectedView is set, as it is for applies started
        // from a tile result or the undo button.
        if (errorMessage.isEmpty()) {
            if (selectedView != null)
                DraWearService.showOverlay(getApplicationContext(), R.string.preview, 0);
        } else
            DraWearService.notifyThrottledText(getApplicationContext(), errorMessage, 1, android.R.drawable.stat_sys_warning, 0);
        selectedView = null;
        // After a complication color change in ambient mode, with an active bubble or text that is
        // not always shown, the info card is removed and rebuilt.
        if (scrollsReset)
            if (DraWearService.ambientMode3 && (DraWearService.activeBubbleId != -1 || !PhoneNotificationTextReceiver.alwaysShow)) {
                if (DraWearService.instance2 != null && DraWearService.instance2.cardView != null) {
                    DraWearService.instance2.removePanel();
                    DraWearService.instance2.updateComplicationCard(false, DraWearService.activeBubbleId, null);
                }
            }
        // Next update times are rescheduled when tiles are enabled or the face is not in ambient
        // mode.
        if (appPrefs.getBoolean("wear4tiles", AppSettings.defaultWear4Tiles) || !DraWearService.ambientMode3)
            MessageListenerService.updateNextUpdateTimes(context, appPrefs, 1);
        return pieces;
    }

    /**
     * Opens MyThemeCreate with request code 2 while there are at most four themes or
     * "bubble_resizer" is set, and shows NagActivity otherwise. onActivityResult then saves with
     * the piece byte returned.
     */
    public void addTheme(View v) {
        DraWearService.suppressBriefly();
        try {
            if (themeOrder == null || themeOrder.size() <= 4 || appPrefs.getBoolean("bubble_resizer", false))
                startActivityForResult(new Intent(context, MyThemeCreate.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK), 2);
            else {
                Intent i = new Intent(context, NagActivity.class);
                i.putExtra("package_name", "dyna.logix.bookmarkbubbles");
                i.putExtra("activity", "dyna.logix.bookmarkbubbles.wear.SettingsActivity");
                startActivity(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To be called when the theme was created, imported or updated
     */
    public void syncTheme(String uid, boolean showcase) {
        // Moves the theme to the front. With showcase, it asks AppSenderService to fetch settings.
        // Otherwise, once WearSync runs its callback, it sends the pending new and updated themes
        // and the order, and syncs the status path.
        moveToFront(uid);
        if (showcase)
            SharedUtils.startServiceCompat(this, new Intent(this, AppSenderService.class).putExtra("/fetch_settings", true));
        else
            messenger = new WearSync(context, new Runnable() {
                @Override
                public void run() {
                    syncPendingThemes(appPrefs, messenger, getResources(), themeDir);
                    messenger.putItem("mythorder", appPrefs.getString("mythorder", ""));
                    messenger.syncPath("/wear_status" + "myth#", null);
                }
            });
    }

    /**
     * Bits stored after the size variance: 1 always_hollow and 2 no_bubbles; 4 and 8 their archive
     * variants, which default to the favorites values; 0x10 ambient_mode, on when unset; 0x20
     * oled; 0x40 full_clock_ambient.
     */
    byte getThemeFlags() {
        byte flags = 0;
        if (appPrefs.getBoolean("always_hollow", false))
            flags |= (byte) 1;
        if (appPrefs.getBoolean("no_bubbles", false))
            flags |= (byte) 2;
        if (appPrefs.getBoolean("always_hollow_arc", appPrefs.getBoolean("always_hollow", false)))
            flags |= (byte) 4;
        if (appPrefs.getBoolean("no_bubbles_arc", appPrefs.getBoolean("no_bubbles", false)))
            flags |= (byte) 8;
        if (appPrefs.getBoolean("ambient_mode", true))
            flags |= (byte) 0x10;
        if (appPrefs.getBoolean("oled", false))
            flags |= (byte) 0x20;
        if (appPrefs.getBoolean("full_clock_ambient", false))
            flags |= (byte) 0x40;
        return flags;
    }

    /**
     * Request 1 comes from MyThemeApply for selectedView's theme. Result -2 edits the theme
     * through MyThemeCreate, keeping its id via pendingUpdateId, and -3 only syncs. Result -1
     * deletes after a 5-second shrink that a second tap can cancel, and any positive code applies
     * those sections. Request 2 comes from MyThemeCreate and returns the piece byte to save.
     */
    @Override
    protected void onActivityResult(final int reqCode, final int resultCode, Intent data) {
        if (reqCode == 1 && selectedView != null) {
            final String tag = (String) selectedView.getTag();
            if (resultCode == -2) {
                pendingUpdateId = tag;
                startActivityForResult(new Intent(context, MyThemeCreate.class)
                        .putExtra("card_filter", BubbleThemeLoader.isBubbleSelected(appPrefs, tag) ? (int) themeData.themeFlags : noFlags)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK), 2);
            } else if (resultCode == -3) {
                syncTheme(tag, false);
            } else if (resultCode == -1) {
                selectedView.setForeground(getResources().getDrawable(R.drawable.ic_reset));
                selectedView.setForegroundGravity(Gravity.START | Gravity.TOP);
                animator = selectedView.animate();
                animator
                        .alpha(0).scaleX(0).scaleY(0).setDuration(5000).start();
                // The deletion runs after the animation's 5 seconds, unless a tap on the same tile
                // or cancelPendingAnimation removes it from handler first.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selectedTag = null;
                        deleteTheme(tag);
                    }
                }, 5000);
            } else if (resultCode > 0) {
                DraWearService.busy = true;
                applyTheme(tag, resultCode);
                moveToFront(tag);
            }
        } else if (reqCode == 2 && resultCode != RESULT_CANCELED) {
            lastUpdateTime = System.currentTimeMillis();
            // The result code is cut to a byte; codes from -128 to 127 pass unchanged.
            saveWhenReady((byte) resultCode);
        }
        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * Restores the font from a pack id. Bits 8 to 13 select the numbered theme-pack package,
     * falling back to pack 0, and 0 clears font and pack. The low byte matches a font's "_id"
     * integer resource or, counting from 129, the font's position among the id-less entries of the
     * pack's "arc" assets. 0x283 therefore picks pack 2 and the third id-less font (131). If
     * neither package exists, nothing is stored.
     */
    void applyFont(SafeEditor edit, int packId) {
        int fontPack = (packId & 0x3f00) >>> 8;
        if (fontPack == 0) {
            edit.putString("font", null).putString("pack", null);
            return;
        }
        packId &= 0xff;
        String themePack = "dynalogix.bubblecloud.themepack" + fontPack;
        PackageManager pm = context.getPackageManager();
        Resources currentPack = null;
        String font = null;
        try {
            currentPack = pm.getResourcesForApplication(themePack);
        } catch (PackageManager.NameNotFoundException ex) {
            themePack = "dynalogix.bubblecloud.themepack0";
            try {
                currentPack = pm.getResourcesForApplication(themePack);
            } catch (PackageManager.NameNotFoundException ignore) {
                return;
            }
        }
        try {
            int localPackId = 129;
            for (String file : currentPack.getAssets().list("arc")) {
                // The font name is the asset file name up to its first underscore.
                String name = file.split("_")[0];
                int resourceId = currentPack.getIdentifier(name + "_id", "integer", themePack);
                if (resourceId == 0) {
                    if (localPackId == packId) {
                        font = name;
                        break;
                    }
                    localPackId++;
                } else if (currentPack.getInteger(resourceId) == packId) {
                    font = name;
                    break;
                }
            }
        } catch (IOException e) {
            font = null;
            e.printStackTrace();
        }
        // The remaining keys come from optional resources named after the font. When one is
        // absent, rfont falls back to the font name, lfont to the name + "-light" and the spacing
        // to 80; the other keys are left unchanged.
        edit.putString("font", font).putString("pack", themePack);
        int rfontId = currentPack.getIdentifier(font + "_font", "string", themePack);
        String rfont = rfontId == 0 ? font : currentPack.getString(rfontId);
        edit.putString("rfont", rfont);
        int lfontId = currentPack.getIdentifier(font + "_light", "string", themePack);
        edit.putString("lfont", lfontId == 0 ? font + "-light" : currentPack.getString(lfontId));
        int lightId = currentPack.getIdentifier(font + "_light_spacing", "integer", themePack);
        edit.putInt("cf_light_spacing", lightId == 0 ? 80 : currentPack.getInteger(lightId));
        int multi = currentPack.getIdentifier(font + "_multi", "integer", themePack);
        if (multi != 0)
            edit.putInt("fontmulti", currentPack.getInteger(multi));
        int shifthr = currentPack.getIdentifier(font + "_shifthr", "integer", themePack);
        if (shifthr != 0)
            edit.putInt("shifthr", currentPack.getInteger(shifthr)).putString("params_font", rfont);
        int shiftmn = currentPack.getIdentifier(font + "_shiftmn", "integer", themePack);
        if (shiftmn != 0)
            edit.putInt("shiftmn", currentPack.getInteger(shiftmn));
        int shiftsec = currentPack.getIdentifier(font + "_shiftsec", "integer", themePack);
        if (shiftsec != 0)
            edit.putInt("shiftsec", currentPack.getInteger(shiftsec));
        int shiftsingle = currentPack.getIdentifier(font + "_shiftsingle", "integer", themePack);
        if (shiftsingle != 0)
            edit.putInt("shiftsingle", currentPack.getInteger(shiftsingle));
    }

    /**
     * Handles a launch command before any layout is set. A recognized command finishes the
     * activity at once, leaving themeList and commandReceiver null. Otherwise the list screen is
     * built and further commands are taken from the local "MyThemes" broadcast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = appPrefs = SafePrefs.ofDefault(this);
        themePathPrefix = getFilesDir() + "/mytheme";
        DraWearService.cacheScreenSize(context);
        // On a 400-pixel-high screen a tile is 400 * 2 / 3 + 16 = 282 pixels.
        tileWidth = DraWearService.screenSize.y * 2 / 3 + 16;
        handler = new Handler();
        if (getIntent() != null) try {
            if (handleCommand(getIntent()) != null) {
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // cf_shrink_undo equal to 3 selects the my_themes_sbs layout, which keeps three fixed
        // children instead of four.
        fixedChildCount = appPrefs.getInt("cf_shrink_undo", 0) == 3 ? 3 : 4;
        setContentView(fixedChildCount == 3 ? R.layout.my_themes_sbs : R.layout.my_themes);
        themeList = (LinearLayout) findViewById(R.id.frame);
        scrollView = (ScrollView) findViewById(R.id.scroll);
        findViewById(R.id.undo).setVisibility(
                appPrefs.contains("undo_theme") ? View.VISIBLE : View.GONE
        );
        commandReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                try {
                    handleCommand(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, new IntentFilter("MyThemes"));
    }

    /**
     * Unregisters the command receiver when it was registered; onCreate may have finished before
     * registering it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (commandReceiver != null)
                LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverts to the undo snapshot with every section enabled. selectedView is set to the button
     * so that applyTheme shows the preview overlay, and the 1 bit of cf_shrink_undo records that
     * undo was used.
     */
    public void undo(View v) {
        selectedView = v;
        DraWearService.busy = true;
        applyTheme("10000000", -1);
        appPrefs.edit().putInt("cf_shrink_undo",
                1 | appPrefs.getInt("cf_shrink_undo", 0)).apply();
    }

    /**
     * Packs display options into a short. Bits 0 and 1 hold cf_top; 4 means cf_24 is nonzero and 8
     * that it is negative. Then come 0x10 big_clock, 0x20 cf_merge_pages (on when unset), 0x40 and
     * 0x80 live info hints for favorites and archive, 0x100 and 0x200 the background images, 0x400
     * archive labels and 0x800 merge_favs.
     */
    short getDisplayFlags(int top) {
        short displayFlags = 0;
        if (top != 0)
            displayFlags |= top & 3;
        if (prefs.getInt("cf_24", 0) != 0)
            displayFlags |= 4;
        if (prefs.getInt("cf_24", 0) < 0)
            displayFlags |= 8;
        if (appPrefs.getBoolean("big_clock", false))
            displayFlags |= 0x10;
        if (prefs.getInt("cf_merge_pages", 1) != 0)
            displayFlags |= 0x20;
        if (appPrefs.getBoolean("liveinfohints", false))
            displayFlags |= 0x40;
        if (appPrefs.getBoolean("liveinfohints_arc", appPrefs.getBoolean("liveinfohints", false)))
            displayFlags |= 0x80;
        if (appPrefs.getInt("bg_image_fav", 0) != 0)
            displayFlags |= 0x0100;
        if (appPrefs.getInt("bg_image_arc", 0) != 0)
            displayFlags |= 0x0200;
        if (prefs.getInt("cf_archive_labels", 0) != 0)
            displayFlags |= 0x0400;
        if (appPrefs.getBoolean("merge_favs", false))
            displayFlags |= 0x0800;
        return displayFlags;
    }

    /**
     * Converts a gap in pixels into a screen-height divisor so that it rescales on other screens.
     * With no stored gap, a 400-pixel-high screen uses 400 / 29 = 13 pixels, stored as 400 / 13 =
     * 30. Zero stays zero.
     */
    short getScaledGap(String key, int defaultGap) {
        DraWearService.cacheScreenSize(context);
        int gap2 = DraWearService.screenSize.y;
        int gap = prefs.getInt(key, gap2 / defaultGap);
        return (short) (gap != 0 ? (gap2 / gap) : gap);
    }

    /**
     * Builds the font pack id that applyFont reads: the pack number shifted left by 8, plus the
     * font's "_id" integer, or 129 plus the number of id-less fonts listed before it. Returns 0
     * when no pack or font is set. On any failure it returns whatever value had been computed so
     * far.
     */
    short getPackId() {
        String packName = appPrefs.getString("pack", null);
        String fontName = appPrefs.getString("font", null);
        int localPackId = 0;
        if (packName == null || fontName == null)
            return 0;
        PackageManager pm = context.getPackageManager();
        try {
            Resources currentPack = pm.getResourcesForApplication(packName);
            int localIndex = currentPack.getIdentifier(fontName + "_id", "integer", packName);
            // The pack number is the package name's suffix after its 31-character prefix; for pack
            // 0 it comes from that pack's "pack" string resource.
            int index = Integer.parseInt(
                    packName.endsWith("k0") ? currentPack.getString(currentPack.getIdentifier("pack", "string", packName)) : packName.substring(31));
            localPackId = (index << 8) + (localIndex == 0 ? 129 : currentPack.getInteger(localIndex));
            if (localIndex == 0)
                for (String file : currentPack.getAssets().list("arc")) {
                    String name = file.split("_")[0];
                    if (name.equals(fontName))
                        break;
                    if (currentPack.getIdentifier(name + "_id", "integer", packName) == 0)
                        localPackId++;
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (short) localPackId;
    }

    /**
     * Called only to roll back an import whose apply failed.
     */
    private void removeThemeData(String id) {
        appPrefs.edit().remove("mytheme" + id).apply();
    }

    /**
     * Removes a theme's directory, preview and record, resets pieces tied to it, and appends the
     * id to "mythdel_list". It also removes the selected tile and saves the order. Once WearSync
     * runs its callback, every piece_ value and the delete list are pushed. Then a queued tile is
     * opened, or, when no tile view was involved, as with a command delete, the activity finishes.
     */
    private void deleteTheme(String id) {
        BubbleThemeLoader.cleanThemeDir(themeDir, id);
        new File(themeDir, "mytheme" + id + ".jpg").delete();
        SafeEditor edit = appPrefs.edit();
        BubbleThemeLoader.resetPieceFlags(id, edit, appPrefs);
        String deletedThemes = appPrefs.getString("mythdel_list", "");
        edit.remove("mytheme" + id).putString("mythdel_list",
                (deletedThemes.isEmpty() ? "" : deletedThemes + ",") + id).apply();
        if (selectedView != null) {
            themeList.removeView(selectedView);
            animator = null;
        }
        themeOrder.remove(id);
        saveOrder();
        messenger = new WearSync(context, new Runnable() {
            @Override
            public void run() {
                for (String p : BubbleThemeLoader.getImageNames())
                    messenger.putItem("piece_" + p, appPrefs.getLong("piece_" + p, 0));
                messenger.putItem("mythdel_list", appPrefs.getString("mythdel_list", ""));
                messenger.syncPath("/wear_status", null);
                if (selectedTag != null)
                    launchApply();
                else {
                    if (selectedView == null)
                        finish();
                    selectedView = null;
                }
            }
        });
    }

    /**
     * Leaving the screen commits a pending animated deletion at once.
     */
    @Override
    protected void onPause() {
        super.onPause();
        cancelPendingAnimation();
    }

    public void exit(View v) {
        finish();
    }

    /**
     * Rebuilds the tile list. Ids already in the saved order are shown with previews first. The
     * order is then completed with unlisted records and saved in the background, and onPostExecute
     * adds the remaining tiles.
     */
    private class ThemeLoadTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // All tiles after the fixed header children are removed, and counting starts again at
            // 0.
            tileCount = 0;
            // Do not remove the first children.
            themeList.removeViews(fixedChildCount, themeList.getChildCount()
                    - fixedChildCount);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            themeDir = getFilesDir();
            loadOrder();
            // Show previous themes first; reload files later.
            publishProgress(new LinkedList<>(themeOrder));
            // The copy was published before these calls, so the UI thread iterates a list that
            // loadThemeNames does not change; ids appended here are shown by onPostExecute.
            loadThemeNames();
            saveOrder();
            return null;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
            try {
                // Adds at most six preview tiles: tileCount is compared before it is decremented,
                // so the sixth tile sees -5 < -4 and stops, leaving tileCount at -6, or at -n for
                // fewer than six ids.
                for (String id : (List<String>) values[0]) {
                    addTile(id, true);
                    if (tileCount-- < -4)
                        return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Adds a square image tile when preview is requested and the file exists; otherwise adds a
         * text tile a third as tall. Text labels read "THEME n" while tileCount is 0 or below (0
         * gives THEME 1, -1 gives THEME 2) and "OLD n" above that (10 gives OLD 1). Both kinds
         * open the theme through tileClickListener.
         */
        private void addTile(String id, boolean preview) {
            if (preview && new File(themeDir, "mytheme" + id + ".jpg").exists()) try {
                ImageView button = new ImageView(context);
                Bitmap file = BitmapFactory.decodeFile(themePathPrefix + id + ".jpg");
                button.setImageBitmap(file);
                button.setTag(id);
                button.setBackgroundResource(R.drawable.ripple);
                button.setLayoutParams(new ViewGroup.LayoutParams(tileWidth, tileWidth));
                button.setPadding(16, 16, 16, 16);
                button.setOnClickListener(tileClickListener);
                themeList.addView(button);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
            TextView button = new TextView(context);
            button.setTextColor(Color.WHITE);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            button.setText((tileCount < 1 ? "THEME " + Math.abs(tileCount - 1) : "OLD " + (tileCount - 9)));
            button.setTag(id);
            button.setGravity(Gravity.CENTER);
            button.setBackgroundResource(R.drawable.ripple);
            button.setLayoutParams(new ViewGroup.LayoutParams(tileWidth, tileWidth / 3));
            button.setPadding(16, 16, 16, 16);
            button.setOnClickListener(tileClickListener);
            themeList.addView(button);

        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Counting up from the published total: with six tiles already shown, the seventh id
            // brings tileCount to 1, and ids up to the fifteenth (tileCount 9) get previews; later
            // ids get text tiles.
            for (String id : themeOrder) {
                if (++tileCount > 0) // Preview tiles have already loaded.
                    addTile(id, tileCount < 10);
            }
            // Lets moveToFront and onResume start the next reload.
            loadTask = null;
        }
    }
}
