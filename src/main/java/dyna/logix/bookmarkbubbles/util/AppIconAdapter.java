/*
 * Feeds a grid with one square ImageView per ResolveInfo, taking icons from an icon-pack app when
 * one is chosen in preferences. The constructor starts an IconScanTask, which runs loadIcons in
 * the background to parse the pack's appfilter XML into iconIds, one drawable id per list
 * position. getView starts an IconLoadTask per cell that picks a pack drawable, the system icon or
 * a help icon, and sets it only if the view still shows that position. notifyDataSetInvalidated
 * cancels any running scan and starts a fresh one, so a new pack choice is picked up.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppIconAdapter extends BaseAdapter {
    private Context                   context;
	PackageManager					packageManager;
    private List<ResolveInfo>         resolveInfos;     
    private final AbsListView.LayoutParams layoutParams;
    private int iconPadding;
    SafePrefs   settings;    
    /**
     * The running scan; IconScanTask clears it when it finishes, and notifyDataSetInvalidated
     * polls it for null.
     */
    private IconScanTask loadTask=null;
    boolean loading;
    boolean loaded;
    int highlightColor;
    
    Resources resources;
    String packageName=null;
    private XmlPullParser parser=null;
    /**
     * Set by cancel2 to stop the appfilter loop in loadIcons.
     */
    private boolean cancelled=false;
    
    public AppIconAdapter(Context context, List<ResolveInfo> resolveInfos, int pi) { 
        this.context = context;
        this.resolveInfos = resolveInfos;
        packageManager = context.getPackageManager();
        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.icon_size);
        iconPadding = context.getResources().getDimensionPixelSize(R.dimen.icon_gap);
        packageIndex=pi;
        layoutParams = new AbsListView.LayoutParams(iconSize, iconSize);
        highlightColor = context.getResources().getColor(R.color.highlight);
        settings=new SafePrefs(PreferenceManager.getDefaultSharedPreferences(this.context));
        loadTask = new IconScanTask();
        loadTask.execute();
    }
    
    
    public void cancel2(){
        cancelled=true;
    }
    void loadIcons(){
        AsyncTask task=loadTask;
        resources=null;
        // Reads the pack chosen for this grid under the key "pack" plus packageIndex, falling back
        // to a second stored setting; with neither set, resources stays null and every cell uses
        // the system icon.
        packageName=settings.getString("pack"+packageIndex,settings.getString("",null));
        if(packageName==null)return;
        try {
            resources = packageManager.getResourcesForApplication(packageName);            
        } catch (PackageManager.NameNotFoundException e) {            
            e.printStackTrace();
            return;
        }
        
        XmlResourceParser xmlRes=null;     
        // getIdentifier returns 0 when the pack has no compiled xml/appfilter, so the asset
        // appfilter.xml is tried, then icons/res/xml/appfilter.xml, read by a namespace-aware pull
        // parser; if neither opens, the scan ends here.
        int res=resources.getIdentifier("appfilter", "xml", packageName);
        if(res==0){
            try{
                InputStream in;
                try{
                    in = resources.getAssets().open("appfilter.xml");
                }catch(IOException e){
                    in = resources.getAssets().open("icons/res/xml/appfilter.xml");
                }
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
                parser.setInput( in, "utf-8" );
            }catch(Exception ex){ ex.printStackTrace(); return; }
        }else{
            xmlRes = resources.getXml(res);       
            parser=xmlRes;
        }
        
         
        // Each position starts at -1, meaning no match yet; ciSrc holds the string that an item's
        // component attribute is compared to, e.g. activity pkg.Main of package pkg gives
        // ComponentInfo{pkg/pkg.Main}.
        iconIds=new int[resolveInfos.size()];
        int size=resolveInfos.size();
        String[] ciSrc=new String[size];
        int c=0;
        for(ResolveInfo rInfo: resolveInfos){
            if (rInfo.activityInfo.packageName == null || rInfo.activityInfo.name == null ) { 
                ciSrc[c]=null;
            }else{
                ciSrc[c]="ComponentInfo{"+rInfo.activityInfo.packageName+"/"+rInfo.activityInfo.name+"}";
            }
            iconIds[c]=-1;
            c++;
        }
        try{
            // Parsing stops at the end of the document, when the scan task captured at the start
            // is cancelled, or after cancel2.
            while(parser.getEventType()!=XmlPullParser.END_DOCUMENT && task!=null && !task.isCancelled()  && !cancelled){            
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("item")) {
                        String ciSrc2 = parser.getAttributeValue(null, "component");
                        String icon = parser.getAttributeValue(null, "drawable");
                        if(icon != null && ciSrc2!=null){
                            for(c=0; c<size; c++){
                                // Matched positions are skipped and the inner loop breaks after
                                // one hit, so each item fills at most one position and the first
                                // item for a component wins. A drawable name the pack lacks stores
                                // 0; IconLoadTask then fails on it and falls back to the system
                                // icon.
                                if(iconIds[c]!=-1)continue;
                                if(ciSrc2.equals(ciSrc[c])){
                                    iconIds[c]=resources.getIdentifier(icon, "drawable", packageName);
                                    break;
                                }
                            }
                        }
                    } 
                }
                parser.next();
            } 
            // Only the compiled resource parser is closed here.
            if(xmlRes!=null)xmlRes.close(); 
        }catch(Exception ex){ ex.printStackTrace(); }
    }
    int[] iconIds;
    
    
    int packageIndex;
    public class IconLoadTask extends AsyncTask<Void, Void, Void> { 
        ImageView imageView;
        int position; 
        Drawable icon=null;
        CharSequence label;
        boolean highlighted=false;
        public IconLoadTask(ImageView imageView, int position){
            this.imageView=imageView;
            this.position=position;
            // A recycled view may still carry an earlier task in its tag; cancelling it keeps that
            // load from working for the old position, and the tag now marks this task as pending.
            if(imageView.getTag()!=null)((IconLoadTask)imageView.getTag()).cancel(true);
            imageView.setTag(this);
        }       
        
        @Override
        protected Void doInBackground(Void... arg0) {
            if (isCancelled()) return null;
             
            ResolveInfo res=resolveInfos.get(position);
            // An entry whose priority is exactly 71 gets the highlight background in
            // onPostExecute.
            highlighted=res.priority==71;
            // The label is the activity's unlocalized label, else the ResolveInfo's, else one
            // loaded through the package manager.
            label = res.activityInfo.nonLocalizedLabel;
            if(label==null)label = res.nonLocalizedLabel;            
            if(label==null)label = res.loadLabel(packageManager);
            // Icon order: the pack drawable matched by the appfilter; or, with no parser, a
            // drawable named after the activity class; then the system icon; then the help
            // drawable if loading that throws.
            if(resources!=null){
                if(parser!=null){
                    try{
                        if(iconIds[position]!=-1){
                            icon=resources.getDrawable(iconIds[position]);
                            return null;
                        }
                    }catch(Exception ex){}
                }else{
                    // icon packs without an appfilter name drawables after the activity class
                    int id=resources.getIdentifier(res.activityInfo.name.toLowerCase().replace(".", "_"), "drawable", packageName);
                    if(id!=0){
                        icon=resources.getDrawable(id);
                        return null;
                    }
                }
            }
            try{
                icon = res.loadIcon(packageManager);
                return null;
            }catch(Throwable t){}
            icon = context.getResources().getDrawable(R.drawable.m_help);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // getView sets the view id to its position, so a view recycled for another position
            // ignores this result.
            if(icon!=null && imageView.getId()==position){
                imageView.setImageDrawable(icon);
                imageView.setContentDescription(label);
                imageView.setBackgroundColor(highlighted?highlightColor:0);
                imageView.setTag(null);                
            }
            super.onPostExecute(result);
        }
        
        
    }
    
    public class IconScanTask extends AsyncTask<Void, Void, Void> { 
        @Override
        protected Void doInBackground(Void... arg0) {
            loadIcons();
            loading=false;
            loaded=true;
            // Clears loadTask only if no newer scan has replaced it, so a restart in
            // notifyDataSetInvalidated is not forgotten.
            if(loadTask==this)loadTask=null;
            return null;
        }
    }
  
    
    @Override
	public int getCount() {
		return resolveInfos.size();
	}

	@Override
	public Object getItem(int position) {
		if (position < resolveInfos.size()) {
			return resolveInfos.get(position);
		}
		// Out-of-range positions return the last entry, or null when the list is empty.
		return (resolveInfos.size() > 0) ? resolveInfos.get(resolveInfos.size() - 1) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	} 
    
	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		if (view == null) {
			ImageView imageView = new ImageView(context);
			view=imageView;  
            view.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int p=iconPadding;
            view.setPadding(p, p, p, p);
		}
        view.setId(position);
        new IconLoadTask((ImageView)view, position).execute();
		return view;
	}
	@Override
	public void notifyDataSetInvalidated() {
	    AsyncTask task=loadTask;
	    if(task!=null){
    		task.cancel(true);
    		// give the running scan a moment to finish
    		try {for(int i=0; i<5 && loadTask!=null; i++) Thread.sleep(10);} catch (InterruptedException e) {e.printStackTrace();}
		}
    	(loadTask=new IconScanTask()).execute();
		super.notifyDataSetInvalidated();
		
	}		
}
