/*
 * Loads an icon pack installed as a separate app and uses it to draw icons into ImageViews. The
 * loader reads the pack's appfilter and drawable XML, from a compiled resource or from assets. It
 * either collects every drawable the pack lists for a picker grid, or finds the drawable that
 * matches one activity. Both modes also collect mask, back and upon image names and a scale
 * factor. loadIcon then builds the picture: the pack's own icon if one matches, otherwise the
 * app's icon or a reference icon, optionally run through the pack's shader script, then masked and
 * layered between a back and an upon image. The Resources field is reset on every load, so init,
 * refresh or loadIconsFor must run before the methods that resolve drawable names.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.WearSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import top.defaults.drawabletoolbox.DrawableBuilder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconPackLoader2 {
    /**
     * Resources of the loaded pack app. loadIconsFor sets it to null first and only assigns it
     * once the pack is found, so a failed load leaves it null.
     */
    Resources resources;
    public PackageManager packageManager;

    /**
     * Drawable ids collected for the picker grid when a load runs with no activity. A leading -1
     * entry stands for the reference icon. drawableNames runs parallel to it while keepNames is
     * set.
     */
    public LinkedList<Integer> drawableIds = null;
    public LinkedList<String> drawableNames = null;
    public boolean hasMoreIcons = true;
    boolean keepNames = true;

    /**
     * Text typed to narrow the grid. init turns it into the two case-insensitive patterns below.
     */
    public String componentFilter = null;
    private Pattern componentPattern, packagePattern;
    /**
     * Pack whose XML was last parsed. refresh compares it with iconPack to skip a reload.
     */
    String loadedPackage = null;
    /**
     * Index into the mask, back and upon lists chosen in the picker dialog. At -1 each icon picks
     * its decorations at random.
     */
    public int selectedIndex = -1;

    /**
     * The shader script is looked up once per instance. shaderLoaded becomes true even when the
     * pack has no shader, so the lookup is not repeated.
     */
    private ScriptFilter.ScriptState shaderInfo=null;
    private boolean shaderLoaded=false;
    private String iconRef;
    /**
     * Only the alpha byte of tintColor is tested. A value with zero alpha, such as the default 1,
     * hides the colour checkbox and the OK button in the picker.
     */
    public int maxIcons, tintColor=1;
    /**
     * Ratio of icon size to bubble size, read from the pack's scale element. It is reset to 1 on
     * each load.
     */
    float iconScale=1;

    public List<String> iconMasks, iconBacks, iconUpons;
    private String iconPack;
    Context context;
    /**
     * Selects the preference key "pack"+packIndex that names this loader's pack.
     */
    int packIndex;
    SafePrefs prefs;

    public IconPackLoader2(Context context) {
        this(context, 2147483549);
    }

    /**
     * Picks the pack name from preferences. The key "pack"+index wins, then "pack_def". No
     * resources are loaded here.
     */
    public IconPackLoader2(Context context, int packIndex) {
        this.context=context;
        this.packIndex=packIndex;
        prefs=SafePrefs.ofDefault(context);
        packageManager=this.context.getPackageManager();
        iconMasks=new LinkedList<>();
        iconBacks=new LinkedList<>();
        iconUpons=new LinkedList<>();
        // special pack index: use the shared selected pack instead of a stored one
        if (this.packIndex==2147483549){
            iconPack=IconPackLoader.selectedPackage;
        }else if (prefs.contains("pack"+this.packIndex)){
            iconPack=prefs.getString("pack"+this.packIndex,null);
        } else {
            iconPack=prefs.getString("pack_def",null);
        }
    }

    /**
     * Collects the values of attributes named img, img0, img1 and so on, stopping at the first
     * missing name once something was found. While nothing is found it keeps probing up to index
     * attributeCount+5. Example: a tag with only img1 and img2 reads img (missing), img0
     * (missing), img1, img2, then stops at the missing img3. A tag with two unrelated attributes
     * probes img and img0 through img8, then returns an empty list.
     */
    private List<String> readImageList(XmlPullParser parser) {
        List<String> result=new LinkedList<>();
        int count=-1;
        String item;
        while ((item=parser.getAttributeValue(null,"img"+(count<0?"":count)))!=null ||
                (result.isEmpty() && count<=parser.getAttributeCount()+5))
        {
            if (item!=null)result.add(item);
            count++;
        }
        return result;
    }

    /**
     * Closes a stream and ignores a null stream or any IOException from closing.
     */
    private static void closeStream(InputStream stream){
        if (stream==null)return;
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Parses one pack XML file in one of two modes. With an activity it returns the id of an exact
     * match, else the last partial match, else 0; it returns 1 when the activity has neither a
     * name nor a package. With info null it appends each resolvable, unfiltered drawable to
     * drawableIds. Both modes replace the decoration lists and the scale when those tags appear.
     * The file comes from a compiled xml resource of the pack, else the asset file.xml, else
     * icons/res/xml/file.xml. If none opens, the method returns 0.
     */
    private int loadIconFromXml(ResolveInfo info, XmlResourceParser xpp,String file){
        boolean home=false;
        int bestId=0, thisId=0, id=resources.getIdentifier(file, "xml", iconPack);
        XmlPullParser parser;
        InputStream inputStream= null;
        // id 0 means the pack has no compiled XML of this name, so a plain pull parser is built
        // over the asset stream instead.
        if(id==0){
            try {
                try {
                    inputStream=resources.getAssets().open(file+".xml");
                } catch (IOException ignored) {
                    inputStream=resources.getAssets().open("icons/res/xml/"+file+".xml");
                }
                XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                xmlFactoryObject.setNamespaceAware(true);
                parser=xmlFactoryObject.newPullParser();
                parser.setInput(inputStream,"utf-8");
            } catch (Exception e) {
                e.printStackTrace();
                closeStream(inputStream);
                return 0;
            }
        }else{
            xpp=resources.getXml(id);
            parser=xpp;
        }
        // Start time for throttling progress updates in list mode.
        long time=System.currentTimeMillis();
        try {
            // refresh passes exactly such an empty ResolveInfo. In that case no item is matched,
            // but the decoration tags and the scale are still read.
            if (info!=null &&  info.activityInfo.name==null && info.activityInfo.packageName==null)
                home=true;
            // The package name is split at its first colon. Part 0 is the package to look for, and
            // part 1 must end the component string for an exact match.
            String[] parts = null;
            if (info!=null && info.activityInfo.packageName!=null) {
                parts = info.activityInfo.packageName.split(":", 2);
            }
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                // Cancelling the grid's load task ends parsing early. Everything collected so far
                // is kept.
                if (loadTask!=null && loadTask.isCancelled())break;
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    // items are no longer matched once an exact match was found
                    if (parser.getName().equalsIgnoreCase("item") && !home && bestId==0) {
                        String component = parser.getAttributeValue(null, "component");
                        String drawable = parser.getAttributeValue(null, "drawable");
                        if (drawable != null) {
                            if (info != null) {
                                // An item without a component matches on its drawable name. The
                                // name must start with the package name minus its last character,
                                // and exact equality makes it the best match. Example: for package
                                // com.foo the prefix is com.fo, so com.food is a partial match and
                                // com.foo is exact.
                                if (component == null) {
                                    if (info.activityInfo.packageName != null && info.activityInfo.packageName.length() > 1 && drawable.startsWith(info.activityInfo.packageName.substring(0, info.activityInfo.packageName.length() - 1))) {
                                        thisId = resources.getIdentifier(drawable, "drawable", iconPack);
                                        if (drawable.equals(info.activityInfo.packageName))bestId = thisId;
                                    }
                                } else if (info.activityInfo != null)
                                    if (info.activityInfo.name != null && component.startsWith("ComponentInfo{" + info.activityInfo.packageName + "/")) {
                                        thisId = resources.getIdentifier(drawable, "drawable", iconPack);
                                        if (component.endsWith("/" + info.activityInfo.name + "}"))
                                            bestId = thisId;
                                    } else if (info.activityInfo.name == null && component.startsWith("ComponentInfo{" + parts[0] + "/")) {
                                        thisId = resources.getIdentifier(drawable, "drawable", iconPack);
                                        if (parts.length > 1 && component.endsWith(parts[1]))
                                            bestId = thisId;
                                    }
                            } else {
                                // List mode. Items whose drawable does not resolve in the pack are
                                // dropped.
                                id = resources.getIdentifier(drawable, "drawable", iconPack);
                                if (id != 0) {
                                    // Duplicates are detected by id, so a drawable used by several
                                    // items appears once in the grid.
                                    if (!drawableIds.contains(id)) {
                                        boolean skip = false;
                                        // With a filter, an item stays when its drawable name
                                        // contains the filter text. Otherwise it stays only when
                                        // its component matches componentPattern, and an item with
                                        // no component is skipped.
                                        if (componentFilter != null && packagePattern != null && packagePattern.matcher(drawable) != null && !packagePattern.matcher(drawable).matches()) {
                                            //do the skip for component/package mismatch
                                            if (component == null) skip = true;
                                            else if (componentPattern != null && !componentPattern.matcher(component).matches())
                                                skip = true;
                                        }
                                        if (!skip) {
                                            drawableIds.add(id);
                                            if (keepNames) drawableNames.add(component != null ? component : drawable);
                                            // maxIcons is decremented after the test, so with
                                            // maxIcons 3 the flag drops on the fourth added icon.
                                            // Icons are still added after that.
                                            if (maxIcons--<1) {
                                                hasMoreIcons = false;
                                            }
                                            if (componentFilter != null && loadTask != null) {
                                                //limit update rate
                                                long time2 = System.currentTimeMillis();
                                                // The pause between progress updates is 100 ms per
                                                // collected icon, clamped to 2 to 9 seconds.
                                                // Example: 50 icons gives 5000 ms, and 5 icons gives
                                                // 2000 ms.
                                                if (time2 - time > Math.min(9000, Math.max(2000, drawableIds.size() * 100))) {
                                                    loadTask.publishProgressUpdate();
                                                    time = time2;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (parser.getName().equalsIgnoreCase("iconmask")) {
                        // Each decoration tag replaces its list, so a later tag of the same kind
                        // wins.
                        iconMasks=readImageList(parser);
                    } else if (parser.getName().equalsIgnoreCase("iconupon")){
                        iconUpons=readImageList(parser);
                    } else if (parser.getName().equalsIgnoreCase("iconback")){
                        iconBacks=readImageList(parser);
                    } else if (parser.getName().equalsIgnoreCase("scale")) {
                        try {
                            // A factor that is not a number leaves the current scale unchanged.
                            iconScale=Float.parseFloat(parser.getAttributeValue(null, "factor"));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
                parser.next();
            }
            if(xpp!=null)xpp.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            closeStream(inputStream);
        }
        // Priority is home result 1, then the exact match, then the last partial match, then 0.
        if (home)return 1;
        if (bestId!=0)return bestId;
        else if (thisId!=0)return thisId;
        return 0;
    }

    /**
     * Reloads only when the selected pack differs from the one last parsed. The empty ResolveInfo
     * takes the home path, which loads resources, decoration lists and scale but leaves
     * drawableIds untouched.
     */
    public void refresh() {
        if (iconPack!=null && !iconPack.equals(loadedPackage)){
            ResolveInfo info=new ResolveInfo();
            info.activityInfo=new ActivityInfo();
            loadIconsFor(info);
        }
    }

    /**
     * With info null this builds the grid list from scratch. With an activity it looks up that
     * activity's icon and returns its id, 1, or 0.
     */
    int loadIconsFor(ResolveInfo info) {
        resources = null;
        if (info==null) {
            drawableIds = new LinkedList<>();
            if (keepNames) {
                drawableNames = new LinkedList<>();
            }
            // A reference icon takes grid position 0 through the -1 placeholder. showIconAt
            // recognises that position and loads the icon itself.
            if (iconRef!=null){
                drawableIds.add(-1);
                if (keepNames) drawableNames.add(null);
                hasMoreIcons = false;
            }
        }
        if(iconPack==null){
            return 0;
        }
        // Recorded before the resources lookup, so refresh does not retry a pack that is not
        // installed.
        loadedPackage=iconPack;
        // The decoration lists and scale are cleared before parsing so values from a previous pack
        // do not carry over.
        iconMasks=new LinkedList<>();
        iconBacks=new LinkedList<>();
        iconUpons=new LinkedList<>();
        iconScale=1;
        try {
            resources = packageManager.getResourcesForApplication(iconPack);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
        if (info!=null) {
            // The drawable file is tried only when appfilter gave nothing and the activity has a
            // package name.
            int found=loadIconFromXml(info,null,"appfilter");
            if (found==0 && info.activityInfo!=null && info.activityInfo.packageName!=null)
                found=loadIconFromXml(info,null,"drawable");
            return found;
        } else{
            // List mode parses both files into the same list. Only the second call's result is
            // returned.
            loadIconFromXml(null,null,"appfilter");
            return loadIconFromXml(null,null,"drawable");
        }
    }

    /**
     * Prepares a full grid load. The pack name is reread from preferences, "pack"+index and then
     * "pack_def", even for the special index.
     */
    public void init(int maxIcons, String componentFilter, final BubbleEditDialog.IconGridAdapter.IconLoadTask loadTask, String iconRef) {
        iconPack=prefs.getString("pack"+packIndex, prefs.getString("pack_def",null));
        this.componentFilter=componentFilter;
        if (componentFilter!=null) {
            // Only dots and braces are escaped. A filter that still fails to compile prints the
            // error, and the pattern keeps its previous value.
            String filter=componentFilter.replace(".", "\\.").replace("{", "\\{").replace("}", "\\}");
            try {
                componentPattern = Pattern.compile("componentinfo.*(" + filter + ").*", Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                e.printStackTrace();
            }
            try {
                packagePattern = Pattern.compile(".*(" + filter + ").*", Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                e.printStackTrace();
            }
        }
        this.iconRef=iconRef;
        // The icon budget shrinks with filter length. Example: 100 with the filter "abc" gives
        // 100/(3*3+2) = 9. Without a filter it stays 100.
        this.maxIcons=maxIcons/(componentFilter==null?1:(componentFilter.length()*3+2));
        this.loadTask=loadTask;
        loadIconsFor(null);
        // The flag is cleared after every full load, whatever the count reached.
        hasMoreIcons=false;
    }

    /**
     * Returns the longest of the back, mask and upon lists. Ties go to backs, then masks, because
     * only a strictly longer list replaces the current choice. The list object itself is returned,
     * so changes to it reach the field.
     */
    public List<String> getBestIconList() {
        int lastSize=iconBacks.size();
        List<String> result=iconBacks;
        if (iconMasks.size()>lastSize){
            lastSize=iconMasks.size();
            result=iconMasks;
        }
        if (iconUpons.size()>lastSize){
            result=iconUpons;
        }
        return result;
    }

    /**
     * Always reads from the pack's resources, which must already be loaded.
     */
    Drawable getDrawableById(int id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return resources.getDrawable(id);
        } else {
            return ResourcesCompat.getDrawable(resources, id, null);
        }
    }
    public String getIconPack(){
        return iconPack;
    }

    /**
     * Draws random indexes until one names a drawable in the pack. Names that do not resolve are
     * removed from the given list in place, which shortens the shared decoration lists and shifts
     * later indexes. Returns -1 once the list is empty.
     */
    public int pickRandomIndex(List<String> icons) {
        int id=0,testId=-1;
        while(id==0){
            if(icons.isEmpty())return -1;
            testId=(int)(Math.random()*icons.size());
            id = resources.getIdentifier(icons.get(testId), "drawable", iconPack);
            if (id==0)icons.remove(testId);
        }
        return testId;
    }

    /**
     * Shows a dialog with a grid of the longest decoration list and, when tintColor has alpha, a
     * colour checkbox. An icon click records its list index in selectedIndex. With a colour the OK
     * button then runs the callback; without one the click itself runs it and closes the dialog.
     * In both paths an unchecked box resets tintColor to 1 first.
     */
    public void showPickerDialog(final Runnable callback) {
        final List<String> icons=getBestIconList();
        final LinearLayout layout=new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int spacing=context.getResources().getDimensionPixelSize(R.dimen.dialog_spacing);
        layout.setPadding(spacing,spacing,spacing,spacing);
        layout.setGravity(Gravity.CENTER);

        // Any failure to read the pack's label leaves the title as the options text alone.
        String pack=null;
        try {
            pack=packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(iconPack,0)).toString();
        } catch (Exception ignored) {
        }
        if (pack==null)pack="";
        else pack+=" ";

        String title=pack+context.getString(R.string.v964_options);

        AlertDialog.Builder builder= new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null);
        final CheckBox checkBox=new CheckBox(context);
        final AlertDialog dlg;
        if ((tintColor&0xff000000)!=0){
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!checkBox.isChecked()){
                                tintColor=1;
                            }
                            callback.run();
                                    dialog.dismiss();
                        }
                    });
        }
        dlg=builder.show();

        Resources res=context.getResources();
        // In landscape the dialog is widened to full width to fit the eight-column grid.
        final boolean landscape=(res.getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE);
        if(landscape){
            dlg.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);
        }

        final View.OnClickListener listener;
        View.OnClickListener iconClick = listener=new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The previous selection's background is restored by view id, which is the
                    // list index. A lookup that fails is ignored.
                    if (selectedIndex>-1){
                        try {
                            layout.findViewById(selectedIndex).setBackgroundResource(R.drawable.ripple);
                        } catch (Exception ignored) {

                        }

                    }
                    v.setBackgroundResource(R.color.accentColor);
                    selectedIndex=v.getId();
                    if ((tintColor&0xff000000)==0){
                        if (!checkBox.isChecked()){
                            tintColor=1;
                        }
                        callback.run();
                        dlg.dismiss();
                    }
                }
            };

        // The grid is shown only when there is a real choice. Icons that do not resolve are
        // skipped without using up a grid slot; each id is the icon's index in the list.
        if (icons.size()>1) {
            // Icons take two thirds of the screen width divided by the column count. Example: 1080
            // px wide in portrait gives 1080*2/(4*3) = 180 px.
            int count=0,index=-1,gridSize=landscape?8:4;
            int iconSize=res.getDisplayMetrics().widthPixels*2/(gridSize*3);
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(iconSize,iconSize);
            LinearLayout line=null;
            for(String iconName:icons){
                index++;
                if (count%gridSize==0){
                    line=new LinearLayout(context);
                    line.setGravity(Gravity.CENTER);
                    line.setOrientation(LinearLayout.HORIZONTAL);
                    layout.addView(line);
                }
                ImageView imageView=new ImageView(context);
                int id = resources.getIdentifier(iconName, "drawable", iconPack);
                if (id != 0){
                    imageView.setImageDrawable(getDrawableById(id));
                    imageView.setId(index);
                    imageView.setBackgroundResource(R.drawable.ripple);
                    imageView.setOnClickListener(iconClick);
                    imageView.setLayoutParams(params);
                    line.addView(imageView);
                    count++;
                }
            }
        }else if ((tintColor&0xff000000)!=0){
            // With one icon or none there is nothing to choose, so the colour option is
            // pre-checked.
            checkBox.setChecked(true);
        }
        if ((tintColor&0xff000000)!=0) {
            // A swatch of the current tint, twice as wide as it is high, is drawn at the
            // checkbox's end.
            int sizeEm=res.getDimensionPixelSize(R.dimen.color_box_height2);
            DrawableBuilder colorBox=new DrawableBuilder();
            colorBox.rectangle();
            colorBox.solidColor(tintColor);
            colorBox.strokeColor(res.getColor(R.color.black_icon));
            colorBox.strokeWidth(res.getDimensionPixelSize(R.dimen.hollow_line));
            Drawable d=colorBox.build();
            d.setBounds(0,0,sizeEm*2,sizeEm);
            checkBox.setCompoundDrawables(null,null,d, null);
            checkBox.setText(R.string.v977_use_clock_background_color);
            checkBox.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            layout.addView(checkBox);
        }
    }

    /**
     * True when the list is null, empty, or none of its names resolves in the pack. It stops at
     * the first name that resolves.
     */
    public boolean allMissing(List<String> list) {
        if (list==null)return true;
        if (list.isEmpty())return true;
        for (String iconId:list) {
            if (resources.getIdentifier(iconId,"drawable",iconPack)!=0)
                return false;
        }
        return true;
    }

    /**
     * Copies and fields saved by loadIcon so the density it raises can be undone later.
     */
    Configuration originalConfig=null, appConfig=null;
    DisplayMetrics originalMetrics=null, appMetrics=null;
    int originalDensityDpi=0;
    float originalDensity=0;
    Resources appResources=null;

    /**
     * Puts back the pack resources' density that loadIcon raised. The metrics object is the one
     * taken from resources, so its fields are restored in place before updateConfiguration.
     */
    public void restoreDisplayMetrics(){
        if (resources!=null && originalConfig!=null && originalMetrics!=null) {
            originalMetrics.densityDpi=originalDensityDpi;
            originalMetrics.density=originalDensity;
            resources.updateConfiguration(originalConfig, originalMetrics);
        }
    }

    /**
     * Uses the package's launcher activity. A package without one leaves the view unchanged.
     */
    public void loadForPackage(ImageView view, String packageName) {
        Intent launchIntent=packageManager.getLaunchIntentForPackage(packageName);
        if (launchIntent==null)return;
        loadForActivity(view,packageManager.resolveActivity(launchIntent,0));
    }

    public boolean loadDefault(ImageView view){
        // A tint of 0 is passed as 1, so the call avoids the 0 case in loadIcon, which shrinks the
        // icon and drops the back image.
        return loadIcon(view,null,tintColor==0?1:tintColor);
    }
    public boolean loadWithColor(ImageView view, int clockColor){
        return loadIcon(view,null,clockColor);
    }
    public boolean loadForActivity(ImageView view, ResolveInfo info){
        return loadIcon(view,info,null);
    }
    /**
     * Returns true when the pack supplied the activity's own icon, or when a reference icon (info
     * null) was composed with decorations. Otherwise it returns false, including when the app's
     * icon is shown undecorated.
     */
    public boolean loadIcon(ImageView view, ResolveInfo info, Integer tintOrClockColor){
        // Density used when drawables are loaded in high_res mode.
        int saveThatMemory= Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR1?DisplayMetrics.DENSITY_XXXHIGH:DisplayMetrics.DENSITY_XXHIGH;
        // For an activity, loadIconsFor matches it in the pack. refresh then loads decorations
        // only if the pack changed since the last parse.
        int ret = info==null?0:loadIconsFor(info);
        refresh();
        if (resources!=null && info!=null){
            // In high_res mode the pack's density is raised so its drawables decode larger. The
            // originals are saved in fields but not restored here; restoreDisplayMetrics does
            // that.
            if (prefs.getBoolean("high_res",true)) {
                try {
                    Configuration config=resources.getConfiguration();
                    originalConfig=new Configuration(config);
                    if (Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN) {
                        config.densityDpi = saveThatMemory;
                    }
                    DisplayMetrics metrics=resources.getDisplayMetrics();
                    originalMetrics=metrics;
                    originalDensityDpi=metrics.densityDpi;
                    originalDensity=metrics.density;
                    metrics.densityDpi=saveThatMemory;
                    metrics.density=4;
                    resources.updateConfiguration(config, metrics);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                if (ret>0){
                    view.setImageDrawable(getDrawableById(ret));
                    return true;
                }else if (info.activityInfo.name != null) {
                    // Fallback name built from the activity class, lowercased with dots turned
                    // into underscores. Example: com.foo.Main becomes com_foo_main.
                    int id = resources.getIdentifier(info.activityInfo.name.toLowerCase().replace(".", "_"), "drawable", iconPack);
                    if (id != 0) {
                        view.setImageDrawable(getDrawableById(id));
                        return true;
                    }
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        Drawable drawable=null;
        // ret is reused to hold the app's original densityDpi. Zero means there is nothing to
        // restore below.
        ret=0;
        float tmp=0;
        if (info!=null && info.activityInfo.name!=null) {
            if (prefs.getBoolean("high_res", true)) {
                try {
                    // The app's own icon is loaded through its resources at the raised density.
                    // Any failure falls back to the normal activity icon.
                    appResources = packageManager.getResourcesForApplication(info.activityInfo.packageName);
                    Configuration config = appResources.getConfiguration();
                    appConfig = new Configuration(config);
                    if (Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN) {
                        config.densityDpi = saveThatMemory;
                    }
                    DisplayMetrics metrics = appResources.getDisplayMetrics();
                    appMetrics = metrics;
                    ret = metrics.densityDpi;
                    tmp = metrics.density;
                    metrics.densityDpi = saveThatMemory;
                    metrics.density = 4;
                    appResources.updateConfiguration(config, metrics);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                        drawable=appResources.getDrawable(info.activityInfo.getIconResource());
                    } else {
                        drawable=ResourcesCompat.getDrawable(appResources, info.activityInfo.getIconResource(), null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    drawable=info.activityInfo.loadIcon(packageManager);
                }
            }else{
                drawable=info.activityInfo.loadIcon(packageManager);
            }
        }else{
            // With no activity the reference icon is used: a provider content URI is decoded from
            // a stream, "0" gives no drawable, and any other value is parsed as a resource id of
            // this app. A null reference or any failure returns false and leaves the view
            // unchanged.
            try {
                if (iconRef.startsWith("content://dyna.logix.bookmarkbubbles.provider/")){
                    InputStream stream=context.getContentResolver().openInputStream(Uri.parse(iconRef));
                    try {
                        drawable= Drawable.createFromStream(stream,iconRef);
                    } finally {
                        closeStream(stream);
                    }
                }else if (!iconRef.equals("0")){
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                        drawable=context.getResources().getDrawable(Integer.parseInt(iconRef));
                    } else {
                        drawable=ResourcesCompat.getDrawable(context.getResources(), Integer.parseInt(iconRef), null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        if (drawable != null) {
            try {
                // On first use the pack's shader XML is parsed with room for this bitmap's pixel
                // count. Later icons reuse the script and reparse it only when a bigger bitmap
                // exceeds its capacity. Any exception leaves the drawable unfiltered.
                if (!shaderLoaded){
                    shaderLoaded=true;
                    int id=resources.getIdentifier("shader", "xml", iconPack);
                    Bitmap bmp=WearSync.toBitmap(drawable);
                    if (id!=0){
                        XmlResourceParser parser=resources.getXml(id);
                        shaderInfo=ScriptFilter.parseScript(parser,bmp.getWidth()*bmp.getHeight());
                        if(shaderInfo!=null)drawable=ScriptFilter.applyScript(drawable, shaderInfo, bmp);
                    }
                    // The temporary bitmap is recycled unless the result is a BitmapDrawable,
                    // which may still use it.
                    if (!(drawable instanceof BitmapDrawable))bmp.recycle();
                }else if(shaderInfo!=null){
                    Bitmap bmp=WearSync.toBitmap(drawable);
                    int size=bmp.getWidth()*bmp.getHeight();
                    if (shaderInfo.capacity<size){
                        int id=resources.getIdentifier("shader", "xml", iconPack);
                        XmlResourceParser parser=resources.getXml(id);
                        shaderInfo=ScriptFilter.parseScript(parser,size);
                    }
                    drawable=ScriptFilter.applyScript(drawable, shaderInfo, bmp);
                    if (!(drawable instanceof BitmapDrawable))bmp.recycle();
                }
            } catch (Exception ignored) {
            }
        }
        // Restores the app's density using the values saved above.
        if(appResources!=null && ret!=0){
            appMetrics.densityDpi=ret;
            appMetrics.density=tmp;
            appResources.updateConfiguration(appConfig,appMetrics);
        }
        // Decorations are composed only when the pack defined at least one mask, back or upon
        // image.
        if (iconPack!=null && (iconMasks.size()!=0 || iconBacks.size()!=0 || iconUpons.size()!=0)) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View iconOverlay = inflater.inflate(R.layout.composite_icon, null);
            ImageView bubble = (ImageView) iconOverlay.findViewById(R.id.bubble);
            ImageView icon = (ImageView) iconOverlay.findViewById(R.id.icon);
            ImageView front = (ImageView) iconOverlay.findViewById(R.id.front);
            icon.setImageDrawable(drawable);
            // A chosen picker index is used for each list that is long enough. The others fall
            // back to a random pick.
            ret=pickRandomIndex(iconMasks);
            int ret2=-1, ret3=-1;
            if (selectedIndex>=0){
                ret=iconMasks.size()>selectedIndex?selectedIndex:ret;
                ret2=iconBacks.size()>selectedIndex?selectedIndex:pickRandomIndex(iconBacks);
                ret3=iconUpons.size()>selectedIndex?selectedIndex:pickRandomIndex(iconUpons);
            }
            Bitmap mask=null;
            if (ret>-1){
                mask=BitmapFactory.decodeResource(resources,resources.getIdentifier(iconMasks.get(ret),"drawable", iconPack));
            }
            ViewGroup.LayoutParams bubbleLayout=bubble.getLayoutParams(), iconLayout=icon.getLayoutParams();
            // Icon edge is bubble height times the pack's scale, or 0.95 when the colour is 0.
            // Example: a 100 px bubble with scale 0.8 gives 80 px.
            iconLayout.width=iconLayout.height=Math.round(bubbleLayout.height*(tintOrClockColor!=null && tintOrClockColor==0?.95f:iconScale));
            icon.setLayoutParams(iconLayout);
            // The icon, on the fill colour when one is given, is rendered into a bubble-sized
            // bitmap. The mask is then drawn over it: DST_OUT removes pixels where the mask is
            // opaque, and DST_IN keeps only those, chosen when the back shares the mask's name or
            // the mask name contains "minus". A fresh overlay then shows the masked bitmap at
            // bubble size.
            if (mask!=null) {
                iconOverlay.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                        , View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                iconOverlay.layout((iconOverlay.getMeasuredWidth()-bubbleLayout.width)/2
                        ,(iconOverlay.getMeasuredHeight()-bubbleLayout.height)/2
                        ,iconOverlay.getMeasuredWidth()-(iconOverlay.getMeasuredWidth()-bubbleLayout.width)/2
                        ,iconOverlay.getMeasuredHeight()-(iconOverlay.getMeasuredHeight()-bubbleLayout.height)/2);
                Bitmap rendered = Bitmap.createBitmap(bubbleLayout.width,bubbleLayout.height, Bitmap.Config.ARGB_8888);
                if (tintOrClockColor!=null){
                    rendered.setHasAlpha(true);
                    rendered.eraseColor(tintOrClockColor);
                }
                Canvas canvas = new Canvas(rendered);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.FILTER_BITMAP_FLAG));
                iconOverlay.draw(canvas);
                rendered.setHasAlpha(true);
                PorterDuff.Mode mode= PorterDuff.Mode.DST_OUT;
                if (iconBacks.size()>ret && iconBacks.get(ret)!=null && (iconBacks.get(ret).equals(iconMasks.get(ret))
                        || iconMasks.get(ret).contains("minus"))){
                    mode= PorterDuff.Mode.DST_IN;
                }
                Paint paint=new Paint();
                paint.setXfermode(new PorterDuffXfermode(mode));
                canvas.drawBitmap(mask,null,new Rect(0,0,rendered.getWidth(),rendered.getHeight()),paint);
                mask.recycle();
                //draw what was rendered
                iconOverlay =inflater.inflate(R.layout.composite_icon,null);
                bubble= (ImageView) iconOverlay.findViewById(R.id.bubble);
                icon= (ImageView) iconOverlay.findViewById(R.id.icon);
                front=(ImageView) iconOverlay.findViewById(R.id.front);
                icon.setImageBitmap(rendered);
                icon.setLayoutParams(bubbleLayout);
            }
            // The back is skipped for colour 0. Its index is the picker's, else the mask's when
            // both lists are the same length, else random.
            if (tintOrClockColor==null || tintOrClockColor!=0)ret2=pickBrightestIcon(bubble, iconBacks, ret2>-1?ret2:(iconBacks.size()==iconMasks.size()?ret:-1));
            // With a colour the upon image is cleared. Otherwise its index is the picker's, else
            // the mask's when the lengths match, else the back's when those lengths match, else
            // random.
            if (tintOrClockColor!=null) {
                front.setImageDrawable(null);
            }else{
                pickBrightestIcon(front, iconUpons, ret3>-1?ret3:(iconUpons.size()!=iconMasks.size()? iconUpons.size()!=iconBacks.size()?-1:ret2>-1?ret2:-1:ret));
            }
            iconOverlay.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    , View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            iconOverlay.layout(0,0
                    ,iconOverlay.getMeasuredWidth()
                    ,iconOverlay.getMeasuredHeight());
            // The whole overlay is flattened into one bitmap at its measured size.
            Bitmap rendered = Bitmap.createBitmap(iconOverlay.getMeasuredWidth(), iconOverlay.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(rendered);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.FILTER_BITMAP_FLAG));
            iconOverlay.draw(canvas);
            view.setImageBitmap(rendered);
            return info==null;
        }else{
            // Without decorations the raw drawable is shown. It may be null when the reference is
            // "0".
            view.setImageDrawable(drawable);
            return false;
        }
    }

    /**
     * Ignores positions beyond the list or a load without resources. The tag carries the
     * component, or else the drawable name, for the caller.
     */
    public void showIconAt(ImageView imageView, int pos) {
        if (resources!=null && drawableIds!=null && pos<drawableIds.size()) {
            try {
                // Position 0 is the reference-icon placeholder, which is drawn through loadIcon
                // instead of a pack id.
                if(pos==0 && iconRef!=null){
                    loadForActivity(imageView,null);
                    return;
                }
                imageView.setImageDrawable(getDrawableById(
                        drawableIds.get(pos)));
                if (keepNames && pos < drawableNames.size()) {
                    imageView.setTag(drawableNames.get(pos));
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public void setIconRef(String iconRef) {
        this.iconRef=iconRef;
    }

    public int pickIcon(ImageView imageView, List<String> backIcons) {
        return pickBrightestIcon(imageView,backIcons, -1);
    }
    /**
     * Shows one image from the list and returns its index, or clears the view and returns -2. A
     * single-item list always uses 0. pos -1, or pos beyond the list length, picks at random. pos
     * -3 picks the brightest image. Any other index is used as given.
     */
    public int pickBrightestIcon(ImageView imageView, List<String> backIcons, int pos) {
        try {
            int ret=pos;
            if (backIcons!=null && backIcons.size()>0){
                if (backIcons.size()==1){
                    ret=0;
                }else if(ret==-1 || ret>backIcons.size()){
                    // Random picks drop names that do not resolve from the list.
                    ret=pickRandomIndex(backIcons);
                }else if(ret==-3){
                    // Brightness is sampled only at each bitmap's centre pixel. Drawables that are
                    // not bitmaps throw and are skipped, and with no readable image index 0 is
                    // used.
                    ret=0;
                    int bright=0;
                    for (int i=0;i<backIcons.size();i++) {
                        int id = resources.getIdentifier(backIcons.get(i), "drawable", iconPack);
                        if (id==0)continue;
                        try {
                            Bitmap bmp = ((BitmapDrawable)
                                    getDrawableById(id))
                                    .getBitmap();
                            if (bmp==null)continue;
                            int h = bmp.getHeight();
                            int p = BubbleHelper.brightness(bmp.getPixel(bmp.getWidth() / 2, h / 2));
                            if (p>bright){
                                ret=i;
                                bright=p;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (ret>-1){
                    int id = resources.getIdentifier(backIcons.get(ret), "drawable", iconPack);
                    if (id != 0){
                        imageView.setImageDrawable(getDrawableById(id));
                        return ret;
                    }
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        imageView.setImageDrawable(null);
        return -2;
    }

    /**
     * Set by init. During list parsing it is checked for cancellation and receives throttled
     * progress updates.
     */
    BubbleEditDialog.IconGridAdapter.IconLoadTask loadTask =null;
}
