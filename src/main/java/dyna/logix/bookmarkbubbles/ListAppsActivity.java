/*
 * Lists installed apps, or every main activity in activity mode, in a grid so the user can add or
 * remove them as bubbles of one widget, stored as "app:package:activity" links in
 * BookmarkDatabase. LoadAppsTask queries the PackageManager in the background, drops entries by
 * category, search text and what is already placed, marks entries already on this widget with
 * priority 71, sorts by label or by last update time, and onPostExecute hands the static
 * resolvedApps list to an AppIconAdapter. Taps go through handleItemClick, which deletes a
 * selected bubble or adds one through addAppBubble. processBubble re-renders stored bookmarks, and
 * sends clock links to addClockBubble, which composites icon-pack layers into PNG files and
 * rewrites the link. Border width and transparency are kept in preferences per widget and per icon
 * pack, and the seek bars, preview and bubble colors all read them.
 */
package dyna.logix.bookmarkbubbles;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.util.Api26Explain;
import dyna.logix.bookmarkbubbles.util.AppIconAdapter;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.ClockConfigActivity;
import dyna.logix.bookmarkbubbles.util.ClockTables;
import dyna.logix.bookmarkbubbles.util.IconPackLoader;
import dyna.logix.bookmarkbubbles.util.IconPackLoader2;
import dyna.logix.bookmarkbubbles.util.LauncherConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import yuku.ambilwarna.AmbilWarnaDefaultDialog;

public class ListAppsActivity extends WidgetSettingsActivity {
    /**
     * Games label and filter text are read from resources in onCreate; the loader swaps the filter
     * text for the label before matching categories.
     */
    private static String allGamesLabel;
    private static String allGamesFilter;
    /**
     * Shared by the background task, which fills, trims and sorts it, and the UI thread, which
     * wraps it in the adapter; onCreate resets it to null.
     */
    private static List<ResolveInfo> resolvedApps;
    /**
     * Assigned in onCreate before super.onCreate runs, and used by the static-context task and
     * every icon or label lookup here.
     */
    private static PackageManager packageManager2;
    /**
     * Points at the running load; cleared when the load finishes, is cancelled or fails to sort,
     * so a non-null value means a load is in progress.
     */
    private LoadAppsTask loadTask;
    /**
     * Null until the first load completes; canFinish, onBeforeSave, onDestroy and onBackPressed
     * call cancel2 on it only when set.
     */
    private AppIconAdapter appsAdapter=null;
    private DiscreteSeekBar transparencySeekBar;
    private DiscreteSeekBar borderSeekBar;
    /**
     * Pixel size of the wear_icon_circle dimension, set only on the non-single-mode path of
     * onCreate; the border seek bar runs from 0 to twice this value.
     */
    private int iconCircleSize=0;
    /**
     * Candidate apps for the settings preview icon, tried from the last entry backwards until an
     * installed one is found.
     */
    String[] previewPackages = new String[] {"com.android.vending","com.google.android.gm","com.google.android.googlequicksearchbox",
            "com.facebook.orca","com.android.contacts","com.google.android.talk","com.facebook.katana","com.instagram.android","com.twitter.android",
            "com.google.android.apps.maps","com.dummy.app.sample"};
    /**
     * Index into previewPackages that updateIconPreview walks down; it can reach -1 when no
     * candidate is installed.
     */
    int previewIndex;
    /**
     * True until the icon-pack callback has fired once, so the initial selection is not saved as a
     * user choice.
     */
    private boolean firstPackFlag=true;
    private ImageView iconPreview, selectedIconView;
    /**
     * ARGB fill picked for the bubble being added; its alpha byte is always replaced by 255 minus
     * the transparency setting.
     */
    private int selectedColor;
    /**
     * Entry opened for editing by a double-touch; clearBubbleData resets its priority and
     * contentView's background.
     */
    private ResolveInfo selectedInfo;
    /**
     * Cancelled before a new label toast is shown, so repeated long-presses replace the text
     * instead of queueing.
     */
    private Toast currentToast=null;
    /**
     * Start time of the last load scheduled by loadRunnable; onBackPressed only cancels a load
     * younger than 10 seconds.
     */
    private long lastClickTime=0;

    /**
     * The "addnew" preference is a set of widget ids stored as strings; the box is ticked when
     * this widget's id is in it.
     */
    private void updateAddNewCheckBox() {
        if (extraCheckBox != null) {
            extraCheckBox.setChecked(preferences.getStringSet("addnew",new HashSet<String>()).contains(""+ widgetId));
        }
    }

