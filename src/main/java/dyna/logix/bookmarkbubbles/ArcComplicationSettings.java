/*
 * Settings screen for a single arc complication slot, chosen by the "edge" intent extra (3 to 6).
 * Each slot keeps four colours in preferences under keys suffixed with the edge number, and the
 * alpha byte of a colour is its on/off switch: hiding masks it with 0xffffff and showing ORs in
 * 0xff000000. The shared "info_size" and "info_shift" values store a magnitude in the seek bars,
 * while their sign carries the arc360 and clock switches. After each change the code writes the
 * preferences, then calls refreshService and applySettings so the running watch face picks up the
 * values. Picking a provider needs the complication permission first, then the chooser, then a
 * ProviderInfoRetriever callback that writes the provider name back.
 */
package dyna.logix.bookmarkbubbles;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.support.wearable.complications.ComplicationProviderInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import android.support.wearable.complications.ComplicationHelperActivity;
import android.support.wearable.complications.ProviderInfoRetriever;
import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.ToastCompat;
import dyna.logix.bookmarkbubbles.wear.SettingsActivity;

import java.util.concurrent.Executor;

public class ArcComplicationSettings extends BaseSettingsActivity {
	/**
	 * A negative size means the arc360 switch is on, and a negative shift means the clock switch
	 * is on; the magnitude is the seek bar value.
	 */
	int size, shift;
	/**
	 * The edge number picks both lookup indexes: edge - 3 for the four arrays below and edge - 1
	 * for the AppSettings default tables.
	 */
	int edge = 3;
	SeekBar sizeSeekBar = null;
	boolean fromFavorites = false;
	boolean settingsChanged = false;
	boolean hasComplication = false;
	boolean awaitingPermission = false;
	SeekBar shiftSeekBar;
	long pausedTime = 0;
	/**
	 * These are static, so the colours saved by the last copy-by-long-press outlive this activity
	 * instance; swapEdgeColors uses them to undo a copy.
	 */
	static int undoInfoColor, undoInfoColor2, undoAmbientColor, undoAmbientColor2;
	
	/**
	 * All four arrays follow edge order 3, 4, 5, 6 and are read at index edge - 3.
	 */
	static final int[] edgeIcons = { R.drawable.edge_1, R.drawable.edge_2, R.drawable.edge_3, R.drawable.edge_4 };
	static final int[] edgeLabels = { R.string.v1018_edge_tl, R.string.v1018_edge_tr, R.string.v1018_edge_br, R.string.v1018_edge_bl };
	static final int[] complicationLabels = { R.string.watch_battery, R.string.v1018_date, R.string.unread_count, R.string.v1018_agenda };
	static final int[] edgeViewIds = { R.id.edge_1, R.id.edge_2, R.id.edge_3, R.id.edge_4 };
	

	@Override
	int getLayoutId() {
		// getLayoutId also reads the intent and builds the colour picker keys, so the keys carry
		// the edge suffix. With edge 4 they are "info_color4", "info_color24", "info_color_amb4"
		// and "info_color_amb24", and the defaults come from index 3.
		edge = getIntent().getIntExtra("edge", 3);
		fromFavorites = getIntent().getBooleanExtra("favorites", false);
		colorViewIds = new int[] { R.id.hourHandColor, R.id.minuteHandColor, R.id.hourHandAmbientColor, R.id.minuteHandAmbientColor };
		colorPrefKeys = new String[] { "info_color" + edge, "info_color2" + edge, "info_color_amb" + edge, "info_color_amb2" + edge };
		colorDefaults = new int[] { AppSettings.defaultColors[edge - 1], AppSettings.defaultAmbientColors[edge - 1],
				AppSettings.defaultColors[edge - 1] | 0xff000000, AppSettings.defaultAmbientColors[edge - 1] };
		pickerMode = 0;
		return R.layout.activity_settings_arc_complications;
	}

	/**
	 * When cloud is false, fromFavorites is cleared, so onPause then shows no favourites hint. The
	 * watch face is rebuilt by rerunning its startup runnable.
	 */
	private void refreshService(boolean cloud) {
		if (!cloud)
			fromFavorites = false;
		try {
			DraWearService.watchFaceState.startupRunnable.run();
		} catch (Exception e) {
			e.printStackTrace();
			DraWearService.bubbleAngles = null; // invalidate
		}
	}

