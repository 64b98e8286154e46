/*
 * Feeds a grid with one square icon per resolved app entry. getCount and getItem read the given
 * ResolveInfo list directly. getView reuses a recycled ImageView when one is offered, otherwise it
 * builds one sized and padded from the icon_size and icon_gap dimensions read once in the
 * constructor. Each icon is loaded through the PackageManager every time a cell is bound.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import dyna.logix.bookmarkbubbles.R;

import java.util.List;

public class GridAdapterApps extends BaseAdapter {
    private String TAG = getClass().getSimpleName();

    PackageManager myPackageManager;
    private Context myContext;
    private List<ResolveInfo> MyAppList;
    private int icon_size;
    private int icon_gap;

    public GridAdapterApps(Context c, List<ResolveInfo> appIntentList) {
        myContext = c;
        MyAppList = appIntentList;
        myPackageManager = c.getPackageManager();
        icon_size = c.getResources().getDimensionPixelSize(R.dimen.icon_size);
        icon_gap = c.getResources().getDimensionPixelSize(R.dimen.icon_gap);
    }

    @Override
    public int getCount() {
         return MyAppList.size();
    }

    @Override
    public Object getItem(int position) {
         return MyAppList.get(position);
    }

    @Override
    public long getItemId(int position) {
         // Positions serve as ids, so an item's id changes if the list changes.
         return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
         ImageView imageView;
        // Only new views get size, crop and padding; a recycled view already has them, so only its
        // image is replaced.
        if(convertView == null)
        {
            imageView = new ImageView(myContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(icon_size, icon_size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(icon_gap, icon_gap, icon_gap, icon_gap);
        }
        else
        {
             imageView = (ImageView) convertView;
        }

        ResolveInfo resolveInfo = MyAppList.get(position);
         imageView.setImageDrawable(resolveInfo.loadIcon(myPackageManager));

         return imageView;
     }
}
