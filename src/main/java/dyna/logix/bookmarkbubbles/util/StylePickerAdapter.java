/*
 * Shows the installed clock styles as thumbnails and applies the one the user taps to the clock
 * held in the shared ClockGridAdapter. A tap stores the thumbnail tag in settings.selectedKey. If
 * the pack is not installed, the tap shows a warning. Otherwise ApplyStyleTask builds a
 * colon-separated link and stores it on settings.currentClock. If a clock already existed, its old
 * link is kept and the customize dialog opens. In that dialog, six checkboxes pick each component
 * from the new link or the old one, and hue, saturation and brightness bars tint the result. Apply
 * runs SaveStyleTask to merge the two links and save; Cancel puts the old link back. context is
 * only set in onCreateViewHolder, so everything that shows a dialog or opens the database depends
 * on a holder having been created first.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextClock;

import androidx.recyclerview.widget.RecyclerView;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.BubbleCloudActivity;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;

import java.util.concurrent.Executor;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class StylePickerAdapter extends RecyclerView.Adapter<StylePickerAdapter.StyleViewHolder> {

    /**
     * Zero means not loaded yet. onCreateViewHolder reads it from resources once, and
     * onBindViewHolder paints the selected thumbnail's background with it.
     */
    int accentColor = 0;
    /**
     * Created only in applyStyle, then shared with SaveStyleTask and the delete path, which read
     * this field as it stands.
     */
    Executor executor = null;
    /**
     * The tag is "packageName,installedPackageName" as set in onBindViewHolder. A null installed
     * entry is concatenated as the text "null", which routes the tap to the pack warning instead
     * of applying the style. Storing the tag in selectedKey is what lets onBindViewHolder
     * highlight that thumbnail.
     */
    public View.OnClickListener itemClickListener = view -> {
        this.settings.selectedKey = (String) view.getTag();
        String[] s = this.settings.selectedKey.split(",");
        if (s[1].equals("null")) {
            showPackWarning(s[0], this.context, this.settings);
        } else {
            applyStyle(s);
        }
    };
    /**
     * Shared state for the whole flow: current clock, bitmaps, colour levels, preferences and the
     * package lists the adapter binds.
     */
    ClockGridAdapter settings;
    /**
     * Measured redraw time times 1.5, used as the delay before a seek-bar drag triggers another
     * preview redraw.
     */
    private long lastRedrawMs;
    /**
     * While true, toggling any of the three row boxes toggles all three. It is cleared while that
     * propagation runs so the nested setChecked calls do not loop.
     */
    private boolean syncingChecks;
    /**
     * Taken from the RecyclerView parent in onCreateViewHolder.
     */
    Context context;

    public StylePickerAdapter(ClockGridAdapter clockSettings) {
        settings = clockSettings;

    }

    /**
     * Asks before opening the pack page. The id passed is the saved clock's id when this is not a
     * preview and a clock exists; otherwise it is the negated absolute clockIndex, so a clockIndex
     * of 3 or -3 both give -3.
     */
    public static void showPackWarning(String s1, Context context, ClockGridAdapter settings) {
        BubbleHelper.showConfirmDialog(context, R.string.v977_more_packs, R.string.v977_theme_pack_warning, R.drawable.google_play_store, () -> BubbleHelper.openThemePackPage(BubbleCloudActivity.instance, s1, !settings.isPreview && settings.currentClock != null ? settings.currentClock.id : -Math.abs(settings.clockIndex)));
    }

    /**
     * string is the clock's link from before the new style was applied, and
     * settings.currentClock.link holds the new one. Each checkbox decides whether a component
     * comes from the new link (parts[1]) or the old one (parts[0]). With reset true, the colour
     * levels go to 500, the colour controls stay hidden and every box is checked once the dialog
     * shows.
     */
    private void showCustomizeDialog(final String string, final boolean reset) {

        final View dialogView = LayoutInflater.from(context).inflate(R.layout.clock_widget_apply, null);
        final ImageView b = dialogView.findViewById(R.id.background_image);
        final ImageView t = dialogView.findViewById(R.id.topHand_image);
        final ImageView c = dialogView.findViewById(R.id.dial_image);
        final ImageView backgroundColor = dialogView.findViewById(R.id.background_color);
        final ImageView circle = dialogView.findViewById(R.id.circle);
        final FrameLayout clock = dialogView.findViewById(R.id.clock_border);
        final FrameLayout inner = dialogView.findViewById(R.id.inner);
        final View colorBox = dialogView.findViewById(R.id.colorBox);

        // Both links are split into numbered fields. Field 1 starts with four layout characters,
        // and the checks below read them by position.
        final String[][] parts = new String[][]{string.split(":"), settings.currentClock.link.split(":")};

        // The order is fixed: 0 top hand, 1–3 the hands/rows and dial, 4 backdrop, 5 colours.
        // checked[] mirrors this order and is passed as-is to SaveStyleTask.
        final int[] ids = new int[]{R.id.topHand, R.id.minuteHand, R.id.hourHand, R.id.dial, R.id.backdrop, R.id.color};
        final boolean[] checked = new boolean[6];

        // Holds five colours of the new link (fields 2, 4, 9, 10 and 11) as pixels, so one
        // applyColorMatrix call can tint them all. Pixels 2 to 4 are the text colours of rows 0 to
        // 2.
        final Bitmap bm2 = Bitmap.createBitmap(5, 1, Bitmap.Config.ARGB_8888);
        bm2.setPixel(0, 0, Integer.parseInt(parts[1][2]));
        bm2.setPixel(1, 0, Integer.parseInt(parts[1][4]));
        bm2.setPixel(2, 0, Integer.parseInt(parts[1][9]));
        bm2.setPixel(3, 0, Integer.parseInt(parts[1][10]));
        bm2.setPixel(4, 0, Integer.parseInt(parts[1][11]));

        // A third layout character other than '}' marks a digital set, so boxes 1–3 are relabelled
        // as rows.
        boolean digital = parts[1][1].charAt(2) != '}';
        if (digital) {
            int s[] = {R.string.v977_top_row, R.string.v977_middle_row, R.string.v977_bottom_row};
            for (int i = 1; i < 4; i++) {
                CheckBox c2 = dialogView.findViewById(ids[i]);
                c2.setText(s[i - 1]);
            }
        }

        // Compared with the old link's kind below, to decide whether row choices must stay linked.
        final boolean analogStartState = parts[1][1].charAt(2) == '}';

        final int[] layoutIds2 = ids;

        // Redraws the whole preview from the current checkbox states and colour levels. Every
        // listener and the dialog's show handler call it.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < ids.length; i++) {
                    checked[i] = ((CheckBox) dialogView.findViewById(ids[i])).isChecked();
                }
                // whether the chosen parts form an analog clock
                boolean currentSetIsNumbers = parts[!(checked[1] || checked[2] || checked[3]) ? 0 : 1][1].charAt(2) == '}';
                // Character 3 comes from the new link when the backdrop is taken, or when the dial
                // is taken from a numbers set. ApplyStyleTask writes 'R' there when
                // settings.customStyle is set, and 'R' shows the circle.
                boolean showcaseIsAnalog = parts[!(checked[4] || (checked[3] && currentSetIsNumbers)) ? 0 : 1][1].charAt(3) == 'R';
                circle.setVisibility(showcaseIsAnalog ? View.VISIBLE : View.GONE);
                // A fresh tinted copy on every run, recycled at the end of the run. Unchecked
                // colours fall back to the old link's fields.
                Bitmap map = settings.applyColorMatrix(bm2, false);
                backgroundColor.setColorFilter(checked[5] ? map.getPixel(0, 0) : Integer.parseInt(parts[0][2]));


                // An "N" in field 3 of whichever link supplies the backdrop hides the backdrop
                // image. Otherwise bitmap slot 0 is drawn tinted or straight from the provider.
                boolean hasNoBackdrop = parts[checked[4] ? 1 : 0][3].equals("N");
                b.setVisibility(hasNoBackdrop ? View.GONE : View.VISIBLE);
                if (!hasNoBackdrop) {
                    if (checked[4]) {
                        settings.bindFilteredBitmap(b, 0);
                    } else {
                        settings.setImageFromProvider(b, 0);
                    }
                }

                // top hand preview uses filtered bitmap if selected to apply colors
                if (checked[0]) {
                    settings.bindFilteredBitmap(t, 2);
                } else {
                    settings.setImageFromProvider(t, 2);
                }

                // A non-numbers set has no dial image at all, so slot 1 is cleared rather than
                // loaded.
                if (!currentSetIsNumbers) {
                    c.setImageDrawable(null);
                } else if (checked[3]) {
                    // dial preview using filtered bitmap if selected to apply colors
                    settings.bindFilteredBitmap(c, 1);
                } else {
                    settings.setImageFromProvider(c, 1);
                }

                // The border colour also tints the circle when the analog circle is shown.
                int color = checked[5] ? map.getPixel(1, 0) : Integer.parseInt(parts[0][4]);
                clock.setBackgroundColor(color);
                if (showcaseIsAnalog)
                    circle.setColorFilter(color);
                // layout codes are stored as characters offset by 64
                int[] layoutCodes = new int[3];
                // In a numbers set, box 2 supplies character 0 and box 1 supplies character 1. In
                // a digital set the mapping is the other way round. For example, 'C' (67) gives
                // code 3.
                layoutCodes[0] = parts[checked[currentSetIsNumbers ? 2 : 1] ? 1 : 0][1].charAt(0) - 64;
                layoutCodes[1] = parts[checked[currentSetIsNumbers ? 1 : 2] ? 1 : 0][1].charAt(1) - 64;
                layoutCodes[2] = parts[checked[3] ? 1 : 0][1].charAt(2) - 64;

                // Cleared on every redraw so the layers do not pile up.
                inner.removeAllViews();
                if (currentSetIsNumbers) {
                    // Codes outside the table are skipped. For example, '~' gives 126 − 64 = 62,
                    // which is dropped unless the table has more than 62 entries.
                    if (layoutCodes[0] < ClockTables.hourLayoutIds.length && layoutCodes[0] >= 0)
                        inner.addView(View.inflate(context, ClockTables.hourLayoutIds[layoutCodes[0]], null));
                    if (layoutCodes[1] < ClockTables.minuteLayoutIds.length && layoutCodes[1] >= 0)
                        inner.addView(View.inflate(context, ClockTables.minuteLayoutIds[layoutCodes[1]], null));
                } else {
                    // Text size and padding are stored as percentages of this width. For example,
                    // a value of 25 on a 400 px wide view gives 100 px.
                    int w = backgroundColor.getWidth();

                    // add all digital components together, three layers
                    for (int i = 0; i < 3; i++) {
                        // Only the upper bound is checked for the digital rows.
                        if (layoutCodes[i] < ClockTables.getLayoutCount()) {
                            TextClock c = (TextClock) View.inflate(context, ClockTables.getLayoutId(layoutCodes[i]), null);
                            c.setTextSize(TypedValue.COMPLEX_UNIT_PX, Integer.parseInt(parts[checked[i + 1] ? 1 : 0][ClockTables.leftColumnSlots[i]]) * w / 100f);
                            c.setTextColor(checked[5] ? map.getPixel(2 + i, 0) : Integer.parseInt(parts[0][ClockTables.middleColumnSlots[i]]));
                            // Padding works per row. Row 0 gets top padding j. Row 1 gets top
                            // padding j when j is positive, otherwise bottom padding −j. Row 2
                            // gets bottom padding j. For example, row 1 with j = −20 gets top 0
                            // and bottom 20.
                            int j = Integer.parseInt(parts[checked[i + 1] ? 1 : 0][ClockTables.rightColumnSlots[i]]) * w / 100;
                            c.setPadding(0, i == 0 || (i == 1 && j > 0) ? j : 0, 0, i == 0 || (i == 1 && j > 0) ? 0 : i == 2 ? j : -j);
                            inner.addView(c);
                        }
                    }
                }
                // Must be freed here because each run makes a new one.
                map.recycle();

                // The middle and bottom boxes only count towards the colour box in a digital set.
                boolean midAndBottomOnDigital = checked[1] && !currentSetIsNumbers || checked[2] && !currentSetIsNumbers;
                boolean anySelected = checked[3] || checked[4] || checked[0] || checked[5] || midAndBottomOnDigital;
                colorBox.setVisibility(anySelected && !reset ? View.VISIBLE : View.GONE);
                // The restore button stays invisible when all three levels are 500 or nothing is
                // selected.
                dialogView.findViewById(R.id.restoreDefaults).setVisibility(settings.hueRotation == 500 && settings.saturationLevel == 500 && settings.brightnessLevel == 500 || !anySelected ? View.INVISIBLE : View.VISIBLE);
            }
        };

        // When the old and new links differ in analog/digital kind, their rows cannot be mixed, so
        // the three row boxes are made to move together.
        syncingChecks = (parts[0][1].charAt(2) == '}') != analogStartState;

        CompoundButton.OnCheckedChangeListener listener = (buttonView, isChecked) -> {
            int id = buttonView.getId();
            // A missing hour or minute component shows its dialog, and the missing-theme state is
            // then reset.
            if (id == R.id.hourHand && settings.showMissingComponentsDialog(0)
                    || id == R.id.minuteHand && settings.showMissingComponentsDialog(1)) {
                settings.resetThemeMissing();
            }

            if (syncingChecks) {
                // keep the three row checkboxes in step
                for (int i = 1; i < 4; i++) {
                    if (layoutIds2[i] == id) {
                        // Lowered so the setChecked calls below, which re-enter this listener,
                        // skip the propagation loop. It is restored afterwards.
                        syncingChecks = false;
                        for (int j = 1; j < 4; j++) {
                            ((CheckBox) dialogView.findViewById(layoutIds2[j])).setChecked(isChecked);
                        }
                        syncingChecks = true;
                        break;
                    }
                }
            }
            // Runs for every box change, including each one set during propagation.
            runnable.run();
        };

        // If all six boxes are checked, this unchecks them all; otherwise it checks them all. Each
        // setChecked also fires the checkbox listener.
        dialogView.findViewById(R.id.addAll).setOnClickListener(v -> {
            boolean checked2 = true;
            for (boolean c1 : checked) {
                if (!c1) {
                    checked2 = false;
                    break;
                }
            }
            for (int id : layoutIds2) {
                ((CheckBox) dialogView.findViewById(id)).setChecked(!checked2);
            }
            runnable.run();

        });

        // Redraws and records 1.5 times the time taken. For example, a 40 ms redraw makes the next
        // drag update wait 60 ms.
        final Runnable onColorChange = new Runnable() {
            @Override
            public void run() {
                long t = System.currentTimeMillis();
                runnable.run();
                lastRedrawMs = (System.currentTimeMillis() - t) * 3 / 2;
            }
        };
        if (reset) {
            // Reset mode puts every level at 500 and does not wire the seek bars.
            settings.hueRotation = settings.brightnessLevel = settings.saturationLevel = 500;
        } else {

            // Created on the thread building the dialog, so delayed redraws run there.
            final Handler handler = new Handler();

            DiscreteSeekBar seek = dialogView.findViewById(R.id.hue);
            seek.setMax(1000);
            // Loads the stored level (500 if none is stored) into both the bar and the shared
            // field.
            seek.setProgress(settings.hueRotation = settings.prefs.getInt("whue", 500));
            seek.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                    settings.hueRotation = seekBar.getProgress();
                    handler.removeCallbacks(onColorChange);
                    runnable.run();
                    SafeEditor e = settings.prefs.edit();
                    e.putIntSafe("whue", settings.hueRotation);
                    e.apply();
                }

                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                    settings.hueRotation = value;
                    handler.removeCallbacks(onColorChange);
                    handler.postDelayed(onColorChange, lastRedrawMs);
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                }
            });

            // Same pattern as the hue bar, stored under "wsaturation".
            seek = dialogView.findViewById(R.id.saturation);
            seek.setMax(1000);
            seek.setProgress(settings.saturationLevel = settings.prefs.getInt("wsaturation", 500));
            seek.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                    settings.saturationLevel = seekBar.getProgress();
                    handler.removeCallbacks(onColorChange);
                    runnable.run();
                    SafeEditor e = settings.prefs.edit();
                    e.putIntSafe("wsaturation", settings.saturationLevel);
                    e.apply();
                }

                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                    settings.saturationLevel = value;
                    handler.removeCallbacks(onColorChange);
                    handler.postDelayed(onColorChange, lastRedrawMs);
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                }
            });
            // Same pattern again, stored under "wluminance".
            seek = dialogView.findViewById(R.id.luminance);
            seek.setMax(1000);
            seek.setProgress(settings.brightnessLevel = settings.prefs.getInt("wluminance", 500));
            seek.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                    settings.brightnessLevel = seekBar.getProgress();
                    handler.removeCallbacks(onColorChange);
                    runnable.run();
                    SafeEditor e = settings.prefs.edit();
                    e.putIntSafe("wluminance", settings.brightnessLevel);
                    e.apply();
                }

                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                    settings.brightnessLevel = value;
                    handler.removeCallbacks(onColorChange);
                    handler.postDelayed(onColorChange, lastRedrawMs);
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                }
            });
            // Puts all three bars back to 500 and saves 500 for each preference key.
            dialogView.findViewById(R.id.restoreDefaults).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DiscreteSeekBar) dialogView.findViewById(R.id.hue)).setProgress(500);
                    ((DiscreteSeekBar) dialogView.findViewById(R.id.saturation)).setProgress(500);
                    ((DiscreteSeekBar) dialogView.findViewById(R.id.luminance)).setProgress(500);

                    SafeEditor e = settings.prefs.edit();
                    e.putIntSafe("wsaturation", 500);
                    e.putIntSafe("whue", 500);
                    e.putIntSafe("wluminance", 500);
                    e.apply();
                }
            });
        }

        String title = context.getString(R.string.v977_customize_components);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(dialogView)
                .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // z stays true only when no box is checked. In that case the dialog
                        // reopens in reset mode instead of applying an empty selection.
                        boolean z = true;
                        for (boolean r : checked) {
                            if (r) {
                                z = false;
                                break;
                            }
                        }
                        if (z) {
                            showCustomizeDialog(string, true);
                            return;
                        } else {

                            // A taken backdrop either clears slot 0 (field 3 is "N") or has the
                            // tint applied to it.
                            if (checked[4]) {
                                if (parts[checked[4] ? 1 : 0][3].equals("N")) {
                                    settings.bitmaps[0] = null;
                                } else {
                                    settings.applyFilter(0);
                                }
                            }
                            if (checked[0]) {
                                settings.applyFilter(2);
                            }
                            // Same rule as the preview, so the saved dial matches what was shown.
                            boolean currentSetIsNumbers = parts[!(checked[1] || checked[2] || checked[3]) ? 0 : 1][1].charAt(2) == '}';
                            if (checked[3] && currentSetIsNumbers) {
                                settings.applyFilter(1);
                            }
                            // Gets the live checked array and the old link to merge with the
                            // current one.
                            new SaveStyleTask(checked, string).executeOnExecutor(executor);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel reloads the bitmaps and puts the old link back on the clock.
                        restoreClock(string);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        restoreClock(string);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The colour bitmap is freed only when the dialog goes away, so the
                        // preview must not run after this.
                        bm2.recycle();
                    }
                })
                .setIcon(R.drawable.ic_edit)
                .create();

        // Only custom digital clocks offer a delete button.
        if (settings.isDigitalClock() && settings.isCustomClock()) {
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, settings.context.getText(R.string.delete), new DeleteStyleListener(this, string));
        }
        // The first preview draw waits until the dialog is shown.
        dialog.setOnShowListener(dialog1 -> {

            runnable.run();
            BubbleHelper.fixButtonRowLayout(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        });
        dialog.show();

        // checkbox listeners are attached once the dialog is shown
        for (int i = 0; i < ids.length; i++) {
            CheckBox box = (CheckBox) dialogView.findViewById(ids[i]);
            box.setOnCheckedChangeListener(listener);
            // In reset mode each box is checked after its listener is attached, so every check
            // fires the listener and redraws the preview.
            if (reset) box.setChecked(true);
        }
        // The landscape layout makes the dialog fill the window.
        if (dialogView.findViewById(R.id.landscape) != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Reloads the bitmaps and puts the given link back on the current clock.
     */
    public void restoreClock(String string) {
        settings.ensureBitmaps(true);
        settings.currentClock.link = string;

    }

    @Override
    public void onBindViewHolder(StyleViewHolder holder, int position) {
        // Skips positions outside installedPackages. packageNames is read at the same index, so
        // both lists must stay the same length.
        if (position < 0 || settings == null || settings.installedPackages == null || position >= settings.installedPackages.size())
            return;

        final String installedPackageName;
        try {
            installedPackageName = settings.installedPackages.get(position);
        } catch (Exception ex) {
            return;
        }
        final String packageName = settings.pendingPackages.get(position);

        // The part before the first ':' of the installed entry, or null when the pack is not
        // installed. Only installed packs get padding.
        String installedPackage = installedPackageName != null ? installedPackageName.split(":")[0] : null;

        holder.thumbnail.setMinimumWidth(settings.scrollOffset);
        holder.thumbnail.setMinimumHeight(settings.scrollOffset);
        // The thumbnail image is served by the app's content provider under the clock file name
        // built from both names.
        holder.thumbnail.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + settings.buildClockFileName(packageName, installedPackageName)));
        String thumbnailTag = packageName + "," + installedPackageName;
        holder.thumbnail.setTag(thumbnailTag);

        // Highlights the thumbnail whose tag matches the last tapped key; every other thumbnail
        // gets the ripple background.
        if (settings.selectedKey != null && settings.selectedKey.equals(thumbnailTag)) {
            holder.thumbnail.setBackgroundColor(accentColor);
        } else {
            holder.thumbnail.setBackgroundResource(R.drawable.ripple);
        }

        if (installedPackage == null) {
            holder.thumbnail.setPadding(0, 0, 0, 0);
        } else {
            holder.thumbnail.setPadding(settings.lastPosition, settings.lastPosition, settings.lastPosition, settings.lastPosition);

        }

    }

    @Override
    public StyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        // Looked up only while still zero.
        if (accentColor == 0) {
            accentColor = context.getResources().getColor(R.color.accentColor);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.style_item, parent, false);
        return new StyleViewHolder(view);
    }

    /**
     * s is [packageName, installedPackageName], or null, which means just save the current clock.
     */
    public void applyStyle(String[] s) {
        if (executor == null) {
            executor = BubbleHelper.getAsyncExecutor(settings.prefs);
        }
        new ApplyStyleTask(s).executeOnExecutor(executor);
    }

    @Override
    public int getItemCount() {
        return settings.installedPackages == null ? 0 : settings.installedPackages.size();
    }

    /**
     * Turns a selection into a clock link in the background. It either saves icons right away or,
     * when a clock already existed, hands the old link to the customize dialog.
     */
    public class ApplyStyleTask extends AsyncTask {
        String[] selection;
        private Resources packResources;
        String previousLink = null;
        boolean noSelection;

        public ApplyStyleTask(String[] s) {
            selection = s;
            noSelection = s == null;
        }

        /**
         * Looks up a colour resource named s in the pack; a missing one (id 0) returns d.
         */
        private Integer packColor(String s, Integer d) {
            int c = packResources.getIdentifier(s, "color", selection[0]);
            return c == 0 ? d : packResources.getColor(c);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            settings.resetThemeMissing();
            if (noSelection) {
                BookmarkDatabase db = new BookmarkDatabase(context);
                db.updateBookmark(settings.currentClock);
                db.close();
            } else {
                // p[0] is the style name and decides both the layout characters and the fixed
                // trailing fields.
                String[] p = selection[1].split(":");
                // When the package part is "null", selection[1] is used as the link unchanged.
                if (!selection[0].equals("null")) {
                    StringBuilder buf = new StringBuilder("clock:");
                    Integer t = -1;
                    Integer m = -1;
                    Integer h = -1;
                    int j = 0;
                    // Searches clockStyleNames for the style name. A match at index j becomes the
                    // characters j+64 twice and then '}'; for example, j = 3 gives "CC}".
                    for (; j < ClockTables.clockStyleNames.length; j++) {
                        if (ClockTables.clockStyleNames[j].equals(p[0])) // clockpack found
                            break;
                    }
                    if (j < ClockTables.clockStyleNames.length) {
                        buf.append((char) (j + 64));
                        buf.append((char) (j + 64));
                        buf.append('}');
                    } else {
                        // default clock
                        if (p[0].charAt(0) == 'D') {
                            // Styles whose name starts with 'D' get this fixed layout triple; all
                            // other styles get the one below.
                            buf.append('b');
                            buf.append('~');
                            buf.append('`');
                        } else {
                            buf.append('~');
                            buf.append('A');
                            buf.append('~');
                        }
                    }
                    // If the pack cannot be found, the hand colours stay −1 and the border colour
                    // is left unchanged.
                    try {
                        packResources = settings.packageManager.getResourcesForApplication(selection[0]);
                        m = packColor(p[0] + "_minute", -1);
                        h = packColor(p[0] + "_hour", -1);
                        t = packColor(p[0] + "_second", -1);
                        settings.clockBorderColor = packColor(p[0] + "_back", settings.clockBorderColor);
                    } catch (PackageManager.NameNotFoundException ex) {
                        ex.printStackTrace();
                    }
                    // 'R' or 'S' lands at character 3 of field 1, which the customize preview
                    // reads to decide whether to show the circle.
                    buf.append((settings.customStyle ? "R" : "S") + selection[1]);
                    buf.append(selection[0].equals(settings.context.getPackageName()) ? ":N:" : ":C:");
                    buf.append(settings.clockBorderColor);
                    buf.append(":");
                    buf.append(settings.borderSize);
                    // The 'D' styles and the others get different fixed trailing fields.
                    if (p[0].charAt(0) == 'D') {
                        buf.append(":25:20:55:" + m + ":" + h + ":" + t + ":5:0:0");
                    } else {
                        buf.append(":12:20:12:" + m + ":" + h + ":" + t + ":0:0:0");
                    }
                    selection[1] = buf.toString();

                }

                final Bookmark b = settings.currentClock;
                // With no clock yet, a new bookmark is created. In a preview it is inserted with
                // MAX_VALUE positions, and the first bookmark of that index seeds its colour
                // preference with the bubble colour's RGB bits (& 0xffffff drops alpha).
                if (b == null) {

                    BookmarkDatabase db = new BookmarkDatabase(context);
                    if (settings.isPreview) {
                        settings.currentClock = new Bookmark(selection[1], Integer.MAX_VALUE, Integer.MAX_VALUE, settings.clockIndex);
                        settings.currentClock.setId(db.insertBookmark(settings.currentClock));
                        if (!settings.prefs.contains("color" + Math.abs(settings.clockIndex)) && db.countBookmarks(settings.clockIndex) == 1) {
                            SafeEditor edit = settings.prefs.edit();
                            edit.putIntSafe("color" + Math.abs(settings.clockIndex), BubbleHelper.getBubbleColor(settings.prefs, settings.clockIndex) & 0xffffff);
                            edit.apply();
                        }
                    } else {
                        settings.currentClock = db.getBookmark(db.insertOrUpdateBookmark(selection[1], settings.clockIndex, false));
                    }
                    db.close();
                } else {
                    // Keeping the old link makes onPostExecute open the customize dialog instead
                    // of finishing.
                    previousLink = b.getLink();
                    settings.currentClock.setLink(selection[1]);

                }

                // In a numbers set, a hand whose pack is missing has its layout character replaced
                // by '@'.
                if (settings.charAtCode(2) == '}') {
                    if (settings.resolveMissingPack(0) > 0) {
                        settings.setCharAt(0, '@');
                    }
                    if (settings.resolveMissingPack(1) > 0) {
                        settings.setCharAt(1, '@');
                    }
                }

                ClockIconTask.loadPreviewIcon(selection[0], settings);
            }

            // Icons are saved here only when there was no earlier clock; otherwise saving waits
            // for SaveStyleTask.
            if (previousLink == null)
                ClockIconTask.saveIcons(settings, !noSelection, null);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // Any exception from opening the dialog is printed rather than thrown.
            if (previousLink != null) {
                try {
                    showCustomizeDialog(previousLink, false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    restoreClock(previousLink);
                }
            } else {
                settings.showMissingComponentsDialog(2);
                if (settings.refreshCallback != null) {
                    settings.hasChanges = false;
                    settings.refreshCallback.run();
                }
                notifyDataSetChanged();
            }

        }
    }

    /**
     * Merges the current link (the new style) with the old one field by field, following the six
     * choices, and applies the colour tint.
     */
    public class SaveStyleTask extends AsyncTask {
        boolean[] selected;
        String previousLink;

        public SaveStyleTask(boolean[] checked, String string) {
            selected = checked;
            previousLink = string;
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // def stays true only when all levels are 500 and all six boxes are checked. The new
            // link is then kept exactly as it is.
            boolean def = settings.hueRotation == 500 && settings.brightnessLevel == 500 && settings.saturationLevel == 500;
            if (def) {
                // no filter; see if the original should apply
                def = true;
                for (boolean b : selected) {
                    if (!b) {
                        def = false;
                        break;
                    }
                }
            }
            String[] parts = settings.currentClock.link.split(":");
            String[] parts2 = previousLink.split(":");
            boolean currentSetIsNumbers = parts[1].charAt(2) == '}';
            boolean styleSetIsNumbers = parts2[1].charAt(2) == '}';
            if (!def) {
                // Field 1 becomes the four chosen layout characters followed by this time in
                // milliseconds.
                long wParam = System.currentTimeMillis();

                final Bitmap bm2 = Bitmap.createBitmap(5, 1, Bitmap.Config.ARGB_8888);
                bm2.setPixel(0, 0, Integer.parseInt(parts[2]));
                bm2.setPixel(1, 0, Integer.parseInt(parts[4]));
                bm2.setPixel(2, 0, Integer.parseInt(parts[9]));
                bm2.setPixel(3, 0, Integer.parseInt(parts[10]));
                bm2.setPixel(4, 0, Integer.parseInt(parts[11]));

                // Same five colours as the dialog preview, tinted through applyColorMatrix with
                // true.
                Bitmap filtered = settings.applyColorMatrix(bm2, true);

                char layoutTop, layoutMin, layoutHr, numberDigitalMix;
                // Uses the same character mapping as the preview.
                layoutTop = selected[currentSetIsNumbers ? 2 : 1] ? parts[1].charAt(0) : parts2[1].charAt(0);
                layoutMin = selected[currentSetIsNumbers ? 1 : 2] ? parts[1].charAt(1) : parts2[1].charAt(1);
                layoutHr = selected[3] ? parts[1].charAt(2) : parts2[1].charAt(2);
                numberDigitalMix = selected[4] || (selected[3] && currentSetIsNumbers) ? parts[1].charAt(3) : parts2[1].charAt(3);


                StringBuilder builder = new StringBuilder("clock:");
                builder.append(layoutTop);
                builder.append(layoutMin);
                builder.append(layoutHr);
                builder.append(numberDigitalMix);

                builder.append(wParam);
                builder.append(":");
                builder.append(selected[5] ? (Object) filtered.getPixel(0, 0) : parts2[2]);
                builder.append(":");
                builder.append(selected[4] ? parts[3] : parts2[3]);
                builder.append(":");
                builder.append(selected[5] ? (Object) filtered.getPixel(1, 0) : parts2[4]);
                builder.append(":");
                builder.append(selected[4] ? parts[5] : parts2[5]);
                for (int i = 0; i < ClockTables.leftColumnSlots.length; i++) {
                    builder.append(":");
                    // Row size fields come from the new link only for a digital set with that row
                    // checked and more than six fields; otherwise they come from the old link.
                    builder.append(currentSetIsNumbers || !selected[i + 1] || parts.length <= 6 ? parts2[ClockTables.leftColumnSlots[i]] : parts[ClockTables.leftColumnSlots[i]]);
                }

                for (int i = 0; i < ClockTables.middleColumnSlots.length; i++) {
                    builder.append(":");
                    builder.append(selected[5] && parts.length > 9 ? (Object) filtered.getPixel(2 + i, 0) : parts2[ClockTables.middleColumnSlots[i]]);
                }
                for (int i = 0; i < ClockTables.rightColumnSlots.length; i++) {
                    builder.append(":");
                    builder.append(!currentSetIsNumbers && selected[i + 1] && parts.length > 6 ? parts[ClockTables.rightColumnSlots[i]] : parts2[ClockTables.rightColumnSlots[i]]);
                }
                filtered.recycle();
                settings.currentClock.setLink(builder.toString());

            }
            // The clock is written to the database whether or not its link changed.
            BookmarkDatabase db = new BookmarkDatabase(context);
            db.updateBookmark(settings.currentClock);
            db.close();

            // clean up any filters
            if (!selected[4]) settings.loadBitmap(0);
            // Slots not taken reload their plain bitmaps so no tint is left on them.
            if (!selected[0]) settings.loadBitmap(2);
            // The dial slot is cleared when the resulting dial is not a numbers set; otherwise an
            // untaken dial is reloaded.
            if (selected[3] ? !currentSetIsNumbers : !styleSetIsNumbers) settings.bitmaps[1] = null;
            else if (!selected[3]) settings.loadBitmap(1);
            ClockIconTask.saveIcons(settings, true, selected);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (settings.refreshCallback != null) {
                settings.hasChanges = false;
                settings.refreshCallback.run();
            }
            notifyDataSetChanged();

        }
    }

    /**
     * Wraps one thumbnail, whose tag drives itemClickListener.
     */
    public class StyleViewHolder extends RecyclerView.ViewHolder {

        protected ImageView thumbnail;

        public StyleViewHolder(View v) {
            super(v);
            thumbnail = (ImageView) v.findViewById(R.id.image);
            thumbnail.setOnClickListener(itemClickListener);
        }
    }
}
