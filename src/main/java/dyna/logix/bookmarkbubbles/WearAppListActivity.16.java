/*
 * Renders the list's bubble icons to PNG files with a chosen icon pack and records per-entry flags
 * and colors in preferences, and it also decodes list entries from their key strings.
 * IconApplyTask works in three phases. onPreExecute, on the UI thread, saves the apply options,
 * reads alpha and padding from the seek bars and inflates an offscreen bubble view. doInBackground
 * waits for busy to clear, then draws that view once per matching entry into iconDir and writes
 * the noicon and color keys to prefs2. onPostExecute rebinds the adapter. AppEntry classifies an
 * entry by the first character of its key.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.util.AccountHelper;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.IconPackLoader;
import dyna.logix.bookmarkbubbles.util.IconPackLoader2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The fields below are shared by IconApplyTask and AppEntry, so they must be set before either is
 * used; for example, AppEntry reads drawerExcludedApps whenever ambientApps is null.
 */
public class WearAppListActivity extends androidx.appcompat.app.e_2 {
    /**
     * doInBackground walks this list off the UI thread and rewrites each matching entry's color in
     * place.
     */
    protected List<AppEntry> bubbles2 ;
    Context context;
    String folderPrefix;
    ListView appList;
    SafePrefs prefs, prefs2;
    ProgressBar progressBar;
    boolean hasChanges2;
    int currentFolderId;
    String pendingKey;
    /**
     * doInBackground polls this flag every 200 ms and starts rendering only once it is false.
     */
    boolean busy;
    double density;
    Set<String> drawerExcludedApps;

    /**
     * When non-null, membership is tested on the key text before the first ':', and
     * drawerExcludedApps is ignored.
     */
    private Set<String> ambientApps;
    private boolean destroyed;

    private SeekBar alphaSeekBar,sizeSeekBar;
    /**
     * backColor and bottomRowHeight are passed to pickBrightestIcon; a bottomRowHeight of -1 or
     * less means no front image is rendered.
     */
    private int hideSize, bottomRowHeight, backColor;
    private boolean isBlackText;

    AppListAdapter adapter;

    private boolean favoritesMode;
    /**
     * Directory that receives icon<key>.png and the live back and front images, and where
     * wear_<key>.png is looked up.
     */
    private File iconDir;
    private View rootView;

    public class IconApplyTask extends AsyncTask<Void, Void, Void> {


        /**
         * applyFavorites selects entries with a position above zero and applyArcs those below
         * zero, so position 0 is never rendered; applySkip leaves an entry unchanged when its icon
         * cannot be loaded.
         */
        public boolean applyFavorites, applyArcs, applySkip;
        private int alpha;
        ImageView bubbleView, iconView;
        FileOutputStream outputStream;
        int iconPadding;
        View inflatedView;

        IconPackLoader2 iconRenderer=null;

        private ResolveInfo resolveInfo;

        /**
         * Measuring with UNSPECIFIED lets the view take its natural size; layout must follow,
         * because a view that was never laid out draws at zero size. Returns true only when the
         * PNG was written, and callers store preferences only in that case.
         */
        private boolean saveViewAsPng(File imageFile) {
            try {
                outputStream = new FileOutputStream(imageFile);

                inflatedView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));


                inflatedView.layout(0, 0, inflatedView.getMeasuredWidth(), inflatedView.getMeasuredHeight());

