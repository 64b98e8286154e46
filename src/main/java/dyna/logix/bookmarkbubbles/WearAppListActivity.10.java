/*
 * Edits and removes the bubbles shown in this activity's list. selectItemView runs first: it reads
 * the tapped row's index tag and sets selectedIndex2 and selectedItem. applyItemColor then gathers
 * that item's state and opens a BubbleEditDialog, passing it a save runnable, a remove runnable
 * and a redraw runnable. Those runnables write to prefs2, to prefs, to the in-memory sets and to
 * icon files, and both clear selectedItem when they finish. getBorder resolves a border value
 * through a chain of preference fallbacks.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.util.StringPair;
import dyna.logix.bookmarkbubbles.util.BubbleEditDialog;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class WearAppListActivity extends AppCompatActivity
{
	/**
	 * prefs holds "setThemeBubbles", "border…" and the arc keys without the "cf_" prefix; prefs2
	 * holds per-item color, size, title, target and "cf_" keys.
	 */
	SafePrefs prefs, prefs2;
	/**
	 * excludedPackages is persisted as "setThemeBubbles" in prefs; stickyApps and exitApps are
	 * persisted as "auto_sticky" and "auto_exit" in prefs2.
	 */
	Set<String> excludedPackages, stickyApps, exitApps;
	AppListAdapter adapter;
	/**
	 * Rows of the list, indexed by selectedIndex2, which comes from the tag of each row's resize
	 * view.
	 */
	protected List<BubbleItem> bubbles2;
	Set<String> phoneApps, drawerExcludedApps;
	String folderPrefix;
	String currentPackage, currentLabel, currentClass, watchId;
	String[] watchEntries;
	protected int selectedIndex2;
	/**
	 * Folder id that carries the tile marker, mirrored in "cf_tile_folder"; 0 means no folder
	 * carries it.
	 */
	int currentFolderId;
	ListView appList;
	ImageView arrowView;
	boolean hasChanges, ambientMode;
	Context context;
	private File iconDir;
	double density;
	protected BubbleItem selectedItem;
	private View rootView;
	private ImageView arrowIcon;
	int selectedIndex;
	int listOffset;
	private Set<String> ambientApps;
	/**
	 * Keys of removed items are appended here.
	 */
	LinkedList<String> deletedApps;
	/**
	 * Negative when editing a folder (-folderId) or a size group; set to -1 after folder edits; a
	 * positive value makes the runnables call refreshList.
	 */
	private int cloudEditMode;
	int bubbleCount;
	int cardStyle;
	int dragOffsetX;
	/**
	 * Folder id to fallback color; 0 is stored when the folder has its own icon file.
	 */
	private HashMap<Integer, Integer> folderColors;
	private int hideSize;
	private SeekBar sizeSeekBar;
	final int[] colorIds;
	BubbleEditDialog activeBubble;
	DialogInterface.OnClickListener dialogClickListener;

/**
 * v is a view two levels below its row; null means there is no row, and a confirmed dialog then
 * adds a new item instead.
 */
