/*
 * Writes theme piece images into the app's files directory, copying or rendering them from
 * installed theme-pack packages or from local myth<ind> folders, and reports which packs or files
 * a Base64 theme string needs. The string's first byte is a 1..126 checksum of the rest, and it is
 * negative when the rest is deflated. The payload holds a version, a flag byte, colour shorts and
 * 8-byte piece keys. A key packs a theme id (bits 0-7), a pack index (bits 8-13, 63 for local),
 * clock and tint bits, three 10-bit tint values from bit 16, and one bit per getImageNames entry
 * from bit 46. applyTheme sets the shared pack and tint fields that its helpers then read.
 */
package dyna.logix.bookmarkbubbles.shared;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Base64;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.InflaterOutputStream;

public class BubbleThemeLoader {

    /**
     * Bits of the theme flag byte, the second payload byte. flagsToMask turns them into the piece
     * bits the key entries must cover, and buildThemeCode turns them into symbol positions.
     */
    public static byte FLAG_BG_ARC = 1;
    public static byte FLAG_BG_FAV = 2;
    public static byte FLAG_BUBBLE = 4;
    public static byte FLAG_CLOCK_BUBBLE = 8;
    public static byte FLAG_CLOCK = 16;
    public static byte FLAG_CLOCK_ICON = 32;
    public static byte FLAG_CLOCK_POINTER = 64;
    /**
     * These are the three background names that getImageNames appends, in the same order, after
     * the icon names.
     */
    public static String[] IMAGE_FILES = new String[]{
            "bg_arc.png",
            "bg_fav.png",
            "wear_theme_bubble.png"
    };
    /**
     * Holds the flag byte of the last theme read by buildThemeCode. It is reset to 0 before each
     * read, so it stays 0 when the string fails to decode.
     */
    public byte themeFlags;
    Resources themeResources;
    boolean altClock;
    boolean tinted;
    /**
     * lastKey and cachedArcName hold the key and arc asset name of the last resolveArcName lookup.
     * applyTheme also primes both when it falls back to themepack0.
     */
    long lastKey;
    String cachedArcName;
    /**
     * Names the package whose Resources are in themeResources; getThemeValue resolves identifiers
     * against it.
     */
    private String packName;
    /**
     * Defaults to 300x300 and is replaced by the real display size only on a watch. It is used
     * when the h and w preferences are absent.
     */
    Point screenSize = new Point(300, 300);
    /**
     * Identity of the package named themepack0: its own "pack" string and the id of its first arc
     * asset. A key carrying this identity is served from themepack0, whatever index it names.
     */
    int packIndex = 0, packId = 0;
    /**
     * Scratch buffer for the untinted copy loop; its length also sizes the BufferedOutputStream.
     */
    byte[] copyBuffer = new byte[2048];
    /**
     * Tint values in 0..1023 taken from a tinted key. For each of them, 500 means no change: a hue
     * rotation of 0, or a scale of 1.0.
     */
    int tintHue = 500, saturation = 500, brightness = 500;
    /**
     * Set by buildThemeCode. It is null on a watch; otherwise it is "," plus the packs_on_wear
     * list, which the symbol methods search for ",N," entries.
     */
    String extraPacks = "";
    /**
     * Text before the first underscore of the resolved arc asset name. It is null when no arc
     * matched.
     */
    String themePrefix;

    SafePrefs prefs;
    PackageManager packageManager;
    File filesDir;
    boolean isWear;

    public BubbleThemeLoader(Context context) {
        prefs = SafePrefs.ofDefault(context);
        packageManager = context.getPackageManager();
        filesDir = context.getFilesDir();
        // A device counts as a watch unless a "handheld" preference exists.
        isWear = !prefs.contains("handheld");
        if (isWear) {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRealSize(screenSize);
        }
    }

    /**
     * Unlinks every stored piece key that points at local folder ind. A key with pack index 63
     * whose folder number equals ind is rewritten to keep only bits 0-13. Reads come from prefs
     * while writes go to the theme editor, so edits made earlier and not yet committed are not
     * seen.
     */
    public static void resetPieceFlags(String ind, SafeEditor theme, SafePrefs prefs) {
        for (String imageFile : getImageNames()) {
            long flags = prefs.getLong("piece_" + imageFile, 0);
            if (((flags & 0x3f00L) >>> 8) == 63) {
                // The mask clears bits 46 up to 46+2+N, one per getImageNames entry, so the shift
                // by 16 leaves the folder number that applyTheme also extracts. Example: an
                // index-63 key with value 7 in bits 16-45 gives "7".
                String toDel = "" + ((flags & (~((1L <<
                        (3 + SharedUtils.iconFileNames.length)) - 1L << 46)))
                        >>> 16);
                if (ind.equals(toDel)) {
                    theme.putLong("piece_" + imageFile, flags & 0x3fff);
                }
            }
        }
    }