                Bitmap bitmap = Bitmap.createBitmap(inflatedView.getMeasuredWidth(), inflatedView.getMeasuredHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                inflatedView.draw(canvas);
                bitmap.compress(Bitmap.CompressFormat.PNG, 85, outputStream);

                outputStream.flush();
                outputStream.close();
                bitmap.recycle();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * The old file is deleted and no new one is created, so if rendering fails, no stale image
         * is left under that name.
         */
        public File prepareIconFile(String s) {
            File imageFile = new File(iconDir, s);
            if (imageFile.exists()) {
                imageFile.delete();
            }
            return imageFile;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // wait until the busy flag is cleared
            while (busy) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // One editor collects every change and is applied once at the end of the task.
            SafeEditor editor = prefs2.edit();
            for (AppEntry ae : bubbles2) {
                // Tasker entries and closing markers never get rendered icons.
                if (ae.isTasker)
                    continue;
                if (ae.isCloseParen || ae.isFolderEnd)
                    continue;
                //skip non matching entries
                if ((applyFavorites && ae.position > 0) || (applyArcs && ae.position < 0)) {
                } else continue;
                // The hide and phone2_bubble entries are always left without an icon file.
                if (ae.key.equals("hide")) continue;
                if (ae.key.equals("phone2_bubble"))
                    continue;

                // Divider entries clear any icon reference and load by package name plus the key
                // without its first character.
                if (ae.isDivider) {
                    iconRenderer.setIconRef(null);
                    if (!iconRenderer.loadForActivity(iconView, resolveLauncherActivity(ae.packageName, ae.key.substring(1)))) {
                        if (applySkip) {
                            continue;
                        }
                    }
                    // Keeps the RGB bits and replaces the alpha byte; for example, color
                    // 0x80FF0000 with alpha 0xC8000000 becomes 0xC8FF0000.
                    ae.color = ae.color & 0x00ffffff | alpha;
                    BubbleHelper.setBoxColor(bubbleView, ae.color);

                    if (saveViewAsPng(prepareIconFile("icon" + ae.key + ".png"))) {
                        editor.putBooleanSafe("noicon" + ae.key, true);
                        editor.putIntSafe("color." + ae.key, ae.color);
                    }

                    continue;
                }

                // Icon-pack mode; without a pack the else branch deletes the icon and only stores
                // the new color.
                if (IconPackLoader.selectedPackage != null && iconRenderer != null) {
                    // The lock_bubble entry is also forced back to noicon false after the loop.
                    if (ae.isPro || "lock_bubble".equals(ae.key))
                        continue;
                    String ref=null;
                    // A folder tile with no wear_<key>.png uses a fixed resource reference.
                    // Shortcut actions use the secondary icon at their matching index. Anything
                    // else falls back to the provider URI of wear_<key>.png.
                    if (ae.tileIndex>0 && !new File(iconDir, "wear_"+ae.key+".png").exists()) {
                        ref="2131231022";
                    }
                    else {
                        for (int i = 0; i < SharedUtils.shortcutActions.length; i++) {
                            if (SharedUtils.shortcutActions[i].equals(ae.key)) {
                                ref = "" + AccountHelper.secondaryIconIds[i];
                                break;
                            }
                        }
                    }

                    iconRenderer.setIconRef(ref!=null? ref:("content://dyna.logix.bookmarkbubbles.provider/wear_" + ae.key + ".png"));
                    // resolveInfo is one reused object whose package name is overwritten for each
                    // entry from pn_<key>; a null package makes the loader receive a null
                    // ResolveInfo.
                    resolveInfo.activityInfo.packageName="0".equals(ref)?null:prefs2.getString("pn_"+ae.key, null);
                    if (!iconRenderer.loadForActivity(iconView, resolveInfo.activityInfo.packageName==null? null:resolveInfo)) {
                        if (applySkip) {
                            continue;
                        }
                    }

                    ae.color = ae.color & 0x00ffffff | alpha;
                    BubbleHelper.setBoxColor(bubbleView, ae.color);

                    if (saveViewAsPng(prepareIconFile("icon" + ae.key + ".png"))) {
                        editor.putBooleanSafe("noicon" + ae.key, true);
                        editor.putIntSafe("color." + ae.key, ae.color);
                    }
                } else {
                    // The color is still saved with the new alpha even though no image is drawn.
                    ae.color = ae.color & 0x00ffffff | alpha;
                    BubbleHelper.deleteIconFile(iconDir, "icon" + ae.key + ".png");
                    editor.putBooleanSafe("noicon" + ae.key, false);
                    editor.putIntSafe("color." + ae.key, ae.color);
                }
            }

            editor.putBooleanSafe("noiconlock_bubble", false);

            boolean isDuplicateBack = false;

            boolean isDuplicateFront = false;
            // Both live images are deleted first, so their noicon flags stay false unless a new
            // file is actually written below.
            File backImage = prepareIconFile("icon_live_back.png");
            File frontImage = prepareIconFile("icon_live_front.png");
            if (IconPackLoader.selectedPackage != null && iconRenderer != null) {
                BubbleHelper.setBoxColor(bubbleView, 0xffffff | alpha);
                iconRenderer.refresh();
                // The theme_live_<pack> preference defaults to on when the pack has any icon
                // backs.
                boolean buttonDefault=iconRenderer.iconBacks.size() > 0;
                boolean isChecked = prefs.getBoolean("theme_live_" + iconRenderer.getIconPack(), buttonDefault);
                if (isChecked) {
                    // Each output channel receives the same weighted sum 0.3R+0.59G+0.11B, while
                    // alpha is kept. The filter stays set on iconView, so the front image drawn
                    // below is grayscale too.
                    iconRenderer.pickBrightestIcon(iconView, iconRenderer.iconBacks, backColor);
                    // grayscale
                    iconView.setColorFilter(new ColorMatrixColorFilter(new float[]{
                            0.3f, 0.59f, 0.11f, 0, 0,
                            0.3f, 0.59f, 0.11f, 0, 0,
                            0.3f, 0.59f, 0.11f, 0, 0,
                            0, 0, 0, 1, 0
                    }));
                    if (saveViewAsPng(backImage))
                        isDuplicateBack = true;

                    if (bottomRowHeight > -1) {
                        iconRenderer.pickBrightestIcon(iconView, iconRenderer.iconUpons, bottomRowHeight);
                        if (saveViewAsPng(frontImage))
                            isDuplicateFront = true;
                    }
                }
            }
            editor.putBooleanSafe("noicon_live_back", isDuplicateBack);
            editor.putBooleanSafe("noicon_live_front", isDuplicateFront);
            // The stored text color is opaque black or opaque white.
            editor.putIntSafe("cf_live_text_black", isBlackText ? 0xff000000 : 0xffffffff);
            editor.apply();
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressBar.setVisibility(View.INVISIBLE);
            // setAdapter resets the list position, so the selection is read first and restored
            // afterwards.
            int index = appList.getSelectedItemPosition();
            appList.setAdapter(adapter);

            appList.setSelection(index);
            refreshList();

            BubbleHelper.showMessageRes(context, R.string.v979_long_wait_icon_pack, rootView);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SafeEditor editor = prefs.edit();
            editor.putBooleanSafe("applyfav", applyFavorites);
            editor.putBooleanSafe("applyarc", applyArcs);
            editor.putBooleanSafe("applyskip", applySkip);
            editor.apply();

            progressBar.setVisibility(View.VISIBLE);
            // The slider is inverted: progress 0 gives 0xFF000000 (opaque), and progress 55 gives
            // 200 << 24.
            alpha = (255 - alphaSeekBar.getProgress()) << 24;

            iconRenderer = new IconPackLoader2(context);
            inflatedView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wear_icon_apply, null);
            bubbleView = inflatedView.findViewById(R.id.bubble);
            iconView = inflatedView.findViewById(R.id.icon);
            // Placeholder ResolveInfo with a null activity name; only its package name is filled
            // in for each entry.
            resolveInfo = new ResolveInfo();
            resolveInfo.activityInfo = new ActivityInfo();
            resolveInfo.activityInfo.name = null;
            // Padding scales linearly to 90 px at the slider maximum; half of the maximum gives
            // 45.
            iconPadding = (sizeSeekBar.getProgress() * 90 / sizeSeekBar.getMax());
            iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);

        }
    }

    class AppListAdapter extends ArrayAdapter<AppEntry> {
        public AppListAdapter(Context context, List<AppEntry> bubbles) {
            // The row layout is fixed at construction from the destroyed flag.
            super(context, (destroyed ? R.layout.wear_app_picker_row: R.layout.wear_app_row), bubbles);
        }
    }

    /**
     * An entry's type comes from the first character of its key. '!' marks a divider, ')' and '}'
     * are closing markers, '=' is a separator, ']' is a folder, '@' is pro and '-' is Tasker; each
     * check runs only when the earlier ones failed.
     */
    public class AppEntry {
        public int taskerValue = 0;
        public int componentType = 0;
        public int watchFaceLayout = 0;
        public int drawableRes, tileIndex = 0;
        public boolean isAction, isTasker, isFolderEnd, isSystem, isInSet, isPro, isDivider, isSkipped,
            isCloseParen, isSeparatorLine;
        public String label = "", key, packageName = null;
        public int position, color;
        public AppEntry(String k, String l, int p, int c, String n) {
            isAction = isTasker = isCloseParen = isSeparatorLine = isFolderEnd = isSystem = isInSet = isPro = isDivider = false;
            drawableRes = -1;
            key = k;
            if (l != null) {
                // The label's first character is a marker; for example, "@Mail" becomes "Mail",
                // and the '@' flags a shortcut further down.
                label = l.substring(1);
            }
            position = p;
            if (ambientApps != null)
                isInSet = ambientApps.contains(k.split(":")[0]);
            else
                isInSet = drawerExcludedApps.contains(k);
            color = c;
            packageName = n;
            // Tasker-style keys at position 0 that end in ":?:0" also count as system entries.
            isSystem = k.equals("phone2_bubble") || k.equals("hide") || k.equals("lock_bubble") || (p == 0 && k.startsWith("-") && k.endsWith(":?:0"));
            isAction = k.charAt(0) == '!';
            isDivider = isAction;
            int keyChar = k.charAt(0);
            if (!isAction) {
                isAction = isCloseParen = keyChar == ')';
            }
            if (!isAction) {
                isAction = isFolderEnd = keyChar == '}';
            }
            if (!isAction) {
                isAction = isSeparatorLine = keyChar == '=';
            }
            if (!isAction) {
                isAction = keyChar == ']';
                if (isAction) {
                    drawableRes = R.drawable.folder_folder;
                    try {
                        // For example, key "]7" gives tileIndex 7. A non-numeric suffix leaves
                        // tileIndex 0 and the folder drawable, and the current folder gets the
                        // tile drawable and folderPrefix.
                        tileIndex = Integer.parseInt(k.substring(1));
                        if (currentFolderId == tileIndex) {
                            label = folderPrefix + label;
                            drawableRes = R.drawable.tile;
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            }
            if (!isAction) {
                isAction = isPro = keyChar == '@';
                if (isPro) {
                    drawableRes = R.drawable.wear_pro;
                    isSystem=true;
                    componentType = prefs2.getInt("comp_type" + k, 0);
                    watchFaceLayout = prefs2.getInt("wfc_layout" + k, 0);
                }
            }

            if (!isAction) {
                isAction = isTasker = k.startsWith("-");
                if (isTasker) {//tasker
                    String value;
                    try {
                        // For example, key "-3:x" gives drawableRes -3; if parsing fails,
                        // drawableRes stays -1.
                        drawableRes = Integer.parseInt(k.split(":")[0]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // With no stored value, key "-3:x" becomes "-3:?:0", so the label is
                    // "TASKER:\n?" and taskerValue is 0.
                    value = prefs2.getString("activity" + drawableRes, drawableRes + ":?:0");
                    key = value;//tasker command
                    String[] taskerInfo = value.split(":");
                    label = "TASKER:\n" + taskerInfo[1];
                    try {
                        if (taskerInfo.length > 2)
                            taskerValue = Integer.parseInt(taskerInfo[2]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // The early return skips the shortcut lookup for Tasker entries.
                    return;
                }
            }

            if (!isAction) {
                if (isAction = k.equals("dyna.logix.bookmarkbubbles.SettingsActivity")) {
                    drawableRes = R.drawable.launch_settings;
                    label = getResources().getString(R.string.app_name_settings);
                    return;
                }
            }

            if (isAction) return;

            // Shortcuts take their primary icon from the index that matches in shortcutActions;
            // entries past the preset range that are outside this package's namespace are marked
            // skipped.
            if (l != null && l.startsWith("@")) {//shortcut
                for (int i = 0; i < SharedUtils.shortcutActions.length; i++) {
                    if (k.equals(SharedUtils.shortcutActions[i])) {
                        isAction = true;
                        drawableRes = AccountHelper.primaryIconIds[i];
                        isSkipped=i>SharedUtils.presetIds.length && !k.startsWith("dyna.logix.bookmarkbubbles");
                        break;
                    }
                }
            }

        }
    }
}
