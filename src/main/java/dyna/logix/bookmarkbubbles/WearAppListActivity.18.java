/*
 * Holds the state for a wearable folder picker, and FolderAdapter turns each folder id into a row
 * with a label, icon, radio button and highlight. Each row reads shared activity fields:
 * selectedItem, favoritesMode, ambientMode, currentFolderId, folderPrefix, prefs2, accentColor and
 * archiveTint. selectedItem must be set before a FolderAdapter is built, because its selection
 * index is computed once from selectedItem.position when the adapter is created. inflater must be
 * set before the first row is drawn.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import java.util.List;

public class WearAppListActivity extends AppCompatActivity {

	/**
	 * Background colour of the row whose folder id equals the adapter's selected index; other rows
	 * get colour 0.
	 */
	private int accentColor;
	private LayoutInflater inflater;
	private View.OnTouchListener touchListener;
	boolean isReady;

	protected BubbleItem selectedItem;

	static class RowViews {
		public ImageView select;
		public ImageView circleIcon;
		public TextView labelText;
		public TextView resizeText;
		public ImageView circle;
		public ImageView exitIcon;
		public ImageView folderIcon;
		public ImageView ambientIcon;
		public ImageView config;
		public ImageView archive;
		public TextView cityText;
	}

	class IndexedHeight {
		public int first;
		public int height;

		public IndexedHeight(int first, int height) {
			this.first = first;
			this.height = height;
		}
	}

	class FavoriteItem {
		public String label;
		public String value;
		public int count;

		public FavoriteItem(String value, String label, int count) {
			this.label = label;
			this.value = value;
			this.count = count;
		}
	}

	class BubbleSlot {
		int order;
		public int posX;
		public int posY;
		public int radius;
	}

	/**
	 * The folder with this id gets folderPrefix before its label and the tile icon instead of the
	 * folder icon.
	 */
	int currentFolderId;
	String folderPrefix;

	/**
	 * Source of custom folder titles, read under the key "title]" followed by the folder id.
	 */
	SafePrefs prefs2;

	private boolean favoritesMode;
	private boolean ambientMode;

	private class FolderAdapter extends ArrayAdapter<Integer> {
		// positive positions map to 1, zero to 0, down to -19 to -1, below that to -position / 10
		int selectedIndex = (selectedItem.position > 0 ? 1 : (selectedItem.position == 0 ? 0 : (selectedItem.position > -20 ? -1 : -selectedItem.position / 10)));
		/**
		 * Worked values for selectedIndex: position 7 gives 1, position -5 gives -1, and position
		 * -45 gives 4, because -(-45)/10 uses integer division.
		 */
		public FolderAdapter(@NonNull Context context, List<Integer> folders) {
			super(context, R.layout.wear_cloud_row, folders);
		}

		class RowHolder {
			public RadioButton selectBox;
			public ImageView iconView;
			public ImageView circleView;
			public ImageView configView;
			public TextView labelView;
			int folderId;
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			RowHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.wear_cloud_row, parent, false);
				holder = new RowHolder();
				holder.iconView = convertView.findViewById(R.id.icon);
				holder.circleView = convertView.findViewById(R.id.circle);
				holder.configView = convertView.findViewById(R.id.config);
				holder.labelView = convertView.findViewById(R.id.label);
				holder.selectBox = convertView.findViewById(R.id.select);
				convertView.setTag(holder);
			} else {
				holder = (RowHolder) convertView.getTag();
				// Recycled rows may still carry archiveTint from a -2 row, so the filter is
				// cleared before the row is reused.
				holder.iconView.clearColorFilter();
			}

			if (position >= getCount()) return convertView;

			holder.folderId = getItem(position);
			// Ids below 2 are the fixed entries, so only real folders show the config icon.
			holder.configView.setVisibility(holder.folderId < 2 ? View.GONE : View.VISIBLE);

			try {
				// For ids -2 to 1 the label comes from the array at folderId+2: -2 gives create
				// folder, -1 gives archive, 0 gives hidden, and 1 gives a favourites label that
				// depends on favoritesMode and ambientMode. Folders fall back to the folder label
				// plus the id when no title is stored.
				holder.labelView.setText(holder.folderId < 2 ? getString(new int[]{R.string.pop_create_folder, R.string.wf_archive, R.string.hidden, favoritesMode ? (ambientMode ? R.string.bigClock : R.string.mergeFavs) : R.string.wf_favorites}[holder.folderId + 2])
																								: (holder.folderId == currentFolderId ? folderPrefix : "") + "📂" + prefs2.getString("title]" + holder.folderId, getString(R.string.folder_label) + holder.folderId));
			} catch (Exception e) {
				// Any exception in the label lookup, such as an id below -2 falling outside the
				// array, is printed, and the label is left unchanged.
				e.printStackTrace();
			}

			boolean custom;
			if (holder.folderId == 0) {
				holder.iconView.setImageResource(R.drawable.bce_hidden);
				custom = false;
			} else if (holder.folderId == -2) {
				holder.iconView.setImageResource(R.drawable.add_folder);
				holder.iconView.setColorFilter(archiveTint);
				custom = false;
			} else if (holder.folderId > 1) {
				int size = getBubbleSize(holder.folderId);
				// A nonzero size marks a custom bubble and is also used as the colour for the
				// circle overlay. With a zero size the icon is loaded from the content provider
				// URI for that folder.
				custom = size != 0;
				if (custom) {
					holder.iconView.setImageResource(holder.folderId == currentFolderId ? R.drawable.tile : R.drawable.folder_folder);
					holder.circleView.setColorFilter(size, PorterDuff.Mode.SRC_OVER);
				} else
					holder.iconView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/icon]" + holder.folderId + ".png"));
			} else {
				custom = false;
				if (holder.folderId < 0)
					holder.iconView.setImageResource(R.drawable.bce_archive);
				else
					holder.iconView.setImageResource(favoritesMode ? R.drawable.x_favs : R.drawable.bce_favorite);
			}

			holder.circleView.setVisibility(custom ? View.VISIBLE : View.GONE);

			holder.selectBox.setVisibility(holder.folderId == -2 ? View.INVISIBLE : View.VISIBLE);
			// The check and the highlight both compare folder ids with the mapped index, so
			// position -30 checks folder 3.
			holder.selectBox.setChecked(holder.folderId == selectedIndex);
			convertView.setBackgroundColor(holder.folderId == selectedIndex ? accentColor : 0);

			return convertView;
		}
	}

	String pendingTitle;
	/**
	 * Tint applied only to the create-folder icon for id -2.
	 */
	private int archiveTint;
}
