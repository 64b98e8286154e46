/*
 * Backs a RecyclerView of theme choices and applies the tapped theme by reading resources and
 * assets from an installed theme-pack package, copying or tinting them into app files, and writing
 * the resulting settings to local preferences and through host.changeListener. A tap decodes the
 * row's comma tag (theme, pack, label) and runs applyTheme, applyThemeWithSave and
 * applyThemeSettings; font lists go on to applyStyleFiles and copyThemeAsset, and background lists
 * go on to saveBackground. packageName and themeResources act as a one-package cache that both row
 * binding and applying switch, so apply code calls loadPackageResources before reading any theme
 * resource. partial, tintedFlags, tinted, hue, saturation and brightness decide which parts are
 * copied and how they are recoloured. tintAndSaveAsset writes "tinted_" copies, the copy steps
 * rename them into place, and clearTintCache deletes them; user-made themes open a checkbox dialog
 * instead.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.BubbleThemeLoader;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.util.ImportTheme;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;

import com.google.android.wearable.intent.RemoteIntent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;

/**
 * Each bound row is one ImageView whose tag encodes what a tap does; onBindViewHolder writes the
 * tag formats and styleClick parses them.
 */
public class ThemeStyleAdapter extends RecyclerView.Adapter<ThemeStyleAdapter.StyleHolder> {

    /**
     * prefs holds selection, font, background and piece keys, while host.prefs2 holds the cf_
     * values; most writes to either are also passed to host.changeListener.putItem, so both places
     * get the same value.
     */
    final SafePrefs prefs;
    final DrawerSettings host;
    /**
     * Tapping the placeholder row sets this to the four-letter string "null", which
     * applyThemeSettings turns back into a real null for the font list.
     */
    public String selectedTheme = null;
    /**
     * Label of the highlighted pack row, refreshed during binding; it becomes null when the
     * highlighted row is a user theme.
     */
    public String selectedLabel = "";

    /**
     * Parallel lists indexed by adapter position; onBindViewHolder reads all of them at the same
     * index, so they must keep equal lengths.
     */
    List<String> labels, packages, themeNames;
    List<Integer> iconIds;

    PackageManager packageManager;
    /**
     * Resources of the package named in packageName; they change whenever loadPackageResources or
     * onBindViewHolder meets a different package.
     */
    Resources themeResources = null;
    /**
     * Base size in the cf_digital_single_size formula; reset to 40 on each font apply and replaced
     * by a <theme>_single integer when the pack has one.
     */
    private int singleSize;
    /**
     * Per-part flags in SharedUtils.iconFileNames order. checkThemeAssets or checkBubbleAsset fill
     * them, saveSelectedParts overwrites them with the user's picks, and code reads them as the
     * parts to apply while partial is true. Indexes 0 and 1 also gate the favorites background and
     * the watch bubble.
     */
    boolean[] tintedFlags;
    /**
     * Index in tintedFlags of the font-style part itself.
     */
    int styleIndex;
    int[] checkIds;
    String packageName = null;
    long pieceKey;
    int cardColor = 0;
    int accentColor = 0;
    int padding = 0;
    int minSize = 0;
    private boolean hasAlphaBg = false;
    boolean tinted = false;
    private int marginOverride = -1;
    boolean altAssets = false;
    /**
     * Tint controls where 500 is neutral: in tintBitmap, hue 500 gives no rotation, and saturation
     * or brightness 500 gives a scale of 1.
     */
    int hue = 500;
    int saturation = 500;
    int brightness = 500;
    Context context;
    /**
     * 2 KiB buffer reused by both asset-copy loops and sized the same as their
     * BufferedOutputStream.
     */
    byte[] copyBuffer = new byte[2 * 1024];
    int iconRes = 0;
    /**
     * Bit 0 is set when cb_at.png was copied and bit 1 when cb_it.png was; stored as cf_top.
     */
    int topFlags = 0;
    String rightFont = null, leftFont = null;
    final String prefKey;
    /**
     * True while only user-selected parts are applied; the copy and background steps then check
     * tintedFlags instead of taking everything.
     */
    boolean partial = false;
    /**
     * Order matters. showThemeDialog maps code characters 0 to 12 onto handIds and 13 to 22 onto
     * optionIds, collectCheckedFlags assigns bits in the same order, and the share check indexes
     * handIds by iconFileNames position and optionIds by IMAGE_FILES position. Inserting an id
     * shifts every later bit.
     */
    public static final int[] optionIds = {
            R.id.archive, R.id.favorites, R.id.theme_bubble, R.id.font, R.id.layout, R.id.arc_layout,
            R.id.color, R.id.arc_color, R.id.notifications, R.id.words
    }, handIds = {
            R.id.dial, R.id.dialAmbient,
            R.id.hourHand, R.id.minuteHand, R.id.hourHandAmbient, R.id.minuteHandAmbient, R.id.secondHand,
            R.id.topHand, R.id.topHandAmbient, R.id.scale_active, R.id.scale_ambient, R.id.pointer_active, R.id.pointer_ambient};
    /**
     * Dial settings read from the theme the first time a scale part is copied; settingDefaults is
     * parallel, so both arrays must keep the same length and order.
     */
    final static String[] settingKeys = {
            "icon_x", "icon_y", "icon_d", "degree0", "degree100", "tint_scale"};
    final static int[] settingDefaults = {50, 78, 33, -120, 120, 1};
    /**
     * Header views in the custom dialog; each toggles a column or group of checkboxes through
     * listener g.
     */
    final static int[] groupIds = {
            R.id.col_arc,R.id.group_bg,R.id.col_fav,R.id.col_inactive,R.id.group_clock,R.id.col_active,R.id.progressBar};
    boolean secAdjust = false;
    /**
     * Thirteen preview views in the same order as handIds.
     */
    final int[] previewIds = {
            R.id.dial_image, R.id.dial_image_amb, R.id.hourHand_image, R.id.minuteHand_image,
            R.id.hourHand_image_amb, R.id.minuteHand_image_amb, R.id.secondHand_image, R.id.topHand_image,
            R.id.topHand_image_amb, R.id.preview_scale_active, R.id.preview_scale_ambient,
            R.id.preview_pointer_active, R.id.preview_pointer_ambient};
    /**
     * Default drawable for each previewIds position, with 0 where none is set.
     */
    final int[] previewDrawables = {
            R.drawable.clock_dials, R.drawable.clock_dials_ambient, R.drawable.clock_hour,
            R.drawable.clock_minute, R.drawable.clock_hour_ambient, R.drawable.clock_minute_ambient,
            R.drawable.seconds, 0, 0, R.drawable.scale, R.drawable.scale, R.drawable.clock_hour, R.drawable.clock_hour_ambient};
    long duration = 200;

