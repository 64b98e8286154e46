/*
 * Edits one clock bookmark whose `link` is a colon-separated field string, and manages up to three
 * image layers for it. The layers live in `bitmaps` and are decoded from app files named by
 * `clockImageFormats` plus the clock id. Field getters and setters rewrite `currentClock.link` in
 * place, and `saveCurrentClock` writes it to `BookmarkDatabase`. Colour edits build one
 * `ColorMatrix` from hue, saturation and brightness levels centred on 500 and draw a filtered
 * copy. Custom clock links are kept as a string set in preferences, with a cached sorted copy
 * here. Theme-pack checks compare `ClockTables` layout ids against `installedPackages` and can
 * raise a purchase dialog.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.BubbleCloudActivity;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Most methods read `currentClock.link`, so `currentClock` must be set before they are called.
 */
@SuppressWarnings("FieldCanBeLocal")
public class ClockGridAdapter extends ClockTables {
    public Bookmark currentClock;
    Context context;
    public RecyclerView recyclerView;
    /**
     * Layers 0 to 2. Stays null until `ensureBitmaps`, `loadBitmap`, `loadAllBitmaps` or
     * `recycleBitmaps` allocates it, and a slot is null when its file is missing.
     */
    public Bitmap[] bitmaps;
    /**
     * Scanned by `resolveMissingPack` for any entry containing a style name.
     */
    public List<String> installedPackages = new LinkedList<>();
    List<String> pendingPackages = new LinkedList<>();
    int clockIndex;
    public int lastPosition;
    public boolean autoSave = false;
    PackageManager packageManager;
    public String selectedKey;
    View clockView;
    SafePrefs prefs;
    int selectedPosition;
    /**
     * Built lazily by `getCustomClocks` from preferences and then reused, so later preference
     * changes made elsewhere are not re-read.
     */
    private TreeSet<String> customClockKeys = null;
    public boolean isPreview = true;
    boolean visible;
    public int scrollOffset;
    public long shownAtMillis;
    public int clockBorderColor;
    public int borderSize;
    boolean customStyle;
    /**
     * 500 is the neutral value for all three levels; see `applyColorMatrix` for the mapping.
     */
    @SuppressWarnings("FieldCanBeLocal")
    int hueRotation = 500;
    int saturationLevel = 500;
    int brightnessLevel = 500;
    Runnable refreshCallback;
    public boolean hasChanges;
    /**
     * Slot 0 is the hour part and slot 1 the minute part. Each holds the missing theme-pack code,
     * and 0 means nothing missing.
     */
    public int[] themeMissing = {0, 0};
    public StylePickerAdapter listener;
    protected final File filesDir;

    public ClockGridAdapter(Context c, boolean preview, RecyclerView rcv, View cloci, boolean custom, int cidx, Runnable callback) {
        bitmaps = null;
        visible = true;
        scrollOffset = 0;
        lastPosition = 0;
        shownAtMillis = -1;
        borderSize = -1;

        context = c;
        isPreview = preview;
        customStyle = custom;
        recyclerView = rcv;
        // One span on a horizontal grid, so items form a single scrolling row.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.HORIZONTAL, false));
        clockView = cloci;
        refreshCallback = callback;
        clockIndex = cidx;

        prefs = SafePrefs.ofDefault(context);
        // Replaces the -1 set above. Defaults are 20 and gray when the preferences hold nothing.
        borderSize = prefs.getInt("clockBorderSize", 20);
        clockBorderColor = prefs.getInt("clockBorderColor", Color.GRAY);
        filesDir = context.getFilesDir();

    }

    /**
     * Splits on ':', swaps field `pos` and rejoins. For example, "a:b:c" with pos 1 and value 5
     * becomes "a:5:c". `split` drops trailing empty fields, and a `pos` past the last field
     * throws.
     */
    public void setClockField(int pos, Object value) {
        String fields[] = currentClock.link.split(":");
        String strValue = String.valueOf(value);
        StringBuilder builder = new StringBuilder(currentClock.link.length() - fields[pos].length() + strValue.length());
        fields[pos] = strValue;
        for (String f : fields) {
            if (builder.length() > 0) builder.append(":");
            builder.append(f);
        }
        currentClock.link = builder.toString();
    }

    public void bindBitmap(ImageView iv, int index) {
        // Loads the layers only when the array does not exist yet.
        ensureBitmaps(false);
        if (bitmaps[index] == null) iv.setImageDrawable(null);
        else iv.setImageBitmap(bitmaps[index]);
    }

    public void setVisible(boolean v) {
        clockView.setVisibility(v ? View.VISIBLE : View.GONE);
        // 0 marks hidden. The constructor's -1 means never shown.
        shownAtMillis = v ? System.currentTimeMillis() : 0;
    }