    /**
     * Takes the Adler-32 of bytes from off to the end and XOR-folds its four bytes into 0..255. It
     * then maps that to 1..126, so the result is never 0 and always fits a positive byte. Callers
     * compare it with Math.abs of the first byte, whose sign carries the compression flag.
     */
    public static byte checksumByte(byte[] bytes, int off) {
        try {
            Checksum adler = new Adler32();
            adler.update(bytes, off, bytes.length - off);

            long full = adler.getValue();
            long fold = ((full & ~0xffffffL) >> 24) ^ ((full & 0xff0000L) >> 16) ^
                    ((full & 0xff00L) >> 8) ^ (full & 0xffL);

            // Example: a fold of 200 gives 200 % 126 + 1 = 75.
            return (byte) ((fold % 126) + 1);

        } catch (Exception ignored) {
            // Adler32.update does not throw IOException.
        }
        return 0;
    }

    /**
     * Copies one asset from themeResources into filesDir as filename, tinting it through
     * saveBitmap when tinted is set. It returns false when neither the asset nor its fallback
     * opens, or when a write fails. An absent optional piece returns true after its old copy is
     * removed.
     */
    private boolean copyAssetFile(String assetPath, String filename) {
        try {
            InputStream in;
            try {
                in = themeResources.getAssets().open(assetPath);

            } catch (IOException e) {
                // Fallbacks for a missing asset: ig.png names retry with "ig." replaced by "ag."
                // in the path, and other g.png names count as optional and absent. p.png names
                // retry with "p." replaced by "h.", and if that open throws, the outer catch
                // returns false. Any other name fails.
                if (filename.endsWith("g.png")) {
                    if (filename.endsWith("ig.png")) {
                        try {
                            in = themeResources.getAssets().open(assetPath.replace("ig.", "ag."));
                        } catch (IOException e2) {
                            in = null;
                        }
                    } else {
                        in = null;
                    }
                } else if (filename.endsWith("p.png")) {
                    in = themeResources.getAssets().open(assetPath.replace("p.", "h."));
                } else {
                    return false;
                }
            }

            if (tinted) {
                // An absent optional asset clears any earlier copy, as in the untinted path.
                if (in == null) {
                    new File(filesDir, filename).delete();
                    return true;
                }
                // saveBitmap closes this stream and recycles the decoded bitmap.
                saveBitmap(in, BitmapFactory.decodeStream(in), filename);
            } else {
                File dst = new File(filesDir, filename);
                // The old file is deleted before the null check, so an absent optional asset
                // leaves no stale copy.
                dst.delete();

                if (in == null) {
                    return true;
                }

                FileOutputStream out = new FileOutputStream(dst);
                BufferedOutputStream bout = new BufferedOutputStream(out, copyBuffer.length);

                int len;
                while ((len = in.read(copyBuffer, 0, copyBuffer.length)) != -1) {
                    bout.write(copyBuffer, 0, len);
                }
                bout.flush();
                bout.close();
                out.flush();
                out.close();
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Maps a clock filename to its asset under clock/. Every "d." becomes "1." when altClock is
     * set, and every "cb_" becomes themePrefix plus an underscore. Example: prefix P with altClock
     * turns cb_d.png into clock/P_1.png. It needs themePrefix as set by applyTheme.
     */
    private boolean copyClockAsset(String filename) {
        return copyAssetFile("clock/" + filename.replace("d.", altClock ? "1." : "d.")
                .replace("cb_", this.themePrefix + "_"), filename);
    }

    /**
     * Copies source to destination through file channels, creating the parent folders first. A
     * missing source whose name ends in g.png counts as an optional piece: the destination is
     * removed and true is returned. Any other missing source fails to open, which returns false.
     */
    public static boolean copyFile(File source, File destination) {
        FileChannel in = null, out = null;
        try {
            if (!destination.getParentFile().exists()) {
                destination.getParentFile().mkdirs();
            }

            if (!source.exists() && source.getName().endsWith("g.png")) {
                if (destination.exists()) {
                    destination.delete();
                }
                return true;
            }

            if (!destination.exists()) {
                destination.createNewFile();
            }

            try {
                in = new FileInputStream(source).getChannel();
                out = new FileOutputStream(destination).getChannel();
                // FileOutputStream has already truncated the destination, so copying in.size()
                // bytes from position 0 leaves no trailing bytes from an older, longer file.
                out.transferFrom(in, 0, in.size());
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Decompresses zlib data by writing it through an InflaterOutputStream. close finishes the
     * inflation so that all output reaches baos. It returns null on malformed input.
     */
    public static byte[] inflate(byte[] bytes) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InflaterOutputStream os = new InflaterOutputStream(baos);
            os.write(bytes);
            os.flush();
            os.close();

            return baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes the entries of the folder myth<ind> under dir, then the folder itself; sub-folders
     * are not recursed into. The File is returned whether or not the folder existed.
     */
    public static File cleanThemeDir(File dir, String ind) {
        File pDir = new File(dir, "myth" + ind);
        if (pDir.isDirectory()) {
            String[] children = pDir.list();
            for (int i = 0; i < children.length; i++) {
                new File(pDir, children[i]).delete();
            }
            pDir.delete();
        }
        return pDir;
    }

    /**
     * Drops the first digit and the last four digits of the millisecond clock, leaving eight
     * digits that change every 10 seconds. Example: 1234567890123 gives 23456789.
     */
    public static String shortTimestamp() {
        return Long.toString(System.currentTimeMillis()).substring(1, 9);
    }

    /**
     * Finds the arc asset whose numeric id matches the low byte of the key. The result is cached
     * per key: the cache is only hit when lastKey equals the key, and lastKey is set here and by
     * applyTheme. On no match, arcName ends as the last listed asset while themePrefix is null, which
     * callers treat as failure.
     */
    private String resolveArcName(long key) {
        String arcName = cachedArcName;
        if (arcName != null && lastKey == key) {
            return arcName;
        }

        // Bits 8-13 hold the pack index and bits 0-7 the theme id within the pack.
        int pack = (int) ((0x3f00L & key) >>> 8);
        int pId = (int) (key & 0xffL);
        int rId;
        // Arc entries without an "_id" resource are numbered consecutively from 129.
        int defaultId = 129;

        // A key matching themepack0's identity is looked up there instead of in its own numbered
        // pack.
        String pName = "dynalogix.bubblecloud.themepack" + ((pack == packIndex && pId == packId) ? 0 : pack);
        // These resets make a failed search, or an empty arc folder, leave themePrefix null.
        themePrefix = null;
        arcName = "";

        try {
            for (String s : themeResources.getAssets().list("arc")) {
                themePrefix = s.split("_")[0];
                // An arc's id comes from the integer resource <prefix>_id, or else from its
                // position among the id-less entries. Example: with two id-less entries, the
                // second one matches only pId 130.
                rId = themeResources.getIdentifier(themePrefix + "_id", "integer", pName);
                arcName = s;
                if (rId == 0) {
                    if (defaultId == pId) {
                        break;
                    }
                    defaultId++;
                } else if (themeResources.getInteger(rId) == pId) {
                    break;
                }
                // Cleared after each non-match, so it stays set only when the loop breaks on a
                // match.
                themePrefix = null;

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Misses are cached too. A cache hit returns early without touching themePrefix, so it
        // keeps the value from the earlier call.
        cachedArcName = arcName;
        lastKey = key;
        return arcName;
    }

    /**
     * Drops the checksum byte and returns the rest as a ByteBuffer at position 0; a negative first
     * byte means the rest is deflated and is inflated first. Calling rewind through Buffer avoids
     * binding to the ByteBuffer override added in newer JDKs, which older runtimes lack.
     */
    private static ByteBuffer decodeBuffer(byte[] bytes) {
        bytes = bytes[0] < 0 ? inflate(Arrays.copyOfRange(bytes, 1, bytes.length)) :
                Arrays.copyOfRange(bytes, 1, bytes.length);

        ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
        buffer.put(bytes);
        ((Buffer) buffer).rewind();
        return buffer;
    }

    /**
     * Returns a fresh, modifiable list: the icon names, then the three background names. Position
     * m corresponds to key bit 46 + m, so this order must match flagsToMask and the loops that
     * walk piece keys.
     */
    public static List<String> getImageNames() {
        List<String> imageNames = new LinkedList<>(Arrays.asList(SharedUtils.iconFileNames));
        imageNames.add("bg_arc.png");
        imageNames.add("bg_fav.png");
        imageNames.add("wear_theme_bubble.png");
        return imageNames;
    }

    /**
     * Returns the flag byte of a raw Base64 theme string, or 0 when the checksum does not match.
     * Unlike decodeThemeString, it never looks up a saved theme by name.
     */
    public static byte decodeFlags(String theme) {
        byte[] bytes = Base64.decode(theme, Base64.URL_SAFE | Base64.NO_PADDING |
                Base64.NO_WRAP);

        if (Math.abs(bytes[0]) != checksumByte(bytes, 1)) {
            return 0;
        }

        ByteBuffer buffer = decodeBuffer(bytes);
        // Skips the version byte.
        buffer.get();
        return buffer.get();
    }

    /**
     * Scales to exactly scaleWidth x scaleHeight with filtering. createBitmap can hand back the
     * source itself when nothing changes, so the source is recycled only when a new bitmap came
     * back.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int scaleWidth, int scaleHeight, boolean recycle) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(((float) scaleWidth) / width, ((float) scaleHeight) / height);

        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        if (recycle && bitmap != resizedBitmap) {
            bitmap.recycle();
        }
        return resizedBitmap;
    }

    /**
     * Builds the piece bits a theme with these flags must describe, one per getImageNames position
     * from bit 46. With N icon names: arc or fav sets positions 0-1, and arc also sets 2 to N-1.
     * Clock sets position N, and clock bubble sets N+1 and N+2. Example: FLAG_CLOCK alone gives 1L
     * << (N + 46).
     */
    public static long flagsToMask(byte flags) {
        long mask = 0x0L;
        if ((flags & (FLAG_BG_ARC | FLAG_BG_FAV)) != 0) {
            mask = ((1L << 2) - 1) << 46;
        }
        if ((flags & FLAG_BG_ARC) != 0) {
            mask |= ((1L << (SharedUtils.iconFileNames.length - 2)) - 1) << 48;
        }
        if ((flags & FLAG_CLOCK) != 0) {
            mask |= 1L << (SharedUtils.iconFileNames.length + 46);
        }
        if ((flags & FLAG_CLOCK_BUBBLE) != 0) {
            mask |= 6L << (SharedUtils.iconFileNames.length + 46);
        }
        return mask;
    }

    /**
     * Returns true when any setThemeBubbles entry starts with "=" plus pos; a null pos is never
     * selected. Because this is a prefix match, pos 1 also matches an entry written for pos 12.
     */
    public static boolean isBubbleSelected(SafePrefs prefs, String pos) {
        if (pos != null) {
            Set<String> wearBubbles = prefs.getStringSet("setThemeBubbles", new HashSet<>());
            for (String set : wearBubbles) {
                if (set.startsWith("=" + pos)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Accepts a saved-theme name (under 16 characters) or a raw string, through decodeThemeString,
     * and requires a non-empty result whose checksum matches.
     */
    public boolean isValidTheme(String str) {
        byte[] bytes = decodeThemeString(str);
        return bytes != null && bytes.length != 0 &&
                Math.abs(bytes[0]) == checksumByte(bytes, 1);
    }

    /**
     * Applies a hue rotation from tintHue, then a saturation matrix, then a brightness scale; each
     * postConcat runs after the ones before it. Example: tintHue 750 gives -(250/500)*180 = -90
     * degrees. Brightness 1000 doubles RGB, and saturation 0 gives grey.
     */
    Bitmap tintBitmap(Bitmap bm, boolean recycle) {
        double degree = -(tintHue - 500) * 1F / 500 * 180;
        float hueRadians = (float) degree / 180 * (float) Math.PI;
        float cosHue = (float) Math.cos(hueRadians), sinHue = (float) Math.sin(hueRadians);
        float[] colorMatrix = new float[25];
        // The first three rows are the luminance-preserving hue rotation with weights 0.213, 0.715
        // and 0.072. Entries 15-19 pass alpha through unchanged.
        colorMatrix[0] = 0.213F + cosHue * 0.787F + sinHue * -0.213F;
        colorMatrix[1] = 0.715F + cosHue * -0.715F + sinHue * -0.715F;
        colorMatrix[2] = 0.072F + cosHue * -0.072F + sinHue * 0.928F;
        colorMatrix[3] = 0;
        colorMatrix[4] = 0;
        colorMatrix[5] = 0.213F + cosHue * -0.213F + sinHue * 0.143F;
        colorMatrix[6] = 0.715F + cosHue * 0.28500003F + sinHue * 0.140F;
        colorMatrix[7] = 0.072F + cosHue * -0.072F + sinHue * -0.283F;
        colorMatrix[8] = 0;
        colorMatrix[9] = 0;
        colorMatrix[10] = 0.213F + cosHue * -0.213F + sinHue * -0.787F;
        colorMatrix[11] = 0.715F + cosHue * -0.715F + sinHue * 0.715F;
        colorMatrix[12] = 0.072F + cosHue * 0.928F + sinHue * 0.072F;
        colorMatrix[13] = 0;
        colorMatrix[14] = 0;
        colorMatrix[15] = 0;
        colorMatrix[16] = 0;
        colorMatrix[17] = 0;
        colorMatrix[18] = 1;
        colorMatrix[19] = 0;
        colorMatrix[20] = 0;
        colorMatrix[21] = 0;
        colorMatrix[22] = 0;
        colorMatrix[23] = 0;
        // ColorMatrix copies only the first 20 entries, so entries 20-24 have no effect.
        colorMatrix[24] = 1;
        ColorMatrix hueMatrix = new ColorMatrix(colorMatrix);

        // setScale multiplies R, G and B by brightness/500 and leaves alpha as it is.
        float scaleFactor = brightness * 1F / 500;
        ColorMatrix valueMatrix = new ColorMatrix();
        valueMatrix.setScale(scaleFactor, scaleFactor, scaleFactor, 1F);

        scaleFactor = saturation * 1F / 500;
        ColorMatrix saturationMatrix = new ColorMatrix();
        saturationMatrix.setSaturation(scaleFactor);

        ColorMatrix tintMatrix = new ColorMatrix();
        tintMatrix.postConcat(hueMatrix);
        tintMatrix.postConcat(saturationMatrix);
        tintMatrix.postConcat(valueMatrix);

        return applyColorMatrix(bm, tintMatrix, recycle);
    }

    /**
     * Writes bm into filesDir as a PNG, tinting it first when tinted is set. It takes ownership of
     * both arguments: in is closed, and the bitmap is recycled along with, through tintBitmap, the
     * untinted original. PNG is lossless, so the quality value 85 has no effect.
     */
    public void saveBitmap(InputStream in, Bitmap bm, String filename) throws IOException {
        if (tinted) {
            bm = tintBitmap(bm, true);
        }
        File dst = new File(filesDir, filename);
        dst.delete();
        FileOutputStream os = new FileOutputStream(dst);
        bm.compress(Bitmap.CompressFormat.PNG, 85, os);
        os.flush();
        os.close();
        in.close();
        bm.recycle();
    }

    /**
     * Draws bm through the matrix onto a new ARGB_8888 bitmap of the same size, so the result
     * always has an alpha channel, whatever the source config.
     */
    Bitmap applyColorMatrix(Bitmap bm, ColorMatrix matrix, boolean recycle) {
        Bitmap result = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        c.drawBitmap(bm, 0, 0, paint);

        if (recycle) {
            bm.recycle();
        }
        return result;
    }

    /**
     * Installs a piece from local folder myth<ind>. Folder "0" skips the copy; any other folder is
     * copied into filesDir first, and the method fails if that copy fails. It then marks the piece
     * in the editor: watch clock files set clock_edited and cf_status 3, and the two background
     * names set their bg_image flag to 1.
     */
    public boolean importThemeFile(SafeEditor prefs, String filename, String ind) {
        if (!"0".equals(ind)) {
            if (!copyFile(new File(filesDir + "/myth" + ind, filename), new File(filesDir, filename))) {
                return false;
            }
        }
        if (isWear && filename.startsWith("cb_")) {
            prefs.putBoolean("clock_edited", true);
            prefs.putInt("cf_status", 3);
        } else if (filename.equals("bg_fav.png")) {
            prefs.putInt("bg_image_fav", 1);
        } else if (filename.equals("bg_arc.png")) {
            prefs.putInt("bg_image_arc", 1);
        }
        return true;
    }

    void deleteFile(String filename) {
        File file = new File(filesDir, filename);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Writes the file for one piece described by key theme. pos is cut after six characters, the
     * length of the "piece_" key prefix used by resetPieceFlags. It returns false only when a
     * local-folder copy fails; pack problems are logged or ignored and still return true.
     */
    public boolean applyTheme(String pos, long theme, SafeEditor prefs) {

        int index = (int) ((0x3f00L & theme) >>> 8);
        String filename = pos.substring(6);

        if (index == 63) {
            // Pack index 63 marks a local piece. The key above bit 16, with the piece bits masked
            // off, names its folder, as in resetPieceFlags.
            String ind = "" + ((theme & (~((1L << (3 + SharedUtils.iconFileNames.length)) - 1L << 46)))
                    >>> 16);
            return importThemeFile(prefs, filename, ind);
        } else {
            int pId = (int) (theme & 0xffL);
            // Theme id 0 means the piece has no theme, so any existing file is removed.
            if (pId == 0) {
                deleteFile(filename);
                return true;
            }

            index = index == packIndex && pId == packId ? 0 : index;
            packName = "dynalogix.bubblecloud.themepack" + index;
            try {
                themeResources = packageManager.getResourcesForApplication(packName);
            } catch (PackageManager.NameNotFoundException e) {
                // The requested package is not installed. The code falls back to themepack0,
                // learns its pack index and first arc id, and continues only when the request
                // names exactly that identity.
                try {
                    themeResources = packageManager.getResourcesForApplication(
                            packName = "dynalogix.bubblecloud.themepack0");
                    packIndex = Integer.parseInt(themeResources.getString(
                            themeResources.getIdentifier("pack", "string", packName)));
                } catch (PackageManager.NameNotFoundException ex) {
                    ex.printStackTrace();
                    return true;
                }
                try {
                    String arcName = themeResources.getAssets().list("arc")[0];
                    String prefix = arcName.split("_")[0];
                    packId = themeResources.getInteger(
                            themeResources.getIdentifier(prefix + "_id", "integer", packName));
                    // Priming the cache makes resolveArcName return this arc without searching.
                    if (packIndex == index && pId == packId) {
                        themePrefix = prefix;
                        cachedArcName = arcName;
                        lastKey = theme;
                    } else {
                        return true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return true;
                }
            }

            String arcName = resolveArcName(theme);
            if (themePrefix == null) {
                return true;
            }

            // Bit 15 marks tinting and bit 14 the alternative clock. The 10-bit tint fields at
            // bits 16, 26 and 36 are read only for tinted keys; otherwise the old values stay but
            // go unused.
            tinted = ((0x8000L & theme) != 0);
            altClock = ((0x4000L & theme) != 0);
            if (tinted) {
                tintHue = (int) ((theme >>> 16) & 0x3ffL);
                brightness = (int) ((theme >>> 26) & 0x3ffL);
                saturation = (int) ((theme >>> 36) & 0x3ffL);
            }

            if (filename.startsWith("cb_")) {
                copyClockAsset(filename);
                if (isWear) {
                    // Names ending in p.png or g.png also import tuning values from the pack.
                    // Opening the clock asset derived from the first icon name checks that it
                    // exists; if it doesn't, the IOException skips the values. Each value comes
                    // from an integer or colour resource, or else from the default shown.
                    boolean isHand = filename.endsWith("p.png");
                    if (isHand || filename.endsWith("g.png")) {
                        InputStream in;
                        try {
                            in = themeResources.getAssets().open("clock/" +
                                    SharedUtils.iconFileNames[0].replace("cb_", themePrefix + "_"));
                            in.close();
                            if (isHand) {
                                prefs.putInt("tint_pointer", getThemeValue("tint_pointer", 0));
                            } else {
                                prefs.putInt("icon_x", getThemeValue("icon_x", 50));
                                prefs.putInt("icon_y", getThemeValue("icon_y", 78));
                                prefs.putInt("icon_d", getThemeValue("icon_d", 33));
                                prefs.putInt("degree0", getThemeValue("degree0", -120));
                                prefs.putInt("degree100", getThemeValue("degree100", 120));
                                prefs.putInt("tint_scale", getThemeValue("tint_scale", 1));
                            }
                        } catch (IOException e) {
                        }
                    }
                    // On a watch these flags are set even when copyClockAsset returned false.
                    prefs.putBoolean("clock_edited", true);
                    prefs.putInt("cf_status", 3);
                }

            } else if ("bg_arc.png".equals(filename)) {
                try {
                    // Arc images exactly 400 pixels tall are scaled to the screen height h,
                    // keeping their aspect ratio. Example: 600x400 with h 480 becomes 720x480.
                    // Images of any other height are saved as they are.
                    int height = this.prefs.getInt("h", screenSize.y);
                    InputStream in = themeResources.getAssets().open("arc/" + arcName);
                    Bitmap bg = BitmapFactory.decodeStream(in);
                    if (bg.getHeight() == 400) {
                        bg = scaleBitmap(bg, (bg.getWidth() * height) / 400, height, true);
                    }
                    saveBitmap(in, bg, "bg_arc.png");
                    // Reads the stored setting and writes to the editor: bg_image_arc becomes 1
                    // only if it was already non-zero, so a zero setting stays zero.
                    if (this.prefs.getInt("bg_image_arc", 0) != 0) {
                        prefs.putInt("bg_image_arc", 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("bg_fav.png".equals(filename)) {
                try {
                    int height = this.prefs.getInt("h", screenSize.y);
                    int width = this.prefs.getInt("w", screenSize.x);
                    // orientW means taller than wide. The fav image is scaled to a square whose
                    // side is the height for an opaque portrait screen, and the width otherwise.
                    boolean orientW = height > width;

                    InputStream in = themeResources.getAssets().open("fav/" + themePrefix + "_fav.jpg");
                    Bitmap bg = BitmapFactory.decodeStream(in);
                    boolean hasAlpha = bg.hasAlpha();
                    int size = orientW && !hasAlpha ? height : width;
                    bg = scaleBitmap(bg, size, size, true);

                    // Portrait with alpha: the width-sized square is centred vertically on a
                    // transparent width x height canvas. Portrait opaque: the height-sized square
                    // is cropped at its horizontal centre; for example, w 320 and h 400 crop
                    // 320x400 from x 40. Landscape keeps the top-left width x height of the
                    // square, and a square screen keeps it whole.
                    if (orientW) {
                        if (hasAlpha) {
                            Bitmap stretched = Bitmap.createBitmap(width, height, bg.getConfig());
                            Canvas canvas = new Canvas(stretched);
                            canvas.drawBitmap(bg, 0F, (height - width) / 2F, null);
                            bg.recycle();
                            bg = stretched;
                        } else {
                            bg = Bitmap.createBitmap(bg, (height - width) / 2, 0, width, height);
                        }
                    } else if (height < width) {
                        bg = Bitmap.createBitmap(bg, 0, 0, width, height);
                    }

                    saveBitmap(in, bg, "bg_fav.png");
                    if (this.prefs.getInt("bg_image_fav", 0) != 0) {
                        prefs.putInt("bg_image_fav", 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("wear_theme_bubble.png".equals(filename)) {
                // The asset path is bubble/<prefix>.png. This name matches none of copyAssetFile's
                // fallbacks, so a missing asset returns false, and the result is ignored here.
                copyAssetFile("bubble/" + themePrefix + ".png", filename);
            }
        }
        return true;
    }

    /**
     * Decodes and checksum-checks a saved or raw theme string, returning its payload at position
     * 0, or null when it is invalid. It also loads themepack0 and records its pack index and first
     * arc id, which the symbol methods compare against. A missing themepack0 is only logged, and
     * the buffer is still returned.
     */
    public ByteBuffer loadThemeBuffer(String theme) {
        byte[] bytes = decodeThemeString(theme);

        if (bytes == null || bytes.length == 0 || Math.abs(bytes[0]) != checksumByte(bytes, 1)) {
            return null;
        }

        ByteBuffer buffer = decodeBuffer(bytes);
        try {
            themeResources = packageManager.getResourcesForApplication(packName =
                    "dynalogix.bubblecloud.themepack0");

            packIndex = Integer.parseInt(themeResources.getString(
                    themeResources.getIdentifier("pack", "string",
                            "dynalogix.bubblecloud.themepack0")));
            String arcName = themeResources.getAssets().list("arc")[0];
            String prefix = arcName.split("_")[0];
            packId = themeResources.getInteger(
                    themeResources.getIdentifier(prefix + "_id", "integer", packName));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * Strings shorter than 16 characters are saved-theme names: "10000000" reads undo_theme, and
     * any other name reads mytheme<name>. Longer strings are decoded directly, and callers check
     * for an empty result.
     */
    public byte[] decodeThemeString(String theme) {
        return Base64.decode(theme.length() < 16 ? prefs.getString(
                "10000000".equals(theme) ? "undo_theme" : "mytheme" + theme, "") : theme,
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Lists only the files that are not yet present in filesDir.
     */
    public String listThemeFiles(String theme, String base64) {
        return collectThemeFiles(theme, base64, false);
    }

    /**
     * Builds a comma-terminated list of paths under filesDir. It covers mytheme<theme>.jpg, the
     * wear bubble images for this theme's setThemeBubbles entries, and each local piece under
     * myth<theme>/. With missing false, only absent files are listed. With missing true, the
     * background and pieces are always listed, but bubble images only when they exist. It returns
     * null when base64 fails its checksum.
     */
    public String collectThemeFiles(String theme, String base64, boolean missing) {
        StringBuilder builder = new StringBuilder(128);
        String bgFile = "mytheme" + theme + ".jpg";
        if (!theme.isEmpty() && (missing || !new File(filesDir, bgFile).exists())) {
            builder.append(bgFile).append(",");
        }

        Set<String> iconBubbles = prefs.getStringSet("setThemeBubbles", new HashSet<>());
        for (String set : iconBubbles) {
            if (set.startsWith("=" + theme)) {
                String filename = "wear_" + set + ".png";
                if (new File(filesDir, filename).exists() == missing) {
                    builder.append(filename).append(",");
                }
            }
        }

        // base64 is decoded directly, not through decodeThemeString, so it must be a raw theme
        // string.
        byte[] bytes = Base64.decode(base64, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        if (bytes == null || bytes.length == 0 || Math.abs(bytes[0]) != checksumByte(bytes, 1)) {
            return null;
        }

        ByteBuffer buffer = decodeBuffer(bytes);
        buffer.get(); // version
        byte flags = buffer.get();
        // Skips the first colour short. A second one follows only with the clock, clock bubble or
        // arc flag, matching buildThemeCode's layout.
        buffer.getShort();

        if ((flags & (BubbleThemeLoader.FLAG_CLOCK | BubbleThemeLoader.FLAG_CLOCK_BUBBLE |
                BubbleThemeLoader.FLAG_BG_ARC)) != 0) {
            buffer.getShort();
        }

        List<String> images = BubbleThemeLoader.getImageNames();
        long mask = BubbleThemeLoader.flagsToMask(flags);
        // Reads one 8-byte piece key per pass until every bit expected from the flags has been
        // seen. One key can cover several pieces, and a bit already cleared from the mask is not
        // listed again.
        while (mask != 0) {

            long type = buffer.getLong();
            // Only local pieces (pack index 63) need a file; pieces from a pack add nothing here.
            boolean mine = (type & 0x3f00) >>> 8 == 63;

            long i = 1L << 46;
            for (String imageFile : images) {
                if ((type & i) != 0 && (mask & i) != 0) {
                    mask &= ~i;
                    if (mine) {
                        String themeFile = "myth" + theme + "/" + imageFile;
                        if (missing || !new File(filesDir, themeFile).exists()) {
                            builder.append(themeFile).append(",");
                        }
                    }
                }
                i <<= 1;
            }
        }
        return builder.toString();
    }

    /**
     * Looks up <prefix>_<key> in the theme package as an integer resource, then as a colour, and
     * otherwise returns def. Example: prefix P and key icon_x search for P_icon_x. It relies on
     * themeResources, themePrefix and packName as left by applyTheme.
     */
    Integer getThemeValue(String key, Integer def) {
        String name = "_" + key;
        int rId = themeResources.getIdentifier(themePrefix + name,
                "integer", packName);
        return rId != 0 ? themeResources.getInteger(rId) : ((rId = themeResources.getIdentifier(themePrefix + name,
                "color", packName)) != 0 ? themeResources.getColor(rId) : def);
    }

    /**
     * Returns one symbol per slot. "+" means available, "-" unused, and "!" a digital clock that
     * needs the resizer. A letter 64+index, such as A for pack 1, names a pack to install. The
     * first reqLen characters are pieces, then three clock slots, then the colour's pack, then six
     * trailing slots. An invalid string makes buffer null, and the exception it throws is caught,
     * so the method returns null.
     */
    public String buildThemeCode(String themeInd, int reqLen, int maxLen) {
        // When extraPacks is null (on a watch), the symbol methods query the installed packages.
        // On a handheld they search this list instead.
        extraPacks = prefs.contains("handheld") ? "," +
                prefs.getString("packs_on_wear", "") : null;
        ByteBuffer buffer = loadThemeBuffer(themeInd);
        themeFlags = 0;
        try {
            byte version = buffer.get();
            if (version > 5) {
                return null;
            }
            themeFlags = buffer.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        StringBuilder bgSymbols = new StringBuilder(reqLen + maxLen);
        for (int p = 0; p < reqLen; p++) {
            // Positions 0-1 need the arc or fav flag, and later positions only the arc flag. These
            // positions line up with getImageNames, and so with flagsToMask, when reqLen equals
            // the icon-name count.
            bgSymbols.append((themeFlags & (p < 2 ? FLAG_BG_ARC | FLAG_BG_FAV : FLAG_BG_ARC))
                    == 0 ? "-" : "+");
        }
        bgSymbols.append((themeFlags & FLAG_CLOCK) == 0 ? "-" : "+");
        bgSymbols.append((themeFlags & FLAG_CLOCK_BUBBLE) == 0 ? "-" : "+");
        bgSymbols.append((themeFlags & FLAG_CLOCK_BUBBLE) == 0 ? "-" : "+");
        short bgColor = buffer.getShort();
        // The first colour short names its pack in bits 8-13, where 0 means none. The short's sign
        // extension doesn't reach the bits getBubbleSymbol reads.
        bgSymbols.append((bgColor & 0x3f00) >>> 8 == 0 ? "-" : getBubbleSymbol(bgColor));

        boolean favBg = true, arcBg = true;
        // In the second short, bit 8 keeps the fav background and bit 9 the arc background.
        // Without this short, both stay on.
        if ((themeFlags & (FLAG_CLOCK | FLAG_CLOCK_BUBBLE | FLAG_BG_ARC)) != 0) {
            bgColor = buffer.getShort();
            favBg = (bgColor & (1 << 8)) != 0;
            arcBg = (bgColor & (2 << 8)) != 0;
        }

        List<String> images = getImageNames();
        long mask = flagsToMask(themeFlags);
        while (mask != 0) {
            long type = buffer.getLong();
            // Local pieces (63) and pack 0 count as available; other packs are checked.
            boolean mine = (type & 0x3f00) >>> 8 == 63 || (type & 0x3f00) >>> 8 == 0;
            long i = 1L << 46;
            for (int m = 0; m < images.size(); m++) {
                if ((type & i) != 0) {
                    if ((mask & i) != 0) {
                        mask &= ~i;

                        char res = (mine ? '+' : getBubbleSymbol(type));
                        // A pack piece whose background is switched off shows "-" instead of a
                        // pack letter.
                        if (res != '+' && ((!favBg && images.get(m).equals("bg_fav.png")) ||
                                (!arcBg && images.get(m).equals("bg_arc.png")))) {
                            res = '-';
                        }
                        bgSymbols.setCharAt(m, res);

                    }
                }
                i <<= 1;
            }
        }
        bgSymbols.append((themeFlags & FLAG_CLOCK_BUBBLE) == 0 &&
                (themeFlags & FLAG_BUBBLE) == 0 ? "-" : "+");
        if ((themeFlags & FLAG_CLOCK) != 0) {
            // The clock slot reads one more byte. Values 2 and 9 show "!" until the bubble_resizer
            // preference is set.
            byte digClock = buffer.get();
            bgSymbols.append(digClock == 2 || digClock == 9 ?
                    (prefs.getBoolean("bubble_resizer", false) ? "+" : "!") : "+");
        } else {
            bgSymbols.append("-");
        }
        bgSymbols.append((themeFlags & FLAG_CLOCK_BUBBLE) == 0 &&
                (themeFlags & FLAG_BUBBLE) == 0 ? "-" : "+");
        bgSymbols.append((themeFlags & FLAG_CLOCK) == 0 ? "-" : "+");
        // The clock icon and pointer report pack slots 11 and 12. The pointer shows a letter only
        // when its pack is missing, and never shows "+".
        bgSymbols.append((themeFlags & FLAG_CLOCK_ICON) == 0 ? '-' : getSlotSymbol(11));
        bgSymbols.append((themeFlags & FLAG_CLOCK_POINTER) == 0 || getSlotSymbol(12) == '+' ?
                '-' : getSlotSymbol(12));
        return bgSymbols.toString();
    }

    /**
     * Returns the availability of pack slot as a symbol. On a handheld, a slot listed in
     * extraPacks gives "+", and the themepack0 slot falls back to 0 when it is not listed. On a
     * watch, the themepack0 slot and any installed themepack<slot> give "+". Otherwise it returns
     * the letter 64+slot, for example K for 11.
     */
    public char getSlotSymbol(int slot) {
        if (extraPacks != null) {
            if (slot == packIndex && !extraPacks.contains("," + slot + ",")) {
                slot = 0;
            }
            return extraPacks.contains("," + slot + ",") ? '+' : (char) (64 + slot);
        }
        if (slot == packIndex) {
            return '+';
        }
        try {
            packageManager.getPackageInfo("dynalogix.bubblecloud.themepack" + slot,
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return (char) (64 + slot);
        }
        return '+';
    }

    /**
     * Works like getSlotSymbol, but takes the pack index from bits 8-13 and the theme id from bits
     * 0-7. Only a key matching both parts of themepack0's identity is redirected to 0 or counted
     * as "+". Example: a key with index 3, where pack 3 is not installed, gives C.
     */
    public char getBubbleSymbol(long color) {
        int index = (int) ((0x3f00L & color) >>> 8);
        int pId = (int) (color & 0xffL);
        if (extraPacks != null) {
            if (index == packIndex && packId == pId && !extraPacks.contains("," + index + ",")) {
                index = 0;
            }
            return extraPacks.contains("," + index + ",") ? '+' : (char) (64 + index);
        }
        if (index == packIndex && packId == pId) {
            return '+';
        }
        try {
            packageManager.getPackageInfo("dynalogix.bubblecloud.themepack" + index,
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return (char) (64 + index);
        }
        return '+';
    }
}
