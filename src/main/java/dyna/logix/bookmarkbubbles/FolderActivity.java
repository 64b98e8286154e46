/*
 * Shows one folder's bubbles full screen. onCreate reads the folder id and preview flag from the
 * launching intent and builds a BubbleManager. Each onResume runs a BubbleLayoutTask, whose
 * onPostExecute positions one bubble view per app inside frameLayout using padding alone, and
 * labels them when labels are on. Taps go through bubbleClickListener, delayed 700 ms in sticky
 * mode, and long presses open EditBubbleActivity. After layout, refreshRunnable updates this
 * folder's bubbles every second while updates are pending, otherwise once a minute. A local
 * broadcast receiver, live from onStart to onStop, rebuilds or closes the screen, and onPause
 * finishes it unless editing or previewing.
 */
package dyna.logix.bookmarkbubbles;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.wearable.complications.ProviderUpdateRequester;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dyna.logix.bookmarkbubbles.shared.Bubble;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class FolderActivity extends BubbleBaseActivity {
	BubbleManager manager;
	/**
	 * Filled by arrangeBubbles: entry k is the index of the bubble selected at step k, used by
	 * toViewIndex only when manager.arranged.
	 */
	int bubbleOrder[];
	/**
	 * Defaults to 2 when the intent has no "folders" extra; onPostExecute finishes the activity
	 * for any value below 2.
	 */
	int folderId = 2;
	private boolean editing = false;
	private boolean preview = false;
	private BroadcastReceiver receiver = null;
	/**
	 * Set 180000 ms (three minutes) ahead in cloud-edit preview; a tap in preview passes it to
	 * scheduleExpiry.
	 */
	private long expireTime = 0;
    private boolean sticky = false;

	/**
	 * Static, so it outlives the activity: on pause it holds the split tag of the view viewAt(1)
	 * returns, with paused_at as the time.
	 */
	static String pendingLaunch[];
	static long paused_at;

	private void applyBackground() {
		// The "]"+folderId key is the same string markLoaded receives after layout.
		if (alreadyApplied("]"+folderId, frameLayout)) return;
		Drawable background = null;
		// bg_image_arc selects the background: -1 uses the folder's own image, any other nonzero
		// value the default background, and 0 a solid colour.
		int bgArc = manager.getFolderInt("bg_image_arc",folderId,0);
		if (bgArc == -1) background = manager.getFolderBackground(folderId);
		else if (bgArc != 0) background = manager.getDefaultBackground(true);
		if (background != null) frameLayout.setBackground(background);
		else {
			frameLayout.setBackground(null);
			// ORing in 0xff000000 forces full alpha, so a stored colour such as 0x00336699 still
			// paints opaque as 0xff336699.
			frameLayout.setBackgroundColor(0xff000000|manager.getFolderInt("bg_archive",folderId, Color.BLACK));
		}
	}

	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshFolder();
		}
	};

    void refreshFolder() {
    	// Cleared first so that the updateBubble calls below can set it again; its value
    	// afterwards decides the next delay.
    	manager.updating = false;
        // Update the bubbles that belong to this folder
        for (BubbleInfo bubble : DraWearService.bubbleList) {
            if (bubble.folderId == folderId) {
                manager.updateBubble(bubble, false);
            }
        }
        // Refresh icons unless updates are pending, and at least once a minute
        Calendar cal = Calendar.getInstance();
        // Icons reload when no update is pending, or regardless when the current second is 0.
        if (!manager.updating || cal.get(Calendar.SECOND) == 0) {
	        for (int i = 0; manager.loadingIcons && i < manager.iconLoaders.length; i++) {
	            if (manager.iconLoaders[i] != null) manager.loadIcon(i, 0);
	        }
        }
        // Example of the minute case: at 12:00:37.400 the seconds become 0 (12:00:00.400), a
        // minute is added (12:01:00.400), and the delay is about 23000 ms. Milliseconds are not
        // zeroed, so the next run keeps the same millisecond offset.
        if (manager.updating) {
        	handler.postDelayed(refreshRunnable, 1000);
        } else {
	        // Refresh again at the start of the next minute
	        cal.set(Calendar.SECOND,0);
	        cal.add(Calendar.MINUTE,1);
	        handler.postDelayed(refreshRunnable, cal.getTimeInMillis() - System.currentTimeMillis());
        }
    }

    @Override
	protected int getBubbleCount() {
		// With labels on, each bubble adds two children (its label and its bubble view), so the
		// child count is halved.
		return frameLayout.getChildCount()/(labelsEnabled?2:1);
	}
	@Override
	int toViewIndex(int toIndex) {
		// When arranged, step toIndex maps through bubbleOrder to the bubble's index; otherwise
		// positions and indices match.
		return manager.arranged ? bubbleOrder[toIndex] : toIndex;
	}
	@Override
	protected float getScale() { return 0.5f; }
	@Override
	void vibrate(int ms) {
		manager.vibrate(ms);
	}
	Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};
	/**
	 * Sticky-mode state: lastTag is the tag whose tap is waiting to run, and pendingClick marks a
	 * repeat tap of it during that wait.
	 */
	String lastTag = null;
	boolean pendingClick = false;
	// Bubble long press starts edit activity
	View.OnLongClickListener bubbleLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			// Tags have the form package:activity:appIdx:prefix, so tapParts[0] is the package and
			// tapParts[1] the activity name.
			manager.tapParts = ((String)view.getTag()).split(":");
			manager.vibrate(70);
			// Set before launching so that onPause does not finish this activity or reopen other
			// screens.
			editing = true;
			// The task is cleared only when ambientMode3 is on and the panel is not visible.
			manager.launch(new Intent(manager.context, EditBubbleActivity.class)
					.addFlags(DraWearService.ambientMode3 && !DraWearService.panelVisible?Intent.FLAG_ACTIVITY_CLEAR_TASK:0)
					.putExtra("activity", manager.tapParts[1])
					.putExtra("package_name", manager.tapParts[0])
					.putExtra("initfolder", folderId)
					.putExtra("comp_type", manager.fromExternal));
			return true;
		}
	};
	// Launch activity by bubble tap
	View.OnClickListener bubbleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			// A repeat tap is already waiting on the delayed run, so further taps are dropped
			// until it clears.
			if (pendingClick) return;
			final String tag = (String)view.getTag();
			Runnable doStuff =  new Runnable() {
				@Override
				public void run() {
					// Clearing lastTag lets a later tap of the same bubble be scheduled again
					// instead of being treated as a repeat.
					if (tag.equals(lastTag)) lastTag = null;
					manager.tapParts = tag.split(":");
					manager.vibrate(20);
					manager.tapPending = true;
					// editing is true if handleTap reports further work or manager.hasPendingTap
					// is set, which keeps onPause from finishing the activity.
					editing = manager.handleTap(view, null, handler, finishRunnable, reloadRunnable);
					if (!editing) editing = manager.hasPendingTap;
					// Resets touch state only when a repeat tap came in during the 700 ms wait.
					if (pendingClick) {
						manager.resetTouch(false);
						pendingClick = false;
					}
					// If the tap is still pending, the layout is rebuilt when shouldRebuild says
					// so for this activity's stored size and the folder's freeze setting.
					if (manager.tapPending) {
						float size = manager.prefs.getFloat("size." + manager.tapParts[1], 1);
						if (manager.shouldRebuild(size, manager.getFolderBoolean("freeze_archive",folderId,false), manager.tapParts[1]))
							new BubbleLayoutTask(manager, folderId).execute();
					}
				}
			};
			if (manager.prefs.getBoolean("sticky",manager.stickyDefault)) {
				// lastTag is cleared when its delayed tap runs, so in sticky mode only a repeat
				// tap during the delay sets pendingClick.
				if (tag.equals(lastTag)) {
					pendingClick = true;
					return;
				}
				lastTag = tag;
				handler.removeCallbacks(doStuff);
				// In sticky mode the tap runs 700 ms later, leaving a window in which a second tap
				// of the same bubble sets pendingClick.
				handler.postDelayed(doStuff, 700);
			} else doStuff.run();
			try {
				// Fades the tapped view in from transparent over one second as feedback; animation
				// failures are ignored.
				view.setAlpha(0);
				view.animate().alpha(1).setDuration(1000).start();
			} catch (Exception ignored) {}
		}
	};
	/**
	 * Handed to handleTap; rebuilds the layout keyed on manager.activeKey rather than on the
	 * tapped tag.
	 */
	Runnable reloadRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				float size = manager.prefs.getFloat("size." + manager.activeKey, 1);
				if (manager.shouldRebuild(size, manager.getFolderBoolean("freeze_archive",folderId,false), manager.activeKey))
					new BubbleLayoutTask(manager, folderId).execute();
			} catch (Exception e) { e.printStackTrace(); }
		}
	};

	@Override
	protected void click(View v) {
		// The listeners sit on the bubble ImageView, so it is clicked first; the whole view is
		// clicked only if that lookup or call throws.
		try {
			// try to find the bubble and click it
			v.findViewById(R.id.bubble).callOnClick();
		} catch (Exception ignored) {
			try {
				// click the view itself
				v.callOnClick();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		if (intent != null) {
			folderId = intent.getIntExtra("folders", 2);
			preview = intent.getBooleanExtra("preview",false);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_activity);
		frameLayout = (FrameLayout) findViewById(R.id.frame);
		manager=new BubbleManager(this, folderId);
		// Arranged mode is on whenever selectedIndex is set.
		manager.arranged=selectedIndex>-1;
		// -1 when there is no intent, 0 when the intent has no "source_folder" extra.
		manager.sourceFolder = intent == null ? -1 : intent.getIntExtra("source_folder", 0);
		applyBackground();
		// In a preview with cloud_edit below -1, the screen stays on, the service restarts with
		// idle state reset, and the screen expires in 180000 ms.
		if (preview && manager.prefs.getInt("cloud_edit",0)<-1) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			DraWearService.idleSince = 0;
			DraWearService.ambientMode2 = false;
			SharedUtils.startServiceCompat(this, new Intent(this, DraWearService.class));
			expireTime = System.currentTimeMillis()+180000;
		}
	}
	@Override
	protected void onPause() {
		// Leaving for the editor or leaving a preview keeps the activity; otherwise it always
		// finishes here.
		if (!editing && !preview) {
			if (BubbleManager.previewSupported && previewReady) {
				try {
					// Only the view viewAt(1) returns is recorded, with the pause time alongside
					// it.
					pendingLaunch = viewAt(1).findViewById(R.id.bubble).getTag().toString().split(":");
					paused_at = System.currentTimeMillis();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Nothing is reopened when launched externally, or when the source folder is the one
			// the tile shows.
			if (!manager.fromExternal && manager.sourceFolder != manager.prefs.getInt("cf_tile_folder",-100)) {
				// Returns to the folder this one was opened from; otherwise shows the service
				// panel when ambientMode3 is on or "edge" is nonzero.
				if (getIntent() != null && manager.sourceFolder != 0) {
					DraWearService.suppressBriefly();
					startActivity(new Intent(this, FolderActivity.class)
							.putExtra("folders", getIntent().getIntExtra("source_folder", 0)));
				} else if (DraWearService.ambientMode3 || manager.prefs.getInt("edge",1)!=0) {
					// One second ahead of now.
					DraWearService.idleSince = System.currentTimeMillis() + 1000;
					SharedUtils.startServiceCompat(this, new Intent(this, DraWearService.class).putExtra("show", true));
				}
			}
			finish();
			DraWearService.burnInActive = false;
		}
		super.onPause();
	}
	@Override
	protected void onResume() {
		editing = false;
		// Parsed as (intent present with an action) OR (selectedIndex > -1); complication taps set
		// an action, so they count as external.
		manager.fromExternal = getIntent()!=null && getIntent().getAction()!=null || selectedIndex>-1;
		// The layout is rebuilt on every resume, not only on first creation.
		new BubbleLayoutTask(manager, folderId).execute();
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int cloudEdit = manager.prefs.getInt("cloud_edit",0);
				// Three cases. A cloud update reloads only when this folder is not the one being
				// cloud-edited and has a pending "update_cloud" key. A cloud edit below -1 reloads
				// and restarts the three-minute expiry. Anything else refreshes complications and
				// closes the screen.
				if (intent.getIntExtra("update_cloud",0)==1) {
					if (cloudEdit != -folderId && manager.prefs.contains("update_cloud" + folderId))
						new BubbleLayoutTask(manager, folderId).execute();
				} else if (cloudEdit<-1) {
					applyBackground();
					new BubbleLayoutTask(manager, folderId).execute();
					// Removes every pending callback, refreshRunnable included; the reload's
					// onPostExecute posts it again.
					handler.removeCallbacksAndMessages(null);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					},180000);
					expireTime = System.currentTimeMillis()+180000;
				} else {
					if (!DraWearService.ambientMode3) {
						try {
							ProviderUpdateRequester c = new ProviderUpdateRequester(manager.context, new ComponentName(manager.context, FolderComplicationProvider.class));
							c.requestUpdateAll();
						} catch (Exception e) { e.printStackTrace(); }
					}
					// Any nonzero cloud_edit also brings up KeepScreenActivity before finishing.
					if (cloudEdit != 0) {
						DraWearService.suppressBriefly();
						GestureDetectActivity.setResumed(false);
						startActivity(new Intent(context, KeepScreenActivity.class)
								.putExtra("folders", true).setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
								| Intent.FLAG_ACTIVITY_NO_ANIMATION));
					}
					finish();
				}
			}
		};
		// A new receiver is made on each onStart and unregistered in onStop, so at most one is
		// live while the activity is visible.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,new IntentFilter("dyna.logix.bookmarkbubbles_keep_screen"));
	}

	@Override
	protected void onStop() {
		if (receiver != null) {
			try { LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver); }
			catch (Exception e) { e.printStackTrace(); }
		}
		super.onStop();
	}

	class BubbleLayoutTask extends BubbleLoadTask {
		BubbleLayoutTask(BubbleManager manager, int folderId) {
			super(manager, folderId);
		}

		/**
		 * Returns the index with the smallest Bubble.distance to (x, y); ties keep the earlier
		 * index, and an empty list gives 0.
		 */
		private int nearestIndex(int x, int y) {
			int distance = Integer.MAX_VALUE;
			int index = 0;
			for (int i = 0; i < bubbles.size(); i++) {
				int sqDist = Bubble.distance(x, y, bubbles.get(i));
				if (sqDist < distance) {
					index = i;
					distance = sqDist;
				}
			}
			return index;
		}

		/**
		 * Builds the selection order by greedy nearest neighbour starting from bubble 0, writing
		 * bubbleOrder forwards. The bubbles nearest the four far-off points (±1000, ±1000) serve
		 * as corners. Reaching a corner whose opposite corner is still unvisited, while the
		 * adjacent corner is visited, switches to writing from the end backwards, restarting the
		 * search at bubble 0's position. Each chosen entry is set to null, so the list is
		 * consumed; it runs after the layout loop.
		 */
		private void arrangeBubbles() {
			if (!manager.arranged)
				return;
			bubbleOrder = new int[bubbles.size()];
			bubbleOrder[0] = 0;
			int topLeftBub = nearestIndex(-1000, -1000);
			int bottomRightBub = nearestIndex(1000, 1000);
			int topRightBub = nearestIndex(1000, -1000);
			int bottomLeftBub = nearestIndex(-1000, 1000);
			int startX = bubbles.get(0).x, startY = bubbles.get(0).y;
			int targetX = startX, targetY = startY;
			int startIdx = 1, increment = 1;
			while (true) {
				int distance = Integer.MAX_VALUE;
				int bubbleIdx = 0;
				for (int i = 1; i < bubbles.size(); i++) {
					int sqDist = Bubble.distance(targetX, targetY, bubbles.get(i));
					if (sqDist < distance) {
						bubbleIdx = i;
						distance = sqDist;
					}
				}
				// bubbleIdx stays 0 once no remaining entry gives a distance below
				// Integer.MAX_VALUE, which ends the walk.
				if (bubbleIdx <= 0)
					return;
				targetX = bubbles.get(bubbleIdx).x;
				targetY = bubbles.get(bubbleIdx).y;
				bubbleOrder[startIdx] = bubbleIdx;
				startIdx += increment;
				bubbles.set(bubbleIdx, null);
				// Once a corner is reached, fill the rest from the end, starting again at the first bubble
				if (bubbleIdx == bottomRightBub && bubbles.get(topLeftBub) != null && bubbles.get(bottomLeftBub) == null ||
						bubbleIdx == topLeftBub && bubbles.get(bottomRightBub) != null && bubbles.get(topRightBub) == null ||
						bubbleIdx == bottomLeftBub && bubbles.get(topRightBub) != null && bubbles.get(bottomRightBub) == null ||
						bubbleIdx == topRightBub && bubbles.get(bottomLeftBub) != null && bubbles.get(topLeftBub) == null) {
					startIdx = bubbleOrder.length - 1;
					increment = -1;
					targetX = startX;
					targetY = startY;
				}
			}
		}
		@Override
		protected void onPostExecute(Object result)  {
			super.onPostExecute(result);
			if (folderId < 2) {
				finish(); return;
			}
			int size = apps.size();
			manager.alwaysHollow = manager.getFolderBoolean("always_hollow_arc", folderId, manager.prefs.getBoolean("always_hollow", false));
	        // Labels are off for layoutModes -3, -14 and 2, and unless cf_archive_labels is
	        // positive for this folder.
	        labelsEnabled = layoutMode != -3 && layoutMode != -14 && layoutMode != 2
	        		&& manager.getFolderInt("cf_archive_labels",folderId,0)>0;
	        if (labelsEnabled) {
				manager.labelColor = manager.getFolderInt("cf_label_color",folderId,Color.WHITE);
			}
			manager.updateLayout();
			ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
			// The frame is sized to the whole screen; each bubble view fills it and is placed by
			// padding alone.
			params.height = DraWearService.screenSize.y;
			params.width = DraWearService.screenSize.x;
			frameLayout.setLayoutParams(params);
			frameLayout.removeAllViewsInLayout();
			// An empty folder shows a half-transparent folder icon with a caption; outside
			// preview, a long press opens the editor for the folder itself, keyed "]"+folderId.
			if (empty) {
				ImageView imageView = new ImageView(manager.context);
				imageView.setImageResource(R.drawable.folder_folder);
				int padding = DraWearService.screenSize.x / 3;
				imageView.setPadding(padding, padding, padding, padding);
				imageView.setAlpha(0.5f);
				frameLayout.addView(imageView);
				TextView textView = new TextView(manager.context);
				textView.setText(R.string.empty_folder);
				textView.setGravity(Gravity.CENTER);
				textView.setTextColor(Color.WHITE);
				frameLayout.addView(textView);
				if (!preview)
				frameLayout.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						editing = true;
						manager.launch(new Intent(manager.context, EditBubbleActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
								.putExtra("activity", "]" + folderId)
								.putExtra("package_name","dyna.logix.bookmarkbubbles"));
						return true;
					}
				});
			}
			// In preview or an empty folder, a tap only extends the cloud-edit expiry or closes
			// the screen.
			if (preview || empty)
				frameLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (manager.prefs.getInt("cloud_edit",0)<-1)
							manager.scheduleExpiry(expireTime);
						else finish();
					}
				});
			if (empty) return;
			boolean hollow = manager.hollow || manager.alwaysHollow;
			int side1 = DraWearService.screenSize.y, side2 = DraWearService.screenSize.x;
	        int centerX = side2 / 2;
			// On a screen wider than tall, the top and bottom centres are moved apart by a quarter
			// offset, which shifts bubbles vertically.
			int spread = side1 < side2 ? offset / 4 : 0;
			// Top padding uses centerY1 and bottom padding centerY2. Example: with a 300-tall,
			// 400-wide screen and offset 40, spread is 10, so centerY1 is 160 and centerY2 is 140.
			int centerY1 = side1/2 + spread;
			int centerY2 = side1/2 - spread;
			StringBuilder circles = new StringBuilder();
			ResolveInfo preview_info = apps.get(0);
			sticky = manager.prefs.getBoolean("sticky", manager.stickyDefault);
			Iterator<Bubble> iterator = bubbles.iterator();
			int iconIndex = 0;
			while (iterator.hasNext()) {
				Bubble bubble;
				int appIdx;
				ResolveInfo resolveInfo;
				try {
					bubble = iterator.next();
					// Once orders[0] runs out, the remaining bubbles are skipped without advancing
					// iconIndex.
					if (iconIndex >= orders[0].size())
						continue;
					appIdx = orders[0].get(iconIndex);
					// An app index beyond the app list skips this bubble but still advances to the
					// next order entry.
					if (appIdx >= apps.size()) {
						iconIndex++;
						continue;
					}
					resolveInfo = apps.get(appIdx);
				} catch (Exception e) { e.printStackTrace(); return; }
				int x = bubble.x;
				try {
					// Each circle is saved as "x,y,radius#" and the string is stored under
					// "circles]"+folderId after the loop.
					if (saveLayout[0])
						circles.append(x).append(",").append(bubble.y).append(",").append(bubble.radius).append("#");
					manager.tagSuffix = "";
					View view = manager.createBubbleView(resolveInfo, hollow, bubble.radius, colors.get(appIdx), true);
					if (labelsEnabled) {
						int rightPadding = centerX - x - bubble.radius;
						// With labels, the icon is raised by half a labelHeight to leave room for
						// the label beneath it.
						int bottomPadding = (int) (centerY2 - bubble.y - bubble.radius + labelHeight / 2);
						// Left padding x−r+centerX and right padding centerX−x−r leave a 2r-wide
						// box at x from centre. Example: x 50, r 30, centerX 200 gives 220 and
						// 120, leaving 60 px of a 400 px width.
						view.setPadding(x - bubble.radius + centerX,
								(int) (bubble.y - bubble.radius + centerY1 - labelHeight / 2),
								rightPadding,
								bottomPadding);
						TextView label = new TextView(manager.context);
						label.setText(manager.labelFor(null,resolveInfo.activityInfo.packageName,resolveInfo.activityInfo.name));
						label.setMaxLines(1);
						label.setPadding(x - bubble.radius + centerX,
								(int) ((bubble.y + bubble.radius + centerY1) - labelHeight * 2 / 3 - bubble.radius / 20),
								rightPadding,
								(int) (bottomPadding - labelHeight - bubble.radius / 20));
						label.setGravity(Gravity.CENTER);
						label.setTextSize(TypedValue.COMPLEX_UNIT_PX,labelHeight * 2 / 3 + bubble.radius / 10);
						label.setTextColor(manager.labelColor);
						label.setEllipsize(TextUtils.TruncateAt.END);
						frameLayout.addView(label);
					} else {
						view.setPadding(x - bubble.radius + centerX,
								bubble.y - bubble.radius + centerY1,
								centerX - x - bubble.radius,
								centerY2 - bubble.y - bubble.radius);
					}
					ImageView bubbleimage = (ImageView) view.findViewById(R.id.bubble);
					// The listeners read this tag by splitting on ':', so package and activity
					// names must come first.
					bubbleimage.setTag(resolveInfo.activityInfo.packageName + ":" +
							 resolveInfo.activityInfo.name + ":" + appIdx + ":" + manager.tagPrefix + manager.tagSuffix);
					if (!preview) {
						bubbleimage.setOnClickListener(bubbleClickListener);
						bubbleimage.setOnLongClickListener(bubbleLongClickListener);
						bubbleimage.setForeground(getDrawable(R.drawable.tile_ripple));
					}
					// In arranged mode only the selected bubble stays fully opaque.
					if (manager.arranged && selectedIndex != iconIndex)
						view.setAlpha(0.5f);
					frameLayout.addView(view);
					if (!manager.arranged) {
						manager.addBubbleView(hollow, view, resolveInfo, bubble.radius, colors.get(appIdx), frameLayout);
					}
				} catch (Exception e) { e.printStackTrace(); }
				iconIndex++;
			}
			if (saveLayout[0])
				manager.prefs.edit().putString("circles]" + folderId, circles.toString()).apply();
			// Starts the refresh loop one second after layout.
			handler.postDelayed(refreshRunnable, 1000);
			arrangeBubbles();
			// In ambient mode with queued updates, the manager is marked idle and given a runnable
			// that restarts every bubble animator.
			if (DraWearService.ambientMode3 && !manager.pendingQueue.isEmpty()) {
				manager.busy = false;
				manager.lastUpdate = System.currentTimeMillis();
				manager.pendingRunnable = new Runnable() {
					@Override
					public void run() {
						List<BubbleInfo> list = DraWearService.bubbleList;
						if (list == null) return;
						for (BubbleInfo bubble : list) {
							if (bubble != null && bubble.animator != null)
								bubble.animator.start();
						}
					}
				};
			}
			markLoaded("]"+folderId);
		}
	}

}
