/*
 * Builds and runs the watch settings page for one bubble page: the favorites page, the archive
 * page, or a single folder when a folder suffix arrives in the launch intent. getLayoutId reads
 * the intent and picks the preference keys. setupViews then fills the widgets from shared
 * preferences and wires listeners that write each change straight back to those preferences. Most
 * handlers end with notifyChanged, which either defers to the base activity or, for folders, saves
 * and opens a folder preview. Static fields on DraWearService carry ambient mode, screen size and
 * the live watch face, so some handlers push changes to the running face directly.
 */
package dyna.logix.bookmarkbubbles;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationHelperActivity;
import android.support.wearable.complications.ComplicationProviderInfo;
import android.support.wearable.complications.ProviderInfoRetriever;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import dyna.logix.bookmarkbubbles.shared.MessageListenerService;

import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.ToastCompat;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.wear.SettingsActivity;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Activity for the cloud layout, background and info-row settings. One instance serves favorites,
 * the main archive or a folder, chosen by favorites and folderSuffix. The static layout arrays are
 * parallel, and each holds 20 entries, one per layout button.
 */
public class SettingsCloud extends BaseSettingsActivity {
    /**
     * Layout buttons in on-screen order, and the index base for the arrays below. Index i of each
     * array describes the button layoutButtonIds[i].
     */
    public final static int[] layoutButtonIds = {R.id.fav1, R.id.fav2, R.id.fav3, R.id.fav4, R.id.fav5, R.id.fav6, R.id.fav7, R.id.fav8, R.id.fav11,
            R.id.fav9, R.id.fav10,
            R.id.arc1, R.id.arc4, R.id.arc5, R.id.arc7, R.id.arc6, R.id.arc9, R.id.arc11, R.id.arc13, R.id.arc12};
    /**
     * Icon for each layout button, passed to NagActivity when a locked layout is picked. The last
     * four entries reuse favorites drawables.
     */
    public final static int[] layoutIcons = {R.drawable.fav1, R.drawable.fav2, R.drawable.fav3, R.drawable.fav4, R.drawable.fav5, R.drawable.fav6,
            R.drawable.fav7, R.drawable.fav8, R.drawable.fav11,
            R.drawable.fav9, R.drawable.fav10,
            R.drawable.arc1, R.drawable.arc4, R.drawable.arc5, R.drawable.arc7, R.drawable.arc6, R.drawable.fav3, R.drawable.fav5,
            R.drawable.fav7, R.drawable.fav6};
    /**
     * Which layout buttons show the variance hint overlay when tapped (index 0 shows none).
     */
    public final static boolean[] layoutShowsHint = {false, true, false, false, false, false, true, false, true, true,
            true, true, true, true, true, true, true, true, true, false};
    /**
     * Archive layout buttons hidden on folder pages.
     */
    final static int[] archiveHiddenRowIds = {R.id.arc4, R.id.arc5, R.id.arc7, R.id.arc6};
    // layout type stored in prefs for each entry of layoutButtonIds
    public final static int[] layoutTypes = {1, 2, 3, 4, 5, 14, 17, 18, 19, 20, 21, 2, 9, 10, 15, 16, -3, -5, -17, -14};
    /**
     * Whether the labels checkbox is enabled for each layout. It is true only for types 9, 10, 15,
     * 16, -5 and -17.
     */
    public final static boolean[] labelsEnabledForLayout = {false, false, false, false, false, false, false, false, false,
            false, false,
            false, true, true, true, true, false, true, true, false};
    /**
     * Rows that only make sense without the big clock; updateRowVisibility hides them all while
     * the bigClockKey preference is true.
     */
    public final static int[] clockDependentRowIds = {R.id.spacing, R.id.bubbles, R.id.margin, R.id.margin_label,
            R.id.variance, R.id.variance_label, R.id.non_full_favs, R.id.lock, R.id.spacing_fullscreen, R.id.bubble};
    /**
     * The background complication chooser offers only large-image providers.
     */
    final static int[] supportedComplicationTypes = {ComplicationData.TYPE_LARGE_IMAGE};
    /**
     * Preference behind the big clock checkbox: "big_clock" under ambientMode3, otherwise
     * "merge_favs".
     */
    String bigClockKey;
    /**
     * Layout last passed through applyLayout; the margin bar uses it to pick its per-layout
     * preference key.
     */
    int currentLayout;
    int accentColor;
    private CheckBox labelsCheckBox;
    private CheckBox mergeCheckBox;
    private CheckBox sortCheckBox;
    /**
     * Per-page keys for the hollow and icons-only modes, set in getLayoutId. Folder pages get the
     * folder suffix appended.
     */
    private String alwaysHollowKey, noBubblesKey;
    private CheckBox lockCheckBox;
    /**
     * Working copy of the "complications" id set, built in bgColor and saved only when the
     * provider chooser returns OK.
     */
    private Set<String> complicationIds;
    /**
     * Id for the complication being added: one more than the largest id already in
     * complicationIds.
     */
    private int newComplicationId;
    private SeekBar marginSeekBar;
    private PrefSelector uniformAmbientSelector;
    private PrefSelector circleAmbientSelector;
    private String className = getClass().getSimpleName();
    boolean favorites = true;
    /**
     * True when the "edge" preference holds any value other than 1.
     */
    boolean edgeEnabled = false;
    /**
     * Portrait-shaped screen; applyLayout treats it as a text-ring layout whatever the chosen
     * layout is.
     */
    boolean tallScreen = false;
    /**
     * These three flags track which background source is active. updateAlphas draws the matching
     * button at full opacity and dims the others.
     */
    private boolean colorBackground = true;
    private boolean imageBackground = false;
    private boolean minuteColor = false;
    /**
     * Empty on the favorites and archive pages. Otherwise its first character is skipped and the
     * rest is parsed as the folder number.
     */
    String folderSuffix = "";
    /**
     * Looked up lazily on the first updateAmbientOptions call, together with the other two ambient
     * selectors.
     */
    private PrefSelector ambientSelector = null;
    /**
     * Info-edge views indexed by edge number minus one. applyLayout rewrites entry 1 to the bottom
     * view that suits the ambient mode.
     */
    final int[] edgeIds = {R.id.top, R.id.bottom, R.id.edge_1, R.id.edge_2, R.id.edge_3, R.id.edge_4};
    /**
     * State for the long-press hint. A switch to the color background sets it to 1, and a further
     * tap on the color opens the picker and moves it to 2. The next switch away from the color
     * then shows the long-press hint and resets it to 0.
     */
    int longPressState = 0;