    public void applyFilter(int index) {
        // Replaces the stored layer and recycles the old one, so repeated calls compound the
        // filter.
        if (bitmaps[index] != null) bitmaps[index] = applyColorMatrix(bitmaps[index], true);
    }

    public void bindFilteredBitmap(ImageView iv, int index) {
        ensureBitmaps(false);
        if (bitmaps[index] == null) iv.setImageDrawable(null);
        else iv.setImageBitmap(applyColorMatrix(bitmaps[index], false));
    }

    public void saveCurrentClock() {
        // Opens and closes a database for each save.
        BookmarkDatabase db = new BookmarkDatabase(context);
        db.updateBookmark(currentClock);
        db.close();
    }

    public void addCustomClock() {
        if (currentClock == null) return;
        Set<String> keys = getCustomClocks();
        // The set's comparator decides duplicates, so a link matching an existing key on
        // characters 10 to 22 is not added again.
        keys.add(currentClock.link);
        SafeEditor pe = prefs.edit();
        // Writes the whole set back, not just the new key.
        pe.putStringSetSafe("custom_clocks", keys);
        pe.apply();
    }

    /**
     * Draws `src` through the matrix onto a new ARGB_8888 bitmap of the same size. With `rec`,
     * `src` is recycled and must not be used afterwards.
     */
    Bitmap filterBitmap(Bitmap src, ColorMatrix cm, boolean rec) {
        Bitmap rt = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(rt);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(src, 0, 0, p);
        if (rec) src.recycle();
        return rt;
    }

    /**
     * Frees and nulls all three layers. If the array is absent, it creates an empty one instead.
     */
    public void recycleBitmaps() {
        if (bitmaps != null) {
            for (int i = 0; i < 3; i++) {
                if (bitmaps[i] != null) bitmaps[i].recycle();
                bitmaps[i] = null;
            }
        } else {
            bitmaps = new Bitmap[3];
        }
    }

    public void resetThemeMissing() {
        themeMissing[1] = 0;
        themeMissing[0] = 0;
    }

    public void regenerateName(boolean updateLocal) {
        String key = getStringField(1);
        // Keeps the first four characters of field 1 and appends the current time. For example,
        // "abcd17" becomes "abcd" followed by the millis, giving the clock a new key. Throws if
        // the field is shorter than four characters.
        setClockField(1, key.substring(0, 4) + System.currentTimeMillis());
        if (updateLocal) setClockField(3, "N");
        saveCurrentClock();
    }

