/*
 * Shows one dialog that edits the watch's bubble layout settings: either the favorites and archive
 * auto-layouts or, when given a folder key, that folder's archive appearance. Each control reads
 * its starting value from the two preference stores, usually through a chain of fallback keys. It
 * writes back as soon as it changes and then calls UpdateWatch, so nothing waits for a confirm
 * step. One shared click listener handles layout picks and repaints the highlighted entries; it is
 * called once with null to paint the starting state. The static arrays are indexed in parallel
 * with LAYOUT_VIEW_IDS: indices 0 to 10 are favorites layouts, 11 onward are archive layouts.
 */
package dyna.logix.bookmarkbubbles;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import java.util.Set;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import yuku.ambilwarna.a;

public class WearAppListActivity extends AppCompatActivity {
    /**
     * Layout value stored for each selectable entry, at the same index as its view in
     * LAYOUT_VIEW_IDS. Indices below 11 go to cf_fav_layout, the rest to cf_arc_layout plus the
     * folder key. A pick of 19 is saved as 18 with cf_round_split set to 1. Negative values mark
     * the archive entries that show the merge-pages box.
     */
    public static final int[] ITEM_IDS = {
            1,
            2,
            3,
            4,
            5,
            14,
            17,
            18,
            19,
            20,
            21,
            2,
            9,
            10,
            15,
            16,
            -3,
            -5,
            -17,
            -14,
    };
    /**
     * Read only for archive entries (index 11 and up): whether the labels checkbox is enabled.
     * When false, the box is also shown unchecked whatever cf_archive_labels holds.
     */
    public static final boolean[] ITEM_FLAGS = {
            false,
            false,
            false,//3
            false,
            false,//5
            false,
            false,
            false,
            false,
            false,//10
            false,
            false,//12
            true,
            true,
            true,
            true,
            false,//17
            true,
            true,
            false,//20
    };
    /**
     * Read only for favorites entries (index below 11): whether the fields text and view appear
     * when that entry is selected. Here that is indices 0, 7, 8 and 9, i.e. layout values 1, 18,
     * 19 and 20; isMoving also forces them visible.
     */
    public static final boolean[] archiveTextFlags = new boolean[]{
            true,
            false,
            false,
            false,
            false,//5
            false,//6
            false,//7
            true,//8
            true,//9
            true,//10
            false,//11
            false,//12
            false,//13
            false,//14
            false,//15
            false,//16
            false,//17
            false,//18
            false,//19
            false,//20
    };
    Context context;
    /**
     * Store for the cf_ layout keys this dialog writes; prefs supplies count0, the info colors,
     * size_variance and the youtube string.
     */
    SafePrefs prefs2;
    SafePrefs prefs;
    CheckBox autoLayoutBox;
    private boolean autoLayoutActive;
    private int bottomRowHeight;
    Set<String> drawerExcludedApps;
    String calendarActivity;
    private boolean dirty;
    private SeekBar alphaSeekBar;
    /**
     * When true, the favorites fields controls stay visible for any selected layout.
     */
    boolean isMoving;
    /**
     * When true, the HIDDEN_VIEW_IDS views are removed and archive entries past index 12 can be
     * picked; when false, those entries only call showGoProFeature.
     */
    private boolean dialogShown;

    private boolean favoritesMode;

    int layoutMode;
    /**
     * Scales the gap sliders: their max is baseSize / 8 and their default baseSize / 29.
     */
    int baseSize;
    MenuItem menuItem;
    String pendingKey;
    /**
     * Favorites layout value that chooses the per-layout margin key sbMargin reads and writes.
     * Each repaint resets it to cf_fav_layout when auto-layout is on, else to 1.
     */
    int bubbleCount;

    /**
     * Set to -1 when the appearance dialog is saved or cancelled.
     */
    private int cloudEditMode;