    /**
     * Shared by every row; styleClick also calls it directly when style_apply is off.
     */
    public View.OnLongClickListener longClick = new ItemLongClickListener(this);
    BubbleThemeLoader themeHelper = null;
    /**
     * Entry point for a tap on any row: it reads the row tag and either opens a pack page,
     * delegates to the long-click handler, or starts an apply.
     */
    public View.OnClickListener styleClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // With no theme names there is nothing to apply, so every tap opens the theme-pack
            // page with no theme.
            if (themeNames == null) {
                BubbleHelper.openThemePackPage(WelcomeActivity.instance2, null, 0);
                return;
            }
            if (view.getTag() == null) return;
            // Tag format is theme,pack,label. The placeholder row's tag has only two fields, so
            // p[2] is read only when present.
            final String[] p = ((String) view.getTag()).split(",");
            // An x in the first field marks a row that links to its pack instead of applying; p[2]
            // then holds the theme name.
            if ("x".equals(p[0])) {
                BubbleHelper.openThemePackPage(WelcomeActivity.instance2, p[2], 0);
                return;
            }
            // A new tap drops tinted copies, top flags and alternate-asset state left by an
            // earlier apply, so the theme is read straight from the pack.
            clearTintCache();
            topFlags = 0;
            altAssets = false;
            // With style_apply off, a tap behaves like a long press on the same view.
            if (!prefs.getBoolean("style_apply", true))
                longClick.onLongClick(view);
            else {
                // partial must be false before applyTheme so every part is copied; a pack field of
                // u sends the call to the custom-theme dialog instead.
                selectedTheme = p[0];
                partial = false;
                applyTheme(p[1], p.length > 2 ? p[2] : null);
            }
        }
    };

    public ThemeStyleAdapter(final List<Integer> icons, final List<String> themes, final List<String> labels, final List<String> packages, final PackageManager packageManager, final DrawerSettings drawerSettings, final SafePrefs prefs, final String prefKey, final Context context) {
        super();
        this.iconIds = icons;
        this.themeNames = themes;
        this.packages = packages;
        this.packageManager = packageManager;
        this.host = drawerSettings;
        this.prefs = prefs;
        this.prefKey = prefKey;
        this.labels = labels;
        // The font list remembers its pick under last_sel_theme, the key that the custom dialog's
        // Apply also writes; other lists use their own prefKey.
        final String key = prefKey.equals("font") ? "last_sel_theme" : prefKey;
        this.selectedTheme = prefs.getString(key, null);
        this.context = context;
    }

    /**
     * Looks up <selectedTheme><suffix> as a color in the pack, tints it when tinting is on, stores
     * and sends it under pref, and returns it. If the color is absent or the lookup throws,
     * nothing is stored and -16777216 (0xff000000, opaque black) is returned. Example: theme neon
     * with suffix _hour reads color neon_hour.
     */
    private int applyThemeColor(final String pack, final SafeEditor e, final String suffix, final String pref) {
        try {
            int resId = themeResources.getIdentifier(selectedTheme + suffix, "color", pack);
            if (resId != 0) {
                int c = tintColorIfNeeded(themeResources.getColor(resId));
                e.putIntSafe(pref, c);
                host.changeListener.putItem(pref, c);
                return c;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -16777216;
    }

    /**
     * Builds the dialog for a user-made theme. Each part checkbox is kept, hidden, or replaced by
     * a store link according to a code string from BubbleThemeLoader, empty section headers are
     * hidden, and the buttons apply, re-edit, share or delete the theme.
     */
    final void showThemeDialog(final String theme) {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.my_theme_apply, null);
        // Handles taps on the link labels that replace unavailable parts. The tag is the number
        // derived from the code character, or -31 for the Pro label.
        final View.OnClickListener f = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final String pkg = (String) view.getTag();
                // Only the Pro label's tag starts with '-', because '!' (33) minus '@' (64) is
                // -31; any failure showing the feature info is ignored.
                if (pkg.charAt(0) == '-') {
                    try {
                        WelcomeActivity.instance2.showFeatureInfo(R.string.feature_smart_layouts, true);
                    } catch (Exception e) {
                    }
                } else if (isPackageMissing(pkg))
                    BubbleHelper.openThemePackPage(WelcomeActivity.instance2, pkg, 0);
                else if (prefs.getInt("sdk_wear", 0) > 23 && isPackMissingOnWear(prefs, pkg)) {
                    // Reached when the pack is installed on the phone but is missing from the
                    // packs_on_wear list and the stored watch SDK is above 23.
                    showMissingPackDialog(pkg);
                }

            }
        };
        // Header taps check or uncheck a whole column or group at once.
        final View.OnClickListener g = new View.OnClickListener() {
            // First pass checks whether all visible boxes are checked, second pass toggles them accordingly
            private void toggleGroup(final int[] a) {
                // r stays true only if every eligible box is checked. The second pass then
                // unchecks all of them; otherwise it checks the unchecked ones, so mixed groups
                // become fully checked.
                boolean r = true;
                for (final boolean g : new boolean[]{true, false}) {
                    for (final int i : a) {
                        final CheckBox cb = (CheckBox) dialogView.findViewById(i);
                        // Boxes that were replaced by links (findViewById gives null), hidden, or
                        // placed in a hidden row are skipped in both passes, so unavailable parts
                        // never change.
                        if (cb == null || cb.getVisibility() != View.VISIBLE || ((View) cb.getParent()).getVisibility() != View.VISIBLE)
                            continue;
                        if (g) {
                            if (!cb.isChecked()) {
                                r = false;
                                break;
                            }
                        } else {
                            if (r == cb.isChecked()) cb.setChecked(!cb.isChecked());
                        }
                    }
                }
            }

            @Override
            public void onClick(final View view) {
                // group_bg is the union of col_fav and col_arc, and group_clock is the union of
                // col_active and col_inactive, so a group header sets both columns to one state.
                switch (view.getId()) {
                    case R.id.group_bg:
                        toggleGroup(new int[]{R.id.archive, R.id.favorites, R.id.theme_bubble, R.id.color, R.id.layout, R.id.arc_color, R.id.arc_layout});
                        break;
                    case R.id.col_fav:
                        toggleGroup(new int[]{R.id.favorites, R.id.theme_bubble, R.id.color, R.id.layout});
                        break;
                    case R.id.col_arc:
                        toggleGroup(new int[]{R.id.archive, R.id.arc_color, R.id.arc_layout});
                        break;
                    case R.id.col_inactive:
                        toggleGroup(new int[]{R.id.dialAmbient, R.id.hourHandAmbient, R.id.minuteHandAmbient, R.id.topHandAmbient, R.id.scale_ambient, R.id.pointer_ambient});
                        break;
                    case R.id.progressBar:
                        toggleGroup(new int[]{R.id.scale_active, R.id.scale_ambient, R.id.pointer_active, R.id.pointer_ambient});
                        break;
                    case R.id.col_active:
                        toggleGroup(new int[]{R.id.dial, R.id.hourHand, R.id.minuteHand, R.id.topHand, R.id.scale_active, R.id.pointer_active, R.id.secondHand});
                        break;
                    case R.id.group_clock:
                        toggleGroup(new int[]{R.id.dial, R.id.hourHand, R.id.minuteHand, R.id.topHand, R.id.scale_active, R.id.pointer_active, R.id.secondHand, R.id.dialAmbient, R.id.hourHandAmbient, R.id.minuteHandAmbient, R.id.topHandAmbient, R.id.scale_ambient, R.id.pointer_ambient});
                        break;
                }
            }
        };
        for (final int i : groupIds)
            dialogView.findViewById(i).setOnClickListener(g);
        // The loader is created once and kept, because the negative button later reads its
        // themeFlags from this buildThemeCode call.
        if (themeHelper == null)
            themeHelper = new BubbleThemeLoader(context);
        // The code has one character per checkbox: handIds.length characters for hands, then
        // optionIds.length for options. A null code means the theme's data is missing, so the
        // delete dialog is offered and the dialog is not shown.
        final String s = themeHelper.buildThemeCode(theme, handIds.length, optionIds.length);
        if (s == null) {
            showDeleteDialog(R.string.v965_missing_theme);
            return;
        }
        final int color = context.getResources().getColor(R.color.black_text);
        final int padding = context.getResources().getDimensionPixelSize(R.dimen.dialog_spacing_half);
        // '+' keeps a box; '-' hides it; any other character replaces the box with a link label.
        // Example: 'C' gives the number 3 and the tag "3", which f treats as a pack suffix.
        for (int i = 0; i < s.length(); ++i) {
            final int c = s.charAt(i);
            if (c == '+') continue;
            // Indexes past the hand ids continue into optionIds; for example, i = 13 is
            // optionIds[0], the archive box.
            final CheckBox cb = (CheckBox) dialogView.findViewById(i < handIds.length ? handIds[i] : optionIds[i - handIds.length]);
            final ViewGroup parent = (ViewGroup) cb.getParent();
            // The box is hidden and disabled first, so the row check below already counts it as
            // not visible.
            cb.setVisibility(View.INVISIBLE);
            cb.setEnabled(false);
            // A row is hidden entirely when none of its children after the first is visible; the
            // first child is not counted.
            if (c == '-') {
                boolean first = true;
                for (int j = 1; j < parent.getChildCount(); j++)
                    if (parent.getChildAt(j).getVisibility() == View.VISIBLE) {
                        first = false;
                        break;
                    }
                if (first) parent.setVisibility(View.GONE);
            } else {
                // Reusing the box's layout params and child index keeps the link in the same table
                // cell.
                final int n = parent.indexOfChild(cb);
                final ViewGroup.LayoutParams params = cb.getLayoutParams();
                parent.removeView(cb);
                final TextView tv = new TextView(context);
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.google_play_store, 0, 0, 0);
                tv.setTextColor(color);
                // The label reads Pro for '!', otherwise the number c - '@'; for example, 'B' (66)
                // gives 2.
                tv.setText(c == '!' ? "Pro" : "" + (c - '@'));
                tv.setTag("" + (c - '@'));
                tv.setGravity(Gravity.CENTER);
                tv.setBackgroundResource(R.drawable.ripple);
                tv.setLayoutParams(params);
                tv.setOnClickListener(f);
                tv.setPadding(padding, 0, padding, 0);
                parent.addView(tv, n);
            }
        }
        // Each table is scanned for header rows, which are marked by a non-null tag. A header is
        // hidden when no visible row follows it before the next header or the end of the table.
        TableLayout tableLayout = (TableLayout) dialogView.findViewById(R.id.table);
        View lastHeader = null;
        boolean cleanup = false;
        while (tableLayout != null) {
            int childCount = tableLayout.getChildCount();
            // j runs one past the last child as a sentinel so the final section is closed too.
            // getChildAt returns null there, which also resets lastHeader before the next table.
            for (int j = 0; j <= childCount; j++) {
                final View child = tableLayout.getChildAt(j);
                if (j == childCount || child.getTag() != null) {
                    if (cleanup && lastHeader != null)
                        lastHeader.setVisibility(View.GONE);
                    lastHeader = child;
                    // cleanup stays true until a visible non-header row shows up in the section.
                    cleanup = true;
                } else if (child.getVisibility() == View.VISIBLE)
                    cleanup = false;
            }
            // Processes R.id.table, then R.id.table2, then stops; a layout without table2 stops
            // after the first table.
            if (tableLayout == dialogView.findViewById(R.id.table2))
                tableLayout = null;
            else
                tableLayout = (TableLayout) dialogView.findViewById(R.id.table2);
        }
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.v965_custom_theme).setView(dialogView).setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                // The path is /mythapply, then the theme name, then the decimal flags. Example:
                // theme mine with only the dial and archive boxes checked sends /mythapplymine8193
                // (1 + 8192).
                final int themeFlags = collectCheckedFlags(dialogView);
                host.changeListener.sendPath("/mythapply" + theme + themeFlags);
                host.animateUndo();
                SafeEditor e = prefs.edit();
                e.putStringSafe("last_sel_theme", theme);
                e.apply();
                // Rows are rebound so the highlight follows the stored theme; a failure scrolling
                // the host's card list is only logged.
                notifyDataSetChanged();
                try {
                    host.cardRecycler.scrollToPosition(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).setNegativeButton(R.string.common_google_play_services_update_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                // Reopens the host's theme dialog, preset with the loader's themeFlags only when
                // this theme is the selected bubble theme, otherwise with 0.
                host.showThemeDialog(BubbleThemeLoader.isBubbleSelected(prefs, theme) ? (int) themeHelper.themeFlags : 0, theme);
            }
        }).setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                showDeleteDialog(R.string.v965_delete_theme_hint);
            }
        }).setIcon(R.drawable.my_themes).create();
        // The button row is adjusted only after the dialog is shown, when its buttons exist.
        dialog.setOnShowListener(dialog1 -> BubbleHelper.fixButtonRowLayout(dialog.getButton(DialogInterface.BUTTON_POSITIVE)));
        dialog.show();
        // Share first asks listThemeFiles which theme files the code depends on. An empty result
        // means the code alone is enough, and it is shared as text. Otherwise the boxes of the
        // listed parts get a red ring, and the confirm dialog's action runs the image share.
        dialogView.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final String part5 = prefs.getString("mytheme" + theme, "");
                final String s = themeHelper.listThemeFiles("", part5);
                boolean w = s != null && s.isEmpty();
                if (w) {
                    final Intent intent = buildShareIntent(part5, s, false);
                    intent.setType("text/plain");
                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.v965_share_code_using)));
                    dialog.dismiss();
                    return;
                }
                // iconFileNames index n matches handIds[n], and IMAGE_FILES index n matches
                // optionIds[n], so each ring lands on the box of a listed file; hidden boxes are
                // not ringed.
                for (int n = 0; n < SharedUtils.iconFileNames.length; ++n) {
                    if (s.contains(SharedUtils.iconFileNames[n])) {
                        final View viewById = dialogView.findViewById(handIds[n]);
                        if (viewById != null && viewById.getVisibility() == View.VISIBLE)
                            viewById.setBackgroundResource(R.drawable.red_circle);
                    }
                }
                for (int n = 0; n < BubbleThemeLoader.IMAGE_FILES.length; ++n) {
                    if (s.contains(BubbleThemeLoader.IMAGE_FILES[n])) {
                        final View viewById2 = dialogView.findViewById(optionIds[n]);
                        if (viewById2 != null && viewById2.getVisibility() == View.VISIBLE)
                            viewById2.setBackgroundResource(R.drawable.red_circle);
                    }
                }
                BubbleHelper.showConfirmDialog(context, R.string.v965_share_theme, R.string.v965_custom_components, R.drawable.ic_share, new Runnable() {
                    @Override
                    public void run() {
                        dialogView.findViewById(R.id.share_thumb).callOnClick();
                    }
                });
            }
        });
        // Shares a PNG from the app's rich-image content provider and grants read access to the
        // receiving app. buildShareIntent includes the code link only when the file list is empty.
        dialogView.findViewById(R.id.share_thumb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final String part5 = prefs.getString("mytheme" + theme, "");
                final String s = themeHelper.listThemeFiles("", part5);
                final Intent intent = buildShareIntent(part5, s, true);
                intent.putExtra("android.intent.extra.STREAM", Uri.parse("content://dyna.logix.bookmarkbubbles.richimage/BubbleCloudTheme" + theme + ".png"));
                intent.setType("image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.v965_share_theme_using)));
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.add_bubble).setOnClickListener(new ThemeBubbleClickListener(this, dialogView, theme));
        dialogView.findViewById(R.id.youtube).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                BubbleHelper.openYoutubeVideo(context, null, R.string.video_custom_themes_apply, "A", prefs);
            }
        });
        // The landscape layout variant is shown at full window size.
        if (dialogView.findViewById(R.id.landscape) != null)
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Turns the part picker's checkboxes into tintedFlags and applies only those parts. checkIds
     * and tintedFlags are walked together with a 1-based counter, so checkIds[k] matches
     * tintedFlags[k]. With force, every part counts as checked.
     */
    final void saveSelectedParts(final View view, final File file, final String[] p, final boolean force) {
        int partFlag = 1;
        partial = false;
        for (int index : checkIds) {
            // Parts already flagged, and positions 10 to 13 (flags 9 to 12) always, take their new
            // flag from the box. Any other checked part instead has its icon file name passed to
            // freshFile when iconFileNames has that index.
            if (tintedFlags[partFlag - 1] || partFlag >= 10 && partFlag <= 13) {
                tintedFlags[partFlag - 1] = force || ((CheckBox) view.findViewById(index)).isChecked();
                if (tintedFlags[partFlag - 1]) partial = true;
            } else {
                if (force || ((CheckBox) view.findViewById(index)).isChecked()) {
                    if (partFlag - 1 < SharedUtils.iconFileNames.length)
                        BubbleHelper.freshFile(file, SharedUtils.iconFileNames[partFlag - 1]);
                    partial = true;
                }
            }
            ++partFlag;
        }
        // When nothing is checked, nothing is applied; otherwise the same pack and label go back
        // through applyTheme with partial true.
        if (partial)
            applyTheme(p[1], p.length > 2 ? p[2] : null);
    }

    /**
     * Deletes every tinted_ file this class creates for clock pieces, the watch bubble and the
     * favorites background, and turns tinting off so later copies read from the pack.
     */
    final void clearTintCache() {
        final File f = context.getFilesDir();
        for (final String s : SharedUtils.iconFileNames)
            new File(f, "tinted_" + s).delete();
        new File(f, "tinted_wear_theme_bubble.png").delete();
        new File(f, "tinted_" + "bg_fav.png").delete();
        tinted = false;
    }

    /**
     * Copies the theme's _uniform color into cf_digital_back_ambient and cf_uniform_color, keeping
     * each key's stored alpha byte. On a full apply, or when part 0 is selected, it also writes
     * the hand, date and notification colors.
     */
    private void applyUniformColor(final String pack) {
        final SafeEditor e = host.prefs2.edit();
        try {
            int c, resId = themeResources.getIdentifier(selectedTheme + "_uniform", "color", pack);
            if (resId != 0) {
                // Alpha comes from the stored value and RGB from the theme: stored 0x80123456 and
                // theme 0xffabcdef give 0x80abcdef before tinting.
                c = (host.prefs2.getInt("cf_digital_back_ambient", -1) & 0xff000000) | (themeResources.getColor(resId) & 0xffffff);
                c = tintColorIfNeeded(c);
                e.putIntSafe("cf_digital_back_ambient", c);
                host.changeListener.putItem("cf_digital_back_ambient", c);
            }
            resId = themeResources.getIdentifier(selectedTheme + "_uniform", "color", pack);
            if (resId != 0) {
                c = (host.prefs2.getInt("cf_uniform_color", 0xffffff) & 0xff000000) | (themeResources.getColor(resId) & 0xffffff);
                c = tintColorIfNeeded(c);
                e.putIntSafe("cf_uniform_color", c);
                host.changeListener.putItem("cf_uniform_color", c);
                host.updateUniformAmbient(false, c);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Each applyThemeColor call is independent, so a missing color leaves only its own key
        // unchanged.
        if (!partial || tintedFlags[0]) {
            applyThemeColor(pack, e, "_hour", "cf_digital_hour");
            applyThemeColor(pack, e, "_minute", "cf_digital_minute");
            applyThemeColor(pack, e, "_second", "cf_digital_second");
            // The _second color is reused for the date and two notification color slots.
            // noti_color_update gets a new timestamp on every run, so its value always differs
            // from the last one.
            applyThemeColor(pack, e, "_second", "cf_date_hour");
            applyThemeColor(pack, e, "_second", SharedUtils.notificationColorKey(6));
            applyThemeColor(pack, e, "_second", SharedUtils.notificationColorKey(8));
            host.changeListener.putItem("noti_color_update",System.currentTimeMillis());
        }
        // One editor collects all of these writes and commits them here.
        e.apply();
    }

    /**
     * Places one clock piece for the selected theme in app files under its own name and stamps
     * piece_<name> with pieceKey. It returns true when the piece was placed or deliberately
     * cleared, and false otherwise.
     */
    private boolean copyThemeAsset(final String cb_m) {
        try {
            final File p = context.getFilesDir();
            final File f = new File(p, "tinted_" + cb_m);
            InputStream is;
            // With tinting on, an existing tinted_ copy is renamed into place instead of
            // re-reading the pack.
            if (tinted && f.exists()) {
                f.renameTo(BubbleHelper.freshFile(p, cb_m));
            } else {
                // The asset path swaps cb_ for the theme name: theme neon with cb_ah.png gives
                // clock/neon_ah.png. With altAssets, d. becomes 1., so cb_ad.png gives
                // clock/neon_a1.png.
                String cb_n = "clock/" + cb_m.replace("cb_", selectedTheme + "_");
                try {
                    is = altAssets ? themeResources.getAssets().open(cb_n.replace("d.", "1.")) : themeResources.getAssets().open(cb_n);
                } catch (IOException ex) {
                    is = null;
                    // Fallbacks when the asset is absent: a name ending in ig.png tries the ag.png
                    // asset, other g.png names continue with no stream, p.png reads the h.png
                    // asset, and anything else returns false without logging.
                    if (cb_m.endsWith("g.png")) {
                        if (cb_m.endsWith("ig.png"))
                            try {
                                is = themeResources.getAssets().open(cb_n.replace("ig.", "ag."));
                            } catch (IOException ignored) {
                            }
                    } else if (cb_m.endsWith("p.png"))
                        is = themeResources.getAssets().open(cb_n.replace("p.", "h."));
                    else
                        return false; //silent
                }

                // The target file is requested before it is known whether there is data to copy,
                // so a scale part with no asset still passes through freshFile.
                final File out = BubbleHelper.freshFile(p, cb_m);
                if (is != null) {
                    FileOutputStream fos = new FileOutputStream(out);
                    BufferedOutputStream dest = new BufferedOutputStream(fos, copyBuffer.length);
                    int count;
                    while ((count = is.read(copyBuffer, 0, copyBuffer.length)) != -1)
                        dest.write(copyBuffer, 0, count);
                    dest.flush();
                    dest.close();
                    fos.flush();
                    fos.close();
                    is.close();
                } else {
                    // A scale part with no asset counts as handled only when the theme has a
                    // clock/<theme>_ah.png asset. Its piece key is then set to 0 and a null value
                    // is sent under its name.
                    try {
                        is = themeResources.getAssets().open("clock/" + "cb_ah.png".replace("cb_", selectedTheme + "_"));
                    } catch (IOException ex) {
                    }
                    if (is == null) return false;
                    is.close();
                    final SafeEditor e = prefs.edit();
                    e.putLongSafe("piece_" + cb_m, 0L);
                    e.apply();
                    host.changeListener.putItem("piece_" + cb_m, 0L);
                    host.changeListener.putItem(cb_m, null);
                    return true;
                }
            }
            // Success stamps piece_<name> with the current pieceKey, so computePieceKey must
            // already have run for this theme; the host is then asked to refresh that piece.
            final SafeEditor e = prefs.edit();
            e.putLongSafe("piece_" + cb_m, pieceKey);
            e.apply();
            host.refreshPiece(null, cb_m);
            return true;
        } catch (Exception ex) {
        }
        // Any exception while copying or writing ends here as false.
        return false;
    }

    /**
     * The selected bubble theme is not deleted: the dialog offers to open style settings or help
     * instead. Any other theme goes through a confirm dialog to deleteCurrentTheme.
     */
    private void showDeleteDialog(final int resId) {
        if (BubbleThemeLoader.isBubbleSelected(prefs, selectedTheme))
            new AlertDialog.Builder(context).setTitle(resId).setMessage(R.string.v975_cannot_delete_theme).setPositiveButton(android.R.string.yes, (dialog1, which1) -> {
                try {
                    WelcomeActivity.instance2.openStyleSettings(null, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).setNeutralButton(R.string.help, (dialogInterface, n) -> openWebThemes(dialogInterface, n)).setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.ic_menu_delete).show();
        else
            BubbleHelper.showConfirmDialog(context, R.string.v965_delete_theme, resId, android.R.drawable.ic_menu_delete, () -> deleteCurrentTheme());
    }

    /**
     * Bits 0 to 13 hold (pack << 8) + id, bit 14 is altAssets and bit 15 is tinting. When tinting,
     * hue, brightness and saturation start at bits 16, 26 and 36, each field 10 bits wide.
     * Example: pack 3 and id 5 with no tint give 3 * 256 + 5 = 773.
     */
    private void computePieceKey() {
        try {
            // 0x81 is the default; with it, the id is instead advanced by the theme's position in
            // the arc asset list below.
            final int id = getThemeInt("id", 0x81);
            // The pack number comes from a pack string resource when the package name ends in k0;
            // otherwise it is the text after the first 31 characters, the length of the prefix
            // that isPackageMissing adds.
            final String pack = packageName.endsWith("k0")
                    ? themeResources.getString(themeResources.getIdentifier("pack", "string", packageName))
                    : packageName.substring(31);
            pieceKey = (Integer.parseInt(pack) << 8) + id;
            // Each theme listed before the selected one (name taken up to the first underscore)
            // that has no _id integer raises the key by one; the scan stops at the selected theme.
            if (id == 0x81) {
                final String[] list = themeResources.getAssets().list("arc");
                for (String s : list) {
                    s = s.split("_")[0];
                    if (s.equals(selectedTheme)) break;
                    else {
                        if (themeResources.getIdentifier(s + "_id", "integer", packageName) == 0)
                            pieceKey += 1;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs even when the lookups above threw, repacking whatever pieceKey held at that point.
        pieceKey = (pieceKey & 0x3fff)
                | (tinted ? 0x8000 | ((long) hue << 16) | ((long) brightness << 26) | ((long) saturation << 36) : 0)
                | (altAssets ? 0x4000 : 0);
    }

    /**
     * Bit k is set when the k-th box of handIds, then optionIds, exists, is visible and is
     * checked. The dial is bit 0 (1) and archive is bit 13 (8192); boxes replaced by links are
     * absent and read as 0.
     */
    final int collectCheckedFlags(final View dialogView) {
        int bit = 1, flags = 0;
        for (final int i : handIds) {
            final CheckBox checkBox = dialogView.findViewById(i);
            if (checkBox != null && checkBox.getVisibility() == View.VISIBLE && checkBox.isChecked()) flags |= bit;
            bit <<= 1;
        }
        for (final int i : optionIds) {
            final CheckBox option = (CheckBox) dialogView.findViewById(i);
            if (option != null && option.getVisibility() == View.VISIBLE && option.isChecked()) flags |= bit;
            bit <<= 1;
        }
        return flags;
    }

    /**
     * The confirm dialog's action opens the given id's Play Store listing on the connected watch
     * through RemoteIntent.
     */
    private void showMissingPackDialog(final String pkg) {
        BubbleHelper.showConfirmDialog(context, R.string.missing_pack, R.string.missing_pack_prompt, R.drawable.ic_playstore, new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse("market://details?id=" + pkg)).setPackage("com.android.vending");
                RemoteIntent.startRemoteActivity(context, intent, null);
            }
        });
    }

    private void openWebThemes(final DialogInterface dialogInterface, final int n) {
        BubbleHelper.openYoutubeById(context, R.string.web_theme_bubbles);
    }

    /**
     * Shows the host's wait cover and requests deletion through the /mythdelete path; no local
     * files are touched here.
     */
    private void deleteCurrentTheme() {
        try {
            host.setWaitCover(true);
            host.changeListener.sendPath("/mythdelete" + selectedTheme);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks for ",<pack>," in "," plus the stored list. Example: "3,7," becomes ",3,7,", which
     * contains ",7,", so 7 is present; a list stored as "3,7" would report 7 as missing.
     */
    public static boolean isPackMissingOnWear(final SafePrefs prefs2, final String pack) {
        return !("," + prefs2.getString("packs_on_wear", "")).contains("," + pack + ",");
    }

    /**
     * Reloads resources only when pkg differs from the cached packageName, and returns false when
     * that package is not installed. packageName is updated before the load is tried.
     */
    private boolean loadPackageResources(final String pkg) {
        if (packageName == null || !packageName.equals(pkg)) {
            packageName = pkg;
            try {
                themeResources = packageManager.getResourcesForApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Reads <theme>_<key> from the pack, or def when absent, then stores and sends it.
     */
    private void saveIntSetting(final SafeEditor e, final String key, final int def) {
        final int v = getThemeInt(key, def);
        e.putIntSafe(key, v);
        host.changeListener.putItem(key, v);
    }

    /**
     * Runs only while auto_layout is on. Layout 18 is used when isFont is false; otherwise layout
     * 20 for theme names ending in 12, 24 or 00, and 21 for others. The margin default is 80
     * (names with c0, c1 or c2) or 15 for those endings and 8 otherwise, before loadLayoutMargin
     * applies theme overrides.
     */
    private void applyAutoLayout(final String pkg, final boolean isFont, final SafeEditor e) {
        if (prefs.getBoolean("auto_layout", true)) {
            final boolean flag = selectedTheme.endsWith("12") || selectedTheme.endsWith("24") || selectedTheme.endsWith("00");
            final int v = !isFont ? 18 : flag ? 20 : 21;
            host.changeListener.putItem("cf_fav_layout", v);

            int margin = loadLayoutMargin(pkg, e, isFont && flag ?
                    (selectedTheme.contains("c1") || selectedTheme.contains("c2") || selectedTheme.contains("c0") ? 80 : 15) :
                    8);
            host.changeListener.putItem(SharedUtils.marginKey(v), margin);
            e.putIntSafe("cf_fav_layout", v);
            e.putIntSafe(SharedUtils.marginKey(v), margin);

            // loadLayoutMargin has just reset marginOverride and possibly set it, so only the
            // current theme's _nonclockmargin is written.
            if (marginOverride > -1) {
                host.changeListener.putItem("cf_margin", marginOverride);
                e.putIntSafe("cf_margin", marginOverride);
            }
            // cf_sec31 is set to 1 when cb_as.png was copied, and only if the user has no stored
            // value yet.
            if (secAdjust && !host.prefs2.contains("cf_sec31")) {
                e.putIntSafe("cf_sec31", 1);
                host.changeListener.putItem("cf_sec31", 1);
            }

            // The favorites icon follows the same split as the layout: fav8 or fav11 (by
            // cf_round_split) for layout 18, fav9 for 20 and fav10 for 21.
            final int favResId = !isFont ? (host.prefs2.getInt("cf_round_split", 0) == 1 ? R.drawable.fav11 : R.drawable.fav8) :
                    flag ? R.drawable.fav9 : R.drawable.fav10;
            host.setFavoriteIcon(favResId);
        }
    }

    /**
     * For text shares, the body is the theme URL prefix plus the code. For image shares, the body
     * is a warning, with the URL added only when missing is an empty string.
     */
    private Intent buildShareIntent(final String secret, final String missing, final boolean image) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, image ?
                (missing != null && missing.isEmpty() ?
                        context.getString(R.string.v965_theme_body, context.getString(R.string.v965_rich_image_warning), ImportTheme.themeUrlPrefixes[0] + secret) :
                        context.getString(R.string.v965_rich_image_warning)) :
                ImportTheme.themeUrlPrefixes[0] + secret);
        intent.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.v965_theme_subject, context.getString(R.string.welcome_title2), context.getString(R.string.v965_custom_theme)));
        return intent;
    }

    /**
     * Applies and saves; see applyThemeWithSave.
     */
    public void applyTheme(final String pack, final String label) {
        applyThemeWithSave(pack, label, true);
    }

    /**
     * Ignored until host.changeListener exists. Pack u opens the custom dialog instead of
     * applying. Otherwise the apply either waits for the save acknowledgement or runs at once.
     */
    public void applyThemeWithSave(final String pack, final String label, final boolean save) {
        if (host.changeListener == null) return;
        // Pack u comes only from user-theme rows.
        boolean undo = pack != null && pack.equals("u");
        // The toast shows the pack number with the package prefix removed, for example Neon (#3);
        // partial applies get an extra leading string.
        if (pack != null && selectedTheme != null)
            Toast.makeText(context, (partial ? context.getString(R.string.intro_system) + " " : "") + (undo ? context.getString(R.string.v965_custom_theme) : BubbleHelper.capitalize(selectedTheme) + " (#" + pack.replace("dynalogix.bubblecloud.themepack", "") + ")"), Toast.LENGTH_LONG).show();
        if (undo) {
            showThemeDialog(selectedTheme);
            return;
        }
        // When the host's wear version check passes, /mythsave is sent first, and the apply waits
        // for the /cast_undo_is_saved local broadcast. While a receiver is pending, further calls
        // do nothing, so rapid taps do not stack.
        if (host.checkWearVersion()) {
            if (host.receiver == null) {
                host.changeListener.sendPath("/mythsave");
                host.animateUndo();
                BroadcastReceiver r = new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context2, final Intent intent) {
                        if (host == null) return;
                        try {
                            host.setWaitCover(false);
                            // The receiver unregisters itself and clears host.receiver before
                            // applying, so the next apply can register again.
                            LocalBroadcastManager.getInstance(context2).unregisterReceiver(host.receiver);
                            host.receiver = null;
                            applyThemeSettings(pack, label, save);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                host.receiver = r;
                LocalBroadcastManager.getInstance(context).registerReceiver(r, new IntentFilter("/cast_undo_is_saved"));
            }
        } else
            applyThemeSettings(pack, label, save);
    }

    /**
     * Writes every setting for the chosen theme. The font list handles the placeholder reset or
     * copies clock pieces and font values and sets clock mode 1 or 2. Background lists only load
     * the pack. Then the favorites and arc backgrounds are placed as the list kind or a full style
     * apply requires, and the host is told to refresh.
     */
    public void applyThemeSettings(final String pack, final String label, final boolean save) {
        final SafeEditor editor = prefs.edit();
        final SafeEditor editor2 = host.prefs2.edit();
        // prefKey selects the list kind. Keys other than font, fav_bg and arc_bg only load the
        // pack and end at the WearSync step.
        final boolean isFont = prefKey.equals("font");
        final boolean isFav = prefKey.equals("fav_bg");
        boolean isArc = prefKey.equals("arc_bg");
        boolean hasTheme = false, bg = false, arcBg = false;
        if (isFont) {
            // bg marks a full style apply from the font list, which also sets both backgrounds
            // further down.
            bg = !partial && prefs.getBoolean("style_apply", true);
            // outline starts as the negative magnitude of the stored value (default -3 gives -3);
            // each branch decides whether to store it flipped to positive.
            int outline = -Math.abs(host.prefs2.getInt("cf_outline", -3));
            // The placeholder row resets fonts, pack, outline, light spacing and cf_24 to
            // defaults.
            if (selectedTheme.equals("null")) {
                selectedTheme = null;
                rightFont = null;
                leftFont = null;
                host.changeListener.putItem(prefKey, null);
                host.changeListener.putItem("lfont", null);
                host.changeListener.putItem("rfont", null);
                host.changeListener.putItem("pack", null);
                editor2.putIntSafe("cf_outline", -outline);
                host.changeListener.putItem("cf_outline", -outline);
                editor2.putIntSafe("cf_light_spacing", -80);
                host.changeListener.putItem("cf_light_spacing", -80);
                editor2.putIntSafe("cf_24", 0);
                host.changeListener.putItem("cf_24", 0);

                if (!partial) {
                    // A full style apply switches both backgrounds back to paint mode and restyles
                    // the previews; the favorites preview is left as it is in big-clock mode when
                    // minute_color is on.
                    if (prefs.getBoolean("style_apply", true)) {
                        host.changeListener.putItem("bg_image_fav", 0);
                        host.changeListener.putItem("bg_image_arc", 0);
                        editor.putIntSafe("bg_image_fav", 0);
                        editor.putIntSafe("bg_image_arc", 0);
                        editor.apply();
                        if (!host.bigClockMode || !prefs.getBoolean("minute_color", false)) {
                            final ImageView f = host.rootView.findViewById(R.id.paintFavorites);
                            final ImageView fi = host.rootView.findViewById(R.id.wallpaperFavorites);
                            f.setAlpha(1f);
                            fi.setAlpha(0.5f);
                            fi.setColorFilter(context.getResources().getColor(R.color.accentColorBright));
                            f.setColorFilter(context.getResources().getColor(R.color.accentColor));
                        }
                        final ImageView a = host.rootView.findViewById(R.id.paintArchive);
                        final ImageView ai = host.rootView.findViewById(R.id.wallpaperArchive);
                        a.setAlpha(1f);
                        ai.setAlpha(0.5f);
                        ai.setColorFilter(context.getResources().getColor(R.color.accentColorBright));
                        a.setColorFilter(context.getResources().getColor(R.color.accentColor));
                        host.refreshViews();
                    }
                    // Runs on a full style apply, or when clock mode is not already 2.
                    if (bg || host.prefs2.getInt("clock", 1) != 2) {
                        if (bg) {
                            editor2.putIntSafe("theme12", 12);
                            // An hour color whose BubbleHelper.brightness is below 32 is replaced
                            // by opaque white.
                            if (BubbleHelper.brightness(host.prefs2.getInt("cf_digital_hour", 0xff444444)) < 32) {
                                host.changeListener.putItem("cf_digital_hour", 0xffffffff);
                                editor2.putIntSafe("cf_digital_hour", 0xffffffff);
                            }
                            BubbleHelper.freshFile(context.getFilesDir(), "wear_theme_bubble.png");
                            host.changeListener.putItem("wear_theme_bubble.png", null);
                            WelcomeActivity.wearThemeBubbleExists = false;
                        }
                        if (prefs.getBoolean("auto_layout", true)) {
                            host.changeListener.putItem("cf_fav_layout", 18);
                            host.changeListener.putItem(SharedUtils.marginKey(18), 8);
                            editor2.putIntSafe("cf_fav_layout", 18);
                            editor2.putIntSafe(SharedUtils.marginKey(18), 8);
                            host.setFavoriteIcon(host.prefs2.getInt("cf_round_split", 0) == 1 ? R.drawable.fav11 : R.drawable.fav8);
                        }
                    }
                    // cf_words keeps only its low two bits, so 7 becomes 3.
                    editor2.putIntSafe("cf_words", host.prefs2.getInt("cf_words", 0) & 3);
                    host.changeListener.putItem("clock", 2);
                    editor2.putIntSafe("clock", 2);
                    editor2.apply();
                    // Clock pieces are reset only in the /status sync's callback, and the app-data
                    // update is requested after that.
                    host.changeListener.syncPath("/status",
                            new Runnable() {
                                @Override
                                public void run() {
                                    host.resetClockPieces();
                                    host.changeListener.syncPath("/update_app_data", null);
                                }
                            }
                    );
                } else
                    host.changeListener.syncPath("/status", null);
                editor.putStringSafe("rfont", null);
                editor.putStringSafe("lfont", null);
                editor.putStringSafe(prefKey, null);
                editor.apply();
                // bg is cleared so the background sections below are skipped for the placeholder.
                bg = false;
            } else {
                // applyStyleFiles copies the clock pieces and returns whether any was placed; that
                // result picks clock mode 1 or 2 below.
                hasTheme = applyStyleFiles(pack);
                singleSize = 40;
                int text = host.prefs2.getInt("cf_words", 0) & 3;
                // Reads as: no clock pieces, or else (full style, full apply, or font part
                // selected) together with a name not starting with bub. So bub themes that have
                // pieces skip the font values.
                if (!hasTheme || (bg || !partial || "font".equals(prefKey) && tintedFlags[styleIndex]) && !selectedTheme.startsWith("bub")) {
                    host.changeListener.putItem(prefKey, selectedTheme);
                    loadThemeMetadata(pack, editor2);
                    host.changeListener.putItem("pack", pack);
                    host.changeListener.putItem("rfont", rightFont);
                    host.changeListener.putItem("lfont", leftFont);
                    // The outline turns positive when the theme's outline integer is 1, or,
                    // without that, when the theme name is in SharedUtils.fontNames.
                    if (getThemeInt("outline", 0) != 1)
                        for (final String str : SharedUtils.fontNames) {
                            if (str.equals(selectedTheme)) {
                                outline = -outline;
                                break;
                            }
                        }
                    else
                        outline = -outline;
                    editor2.putIntSafe("cf_outline", outline);
                    host.changeListener.putItem("cf_outline", outline);
                    int lightSpacing = getThemeInt("light_spacing", 80);
                    editor2.putIntSafe("cf_light_spacing", lightSpacing);
                    host.changeListener.putItem("cf_light_spacing", lightSpacing);
                    if (getThemeInt("text", 0) == 1)
                        text = 7;
                    // pack.substring(31) drops the package prefix to get the number that
                    // packs_on_wear stores.
                    if (prefs.getInt("sdk_wear", 0) > 23 && pack != null && isPackMissingOnWear(prefs, pack.substring(31)))
                        showMissingPackDialog(pack);
                }
                if (!partial) {
                    // Display options are recomputed on a full style apply, or when clock mode
                    // changes; the target mode is 1 with pieces and 2 without.
                    if (bg || host.prefs2.getInt("clock", 1) != (hasTheme ? 1 : 2)) {
                        // In the host's big-clock mode, big starts false; elsewhere it starts from
                        // the stored big_clock choice.
                        boolean big = !host.bigClockMode && prefs.getBoolean("big_clock", false);
                        boolean oled = prefs.getBoolean("oled", false);
                        boolean ambient = prefs.getBoolean("ambient_mode", true);
                        boolean ambientBig = false;
                        if (bg) {
                            if (hasTheme) {
                                // In big-clock mode, themes not ending in 12, 24 or 00 move
                                // ambient display to the full clock when ambient or OLED was on.
                                // Themes with those endings and without c0, c1 or c2 turn big
                                // clock on. Each change is highlighted and announced only if the
                                // user never set that option.
                                if (host.bigClockMode) {
                                    if (!(selectedTheme.endsWith("12") || selectedTheme.endsWith("24") || selectedTheme.endsWith("00"))) {
                                        if (ambient || oled) {
                                            host.rootView.findViewById(R.id.ambient_full_clock).setBackgroundColor(0xffffff88);
                                            if (!prefs.contains("full_clock_ambient")) {
                                                host.rootView.findViewById(R.id.wear_app_title).callOnClick();
                                                BubbleHelper.showMessage(context, context.getString(R.string.wf_ambient) + context.getString(R.string.bigClock) + " \u2192 " + context.getString(R.string.on), host.container);
                                            }
                                            ambientBig = true;
                                            ambient = false;
                                            oled = true;
                                        }
                                    } else if (!(selectedTheme.contains("c1") || selectedTheme.contains("c2") || selectedTheme.contains("c0"))) {
                                        if (!prefs.contains("big_clock")) {
                                            host.rootView.findViewById(R.id.cbBigClock).setBackgroundColor(0xffffff88);
                                            host.rootView.findViewById(R.id.wear_app_title).callOnClick();
                                            BubbleHelper.showMessage(context, context.getString(R.string.bigClock) + " \u2192 " + context.getString(R.string.on), host.container);
                                        }
                                        big = true;
                                    }
                                }
                            } else {
                                if (BubbleHelper.brightness(host.prefs2.getInt("cf_digital_hour", 0xff444444)) < 32) {
                                    host.changeListener.putItem("cf_digital_hour", 0xffffffff);
                                    editor2.putIntSafe("cf_digital_hour", 0xffffffff);
                                }
                                // Single size scales with cf_round_split: with singleSize 40,
                                // split 0 gives 40 and split 2 gives 22 * 40 / 20 = 44.
                                host.changeListener.putItem("cf_digital_single_size", (host.prefs2.getInt("cf_round_split", 0) + 20) * singleSize / 20);
                                editor2.putIntSafe("cf_digital_single_size", (host.prefs2.getInt("cf_round_split", 0) + 20) * singleSize / 20);
                            }
                            // OLED-only ambient with no ambient apps chosen falls back to hollow
                            // ambient, unless the full-clock ambient was just chosen.
                            if (oled && !ambientBig && host.prefs2.getStringSet("ambient_apps", new HashSet<>()).isEmpty()) {
                                oled = false;
                                ambient = true;
                            }
                            editor.putBooleanSafe("big_clock", big);
                            host.updateBigClockIcons(true, big);
                            host.changeListener.putItem("big_clock", big);
                            ((CheckBox) host.rootView.findViewById(R.id.cbBigClock)).setChecked(big);
                            if (host.bigClockMode) {
                                editor.putBooleanSafe("ambient_mode", ambient);
                                editor.putBooleanSafe("oled", oled);
                                editor.putBooleanSafe("full_clock_ambient", ambientBig);
                                host.changeListener.putItem("ambient_mode", ambient);
                                host.changeListener.putItem("oled", oled);
                                host.changeListener.putItem("full_clock_ambient", ambientBig);
                                ((RadioButton) host.rootView.findViewById(R.id.ambient_bubbles)).setChecked(!ambient && !oled && !ambientBig);
                                ((RadioButton) host.rootView.findViewById(R.id.ambient_hollow)).setChecked(ambient);
                                ((RadioButton) host.rootView.findViewById(R.id.ambient_clock_only)).setChecked(oled && !ambientBig);
                                ((CheckBox) host.rootView.findViewById(R.id.ambient_full_clock)).setChecked(ambientBig);
                            }
                        }
                        // hasTheme is passed as applyAutoLayout's isFont, so a font without pieces
                        // gets layout 18.
                        applyAutoLayout(pack, hasTheme, editor2);
                    }
                    editor2.putIntSafe("clock", hasTheme ? 1 : 2);
                    editor2.putIntSafe("cf_words", text);
                    host.changeListener.putItem("cf_words", text);
                    host.changeListener.sendValue("clock", hasTheme ? 1 : 2);
                } else {
                    // A partial apply changes layout and clock mode only if one of the first nine
                    // parts was selected.
                    if (hasTheme)
                        try {
                            for (int i = 0; i < 9; ++i)
                                if (tintedFlags[i]) {
                                    applyAutoLayout(pack, hasTheme, editor2);
                                    editor2.putIntSafe("clock", 1);
                                    host.changeListener.putItem("clock", 1);
                                    break;
                                }
                            // cf_top follows the selected parts. Part 0 without part 7 clears bit
                            // 0, and part 1 without part 8 clears bit 1; for example, top 3 with
                            // only parts 0 and 1 gives 0.
                            if (tintedFlags[0] || tintedFlags[1]) {
                                int top = host.prefs2.getInt("cf_top", 0);
                                if (tintedFlags[0] && !tintedFlags[7]) top &= 2;
                                if (tintedFlags[1] && !tintedFlags[8]) top &= 1;
                                editor2.putIntSafe("cf_top", top);
                                host.changeListener.putItem("cf_top", top);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    host.changeListener.syncPath("/status", null);
                }
                editor2.apply();
                // Font choices are stored unless a partial apply left the font part unselected.
                if (partial && !tintedFlags[styleIndex]) ;
                else {
                    editor.putStringSafe("pack", pack);
                    editor.putStringSafe("rfont", rightFont);
                    editor.putStringSafe("lfont", leftFont);
                    editor.putStringSafe("last_sel_theme", selectedTheme);
                    editor.putStringSafe(prefKey, selectedTheme);
                    editor.apply();
                }
            }
            // clock_tip visibility is updated from the host's rule after every font-list apply.
            host.rootView.findViewById(R.id.clock_tip).setVisibility(host.shouldShowTip() ? View.VISIBLE : View.GONE);
        } else {
            // Background lists only need the pack loaded and the piece key computed; they always
            // count as having a theme.
            if (loadPackageResources(pack))
                computePieceKey();
            hasTheme = true;
        }
        // Favorites background and watch bubble, needed for a full font style apply or from the
        // favorites list.
        if (bg || isFav) {
            boolean cf_hollow = false;
            // Success means the watch bubble was placed. The first time only (the ThbB warning),
            // the display mode is forced to bubbles.
            if (saveBackground(null, pack, false, false)) {
                editor.putIntSafe("bg_image_bubble", 1);
                arcBg = true;
                if (!BubbleHelper.checkWarningOnce(prefs, "ThbB")) {
                    ((RadioButton) host.rootView.findViewById(R.id.mode_hollow)).setChecked(false);
                    ((RadioButton) host.rootView.findViewById(R.id.mode_icons)).setChecked(false);
                    ((RadioButton) host.rootView.findViewById(R.id.mode_bubbles)).setChecked(true);
                    editor.putBooleanSafe("always_hollow", false);
                    editor.putBooleanSafe("no_bubbles", false);
                    host.changeListener.putItem("always_hollow", Boolean.FALSE);
                    host.changeListener.putItem("no_bubbles", Boolean.FALSE);
                    cf_hollow = true;
                }
                // The uniform color becomes opaque, so 0x00123456 becomes 0xff123456, when the
                // mode was just forced or a full style apply keeps normal bubbles.
                if (!partial || tintedFlags[1])
                    if (cf_hollow || bg && !prefs.getBoolean("no_bubbles", false) && !prefs.getBoolean("always_hollow", false)) {
                        int c = host.prefs2.getInt("cf_uniform_color", 0xffffff) | 0xff000000;
                        ((CheckBox) host.rootView.findViewById(R.id.cbIsUniform)).setChecked(true);
                        host.changeListener.putItem("cf_uniform_color", c);
                        editor2.putIntSafe("cf_uniform_color", c);
                        editor2.apply();
                    }
            }
            if (!partial || tintedFlags[0]) {
                editor.putIntSafe("bg_image_fav", 1);
                // The value sent is 2 when the stored wearVersion modulo 10000 is below 9651 or
                // the pack is missing on the watch, otherwise 1; prefs keeps 1 either way.
                host.changeListener.sendValue("bg_image_fav", prefs.getInt("wearVersion", 0) % 10000 < 9651 || isPackMissingOnWear(prefs, pack.substring(31)) ? 2 : 1);
                // hasAlphaBg was set by saveBackground just above, so translucent backgrounds also
                // take the theme's _favorite color.
                if (hasAlphaBg) {
                    int c = applyThemeColor(pack, editor, "_favorite", "bg_favorites");
                    host.setStationaryOrFlag(false, c);
                }
                arcBg = true;
            }
            editor.putStringSafe(prefKey, selectedTheme);
            editor.apply();
        }
        if (bg || isArc) {
            // label is the arc file name and, for opaque images, the hex color that saveBackground
            // parses; the return value is not used here.
            saveBackground(label, pack, bg, hasTheme);
            editor.putStringSafe(prefKey, selectedTheme);
            editor.putIntSafe("bg_image_arc", 1);
            editor.apply();
            host.changeListener.sendValue("bg_image_arc", prefs.getInt("wearVersion", 0) % 10000 < 9651 || isPackMissingOnWear(prefs, pack.substring(31)) ? 2 : 1);
            arcBg = true;
        }
        // When a background changed, the host's theme saver starts (when saving) and views
        // refresh. Otherwise host.changeListener is replaced by a new WearSync whose callback
        // requests a tile update and an app-data sync.
        if (arcBg) {
            if (save)
                host.initThemeSaver();
            host.refreshViews();
        } else if (save)
            host.changeListener = new WearSync(context, new Runnable() {
                @Override
                public void run() {
                    host.changeListener.putItem("update_tile", 1);
                    host.changeListener.syncPath("/update_app_data", null);
                }
            });
        notifyDataSetChanged();
    }

    /**
     * Draws bm through the matrix into a new ARGB_8888 bitmap and recycles bm, so callers must not
     * use the source afterwards.
     */
    Bitmap applyColorMatrix(final Bitmap bm, final ColorMatrix cm) {
        final Bitmap bmp = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(bmp);
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(bm, 0, 0, p);
        bm.recycle();
        return bmp;
    }

    /**
     * Reads font names and font layout integers for the selected theme from pack pkg, storing them
     * in e and sending them. It first checks the pack's version integer.
     */
    public void loadThemeMetadata(final String pkg, final SafeEditor e) {
        int id;
        try {
            id = themeResources.getIdentifier("version", "integer", pkg);
            // A pack declaring a version above 9896 prompts for an app update, or for the beta
            // when the pack's beta string, read as epoch milliseconds, is in the future.
            if (id != 0 && themeResources.getInteger(id) > 9896) {
                id = themeResources.getIdentifier("beta", "string", pkg);
                final boolean beta = id != 0 && Long.parseLong(themeResources.getString(id)) > System.currentTimeMillis();
                BubbleHelper.showConfirmDialog(context, R.string.theme_version, beta ? R.string.theme_beta : R.string.theme_update, R.drawable.ic_playstore, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (beta)
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.beta_link))));
                            else
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=dyna.logix.bookmarkbubbles")).setPackage("com.android.vending"));
                        } catch (Exception x) {
                            BubbleHelper.showMessage(context,"No Play Store?",host.container);
                        }
                    }
                });
            }
        } catch (Exception x) {
            try {
                x.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }
        try {
            // Font names fall back to the theme name itself: theme neon without resources gives
            // neon and neon-light.
            id = themeResources.getIdentifier(selectedTheme + "_font", "string", pkg);
            if (id != 0)
                rightFont = themeResources.getString(id);
            else
                rightFont = selectedTheme;
            id = themeResources.getIdentifier(selectedTheme + "_light", "string", pkg);
            if (id != 0)
                leftFont = themeResources.getString(id);
            else
                leftFont = selectedTheme + "-light";
            // singleSize keeps its earlier value when the theme has no _single integer.
            id = themeResources.getIdentifier(selectedTheme + "_single", "integer", pkg);
            if (id != 0)
                singleSize = themeResources.getInteger(id);

            // shiftsingle is reset to 0 when absent, so a previous theme's value does not remain.
            id = themeResources.getIdentifier(selectedTheme + "_shiftsingle", "integer", pkg);
            int i;
            if (id != 0) {
                i = themeResources.getInteger(id);
                host.changeListener.putItem("shiftsingle", i);
                e.putIntSafe("shiftsingle", i);
            } else {
                host.changeListener.putItem("shiftsingle", 0);
                e.putIntSafe("shiftsingle", 0);
            }
            // multi, shifthr, shiftmn and shiftsec form a chain: each is read only if the one
            // before exists, and params_font is set only when all four exist.
            id = themeResources.getIdentifier(selectedTheme + "_multi", "integer", pkg);
            if (id != 0) {
                i = themeResources.getInteger(id);
                host.changeListener.putItem("fontmulti", i);
                e.putIntSafe("fontmulti", i);
                id = themeResources.getIdentifier(selectedTheme + "_shifthr", "integer", pkg);
                if (id != 0) {
                    i = themeResources.getInteger(id);
                    host.changeListener.putItem("shifthr", i);
                    e.putIntSafe("shifthr", i);
                    id = themeResources.getIdentifier(selectedTheme + "_shiftmn", "integer", pkg);
                    if (id != 0) {
                        i = themeResources.getInteger(id);
                        host.changeListener.putItem("shiftmn", i);
                        e.putIntSafe("shiftmn", i);
                        id = themeResources.getIdentifier(selectedTheme + "_shiftsec", "integer", pkg);
                        if (id != 0) {
                            i = themeResources.getInteger(id);
                            host.changeListener.putItem("shiftsec", i);
                            e.putIntSafe("shiftsec", i);
                            host.changeListener.putItem("params_font", rightFont);
                            e.putStringSafe("params_font", rightFont);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds one color matrix from the hue, saturation and brightness fields and applies it;
     * applyColorMatrix recycles the input.
     */
    Bitmap tintBitmap(final Bitmap icon) {
        // hue rotation, then saturation, then brightness scaling
        final float rotate = -((hue - 500) * 1.0f / 500 * 180) / 180 * 3.1415927f;
        final float cr = (float) Math.cos(rotate), sr = (float) Math.sin(rotate);
        final float g2 = cr * -.715f + .715f, b2 = -.072f * cr + .072f, r2 = -.213f * cr + .213f;
        // Rotation about the gray axis with luminance weights 0.213, 0.715 and 0.072; with rotate
        // 0 (cos 1, sin 0), every row reduces to the identity.
        final float[] m = new float[]{
                .787f * cr + .213f + sr * -.213f, -.715f * sr + g2, sr * .928f + b2, 0, 0,
                .143f * sr + r2, .28500003f * cr + .715f + .14f * sr, b2 + -.283f * sr, 0, 0,
                r2 + -.787f * sr, g2 + .715f * sr, cr * .928f + .072f + sr * .072f, 0, 0,
                0, 0, 0, 1, 0,
                0, 0, 0, 0, 1
        };
        final ColorMatrix hueMatrix = new ColorMatrix(m);
        // Brightness 500 gives factor 1 and 250 gives 0.5, applied to RGB only; alpha stays at 1.
        final float f = 1.0f * brightness / 500;
        final ColorMatrix brightMatrix = new ColorMatrix();
        brightMatrix.setScale(f, f, f, 1f);
        final ColorMatrix saturationMatrix = new ColorMatrix();
        // saturation / 500: 0 gives gray, 500 keeps the colors.
        saturationMatrix.setSaturation(saturation * 1.0f / 500);
        final ColorMatrix cmature = new ColorMatrix();
        cmature.postConcat(hueMatrix);
        cmature.postConcat(saturationMatrix);
        cmature.postConcat(brightMatrix);
        return applyColorMatrix(icon, cmature);
    }

    /**
     * Returns integer <selectedTheme>_<key> from the package in packageName, else defVal. Because
     * binding rows can switch packageName, callers load the intended package first.
     */
    public int getThemeInt(final String key, final int defVal) {
        int id;
        try {
            id = themeResources.getIdentifier(selectedTheme + "_" + key, "integer", packageName);
            if (id != 0) return themeResources.getInteger(id);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return defVal;
    }

    /**
     * Turns part 0 on, and part 1 on only when the pack has bubble/<theme>.png; returns that
     * result, and false also when the package cannot be loaded.
     */
    boolean checkBubbleAsset(final String pack) {
        tintedFlags[0] = true;
        tintedFlags[1] = false;
        if (!loadPackageResources(pack)) return false;
        try {
            themeResources.getAssets().open("bubble/" + selectedTheme + ".png").close();
            tintedFlags[1] = true;
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return (iconIds == null) ? 0 : iconIds.size();
    }

    /**
     * Fills tintedFlags in iconFileNames order for the selected theme and returns whether any
     * regular clock asset exists. Needs tintedFlags sized for every icon name and for styleIndex.
     */
    boolean checkThemeAssets(final String pack) {
        if (!loadPackageResources(pack)) return false;
        int cnt = 0;
        boolean found = false;
        for (final String s : SharedUtils.iconFileNames)
            try {
                // Pointer and scale parts are flagged from theme integers instead of assets:
                // pointer when tint_pointer is 0 (its default), scale only when tint_scale is
                // explicitly 0.
                if (s.endsWith("p.png"))
                    tintedFlags[cnt++] = getThemeInt("tint_pointer", 0) == 0;
                else if (s.endsWith("g.png"))
                    tintedFlags[cnt++] = getThemeInt("tint_scale", 1) == 0;
                else {
                    // Other parts are flagged when their clock asset opens; only these set found.
                    themeResources.getAssets().open("clock/" + s.replace("cb_", selectedTheme + "_")).close();
                    found = true;
                    tintedFlags[cnt++] = true;
                }
            } catch (Exception ex) {
                tintedFlags[cnt++] = false;
            }
        // The style part is on unless the theme name starts with bub; no selected theme counts as
        // on.
        tintedFlags[styleIndex] = selectedTheme == null || !selectedTheme.startsWith("bub");
        return found;
    }

    /**
     * Checks the package formed by the fixed prefix plus the pack suffix.
     */
    boolean isPackageMissing(final String pack) {
        try {
            packageManager.getPackageInfo("dynalogix.bubblecloud.themepack" + pack, PackageManager.GET_META_DATA);
            return false;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return true;
    }

    /**
     * Binds one of three row kinds: plain resource links, user themes (null package with a theme
     * name), and pack themes, including the none placeholder.
     */
    @Override
    public void onBindViewHolder(final StyleHolder holder, final int index) {
        // Without pack names, every row is a resource icon that links to the pack page for its
        // theme.
        if (packages == null) {
            holder.image.setPadding(0, 0, 0, 0);
            holder.image.setImageResource(iconIds.get(index));
            holder.image.setTag("x,x," + themeNames.get(index));
            return;
        } else if (packages.get(index) == null && themeNames.get(index) != null) {
            // iconRes is a field overwritten on every bind of this kind; a non-zero value shows a
            // resource link instead of the user thumbnail.
            iconRes = iconIds.get(index);
            if (iconRes != 0) {
                holder.image.setPadding(0, 0, 0, 0);
                holder.image.setImageResource(iconRes);
                holder.image.setTag("x,x," + themeNames.get(index));
                holder.image.setBackgroundColor(cardColor);
                return;
            }
            if (WelcomeActivity.showCardHints)
                holder.image.setPadding(padding, padding, padding, padding);
            else
                holder.image.setPadding(0, 0, 0, 0);
            final String t = themeNames.get(index);
            holder.image.setMinimumWidth(minSize);
            holder.image.setMinimumHeight(minSize);
            // The user-theme thumbnail is loaded by URI from the app's provider; the tag's u pack
            // makes a tap open showThemeDialog.
            holder.image.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/mytheme" + t + ".jpg"));
            holder.image.setTag(t + ",u,u");
            if (selectedTheme != null && selectedTheme.equals(t)) {
                holder.image.setBackgroundColor(accentColor);
                selectedLabel = null;
            } else
                holder.image.setBackgroundColor(cardColor);
            return;
        }
        // Padding is the reverse of user-theme rows: pack icons are padded when card hints are
        // off.
        if (!WelcomeActivity.showCardHints)
            holder.image.setPadding(padding, padding, padding, padding);
        else
            holder.image.setPadding(0, 0, 0, 0);

        // Resources are reloaded only when this row's package differs from the cached one; a null
        // package or a failed load gives the placeholder row.
        if (packageName == null || !packageName.equals(packages.get(index))) {
            packageName = packages.get(index);
            if (packageName != null)
                try {
                    themeResources = packageManager.getResourcesForApplication(packageName);
                } catch (Exception ex) {
                    packageName = null;
                    ex.printStackTrace();
                }
            if (packageName == null) {
                holder.image.setImageResource(WelcomeActivity.showCardHints ? R.drawable.null_r : R.drawable.null_s);
                holder.image.setTag("null,null");
                // The placeholder is highlighted when no theme is selected.
                holder.image.setBackgroundColor(selectedTheme == null ? accentColor : cardColor);
                return;
            }
        }
        try {
            holder.image.setImageDrawable(themeResources.getDrawable(iconIds.get(index)));
        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }
        // This tag is the theme,pack,label triple that styleClick splits.
        holder.image.setTag(themeNames.get(index) + "," + packages.get(index) + "," + labels.get(index));
        holder.image.setBackgroundColor((selectedTheme != null && selectedTheme.equals(themeNames.get(index))) ? accentColor : cardColor);
        if (selectedTheme != null && selectedTheme.equals(themeNames.get(index)))
            selectedLabel = labels.get(index);
    }

    /**
     * Replaces context with the parent's context on every creation.
     */
    @Override
    public StyleHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        context = parent.getContext();
        // Colors and sizes are read only once, with cardColor 0 meaning not loaded yet.
        if (cardColor == 0) {
            accentColor = context.getResources().getColor(R.color.accentColor);
            cardColor = context.getResources().getColor(R.color.card_back);
            padding = context.getResources().getDimensionPixelSize(R.dimen.dialog_spacing_half);
            minSize = context.getResources().getDimensionPixelSize(R.dimen.style_height);
        }
        final View layout = LayoutInflater.from(context).inflate(R.layout.style_item, parent, false);
        return new StyleHolder(layout);
    }

    /**
     * Returns the theme's margin, or the given default, and sets marginOverride from
     * _nonclockmargin or back to -1. Lookup errors are logged and keep the values reached so far.
     */
    public int loadLayoutMargin(final String pkg, final SafeEditor e, int margin) {
        marginOverride = -1;
        try {
            int id = themeResources.getIdentifier(selectedTheme + "_gap", "integer", pkg);
            // _gap also sets cf_gap_fav to cropAspectY / gap: with cropAspectY 400 and gap 20 it
            // is 20. A later _margin replaces the gap as the returned margin.
            if (id != 0) {
                margin = themeResources.getInteger(id);
                e.putIntSafe("cf_gap_fav", host.cropAspectY / margin);
                host.changeListener.putItem("cf_gap_fav", host.cropAspectY / margin);
            }
            if ((id = themeResources.getIdentifier(selectedTheme + "_margin", "integer", pkg)) != 0)
                margin = themeResources.getInteger(id);
            if ((id = themeResources.getIdentifier(selectedTheme + "_nonclockmargin", "integer", pkg)) != 0)
                marginOverride = themeResources.getInteger(id);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return margin;
    }

    /**
     * Tints one color the way a pixel of an image would be tinted, skipping pure white and pure
     * black RGB. The color is returned unchanged when tinting is off or fails.
     */
    int tintColorIfNeeded(int c) {
        final int rgb = c & 0xffffff;
        if (tinted && rgb != 0xffffff && rgb != 0)
            try {
                // Brightness is forced to 500 during the call so that only hue and saturation
                // change the color, then restored.
                final Bitmap board = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                board.setPixel(0, 0, c);
                int v = brightness;
                brightness = 500;
                final Bitmap b1 = tintBitmap(board);
                brightness = v;
                c = b1.getPixel(0, 0);
                b1.recycle();
            } catch (Exception x) {
            }
        return c;
    }

    /**
     * Copies every wanted clock piece of the selected theme and derives cf_ settings from which
     * pieces arrived; returns whether any piece was placed. Needs tintedFlags filled when partial
     * is true.
     */
    boolean applyStyleFiles(String pkg) {
        int timeFormat = 0;
        secAdjust = false;
        if (!loadPackageResources(pkg)) return false;
        boolean changed = false, dialSet = false, handSet = false;
        boolean numberStyle = false;
        // cf_dimage starts at 3 (both bits). Copying cb_ad.png keeps only bit 1 and cb_id.png only
        // bit 0, so both copied give 0.
        int size = host.prefs2.getInt("cf_dimage", 3);
        // The key is computed before the loop because copyThemeAsset stamps every piece with it.
        computePieceKey();
        pieceKey = (pieceKey & 0x3fff)
                | (tinted ? 0x8000 | ((long) hue << 16) | ((long) brightness << 26) | ((long) saturation << 36) : 0)
                | (altAssets ? 0x4000 : 0);
        final SafeEditor e = host.prefs2.edit();
        int cnt = 0;
        for (final String s : SharedUtils.iconFileNames) {
            // cnt advances only when partial is true, which is the only case that reads it.
            if (partial && !tintedFlags[cnt++]) continue;
            if (!copyThemeAsset(s))
                continue;
            changed = true;
            // Pointer settings are read on the first pointer part and dial settings on the first
            // scale part, each once per apply.
            if (s.endsWith("p.png")) {
                if (!handSet) {
                    saveIntSetting(e, "tint_pointer", 0);
                    handSet = true;
                }
            } else if (s.endsWith("g.png")) {
                if (!dialSet) {
                    for (int i = 0; i < settingKeys.length; ++i)
                        saveIntSetting(e, settingKeys[i], settingDefaults[i]);
                    dialSet = true;
                }
            } else if (s.equals("cb_at.png"))
                topFlags |= 1;
            else if (s.equals("cb_it.png"))
                topFlags |= 2;
            else if (s.equals("cb_as.png"))
                secAdjust = true;
            else if (s.equals("cb_ad.png")) {
                numberStyle = true;
                size &= 2;
            } else if (s.equals("cb_id.png")) {
                numberStyle = true;
                size &= 1;
            }
        }
        if (changed) {
            // A full apply with card hints on clears topFlags for themes whose square integer is
            // 1.
            if (!partial && WelcomeActivity.showCardHints)
                if (getThemeInt("square", 0) == 1)
                    topFlags = 0;
            // cf_24 is 1 for names ending in 24, -1 for names ending in 00, else 0; altAssets
            // forces 0.
            if (numberStyle) {
                if (!altAssets) {
                    if (selectedTheme.endsWith("24"))
                        timeFormat = 1;
                    else if (selectedTheme.endsWith("00"))
                        timeFormat = -1;
                }
                e.putIntSafe("cf_24", timeFormat);
                host.changeListener.putItem("cf_24", timeFormat);
            }
            e.putIntSafe("cf_status", 3);
            // theme12 is 12 when the name contains 12, 24 or 00 anywhere, otherwise 1.
            e.putIntSafe("theme12", (selectedTheme.contains("12") || selectedTheme.contains("24") || selectedTheme.contains("00")) ? 12 : 1);
            e.putIntSafe("cf_top", topFlags);
            e.putIntSafe("cf_dimage", size);
            host.changeListener.putItem("cf_dimage", size);
            host.changeListener.putItem("cf_status", 3);
            host.changeListener.putItem("clock_edited", true);
            host.changeListener.putItem("cf_top", topFlags);
        }
        e.apply();
        return changed;
    }

    /**
     * Writes the favorites background (s null) or the arc background named s into app files as
     * PNG, stamps its piece key and switches the host previews to image mode. For favorites it
     * also places wear_theme_bubble.png and returns true only when that succeeds.
     */
    public boolean saveBackground(final String s, final String p, final boolean digital, final boolean alpha) {
        if (!loadPackageResources(p)) return false;
        final boolean favor = s == null;
        try {
            final String d = favor ? "fav" : "arc", name = favor ? "fav" : s;
            final File g = context.getFilesDir();
            File f = new File(g, "tinted_" + (favor ? "bg_fav.png" : "bg_arc.png"));
            // With tinting on, an existing tinted copy is renamed into place; for favorites, the
            // uniform colors are still applied.
            if (tinted && f.exists()) {
                f.renameTo(BubbleHelper.freshFile(g, favor ? "bg_fav.png" : "bg_arc.png"));
                if (favor) applyUniformColor(p);
            } else {
                f = null;
            }

            Bitmap b = null;
            if (f == null) {
                // The asset path is fav/<theme>_fav.jpg, or arc/<theme>_<s>.jpg for arcs.
                final InputStream i = themeResources.getAssets().open(d + "/" + selectedTheme + "_" + name + ".jpg");
                if (favor) {
                    if (!partial || tintedFlags[0]) {
                        b = BitmapFactory.decodeStream(i);
                        hasAlphaBg = b.hasAlpha();
                        // Example with animDuration 360 and cropAspectY 400: an alpha image is
                        // scaled to 360 x 360 and drawn 20 pixels down on a 360 x 400 canvas,
                        // while an opaque one is scaled to 400 x 400 and cropped from x 20 to 360
                        // x 400.
                        final int widthTo = host.animDuration < host.cropAspectY ? (hasAlphaBg ? host.animDuration : host.cropAspectY) : host.animDuration;
                        b = BubbleHelper.scaleBitmap(b, widthTo, widthTo);
                        if (host.animDuration < host.cropAspectY)
                            if (hasAlphaBg) {
                                final Bitmap overlay = Bitmap.createBitmap(host.animDuration, host.cropAspectY, b.getConfig());
                                final Canvas canvas = new Canvas(overlay);
                                canvas.drawBitmap(b, 0, (host.cropAspectY - host.animDuration) / 2f, null);
                                b.recycle();
                                b = overlay;
                            } else
                                b = Bitmap.createBitmap(b, (host.cropAspectY - host.animDuration) / 2, 0, host.animDuration, host.cropAspectY);
                        else if (host.cropAspectY < host.animDuration)
                            b = Bitmap.createBitmap(b, 0, 0, host.animDuration, host.cropAspectY);
                        // minute_color is turned off whenever a favorites image is placed.
                        BubbleHelper.saveBoolAndNotify(prefs, host.changeListener, "minute_color", false);
                        host.applyMinuteColor(false);
                    }
                    // Runs even when partial skipped the image, so the colors still follow the
                    // theme.
                    applyUniformColor(p);
                } else {
                    b = BitmapFactory.decodeStream(i);
                    // An arc image 400 pixels tall is scaled to cropAspectY height keeping its
                    // aspect: 800 x 400 with cropAspectY 450 becomes 900 x 450.
                    if (b.getHeight() == 400)
                        b = BubbleHelper.scaleBitmap(b, b.getWidth() * host.cropAspectY / 400, host.cropAspectY);
                    if (!partial && !b.hasAlpha()) {
                        // For opaque arcs the label is parsed as hex RGB: label 1a2b3c gives
                        // 0xff1a2b3c; a non-hex label throws, and the method returns false.
                        final int rgb = 0xff000000 | Integer.parseInt(name, 16);
                        final SafeEditor pe = prefs.edit();
                        pe.putIntSafe("bg_archive", rgb);
                        pe.apply();
                        host.changeListener.putItem("bg_archive", rgb);
                        if (digital) {
                            // The digital back color loses its alpha (0x001a2b3c) when alpha is
                            // set, or when a watch bubble exists and bubbles are shown normally.
                            final int c = alpha || WelcomeActivity.wearThemeBubbleExists && !prefs.getBoolean("no_bubbles", false) && !prefs.getBoolean("always_hollow", false) ? rgb & 0xffffff : rgb;
                            host.changeListener.putItem("cf_digital_back", c);
                            final SafeEditor e2 = host.prefs2.edit();
                            e2.putIntSafe("cf_digital_back", c);
                            e2.apply();
                        }
                    }
                    host.applyStationaryBackground(false);
                }
                if (b != null) {
                    final File file = BubbleHelper.freshFile(g, favor ? "bg_fav.png" : "bg_arc.png");
                    final FileOutputStream fos = new FileOutputStream(file);
                    // PNG is lossless, so the quality argument 85 has no effect.
                    b.compress(Bitmap.CompressFormat.PNG, 85, fos);
                    fos.flush();
                    fos.close();
                    i.close();
                    b.recycle();
                    f = file;
                } else
                    i.close();
            }
            if (f != null) {
                final SafeEditor e = prefs.edit();
                e.putIntSafe(favor ? "bg_image_fav" : "bg_image_arc", 1);
                e.putLongSafe("piece_" + (favor ? "bg_fav.png" : "bg_arc.png"), pieceKey);
                e.apply();
                final ImageView p1 = host.rootView.findViewById(!favor ? R.id.paintArchive : R.id.paintFavorites);
                final ImageView i1 = host.rootView.findViewById(!favor ? R.id.wallpaperArchive : R.id.wallpaperFavorites);
                p1.setAlpha(0.5f);
                i1.setAlpha(1f);
                p1.setColorFilter(context.getResources().getColor(R.color.accentColorBright));
                i1.setColorFilter(context.getResources().getColor(R.color.accentColor));
            }
            // Arc backgrounds, and partial applies without part 1, stop here with false even after
            // writing the image.
            if (partial && !tintedFlags[1] || !favor) return false;
            f = new File(g, "tinted_wear_theme_bubble.png");
            if (tinted && f.exists()) {
                f.renameTo(BubbleHelper.freshFile(g, "wear_theme_bubble.png"));
            } else {
                final InputStream ip = themeResources.getAssets().open("bubble/" + selectedTheme + ".png");
                final File file = BubbleHelper.freshFile(g, "wear_theme_bubble.png");
                final FileOutputStream fos = new FileOutputStream(file);
                final BufferedOutputStream dest = new BufferedOutputStream(fos, copyBuffer.length);
                int count;
                while ((count = ip.read(copyBuffer, 0, copyBuffer.length)) != -1)
                    dest.write(copyBuffer, 0, count);
                dest.flush();
                dest.close();
                fos.flush();
                fos.close();
                ip.close();
            }
            // Records that the watch bubble file exists, which the digital back color rule above
            // reads on later calls.
            WelcomeActivity.wearThemeBubbleExists = true;
            final SafeEditor e = prefs.edit();
            e.putLongSafe("piece_wear_theme_bubble.png", pieceKey);
            e.apply();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Holder for one row; its image gets the shared tap and long-press listeners when created.
     */
    public class StyleHolder extends RecyclerView.ViewHolder {
        protected ImageView image;

        public StyleHolder(final View itemView) {
            super(itemView);
            (image = itemView.findViewById(R.id.image)).setOnClickListener(styleClick);
            image.setOnLongClickListener(longClick);
        }
    }

    /**
     * Changes only the highlight; nothing is applied.
     */
    public void setSelectedTheme(final String selectedTheme) {
        this.selectedTheme = selectedTheme;
        notifyDataSetChanged();
    }

    /**
     * Reads pack asset s with cb_ swapped for the theme name, tints it and writes tinted_<s1>,
     * which turns tinting on. copyThemeAsset and saveBackground later rename such files into
     * place.
     */
    public boolean tintAndSaveAsset(final String s, final String s1) {
        try {
            final File f = context.getFilesDir();
            String cb_n = s.replace("cb_", selectedTheme + "_");
            InputStream is;
            try {
                is = altAssets ? themeResources.getAssets().open(cb_n.replace("d.", "1.")) :
                        themeResources.getAssets().open(cb_n);
            } catch (IOException ex) {
                // Unlike copyThemeAsset, a g.png name that is not ig.png fails here, because there
                // is nothing to tint.
                if (s.endsWith("g.png")) {
                    if (!s.endsWith("ig.png"))
                        return false;
                    try {
                        is = themeResources.getAssets().open(cb_n.replace("ig.", "ag."));
                    } catch (IOException ex2) {
                        return false;
                    }
                } else if (s.endsWith("p.png"))
                    is = themeResources.getAssets().open(cb_n.replace("p.", "h."));
                else
                    return false; //silent
            }

            Bitmap b;
            // The favorites background is scaled to an animDuration square before tinting, and its
            // alpha is recorded in hasAlphaBg for the later color step.
            if ("bg_fav.png".equals(s1)) {
                b = BubbleHelper.scaleBitmap(BitmapFactory.decodeStream(is), host.animDuration, host.animDuration);
                hasAlphaBg = b.hasAlpha();
                final Bitmap b2 = tintBitmap(b);
                b.recycle();
                b = b2;
            } else {
                b = tintBitmap(BitmapFactory.decodeStream(is));
                if ("bg_arc.png".equals(s1) && b.getHeight() == 400)
                    b = BubbleHelper.scaleBitmap(b, b.getWidth() * host.cropAspectY / 400, host.cropAspectY);
            }
            if (b != null) {
                final File file = BubbleHelper.freshFile(f, "tinted_" + s1);
                final FileOutputStream fos = new FileOutputStream(file);
                b.compress(Bitmap.CompressFormat.PNG, 85, fos);
                fos.flush();
                fos.close();
                is.close();
                b.recycle();
            }
            // Set even when decoding yields no bitmap, so later copies look for the tinted_ file
            // first.
            tinted = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failure returns false, so callers take their fallback; tinted stays unchanged.
        return false;
    }

    /**
     * Replaces only the icon list, without a refresh; the other parallel lists must still match
     * its length.
     */
    public void setIcons(final List<Integer> icons) {
        this.iconIds = icons;
    }

    /**
     * Replaces all four parallel lists together and rebinds every row.
     */
    public void updateItems(final List<Integer> icons, final List<String> themes, final List<String> labels, final List<String> packages) {
        this.iconIds = icons;
        this.themeNames = themes;
        this.packages = packages;
        this.labels = labels;
        notifyDataSetChanged();
    }
}
