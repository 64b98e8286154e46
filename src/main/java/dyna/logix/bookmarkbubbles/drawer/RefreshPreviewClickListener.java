/*
 * Redraws preview images in root to match the checkboxes and the current tint settings. A null v
 * redraws every index, while a view redraws only the index whose check id matches it. A checked
 * index tints an asset through the adapter and loads the result from the app's content provider.
 * An unchecked index falls back to an untinted file in folder, a preview drawable coloured from
 * preferences, or an empty image. showOriginal switches from icon previews to the background and
 * bubble images, and arcMode chooses between the arc and fav backgrounds. Finally the colour
 * controls are shown only when some checked index counts as tinted.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;

import java.io.File;

class RefreshPreviewClickListener implements View.OnClickListener {
    final ItemLongClickListener itemListener;
    final String[] parts;
    final File folder;
    final View root;
    final boolean showOriginal, arcMode;

    RefreshPreviewClickListener(ItemLongClickListener il, View root, boolean showOriginal, boolean arcMode, String[] parts, File folder) {
        itemListener = il;
        this.root = root;
        this.showOriginal = showOriginal;
        this.arcMode = arcMode;
        this.parts = parts;
        this.folder = folder;
    }

    public void onClick(View v) {
        for (int i = 0; i < itemListener.adapter.checkIds.length; i++) {
            // Indexes beyond previewIds are skipped, which guards the previewIds lookup below when
            // checkIds is longer.
            if (i < itemListener.adapter.previewIds.length && (v == null || v.getId() == itemListener.adapter.checkIds[i])) {
                ImageView imageView = root.findViewById(itemListener.adapter.previewIds[i]);
                if (((CheckBox) root.findViewById(itemListener.adapter.checkIds[i])).isChecked()) {
                    if (!showOriginal) {
                        // When tintAndSaveAsset reports success, the tinted copy is shown from the
                        // provider under the tinted_ prefix; otherwise the preview drawable is
                        // coloured from the stored preference, if the index has a key.
                        if (itemListener.adapter.tintAndSaveAsset("clock/" + SharedUtils.iconFileNames[i], SharedUtils.iconFileNames[i])) {
                            imageView.clearColorFilter();
                            // Setting resource 0 first makes the ImageView reload even when the
                            // URI string is the same as before, so a re-tinted file is not shown
                            // stale.
                            imageView.setImageResource(0);
                            imageView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/tinted_" + SharedUtils.iconFileNames[i]));
                            itemListener.applyTint(i, imageView, true);
                        } else if (i < SharedUtils.clockFaceKeys.length) {
                            // A null key means this index has no stored colour, so its image is
                            // left as it is.
                            if (SharedUtils.clockFaceKeys[i] == null) {
                                continue;
                            }
                            imageView.setImageResource(itemListener.adapter.previewDrawables[i]);
                            // OR-ing 0xff000000 forces full alpha, so a stored 0x00336699 becomes
                            // 0xff336699 and the filter never turns transparent.
                            imageView.setColorFilter(itemListener.adapter.host.preferences.getInt(SharedUtils.clockFaceKeys[i], SharedUtils.clockFaceColors[i]) | 0xff000000);
                        }
                    } else if (i == 0) {
                        // Index 0 is the background. In arc mode the source is
                        // arc/<theme>_<parts[2]>.jpg, with an empty suffix when parts has two or
                        // fewer entries, saved as bg_arc.png. Otherwise it is fav/<theme>_fav.jpg,
                        // saved as bg_fav.png.
                        itemListener.adapter.tintAndSaveAsset(arcMode ? "arc/" + itemListener.adapter.selectedTheme + "_" + (parts.length > 2 ? parts[2] : "") + ".jpg"
                                : "fav/" + itemListener.adapter.selectedTheme + "_fav.jpg", arcMode ? "bg_arc.png" : "bg_fav.png");
                        // Clearing the resource before setting the URI makes the same tinted_ URI
                        // load again after each new tint.
                        root.<ImageView>findViewById(R.id.background_image).setImageResource(0);
                        root.<ImageView>findViewById(R.id.background_image).setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/tinted_" + (arcMode ? "bg_arc.png" : "bg_fav.png")));
                    } else {
                        // With showOriginal, every checked index other than 0 re-tints the same
                        // bubble image.
                        itemListener.adapter.tintAndSaveAsset("bubble/" + itemListener.adapter.selectedTheme + ".png", "wear_theme_bubble.png");
                        root.<ImageView>findViewById(R.id.bubble).setImageResource(0);
                        root.<ImageView>findViewById(R.id.bubble).setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/tinted_wear_theme_bubble.png"));
                    }
                } else if (v != null) {
                    // Unchecked indexes are restored only when one box was clicked; a full redraw
                    // with a null v leaves them as they are.
                    if (showOriginal) {
                        if (i == 0) {
                            // The existence check looks for the same file that is loaded.
                            if ((new File(folder, arcMode ? "bg_arc.png" : "bg_fav.png")).exists()) {
                                root.<ImageView>findViewById(R.id.background_image).setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + (arcMode ? "bg_arc.png" : "bg_fav.png")));
                            } else {
                                root.<ImageView>findViewById(R.id.background_image).setImageResource(0);
                            }
                        } else {
                            // With no saved bubble file, the bubble view is emptied rather than
                            // keeping a tinted image.
                            if ((new File(folder, "wear_theme_bubble.png")).exists()) {
                                root.<ImageView>findViewById(R.id.bubble).setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/wear_theme_bubble.png"));
                            } else {
                                root.<ImageView>findViewById(R.id.bubble).setImageResource(0);
                            }
                        }
                    } else if ((new File(folder, SharedUtils.iconFileNames[i])).exists()) {
                        imageView.clearColorFilter();
                        // Index 7 shows its file only when bit 0 of topFlags is set, and index 8
                        // only when bit 1 is set. For example, topFlags 2 empties index 7 but
                        // shows index 8.
                        if (!((i == 7 && (itemListener.adapter.topFlags & 1) == 0) || (i == 8 && (itemListener.adapter.topFlags & 2) == 0))) {
                            imageView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + SharedUtils.iconFileNames[i]));
                            itemListener.applyTint(i, imageView, false);
                        } else {
                            imageView.setImageResource(0);
                        }
                    } else if (i < SharedUtils.clockFaceKeys.length && SharedUtils.clockFaceKeys[i] != null) {
                        imageView.setImageResource(itemListener.adapter.previewDrawables[i]);
                        imageView.setColorFilter(itemListener.adapter.host.preferences.getInt(SharedUtils.clockFaceKeys[i], SharedUtils.clockFaceColors[i]) | 0xff000000);
                    } else if (i == 9 || i == 10) {
                        continue;
                    } else
                        imageView.setImageResource(0);
                }
            }
        }
        // An index counts when it has a preview, its box is checked, and its tintedFlags entry is
        // true or lies past the end of tintedFlags.
        boolean anySelected = false;
        for (int i = 0; i < itemListener.adapter.checkIds.length; i++) {
            if (i < itemListener.adapter.previewIds.length && ((CheckBox) root.findViewById(itemListener.adapter.checkIds[i])).isChecked()) {
                if (i >= itemListener.adapter.tintedFlags.length || itemListener.adapter.tintedFlags[i]) {
                    anySelected = true;
                    break;
                }
            }
        }
        // GONE removes colorBox from the layout entirely when nothing tinted is checked.
        root.findViewById(R.id.colorBox).setVisibility(!anySelected ? View.GONE : View.VISIBLE);
        // All three values at 500 is the state ResetColorClickListener sets. In that state the
        // restore button is hidden with INVISIBLE, which keeps its space in the layout.
        anySelected = anySelected && !(itemListener.adapter.hue == 500 && itemListener.adapter.saturation == 500 && itemListener.adapter.brightness == 500);
        root.findViewById(R.id.restoreDefaults).setVisibility(!anySelected ? View.INVISIBLE : View.VISIBLE);
    }
}
