/*
 * Handles a plug-in "fire" broadcast and applies its bundle to watch bubbles and home-screen
 * widgets. onReceive checks the action, scrubs the intent and bundle, and starts SyncTask under
 * goAsync only when the stored "tasker_timeout" lies in the future and the bundle validates. For
 * type 0, SyncTask pushes color, size and title to the watch activities mapped to the task,
 * redraws bubble PNGs for assigned widgets and optionally refreshes the widgets. Types 2 and 3
 * send a watch command or info-row text, and other types send a size change. The shared
 * pendingResult is finished, under a lock on the receiver, by the sync callback or by
 * onPostExecute.
 */
package dyna.logix.bookmarkbubbles.tasker;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.MyAppsWidgetProvider;
import dyna.logix.bookmarkbubbles.MyContactsWidgetProvider;
import dyna.logix.bookmarkbubbles.MyWidgetProvider;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.CallURL;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * This is the "fire" BroadcastReceiver for a Locale Plug-in.
 */
public class FireReceiver extends BroadcastReceiver {
	/**
	 * Set on every onReceive and read later by SyncTask on its background thread and by the
	 * WearSync callbacks.
	 */
	Context context;
	private Bundle extras;
	/**
	 * Obtained from goAsync; every finish of it happens inside synchronized(FireReceiver.this) and
	 * is followed by setting it to null, so the broadcast is finished once.
	 */
	private BroadcastReceiver.PendingResult pendingResult;
	private File filesDir;
	/**
	 * Compared with widget ids whose absolute value exceeds 99999, and with 99999 itself, to
	 * decide whether the local refresh broadcast is sent.
	 */
	public static int targetId;

	/**
	 * Renders one bubble and writes it to "icon<id>.png" in filesDir, so filesDir must be set
	 * first. A leading '_' in text hides the icon and enlarges the text 1.25x, and an empty text
	 * becomes null and picks the icon-only layout. Any exception is printed and no image is
	 * written.
	 */
	void drawBubble(int appWidgetId, String text, int c) {
		boolean noIcon = text != null && !text.isEmpty() && text.charAt(0) == '_';
		if(noIcon) text = text.substring(1);

		if(text != null && text.isEmpty()) text = null;
		try {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View bubble_v = inflater.inflate(text == null? R.layout.favicon : R.layout.favicon_text, null);

			ImageView i = bubble_v.findViewById(R.id.bubble);
			ImageView icon_i = bubble_v.findViewById(R.id.icon);

			if(noIcon) {
				icon_i.setVisibility(View.GONE);
			} else {
				String filename = "raw_" + appWidgetId + ".png";
				File file = new File(filesDir, filename);

				if (file.exists()) {
					icon_i.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + filename));
					// A color whose alpha byte is zero, e.g. 0x00FF0000, becomes opaque 0xFFFF0000
					// when text is shown. Without text it stays transparent, and the icon is sized
					// to the bubble's height instead.
					if ((c & 0xFF000000) == 0) {
						if (text != null) {
							c |= 0xFF000000;
						} else {
							ViewGroup.LayoutParams ilp = i.getLayoutParams();
							ViewGroup.LayoutParams lp = icon_i.getLayoutParams();
							lp.width = lp.height = ilp.height;
							icon_i.setLayoutParams(lp);
						}
					}
				}
			}

			((GradientDrawable) i.getDrawable()).setColor(c);