	/**
	 * Loops over edges 3 to 6. It hides the current edge's icon and tints each of the others with
	 * its info colour, forced opaque so a hidden slot still shows its hue. Passing null only
	 * refreshes tint and visibility and leaves the listeners already set.
	 */
	private void setEdgeLongClickListeners(View.OnLongClickListener lcl) {
		for (int edge = 3; edge <= 6; edge++) {
			ImageView ivEdge = ((ImageView) root.findViewById(edgeViewIds[edge - 3]));
			ivEdge.setVisibility(edge == this.edge ? View.GONE : View.VISIBLE);
			ivEdge.setColorFilter(0xff000000 | prefs.getInt("info_color" + edge, AppSettings.defaultColors[edge - 1]));
			if (lcl != null)
				ivEdge.setOnLongClickListener(lcl);
		}
	}

	private void updateArcVisibility() {
		((TextView) root.findViewById(R.id.title_shift)).setText(shift < 0 ? R.string.v1018_rim_size : R.string.margin);
		PrefSwitch arcMode = (PrefSwitch) root.findViewById(R.id.arc360);
		// Counts the slots whose info colour is not fully transparent. The arc360 switch is shown
		// only for a mixed state; for example, with edges 3 and 5 hidden, uiCount is 2 and the
		// switch appears.
		int uiCount = 4;
		for (int edge = 0; edge < 4; edge++) // todo magic 4s
			if (Color.alpha(prefs.getInt("info_color" + (edge + 3), AppSettings.defaultColors[edge + 2])) == 0)
				uiCount--;
		
		arcMode.setVisibility(uiCount != 4 && uiCount != 0 ? View.VISIBLE : View.GONE );
	}

	/**
	 * Copies the four colours of the slot whose icon was pressed into the current slot. With setup
	 * false it also writes the current slot's old colours back to that slot, which makes a full
	 * swap. Returns false when the view is not one of the edge icons.
	 */
	private boolean swapEdgeColors(View swappedView, boolean setup) {
		int colorInfo = prefs.getInt("info_color" + edge, AppSettings.defaultColors[edge - 1]);
		int colorAmb = prefs.getInt("info_color2" + edge, AppSettings.defaultAmbientColors[edge - 1]);
		int colorAmbInfo = prefs.getInt("info_color_amb" + edge, AppSettings.defaultColors[edge - 1] | 0xff000000);
		int colorAmbAmb = prefs.getInt("info_color_amb2" + edge, AppSettings.defaultAmbientColors[edge - 1]);
		int swapped = swappedView.getId();
		// The loop variable shadows the field, so this.edge is the slot being edited and edge is
		// the candidate source.
		for (int edge = 3; edge <= 6; edge++) {
			if (edgeViewIds[edge - 3] == swapped) {
				int colorInfo2 = prefs.getInt("info_color" + edge, AppSettings.defaultColors[edge - 1]);
				int colorAmb2 = prefs.getInt("info_color2" + edge, AppSettings.defaultAmbientColors[edge - 1]);
				int colorAmbInfo2 = prefs.getInt("info_color_amb" + edge, AppSettings.defaultColors[edge - 1] | 0xff000000);
				int colorAmbAmb2 = prefs.getInt("info_color_amb2" + edge, AppSettings.defaultAmbientColors[edge - 1]);
				
				prefs.edit()
					.putInt("info_color" + this.edge, colorInfo2).putInt("info_color2" + this.edge, colorAmb2)
					.putInt("info_color_amb" + this.edge, colorAmbInfo2).putInt("info_color_amb2" + this.edge, colorAmbAmb2).apply();

				if (setup) {
					// Pressing the same source twice undoes the copy. The first long press on edge
					// 5 saves this slot's old colours and copies edge 5's colours in. A second
					// long press finds all four colours equal and restores the saved ones instead.
					if (colorInfo == colorInfo2 && colorAmb == colorAmb2 
								&& colorAmbInfo == colorAmbInfo2 && colorAmbAmb == colorAmbAmb2) {
						prefs.edit().putInt("info_color" + this.edge, undoInfoColor).putInt("info_color2" + this.edge, undoInfoColor2)
								.putInt("info_color_amb" + this.edge, undoAmbientColor).putInt("info_color_amb2" + this.edge, undoAmbientColor2).apply();
						Toast.makeText(context, R.string.v1018_undid, Toast.LENGTH_SHORT).show();
					} else {
						undoInfoColor = colorInfo;
						undoInfoColor2 = colorAmb;
						undoAmbientColor = colorAmbInfo;
						undoAmbientColor2 = colorAmbAmb;
						Toast.makeText(context, R.string.v1018_undo_copy, Toast.LENGTH_SHORT).show();
					}
				} else {
					prefs.edit().putInt("info_color" + edge, colorInfo).putInt("info_color2" + edge, colorAmb)
							.putInt("info_color_amb" + edge, colorAmbInfo).putInt("info_color_amb2" + edge, colorAmbAmb).apply();
				}
				// After any change, the preview, the watch face and the icon tints are refreshed,
				// and the existing listeners are kept.
				refreshPreview();
				refreshService(false);
				setEdgeLongClickListeners(null);
				return true;
			}
		}
		return false;
	}

