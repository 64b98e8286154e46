/*
 * Static helpers shared by the phone app: per-widget preference reads and writes, bubble and
 * contrast colors, search-and-replace with undo over stored links, contact actions, dialogs and
 * snackbars, foreground-service notices, widget refreshes and folder shortcuts. Per-widget
 * settings sit under a base key followed by the widget id. Readers fall back from that key to the
 * base key and then to a default, and writers drop the per-id key when it equals the base value.
 * Parallel arrays pair keys with defaults by index. Static fields hold state shared by all
 * callers: hint speed, one debounced watch sync, and a cached foreground notification whose count
 * startForegroundNotice raises and stopForegroundIfLast lowers.
 */
package dyna.logix.bookmarkbubbles.util;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.app.NotificationCompat;
import androidx.palette.graphics.Palette;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.BubbleCloudActivity;
import dyna.logix.bookmarkbubbles.DeleteWidgetContent;
import dyna.logix.bookmarkbubbles.GoProActivity;
import dyna.logix.bookmarkbubbles.MyAppsWidgetProvider;
import dyna.logix.bookmarkbubbles.MyContactsWidgetProvider;
import dyna.logix.bookmarkbubbles.MyWidgetProvider;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.KeyValue;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.WearSync;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;

public class BubbleHelper {
    public static final String[] backgroundFiles =
            {"icon_live_back.png", "icon_live_front.png", "bg_fav.png", "bg_arc.png", "wear_theme_bubble.png"};

    public static final int[] folderTitles = {R.string.widget, R.string.orphan, R.string.folder, R.string.imported};
    public static final int[] typeTitles = {R.string.links, R.string.app, R.string.contact};
    // Wear OS 3 and later (API 30+): the system keeps the button long press and double press of
    // the top button, and the wrist gestures of Wear OS 2 are gone.
    public static final boolean isNewWear = Build.VERSION.SDK_INT > 29;
    public static final boolean hasGestures = !isNewWear;

    /**
     * Twelve drawables in four groups of three, each group in the links, apps, contacts order that
     * typeTitles and smallTypeIcons also use.
     */
    public static final int[] previewIcons = {R.drawable.links_preview, R.drawable.apps_preview, R.drawable.contacts_preview,
        R.drawable.links, R.drawable.apps, R.drawable.contacts, R.drawable.ic_links, R.drawable.ic_apps, R.drawable.ic_contacts,
        R.drawable.ic_import, R.drawable.ic_import, R.drawable.ic_import};
    public static final String[] actionNames = {"edit", "http", "task", "contact", "link", "app", "folder", "home"};
    public static int[] typeIcons = {R.drawable.ic_tasker, R.drawable.ic_apps, R.drawable.ic_links, R.drawable.ic_contacts,
        R.drawable.bce_layout, R.drawable.ic_analog, R.drawable.ic_folder, R.drawable.ic_folder, R.drawable.ic_folder,
        R.drawable.ic_http, R.drawable.shortcut_icon};
    public static final String [] iconPrefixes = {"icon", "link", "raw_", "dial", "back", "maskback", "maskdial", "masklink"};
    /**
     * Each name is stored per widget as the name followed by the id. removeSizeKeys deletes all of
     * them for one id and then also sweeps the per-resolution variants.
     */
    public static final String [] sizeKeys = {"circle", "circleland", "h", "w", "hl", "wl", "hw",
            "samsung", "delete", "edit", "mw", "mwl", "mh", "mhl", "centerX", "centerY", "centerXl", "centerYl"};
    /**
     * Per-bubble setting names, read as name + id, with the bare name holding the shared value.
     * prefDefaults holds the default at the same index, and both arrays have 32 entries.
     * cleanOrphans deletes every one of these for a dropped widget id, and copyBubbleSettings
     * moves them between ids.
     */
    public static final String [] prefKeys = {"name", "del_dwarfs", "categ", "photo", "phone", "color", "freeze",
            "revised_contact_action", "gap", "hidden_pencil", "variance", "anim", "pack_def", "border", "transparency", "max",
            "labels", "caption", "caption_color", "recenter", "dim_folder_back", "margin", "corner", "close_folder", "layout",
            "no_uninstall", "rad", "folderX", "folderY", "folderXl", "folderYl", "folderSize"
    };
    /**
     * The class of each default decides how copyBubbleSettings reads and writes the key. String,
     * Integer and Boolean values are copied. The Float given for rad matches none of those, so
     * that key is only removed, never copied.
     */
    public static final Object[] prefDefaults = {"", true, "", false, false, 0x7f000000, false, 9,
            0, false, 4, LauncherConstants.animationDuration, "", 0, 0, 30,
            false, false, -1, false, true, LauncherConstants.pendingCount, LauncherConstants.activeCount,
            false, 2, false, 0F, 0, 0, 0, 0, 0
    };
    // The settingKeys that only the phone's launcher and widgets use, so they are not copied to the watch.
    public static final String [] excludedKeys = {"click", "high_res", "delayed_apps", "pad_x", "pad_y", "stretch",
            "launcher_rotate", "launcher_safe", "poolExecutor"};
    /**
     * Parallel to settingDefaults by index, with 14 entries each; the first nine are exactly the
     * excludedKeys. poolExecutor defaults to false here, the same default that getAsyncExecutor
     * reads.
     */
    public static final String [] settingKeys = {"click", "high_res", "delayed_apps", "pad_x", "pad_y", "stretch",
            "launcher_rotate", "launcher_safe", "poolExecutor", "custom_clocks", "whue", "wluminance", "wsaturation", "hide_theme_icons"
    };
    public static final Object[] settingDefaults = {0, true, new HashSet<>(), 51, 51, 41, false, false, false,
            new HashSet<>(), 500, 500, 500, false
    };
    /**
     * Paired by index with sharedDefaults, whose last three values are the first entry of each
     * AppSettings city table.
     */
    public static final String [] watchFaceKeys = {"wc_activity", "wcity", "wcolor", "wclock"};
    public static final Object[] sharedDefaults = {"x", AppSettings.cityCodes[0], AppSettings.cityColors[0], AppSettings.cityOffsets[0]};
    /**
     * Parallel to themeDefaults, both 113 entries long. So steps_goal at index 32 pairs with
     * 10000, and the last key, info_history, pairs with the list of date and time patterns.
     */
    public static final String[] allPrefKeys = {
            "long_press", "freeze_favorites", "freeze_archive", "sticky", "voice_search",
            "swipes", "full_screen_clock", "wf_large_card", "ambient_brightness", "minute_color",
            "minute_color_solid", "wf_solid_card", "burn_in", "transparent_ambient", "wf_ambient_peek",
            "increased_vibration", "bg_image_fav", "bg_image_arc", "charger_rotation", "auto_layout",
            "bg_favorites", "bg_archive",
            "no_bubbles", "always_hollow", "no_bubbles_arc", "always_hollow_arc",
            "ambient_mode", "oled", "animate", "auto_brightness", "reduced_sensitivity",
            "find_phone", "steps_goal", "phone2_bubble", "applyfav", "applyarc",
            "applyskip", "pack2147483548", "border2147483548",
            "transparency2147483548", "merge_favs", "big_clock", "full_clock_ambient",
            "font", "pack", "use_font", "style_apply", "edge", "hide_theme_icons", "no_bubbles_amb",
            "keep_drawer", "long_app_name1", "long_link01", "long_link11", "long_link02",
            "long_link12", "long_app_name2", "other_side", "long_app_name", "long_link0",
            "long_link1",
            "custom_function4", "long_link04", "long_link14", "long_app_name4",
            "custom_function5", "long_link05", "long_link15", "long_app_name5",
            "custom_function6", "long_link06", "long_link16", "long_app_name6",
            "custom_function7", "long_link07", "long_link17", "long_app_name7",
            "custom_function8", "long_link08", "long_link18", "long_app_name8",
            "custom_function9", "long_link09", "long_link19", "long_app_name9",
            "lfont", "rfont", "last_sel_theme",
            "defThemeBubbleSize", "real_clock",
            "info_color1", "info_color_amb1", "info_size1", "info_cont1", "info_shift181",
            "info_shift201", "info_shift11", "custom_function-1", "long_link0-1", "long_link1-1",
            "long_app_name-1",

            "info_color2", "info_color_amb2", "info_size2", "info_cont2", "info_shift182",
            "info_shift202", "info_shift12", "custom_function-2", "long_link0-2", "long_link1-2",
            "long_app_name-2",

            "info_history"
    };

    /**
     * Every entry here is also in allPrefKeys, so its default is in themeDefaults at that key's
     * index there.
     */
    public static final String[] themeKeys = {"steps_goal", "find_phone", "increased_vibration",
        "bg_image_fav", "bg_image_arc", "charger_rotation", "bg_favorites", "bg_archive", "pack2147483548", "border2147483548",
        "applyfav", "applyarc", "applyskip", "border2147483548", "transparency2147483548", "style_apply", "edge", "hide_theme_icons",
        "other_side"
    };
    public static final Object[] themeDefaults = {true, false, false, true, true, true, true,
            false, true, false, false, true, false, false, true, 0, 0, 0, "6",
            true, -0x1000000, -0x1000000, false, false, false, false, true,
            false, false, false, true, true, 10000, -1, true, true, false, "", 0, 0, false, false, false, "", "",
            false, true, 1, false, false, true, "", "", "", "", "", "", 0,
            "", "", "", 0, "", "", "", 0, "", "", "", 0,
            "", "", "", 0, "", "", "", 0, "", "", "", 0,
            "", "", "", "", "",
            "", -1, true, 0xffffff, -1, -35, "MMMM d", AppSettings.limit,
            AppSettings.limit, AppSettings.limit, 0, "", "", "",
            0xffffff, -1, -35, "h:mm", AppSettings.limit,
            AppSettings.limit, AppSettings.limit, 0, "", "", "",

            "h:mm a\u2665MMMM d\u2665EEEE\u2665H:mm\u2665MM/dd\u2665EEE, MMM d"};
    public static final int [] smallTypeIcons = {R.drawable.ic_links, R.drawable.ic_apps, R.drawable.ic_contacts};
    /**
     * Holds 27 colors, mostly stored without an alpha byte. colorForIndex ORs in 0xFF000000, so
     * indexes 2 through 28 give an opaque palette color.
     */
    public static final int[] colorPalette = { -16541697, 10798649, 7029795, 65535, 9859351, 5294200, 16711935,
            16729413, 3497531, 7274751, 16309886, 12824721, 12582656, 16711824, 128, 16744192, 10494192, 5326927,
            12845619, 16584245, 32896, 14789921, 10420479, 16777215, 7571064, 16711219, 5288 };
    // Bubble shown in place of entries beyond the free limit, per widget type (links, apps, contacts).
    public static final int[] goProIcons = { R.drawable.go_pro_links, R.drawable.go_pro_apps, R.drawable.go_pro_contacts };
    /**
     * Indexed by type % 10 in buildFolderIntent, for the shortcut icon when no bitmap is given.
     */
    public static final int[] folderIcons = { R.drawable.folder_links, R.drawable.folder_apps, R.drawable.folder_contacts };
    /**
     * Indexed by type % 10 in buildWidgetTitle.
     */
    public static final int[] typeTitleIds = { R.string.links_widget_name, R.string.app, R.string.contact };
    /**
     * Milliseconds per character for snackbar and ad-hiding durations. The snackbar action adds 70
     * per tap and wraps to 5 once the value passes 200. Starting from 75, taps give 145, then 215,
     * which becomes 5.
     */
    static int hintSpeed = 75;
    /**
     * The delayed watch sync queued by setColorAndScheduleUpdate. It is null when nothing is
     * waiting, and the runnable clears it itself when it runs.
     */
    static Runnable pendingRunnable = null;
    /**
     * Compared with the text resource in startForegroundNotice to decide whether the cached
     * notification is rebuilt.
     */
    static int foregroundId = 0;
    static Notification foregroundNotification = null;
    /**
     * Counts the startForegroundNotice calls that put a service in the foreground.
     * stopForegroundIfLast lowers it and only drops the foreground state when it reaches zero.
     */
    static int foregroundCount = 0;
    /**
     * Created on the first snackbar that hides an ad view. Later snackbars reuse it and clear its
     * pending restore first.
     */
    static Handler hintHandler;

