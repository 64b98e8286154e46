/*
 * A settings screen that switches the "force_overlay" preference and leads the user through
 * Android's draw-over-other-apps permission before turning it on. Flipping the switch on without
 * that permission reverts it and offers a permission request. pendingPermissionCheck then makes
 * onResume open showOverlayDialog once the permission has been granted. That dialog either opens a
 * help link on another device or calls setForceOverlay, which saves the preference and stops a
 * running DraWearService marked for restart. Launching with action "overlay_warn" shows its own
 * confirm-or-close dialog instead.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import com.google.android.wearable.intent.RemoteIntent;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.ToastCompat;
import dyna.logix.bookmarkbubbles.wear.SettingsActivity;

public class ButtonOverlayActivity extends SettingsActivityBase {
	Context context;
	private String tag = this.getClass().getSimpleName();
	boolean watchFace = false;

	public ButtonOverlayActivity() {
	}

	/**
	 * Briefly suppresses DraWearService, then uses RemoteIntent to open the URL held in string
	 * resource id on another connected device as a browsable VIEW intent, and shows a toast with a
	 * phone-link icon.
	 */
	public static void openLink(int id, Context context) {
		DraWearService.suppressBriefly();
		RemoteIntent.startRemoteActivity(context,
				new Intent(Intent.ACTION_VIEW)
						.addCategory(Intent.CATEGORY_BROWSABLE)
						.setData(Uri.parse(context.getString(id))), null);

		ToastCompat.makeTextResourceWithIcons(context, R.string.whats_new_forum, 0,
				R.drawable.ic_phonelink_setup_black_24dp);
	}

	/**
	 * Pro access changes the positive button, so pro users get the forum label and the overlay web
	 * page, and others get the video. The neutral button enables the overlay and rebuilds the
	 * screen.
	 */
	void showOverlayDialog() {
		new DialogBuilder(context).setMessage((R.string.intro7_oreo))
				.setPositiveButton(
						(SettingsActivity.hasProAccess(context) ? (R.string.whats_new_forum)
								: (R.string.v961_watch_video)),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								openLink(
										SettingsActivity.hasProAccess(context) ? R.string.v994_GW4_overlay_web
												: R.string.oreo_youtube,
										context);
								// show the dialog again after opening the link
								showOverlayDialog();
							}
						})
				.setNegativeButton(android.R.string.cancel, null)
				.setNeutralButton(
						(R.string.v961_just_enable),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								setForceOverlay(true);
								ButtonOverlayActivity.this.recreate();
								if (SettingsActivity.hasProAccess(context)) {
									closeIfRequested(false);
								}
							}
						}).show();
	}

	/**
	 * The preference is written before the service is touched. restartOnDestroy is set before
	 * stopService, so it is already set when the service is destroyed, and a service that is not
	 * alive is left alone.
	 */
	public void setForceOverlay(boolean b) {
		prefs.edit().putBoolean("force_overlay", b).apply();
		onOverlayChanged(false);

		if (DraWearService.serviceAlive) {
			DraWearService.restartOnDestroy = true;
			stopService(new Intent(this, DraWearService.class));
		}

	}

	/**
	 * Click handler for the PrefSwitch. If toggle() returns false, nothing else runs.
	 */
	public void force_overlay(View view) {
		PrefSwitch cb = ((PrefSwitch) view);
		if (cb.toggle()) {
			boolean nv = cb.isSwitchChecked();
			// Turning on without permission reverts both the stored value and the switch to off.
			// OK then requests permission and flags a check for the next onResume.
			if (nv && !Settings.canDrawOverlays(context)) {
				prefs.edit().putBoolean("force_overlay", false).apply();
				cb.setChecked(false);
				new DialogBuilder(context)
						.setTitle(R.string.v961_force_overlay)
						.setMessage(
								watchFace ? R.string.v961_force_overlay_watchface
										: R.string.v961_force_overlay_appdrawer)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										pendingPermissionCheck = true;
										requestOverlayPermission();
									}
								})
						.setNeutralButton(R.string.v961_more_info,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										openLink(R.string.oreo_website, context);
									}
								})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
				return;
			} else if (nv) {
				showOverlayDialog();
			} else {
				setForceOverlay(nv);
			}
		}
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		// Read once at creation and used to choose the watch face or app drawer wording.
		watchFace = DraWearService.ambientMode3;
		context = this;
		// OK passes true to closeIfRequested, which finishes the activity. Cancel finishes
		// directly, and both give a short 20 ms vibration after the 120 ms one on entry.
		if (getIntent() != null
				&& "overlay_warn".equals(getIntent().getAction())) {
			SharedUtils.vibrate(this, 120L);

			resetPending();
			new DialogBuilder(context)
					.setTitle(R.string.v961_force_overlay)
					.setMessage(R.string.v994_help_overlay_hide)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									closeIfRequested(true);
									SharedUtils.vibrate(context, 20L);
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
									SharedUtils.vibrate(context, 20L);
								}
							}).show();
		}
	}

	/**
	 * Set only when the user leaves to grant permission, and used once in onResume.
	 */
	boolean pendingPermissionCheck = false;
	Handler pendingHandler = null;

	@Override
	protected void onResume() {
		super.onResume();
		// Drops any callbacks still queued on pendingHandler when the screen comes back.
		if (pendingHandler != null) {
			pendingHandler.removeCallbacksAndMessages(null);
			pendingHandler = null;
		}

		// If the permission is now granted, the flow continues to the enable dialog. The flag is
		// cleared either way, so later resumes do not reopen it.
		if (pendingPermissionCheck) {
			if (BegForPermission.hasOverlayPermission(context)) {
				showOverlayDialog();
			}
			pendingPermissionCheck = false;
		}
	}

	private void closeIfRequested(boolean b) {
		if (b) {
			finish();
		}
	}

	/**
	 * Empty hook called with false from setForceOverlay, for subclasses to override.
	 */
	protected void onOverlayChanged(boolean b) {
	}
}