	private void updateComplicationUi() {
		int colorInfo = prefs.getInt("info_color" + edge, AppSettings.defaultColors[edge - 1]);
		hasComplication = Color.alpha(colorInfo) > 0;
		// Without a stored provider name, the slot's fixed label from complicationLabels is used.
		String complicationName = prefs.getString("info_compName" + edge, getString(complicationLabels[edge - 3]));
		((PrefButton) root.findViewById(R.id.complication)).setSummary(!hasComplication && !complicationName.equals(getString(R.string.assigned_to_neither))
			? getString(R.string.hidden) : complicationName);
		LinearLayout layout = (LinearLayout) root.findViewById(R.id.layout);
		// Toggles the layout children by position: every child from index 3 up to, but not
		// including, the last six follows the slot's visibility.
		for (int child = 3; child < layout.getChildCount() - 6; child++)
			layout.getChildAt(child).setVisibility(hasComplication ? View.VISIBLE : View.GONE);
		int colorAmb = prefs.getInt("info_color_amb" + edge, AppSettings.defaultAmbientColors[edge - 1]);
		boolean hasAmbient = Color.alpha(colorAmb) > 0;
		root.findViewById(R.id.dialAmbient).setVisibility(hasAmbient ? View.VISIBLE : View.GONE);
		((PrefSwitch) root.findViewById(R.id.ambient)).setChecked(hasAmbient);
		updateArcVisibility();
	}

	public void requestPermissionHint() {
		ToastCompat.makeTextResource(this, R.string.complication_permission, Toast.LENGTH_LONG).show();
		BegForPermission.openAppSettings(this);
	}

	/**
	 * applySettings always clears fromFavorites, so this keeps the flag across the call.
	 */
	void reapplyKeepingFavorites() {
		boolean favorites = fromFavorites;
		applySettings();
		fromFavorites = favorites;
	}

	@Override
	void applySettings() {
		refreshComplicationDisplay();
		fromFavorites = false;
		super.applySettings();
	}
	