    /**
     * pendingTime and gridColumns hold the time and position of the previous tap. A second tap on
     * the same cell within 700 ms counts as a double-touch, for example taps at 1000 ms and 1500
     * ms on position 4. A negative gap, as when the clock moves back, clamps to 0 and so counts as
     * inside the window. Single mode never double-touches.
     */
    private void handleItemClick(final AdapterView<?> parent, final View v, final int position, final BookmarkDatabase db, final ResolveInfo info) {
        boolean dblTouched=Math.max(0,System.currentTimeMillis()-pendingTime)< 700&&position==gridColumns&&!isSingleMode();
        pendingTime=System.currentTimeMillis();gridColumns=position;
        try {
            // Priority 71 marks an entry as already on this widget. In activity mode every tap
            // takes the select branch, so activities are only ever added here.
            if(selectedCategory!=2&&((ResolveInfo)parent.getItemAtPosition(position)).priority==71) { //de-select
                // A double-touch on a selected entry skips deselecting, keeps the bubble and falls
                // through to open its editor.
                if (!dblTouched) {
                    ((ResolveInfo) parent.getItemAtPosition(position)).priority = 0;
                    v.setBackgroundColor(Color.TRANSPARENT);
                    String link="app:" + info.activityInfo.applicationInfo.packageName + ":" + info.activityInfo.name;
                    // The bookmark is found again by the same "app:package:activity" link
                    // addAppBubble stored.
                    long bookmarkId=db.getBookmarkId(widgetId,link);
                    db.deleteBookmark(bookmarkId);
                    notifyConfigChanged(true);
                    return;
                }
            } else { //select
                // No free slot left on the widget: show a message and leave the entry unselected.
                if (db.getRemainingSlots(preferences, widgetId) <= 0) {
                    BubbleHelper.showMessageRes(appContext, R.string.bubble_not_fit,messageAnchor);
                    return;
                } else {
                    addAppBubble(info, v,db);
                    ((ResolveInfo) parent.getItemAtPosition(position)).priority = 71;
                    v.setBackgroundColor(getResources().getColor(R.color.highlight));
                }
            }
            // Reached after a new selection or a double-touch on a selected entry; contentView and
            // selectedInfo let clearBubbleData undo the highlight later.
            if(dblTouched) {
                String link="app:" + info.activityInfo.applicationInfo.packageName + ":" + info.activityInfo.name;
                selectedInfo = (ResolveInfo)parent.getItemAtPosition(position);
                contentView=v;
                loadBubbleForEdit(db.getBookmarkId(widgetId,link));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the link, picks a fill color that contrasts with the icon, then moves, renders or
     * inserts the bookmark depending on category and settings.
     */
    @SuppressLint("ResourceType")
    private void addAppBubble(final ResolveInfo info, View v, final BookmarkDatabase db) {
        try {
            ActivityInfo activityInfo = info.activityInfo;
            final String link = "app:" + activityInfo.applicationInfo.packageName + ":" + activityInfo.name;
            Drawable drawable;
            // take the icon shown in the list item if there is one
            if(v!=null) {
                // The grid item's own image is reused, so the color is computed from the icon as
                // it is displayed.
                selectedIconView = (ImageView) v;
                drawable=selectedIconView.getDrawable();
            } else {
                drawable=info.loadIcon(packageManager2);
            }
            try {
                // If the icon can't be turned into a bitmap or compared, a random color is used
                // instead.
                selectedColor = BubbleHelper.contrastColor(WearSync.toBitmap(drawable), BubbleHelper.getBubbleColor(preferences ,widgetId));
            } catch (Exception e) {
                selectedColor = BubbleHelper.randomColor();
            }
            // Keeps the RGB and sets alpha to 255 minus transparency; a transparency of 55 gives
            // alpha 200, so 0xC8RRGGBB.
            selectedColor = (selectedColor & 0xFFFFFF) | (255-getTransparency()) << 24;
            // Category indexes at or above categoryCount map to orphanWidgetIds[selectedCategory -
            // categoryCount]; picking an app there moves its bookmark from that widget to this one
            // instead of rendering a new one.
            if(selectedCategory>=categoryCount) { //move if in orphan category
                db.moveWidget(link, widgetId, orphanWidgetIds.get(selectedCategory - categoryCount));
                notifyConfigChanged(true);
            } else if (!isSingleMode()&&v!=null&&!preferences.getBoolean("auto_color_apps",true)&&v.getId() > -1) {
                // show color picker dialog
                AmbilWarnaDefaultDialog dlg = new AmbilWarnaDefaultDialog(this, selectedColor, true, drawable, new AmbilWarnaDefaultDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(AmbilWarnaDefaultDialog dialog, int color) {
                        // Turns the chosen alpha back into seek-bar units, progress = 2550 -
                        // alpha*10; alpha 200 gives 550, which is transparency 55 scaled by 10.
                        transparencySeekBar.setProgress(2550-((color>>>24)*10));
                        new FaviconRenderer(appContext, widgetId, link, info, selectedIconView, -1, color,BubbleHelper.getBubbleColor(preferences ,widgetId), preferences);
                        notifyConfigChanged(true);
                    }

                    @Override
                    public void onDefault(AmbilWarnaDefaultDialog dialog) {
                        // The default button still adds the bubble, using the automatically
                        // chosen color.
                        new FaviconRenderer(appContext, widgetId, link, info, selectedIconView, -1, selectedColor,BubbleHelper.getBubbleColor(preferences ,widgetId), preferences);
                        notifyConfigChanged(true);
                    }

                    // Cancelling adds nothing, though handleItemClick has already marked the entry
                    // selected.
                    @Override
                    public void onCancel(AmbilWarnaDefaultDialog dialog) {

                    }

                });
                dlg.show();

            } else {
                // Without a view, with an item id of zero or more, or in activity mode, the icon
                // is rendered; otherwise only the bookmark row is inserted or updated.
                if(v==null||v.getId()>-1||selectedCategory==2) {
                    new FaviconRenderer(appContext, widgetId, link, info, selectedIconView, -1, selectedColor,BubbleHelper.getBubbleColor(preferences ,widgetId), preferences);
                } else {
                    db.insertOrUpdateBookmark(link, widgetId, true);
                }
                notifyConfigChanged(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles colon-separated clock links whose fourth field starts with "I". It returns false for
     * any other link, when the pack has no backs, masks or upons, or when an exception escapes.
     * Otherwise it saves the face, optional dial and upon layers as PNGs, composites a background
     * icon, and rewrites the link's color and border fields.
     */
    private boolean addClockBubble(Bookmark b, String s[]) {
        try {
            if(s[3].startsWith("I")) {  //icon pack
                IconPackLoader2 iconPacker = new IconPackLoader2(appContext, widgetId);
                iconPacker.refresh();
                if(iconPacker.allMissing(iconPacker.iconBacks)
                        && iconPacker.allMissing(iconPacker.iconMasks)
                        && iconPacker.allMissing(iconPacker.iconUpons)) {
                    return false;
                }

                File dir = getFilesDir();
                long ts = b.getId();
                // The text after "I" is "index/tint"; for example "I3/0" gives selectedIndex 3 and
                // tintColor 0.
                String ss[] = s[3].substring(1).split("/");
                iconPacker.tintColor = Integer.parseInt(ss[1]);
                iconPacker.selectedIndex = Integer.parseInt(ss[0]);
                // Positive indexes wrap by the size of the best icon list, so 7 with five icons
                // becomes 2; zero or below is kept as is.
                if(iconPacker.selectedIndex>0)
                    iconPacker.selectedIndex=iconPacker.selectedIndex%iconPacker.getBestIconList().size();
                // Every layer is drawn by a 400x400 offscreen view into one reused 400x400 ARGB
                // bitmap.
                ImageView dummyView = new ImageView(appContext);
                dummyView.layout(0,0, 400, 400);
                Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
                bitmap.setHasAlpha(true);
                Canvas c = new Canvas(bitmap);
                // load face
                setMaskUri(iconPacker,"back%s.png",ts);
                iconPacker.loadDefault(dummyView);
                dummyView.draw(c);
                // A fully transparent tint that leaves the bitmap blank is retried with the same
                // RGB made opaque.
                if(Color.alpha(iconPacker.tintColor)==0&&BubbleHelper.isBlankBitmap(bitmap)) { //transparent pixels
                    iconPacker.tintColor|=0xff000000; //make opaque
                    iconPacker.loadDefault(dummyView);
                    dummyView.draw(c);
                }

                // Layer 0 is the face; the bitmap is cleared after each save so layers don't bleed
                // into each other.
                saveIconLayer(bitmap, 0, ts);
                bitmap.eraseColor(0); //clear
                // load dial
                if(s[1].charAt(2)=='}') {
                    setMaskUri(iconPacker,"dial%s.png",ts);
                    iconPacker.loadWithColor(dummyView, 0);
                    dummyView.draw(c);
                    saveIconLayer(bitmap, 1, ts);
                    bitmap.eraseColor(0); //clear
                }

                // A mask file for this id, if present, is centred onto the canvas before the upon
                // layer, so it is saved as part of layer 2.
                if(new File(dir, "mask"+ String.format(ClockTables.clockImageFormats[2],ts)).exists()) {
                    Bitmap mask = BitmapFactory.decodeFile(dir.getPath()+"/mask"+ String.format(ClockTables.clockImageFormats[2],ts));
                    c.drawBitmap(mask, 200-mask.getWidth()/2,200-mask.getHeight()/2,null);
                    mask.recycle();
                }

                // upon layer
                if(iconPacker.allMissing(iconPacker.iconUpons)) {
                    setMaskUri(iconPacker,"link%s.png",ts);
                    iconPacker.loadWithColor(dummyView, 0);
                } else {
                    iconPacker.pickIcon(dummyView, iconPacker.iconUpons);
                }

                dummyView.draw(c);
                saveIconLayer(bitmap, 2, ts);
                bitmap.recycle();

                int bgColor, borderWidth;
                // A fourth character 'R' in the second field asks for a circular crop of the
                // background.
                boolean rounded = s[1].charAt(3)=='R';

                // borderWidth is the border width, scaled as a percentage of
                // the circle diameter. For example, a border of 20 on a circle size of 100 gives
                // 20*100/200 = 10 pixels on each side of the 400-pixel layers.
                borderWidth=getBorderWidth(iconCircleSize)*100/(iconCircleSize*2);

                try {
                    // Background alpha comes from the transparency setting and RGB from the fifth
                    // field; a field that won't parse gives a transparent color, so no fill is
                    // drawn.
                    bgColor = (255-getTransparency()<<24)|(Integer.parseInt(s[4]) & 0xFFFFFF);
                } catch (Exception e) {
                    bgColor=Color.TRANSPARENT;
                }
                // The background is larger than the layers by borderWidth on each side; a border
                // of 10 gives a 420x420 bitmap with layers drawn at offset 10.
                Bitmap roundedMask=null, bg = Bitmap.createBitmap(400+borderWidth*2, 400+borderWidth*2, Bitmap.Config.ARGB_8888);
                bg.setHasAlpha(true);
                c = new Canvas(bg);
                File bgFile = new File(dir, String.format("icon%s.png", ts));
                Paint paint = null;
                try {
                    if(rounded) {
                        roundedMask = Bitmap.createBitmap(400+borderWidth*2, 400+borderWidth*2, Bitmap.Config.ARGB_4444);
                        Canvas maskCanvas = new Canvas(roundedMask);
                        paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setColor(0xFF000000);
                        // The circle is centred on the bitmap with radius 200 + borderWidth -
                        // borderWidth = 200, so it covers exactly the 400-pixel layer area. DST_IN
                        // then keeps only canvas pixels under that circle.
                        maskCanvas.drawCircle(400/2+borderWidth*2/2, 400/2+borderWidth*2/2, 400/2+borderWidth*2/2-borderWidth, paint);
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                    }

                    // draw the backgrounds
                    boolean drawn=false;

                    if (Color.alpha(bgColor)!=0) {
                        Paint bgPaint = new Paint();
                        bgPaint.setAntiAlias(true);
                        bgPaint.setStyle(Paint.Style.FILL);
                        bgPaint.setColor(bgColor);
                        // The fill circle spans the whole enlarged bitmap, border margin included.
                        c.drawCircle(bg.getWidth() / 2, bg.getHeight() / 2, bg.getHeight() / 2, bgPaint);
                        drawn = true;
                    }

                    // Only layers 0 and 1, face and dial, go into the background; layer 2 stays a
                    // separate file.
                    for (int i = 0; i < 2; i++) {
                        if (new File(dir, String.format(ClockTables.clockImageFormats[i], ts)).exists()) {
                            Bitmap border = BitmapFactory.decodeFile(dir.getPath() + "/" + String.format(ClockTables.clockImageFormats[i], ts));
                            c.drawBitmap(border,borderWidth, borderWidth, null);
                            border.recycle();
                            drawn = true;
                        }
                    }

                    // stamp as circle
                    if (drawn&&rounded) { //rounded corners
                        c.drawBitmap(roundedMask, 0, 0, paint);
                    }

                    // With no fill and no layer files, any earlier icon file for this id is
                    // removed.
                    if(!drawn) {
                        if (bgFile.exists()) {
                            bgFile.delete();
                        }
                    } else {
                        FileOutputStream fos = new FileOutputStream(bgFile);
                        bg.compress(Bitmap.CompressFormat.PNG, 85, fos);
                        fos.flush();
                        fos.close();

                        // black or white, whichever contrasts with the center of the icon
                        int avg=bg.getPixel(bg.getWidth()/2,bg.getHeight()/2);
                        avg=BubbleHelper.brightness(avg)*Color.alpha(avg)+BubbleHelper.brightness(BubbleHelper.getBubbleColor(preferences,widgetId))*(255-Color.alpha(avg))>136*255?Color.BLACK:Color.WHITE;
                        // Fields 9 to 11 hold colors; any whose RGB sum is above 759 or below 6,
                        // near pure white or black, is replaced by the contrast color.
                        for(int i=9;i<=11;i++) {
                            int c2=Integer.parseInt(s[i]);
                            int lum=Color.red(c2)+Color.blue(c2)+Color.green(c2);
                            if(lum>3*253||lum<3*2) {// just black or white
                                s[i]= "" + avg;
                            }
                        }
                        s[5]="" + borderWidth;
                        // Joins the fields back with ':' into the new link, sized from the old
                        // link plus room for the changed numbers.
                        StringBuilder sNew = new StringBuilder(b.link.length()+20);
                        for(String part:s) {
                            if (sNew.length()>0)
                                sNew.append(":");
                            sNew.append(part);
                        }
                        BookmarkDatabase db = new BookmarkDatabase(appContext);
                        b.setLink(sNew.toString());
                        db.updateBookmark(b);
                        db.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (roundedMask!=null) try {roundedMask.recycle();} catch (Exception ee) {}
                if (bg!=null) try {bg.recycle();} catch (Exception ee) {}
                notifyConfigChanged(true);
                // Returns true for every icon-pack clock that had images, even if compositing
                // threw inside the inner try.
                return true;
            }
        } catch (Exception e) {e.printStackTrace();}
        return false;
    }




    /**
     * Saves one layer of the clock icon as PNG
     */
    public boolean saveIconLayer(Bitmap bmp, int index, long fileId) {
        boolean ok=true;
        if(bmp==null) {
            return ok;
        }
        try
        {
            File dir = getFilesDir();
            FileOutputStream fos = new FileOutputStream(new File(dir, String.format(ClockTables.clockImageFormats[index], fileId)));
            bmp.compress(Bitmap.CompressFormat.PNG, 85, fos);
            fos.flush();
            fos.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            ok=false;
        }
        return ok;
    }

    void updateIconPreview(Integer newPadding, Integer newAlpha) {
        // A new pack (both null) or the first call from onCreate (both set) searches for an
        // installed preview app; a single seek-bar change only restyles the current preview.
        if((newPadding==null&&newAlpha==null)||(newPadding!=null&&newAlpha!=null)) { // find an installed app for the preview
            while(previewIndex>=0) {
                if(isPackageInstalled(previewPackages[previewIndex], false)) {
                    IconPackLoader2 loader = new IconPackLoader2(appContext, widgetId);
                    try {
                        loader.loadForActivity(iconPreview, packageManager2.resolveActivity(packageManager2.getLaunchIntentForPackage(previewPackages[previewIndex]), 0));
                        loader.restoreDisplayMetrics();
                        break;
                    } catch (Exception e) { //app not installed
                        // A package that is installed but has no resolvable launch activity is
                        // skipped by moving to the next lower candidate.
                        previewIndex--;
                        e.printStackTrace();
                    }
                } else
                    previewIndex--;
            }
        }

        if(newPadding!=null) iconPreview.setPadding(newPadding,newPadding,newPadding,newPadding);
        if(newAlpha!=null) {
            // Background alpha is 255 minus the transparency on the action color's RGB;
            // transparency 55 gives alpha 200.
            iconPreview.setBackgroundColor(((255-newAlpha)<<24)|(getResources().getColor(R.color.action)&0xFFFFFF));
        }
        iconPreview.invalidate();
    }

    /**
     * Cancels any running load through saveSettings before starting a fresh one, then swaps the
     * grid for the progress box.
     */
    private Runnable loadRunnable=new Runnable() {
        @Override
        public void run() {
            saveSettings();
            try {
                lastClickTime = System.currentTimeMillis();
                loadTask=new LoadAppsTask();
                loadTask.executeOnExecutor(executor);
                progressBox.setVisibility(View.VISIBLE);
                bubbleGrid.setVisibility(View.INVISIBLE);
                waitText.setText(allSelected ? R.string.loading_apps : R.string.loading_categories);
            } catch(Exception e) {e.printStackTrace();}
        }
    };

    @Override
    protected void scheduleFilter(int delayMillis) {
        BaseActivity.handler.removeCallbacks(loadRunnable);
        BaseActivity.handler.postDelayed(loadRunnable, delayMillis);
    }

    @Override
    void addBubble(int position, View v, BookmarkDatabase db) {
        if(position<bubbleGrid.getAdapter().getCount())
            addAppBubble((ResolveInfo)bubbleGrid.getAdapter().getItem(position),v, db);
    }

    @Override
    boolean processBubble(Bookmark b, BookmarkDatabase db) {
        try {
            String s[]=b.getLink().split(":");
            if("clock".equals(s[0])) {
                return addClockBubble(b, s);
            } else if("folder".equals(s[0])) {
                s[1]=appContext.getPackageName();
            } else if(!"app".equals(s[0])) return false;
            Drawable drawable;
            try {
                drawable=packageManager2.getActivityIcon(new ComponentName(s[1], s[2]));
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app icon when the named activity no longer exists.
                drawable=packageManager2.getApplicationIcon(s[1]);
            }
            int bgFill;
            try {
                bgFill = BubbleHelper.contrastColor(WearSync.toBitmap(drawable), BubbleHelper.getBubbleColor(preferences, widgetId));
            } catch (Exception e) {
                bgFill = BubbleHelper.randomColor();
            }
            Intent intent= new Intent();
            intent.setClassName(s[1], s[2]);
            ResolveInfo info = packageManager2.resolveActivity(intent, 0);
            // When the stored activity can't be resolved, the package's launcher activity is used
            // instead.
            if(info==null) { //try alternatives
                intent=new Intent();
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setPackage(s[1]);
                info= packageManager2.resolveActivity(intent, 0);
            }
            // After a pack change the bubble color is passed to the renderer; otherwise -2 is
            // passed in its place.
            new FaviconRenderer(appContext, widgetId, b.getLink(), info, null, b.getId(), bgFill, recolored ? BubbleHelper.getBubbleColor(preferences, widgetId) : -2, preferences);
            notifyConfigChanged(true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void saveSettings() {
        if(loadTask==null) return;
        try {loadTask.cancel(true);loadTask=null;Thread.sleep(100);} catch (Exception e) {} // give the task time to stop
    }
    @Override
    protected void onBeforeSave() {
        if(appsAdapter!=null) appsAdapter.cancel2();
        super.onBeforeSave();
    }

    public void downloadCategories(View v) {
        AlertDialog.Builder ad = new AlertDialog.Builder(appContext);
        ad.setTitle(R.string.download_categories_title)
                .setMessage(R.string.download_categories_prompt)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton(R.string.button_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                allSelected = false;
                selectedCategoryName = "";
                String []categories=getResources().getStringArray(R.array.play_categories);
                for(String s:categories) {
                    selectedCategoryName += s+" ";
                }
                scheduleFilter(100);
            }
        }).setIcon(R.drawable.ic_apps);
        ad.create();
        ad.show();
    }
    public void ip_youtube(View v) {
        showLicenseTroubleshoot(null, R.string.video_icon_pack,"i");
    }

    /**
     * Walks resolvedApps from the last index down to 0, publishing each index as progress.
     * lastIndex keeps the start so progress can be scaled. filterText and sortByLabel are captured
     * on the UI thread in onPreExecute.
     */
    private class LoadAppsTask extends AsyncTask<Void, Integer, Void> {
        int firstIndex,lastIndex;
        String filterText;
        boolean sortByLabel;
        int addedCount=0;
        @Override
        protected Void doInBackground(Void... params) {
            String savedFilter = filterText;
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            // Activity mode queries every ACTION_MAIN activity, not only launcher entries.
            if(selectedCategory!=2)
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
            try {
                resolvedApps = packageManager2.queryIntentActivities(intent, 0);
            } catch (Exception e) { // try again later
                // A failed query schedules another load in one second and leaves the list
                // untouched.
                scheduleFilter(1000);
                return null;
            }
            BookmarkDatabase db=new BookmarkDatabase(appContext);
            long now=System.currentTimeMillis();
            firstIndex = resolvedApps.size() - 1;
            lastIndex=firstIndex;
            // Fast path: all apps, no bookmarks on this widget, no search text, not single mode,
            // and the first category or below; nothing can be filtered out, so only sort keys are
            // filled.
            if (selectedCategory<=0 && db.countBookmarks(widgetId)<=0 && allSelected && savedFilter.isEmpty() && !isSingleMode()) {
                // nothing to filter out, only prepare the sort keys
                while (firstIndex >= 0 && !isCancelled()) {
                    publishProgress(firstIndex);
                    try {
                        ResolveInfo info = resolvedApps.get(firstIndex);
                        if(sortByLabel) {
                            CharSequence label=info.loadLabel(packageManager2);
                            // The label is stored in processName because ProcessNameComparator
                            // sorts on that field.
                            info.activityInfo.processName = label==null?info.activityInfo.name:label.toString(); // used for sorting
                        } else {
                            // Minutes since the package was last updated; an update two hours ago
                            // gives 120. Ascending sort puts the newest first.
                            info.match = (int) ((now - packageManager2.getPackageInfo(info.activityInfo.packageName, 0).lastUpdateTime) / 60000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    firstIndex--;
                }
            } else {
                // Widget ids passed to the bookmark queries, "0" plus each orphan id in category
                // 1; orphans 5 and 9 give "0,5,9".
                String wh="0";
                if(selectedCategory ==1) {
                    for(int w:orphanWidgetIds)
                        wh+=","+w;
                }
                // Entries to hide: none yet in activity mode, where the list fills during the
                // loop; icon-pack apps in single mode; none in category 0; otherwise links from
                // getAppLinks(0, wh).
                List<String> hiddenItems = selectedCategory ==2?new LinkedList<String>():
                        (isSingleMode()&&selectedCategory==0?getIconPackApps():
                        (selectedCategory==0?new LinkedList<String>():
                        db.getAppLinks(0,wh))); // not added yet
                List<String> whitelist=new LinkedList<>();
                // Links already on this widget; their entries are marked selected below.
                List<String> addedItems=selectedCategory==1?
                        (isSingleMode()?getIconPackApps():new LinkedList<String>()):
                        db.getAppLinks(widgetId,wh); // added here
                try {
                    // An orphan category shows only the links stored under its widget id.
                    if(selectedCategory>=categoryCount)
                        whitelist = db.getAppLinks(orphanWidgetIds.get(selectedCategory-categoryCount),"0");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String allCategoriesFilter=selectedCategoryName.replace(allGamesFilter,allGamesLabel);
                String defaultCategory=getResources().getString(R.string.unknown);
                while (firstIndex >= 0 && !isCancelled()) {
                    publishProgress(firstIndex);
                    try {
                        ResolveInfo info = resolvedApps.get(firstIndex);
                        String link = "app:"+ info.activityInfo.packageName+":"+info .activityInfo.name;
                        // In activity mode entries are compared by package alone, so a package
                        // with several main activities appears once.
                        String checkLink=selectedCategory == 2?"app:"+ info.activityInfo.packageName :link;
                        boolean removed=false;

                        // Removing at the current index is safe because the loop moves downward
                        // and lower indexes keep their positions. The filter is matched against
                        // the lowercased label plus package name.
                        if((selectedCategory >= categoryCount&&!whitelist.contains(checkLink)) //not in the customized category
                                || hiddenItems.contains(checkLink) //already on the display
                                || (!savedFilter.isEmpty() && !getLabelForPosition(firstIndex).toLowerCase().contains(savedFilter))) { //not matched filter
                            resolvedApps.remove(firstIndex);
                            removed=true;
                        } else if(!allSelected) {
                            String cat=db.getAppCategory(info.activityInfo.packageName, defaultCategory);
                            // A null category keeps the app; apps whose category is not in the
                            // chosen list are dropped.
                            if(cat!=null&&!allCategoriesFilter.contains(cat)) { //category not selected
                                resolvedApps.remove(firstIndex);
                                removed=true;
                            }
                        }

                        if(!removed) {
                            if(!sortByLabel) {
                                info.match = (int) ((now - packageManager2.getPackageInfo(info.activityInfo.packageName, 0).lastUpdateTime) / 60000);
                            } else {
                                CharSequence label = null;
                                try{label=info.loadLabel(packageManager2);} catch (Exception ee) {}
                                info.activityInfo.processName = label==null?info.activityInfo.name:label.toString(); // used for sorting
                            }
                            // Priority 71 shows the entry highlighted; addedCount feeds the
                            // add-all button check.
                            if(addedItems.contains(link)) {
                                info.priority = 71;
                                addedCount++;
                            }
                            if(selectedCategory == 2) hiddenItems.add(checkLink); // list each package only once
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    firstIndex--;
                }
            }
            db.close();

            // A cancelled task clears loadTask if it still points to this task, so onPostExecute
            // and onBackPressed do not act on it.
            if (isCancelled()) {
                if (loadTask == this) loadTask = null;
                return null;
            }
            //sort
            try {
                // A sort failure clears loadTask, so onPostExecute returns without showing the
                // list.
                Collections.sort(resolvedApps, sortByLabel ? new ProcessNameComparator() : new MatchComparator());
            } catch (Exception e) {
                e.printStackTrace();
                loadTask = null;
                return null;
            }

            return null;
        }

        /**
         * Appends " package" to the label or activity name so searching by package name also
         * matches; "no name" is used when the label can't be loaded.
         */
        String getLabelForPosition(int index) {
            String packageName="";
            try {packageName=" "+resolvedApps.get(index).activityInfo.packageName;} catch (Exception ee) {}
            try {
                CharSequence label=resolvedApps.get(index).activityInfo.loadLabel(packageManager2);
                return (label == null ? resolvedApps.get(index).activityInfo.name : label).toString()+packageName;
            } catch (Exception e) {
                return "no name"+packageName;
            }
        }

        @Override
        protected void onPostExecute(Void none) {
            // A cancelled or failed load has cleared loadTask, so the grid is left alone.
            if (loadTask == null || bubbleGrid == null || appContext == null || resolvedApps==null) return;
            appsAdapter = new AppIconAdapter(appContext, resolvedApps, widgetId);
            bubbleGrid.setAdapter(appsAdapter);
            if(resolvedApps == null || resolvedApps.size() == 0) //no content, display the message
                waitText.setText(R.string.no_items);
            else
                progressBox.setVisibility(View.GONE);
            bubbleGrid.setVisibility(View.VISIBLE);

            // firstIndex is reused as the number of entries not yet added. Add-all shows only for
            // 1 up to twice the widget maximum; 25 with a maximum of 12 exceeds 24 and is hidden.
            firstIndex=bubbleGrid.getCount()-addedCount;
            findViewById(R.id.addAll).setVisibility(referenceFab==null||firstIndex<1||firstIndex>BubbleHelper.getMaxValue(widgetId,preferences)*2?View.GONE:View.VISIBLE);
            // Records which categories and orphan selection this list was built for.
            lastCategories=selectedCategoryName;
            lastOrphan=selectedCategory;
            if(!allSelected) {
                SafeEditor safeEditor=preferences.edit();
                safeEditor.putBooleanSafe("downloaded_v895", true);
                safeEditor.apply();
                showCategorySpinner();
            }

            loadTask = null; super.onPostExecute(none);
        }

        @Override
        protected void onProgressUpdate(Integer[] values) {
            super.onProgressUpdate(values);
            // Counts processed entries; with 100 apps lastIndex is 99, so index 99 shows 0 of 100
            // and index 0 shows 99.
            progressBar.setMax(lastIndex+1);progressBar.setProgress(lastIndex-values[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Read on the UI thread here because doInBackground must not touch views.
            filterText = searchText.getText().toString().toLowerCase();
            sortByLabel = togglePhoneAbc.isChecked();
            progressBar.setMax(100);
            progressBar.setProgress(0);

        }
    }

    /**
     * A ticked box first calls addBubbles(null); after one second the category spinner switches to
     * activity mode (2) or back to 0.
     */
    public void selectActivity(View v) {
        final boolean checked=((CheckBox)findViewById(R.id.cbActivity)).isChecked();
        if(checked) addBubbles(null);
        BaseActivity.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(orphanSpinner != null) orphanSpinner .setSelection(selectedCategory =(checked?2:0),true);
            }
        },1000);
    }

    /**
     * Border lookup order: this widget's value, then the value saved for its icon pack (or the
     * default pack), then max.
     */
    int getBorderWidth(int max) {
        return preferences.getInt("border" + widgetId, preferences.getInt("border" + preferences.getString("pack" + widgetId, preferences.getString("pack_def", "")), max));
    }

    public void youtubeActivity(View v) {
        BubbleHelper.openYoutubeVideo(appContext, null, R.string.video_activity,"y",preferences);
    }

    @Override
    protected boolean canFinish() {
        if(appsAdapter!=null) appsAdapter.cancel2();
        return super.canFinish();
    }

    /**
     * Reads the chosen icon pack's masks, backs and upons off the UI thread, then runs done on
     * the UI thread.
     */
    private static class MaskLoaderTask extends AsyncTask<Void, Void, Void> {
        private final IconPackLoader2 loader;
        private final Runnable done;

        MaskLoaderTask(IconPackLoader2 loader, Runnable done) {
            this.loader = loader;
            this.done = done;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                loader.refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs even if refresh threw, so the apply text and masking flag are always restored.
            done.run();
        }
    }

    public static class ProcessNameComparator implements Comparator<ResolveInfo> {
        @Override
        public final int compare(ResolveInfo a, ResolveInfo b) {
            // Case-insensitive order on the label that the loader stored in processName.
            return a.activityInfo.processName.compareToIgnoreCase(b.activityInfo.processName);
        }
    }

    public static class MatchComparator implements Comparator<ResolveInfo> {
        @Override
        public final int compare(ResolveInfo a, ResolveInfo b) {
            // Ascending minutes since update; minute counts stay small enough that the subtraction
            // doesn't overflow int.
            return a.match - b.match;
        }
    }

    @Override
    protected boolean isApps() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Language and package manager are set before super.onCreate so anything it triggers sees
        // them.
        language=BubbleHelper.applyLanguage(this, SafePrefs.ofDefault(this));
        packageManager2 = this.getPackageManager();
        super.onCreate(savedInstanceState);
        setTitle(isSingleMode() ? R.string.add_phone_apps : R.string.add_apps);

        allGamesFilter=getResources().getString(R.string.all_games);
        allGamesLabel=getResources().getString(R.string.games);
        resolvedApps = null;
        loadTask = null;
        // A selected orphan category past the last orphan widget is reset; with categoryCount 3
        // and two orphans, category 5 gives 2 > 1.
        if (selectedCategory -categoryCount>orphanWidgetIds.size()-1){
            selectedCategory =0;resolvedApps=null;// selected category no longer exists
        }

        if(resolvedApps==null) {
            loadTask = new LoadAppsTask();
            loadTask.executeOnExecutor(executor);
        } else {
            progressBar.setMax(resolvedApps.size());
            bubbleGrid.setAdapter(appsAdapter = new AppIconAdapter(appContext, resolvedApps, widgetId));
            progressBox.setVisibility(View.GONE);
            if(orphanSpinner != null) orphanSpinner.setSelection(selectedCategory);
        }

        bubbleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, long id) {
                final ResolveInfo info=(ResolveInfo)parent.getItemAtPosition(position);
                BubbleHelper.playSound(appContext,preferences.getInt("click",0));
                BookmarkDatabase db=new BookmarkDatabase(appContext);
                // Activity mode lists the package's enabled, exported activities; the first pass
                // only counts them to size the arrays.
                if(selectedCategory==2) { //activity mode
                    try {
                        final ActivityInfo[] act = packageManager2.getPackageInfo(info.activityInfo.packageName, PackageManager.GET_ACTIVITIES).activities;
                        if (act != null && act.length > 0) {
                            int enabledItems=0;
                            for (ActivityInfo comp : act)
                                if (comp.enabled && comp.exported) //enabled and visible
                                    enabledItems++;
                            final int []acts=new int[enabledItems];
                            String []items=new String[enabledItems];
                            CharSequence appName=info.loadLabel(packageManager2);
                            enabledItems=0;
                            for(int q=0;q<act.length;q++) if (act[q].enabled && act[q].exported) {
                                CharSequence label=act[q].loadLabel(packageManager2);
                                // Label prefix only when it differs from the app name, then the
                                // class name with the package prefix stripped, so
                                // "com.x.app.Settings" in com.x.app shows "Settings".
                                items[enabledItems]=(label!=null&&!label.equals(appName)?label+": ":"")+act[q].name.replace(info.activityInfo.packageName+".","");
                                // acts maps each dialog row back to its index in act, since
                                // disabled or unexported activities are skipped.
                                acts[enabledItems++]=q;
                            }
                            new AlertDialog.Builder(appContext)
                                    .setTitle(info.loadLabel(packageManager2)+" "+getString(R.string.select_activity)+":")
                                    .setIcon(info.loadIcon(packageManager2))
                                    .setItems(items, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Replaces the entry's activity with the chosen one,
                                            // so the bookmark link names that activity.
                                            info.activityInfo = act[acts[which]];
                                            BookmarkDatabase db=new BookmarkDatabase(appContext);
                                            handleItemClick(parent, v, position, db, info);
                                            db.close();
                                        }
                                    }).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    handleItemClick(parent, v, position, db, info);
                }
                // In activity mode the dialog opens and closes its own database, since this one is
                // closed right after the dialog is shown.
                db.close();
            }
        });
        bubbleGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View v, int position, long id) {
                try {
                    SharedUtils.vibrate(appContext, 10);
                    if (isSingleMode()) {
                        ResolveInfo info = (ResolveInfo) parent.getItemAtPosition(position);
                        if(currentToast!=null)currentToast.cancel();
                        currentToast=Toast.makeText(appContext, info.activityInfo.loadLabel(packageManager2).toString(), Toast.LENGTH_SHORT);
                        currentToast.show();
                        BubbleHelper.saveLongPressTime(preferences,false);
                    } else {
                        ResolveInfo item = (ResolveInfo) parent.getItemAtPosition(position);
                        BookmarkDatabase db = new BookmarkDatabase(appContext);
                        // Setting the tap time and position to now makes handleItemClick treat the
                        // long-press as a double-touch, opening the editor and adding the entry
                        // first if it is not selected.
                        pendingTime = System.currentTimeMillis();
                        gridColumns = position;
                        handleItemClick(parent, v, position, db, item);
                        db.close();
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        // Single mode shows only the grid; the settings controls below stay unset.
        if (isSingleMode())  {
            return;
        }

        findViewById(R.id.card_contacts).setVisibility(View.GONE);
        findViewById(R.id.card_contacts_div).setVisibility(View.GONE);
        findViewById(R.id.group_activity).setVisibility(View.VISIBLE);
        extraCheckBox=(CheckBox)findViewById(R.id.addNew);
        updateAddNewCheckBox();
        extraCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Bit 0 of premiumFlags is required; without it the box is unticked, the upgrade
                // screen opens, and the widget is removed from the set.
                if (0== (premiumFlags & 1)) {
                    extraCheckBox.setChecked(false);
                    Intent intent = new Intent(appContext, GoProActivity.class);
                    try {
                        intent.putExtra("feature", R.string.feature_autopopulate);
                        intent.putExtra("wear",false);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(intent);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                    isChecked=false;
                }
                // Copied so the set stored in preferences is not changed in place.
                Set<String> addNewSet = new HashSet<>(preferences.getStringSet("addnew", new HashSet<String>()));
                if (isChecked) {
                    addNewSet.add("" + widgetId);
                    BubbleHelper.showMessageRes(appContext, allSelected ? R.string.auto_installed :R.string. auto_installed_categ, messageAnchor);
                } else {
                    addNewSet.remove("" + widgetId);
                }
                SafeEditor edit = preferences.edit();
                edit.putStringSetSafe("addnew", addNewSet);
                edit.apply();
                // On Android 8 and later, when installers can't be notified, the explanation
                // screen opens once per the "ins26" warning.
                if(LauncherConstants.isAndroid8Plus&&!BubbleHelper.notifyInstallers(appContext,addNewSet.isEmpty())&&!BubbleHelper.checkWarningOnce(preferences,"ins26")) {
                    startActivity(new Intent(appContext, Api26Explain.class));
                }
            }
        });

        Spinner packs = findViewById(R.id.pack_list);
        borderSeekBar = findViewById(R.id.borderWidth);
        transparencySeekBar = findViewById(R.id.transparency);
        IconPackLoader2 loader = new IconPackLoader2(appContext, widgetId);
        new IconPackLoader(packs, this, true,loader .getIconPack(), new Runnable() {
            @Override
            public void run() {
                // Later calls come from the user picking a pack: save it for this widget and as
                // the default, and redraw the grid.
                if(firstPackFlag) { // first call comes from the initial selection
                    firstPackFlag=false;
                }else {
                    recolored = true;
                    SafeEditor editor = preferences.edit();
                    editor.putStringSafe("pack" + widgetId, IconPackLoader.selectedPackage);
                    editor.putStringSafe("pack_def", IconPackLoader.selectedPackage);
                    editor.apply();
                    if (appsAdapter != null) {
                        appsAdapter.notifyDataSetInvalidated();
                    }
                }
                final TextView applyText = findViewById(R.id.action_apply_iconpack);
                applyText.setText(getString(R.string.v979_no_mask,getString(R.string.action_apply_iconpack)));
                // Masking stays off until MaskLoaderTask has read the new pack's masks.
                maskingEnabled=false;
                new MaskLoaderTask(new IconPackLoader2(appContext, widgetId), new Runnable(){
                    @Override
                    public void run() {
                        applyText.setText(R.string.action_apply_iconpack);
                        maskingEnabled=true;
                    }
                }).executeOnExecutor(executor);

                updateIconPreview(null,null);
            }
        }).executeOnExecutor(executor);

        iconCircleSize=appContext.getResources().getDimensionPixelSize(R.dimen.wear_icon_circle);
        borderSeekBar.setMax(iconCircleSize*2);
        // The slider runs from 0 to twice the circle size and starts at the saved border,
        // defaulting to the circle size.
        borderSeekBar.setProgress(getBorderWidth(iconCircleSize));

        borderSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (!fromUser) return;
                updateIconPreview(value,null);
                SafeEditor editor=preferences.edit();
                editor.putIntSafe("border" + widgetId, value);
                // Also saved under the pack's key, so getBorderWidth can fall back to it for
                // widgets using the same pack.
                editor.putIntSafe("border" + preferences.getString("pack"+widgetId,preferences.getString("pack_def","")), value); // last selected per the pack
                editor.apply();
            }
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        transparencySeekBar.setIndicatorFormatter("%d%%");
        transparencySeekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(int value) {
                // Progress is transparency times 10, 0 to 2550, and the label shows opacity;
                // progress 550 displays 100 - 21 = 79%.
                return 100 - value * 100 / 2550;
            }
        });
        transparencySeekBar.setProgress(getTransparency()*10);
        transparencySeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (!fromUser) return;
                // Back to the stored 0 to 255 transparency scale.
                value=value/10;
                updateIconPreview(null,value);
                SafeEditor editor=preferences.edit();
                editor.putIntSafe("transparency" + widgetId, value);
                editor.putIntSafe("transparency" + preferences.getString("pack" + widgetId,preferences.getString("pack_def","")), value);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });
        iconPreview = findViewById(R.id.icon);
        previewIndex=previewPackages.length-1;
        // Each tap shows the next lower preview candidate, wrapping to the last entry after index
        // 0.
        iconPreview.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BubbleHelper.playSound(appContext,preferences.getInt("click",0));
                previewIndex--;
                if(previewIndex<0) previewIndex=previewPackages.length-1;
                updateIconPreview(null,null);
            }
        } );
        // Both values set, so the preview searches for an installed app and applies the saved
        // padding and transparency.
        updateIconPreview(getBorderWidth(iconCircleSize),getTransparency());
    }

    @Override
    public void onDestroy() {
        if(loadTask!=null) {loadTask.cancel(true);}
        if(appsAdapter!=null) appsAdapter.cancel2();
        super.onDestroy();
    }

    protected List<String> getIconPackApps() {
        return null;
    }

    @Override
    protected void onPause() {
        // Pushes a widget refresh on pause when something changed and the widget id is below
        // 99999; premium users pass the negated id.
        if(configChanged &&widgetId <99999) {
            try {
                new MyAppsWidgetProvider().onUpdate(appContext, AppWidgetManager.getInstance(getApplication()), (premiumFlags&1)>0?new int[] {-widgetId}:null);
                notifyConfigChanged(false);
                showLooksOkSetup();
            } catch(Exception e) {e.printStackTrace();}
        }
        BubbleHelper.startInstallWatcher(appContext, preferences);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The seek bars exist only outside single mode; values are reloaded in case another screen
        // changed them.
        if(!isSingleMode()) {
            transparencySeekBar.setProgress(getTransparency() * 10);
            borderSeekBar.setProgress(getBorderWidth(iconCircleSize));
        }
        if(LauncherConstants.isAndroid8Plus) {
            updateAddNewCheckBox();
        }
        super.onResume();
    }

    @Override
    protected void clearBubbleData() {
        try {
            // Any failure, such as nothing opened for editing yet, is only logged.
            selectedInfo.priority = 0;
            contentView.setBackgroundColor(Color.TRANSPARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void showCategorySpinner() {
        totalCategories = categorySpinner.setItems(getResources().getStringArray(R.array.play_categories));
        selectedCategoryName =preferences.getString("categ" + widgetId,allCategoriesName);
        // A stored name containing any digit is treated as the old format and reset to all
        // categories.
        for(int i=0;i<10;i++) {
            if(selectedCategoryName.contains(""+i)) { //older category
                SafeEditor editor=preferences.edit();
                selectedCategoryName=allCategoriesName;
                editor.putStringSafe("categ"+widgetId,selectedCategoryName);
                editor.apply();
                break;
            }
        }
        super.showCategorySpinner();
        categorySpinner.setSelection(selectedCategoryName);
        // All categories counts as selected when every spinner item is ticked or the stored name
        // equals the all-categories name.
        allSelected=categorySpinner.getSelectedIndicies().size()==totalCategories||selectedCategoryName.equals(allCategoriesName);
    }

    @Override
    public void onBackPressed() {
        try {
            // Back during a recent category or non-default load cancels it and reloads the default
            // full list instead of leaving.
            if (loadTask != null && !loadTask.isCancelled() && System.currentTimeMillis() - lastClickTime < 10 * 1000) {
                if(!allSelected||selectedCategory!=0) {
                    loadTask.cancel(true);
                    if (orphanSpinner != null) {
                        selectedCategory = 0;
                        orphanSpinner.setSelection(0);
                    }
                    resetCategorySpinner();
                    scheduleFilter(100);
                    return;
                }
            } else if (addItemsTask != null && !addItemsTask.isCancelled()) {
                addItemsTask.cancel(true);
                return;
            }
        } catch (Exception e) {

        }
        if(appsAdapter!=null) appsAdapter.cancel2();
        super.onBackPressed();
    }

}
