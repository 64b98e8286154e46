/*
 * Edits the settings of one drawer bubble on the watch: its size and state (favorite, archived,
 * hidden or inside a folder), its color or card transparency, its live-info slot, a long-press or
 * button shortcut, and several per-bubble switches. onCreate waits for the WatchViewStub to
 * inflate, caches the views and calls reloadState. reloadState reads the intent extras and the
 * shared prefs and reconfigures the same views for whichever kind of bubble was opened, so it can
 * safely run again after any change. The click handlers change sizeValue or prefs and call
 * markDirty. onPause then commits the derived state, syncs some bubbles to the phone, restarts the
 * drawer service and finishes. Two AsyncTasks fill the shortcut picker labels and check whether a
 * folder is empty.
 */
package dyna.logix.bookmarkbubbles;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationProviderInfo;
import android.support.wearable.complications.ProviderInfoRetriever;
import android.support.wearable.complications.ProviderUpdateRequester;
import android.support.wearable.view.WatchViewStub;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.ToastCompat;

import com.google.android.wearable.intent.RemoteIntent;

import dyna.logix.bookmarkbubbles.shared.MessageListenerService;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.util.AccountHelper;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.wear.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import org.jraf.android.androidwearcolorpicker.app.ColorPickActivity;

public class EditBubbleActivity extends SettingsActivityBase {
    /**
     * Snapshots taken when the bubble is loaded. onPause compares them with sizeValue and
     * longFunctionIndex to decide what to clear, reassign and refresh.
     */
    private int originalSize, originalLongFunctionIndex;

    /**
     * Label shown under the preview. It is also written into the long-press shortcut name when a
     * shortcut is assigned.
     */
    private String titleText;
    private WatchViewStub watchStub;
    private ImageView sampleImage;
    ImageView favoriteButton, folderButton, deleteButton, archiveButton;
    public TextView sizeText;
    private TextView nameText;
    private PrefSwitch stickySwitch;
    private PrefSwitch forceExitSwitch;
    private PrefSwitch tap2PluginSwitch, direct2PeekSwitch;
    /**
     * The bubble's key pair from the intent extras. Some branches of reloadState, deleteBubble and
     * flower overwrite packageName for special entries.
     */
    private String packageName, activityName;
    private EditText folderNameEdit;
    PrefSelector flowerSelector, longFunctionSelector;
    String tilePreposition;
    String folderLabel;
    /**
     * Created on the UI thread, so it is bound to the main looper.
     */
    Handler handler = new Handler();
    private PackageManager packageManager;
    Context context = this;
    private File filesDir;
    /**
     * Shorter side of the screen in pixels. All row heights, paddings and text sizes are scaled
     * from it.
     */
    private int screenSize;
    /**
     * Folder entries of the form "]N", minus this bubble itself. It is used to cycle the folder
     * button through the existing folders.
     */
    private Set<String> folderSet;
    /**
     * Only looked up for cards, so it stays null for every other bubble kind.
     */
    private TextView cardText;
    // sizeValue: > 0 favorite, < 0 archived, <= -20 inside folder (-10 * folder - size), 0 hidden
    int sizeValue = 0, folderIndex = 2, folderId = 0;
    /**
     * Lowest folder index from 2 upward that is not yet in "folders". Choosing it means a new
     * folder is created in onPause.
     */
    private int nextFolderIndex = 2;
    private int colorValue = Color.YELLOW;
    /**
     * skipFirstTextChange makes the text watcher ignore the next programmatic setText on
     * folderNameEdit. needsRefresh is raised by markDirty and tells onPause to force a redraw.
     * colorPicking suppresses the onPause and onResume work while the color picker is in front.
     */
    private boolean isCard = false, isNotificationList, isComplication = false, isDirectPeek = false, isTasker, isToggle, isHideBubble = false, isLockBubble = false, folderEmpty = false, sunActivityChosen, needsRefresh, colorPicking = false, skipFirstTextChange = true, vibrateEnabled = false, isCalendar = false, wear4Tiles, hasThemePack;
    /**
     * 0 shows the full option list. 1 hides the bubble-only rows. 2 shows only the info rows. 3
     * marks a complication. The switch labels are set up only while it is still 0.
     */
    private int previewMode = 0;
    /**
     * Package used for the app-details and store links. When it is null, the play and settings
     * rows are hidden.
     */
    private String creatorPackage = null;
    private String logTag = getClass().getSimpleName();
    private boolean finishOnExit = true;
    /**
     * layoutId is the complication layout from "wfc_layout"+id. tileFolder is the folder shown as
     * a tile. sizeUnit is the size magnitude without the folder part. longFunctionIndex is the
     * selected shortcut slot, where -1 means not loaded yet. shortcutCount is replaced in
     * onCreate.
     */
    private int layoutId = 0, tileFolder = 0, sizeUnit, longFunctionIndex, shortcutCount = 10;
    WearSync shareClient;
    /**
     * Stays null unless the ambient row is shown in reloadState. updateLayoutPicker also reads
     * null as "ambient row not shown".
     */
    private Set<String> ambientApps = null;
    private boolean isProgressMeter = false, complicationApplied = false;

    /**
     * These three arrays are parallel: the live-info button at index i stores its activity under
     * liveInfoPrefKeys[i], and liveInfoDefaults[i] applies when that pref is missing. The value
     * "x" is written when a slot is cleared.
     */
    static final int[] liveInfoViewIds = {R.id.battery, R.id.date, R.id.sun, R.id.read, R.id.unread, R.id.dual, R.id.steps};
    static final String[] liveInfoPrefKeys = {"battery_activity", "calendar_activity", "sun_activity", "read_activity", "unread_activity", "dual_activity", "steps_activity",};
    static final String[] liveInfoDefaults = {"android.intent.action.SET_TIMER", "android.intent.action.SET_ALARM", "x", "x", "x", "com.google.android.apps.gsa.wearable.now.views.StreamActivity", "dyna.logix.wear.inactivity.tracker.stand.up.alert.StandUpSettings"};
    /**
     * View groups that reloadState, setInfoVisible and the card and complication branches hide or
     * show as a whole.
     */
    static final int[] noBubbleViewIds = {R.id.play, R.id.settings, R.id.sticky, R.id.forceExit, R.id.live1, R.id.live2, R.id.live3, R.id.live4};
    static final int[] allOptionViewIds = {R.id.play, R.id.settings, R.id.sticky, R.id.forceExit, R.id.live1, R.id.live2, R.id.live3, R.id.live4, R.id.longFunction, R.id.nobs1, R.id.nobs2};
    static final int[] cardHiddenViewIds = {R.id.sticky, R.id.forceExit, R.id.live1, R.id.live2, R.id.live3, R.id.live4};
    static final int[] peekHiddenViewIds = {R.id.live1, R.id.live2, R.id.live3, R.id.live4};
    static final int[] folderVisibleViewIds = {R.id.row1, R.id.row1b, R.id.row3, R.id.row4, R.id.row5};

    /**
     * Chooses the preview background. A progress meter with a normal layout gets a range ring:
     * layouts 0 and 1 use the forward one and every other layout the reverse one. Cards get a box
     * and everything else a circle. updateColorPreview then tints this background, so it has to be
     * set first.
     */
    private void updateBackground() {
        sampleImage.setBackgroundResource(isProgressMeter && AppSettings.isNotSpecialFunction(layoutId) ? (layoutId == 1 || layoutId == 0 ? R.drawable.circle_range : R.drawable.circle_reverse) : isCard ? R.drawable.edit_box : R.drawable.edit_circle);
    }

    /**
     * Returns the pref that stores this bubble's color. For the calendar bubble the choice depends
     * on the alpha byte of cf_uniform_color. With the default 0xffffff the alpha is 0, so the key
     * is cf_date_back. An opaque uniform color on a favorite selects cf_date_hour instead.
     * Non-calendar bubbles use "color." plus the activity name.
     */
    private String colorPrefKey() {
        return isHideBubble ? "cf_digital_back" : !isCalendar ? "color." + activityName : (prefs.getInt("cf_uniform_color", 0xffffff) & 0xff000000) == 0 || sizeValue < 1 ? "cf_date_back" : "cf_date_hour";
    }

    /**
     * Follows the same branches as colorPrefKey so the default fits the chosen key. Folders, whose
     * names start with ']', get the per-index folder color. The calendar hour color defaults to
     * 0xffcc0000.
     */
    private int defaultColor() {
        return isHideBubble ? Color.WHITE : !isCalendar ? activityName.charAt(0) == ']' ? BubbleHelper.colorForIndex(folderId) : getColor(R.color.accentColor) : (prefs.getInt("cf_uniform_color", 0xffffff) & 0xff000000) == 0 || sizeValue < 1 ? Color.WHITE : 0xffcc0000;
    }

    /**
     * Rebuilds the layout selector for a complication. A ranged-value (progress) complication
     * offers six meter styles with the stored values 0, 2, 10, 1, 4 and 5. Other complications
     * offer only classic or standard, selected as 1 when layoutId is a special function. Once a
     * calendar layout has been forced by the provider callback, the selector is hidden.
     */
    private void updateLayoutPicker() {
        flowerSelector.setVisibility(complicationApplied ? View.GONE : View.VISIBLE);
        flowerSelector.setText(isProgressMeter ? R.string.progress_meter : R.string.layouts);

        if (isProgressMeter) {
            flowerSelector.setItems(new int[]{R.drawable.ic_color, R.drawable.ic_ring, R.drawable.gauge, R.drawable.ic_ring_color, R.drawable.ic_color_reverse, R.drawable.ic_ring_reverse},
                    new int[]{R.string.red_green, R.string.ring, R.string.gauge, R.string.ring_color, R.string.green_red, R.string.ring_color2},
                    new Integer[]{0, 2, 10, 1, 4, 5}, layoutId);
        } else {
            flowerSelector.setItems(new int[]{R.drawable.layout_classic, R.drawable.layout_standard},
                    new int[]{R.string.layout_classic, R.string.layout_standard}, new Integer[]{0, 1},
                    AppSettings.isSpecialFunction(layoutId) ? 1 : 0);
        }
        // True only for a meter drawn in a normal layout. It hides the color button and swaps
        // which of the nobs rows is visible.
        boolean progress = isProgressMeter && AppSettings.isNotSpecialFunction(layoutId);
        watchStub.findViewById(R.id.button_color).setVisibility(progress ? View.GONE : View.VISIBLE);
        watchStub.findViewById(R.id.nobs1).setVisibility(!progress && ambientApps != null ? View.GONE : View.VISIBLE);
        watchStub.findViewById(R.id.nobs2).setVisibility(!progress && ambientApps != null ? View.GONE : View.VISIBLE);
        watchStub.findViewById(R.id.nobs3).setVisibility(progress && ambientApps == null ? View.VISIBLE : View.GONE);
        updateBackground();
    }

    /**
     * Tells the theme-pack package how many notification bubbles to show. Example: a list size of
     * 0 without alwaysShow sends 0, and any other case sends cf_noti_count, which defaults to 3.
     * Returns early when that package was not detected.
     */
    private void sendLimitBroadcast(int noti_max_count) {
        if (!hasThemePack) return;
        int limit = (noti_max_count == 0 && !PhoneNotificationTextReceiver.alwaysShow) ? 0 : prefs.getInt("cf_noti_count", 3);
        sendBroadcast(new Intent("update").setPackage("dynalogix.bubblecloud.themepack11").putExtra("limit", limit));
    }

    /**
     * Bit 0x20 of cf_card_options is the "always show" flag. Whenever it is off, showComplication
     * is forced back on. The new limit is then broadcast.
     */
    private void applyNotificationFlags(int options, int noti_max_count) {
        PhoneNotificationTextReceiver.alwaysShow = (options & 0x20) != 0;
        if (!PhoneNotificationTextReceiver.alwaysShow)
            PhoneNotificationTextReceiver.showComplication = true;
        sendLimitBroadcast(noti_max_count);
    }