    /**
     * Reads the per-bubble color color+|i|. Without it, the special id falls back to 0, ids below
     * 99999 fall back to the shared color (default 0x7f000000), and larger ids fall back to
     * color99999 (default 0xee7f7f7f). The special id is then forced opaque by ORing in
     * 0xff000000. For i = -12 with nothing stored, the result is the shared color, or 0x7f000000
     * if that is also unset.
     */
    public static int getBubbleColor(SafePrefs prefs, int i) {
        return prefs.getInt("color" + Math.abs(i), isSpecialId(i) ? 0 : (Math.abs(i) < 99999 ?
                prefs.getInt("color", 0x7f000000) : prefs.getInt("color99999", 0xee7f7f7f))) |
                (isSpecialId(i) ? 0xff000000 : 0);
    }

    /**
     * Each channel is 0 to 255, and alpha is always 255.
     */
    public static int randomColor() {
        return Color.rgb((int)Math.floor(Math.random() * 256),
                (int)Math.floor(Math.random() * 256),
                (int)Math.floor(Math.random() * 256));
    }

    /**
     * Records the color as the view's default color when it differs from the current box color,
     * then paints it. A view with no box color tag yet makes getBoxColorTag throw while unboxing
     * null; the catch records the default in that case too.
     */
    public static int setDefaultColor(ImageView image, int color) {
        try {
            if (getBoxColorTag(image) != color) {
                image.setTag(R.id.default_color, color);
            }
        } catch (Exception e) {
            image.setTag(R.id.default_color, color);
        }
        return setBoxColor(image, color);
    }

    /**
     * Unboxes the tag, so a view never painted through setBoxColor throws a NullPointerException
     * here.
     */
    public static int getBoxColorTag(View image) {
        return (Integer)image.getTag(R.id.box_color);
    }

    /**
     * The view's drawable must be a GradientDrawable, or the cast throws. The color is mirrored in
     * a tag so getBoxColorTag can read back what was painted.
     */
    public static int setBoxColor(ImageView image, int color) {
        ((GradientDrawable)image.getDrawable()).setColor(color);
        image.setTag(R.id.box_color, color);
        return color;
    }

    /**
     * For example, index 2 gives colorPalette[0] and index 28 gives colorPalette[26]. Index 0, 1
     * or 29 gets a random color.
     */
    public static int colorForIndex(int index) {
        // Indexes 2 up to colorPalette.length + 1 map to the palette entry index - 2. Anything
        // else gets a random mid-tone of 80..179 per channel. Alpha is always forced to 0xFF.
        return 0xFF000000 | (index - 2 < colorPalette.length && index > 1 ?
                colorPalette[index - 2] : Color.rgb((int)(Math.random() * 100 + 80),
                (int)(Math.random() * 100 + 80), (int)(Math.random() * 100 + 80)));
    }

    /**
     * Both paths store rescale = true before running the callback. When no home app resolves, a
     * confirmation dialog comes first. Choosing no or dismissing it runs nothing, since no cancel
     * action is given.
     */
    public static void enableRescale(Context context, Runnable runnable) {
        if (getDefaultLauncherPackage(context).isEmpty()) {
            showConfirmDialog(context, R.string.v977_calibrate_launcher, R.string.v977_no_default_launcher,
                    R.drawable.wrench, new Runnable() {
                @Override
                public void run() {
                    SafeEditor editor = SafePrefs.ofDefault(context).edit();
                    editor.putBooleanSafe("rescale", true);
                    editor.apply();
                    runnable.run();
                }
            });
        } else {
            SafeEditor editor = SafePrefs.ofDefault(context).edit();
            editor.putBooleanSafe("rescale", true);
            editor.apply();
            runnable.run();
        }
    }