	/**
	 * Has three paths. Without the permission, it requests the permission with code 7173 and
	 * returns; onRequestPermissionsResult calls this again once it is granted. A visible slot gets
	 * a dialog to hide it or change its provider. A hidden slot is made opaque again at once.
	 */
	public void complication(View view) {
		if (!hasComplicationPermission()) {
			awaitingPermission = true;
			// The watch face service is stopped and briefly suppressed while the permission prompt
			// is shown.
			stopService(new Intent(this, DraWearService.class));
			DraWearService.suppressBriefly();
			requestPermissions(new String[]{"com.google.android.wearable.permission.RECEIVE_COMPLICATION_DATA"}, 7173);
			return;
		}
		
		if (hasComplication) {
			new DialogBuilder(context)
			.setIcon(edgeIcons[edge - 3])
			.setMessage(edgeLabels[edge - 3])
					.setPositiveButton(R.string.v1018_hide, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							prefs.edit().putInt("info_color" + edge, prefs.getInt("info_color" + edge, AppSettings.defaultColors[edge - 1]) & 0xffffff).apply();
							updateComplicationUi();
							refreshService(true);
							reapplyKeepingFavorites();
							settingsChanged = true;
							DraWearService.notifyThrottled(context, R.string.v1018_all4_hint, 0, R.drawable.edge_1234);
						}
					}).setNegativeButton(R.string.generic_cancel, null)
					.setNeutralButton(R.string.change, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							awaitingPermission = true;
							DraWearService.suppressBriefly();
							startActivityForResult(ComplicationHelperActivity.createProviderChooserHelperIntent(context,
									new ComponentName(context, BubbleWatchFaceService.class), 12000 - edge, SettingsActivity.chooserFlags[3]), 7172);
						}
					})
					.show();
		} else {
			prefs.edit().putInt("info_color" + edge, prefs.getInt("info_color" + edge, AppSettings.defaultColors[edge - 1]) | 0xff000000).apply();
			updateComplicationUi();
			settingsChanged = true;
			refreshService(true);
			reapplyKeepingFavorites();
		}
	}
	
	public void favorites(View view) {
		DraWearService.suppressBriefly();
		startActivity(new Intent(context, SettingsCloud.class).putExtra("favorites", true));
	}

	public void swap(View view) {
		swapEdgeColors(view, false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only an OK result for the chooser or permission request codes is handled here; anything
		// else goes to the base class.
		if (resultCode == RESULT_OK && (requestCode == 7172 || requestCode == 7173)) {
			final ProviderInfoRetriever chooserSession = new ProviderInfoRetriever(context, new ThreadExecutor());
			chooserSession.init();
			ProviderInfoRetriever.OnProviderInfoReceivedCallback callbackListener = new ProviderInfoRetriever.OnProviderInfoReceivedCallback() {
				@Override
				public void onProviderInfoReceived(int complicationId, ComplicationProviderInfo complicationProviderInfo) {
					DraWearService.bubbleAngles = null; // invalidate
					SafeEditor pe = prefs.edit();
					getString(R.string.complication);
					// A null provider means the slot is empty. It is then named with the "assigned
					// to neither" label and made transparent, and updateComplicationUi shows that
					// label rather than "hidden".
					if (complicationProviderInfo != null) {
						pe.putString("info_compName" + edge, complicationProviderInfo.providerName + " (" + complicationProviderInfo.appName + ")")
								.putInt("info_color" + edge, prefs.getInt("info_color" + edge, AppSettings.defaultColors[edge - 1]) | 0xff000000).apply();
					} else {
						pe.putString("info_compName" + edge, getString(R.string.assigned_to_neither))
								.putInt("info_color" + edge, prefs.getInt("info_color" + edge, AppSettings.defaultColors[edge - 1]) & 0xffffff).apply();
					}
					refreshService(false);
					updateComplicationUi();
					applySettings();
					// The retriever is released only after its answer has been handled, and any
					// failure while releasing is ignored.
					try {
						chooserSession.release();
					} catch (Exception e) {}
				}
			};
			chooserSession.retrieveProviderInfo(callbackListener, new ComponentName(context, BubbleWatchFaceService.class), 12000 - edge);
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	/**
	 * Runs each task on a fresh thread, so the provider callback runs off the thread that started
	 * the query.
	 */
	class ThreadExecutor implements Executor {
		@Override
		public void execute(Runnable runnable) {
			new Thread(runnable).start();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The pause time is recorded so onResume can tell how soon the activity came back.
		pausedTime = System.currentTimeMillis();
		if (awaitingPermission)
			return;
		// The long-press hint is shown only when the screen was opened from favourites and a
		// visibility change was made.
		if (fromFavorites && settingsChanged) {
			Toast.makeText(context, R.string.v1018_long_press_field_hint, Toast.LENGTH_SHORT).show();
		}
	}
	
	public boolean hasComplicationPermission() {
		return androidx.core.content.ContextCompat.checkSelfPermission(context, "com.google.android.wearable.permission.RECEIVE_COMPLICATION_DATA") == PackageManager.PERMISSION_GRANTED;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (hasComplicationPermission())
			complication(null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// If a permission or chooser request is pending and the activity resumes less than 100 ms
		// after pausing, it shows the permission hint and opens the app settings.
		// awaitingPermission then stays set.
		if (awaitingPermission && System.currentTimeMillis() - pausedTime < 100) {
			requestPermissionHint();
			return;
		}
		if (root != null)
			updateComplicationUi();
		awaitingPermission = false;
	}
	
	@Override
	void setupViews() {
		// Size defaults to 30 and shift to 0, matching the reset values passed to handleSeekTouch
		// below.
		size = prefs.getInt("info_size", 30);
		shift = prefs.getInt("info_shift", 0);

		sizeSeekBar = ((SeekBar) root.findViewById(R.id.size));
		sizeSeekBar.setProgress(Math.abs(size));
		sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Keeps the sign while dragging and never lets a negative value reach 0, which
				// would lose the arc360 flag. For example, size -20 dragged to 0 is stored as -1,
				// while size 20 dragged to 0 is stored as 0.
				prefs.edit().putInt("info_size", size = size < 0 ? -Math.max(1, progress) : progress).apply();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Preferences update on every step, but the expensive applySettings runs only when
				// the drag ends.
				applySettings();
			}
		});

		shiftSeekBar = ((SeekBar) root.findViewById(R.id.shift));
		shiftSeekBar.setProgress(Math.abs(shift));
		shiftSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				prefs.edit().putInt("info_shift", shift = shift < 0 ? -Math.max(1, progress) : progress).apply();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				applySettings();
			}
		});
		final Handler h = new Handler();
		try {
			//noinspection AndroidLintClickableViewAccessibility
			final View.OnTouchListener otl = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touches on either title are passed to handleSeekTouch, together with both
					// seek bars and whether the shift title was the one touched.
					return handleSeekTouch(h, v, event, sizeSeekBar, shiftSeekBar, v.getId() == R.id.title_shift, 30, 0);
				}
			};
			root.findViewById(R.id.title_shift).setOnTouchListener(otl);
			root.findViewById(R.id.title_font).setOnTouchListener(otl);
		} catch (Exception e) {}

		((ImageView) root.findViewById(R.id.icon)).setImageResource(edgeIcons[edge - 3]);
		((PrefButton) root.findViewById(R.id.complication)).setIcon(edgeIcons[edge - 3]);
		((PrefButton) root.findViewById(R.id.complication)).setText(edgeLabels[edge - 3]);
		((PrefSwitch) root.findViewById(R.id.clock)).setChecked(shift < 0);
		((PrefSwitch) root.findViewById(R.id.arc360)).setChecked(size < 0);

		updateComplicationUi();

		View.OnLongClickListener lcl = new View.OnLongClickListener() {
			// Sets or clears the alpha byte of the info or ambient colour on all four edges in one
			// edit. Only the non-ambient case keeps fromFavorites and marks the settings as
			// changed.
			private void applyToAll(boolean visible, boolean ambient) {
				String prefix = ambient ? "info_color_amb" : "info_color";
				SafeEditor pe = prefs.edit();
				for (int i = 3; i <= 6; i++) {
					// 255 << 24 equals 0xff000000, so each RGB value is kept and only its
					// visibility changes.
					pe.putInt(prefix + i, (prefs.getInt(prefix + i, ambient ? AppSettings.defaultAmbientColors[i - 1] : AppSettings.defaultColors[i - 1]) & 0xffffff)
							| (visible ? (255 << 24) : 0));
				}
				pe.apply();
				updateComplicationUi();
				refreshService(!ambient);
				if (!ambient) {
					reapplyKeepingFavorites();
					settingsChanged = true;
				}
			}
			
			@Override
			public boolean onLongClick(View v) {
				// The same listener serves both buttons; the view id chooses whether the ambient
				// or the normal colours are changed.
				final boolean ambient = v.getId() == R.id.ambient;
				AlertDialog.Builder alertDialogBuilder = new DialogBuilder(context)
						.setIcon(R.drawable.edge_1234);
				alertDialogBuilder.setMessage(ambient ? R.string.v1018_ambient4 : R.string.v1018_all4)
						.setPositiveButton(R.string.v1018_show_all, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								applyToAll(true, ambient);
							}
						})
						.setNegativeButton(R.string.v1018_no_change, null)
						.setNeutralButton(R.string.v1018_hide_all, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								applyToAll(false, ambient);
							}
						})
						.show();
				return true;
			}
		};

		root.findViewById(R.id.ambient).setOnLongClickListener(lcl);
		root.findViewById(R.id.complication).setOnLongClickListener(lcl);
		
		setEdgeLongClickListeners(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A 50 ms vibration confirms the long press before the colours are copied.
				SharedUtils.vibrate(context, 50);
				return swapEdgeColors(v, true);
			}
		});
	}
	
	public void options(View view) {
		PrefSwitch sw = (PrefSwitch) view;
		// Only acts when toggle() returns true.
		if (sw.toggle()) {
			int val = sw.isSwitchChecked() ? 1 : 0;
			switch (view.getId()) {
				case R.id.arc360:
					// Turning the switch on stores max(1, |size|) as a negative number, so size 0
					// becomes -1 and size 25 becomes -25. Turning it off stores |size|, so -25
					// becomes 25.
					prefs.edit().putInt("info_size", size = Math.max(val, Math.abs(size)) * (val != 0 ? -1 : 1)).apply();
					applySettings();
					break;
				case R.id.clock:
					prefs.edit().putInt("info_shift", shift = Math.max(val, Math.abs(shift)) * (val != 0 ? -1 : 1)).apply();
					updateArcVisibility();
					applySettings();
					break;
				case R.id.ambient:
					int colorAmb = prefs.getInt("info_color_amb" + edge, AppSettings.defaultAmbientColors[edge - 1]);
		            // The ambient switch changes only the alpha byte of this slot's ambient info
		            // colour.
		            prefs.edit().putInt("info_color_amb" + edge, (colorAmb & 0xffffff) | (val != 0 ? (255 << 24) : 0)).apply();
		            updateComplicationUi();
		            refreshComplicationDisplay();
		            fromFavorites = false;
					break;
			}
		}
	}
	
	private void refreshComplicationDisplay() {
		// The layout is recomputed only once the watch face already has bubbles.
		BubbleWatchFaceService.WatchFaceEngine wfs = DraWearService.watchFaceState;
		if (wfs.bubbles != null)
			wfs.computeBubbleLayout();
	}
}
