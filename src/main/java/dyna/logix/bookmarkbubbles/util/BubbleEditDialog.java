/*
 * Builds and runs the bubble editor dialogs: one main dialog for name, size, border, colours and
 * image, plus a picker for icons from the platform or an icon pack, a colour picker, a
 * search-and-replace dialog and a history list for HTTP fields. The constructor chooses the
 * buttons, visible rows and listeners from the type code, packId and linkId. Most shared state
 * lives in fields: iconBitmap, the colours, the border seek bar and the flags iconChanged,
 * restoreDefault and saveRequested, which are set before the caller's onDone Runnable runs.
 * Picking a custom image is a two-step round trip through the hosting activity: onImagePicked
 * copies the file and starts the cropper, then onCropResult loads the cropped bitmap. saveIcon
 * later renders the chosen bitmap into a framed PNG.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.FaviconRenderer;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.WearAppListActivity;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.shared.CallURL;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import yuku.ambilwarna.AmbilWarnaDefaultDialog;

public class BubbleEditDialog {
	/**
	 * Main editor dialog, built in the constructor. It stays null for type 5, because that
	 * constructor path opens only the icon picker and returns, so callers that touch it check for
	 * null or catch the failure.
	 */
	AlertDialog editDialog;
	// Dialog kind, indexes the title array (0 Tasker, 1 app, 4 wear app, 5 image only, 6 wear folder, 9 HTTP, 10 shortcut)
	final int type;
	public String label;
	public int foregroundColor;
	ImageView iconView;
	/**
	 * These public flags are set before onDone runs, so the callback can tell a save request, a
	 * restore-to-default and a changed image apart.
	 */
	public boolean iconChanged = false, restoreDefault = false, saveRequested = false, closeDrawerOnStart;
	SafePrefs prefs;
	private EditText nameField;
	private SelectionWatchEditText dataField, addressField, headerField;
	CheckBox putCheck, toggleCheck, alwaysCheck, neverCheck, webviewCheck;
	private GridView iconGrid;
	private ImageView clearSearchButton;
	CheckBox closeDrawerCheck;
	ImageView foregroundColorButton;
	ImageView backgroundColorButton;
	SeekBar borderSeekBar;
	/**
	 * linkId 0 means there is no stored image to load; Integer.MAX_VALUE and negative values
	 * choose other button sets and cancel paths in the constructor. packId picks the per-pack
	 * preference keys such as "pack", "border" and "transparency".
	 */
	private int linkId, packId;
	private String bubbleKey, searchText;
	private TextWatcher searchWatcher;
	private IconGridAdapter iconAdapter;
	Handler handler;
	ImageView historyButton;
	private boolean filterActive;
	public TextView sizeView;
	TextView hintView;
	/**
	 * Picked or restored image without the bubble frame. saveIconFile writes it as it is, and
	 * saveIcon draws it inside the bubble layout.
	 */
	public Bitmap iconBitmap;
	Runnable onDone;
	/**
	 * selectedMenuItem holds a popup menu item id, or 2 for the wear-folder layout button, and is
	 * set just before the standard listener runs, so onDone can see which action started the
	 * close.
	 */
	public int backgroundColor, selectedMenuItem;
	Activity activity;
	/**
	 * Reflected fields of android.R.drawable. With no icon pack selected, the grid shows these
	 * fields, skipping the first and last 32 entries.
	 */
	Field[] drawableFields;
	AlertDialog pickerDialog;
	/**
	 * Set when a stored image must be replaced before colours can change. The colour listener
	 * refuses to open while it is set, and a type 4 saveIcon writes no icon file.
	 */
	private boolean needsImageChange;
	public boolean tileChecked;
	private ProgressBar progressBar;
	int defaultColor;
	/**
	 * Last HTTP field that gained focus; insertBrackets edits this field and does nothing while it
	 * is null.
	 */
	private EditText focusedField;
	Drawable defaultIcon;
	Spinner taskSpinner;
	/**
	 * Dimension used to scale the border. The seek bar runs from 0 to twice this value, and
	 * saveIcon divides by it.
	 */
	int iconSize;

	public BubbleEditDialog(Activity activity, Runnable onDone) {
		// Shorthand for a type 0 dialog with no label, no colours, no link and no immediate edit.
		this(0, activity, null, 0, 0, 0, onDone, false);
	}


	/**
	 * Encoded HTTP fields from before the last replace-all, with ':' still swapped for the shade
	 * character. Undo restores it and stores the current fields in its place, so a second undo
	 * switches back again.
	 */
	public String lastText;
	/**
	 * Chooses the circle or square extra for the cropper, and is overwritten from the crop result.
	 */
	public boolean circleCrop = true;

    /**
     * Detaches the picker's click and text listeners and cancels the grid's icon load task. Each
     * step has its own try, so a missing view does not stop the later steps. The method returns at
     * once when no picker was ever shown.
     */
    private void clearListeners() {
        if (pickerDialog == null) return;
        for (int id : new int[] { R.id.youtube_ip, R.id.clearSearch, R.id.tSearch })
            try {
                pickerDialog.findViewById(id).setOnClickListener(null);
            } catch (Exception e) {
            }
        if (searchWatcher != null)
            try {
                ((EditText)pickerDialog.findViewById(R.id.tSearch)).removeTextChangedListener(searchWatcher);
            } catch (Exception e) {
            }
        if (iconAdapter != null && iconAdapter.loadTask != null)
            try {
                iconAdapter.loadTask.cancel(true);
            } catch (Exception e) {
            }

    }

	/**
	 * Posted 500 ms after the last search edit. notifyDataSetChanged on the adapter restarts the
	 * icon load when the filter differs from the loader's, and the progress bar shows until that
	 * load ends.
	 */
	Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				progressBar.setVisibility(View.VISIBLE);
				iconAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Returns the selected text with the ends put in order, so a backwards selection works too. It
	 * returns "" on any failure, including a null field or a selection of -1 that makes substring
	 * throw.
	 */
	private String getSelectedText(EditText text) {
		try {
			int i1 = text.getSelectionStart(), i2 = text.getSelectionEnd();
			if (i2 < i1) {
				int i = i1;
				i1 = i2;
				i2 = i;
			}
			return text.getText().toString().substring(i1, i2);
		} catch (Exception ignored) {
		}
		return "";
	}

	/**
	 * Turns off focus, clicks, long clicks and the cursor together, so a locked field still shows
	 * its text but cannot be edited or selected.
	 */
	public static void setFieldLocked(EditText field, boolean lock) {
		field.setFocusable(!lock);
		field.setFocusableInTouchMode(!lock);
		field.setClickable(!lock);
		field.setLongClickable(!lock);
		field.setCursorVisible(!lock);
	}

	/**
	 * Opens the icon picker over the editor. resIcon is a ResolveInfo for type 1, a StringPair for
	 * type 4, or null. appIcon is used when restoring the default of a linked bubble. Each choice
	 * updates iconBitmap and the flags, and in type 5 it finishes the whole flow through onDone.
	 */
	private void showIconPicker(final Object resIcon, final Drawable appIcon) {
		BubbleHelper.playSound(activity, prefs.getInt("click", 0));
		// Clears the listeners of any earlier picker before pickerDialog is replaced, so old
		// callbacks cannot act on the new grid.
		clearListeners();

		pickerDialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog))
                .setIcon(defaultIcon)
				.setTitle(R.string.title_bubble_image)
                .setView(LayoutInflater.from(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog)).inflate(R.layout.tasker_icon, null))
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// In type 5 no editor exists behind the picker, so cancelling must still
						// run onDone, with saveRequested and restoreDefault left false.
						if (type == 5)
							onDone.run();
						clearListeners();
					}
				}).setPositiveButton(R.string.custom_image, new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The chosen image goes back to the hosting activity under request code
						// 7171, not to this object. onImagePicked reads a result of this shape.
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						activity.startActivityForResult(Intent.createChooser(intent,
								activity.getResources()
										.getString(R.string.custom_image)),
								7171);
					}
				}).setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (type == 5)
							onDone.run();
						clearListeners();
					}
				}).setNeutralButton(R.string.restore_default, new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Type 5 only flags the restore and hands control back. Every other type
						// rebuilds the default image inside the editor below.
						if (type == 5) {
							restoreDefault = true;
							onDone.run();
							clearListeners();
							pickerDialog.dismiss();
							return;

						}
						clearListeners();
						// resetImage clears changeImageFirst and reapplies the seek-bar padding
						// before the default image is set.
						resetImage();
						if (type == 4) {
							// A type 4 default image is loaded from the provider's wear_ file only
							// when the StringPair has no extra or no pack is selected; that file
							// then counts as needing replacement.
							if (((StringPair) resIcon).extra == null
									|| IconPackLoader.selectedPackage == null) {
								iconView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/wear_" + bubbleKey + ".png"));
								needsImageChange = true;
							}
						} else if (type == 6 && resIcon != null)
							try {
								// Loads the fixed icon reference through the loader and clears
								// appTag, so no launch target stays tied to the folder image.
								IconPackLoader2 iconLoader = new IconPackLoader2(activity, packId);
								iconLoader.setIconRef("2131231022");
								iconLoader.loadForActivity(iconView, null);
								iconLoader.restoreDisplayMetrics();
								appTag = null;
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						else if (type == 1 && resIcon != null)
							try {
								IconPackLoader2 iconLoader = new IconPackLoader2(activity, packId);
								iconLoader.loadForActivity(iconView, (ResolveInfo) resIcon);
								iconLoader.restoreDisplayMetrics();
							} catch (Exception e) {
								e.printStackTrace();
							}
						else if (linkId == 0)
							iconChanged = true;
						else {
							// Restore order for linked bubbles: the app icon first, then the raw_
							// file, then the link file. The link file has its padding removed and
							// is marked as needing replacement.
							File root = activity.getFilesDir();
							File file = new File(root, "raw_" + linkId + ".png");
							if (appIcon != null) {
								iconView.setImageDrawable(appIcon);
							} else if (file.exists())
								iconView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + "raw_" + linkId + ".png"));
							else {
								file = new File(root, "link" + linkId + ".png");
								if (file.exists())
									iconView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + "link" + linkId + ".png"));
								clearPadding();
								needsImageChange = true;
							}
						}
						// Whichever branch ran, the drawable now in iconView is copied into
						// iconBitmap, so saveIcon renders the restored image.
						try {
							iconBitmap = WearSync.toBitmap(iconView.getDrawable());
							iconChanged = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).show();

		progressBar = (ProgressBar) pickerDialog.findViewById(R.id.scanning);

		iconGrid = ((GridView) pickerDialog.findViewById(R.id.gridView));
		iconGrid.setNumColumns(GridView.AUTO_FIT);
		iconGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		iconGrid.setColumnWidth(activity.getResources().getDimensionPixelSize(R.dimen.icon_size)
				+ activity.getResources().getDimensionPixelSize(R.dimen.icon_gap));
		iconGrid.setGravity(Gravity.CENTER);
		iconGrid.setVerticalSpacing(activity.getResources().getDimensionPixelSize(R.dimen.icon_gap));

		// The reflected field list is read afresh each time the picker opens, and getCount and
		// getView index into it.
		drawableFields = android.R.drawable.class.getDeclaredFields();
		final LinearLayout layout = (LinearLayout) pickerDialog.findViewById(R.id.filter);
		final Spinner spinner = (Spinner) pickerDialog.findViewById(R.id.pack_list);
		// The shared selectedPackage becomes this pack's saved choice, or else the global default.
		// The adapter and the restore branch both read this static value.
		IconPackLoader.selectedPackage = prefs.getString("pack" + packId,
				prefs.getString("pack_def", null));
        if (IconPackLoader.selectedPackage != null) {
            BubbleHelper.maybeShowLongPressHint(activity, prefs, true);
            // A foreground colour with any of the top four alpha bits set means the picked icons
            // will be tinted, so the user is told.
            if ((foregroundColor & 0xf0000000) != 0)
                Toast.makeText(activity, R.string.recolor_active, Toast.LENGTH_SHORT).show();
        }
		pickerDialog.findViewById(R.id.youtube_ip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openVideo(R.string.video_icon_pack, "i");
			}
		});
		// The search and filter row is only useful for an icon pack, so it stays hidden for
		// platform drawables.
		layout.setVisibility(IconPackLoader.selectedPackage == null ? View.GONE : View.VISIBLE);
		final EditText text = (EditText) pickerDialog.findViewById(R.id.tSearch);
		clearSearchButton = (ImageView) pickerDialog.findViewById(R.id.clearSearch);
		searchText = null;

		filterActive = false;
		// For type 4 with a pack, a search filter is built from the app tag and the bubble key, so
		// matching icons come first.
		if (type == 4 && IconPackLoader.selectedPackage != null)
			try {
				// Build a search filter from the app tag and the package name
				searchText = ((appTag == null ? "" : appTag.split(":")[0] + " ")
						+ bubbleKey.substring(0, bubbleKey.lastIndexOf("."))).replace("com.", "")
								.replace("android", "").replace(".settings.", " ")
								.replace(".com", "").replace("gmm", "map").replace("gms", "map")
								.replace("activity", "").replace(".ui", " ").replace(".app.", " ")
								.replace(".apps.", " ").replace("net.", " ").replace(".lib.", " ")
								.replace("activities", "").replace(".pro", "")
								.replace(".pro", "").replace("google", "").replace("microapp", "")
								.replace("wearable", "").replace(".wear.", " ")
								.replace("mobile", " ").replace("mobil", "").replace("mobi", "")
								.replace(".mob.", " ").replace("home", "")
								.replace("hangouts", "hangouts talk").trim().replace(".", " ")
								.replace("  ", " ").replace("  ", " ").replace("  ", " ")
								.replace("  ", " ").replace("  ", " ").replace("  ", " ")
								.replace("  ", " ").replace("  ", " ").replace("  ", " ")
								.replace("  ", " ").trim().replace(" ", "|").replace("_", "|");
				// Keeps each token longer than one character that is not already a substring of
				// the result and is not a four-letter word starting with "alt". With "maps|map",
				// "map" is dropped because "|maps" contains it.
				try {
					String[] s = searchText.split("\\|");
					searchText = "";
					for (String ss : s)
						if (ss.length() > 1 && !searchText.contains(ss)
								&& (ss.length() != 4 || !ss.startsWith("alt")))
							searchText += "|" + ss;
					// Drops the leading '|'. When no token survived, substring throws, the catch
					// below runs, and searchText stays "".
					searchText = searchText.substring(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The search watcher is attached further down, so this setText schedules no
				// search. filterActive then marks the filter as one that was filled in
				// automatically.
				text.setText(searchText);
				clearSearchButton.setVisibility(
						searchText == null || searchText.length() <= 0 ? View.GONE : View.VISIBLE);
				filterActive = true;
			} catch (Exception ignored) {
			}
		
		// Loads the pack list into the spinner. When the selection changes, the callback saves it
		// both for this pack and as the global default, then refreshes the grid, which reloads
		// because the pack name differs.
		new IconPackLoader(spinner, activity, false, IconPackLoader.selectedPackage,
				new Runnable() {
					@Override
					public void run() {
                        final SafeEditor edit = prefs.edit();
                        edit.putStringSafe("pack" + packId, IconPackLoader.selectedPackage);
                        edit.putStringSafe("pack_def", IconPackLoader.selectedPackage);
						edit.apply();

						// Guards against the callback running before the adapter below is
						// assigned.
						if (iconAdapter != null)
							iconAdapter.notifyDataSetChanged();
						
						layout.setVisibility(IconPackLoader.selectedPackage == null ? View.GONE
								: View.VISIBLE);
					}
				}).execute();

		// Tap handler for a grid icon. It copies the icon into iconBitmap, may record an app tag,
		// and then either finishes type 5 or shows the icon in the editor.
		iconAdapter = new IconGridAdapter(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                BubbleHelper.playSound(activity, prefs.getInt("click", 0));
				Drawable drawable = ((ImageView) v).getDrawable();
				// Only bitmap drawables can become iconBitmap; any other drawable leaves the
				// picker open with a hint.
				if (drawable instanceof BitmapDrawable) {
					iconBitmap = WearSync.toBitmap(drawable);
					// By Java precedence this reads as type 4, or type 6 with packId 2147483548.
					// Only these record the icon's tag as the launch target.
					if (type == 4 || type == 6
                            && packId == 2147483548)
						if (v.getTag() == null || !(v.getTag() instanceof String))
							appTag = null;
						else
							try {
								appTag = (String) v.getTag();
								// Reduces a component string to "package:class". For example,
								// "ComponentInfo{com.a.b/com.a.b.MainActivity}" gives "com.a.b"
								// before the slash and "MainActivity}" after the last dot, so the
								// result is "com.a.b:MainActivity}".
								if (appTag.contains("{"))
									appTag = appTag.split("[{]")[1].split(
											!appTag.contains("/") ? "}" : "/")[0]
											+ ":"
											+ appTag.substring(appTag.lastIndexOf(".") + 1);

								Toast.makeText(activity, appTag, Toast.LENGTH_LONG).show();
							} catch (Exception ignored) {
							}

					// Type 5 has no editor to update, so it flags a save and returns through
					// onDone. The other types show the bitmap, reapply the border padding and mark
					// the image as changed.
					if (type == 5) {
						saveRequested = true;
						onDone.run();
					} else {
						BubbleHelper.setBitmapSafe(iconView, iconBitmap);
						resetImage();
						iconChanged = true;
					}
					clearListeners();
					pickerDialog.dismiss();
				} else
					Toast.makeText(activity, R.string.select_another, Toast.LENGTH_SHORT).show();
			}
		});

		// One-shot listener: the first touch on the grid or spinner after tapping the search field
		// hides the keyboard and removes itself. Returning false lets the touch still reach the
		// view.
		final View.OnTouchListener touchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard(pickerDialog);
				iconGrid.setOnTouchListener(null);
				spinner.setOnTouchListener(null);
				return false;
			}
		};

		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iconGrid.setOnTouchListener(touchListener);
				spinner.setOnTouchListener(touchListener);
			}
		});

		text.addTextChangedListener(searchWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Any edit cancels the pending search and marks the filter as typed by the user,
				// so a single-result load will not clear it automatically.
				handler.removeCallbacks(searchRunnable);
				filterActive = false;
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty box means no filter, which is null; otherwise the filter is the
				// lower-cased, trimmed text.
				searchText = s.length() == 0 ? null : s.toString().toLowerCase().trim();
				clearSearchButton.setVisibility(
						searchText == null || searchText.length() <= 0 ? View.GONE : View.VISIBLE);
				// Debounces typing: only the last edit within 500 ms triggers a reload.
				handler.removeCallbacks(searchRunnable);
				handler.postDelayed(searchRunnable, 500);
			}
		});
		// Clears the filter and refreshes the grid at once; the adapter sees that searchText is
		// now null and restarts the load.
		clearSearchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				text.setText("");
				searchText = null;
				filterActive = false;
				handler.removeCallbacks(searchRunnable);
				iconAdapter.notifyDataSetChanged();
			}
		});
		// The adapter is attached last, after the search state and listeners it reads are in
		// place.
		iconGrid.setAdapter(iconAdapter);
	}

	/**
	 * True shows the paste-from-history action and false shows search-and-replace. The history
	 * button checks this flag on each tap.
	 */
	boolean pasteMode = true;

	/**
	 * Called from the HTTP fields' selection listeners: a selection switches the button to
	 * replace, and clearing it or leaving a field switches it back to paste.
	 */
	private void setPasteMode(boolean b) {
		pasteMode = b;
		historyButton.setImageResource(
				b ? R.drawable.paste_from_history : R.drawable.replace);

	}

	/**
	 * Hands the temporary copy to the cropper with a 1:1 aspect ratio. tempPhotoFile must already
	 * be set, which onImagePicked does. The result comes back to the activity under request code
	 * 7172.
	 */
	private void startCrop() {
		Intent i = new Intent(activity, CropImage.class);
		i.putExtra("image-path", tempPhotoFile.getPath());
		i.putExtra("scale", true);
		i.putExtra(circleCrop ? "circleCrop" : "squareCrop", "yes");
		i.putExtra("aspectX", 1);
		i.putExtra("aspectY", 1);
		activity.startActivityForResult(i, 7172);
	}

	/**
	 * Picks a random palette color, skipping the first entry, fully opaque.
	 */
	public static int randomColor() {
		// The index runs from 1 to length-1. With 10 colours, random times 9 lies in [0, 9), the
		// cast gives 0 to 8, and adding 1 gives 1 to 9. ORing with 0xff << 24 forces full alpha.
		return BubbleHelper.colorPalette[(int) (Math.random()
				* (BubbleHelper.colorPalette.length - 1)) + 1] | 0xff << 24;
	}

	/**
	 * Opens the video link from the string resource. The letter s is added to a stored string only
	 * when the activity starts without an exception; any failure is silently ignored.
	 */
	private void openVideo(int n, String s) {
		Uri uri = Uri.parse(activity.getResources().getString(n));

		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            SafeEditor edit = prefs.edit();
			edit.putStringSafe("youtube", prefs.getString("youtube", "") + s);
			edit.apply();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Type 5 image-only picker; the colour is used only as the background of the grid icons.
	 */
	public BubbleEditDialog(Activity activity, int color, Runnable onDone) {
		this(5, activity, null, color, 0, 0, onDone, false);
	}

	public BubbleEditDialog(Activity activity, int color, boolean circleCrop, Runnable onDone) {
		this(5, activity, null, color, 0, 0, onDone, false);
		// circleCrop can only be set after the delegated constructor returns. The picker is
		// already open by then, but the flag is first read when cropping starts.
		this.circleCrop = circleCrop;
	}

	public BubbleEditDialog(Activity activity, int color, boolean circleCrop, Drawable appIcon,
			Runnable onDone) {
		// Same as above, but also passes an app icon that the restore button can show.
		this(5, activity, null, color, 0, 0, onDone, 0, appIcon, null, false, 0, false, null, null);
		this.circleCrop = circleCrop;
	}

	/**
	 * Temporary copy of the picked image, handed to the cropper.
	 */
	private File tempPhotoFile = null;

	/**
	 * Copies inputStream to outputStream
	 */
	public static void copyStream(InputStream input, OutputStream output)
			throws IOException {

		// Copies in 1 KB chunks until read returns -1. Neither stream is closed here, so closing
		// stays with the caller.
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * Second step of the custom-image flow. The result must carry an "image-path" extra, but the
	 * bitmap is decoded from tempPhotoFile, which the cropper was given.
	 */
	public void onCropResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			try {
				String path = data.getStringExtra("image-path");
				if (path == null)
					return;
				iconBitmap = BitmapFactory.decodeFile(tempPhotoFile.getPath());
				// The crop shape comes back from the result and defaults to false when the extra
				// is missing.
				circleCrop = data.getBooleanExtra("circleCrop", false);
				clearListeners();
				if (type == 5) {
					saveRequested = true;
					onDone.run();
				} else {
					BubbleHelper.setBitmapSafe(iconView, iconBitmap);
					resetImage();
					appTag = null;
					// For packId 2147483548 with type 6, the cropped file is moved to
					// wear_<key>.png instead of being left as the temporary copy.
					if (packId == 2147483548
							&& type == 6)
						tempPhotoFile.renameTo(
								new File(activity.getFilesDir(), "wear_" + bubbleKey + ".png"));

					iconChanged = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * First step of the custom-image flow. It copies the picked content into one reused temporary
	 * file, temp_photo.png, in the files directory. Try-with-resources closes both streams before
	 * the cropper starts.
	 */
	public void onImagePicked(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			try {
				if (tempPhotoFile == null)
					tempPhotoFile = new File(activity.getFilesDir(), "temp_photo.png");
				
				try (InputStream is = activity.getContentResolver().openInputStream(data.getData());
					 FileOutputStream fos = new FileOutputStream(tempPhotoFile)) {
					copyStream(is, fos);
				}
				startCrop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes any existing file with this name so a new one can be written, and returns the File
	 * either way. A failed delete is not checked.
	 */
	public File deleteAndGetFile(String fileName) {
		File root = activity.getFilesDir();
		File file = new File(root, fileName);

		if (file.exists())
			file.delete();

		return file;
	}

	/**
	 * Writes the picked image as it is, without the bubble frame, to fileName in the files
	 * directory. Returns false if the image cannot be written.
	 */
	public boolean saveIconFile(String fileName) {
		try {
			// iconBitmap must be set; a null bitmap throws inside the try and the method returns
			// false.
			FileOutputStream out = new FileOutputStream(deleteAndGetFile(fileName));
			try {
				iconBitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
				out.flush();
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Also detaches the picker's listeners. The editor's buttons are cleared only when the editor
	 * exists.
	 */
	public void clearButtonListeners() {
		clearListeners();
		if (editDialog != null)
			for (int id : new int[] { R.id.plus, R.id.minus, R.id.delete, R.id.menu, R.id.youtube,
					R.id.add, R.id.background_color, R.id.foreground_color, R.id.icon })
				try {
					editDialog.findViewById(id).setOnClickListener(null);
				} catch (Exception e) {
				}
		// This step is outside the null check, so with no editor the catch absorbs the failure.
		try {
            editDialog.findViewById(R.id.delete).setOnLongClickListener(null);
		} catch (Exception e) {
		}
	}

	/**
	 * Lookup order: "border" plus the pack id (99999 for type 2), then "border" plus the pack name
	 * saved for that pack, or the default pack name, or "". Example: pack 3 with no "border3" but
	 * "pack3" = "x.y" reads "borderx.y", and falls back to defaultWidth.
	 */
	int getBorderWidth(int defaultWidth, int pack) {
		return prefs.getInt("border" + (type == 2 ? 99999 : pack),
				prefs.getInt("border" + prefs.getString("pack" + pack, prefs.getString("pack_def", "")),
						defaultWidth));
	}

	/**
	 * Writes raw_<key>.png, the unframed image, and then icon<key>.png, the image drawn in the
	 * bubble layout with border, colours and an optional circle mask. Type 4 skips the raw and
	 * link files. Returns false only when something throws.
	 */
	public boolean saveIcon(String key, boolean updatePackedIcon) {
		try {
			if (type != 4) {
				File file = deleteAndGetFile("raw_" + key + ".png");
				// A null label or "?" marks a bubble being removed: the raw file is deleted and
				// nothing is written.
				if (label == null || label.equals("?"))
					return true;
				FileOutputStream out = new FileOutputStream(file);
				try {
					iconBitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
					out.flush();
				} finally {
					out.close();
				}
				// Without updatePackedIcon only the raw image is refreshed; otherwise the link
				// file is deleted and the framed icon is rebuilt below.
				if (!updatePackedIcon)
					return true;
				deleteAndGetFile("link" + key + ".png");
			}

			File file = deleteAndGetFile("icon" + key + ".png");
			// A type 4 image that still needs replacing, or one being restored to default, leaves
			// no icon file.
			if (type == 4 && (needsImageChange || restoreDefault))
				return true;
			FileOutputStream out = new FileOutputStream(file);
			try {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Layout choice: a wear icon for type 4, a wear folder icon for type 6 with packId
            // 2147483548, and the favicon layout otherwise.
            View icon = inflater.inflate(type == 4
                        ? R.layout.wear_icon
                        : (type == 6
                                && packId == 2147483548)
                                ? R.layout.wear_folder_icon :
                                R.layout.favicon,
					null);
			ImageView bubble = (ImageView) icon.findViewById(R.id.bubble),
					iconFg = (ImageView) icon.findViewById(R.id.icon);
			ViewGroup.LayoutParams bubbleParams = bubble.getLayoutParams(),
					params = iconFg.getLayoutParams();
			// Icon size shrinks linearly with the border. With a bubble height of 100, an inner
			// height of 60, iconSize 48 and progress 24, the result is 100 - 24*40/48 = 80;
			// progress 0 gives 100. While changeImageFirst is set, the border is ignored.
			int savedSize = bubbleParams.height - (changeImageFirst ? 0 : borderSeekBar.getProgress()) * (
					bubbleParams.height - params.height) / iconSize;
			// A wear-folder bitmap smaller than the slot is drawn at its own width, but at least
			// 144, and the bubble grows by the same ratio. For example, width 100, savedSize 120
			// and bubble width 150 give size 144 and a bubble of 144*150/120 = 180.
			if (type == 6
					&& packId == 2147483548
					&& iconBitmap.getWidth() < savedSize) {
			    int size = Math.max(144, iconBitmap.getWidth());
                params.height = size;
				params.width = size;
                bubbleParams.height = bubbleParams.width = size * bubbleParams.width / savedSize;
                bubble.setLayoutParams(bubbleParams);
            } else {
                params.width = params.height = bubbleParams.height
                        - (changeImageFirst ? 0 : borderSeekBar.getProgress())
                        * (bubbleParams.height - params.height) / iconSize;
			}
			iconFg.setLayoutParams(params);

			BubbleHelper.setBitmapSafe(iconFg, iconBitmap);
			// Zero means no tint; any other foreground colour is applied as a colour filter.
			if (foregroundColor != 0)
				iconFg.setColorFilter(foregroundColor);
			((GradientDrawable) bubble.getDrawable()).setColor(backgroundColor);

			// An unspecified measure lets the inflated view take its natural size, and layout must
			// follow before draw can paint it.
			icon.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			icon.layout(0, 0, icon.getMeasuredWidth(), icon.getMeasuredHeight());

			Bitmap bitmap = Bitmap.createBitmap(icon.getMeasuredWidth(), icon.getMeasuredHeight(),
					Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap);
			icon.draw(canvas);

			// Cut the icon to a circle, except for wear folders, the Tasker add-here icon and image-only mode
			if ((packId != 2147483548
					&& (type != 0 || packId != 0)
					&& (type != 5))) {
				bitmap.setHasAlpha(true);
				Bitmap mask = BitmapFactory.decodeResource(activity.getResources(),
						R.drawable.circle_crop);
				Paint paint = new Paint();
				// DST_OUT erases the drawn pixels wherever the mask is opaque, so only the mask's
				// transparent area keeps the icon. The tool_overlap row is hidden for exactly the
				// cases that skip this step.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
				canvas.drawBitmap(mask, null,
						new Rect(0, 0, icon.getMeasuredWidth(), icon.getMeasuredHeight()), paint);
				mask.recycle();
			}

			// PNG is lossless, so the quality value 85 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);

			out.flush();
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Adds toggle brackets to the focused HTTP field. Inside an existing [ ... ] it inserts only a
	 * '|' separator; elsewhere it wraps the selection as [sel|]. It returns false when no field
	 * has focus.
	 */
	public boolean insertBrackets() {
		if (focusedField == null)
			return false;
		String text = focusedField.getText().toString();
		int i1 = focusedField.getSelectionStart();
		int i2 = focusedField.getSelectionEnd();
		if (i2 < i1) {
			int i = i1;
			i1 = i2;
			i2 = i;
		}
		// Scans left from the selection. A ']' first means the selection is not inside brackets; a
		// '[' first leads to a scan right for a closing ']' before any new '['.
		for (int i = i1 - 1; i >= 0; i--) {
			if (text.charAt(i) == ']')
				break;
			if (text.charAt(i) == '[') {
				for (int ii = i2; ii < text.length(); ii++) {
					if (text.charAt(ii) == '[')
						break;
					if (text.charAt(ii) == ']') {
						// Example: in "x[a|b]y" with the cursor at 3, the result is "x[a||b]y"
						// with the cursor at 4, after the new separator.
						text = text.substring(0, i1) + '|' + text.substring(i2);
						focusedField.setText(text);
						focusedField.setSelection(i1 + 1);
						return true;
					}
				}
				break;
			}
		}
		// Example: "abc" with "b" selected becomes "a[b|]c" with the cursor at 4, before ']'. With
		// an empty selection at 1 it becomes "a[|]bc" with the cursor at 2.
		String s = text.substring(i1, i2);
		text = text.substring(0, i1) + '[' + s + "|]" + text.substring(i2);
		focusedField.setText(text);
		focusedField.setSelection(i1 == i2 ? i1 + 1 : i2 + 2);
		return true;
	}

	/**
	 * Shows the stored image edge to edge and sets changeImageFirst, so the border is ignored
	 * until resetImage runs.
	 */
	void clearPadding() {
		iconView.setPadding(0, 0, 0, 0);
		iconView.invalidate();
		changeImageFirst = true;
	}

	/**
	 * Ends the changeImageFirst state and reapplies the seek-bar padding, which also clears
	 * needsImageChange.
	 */
	void resetImage() {
		changeImageFirst = false;
		applyPadding(borderSeekBar.getProgress());
	}

	/**
	 * While changeImageFirst is set, the padding stays 0 and a hint is shown instead; otherwise
	 * the padding is applied and the image no longer needs replacing.
	 */
	void applyPadding(int sz) {
		if (changeImageFirst) {
			sz = 0;
			showHint(R.string.change_image_first);
		} else
			needsImageChange = false;
		iconView.setPadding(sz, sz, sz, sz);
		iconView.invalidate();
	}

	/**
	 * Search-and-replace over the stored settings and the HTTP fields. ':' is stored as the shade
	 * character, so it is swapped on the way in and out.
	 */
	public void showSearchReplace() {
		View view = LayoutInflater.from(activity).inflate(R.layout.search_replace, null);
		final EditText search = (EditText) view.findViewById(R.id.search),
				replace = (EditText) view.findViewById(R.id.replace);
		search.setText(prefs.getString("sr_search", "").replace("░", ":"));
		replace.setText(prefs.getString("sr_replace", "").replace("░", ":"));
		// Selected text takes priority over the stored search term, checked in the order data,
		// address, header. Fields that were never set yield "" through getSelectedText's catch.
		if (!getSelectedText(dataField).isEmpty())
			search.setText(getSelectedText(dataField));
		else if (!getSelectedText(addressField).isEmpty())
			search.setText(getSelectedText(addressField));
		else if (!getSelectedText(headerField).isEmpty())
			search.setText(getSelectedText(headerField));
		view.findViewById(R.id.swap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Editable text = search.getText();
				search.setText(replace.getText());
				replace.setText(text);
			}
		});
		view.findViewById(R.id.youtube).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openVideo(R.string.video_search_replace, "J");
			}
		});
		final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.search_replace)
                .setIcon(R.drawable.replace)
				.setView(view)
                .setPositiveButton(R.string.replace_all, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String templ = search.getText().toString().replace(":", "░"),
								templ2 = replace.getText().toString().replace(":", "░");
						// The fields are replaced only when the settings replace reports success.
						// The encoded state from before is kept in lastText for undo, and the
						// result is decoded back to ':' before it is shown.
						if (BubbleHelper.replaceInSettings(activity, prefs, templ, templ2)) {
							lastText = encodeFields();
							applyEncodedFields(lastText.replace(templ, templ2).replace("░", ":"));
						}
					}
				}).setNegativeButton(android.R.string.cancel, null)
        .setNeutralButton(R.string.undo_last, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The settings undo always runs. The field undo needs a snapshot and swaps
						// it with the current fields, so undo can switch back and forth.
						BubbleHelper.undoReplace(activity, prefs);
						if (lastText != null) {
						    String replaceUndoText = encodeFields();
							applyEncodedFields(lastText.replace("░", ":"));
							lastText = replaceUndoText;
						}
					}
				}).create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface di) {
                // The dialog buttons exist only once the dialog is shown, so the layout fix waits
                // for onShow.
                BubbleHelper.fixButtonRowLayout(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
			}
		});

		dialog.show();
	}

	/**
	 * Both colour helpers assume the view's background or image is a GradientDrawable; any other
	 * drawable makes the cast throw.
	 */
	void setIconBackgroundColor(int viewId, int color) {
		((GradientDrawable) editDialog.findViewById(viewId).getBackground()).setColor(color);
	}

	/**
	 * The foreground colour tints the icon and its swatch; the background colour fills the bubble
	 * behind the icon and its swatch. The matching field is stored last.
	 */
	void applyColor(boolean foreground, int color) {
		setDrawableColor(foreground ? R.id.foreground_color : R.id.background_color, color);
		if (foreground)
			iconView.setColorFilter(color);
		else
			setIconBackgroundColor(R.id.icon, color);
		if (foreground)
			foregroundColor = color;
		else
			backgroundColor = color;
	}

	void setDrawableColor(int viewId, int color) {
		((GradientDrawable) ((ImageView) editDialog.findViewById(viewId))
				.getDrawable()).setColor(color);
	}

	/**
	 * The swatch is shown fully opaque, but the colour is stored as given under "bg_archive" plus
	 * the bubble key, and only when save is true.
	 */
	public void saveFolderBackground(int color, boolean save) {
		setDrawableColor(R.id.folder_background, 0xff << 24 | color);
		if (save) {
            SafeEditor edit = prefs.edit();
			edit.putIntSafe("bg_archive" + bubbleKey, color);
			edit.apply();
		}
	}

	/**
	 * Cancels pending hint and search callbacks, clears the "ineditbubble" flag, runs the delete
	 * action and then closes the editor, in that order.
	 */
	public void deleteBubble(Runnable onDeleteAction) {
        handler.removeCallbacksAndMessages(null);
        SafeEditor edit = prefs.edit();
        edit.putBooleanSafe("ineditbubble", false);
        edit.apply();
		onDeleteAction.run();
		editDialog.dismiss();
	}

	/**
	 * Launch target recorded from a picked icon tag as "package:class". It is cleared when the
	 * image is replaced in ways that no longer match an app.
	 */
	public String appTag = null;

	/**
	 * Shows and wires the extra rows for a wear folder: background source, layout, arc mode,
	 * opener, tile and live-info options. Each option writes its own per-folder preference right
	 * away, and some also run onDone so the caller can refresh.
	 */
	public void setupWearFolderOptions(int savedDrawerMode,
            final AlertDialog.OnClickListener listener) {
		// The close-drawer checkbox is reused here to freeze sizes, with its own label and its own
		// preference key.
		setCloseDrawerOnStart(BubbleHelper.getBoolWithSuffix(
                prefs, "freeze_archive", bubbleKey, false));
		((TextView) editDialog.findViewById(R.id.close_drawer_on_start_text))
				.setText(R.string.freeze_sizes2);
		int[] ids = new int[] { R.id.folder_background, R.id.folder_background_label, R.id.layout,
				R.id.layout_label, R.id.app_bubbles, R.id.opener };

		for (int id : ids)
			editDialog.findViewById(id).setVisibility(View.VISIBLE);
        closeDrawerCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                SafeEditor edit = prefs.edit();
				edit.putBooleanSafe("freeze_archive" + bubbleKey, closeDrawerCheck.isChecked());
				edit.apply();
			}
		});

		// These files decide which background sources are offered: the archive background image
		// and the folder's rendered tile.
		final boolean haveArchiveBgImage = new File(activity.getFilesDir(), "bg_arc.png").exists(),
				haveTile = new File(activity.getFilesDir(), "icon" + bubbleKey + ".png").exists();
		final ImageView img = ((ImageView) editDialog.findViewById(R.id.folder_background)), paint = (ImageView) editDialog
				.findViewById(R.id.paintFavorites),
				wallpaper = (ImageView) editDialog.findViewById(R.id.wallpaperFavorites),
				bubble = (ImageView) editDialog.findViewById(R.id.bubbleFavorites);
		final Runnable handleImage = new Runnable() {
			@Override
			public void run() {
				// Reads the saved source for this folder, falling back to paint when the chosen
				// image file does not exist. Only paint mode makes the swatch open the colour
				// picker.
				int id = BubbleHelper.getIntWithSuffix(prefs, "bg_image_arc",
                        bubbleKey, 0);
				// -1: bubble, 0: paint, 1: wallpaper
				if ((id == -1 && !haveTile) || (id > 0 && !haveArchiveBgImage))
					id = 0;
				img.setOnClickListener(id == 0 ? colorClickListener : null);
				img.setClickable(id == 0);
				paint.setColorFilter(activity.getResources().getColor(
						id == 0 ? R.color.accentColor : R.color.accentColorBright));
				paint.setAlpha(id == 0 ? 1 : 0.5f);
				wallpaper.setColorFilter(activity.getResources().getColor(
						id > 0 ? R.color.accentColor : R.color.accentColorBright));
				wallpaper.setAlpha(id > 0 ? 1 : 0.5f);
				bubble.setColorFilter(activity.getResources().getColor(
						id == -1 ? R.color.accentColor : R.color.accentColorBright));
				bubble.setAlpha(id == -1 ? 1 : 0.5f);

				if (id == 0) {
					((ImageView) editDialog.findViewById(R.id.folder_background))
							.setImageResource(R.drawable.color_box);
					saveFolderBackground(BubbleHelper.getIntWithSuffix(prefs,
							"bg_archive", bubbleKey, 0xff000000), false);
				} else
					((ImageView) editDialog.findViewById(R.id.folder_background))
							.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/"
									+ (id == -1 ? "icon" + bubbleKey + ".png" : "bg_arc.png")));
			}
		};
		handleImage.run();

		// Maps the tapped button to the stored source id: paint is 0, bubble is -1 and wallpaper
		// is 1. It then redraws the row and runs onDone.
		View.OnClickListener imageListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SafeEditor edit = prefs.edit();
                int id = v.getId() == paint.getId() ? 0
                        : v.getId() == bubble.getId() ? -1 : 1;
                edit.putIntSafe("bg_image_arc" + bubbleKey, id);
                edit.apply();
                handleImage.run();
                Toast.makeText(activity, id == -1 ? R.string.title_bubble_image
                        : id == 0 ? R.string.background_color : R.string.intro_archive,
                        Toast.LENGTH_SHORT).show();
                onDone.run();
            }
        };
		// Paint is offered only together with at least one image source; when neither file exists,
		// none of the three buttons is shown.
		if (haveArchiveBgImage) {
			paint.setVisibility(View.VISIBLE);
			paint.setOnClickListener(imageListener);
			wallpaper.setVisibility(View.VISIBLE);
			wallpaper.setOnClickListener(imageListener);
		}
		if (haveTile) {
			paint.setVisibility(View.VISIBLE);
			paint.setOnClickListener(imageListener);
			bubble.setVisibility(View.VISIBLE);
			bubble.setOnClickListener(imageListener);
		}
		// A saved mode of 0 is treated as 2. The loop stops at the first layout id equal to the
		// mode.
		savedDrawerMode = savedDrawerMode == 0 ? 2 : savedDrawerMode;
		int selectedLayout = 0;
		while (selectedLayout < WearAppListActivity.ITEM_IDS.length
				&& WearAppListActivity.ITEM_IDS[selectedLayout] != savedDrawerMode)
			selectedLayout++;

		((ImageView) editDialog.findViewById(R.id.layout))
				.setImageResource(WearAppListActivity.iconIds[selectedLayout]);
		// Records 2 as the menu choice and closes through the given listener with which = 0, which
		// is neither the neutral nor the negative button code, so the standard save path runs.
		editDialog.findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedMenuItem = 2;
				listener.onClick(null, 0);
				editDialog.dismiss();
			}
		});
        CheckBox opener = (CheckBox) editDialog.findViewById(R.id.opener);
        boolean isTile = prefs.getBoolean("watch_face_active", false);
        if (isTile)
            opener.setText(R.string.tile_incl_config);

        RadioButton noBubblesArc = (RadioButton)
                editDialog.findViewById(R.id.mode_bubbles_arc);
		// Full bubbles is selected only when neither the no-bubbles nor the always-hollow setting
		// is on. Each setting falls back from the per-folder key, to the arc key, to the general
		// key.
		noBubblesArc.setChecked(!prefs.getBoolean("no_bubbles_arc"
				+ bubbleKey,
				prefs.getBoolean("no_bubbles_arc", prefs.getBoolean("no_bubbles", false))) &&
                !prefs.getBoolean("always_hollow_arc" + bubbleKey,
                        prefs.getBoolean("always_hollow_arc",
                                prefs.getBoolean("always_hollow", false))));
        RadioButton alwaysHollowArc = (RadioButton)
                editDialog.findViewById(R.id.mode_hollow_arc);
		alwaysHollowArc.setChecked(prefs.getBoolean(
				"always_hollow_arc" + bubbleKey,
                prefs.getBoolean("always_hollow_arc",
                        prefs.getBoolean("always_hollow", false))));
        RadioButton noFolderArrowsArc = (RadioButton)
                editDialog.findViewById(R.id.mode_icons_arc);
		noFolderArrowsArc.setChecked(prefs.getBoolean("no_bubbles_arc"
						+ bubbleKey,
						prefs.getBoolean("no_bubbles_arc",
								prefs.getBoolean("no_bubbles", false))));
		// One listener serves all three radio buttons. It writes both per-folder flags from the
		// tapped id, so exactly one mode is stored, then runs onDone.
		View.OnClickListener ll = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SafeEditor edit = prefs.edit();
				edit.putBooleanSafe("always_hollow_arc" + bubbleKey, v.getId()
						== R.id.mode_hollow_arc);
				edit.putBooleanSafe(
						"no_bubbles_arc" + bubbleKey,
						v.getId() == R.id.mode_icons_arc);
				edit.apply();
				onDone.run();
			}
		};
		editDialog.findViewById(R.id.mode_bubbles_arc).setOnClickListener(ll);
		editDialog.findViewById(R.id.mode_hollow_arc).setOnClickListener(ll);
		editDialog.findViewById(R.id.mode_icons_arc).setOnClickListener(ll);

        opener.setChecked(prefs.getBoolean("opener" + bubbleKey,
                false));
        opener.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        SafeEditor edit = prefs.edit();
                        edit.putBooleanSafe("opener" + bubbleKey, isChecked);
                        edit.apply();
                    }
                });
        // The tile checkbox only updates tileChecked; the caller reads that field later. It is
        // shown only outside tile mode, and only when the stored wear SDK level is above 23 (the
        // default is 25).
        if (!isTile && prefs.getInt("sdk_wear", 25) > 23) {
            CheckBox add = (CheckBox) editDialog.findViewById(R.id.tile);
            add.setVisibility(View.VISIBLE);
            add.setChecked(tileChecked);
            add.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(
                                CompoundButton buttonView,
                                boolean isChecked) {
                            tileChecked = isChecked;
                        }
                    });
        }
        // The live-info hint checkbox falls back from the per-folder key to the arc key to the
        // general key, but always writes the per-folder key.
        if (isTile || prefs.getBoolean("real_clock", true)) {
            CheckBox add = (CheckBox) editDialog.findViewById(R.id.live_info_hint);
            add.setVisibility(View.VISIBLE);
            add.setChecked(prefs.getBoolean("liveinfohints" + bubbleKey,
                    prefs.getBoolean("liveinfohints_arc",
                            prefs.getBoolean("liveinfohints", false))));
            add.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            SafeEditor edit = prefs.edit();
                            edit.putBooleanSafe("liveinfohints" + bubbleKey,
                                    isChecked);
                            edit.apply();
                        }
                    });
        }
    }

	/**
	 * Requires the editor to exist. It shows the checkbox and its label and stores the view in
	 * closeDrawerCheck, which the standard listener reads on close.
	 */
	public void setCloseDrawerOnStart(boolean checked) {
		closeDrawerCheck = ((CheckBox) editDialog.findViewById(R.id.close_drawer_on_start));
		closeDrawerCheck.setChecked(checked);
		closeDrawerCheck.setVisibility(View.VISIBLE);
		editDialog.findViewById(R.id.close_drawer_on_start_text).setVisibility(View.VISIBLE);
	}

	/**
	 * True while a stored image is shown without padding; applyPadding and saveIcon then ignore
	 * the border.
	 */
	boolean changeImageFirst = false;

	public String encodeFields() {
        return addressField == null ? null : (addressField.getText().toString()
                + "\u2592"
                + (putCheck.isChecked() ? "PUT" : webviewCheck.isChecked() ? "@"
                : headerField.getText().toString()
                        .replace("\n", "\u2502"))
                + "\u2592" + dataField.getText().toString()
                + "\u2592" + (toggleCheck.isChecked()
                ? (alwaysCheck.isChecked() ? "a" :
                neverCheck.isChecked() ? "x" : "y")
                : "n"))
                .replace("\n", "").replace(":", "░");
	}

	/**
	 * Falls back to 1 when the size text is missing or not a number.
	 */
	public int getSizeValue() {
		try {
			return Integer.parseInt(sizeView.getText().toString());
		} catch (Exception ignored) {
		}
		return 1;
	}

	public void hideKeyboard(final AlertDialog dialog) {
		try {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			// The dialog may have no focused view; the resulting exception is caught and printed.
			imm.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inverse of encodeFields, except for ':': callers turn the shade character back first.
	 * Missing trailing parts leave those fields as they were.
	 */
	public void applyEncodedFields(String s) {
		String[] s2 = s.replace("\u2502", "\n").split("\u2592");
		if (s2.length > 0)
			addressField.setText(s2[0]);
        // The webview option is reset first, then hidden for packId 2147483548 or whenever a real
        // header is applied.
        webviewCheck.setVisibility(packId == 2147483548
                ? View.GONE : View.VISIBLE);
		webviewCheck.setChecked(false);
		putCheck.setChecked(false);
		if (s2.length > 1) {
			if ("PUT".equals(s2[1]))
				putCheck.setChecked(true);
			else if ("@".equals(s2[1]))
				webviewCheck.setChecked(true);
			else if (!s2[1].isEmpty()) {
				headerField.setText(s2[1]);
                webviewCheck.setVisibility(View.GONE);
			}
		}
		if (s2.length > 2)
			dataField.setText(s2[2]);
		if (s2.length > 3) {
			alwaysCheck.setChecked(s2[3].equals("a"));
			neverCheck.setChecked(s2[3].equals("x"));

			// contains is a substring test, so "y", "a" and "x" all turn the toggle on and "n"
			// turns it off. Once it is on, focusedField is cleared and insertBrackets does nothing
			// until a field gains focus again.
			boolean cond = "yax".contains(s2[3]);
			toggleCheck.setChecked(cond);
			if (cond)
				focusedField = null;
		}
	}

	/**
	 * Shows the hint right-aligned, then restores the touch hint after 3 s. Closing the editor
	 * removes all handler callbacks, which also drops a pending revert.
	 */
	void showHint(int resId) {
		hintView.setText(resId);
		hintView.setGravity(Gravity.RIGHT);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hintView.setGravity(Gravity.LEFT);
                hintView.setText(R.string.edit_bubble_hint_touch_to_change);
            }
        }, 3000);
	}

	/**
	 * Calls the URL built from the current HTTP fields off the main thread and shows any response
	 * text as a toast, short for fewer than 20 characters and long otherwise.
	 */
	public class CallUrlTask extends AsyncTask<Void, Void, Void> {
		String url;
		String result = null;

		@Override
		protected Void doInBackground(Void... params) {
			result = CallURL.fetchUrl(url, true, prefs, activity);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (this.result != null)
				Toast.makeText(activity, this.result,
                        this.result.length() < 20 ? Toast.LENGTH_SHORT
                                : Toast.LENGTH_LONG).show();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Fields are read in onPreExecute because that runs on the UI thread. An "a" toggle
			// mode is sent as "y" for the call.
			url = encodeFields();
			if (url.endsWith("\u2592" + "a"))
				url = url.substring(0, url.length() - 1) + "y";

		}
	}

	/**
	 * Convenience form that fills the rest with defaults: size 0, no app icon, no delete action,
	 * no save button, pack 0, no resource icon or action.
	 */
	public BubbleEditDialog(int tasker, Activity activity, String label, int color,
			int foregroundColor, int linkId, Runnable onDone, boolean editImmediately) {
		this(tasker, activity, label, color, foregroundColor, linkId, onDone, 0, null, null,
				false, 0, editImmediately, null, null);
	}

	public BubbleEditDialog(int tasker, Activity activity, String label, int color,
	        int foregroundColor, int linkId, Runnable onDone, int size, Drawable appIcon,
            Runnable onDeleteAction, boolean showSave,
            int packID, boolean editImmediately, Object resIcon, Runnable action) {
		// Passes a null lastText, so the undo for search-and-replace starts with nothing to
		// restore.
		this(tasker, activity, label, color, foregroundColor, linkId, onDone, size, appIcon,
				onDeleteAction, showSave, packID, editImmediately, resIcon, action, null);
	}

	/**
	 * Opens the colour picker for the foreground swatch, the background swatch or the wear-folder
	 * background. The result is applied to the view, and some choices are written to preferences.
	 */
	View.OnClickListener colorClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			final boolean archivePaint = id == R.id.folder_background;
			// Bubble colours wait until a stored image is replaced; the folder background is
			// exempt.
			if (!archivePaint && needsImageChange) {
				showHint(R.string.change_image_first);
				return;
			}
			final boolean foreground = v.getId() == R.id.foreground_color;
			ContextThemeWrapper ctx = new ContextThemeWrapper(activity,
					android.R.style.Theme_Holo_Light_Dialog);
			int color;

			// Starting colours: the stored folder colour, defaulting to opaque black, or the
			// current foreground colour, where 0 shows as opaque black, or the background colour.
			if (archivePaint)
				color = BubbleHelper.getIntWithSuffix(prefs,
						"bg_archive", bubbleKey,
						0xff000000);
			else
				color = foreground
						? (foregroundColor == 0 ? 0xff << 24 : foregroundColor)
						: backgroundColor;
			// Only the background picker gets the icon as a preview.
			Drawable drawable = archivePaint ? null
					: !foreground ? iconView.getDrawable() : null;
			final AmbilWarnaDefaultDialog.OnAmbilWarnaListener listener = new AmbilWarnaDefaultDialog.OnAmbilWarnaListener() {
				@Override
				public void onCancel(AmbilWarnaDefaultDialog dialog) {
				}

				@Override
				public void onDefault(AmbilWarnaDefaultDialog dialog) {
					// Default for the folder removes the stored colour and shows the fallback,
					// opaque black. Default for the bubble restores defaultColor as the background
					// or removes the foreground tint.
					if (archivePaint) {
						SafeEditor edit = prefs.edit();
						edit.removeKey("bg_archive" + bubbleKey);
						edit.apply();
						saveFolderBackground(BubbleHelper.getIntWithSuffix(
								prefs, "bg_archive", bubbleKey,
								0xff000000), false);
						onDone.run();
					} else
						applyColor(foreground, !foreground ?
								defaultColor : 0);
				}

				@Override
				public void onOk(AmbilWarnaDefaultDialog dialog, int color) {
					if (archivePaint) {
						saveFolderBackground(color, true);
						onDone.run();
					} else {
						// For packId 2147483548, colour changes alone do not mark the image as
						// changed.
						if (packId != 2147483548)
							iconChanged = true;
						applyColor(foreground, color);
						// Background alpha is stored as transparency = 255 - alpha, keyed by pack
						// (99999 for type 2). Example: 0x80ff0000 has alpha 128, so 127 is stored.
						// The type 6 folder with packId 2147483548 and linkId 1 is skipped.
						if (!foreground
								&& (type != 6
								|| packId != 2147483548
								|| linkId != 1)) {
							SafeEditor edit = prefs.edit();
							edit.putIntSafe(
									"transparency"
											+ (type == 2 ? 99999 : packId),
									255 - (color >>> 24));
							edit.apply();
						}
					}
				}
			};
			AmbilWarnaDefaultDialog dialog = new AmbilWarnaDefaultDialog(ctx,
					color,
					!archivePaint, drawable, listener);
			dialog.show();
		}
	};

	/**
	 * Full constructor. It sets the shared fields, builds one of two editor dialogs, shows it,
	 * then wires the views by type. The dialog must be shown before any findViewById below. The
	 * label, colours, size and image arguments set the starting state.
	 */
	public BubbleEditDialog(final int tasker, final Activity activity, String label, int color,
	        final int foregroundColor, final int linkId, final Runnable onDone, int size, final Drawable appIcon,
            final Runnable onDeleteAction, boolean showSave,
            final int packID, final boolean editImmediately, final Object resIcon, Runnable action,
            String lastText) {
        this.activity = activity;
		handler = new Handler();
		prefs = SafePrefs.ofDefault(activity);
		this.label = label;
		this.linkId = linkId;
		this.packId = packID;
		this.type = tasker;
		this.lastText = lastText;
		this.defaultIcon = activity.getResources().getDrawable(BubbleHelper.typeIcons[tasker]);

        // Type 5 forces packId 2147483548, opens only the icon picker and returns. No editor is
        // built, and editDialog stays null.
        if (tasker == 5) {
            backgroundColor = color;
            this.onDone = onDone;
            packId = 2147483548;
            showIconPicker(null, appIcon);
            return;
        } else if (tasker == 4
                || (tasker == 6
                    && packId == 2147483548)) {
            // For these types resIcon must be a StringPair: the first value becomes the bubble key
            // and the second the app tag.
            StringPair ss = (StringPair) resIcon;
            appTag = ss.second;
            bubbleKey = ss.first;
            if (tasker == 6) {
                this.onDone = action;
                // For the wear folder, showSave carries the starting tile state instead; the save
                // button is then hidden and action replaces onDone.
                tileChecked = showSave;
                showSave = false;
            } else
                Toast.makeText(activity, appTag, Toast.LENGTH_SHORT).show();
        }
		// The dialog icon becomes the installed app icon of the first of two package names found;
		// otherwise the type icon from above stays.
		if (tasker == 0)
			try {
				this.defaultIcon = activity.getPackageManager()
						.getApplicationIcon("net.dinglisch.android.taskerm");
			} catch (PackageManager.NameNotFoundException e) {
				try {
					this.defaultIcon = activity.getPackageManager()
							.getApplicationIcon("net.dinglisch.android.tasker");
				} catch (PackageManager.NameNotFoundException ignored) {
				}
			}
		// Shared close handler for save, neutral and menu actions. It clears pending callbacks and
		// the edit flag, saves the border, reacts to the neutral and negative buttons by type, and
		// always ends with onDone.
		final DialogInterface.OnClickListener standardListener = new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // These bubble kinds always ask for a save on close, whatever button was pressed.
                if (type == 4 || linkId == Integer.MAX_VALUE
                        || type == 6
                        && packId == 2147483548)
                    saveRequested = true;
                handler.removeCallbacksAndMessages(null);

                SafeEditor edit = prefs.edit();
                edit.putBooleanSafe("ineditbubble", false);
                // The border is stored under the same key that getBorderWidth reads first.
                edit.putIntSafe("border" + (type == 2
                        ? 99999 : packId),
                        borderSeekBar.getProgress());
                edit.apply();
                if (closeDrawerCheck != null)
                    closeDrawerOnStart = closeDrawerCheck.isChecked();
                // Neutral on a wear folder deletes its three image files, makes the background
                // opaque and clears the tag, so the folder goes back to its default look.
                if (type == 6
                        && packId == 2147483548
                        && which == AlertDialog.BUTTON_NEUTRAL) {
                    deleteAndGetFile("raw_" + bubbleKey + ".png");
                    deleteAndGetFile("link" + bubbleKey + ".png");
                    deleteAndGetFile("icon" + bubbleKey + ".png");
                    backgroundColor |= 0xff << 24;
                    appTag = null;
                    iconChanged = false;
                } else if (which == AlertDialog.BUTTON_NEUTRAL
                        || which == AlertDialog.BUTTON_NEGATIVE) {
                    // For other neutral or negative presses: type 0 without a link opens the app
                    // under either package name, or shows an error; linkId MAX_VALUE reloads the
                    // icon from the ResolveInfo without a pack; any other case only flags a
                    // restore to default.
                    if (linkId < 1 && type == 0)
                        try {
                            activity.startActivity(activity.getPackageManager()
                                    .getLaunchIntentForPackage("net.dinglisch.android.taskerm"));
                        } catch (Exception no) {
                            try {
                                activity.startActivity(activity.getPackageManager()
                                        .getLaunchIntentForPackage("net.dinglisch.android.tasker"));
                            } catch (Exception no2) {
                                Toast.makeText(activity,
                                        R.string.tasker_error,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    else if (linkId == Integer.MAX_VALUE) {
                        resetImage();
                        try {
                            IconPackLoader.selectedPackage = null;
                            IconPackLoader2 iconLoader = new IconPackLoader2(activity);
                            iconLoader.loadForActivity(iconView, (ResolveInfo) resIcon);
                            iconLoader.restoreDisplayMetrics();
                            iconBitmap = WearSync.toBitmap(iconView.getDrawable());
                            iconChanged = true;
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } else
                        restoreDefault = true;
                }

				if (type == 0) {
					try {
						if (taskSpinner.getCount() != 0) {
							// Takes the label from the spinner and strips any three-letter project
							// prefix. For example, "PRO: My Task" becomes "My Task".
							BubbleEditDialog.this.label = (String) taskSpinner.getSelectedItem();
							if (BubbleEditDialog.this.label.contains(": ")) // strip the project prefix
								BubbleEditDialog.this.label = BubbleEditDialog.this.label
										.substring(BubbleEditDialog.this.label.indexOf(":") + 2);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				onDone.run();
			}
		};
        View view = LayoutInflater.from(new ContextThemeWrapper(activity,
                android.R.style.Theme_Holo_Light_Dialog)).inflate(R.layout.add_tasker, null);

        // A wear folder opened for immediate editing gets the folder options and a delete button
        // instead of the save layout.
        final boolean showWearFolderOptions = (type == 6
                && packId == 2147483548 && editImmediately);
		// The short auto-edit dialog, with delete and save, is used for immediate edits that have
		// a size or are type 4, and not for linkId MAX_VALUE.
		if (!showWearFolderOptions && editImmediately && (size != 0 || type == 4)
				&& linkId != Integer.MAX_VALUE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog))
							.setView(view).setIcon(this.defaultIcon)
							.setTitle(R.string.action_auto_edit)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									SafeEditor edit = prefs.edit();
									edit.putBooleanSafe("ineditbubble", false);
									edit.apply();
								}
							}).setNegativeButton(R.string.delete, new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
									deleteBubble(onDeleteAction);
								}
							}).setPositiveButton(R.string.save, standardListener);
			// The test button gets no click listener here; types 9 and 10 get a show listener
			// below that receives the dialog.
			if (type == 10)
				builder.setNeutralButton(R.string.test, null);
			editDialog = builder.create();
		} else {
			// Full dialog. The title comes from the array indexed by type, except for type 0 with
			// size 0 and for type 4, which uses the label.
			editDialog = new AlertDialog.Builder(
					new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog))
							.setView(view).setIcon(this.defaultIcon)
					.setTitle(type == 0 && size == 0
							? activity.getString(R.string.title_tasker)
							: type == 4 ? label
									: activity.getString(new int[] { R.string.tasker_bubble, R.string.app_bubble, R.string.bookmark_bubble,
									R.string.contact_bubble, R.string.app_bubble,
                                    R.string.clockBubble,
											R.string.popup_nr, R.string.popup_nr, R.string.popup_nr,
									R.string.HTTP_bubble,
                                    R.string.v981_shortcut_bubble
									}[type]))
                    .setPositiveButton(label == null ||
                                    (type == 9
                                            && (linkId == 0 || resIcon == null)) ?
                                    R.string.button_add : R.string.save,
                            standardListener)
					.setNeutralButton(
                               type == 9 || type == 10 ?
                                       R.string.test :
                                       (linkId < 1 && type == 0
                                               ? R.string.open_tasker
                                               : (packId == 2147483548
                                        ? R.string.default_bubble
                                       : R.string.move_to_cloud)),
                                      type == 9
                               || type == 10
                               ? null : standardListener )
					.setNegativeButton(type == 9 || type == 10
                               ? ((linkId == Integer.MAX_VALUE ||
                                linkId == 0) ?
									android.R.string.cancel
                               : R.string.move_to_cloud)
									: linkId < 0 || showWearFolderOptions ? R.string.delete
											: android.R.string.cancel,
                                      (type == 9 && linkId != Integer.MAX_VALUE && linkId != 0)
                               || type == 10 ?
                               standardListener
                               : new AlertDialog.OnClickListener() {
							// Cancel path: it deletes a wear folder in option mode, closes a
							// folder, marks a negative link as removed with label "?", or runs
							// onDone for type 4. Other positive links end the activity.
							@Override
							public void onClick(DialogInterface dialog, int which) {
								handler.removeCallbacksAndMessages(null);
                                if (showWearFolderOptions)
                                    deleteBubble(onDeleteAction);
                                else if (packId == 2147483548
                                        && type == 6)
                                    onDone.run();
                                else if (BubbleEditDialog.this.linkId < 0) {
                                    BubbleEditDialog.this.label = "?";
                                    BubbleEditDialog.this.foregroundColor = 0;
											onDone.run();
                                } else if (BubbleEditDialog.this.linkId > 0) {
                                    if (type == 4)
												onDone.run();
											else if (linkId != Integer.MAX_VALUE
                                                    && packId != 2147483548)
                                            activity.finish();
                                }
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						// Cancelling a positive link ends the activity, except for type 4, linkId
						// MAX_VALUE and packId 2147483548. A wear folder instead runs onDone.
						@Override
						public void onCancel(DialogInterface dialog) {
                            if (linkId > 0 && type != 4
                                    && linkId != Integer.MAX_VALUE
                                    && packId != 2147483548)
                                activity.finish();
                            if (type == 6
                                    && packId == 2147483548)
                                onDone.run();
                        }
					})
					.create();
		}
        if (type == 9
                || type == 10)
            editDialog.setOnShowListener(new DialogShowListener(this, label));
		// The lookups below need the dialog shown, so its content view is installed.
		editDialog.show();

		borderSeekBar = ((SeekBar) editDialog.findViewById(R.id.borderWidth));
		nameField = ((EditText) editDialog.findViewById(R.id.editName));
		taskSpinner = ((Spinner) editDialog.findViewById(R.id.task));

		FrameLayout trash = ((FrameLayout) editDialog.findViewById(R.id.delete));
		hintView = (TextView) editDialog.findViewById(R.id.hint);

		// By precedence this reads as size 0 outside packId 2147483548, or a wear folder. Both
		// hide the delete button; folders also hide the size controls.
		if (size == 0 && packId != 2147483548
                || type == 6
                        && packId == 2147483548) {
			trash.setVisibility(View.GONE);
            if (type == 6) {
                for (int view2 : new int[] { R.id.plus, R.id.minus, R.id.size })
					editDialog.findViewById(view2).setVisibility(View.GONE);
				((TextView) editDialog.findViewById(R.id.textView42))
                        .setText(R.string.folder_how);
            } else {
				editDialog.findViewById(R.id.resize).setVisibility(View.GONE);
                if (linkId != 0 && type != 4)
                    setCloseDrawerOnStart(editImmediately);
            }
        } else {
            if (linkId == Integer.MAX_VALUE)
                setCloseDrawerOnStart(editImmediately);
            sizeView = ((TextView) editDialog.findViewById(R.id.size));
            sizeView.setText("" + size);

            // Size buttons work only when a size was given. Minus stops at 1, and plus stops at 9
            // for packId 2147483548.
            if (size != 0) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = v.getId(), size = getSizeValue();
                        boolean wearFolder = packId == 2147483548;
                        if (id == R.id.minus) {
                            if (size > 1)
                                size--;
                        } else if (id == R.id.plus) {
                            size++;
                            if (wearFolder && size > 9)
                                size = 9;
                        }
                        sizeView.setText("" + size);
                    }
                };
                editDialog.findViewById(R.id.plus).setOnClickListener(listener);
                editDialog.findViewById(R.id.minus).setOnClickListener(listener);
            }
			trash.setOnClickListener(new TrashCanClickListener(this, onDeleteAction, standardListener));
			trash.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					SharedUtils.vibrate(activity, 5);
					deleteBubble(onDeleteAction);
					return true;
				}
			});
		}
        // The foregroundColor argument is passed here as the saved drawer mode.
        if (type == 6
                && packId == 2147483548)
            setupWearFolderOptions(foregroundColor, standardListener);
        iconSize = activity.getResources()
                .getDimensionPixelSize(R.dimen.wear_icon_circle);
		// The border range is 0 to 2 × iconSize, and the starting value comes from preferences
		// with iconSize as the default.
		borderSeekBar.setMax(iconSize * 2);
		borderSeekBar.setProgress(getBorderWidth(iconSize, packId));

        borderSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        Toast.makeText(activity, "" + seekBar.getProgress(),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags mark the image as changed; programmatic setProgress
                        // calls still update the padding.
                        if (fromUser)
                            iconChanged = true;
                        applyPadding(progress);
                    }
                });
        final ImageView menu = (ImageView) editDialog.findViewById(R.id.menu);
        // The app menu exists only for type 1 bubbles linked to something other than MAX_VALUE.
        if (type == 1
                && linkId != Integer.MAX_VALUE)
            menu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(new ContextThemeWrapper(
                            activity, android.R.style.Theme_Holo_Light_Dialog),
                            menu);
                    popup.getMenuInflater().inflate(R.menu.app_menu,
                            popup.getMenu());

                    // Without a ResolveInfo there is no package to act on, so the delay, info and
                    // uninstall items are hidden.
                    final String packageKey = resIcon == null ? null
                            : ((ResolveInfo) resIcon).activityInfo.packageName;
                    final MenuItem item = popup.getMenu()
                            .findItem(R.id.delay_redraw);
                    final Set<String> delayed = new HashSet<String>(prefs
                            .getStringSet("delayed_apps",
                                    new HashSet<String>()));
                    if (packageKey == null) {
                        item.setVisible(false);
                        popup.getMenu().findItem(R.id.info).setVisible(false);
                        popup.getMenu().findItem(R.id.uninstall).setVisible(false);
                    } else
                        item.setChecked(delayed.contains(packageKey));
                    popup.setOnMenuItemClickListener(
                            new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem mi) {
                                    // Store, info and uninstall store the item id and close
                                    // through the standard listener. Delay redraw toggles the
                                    // package in a copied set and saves it.
                                    switch (mi.getItemId()) {
                                        case R.id.store:
                                        case R.id.info:
                                        case R.id.uninstall:
                                            selectedMenuItem = mi.getItemId();
                                            standardListener.onClick(null, 0);
                                            break;
                                        case R.id.delay_redraw:
                                            if (delayed.contains(packageKey)) {
                                                delayed.remove(packageKey);
                                                mi.setChecked(false);
                                            } else {
                                                delayed.add(packageKey);
                                                mi.setChecked(true);
                                            }
                                            Toast.makeText(activity,
                                                    R.string.app_delay_redraw_hint,
                                                    Toast.LENGTH_LONG).show();
                                            SafeEditor edit = prefs.edit();
                                            edit.putStringSetSafe("delayed_apps", delayed);
                                            edit.apply();
                                            break;
                                    }
                                    return true;
                                }
                            });
                    popup.show();
                }
            });
        else
			menu.setVisibility(View.GONE);

		ImageView youtube = (ImageView) editDialog.findViewById(R.id.youtube);
        // The help video is shown only for type 0, type 9, linkId MAX_VALUE and the wear folder.
        // The video id and the letter it records follow the type.
        if (type != 0
                && linkId != Integer.MAX_VALUE
                && type != 9
                && !(type == 6
                     && packID == 2147483548)) {
			youtube.setVisibility(View.GONE);
		} else
			youtube.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        openVideo(type == 9 ? R.string.video_http
                                        : type == 0 ? R.string.video_tasker
                                        : type == 6
                                        ? R.string.video_wear_folder
                                        : R.string.video_link_phone_apps,
                                type == 9 ? "h"
                                        : type == 0 ? "T" :
                                        type == 6 ? "g" : "j");
                        editDialog.dismiss();
                        if (linkId > 0 && type != 4
                                && linkId != Integer.MAX_VALUE
                                && packId != 2147483548)
                            activity.finish();
                    } catch (Exception e) {
                    }
                }
            });
        // HTTP bubble form: address, header or PUT, data and toggle options, with paste history
        // and search-and-replace.
        if (type == 9) {

            addressField = ((SelectionWatchEditText) editDialog.findViewById(R.id.address));
            putCheck = ((CheckBox) editDialog.findViewById(R.id.put));
            headerField = ((SelectionWatchEditText) editDialog.findViewById(R.id.header));
            toggleCheck = ((CheckBox) editDialog.findViewById(R.id.toggle));
            webviewCheck = ((CheckBox) editDialog.findViewById(R.id.webview));
            alwaysCheck = ((CheckBox) editDialog.findViewById(R.id.always));
            neverCheck = ((CheckBox) editDialog.findViewById(R.id.never));
            historyButton = (ImageView) editDialog.findViewById(R.id.history);
			// run2 switches the history button to replace when a field reports a selection; run
			// switches it back to paste and also runs when a field loses focus.
			final Runnable run2 = new Runnable() {
                @Override
                public void run() {
					setPasteMode(false);
                }
            }, run = new Runnable() {
                @Override
                public void run() {
					setPasteMode(true);
                }
            };
			putCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
					// PUT hides the header but keeps its space, and also hides the webview option.
					headerField.setVisibility(isChecked ? View.INVISIBLE
							: View.VISIBLE);
					webviewCheck.setVisibility(
							isChecked || packID == 2147483548 ?
                                    View.GONE : View.VISIBLE);
                }
            });
			headerField.setSelectionListeners(run2, run);
			headerField.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// An empty header means a plain request: the webview and PUT options show and
					// the data field hides. Any header text reverses that and clears the webview
					// option.
					boolean empty = s.toString().isEmpty();
                    webviewCheck.setVisibility(empty && packID != 2147483548
                            ? View.VISIBLE : View.GONE);
					webviewCheck.setChecked(false);
					dataField.setVisibility(empty ? View.GONE : View.VISIBLE);
					putCheck.setVisibility(empty ? View.VISIBLE : View.GONE);
				}
			});
			dataField = (SelectionWatchEditText) editDialog.findViewById(R.id.data);
			dataField.setSelectionListeners(run2, run);
			addressField.setSelectionListeners(run2, run);
			addressField.addTextChangedListener(new TextWatcher() {
				// Guards against re-entry, since clear and append inside afterTextChanged fire
				// this watcher again.
				public boolean updating = false;

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (updating)
						return;
					int i1 = addressField.getSelectionStart(), i2 = addressField.getSelectionEnd();
					if (i2 < i1) {
						int i = i1;
						i1 = i2;
						i2 = i;
					}
					String templ = addressField.getText().toString();
					updating = true;
					// Reformat one query part per line, keeping the cursor position via a marker
					if (i1 == i2) {
						// Only with no range selected: a marker keeps the cursor, spaces become
						// %20, and '?', '&' and '@' each start a new line. For "a.com/x?b=1&c=2"
						// with the cursor at the end, this gives "a.com/x", "?b=1", "&c=2", and
						// the cursor stays at the end.
						templ = (templ.substring(0, i2) + '→' + templ.substring(i2)).replace(" ",
								"%20").replace("\n", "").replace("?", "\n?").replace("&", "\n&")
										.replace("@", "\n@");
						s.clear();
						s.append(templ.replace("→", ""));
						addressField.setSelection(templ.indexOf("→"));
					}
					updating = false;
				}
			});
            // Each field becomes the target for insertBrackets when it gains focus, and leaving it
            // restores paste mode.
            addressField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean focus) {
					if (focus)
						focusedField = addressField;
					else
						run.run();
                }
            });
            dataField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean focus) {
					if (focus)
						focusedField = dataField;
					else
						run.run();
                }
            });
            headerField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean focus) {
					if (focus)
						focusedField = headerField;
					else
						run.run();
                }
            });
            toggleCheck.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView,
								boolean isChecked) {
							// Turning the toggle on with a focused field adds a first [ ... |]
							// group when the fields have no brackets or '|' yet. The flower row is
							// shown only while the toggle is on.
							if (isChecked && focusedField != null) {
								String s = encodeFields();
								if (!s.contains("[") && !s.contains("|") && !s.contains("]"))
									insertBrackets();
								Toast.makeText(activity, R.string.more_toggle_fields,
										Toast.LENGTH_LONG).show();
							}
							editDialog.findViewById(R.id.flower)
									.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        }
                    });
			// A long press adds brackets or a separator at any time, and counts as handled only
			// when a field has focus.
			toggleCheck.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
					return insertBrackets();
                }
            });
			// Always and never exclude each other; checking one clears the other.
			alwaysCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						neverCheck.setChecked(false);
				}
			});
			neverCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						alwaysCheck.setChecked(false);
				}
			});
			// For type 9, resIcon holds the encoded fields with ':' stored as the shade character.
			if (resIcon != null)
				applyEncodedFields(((String) resIcon).replace("░", ":"));
			else
                webviewCheck.setVisibility(packId == 2147483548
                            ? View.GONE : View.VISIBLE);

			editDialog.findViewById(R.id.url).setVisibility(View.VISIBLE);
			historyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
					// In replace mode the button opens search-and-replace; in paste mode it lists
					// earlier HTTP bubbles and header presets.
					if (!pasteMode) {
						showSearchReplace();
						return;
					}
                    final List<String> history = new LinkedList<String>();
                    final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
							activity, android.R.layout.simple_list_item_1);
					BookmarkDatabase bookmarkDatabase = new BookmarkDatabase(activity);
					SafePrefs prefs = SafePrefs.ofApp(activity);
					// Only app-preference entries starting with ')' are read; each adds its
					// decoded fields to history and a label to the list.
					for (String entry : prefs.getStringSet("phone_apps", new HashSet<String>()))
						if (entry.startsWith(")"))
							try {
								bookmarkDatabase.addLabel(history, adapter,
										prefs.getString("pn_" + entry, "").replace("░", ":"));
							} catch (Exception e) {
								e.printStackTrace();
							}
					bookmarkDatabase.addHomeEntries(history, adapter);
					bookmarkDatabase.close();

					// A webhook URL template with EVENT and KEY placeholders is added as a final
					// history entry, then the header presets follow it.
					history.add("https://maker.ifttt.com/trigger/EVENT/with/key/KEY");
					adapter.add("IFTTT Maker Event (via WebHook)");
					for (String s : activity.getResources().getStringArray(R.array.headers))
                            adapter.add(s);

					final AlertDialog dlg = new AlertDialog.Builder(
							activity)
                    .setTitle(R.string.reuse)
                    .setIcon(R.drawable.paste_from_history)
					.setAdapter(adapter, new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Rows that match history apply all fields; later rows are header
							// presets and only set the header.
							if (which < history.size())
								applyEncodedFields(history.get(which));
							else
								headerField.setText(adapter.getItem(which));
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openVideo(R.string.video_search_replace, "J");
						}
					}).setPositiveButton(R.string.search_replace,
                            new AlertDialog.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							dialog.dismiss();
							showSearchReplace();
						}
					}).create();
					dlg.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							dlg.getButton(DialogInterface.BUTTON_POSITIVE).
									setCompoundDrawablesWithIntrinsicBounds(R.drawable.replace, 0, 0, 0);
                            BubbleHelper.fixButtonRowLayout(dlg.getButton(DialogInterface.BUTTON_POSITIVE));
                        }
					});

					dlg.show();

                }
            });
        }
        final ImageView add = ((ImageView) editDialog
                .findViewById(R.id.add));
        // The add button asks for a save and closes through the standard listener with which = 0.
        if (showSave)
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					saveRequested = true;
					standardListener.onClick(null, 0);
                }
            });
        else
            add.setVisibility(View.GONE);

        // Type 4 hides the title row. Types 2, 9 and 6 allow editing the name; other types lock it
        // and show only the label part before any ':'.
        if (type == 4)
			editDialog.findViewById(R.id.title).setVisibility(View.GONE);
        else if (type != 0) {
            taskSpinner.setVisibility(View.GONE);
			nameField.setVisibility(View.VISIBLE);

            if (type == 2
                    || type == 9
                    || type == 6)
				nameField.setText(label);
			else {
				setFieldLocked(nameField, true);
				if (label != null)
					nameField.setText(label.split(":")[0]);
            }
        }

        // Lists tasks from the provider as a three-letter upper-case project prefix plus the task
        // name, with "BAS: " removed. For example, project "Home" and task "Lights" give "HOM:
        // Lights". The entry whose name equals the label becomes the selection.
        if (type == 0) {
			final List<String> items = new LinkedList<String>();
            Cursor cursor = activity.getContentResolver().query(
                    Uri.parse("content://net.dinglisch.android.tasker/tasks"),
                    null, null, null, null);
            String selected = "?";
            if (cursor != null) {
                int cursor_columns = cursor.getColumnIndex("name");
                int projectName = cursor.getColumnIndex("project_name");
                while (cursor.moveToNext()) {
                    String s = (cursor.getString(projectName).substring(0,
                            Math.min(3, cursor.getString(projectName).length()))
                            .toUpperCase()
                            + ": " + cursor.getString(cursor_columns)).replace(
                            "BAS: ", "");
                    items.add(s);
                    if (cursor.getString(cursor_columns).equals(label))
                        selected = s;
                }
                cursor.close();
				Collections.sort(items);
			}
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    activity,
					R.layout.tasker_tasklist_item_selected, items);
			adapter.setDropDownViewResource(R.layout.tasker_tasklist_item);
			taskSpinner.setAdapter(adapter);
			taskSpinner.setSelection(items.indexOf(selected));
            if (items.size() == 0)
                hintView.setText(R.string.tasker_error);
		}
		backgroundColorButton = (ImageView) editDialog.findViewById(R.id.background_color);
		foregroundColorButton = (ImageView) editDialog.findViewById(R.id.foreground_color);
		backgroundColorButton.setOnClickListener(colorClickListener);
		foregroundColorButton.setOnClickListener(colorClickListener);
		iconView = (ImageView) editDialog.findViewById(R.id.icon);
        if (type == 9)
            iconView.setImageResource(R.drawable.ic_http_bubble);
        try {
            iconBitmap = WearSync.toBitmap(iconView.getDrawable());
        } catch (Exception e) {
			e.printStackTrace();
		}
        // The overlap tool is hidden in exactly the cases where saveIcon skips the circle mask.
        if (packId == 2147483548
                || (type == 0
                && packId == 0)
                || type == 5)
            editDialog.findViewById(R.id.tool_overlap).setVisibility(View.GONE);


        // Image source for a linked bubble: the raw_ file, except for packId 2147483548, then the
        // app icon, then the link file for types other than 4, which is shown without padding and
        // flagged for replacement.
        if (linkId != 0) {
            resetImage();
            File root = activity.getFilesDir();
            File file = new File(root, "raw_" + linkId + ".png");
			if (packId != 2147483548
                    && file.exists())
				iconView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/"
						+ "raw_" + linkId
						+ ".png"));
            else if (appIcon != null) {
                iconView.setImageDrawable(appIcon);
                // A type 4 app icon, unless linkId is 2, starts with the full border of iconSize;
                // otherwise the stored border applies.
                borderSeekBar.setProgress(linkId == 2
                        || type != 4 ?
						getBorderWidth(iconSize, packId) : iconSize);
            } else if (type != 4) {
				file = new File(root, "link" + linkId + ".png");
				if (file.exists())
					iconView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + "link" + linkId + ".png"));
				clearPadding();
				needsImageChange = true;
			} else
				iconChanged = true;
		} else {
			iconChanged = true;
		}
		try {
			// Copied again because the branches above may have replaced the drawable.
			iconBitmap = WearSync.toBitmap(iconView.getDrawable());
		} catch (Exception e) {
			e.printStackTrace();
		}
		iconView.invalidate();
        // A missing colour becomes a random opaque palette colour. Its alpha is then rebuilt as
        // 255 - stored transparency, except for the folder with linkId 1.
        if (color == 0)
		    color = randomColor();
        defaultColor = color;
        if (type != 6
                || packId != 2147483548
                || linkId != 1)
            defaultColor = (defaultColor & 0xffffff)
                    | ((0xff - FaviconRenderer.transparencyFor(type == 2 ?
                            99999 : packId,
                            prefs))
						<< 24);
		applyColor(false, this.defaultColor);
        // Pack 2147483548 always starts with no foreground tint.
        applyColor(true,
                packId != 2147483548 ? foregroundColor : 0);
		// Tapping the image opens the picker with the same resIcon and appIcon the constructor
		// received.
		iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				showIconPicker(resIcon, appIcon);
            }
        });

	}

    /**
     * Grid adapter for the picker. With no pack selected it serves platform drawables by
     * reflection; otherwise it serves icons from an IconPackLoader2 that loads in the background
     * and filters by searchText.
     */
    public class IconGridAdapter extends BaseAdapter {
        /**
         * Waits in the background, polling every 100 ms, until the loader has finished, then shows
         * the icon for its position on the UI thread.
         */
        public class IconImageTask extends AsyncTask<Object, Void, Void> {
			ImageView image;
			int position;

			@Override
			protected Void doInBackground(Object... args) {
				image = (ImageView) args[0];
				position = (Integer) args[1];
				while (loader.hasMoreIcons)
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				loader.showIconAt(image, position);
				super.onPostExecute(result);
			}
		}

        /**
         * Initialises the loader with the current filter and the bubble's current image reference,
         * then refreshes the grid and hides the progress bar.
         */
        public class IconLoadTask extends AsyncTask<Void, Void, Void> {
			@Override
			protected Void doInBackground(Void... voids) {
				String current = null;
                // For type 4 the bubble key's position in the shortcut action list selects the
                // matching secondary icon id. With no match, the provider's wear_ file is used.
                if (type == 4) {
					// Use the built-in icon when the bubble is a known shortcut action
					String[] ss = SharedUtils.shortcutActions;
					int pos = 0;
					String action;
					for (int i = 0, l = ss.length; i < l; i++) {
						action = ss[i];
						if (!action.equals(bubbleKey))
							pos++;
						else {
							current = "" + AccountHelper.secondaryIconIds[pos];
							break;
						}
					}
                    if (current == null)
						current = "content://dyna.logix.bookmarkbubbles.provider/" + "wear_" + bubbleKey + ".png";
                } else if (type == 5)
					current = "0";
				else {
                    File root = activity.getFilesDir();
					File file = new File(root, "raw_" + linkId + ".png");
					if (file.exists())
						current = "content://dyna.logix.bookmarkbubbles.provider/" + "raw_" + linkId + ".png";
					else {
						file = new File(root, "link" + linkId + ".png");
						if (file.exists())
							current = "content://dyna.logix.bookmarkbubbles.provider/" + "link" + linkId + ".png";
                    }
                }
				loader.init(32, searchText, this, current);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				notifyDataSetChanged();
                // After a finished automatic filter, a single match clears the filter and loads
                // the full list; more matches show a hint that clearing the filter shows more.
                if (loader != null && loader.drawableIds != null && !loader.hasMoreIcons) {
                    if (filterActive)
                        if (loader.drawableIds.size() == 1)
                            clearSearchButton.performClick();
                        else
                            Toast.makeText(activity, R.string.clear_filter_for_more,
                                    Toast.LENGTH_SHORT).show();
                }
                try {
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
				super.onPostExecute(result);
			}

			@Override
			protected void onProgressUpdate(Void... values) {
				notifyDataSetChanged();
				super.onProgressUpdate(values);
			}

			public void publishProgressUpdate() {
				publishProgress();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
                try {
                    progressBar.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}
		}

		IconPackLoader2 loader;

        public IconLoadTask loadTask = null;
        /**
         * Starts a load at once only when a pack is selected; platform drawables need no loading.
         */
        public IconGridAdapter(View.OnClickListener clickListener) {
            loader = new IconPackLoader2(activity, packId);
            if (IconPackLoader.selectedPackage != null) {
                loadTask = new IconLoadTask();
				loadTask.execute();
            }
            this.clickListener = clickListener;
        }

		/**
		 * Platform mode skips 32 fields at each end, so 300 fields give 236 items. Pack mode waits
		 * until loading has finished and then returns the loaded id count.
		 */
		@Override
		public int getCount() {
			if (IconPackLoader.selectedPackage == null)
				return drawableFields.length - 64;
			while (loader == null || loader.drawableIds == null || loader.hasMoreIcons)
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			return loader.drawableIds.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		/**
		 * In platform mode the id is the resource value of the field at position + 32; in pack
		 * mode it is the position. Reflection failures give 0.
		 */
		@Override
		public long getItemId(int position) {
			try {
				return IconPackLoader.selectedPackage == null ?
                        drawableFields[position + 32].getInt(null) : position;
			} catch (Exception ignored) {
			}
			return 0;
		}

		View.OnClickListener clickListener;

		/**
		 * New cells copy the editor's look: a circle background in the bubble colour, the
		 * foreground tint and the border as padding. A recycled view is only given a new image.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image;
			if (convertView == null) {
				image = new ImageView(activity);
                int iconSize = activity.getResources()
						.getDimensionPixelSize(R.dimen.icon_size);
				image.setLayoutParams(new GridView.LayoutParams(iconSize, iconSize));
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				image.setBackgroundResource(R.drawable.circle_tasker);
				image.setColorFilter(foregroundColor);
				((GradientDrawable) image.getBackground()).setColor(backgroundColor);
				int padding = borderSeekBar == null ? 0 : borderSeekBar.getProgress();
				image.setPadding(padding, padding, padding, padding);
				image.setOnClickListener(clickListener);
                image.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
                        if (v.getTag() == null || !(v.getTag() instanceof String))
							return false;
                        try {
                            String s = (String) v.getTag();
                            // A long press shows the icon's component tag in short, readable form,
                            // as in showIconPicker's tap handler but with package words removed,
                            // and records the press time.
                            if (s.contains("{"))
                                s = s.split("[{]")[1].split(!s.contains("/") ? "}" : "/")[0] + ":"
                                        + s.substring(s.lastIndexOf(".") + 1);
                            Toast.makeText(activity,
                                    s.replace("}", "").replace("android", "").replace("com.", "").replace("google", "").
                                            replace("Main", "").replace("Activity", "").replace("activity", "").replace(".", " ").replace(":", " "),
                                    Toast.LENGTH_SHORT).show();
                            SharedUtils.vibrate(activity, 10);
                            BubbleHelper.saveLongPressTime(prefs, true);
                            return true;
                        } catch (Exception e) {
							e.printStackTrace();
						}
						return false;
					}
				});
			} else
				image = (ImageView) convertView;
			// While the pack is still loading, each cell gets its own task that fills it later; a
			// failure shows a help icon instead.
			try {
				if (IconPackLoader.selectedPackage == null)
					image.setImageResource(drawableFields[position + 32].getInt(null));
				else if (loader.hasMoreIcons) {
					image.setId(position);
					new IconImageTask().execute(image, position);
				} else
					loader.showIconAt(image, position);
			} catch (Exception e) {
				image.setImageResource(android.R.drawable.ic_menu_help);
				e.printStackTrace();
			}

			return image;
		}

		/**
		 * Restarts the load when the pack, the presence of a filter or the filter text no longer
		 * matches the loader, cancelling any running load first. The grid is refreshed in either
		 * case.
		 */
		@Override
		public void notifyDataSetChanged() {
			if (IconPackLoader.selectedPackage != null
					&& (!IconPackLoader.selectedPackage.equals(loader.getIconPack())
							|| (loader.componentFilter == null) != (searchText == null) ||
                         (searchText != null && loader.componentFilter != null
                                 && !searchText.equals(loader.componentFilter)))) {
             loader.hasMoreIcons = true;
             if (loadTask != null)
                 loadTask.cancel(true);
             loadTask = new IconLoadTask();
             loadTask.execute();
         }
			super.notifyDataSetChanged();
		}
	}

    /**
     * Reads the name field, which the constructor only sets up in the editor, so it is not
     * available for type 5.
     */
    public String getNameText() {
        return nameField.getText().toString();
    }

    /**
     * Closes the dialog without saving, for screens that open another editor or go away.
     */
    public void dismiss() {
        if (editDialog != null)
            editDialog.dismiss();
    }

}