    /**
     * After saving the two terms, returns false when the search word is empty. Otherwise it
     * rewrites matching app entries in the app preferences and asks the database to rewrite links.
     * It records what changed for undoReplace and shows a toast with the total count.
     */
    public static boolean replaceInSettings(Context context, SafePrefs prefs, String searchWord, String replaceWord) {
        SafeEditor editor = prefs.edit();
        editor.putStringSafe("sr_search", searchWord);
        editor.putStringSafe("sr_replace", replaceWord);
        editor.apply();

        if (!searchWord.isEmpty()) {
            int countApps = 0;
            BookmarkDatabase database = new BookmarkDatabase(context);

           SafePrefs appPrefs = SafePrefs.ofApp(context);
            SafeEditor editorStorage = appPrefs.edit();
            Set<String> oldStorage = appPrefs.getStringSet("replacedIds", new HashSet<>());
            Set<String> appsToReplace = appPrefs.getStringSet("phone_apps", new HashSet<>());

            // Old undo copies are removed first, so only the most recent replace can be undone.
            for (String key : oldStorage) {
                editorStorage.removeKey("undo_" + key);
            }
            oldStorage = new HashSet<>();

            for (String key : appsToReplace) {
                // Only entries whose key starts with ')' are rewritten; undoReplace applies the
                // same filter.
                if (key.startsWith(")")) {
                    try {
                        String oldValue = appPrefs.getString("pn_" + key, "");
                        // String.replace swaps every occurrence. With search http and replace
                        // https, a value holding http twice gets https in both places. The
                        // untouched text is kept under undo_ + key.
                        if (oldValue.contains(searchWord)) {
                            String newValue = oldValue.replace(searchWord, replaceWord);
                            editorStorage.putStringSafe("undo_" + key, oldValue);
                            editorStorage.putStringSafe("pn_" + key, newValue);
                            countApps++;
                            oldStorage.add(key);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The ids changed here are stored in the app preferences. The database ids go into the
            // passed prefs under the same key, and undoReplace reads each set from its own store.
            editorStorage.putStringSetSafe("replacedIds", oldStorage);
            editorStorage.apply();

            // oldStorage now holds the ids the database reports as changed, so the toast adds its
            // size to the app count.
            oldStorage = database.replaceInLinks(searchWord, replaceWord);
            SafeEditor editorSettings =  prefs.edit();
            editorSettings.putStringSetSafe("replacedIds", oldStorage);
            editorSettings.apply();

            database.close();

            Toast.makeText(context, context.getString(R.string.replace_report,countApps + oldStorage.size()), Toast.LENGTH_LONG).show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * READ_CONTACTS is always required. A null key, or one without -2, -3 or -4 in it, needs
     * nothing more. Any of those parts also requires the call-log access that hasPermission checks
     * through the companion package, so for key 7-3 both must hold.
     */
    public static boolean hasContactsPermission(Context context, String key) {
        return hasPermission(context, Manifest.permission.READ_CONTACTS) && (key == null || (!key.contains("-2") && !key.contains("-3") && !key.contains("-4")) || hasPermission(context, "permission.READ_CALL_LOG"));
    }

    /**
     * Swaps each stored pn_ value with its undo_ copy rather than just restoring it, so a second
     * undo puts the replaced text back. App entries missing either value are skipped. The database
     * part gets the ids saved in prefs and adds its count to the toast.
     */
    public static void undoReplace(Context context, SafePrefs prefs) {

        BookmarkDatabase database = new BookmarkDatabase(context);
        int countApps = 0;

        SafePrefs appPrefs = SafePrefs.ofApp(context);
        // Iterates the ids that replaceInSettings recorded in the app preferences, with the same
        // ')' filter.
        if (appPrefs.contains("replacedIds")) {
            SafeEditor editorStorage = appPrefs.edit();
            Set<String> oldStorage = appPrefs.getStringSet("replacedIds", new HashSet<>());

            for (String key : oldStorage) {
                if (key.startsWith(")")) {
                    try {
                        String oldValue = appPrefs.getString("pn_" + key, null);
                        String newValue = appPrefs.getString("undo_" + key, null);
                        if (oldValue != null && newValue != null) {
                            editorStorage.putStringSafe("undo_" + key, oldValue);
                            editorStorage.putStringSafe("pn_" + key, newValue);
                            countApps++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            editorStorage.apply();
        }

        // Only called when the key exists, so the null default is never passed on.
        if (prefs.contains("replacedIds")) {
            countApps += database.swapHomeEntries(prefs.getStringSet("replacedIds", null));
        }
        database.close();

        Toast.makeText(context, context.getString(R.string.undo_report, countApps), Toast.LENGTH_LONG).show();
    }

    /**
     * A missing notification or a manager failure is only logged.
     */
    public static void cancelNotification(Context context, int key) {
        try {
            ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A backColor of -2 asks for the pixel at the middle column of row 1 instead of a palette
     * color. Otherwise the fallback is a random color with channels 100 to 199. That fallback is
     * returned as is for a null bitmap or when Palette fails, and each palette getter also returns
     * it when its swatch is missing.
     */
    public static int contrastColor(Bitmap bitmap, int backColor) {
        if (bitmap != null && backColor == -2) {
            try {
                // Needs a bitmap at least two pixels tall. If getPixel throws, the code falls
                // through with backColor still -2.
                return bitmap.getPixel((bitmap.getWidth() - 1) / 2, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int color = Color.argb(255, (int)(Math.random() * 100 + 100), (int)(Math.random() * 100 + 100), (int)(Math.random() * 100 + 100));

        if (bitmap == null) {
            return color;
        }
        Palette palette;

        try {
            palette = Palette.generate(bitmap, 24);
        } catch (Throwable e) {
            e.printStackTrace();
            return color;
        }

        // White picks the dark vibrant swatch lightened by 16 per channel. A dark background
        // (brightness below 128) picks the light vibrant swatch lightened by 16, and anything else
        // picks the dark muted swatch darkened by 16. A -2 that falls through has brightness
        // (255*2 + 255*3 + 254)/6 = 254, so it takes the dark muted path.
        byte mode = 0;

        if (backColor == Color.WHITE) {
            mode = 3;
        } else if (brightness(backColor) < 128) {
            mode = 4;
        } else {
            mode = 5;
        }

        switch (mode) {
            case 1:
                color = palette.getVibrantColor(color);
                break;
            case 2:
                color = palette.getMutedColor(color);
                break;
            case 3:
                color = palette.getDarkVibrantColor(color);
                // Each channel is capped at 255, so 250 becomes 255 rather than wrapping.
                color = Color.rgb(Math.min(255, Color.red(color) + 16), Math.min(255, Color.green(color) + 16), Math.min(255, Color.blue(color) + 16));
                break;
            case 4:
                color = palette.getLightVibrantColor(color);
                color = Color.rgb(Math.min(255, Color.red(color) + 16), Math.min(255, Color.green(color) + 16), Math.min(255, Color.blue(color) + 16));
                break;
            case 5:
                color = palette.getDarkMutedColor(color);
                color = Color.rgb(Math.max(0, Color.red(color) - 16), Math.max(0, Color.green(color) - 16), Math.max(0, Color.blue(color) - 16));
                break;
            default: color = palette.getDominantColor(color);
                break;
        }

        return color;
    }

    public static String shortenUrl(String url) {
        return url.substring(0, Math.min(url.length(), 30)).replace("/www.", "/").replace("\u2591", ":").replace("http://", "").replace("https://", "");
    }

    /**
     * Crops a maxSize by balance region at x, y and picks its contrast color. A region outside the
     * bitmap makes createBitmap throw, and a random color with channels 100 to 199 is returned.
     */
    public static int cropColor(Bitmap bitmap, int x, int y, int maxSize, int balance, int backColor) {
        try {
            return contrastColor(Bitmap.createBitmap(bitmap, x, y, maxSize, balance),  backColor);
        } catch (Exception e) {
            e.printStackTrace();
            return Color.argb(255, (int)(Math.random() * 100 + 100),
                    (int)(Math.random() * 100 + 100), (int)(Math.random() * 100 + 100));
        }
    }

    /**
     * Appends key and a comma without checking for duplicates, unlike checkAndMarkWarning.
     */
    public static void appendWarning(SafePrefs prefs, String key) {
        SafeEditor editor = prefs.edit();
        editor.putStringSafe("warnings", prefs.getString("warnings", "") + key + ",");
        editor.apply();
    }

    /**
     * volume packs two things: 100 or more means vibrate first, and the remainder below 100 is the
     * sound level. So 107 vibrates and then plays at level 7, while 100 only vibrates. Zero or a
     * null context does nothing.
     */
    public static void playSound(Context context, int volume) {
        if (volume != 0 && context != null) {
            try {
                if (volume >= 100) {
                    SharedUtils.vibrate(context, 5);
                    volume = volume % 100;
                    if (volume == 0) {
                        return;
                    }
                }

                    AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.pre);
                    final MediaPlayer player = new MediaPlayer();

                    player.reset();
                    player.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                    // Levels map to gain 1 - ln(40 - v)/ln 40. Level 39 gives 1.0, and level 7
                    // gives 1 - ln 33/ln 40, about 0.05, so low levels are very quiet.
                    volume = 40 - volume;
                    float log1 = (float) (1 - (Math.log(volume) / Math.log(40)));
                    player.setVolume(log1, log1);
                    try {
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    } finally {
                        // The descriptor is closed whether or not setDataSource succeeds.
                        afd.close();
                    }
                    // Playback starts from the prepared callback, and the completion listener
                    // releases the player, so no reference is held here.
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            player.start();
                        }
                    });
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            player.release();
                        }
                    });
                    try {
                        player.prepare();
                    } catch (Exception e) {
                        // On a failed prepare, the player is released before the error reaches the
                        // outer catch, where it is only logged.
                        player.release();
                        throw e;
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
    }

    public static void setBitmapSafe(ImageView image, Bitmap bitmap) {
        if (image != null)
            image.setImageBitmap(bitmap);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed or flushed; the
     * caller owns both.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Step 0 gives 0. Otherwise the result is the sign of step times max(delta, 1), plus step * 10
     * when |step| exceeds 1. So step 3 with delta 2 gives 32, step -1 with delta 0 gives -1, and
     * step -2 with delta 5 gives -25.
     */
    public static int adjustByStep(int step, int delta) {
        return step == 0 ? 0 : (Math.abs(step) > 1 ? step * 10 : 0) + (step > 0 ? Math.max(delta, 1) : -Math.max(delta, 1));
    }

    /**
     * Compares against the shared value stored under key (or defValue when absent), not against
     * defValue itself. When they match, the per-id key is removed so getIntForId falls back to the
     * shared value. With shared gap 4 and value 4, gap + id is deleted.
     */
    public static void setOrRemoveInt(int id, SafePrefs prefs, String key, int defValue, int value) {
        int defaultValue = prefs.getInt(key, defValue);
        if (value == defaultValue) {
            SafeEditor editor = prefs.edit();
            editor.removeKey(key + id);
            editor.apply();
        } else {
            SafeEditor editor = prefs.edit();
            editor.putIntSafe(key + id, value);
            editor.apply();
        }
    }

    /**
     * Builds the orphan set from the stored orphans plus the database's unused widgets, then sorts
     * each id. Ids with bookmarks stay and are counted. Empty ids below 99999 lose all prefKeys
     * settings and leave the set, while empty ids from 99999 up stay but are not counted. Returns
     * the number of kept ids with bookmarks.
     */
    public static int cleanOrphans(SafePrefs prefs, Context context) {
        SafeEditor editor = prefs.edit();
        BookmarkDatabase database = new BookmarkDatabase(context);
        Set<String> orphans = new HashSet<>(prefs.getStringSet("orphans", new HashSet<>()));
        orphans.addAll(database.getUnusedWidgets(orphans, prefs.getStringSet("widgets", new HashSet<>())));
        Set<String> kept = new HashSet<>();
        int count = 0;
        int idAbs = 0;
        int id = 0;
        for (String key : orphans) {
            try {
                id = Integer.parseInt(key);
                idAbs = Math.abs(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Ids with |id| of 2147483547 or more are dropped from the saved set without touching
            // their settings.
            if (idAbs >= 2147483547) {
                continue;
            }
            int bookmarks = database.countBookmarks(id);
            if (bookmarks > 0) {
                kept.add("" + id);
                count++;
            } else if (idAbs < 99999) {
                for (String prefKey : prefKeys) {
                    editor.removeKey(prefKey + idAbs);
                }
            } else {
                kept.add("" + id);
            }
            // Size keys are deleted for every id below 99999, even one with bookmarks, and for
            // empty ids from 99999 up. Only ids from 99999 up with a nonzero bookmark count keep
            // theirs.
            if (bookmarks != 0 && idAbs >= 99999) {
                continue;
            }
            removeSizeKeys(prefs, editor, idAbs);
        }
        // All removals and the new orphan set go out in a single apply.
        editor.putStringSetSafe("orphans", kept);
        editor.apply();
        database.close();
        return count;
    }

    /**
     * Same rule as setOrRemoveInt: a value equal to the shared key's value removes the per-id
     * override.
     */
    public static void setOrRemoveBool(int id, SafePrefs prefs, String key, boolean defValue, boolean value) {
        boolean defaultValue = prefs.getBoolean(key, defValue);
        if(value == defaultValue) {
            SafeEditor editor = prefs.edit();
            editor.removeKey(key + id);
            editor.apply();
        } else {
            SafeEditor editor = prefs.edit();
            editor.putBooleanSafe(key + id, value);
            editor.apply();
        }
    }

    /**
     * Lookup order is key + id, then the shared key, then defaultValue. For id 5 and key max, it
     * reads max5, then max, then the default.
     */
    public static int getIntForId(int id, SafePrefs prefs, String key, int defaultValue) {
        return prefs.getInt(key + id, prefs.getInt(key, defaultValue));
    }

    public static void putIntSetting(SafePrefs prefs, String key, int value) {
        SafeEditor editor = prefs.edit();
        editor.putIntSafe(key, value);
        editor.apply();
    }

    public static int getIntSetting(SafePrefs prefs, String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    /**
     * Same fallback order as getIntForId, for booleans.
     */
    public static boolean getBoolForId(int id, SafePrefs prefs, String key, boolean defaultValue) {
        return prefs.getBoolean(key + id, prefs.getBoolean(key, defaultValue));
    }

    /**
     * Integer division truncates toward zero, so 25 gives 2 and -25 gives -2. For |value| below 10
     * the sign is returned instead, so 7 gives 1, -7 gives -1 and 0 gives 0.
     */
    public static int signOfTens(int value) {
        int result = value / 10;
        if (result == 0) {
            if (value < 0) {
                result = -1;
            } else if (value > 0) {
                result =  1;
            } else {
                result = 0;
            }
        }
        return result;
    }

    /**
     * type % 10 picks the title, and type 0 gets no number. Other types append # plus the id with
     * its range offset removed: ids below 99999 are kept, ids up to 199997 lose 99999, and larger
     * ones lose 199998. Type 1 with id 100004 gives the capitalized R.string.app text followed by
     * #5.
     */
    public static String buildWidgetTitle(Context context, int id, int type) {
        return capitalize(context.getString(typeTitleIds[type % 10])) + (
                (type % 10 == 0) ? "" : (" #" + (id - (id < 99999 ? 0 :
                        (id < 199998 ? 99999 : 199998))))
        );
    }

    /**
     * Resolves the activity for a HOME intent with MATCH_DEFAULT_ONLY and returns its package
     * name. Returns an empty string when nothing, or no package name, comes back; enableRescale
     * treats that as having no default launcher.
     */
    public static String getDefaultLauncherPackage(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info != null) {
            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo != null && activityInfo.packageName != null) {
                return activityInfo.packageName;
            }
        }
        return "";
    }

    // Runs the configured contact action (dial, call, e-mail, SMS, WhatsApp) and falls back to the quick contact card
    static int openContact(BookmarkDatabase database, String[] parts, int flags, SafePrefs prefs,
                           Context context, int action, String details) {
        // The bookmark is bumped before any action is tried, and its result is returned on every
        // path, including failures. parts[1] must be a long id, and parts[0] must contain a colon
        // with the lookup key after it.
        int result = database.bumpBookmark(Long.parseLong(parts[1]), prefs, true);
        String[] keyParts = parts[0].split(":");
        try {
            Does contact;
            // Details passed in are parsed directly; otherwise ContactLoader fetches them by the
            // lookup key.
            if (details != null && !details.isEmpty()) {
                contact = new Does(details);
            } else {
                contact = ContactLoader.getContactDetails(context, keyParts[1]);
            }
            // Action 1 dials, 2 calls, 3 e-mails, 4 sends an SMS and 5 opens the messaging app. A
            // failed call or dial falls to SMS. Action 5 falls to dialing and then SMS, and e-mail
            // falls to SMS. Any action outside 1 to 5, or a failure of the SMS step too, ends at
            // the quick contact card.
            if (action >= 1 && action <= 5) {
                if (action != 4) {
                    boolean tryEmail = false;
                    if (action == 3) {
                        tryEmail = true;
                    } else {
                        boolean call = action == 2;
                        if (action == 5) {
                            String number = contact.mobile == null ? contact.def : contact.mobile;
                            try {
                                // Leading + and 0 characters are stripped, and anything from the
                                // first # on is dropped, so +0036123#9 becomes 36123. A null
                                // number, or one made only of + and 0, throws here and keeps
                                // whatever was stripped so far.
                                while ("+0".contains("" + number.charAt(0))) {
                                    number = number.substring(1);
                                }
                                if (number.contains("#")) {
                                    number = number.split("#")[0];
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            PackageManager packageManager = context.getPackageManager();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            try {
                                // First tries the messaging app's web link, restricted to its
                                // package, and only when something resolves it. Next it tries an
                                // smsto: SENDTO to the same package. If both fail, control reaches
                                // the dial branch with call false.
                                String url = "https://api.whatsapp.com/send?phone=" + number;
                                intent.setPackage("com.whatsapp");
                                intent.setData(Uri.parse(url));
                                intent.setFlags(flags | Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (intent.resolveActivity(packageManager) != null) {
                                    context.startActivity(intent);
                                    return result;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
                                smsIntent.setPackage("com.whatsapp");
                                smsIntent.setFlags(flags | Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(smsIntent);
                                return result;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (contact.def != null) {
                            try {
                                // # is percent-encoded so it stays part of the number instead of
                                // starting a URI fragment.
                                String tel = "tel:" + contact.def.replace("#", Uri.encode("#"));
                                // Calling without CALL_PHONE starts GetPermission with the tel:
                                // URI instead and returns, so nothing is dialed in that case.
                                if (call && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                    startActivitySafely(context, new Intent(context, GetPermission.class)
                                            .putExtra("permission", 19713).putExtra("phone", tel));
                                    return result;
                                }
                                Intent intent = new Intent(call ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse(tel));
                                intent.setFlags(flags | Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                                return result;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (tryEmail && contact.email != null) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("plain/text");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{contact.email});
                        intent.setFlags(flags | Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context.startActivity(intent);
                            return result;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The SMS fallback prefers the mobile number and uses the default number when
                // there is none.
                if (contact.mobile != null || contact.def != null) {
                    Uri uri = Uri.parse("sms:" + (contact.mobile == null ? contact.def : contact.mobile));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(flags | Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(intent);
                        return result;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The quick contact card is anchored to a rectangle covering the whole screen.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            Uri uri = Uri.parse(ContactsContract.Contacts.CONTENT_LOOKUP_URI + "/" + keyParts[1]);
            ContactsContract.QuickContact.showQuickContact(context,
                    new Rect(0, 0, metrics.widthPixels, metrics.heightPixels), uri, 3, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Removes every sizeKeys entry for id through the caller's editor, which the caller must
     * apply. It then scans the stored keys for per-resolution variants of the same names.
     */
    public static void removeSizeKeys(SafePrefs prefs, SafeEditor editor, int id) {
        for (String key : sizeKeys) {
            editor.removeKey(key + id);
        }
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // On a screen whose shorter side is 1080 px this is 4. For id 5 the pattern becomes
        // ([hw]|center[XY])[1-9][0-9]{3}5, which matches h10805 and centerY19205.
        int sizeDigits = String.valueOf(Math.min(metrics.widthPixels, metrics.heightPixels)).length();
        for (String key : prefs.getAll().keySet()) {
            // Also removes per-size variants such as "h720…" + id or "centerX1080…" + id. The
            // screen size in the key has as many digits as this screen's shorter side, the first
            // from 1 to 9, so an id of 5 does not match keys that end in 15 or 25.
            if (key.matches("([hw]|center[XY])[1-9][0-9]{" + (sizeDigits - 1) + "}" + id)) {
                editor.removeKey(key);
            }
        }
    }

    /**
     * Lowers the foreground count only on Android 8+, when the count is above zero and blacklisted
     * is true. When the count reaches zero, it leaves the foreground state and removes the
     * notification. It returns false in every case.
     */
    public static boolean stopForegroundIfLast(boolean blacklisted, Service service) {
        if (LauncherConstants.isAndroid8Plus && foregroundCount != 0 && blacklisted) {
            foregroundCount--;
            if (foregroundCount == 0) {
                try {
                    service.stopForeground(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Reads the per-id value first. Without it, the special id defaults to true, and any other id
     * uses the shared del_dwarfs value, default true.
     */
    public static boolean shouldDeleteDwarfs(int id , SafePrefs prefs) {
        return prefs.getBoolean("del_dwarfs" + id, isSpecialId(id) || prefs.getBoolean("del_dwarfs", true));
    }

    /**
     * A null pack opens the all_theme_packs link with no target package. A name of five characters
     * or fewer is added to the fixed themepack package prefix, and a longer name is used as the
     * full package id; both open in com.android.vending. The version is saved as after_ins, and
     * the activity starts listening for package changes.
     */
    public static void openThemePackPage(BubbleCloudActivity activity, String themepack, long version) {
        try {
            Uri uri = Uri.parse(themepack == null ? activity.getString(R.string.all_theme_packs) : "market://details?id=" + (themepack.length() > 5 ? themepack : "dynalogix.bubblecloud.themepack" + themepack));
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(themepack == null ? null : "com.android.vending"));
            SafeEditor editor = SafePrefs.ofDefault(activity).edit();
            editor.putLongSafe("after_ins", version);
            editor.apply();
            activity.registerPackageReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure, not just an unknown package, reports false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        }  catch (Exception e) {
            return false;
        }
    }

    /**
     * Only the first character is upper-cased, with the default locale, and the rest is kept. Null
     * and empty input come back unchanged.
     */
    public static String capitalize(String text) {
        if (text == null) {
            return null;
        }
        if (text.length() == 0) {
            return text;
        }
        if (text.length() == 1) {
            return text.toUpperCase();
        }

        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * The recycler must be the first child of the button's parent. At one row high it expands;
     * otherwise it collapses back to one row. The grid is rebuilt with that many rows, and the
     * first visible item is kept in view.
     */
    public static void toggleExpandRecycler(Context activity, View button, int heightPercent) {
        int height1 = activity.getResources().getDimensionPixelSize(R.dimen.style_height);
        RecyclerView recycler = (RecyclerView) ((ViewGroup) button.getParent()).getChildAt(0);
        int heigth = heightPercent * activity.getResources().getDisplayMetrics().heightPixels / 100;

        ViewGroup.LayoutParams params = recycler.getLayoutParams();
        int rows = 1;
        if (params.height == height1) {
            // rows = max(2, min(2 * screenShare / (3 * rowHeight), items / columns + 1)), where
            // columns is the recycler width over the row height. With a 2000 px screen at 50
            // percent, 200 px rows, 20 items and a 1000 px width, min(3, 5) gives 3 rows.
            rows = Math.max(2, Math.min(heigth * 2 / (height1 * 3), (recycler.getAdapter().getItemCount() / (recycler.getWidth() / height1) + 1)));
        }

        int startPosition = ((GridLayoutManager)(recycler.getLayoutManager())).findFirstVisibleItemPosition();

        params.height = rows * height1;
        ((ImageView)button).setImageResource(params.height == height1 ? R.drawable.more : R.drawable.less);
        recycler.setLayoutParams(params);
        recycler.setLayoutManager(new GridLayoutManager(activity, params.height / height1, RecyclerView.HORIZONTAL, false));
        recycler.scrollToPosition(startPosition);
    }

    /**
     * The new-task flag lets a non-activity context start it, and a missing handler is ignored
     * silently.
     */
    public static void openUrlResource(Context activity, int urlResource) {
        Uri address = Uri.parse(activity.getResources().getString(urlResource));
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, address).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignore) {}
    }

    /**
     * Removes only w, j, q and spaces from the string.
     */
    public static String stripLetters(String price) {
        return price.replace("w", "").replace("j", "").replace("q", "").replace(" ", "");
    }

    /**
     * Only these two installer package names count, and a null installer gives false.
     */
    public static boolean isInstalledFromStore(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return (installer != null && (installer.equals("com.android.vending") || installer.equals("com.google.android.feedback")));
    }

    public static File recreateFileCompat(File directory, String fileName) {
        return recreateFile(directory, fileName);
    }

    public static boolean showApi26Hint(boolean blacklisted, Service service) {
        return startForegroundNotice(blacklisted, service, R.string.api26_how_to_hide, Api26Explain.class);
    }

    /**
     * A text id of 0 for the chosen state means no message, and a null anchor turns the message
     * into a toast. The value is saved and sent to the watch either way.
     */
    public static void applyBoolToggle(Context context, SafePrefs prefs, WearSync sync, String key, boolean value, int textPositive, int textNegative, View anchorView) {
        if (value ? textPositive != 0 : textNegative != 0) {
            showMessageRes(context, value ? textPositive : textNegative, anchorView);
        }
        saveBoolAndNotify(prefs, sync, key, value);
    }

    public static void applyBoolToggleSame(Context context, SafePrefs prefs, WearSync sync, String key, boolean value, int textPositive, View anchorView) {
        applyBoolToggle(context, prefs, sync, key, value, textPositive, textPositive, anchorView);
    }

    /**
     * Acts only on Android 8+ when not blacklisted. It builds the notification when none is cached
     * or foregroundId differs from textResId. It then starts the service in the foreground under
     * id 73, raises the count and returns true. The count only falls back through
     * stopForegroundIfLast. Otherwise it returns blacklisted unchanged.
     */
    public static boolean startForegroundNotice(boolean blacklisted, Service service, int textResId, Class<?> noticeActivity) {
        if (LauncherConstants.isAndroid8Plus && !blacklisted) {
            if (foregroundNotification == null || foregroundId != textResId) {
                try {
                    NotificationManager notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The minimum-importance connection channel is created each time a
                    // notification is built. Failures are logged, and building continues.
                    notificationManager.createNotificationChannel(new NotificationChannel("connection", service.getString(R.string.status), NotificationManager.IMPORTANCE_MIN));
                } catch (Exception e) { e.printStackTrace(); }

                // Tapping the notice opens noticeActivity in a fresh task. Request code 73 with
                // FLAG_UPDATE_CURRENT replaces the extras of any earlier intent under that code.
                PendingIntent motionSettings = PendingIntent.getActivity(service, 73, new Intent(service, noticeActivity).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder foregroundNotificationBuilder = new NotificationCompat.Builder(service, "connection");
                foregroundNotificationBuilder.setContentIntent(motionSettings);
                foregroundNotificationBuilder.setContentText(service.getString(textResId));
                foregroundNotificationBuilder.setSmallIcon(R.drawable.bubble_cloud_vector);

                foregroundNotification = foregroundNotificationBuilder.build();
            }
            service.startForeground(73, foregroundNotification);
            foregroundCount++;
            return true;
        }
        return blacklisted;
    }

    /**
     * Values are bucketed by tens with truncation toward zero, except that 1 to 9 count as 1 and
     * -1 to -9 as -1. Buckets -1, 0 and 1 (inputs -19 to 19) pick the wf_archive, hidden or
     * wf_favorites string. Lower buckets read the stored title]n for folder n, defaulting to
     * folder_label + n, behind a fixed prefix. For -35 the bucket is -3, so title]3 is read.
     */
    public static String getFolderTitle(int i, Context context, SafePrefs prefs) {
        int classify = i / 10 == 0 && i != 0 ? (i < 0 ? -1 : 1) : i / 10;
        return classify > -2 ? context.getString(new int[] { R.string.wf_archive, R.string.hidden, R.string.wf_favorites }[classify + 1]) :
            "\ud83d\udcc2" + prefs.getString("title]" + Math.abs(classify), context.getString(R.string.folder_label) + (- classify));
    }

    /**
     * Applies the change at once and sends it as a single KeyValue item. putBoolAndNotify instead
     * leaves applying to the caller and uses putItem.
     */
    public static void saveBoolAndNotify(SafePrefs prefs, WearSync sync, String key, boolean value) {
        SafeEditor editor = prefs.edit();
        editor.putBooleanSafe(key, value);
        editor.apply();
        sync.sendItem(new KeyValue(key, value));
    }

    /**
     * Deletes files in the files directory whose names start with blank. and that were last
     * modified more than 5000 ms ago, so a file written moments ago survives. Any failure,
     * including a null listing, is caught and logged.
     */
    public static void deleteOldBlankFiles(Context context) {
        try {
            File[] blankFiles = context.getFilesDir().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith("blank.");
                }
            });

            long now = System.currentTimeMillis();
            for (File blankFile : blankFiles) {
                if ((now - blankFile.lastModified()) > 5000) {
                    blankFile.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller must apply the editor; the watch item is queued with putItem at the same time.
     */
    public static void putBoolAndNotify(SafeEditor editor, WearSync sync, String key, boolean value) {
        editor.putBooleanSafe(key, value);
        sync.putItem(key, value);
    }

    /**
     * A question mark is appended to the text. There is no cancel action, so no just closes the
     * dialog.
     */
    public static AlertDialog showConfirmDialog(Context context, int title, int text, int icon, Runnable run) {
        return buildDialog(context, title, context.getString(text) + "?", icon, run, null);
    }

    /**
     * The poolExecutor setting, default false, switches from the serial executor to the shared
     * thread pool.
     */
    public static Executor getAsyncExecutor(SafePrefs prefs) {
        return prefs.getBoolean("poolExecutor", false) ? AsyncTask.THREAD_POOL_EXECUTOR : AsyncTask.SERIAL_EXECUTOR;
    }

    /**
     * Returns the editor for chaining; nothing is applied here.
     */
    public static SafeEditor putIntAndNotify(SafeEditor editor, WearSync sync, String key, int value) {
        editor.putIntSafe(key, value);
        sync.putItem(key, value);
        return editor;
    }

    public static AlertDialog showConfirmDialogWithCancel(Context context, int title, int text, int icon, Runnable runnableOK, Runnable runnableCancel) {
        return buildDialog(context, title, context.getString(text) + "?", icon, runnableOK, runnableCancel);
    }

    /**
     * An empty suffix reads only the shared key. Otherwise key + suffix falls back to the shared
     * key and then to deflt.
     */
    public static boolean getBoolWithSuffix(SafePrefs prefs, String key, String suffix, boolean deflt) {
        return suffix.isEmpty() ? prefs.getBoolean(key, deflt) : prefs.getBoolean(key + suffix, prefs.getBoolean(key, deflt));
    }

    /**
     * Saves the value and queues it for the watch. For cf_ keys, each call cancels the waiting
     * sync and posts a new one 1000 ms later, so a burst of changes sends one update a second
     * after the last. wearHandler must be the same handler on every call, or the earlier runnable
     * cannot be removed.
     */
    public static void setColorAndScheduleUpdate(SafePrefs prefs, WearSync sync, String colorSetting, int value, Handler wearHandler) {
        SafeEditor editor = prefs.edit();
        BubbleHelper.putIntAndNotify(editor, sync, colorSetting, value);
        editor.apply();
        if (colorSetting.startsWith("cf_")) {
            if (pendingRunnable != null) {
                wearHandler.removeCallbacks(pendingRunnable);
            }
            wearHandler.postDelayed( pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    // Cleared first, so runPendingRunnable sees nothing pending once this has
                    // started.
                    pendingRunnable = null;
                    try {
                        sync.putItem("noti_color_update", System.currentTimeMillis());
                        sync.syncPath("/update_app_data", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000 );
        }
    }

    public static AlertDialog showDialog(Context context, int title, String text, int icon, Runnable run) {
        return buildDialog(context, title, text, icon, run, null);
    }

    /**
     * 0 maps to DeleteWidgetContent, 1 to EditBubbleTask, and any other value to GoProActivity.
     */
    public static Class<? extends BubbleCloudActivity> getActivityClassFor(int i) {
        return (i == 0 ? DeleteWidgetContent.class :
                (i == 1 ? EditBubbleTask.class : GoProActivity.class));
    }

    public static boolean isSpecialId(int id) {
        return Math.abs(id) == 2147483547;
    }

    /**
     * A null runnable leaves that button without a listener, so tapping it just closes the dialog.
     * With no cancel runnable, back or outside taps run nothing. The dialog is already showing
     * when it is returned.
     */
    public static AlertDialog buildDialog(Context context, int title, String message, int icon, final Runnable runnableOk, final Runnable runnableCancel) {
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, runnableOk == null ? null : new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    runnableOk.run();
                }
            })
            .setNegativeButton(android.R.string.no, runnableCancel == null ? null : new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    runnableCancel.run();
                }
            })
            .setOnCancelListener(runnableCancel == null ? null : new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    runnableCancel.run();
                }
            }).setIcon(icon)
            .show();
        // Messages over 200 characters in landscape widen the shown window to full width.
        if (message.length() > 200 && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    public static int getIntWithSuffix(SafePrefs prefs, String key, String suffix, int deflt) {
        return suffix.isEmpty() ? prefs.getInt(key, deflt) : prefs.getInt(key + suffix, prefs.getInt(key, deflt));
    }

    /**
     * widgetClass -1 means all types, 0 links, 1 apps and 2 contacts. A specificId of 0, or
     * widgetClass -1, passes null ids to the provider, and the links provider always gets null.
     * Ids of 99999 or more in absolute value skip the refresh entirely.
     * MyWidgetProvider.refreshing stays true for the whole call and is reset even when a provider
     * throws, since the catch is inside.
     */
    public static void refreshWidgets(Context context, int widgetClass, int specificId) {
        MyWidgetProvider.refreshing = true;

        if (Math.abs(specificId) < 99999) {
            try {

                if (widgetClass == 1 || widgetClass == -1) {
                    (new MyAppsWidgetProvider()).onUpdate(context, AppWidgetManager.getInstance(context), widgetClass == -1 || specificId == 0 ? null : new int[] {specificId});
                }
                if (widgetClass == 2 || widgetClass == -1) {
                    (new MyContactsWidgetProvider()).onUpdate(context, AppWidgetManager.getInstance(context), widgetClass == -1 || specificId == 0 ? null : new int[] {specificId});
                }
                if (widgetClass == 0 || widgetClass == -1) {
                    (new MyWidgetProvider()).onUpdate(context, AppWidgetManager.getInstance(context), null);
                }
                if (widgetClass == -1) {
                    // Only a full refresh also sends a local broadcast with refresh = true.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("dyna.logix.bookmarkbubblesrefresh").putExtra("refresh", true));
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
        MyWidgetProvider.refreshing = false;
    }

    public static void shareBackup(Context context, String filenamePrefix) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // The stream URI names a file built from the prefix and today's date as yyyy-MM-dd in
            // the US locale, ending in .zip.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://dyna.logix.bookmarkbubbles.cloud/BubbleCloud " + filenamePrefix + " " +
                    (new SimpleDateFormat("yyyy-MM-dd", Locale.US)).format(new Date()) + ".zip"));
            shareIntent.setType("*/*");
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_title)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ids below 99999 get no prefix, ids up to 199997 get the popup_nr prefix, and larger ids get
     * the imported_nr prefix. For those two ranges the default name shows the id minus 99999 or
     * 199998. A count of 0 or more adds [count contact] for negative ids or [count app] otherwise;
     * a negative count adds nothing. Id -100002 with 4 bookmarks gives the popup prefix, then
     * name100002 or in_widget_nr + 3, then [4 contact].
     */
    public static String buildItemLabel(Context context, SafePrefs prefs, long id, long idAbs, long bookmarks) {
        return (idAbs < 99999 ? "" : (context.getString(idAbs < 199998 ? R.string.popup_nr : R.string.imported_nr) + " "))+
            (prefs.getString("name" + idAbs, context.getString(R.string.in_widget_nr) + (idAbs >= 99999 ? (idAbs - (idAbs < 199998 ? 99999 : 199998)) : idAbs)))+
                (bookmarks >= 0 ? (" [" + bookmarks + " " + context.getString(id < 0 ? R.string.contact : R.string.app) + "]") : "");
    }

    /**
     * Shows the backup and restore dialog and returns its content view. asFile is true for any
     * text other than the widgets export text. extended chooses the export and cancel buttons over
     * no_button and ok, and decides whether the select hints appear. Whether the
     * com.google.android.apps.docs package is installed decides which drive hints show.
     */
    public static View showBackupDialog(Context context, boolean extended, int ownTextId, DialogInterface.OnClickListener backupListener, DialogInterface.OnClickListener defaultListener) {
        View backupDialogue = LayoutInflater.from(context).inflate(R.layout.google_drive, null);
        boolean driveInstalled = isPackageInstalled(context, "com.google.android.apps.docs");
        final boolean asFile = ownTextId != R.string.export_instructions1_widgets;

        ((TextView)backupDialogue.findViewById(R.id.export_instructions1)).setText(ownTextId);
        ((TextView)backupDialogue.findViewById(R.id.import_instructions1)).setText(asFile ? R.string.import_instructions1_single : R.string.import_instructions1_widgets);
        backupDialogue.findViewById(R.id.no_select).setVisibility(!extended ? View.VISIBLE : View.GONE);
        backupDialogue.findViewById(R.id.no_select_or_single_yes_drive).setVisibility(
                (!extended || asFile) && driveInstalled ? View.VISIBLE : View.GONE);
        backupDialogue.findViewById(R.id.yes_select_no_drive).setVisibility(!extended ||
                driveInstalled ? View.GONE : View.VISIBLE);
        backupDialogue.findViewById(R.id.yes_select_yes_drive).setVisibility(extended && driveInstalled ? View.VISIBLE : View.GONE);
        // The drive link gets a click handler for single-file text, and otherwise only when
        // extended and installed differ. The handler launches that app when it is installed, or
        // else its store page.
        if (!extended == driveInstalled || asFile) {
            backupDialogue.findViewById(R.id.drive).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        context.startActivity(driveInstalled ? context.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.docs") :
                                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.docs")).setPackage("com.android.vending"));
                    } catch (Exception e) {
                        Toast.makeText(context, R.string.open_error, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
        }
        AlertDialog.Builder builder = (new AlertDialog.Builder(context)).setView(backupDialogue).setTitle(R.string.backup_restore).setNegativeButton(extended ?
                android.R.string.cancel : android.R.string.ok, null);
        // With no listener from the caller, the neutral button opens the demo video instead of
        // restoring defaults. It marks B for single-file text, or b otherwise, in the youtube
        // setting.
        int neutralTextRes = defaultListener == null ? R.string.video_demo : R.string.restore_defaults;
        if (defaultListener == null) {
          defaultListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BubbleHelper.openYoutubeVideo(context, null,
                            asFile ? R.string.backup_video_wear : R.string.backup_video_widgets, asFile ? "B" : "b",
                            SafePrefs.ofDefault(context));
                }
            };
        }
        final AlertDialog dialog = builder.setNeutralButton(neutralTextRes, defaultListener).
                setPositiveButton(extended ? R.string.export : R.string.no_button, backupListener).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInt) {
                // getButton returns null before the dialog is shown, so the row fix waits for the
                // show callback.
                BubbleHelper.fixButtonRowLayout(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        });
        dialog.show();
        return backupDialogue;
    }

    /**
     * Returns 0 when delete lies in the future, or when it is more than five days old and net is
     * not older than it. Otherwise it returns the stored fajta value, default 3. With neither key
     * stored, delete is 0 and net defaults to now, so the result is 0.
     */
    public static int getDisplayMode(SafePrefs prefs) {
        return (prefs.getLong("delete", 0) < (System.currentTimeMillis() - 5 * DateUtils.DAY_IN_MILLIS)) &&
                prefs.getLong("net", System.currentTimeMillis()) >= prefs.getLong("delete", 0) ||
                prefs.getLong("delete", 0) >= System.currentTimeMillis() ? 0 : prefs.getInt("fajta", 3);
    }

    public static void animateFab(MyFloatingActionButton fab, boolean back) {
        fab.setVisibility(View.VISIBLE);
        // back shrinks to 0.8 scale, otherwise to 0, over 300 ms. The view is made visible first.
        fab.animate().setDuration(300).scaleX(back ? 0.8f : 0).scaleY(!back ? 0 : 0.8f).start();
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int newX, int newY) {
        return scaleBitmapWith(bitmap, newX, newY, true);
    }

    /**
     * Zero scale with visibility on leaves the button ready for animateFab to scale it.
     */
    public static void resetFab(MyFloatingActionButton fab) {
        fab.setScaleX(0);
        fab.setScaleY(0);
        fab.setVisibility(View.VISIBLE);
    }

    /**
     * Scales x and y separately to exactly newX by newY, with filtering. createBitmap can hand
     * back the same object, so the original is recycled only when it differs. Once it is recycled,
     * the caller must not draw the original again.
     */
    public static Bitmap scaleBitmapWith(Bitmap bitmap, int newX, int newY, boolean recycleOriginal) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale((float) newX / width, (float) newY / height);
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        if (recycleOriginal && bitmap != scaled) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * Fills names, idList and sizeList in step, one entry per widget, in this order: app widgets,
     * contact widgets stored as negative ids, pending orphan ids, then the links entry 0. The
     * label is name [count type] when excludeId is -99999, and count type "name" otherwise.
     * nameLabel holds the app string and appString holds the contact string.
     */
    public static void fillWidgetList(final AppCompatActivity context, SafePrefs prefs,
                                      boolean withPending, ArrayList<String> names, List<Integer> idList, List<Integer> sizeList,
                                      int excludeId) {
        int appCount; String appString = context.getResources().getString(R.string.contact), nameLabel = context.getResources().getString(R.string.app), name_nr = context.getResources().getString(R.string.in_widget_nr);
        BookmarkDatabase database = new BookmarkDatabase(context);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplication());
        // App widgets are listed when withPending is set or excludeId is 2147483548, skipping
        // excludeId. Without withPending, an empty one is still listed when it is the only app
        // widget.
        if (withPending || excludeId == 2147483548) {
            int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyAppsWidgetProvider.class));
            for (int id : widgetIds) {
                if (excludeId != id) {
                    try {
                        appCount = database.countBookmarks(id);
                        if (withPending || appCount > 0 || widgetIds.length == 1) {
                            sizeList.add(database.getAverageSize(id));
                            idList.add(id);
                            names.add(excludeId == -99999 ? prefs.getString("name"+id, name_nr + id) + " [" + appCount + " " + nameLabel + "]" :
                                    (appCount + " " + nameLabel + " \"" + prefs.getString("name"+id, name_nr + id) + "\""));
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                }
            }

            // Contact widgets only appear with withPending, and a widget is skipped when -id
            // equals excludeId.
            if (withPending) {
                widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyContactsWidgetProvider.class));
                for (int id : widgetIds) {
                    if (excludeId != -id) {
                        try {
                            appCount = database.countBookmarks(id);
                            sizeList.add(database.getAverageSize(id));
                            idList.add(- id);
                            names.add(excludeId == -99999 ? prefs.getString("name"+id, name_nr + id) + " [" + appCount + " " + appString + "]" :
                                    (appCount + " " + appString + " \"" + prefs.getString("name"+id, name_nr + id) + "\""));
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                }
            }
        }
        Set<String> pending = prefs.getStringSet("orphans", new HashSet<>());
        for (String p : pending) {
            int pa = Integer.parseInt(p);
            int id = Math.abs(pa);
            // Orphans count when 99999 < |id| < 399996, or for any id when excludeId is
            // 2147483548. The id matching |excludeId| is left out, and empty ones need
            // withPending.
            if ((id > 99999 && id < 399996) || excludeId == 2147483548) {
                appCount = database.countBookmarks(pa);
                if (id != Math.abs(excludeId) && (appCount > 0 || withPending)) {
                    idList.add(pa);
                    sizeList.add(database.getAverageSize(pa));
                    names.add(BubbleHelper.buildItemLabel(context, prefs, pa, id, appCount));
                }
            }
        }
        // The links entry 0 is added unless excludeId is 0 or 99999.
        if (excludeId != 0 && excludeId != 99999) {
            idList.add(0);
            sizeList.add(database.getAverageSize(0));
            appCount = database.countBookmarks(0);
            names.add(excludeId == -99999 ? (context.getResources().getString(R.string.links_widget_name) + " ["+appCount+"]") :
                    (appCount + " " + context.getResources().getString(R.string.bookmark)));
        }
        database.close();
    }

    /**
     * The two permission names without the android. prefix are not runtime permissions here. They
     * hold when dyna.logix.summary is newer than 199 (call log) or 299 (SMS) and its provider
     * answers a type for the matching URI. Any other name uses the normal permission check.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (permission.equals("permission.READ_CALL_LOG")) {
            return isPackageNewer(context, "dyna.logix.summary", 199) && context.getContentResolver().getType(LauncherConstants.logUri) != null;
        } else  if (permission.equals("permission.SEND_SMS")) {
            return isPackageNewer(context, "dyna.logix.summary", 299) && context.getContentResolver().getType(LauncherConstants.smsUri) != null;
        } else {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * The last time is stored per _app value, under last_longtrue or last_longfalse. The toast
     * shows again only after 1209600000 ms, fourteen days.
     */
    public static void maybeShowLongPressHint(Context context, SafePrefs prefs, boolean _app) {
        if (System.currentTimeMillis() - prefs.getLong("last_long" + _app, 0) > 1209600000) {
            Toast.makeText(context, R.string.long_press_app, Toast.LENGTH_LONG).show();
            saveLongPressTime(prefs, _app);
        }
    }

    /**
     * Returns whether id was already recorded, and records it if not.
     */
    public static boolean checkWarningOnce(SafePrefs prefs, String id) {
        return checkAndMarkWarning(prefs, id, true);
    }

    /**
     * Skipped when ignore_no_loc is set, or when sun_activity in the app preferences is x. x is
     * also the default, so nothing shows until some other value is stored. The fix, remove and
     * ignore actions target WeatherService with request codes 1, 2 and 3, and tapping the body
     * runs the fix action too.
     */
    public static void showNoLocationNotification(Context context, SafePrefs prefs) {
        if (!(prefs == null ? SafePrefs.ofDefault(context) : prefs).getBoolean("ignore_no_loc", false)) {
            if ("x".equals(SafePrefs.ofApp(context).getString("sun_activity", "x"))) {
                return;
            }
            try {
                PendingIntent fixIntent = PendingIntent.getService(context.getApplicationContext(), 1,
                        new Intent(context.getApplicationContext(), WeatherService.class).setAction("location_sun"),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationManager manager = getErrorNotificationManager(context);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "error");
                builder.setSmallIcon(R.drawable.sun);
                builder.setContentTitle(context.getString(R.string.phone_app_name));
                builder.setContentText(context.getString(R.string.no_location));
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(context.getString(R.string.no_location));
                builder.setStyle(style);
                builder.addAction(R.drawable.ic_cc_checkmark, context.getString(R.string.fix), fixIntent);
                builder.addAction(R.drawable.ic_full_cancel, context.getString(R.string.remove_sunset),
                        PendingIntent.getService(context.getApplicationContext(), 2,
                        new Intent(context.getApplicationContext(), WeatherService.class).setAction("remove"),
                        PendingIntent.FLAG_UPDATE_CURRENT));
                builder.addAction(R.drawable.ic_full_cancel, context.getString(R.string.ignore),
                        PendingIntent.getService(context.getApplicationContext(), 3,
                        new Intent(context.getApplicationContext(), WeatherService.class).setAction("ignore"),
                        PendingIntent.FLAG_UPDATE_CURRENT));
                builder.setContentIntent(fixIntent);
                // Posted under id 20 on the error channel, so a later call replaces it rather than
                // adding another.
                manager.notify(20, builder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the choice, then sends the hide value to each theme pack, disabled ones included. When
     * hiding, a pack that cannot be started and has a versionCode below 2050 gets a toast and its
     * store page, with -|version| saved as after_ins. Hiding also schedules HideThemeIconsTask
     * after 500 ms per pack. Returns the number of packs found.
     */
    public static int applyHideThemeIcons(CheckBox checked, SafePrefs prefs, BubbleCloudActivity activity, long version) {
        SafeEditor editor = prefs.edit();
        boolean hide = checked.isChecked();

        editor.putBooleanSafe("hide_theme_icons", hide);
        editor.apply();
        PackageManager manager = activity.getPackageManager();
        List<ResolveInfo> themes = manager.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory("dynalogix.bubblecloud.themepack"),
                PackageManager.GET_META_DATA | PackageManager.MATCH_DISABLED_COMPONENTS);
        for (ResolveInfo info : themes) {
            if (!sendHideToPackage(activity, hide, info.activityInfo.packageName)) {
                if (hide) {
                    try {
                        if (manager.getPackageInfo(info.activityInfo.packageName, 0).versionCode < 2050) {
                            Toast.makeText(activity, R.string.theme_update_205, Toast.LENGTH_LONG).show();
                            // Uses the shared BubbleCloudActivity.instance, not the activity
                            // passed in.
                            openThemePackPage(BubbleCloudActivity.instance,
                                    info.activityInfo.packageName, -Math.abs(version));
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (hide) {
            (new Handler()).postDelayed(new HideThemeIconsTask(manager, prefs, checked, activity), themes.size()*500);
        }
        return themes.size();
    }

    /**
     * Only permissions[0] decides the route. The two unprefixed names open activities in
     * dyna.logix.summary for request codes 199 and 299, and anything else goes through the normal
     * runtime request. The dialog cannot be cancelled, so yes or no must be picked, and no runs
     * skip, which must not be null.
     */
    public static void showPermissionDialog(final AppCompatActivity activity, final int textId, final int icon, final String[] permissions, final int permission_requests, final Runnable skip) {
        new AlertDialog.Builder(activity).setTitle(R.string.permission).setMessage(activity.getString(textId)).
                setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (permissions[0].equals("permission.READ_CALL_LOG")) {
                    try {
                        Intent intent = new Intent();
                        intent.setClassName("dyna.logix.summary", "dyna.logix.summary.perm");
                        activity.startActivityForResult(intent, 199);
                    } catch (Exception e) { e.printStackTrace(); }
                } else  if (permissions[0].equals("permission.SEND_SMS")) {
                    try {
                        Intent intent = new Intent();
                        intent.setClassName("dyna.logix.summary", "dyna.logix.summary.smsperm");
                        activity.startActivityForResult(intent, 299);
                    } catch (Exception e) { e.printStackTrace(); }
                } else {
                    ActivityCompat.requestPermissions(activity, permissions, permission_requests);
                }
            }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                skip.run();
            }
        }).setIcon(icon).setCancelable(false).show();
    }

    /**
     * Runs the waiting watch sync at once; the runnable clears pendingRunnable itself.
     */
    public static void runPendingRunnable() {
        if (pendingRunnable != null) {
            pendingRunnable.run();
        }
    }

    public static void saveLongPressTime(SafePrefs prefs, boolean _app) {
        SafeEditor editor = prefs.edit();
        editor.putLongSafe("last_long" + _app, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Reads language, defaulting to the current locale's language. A value with a dash takes its
     * first two characters as the language and the two after the dash as the country, so pt-BR
     * becomes pt and BR. A dashed value shorter than five characters throws and is only logged.
     * Returns the value read, or null if reading it failed.
     */
    public static String applyLanguage(Context context, SharedPreferences prefixPrefs) {
        String language = null;
        try {
            Configuration config = new Configuration(context.getResources().getConfiguration());
            language = prefixPrefs.getString("language", config.locale.getLanguage());
            if (language.contains("-")) {
                config.locale = new Locale(language.substring(0, 2), language.substring(3, 5));
            } else {
                config.locale = new Locale(language);
            }
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        } catch (Exception e) { e.printStackTrace(); }
        return language;
    }

    public static boolean checkWarningNoSave(SafePrefs prefs, String id) {
        return checkAndMarkWarning(prefs, id, false);
    }

    /**
     * warnings is a comma-terminated list, and the check is a substring search for id plus a
     * comma. With warnings a,b, and id b, the result is true and nothing is written. With id c, it
     * is false, and c, is appended when andWrite is set.
     */
    public static boolean checkAndMarkWarning(SafePrefs prefs, String id, boolean andWrite) {
        String rawValue = prefs.getString("warnings", "");
        boolean containedBefore = rawValue.contains(id + ",");
        if (!containedBefore && andWrite) {
            SafeEditor editor = prefs.edit();
            editor.putStringSafe("warnings", rawValue + id + ",");
            editor.apply();
        }
        return containedBefore;
    }

    /**
     * Weights red, green and blue 2:3:1 and divides by 6, giving 0 to 255; white gives 255 and
     * pure red gives 85. contrastColor compares this value with 128.
     */
    public static int brightness(int color) {
        return (Color.red(color) * 2 + Color.green(color) * 3 + Color.blue(color)) / 6;
    }

    public static Intent createFolderIntent(boolean install, Context context, int id, String name, int type) {
        return buildFolderIntent(install, context, id, name, type, true, null);
    }

    /**
     * The check is strictly greater, so a versionCode equal to version gives false, as does a
     * missing package.
     */
    public static boolean isPackageNewer(Context context, String target, int version) {
        boolean newerAppFound = false;
        try {
            int versionCode = context.getPackageManager().getPackageInfo(target, PackageManager.GET_META_DATA).versionCode;
            newerAppFound = versionCode > version;
        } catch (PackageManager.NameNotFoundException e) { }
        return newerAppFound;
    }

    /**
     * Returns true only when every sampled pixel is fully transparent. A bitmap narrower or
     * shorter than 2 pixels samples nothing and counts as blank, and any exception counts as not
     * blank.
     */
    public static boolean isBlankBitmap(Bitmap image) {
        try {
            int width = image.getWidth();
            int height = image.getHeight();

            int step = 0;
            for (int y = 0; y < height / 2; y++) {
                for (int x = 0; x < width / 2; x++) {
                    // Samples the top-left quarter of pixel offsets, walking outward from the
                    // centre. x alternates between right and left of the centre with each step.
                    // Every second pair of steps goes downward from the centre, so both halves are sampled.
                    // The first opaque pixel ends the scan with false.
                    int xa = step % 2 == 0 ? width / 2 + x : width / 2 - x;
                    int ya = step % 4 > 1 ? height / 2 + y : height / 2 - y;
                    step++;
                    if (Color.alpha(image.getPixel(xa, ya)) > 0) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    public static Intent createFolderIntentWithIcon(boolean install, Context context, int id, String name, int type, Bitmap bitmap) {
        return buildFolderIntent(install, context, id, name, type, true, bitmap);
    }

    public static Intent createFolderIntentOptionalShortcut(boolean install, Context context, int id, String name, int type, boolean withShortcut) {
        return buildFolderIntent(install, context, id, name, type, withShortcut, null);
    }

    /**
     * An exact, case-sensitive match against eight fixed names.
     */
    public static boolean isToggleBubble(String name) {
        return name.equals("lock_bubble") || name.equals("wifi_bubble") || name.equals("hotspot_bubble")
                || name.equals("wwifi_bubble") || name.equals("wbt_bubble") || name.equals("bt_bubble")
                || name.equals("mute_bubble") || name.equals("ringmode_bubble");
    }

    public static boolean opensFlowerMenu(String link, SafePrefs prefs, int id) {
        if (link.startsWith("home:")) {
            String target = link.split(":")[2];
            if ((target.endsWith("\u2592a") || target.endsWith("\u2592y") && getBoolForId(id, prefs, "flower", true))
                    && target.indexOf("[") < target.indexOf("]")) {
                return true;
            }
        }
        return link.startsWith("contact:") && getIntForId(id, prefs, "revised_contact_action", 9) == 8
                && getBoolForId(id, prefs, "flower", true);
    }

    /**
     * Runs only on API 22 and lower, and only when the button's parent is a horizontal
     * LinearLayout. On the first layout with a real width, it squeezes an overflowing button row
     * back into one line or stacks the buttons vertically. It then removes its listener, so its
     * own changes do not trigger it again.
     */
    public static void fixButtonRowLayout(final Button button) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) return;
        if (button == null || !(button.getParent() instanceof LinearLayout)) return;
        final LinearLayout row = (LinearLayout) button.getParent();
        if (row.getOrientation() != LinearLayout.HORIZONTAL) return;

        row.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right - left > 0) {
                    int pl = row.getPaddingLeft();
                    int pr = row.getPaddingRight();
                    int pt = row.getPaddingTop();
                    int pb = row.getPaddingBottom();

                    int maxWidth = row.getWidth() - pl - pr;
                    int buttonWidth = 0;
                    int measuredWidth = 0;
                    for (int i = 0; i < row.getChildCount(); i++) {
                        measuredWidth += row.getChildAt(i).getWidth();
                        if (row.getChildAt(i) instanceof Button) {
                            buttonWidth += row.getChildAt(i).getWidth();
                        }
                    }

                    boolean horizontalOK = measuredWidth <= maxWidth;
                    // Squeezing is only tried when the children need less than 1.5 times the room.
                    // Pass one pins single-word buttons at their width and shrinks the room left
                    // for the rest; if that falls below 40 percent, the row is stacked instead.
                    // Pass two scales multi-word buttons by availableWidth / buttonWidth, and
                    // Space views are removed along the way.
                    if (!horizontalOK && measuredWidth < maxWidth * 3 / 2) {
                        row.setPadding(0, pt, pr / 2, pb);
                        int availableWidth = maxWidth;
                        horizontalOK = true;

                        for (int loop = 1; horizontalOK && loop < 3; loop++) {
                            for (int i = 0; horizontalOK && i < row.getChildCount(); i++) {
                                if (row.getChildAt(i) instanceof Button) {
                                    Button button = (Button) row.getChildAt(i);
                                    if (loop == 1 && !button.getText().toString().contains(" ")) {
                                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
                                        params.width = button.getWidth();
                                        // With 600 px of room, buttons totalling 700 px and a 200
                                        // px single-word button, the room drops by 200 - 200 * 600
                                        // / 700 = 29, to 571.
                                        availableWidth -= button.getWidth() - button.getWidth() * availableWidth / buttonWidth;
                                        if (availableWidth < maxWidth * 2 / 5) {
                                            horizontalOK = false;
                                        }
                                        params.gravity = Gravity.TOP;
                                        button.setLayoutParams(params);
                                    } else if (loop == 2 && button.getText().toString().contains(" ")) {
                                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
                                        params.width = button.getWidth() * availableWidth / buttonWidth;
                                        params.gravity = Gravity.TOP;
                                        button.setLayoutParams(params);
                                    }
                                } else if (row.getChildAt(i) instanceof Space) {
                                    // i is stepped back after removing a child, so the next child
                                    // is not skipped.
                                    row.removeViewAt(i);
                                    i--;
                                }
                            }
                        }
                    }

                    // Stacked buttons take the full width with right-aligned text, and the row's
                    // top and bottom padding is dropped.
                    if (!horizontalOK) {
                        row.setOrientation(LinearLayout.VERTICAL);
                        row.setPadding(pl, 0, pr, 0);
                        for (int i = 0; i < row.getChildCount(); i++) {
                            if (row.getChildAt(i) instanceof Button) {
                                Button button = (Button) row.getChildAt(i);
                                button.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
                                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                                params.gravity = Gravity.END;
                                button.setLayoutParams(params);
                            } else if (row.getChildAt(i) instanceof Space) {
                                row.removeViewAt(i);
                                i--;
                            }
                        }
                    }
                    row.removeOnLayoutChangeListener(this);
                }
            }
        });
    }

    /**
     * On Android 8+ the high-importance error channel is created before the manager is returned;
     * earlier versions get the manager alone.
     */
    public static NotificationManager getErrorNotificationManager(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            if (LauncherConstants.isAndroid8Plus) {
                manager.createNotificationChannel(new NotificationChannel("error",
                        context.getString(R.string.action_trouble_shoot), NotificationManager.IMPORTANCE_HIGH));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return manager;
    }

    /**
     * First tries an explicit service start in the pack, and true only means that call did not
     * throw. On failure it broadcasts dynalogix.hi with the same hide extra to the pack and
     * returns false. applyHideThemeIcons uses that false to decide on the update prompt.
     */
    public static boolean sendHideToPackage(Context context, boolean hide, String packageName) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, "dynalogix.bubblecloud.themepack1.hi"));
            intent.putExtra("hide", hide);

            context.startService(intent);
            return true;
        } catch (Exception e) {
            try {
                Intent launcherAppsIntent = new Intent("dynalogix.hi").setPackage(packageName);
                launcherAppsIntent.putExtra("hide", hide);
                context.sendBroadcast(launcherAppsIntent);
            } catch (Exception e2) { e2.printStackTrace(); }
            return false;
        }
    }

    /**
     * Without that app the launch intent is null, and the failing start is only logged.
     */
    public static void openWearApp(Context context) {
        try {
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage("com.google.android.wearable.app"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String freezeSizes(Context context, SafePrefs prefs, int i) {
        String extraMessage = null;
        // Sizes are frozen and recenter is switched off. The message lists only the settings that
        // actually changed. It is null when neither did. When only recenter changed, it lists
        // only recenter.
        if (!prefs.getBoolean("freeze" + Math.abs(i), false))
            extraMessage = (context.getString(R.string.freeze_sizes2) + " \u2192 " + context.getString(R.string.on));
        if (prefs.getBoolean("recenter" + Math.abs(i), false))
            extraMessage = ((extraMessage == null || extraMessage.isEmpty() ? "" : extraMessage + "\n") + context.getString(R.string.recenter) + " \u2192 " + context.getString(R.string.off));
        // Both keys are written every time, even when nothing changed.
        SafeEditor editor = prefs.edit();
        editor.putBooleanSafe("freeze" + Math.abs(i), true);
        editor.putBooleanSafe("recenter" + Math.abs(i), false);
        editor.apply();
        return extraMessage;
    }

    public static void openYoutubeById(Context activity, int id) {
        openYoutubeVideo(activity, null, id, null, null);
    }

    public static void showMessageRes(Context context, int textId, View coordinator) {
        if (coordinator == null) {
            Toast.makeText(context, textId, Toast.LENGTH_LONG).show();
        } else {
            showSnackbar(context.getString(textId), coordinator);
        }
    }

    /**
     * time is appended as &t=, which forms a query parameter only when the resource URL already
     * has one. A failed start is retried with the new-task flag, and a second failure is ignored.
     * mark is appended to the youtube setting only after a start succeeds, so mutePrefs must be
     * non-null whenever mark is.
     */
    public static void openYoutubeVideo(Context activity, Object time, int urlId, String mark, SafePrefs mutePrefs) {
        Uri uri = Uri.parse(activity.getResources().getString(urlId) + (time == null ? "" : ("&t=" + time)));
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            if (mark != null) {
                SafeEditor editor = mutePrefs.edit();
                editor.putStringSafe("youtube", mutePrefs.getString("youtube", "") + mark);
                editor.apply();
            }
        } catch (Exception e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                if (mark != null) {
                    SafeEditor editor = mutePrefs.edit();
                    editor.putStringSafe("youtube", mutePrefs.getString("youtube", "") + mark);
                    editor.apply();
                }
            } catch (Exception ignore) {}
        }

    }

    /**
     * A null view gives a long toast; otherwise the snackbar is shown, which also hides an ad view
     * for its duration.
     */
    public static void showMessage(Context context, String text, View coordinator) {
        if (coordinator == null) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        } else {
            showSnackbar(text, coordinator);
        }
    }

    /**
     * Each entry is preceded by a newline, so the log starts with an empty line.
     */
    public static void appendPhoneLog(Context context, String text) {
        SafePrefs prefs = SafePrefs.ofDefault(context);
        SafeEditor editor = prefs.edit();
        editor.putStringSafe("phonelog", prefs.getString("phonelog", "") + "\n" + text);
        editor.apply();
    }

    /**
     * Before Android 8 it reports true without doing anything. Otherwise the first companion
     * found, dyna.logix.summary newer than 2 and then dyna.logix.bookmarkbubbles.key newer than
     * 288, is told ins- when result is true and ins+ otherwise, along with this package name. The
     * watcher service is then stopped and true is returned. With neither companion, the watcher is
     * stopped only when result is true, and result is returned.
     */
    public static boolean notifyInstallers(Context context, boolean result) {
        if (!LauncherConstants.isAndroid8Plus) return true;
        try {
            if (BubbleHelper.isPackageNewer(context, "dyna.logix.summary", 2)) {
                // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach a companion that has not
                // been launched since install.
                context.sendBroadcast(new Intent("dyna.set").setPackage("dyna.logix.summary" ).setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                        .putExtra((result ? "ins-" : "ins+"), context.getPackageName()));
                if (AppInstallWatcherService.running) {
                    context.stopService(new Intent(context, AppInstallWatcherService.class));
                }
                return true;
            }
        } catch (Exception ignore) {}
        try {
            if (BubbleHelper.isPackageNewer(context, "dyna.logix.bookmarkbubbles.key", 288)) {
                context.sendBroadcast(new Intent("dyna.set").setPackage("dyna.logix.bookmarkbubbles.key" ).setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                        .putExtra((!result ? "ins+" : "ins-"), context.getPackageName()));
                if (AppInstallWatcherService.running) {
                    context.stopService(new Intent(context, AppInstallWatcherService.class));
                }
                return true;
            }
        } catch (Exception ignore) {}
        if (result && AppInstallWatcherService.running) {
            context.stopService(new Intent(context, AppInstallWatcherService.class));
        }
        return result;
    }

    /**
     * The result passed on is true when addnew is empty. The watcher service is started only on
     * Android 8+, when it is not already running and notifyInstallers returns false, which means
     * no companion took over and addnew has entries. Every failure is ignored.
     */
    public static void startInstallWatcher(Context context, SafePrefs prefs) {
        try {
            if (LauncherConstants.isAndroid8Plus && !AppInstallWatcherService.running) {
                if (!notifyInstallers(context, prefs.getStringSet("addnew", new HashSet<>()).isEmpty())) {
                    SharedUtils.startServiceCompat(context, new Intent(context, AppInstallWatcherService.class));

                }
            }
        } catch (Exception ignore) {}
    }

    /**
     * Walks up from the anchor's parent until a group contains the ad view or the root is reached.
     * A visible ad view is made invisible and restored after hintSpeed per character plus 3000 ms.
     * One handler serves all calls and its earlier restore is cancelled first, so the latest
     * snackbar's timing wins. Failures in this search are logged, and the snackbar still shows.
     */
    public static void showSnackbar(final String string, final View coordinator) {
        if (coordinator == null) return;
        try {
            for (ViewGroup viewGroup = (ViewGroup)(coordinator.getParent()); ; viewGroup = (ViewGroup)viewGroup.getParent()) {
                final View adView = viewGroup.findViewById(R.id.adView);
                if (adView != null || viewGroup.getParent() == null) {
                    if (adView != null && adView.getVisibility() != View.GONE) {
                        adView.setVisibility(View.INVISIBLE);
                        if (hintHandler == null) {
                            hintHandler = new Handler();
                        } else {
                            hintHandler.removeCallbacksAndMessages(null);
                        }
                        hintHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adView.setVisibility(View.VISIBLE);

                            }
                        }, hintSpeed * string.length() + 3000);
                    }
                    break;
                }

            }
        } catch (Exception e) { e.printStackTrace();}
        // The duration is hintSpeed * length ms, so 40 characters at 75 give 3000 ms.
        Snackbar snackbar = Snackbar.make(coordinator, string, hintSpeed * string.length());
        // The action reads slower below 100 and faster otherwise. A tap adds 70. If that passes
        // 200, the speed wraps to 5 and the message is not repeated; otherwise it is shown again
        // at the new speed.
        snackbar.setAction(hintSpeed < 100 ? R.string.hints_slower : R.string.hints_faster, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintSpeed += 70;
                if (hintSpeed > 200) {
                    hintSpeed = 5;
                } else {
                    showSnackbar(string, coordinator);
                }
            }
        });
        snackbar.setActionTextColor(hintSpeed < 50 ? Color.CYAN : Color.YELLOW);
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        // The line limit follows the speed: 1 line below 50, 3 below 100, else 5.
        textView.setMaxLines(hintSpeed < 50 ? 1 : (hintSpeed < 100 ? 3 : 5));
        snackbar.setCallback(new Snackbar.Callback() {});
        snackbar.show();
    }

    /**
     * Moves every prefKeys setting of dest onto src where src has none of its own, and removes all
     * of dest's. The type comes from prefDefaults at the same index, and Float entries such as rad
     * are removed without being copied. Nothing is applied here, so the caller must apply the
     * returned editor.
     */
    public static SafeEditor copyBubbleSettings(SafePrefs prefs, long src, long dest) {
        SafeEditor editor = prefs.edit();
        for (int i = 0; i < prefKeys.length; i++) {
            if (prefs.contains(prefKeys[i] + dest)) {
                if (!prefs.contains(prefKeys[i] + src)) {
                    if (prefDefaults[i].getClass().toString().contains("String")) {
                        editor.putStringSafe(prefKeys[i] + src, prefs.getString(prefKeys[i] + dest, ""));
                    } else if (prefDefaults[i].getClass().toString().contains("Integer")) {
                        editor.putIntSafe(prefKeys[i] + src, prefs.getInt(prefKeys[i] + dest, 0));
                    } else if (prefDefaults[i].getClass().toString().contains("Boolean")) {
                        editor.putBooleanSafe(prefKeys[i] + src, prefs.getBoolean(prefKeys[i] + dest, false));
                    }
                }
                editor.removeKey(prefKeys[i] + dest);
            }
        }
        return editor;
    }

    /**
     * The special id gives 15 and null prefs give 47. Otherwise it reads the per-id max, then the
     * shared max, then 47.
     */
    public static int getMaxValue(int idInt, SafePrefs prefs) {
        return (isSpecialId(idInt) ? 15 : (prefs == null ? 47 : BubbleHelper.getIntForId(idInt, prefs, "max", 47)));
    }

    /**
     * Compares the stored delete time with a fixed millisecond timestamp; a missing key reads as 0
     * and gives false.
     */
    public static boolean isPastCutoff(SafePrefs prefs) {
        return prefs.getLong("delete", 0L) > 1412275802777L;
    }

    /**
     * Deletes any existing file of that name and returns the path object. Nothing is created on
     * disk, and a failed delete is ignored; recreateFile behaves the same.
     */
    public static File freshFile(File directory, String fileName) {
        File file = new File(directory, fileName);
        if (file.exists()) {
            file.delete();
        }
        return file;
    }

    public static File recreateFile(File directory, String fileName) {
        File file = new File(directory, fileName);
        if (file.exists()) {
            file.delete();
        }
        return file;
    }

    /**
     * Builds the intent that opens FolderDialog for a widget. When artIcon is set, it also
     * installs, refreshes or removes the widget's launcher shortcut. type % 10 selects links (0),
     * apps (1) or contacts (2). Types of 10 or more always use the legacy shortcut broadcast and
     * return that broadcast intent; other types return the folder intent.
     */
    public static Intent buildFolderIntent(boolean install, Context context, int id, String name, int type, boolean artIcon, Bitmap iconArt) {
        if (name == null || name.length() == 0) {
            name = BubbleHelper.buildWidgetTitle(context, id, type);
        }

        // Installing a links folder always uses id 99999. Both signed forms of the id leave the
        // orphan set and one comes back, negative for contacts, so the folder id is listed once.
        if (install) {
            if (type % 10 == 0) {
                id = 99999;
            }
            SafePrefs prefs = SafePrefs.ofDefault(context);
            Set<String> pending = new HashSet<>(prefs.getStringSet("orphans", new HashSet<>()));

            pending.remove("" + (type % 10 == 0 ? 99999 : id));
            pending.remove("-" + (type % 10 == 0 ? 99999 : id));
            pending.add((type % 10 == 2 ? "-" : "") + (type % 10 == 0 ? 99999 : id));
            SafeEditor editor = prefs.edit();
            // The name is kept under "name" plus the id, where the folder and the drawer read it.
            editor.putStringSafe("name" + (type % 10 == 0 ? 99999 : id), name);
            editor.putStringSetSafe("orphans", pending);
            editor.apply();
        }

        // The widget extra is 99999 for links, id for apps and -id for contacts.
        Intent folderIntent = new Intent(context, FolderDialog.class).setAction(Intent.ACTION_MAIN).putExtra("widget", type % 10 == 0 ? 99999 :
                (type % 10 == 1 ? id : -id));
        // Without artIcon, no shortcut is touched and the bare folder intent is returned.
        if (!artIcon) return folderIntent;

        Intent intent = folderIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && type < 10) {

            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (install) {
                ShortcutInfo shortcut = null;
                try {
                    // A given bitmap is scaled to the platform icon size and copied as an
                    // immutable ARGB_8888 bitmap. scaleBitmap recycles the bitmap passed in unless
                    // createBitmap returned that same object, so the caller must not draw it
                    // afterwards.
                    int resolution =  (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
                    shortcut = new ShortcutInfo.Builder(context, "" + id)
                            .setIcon(iconArt == null ? Icon.createWithResource(context, folderIcons[type % 10]) :
                                    Icon.createWithBitmap(scaleBitmap(iconArt, resolution, resolution).copy(Bitmap.Config.ARGB_8888, false)))
                            .setIntent(folderIntent)
                            .setDisabledMessage(
                                    context.getString(R.string.app_name_settings) + "\n\u2192 " +
                                            context.getString(R.string.navigation_drawer_open) + "\n\u2192 " +
                                            context.getString(R.string.widget_manager) + "\n\u2192 " +
                                            context.getString(R.string.pop_create_folder) + "\n\u2192 " +
                                            context.getString(R.string.restore_orphans)
                            )
                            .setShortLabel(name).build();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // If the pin request throws an IllegalArgumentException, the code instead
                    // re-enables both signed ids and updates the existing shortcut. It then shows
                    // a toast with the type's folder icon, or a plain short toast if adding the
                    // icon fails.
                    intent = shortcutManager.createShortcutResultIntent(shortcut);
                    shortcutManager.requestPinShortcut(shortcut, PendingIntent.getBroadcast(context, 0, intent, 0).getIntentSender());
                } catch (IllegalArgumentException ignore) {
                    shortcutManager.enableShortcuts(Arrays.asList(new String[]{"" + id, "" + (-id)}));
                    shortcutManager.updateShortcuts(Arrays.asList(new ShortcutInfo[]{shortcut}));
                    try {
                        Toast toast = Toast.makeText(context, R.string.folder_icon_updated, Toast.LENGTH_LONG);
                        ((TextView)toast.getView().findViewById(android.R.id.message)).setCompoundDrawablesRelativeWithIntrinsicBounds(folderIcons[type % 10], 0,0,0);
                        toast.show();
                    } catch (Exception e) {
                        Toast.makeText(context, R.string.folder_icon_updated, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Removing on Android 8+ disables both the id and -id shortcuts rather than
                // deleting them.
                shortcutManager.disableShortcuts(Arrays.asList(new String[]{"" + id, "" + (-id)}));
            }
        } else {
            // Legacy path: a launcher INSTALL_SHORTCUT or UNINSTALL_SHORTCUT broadcast with
            // duplicate set to false. It carries either the type's icon resource or the scaled
            // bitmap.
            intent = new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, folderIntent).
                    putExtra("duplicate", false).putExtra(Intent.EXTRA_SHORTCUT_NAME, name).
                    setAction(install ? "com.android.launcher.action.INSTALL_SHORTCUT" : "com.android.launcher.action.UNINSTALL_SHORTCUT");
            if (iconArt == null) {
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, folderIcons[type % 10]));
            } else {
                int resolution =  (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, scaleBitmap(iconArt, resolution, resolution).copy(Bitmap.Config.ARGB_8888, false));
            }
            context.sendBroadcast(intent);
        }

        return type >= 10 ? intent : folderIntent;
    }

    /**
     * Tries the start through a one-shot PendingIntent. If that fails, it calls startActivity
     * directly, and any failure there reaches the caller.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        try {
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT).send();
        } catch (Exception e) {
            context.startActivity(intent);
        }
    }
}
