/*
 * Feeds a grid with one cell per contact from the given list, which the adapter keeps by
 * reference. The constructor reads two dimensions and gets an inflater, and getView fills a reused
 * or newly inflated cell with the contact's name and either its photo or a default icon.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dyna.logix.bookmarkbubbles.R;

import java.util.List;

public class GridAdapterContacts extends BaseAdapter {
	private String TAG = this.getClass().getSimpleName();
	private Context myContext;
	private List<ContactInfo> MyContactList;
    private int icon_size;
    private int icon_gap;
    private LayoutInflater inflater;
	
	public GridAdapterContacts(Context c, List<ContactInfo> sc) {
		myContext = c;
		MyContactList = sc;
		icon_size=c.getResources().getDimensionPixelSize(R.dimen.icon_size);
		icon_gap=c.getResources().getDimensionPixelSize(R.dimen.icon_gap);
		inflater = (LayoutInflater)myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return MyContactList.size();
	}

	@Override
	public Object getItem(int position) {
		return MyContactList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids follow list order rather than contact identity.
		return position;
	}

	@Override
	public View getView(final int position, View grid, ViewGroup parent) {
		final ContactInfo ci = MyContactList.get(position);
		// The grid passes back an old cell for reuse, so inflation happens only when none is
		// given.
		if (grid==null) {
			grid = inflater.inflate(R.layout.contact_item, null);
		}
		TextView textView = (TextView) grid.findViewById(R.id.textView);
		ImageView imageView = (ImageView) grid.findViewById(R.id.imageView);
		textView.setText(ci.name);
		// Any exception while setting the image is ignored, so the image view keeps whatever it
		// showed before.
		try {
			if (ci.photo_id !=0) {
				// For example, photo_id 42 gives the contacts Data content URI with /42 appended.
				Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, ci.photo_id);
				if (uri!=null) {
					imageView.setImageURI(uri);
				}
			} else {
				imageView.setImageResource(R.drawable.ic_contacts);
			}
		} catch (Exception ignore) {
		}

		return grid;
	}
	
	
}