    // Shows the auto-layout dialog; a non-empty key configures a folder's appearance instead,
    // storing its archive settings under keys suffixed with that key.
    void showAutoLayoutDialog(final String key) {
        View v = LayoutInflater.from(this).inflate(R.layout.apply_auto_layout, null);
        // Every archive preference name is built as a base name plus key, so with an empty key the
        // shared base names themselves are read and written.
        final boolean appearance = !key.isEmpty();
        final RadioButton radioSort = v.findViewById(R.id.abc);
        final RadioButton radioSizeOnly = v.findViewById(R.id.size);
        final CheckBox checkBoxShowLabels = v.findViewById(R.id.labels);
        final ImageView viewColorBox = v.findViewById(R.id.colorBox);
        final TextView txtSize = v.findViewById(R.id.favVariance);
        final TextView txtLabelSize = v.findViewById(R.id.arcVariance);
        final DiscreteSeekBar sbSizeVariance = v.findViewById(R.id.sbVariance);
        final DiscreteSeekBar sbSizeVariance2 = v.findViewById(R.id.sbVarianceArc);
        final CheckBox checkBoxMerge = v.findViewById(R.id.mergePages);
        final DiscreteSeekBar sbMargin = v.findViewById(R.id.sbMargin);
        final DiscreteSeekBar sbMargin2 = v.findViewById(R.id.sbMarginArc);
        final TextView txtFields = v.findViewById(R.id.favFields);
        final View viewFields = v.findViewById(R.id.fields);
        final View viewSplitWeight = v.findViewById(R.id.group_splitbw);
        // Index 0 is the top info toggle and index 1 the bottom one, matched below to info_color1
        // and info_color2.
        final CheckBox[] cbShowInfo = {v.findViewById(R.id.topInfo), v.findViewById(R.id.bottomInfo)};

        // Header click handler: opens the smart-layout video and, only when openUrl returns true,
        // appends one more M to the youtube preference string.
        final View.OnClickListener auto = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (openUrl(getResources().getString(R.string.video_smart_layout))) {
                    SafeEditor prefe = prefs.edit();
                    prefe.putStringSafe("youtube", prefs.getString("youtube", "") + "M");
                    prefe.apply();
                }

            }
        };
        // Appearance mode keeps the space of arc4 and arc5 but makes them invisible and
        // unclickable. It removes the favorites section and several archive views entirely.
        if (appearance) {
            int[] arcIds = {R.id.arc4, R.id.arc5};
            for (int i1 : arcIds) {
                v.findViewById(i1).setVisibility(View.INVISIBLE);
                v.findViewById(i1).setClickable(false);
            }
            int[] favIds = {
                    R.id.favorite,
                    R.id.archive_head,
                    R.id.title_folder,
                    R.id.crown1,
                    R.id.crown2,
                    R.id.crown3,
                    R.id.arc7,
                    R.id.arc6,
            };
            for (int i1 : favIds) {
                v.findViewById(i1).setVisibility(View.GONE);
            }

        } else {
            v.findViewById(R.id.favorite_head).setOnClickListener(auto);
            v.findViewById(R.id.archive_head).setOnClickListener(auto);
            // Merge defaults to on (1) when cf_merge_pages is unset. The checked state is set
            // before the listener is attached, so loading it writes nothing.
            checkBoxMerge.setChecked(prefs2.getInt("cf_merge_pages", 1) == 1);
            checkBoxMerge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Saves only while the box is visible; the repaint hides it for non-negative
                    // archive layouts.
                    if (buttonView.getVisibility() == View.VISIBLE) {
                        SafeEditor prefe = prefs2.edit();
                        prefe.putIntSafe("cf_merge_pages", isChecked ? 1 : 0);
                        prefe.apply();
                        UpdateWatch(null);
                    }
                }
            });

        }
        if (dialogShown) {
            for (int id : HIDDEN_VIEW_IDS) {
                v.findViewById(id).setVisibility(View.GONE);
            }
        }
        // In appearance mode, Save and cancel do the same thing: reset cloudEditMode and push the
        // settings, because each control has already stored its value. The auto-layout dialog has
        // no buttons.
        AlertDialog.Builder b = (appearance ?
                new AlertDialog.Builder(this).setIcon(R.drawable.ic_folder)
                        .setTitle(R.string.configure_appearance)
                        .setView(v)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cloudEditMode = -1;
                                UpdateWatch(null);

                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                cloudEditMode = -1;
                                UpdateWatch(null);
                            }
                        })
                : new AlertDialog.Builder(this).setIcon(R.drawable.bce_layout)
                .setTitle(R.string.action_auto_layouts)
                .setView(v)
        );
        // Created before the shared listener so that listener can dismiss it.
        final AlertDialog dialog = b.create();
        // Shared by every layout entry. A non-null view is handled as a pick first; then, for any
        // argument, all entries are repainted from the stored preferences, so the highlight always
        // matches what was saved.
        final View.OnClickListener c = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view != null) {
                    // fav1 turns auto-layout off. When the box is on, it calls Layout(null) unless
                    // isEmptyViewHidden, unchecks the box, marks dirty, pushes, rebuilds the
                    // preview and closes the dialog. In either case it returns early and skips the
                    // repaint.
                    if (view.getId() == R.id.fav1) {
                        if (autoLayoutBox.isChecked()) {
                            if (!isEmptyViewHidden()) {
                                Layout(null);
                            }
                            autoLayoutBox.setChecked(false);
                            dirty = true;
                            UpdateWatch(null);
                            rebuildPreview(false);
                            dialog.dismiss();
                        }
                        return;
                    }
                    if (!appearance) {
                        showSizeToast(view.getId(), prefs, context);
                    }

                    // In appearance mode only archive entries (index 11 on) react. Every scanned
                    // entry is reset to the ripple background here, and the repaint below paints
                    // the selected ones.
                    for (int i = (appearance ? 11 : 0); i < LAYOUT_VIEW_IDS.length; i++) {
                        if (view.getId() == LAYOUT_VIEW_IDS[i]) {

                            // Without dialogShown, indices 13 and above (values 10, 15, 16 and the
                            // negatives) go to showGoProFeature and nothing is saved.
                            if (!dialogShown && i > 12) {
                                showGoProFeature(R.string.feature_smart_layouts);
                            } else {
                                SafeEditor prefe = prefs2.edit();
                                int val = ITEM_IDS[i];
                                // Values 18 and 19 share the stored value 18, and the difference
                                // is kept in cf_round_split. For example, clicking the 19 entry
                                // stores cf_fav_layout 18 and cf_round_split 1.
                                if (val == 18 || val == 19) {
                                    prefe.putIntSafe("cf_round_split", val == 19 ? 1 : 0);
                                    val = 18;
                                } else if (val == 21) {
                                    int iSize = prefs.getInt("count0", 0);
                                    if (iSize > 6)
                                        Toast.makeText(context, getString(R.string.v985_off_center, getString(R.string.max_bubbles), getString(R.string.layouts), getString(R.string.sal_circle), getString(R.string.sal_asymm)), Toast.LENGTH_LONG).show();
                                }
                                // A favorites pick updates bubbleCount and reloads both margin
                                // sliders. The favorites margin uses the new layout's key, falling
                                // back to cf_margin and then 8; the archive margin falls back to
                                // that value.
                                if (i < 11) {
                                    bubbleCount = val;
                                    int margin = prefs2.getInt(SharedUtils.marginKey(val), prefs2.getInt("cf_margin", 8));
                                    sbMargin.setProgress(margin);
                                    sbMargin2.setProgress(prefs2.getInt("cf_margin_arc" + key, prefs2.getInt("cf_margin_arc", margin)));
                                }
                                prefe.putIntSafe(i < 11 ? "cf_fav_layout" : "cf_arc_layout" + key, val);
                                prefe.apply();
                                // Picking a favorites layout while auto-layout is off sets
                                // autoLayoutActive and clicks the box instead of calling
                                // UpdateWatch here.
                                if (i < 11 && !autoLayoutBox.isChecked()) {
                                    autoLayoutActive = true;
                                    autoLayoutBox.performClick();
                                } else {
                                    UpdateWatch(null);
                                }
                            }
                        }
                        v.findViewById(LAYOUT_VIEW_IDS[i]).setBackgroundResource(R.drawable.ripple);
                    }
                }
                // With auto-layout off, the favorites highlight falls on index 0, whose value is
                // 1.
                bubbleCount = autoLayoutBox.isChecked() ? prefs2.getInt("cf_fav_layout", 2) : 1;
                // Layout to highlight; the split round layout is shown as its own entry (19)
                int selected = bubbleCount == 18 && prefs2.getInt("cf_round_split", 0) == 1 ? 19 : bubbleCount;
                for (int i = (appearance ? 11 : 0); i < LAYOUT_VIEW_IDS.length; i++) {
                    // From index 11 on, the highlight target switches to the stored archive
                    // layout, which defaults to 2 in appearance mode and 9 otherwise.
                    if (i == 11) {
                        selected = prefs2.getInt("cf_arc_layout" + key, appearance ? 2 : 9);
                    }
                    if (ITEM_IDS[i] == selected) {
                        v.findViewById(LAYOUT_VIEW_IDS[i]).setBackgroundColor(getResources().getColor(R.color.accentColor));
                        if (i >= 11) {
                            // The sort radios are enabled only from index 14, and below that
                            // size-only is forced. Enabled state is set before the checks, so the
                            // radioSort listener, which writes only when enabled, skips saving for
                            // those indices.
                            v.findViewById(R.id.size).setEnabled(i >= 14);
                            v.findViewById(R.id.abc).setEnabled(i >= 14);
                            radioSizeOnly.setChecked(i < 14 || prefs2.getInt("cf_sort_archive" + key, prefs2.getInt("cf_sort_archive", 0)) != 1);
                            radioSort.setChecked(i >= 14 && prefs2.getInt("cf_sort_archive" + key, prefs2.getInt("cf_sort_archive", 0)) == 1);
                            // Labels, label color and the size-variance controls are reloaded for
                            // the selected archive entry, each folder key falling back to its
                            // shared cf_ name.
                            checkBoxShowLabels.setEnabled(ITEM_FLAGS[i]);
                            checkBoxShowLabels.setChecked(ITEM_FLAGS[i] && prefs2.getInt("cf_archive_labels" + key, prefs2.getInt("cf_archive_labels", 0)) > 0);
                            BubbleHelper.setBoxColor(viewColorBox, prefs2.getInt("cf_label_color" + key, prefs2.getInt("cf_label_color", 0xFFFFFFFF)));
                            // When LABEL_RES_IDS is 0, the archive size-variance title and slider
                            // are hidden; otherwise the title text comes from that resource.
                            txtLabelSize.setVisibility(LABEL_RES_IDS[i] == 0 ? View.GONE : View.VISIBLE);
                            sbSizeVariance2.setVisibility(LABEL_RES_IDS[i] == 0 ? View.GONE : View.VISIBLE);
                            if (LABEL_RES_IDS[i] != 0)
                                txtLabelSize.setText(LABEL_RES_IDS[i]);
                            // Merge pages is shown only in auto-layout mode and only for negative
                            // archive values, i.e. indices 16 to 19.
                            checkBoxMerge.setVisibility(appearance || ITEM_IDS[i] > -1 ? View.GONE : View.VISIBLE);
                        } else {
                            // Favorites side: the size-variance title and slider follow
                            // LABEL_RES_IDS the same way. The fields follow archiveTextFlags or
                            // isMoving, and the split-by-weight group appears only for value 19.
                            txtSize.setVisibility(LABEL_RES_IDS[i] == 0 ? View.GONE : View.VISIBLE);
                            sbSizeVariance.setVisibility(LABEL_RES_IDS[i] == 0 ? View.GONE : View.VISIBLE);
                            if (LABEL_RES_IDS[i] != 0)
                                txtSize.setText(LABEL_RES_IDS[i]);
                            txtFields.setVisibility(archiveTextFlags[i] || isMoving ? View.VISIBLE : View.GONE);
                            viewFields.setVisibility(archiveTextFlags[i] || isMoving ? View.VISIBLE : View.GONE);
                            viewSplitWeight.setVisibility(ITEM_IDS[i] == 19 ? View.VISIBLE : View.GONE);

                        }
                    }
                }
                // The pages summary is recomputed after every pick and on the first call.
                if (!appearance) {
                    applyLayoutConfig(prefs, prefs2, v.findViewById(R.id.pages), getString(R.string.clouds));
                }
            }
        };
        // Attached to every entry in both modes. In appearance mode a click on a favorites entry
        // matches nothing and only repaints.
        for (int i = 0; i < LAYOUT_VIEW_IDS.length; i++) {
            v.findViewById(LAYOUT_VIEW_IDS[i]).setOnClickListener(c);
        }
        // With null, the pick handling is skipped and the stored selection is painted into the new
        // views.
        c.onClick(null);
        for (int i = 1; i <= 2; i++) {
            // A toggle is on when its info color has nonzero alpha. The default 0xFFFFFF has alpha
            // 0, so an unset color shows unchecked.
            cbShowInfo[i - 1].setChecked(Color.alpha(prefs.getInt("info_color" + i, 0xFFFFFF)) > 0);
            cbShowInfo[i - 1].setOnClickListener(new ColorCheckListener(this, i, cbShowInfo));
        }
        v.findViewById(R.id.help_splitbyweight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, R.string.v989_split_by_weight_hint, Toast.LENGTH_LONG).show();
            }
        });
        final CheckBox cbSplitByWeight = v.findViewById(R.id.cbSplitByWeight);
        // The box shows bit 0 (mask 1) of cf_smart_auto_layout_options, and changes go through
        // AppSettings.toggleFlag with that same mask.
        cbSplitByWeight.setChecked((prefs2.getInt("cf_smart_auto_layout_options", 0) & 1) != 0);
        cbSplitByWeight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.toggleFlag(prefs2, "cf_smart_auto_layout_options", 0, 1, isChecked);
                UpdateWatch(null);
            }
        });

        final DiscreteSeekBar sbFavorites = v.findViewById(R.id.sbFavorites);
        final DiscreteSeekBar sbArchive = v.findViewById(R.id.sbArchive);
        // One listener serves both gap sliders and writes both values together: the favorites gap
        // to the shared cf_gap_fav, the archive gap under the folder key.
        DiscreteSeekBar.OnProgressChangeListener gapChangeListener = new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void a(DiscreteSeekBar seekBar) {
                SafeEditor prefe = prefs2.edit();
                prefe.putIntSafe("cf_gap_fav", sbFavorites.getProgress());
                prefe.putIntSafe("cf_gap_arc" + key, sbArchive.getProgress());
                prefe.apply();
                UpdateWatch(null);
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

            }

            @Override
            public void c(DiscreteSeekBar seekBar) {

            }
        };
        // Writes only while enabled; the repaint disables this radio for archive indices below 14.
        radioSort.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isEnabled()) {
                    SafeEditor prefe = prefs2.edit();
                    prefe.putIntSafe("cf_sort_archive" + key, isChecked ? 1 : 0);
                    prefe.apply();
                    UpdateWatch(null);
                }
            }
        });
        // Enabled only where ITEM_FLAGS is true, so the repaint unchecking a disabled box is not
        // saved. In auto-layout mode the pages summary is also recomputed.
        checkBoxShowLabels.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isEnabled()) {
                    SafeEditor prefe = prefs2.edit();
                    prefe.putIntSafe("cf_archive_labels" + key, isChecked ? 1 : 0);
                    prefe.apply();
                    UpdateWatch(null);

                    if (!appearance) {
                        applyLayoutConfig(prefs, prefs2, v.findViewById(R.id.pages), getString(R.string.clouds));
                    }
                }
            }
        });
        final ImageView colorBoxView = viewColorBox;
        colorBoxView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from the folder's label color, falling back to cf_label_color and then
                // opaque white. The first callback saves the given color under the folder key and
                // repaints the swatch, the second resets both to opaque white, and the third does
                // nothing.
                a dialog = new a(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog), prefs2.getInt("cf_label_color" + key, prefs2.getInt("cf_label_color", 0xFFFFFFFF)), true, null, new a.l() {
                    @Override
                    public void a(a dialog, int color) {
                        SafeEditor pfe = prefs2.edit();
                        pfe.putIntSafe("cf_label_color" + key, color);
                        pfe.apply();
                        BubbleHelper.setBoxColor(colorBoxView, color);
                        UpdateWatch(null);
                    }

                    @Override
                    public void b(a dialog) {
                        SafeEditor pfe = prefs2.edit();
                        pfe.putIntSafe("cf_label_color" + key, 0xFFFFFFFF);
                        pfe.apply();
                        BubbleHelper.setBoxColor(colorBoxView, 0xFFFFFFFF);
                        UpdateWatch(null);
                    }

                    @Override
                    public void c(a dialog) {

                    }
                });
                dialog.z();
            }
        });

        // The slider is inverted: stored value = 5 - progress. With nothing stored it falls back
        // to size_variance in prefs and then 2, giving progress 3; moving the slider to 1 stores
        // 4.
        int progress = 5 - prefs2.getInt("cf_size_variance", prefs.getInt("size_variance", 2));
        sbSizeVariance.setProgress(progress);
        sbSizeVariance.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void a(DiscreteSeekBar seekBar) {
                int val = 5 - seekBar.getProgress();
                SafeEditor edit = prefs2.edit();
                edit.putIntSafe("cf_size_variance", val);
                edit.apply();
                UpdateWatch(null);
                if (!appearance) {
                    applyLayoutConfig(prefs, prefs2, v.findViewById(R.id.pages), getString(R.string.clouds));
                }
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

            }

            @Override
            public void c(DiscreteSeekBar seekBar) {

            }
        });
        // Archive variance falls back through the folder key, cf_size_variance_arc, the favorites
        // cf_size_variance and then 2, with the same 5 - progress mapping.
        progress = 5 - prefs2.getInt("cf_size_variance_arc" + key, prefs2.getInt("cf_size_variance_arc", prefs2.getInt("cf_size_variance", 2)));
        sbSizeVariance2.setProgress(progress);
        sbSizeVariance2.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void a(DiscreteSeekBar seekBar) {
                int val = 5 - seekBar.getProgress();
                SafeEditor edit = prefs2.edit();
                edit.putIntSafe("cf_size_variance_arc" + key, val);
                edit.apply();
                UpdateWatch(null);
                if (!appearance) {
                    applyLayoutConfig(prefs, prefs2, v.findViewById(R.id.pages), getString(R.string.clouds));
                }
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

            }

            @Override
            public void c(DiscreteSeekBar seekBar) {

            }
        });

        DiscreteSeekBar sbTextColor = v.findViewById(R.id.text_color);
        // The range -32..31 is shifted by 32 on save, so stored values run 0..63 and the default
        // 32 shows as 0.
        sbTextColor.setMax(31);
        sbTextColor.setMin(-32);
        sbTextColor.setProgress(prefs2.getInt("cf_text_color", 32) - 32);
        sbTextColor.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void a(DiscreteSeekBar seekBar) {
                SafeEditor edit = prefs2.edit();
                edit.putIntSafe("cf_text_color", seekBar.getProgress() + 32);
                edit.apply();
                UpdateWatch(null);
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

            }

            @Override
            public void c(DiscreteSeekBar seekBar) {

            }
        });

        // Read with bubbleCount as set by the first repaint, so the margin matches the highlighted
        // favorites layout. Saving uses whatever bubbleCount holds then, which later picks may
        // change.
        int margin = prefs2.getInt(SharedUtils.marginKey(bubbleCount), prefs2.getInt("cf_margin", 8));
        sbMargin.setProgress(margin);
        sbMargin.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void a(DiscreteSeekBar seekBar) {
                SafeEditor edit = prefs2.edit();
                edit.putIntSafe(SharedUtils.marginKey(bubbleCount), seekBar.getProgress());
                edit.apply();
                UpdateWatch(null);
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

            }

            @Override
            public void c(DiscreteSeekBar seekBar) {

            }
        });

        // The archive margin falls back to cf_margin_arc and then to the favorites margin just
        // read.
        int viewMargin = prefs2.getInt("cf_margin_arc" + key, prefs2.getInt("cf_margin_arc", margin));
        sbMargin2.setProgress(viewMargin);
        sbMargin2.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void a(DiscreteSeekBar seekBar) {
                SafeEditor edit = prefs2.edit();
                edit.putIntSafe("cf_margin_arc" + key, seekBar.getProgress());
                edit.apply();
                UpdateWatch(null);
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

            }

            @Override
            public void c(DiscreteSeekBar seekBar) {

            }
        });
        // The gap range scales with baseSize: for baseSize 232 the max is 29 and the default 8.
        // The archive gap falls back from the folder key to cf_gap_arc.
        sbFavorites.setMax(baseSize / 8);
        sbFavorites.setProgress(prefs2.getInt("cf_gap_fav", baseSize / 29));
        sbFavorites.setOnProgressChangeListener(gapChangeListener);
        sbArchive.setMax(baseSize / 8);
        sbArchive.setProgress(prefs2.getInt("cf_gap_arc" + key, prefs2.getInt("cf_gap_arc", baseSize / 29)));
        sbArchive.setOnProgressChangeListener(gapChangeListener);
        // The button row is adjusted once the dialog is shown, when getButton can find the
        // positive button.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                BubbleHelper.fixButtonRowLayout(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            }
        });
        dialog.show();

    }


}
