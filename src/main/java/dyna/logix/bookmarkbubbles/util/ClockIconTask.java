/*
 * Builds the clock-style preview bitmaps for a style-picker grid on a background AsyncTask and
 * saves the chosen clock's icon images. doInBackground either renders a custom clock from two
 * views, clears the lists when the circular-style flag has changed, or loads the current clock
 * from the database. It then re-inserts custom clock entries at the head of the adapter's lists
 * and, on a first load, scans the app itself and signature-matched theme packs, writing a PNG per
 * style into the files directory. The installedPackages and pendingPackages lists are always
 * changed together at the same index. The UI-thread callbacks install or refresh the
 * StylePickerAdapter and scroll to the selected entry, while the static loadPreviewIcon and
 * saveIcons fill widget.bitmaps and compose the final icon files.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ClockIconTask extends AsyncTask<Void, Void, Void> {
    /**
     * True when the adapter already held entries as the task started; the pack scan is then
     * skipped and refreshAdapter only notifies the existing adapter.
     */
    boolean hasSavedIcons = false;

    /**
     * Created lazily together with maskPaint on the first custom-style icon and reused for later
     * ones; recycled at the end of doInBackground.
     */
    Bitmap circleMask = null;
    Paint maskPaint = null;
    Paint textPaint = null;
    /**
     * Set only by the three-argument constructor; a non-null topView makes doInBackground render
     * and store a custom clock.
     */
    View topView, bottomView;

    /**
     * Id used to load the clock bookmark when the adapter is not in preview mode.
     */
    long bubbleId = 0;
    /**
     * Keeps notifyRefresh to at most one callback run per task.
     */
    boolean refreshed = false;
    /**
     * Index of the entry matching the current clock, used for the scroll after loading; stays -1
     * if no entry matches.
     */
    int scrollPosition = -1;
    private Resources themeResources;
    /**
     * Set when the lists were cleared because the style flag changed; it blocks progress refreshes
     * and the final scroll and is reset in onPostExecute.
     */
    private boolean reloadPending = false;
    /**
     * Layers drawn bottom to top with the style name substituted for %s; a missing "_a1" layer
     * falls back to a "_ad" asset.
     */
    final static String[] assetPatterns = {"fav/%s_fav.jpg", "clock/%s_a1.png", "clock/%s_ah.png" , "clock/%s_am.png", "clock/%s_at.png"};

    /**
     * Parallel to previewKeys: index s of one belongs with index s of the other.
     */
    final Integer[] previewDrawables = {
            R.drawable.pack_0_sampler, R.drawable.wpack13, R.drawable.wpack5, R.drawable.wpack12, R.drawable.wpack11,
            R.drawable.wpack8, R.drawable.wpack6, R.drawable.wpack9, R.drawable.wpack7, R.drawable.wpack10,
            R.drawable.wpack2, R.drawable.wpack4, R.drawable.wpack1, R.drawable.wpack3
    };
    final String[] previewKeys = {
            "0", "13", "5", "12", "11",
            "8", "6", "9", "7", "10",
            "2", "4", "1", "3"
    };
    /**
     * Counts progress updates so the grid scrolls to the selection only on the second one.
     */
    int progressCount = 0;

    ClockGridAdapter widget;
    public ClockIconTask(ClockGridAdapter widget) {
        this.widget = widget;
    }
    public ClockIconTask(ClockGridAdapter widget, View topView, View bottomView) {
        this.widget = widget;
        this.topView = topView;
        this.bottomView = bottomView;
    }
    public ClockIconTask(long bubbleId, ClockGridAdapter widget) {
        this.widget = widget;
        this.bubbleId = bubbleId;
    }

    /**
     * Passing -1 makes buildIcon append the entry at the end of both lists.
     */
    private void addIcon(String pkgName, String iconName, boolean force) {
        buildIcon(-1, pkgName, iconName, force);
    }

    /**
     * Records a list entry and renders its bitmap. With both names present the key is the style
     * name plus ":" plus the theme's "<name>_favorite" colour, or ":0" without that colour, e.g.
     * "c12:0"; with no package the key is the name alone.
     */
    private void buildIcon(int insertIfNotExist, String pkgName, String iconName, boolean force) {
        Integer defaultColor = null; String packKey = iconName;
        if (iconName != null && pkgName != null) {
            int colorResId = themeResources.getIdentifier(
                    new StringBuilder(iconName).append("_favorite").toString(),
                        "color", pkgName);
            if (colorResId != 0) {
                defaultColor = themeResources.getColor(colorResId);
                packKey = iconName + ":" + defaultColor;
            } else
                packKey = iconName + ":0";
        }
        // A style matches when the clock link equals its name or contains "name:"; scrollPosition
        // becomes the index the entry is about to take, that is the list size before appending or
        // the given insert index.
        if (widget.currentClock != null && iconName != null && (
                widget.currentClock.link.equals(iconName)
                || widget.currentClock.link.contains(iconName + ":"))) {
            widget.selectedKey = pkgName + "," + packKey;
            scrollPosition = insertIfNotExist == -1 ? widget.installedPackages.size() : insertIfNotExist;
        }

        // Both lists get the entry at the same position so an index into one is valid for the
        // other.
        if (insertIfNotExist == -1) {
	        widget.installedPackages.add(packKey);
	        widget.pendingPackages.add(pkgName);
        } else {
	        widget.installedPackages.add(insertIfNotExist, packKey);
	        widget.pendingPackages.add(insertIfNotExist, pkgName);
        }

        File iconFile = iconFile(pkgName, iconName);

        // An existing file is reused unless force is set; the entry has already been listed either
        // way.
        if (!force && iconFile.exists()) {
	        return;
        }

        Bitmap iconBitmap = null;
        try {
		    if (iconName != null) {
			    // Side length is the style height minus the spacing on both sides, e.g. 120 and 8
			    // give a 104 px square.
			    iconBitmap = Bitmap.createBitmap(widget.scrollOffset - (widget.lastPosition*2), widget.scrollOffset - (widget.lastPosition*2), Bitmap.Config.ARGB_8888);
			    iconBitmap.setHasAlpha(true);
			    Canvas canvas = new Canvas(iconBitmap);
			    // custom clocks (no package) keep an empty image
			    if (pkgName != null) {
			        // Names found in ClockTables.clockStyleNames draw every layer; any other name
			        // stops after the first layer and gets sample text.
			        boolean hasCustomIcon = false;
			        for (String clockStyle : ClockTables.clockStyleNames)
			            if (clockStyle.equals(iconName)) {
			                hasCustomIcon = true;
			                break;
                        }

			        if (defaultColor != null)
                        canvas.drawColor(defaultColor);

			        for (String pattern : assetPatterns) {
                        try {
                            InputStream istr;
                            try {
                                // A missing layer is skipped, except "_a1", which retries with the
                                // "_ad" asset and lets a second failure drop the layer via the
                                // outer catch.
                                istr = themeResources.getAssets().open(String.format(pattern, iconName));
                            } catch (IOException e) {
                                if (!pattern.contains("_a1."))
                                    continue;
                                istr = themeResources.getAssets().open(String.format("clock/%s_ad.png", iconName));
                            }
                            Bitmap assetBitmap;
                            try {
                                assetBitmap = BitmapFactory.decodeStream(istr);
                            } finally {
                                istr.close();
                            }
                            // The longer side fills the square and the other keeps the aspect
                            // ratio: a 200x100 asset in 104 px becomes 104x52, drawn at y =
                            // (104-52)/2 = 26.
                            int originalWidth = assetBitmap.getWidth(), originalHeight = assetBitmap.getHeight();
                            int scaledWidth = iconBitmap.getWidth(), scaledHeight = iconBitmap.getHeight();
                            if (originalWidth != originalHeight) {
                                if (originalHeight > originalWidth) {
                                    scaledWidth = originalWidth * scaledHeight / originalHeight;
                                } else {
                                    scaledHeight = originalHeight * scaledWidth / originalWidth;
                                }
                            }
                            assetBitmap = BubbleHelper.scaleBitmap(assetBitmap, scaledWidth, scaledHeight);

                            // The "_ah" layer turns -54 degrees and "_am" 60 degrees about the
                            // centre; save and restore confine the rotation to that one layer.
                            int rotationAngle = pattern.contains("_ah.") ? -54 : pattern.contains("_am.") ? 60 : 0;
                            if (rotationAngle != 0) {
                                canvas.save();
                                canvas.rotate(rotationAngle, iconBitmap.getWidth() / 2, iconBitmap.getHeight() / 2);
                            }
                            canvas.drawBitmap(assetBitmap, (iconBitmap.getWidth() - scaledWidth) / 2, (iconBitmap.getHeight() - scaledHeight) / 2, null);
                            if (rotationAngle != 0) {
                                canvas.restore();
                            }
                            assetBitmap.recycle();
                        } catch (Exception e) {
                            // a layer that fails to draw is left out
                        }
                        // digital styles only get the first layer plus the sample time
                        if (!hasCustomIcon) {
                            // -1 is opaque white as an ARGB int, used when the theme has no
                            // "<name>_hour" colour.
                            int textColor = -1;
                            int textColorResId = themeResources.getIdentifier(
                                    new StringBuilder(iconName).append("_hour").toString(),
                                        "color", pkgName);
                            if (textColorResId != 0)
                                textColor = themeResources.getColor(textColorResId);
                            if (textPaint == null) {
                                textPaint = new Paint();
                                textPaint.setTextAlign(Paint.Align.CENTER);
                                textPaint.setTextSize(widget.scrollOffset / 4);
                                textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                            }
                            textPaint.setColor(textColor);
                            // Names starting with 'D' get a red day label near the top and a large
                            // black "23"; others get "12:56" just below centre, e.g. a 120 px
                            // offset gives 30 px bold text.
                            if (iconName.charAt(0) == 'D') {
                                TextPaint pt = new TextPaint();
                                pt.setTextAlign(Paint.Align.CENTER);
                                pt.setTypeface(Typeface.DEFAULT);
                                pt.setTextSize(widget.scrollOffset / 5);
                                pt.setColor(Color.RED);
                                canvas.drawText("Tue", iconBitmap.getWidth() / 2, widget.scrollOffset / 4, pt);
                                pt.setTextSize(widget.scrollOffset / 2);
                                pt.setColor(Color.BLACK);
                                canvas.drawText("23", iconBitmap.getWidth() / 2, iconBitmap.getHeight() * 8 / 10, pt);
                            } else
                                canvas.drawText("12:56", iconBitmap.getWidth() / 2, (iconBitmap.getHeight() / 2 + iconBitmap.getHeight() / 10), textPaint);
                            break;
                        }
                    }
                    // DST_OUT removes destination pixels wherever the stretched circle_crop
                    // drawable is opaque, across the whole icon.
                    if (widget.customStyle) {
                        if (maskPaint == null) {
                            circleMask = BitmapFactory.decodeResource(widget.context.getResources(), R.drawable.circle_crop);
                            maskPaint = new Paint();
                            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                        }
                        canvas.drawBitmap(circleMask, null, new Rect(0, 0, widget.scrollOffset - widget.lastPosition * 2, widget.scrollOffset - widget.lastPosition * 2), maskPaint);
                    }
                }
		    } else for (int s = 0; s < previewKeys.length; s++) if (previewKeys[s].equals(pkgName)) {
                Bitmap tempBitmap = BitmapFactory.decodeResource(widget.context.getResources(), previewDrawables[s]);
			    iconBitmap = BubbleHelper.scaleBitmap(tempBitmap, widget.scrollOffset, widget.scrollOffset);
                try {
                    String modifiedPrefix = "clock_" + pkgName + "_";
                    File[] oscLocks = widget.filesDir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.startsWith(modifiedPrefix);
                        }
                    });
                    // Any failure while listing or deleting is logged and the preview icon is
                    // still written.
                    for (File file : oscLocks)  {
                        file.delete();
                    }
                } catch (Exception e) { e.printStackTrace(); }
                break;
            }
            if (iconBitmap != null) {
                FileOutputStream out = new FileOutputStream(iconFile);
                iconBitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
                out.flush();
                out.close();
            }
        } catch (Exception e) {
		    e.printStackTrace();
	    }
	    // The rendered bitmap is released on every path, including after a failed write.
	    if (iconBitmap != null)
		    try {iconBitmap.recycle();} catch (Exception e) {}
    }

    /**
     * Fires only when a clock was loaded or autoSave is set, marking changes and running the
     * refresh callback once.
     */
    private void notifyRefresh() {
	    if (!refreshed && (widget.currentClock != null || widget.autoSave)) {
	        widget.hasChanges = true;
	        widget.refreshCallback.run();
		    refreshed = true;
	    }
    }

    /**
     * Registers a custom clock through addCustomClock, draws both views into a bitmap the size of
     * the other icons and saves it under the file for the current clock's link.
     */
    private void saveCustomIcon() {
        widget.addCustomClock();
        int viewWidth = widget.scrollOffset - (widget.lastPosition*2), viewHeight = widget.scrollOffset - (widget.lastPosition*2);
        Bitmap iconBitmap = Bitmap.createBitmap(viewWidth,viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(iconBitmap);
        // topView is drawn first so bottomView paints over it.
        topView.draw(canvas);
        bottomView.draw(canvas);

        try {
            FileOutputStream out = new FileOutputStream(iconFile(null, widget.currentClock.link));
            iconBitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        iconBitmap.recycle();
        // Copies the three image files named with the current clock id to names built from field 1
        // without its first four characters.
        for (int s = 0; s < 3; s++) AppSettings.copyFile(new File(widget.filesDir, String.format(ClockTables.clockImageFormats[s],widget.currentClock.id)),
                new File(widget.filesDir, String.format(ClockTables.clockImageFormats[s],widget.getStringField(1).substring(4))));

        // The new custom clock is inserted at the head of the list, so the grid scrolls to
        // position 0.
        widget.selectedKey = widget.currentClock.link;
        scrollPosition = 0;
	}

    /**
     * Shows the second child of the grid's parent when the adapter holds more than four items and
     * hides it otherwise.
     */
    private void toggleEmptyView(RecyclerView gridView) {
        View emptyView = ((ViewGroup)gridView.getParent()).getChildAt(1);
        emptyView.setVisibility(gridView.getAdapter().getItemCount() > 4 ? View.VISIBLE : View.GONE);
    }

    /**
     * A new adapter is made only on a first load; otherwise the existing one is notified, and any
     * exception from that is dropped.
     */
    private void refreshAdapter(boolean acceptScroll) {
    	if (hasSavedIcons || reloadPending) {
            if (widget.listener != null) try {
                widget.listener.notifyDataSetChanged();
            } catch (Exception e) {
            }
        } else {
            widget.listener = new StylePickerAdapter(widget);
            widget.recyclerView.setAdapter(widget.listener);
            if (acceptScroll)
                toggleEmptyView(widget.recyclerView);
        }
    }

    void deleteIcon(String pkgName, String iconName) {
        try {
	        iconFile(pkgName, iconName).delete();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

	/**
	 * Icon files live in the adapter's files directory under the name buildClockFileName gives for
	 * the pair.
	 */
	private File iconFile(String pkgName, String iconName) {
    	return new File(widget.filesDir, widget.buildClockFileName(pkgName, iconName));
	}

    @Override
    protected Void doInBackground(Void... voids) {
        // A task cancelled before it starts does no work at all.
        if (isCancelled())
            return null;

        // Evaluated before any branch so a reset below can turn it false and force a rebuild.
        hasSavedIcons = !widget.installedPackages.isEmpty();
        widget.autoSave = false;

        if (topView != null) {
            saveCustomIcon();
        } else if (hasSavedIcons) {
            // When the shown style no longer matches customStyle, every entry and the custom-entry
            // count are cleared; reloadPending keeps refreshAdapter notifying the existing
            // adapter.
            if (widget.visible != widget.customStyle) {
                hasSavedIcons = false;
                widget.installedPackages.clear();
                widget.pendingPackages.clear();
                widget.selectedPosition = 0;
                widget.visible = widget.customStyle;
                reloadPending = true;
            }
        } else {
            BookmarkDatabase bd = new BookmarkDatabase(widget.context);
            // Preview mode looks up by clockIndex, otherwise by bubbleId; with no bookmark,
            // autoSave is set outside preview or when that index has no bookmarks, and with one
            // the circular flag is read from code character 3.
            widget.currentClock = widget.isPreview ? bd.getClockBookmark(widget.clockIndex) : bd.getBookmark(bubbleId);
            if (widget.currentClock == null) {
                widget.autoSave = !widget.isPreview || bd.countBookmarks(widget.clockIndex) == 0;
            } else {
                widget.visible = widget.customStyle = widget.charAtCode(3) == 'R';
            }
            bd.close();
        }

        // A zero scrollOffset means sizes are not yet resolved, so they and the package manager
        // are fetched once.
        if (widget.scrollOffset == 0) {
            widget.packageManager = widget.context.getPackageManager();
            widget.scrollOffset = widget.context.getResources().getDimensionPixelSize(R.dimen.style_height);
            widget.lastPosition = widget.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_preview_spacing);
        }

        // selectedPosition counts the custom-clock entries at the head of both lists; they are
        // removed and re-inserted in getCustomClocks order, e.g. 2 old heads removed, then keys
        // inserted at 0, 1, and so on.
        while (widget.selectedPosition > 0) {
            widget.installedPackages.remove(0);
            widget.pendingPackages.remove(0);
            widget.selectedPosition--;
        }
        for (String customKey : widget.getCustomClocks()) {
            buildIcon(widget.selectedPosition, null, customKey, false);
            widget.selectedPosition++;
        }

        if (!hasSavedIcons) {
            // When the stored "tn_ver_" value is not 1, the built-in styles are re-rendered and 1
            // is stored; the editor is applied once after all packs.
            boolean newVersion = 1 != widget.prefs.getInt("tn_ver_", 0);
            SafeEditor editor = newVersion ? widget.prefs.edit() : null;
            if (newVersion) {
                editor.putIntSafe("tn_ver_", 1);
            }
            themeResources = widget.context.getResources();
            // The three built-in styles come from the app's own package and resources.
            addIcon(widget.context.getPackageName(), "c12", newVersion);
            addIcon(widget.context.getPackageName(), "d", newVersion);
            addIcon(widget.context.getPackageName(), "D", newVersion);
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory("dynalogix.bubblecloud.themepack");
            // Theme packs are found by category, including disabled components.
            List<ResolveInfo> clockPacks = widget.packageManager.queryIntentActivities(intent, PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_META_DATA);
            boolean hiddenAppAccess = widget.prefs.getBoolean("hide_theme_icons", false);
            // every key is wrapped in "k" delimiters for the lookup below
            String addedKeys = "k";
            // Cancellation is checked before each pack and returns without applying the editor, so
            // no version is stored.
            for (ResolveInfo resolveInfo : clockPacks) if (isCancelled()) {
                return null;
            } else try {
                // Only packs signed with the same certificate as this app are used.
                if (PackageManager.SIGNATURE_MATCH != widget.packageManager.checkSignatures(widget.context.getPackageName(), resolveInfo.activityInfo.packageName))
                    continue;

                BubbleHelper.sendHideToPackage(widget.context, hiddenAppAccess, resolveInfo.activityInfo.packageName);

                String resolvedKey = resolveInfo.activityInfo.packageName.substring(30);
                // Keys accumulate delimited, e.g. packs "5" then "12" give "k5k12k", so a lookup
                // of "k1k" does not match "12".
                addedKeys += resolvedKey + "k";
                PackageInfo pkgInfo = widget.packageManager.getPackageInfo(resolveInfo.activityInfo.packageName, PackageManager.GET_META_DATA);
                // A pack whose versionCode differs from the stored "tn_ver_<key>" forces
                // re-rendering of all its styles and records the new code.
                boolean isNewPackVersion = pkgInfo.versionCode != widget.prefs.getInt("tn_ver_" + resolvedKey, 0);
                if (isNewPackVersion) {
                    if (editor == null)
                        editor = widget.prefs.edit();
                    editor.putIntSafe("tn_ver_" + resolvedKey, pkgInfo.versionCode);
                }

                // themeResources now points at the pack, so buildIcon reads this pack's colours
                // and assets.
                Resources packageResources = themeResources = widget.packageManager.getResourcesForApplication(resolveInfo.activityInfo.packageName);
                String[] assetList = packageResources.getAssets().list("arc");
                int progressMilestone = 4;
                for (String assetName : assetList) {
                    // The style key is the asset name before its first underscore, and each asset
                    // adds one entry.
                    String iconKey = assetName.split("_")[0];
                    addIcon(resolveInfo.activityInfo.packageName, iconKey, isNewPackVersion);
                    // Progress is published when the list reaches the milestone; if the selected
                    // key goes by while an adapter exists, the milestone moves four entries past
                    // the current size.
                    if (widget.installedPackages.size() == progressMilestone)
                        publishProgress();
                    else if (widget.listener != null && iconKey.equals(widget.selectedKey))
                        progressMilestone = 4 + widget.installedPackages.size();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A preview key that is already installed as a pack loses its preview file and gets no
            // entry; every other key gets a preview entry.
            for (int s = 0; s < previewDrawables.length; s++) if (addedKeys.contains("k" + previewKeys[s] + "k")) {
                deleteIcon(previewKeys[s],null);
            } else {
                addIcon(previewKeys[s], null, newVersion);
            }

            if (editor != null)
                editor.apply();
        }

        // The shared mask bitmap is released once all icons are built.
        try {
            if (circleMask != null)
                circleMask.recycle();
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (isCancelled())
            return;
        refreshAdapter(true);
        // After a reload the list was rebuilt, so the scroll is skipped.
        if (widget.selectedKey != null && !reloadPending)
            widget.recyclerView.scrollToPosition(scrollPosition);
        reloadPending = false;
        widget.setVisible(false);
        notifyRefresh();
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        // Progress refreshes run only outside a reload, and the scroll happens on the second
        // update only.
        if (!isCancelled()) try {
        	if (!reloadPending) {
                refreshAdapter(false);
                if (progressCount == 1 && widget.selectedKey != null)
                    widget.recyclerView.scrollToPosition(scrollPosition);
                progressCount++;
                notifyRefresh();
        	}
        } catch (Exception e) {
	        e.printStackTrace();
        }
        super.onProgressUpdate(values);
    }

    /**
     * The clock link is split on ':' and must start with "clock"; in part 1, character 2 '}' loads
     * three layers instead of one, character 3 'R' applies a circle, and the name starts at
     * character 4.
     */
    public static void loadPreviewIcon(String iconName, ClockGridAdapter widget) {
        String workingName, workingProperty;
        String[] styleParts = widget.currentClock.link.split(":");
        if (!"clock".equals(styleParts[0])) {
            return;
        }

        try {
            workingName = styleParts[1].substring(4);
            workingProperty = styleParts[1];
			
            // Layers are normalised to a fixed 400 px, the same as PREVIEW_SIZE.
            int theScrollOffset = 400;
            
            // Names whose first character sorts at or below '9' are handed to loadAllBitmaps
            // instead.
            if (workingName.charAt(0) <= '9') {
                widget.loadAllBitmaps(workingName);
                return;
            }

            boolean border = workingProperty.charAt(2) == '}';
            Resources resources = widget.packageManager.getResourcesForApplication(iconName);
            Bitmap iconBitmap = null, maskBkg;
            Canvas canvas;
            Paint maskPaint = null;
            boolean isCircularMask = workingProperty.charAt(3) == 'R';
            // DST_IN keeps only the layer pixels under the black circle that fills the 400 px
            // square.
            if (isCircularMask) {
            	maskBkg = Bitmap.createBitmap(theScrollOffset, theScrollOffset, Bitmap.Config.ARGB_4444);
            	canvas = new Canvas(maskBkg);
	            maskPaint = new Paint();
	            maskPaint.setAntiAlias(true);
	            maskPaint.setColor(Color.BLACK);
	            canvas.drawCircle(theScrollOffset/2, theScrollOffset/2, theScrollOffset/2, maskPaint);
	            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            } else
            	maskBkg = null;
            widget.recycleBitmaps();
            String[] assetPatterns = new String[border ? 3:1];
            AssetManager mgr = resources.getAssets();
            assetPatterns[0] = "fav/%s_fav.jpg";
            if (border) {
                assetPatterns[1] = "clock/%s_a1.png";
                assetPatterns[2] = "clock/%s_at.png";
            }
            // Each slot's old bitmap is recycled, then the layer is decoded, made mutable so a
            // canvas can draw on it, and scaled so its longer side is 400.
            for (int i = 0; i<assetPatterns.length;i++) try {
                if (widget.bitmaps[i] != null) {
                    try {
                        widget.bitmaps[i].recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    widget.bitmaps[i] = null;
                }
                iconBitmap = null;
                InputStream istr = null;

                try {
                    istr = mgr.open(String.format(assetPatterns[i], workingName));
                } catch (IOException e) {
                    // A missing layer other than "_a1" leaves its slot null.
                    if (!assetPatterns[i].contains("_a1."))
                        continue;
                    istr = mgr.open(String.format("clock/%s_ad.png", workingName));
                }
                try {
                    widget.bitmaps[i] = BitmapFactory.decodeStream(istr);
                } finally {
                    istr.close();
                }
                if (!widget.bitmaps[i].isMutable()) {
                    iconBitmap = widget.bitmaps[i].copy(Bitmap.Config.ARGB_8888,true);
                    widget.bitmaps[i].recycle();
                    widget.bitmaps[i] = iconBitmap;
                }
                widget.bitmaps[i].setHasAlpha(true);
                int w = widget.bitmaps[i].getWidth(), h = widget.bitmaps[i].getHeight();
                int nw = w, nh = h;
                if (w != theScrollOffset || h != theScrollOffset) {
                    if (w != h) {
                        if (h > w) {
                            nh = theScrollOffset;
                            nw = w * nh / h;
                        } else {
                            nw = theScrollOffset;
                            nh = h * nw / w;
                        }
                    } else {
                    	nw = theScrollOffset;
                    	nh = theScrollOffset;
                    }
                    widget.bitmaps[i] = BubbleHelper.scaleBitmap(widget.bitmaps[i], nw, nh);
                }
	            // The mask is centred on the scaled layer: an 800x600 asset becomes 400x300, so
	            // the mask is drawn at (0, -50).
	            if (isCircularMask) {
	            	canvas = new Canvas(widget.bitmaps[i]);
	            	canvas.drawBitmap(maskBkg, (nw - theScrollOffset)/2, (nh - theScrollOffset)/2, maskPaint);
	            }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (maskBkg != null)
            	try { maskBkg.recycle(); } catch (Exception e) {}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Base side of the saved icon before the border is added on both sides.
     */
    final static int PREVIEW_SIZE = 400;
    /**
     * Composes icon<id>.png from the background colour, slots 0 and 1, the circle mask and the
     * border; with keepBitmaps it also saves or deletes the three slot image files.
     */
    public static void saveIcons(ClockGridAdapter widget, boolean keepBitmaps, boolean[] appliedSlots) {
        int autoSize = 0;
        String workingProperty;
        String[] styleParts = widget.currentClock.link.split(":");
        if (!"clock".equals(styleParts[0])) {
            return;
        }

        workingProperty = styleParts[1];
        boolean isCircularMask = workingProperty.charAt(3) == 'R';
        File dir = widget.context.getFilesDir();
        boolean themeUpdated = false;
        // Fields 4 and 5 give the border colour and width; when parsing fails the adapter's
        // earlier values stay.
        try {
            widget.clockBorderColor = Integer.parseInt(styleParts[4]);
            widget.borderSize = Integer.parseInt(styleParts[5]);
        } catch (Exception e){}
        // The canvas grows by the border on each side, e.g. a border of 10 gives a 420 px icon.
        autoSize = widget.borderSize * 2;
        Bitmap iconBitmap = Bitmap.createBitmap(PREVIEW_SIZE + autoSize, PREVIEW_SIZE + autoSize, Bitmap.Config.ARGB_8888);
        iconBitmap.setHasAlpha(true);
        Canvas canvas = new Canvas(iconBitmap);

        File iconImageFile = new File(dir, String.format("icon%s.png", widget.currentClock.id));

        Bitmap maskBkg;
        Canvas maskCanvas;
        Paint maskPaint = null;
        if (isCircularMask) {
            maskBkg = Bitmap.createBitmap(PREVIEW_SIZE + autoSize, PREVIEW_SIZE + autoSize, Bitmap.Config.ARGB_4444);
            maskCanvas = new Canvas(maskBkg);
            maskPaint = new Paint();
            maskPaint.setAntiAlias(true);
            maskPaint.setColor(Color.BLACK);
            // Radius is half the side minus the border, e.g. 210 - 10 = 200 on a 420 px icon.
            maskCanvas.drawCircle((PREVIEW_SIZE + autoSize) / 2, (PREVIEW_SIZE + autoSize) / 2, (PREVIEW_SIZE + autoSize) / 2 - widget.borderSize, maskPaint);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        } else
            maskBkg = null;



        // Without a parsable background colour the canvas stays transparent and does not count as
        // drawn.
        try {
            canvas.drawColor(Integer.parseInt(styleParts[2]));
            themeUpdated = true;
        } catch (Exception e) {
        }
        try {
            widget.ensureBitmaps(false);

            for (int s = 0; s < 2; s++) if (widget.bitmaps[s] != null) {
                canvas.drawBitmap(widget.bitmaps[s], widget.borderSize, widget.borderSize, null);
                themeUpdated = true;
            }
            if (themeUpdated && isCircularMask) {
                canvas.drawBitmap(maskBkg, 0, 0, maskPaint);
            }

            // The border is drawn only when its width is positive and its colour's alpha byte is
            // non-zero.
            if (widget.borderSize > 0 && (widget.clockBorderColor & 0xff000000) != 0) {
            	Paint borderPaint = new Paint();
                borderPaint.setAntiAlias(true);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setStrokeWidth(widget.borderSize);
                borderPaint.setColor(widget.clockBorderColor);
	            // The stroke is centred on its path, so half the width is taken off: radius 205
	            // around 210 spans 200 to 210, and the rectangle runs from 5 to 415 on a 420 px
	            // canvas.
	            if (isCircularMask)
	                canvas.drawCircle(widget.borderSize + PREVIEW_SIZE / 2, widget.borderSize + PREVIEW_SIZE / 2, widget.borderSize + PREVIEW_SIZE / 2 - widget.borderSize / 2, borderPaint);
               else canvas.drawRect(widget.borderSize / 2, widget.borderSize / 2,
	                		autoSize + PREVIEW_SIZE - (widget.borderSize / 2), autoSize + PREVIEW_SIZE - (widget.borderSize / 2), borderPaint);

	            themeUpdated = true;
            }

            // If nothing was drawn, any existing icon file is deleted so no blank image remains.
            if (themeUpdated) {
            	FileOutputStream out = new FileOutputStream(iconImageFile);
                iconBitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
                out.flush();
                out.close();
				try { iconBitmap.recycle(); } catch (Exception e) {}
            } else
				if (iconImageFile.exists()) {
				    iconImageFile.delete();
                }
            // Each of the three slots is saved only when appliedSlots is null or marks it through
            // ClockTables.topRowSlots.
            if (keepBitmaps)
                for (int s=0; s<3; s++) if (appliedSlots == null || appliedSlots[ClockTables.topRowSlots[s]]) {
                    File imageFile = new File(dir, String.format(ClockTables.clockImageFormats[s], widget.currentClock.id));
                    if (widget.bitmaps[s] != null) {
                        try {
                            FileOutputStream out = new FileOutputStream(imageFile);
                            try {
                                widget.bitmaps[s].compress(Bitmap.CompressFormat.PNG, 85, out);
                                out.flush();
                            } finally {
                                out.close();
                            }
                            // A successful write skips the delete below; a null slot or an
                            // IOException ends in deleting the slot's file.
                            continue;
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                    if (imageFile.exists()) {
                        imageFile.delete();
                    }
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (maskBkg != null) {
            try { maskBkg.recycle(); } catch (Exception e) {}
        }
        if (iconBitmap != null)
     	   try { iconBitmap.recycle(); } catch (Exception e) {}
    }
}
