/*
 * Handles a long press on a theme or style entry in the drawer list. The item's comma-separated
 * tag decides what happens: open the theme pack page, show the adapter's theme dialog, apply the
 * theme at once, or build a partial-apply dialog. That dialog previews the current watch face, or
 * the favorites or archive background, from files in the app's files directory. It lets the user
 * pick which parts to take from the theme, adjust hue, saturation and luminance, and then hands
 * the choice to ApplyClickListener. Most state lives on the shared ThemeStyleAdapter, which this
 * listener resets before each dialog so the helper listeners it creates read the values set here.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;

import java.io.File;
import java.io.IOException;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

class ItemLongClickListener implements View.OnLongClickListener {
    /**
     * Shared adapter whose theme fields (selection, check ids, tint flags, colour adjustments) are
     * read and written by this listener and the dialog's helper listeners.
     */
    final ThemeStyleAdapter adapter;

    ItemLongClickListener(ThemeStyleAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Tints a preview image with the stored clock-face colour, but only for the scale indexes 9
     * and 10 when tint_scale is 1, and for the pointer indexes 11 and 12 when tint_pointer is 1;
     * every other case leaves the image untouched. When z is true the flag comes from the selected
     * theme via getThemeInt, otherwise from the host settings; the colour always comes from the
     * settings.
     */
    final void applyTint(int n, ImageView imageView, boolean z) {
        if (n == 9 || n == 10) {
            if ((z ? this.adapter.getThemeInt("tint_scale", 1) : this.adapter.host.settings.getInt("tint_scale", 1)) == 1) {
                // ORing with -16777216 (0xFF000000) forces full alpha, so a stored colour such as
                // 0x00336699 still draws as opaque 0xFF336699.
                imageView.setColorFilter(this.adapter.host.settings.getInt(SharedUtils.clockFaceKeys[n], SharedUtils.clockFaceColors[n]) | -16777216);
                return;
            }
        }
        if ((n == 11 || n == 12) && (z ? this.adapter.getThemeInt("tint_pointer", 0) : this.adapter.host.settings.getInt("tint_pointer", 0)) == 1) {
            imageView.setColorFilter(this.adapter.host.settings.getInt(SharedUtils.clockFaceKeys[n], SharedUtils.clockFaceColors[n]) | -16777216);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // With no theme names loaded, a long press only opens the theme pack page without naming a
        // pack.
        if (this.adapter.themeNames == null) {
            BubbleHelper.openThemePackPage(WelcomeActivity.instance2, null, 0);
            return true;
        } else if (view.getTag() == null) {
            return true;
        } else {
            // Tag fields: [0] is the theme name or "x"; [1] goes to the asset checks, applyTheme
            // and the title, or is "u"; [2] is optional.
            String[] tagParts = ((String) view.getTag()).split(",");
            // A first field of "x" opens the theme pack page for the pack in the third field
            // instead of selecting anything.
            if ("x".equals(tagParts[0])) {
                BubbleHelper.openThemePackPage(WelcomeActivity.instance2, tagParts[2], 0);
                return true;
            }
            // Stored before the "u" branch so showThemeDialog and every later listener see the
            // same selection.
            this.adapter.selectedTheme = tagParts[0];
            if (tagParts[1] != null && tagParts[1].equals("u")) {
                this.adapter.showThemeDialog(this.adapter.selectedTheme);
                return true;
            }
            // Reset per-press state so cached tints, top-hand flags and alternate assets from a
            // previous dialog do not carry into this one.
            this.adapter.clearTintCache();
            this.adapter.topFlags = 0;
            this.adapter.altAssets = false;
            // prefKey picks the mode: "arc_bg" and "fav_bg" edit only a background, anything else
            // edits the clock face.
            boolean isArchive = this.adapter.prefKey.equals("arc_bg");
            boolean isFavorites = this.adapter.prefKey.equals("fav_bg");
            boolean backgroundOnly = isArchive || isFavorites;
            // The position in checkIds is the index shared with tintedFlags, iconFileNames and
            // clockFaceKeys in the loops below; for example, 7 is topHand and 9 to 12 are the
            // scale and pointer boxes.
            this.adapter.checkIds = backgroundOnly ? new int[]{R.id.background, R.id.bubbles} : new int[]{R.id.dial, R.id.dialAmbient, R.id.hourHand, R.id.minuteHand, R.id.hourHandAmbient, R.id.minuteHandAmbient, R.id.secondHand, R.id.topHand, R.id.topHandAmbient, R.id.scale_active, R.id.scale_ambient, R.id.pointer_active, R.id.pointer_ambient, R.id.font};
            // styleIndex starts at the last check id: R.id.font for the clock face, R.id.bubbles
            // for a background.
            this.adapter.styleIndex = this.adapter.checkIds.length - 1;
            // One flag per checkbox, all false for each new press; the checkbox loop below shows
            // or hides boxes from these flags.
            this.adapter.tintedFlags = new boolean[this.adapter.checkIds.length];
            // The partial-apply dialog appears only when the asset check for the current mode
            // succeeds; a null second field or a failed check applies the whole theme straight
            // away with partial set.
            if (tagParts[1] == null || !(!backgroundOnly && this.adapter.checkThemeAssets(tagParts[1]) || backgroundOnly && this.adapter.checkBubbleAsset(tagParts[1]))) {
                this.adapter.partial = true;
                this.adapter.applyTheme(tagParts[1], tagParts.length > 2 ? tagParts[2] : null);
                return true;
            }
            View dialogView = LayoutInflater.from(this.adapter.context).inflate(backgroundOnly ? R.layout.partial_apply_fav : R.layout.partial_apply, null);
            // cf_top bits gate the top-hand previews: bit 1 for index 7 and bit 2 for index 8.
            this.adapter.topFlags = this.adapter.host.settings.getInt("cf_top", 0);
            dialogView.findViewById(R.id.background_color).setBackgroundColor(this.adapter.prefs.getInt("bg_favorites", -16777216) | -16777216);
            File filesDir = this.adapter.context.getFilesDir();
            // The saved background image is shown only if its file exists and the matching
            // bg_image pref is non-zero; a load failure is logged and the dialog still opens.
            try {
                if (new File(filesDir, isArchive ? "bg_arc.png" : "bg_fav.png").exists() && this.adapter.prefs.getInt(isArchive ? "bg_image_arc" : "bg_image_fav", 0) != 0) {
                    ((ImageView) dialogView.findViewById(R.id.background_image)).setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + (isArchive ? "bg_arc.png" : "bg_fav.png")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!isArchive) {
                if (dialogView.findViewById(R.id.center_label) != null) {
                    // label the preview with the first font group that contains the selected theme
                    int i2 = 0;
                    // Labelled so that a match exits both loops; with no match the label keeps its
                    // layout text.
                    search:
                    while (true) {
                        if (i2 >= SharedUtils.fontGroups.length) {
                            break;
                        }
                        String[] strArr = SharedUtils.fontGroups[i2];
                        int length = strArr.length;
                        int i3 = 0;
                        while (true) {
                            if (i3 >= length) {
                                i2++;
                                break;
                            } else if (strArr[i3].equals(this.adapter.selectedTheme)) {
                                ((TextView) dialogView.findViewById(R.id.center_label)).setText(SharedUtils.defaultIds[i2]);
                                break search;
                            } else {
                                i3++;
                            }
                        }
                    }
                }
                // If wear_theme_bubble.png exists, it replaces the bubble preview drawable through
                // the content provider.
                if (new File(filesDir, "wear_theme_bubble.png").exists()) {
                    ((ImageView) dialogView.findViewById(R.id.bubble)).setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/wear_theme_bubble.png"));
                }
                // Each preview slot prefers the current face's file, loaded through the app's
                // content provider. Without that file it falls back to the built-in drawable
                // tinted with the stored colour, but only for indexes that have a clock-face key.
                for (int i4 = 0; i4 < this.adapter.previewIds.length; i4++) {
                    ImageView imageView = (ImageView) dialogView.findViewById(this.adapter.previewIds[i4]);
                    if (new File(filesDir, SharedUtils.iconFileNames[i4]).exists()) {
                        // Top-hand images (7 and 8) are cleared unless their cf_top bit is set;
                        // for example, cf_top = 2 hides index 7 and shows index 8.
                        if ((i4 != 7 || (this.adapter.topFlags & 1) != 0) && (i4 != 8 || (this.adapter.topFlags & 2) != 0)) {
                            imageView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + SharedUtils.iconFileNames[i4]));
                            applyTint(i4, imageView, false);
                        } else {
                            imageView.setImageResource(0);
                        }
                    } else if (i4 < SharedUtils.clockFaceKeys.length && SharedUtils.clockFaceKeys[i4] != null) {
                        imageView.setImageResource(this.adapter.previewDrawables[i4]);
                        imageView.setColorFilter(this.adapter.host.settings.getInt(SharedUtils.clockFaceKeys[i4], SharedUtils.clockFaceColors[i4]) | -16777216);
                    }
                }
            } else {
                // The archive dialog keeps only the background colour, so the clock and bubble
                // controls are hidden.
                for (int i5 : new int[]{R.id.background, R.id.bubbles, R.id.addAll, R.id.bubble, R.id.preview_scale_active, R.id.preview_pointer_active, R.id.topHand_image, R.id.hourHand_image, R.id.minuteHand_image, R.id.secondHand_image, R.id.dial_image}) {
                    dialogView.findViewById(i5).setVisibility(View.GONE);
                }
                dialogView.findViewById(R.id.background_color_amb).setVisibility(View.GONE);
                ((ImageView) dialogView.findViewById(R.id.box)).setImageResource(R.drawable.blank_rectangle);
            }
            // One refresh listener serves the checkboxes directly; the seek bars and the 24-hour
            // toggle reach it through TimedClickRunnable.
            View.OnClickListener checkListener = new RefreshPreviewClickListener(this, dialogView, backgroundOnly, isArchive, tagParts, filesDir);
            final TimedClickRunnable timedClickRunnable = new TimedClickRunnable(this, checkListener);
            DiscreteSeekBar hueBar = (DiscreteSeekBar) dialogView.findViewById(R.id.hue);
            // Each slider runs from 0 to 1000 with 500 as the default, and its start value is
            // copied into adapter.hue, saturation or brightness.
            hueBar.setMax(1000);
            this.adapter.hue = this.adapter.host.settings.getInt("cf_hue", 500);
            hueBar.setProgress(this.adapter.hue);
            hueBar.setOnProgressChangeListener(new HueSeekListener(this, timedClickRunnable, checkListener));
            DiscreteSeekBar saturationBar = (DiscreteSeekBar) dialogView.findViewById(R.id.saturation);
            saturationBar.setMax(1000);
            this.adapter.saturation = this.adapter.host.settings.getInt("cf_saturation", 500);
            saturationBar.setProgress(this.adapter.saturation);
            saturationBar.setOnProgressChangeListener(new SaturationSeekListener(this, timedClickRunnable, checkListener));
            DiscreteSeekBar luminanceBar = (DiscreteSeekBar) dialogView.findViewById(R.id.luminance);
            luminanceBar.setMax(1000);
            this.adapter.brightness = this.adapter.host.settings.getInt("cf_luminance", 500);
            luminanceBar.setProgress(this.adapter.brightness);
            luminanceBar.setOnProgressChangeListener(new LuminanceSeekListener(this, timedClickRunnable, checkListener));
            dialogView.findViewById(R.id.restoreDefaults).setOnClickListener(new ResetColorClickListener(this, dialogView));
            String titleSuffix = "";
            // Archive mode has only the background option, so it is checked and the preview
            // refreshed immediately, without waiting for a click.
            if (isArchive) {
                ((CheckBox) dialogView.findViewById(R.id.background)).setChecked(true);
                checkListener.onClick(dialogView.findViewById(R.id.background));
            } else {
                dialogView.findViewById(R.id.addAll).setOnClickListener(new SelectAllClickListener(this, dialogView, checkListener));
                int i6 = 0;
                int i7 = 0;
                // i6 is the checkbox's index in checkIds, matching iconFileNames and tintedFlags;
                // i7 counts untinted top-hand boxes.
                for (int i8 : this.adapter.checkIds) {
                    CheckBox checkBox = (CheckBox) dialogView.findViewById(i8);
                    if (isFavorites) {
                        checkBox.setText(checkBox.getText().toString().replace(":", ""));
                    } else if (i6 < SharedUtils.iconFileNames.length && !new File(filesDir, SharedUtils.iconFileNames[i6]).exists()) {
                        if (i8 == R.id.secondHand) {
                            dialogView.findViewById(R.id.second_clock).setVisibility(this.adapter.tintedFlags[i6] ? View.VISIBLE : View.INVISIBLE);
                        }
                        // Scale and pointer boxes (9 to 12) keep their visibility whatever their
                        // tint flag.
                        if (i6 < 9 || i6 > 12) {
                            checkBox.setVisibility(this.adapter.tintedFlags[i6] ? View.VISIBLE : View.INVISIBLE);
                        }
                        if (i6 == 7 || i6 == 8) {
                            if (!this.adapter.tintedFlags[i6]) {
                                i7++;
                            }
                        }
                    }
                    checkBox.setOnClickListener(checkListener);
                    i6++;
                }
                // When both top-hand boxes (7 and 8) lack files and are untinted, the centre group
                // is hidden.
                if (i7 == 2) {
                    dialogView.findViewById(R.id.center).setVisibility(View.GONE);
                }
                // Theme names ending in "24" or "00" offer the 24-hour option.
                if (this.adapter.selectedTheme.endsWith("24") || this.adapter.selectedTheme.endsWith("00")) {
                    CheckBox hour24Box = (CheckBox) dialogView.findViewById(R.id.hour24);
                    if (hour24Box != null) {
                        hour24Box.setVisibility(View.VISIBLE);
                        try {
                            // Opening and closing the "_a1" asset only probes that it exists. If
                            // it does, toggling refreshes the preview; otherwise the IOException
                            // selects Hour12CheckListener.
                            this.adapter.themeResources.getAssets().open("clock/" + this.adapter.selectedTheme + "_a1.png").close();
                            hour24Box.setOnCheckedChangeListener(new ToggleCheckListener(this, timedClickRunnable, checkListener));
                        } catch (IOException e2) {
                            hour24Box.setOnCheckedChangeListener(new Hour12CheckListener(this));
                        }
                    }
                }
            }
            // Title suffix; if tagParts[1] is null the exception leaves the suffix empty.
            try {
                // For example, a second field of "dynalogix.bubblecloud.themepack3" gives a suffix
                // ending in " (#3)".
                titleSuffix = ": " + BubbleHelper.capitalize(this.adapter.selectedTheme) + " (#" + tagParts[1].replace("dynalogix.bubblecloud.themepack", "") + ")";
            } catch (Exception e3) {
            }
            // The title is archive, favorites or clock bubble plus the suffix. Apply passes the
            // dialog view, files directory and tag to ApplyClickListener, and Cancel only
            // dismisses.
            final AlertDialog dialog = new AlertDialog.Builder(this.adapter.context).setTitle(this.adapter.context.getString(backgroundOnly ? isArchive ? R.string.wf_archive : R.string.wf_favorites : R.string.clockBubble) + titleSuffix).setView(dialogView).setPositiveButton(R.string.apply, new ApplyClickListener(this, dialogView, filesDir, tagParts)).setNegativeButton(R.string.button_cancel, null).setNeutralButton(R.string.help, new VideoLinkClickListener(this)).setIcon(backgroundOnly ? R.drawable.bce_favorite : R.drawable.ic_analog).create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // -1 is DialogInterface.BUTTON_POSITIVE; the layout fix runs in onShow because
                    // the buttons exist only once the dialog is shown.
                    BubbleHelper.fixButtonRowLayout(dialog.getButton(-1));
                }
            });
            dialog.show();
            if (dialogView.findViewById(R.id.landscape) != null) {
                // Only the landscape layout has this id; after show() the window is stretched to
                // MATCH_PARENT (-1) in both directions.
                dialog.getWindow().setLayout(-1, -1);
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    }
}