    /**
     * Fills every widget from preferences and attaches the seek bar and long-press listeners.
     * Several later steps depend on earlier ones: marginSeekBar and the checkboxes must be found
     * before the first applyLayout call, and the edge listeners are attached after applyLayout has
     * fixed edgeIds[1].
     */
    @Override
    public void setupViews() {

        // Long-pressing either the color or the image button passes the color swatch view to
        // getColor, so both gestures edit the same background color.
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                getColor(findViewById(R.id.color));
                return true;
            }
        };
        findViewById(R.id.color).setOnLongClickListener(longClickListener);
        findViewById(R.id.image).setOnLongClickListener(longClickListener);

        accentColor = getResources().getColor(R.color.accentColor);
        ImageView icon = rootView.findViewById(R.id.icon);
        // The main pages use fixed icons and titles. A folder page shows its stored title, or the
        // folder label plus the folder number when no title is stored.
        if (folderSuffix.isEmpty()) {
            icon.setImageResource(favorites ? R.drawable.bce_favorite : R.drawable.bce_archive);
            ((TextView) rootView.findViewById(R.id.title)).setText(favorites ? R.string.pref_cloud_favorites : R.string.pref_cloud_archive);
        } else {
            ((TextView) rootView.findViewById(R.id.title)).setText("\uD83D\uDCC2" + prefs.getString("title" + folderSuffix,
                    getString(R.string.folder_label) + folderSuffix.substring(1)));
            // A folder may have its own PNG icon in the files directory. decodeFile returns null
            // when the file is missing or unreadable, and that leads to the fallback below.
            Bitmap bitmap = BitmapFactory.decodeFile(getFilesDir() + "/wear_" + folderSuffix + ".png");
            if (bitmap == null) {
                // Fallback folder icon inside a colored circle. The color comes from the folder's
                // "color." preference, or colorForIndex of the folder number, and the OR forces
                // the alpha byte to opaque.
                icon.setImageResource(R.drawable.folder_folder);
                int pad = getResources().getDimensionPixelSize(R.dimen.icon_padding);
                icon.setPadding(pad, pad, pad, pad);
                icon.setBackgroundResource(R.drawable.edit_circle);
                ((GradientDrawable) icon.getBackground()).setColor(prefs.getInt("color." + folderSuffix,
                        BubbleHelper.colorForIndex(Integer.parseInt(folderSuffix.substring(1)))) | 0xFF000000);
            } else {
                // When a folder image exists, the complication button is reused as the "use folder
                // image as background" choice. A bg_image_arc value of -1 marks that choice, as
                // written in bgColor.
                icon.setImageBitmap(bitmap);
                ((ImageView) rootView.findViewById(R.id.complication)).setImageResource(R.drawable.ic_image);
                rootView.findViewById(R.id.complication).setVisibility(View.VISIBLE);
                imageBackground = BubbleHelper.getIntWithSuffix(prefs, "bg_image_arc", folderSuffix, 0) == -1;
            }
            ((ImageView) rootView.findViewById(R.id.image)).setImageResource(R.drawable.ic_archive);
        }
        // Shows only the section for the current page kind. Folder pages count as archive because
        // favorites is false.
        rootView.findViewById(favorites ? R.id.favorites : R.id.archive).setVisibility(View.VISIBLE);

        // The live info hint checkbox appears only under ambientMode3 or with real_clock on. Its
        // key suffix is the folder suffix for favorites and folders, and "_arc" for the main
        // archive.
        if (DraWearService.ambientMode3 || prefs.getBoolean("real_clock", true)) {
            CheckBox ck = rootView.findViewById(R.id.live_info_hint);
            ck.setVisibility(View.VISIBLE);
            ck.setChecked(BubbleHelper.getBoolWithSuffix(prefs, "liveinfohints",
                    favorites || !folderSuffix.isEmpty() ? folderSuffix : "_arc", false));
        }
        // The image button appears only when the page's background PNG exists; folder pages check
        // the archive file.
        rootView.findViewById(R.id.image).setVisibility(new File(getFilesDir(),
                favorites ? "bg_fav.png" : "bg_arc.png").exists() ? View.VISIBLE : View.GONE);

        // With ambientMode3 the checkbox toggles the big clock; otherwise it merges favorites, and
        // the text is switched further down.
        bigClockKey = DraWearService.ambientMode3 ? "big_clock" : "merge_favs";
        boolean mergeFav = prefs.getBoolean(bigClockKey, false);

        ImageView iv = rootView.findViewById(R.id.clock);
        // On favorites the clock button selects the minute-color background. The complication
        // button needs ambientMode3 and the complication-data permission.
        if (favorites) {
            updateAmbientOptions();
            // The favorites term is always true inside this branch; the check comes down to
            // ambient mode and the granted permission.
            boolean legalComplications = favorites && DraWearService.ambientMode3 && ContextCompat.checkSelfPermission(context,
                    "com.google.android.wearable.permission.RECEIVE_COMPLICATION_DATA") == PackageManager.PERMISSION_GRANTED;
            iv.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.complication).setVisibility(legalComplications ? View.VISIBLE : View.GONE);
            lockCheckBox = rootView.findViewById(R.id.lock);
            // The lock is stored as a float, and any value above 0 counts as locked (toggleLock
            // writes 1 or 0).
            lockCheckBox.setChecked(prefs.getFloat("size.lock_bubble", 0) > 0);
            minuteColor = prefs.getBoolean("minute_color", false);
        } else if (folderSuffix.isEmpty() &&
                new File(getFilesDir(), mergeFav ? "bg_arc.png" : "bg_fav.png").exists()) {
            // Main archive page: the clock button offers the background of the other page, shown
            // with the favorites icon. It appears only when that background file exists, checking
            // bg_arc.png when favorites are merged.
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(R.drawable.pref_favorites);
            // For the archive, a zero alpha byte in bg_archive encodes the minute-color choice.
            // bgColor clears or restores that byte.
            minuteColor = Color.alpha(prefs.getInt("bg_archive", 0xFF000000)) == 0;
        }
        // A bg_image value of 0 means a plain color background. bgColor writes 1 for an image, and
        // folders use -1 for their own image.
        colorBackground = 0 == BubbleHelper.getIntWithSuffix(prefs, favorites ? "bg_image_fav" : "bg_image_arc", folderSuffix, 0);

        // On the main pages a complication background counts only on favorites under ambientMode3,
        // when no plain color is chosen and complication_bg holds an id other than -1.
        if (folderSuffix.isEmpty()) {
            imageBackground =
                    DraWearService.ambientMode3 && (favorites && !colorBackground && prefs.getInt("complication_bg", -1) != -1);
        }
        // Runs after all three background flags are set, so the button opacities match the stored
        // choice; false skips the watch face refresh.
        updateAlphas(false);

        marginSeekBar = rootView.findViewById(R.id.margin);
        labelsCheckBox = rootView.findViewById(R.id.labels);
        sortCheckBox = rootView.findViewById(R.id.sort);
        mergeCheckBox = rootView.findViewById(R.id.merge);
        if (favorites) {
            rootView.findViewById(R.id.bigClock).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.lock).setVisibility(View.VISIBLE);
            if (!DraWearService.ambientMode3) {
                ((CheckBox) rootView.findViewById(R.id.bigClock)).setText(R.string.mergeFavs);
            }
            ((CheckBox) rootView.findViewById(R.id.bigClock)).setChecked(mergeFav);
            // updateRowVisibility also calls applyLayoutFromPrefs, so favorites get their layout
            // applied twice; this is harmless because applyLayout only sets widget state.
            updateRowVisibility();
        } else if (!folderSuffix.isEmpty()) {
            // Folder pages hide the archive layouts listed in archiveHiddenRowIds.
            for (int id : archiveHiddenRowIds) {
                rootView.findViewById(id).setVisibility(View.GONE);
            }
        }

        updateModeButtons();
        applyLayoutFromPrefs();
        // Refreshes the cached screen size before the spacing range and default are taken from it.
        DraWearService.cacheScreenSize(context);
        final SeekBar spacingBar = rootView.findViewById(R.id.spacing);
        // The spacing range scales with screen height. For a 454 px tall screen the maximum is 56
        // and the default gap is 15.
        spacingBar.setMax(DraWearService.screenSize.y / 8);
        spacingBar.setProgress(BubbleHelper.getIntWithSuffix(prefs,
                favorites ? "cf_gap_fav" : "cf_gap_arc", folderSuffix, DraWearService.screenSize.y / 29));
        spacingBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The ternary binds before the concatenation, so favorites write plain
                // "cf_gap_fav" and archive pages write "cf_gap_arc" plus the suffix. Each change
                // also removes the stored "circles" entry for the suffix.
                prefs.edit().putInt(favorites ? "cf_gap_fav" : "cf_gap_arc" + folderSuffix, progress).
                        remove("circles" + folderSuffix).
                        apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Dragging only writes preferences; the change is announced once, when the finger
                // lifts.
                notifyChanged();
            }
        });

        final SeekBar varianceBar = rootView.findViewById(R.id.variance);
        // Variance is stored inverted, as 5 minus the bar position. The default stored value 2
        // shows as progress 3, and the listener applies the same 5 - progress when saving.
        varianceBar.setProgress(5 - BubbleHelper.getIntWithSuffix(prefs,
                favorites ? "cf_size_variance" : "cf_size_variance_arc", folderSuffix, 2));
        varianceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.edit().putInt(
                        favorites ? "cf_size_variance" : "cf_size_variance_arc" + folderSuffix, 5 - progress)
                        .apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                notifyChanged();
            }
        });

        marginSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Favorites keep one margin per layout via marginKey(currentLayout), so the value
                // follows the active layout. Archive pages store a single margin per suffix.
                prefs.edit().
                        putInt(favorites ? SharedUtils.marginKey(currentLayout) :
                                "cf_margin_arc" + folderSuffix, progress)
                        .remove("circles" + folderSuffix)
                        .apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                notifyChanged();
            }
        });
        // Shared by the label touch listener and the edge long-press debounce below.
        final Handler handler = new Handler();
        try {
            View.OnTouchListener st = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Both labels share one listener. The boolean tells handleSeekTouch whether
                    // the touch came from the margin label rather than the spacing label.
                    return handleSeekTouch(
                            handler, view, event, spacingBar, marginSeekBar, view.getId() == R.id.margin_label, null, null);
                }
            };
            rootView.findViewById(R.id.margin_label).setOnTouchListener(st);
            rootView.findViewById(R.id.spacing_fullscreen).setOnTouchListener(st);
        } catch (Exception e) {
        }

        ((CheckBox) rootView.findViewById(R.id.freeze)).setChecked(
                BubbleHelper.getBoolWithSuffix(prefs,
                        favorites ? "freeze_favorites" : "freeze_archive", folderSuffix, false));
        // The custom-layout button (fav1) is hidden while custom_layout holds fewer than 3
        // characters. Freeze is offered while auto layout is on or either stored string is that
        // short.
        if (favorites) {
            if (prefs.getString("custom_layout", "").length() < 3) {
                rootView.findViewById(R.id.fav1).setVisibility(View.GONE);
            }
            rootView.findViewById(R.id.freeze).setVisibility(
                    prefs.getBoolean("auto_layout", true) ||
                            (prefs.getString("custom_layout", "").length() < 3) ||
                            (prefs.getString("favorites", "").length() < 3)
                            ? View.VISIBLE : View.GONE);
            // the alpha byte of cf_uniform_color marks uniform coloring as enabled
            boolean uniform = (prefs.getInt("cf_uniform_color", 0xFF_FF_FF)
                    & ~0xFF_FF_FF) != 0;
            ((CheckBox) rootView.findViewById(R.id.cbIsUniform)).setChecked(uniform);
            // Uniform coloring replaces per-bubble text colors, so the text color control is
            // hidden while it is on.
            updateTextColorVisibility(uniform);

            updateInfoColors();
        }
        // Text color offset stored as 0 upward with a default of 32; the running service gets
        // progress minus 32. A position of 40 gives an offset of +8, and the default gives 0.
        SeekBar textGhost = rootView.findViewById(R.id.text_color);
        textGhost.setProgress(prefs.getInt("cf_text_color", 32));
        textGhost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.edit().putInt("cf_text_color", progress).apply();
                // Updates the live service so the new offset shows while the bar is still being
                // dragged.
                DraWearService service = DraWearService.instance2;
                if (service != null) {
                    service.settings.textColorOffset = progress - 32;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the bubble layout is recomputed, but only when a watch face state
                // with bubbles exists.
                if (DraWearService.watchFaceState != null && DraWearService.watchFaceState.bubbles != null) {
                    DraWearService.watchFaceState.computeBubbleLayout();
                }
                notifyChanged();
                // Under ambientMode3 the complication card is rebuilt too, only for main pages and
                // only when the service has a card view.
                if (DraWearService.ambientMode3) {
                    DraWearService service = DraWearService.instance2;
                    if (service != null && service.cardView != null && folderSuffix.isEmpty()) {
                        DraWearService.instance2.updateComplicationCard(false, -1, null);
                    }
                }
            }
        });
        // Long-press toggles an info edge on or off. Edges 1 and 2 are free, while 3 to 6 need pro
        // access and otherwise show the pro prompt.
        View.OnLongClickListener edgeNoticer = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int id = view.getId();
                for (int edge = 1; edge <= 6; edge++) {
                    if (id == edgeIds[edge - 1]) {
                        if (edge > 2 && !SettingsActivity.hasProAccess(context)) {
                            SettingsActivity.showProPrompt(context);
                            return true;
                        }
                        // toggle the alpha byte to switch the info color on or off
                        prefs.edit()
                                .putInt("info_color" + edge,
                                        0xFF_000000 ^ prefs.getInt("info_color" + edge, AppSettings.defaultColors[edge - 1]))
                                .apply();
                        // The face redraws at once; removeCallbacks plus postDelayed means
                        // notifyChanged runs only 3 seconds after the last of several quick
                        // long-presses.
                        updateInfoColors();
                        refreshWatchFace();
                        handler.removeCallbacks(refreshRunnable);
                        handler.postDelayed(refreshRunnable, 3000);
                        return true;
                    }
                }
                // Views not in edgeIds are not consumed, so their normal click handling still
                // runs.
                return false;
            }
        };
        for (int edge = 1; edge <= 6; edge++) {
            rootView.findViewById(edgeIds[edge - 1]).setOnLongClickListener(edgeNoticer);
        }
    }

    /**
     * Highlights the active bubble mode button. Each flag falls back from the page key to "_arc"
     * and then to the global key, so a folder without its own value inherits archive, then
     * favorites settings. The bubbles button is active only when neither hollow nor icons is set.
     */
    private void updateModeButtons() {
        View v = rootView.findViewById(R.id.mode_bubbles);
        v.setBackgroundResource(
                prefs.getBoolean(noBubblesKey,
                        prefs.getBoolean("no_bubbles_arc",
                                prefs.getBoolean("no_bubbles", false)))
                        ||
                        prefs.getBoolean(alwaysHollowKey,
                                prefs.getBoolean("always_hollow_arc",
                                        prefs.getBoolean("always_hollow", false)))
                        ? R.drawable.ripple : R.color.accentColor);

        v = rootView.findViewById(R.id.mode_hollow);
        v.setBackgroundResource(
                prefs.getBoolean(alwaysHollowKey,
                        prefs.getBoolean("always_hollow_arc",
                                prefs.getBoolean("always_hollow", false)))
                        ? R.color.accentColor : R.drawable.ripple);

        v = rootView.findViewById(R.id.mode_icons);
        v.setBackgroundResource(
                prefs.getBoolean(noBubblesKey,
                        prefs.getBoolean("no_bubbles_arc",
                                prefs.getBoolean("no_bubbles", false)))
                        ? R.color.accentColor : R.drawable.ripple);
    }

    /**
     * Looks up which provider now fills newComplicationId on the bubble watch face. If one is
     * found, it resets the bgupdate counters and records the provider name. The callback runs on a
     * fresh thread from ThreadExecutor and releases the retriever whether or not info arrived.
     */
    private void setupComplication() {
        final ProviderInfoRetriever session = new ProviderInfoRetriever(context, new ThreadExecutor());
        session.init();
        ProviderInfoRetriever.OnProviderInfoReceivedCallback c = new ProviderInfoRetriever.OnProviderInfoReceivedCallback() {
            @Override
            public void onProviderInfoReceived(int id, ComplicationProviderInfo providerInfo) {
                if (providerInfo != null) {
                    try {
                        prefs.edit()
                                .putLong("bgupdate_count", 0)
                                .putLong("bgupdate_start", System.currentTimeMillis())
                                .putString("bgupdate_name", providerInfo.providerName)
                                .apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    session.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        session.retrieveProviderInfo(c, new ComponentName(context, BubbleWatchFaceService.class), newComplicationId);
    }

    /**
     * Highlights the button for a layout type and sets the dependent controls, returning the value
     * to store. Layout 18 with cf_round_split == 1 is shown as 19, and 19 is returned as 18.
     * Selecting 19 therefore stores 18 with the split flag 1, and reloading maps it back to 19 and
     * the fav11 button.
     */
    private int applyLayout(int layout) {
        if (layout == 18 &&
                prefs.getInt("cf_round_split", 0) == 1) {
            layout = 19;
        }
        currentLayout = layout;
        // Favorites default to cf_margin (8 when unset). Archive pages default to the margin of
        // the current favorites layout, then cf_margin, then 8.
        marginSeekBar.setProgress(BubbleHelper.getIntWithSuffix(prefs,
                favorites ? SharedUtils.marginKey(layout) : "cf_margin_arc",
                folderSuffix, favorites ? prefs.getInt("cf_margin", 8) :
                        prefs.getInt(SharedUtils.marginKey(prefs.getInt("cf_fav_layout", 2)), prefs.getInt("cf_margin", 8))));
        // Every button is visited: matches get the accent color and the rest get the ripple. Type
        // 2 appears twice (fav2 and arc1), so both light up, and the later match sets the checkbox
        // state last.
        for (int i = 0; i < layoutTypes.length; i++) {
            if (layout == layoutTypes[i]) {
                rootView.findViewById(layoutButtonIds[i]).setBackgroundColor(accentColor);
                labelsCheckBox.setEnabled(labelsEnabledForLayout[i]);
                labelsCheckBox.setChecked(labelsEnabledForLayout[i] && BubbleHelper.getIntWithSuffix(prefs,
                        "cf_archive_labels", folderSuffix, 0) > 0);

                // Sort is offered for the last six entries, indices 14 to 19, which are types 15,
                // 16, -3, -5, -17 and -14.
                sortCheckBox.setVisibility(i >= labelsEnabledForLayout.length - 6 ? View.VISIBLE : View.GONE);
                sortCheckBox.setChecked(BubbleHelper.getIntWithSuffix(prefs,
                        "cf_sort_archive", folderSuffix, 0) == 1);

                if (folderSuffix.isEmpty()) {
                    // Merge pages applies only to the negative types and only on the main archive;
                    // its default when unset is on.
                    mergeCheckBox.setVisibility(layoutTypes[i] < 0 ? View.VISIBLE : View.GONE);
                    mergeCheckBox.setChecked(1 == prefs.getInt("cf_merge_pages", 1));
                }
                // Text-ring layouts show the top and bottom text edges. These are tall screens,
                // layouts 1, 18, 19 and 20, or the big clock under ambientMode3.
                boolean isTextRing = tallScreen || layout == 18 ||
                        layout == 19 ||
                        layout == 20 ||
                        layout == 1 || (prefs.getBoolean(bigClockKey, false) && DraWearService.ambientMode3);
                findViewById(R.id.info_rows).setVisibility(
                        DraWearService.ambientMode3 || isTextRing ? View.VISIBLE : View.GONE);
                // Two alternative bottom views exist. edgeIds[1] is pointed at the one for the
                // current ambient mode, and the other is hidden, so later listeners and
                // updateInfoColors use the right view.
                edgeIds[1] = DraWearService.ambientMode3 ? R.id.bottom : R.id.bottom2;
                findViewById(DraWearService.ambientMode3 ? R.id.bottom2 : R.id.bottom).setVisibility(View.GONE);
                for (int edge = 1; edge <= 6; edge++) {
                    // Edges 1 and 2 follow isTextRing, and edges 3 to 6 are shown only under
                    // ambientMode3.
                    findViewById(edgeIds[edge - 1]).setVisibility((edge < 3 ? isTextRing : DraWearService.ambientMode3) ? View.VISIBLE : View.GONE);
                }
                CheckBox ck = findViewById(R.id.cbSplitByWeight);
                // One checkbox serves two flags in cf_smart_auto_layout_options. For layout 20 it
                // reads "hands over bubbles" and is checked when bit 2 is clear. For layout 19 it
                // reads "split by weight" and is checked when bit 1 is set.
                boolean canSplit = layout == 19 || layout == 20;
                ck.setVisibility(canSplit ? View.VISIBLE : View.GONE);
                if (canSplit) {
                    ck.setText(layout == 20 ? R.string.v991_hands_over_bubbles : R.string.v989_split_by_weight);
                    ((CheckBox) rootView.findViewById(R.id.cbSplitByWeight)).setChecked(layout == 20 ?
                            (prefs.getInt("cf_smart_auto_layout_options", 0) & 2) == 0 :
                            (prefs.getInt("cf_smart_auto_layout_options", 0) & 1) != 0);
                    // Only 19 and 20 update lastLayout, which tells splitByWeight which bit the
                    // checkbox controls.
                    lastLayout = layout;
                }
            } else {
                rootView.findViewById(layoutButtonIds[i]).setBackgroundResource(R.drawable.ripple);
            }
        }
        // the split variant is stored as the plain layout
        if (layout == 19) {
            // Keeps the split variant from being written as its own layout; cf_round_split carries
            // that difference.
            return 18;
        }
        return layout;
    }

    /**
     * Favorites with auto layout off always show the custom layout (type 1). Otherwise the stored
     * layout is used, defaulting to 2 for favorites and folders and to 9 for the main archive.
     */
    private void applyLayoutFromPrefs() {
        applyLayout(favorites && !prefs.getBoolean("auto_layout", true) ?
                1 :
                prefs.getInt(favorites ? "cf_fav_layout" : "cf_arc_layout" + folderSuffix,
                        favorites || !folderSuffix.isEmpty() ? 2 : 9));
    }

    /**
     * An edge with a nonzero alpha byte in its info_color is drawn as selected; an unset edge uses
     * its entry in defaultColors.
     */
    private void updateInfoColors() {
        if (favorites) {
            for (int i = 1; i <= 6; i++) {
                rootView.findViewById(edgeIds[i - 1]).setBackgroundResource(
                        Color.alpha(prefs.getInt("info_color" + i, AppSettings.defaultColors[i - 1])) > 0 ?
                                R.drawable.ripple_selected_circle : R.drawable.ripple);
            }
        }
    }

    /**
     * Re-runs the watch face startup so changes show at once. If that throws for any reason,
     * including no watch face state, bubbleAngles is set to null instead.
     */
    private void refreshWatchFace() {
        try {
            DraWearService.watchFaceState.startupRunnable.run();
        } catch (Exception e) {
            DraWearService.bubbleAngles = null;
        }
    }

    /**
     * Fills the shared theme pack cache off the main thread; it runs only while the cache is still
     * null.
     */
    class LoadClockTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            if (SettingsActivity.themePackCache == null) {
                SettingsActivity.themePackCache = SettingsClock.isThemePackInstalled(context, "14");
            }
            return null;
        }
    }

    /**
     * Rebuilds the three ambient selectors from preferences. Without ambientMode3 all of them,
     * plus the ambient uniform color, are hidden. Otherwise the main selector's item list and
     * selection are rederived from ambient_mode, oled and full_clock_ambient, the same flags that
     * ambient() writes.
     */
    private void updateAmbientOptions() {
        if (ambientSelector == null) {
            ambientSelector = rootView.findViewById(R.id.ambient_wf);
            uniformAmbientSelector = rootView.findViewById(R.id.ambient);
            circleAmbientSelector = rootView.findViewById(R.id.ambient_hollow);
        }
        if (!DraWearService.ambientMode3) {
            ambientSelector.setVisibility(View.GONE);
            uniformAmbientSelector.setVisibility(View.GONE);
            circleAmbientSelector.setVisibility(View.GONE);
            rootView.findViewById(R.id.colorUniformAmb).setVisibility(View.GONE);
            return;
        }
        boolean showUniColorAmb = (prefs.getInt("cf_uniform_color", 0xFF_FF_FF)
                & ~0xFF_FF_FF) != 0;
        // Because && binds tighter than ||, the circle choice shows when the full clock and big
        // clock are off and either oled is on or bubbles are neither hidden nor hollow with
        // ambient_mode on.
        if (!prefs.getBoolean("full_clock_ambient", false) &&
                !prefs.getBoolean("big_clock", false) &&
                (prefs.getBoolean("oled", false) || !prefs.getBoolean("no_bubbles", false) &&
                        !prefs.getBoolean("always_hollow", false) && prefs.getBoolean("ambient_mode", true))) {
            circleAmbientSelector.setVisibility(View.VISIBLE);
            circleAmbientSelector.initFromPrefsDefault(
                    new int[]{R.drawable.pref_circle, R.drawable.pref_no_circle},
                    new int[]{R.string.pref_with_circle, R.string.pref_without_circle},
                    new Object[]{false, true}, prefs, "no_bubbles_amb", false);
        } else {
            circleAmbientSelector.setVisibility(View.GONE);
        }
        // The uniform ambient choice exists only while uniform coloring is on (alpha byte set).
        // Option 4 means a separate ambient uniform color, which shows its color swatch.
        if ((prefs.getInt("cf_uniform_color", 0xFF_FF_FF)
                & ~0xFF_FF_FF) != 0) {
            uniformAmbientSelector.initFromPrefsDefault(
                    new int[]{R.drawable.pref_off, R.drawable.pref_battery, R.drawable.steps,
                            R.drawable.pref_weather, R.drawable.ic_color},
                    new int[]{R.string.not_uniform, R.string.all_watch_battery, R.string.all_steps,
                            R.string.all_weather, R.string.uniform_color},
                    new Object[]{0, 1, 2, 3, 4}, prefs, "cf_uniform_amb_type",
                    4);
            uniformAmbientSelector.setVisibility(View.VISIBLE);
            showUniColorAmb = (Integer) uniformAmbientSelector.getSelected() == 4;
        } else {
            uniformAmbientSelector.setVisibility(View.GONE);
            showUniColorAmb = false;
        }
        rootView.findViewById(R.id.colorUniformAmb).setVisibility(showUniColorAmb ? View.VISIBLE : View.GONE);
        // make the right icon show for the right prefs
        int value;
        int icon;
        // Hollow and icons-only modes have no filled ambient look, so the filled item is left out
        // and the hollow icon stands for that case.
        if (prefs.getBoolean("always_hollow", false) || prefs.getBoolean("no_bubbles", false)) {
            ambientSelector.setItems(
                    new int[]{R.drawable.pref_hollow, R.drawable.pref_selective, R.drawable.ic_clock},
                    new int[]{R.string.pref_amb_hollow, R.string.pref_amb_selective, R.string.bigClock},
                    new Integer[]{R.drawable.pref_hollow, R.drawable.pref_selective, R.drawable.ic_clock},
                    R.drawable.pref_hollow);
            icon = R.drawable.pref_hollow;
        } else {
            ambientSelector.setItems(
                    new int[]{R.drawable.pref_filled, R.drawable.pref_hollow, R.drawable.pref_selective, R.drawable.ic_clock},
                    new int[]{R.string.pref_amb_full, R.string.pref_amb_hollow, R.string.pref_amb_selective, R.string.bigClock},
                    new Integer[]{R.drawable.pref_filled, R.drawable.pref_hollow, R.drawable.pref_selective, R.drawable.ic_clock},
                    R.drawable.pref_filled);
            icon = R.drawable.pref_filled;
        }
        // Reverse of ambient(): ambient_mode without oled is hollow, and oled without the full
        // clock is selective. With neither flag it is the filled or hollow icon chosen above, and
        // otherwise the clock.
        if (prefs.getBoolean("ambient_mode", true) && !prefs.getBoolean("oled", false)) {
            value = R.drawable.pref_hollow;
        } else if (prefs.getBoolean("oled", false) && !prefs.getBoolean("full_clock_ambient", false)) {
            value = R.drawable.pref_selective;
        } else if (!prefs.getBoolean("full_clock_ambient", false)) {
            value = icon;
        } else {
            value = R.drawable.ic_clock;
        }
        ambientSelector.setSelected(value);
    }

    /**
     * Defaults to 2 until applyLayout shows layout 19 or 20.
     */
    int lastLayout = 2;

    /**
     * Reads the launch intent: no intent or no extra means favorites, and a "folders" extra
     * supplies the folder suffix. It then sets the page-specific keys and the three parallel color
     * arrays. Index i of colorViewIds, colorPrefKeys and colorDefaults describes one color swatch.
     */
    @Override
    int getLayoutId() {
        final Intent intent = getIntent();
        favorites = null == intent || intent.getBooleanExtra("favorites", true);
        folderSuffix = intent != null && intent.hasExtra("folders") ?
                intent.getStringExtra("folders") : "";

        alwaysHollowKey = favorites ? "always_hollow" : "always_hollow_arc" + folderSuffix;
        noBubblesKey = favorites ? "no_bubbles" : "no_bubbles_arc" + folderSuffix;
        selectedIndex = 0;
        colorViewIds = new int[]{R.id.color, R.id.colorLabel, R.id.colorUniform, R.id.colorUniformAmb};
        colorPrefKeys = new String[]{
                favorites ? "bg_favorites" : "bg_archive" + folderSuffix,
                "cf_label_color" + folderSuffix,
                "cf_uniform_color",
                "cf_uniform_color_amb"};
        // The archive background default is the stored bg_archive value for the suffix. The
        // uniform defaults carry a zero alpha byte, which means uniform coloring is off.
        colorDefaults = new int[]{favorites ? 0xFF000000 : BubbleHelper.getIntWithSuffix(prefs,
                "bg_archive", folderSuffix, 0xFF000000),
                BubbleHelper.getIntWithSuffix(prefs,
                        "cf_label_color", folderSuffix, 0xFFFFFFFF), 0xFF_FF_FF, 0xFF_FF_FF};

        edgeEnabled = prefs.getInt("edge", 1) != 1;
        // Compares the cached screen height and width.
        tallScreen = DraWearService.screenSize.y > DraWearService.screenSize.x;
        return R.layout.setup_cloud_main;
    }

    @Override
    void notifyChanged() {
        // Main pages use the base behavior. Folder pages act only while sharedCheck is ticked:
        // they save, then open a preview of the folder by number.
        if (folderSuffix.isEmpty()) {
            super.notifyChanged();
        } else if (sharedCheck.isChecked()) {
            saveChanges();
            startActivity(new Intent(this, FolderActivity.class)
                    .putExtra("folders", Integer.parseInt(folderSuffix.substring(1)))
                    .putExtra("preview", true));
        }
    }

    /**
     * Result of the background complication chooser started in bgColor. Only on OK are the new id
     * set and complication_bg saved, and the complication becomes the background in place of the
     * minute color. Any other result, including a cancelled chooser, goes to the base class and
     * leaves both untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 7172: complication provider chooser started from bgColor
        if (requestCode == 7172 && resultCode == RESULT_OK) {
            prefs.edit().putStringSet("complications", complicationIds).apply();
            imageBackground = true;
            minuteColor = false;
            prefs.edit()
                    .putInt("complication_bg", newComplicationId)
                    .putBoolean("minute_color", false)
                    .apply();

            setupComplication();

            // true forces a watch face refresh so the complication background shows at once.
            updateAlphas(true);
            notifyChanged();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Recomputes the next update times on leaving the page, but only with tiles enabled or without
     * ambientMode3.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Tiles are refreshed only when tiles are on or without ambientMode3.
        if (prefs.getBoolean("wear4tiles", AppSettings.defaultWear4Tiles)
                || !DraWearService.ambientMode3) {
            MessageListenerService.updateNextUpdateTimes(context, prefs, 1);
        }
    }

    /**
     * Rebuilds the ambient options and edge highlights on return, since the edge settings screens
     * opened from this page may have changed them. This is skipped while rootView is null.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (SettingsActivity.themePackCache == null) {
            new LoadClockTask().execute();
        }
        if (favorites && rootView != null) {
            updateAmbientOptions();
            updateInfoColors();
        }
    }

    /**
     * Maps the chosen ambient look to three flags. For example, selective gives ambient_mode
     * false, oled true and full_clock_ambient false; the clock sets both oled and
     * full_clock_ambient.
     */
    public void ambient(View view) {
        if (ambientSelector.showDialog()) {
            int selected = (Integer) ambientSelector.getSelected();
            prefs.edit()
                    .putBoolean("ambient_mode", selected == R.drawable.pref_hollow)
                    .putBoolean("oled", selected == R.drawable.pref_selective || selected == R.drawable.ic_clock)
                    .putBoolean("full_clock_ambient", selected == R.drawable.ic_clock)
                    .apply();
            updateAmbientOptions();
            changed = true;
            // Choosing selective also posts a throttled notice about the clock-only face.
            if (selected == R.drawable.pref_selective) {
                DraWearService.notifyThrottled(context, R.string.wf_clockonly_on, 1, R.drawable.pref_selective);
            }
        }
    }

    /**
     * The selector stores its own preference ("no_bubbles_amb"); here the page is only marked
     * changed.
     */
    public void ambientCircle(View view) {
        if (circleAmbientSelector.showDialog()) {
            changed = true;
        }
    }

    /**
     * Shows the ambient uniform color swatch only when option 4 is picked.
     */
    public void ambientUniColor(View view) {
        if (uniformAmbientSelector.showDialog()) {
            rootView.findViewById(R.id.colorUniformAmb).setVisibility(
                    (Integer) uniformAmbientSelector.getSelected() == 4 ?
                            View.VISIBLE : View.GONE);
            changed = true;
        }
    }

    /**
     * Handles the four background buttons: clock (minute color), complication, color and image.
     * complicationIds starts as a copy of the saved set without the current background
     * complication, so switching away drops that id. The final branch swaps color and image;
     * tapping the already active one opens the color picker instead.
     */
    public void bgColor(View view) {
        setResultCode(20);
        int id = view.getId();
        complicationIds = new HashSet<>(prefs.getStringSet("complications", new HashSet<>()));
        complicationIds.remove("" + prefs.getInt("complication_bg", -1));
        boolean wasImageBackground = false;

        if (id == R.id.clock) {
            if (favorites) {
                // Each tap on the favorites clock flips between the solid and the other minute
                // color mode. updateAlphas then draws the matching minute4 or minute background.
                DraWearService.minuteColorMode = !prefs.getBoolean("minute_color_solid", false);
                wasImageBackground = imageBackground;
                imageBackground = false;
                minuteColor = true;
                prefs.edit()
                        .putBoolean("minute_color", true)
                        .putInt("complication_bg", -1)
                        .putStringSet("complications", complicationIds)
                        .putBoolean("minute_color_solid", DraWearService.minuteColorMode)
                        .apply();
                DraWearService.notifyThrottled(context, R.string.wf_minute_color, 0, R.drawable.pref_clock);
            } else {
                // Archive: clearing the alpha byte of bg_archive selects the minute-color
                // background while keeping its RGB.
                prefs.edit()
                        .putInt("bg_archive", prefs.getInt("bg_archive", 0xFF000000)
                                & 0xFFFFFF)
                        .apply();
                minuteColor = true;
                DraWearService.notifyThrottled(context, R.string.v988_stationary, 3500, R.drawable.pref_favorites);
            }
        } else if (id == R.id.complication) {
            if (folderSuffix.isEmpty()) {
                // The count excludes the current background complication. A second complication
                // needs bubble_resizer, and otherwise only a toast appears.
                if (complicationIds.size() > 0 && !prefs.getBoolean("bubble_resizer", false)) {
                    ToastCompat.makeTextResource(this, R.string.not_pro, 1).show();
                } else {
                    // The new id is the largest saved id plus one: {"1","4"} gives 5, and an empty
                    // set gives 1.
                    newComplicationId = 0;
                    for (String sID : complicationIds) {
                        int id0 = Integer.parseInt(sID);
                        if (id0 > newComplicationId) {
                            newComplicationId = id0;
                        }
                    }
                    newComplicationId++;

                    complicationIds.add("" + newComplicationId);

                    // Request code 7172 routes the chooser result to onActivityResult.
                    startActivityForResult(ComplicationHelperActivity.createProviderChooserHelperIntent(context,
                            new ComponentName(
                                    getApplicationContext(), BubbleWatchFaceService.class),
                            newComplicationId, supportedComplicationTypes), 7172);
                }
                return;
            } else {
                // On folders the complication button means "use the folder image", stored as -1 in
                // bg_image_arc plus suffix.
                imageBackground = true;
                prefs.edit().putInt("bg_image_arc" + folderSuffix, -1).apply();
            }
        } else if ((minuteColor || imageBackground || colorBackground != (id == R.id.color))) {
            if (minuteColor) {
                if (favorites) {
                    prefs.edit().putBoolean("minute_color",
                            DraWearService.minuteColorMode = false).apply();
                } else if (folderSuffix.isEmpty()) {
                    // Restores the opaque alpha byte that the archive clock choice cleared.
                    prefs.edit().putInt("bg_archive", 0xFF000000 |
                            prefs.getInt("bg_archive", 0xFF000000)).apply();
                    minuteColor = false;
                }
            }
            colorBackground = id == R.id.color;
            if (colorBackground) {
                longPressState = 1;
            }
            if (longPressState == 2) {
                DraWearService.notifyThrottled(context, R.string.long_press_background_icon, 1, R.drawable.ic_image);
                longPressState = 0;
            }
            wasImageBackground = imageBackground;
            imageBackground = false;
            SafeEditor editor = prefs.edit();
            if (favorites) {
                editor.putInt("complication_bg", -1)
                        .putStringSet("complications", complicationIds)
                        .putBoolean("minute_color", false);
                minuteColor = false;
            }
            // Stores 0 for a color background and 1 for an image.
            editor.putInt(favorites ? "bg_image_fav" : "bg_image_arc" + folderSuffix,
                    colorBackground ? 0 : 1).apply();
        } else {
            getColor(view);
            if (longPressState == 1) {
                longPressState = 2;
            }
            return;
        }
        // Forces a watch face refresh when leaving a complication background, so it disappears at
        // once.
        updateAlphas(wasImageBackground);
        notifyChanged();
    }

    /**
     * On a folder page this opens that folder's bubble editor; every page then closes.
     */
    public void folderSettings(View view) {
        setResultCode(20);
        if (!folderSuffix.isEmpty()) {
            startActivity(new Intent(context, EditBubbleActivity.class)
                    .putExtra("activity", folderSuffix)
                    .putExtra("package_name", "dyna.logix.bookmarkbubbles"));
        }
        finish();
    }

    /**
     * Only the active background button is fully opaque. The color and image buttons also dim
     * whenever the minute color or an image background is active. A true force value refreshes the
     * watch face on main pages.
     */
    public void updateAlphas(boolean force) {
        if (force && folderSuffix.isEmpty()) {
            refreshWatchFace();
        }
        rootView.findViewById(R.id.color).setAlpha(colorBackground && !minuteColor && !imageBackground ? 1f : 0.2f);
        rootView.findViewById(R.id.image).setAlpha(!colorBackground && !minuteColor && !imageBackground ? 1f : 0.2f);
        rootView.findViewById(R.id.clock).setAlpha(minuteColor ? 1f : 0.2f);
        rootView.findViewById(R.id.complication).setAlpha(imageBackground ? 1f : 0.2f);
        if (favorites) {
            // On favorites the preview background shows a minute-color drawable only while that
            // mode is active, and none otherwise.
            rootView.findViewById(R.id.background).setBackgroundResource(!minuteColor ? 0 : DraWearService.minuteColorMode ? R.drawable.minute4 : R.drawable.minute);
        }
    }

    /**
     * Posted with a delay by the edge long-press handler so several toggles send one change
     * notice.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            notifyChanged();
        }
    };

    /**
     * Edges 1 and 2 open the text field settings, with cf_top true for edge 1. Edges 3 to 6 open
     * arc complication settings, gated by pro access.
     */
    public void info_row(View view) {
        DraWearService.suppressBriefly();
        int k = view.getId();
        for (int i = 1; i <= 6; i++) {
            if (k == edgeIds[i - 1]) {
                if (i < 3) {
                    startActivity(new Intent(context, TextFieldSettings.class)
                            .putExtra("cf_top", i == 1).putExtra("favorites", true));
                } else if (!SettingsActivity.hasProAccess(context)) {
                    SettingsActivity.showProPrompt(context);
                } else {
                    startActivity(new Intent(context, ArcComplicationSettings.class)
                            .putExtra("edge", i).putExtra("favorites", true));
                }
                return;
            }
        }
    }

    /**
     * Labels are stored per suffix as 1 or 0.
     */
    public void labels(View view) {
        prefs.edit().putInt("cf_archive_labels" + folderSuffix,
                ((CheckBox) view).isChecked() ? 1 : 0).apply();
        notifyChanged();
    }

    /**
     * Page merging is one global setting shared by all pages.
     */
    public void merge(View view) {
        prefs.edit().putInt("cf_merge_pages", ((CheckBox) view).isChecked() ? 1 : 0).apply();
        notifyChanged();
    }

    /**
     * Writes both mode flags from the tapped button, so the bubbles button clears both. Hollow and
     * icons-only remove the filled ambient option, so on favorites a filled ambient setting
     * (ambient_mode and oled both off) is switched to hollow.
     */
    public void mode(View view) {
        int k = view.getId();
        SafeEditor editor = prefs.edit();
        editor.putBoolean(alwaysHollowKey, k == R.id.mode_hollow)
                .putBoolean(noBubblesKey, k == R.id.mode_icons);
        if (favorites && !prefs.getBoolean("ambient_mode", true)
                && !prefs.getBoolean("oled", false) &&
                (k == R.id.mode_hollow || k == R.id.mode_icons)) {
            editor.putBoolean("ambient_mode", true);
        }
        editor.apply();
        updateModeButtons();
        notifyChanged();
        // Runs after apply, so the selector reads the new mode flags.
        updateAmbientOptions();
    }

    /**
     * Shows or hides the clock-dependent rows, then reapplies the layout, because the big clock
     * also changes isTextRing.
     */
    public void updateRowVisibility() {
        int visibility = prefs.getBoolean(bigClockKey, false) ?
                View.GONE : View.VISIBLE;
        for (int id : clockDependentRowIds) {
            rootView.findViewById(id).setVisibility(visibility);
        }
        applyLayoutFromPrefs();
    }

    public void updateTextColorVisibility(boolean isUniform) {
        rootView.findViewById(R.id.text_color_label).setVisibility(isUniform ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.text_color).setVisibility(isUniform ? View.GONE : View.VISIBLE);
    }

    /**
     * Favorites leave auto layout only via the custom button (fav1). Layout 21 with more than 6
     * bubbles in count0 shows an off-center message instead of the usual hint.
     */
    public void select(View view) {
        if (favorites) {
            prefs.edit().putBoolean("auto_layout", view.getId() != R.id.fav1).apply();
        }
        for (int i = 0; i < layoutButtonIds.length; i++) {
            if (layoutButtonIds[i] == view.getId()) {
                if (layoutTypes[i] == 21 && prefs.getInt("count0", 0) > 6) {
                    DraWearService.showMessage(context, getString(R.string.v985_off_center,
                            getString(R.string.max_bubbles),
                            getString(R.string.layouts),
                            getString(R.string.circle),
                            getString(R.string.adjust_variance)), 0);
                } else if (layoutShowsHint[i]) {
                    DraWearService.showOverlay(context, R.string.adjust_variance, 0);
                }
                // Entries past index 12 need bubble_resizer; without it the nag screen opens with
                // that layout's icon and nothing is saved.
                if (i > 12 && !prefs.getBoolean("bubble_resizer", false)) {
                    Intent intent = new Intent(context, NagActivity.class);
                    intent.putExtra("cf_arc_layout", layoutIcons[i]);
                    startActivity(intent);
                } else {
                    SafeEditor editor = prefs.edit();
                    // This apply commits cf_round_split before applyLayout reads it, so 19 and 18
                    // map correctly.
                    if (layoutTypes[i] == 19 || layoutTypes[i] == 18) {
                        editor.putInt("cf_round_split", layoutTypes[i] == 19 ? 1 : 0).apply();
                    }
                    // Stores applyLayout's return value, so layout 19 is saved as 18.
                    editor.putInt(favorites ? "cf_fav_layout" : "cf_arc_layout" + folderSuffix, applyLayout(layoutTypes[i]));
                    if (favorites) {
                        // Favorites: the round layouts 18 and 19 force clock 2, and layout 20
                        // forces clock 1.
                        if ((layoutTypes[i] == 18 || layoutTypes[i] == 19) &&
                                prefs.getInt("clock", 1) != 2) {
                            editor.putInt("clock", 2);
                        } else if (layoutTypes[i] == 20 &&
                                prefs.getInt("clock", 1) != 1) {
                            editor.putInt("clock", 1);
                        }
                    }
                    editor.apply();
                    notifyChanged();
                }
                break;
            }
        }
    }

    /**
     * Sort order is stored per suffix as 1 or 0.
     */
    public void sort(View view) {
        prefs.edit().putInt("cf_sort_archive" + folderSuffix,
                ((CheckBox) view).isChecked() ? 1 : 0).apply();
        notifyChanged();
    }

    /**
     * Layout 20 passes flag 2 with the inverted check state, mirroring applyLayout where a clear
     * bit shows as checked. Layout 19 passes flag 1 directly and shows a hint when it is turned
     * on.
     */
    public void splitByWeight(View view) {
        boolean isChecked = ((CheckBox) view).isChecked();
        if (lastLayout == 20) {
            AppSettings.toggleFlag(prefs, "cf_smart_auto_layout_options", 0, 2, !isChecked);
        } else {
            if (isChecked) {
                DraWearService.notifyThrottled(context, R.string.v989_split_by_weight_hint, 1, R.drawable.pref_archive);
            }
            AppSettings.toggleFlag(prefs, "cf_smart_auto_layout_options", 0, 1, isChecked);
        }
        notifyChanged();
    }

    /**
     * Under ambientMode3 a toast explains the state. When the full clock on the charger is on, the
     * toast names that setting; otherwise a toast shows only when switching on.
     */
    public void toggleBigClock(View view) {
        boolean isVisible = ((CheckBox) view).isChecked();
        prefs.edit().putBoolean(bigClockKey, isVisible).apply();
        if (DraWearService.ambientMode3) {
            if (prefs.getBoolean("full_clock_charger", false)) {
                ToastCompat.makeText(context, getText(R.string.advanced_title) + " / " +
                        getText(R.string.full_clock_on_charger) + " = " + getText(R.string.on) + "!", 0).show();
            } else if (isVisible) {
                ToastCompat.makeTextResource(context, R.string.mergeFavs, 0).show();
            }
        }
        updateRowVisibility();
        notifyChanged();
    }

    /**
     * Uses the same key suffix rule as setupViews: the folder suffix for favorites and folders,
     * and "_arc" for the main archive.
     */
    public void toggleLiveInfoHint(View view) {
        prefs.edit().putBoolean("liveinfohints" + (favorites || !folderSuffix.isEmpty() ? folderSuffix : "_arc"), ((CheckBox) view).isChecked()).apply();
        notifyChanged();
    }

    public void toggleLock(View view) {
        // Clears the service's auto-lock and lock state so the new lock setting takes effect from
        // an unlocked state.
        prefs.edit().putFloat("size.lock_bubble", lockCheckBox.isChecked() ? 1 : 0).apply();
        DraWearService.autoLock = false;
        DraWearService.locked = false;
        notifyChanged();
    }

    /**
     * Sets or clears only the alpha byte, keeping the color: checking turns 0x00336699 into
     * 0xFF336699. The ambient options are rebuilt because the uniform ambient selector depends on
     * that byte.
     */
    public void toggleUniform(View view) {
        boolean isChecked = ((CheckBox) view).isChecked();
        updateTextColorVisibility(isChecked);
        prefs.edit()
                .putInt("cf_uniform_color",
                        (isChecked ? 0xFF_000000 : 0x00_000000) |
                                (prefs.getInt("cf_uniform_color", 0xFFFFFF) & 0xFFFFFF)).apply();
        notifyChanged();
        updateAmbientOptions();
    }

    /**
     * Stored per page without calling notifyChanged.
     */
    public void toggleFreeze(View view) {
        prefs.edit().putBoolean(favorites ? "freeze_favorites" : "freeze_archive" + folderSuffix,
                ((CheckBox) view).isChecked()).apply();
    }

    /**
     * Runs each task on its own new thread; used by setupComplication for the provider info
     * callback.
     */
    class ThreadExecutor implements Executor {
        @Override
        public void execute(Runnable runnable) {
            new Thread(runnable).start();
        }
    }
}
