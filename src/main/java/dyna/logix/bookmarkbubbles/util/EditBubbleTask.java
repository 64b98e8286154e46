/*
 * Edits one bookmark bubble. onCreate reads the bubble id, widget id and caller mode from the
 * intent, loads the bookmark and sorts it into a numeric type by its link prefix. It then builds a
 * BubbleEditDialog with a save callback and a delete callback. The save callback can reopen a list
 * activity or launch uninstall, app info or store screens, and then saves either directly or
 * through showMoveDialog. saveBubble writes size, link and icon changes to the database, refreshes
 * the widgets, and finishes. showMoveDialog sets originalGroup and moveRequested, and saveBubble
 * reads them afterwards.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.BubbleCloudActivity;
import dyna.logix.bookmarkbubbles.ListAppsActivity;
import dyna.logix.bookmarkbubbles.ListContactsActivity;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.Bookmark;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EditBubbleTask extends BubbleCloudActivity {

	private BubbleEditDialog settings; //To access userinput.
	@SuppressWarnings("unused")
	private final String TAG = getClass().getSimpleName();

	long bubbleId;
	/**
	 * Position the bubble had before a move. It stays -1 until showMoveDialog records it, and
	 * saveBubble reads it only when moveRequested is true.
	 */
	int originalGroup = -1;
	/**
	 * Set to true only by an item click in the move dialog, so that saveBubble also refreshes the
	 * group the bubble left.
	 */
	boolean moveRequested = false;

	private int widgetId;

	/**
	 * Taken from the "amI" extra. A value of 2 opens ListContactsActivity after a save and any
	 * other value opens ListAppsActivity; any nonzero value is also passed to the dialog as a
	 * flag.
	 */
	private int callerMode;
	/**
	 * Parallel lists filled by fillWidgetList. Index i here belongs to item i of the move dialog's
	 * list.
	 */
	private List<Integer> moveTargetIds;
	private List<Integer> moveTargetPositions;

	/**
	 * Passing -1 makes saveBubble take the size from the dialog's size control.
	 */
	void saveBubbleSimple(Bookmark bookmark, int type) {
		saveBubble(bookmark, type, -1);
	}

	/**
	 * A newGroup of -1 or below means the size comes from the dialog. Any other value is stored as
	 * the size as it stands.
	 */
	void saveBubble(Bookmark bookmark, int type, int newGroup) {

		BookmarkDatabase db = new BookmarkDatabase(appContext);
		int newSize = newGroup;
		if (newSize <= -1) {
			newSize = settings.getSizeValue();
		}
		// freezeSizes runs only when the size actually changes, and it runs before setSize. A
		// non-null result is shown to the user.
		if (newSize != bookmark.size) {
			String r = BubbleHelper.freezeSizes(appContext, preferences, bookmark.position);
			if (r != null) {
				Toast.makeText(appContext, getString(R.string.v9778_size_changed) + ":\n" + r, Toast.LENGTH_LONG).show();
			}
		}
		bookmark.setSize(newSize);
		if (type == 2) { //Regular file/url/.. link
			bookmark.link = settings.getNameText();
		}
		if (type == 6) { //Folder
			try {
				SafeEditor editor = preferences.edit();
				// The folder name is kept in preferences, not in the link. Its key is "name" plus
				// the second link field with hyphens removed, so "folder:-5:X" gives "name5", the
				// same key onCreate reads back. A link without a second field throws, and the
				// catch absorbs it.
				editor.putStringSafe("name" + bookmark.link.split(":")[1].replace("-", ""), settings.getNameText());
				editor.apply();
			} catch (Exception ignored) {ignored.printStackTrace();}
		} else if (type == 0) {
				// Rebuilds the link as task:label:foreground:background.
				bookmark.link = "task:" + settings.label + ":"
						+settings.foregroundColor + ":" + settings.backgroundColor;
		} else if (type == 9){
			bookmark.link = "home:" + settings.getNameText().replace(":","\u2593") + ":" +
					settings.encodeFields() + ":" + settings.foregroundColor + ":" +
					settings.backgroundColor + (settings.lastText == null ? "" : ":" + settings.lastText);
		}
		if (settings.iconChanged) {
			// If saveIcon returns false, the file "link<id>.png" is deleted.
			if (!settings.saveIcon(bookmark.id + "", true)) {
				settings.deleteAndGetFile("link" + bookmark.id + ".png");
			}
		}
		db.updateBookmark(bookmark);
		db.close();
		notifyWidgetUpdate(bookmark.position);
		// After a move, the widgets of the old group are refreshed as well as those of the new
		// one.
		if (moveRequested) {
			notifyWidgetUpdate(originalGroup);
		}
		finish();

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes 7171 and 7172 go to the dialog's image-pick and crop handlers. Results
		// that arrive before the dialog exists are ignored.
		if (settings != null) {
			switch (requestCode) {
				case 7171:
					settings.onImagePicked(resultCode, data);
					break;
				case 7172:
					settings.onCropResult(resultCode, data);
					break;
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final EditBubbleTask self = this;
		try {
			Intent intent = getIntent();
			// A missing "id" extra gives 0, which the next check treats as nothing to edit.
			bubbleId = intent.getLongExtra("id", 0);
			widgetId = intent.getIntExtra("widget", 0);
			callerMode = intent.getIntExtra("amI", 0);
			// With no id there is nothing to edit, so this closes before loading anything.
			if (bubbleId == 0) {
				super.onCreate(savedInstanceState);
				finish();
				return;
			}
		} catch (Exception e) {e.printStackTrace(); super.onCreate(savedInstanceState); finish(); return;}
		try {
			// Finishes the activity held in instance, if there is one, before this activity sets
			// itself up.
			if (instance != null) {
				instance.finish();
			}
		} catch (Exception ignored) {};

		super.onCreate(savedInstanceState);
		File icondir = getFilesDir();
		// When the file "icon<id>.png" exists, its bitmap gives the starting text color through
		// contrastColor. The shortcut type also reuses this bitmap as its icon.
		boolean hasIcon = new File(icondir, "icon" + bubbleId + ".png").exists();
		Bitmap bm = null;
		int color = 0;
 		if (hasIcon) {
			bm = BitmapFactory.decodeFile(icondir + "/icon" + bubbleId + ".png");
			color = BubbleHelper.contrastColor(bm, -2);
		}
		String name = "";
		Drawable appIcon = null;
		BookmarkDatabase db = new BookmarkDatabase(this);
		Bookmark bookmark = db.getBookmark(bubbleId);
		db.close();
		if (bookmark == null) {
			Toast.makeText(this,R.string.v965_missing_components,Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		String[] parts = null;
		// If the split fails, a fixed three-field array is used instead, so later index lookups
		// still find values.
		try {
			parts = bookmark.link.split(":");
		} catch (Exception e) {e.printStackTrace();parts = "app:dyna.logix.bookmarkbubbles:data.corruption".split(":");}
		// Type codes: 1 app, 6 folder, 3 contact, 0 task, 10 shortcut, 9 home, 2 anything else.
		int type = 0;
		int bgcolor = 0;
		String appPkg = null;
		String lastText = null;
		ResolveInfo resolved = null;
		if (bookmark.link.startsWith("app:")) {
			type = 1;
			try {
				PackageManager pm = getPackageManager();
				Intent main = new Intent(Intent.ACTION_MAIN);
				main.addCategory(Intent.CATEGORY_LAUNCHER);
				// An app link has the form app:package:class. The explicit launcher component is
				// tried first; if it doesn't resolve, the lookup falls back to any launcher
				// activity in the package. If that also fails, the exception leaves name and
				// appIcon as they were.
				main.setClassName(parts[1], parts[2]);
				resolved = pm.resolveActivity(main, 0);
				if (resolved == null) {
					main = new Intent();
					main.setPackage(parts[1]);
					main.addCategory(Intent.CATEGORY_LAUNCHER);
					resolved = pm.resolveActivity(main, 0);
					name = resolved.loadLabel(pm).toString();
				}
				name = resolved.activityInfo.loadLabel(pm).toString();
				ImageView img = new ImageView(this);
				IconPackLoader2 loader = new IconPackLoader2(this, widgetId);
				// Resolves again with main, which may now be the fallback intent, so the icon
				// loader gets the activity that was actually found. restoreDisplayMetrics runs
				// after loading.
				resolved = pm.resolveActivity(main, 0);
				loader.loadForActivity(img, resolved);
				appIcon = img.getDrawable();
				loader.restoreDisplayMetrics();
			} catch (Exception e) {e.printStackTrace();}
		} else if (bookmark.link.startsWith("folder:")) {
			type = 6;
			try {
				PackageManager pm = getPackageManager();
				Intent main = new Intent();
				// The third field names an activity inside this app; its icon becomes the folder
				// icon, and the name comes from preferences.
				main.setClassName(getPackageName(), parts[2]);
				resolved = pm.resolveActivity(main, 0);
				name = preferences.getString(
						"name" + parts[1].replace("-", ""), "");
				ImageView img = new ImageView(this);
				IconPackLoader2 loader = new IconPackLoader2(this, widgetId);
				resolved = pm.resolveActivity(main, 0);
				loader.loadForActivity(img, resolved);
				appIcon = img.getDrawable();
				loader.restoreDisplayMetrics();
			} catch (Exception e) {e.printStackTrace();}
		} else if (bookmark.link.startsWith("contact:")) {
			type = 3;
			name = (parts.length > 2) ? parts[2] : "";
		} else if (bookmark.link.startsWith("task:")) {
			type = 0;
			try {
				name = (parts.length > 1) ? parts[1] : "";
			// The task name is field 1, the background color field 2 and the text color field 3. A
			// field that is not a number stops parsing, and the values not yet read keep their
			// defaults.
			bgcolor = (parts.length > 2) ? Integer.parseInt(parts[2]) : 0;
				if (parts.length > 3) {
					color = Integer.parseInt(parts[3]);
				}
			} catch (NumberFormatException ignored) {}
		} else if (bookmark.link.startsWith("shortcut:")) {
			type = 10;
			// Everything after the first colon becomes the name, so any further colons are kept.
			name = bookmark.link.substring(bookmark.link.indexOf(":") + 1);
			if (bm != null) {
				appIcon = new BitmapDrawable(bm);
			}
		} else if (bookmark.link.startsWith("home:")) {
			type = 9;
			try {
				name = (parts.length > 1) ? parts[1].replace("\u2593", ":") : "";
				appPkg = (parts.length > 2) ? parts[2] : null;
				bgcolor = (parts.length > 3) ? Integer.parseInt(parts[3]) : 0;
				if (parts.length > 4) {
					color = Integer.parseInt(parts[4]);
				}
				lastText = (parts.length > 5) ? parts[5] : null;
			} catch (NumberFormatException ignored) {}
		} else {
			// Any other link is edited as plain text.
			type = 2;
			name = bookmark.link;
		}
		final int bubbleType = type;
		final String[] linkParts = parts;
		settings = new BubbleEditDialog(
				type,
				this,
				name, color, bgcolor, (int) bookmark.id,
				new Runnable() {
					@Override
					public void run() {
					if (settings.saveRequested) {
						onServiceReady();
						// For a folder whose second field is not "0", that field becomes the
						// widget id, and a negative id selects the contacts list. For example,
						// "folder:-3:…" gives widgetId -3 and callerMode 2.
						if (bubbleType == 6 && !"0".equals(linkParts[1])) {
							//Customize widget id if folder
							widgetId = Integer.parseInt(linkParts[1]);
							callerMode = widgetId  < 0 ? 2 : 1;
						}
						Intent intent = new Intent(self, (callerMode == 2 ? ListContactsActivity.class : ListAppsActivity.class));
						try {
							intent.putExtra("widget", widgetId);
							// NEW_TASK together with CLEAR_TASK starts the list activity in a
							// fresh task and clears the old one.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							self.startActivity(intent);
						} catch (Exception e) {e.printStackTrace();}

					} else if (settings.selectedMenuItem == R.id.uninstall) {
						try {
							// The uninstall, info and store actions all treat the second link
							// field as the package name.
							Uri packageUri = Uri.parse("package:" + linkParts[1]);
							Intent uninstallIntent =
									new Intent(Intent.ACTION_DELETE, packageUri);
							startActivity(uninstallIntent);
						} catch (Exception e) {e.printStackTrace();}
					} else if (settings.selectedMenuItem == R.id.info) {
							Intent intent = new Intent(
									Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", linkParts[1], null);
							intent.setData(uri);
							startActivity(intent);
					} else if (settings.selectedMenuItem == R.id.store) {
						try {
							Uri marketUri = Uri
									.parse("market://details?id=" + linkParts[1]);
							Intent marketIntent = new Intent(
									Intent.ACTION_VIEW, marketUri);
							marketIntent.setPackage("com.android.vending");
							startActivity(marketIntent);
						} catch (Exception e) {e.printStackTrace();}
					}
					// Whichever branch ran above, the bubble is saved here. When restoreDefault is
					// set, the move dialog comes first, and its handlers do the saving.
					if (!settings.restoreDefault) {
						saveBubbleSimple(bookmark, bubbleType);
					} else {
						showMoveDialog(bookmark, bubbleType);
					}
					}
				},
				bookmark.size,
				appIcon,
				new Runnable() {
					@Override
					public void run() {
						// Deleting removes the row, clears the "reusable" preference, and
						// refreshes the widgets at the bubble's old position.
						BookmarkDatabase db = new BookmarkDatabase(self);
						db.deleteBookmark(bubbleId);
						db.close();
						SafeEditor editor = preferences.edit();
						editor.putBooleanSafe("reusable", false);
						editor.apply();
						notifyWidgetUpdate(bookmark.position);
						finish();
					}
				},
				callerMode != 0,
				widgetId,
				false,
				appPkg == null ? resolved : appPkg,
				null,
				lastText
		);

	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (null != settings) {
			try {
				settings.clearButtonListeners();
			} catch (Exception ignored) {}
		};
		// Releases the dialog's button listeners before asking for a garbage collection.
		System.gc();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Turns off the transition animation when the activity pauses.
		overridePendingTransition(0,0);
	}

	void showMoveDialog(final Bookmark bubble, final int type) {
		moveTargetIds = new LinkedList<>();
		moveTargetPositions = new LinkedList<>();
		ArrayList<String> moveTargets = new ArrayList<>();
		int currentBubblePosition = bubble.position;
		// Fills the labels, ids and positions together. Bit 1 of premiumFlags is passed as a flag.
		BubbleHelper.fillWidgetList(this, preferences,
				(premiumFlags & 1) > 0, moveTargets, moveTargetIds,
				moveTargetPositions, currentBubblePosition);
		// With no targets, the bubble is saved without moving. Non-premium users whose bubble sits
		// at position 0 or 99999 also see an upgrade message.
		if (moveTargets.isEmpty()) {
			if ((premiumFlags & 1) == 0 &&
					(currentBubblePosition == 0 ||
					currentBubblePosition == 99999)){
				Toast.makeText(this, R.string.action_go_pro, Toast.LENGTH_SHORT).show();
			}
			saveBubbleSimple(bubble, type);
			return;
		}

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(appContext, android.R.layout.simple_list_item_1);
		for (String pkg : moveTargets) {
			arrayAdapter.add(pkg);
		}

		originalGroup = currentBubblePosition;
		final AlertDialog moveDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme))
				.setTitle(R.string.move_to_cloud)
				.setIcon(BubbleHelper.typeIcons[type])
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both the cancel button and dismissing the dialog save the other
								// edits without moving the bubble.
								saveBubbleSimple(bubble, type); //The move was cancelled
							}
						}
				)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						saveBubbleSimple(bubble, type);
					}
				})
				.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						bubble.position = moveTargetIds.get(which);
						moveRequested = true;
						// The chosen target's id becomes the bubble's position. The matching
						// moveTargetPositions value is passed as newGroup, and saveBubble stores
						// it as the size.
						saveBubble(bubble, type, moveTargetPositions.get(which));
					}
				})
				.create();
		moveDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						// The negative button exists only once the dialog is shown, so its layout
						// is fixed in the show listener.
						BubbleHelper.fixButtonRowLayout(moveDialog.getButton(AlertDialog.BUTTON_NEGATIVE));
					}
		});
		moveDialog.show();
	}


	void notifyWidgetUpdate(int gid) {
		// Positions whose absolute value is 99999 or more trigger no refresh. A positive gid is
		// sent as mode 1 with -gid, a negative gid as mode 2 unchanged, and zero as mode 0. For
		// example, 5 gives (1, -5) and -4 gives (2, -4).
		if (Math.abs(gid) < 99999) {
			BubbleHelper.refreshWidgets(this,
					gid > 0
							? 1
							: gid < 0 ? 2 : 0, gid>0 ? -gid : gid);
		}
	}

}