    public void setImageFromProvider(ImageView iv, int index) {
        // For index 1 and id 42 this gives "dial42.png" under the app's content provider.
        String link = String.format(clockImageFormats[index], currentClock.id);
        Uri src = Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + link);
        iv.setImageURI(src);
    }

    public File getBitmapFile(int index) {
        return new File(filesDir, String.format(clockImageFormats[index], currentClock.id));
    }

    /**
     * pkg null gives "clock_" plus field 1 of `link` from character 4. link null gives
     * "clock_<pkg>.png". With both set, the name is a prefix, then field 0 of `link`, then "s"
     * when `customStyle` is false. The prefix is "L_" for this app's own package, otherwise `pkg`
     * from character 31 plus "_". Example: own package, link "abc:…", not custom gives
     * "clock_L_abcs.png".
     */
    public String buildClockFileName(String pkg, String link) {
        String remote = link == null ? pkg : link.split(":")[0];
        return String.format("clock_%s.png", pkg == null ? link.split(":")[1].substring(4)
                : (link == null ? "" : pkg.equals(context.getPackageName()) ? "L_" : pkg.substring(31) + "_")
                + remote + (link != null && pkg != null && customStyle == false ? "s" : ""));
    }

    public char charAtCode(int h) {
        // Code characters start at offset 6 of the link, so h 4 reads `link.charAt(10)`.
        return currentClock.link.charAt(h + 6);
    }

    public int getIntField(int pos) {
        int res = 0;
        try {
            // A missing field or a non-numeric field both yield 0.
            res = Integer.parseInt(getStringField(pos));
        } catch (Exception e) {
        }
        return res;
    }

    public String getStringField(int pos) {
        try {
            // Out-of-range positions and a null clock or link are caught and yield "0".
            return currentClock.link.split(":")[pos];
        } catch (Exception e) {
            return "0";
        }
    }

    public Set<String> getCustomClocks() {
        if (customClockKeys == null) {
            // Orders keys only by characters 10 to 22, descending, because `rc - lc` is used. If
            // either key has 23 or fewer characters, it compares equal to everything, and the
            // TreeSet treats compare 0 as a duplicate.
            customClockKeys = new TreeSet<String>(new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    if (lhs.length() > 23) {
                        if (rhs.length() > 23) {
                            for (int x = 10; x < 23; x++) {
                                char lc = lhs.charAt(x);
                                char rc = rhs.charAt(x);
                                if (lc != rc) return rc - lc;
                            }
                        }
                    }
                    return 0;
                }
            });
            customClockKeys.addAll(prefs.getStringSet("custom_clocks", new HashSet<String>()));
        }
        // Returns the live cached set, so callers' add and remove calls change the cache directly.
        return customClockKeys;
    }

    public boolean isDigitalClock() {
        // Looks at the code character at link index 10. Digits count as digital and letters do
        // not.
        return (charAtCode(4) <= '9');
    }

    public boolean isCustomClock() {
        return currentClock.link != null && getCustomClocks().contains(currentClock.link);
    }

    public void loadBitmap(int index) {
        // Recycles the old layer before decoding. `decodeFile` returns null when the file is
        // absent.
        if (bitmaps == null) bitmaps = new Bitmap[3];
        else if (bitmaps[index] != null) bitmaps[index].recycle();
        bitmaps[index] = BitmapFactory.decodeFile(filesDir.getPath() + "/"
                + String.format(clockImageFormats[index], currentClock.id));
    }

    /**
     * Same as `loadBitmap` for all three layers, but names files by `originalName` instead of
     * `currentClock.id`.
     */
    public void loadAllBitmaps(String originalName) {
        if (bitmaps == null) bitmaps = new Bitmap[3];
        for (int i = 0; i < 3; i++) {
            if (bitmaps[i] != null) bitmaps[i].recycle();
            bitmaps[i] = BitmapFactory.decodeFile(filesDir.getPath() + "/"
                    + String.format(clockImageFormats[i], originalName));
        }
    }

    public void ensureBitmaps(boolean force) {
        if (currentClock == null) return;
        // Without `force`, an existing array is kept even if some of its slots are null.
        if (force == false && bitmaps != null) return;
        if (bitmaps == null) bitmaps = new Bitmap[3];
        for (int i = 0; i < 3; i++) loadBitmap(i);
    }

    public int resolveMissingPack(int index) {
        // Maps the code character to a style index, so '@' is 0 (no style), 'A' is 1 and 'B' is 2.
        int code = charAtCode(index) - 64;
        if (code == 0) return 0;
        themeMissing[index] = themePackCodes[code];
        int sourceLayout = index == 0 ? hourLayoutIds[code] : minuteLayoutIds[code];
        // Any style sharing the same hour or minute layout satisfies the need. For example, code
        // 37 ("xsanta") reuses style 29's layout, so a package containing "santa12" clears it too.
        for (int i = 1; i < clockStyleNames.length; i++) {
            int comparisonLayout = index == 0 ? hourLayoutIds[i] : minuteLayoutIds[i];
            if (sourceLayout == comparisonLayout)
                for (String s : installedPackages)
                    if (s != null && s.contains(clockStyleNames[i])) {
                        themeMissing[index] = 0;
                        return 0;
                    }
        }
        return themeMissing[index];
    }


    /**
     * clickIndex 0 checks the hour part, 1 the minute part and 2 both. Returns true only when the
     * dialog was shown.
     */
    public boolean showMissingComponentsDialog(int clickIndex) {
        if (((clickIndex == 0) || (clickIndex == 2)) && themeMissing[0] > 0 ||
                ((clickIndex == 1) || (clickIndex == 2)) && themeMissing[1] > 0) {
            // The purchase button opens the hour pack if one is missing, otherwise the minute
            // pack.
            final int missingPack = themeMissing[0] > 0 ? themeMissing[0] : themeMissing[1];
            new AlertDialog.Builder(context).setTitle(R.string.v965_missing_components)
                    .setIcon(R.drawable.google_play_store)
                    .setMessage(new StringBuilder()
                            .append(themeMissing[0] == 0 ? "" : context.getString(R.string.v975_theme_pack, themeMissing[0]))
                            .append((themeMissing[0] > 0 && themeMissing[1] > 0 && themeMissing[1] != themeMissing[0] ? "\n" : ""))
                            .append(themeMissing[1] == 0 || themeMissing[1] == themeMissing[0] ? "" : context.getString(R.string.v975_theme_pack, themeMissing[1]))
                            .toString())
                    .setPositiveButton(R.string.purchase_install, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Passes the clock id when editing a saved clock. In preview, or with
                            // no clock, it passes -|clockIndex| instead.
                            BubbleHelper.openThemePackPage(BubbleCloudActivity.instance, "" + missingPack, !isPreview && currentClock != null ? currentClock.id : -Math.abs(clockIndex));
                        }
                    })
                    .setNegativeButton(R.string.replace, null)
                    .show();
            // Runs right after `show()`. The click listener already holds `missingPack` in a final
            // local, so the reset does not affect it.
            resetThemeMissing();
            return true;
        }
        return false;
    }

    Bitmap applyColorMatrix(Bitmap src, boolean rec) {
        // hue rotation around the luminance axis
        float hueColorSpace = -((hueRotation - 500) * 1F / 500) * 180 / 180 * (float) Math.PI;
        float cosVal = (float) Math.cos(hueColorSpace);
        float sinVal = (float) Math.sin(hueColorSpace);
        // Luminance weights for R, G and B. The rotation keeps gray pixels unchanged.
        float lumaR = .213f;
        float lumaG = .715f;
        float lumaB = .072f;
        float[] mat2 = new float[]
                {
                        lumaR + cosVal * (1 - lumaR) + sinVal * (-lumaR), lumaG + cosVal * (-lumaG) + sinVal * (-lumaG), lumaB + cosVal * (-lumaB) + sinVal * (1 - lumaB), 0, 0,
                        lumaR + cosVal * (-lumaR) + sinVal * (0.143f), lumaG + cosVal * ((1 - lumaG)) + sinVal * (0.14f), lumaB + cosVal * (-lumaB) + sinVal * (-0.283f), 0, 0,
                        lumaR + cosVal * (-lumaR) + sinVal * (-(1 - lumaR)), lumaG + cosVal * (-lumaG) + sinVal * (lumaG), lumaB + cosVal * ((1 - lumaB)) + sinVal * (lumaB), 0, 0,
                        0f, 0f, 0f, 1f, 0f,
                        0f, 0f, 0f, 0f, 1f
                };

        ColorMatrix cmatrix = new ColorMatrix(mat2);
        // Brightness scales R, G and B by level/500: 500 keeps colours, 1000 doubles them and 0
        // gives black. Alpha is left alone.
        float ld = brightnessLevel * 1f / 500;
        ColorMatrix cm2 = new ColorMatrix(new float[]{ld, 0, 0, 0, 0, 0, ld, 0, 0, 0, 0, 0, ld, 0, 0, 0, 0, 0, 1, 0});
        //apply cm brightness
        ColorMatrix cm3 = new ColorMatrix();
        // Saturation level/500: 0 is grayscale and 500 is unchanged.
        cm3.setSaturation(saturationLevel * 1f / 500);
        // hue is applied first, then saturation, then brightness
        cm3.preConcat(cmatrix);
        cm3.postConcat(cm2);
        return filterBitmap(src, cm3, rec);
    }

    public void deleteClock() {
        Set<String> keys = getCustomClocks();
        // Removal uses the set comparator, so any key equal on characters 10 to 22 is removed.
        keys.remove(currentClock.link);
        SafeEditor pe = prefs.edit();
        pe.putStringSetSafe("custom_clocks", keys);
        pe.apply();
        // Deletes all four image formats, including the composite "clock_" file. Delete failures
        // are ignored.
        String original_name = getStringField(1).substring(4);
        for (String imageFormat : clockImageFormats) new File(filesDir, String.format(imageFormat, original_name)).delete();
    }

    /**
     * Returns true when there is nothing to save. Returns false only on an I/O error. `close` runs
     * in `finally` even if `compress` throws.
     */
    public boolean saveBitmap(int index) {
        try {
            if (bitmaps != null && bitmaps[index] != null) {
                FileOutputStream out = new FileOutputStream(getBitmapFile(index));
                try {
                    bitmaps[index].compress(Bitmap.CompressFormat.PNG, 85, out);
                    out.flush();
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean saveBitmapAt(Bitmap src, int index) {
        try {
            // A null source counts as success and writes nothing.
            if (src == null) return true;
            FileOutputStream out = new FileOutputStream(getBitmapFile(index));
            try {
                src.compress(Bitmap.CompressFormat.PNG, 85, out);
                out.flush();
            } finally {
                out.close();
            }
            // Re-reads the written file so `bitmaps[index]` matches what is on disk.
            loadBitmap(index);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void setCharAt(int index, char newCode) {
        if (currentClock == null) return;
        // Same offset 6 as `charAtCode`.
        index += 6;
        // Replaces only when at least one character follows the position; otherwise the link is
        // left unchanged without notice.
        if (currentClock.link.length() > index + 1) {
            currentClock.link = currentClock.link.substring(0, index) + newCode + currentClock.link.substring(index + 1);
        }
    }
}