			if(text != null) {
				TextView text_i = bubble_v.findViewById(R.id.text);
				// "^^" in the title marks a line break.
				text_i.setText(text.replace("^^", "\n"));
				if(noIcon) text_i.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_i.getTextSize() * 1.25f);
				// White text on colors whose brightness is below 128, black otherwise.
				text_i.setTextColor(BubbleHelper.brightness(c) < 128 ? Color.WHITE : Color.BLACK);
			}

			// The view is never attached to a window, so it is measured with UNSPECIFIED specs and
			// laid out at its natural size before being drawn into a bitmap of that size.
			bubble_v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			bubble_v.layout(0, 0, bubble_v.getMeasuredWidth(), bubble_v.getMeasuredHeight());

			Bitmap bitmap = Bitmap.createBitmap(bubble_v.getMeasuredWidth(), bubble_v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			bubble_v.draw(canvas); // Draw the view on the canvas

			bitmap.setHasAlpha(true);

			Bitmap mask = BitmapFactory.decodeResource(context.getResources(), R.drawable.circle_crop);
			Paint paint = new Paint();
			// DST_OUT clears bitmap pixels wherever the mask is opaque; the mask is stretched over
			// the whole bitmap, which crops the bubble's outline.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			canvas.drawBitmap(mask, null, new Rect(0, 0, bubble_v.getMeasuredWidth(), bubble_v.getMeasuredHeight()), paint);
			mask.recycle();

			File outFile = BubbleHelper.freshFile(filesDir, "icon" + appWidgetId + ".png");
			FileOutputStream out = new FileOutputStream(outFile);
			// PNG is lossless, so the quality value 85 is ignored by the encoder.
			bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
			out.flush();
			out.close();

			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fields are filled in doInBackground and read by the WearSync callbacks. The pending flag is
	 * a handshake with the sync callback. A callback arriving after doInBackground cleared pending
	 * finishes the broadcast itself. One arriving earlier only clears pending, so doInBackground
	 * skips its wait and onPostExecute finishes.
	 */
	class SyncTask extends AsyncTask<Void, Void, Void> {
		boolean pending = false;
		private WearSync sender;
		private String titleText;
		boolean useColor;
		private int colorValue;
		boolean syncSize;
		boolean useTitle;
		boolean useCloud;
		float sizeValue;

		@Override
		protected Void doInBackground(Void... voids) {
			final String task = extras.getString("dyna.logix.bookmarkbubbles.STRING_TASK");
			final int type = extras.getInt("dyna.logix.bookmarkbubbles.INT_TYPE");
			// Read as an int but kept as a float; the watch receives the float while prefs store
			// the int cast.
			sizeValue = extras.getInt("dyna.logix.bookmarkbubbles.INT_SIZE");
			final boolean refresh = extras.getBoolean("dyna.logix.bookmarkbubbles.BOOL_REFRESH");

			if(type == 0) {
				useColor = extras.getBoolean("dyna.logix.bookmarkbubbles" + EditActivity.boolKeys[0]);
				syncSize = extras.getBoolean("dyna.logix.bookmarkbubbles" + EditActivity.boolKeys[1]);
				useTitle = extras.getBoolean("dyna.logix.bookmarkbubbles" + EditActivity.boolKeys[2]);
				useCloud = extras.getBoolean("dyna.logix.bookmarkbubbles" + EditActivity.boolKeys[3]);

				if(extras.containsKey("dyna.logix.bookmarkbubbles.STRING_COLOR"))
					try {
						// Parsed as a decimal long and cast to int, so 4294901760 (0xFFFF0000)
						// wraps to -65536, the ARGB int. A non-numeric string turns color off.
						colorValue = (int) Long.parseLong(extras.getString("dyna.logix.bookmarkbubbles.STRING_COLOR"));
					} catch (NumberFormatException e) {
						useColor = false;
					}
				else
					colorValue = extras.getInt("dyna.logix.bookmarkbubbles.INT_COLOR");

				try {
					// Titles are cut to 24 chars when they contain "^^", else 12. A null title
					// throws inside the try and titleText stays null.
					titleText = useTitle ? extras.getString("dyna.logix.bookmarkbubbles.STRING_TEXT") : null;
					if(useTitle)
						titleText = titleText.substring(0, Math.min(titleText.length(), titleText.contains("^^") ? 24 : 12));
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (useColor || syncSize || useTitle) {
					final List<String> activityNames = new LinkedList<>();
					final SafePrefs prefs = SafePrefs.ofApp(context);
					// Keys starting with "activity-" hold "name:task"; every name whose task part
					// equals this task is collected.
					for (String key : prefs.getAll().keySet()) {
						if (key.startsWith("activity-")) {
							String value = prefs.getString(key, "");
							if (value.contains(":")) {
								String[] s = value.split(":");
								if (task != null && task.equals(s[1]))
									activityNames.add(s[0]);
							}
						}
					}
					if (!activityNames.isEmpty()) {
						pending = true;
						sender = new WearSync(context, new Runnable() {
							@Override
							public void run() {
								SafeEditor editor = syncSize ? prefs.edit() : null;
								// The selected cloud folder id is ignored (set to 0) when a watch
								// face is active or the stored wear SDK is below 24; 24 is assumed
								// when unset.
								int selectedCloudId = prefs.getInt("cf_tile_folder", 0);
								if(selectedCloudId != 0) {
									SafePrefs cfPrefs = SafePrefs.ofDefault(context);
									if(cfPrefs.getBoolean("watch_face_active", false) || cfPrefs.getInt("sdk_wear", 24) < 24)
										selectedCloudId = 0;
								}

								boolean anyLinkAdded = false, selectedCloudFolder = false;
								for (String activityName : activityNames) {
									if (useColor)
										sender.putItem("color." + activityName, colorValue);
									if (useTitle)
										sender.putItem("title" + activityName, titleText);
									if (syncSize) {
										sender.putItem("size." + activityName, sizeValue);
										// The cloud index is |size/10| with the fraction dropped,
										// e.g. -35 gives "update_cloud3", marked 2 for the new
										// size.
										sender.putItem("update_cloud" + (int) Math.abs(sizeValue / 10), 2);
										editor.putIntSafe("size." + activityName, (int) sizeValue);
									}
									// Read before editor.apply() runs, and its cloud is marked 1.
									final int currentSize = prefs.getInt("size." + activityName, 0);
									sender.putItem("update_cloud" + Math.abs(currentSize / 10), 1);
									// A positive size counts as a link. Otherwise -35 / -10 = 3
									// (integer division) matches selected folder 3.
									if(currentSize > 0) anyLinkAdded = true;
									else if(selectedCloudId != 0 && currentSize / -10 == selectedCloudId) selectedCloudFolder = true;
								}
								if(anyLinkAdded || selectedCloudFolder)
									sender.putItem("update_tile", selectedCloudFolder == anyLinkAdded ? 1 : anyLinkAdded ? 0 : 2);
								if (!refresh && syncSize)
									sender.putItem("update_moved_bubbles", true);
								if (syncSize) editor.apply();
								// refresh with syncSize uses "/update_app_data", refresh alone
								// "/update_app_data_no_move", and no refresh "/update_fetch_only".
								sender.syncPath(refresh ? syncSize ? "/update_app_data" : "/update_app_data_no_move" : "/update_fetch_only",
										new Runnable() {
											@Override
											public void run() {
												// Finishes the broadcast only if doInBackground has
												// already cleared pending; otherwise it just clears
												// pending so the later steps skip the wait.
												if (!pending) {
													synchronized (FireReceiver.this) {
														if (pendingResult != null) pendingResult.finish();
														pendingResult = null;
													}
												}
												pending = false;
											}
										});
							}
						});
					}
				}
				final BookmarkDatabase db = new BookmarkDatabase(context);
				List<Integer> appWidgetIds = db.getTaskWidgets(task);
				// With useCloud the bundle's cloud id joins the ids refreshed below.
				if (useCloud) appWidgetIds.add(extras.getInt("dyna.logix.bookmarkbubbles.INT_CLOUD"));
				List<Integer> assignedWidgetIds = db.assignTaskWidget(task, useColor || useTitle, useCloud ? extras.getInt("dyna.logix.bookmarkbubbles.INT_CLOUD") : null);

				if (!assignedWidgetIds.isEmpty()) {
					filesDir = context.getFilesDir();
					for (int appWidgetId : assignedWidgetIds)
						drawBubble(appWidgetId, titleText, useColor ? colorValue : db.getLinkParameter(appWidgetId));
				}

				db.close();
				if (refresh) {
					// Reset after the try, so it is cleared even when an update throws.
					MyWidgetProvider.refreshing = true;
					try {
						int unappWidgetCount = 0, appWidgetCount = 0, appWidgetCount_c = 0;
						boolean selectingTarget = false;
						// Ids with |id| <= 99999 are counted: 0 and ±99999 set the single "unapp"
						// flag, negatives count as contacts, positives as apps. Larger ids only
						// matter when equal to targetId. E.g. [5, -7, 99999, 123456] with targetId
						// 123456 gives 1 app, 1 contact, unapp 1, selectingTarget true.
						for (int appWidgetId : appWidgetIds)
							if (Math.abs(appWidgetId) <= 99999) {
								if (Math.abs(appWidgetId) == 99999 || appWidgetId == 0) {
									unappWidgetCount = 1;
								} else {
									if (appWidgetId < 0) appWidgetCount_c++;
									else appWidgetCount++;
								}
							} else if (targetId == Math.abs(appWidgetId))
								selectingTarget = true;
						// With useCloud every id passed to a provider is negated: app 5 becomes
						// -5, contact -7 becomes -7 instead of 7.
						final int sign = useCloud ? -1 : 1;
						if (appWidgetCount > 0) { // app bubbles were set
							int a[] = new int[appWidgetCount];
							int c = 0;
							for (int w : appWidgetIds) {
								// The same bounds as the counting loop, so the array fills
								// exactly.
								if (w < 99999 && w > 0)
									a[c++] = w * sign;
							}
							MyWidgetProvider widgetUpdater = new MyAppsWidgetProvider();
							widgetUpdater.onUpdate(context, AppWidgetManager.getInstance(context), a);
						}

						if (appWidgetCount_c > 0) { // contact bubbles were set
							int a[] = new int[appWidgetCount_c];
							int c = 0;
							for (int w : appWidgetIds)
								if (w > -99999 && w < 0)
									a[c++] = -w * sign;
							MyWidgetProvider widgetUpdater = new MyContactsWidgetProvider();
							widgetUpdater.onUpdate(context, AppWidgetManager.getInstance(context), a);
						}

						if (unappWidgetCount > 0) {
							MyWidgetProvider widgetUpdater = new MyContactsWidgetProvider();
							// Passes null instead of an id array.
							widgetUpdater.onUpdate(context, AppWidgetManager.getInstance(context), null);
						}
						if(selectingTarget || (unappWidgetCount == 1 && targetId == 99999))
							LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("dyna.logix.bookmarkbubblesrefresh").putExtra("refresh", sign < 0));
					} catch (Exception e) {
						e.printStackTrace();
					}
					MyWidgetProvider.refreshing = false;
				}
			} else {
				final SafePrefs prefs = SafePrefs.ofApp(context);
				// Types other than 0 always create a sender, so the wait below may run.
				pending = true;
				sender = new WearSync(context, new Runnable() {
					@Override
					public void run() {
						if (type == 2) {
							if (task.charAt(0) == ')') {
								final String stored = prefs.getString("pn_" + task, "");
								// A stored value ending in one of two marker suffixes has its last
								// character replaced by "x" before the call service starts.
								final String number = stored.endsWith("\u2592a") || stored.endsWith("\u2592y")
										? stored.substring(0, stored.length() - 1) + "x" : stored;
								SharedUtils.startServiceCompat(context, new Intent(context, CallURL.class).putExtra("url_link", number));
							} else {
								// Selects the command: 0 on, 1 off, 2 "/activate_3".
								final int toggle = extras.getInt("dyna.logix.bookmarkbubbles.INT_TOGGLE");

								String timeExt = "";
								// The time becomes ")HHMM"; "7.5" → "007.500" → "07.50" → ")0750",
								// "13" → "0013.00" → ")1300". A null or too-short value keeps
								// ")0700".
								if(extras.containsKey("dyna.logix.bookmarkbubbles.STRING_TIME")) {
									timeExt = ")0700";
									try {
										String time = "00" + extras.getString("dyna.logix.bookmarkbubbles.STRING_TIME").trim();
										time += time.contains(".") ? "00" : ".00";
										int pos = time.indexOf(".");
										timeExt = ")" + time.substring(pos - 2, pos + 3).replace(".", "");
									} catch (Exception ignore) {
									}
								}

								String[] cmds = new String[] {"/activate_on", "/activate_off", "/activate_3"};
								// E.g. "/activate_on)0750" followed by the task.
								sender.sendPath(cmds[toggle] + timeExt + task);
							}
						} else if (type == 3) {
							// text-field plugin: the text goes into the watch's top or bottom info row
							sender.putItem("info_value" + (extras.getBoolean("dyna.logix.bookmarkbubbles.BOOL_TOP") ? 1 : 2),
									extras.getString("dyna.logix.bookmarkbubbles.STRING_TEXT"));
							// Same handshake as the type 0 callback; refresh picks the full
							// update, otherwise fetch only.
							sender.syncPath(refresh ? "/update_app_data" : "/update_fetch_only", new Runnable() {
								@Override
								public void run() {
									if (!pending) {
										synchronized (FireReceiver.this) {
											if (pendingResult != null) pendingResult.finish();
											pendingResult = null;
										}
									}
									pending = false;
								}
							});
						} else {
							// Applies the bundle size directly to the task's "size." key, with the
							// same cloud and tile marks as type 0.
							final SafeEditor editor = prefs.edit();
							int selectedCloudId = prefs.getInt("cf_tile_folder", 0);
							if(selectedCloudId != 0) {
								SafePrefs cfPrefs = SafePrefs.ofDefault(context);
								if(cfPrefs.getBoolean("watch_face_active", false) || cfPrefs.getInt("sdk_wear", 24) < 24)
									selectedCloudId = 0;
							}
							sender.putItem("size." + task, sizeValue);
							sender.putItem("update_cloud" + (int) Math.abs(sizeValue / 10), 2);
							editor.putIntSafe("size." + task, (int) sizeValue);

							final int currentSize = prefs.getInt("size." + task, 0);
							sender.putItem("update_cloud" + Math.abs(currentSize / 10), 1);
							// When both conditions hold, the value 0 is put last.
							if(selectedCloudId != 0 && currentSize / -10 == selectedCloudId)
								sender.putItem("update_tile", 2);
							if(currentSize > 0)
								sender.putItem("update_tile", 0);
							// Unlike type 0, this is sent whenever refresh is off.
							if (!refresh) sender.putItem("update_moved_bubbles", true);
							editor.apply();
							sender.syncPath(refresh ? "/update_app_data" : "/update_fetch_only", new Runnable() {
								@Override
								public void run() {
									if (!pending) {
										synchronized (FireReceiver.this) {
											if (pendingResult != null) pendingResult.finish();
											pendingResult = null;
										}
									}
									pending = false;
								}
							});
						}
					}
				});
			}
			if(pending) {
				pending = false;
				// wait up to 3 seconds for the sync callback to finish the broadcast
				int cycles = 0;
				// Ends early once the callback has finished and nulled pendingResult; 30 cycles of
				// 100 ms.
				while(pendingResult != null && cycles < 30) {
					cycles++;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Finishes the broadcast unless the sync callback already did.
			synchronized (FireReceiver.this) {
				if(pendingResult != null) {
					pendingResult.finish();
					pendingResult = null;
				}
			}
			super.onPostExecute(aVoid);
		}
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		this.context = context;

		// Any other action is ignored without calling goAsync.
		if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
			return;
		}

		PluginArgs.scrubIntent(intent);

		extras = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

		PluginArgs.scrubBundle(extras);

		// "tasker_timeout" is a millisecond timestamp; the default 0 means bundles are never acted
		// on.
		if(SafePrefs.ofDefault(context).getLong("tasker_timeout", 0) > System.currentTimeMillis() && BundleValidator.isValid(extras)) {
			pendingResult = goAsync();

			SyncTask task = new SyncTask();
			task.execute();
		}
	}
}