public void applyItemColor(final View v, int color){
	final ViewGroup vg;
	if(v == null)vg = null;else vg = (ViewGroup) v.getParent().getParent();
	// Copy of the row's current bubble drawable for the edit dialog
	Drawable originalDrawable;
	boolean isImage;
	if(vg != null)
	{
		ImageView drawable_view = vg.findViewById(R.id.icon);
		// A visible icon view marks an image bubble; otherwise the circle view supplies the
		// drawable.
		isImage = drawable_view.getVisibility() == View.VISIBLE;
		if(!isImage) {
			ImageView iv = vg.findViewById(R.id.circle);
			drawable_view = iv;
		}
		if(isImage)
			color |= 0xff000000;
		try {
			// The catch also covers an image view without a drawable, leaving originalDrawable
			// null.
			originalDrawable = drawable_view.getDrawable().getConstantState().newDrawable();
		} catch (Exception e) {
			e.printStackTrace();
			originalDrawable = null;
		}
	}else{
		isImage = true;
		originalDrawable = null;
	}
	
	// Folders and sizes below -19 enter cloud edit mode: folderId 5 gives -5, size -23 gives
	// -23/10 = -2 because Java division truncates.
	if(selectedItem != null && (selectedItem.folderId > 0 || selectedItem.size < -19)){
		cloudEditMode = selectedItem.folderId > 0 ? -selectedItem.folderId : selectedItem.size / 10;
		UpdateWatch(null);
	}else{
		updateLayoutMode();
	}

	BubbleItem item = selectedItem;
	int def;
	if(item == null)
	    def = getSwipeDirection();
	else
	    def = item.size;
	// Null and task items get type 9, activities 1, folders 6, shortcuts 10, everything else 4.
	int bubbleType = 4;
	if (!(item == null || item.isTask)) {
	    if(item.isActivity) bubbleType = 1;
	    else if(item.folderId > 0) bubbleType = 6;
	    else if(item.isShortcut) bubbleType = 10;
	}
	else {
	    bubbleType = 9;
	}
	String itemName = "";
	if(item == null){

	}else if (item.isShortcut)
	    itemName = item.title + ":" + item.target;
    else
	    itemName = stripFolderPrefix(item.title);
	int layout = (item == null) ? 2 : prefs2.getInt("cf_arc_layout" + item.key, 2);
	int pos;
	// Activities, tasks, shortcuts and a null item get Integer.MAX_VALUE; other items get 1 for an
	// image bubble and 2 for a circle.
	if (item == null || item.isActivity || item.isTask || item.isShortcut)
	    pos = Integer.MAX_VALUE;
	else if (isImage)
	    pos = 1;
	else
	    pos = 2;
	// def is assigned in branches, so it is copied to a final local for use inside the anonymous
	// runnables.
	final int savedPosition = def;
	final Runnable changeRunnable = new Runnable() {
	    @Override
	    public void run() {
	        if (activeBubble != null) {
	            // Nothing is written unless the dialog was confirmed.
	            if (activeBubble.confirmed) {
	                if (vg == null) {
	                    addAppItem(')', activeBubble.getTitle(), activeBubble.getTarget());
	                    activeBubble.noIcon = true;
	                }
	                if (selectedItem == null) {
	                    return;
	                }
	                // Only non-folder items with a nonzero saved size are resized, and only when
	                // the units digit differs: savedPosition 23 with dialog size 5 compares 3 to 5
	                // and calls roundStep(5, 23).
	                if (selectedItem.folderId == 0 && savedPosition != 0 && Math.abs(savedPosition) % 10 != activeBubble.getSize())
	                {
	                    selectedItem.size = roundStep(activeBubble.getSize(), savedPosition);
	                    showTooltip(selectedItem.key, selectedItem.size);
	                }
	                // A solid color with zero alpha is made opaque: 0x00112233 becomes 0xff112233,
	                // while a non-solid color keeps its alpha.
	                selectedItem.color = (activeBubble.color | (activeBubble.solidColor && (activeBubble.color & 0xff000000) == 0 ? 0xff000000 : 0));
	                if (selectedItem.isTask) {
	                    selectedItem.target = activeBubble.getTarget();
	                    selectedItem.title = activeBubble.getTitle();
	                } else if (!(selectedItem.isActivity || selectedItem.isShortcut))
	                    selectedItem.target = activeBubble.packageName;
	                if (activeBubble.noIcon || activeBubble.solidColor) {
	                    // If saveIcon returns false, the bitmap is written to "link<key>.png"
	                    // instead; if it returns true, a toast is shown.
	                    if (!activeBubble.saveIcon(selectedItem.key, true))
	                        activeBubble.saveIconFile("link" + selectedItem.key + ".png");
	                    else
	                        showHollowIconsToast();
	                }

	                SafeEditor editor = prefs2.edit();

	                // Move the tile-folder marker to this folder or clear it
	                if (selectedItem.folderId > 0) {
	                    // The tile marker is handled only when a folder prefix exists; the
	                    // previous holder loses the prefix and gets the folder icon, and only the
	                    // first match is changed.
	                    if (!folderPrefix.isEmpty()) {
	                        if (activeBubble.tileFolder) {
	                            if (currentFolderId != 0) {
	                                for (BubbleItem it : bubbles2) {
	                                    if (it.folderId == currentFolderId) {
	                                        it.title = it.title.replace(folderPrefix, "");
	                                        it.iconRes = R.drawable.folder_folder;
	                                        break;
	                                    }
	                                }
	                            }
	                            currentFolderId = selectedItem.folderId;
	                            editor.putInt("cf_tile_folder", currentFolderId);
	                            selectedItem.iconRes = R.drawable.tile;
	                        } else if (currentFolderId == selectedItem.folderId) {
	                            currentFolderId = 0;
	                            editor.putInt("cf_tile_folder", 0);
	                        }
	                    }
	                    // The stored title is the prefix (only if this folder now holds the tile
	                    // marker), then a fixed marker, then the dialog title.
	                    selectedItem.title = (currentFolderId == selectedItem.folderId ? folderPrefix : "") + "\uD83D\uDCC2" + activeBubble.getTitle();
	                    // Only apply fallback color if no custom icon file exists
	                    boolean hasCustomIcon = new File(iconDir, "icon]" + selectedItem.folderId + ".png").exists();
	                    folderColors.put(selectedItem.folderId, hasCustomIcon ? 0 : selectedItem.color);
	                }

	                if (selectedItem.isActivity || selectedItem.isTask || selectedItem.isShortcut) {
	                    editor.putBoolean("tasker_close" + selectedItem.key, activeBubble.closeAfterTask);
	                }

	                editor.putInt("color." + selectedItem.key, selectedItem.color);
	                // When sizeByIcon is set, the size key uses iconRes, so items that share an
	                // icon share one stored size.
	                editor.putInt("size." + (selectedItem.sizeByIcon ? selectedItem.iconRes : selectedItem.key), selectedItem.size);
	                editor.putString("pn_" + selectedItem.key,selectedItem.target);
	                editor.putBoolean("noicon" + selectedItem.key,activeBubble.noIcon);
	                // The title is stored without the folder prefix, because the prefix is rebuilt
	                // from currentFolderId.
	                editor.putString("title" + selectedItem.key,stripFolderPrefix(selectedItem.title));

	                editor.apply();
	            }

	            // Non-solid bubbles get the dialog's bitmap copied into the row's circle view.
	            if(!activeBubble.solidColor && vg != null) BubbleHelper.setBitmapSafe((ImageView)vg.findViewById(R.id.circle), activeBubble.bitmap);
	            // Force immediate re-render after all changes
	            appList.invalidateViews();appList.refreshDrawableState();
	            appList.invalidateViews();
	            // After a folder or size-group edit, arc layout 2 opens the auto layout dialog;
	            // any other layout leaves cloud edit mode. Either way the watch view is redrawn.
	            if(selectedItem != null && (selectedItem.folderId > 0 || selectedItem.size < -19)){
					if (activeBubble.arcLayout == 2) showAutoLayoutDialog(selectedItem.key);
					else cloudEditMode = -1;
					UpdateWatch(null);
				}
	        }
	    	// This runs even for a cancelled dialog, so a no-icon row always has its icon hidden.
	    	if(vg != null && activeBubble != null && activeBubble.noIcon)vg.findViewById(R.id.icon).setVisibility(View.GONE);
			selectedItem = null;
			if (cloudEditMode > 0) refreshList();
	    }
	};

	// Shortcuts, themes, activities, tasks and folders for which isSlotAvailable holds are
	// deleted; any other item only has its size reset.
	final Runnable removeRunnable = new Runnable(){@Override public void run() {
	if (selectedItem == null) return;
	if(selectedItem.isShortcut || selectedItem.isTheme || selectedItem.isActivity || selectedItem.isTask || (selectedItem.folderId > 0 && isSlotAvailable(selectedItem.folderId))) {
	SafeEditor prefEditor = prefs2.edit();
		if (selectedItem.folderId > 0) {
			SafeEditor appEditor = prefs.edit();
			// Arc keys are split by prefix: "cf_" keys are removed from prefs2, the rest from
			// prefs.
			for (String key : SharedUtils.arcPrefKeys) {
				if (key.startsWith("cf_"))
					prefEditor.remove(key + selectedItem.key);
				else
					appEditor.remove(key + selectedItem.key);
			}
			// Removing the folder that held the tile marker clears the marker as well.
			if (prefs2.getInt("cf_tile_folder", 0) == selectedItem.folderId) {
				currentFolderId = 0;
				prefEditor.putInt("cf_tile_folder", 0);
			}
			appEditor.apply();
			stickyApps.remove(selectedItem.key);
			exitApps.remove(selectedItem.key);
			prefEditor.putStringSet("auto_sticky", stickyApps);
			prefEditor.putStringSet("auto_exit", exitApps);
			cloudEditMode = -1;
			UpdateWatch(null);
			folderColors.remove(selectedItem.folderId);
		}else if (selectedItem.isTheme) {
			// A theme bubble leaves "setThemeBubbles", and its key is added to a fresh copy of
			// "delThemeBubblestrue".
			excludedPackages.remove(selectedItem.key);
			SafeEditor appPrefsEditor = prefs.edit();
			appPrefsEditor.putStringSet("setThemeBubbles",excludedPackages);
			appPrefsEditor.apply();
			prefEditor.remove("tasker_close" + selectedItem.key);
			deleteFile("wear_" + selectedItem.key + ".png");
			Set<String> deleted = new HashSet<String>(prefs2.getStringSet("delThemeBubblestrue", new HashSet<String>()));
			deleted.add(selectedItem.key);
			prefEditor.putStringSet("delThemeBubblestrue", deleted);
		} else {
            // Any remaining item type is dropped from "phone_apps" together with its tasker keys.
            phoneApps.remove(selectedItem.key);
            prefEditor.putStringSet("phone_apps", phoneApps);
            prefEditor.remove("tasker_name" + selectedItem.key);
            prefEditor.remove("tasker_close" + selectedItem.key);
        }

        // Icon files and the keys below are cleared for every deleted item type.
        deleteFile("icon"+selectedItem.key+".png");
        deleteFile("link"+selectedItem.key+".png");
        deleteFile("raw_" + selectedItem.key + ".png");
        deletedApps.add(selectedItem.key);
        if (ambientApps != null) ambientApps.remove(selectedItem.key);

        prefEditor.remove("title" + selectedItem.key);
        prefEditor.remove("size." + selectedItem.key);
        prefEditor.remove("pn_" + selectedItem.key);
        prefEditor.remove("undo_" + selectedItem.key);
        prefEditor.remove("noicon" + selectedItem.key);
        prefEditor.apply();

        try {
            // The index is checked against the list before removal, so a stale index removes
            // nothing.
            if(selectedIndex2 >= 0 && selectedIndex2 < bubbles2.size()){
				bubbles2.remove(selectedIndex2);
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
		adapter.notifyDataSetChanged();
	}else{
			// Non-empty folder or plain app: only reset its size
			if(selectedItem.folderId > 0)
				BubbleHelper.showMessageRes(context, R.string.folder_not_empty, rootView);
            selectedItem.size = 0;
            showTooltip(selectedItem.key,0);
            SafeEditor sizeEditor = prefs2.edit();
            sizeEditor.putInt("size." + (selectedItem.sizeByIcon ? selectedItem.iconRes : selectedItem.key), selectedItem.size);
            sizeEditor.apply();
        }

	    selectedItem = null;
		if (cloudEditMode > 0) try { refreshList(); } catch (Exception e) { e.printStackTrace(); }
	}};

	// Only the units digit is passed as the size: def -23 gives 3.
	int size = Math.abs(def) % 10;
	// True only when the selected folder is the one that holds the tile marker.
	boolean itemFolderMode = selectedItem != null && selectedItem.folderId > 0 && selectedItem.folderId == currentFolderId;
	boolean itemTiled;
	if (selectedItem != null) {
	    // For activities, tasks and shortcuts, the stored "tasker_close" flag decides; for
	    // folders, isSlotAvailable decides.
	    if((selectedItem.isActivity || selectedItem.isTask || selectedItem.isShortcut) && prefs2.getBoolean("tasker_close" + selectedItem.key, false)) {
	        itemTiled = true;
	    }else itemTiled = selectedItem.folderId > 0 && isSlotAvailable(selectedItem.folderId);
	} else itemTiled = false;
	Object tasker;
    // A task passes its target string. An activity passes the result of resolveLauncherActivity,
    // with the key minus its first character. Other non-shortcut items pass a key/target pair, and
    // shortcuts pass null.
    if (selectedItem == null || selectedItem.isTask) {
        if (selectedItem != null) tasker = selectedItem.target;
        else tasker = null;
    }
    else if (selectedItem.isActivity) {
        tasker = resolveLauncherActivity(selectedItem.target,selectedItem.key.substring(1));
    }
    else if (!selectedItem.isShortcut) tasker = new StringPair(selectedItem.key, selectedItem.target);
    else tasker = null;
    final Runnable refreshItemEditRunable = new Runnable() { @Override public void run() {
    	UpdateWatch(null);
    }};
    // The dialog is kept in activeBubble, because the runnables read its confirmed state, color,
    // size and flags after it closes.
    activeBubble = new BubbleEditDialog(bubbleType, this, itemName, color
    		, layout
    	, pos, changeRunnable, size, originalDrawable, removeRunnable, itemFolderMode
    	, 2147483548, itemTiled, tasker, refreshItemEditRunable);
	}

	/**
	 * Example: with 7 items, a tag of 9 is clamped to 6. On an empty list the index goes to -1 and
	 * then to 0, and selectedItem is left unchanged. A row without a resize view keeps the
	 * previous index, and any exception clears selectedItem.
	 */
	protected TextView selectItemView(View v) {
		try {
			TextView view = (TextView) ((ViewGroup) v.getParent().getParent())
			        .findViewById(R.id.resize);
			if (view != null)
				selectedIndex2 = (Integer) view.getTag();
			if(selectedIndex2>=bubbles2.size()){selectedIndex2 = bubbles2.size()-1;}
			if(selectedIndex2<0){selectedIndex2 = 0;}
			int newSelectedIndex = selectedIndex2;
			if(!bubbles2.isEmpty()){
				selectedItem = bubbles2.get(newSelectedIndex);
			}
			return view;
		} catch (Exception e) {
		    e.printStackTrace();
		    selectedItem = null;
		    return null;
		}
	}

	/**
	 * Border value stored for key "border2147483548", else the one stored for the
	 * selected pack, else {@code fallback}.
	 */
	int getBorder(int fallback) {
		// The pack name comes from "pack2147483548", else "pack_def", and is appended to "border"
		// to form the fallback key; these inner lookups always run, even when the outer key
		// exists.
		return prefs.getInt("border2147483548", prefs.getInt("border"
		        + prefs.getString("pack2147483548", prefs.getString("pack_def", "")), fallback));
	}

}