    /**
     * For R.id.main the height argument is not used. Only the bottom padding is set: screenSize/6
     * on round screens, screenSize/12 otherwise, and 0 for the lock and hide bubbles. Other rows
     * get a height of height/11 of the screen; for example 400 px with height 3 gives 400*3/11 =
     * 109 px. The multiply comes before the divide so small heights do not round to 0.
     */
    private void applyViewHeight(int id, int height) {
        if (id == R.id.main) {
            findViewById(R.id.main).setPadding(0, 0, 0, !isLockBubble && !isHideBubble ? screenSize / (prefs.getBoolean("round_screen", true) ? 6 : 12) : 0);
        } else {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) watchStub.findViewById(id).getLayoutParams();
            layoutParams.height = screenSize * height / 11;
            watchStub.findViewById(id).setLayoutParams(layoutParams);
        }
    }

    /**
     * Clears one bit of cf_card_options and then sets it if tag is true. Example: options 10
     * (binary 1010) with card_option 8 and tag false gives 2. Changing bit 32 also reapplies the
     * notification flags, using the stored size of the notification list bubble as the count.
     */
    private void setCardOption(boolean tag, int card_option) {
        int options = prefs.getInt("cf_card_options", 10);
        options = (options & ~card_option) | (tag ? card_option : 0);
        prefs.edit().putInt("cf_card_options", options).apply();
        if (card_option == 32)
            applyNotificationFlags(options, (int) prefs.getFloat("size.dynalogix.bubblecloud.themepack1.NotificationList", 0));
    }

    /**
     * "@-2" is the peek-card setup entry, so deleting it only resets the active card id and the
     * peek hint. Every other entry is removed from the "complications" or "folders" set by its
     * name without '@'. Theme bubbles use their own set, and packageName is reused as the marker
     * "delThemeBubbles". All per-bubble keys are then dropped in one editor.
     */
    public void deleteBubble() {
        if (activityName.equals("@-2")) {
            DraWearService.activeBubbleId = -1;
            prefs.edit().putBoolean("hint_peek", false).apply();
        } else {
            String prefName = this.isComplication ? "complications" : "folders";
            if ("mytheme".equals(packageName)) {
                prefName = "setThemeBubbles";
                packageName = "delThemeBubbles";
            }
            // Copied into a new HashSet, because the set returned by getStringSet must not be
            // modified in place.
            Set<String> set = new HashSet<>(prefs.getStringSet(prefName, new HashSet<>()));
            set.remove(activityName.replace("@", ""));
            SafeEditor editor = prefs.edit();
            // Folder-only data (page settings, counters, icon, and the tile assignment) is
            // cleared only for folders.
            if (folderId != 0) {
                for (String prefix : SharedUtils.arcPrefKeys)
                    editor.remove(prefix + activityName);
                editor.remove("count" + activityName.substring(1)).remove("circles" + activityName).remove("sum" + activityName.substring(1));
                deleteFile("wear_" + activityName + ".png");
                if (prefs.getInt("cf_tile_folder", 0) == folderId)
                    editor.putInt("cf_tile_folder", 0);
            }
            removeFromStringSet(editor, "auto_exit");
            removeFromStringSet(editor, "auto_sticky");
            removeFromStringSet(editor, "ambient_apps");
            // Removes the per-theme keys, all of which end with the bubble name.
            for (String s : SharedUtils.themeKeyPrefixes) {
                editor.remove(s + activityName);
            }
            editor.remove("wfc_layout" + activityName.replace("@", "")).putStringSet(prefName, set);
            // Theme bubbles are also recorded in the "delThemeBubbles"+false key (literally
            // "delThemeBubblesfalse") and lose both their icon files.
            if ("delThemeBubbles".equals(packageName)) {
                set = new HashSet<>(prefs.getStringSet(packageName + false, new HashSet<>()));
                set.add(activityName);
                editor.putStringSet(packageName + false, set);
                deleteFile("wear_" + activityName + ".png");
                deleteFile("icon" + activityName + ".png");
            }
            editor.apply();
            // The watch face startup runnable is re-run so a removed complication or card
            // disappears right away. If it throws, the error is only printed.
            if (isComplication) {
                if (isCard)
                    DraWearService.activeBubbleId = prefs.getBoolean("hint_peek", false) ? -2 : -1;
                try {
                    DraWearService.watchFaceState.startupRunnable.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Setting a positive size keeps onPause out of the hidden-bubble and new-folder branches
        // for the deleted entry. markDirty forces the drawer to refresh.
        sizeValue = 1;
        markDirty();
        finish();
    }

    /**
     * visible=true keeps only the long-press selector and the rows in folderVisibleViewIds inside
     * main. The selector is dropped for lock and hide bubbles, which also get their nobs rows made
     * transparent. visible=false hides only the bubble-specific rows in noBubbleViewIds.
     */
    public void setInfoVisible(boolean visible) {
        previewMode = visible ? 2 : 1;
        if (visible) {
            applyViewHeight(R.id.main, 0);
            if (isLockBubble || isHideBubble) {
                watchStub.findViewById(R.id.nobs1).setAlpha(0f);
                watchStub.findViewById(R.id.nobs2).setAlpha(0f);
                watchStub.findViewById(R.id.live3).setVisibility(View.GONE);
            }
            ViewGroup vg = (ViewGroup) watchStub.findViewById(R.id.main);
            for (int i = 0, count = vg.getChildCount(); i < count; i++) {
                View child = vg.getChildAt(i);
                int childId = child.getId();
                boolean tag = false;
                if (childId == R.id.longFunction && !isLockBubble && !isHideBubble)
                    tag = true;
                else
                    for (int folderVisibleId : folderVisibleViewIds)
                        if (childId == folderVisibleId) {
                            tag = true;
                            break;
                        }
                child.setVisibility(tag ? View.VISIBLE : View.GONE);
            }
        } else {
            for (int i : noBubbleViewIds)
                watchStub.findViewById(i).setVisibility(View.GONE);
            applyViewHeight(R.id.main, 7);
        }
    }

    /**
     * Cards show bit 2 of cf_card_options. Other bubbles show whether they are in ambientApps,
     * which must already be loaded by reloadState.
     */
    public void updateAmbientIcon() {
        ((ImageView) watchStub.findViewById(R.id.ambient)).setImageResource(isCard ? (prefs.getInt("cf_card_options", 10) & 2) != 0 ? R.drawable.ic_cc_checkmark : R.drawable.ic_full_cancel :
                ambientApps.contains(activityName) ? R.drawable.ic_cc_checkmark : R.drawable.ic_full_cancel);
    }

    /**
     * tag=true also saves the color. android10 is passed as true when the preview image fills the
     * bubble (padding 0); it removes the stroke and keeps the alpha. Non-card bubbles otherwise
     * get a fully opaque fill. Any exception, including a failed cast of the background drawable,
     * is printed and ignored.
     */
    void updateColorPreview(boolean tag, boolean android10) {
        try {
            if (isCard) {
                // Transparency percent = (255 - alpha) * 100 / 255. Example: alpha 0xcc (204)
                // gives 51*100/255 = 20 percent.
                cardText.setText(Html.fromHtml(getString(R.string.peek_title, getString(isDirectPeek ? R.string.v997_direct2Peek : R.string.peek_card), getString(R.string.drawer_transparent), ((255 - (colorValue >>> 24)) * 100) / 255), Html.FROM_HTML_MODE_COMPACT));
                // The card icon is tinted white on dark colors and black on light ones, split at
                // brightness 128.
                sampleImage.setColorFilter((BubbleHelper.brightness(colorValue) < 128) ? Color.WHITE : Color.BLACK);
            }
            ((GradientDrawable) sampleImage.getBackground()).setColor(colorValue | ((!android10 && !isCard) ? 0xff000000 : 0));
            if (android10)
                ((GradientDrawable) sampleImage.getBackground()).setStroke(0, 0);
            if (tag) {
                prefs.edit().putInt(colorPrefKey(), colorValue).apply();
                // The date bubble's minute color is written as the contrasting black or white, so
                // it stays readable on the new background.
                if (colorPrefKey().equals("cf_date_back"))
                    prefs.edit().putInt("cf_date_minute", (BubbleHelper.brightness(colorValue) >= 128) ? Color.BLACK : Color.WHITE).apply();
                markDirty();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers 1 to 9 notification bubbles stored in cf_noti_count (default 3). The label prefix is
     * cf_noti_show0 followed by " - ", for example "1 - ".
     */
    public void updateMaxBubblesPicker() {
        flowerSelector.initFromPrefsDefault(new int[]{R.drawable.dice_1, R.drawable.dice_2, R.drawable.dice_3, R.drawable.dice_4, R.drawable.dice_5, R.drawable.dice_6, R.drawable.dice_7, R.drawable.dice_8, R.drawable.dice_9},
                prefs.getInt("cf_noti_show0", 1) + " - ", new Integer[]{1, 2, 3, 4, 5, 6, 7, 8, 9}, prefs, "cf_noti_count", 3);
    }

    /**
     * Shows the delete row. It also makes a long press on the small delete button in the size row
     * delete at once, without the confirmation dialog that click shows.
     */
    public void showDeleteButton() {
        watchStub.findViewById(R.id.delete).setVisibility(View.VISIBLE);
        ((PrefBase) watchStub.findViewById(R.id.delete)).setText(isCard ? R.string.remove_card : R.string.delete);
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                vibrate(60);
                deleteBubble();
                return true;
            }
        });
    }

    /**
     * Redraws the size and state labels and button highlights from sizeValue. save=true also
     * stores the size and marks the drawer dirty. Cards show only their title.
     */
    void updateSizeInfo(boolean save) {
        if (isCard) {
            nameText.setText(titleText);
            return;
        }

        // A folder size encodes the folder: -34 means folder 34/10 = 3 with size unit 4.
        if (sizeValue < -19) {
            folderIndex = -sizeValue / 10;
        }

        // Largest size unit: 19 for the hide bubble and 9 for every other bubble. The plus button
        // dims once sizeUnit reaches it.
        int minSize = isHideBubble ? 19 : 9;

        // For a folder this shows a marker that differs for the tile folder, a "+" when the target
        // is the not-yet-created next folder, the tile preposition, and then the stored folder
        // title or the folder label plus its number. Otherwise it shows the hidden, archived or
        // favorite text, prefixed in ambientMode3 for favorites.
        sizeText.setText(sizeValue < -19 ? (tileFolder == folderIndex ? "\u274d" : "\uD83D\uDCC2") + (folderIndex == nextFolderIndex ? "+" : "") + (tileFolder == folderIndex ? tilePreposition : "") + prefs.getString("title]" + folderIndex, folderLabel + folderIndex) :
                (DraWearService.ambientMode3 && sizeValue > 0 ? "\uD83D\uDD57" : "") + getString(sizeValue == 0 ? R.string.hidden : (sizeValue < 0 ? R.string.r_unfavorited : R.string.r_favorited)));

        folderButton.setImageResource(folderIndex == tileFolder ? R.drawable.tile : R.drawable.ic_folder);

        // The size shown is |sizeValue| mod 20 for the hide bubble and mod 10 otherwise, so -34
        // shows as 4. Bubbles that belong to a folder get a folder marker before their title.
        nameText.setText(Html.fromHtml(getString(R.string.size_info, Math.abs(sizeValue) % (isHideBubble ? 20 : 10),
                (titleText != null ? (folderId == 0 ? "" : "\uD83D\uDCC2") + "" + titleText : "")), Html.FROM_HTML_MODE_COMPACT));
        sizeUnit = Math.abs(sizeValue) % (isHideBubble ? 20 : 10);
        // The current state's button gets the filled disc and full opacity, and the other three
        // are dimmed to half. The delete button stands for the hidden state (0).
        favoriteButton.setBackgroundResource(sizeValue > 0 ? R.drawable.ripple_disc : R.drawable.ripple_circle);
        archiveButton.setBackgroundResource(sizeValue < 0 && sizeValue > -20 ? R.drawable.ripple_disc : R.drawable.ripple_circle);
        folderButton.setBackgroundResource(sizeValue < -19 ? R.drawable.ripple_disc : R.drawable.ripple_circle);
        deleteButton.setBackgroundResource(sizeValue != 0 ? R.drawable.ripple_circle : R.drawable.ripple_disc);
        favoriteButton.setAlpha(sizeValue > 0 ? 1F : .5F);
        archiveButton.setAlpha(sizeValue < 0 && sizeValue > -20 ? 1F : .5F);
        folderButton.setAlpha(sizeValue < -19 ? 1F : .5F);
        deleteButton.setAlpha(sizeValue == 0 ? 1F : .5F);

        watchStub.findViewById(R.id.live3frame).setVisibility(sizeValue < -19 ? View.GONE : View.VISIBLE);
        watchStub.findViewById(R.id.button_plus).setAlpha(sizeValue == 0 || sizeUnit >= minSize ? .2f : 1f);
        watchStub.findViewById(R.id.button_minus).setAlpha(sizeUnit <= 1 ? .2F : 1F);
        watchStub.findViewById(R.id.ambient_bubbles).setAlpha(sizeValue > 0 ? 1F : .3F);

        // Stored as a float under "size."+activityName. reloadState and FolderEmptyCheck read it
        // back with getFloat.
        if (save) {
            prefs.edit().putFloat("size." + activityName, sizeValue).apply();
            markDirty();
        }
    }

    /**
     * OK clears finishOnExit so onPause does not reopen the drawer, then saves and closes. Cancel
     * leaves the switch unchecked, because the callers reset it before showing this dialog.
     */
    public void showPermissionDialog(int hint) {
        new DialogBuilder(context).setTitle(R.string.permissions_needed).setMessage(hint)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishOnExit = false;
                        saveAndClose();
                    }
                })
                .setNeutralButton(R.string.v961_more_info, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ButtonOverlayActivity.openLink(R.string.sticky_open_www, context);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Stages the removal on the caller's editor. Nothing is written until that editor is applied.
     */
    public void removeFromStringSet(SafeEditor editor, String name) {
        Set<String> set = new HashSet<>(prefs.getStringSet(name, new HashSet<>()));
        set.remove(activityName);
        editor.putStringSet(name, set);
    }

    /**
     * tag holds the old state, so the toast reports the new one: true becomes "off". Cards flip
     * bit 2 of cf_card_options with XOR. Other bubbles toggle membership in the ambientApps copy
     * and store it.
     */
    public void ambient(View v) {
        boolean tag;
        if (isCard) {
            tag = (prefs.getInt("cf_card_options", 10) & 2) != 0;
            prefs.edit().putInt("cf_card_options", prefs.getInt("cf_card_options", 10) ^ 2).apply();
        } else {
            tag = ambientApps.contains(activityName);
            if (tag) {
                ambientApps.remove(activityName);
            } else {
                ambientApps.add(activityName);
            }

            prefs.edit().putStringSet("ambient_apps", ambientApps).apply();
        }

        ToastCompat.makeText(context, getString(R.string.ambient) + getString(tag ? R.string.off : R.string.on), Toast.LENGTH_SHORT).show();
        updateAmbientIcon();
        markDirty();
    }

    /**
     * Rebuilds the whole screen for the bubble named in the intent. It first resets every view to
     * its default, so it is safe to call again from onResume, liveInfo, flower and the folder
     * dialog. Afterwards it reads the size, decides the bubble kind and configures the preview,
     * switches, selectors and folder target.
     */
    public void reloadState() {
        int initFolder = 0;
        try {
            Intent intent = getIntent();

            activityName = intent.getStringExtra("activity");
            // Package names arrive with ':' replaced by '░'. flower stores them the same way, and
            // this undoes it.
            packageName = intent.getStringExtra("package_name").replace("░", ":");
            initFolder = intent.getIntExtra("initfolder", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        isCalendar = prefs.getString("calendar_activity", "android.intent.action.SET_ALARM").equals(activityName);
        // A name starting with ']' is a folder: "]5" gives folderId 5. Everything else gets 0.
        folderId = activityName.charAt(0) == ']' ? Integer.parseInt(activityName.substring(1)) : 0;
        updateLiveInfoHighlight();
        if (activityName != null && activityName.equals(prefs.getString("sun_activity", "x"))) {
            sunActivityChosen = true;
        }

        // A long press on plus or minus flips the sign, moving a bubble between favorite and
        // archived, then saves and closes. The lock bubble cannot be archived, so a favorite lock
        // becomes 0 (hidden) and any other state becomes -1 and then 1 (favorite).
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                vibrate(60);
                if (isHideBubble && DraWearService.ambientMode3) {
                    ToastCompat.makeTextResource(context, R.string.open_error, Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (isLockBubble) {
                    if (sizeValue > 0)
                        sizeValue = 0;
                    else
                        sizeValue = -1;
                }
                sizeValue = -sizeValue;
                updateSizeInfo(true);
                exit(null);
                return true;
            }
        };
        watchStub.findViewById(R.id.button_plus).setOnLongClickListener(onLongClickListener);
        watchStub.findViewById(R.id.button_minus).setOnLongClickListener(onLongClickListener);

        // Resets visibility and alpha changed by an earlier run, since the same views are reused
        // for every bubble kind.
        watchStub.findViewById(R.id.nobs1).setAlpha(1f);
        watchStub.findViewById(R.id.nobs2).setAlpha(1f);
        for (int id : allOptionViewIds) {
            watchStub.findViewById(id).setVisibility(View.VISIBLE);
        }
        watchStub.findViewById(R.id.ambient_bubbles).setVisibility(View.GONE);
        applyViewHeight(R.id.main, DraWearService.ambientMode3 ? 32 : 29);
        previewMode = 0;
        longFunctionIndex = originalLongFunctionIndex = -1;
        int padding = screenSize / 16;
        isToggle = false;
        isTasker = false;
        folderEmpty = false;

        // A missing size defaults to 1, which is a favorite of size 1.
        sizeValue = (int) prefs.getFloat("size." + activityName, 1f);
        // The drawer opener always lives in the folder given by "initfolder" and cannot change
        // state. Example: initFolder 3 with a stored size of 0 gives -30 - max(1, 0) = -31.
        if (activityName.equals("dyna.logix.bookmarkbubbles.OpenDrawerActivity")) {
            sizeValue = -initFolder * 10 - Math.max(1, Math.abs(sizeValue % 10));
            archiveButton.setEnabled(false);
            favoriteButton.setEnabled(false);
            deleteButton.setEnabled(false);
            folderButton.setEnabled(false);
            setInfoVisible(false);
            watchStub.findViewById(R.id.longFunction).setVisibility(View.GONE);
        }
        originalSize = sizeValue;
        sizeUnit = Math.abs(sizeValue) % 10;
        // Sizes above 19 mark a notification card. Complications can also become cards further
        // down.
        isCard = sizeValue > 19;
        isNotificationList = activityName.equals("dynalogix.bubblecloud.themepack1.NotificationList");
        hasThemePack = isNotificationList;
        isDirectPeek = false;
        int cardOptions = prefs.getInt("cf_card_options", 10);
        wear4Tiles = prefs.getBoolean("wear4tiles", AppSettings.defaultWear4Tiles);
        // -1 here means no tile folder while the branches below run. The value is recomputed after
        // the folder target is known.
        tileFolder = DraWearService.ambientMode3 && !wear4Tiles ? -1 : prefs.getInt("cf_tile_folder", -1);

        titleText = null;
        boolean delete = false;
        try {
            isHideBubble = "hide".equals(activityName);
            isLockBubble = "lock_bubble".equals(activityName);

            // Complication entries are named "@"+id. A negative id, or the active card while
            // showComplication is off, is treated as the peek card. Its name is then rewritten to
            // "@-1" so deletes and keys use that id.
            if (packageName.equals("complications")) {
                int complicationId = Integer.parseInt(activityName.replace("@", ""));
                if (complicationId < 0 || (complicationId == DraWearService.activeBubbleId && !PhoneNotificationTextReceiver.showComplication)) {
                    isCard = true;
                    isDirectPeek = true;
                    titleText = getString(complicationId == -2 ? R.string.setup_or_remove : R.string.v997_notification_card);
                    sampleImage.setImageResource(complicationId == -2 ? R.drawable.peek_card : R.drawable.dual_peek_card);
                    activityName = "@-1";
                    creatorPackage = "dynalogix.bubblecloud.themepack11";
                    PrefButton prefButton = (PrefButton) watchStub.findViewById(R.id.settings);
                    prefButton.setText(R.string.notification_filter);
                    prefButton.setSummary(0);
                    prefButton.setIcon(R.drawable.phone_notifications);
                } else {
                    // First guess at the meter type from the cached complication data. The
                    // provider callback corrects it if the provider reports a different type.
                    try {
                        ComplicationData data = DraWearService.watchFaceState.complicationData.get(complicationId);
                        isProgressMeter = (data != null && data.getType() == ComplicationData.TYPE_RANGED_VALUE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Asks the system for the provider of this complication slot. Until the answer
                    // arrives the title shows "missing" plus the last cached name.
                    final ProviderInfoRetriever session = new ProviderInfoRetriever(context, new ThreadPerTaskExecutor());
                    session.init();

                    titleText = getString(R.string.missing) + " " +
                            prefs.getString("title" + activityName, getString(R.string.complication));

                    session.retrieveProviderInfo(new ProviderInfoRetriever.OnProviderInfoReceivedCallback() {
                        @Override
                        public void onProviderInfoReceived(int watchFaceId, ComplicationProviderInfo info) {
                            // On an answer the title is cached under "title@"+id and shown with a
                            // prefix. A calendar provider on new Wear forces layout 0 and hides
                            // the picker. If the reported type disagrees with the first guess, the
                            // picker is rebuilt. The session is released in every case.
                            if (info != null) {
                                titleText = info.providerName + " (" + info.appName + ")";
                                prefs.edit().putString("title" + activityName, titleText).apply();
                                titleText = "\u2a01 " + titleText;
                                updateSizeInfo(false);
                                sampleImage.setImageIcon(info.providerIcon);
                                if (BubbleHelper.isNewWear && BubbleManager.matchesCalendar(info.providerName, info.providerIcon)) {
                                    prefs.edit().putInt("wfc_layout" + complicationId, 0).apply();
                                    complicationApplied = true;
                                    if (flowerSelector != null)
                                        flowerSelector.setVisibility(View.GONE);
                                }
                                if (isProgressMeter != (info.complicationType == ComplicationData.TYPE_RANGED_VALUE)) {
                                    isProgressMeter = (info.complicationType == ComplicationData.TYPE_RANGED_VALUE);
                                    updateLayoutPicker();
                                }
                            }
                            try {
                                session.release();
                            } catch (Exception ignored) {
                            }
                        }
                    }, new ComponentName(context, BubbleWatchFaceService.class), complicationId);
                }

                // Uses the package behind the complication's tap action for the app-details and
                // store links, when there is one.
                try {
                    if (DraWearService.watchFaceState.complicationData.get(complicationId).getTapAction() != null)
                        creatorPackage = DraWearService.watchFaceState.complicationData.get(complicationId).getTapAction().getCreatorPackage();
                } catch (Exception ignored) {
                }

                isComplication = true;
                delete = true;
                previewMode = 3;
                // Cards hide the live-info rows. Plain complications also hide the sticky and
                // force-exit rows.
                int[] todoHiddenViewIds = isCard ? peekHiddenViewIds : cardHiddenViewIds;
                for (int i : todoHiddenViewIds) {
                    watchStub.findViewById(i).setVisibility(View.GONE);
                }

                if (creatorPackage == null) {
                    watchStub.findViewById(R.id.settings).setVisibility(View.GONE);
                    watchStub.findViewById(R.id.play).setVisibility(View.GONE);
                    applyViewHeight(R.id.main, (isCard ? 14 : 0) + 6);
                } else {
                    applyViewHeight(R.id.main, 14 + (isCard ? 14 : 0));
                }

                if (isCard) {
                    longFunctionSelector = (PrefSelector) watchStub.findViewById(R.id.longFunction);
                    longFunctionSelector.setText(R.string.card_size);

                    // Card height is kept separately for the complication card and the
                    // notification card. The stored value is rounded down to the nearest choice:
                    // 33 shows 30, anything below 25 shows 20, and anything at 60 or above shows
                    // 60.
                    String key = PhoneNotificationTextReceiver.showComplication ? "cf_card_height" : "cf_noti_card_height";
                    int height = prefs.getInt(key, 30);
                    longFunctionSelector.setItems(new int[]{R.drawable.peek_card, R.drawable.peek_card, R.drawable.peek_card,
                                    R.drawable.peek_card, R.drawable.peek_card, R.drawable.peek_card, R.drawable.peek_card},
                            new int[]{R.string.card20, R.string.card25, R.string.card30, R.string.card35, R.string.card40,
                                    R.string.card50, R.string.card60}, new Integer[]{20, 25, 30, 35, 40, 50, 60},
                            height < 25 ? 20 : (height < 30 ? 25 : height < 35 ? 30 : height < 40 ? 35 : height < 50 ? 40 : height < 60 ? 50 : 60));


                    // For cards the generic switches are reused for cards-options bits: sticky is
                    // bit 1, force exit is bit 4, hide-on-read is bit 8. tap2plugin shows bit 0x10
                    // inverted and appears only when the theme-pack package is installed.
                    stickySwitch.setText(R.string.auto_color);
                    stickySwitch.setChecked((cardOptions & 1) != 0);
                    forceExitSwitch.setText(R.string.use_font);
                    forceExitSwitch.setChecked((cardOptions & 4) != 0);
                    ((PrefSwitch) watchStub.findViewById(R.id.hideOnRead)).setChecked((cardOptions & 8) != 0);
                    hasThemePack = hasThemePackInstalled();
                    if (hasThemePack) {
                        tap2PluginSwitch.setChecked((cardOptions & 0x10) == 0);
                        applyNotificationFlags(cardOptions, (int) prefs.getFloat("size.dynalogix.bubblecloud.themepack1.NotificationList", 0));
                        direct2PeekSwitch.setChecked(PhoneNotificationTextReceiver.alwaysShow);
                        if (!BubbleHelper.hasGestures)
                            tap2PluginSwitch.setSummary(R.string.v994_GW4_gestures3);
                    }
                } else {
                    // Only plain complications have a layout. Cards keep layoutId 0.
                    layoutId = prefs.getInt("wfc_layout" + complicationId, 0);
                }
            } else if (packageName.equals("tasker_bubble")) {
                isTasker = true;
                padding = 0;
                titleText = "\u26a1 " + prefs.getString("tasker_name" + activityName, "");
                sampleImage.setImageBitmap(BitmapFactory.decodeFile(filesDir + "/raw_" + activityName + ".png"));
            } else if (folderId != 0) {
                titleText = prefs.getString("title" + activityName, folderLabel + folderId);
                Bitmap b = BitmapFactory.decodeFile(filesDir + "/wear_" + activityName + ".png");
                if (b == null) {
                    if (tileFolder == folderId) {
                        sampleImage.setImageResource(R.drawable.tile);
                        sampleImage.setColorFilter(BubbleHelper.brightness(prefs.getInt("color." + activityName, Color.RED)) < 128 ? Color.WHITE : Color.BLACK);
                    } else
                        sampleImage.setImageResource(R.drawable.folder_folder);
                } else {
                    sampleImage.setImageBitmap(b);
                    padding = 0;
                }
                new FolderEmptyCheck().execute();
                sampleImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        click(null);
                        return true;
                    }
                });
                delete = false;
            } else if (activityName.charAt(0) == '=') {
                isTasker = true;
                delete = true;
                padding = 0;
                titleText = prefs.getString("title" + activityName, getString(R.string.theme) + SharedUtils.themeLabel(activityName));
                sampleImage.setImageBitmap(BitmapFactory.decodeFile(filesDir + "/wear_" + activityName + ".png"));
            } else if (activityName.charAt(0) == '}') {
                isTasker = true;
                padding = 0;
                titleText = "\u2934\uFE0F " + prefs.getString("tasker_name" + activityName, "");
                sampleImage.setImageBitmap(BitmapFactory.decodeFile(filesDir + "/wear_" + activityName + ".png"));
            } else if (activityName.charAt(0) == '!') {
                isTasker = true;
                padding = 0;
                titleText = "\uD83D\uDCF2 " + prefs.getString("tasker_name" + activityName, "");
                sampleImage.setImageBitmap(BitmapFactory.decodeFile(filesDir + "/wear_" + activityName + ".png"));
            } else if (activityName.charAt(0) == ')') {
                isTasker = true;
                padding = 0;
                // For ')' entries the stored package name replaces the one in the intent. Its last
                // character holds the flower mode that flower writes.
                packageName = prefs.getString("pn_" + activityName, packageName);
                titleText = "\uD83D\uDCA1 " + prefs.getString("tasker_name" + activityName, "");
                sampleImage.setImageBitmap(BitmapFactory.decodeFile(filesDir + "/wear_" + activityName + ".png"));
            } else {
                // Built-in shortcut actions use the title at the same index. Entries after the
                // fourth that do not belong to this app only show info. The others use a custom
                // icon if one was saved, and the light and clock toggle icons mark the bubble as a
                // toggle.
                for (int c = 0; c < SharedUtils.shortcutActions.length; c++) {
                    if (SharedUtils.shortcutActions[c].equals(activityName)) {
                        titleText = getResources().getString(SharedUtils.titleResIds[c]);
                        if (c > 3 && !SharedUtils.shortcutActions[c].startsWith("dyna.logix.bookmarkbubbles")) {
                            setInfoVisible(true);
                            sampleImage.setImageResource(AccountHelper.primaryIconIds[c]);
                        } else {
                            boolean custom = new File(filesDir, "wear_" + activityName + ".png").exists();
                            if (custom) {
                                sampleImage.setImageBitmap(BitmapFactory.decodeFile(filesDir + "/wear_" + activityName + ".png"));
                                padding = 0;
                            } else {
                                sampleImage.setImageResource(AccountHelper.primaryIconIds[c]);
                            }
                            if (AccountHelper.primaryIconIds[c] == R.drawable.toggle_light || AccountHelper.primaryIconIds[c] == R.drawable.toggle_clock)
                                isToggle = true;
                        }
                        break;
                    }
                }

                // If nothing above matched, the entry is treated as a launcher activity of
                // packageName. Its label and icon come from PackageManager, with a saved wear_
                // icon or the settings icon taking priority. If the lookup throws, only the
                // stand-up reminder package gets a fallback title and icon; otherwise the title
                // stays null.
                if (titleText == null) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setClassName(packageName, activityName);

                    creatorPackage = packageName;
                    try {
                        ActivityInfo activityInfo = packageManager.getActivityInfo(intent.getComponent(), 0);

                        titleText = activityInfo.loadLabel(packageManager).toString();
                        if (new File(filesDir, "wear_" + activityName + ".png").exists()) {
                            sampleImage.setImageBitmap(BitmapFactory.decodeFile(filesDir + "/wear_" + activityName + ".png"));
                            padding = 0;
                        } else if (activityName.contains("bubbles.Setting"))
                            sampleImage.setImageResource(R.drawable.launch_settings);
                        else
                            sampleImage.setImageDrawable(activityInfo.loadIcon(packageManager));
                    } catch (Exception e) {
                        if (packageName.equals("dyna.logix.wear.inactivity.tracker.stand.up.alert")) {
                            titleText = getString(R.string.stand_up_reminders);
                            sampleImage.setImageResource(R.drawable.steps);
                        }
                    }
                }
            }

            if (!DraWearService.ambientMode3)
                watchStub.findViewById(R.id.live4).setVisibility(View.GONE);

            // With a creator package, a long press on the preview scrolls down to the play and
            // settings rows.
            if (creatorPackage != null) {
                sampleImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        vibrate(20);
                        ((ScrollView) watchStub.findViewById(R.id.frame)).smoothScrollTo(0, watchStub.findViewById(R.id.play).getTop() + getResources().getDimensionPixelSize(R.dimen.prefHeight) * 2);
                        return true;
                    }
                });
            } else {
                watchStub.findViewById(R.id.play).setVisibility(View.GONE);
                watchStub.findViewById(R.id.settings).setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Lock and hide bubbles show only the info rows. Other non-card bubbles load the shortcut
        // slots in the background and, in full mode, relabel the two switches.
        if (isHideBubble || isLockBubble) {
            setInfoVisible(true);
        } else if (!isCard) {

            longFunctionSelector = (PrefSelector) watchStub.findViewById(R.id.longFunction);
            longFunctionSelector.setText(R.string.assign_shortcut);

            new LongFunctionLoader().execute();

            if (previewMode < 1) {
                // Automation bubbles reuse the sticky switch for "close drawer on start". Toggle
                // bubbles reuse the force-exit switch for the drafter_ flag, which defaults to on.
                stickySwitch.setText(isTasker ? R.string.close_drawer_on_start : R.string.intro_sticky);
                stickySwitch.setChecked(isTasker ? prefs.getBoolean("tasker_close" + activityName, false) : prefs.getStringSet("auto_sticky", new HashSet<>()).contains(activityName));
                forceExitSwitch.setText(isToggle ? R.string.long_drawer : R.string.intro_locks);
                forceExitSwitch.setChecked(isToggle ? prefs.getBoolean("drafter_" + activityName, true) : prefs.getStringSet("auto_exit", new HashSet<>()).contains(activityName));
                forceExitSwitch.setVisibility(isTasker || (isToggle && DraWearService.ambientMode3) ? View.GONE : View.VISIBLE);
            }
        }

        // One selector serves four purposes: the complication layout, the folder tile assignment,
        // the notification bubble count, and the flower mode of ')' entries. For every other
        // bubble it is hidden.
        flowerSelector = (PrefSelector) watchStub.findViewById(R.id.flower);

        if (isComplication && !isCard) {
            updateLayoutPicker();
        } else if (folderId != 0) {
            flowerSelector.setVisibility(DraWearService.ambientMode3 && !wear4Tiles ? View.GONE : View.VISIBLE);
            if (wear4Tiles || !DraWearService.ambientMode3) {
                flowerSelector.setText(R.string.tile_assign);
                // Name of the current tile folder with the folder label removed. For example
                // "Folder 4" with the label "Folder" becomes "4". If nothing is left, the bare
                // number is used.
                String name = prefs.getString("title]" + tileFolder, folderLabel + tileFolder).toLowerCase().replace(folderLabel.toLowerCase(), "").trim();
                if (name.isEmpty()) name = "" + tileFolder;
                // The three choices store this folder, the other tile folder (or -1 when none is
                // set), or 0 for no tile. The middle icon is blank when there is no other tile
                // folder.
                flowerSelector.initFromPrefs(new int[]{R.drawable.tile_this, (folderId == tileFolder || tileFolder == 0 ? 0 : R.drawable.tile), R.drawable.tile_none},
                        new int[]{R.string.tile_this, 0, R.string.long_drawer}, new Integer[]{folderId, tileFolder == 0 ? -1 : tileFolder, 0}, prefs, "cf_tile_folder", 0, getString(R.string.tile_other, name));
            }
            forceExitSwitch.setText(getString(DraWearService.ambientMode3 ? R.string.tile_incl_config : R.string.tile_incl_opener) + " \u2689");
            forceExitSwitch.setChecked(prefs.getBoolean("opener" + activityName, false));
        } else if (isNotificationList) {
            // The notification list passes its own size as the notification count, so size 0 means
            // no notification bubbles.
            applyNotificationFlags(prefs.getInt("cf_card_options", 10), sizeValue);
            direct2PeekSwitch.setText(DraWearService.activeBubbleId < 0 ? R.string.v997_notification_card : R.string.v997_direct2Peek);
            direct2PeekSwitch.setSummary(DraWearService.activeBubbleId < 0 ? R.string.peek_card : R.string.v997_direct2Peek_summary);
            direct2PeekSwitch.setChecked(PhoneNotificationTextReceiver.alwaysShow);
            flowerSelector.setVisibility(View.VISIBLE);
            flowerSelector.setText(R.string.max_bubbles);
            updateMaxBubblesPicker();
            forceExitSwitch.setChecked(prefs.getInt("cf_noti_show0", 1) == 1);
            forceExitSwitch.setText(R.string.show_0);
            PrefButton prefButton = (PrefButton) watchStub.findViewById(R.id.delete);
            prefButton.setVisibility(View.VISIBLE);
            prefButton.setText(R.string.phone_settings);
            prefButton.setSummary(R.string.phone_settings_hint);
            prefButton.setIcon(R.drawable.phone_notifications);

            prefButton = (PrefButton) watchStub.findViewById(R.id.live_info_hint);
            prefButton.setVisibility(View.VISIBLE);
            prefButton.setText(R.string.v995_wrist_gestures);
            prefButton.setIcon(R.drawable.ic_gestures);
            for (int id : peekHiddenViewIds)
                watchStub.findViewById(id).setVisibility(View.GONE);
        } else if (activityName.charAt(0) == ')' && !packageName.endsWith("n")) {
            flowerSelector.setVisibility(View.VISIBLE);
            flowerSelector.setText(R.string.flower);
            flowerSelector.setItems(new int[]{R.drawable.flower, R.drawable.ic_cc_checkmark, R.drawable.pref_off},
                    new int[]{R.string.global, R.string.always, R.string.never},
                    new String[]{"y", "a", "x"}, "" + packageName.charAt(packageName.length() - 1));
        } else {
            flowerSelector.setVisibility(View.GONE);
        }
        // The color button is hidden when the icon fills the bubble (padding 0, except for the
        // calendar), for a meter layout, and for the lock bubble.
        boolean mode = (padding == 0 && !isCalendar) || (isProgressMeter && AppSettings.isNotSpecialFunction(layoutId)) || isLockBubble;
        watchStub.findViewById(R.id.button_color).setVisibility(mode ? View.GONE : View.VISIBLE);

        sampleImage.setPadding(padding, padding, padding, padding);
        // && binds tighter than ||, so cards always get the ambient row. Other bubbles get it only
        // in ambientMode3 with oled on and full-clock ambient off, and never for the hide bubble.
        if (isCard || (DraWearService.ambientMode3 && prefs.getBoolean("oled", false) && !prefs.getBoolean("full_clock_ambient", false)) && !isHideBubble) {
            if (!isCard) ambientApps = new HashSet<>(prefs.getStringSet("ambient_apps", new HashSet<>()));
            updateAmbientIcon();
            watchStub.findViewById(R.id.ambient_bubbles).setVisibility(View.VISIBLE);
            if (!mode) {
                watchStub.findViewById(R.id.nobs1).setVisibility(View.GONE);
                watchStub.findViewById(R.id.nobs2).setVisibility(View.GONE);
                watchStub.findViewById(R.id.nobs3).setVisibility(View.VISIBLE);
            }
        }
        if (delete) {
            showDeleteButton();
        }

        // The text field edits the card's notification filter (for non-direct cards) or the
        // folder's name.
        folderNameEdit.setVisibility(isCard && !isDirectPeek || folderId != 0 ? View.VISIBLE : View.GONE);

        if (folderId != 0) {
            ((PrefButton) watchStub.findViewById(R.id.settings)).setText(R.string.configure_appearance);
            // Raised first so the text watcher does not store this programmatic text as a rename.
            skipFirstTextChange = true;
            folderNameEdit.setText(titleText);
            watchStub.findViewById(R.id.settings).setVisibility(View.VISIBLE);
        }

        // Picks the folder the folder button will target. It starts from the last used folder
        // (default 2) and finds the lowest free index from 2 up; for example folders ]2, ]3 and ]5
        // give 4. The bubble's own folder name is removed from the set, so a folder cannot target
        // itself; it falls back to any other folder in the set, or to a new one.
        folderIndex = prefs.getInt("initfolder", 2);
        folderSet = new HashSet<>(prefs.getStringSet("folders", new HashSet<>()));
        nextFolderIndex = 2;
        while (folderSet.contains("]" + nextFolderIndex))
            nextFolderIndex++;
        folderSet.remove(activityName);
        if (folderIndex == folderId) {
            if (folderSet.isEmpty()) folderIndex = nextFolderIndex;
            else
                folderIndex = Integer.parseInt(folderSet.iterator().next().substring(1));
        }
        // Here a missing tile folder defaults to the next new folder, and ambientMode3 without
        // Wear 4 tiles uses 0.
        tileFolder = DraWearService.ambientMode3 && !wear4Tiles ? 0 : prefs.getInt("cf_tile_folder", nextFolderIndex);


        colorValue = prefs.getInt(colorPrefKey(), defaultColor());

        if (isCard) {
            cardText = (TextView) watchStub.findViewById(R.id.card);
            // A missing card filter shows the lowercased "no notifications" text. The text watcher
            // treats that text as clearing the filter.
            cardText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize / 15);
            skipFirstTextChange = true;
            folderNameEdit.setText(prefs.getString("card_filter", getString(R.string.no_notifications)).toLowerCase());
        }
        updateBackground();
        // Meters in a normal layout have no single color to preview.
        if (!isProgressMeter || !AppSettings.isNotSpecialFunction(layoutId))
            updateColorPreview(false, padding == 0);
        watchStub.findViewById(R.id.row1b).setVisibility(isCard ? View.VISIBLE : View.GONE);
        watchStub.findViewById(R.id.row1).setVisibility(isCard ? View.GONE : View.VISIBLE);
        watchStub.findViewById(R.id.checkered).setVisibility(isCard ? View.VISIBLE : View.GONE);
        watchStub.findViewById(R.id.filter).setVisibility(isCard && !isDirectPeek ? View.VISIBLE : View.GONE);
        watchStub.findViewById(R.id.hideOnRead).setVisibility(isCard ? View.VISIBLE : View.GONE);
        watchStub.findViewById(R.id.live_info_note).setVisibility(isCard || DraWearService.dayNightEnabled || isLockBubble || isHideBubble ? View.GONE : View.VISIBLE);
        tap2PluginSwitch.setVisibility(hasThemePack && !isNotificationList ? View.VISIBLE : View.GONE);
        direct2PeekSwitch.setVisibility(DraWearService.ambientMode3 && hasThemePack ? View.VISIBLE : View.GONE);
        PrefSelector prefSelector = (PrefSelector) watchStub.findViewById(R.id.auto_open);
        // Auto-open is kept in bits 7 to 9 of cf_card_options. (options & 0x380) / 128 gives 0 to
        // 7; for example 0x18a gives 0x180 / 128 = 3.
        prefSelector.setVisibility(!isDirectPeek && !isNotificationList ? View.GONE : View.VISIBLE);
        if (isDirectPeek || isNotificationList) {
            prefSelector.setItems(new int[]{R.drawable.ic_cards, R.drawable.ic_cards_unreads, R.drawable.ic_cards_unreads,
                            R.drawable.ic_cards_unreads, R.drawable.ic_cards_unreads, R.drawable.ic_cards_unreads,
                            R.drawable.ic_cards_unreads, R.drawable.ic_cards_unreads},
                    new int[]{R.string.disabled, R.string.v1008_ao_20, R.string.v1008_ao_40, R.string.v1008_ao_60, R.string.v1008_ao_90,
                            R.string.v1008_ao_120, R.string.v1008_ao_300, R.string.v1008_ao_600},
                    new Integer[]{0, 1, 2, 3, 4, 5, 6, 7}, (cardOptions & 0x380) / 128);
        }
        // Runs last, once sizeValue, the titles and the folder target are all final.
        updateSizeInfo(false);
    }

    /**
     * Handles the row buttons. A null view (from a folder's long press) becomes id -1 and opens
     * the folder. Each branch that leaves for another activity clears finishOnExit and finishes,
     * so onPause does not reopen the drawer.
     */
    public void click(View view) {
        try {
            int id = view == null ? -1 : view.getId();
            DraWearService.suppressBriefly();
            Intent intent;
            if (id == R.id.live_info_hint) {
                vibrate(20);
                // The notification list opens the theme-pack app's main screen. Other bubbles open
                // the cloud settings on the favorites or archived page, scrolled to the bubble's
                // folder when it is inside one.
                if (isNotificationList) {
                    try {
                        intent = new Intent();
                        intent.setClassName("dynalogix.bubblecloud.themepack11", "dynalogix.bubblecloud.themepack1.MainActivity");
                        intent.putExtra("show", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        finishOnExit = false;
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                } else
                    intent = new Intent(context, SettingsCloud.class).putExtra("favorites", sizeValue > 0);
                if (sizeValue < -19)
                    intent.putExtra("folders", "]" + (-sizeValue / 10));
            } else if (id == R.id.delete) {

                // For the notification list, this row opens the phone-side notification settings
                // once the WearSync connection is ready.
                if (isNotificationList) {
                    shareClient = new WearSync(context, new Runnable() {
                        @Override
                        public void run() {
                            shareClient.sendPath("/open_noti_settings");
                        }
                    });
                    return;
                } else if (isCard && (PhoneNotificationTextReceiver.alwaysShow || !PhoneNotificationTextReceiver.showComplication)) {
                    new DialogBuilder(context)
                            .setMessage(getString(R.string.v997_direct2Peek) + ". " + getString(R.string.delete) + "?")
                            .setPositiveButton(PhoneNotificationTextReceiver.showComplication || !isDirectPeek ? R.string.complication : R.string.v997_notification_card, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (PhoneNotificationTextReceiver.showComplication || !isDirectPeek) {
                                        isComplication = true;
                                        packageName = "complications";
                                        activityName = "@" + DraWearService.activeBubbleId;
                                        deleteBubble();
                                        PhoneNotificationTextReceiver.showComplication = false;
                                    } else {
                                        PhoneNotificationTextReceiver.alwaysShow = false;
                                        PhoneNotificationTextReceiver.showComplication = true;
                                        setCardOption(false, 32);
                                        sizeValue = 1;
                                        markDirty();
                                        finish();
                                    }
                                }
                            })
                            .setNeutralButton(R.string.v997_both_cards, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PhoneNotificationTextReceiver.alwaysShow = false;
                                    PhoneNotificationTextReceiver.showComplication = true;
                                    setCardOption(false, 32);
                                    isComplication = true;
                                    packageName = "complications";
                                    activityName = "@" + DraWearService.activeBubbleId;
                                    deleteBubble();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                } else {
                    new DialogBuilder(context).setMessage(getString(isCard ? R.string.remove_card : R.string.delete) + "?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteBubble();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                }
                return;
            } else if (folderId != 0) {
                vibrate(20);
                intent = new Intent(context, SettingsCloud.class).putExtra("favorites", false).putExtra("folders", activityName);
            } else if (id == R.id.settings) {
                // Direct peek opens the notification blacklist on the phone through a browsable
                // intent, plus the watch settings.
                if (isDirectPeek) {
                    RemoteIntent.startRemoteActivity(
                            context,
                            new Intent(Intent.ACTION_VIEW)
                                    .addCategory(Intent.CATEGORY_BROWSABLE)
                                    .setData(Uri.parse("blacklist://")),
                            null);
                    SettingsActivity.openSettings(context);
                    return;
                }
                intent = new Intent();

                try {
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + creatorPackage));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                intent = new Intent(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.parse("market://details?id=" + creatorPackage))
                        .setPackage("com.android.vending");

            finishOnExit = false;
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the four state buttons and then saves through updateSizeInfo. On API levels above R,
     * the wbt_bubble asks for the BLUETOOTH_CONNECT permission first and changes nothing in that
     * case.
     */
    public void cloud(View e) {
        vibrate(40);
        if (e.getId() != R.id.button_delete && sizeUnit == 0 && activityName.equals("wbt_bubble")) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                try {
                    Intent intent = new Intent(context, BegForBtPermission.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    DraWearService.suppressBriefly();
                    startActivity(intent);
                    return;
                } catch (Exception ignored) {
                }
            }
        }
        switch (e.getId()) {
            default:
                break;
            case R.id.button_archive:
                if (isHideBubble && DraWearService.ambientMode3) {
                    ToastCompat.makeTextResource(context, R.string.open_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Archiving keeps the size unit, so 4 becomes -4, and a hidden bubble becomes -1.
                // The lock bubble falls through to the next case and is hidden instead.
                if (!isLockBubble) {
                    sizeValue = -sizeUnit;
                    if (sizeValue == 0)
                        sizeValue = -1;
                    break;
                }
                // the lock bubble cannot be archived, it gets hidden instead
            case R.id.button_delete:
                if (isHideBubble && DraWearService.ambientMode3) {
                    ToastCompat.makeTextResource(context, R.string.open_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A hidden state (0) is only a state change. Empty folders and complications are
                // told to long-press to delete, and folders with content are told they are not
                // empty.
                sizeValue = 0;
                if (folderEmpty || isComplication)
                    ToastCompat.makeTextResource(context, R.string.long_press_to_delete, Toast.LENGTH_SHORT).show();
                else if (folderId != 0)
                    ToastCompat.makeTextResource(context, R.string.folder_not_empty, Toast.LENGTH_LONG).show();
                break;
            case R.id.button_favorite:
                // Favoriting restores the size unit, with a minimum of 1.
                sizeValue = sizeUnit;
                if (sizeValue == 0)
                    sizeValue = 1;
                break;
            case R.id.button_folder:
                // The clock and lock bubbles cannot go into folders. Bubbles bound to the battery,
                // steps or calendar live-info slot can, after the slot is set to "x"; the dialog
                // then reloads and repeats this click.
                int errorId = 0;
                String preference = null;
                if (isHideBubble) {
                    errorId = R.string.clockBubble;
                } else if (isLockBubble) {
                    errorId = R.string.lockBubble;
                } else if (activityName.equals(prefs.getString("battery_activity", "x"))) {
                    errorId = R.string.watch_battery;
                    preference = "battery_activity";
                } else if (activityName.equals(prefs.getString("steps_activity", "x"))) {
                    errorId = R.string.stepbubble;
                    preference = "steps_activity";
                } else if (activityName.equals(prefs.getString("calendar_activity", "x"))) {
                    errorId = R.string.datebubble;
                    preference = "calendar_activity";
                }

                if (errorId != 0) {
                    if (preference == null)
                        ToastCompat.makeTextWithIcons(context, getString(R.string.nofolder, getString(errorId)), Toast.LENGTH_SHORT, R.drawable.pref_off, 0).show();
                    else {
                        String todoPreference = preference;
                        new DialogBuilder(this)
                                .setTitle(getString(R.string.nofolder, getString(errorId)))
                                .setMessage(R.string.v967_turn_off_liveinfo)
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        prefs.edit().putString(todoPreference, "x").apply();
                                        reloadState();
                                        cloud(e);
                                    }
                                })
                                .show();
                    }
                    return;
                }
                // already in a folder: step on to the folder after the current one, else to a new one
                if (sizeValue < -19 || activityName.equals("]" + folderIndex)) {
                    // found starts true when the target is the new folder, so the first folder in
                    // the set is chosen. Otherwise the folder after the current target in HashSet
                    // iteration order is chosen. If the loop ends while found is still true,
                    // because the current target was last or an entry failed to parse, the new
                    // folder is used.
                    boolean found = folderIndex == nextFolderIndex;
                    for (String v : folderSet) {
                        if (!found && v.equals("]" + folderIndex)) {
                            found = true;
                        } else if (found) {
                            try {
                                folderIndex = Integer.parseInt(v.substring(1));
                                found = false;
                            } catch (NumberFormatException ignored) {
                            }
                            break;
                        }
                    }
                    if (found) folderIndex = nextFolderIndex;
                }
                // Encodes folder and size. Example: unit 4 in folder 3 gives -4 - 30 = -34.
                sizeValue = -Math.max(1, sizeUnit) - folderIndex * 10;
                break;
        }
        updateSizeInfo(true);
    }

    /**
     * colorPicking makes onPause and onResume skip their work while the picker is open. The hide
     * bubble's color is set in the clock settings instead. The result comes back in
     * onActivityResult under request code 71.
     */
    public void color(View view) {
        vibrate(20);
        colorPicking = true;
        DraWearService.suppressBriefly();
        if (isHideBubble) {
            startActivity(new Intent(context, SettingsClock.class));
            return;
        }
        ColorPickActivity.IntentBuilder b = new ColorPickActivity.IntentBuilder();
        b.oldColor(colorValue);
        Intent intent = b.build(this);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, 71);
    }

    /**
     * Highlights the live-info slot whose pref holds this activity, or the "none" button if no
     * slot does. The hint row appears only when a slot is assigned.
     */
    public void updateLiveInfoHighlight() {
        boolean tag = true;
        for (int id = 0; id < liveInfoViewIds.length; id++) {
            boolean equal = prefs.getString(liveInfoPrefKeys[id], liveInfoDefaults[id]).equals(activityName);
            watchStub.findViewById(liveInfoViewIds[id]).setBackgroundResource(equal ? R.drawable.circle_accent : R.drawable.ripple);
            if (equal) tag = false;
        }
        watchStub.findViewById(R.id.none).setBackgroundResource(tag ? R.drawable.circle_accent : R.drawable.ripple);
        watchStub.findViewById(R.id.live_info_hint).setVisibility(tag ? View.GONE : View.VISIBLE);
    }

    public void exit(View v) {
        vibrate(20);
        finish();
    }

    /**
     * Acts only when the dialog returns a new choice. A complication saves its layout per slot and
     * updates the global cf_comp_layout when it is a meter or when the special-function class
     * changes, then reloads. A folder asks for tile updates. A ')' entry rewrites the last
     * character of its package name.
     */
    public void flower(View view) {
        if (flowerSelector.showDialog()) {
            if (isComplication) {
                SafeEditor editor = prefs.edit();
                layoutId = (int) flowerSelector.getSelected();
                if (isProgressMeter || (AppSettings.isSpecialFunction(layoutId) != AppSettings.isSpecialFunction(prefs.getInt("cf_comp_layout", 0)))) {
                    editor.putInt("cf_comp_layout", layoutId);
                }
                editor.putInt("wfc_layout" + activityName.replace("@", ""), layoutId).apply();
                reloadState();
            } else if (folderId != 0)
                MessageListenerService.updateNextUpdateTimes(context, prefs, 2);
            else if (activityName.charAt(0) == ')') {
                packageName = packageName.substring(0, packageName.length() - 1) + flowerSelector.getSelected();
                prefs.edit().putString("pn_" + activityName, packageName.replace(":", "░")).apply();
            }
            markDirty();
        }
    }

    /**
     * Assigns this activity to the tapped live-info slot. The sun slot needs location first: the
     * watch asks for it itself (request 7175) when day/night is enabled, and otherwise the phone
     * is asked and nothing changes.
     */
    public void liveInfo(View view) {
        if (view.getId() == R.id.sun) {
            if (DraWearService.dayNightEnabled) {
                if (!DraWearService.hasLocationPermission(context)) {
                    new DialogBuilder(this)
                            .setMessage(R.string.v984_location_why_sunset)
                            .setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The drawer service is stopped before the permission prompt,
                                    // and onRequestPermissionsResult repeats this call.
                                    stopService(new Intent(context, DraWearService.class));
                                    DraWearService.suppressBriefly();
                                    finishOnExit = false;
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 7175);
                                }
                            })
                            .setNegativeButton(R.string.generic_cancel, null)
                            .show();
                    return;
                }
                SettingsActivity.requestSettingsRefresh();
            } else if (!prefs.getBoolean("location_permission", false)) {
                ToastCompat.makeTextResource(context, R.string.v984_location_why_sunset, Toast.LENGTH_LONG).show();
                ToastCompat.makeTextResource(context, R.string.common_open_on_phone, Toast.LENGTH_SHORT).show();
                shareClient = new WearSync(context, new Runnable() {
                    @Override
                    public void run() {
                        shareClient.sendPath("/get_location_permission");
                    }
                });
                return;
            }
        }
        int id = view.getId();
        SafeEditor editor = prefs.edit();
        // The tapped slot gets this activity, and any other slot that held it is reset to "x".
        // This way one activity holds at most one slot, and tapping "none" clears them all.
        for (int i = 0; i < liveInfoViewIds.length; ++i) {
            if (liveInfoViewIds[i] == id)
                editor.putString(liveInfoPrefKeys[i], activityName);
            else if (prefs.getString(liveInfoPrefKeys[i], liveInfoDefaults[i]).equals(activityName))
                editor.putString(liveInfoPrefKeys[i], "x");
        }
        editor.apply();
        reloadState();
        markDirty();
    }

    /**
     * For cards the selector sets the card height. For other bubbles it picks a shortcut slot,
     * which is only committed in onPause. Slots 2, 7 and 9 need the bubble_resizer flag; otherwise
     * the choice falls back to slot 1.
     */
    public void longfunction(View v) {
        if (longFunctionSelector != null && longFunctionSelector.showDialog()) {
            if (isCard) {
                prefs.edit().putInt(PhoneNotificationTextReceiver.showComplication ? "cf_card_height" : "cf_noti_card_height", (int) longFunctionSelector.getSelected()).apply();
            } else {
                longFunctionIndex = (int) longFunctionSelector.getSelected();
                if (longFunctionIndex == 2 || longFunctionIndex == 7 || longFunctionIndex == 9) {
                    if (!prefs.getBoolean("bubble_resizer", false)) {
                        ToastCompat.makeTextResource(context, R.string.not_pro_2nd, Toast.LENGTH_LONG).show();
                        longFunctionIndex = 1;
                        longFunctionSelector.setSelected(longFunctionIndex);
                    }
                }
            }
            markDirty();
        }
    }

    /**
     * Keeps the card's alpha and takes the RGB from the picker. Non-cards are opaque. Example: a
     * card at 0x80112233 with pick 0xffaabbcc becomes 0x80aabbcc.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DraWearService.suppressBriefly();
        if (requestCode != 71 || resultCode == 0) return;

        colorValue = (isCard ? (colorValue & 0xff000000) : 0xff000000) | (ColorPickActivity.getPickedColor(data) & 0xffffff);
        updateColorPreview(true, false);

        // If the user has reused colors fewer than 5 times, a tip suggests a long press on the
        // color button whenever the new color is within LAB distance 25 of the last color used for
        // another field.
        if (prefs.getInt("reuse_count", 0) < 5 && prefs.contains("last_color") && !prefs.getString("last_color_field", "").equals(colorPrefKey())) {
            double[] color1 = new double[3], color2 = new double[3];
            ColorUtils.colorToLAB(prefs.getInt("last_color", 0), color1);
            ColorUtils.colorToLAB(colorValue, color2);
            if (ColorUtils.distanceEuclidean(color1, color2) < 25) {
                DraWearService.notifyThrottled(context, R.string.color_reuse_tip, prefs.getInt("reuse_count", 0) >= 2 ? 0 : 1, R.drawable.ic_color);
            }
        }
        // Remembers this color and its field for the long-press reuse on the color button.
        prefs.edit().putInt("last_color", colorValue).putString("last_color_field", colorPrefKey()).apply();
    }

    /**
     * The WatchViewStub inflates later, so all view lookups, sizing and the first reloadState
     * happen in its listener. The vibrate pref is read once here.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_edit_bubble);
        if (prefs.getBoolean("vibrate", true))
            vibrateEnabled = true;
        packageManager = getPackageManager();
        shortcutCount = ShortcutSettings.getShortcutCount(context, prefs);
        DraWearService.cacheScreenSize(context);
        screenSize = Math.min(DraWearService.screenSize.x, DraWearService.screenSize.y);
        filesDir = getFilesDir();
        tilePreposition = getString(R.string.tile_preposition) + " ";
        folderLabel = getString(R.string.folder_label);

        ((WatchViewStub) findViewById(R.id.watch_view_stub)).setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub watchViewStub) {
                watchStub = watchViewStub;
                scrollView = (ScrollView) watchViewStub.findViewById(R.id.frame);

                favoriteButton = (ImageView) watchStub.findViewById(R.id.button_favorite);
                archiveButton = (ImageView) watchStub.findViewById(R.id.button_archive);
                folderButton = (ImageView) watchStub.findViewById(R.id.button_folder);
                deleteButton = (ImageView) watchStub.findViewById(R.id.button_delete);
                ViewGroup.LayoutParams layoutParams = watchStub.findViewById(R.id.main).getLayoutParams();
                // main is 10/11 of the screen width, with a 1/22 screen padding all around.
                layoutParams.width = screenSize * 10 / 11;
                watchStub.findViewById(R.id.main).setLayoutParams(layoutParams);
                watchStub.findViewById(R.id.padding).setPadding(screenSize / 22, screenSize / 22, screenSize / 22, screenSize / 22);
                // A long press reuses the last color picked for a different field, keeping the
                // card's alpha. It counts toward reuse_count, which stops the reuse tip after 5.
                // If there is no such color, it returns false so the normal click still applies.
                watchStub.findViewById(R.id.button_color).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (prefs.contains("last_color") && !prefs.getString("last_color_field", "").equals(colorPrefKey())) {
                            colorValue = (isCard ? (colorValue & 0xff000000) : 0xff000000) | (prefs.getInt("last_color", 0) & 0xffffff);
                            prefs.edit().putInt("reuse_count", prefs.getInt("reuse_count", 0) + 1).putString("last_color_field", colorPrefKey()).apply();
                            DraWearService.notifyThrottled(context, R.string.color_reused, 800, R.drawable.ic_color);
                            updateColorPreview(true, false);
                            return true;
                        }
                        return false;
                    }
                });

                applyViewHeight(R.id.row1, 3);
                applyViewHeight(R.id.row1b, 3);
                applyViewHeight(R.id.row3, 4);
                applyViewHeight(R.id.row4, 1);
                applyViewHeight(R.id.row5, 2);
                applyViewHeight(R.id.main, DraWearService.ambientMode3 ? 32 : 29);
                sampleImage = (ImageView) watchStub.findViewById(R.id.sample);
                nameText = (TextView) watchStub.findViewById(R.id.name);
                sizeText = (TextView) watchStub.findViewById(R.id.size);
                stickySwitch = (PrefSwitch) watchStub.findViewById(R.id.sticky);
                forceExitSwitch = (PrefSwitch) watchStub.findViewById(R.id.forceExit);
                tap2PluginSwitch = (PrefSwitch) watchStub.findViewById(R.id.tap2plugin);
                direct2PeekSwitch = (PrefSwitch) watchStub.findViewById(R.id.direct2Peek);
                folderNameEdit = (EditText) watchStub.findViewById(R.id.folder_name);
                folderNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (isCard && hasFocus)
                            DraWearService.showOverlay(context, R.string.card_filter_semi, 0);
                    }
                });
                folderNameEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    // Card filters that are empty or equal to the placeholder text remove
                    // card_filter. For folders the text becomes the stored title and the labels
                    // are refreshed.
                    @Override
                    public void afterTextChanged(Editable s) {
                        if (skipFirstTextChange) {
                            skipFirstTextChange = false;
                            return;
                        }
                        if (isCard) {
                            if (s.toString().isEmpty() || s.toString().equals(getString(R.string.no_notifications)))
                                prefs.edit().remove("card_filter").apply();
                            else
                                prefs.edit().putString("card_filter", s.toString()).apply();
                        } else {
                            titleText = s.toString();
                            prefs.edit().putString("title" + activityName, titleText).apply();
                            updateSizeInfo(false);
                        }
                    }
                });
                nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize / 15);
                sizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize / 15);
                final int pad = screenSize / 40;

                for (int id : new int[]{R.id.button_minus, R.id.button_plus, R.id.button_color, R.id.button_delete}) {
                    watchStub.findViewById(id).setPadding(pad, pad, pad, pad);
                }
                int fBond = screenSize / 30;
                folderButton.setPadding(fBond, fBond, fBond, fBond);
                int bond = screenSize / 60;
                archiveButton.setPadding(bond, bond, bond, bond);
                favoriteButton.setPadding(bond, bond, bond, bond);
                reloadState();
            }
        });
    }

    /**
     * Commits everything and always ends with finish, so leaving this screen closes it. While the
     * color picker is up, or before a bubble was loaded, it only clears burnInActive.
     */
    @Override
    protected void onPause() {
        overridePendingTransition(0, 0);
        super.onPause();
        // burnInActive is cleared on this early return and at the end of the method.
        if (colorPicking || activityName == null || packageName == null) {
            DraWearService.burnInActive = false;
            return;
        }
        if (isNotificationList) {
            sendLimitBroadcast(sizeValue);
        }
        // the phone keeps its own copy of these bubbles, so send the new size before closing
        if (activityName.charAt(0) == '-' || activityName.equals("wifi_bubble") || activityName.equals("hotspot_bubble") || activityName.equals("wwifi_bubble") || activityName.equals("bt_bubble") || activityName.equals("wbt_bubble") || activityName.equals("mute_bubble") || activityName.equals("ringmode_bubble") || activityName.equals("phone2_bubble") || activityName.equals("dynalogix.bubblecloud.themepack1.NotificationList") || sunActivityChosen || activityName.equals(prefs.getString("sun_activity", "x"))) {
            // finish is delayed until the size and sun activity have been sent, after which the
            // phone is asked to fetch the settings.
            shareClient = new WearSync(this, new Runnable() {
                @Override
                public void run() {
                    EditBubbleActivity.this.shareClient = shareClient;
                    shareClient.putItem("size." + activityName, sizeValue);
                    shareClient.putItem("sun_activity", prefs.getString("sun_activity", "x"));
                    shareClient.syncPath("/sizedata", new Runnable() {
                        @Override
                        public void run() {
                            SharedUtils.startServiceCompat(context, new Intent(context, AppSenderService.class).putExtra("/fetch_settings", true));
                            finish();
                        }
                    });
                }
            });
        } else
            finish();
        // Cards only need a redraw, and only if something changed.
        if (isCard) {
            if (needsRefresh && DraWearService.instance != null)
                try {
                    DraWearService.instance.updateComplicationCard(false, 1, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            needsRefresh = false;
        } else {
            SafeEditor editor = prefs.edit();
            editor.putBoolean("never_edit", false);

            // A slot change first clears the old slot's link keys. This is skipped for slot 0, and
            // for slots 1 and 2 on the three activities that use function codes instead of links.
            // Clearing the quick panel (slot 3) keeps only the low two bits of other_side.
            if (longFunctionIndex != originalLongFunctionIndex) {
                if (originalLongFunctionIndex != 0 && (originalLongFunctionIndex > 2 || originalLongFunctionIndex < 0 || !(activityName.equals("dyna.logix.bookmarkbubblesalt_exit_theater") || activityName.equals("dyna.logix.bookmarkbubbleslong_pressed_brightness") || (DraWearService.ambientMode3 && activityName.equals("dyna.logix.bookmarkbubbles.SecondsClockActivity"))))) {
                    editor.putString("long_link0" + AppSettings.indexSuffix(originalLongFunctionIndex), "")
                            .remove("long_link1" + AppSettings.indexSuffix(originalLongFunctionIndex))
                            .putString("long_link1" + AppSettings.indexSuffix(originalLongFunctionIndex), "")
                            .remove("long_app_name" + AppSettings.indexSuffix(originalLongFunctionIndex));
                    if (originalLongFunctionIndex == 3)
                        editor.putInt("other_side", prefs.getInt("other_side", 0) & 3);
                }
                // The three built-in activities set a function code in slot 1 or 2 (1, 4 and 2),
                // and voice assist sets 6 on the double long press or the quick panel. Other
                // activities are stored as a link: package, activity and title. Slots 1 and 2 then
                // get function 7, slot 3 gets other_side 5 or 6 plus a saved icon, and other slots
                // get custom_function 7.
                if (longFunctionIndex != 0) {
                    if (longFunctionIndex > 0 && longFunctionIndex < 3 && activityName.equals("dyna.logix.bookmarkbubblesalt_exit_theater")) {
                        editor.putInt(longFunctionIndex == 1 ? "cf_long_func" : "cf_double_long2", 1);
                    } else if (longFunctionIndex > 0 && longFunctionIndex < 3 && activityName.equals("dyna.logix.bookmarkbubbleslong_pressed_brightness")) {
                        editor.putInt(longFunctionIndex == 1 ? "cf_long_func" : "cf_double_long2", 4);
                    } else if (longFunctionIndex > 0 && longFunctionIndex < 3 && DraWearService.ambientMode3 && activityName.equals("dyna.logix.bookmarkbubbles.SecondsClockActivity")) {
                        editor.putInt(longFunctionIndex == 1 ? "cf_long_func" : "cf_double_long2", 2);
                    } else if (longFunctionIndex == 2 && activityName.equals("android.intent.action.VOICE_ASSIST")) {
                        editor.putInt("cf_double_long2", 6);
                    } else if (longFunctionIndex == 3 && DraWearService.ambientMode3 && activityName.equals("android.intent.action.VOICE_ASSIST")) {
                        // Keeps an existing quick panel mode. If none was set, mode 2 is used.
                        editor.putInt("other_side", ((prefs.getInt("other_side", 0) & 3) == 0) ? 2 : (prefs.getInt("other_side", 0) & 3));
                        DraWearService.bubbleSlot = -1;
                    } else {
                        editor.putString("long_link0" + AppSettings.indexSuffix(longFunctionIndex), packageName)
                                .remove("long_link1" + AppSettings.indexSuffix(longFunctionIndex))
                                .putString("long_link1" + AppSettings.indexSuffix(longFunctionIndex), activityName)
                                .putString("long_app_name" + AppSettings.indexSuffix(longFunctionIndex), titleText);

                        if (longFunctionIndex > 0 && longFunctionIndex < 3) {
                            editor.putLong("buttonChanged", System.currentTimeMillis()).putInt(longFunctionIndex == 1 ? "cf_long_func" : "cf_double_long2", 7);
                        } else if (longFunctionIndex == 3) {
                            // Low bits 1 become 5 and anything else becomes 6. An index of 3 with
                            // other_side above 4 makes the loader read the unsuffixed link keys.
                            editor.putInt("other_side", (prefs.getInt("other_side", 0) & 3) == 1 ? 5 : 6);
                            DraWearService.bubbleSlot = -1;
                            File file;
                            FileOutputStream out = null;
                            try {
                                file = new File(context.getFilesDir(), "quick_panel_icon.png");
                                out = new FileOutputStream(file);
                                // Saves the current preview drawable as a PNG at quality 85 (PNG
                                // ignores the quality value) for the quick panel. The stream is
                                // closed in finally even if compress throws.
                                Bitmap bitmap = WearSync.toBitmap(sampleImage.getDrawable());
                                bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
                                out.flush();
                                out.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (out != null)
                                    try {
                                        out.close();
                                    } catch (Exception ignored) {
                                    }
                            }
                        } else {
                            editor.putLong("buttonChanged", System.currentTimeMillis()).putInt("custom_function" + AppSettings.indexSuffix(longFunctionIndex), 7);
                        }
                    }
                }

                // Slots 1 and 2 and those above 5 are applied to the shortcut components right
                // away. The editor is applied first so that call sees the new keys.
                if (longFunctionIndex == 1 || longFunctionIndex == 2 || longFunctionIndex > 5 || originalLongFunctionIndex == 1 || originalLongFunctionIndex == 2 || originalLongFunctionIndex > 5) {
                    editor.apply();
                    ShortcutSettings.applyShortcutComponents(-1L, context, packageManager, prefs);
                }
            }
            // Tiles are refreshed when a favorite was added or removed (updateOld), or when the
            // tile folder or a folder itself changed (updateNew). Both give mode 1, old only gives
            // 0, and new only gives 2.
            if (wear4Tiles || !DraWearService.ambientMode3) {
                boolean updateOld = sizeValue > 0 || originalSize > 0;
                boolean updateNew = (tileFolder != 0 && (sizeValue / -10 == tileFolder || originalSize / -10 == tileFolder)) || folderId != 0;
                if (updateOld || updateNew)
                    MessageListenerService.updateNextUpdateTimes(context, prefs, updateOld == updateNew ? 1 : (updateOld ? 0 : 2));
            }
            // The show-hidden hint appears only if its 5-minute window (300000 ms) has passed, and
            // each hide restarts the window.
            if (sizeValue == 0) {
                if (prefs.getLong("show_hidden_5m", 0) < System.currentTimeMillis())
                    ToastCompat.makeTextResource(context, R.string.show_hidden_hint, Toast.LENGTH_LONG).show();
                editor.putLong("show_hidden_5m", System.currentTimeMillis() + 5 * 60 * 1000);
                markDirty();
            } else if (sizeValue < -19) {
                // Remembers the folder as the next default target. Moving into the new folder
                // creates it with its index color and with the bubble's previous size as the
                // folder's own size. If no tile folder exists yet, the new folder becomes the tile
                // with its opener enabled.
                editor.putInt("initfolder", -sizeValue / 10);
                if (folderIndex == nextFolderIndex) {
                    folderSet = new HashSet<>(prefs.getStringSet("folders", new HashSet<>()));
                    folderSet.add("]" + nextFolderIndex);
                    if (!prefs.contains("cf_tile_folder"))
                        editor.putInt("cf_tile_folder", folderIndex).putBoolean("opener]" + folderIndex, true);
                    editor.putStringSet("folders", folderSet)
                            .putInt("color.]" + nextFolderIndex, BubbleHelper.colorForIndex(nextFolderIndex))
                            .putFloat("size.]" + nextFolderIndex, originalSize);
                }
            }
            if (packageName.equals("mytheme")) {
                editor.putInt("defThemeBubbleSize", sizeValue);
            }
            // The drawer's cached counts are reset unless the bubble stayed inside folders both
            // before and after.
            if ((needsRefresh || sizeValue != originalSize) && (sizeValue > -20 || originalSize > -20))
                editor.putInt("count0", -1).putInt("count1", -1);
            editor.apply();
        }
        // When the bubble was in a folder before and after, or was opened from a folder view, the
        // drawer is not restarted. Otherwise the service is started with show=finishOnExit and a
        // "refresh" extra only if something changed; "xx" stands for no change.
        if (!(originalSize > -20 || sizeValue > -20) || (getIntent() != null && getIntent().hasExtra("folders"))) {
            if (!DraWearService.overlayShown && DraWearService.ambientMode3) {
                DraWearService.ambientMode2 = !finishOnExit;
                if (!finishOnExit) DraWearService.suppressBriefly();
            }
        } else {
            if (getIntent() != null && getIntent().hasExtra("external"))
                finishOnExit = false;
            else if (finishOnExit)
                DraWearService.idleSince = System.currentTimeMillis() + 1000;

            if (DraWearService.overlayShown || finishOnExit || !DraWearService.ambientMode3)
                SharedUtils.startServiceCompat(context, new Intent(this, DraWearService.class).putExtra("show", finishOnExit).putExtra(!needsRefresh && sizeValue == originalSize ? "xx" : "refresh", true));
        }

        // A bubble that started inside a folder returns to that folder. This is skipped when it
        // was opened as a complication outside ambientMode3.
        if (finishOnExit) {
            if (originalSize < -19 && (DraWearService.ambientMode3 || getIntent() == null || !getIntent().getBooleanExtra("comp_type", false))) {
                DraWearService.suppressBriefly();
                startActivity(new Intent(this, FolderActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).putExtra("folders", -originalSize / 10));
            }
        }
        // Folder complications are asked to update, since a folder's name, icon or contents may
        // have changed.
        if (folderId != 0 && !DraWearService.ambientMode3) {
            try {
                new ProviderUpdateRequester(this, new ComponentName(this, FolderComplicationProvider.class)).requestUpdateAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DraWearService.burnInActive = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 7175)
            liveInfo(watchStub.findViewById(R.id.sun));
    }

    /**
     * Returning from the color picker skips the reload so the picked color stays on screen. The
     * hide bubble reloads because its color was edited in the clock settings.
     */
    @Override
    protected void onResume() {
        overridePendingTransition(0, 0);
        super.onResume();
        if (colorPicking) {
            colorPicking = false;
            if (!isHideBubble)
                return;
        }
        if (watchStub != null) {
            reloadState();
        }
    }

    /**
     * Hidden bubbles have no size. For cards minus adds 11 to the alpha (less transparent) and
     * plus subtracts 7, clamped to 0..255; for example 250 + 11 gives 255.
     */
    public void size(View view) {
        if (sizeValue == 0)
            return;
        vibrate(20);
        boolean minus = view.getId() == R.id.button_minus;
        if (isCard) {
            // for cards the buttons change the transparency instead of the size
            int alpha = (int) ((colorValue >>> 24) + (minus ? 11 : -7));
            if (alpha < 0) alpha = 0;
            if (alpha > 255) alpha = 255;
            colorValue = (colorValue & 0xffffff) | alpha << 24;
            updateColorPreview(true, false);
        } else {
            // Takes the unit, steps it and clamps it to 1..9 (1..19 for a favorite hide bubble),
            // then re-encodes it. Example: -34 with plus gives 5 and then -30 - 5 = -35. An
            // archived lock bubble becomes hidden instead.
            int oldValue = sizeValue;
            sizeValue = Math.abs(sizeValue) % (isHideBubble ? 20 : 10);
            sizeValue += minus ? -1 : 1;
            if (sizeValue < 1) sizeValue = 1;
            if (sizeValue > (isHideBubble && oldValue > 0 ? 19 : 9))
                sizeValue = isHideBubble && oldValue > 0 ? 19 : 9;
            if (oldValue < -19) sizeValue = -folderIndex * 10 - sizeValue;
            else if (oldValue < 0) sizeValue = -sizeValue;
            if (isLockBubble && sizeValue < 0) sizeValue = 0;
            updateSizeInfo(true);
        }
    }

    /**
     * Stores the choice 0..7 in bits 7 to 9. Example: 5 becomes 5 * 128 = 0x280.
     */
    public void toggleAutoOpen(View view) {
        PrefSelector prefSelector = (PrefSelector) view;
        if (prefSelector.showDialog()) {
            int options = prefs.getInt("cf_card_options", 10)
                    & ~0x380;
            options |= ((int) prefSelector.getSelected()) * 128;
            prefs.edit().putInt("cf_card_options", options).apply();
        }
    }

    /**
     * Bit 32 is "always show". If the receiver does not refresh the complication, the card is
     * redrawn directly.
     */
    public void toggleDirect2Peek(View view) {
        PrefSwitch prefSwitch = (PrefSwitch) view;
        if (prefSwitch.toggle()) {
            boolean checked = prefSwitch.isSwitchChecked();
            setCardOption(checked, 32);
            if (!PhoneNotificationTextReceiver.updateComplication(context, prefs.getInt("notification_count", 0), prefs, false)) {
                DraWearService.instance.updateComplicationCard(DraWearService.ambientMode4, DraWearService.activeBubbleId, null);
            }
            if (checked)
                DraWearService.showOverlay(context, R.string.v997_direct2Peek_hint, Toast.LENGTH_LONG);
        }
    }

    /**
     * What the switch means is checked in this order: notification list (show 0), folder (include
     * opener), toggle (drafter_), card (font bit 4), and otherwise auto exit, which needs the
     * overlay permission.
     */
    public void toggleForceExit(View view) {
        PrefSwitch prefSwitch = (PrefSwitch) view;
        if (prefSwitch.toggle()) {
            boolean tag = prefSwitch.isSwitchChecked();
            if (isNotificationList) {
                prefs.edit().putInt("cf_noti_show0", tag ? 1 : 0).apply();
                updateMaxBubblesPicker();
            } else if (folderId != 0) {
                prefs.edit().putBoolean("opener" + activityName, tag).apply();
                MessageListenerService.updateNextUpdateTimes(context, prefs, 2);
            } else if (isToggle) {
                prefs.edit().putBoolean("drafter_" + activityName, tag).apply();
            } else if (isCard) {
                setCardOption(tag, 4);
            } else {
                if (tag && !BegForPermission.hasOverlayPermission(this)) {
                    prefSwitch.setChecked(false);
                    showPermissionDialog(R.string.v961_permission_force_exit);
                    return;
                }
                Set<String> set = new HashSet<>(prefs.getStringSet("auto_exit", new HashSet<>()));
                if (tag) {
                    set.add(activityName);
                    DraWearService.notifyThrottled(context, R.string.auto_exit_note, 1, R.drawable.unlock);
                } else
                    set.remove(activityName);
                prefs.edit().putStringSet("auto_exit", set).apply();
            }
            markDirty();
        }
    }

    /**
     * Bit 8 of cf_card_options.
     */
    public void toggleHideOnRead(View view) {
        PrefSwitch switcher = (PrefSwitch) view;
        if (switcher.toggle()) {
            boolean tag = switcher.isSwitchChecked();
            setCardOption(tag, 8);
            if (tag)
                DraWearService.notifyThrottled(context, R.string.hide_on_read_tip, 1, R.drawable.ic_settings_black_24dp);
            markDirty();
        }
    }

    /**
     * For cards it is auto color (bit 1), for automation bubbles close-on-start, and otherwise
     * auto sticky, which needs the overlay permission.
     */
    public void toggleSticky(View view) {
        PrefSwitch sticky = (PrefSwitch) view;
        if (sticky.toggle()) {
            boolean tag = sticky.isSwitchChecked();
            if (isCard) {
                setCardOption(tag, 1);
            } else if (isTasker) {
                prefs.edit().putBoolean("tasker_close" + activityName, tag).apply();
            } else {
                if (tag && !BegForPermission.hasOverlayPermission(this)) {
                    sticky.setChecked(false);
                    showPermissionDialog(R.string.v961_permission_sticky);
                    return;
                }
                Set<String> set = new HashSet<>(prefs.getStringSet("auto_sticky", new HashSet<>()));
                if (tag) {
                    set.add(activityName);
                    DraWearService.notifyThrottled(context, R.string.auto_sticky_note, 1, R.drawable.lock);
                } else
                    set.remove(activityName);
                prefs.edit().putStringSet("auto_sticky", set).apply();
            }
            markDirty();
        }
    }

    /**
     * The switch shows "tap goes to plugin", so the stored bit 0x10 is its inverse.
     */
    public void toggleTap2Plugin(View view) {
        PrefSwitch prefSwitch = (PrefSwitch) view;
        if (prefSwitch.toggle()) setCardOption(!prefSwitch.isSwitchChecked(), 0x10);
    }

    /**
     * Reports whether the theme-pack package is installed, going only by whether PackageManager
     * can find it.
     */
    private boolean hasThemePackInstalled() {
        try {
            packageManager.getPackageInfo("dynalogix.bubblecloud.themepack11", PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * vibrateEnabled is read from the vibrate pref once in onCreate.
     */
    @Override
    void vibrate(int duration) {
        if (vibrateEnabled) SharedUtils.vibrate(context, duration);
    }

    void markDirty() {
        needsRefresh = true;
    }

    /**
     * Puts the bubble's activity and package names into the tapped text view.
     */
    public void packageName(View view) {
        try {
            ((TextView) view).setText(activityName + "\n" + packageName);
        } catch (Exception ignored) {
        }
    }

    /**
     * Finds which shortcut slot holds this bubble, then builds the slot labels off the UI thread,
     * and applies both to the selector in onPostExecute.
     */
    private class LongFunctionLoader extends AsyncTask<Void, Void, Void> {
        private int count;
        // slots -1 and -2 are stored at indices 10 and 11
        private String[] loadedAppNames = new String[12];

        /**
         * Checks slot 1, slot 2 and the quick panel first. Voice assist counts as slot 1 when
         * neither long function is set. Otherwise slots -2 up to shortcutCount-1 are searched for
         * a stored link to this package and activity. Slot 3 with other_side above 4 reads the
         * unsuffixed keys.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            longFunctionIndex = 0;
            if ((!activityName.equals("android.intent.action.VOICE_ASSIST") && AppSettings.isLongFunctionFor(prefs.getInt("cf_long_func", 0), activityName)) || (activityName.equals("android.intent.action.VOICE_ASSIST") && prefs.getInt("cf_long_func", 0) == 0 && prefs.getInt("cf_double_long2", 0) == 0))
                longFunctionIndex = 1;
            else if (AppSettings.isLongFunctionFor(prefs.getInt("cf_double_long2", 0), activityName))
                longFunctionIndex = 2;
            else if (DraWearService.ambientMode3 && activityName.equals("android.intent.action.VOICE_ASSIST") && (prefs.getInt("other_side", 0) == 1 || prefs.getInt("other_side", 0) == 2))
                longFunctionIndex = 3;
            else {
                for (int index = -2; index < shortcutCount; ++index) {
                    int func = AppSettings.getCustomFunction(DraWearService.ambientMode3, prefs, index);
                    // && binds tighter than ||, so the slot matches either by function code (slots
                    // below 4 are checked with code 0) or by a full link whose function is 7 or
                    // 101 and up (slot 3 needs none).
                    if (AppSettings.isLongFunctionFor(index < 4 ? 0 : func, activityName) || packageName.equals(prefs.getString("long_link0" + ((index == 3 && prefs.getInt("other_side", 0) > 4) ? "" : index), "")) && activityName.equals(prefs.getString("long_link1" + ((index == 3 && prefs.getInt("other_side", 0) > 4) ? "" : index), "")) && (index == 3 || func == 7 || func >= 101)) {
                        longFunctionIndex = index;
                        break;
                    }
                }
            }
            originalLongFunctionIndex = longFunctionIndex;
            // New Wear lists 7 slots. Older devices use the configured shortcut count.
            count = BubbleHelper.isNewWear ? 7 : ShortcutSettings.getShortcutCount(context, prefs);
            for (int i = -2; i < count; i++) {
                try {
                    int func = AppSettings.getCustomFunction(DraWearService.ambientMode3, prefs, i);
                    int name = 0;
                    // Each function code gets a fixed label; codes 7 and 101 to 103 use the stored
                    // app name. Fixed labels are cut before the first '(' and trimmed.
                    switch (func) {
                        case 0:
                            if (i == 1)
                                name = R.string.okBubble;
                            break;
                        case 1:
                            name = R.string.long_theater;
                            break;
                        case 2:
                            name = DraWearService.ambientMode3 || i == 4 || i == 5 ? R.string.timer_summary : R.string.long_drawer;
                            break;
                        case 3:
                            name = R.string.long_lock;
                            break;
                        case 4:
                            name = R.string.long_sun;
                            break;
                        case 6:
                            name = R.string.okBubble;
                            break;
                        case 7:
                        case 101:
                        case 102:
                        case 103:
                            loadedAppNames[i < 0 ? 9 - i : i] = prefs.getString("long_app_name" + i, null);
                            break;
                        case 8:
                            name = R.string.long_beep;
                            break;
                        case 10:
                            name = R.string.v1007_exitprimary_mode;
                            break;
                        default:
                            break;
                    }
                    if (name != 0)
                        loadedAppNames[i < 0 ? 9 - i : i] = getString(name).split("\\(")[0].trim();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // Slot 3's label comes from other_side: 0 means none, 1 or 2 the OK bubble, and
                // higher values the stored app name. Bit 4 counts only when that name exists.
                int v = prefs.getInt("other_side", 0) & (prefs.contains("long_app_name") ? 7 : 3);
                loadedAppNames[3] = v == 0 ? null : (v < 3 ? getString(R.string.okBubble) : prefs.getString("long_app_name", ""));
                // Labels longer than 16 characters are cut to 16 plus an ellipsis. Index 0 is
                // never filled.
                for (int i = 1; i < 12; ++i) {
                    if (loadedAppNames[i] != null && loadedAppNames[i].length() > 16)
                        loadedAppNames[i] = loadedAppNames[i].substring(0, 16) + "\u2026";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Always passes 12 entries, with values 0 to 9 followed by -1 and -2 so they line up
            // with loadedAppNames. Entries that do not apply on this device get icon 0.
            longFunctionSelector.setItemsWithLabels(new int[]{R.drawable.long_function0, BubbleHelper.isNewWear ? 0 : R.drawable.long_function, BubbleHelper.isNewWear ? 0 : R.drawable.long_function2, DraWearService.ambientMode3 ? R.drawable.flags : 0, R.drawable.drawer_1x, R.drawable.drawer_2x, count < 7 ? 0 : (BubbleHelper.isNewWear ? R.drawable.button3_function2 : R.drawable.button2_function), count < 8 ? 0 : R.drawable.button2_function2, count < 9 ? 0 : R.drawable.button3_function, count < 9 ? 0 : R.drawable.button3_function2, R.drawable.top_info, R.drawable.bottom_info},
                    new int[]{R.string.assigned_to_neither, R.string.assigned_to_1, R.string.assigned_to_2, prefs.getInt("edge", 1) != 1 ? R.string.quick_panel_right : R.string.quick_panel_left, R.string.timerWF, DraWearService.ambientMode3 ? R.string.double_tap_clock : R.string.timerAD, BubbleHelper.isNewWear ? R.string.double_press_top : R.string.press_button2, R.string.double_press_button2, R.string.press_button3, R.string.double_press_button3, R.string.v983_top_info_row, R.string.v983_bottom_info_row}, loadedAppNames, new Integer[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1, -2}, longFunctionIndex);
        }
    }

    /**
     * Looks for any bubble stored inside this folder. The drawer opener is skipped, since it is
     * always placed in a folder.
     */
    class FolderEmptyCheck extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            for (String s : prefs.getAll().keySet()) {
                if (s.startsWith("size.") && !s.endsWith("dyna.logix.bookmarkbubbles.OpenDrawerActivity")) {
                    // The folder part of a stored size: -34 gives 34 / 10 = 3. Favorites and
                    // archived sizes give 0 and can never match a folder.
                    int i = (int) -prefs.getFloat(s, 0);
                    if (i / 10 == folderId) {
                        return null;
                    }
                }
            }
            folderEmpty = true;
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Only an empty folder may be deleted. Otherwise the note row explains why it cannot
            // be.
            if (folderEmpty) {
                showDeleteButton();
            } else if (watchStub != null) {
                ((TextView) watchStub.findViewById(R.id.live_info_note)).setText(R.string.folder_not_empty2);
            }
        }
    }

    /**
     * Used as the executor for the complication provider lookup in reloadState.
     */
    class ThreadPerTaskExecutor implements Executor {
        @Override
        public void execute(Runnable r) {
            // Each task runs on a new thread, not on the calling thread.
            new Thread(r).start();
        }
    }
}
