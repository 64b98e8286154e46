package dyna.logix.bookmarkbubbles;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.ToastCompat;
import dyna.logix.bookmarkbubbles.wear.SettingsActivity;

/**
 * Activity that asks for whatever the overlay features still lack: drawing over other apps,
 * writing system settings, and the call and phone-state permissions. okClick opens the first
 * missing item; settings screens return as request 1 and the runtime phone request returns as
 * request 2. onPermissionOutcome then updates preferences and either finishes or redraws through
 * refreshViews. Static checks let other classes test readiness without this activity, and
 * putSettingSafely either writes a system setting or opens this activity to ask for the right.
 * lastRequestTime detects a phone request answered without a dialog; after that the app stops
 * asking and sends the user to app settings.
 */
public class BegForPermission extends SettingsActivityBase {
	/**
	 * Stored by hasGesturePermission and read in onPause to restore gestures or the veil when the
	 * user leaves without pressing OK.
	 */
	static boolean gesturesOn;
	static boolean veilOn;
	private String tag = getClass().getSimpleName();
	private SafePrefs settings;
	private Handler handler;
	private WatchViewStub stub = null;
	/**
	 * Stays true until a request starts or everything is granted; while it is true, onPause may
	 * start the service itself.
	 */
	private boolean permissionPending = true;
	/**
	 * Time of the last phone request or pause; a reply within 100 ms of it counts as answered
	 * without a dialog.
	 */
	private long lastRequestTime = 0;
	/**
	 * Set from the htoggle_ extra; in this mode the write-settings condition is met only when no
	 * brightness bar is requested.
	 */
	boolean toggleMode = false;
	boolean okClicked = false;

	public static boolean hasPhonePermissions(Context context) {
		return 	ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
			ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * True when the intent carries a call to replay, or in ambient mode 3 with overlay permission,
	 * force_overlay on and wrist gestures off (the wrist_gestures default is the opposite of
	 * animate).
	 */
	private boolean isCallPending() {
		return (getIntent() != null && getIntent().hasExtra("call"))
			|| DraWearService.ambientMode3 && Settings.canDrawOverlays(this) && settings.getBoolean("force_overlay", true) && !settings.getBoolean("wrist_gestures", !settings.getBoolean("animate", false))
		;
	}

	public static boolean isOverlayReady(Context context) {
		return !DraWearService.overlayShown || hasOverlayPermission(context);
	}

	public static boolean hasGesturePermission(Context context, SafePrefs settings) {
		// Matters only while the overlay is shown and phone permissions are missing: ambient mode
		// 3 then depends on wrist_gestures, and otherwise on the top bit of bg_favorites, which
		// the default 0xff000000 has set.
		if (DraWearService.overlayShown && !hasPhonePermissions(context)) {
			if (DraWearService.ambientMode3) {
				gesturesOn = settings.getBoolean("wrist_gestures", !settings.getBoolean("animate", false));
			} else {
				veilOn = (settings.getInt("bg_favorites", 0xff000000) & 0x80000000) != 0;
			}
			return DraWearService.ambientMode3 ? gesturesOn : veilOn;
		}
		return true;
	}

	public static void putSettingSafely(final Context context, SafePrefs settings, ContentResolver contentResolver, String key, int value) {
		boolean pop = false;
		try {
			// With true as its argument, isDayNightReady reduces to the write-settings check.
			pop = isDayNightReady(context, true);
			if (pop && DraWearService.brightnessEnabled) {
				Settings.System.putInt(contentResolver, key, value);
				return;
			}
		} catch (Exception ignore) {
		}
		// Reached when brightness is enabled and either the right is missing or the write threw;
		// the extra is htoggle_ only when the write threw, and otherwise brightness_bar is set
		// again.
		if (DraWearService.brightnessEnabled) {
			context.startService(new Intent(context, DraWearService.class).putExtra("hide", true));
			DraWearService.suppressBriefly();
			context.startActivity(new Intent(context, BegForPermission.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP)
									  .putExtra("brightness_bar", true).putExtra(pop ? "htoggle_" : "brightness_bar", true));
		}
	}

	// Shared post-permission handling for both activity result and deferred callback paths
	private void onPermissionOutcome(int requestCode) {
		// Reset first so that onPause can start the service if the user now leaves.
		permissionPending = true;
		settings.edit().remove("ask_phone_permission").apply();
		// The result code is ignored; the outcome is read from the actual permission state.
		if (requestCode == 2 && hasPhonePermissions(this)) {
			if (isCallPending()) {
				try {
					startActivity((Intent) getIntent().getParcelableExtra("call"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			finish();
		} else if (requestCode == 1) {
			if (DraWearService.ambientMode3) {
				settings.edit().putBoolean("wrist_gestures", true).apply();
				ToastCompat.makeText(this, getText(R.string.gestures) + " = " + getString(R.string.on), Toast.LENGTH_LONG);
			} else {
				// Clearing the top bit turns the veil off, e.g. 0xff000000 becomes 0x7f000000.
				settings.edit().putInt("bg_favorites", settings.getInt("bg_favorites", 0xff000000) & 0x7fffffff).apply();
				ToastCompat.makeTextResource(this, R.string.veil_off, Toast.LENGTH_LONG);
			}
			finish();
			return;
		}
		if (requestCode == 1 && !isDayNightReady(this, settings.getBoolean("day_night_bright", false)) && requestCode == 1) {
			ToastCompat.makeText(
				this,
				getText(R.string.day_night_brightness) + " = " + getString(R.string.off),
				Toast.LENGTH_LONG);
			settings.edit().putBoolean("day_night_bright", false).apply();
		}
		// Reached for request 2 while phone permissions are still missing, so the prompt is
		// redrawn.
		if (stub != null && (requestCode == 1 || requestCode == 2)) {
			refreshViews();
		}
	}

	// Updates the prompt views, or starts the service and finishes once all is granted
	private void refreshViews() {
		// Needs the stub inflated. When everything the intent asks for is granted, the service
		// starts with enable and refresh and the activity closes; if starting it throws, settings
		// open instead.
		if (isFullyReady(this, settings, hasBrightnessBarExtra(), toggleMode) && (!isCallPending() || hasPhonePermissions(this)) && (!needsOverlayForce() || hasOverlayPermission(this))) {
			permissionPending = false;
			try {
				startService(new Intent(this, DraWearService.class).putExtra("enable", true).putExtra("refresh", true));
			} catch (Exception e) {
				startActivity(new Intent(this, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			finish();
			return;
		}
		boolean hasOv = isOverlayReady(this);
		ScrollView scroll = stub.findViewById(R.id.scroll);
		scroll.smoothScrollTo(0, 0);
		// The settings button is hidden when a forced overlay or a pending call takes priority, or
		// when write-settings is already satisfied.
		stub.findViewById(R.id.settings).setVisibility(needsOverlayForce() || isCallPending() || isConditionMet(this, hasBrightnessBarExtra(), toggleMode) ? View.GONE : View.VISIBLE);
		// The phone button is shown only for a pending call that lacks phone permissions, outside
		// toggle mode and forced overlay.
		stub.findViewById(R.id.phone).setVisibility(toggleMode || hasPhonePermissions(this) || !isCallPending() || needsOverlayForce() ? View.GONE : View.VISIBLE);
		TextView overlayHelp = stub.findViewById(R.id.overlay);
		TextView phoneManual = stub.findViewById(R.id.phone_manual);
		if (toggleMode) {
			phoneManual.setVisibility(View.VISIBLE);
			phoneManual.setText(R.string.v962_toggle_on_off);
			overlayHelp.setVisibility(View.GONE);
		} else {
			// Manual phone instructions appear once asking is switched off and a call is still
			// waiting for the permissions.
			phoneManual.setVisibility(!shouldAskPhone() && isCallPending() && !hasPhonePermissions(this) ? View.VISIBLE : View.GONE);
			overlayHelp.setVisibility((isCallPending() || hasOv) && !needsOverlayForce() ? View.GONE : View.VISIBLE);
			if (needsOverlayForce()) {
				// The force_overlay extra holds the string resource to show, and the general
				// overlay text is the default.
				overlayHelp.setText(getIntent().getIntExtra("force_overlay", R.string.permissions_overlay));
			}
		}
	}

	public static void openAppSettings(final Activity a) {
		Intent intent = new Intent();
		try {
			// Opens this app's details page; NO_HISTORY and EXCLUDE_FROM_RECENTS keep it out of
			// the back stack and the recents list.
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("package:" + a.getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			DraWearService.suppressBriefly();
			a.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as isFullyReady with toggle mode off.
	 */
	public static boolean isReady(Context context, SafePrefs settings, boolean anim) {
		return isConditionMet(context, anim, false/*toggleMode*/) && isOverlayReady(context) && hasGesturePermission(context, settings);
	}

	public static boolean isFullyReady(Context context, SafePrefs settings, boolean anim, boolean toggleMode) {
		return isConditionMet(context, anim, toggleMode) && isOverlayReady(context) && hasGesturePermission(context, settings);
	}

	public static boolean canWriteSettings(Context context) {
		return Settings.System.canWrite(context);
	}

	public static boolean canWriteSettingsIf(Context context, boolean og) {
		// In toggle mode write permission never counts, so isConditionMet passes only when anim is
		// false.
		return og ? false : Settings.System.canWrite(context);
	}

	public static boolean hasOverlayPermission(Context context) {
		return Settings.canDrawOverlays(context);
	}

	public static boolean isDayNightReady(Context context, boolean anim) {
		return isConditionMet(context, anim, false/*toggleMode*/);
	}

	public static boolean isConditionMet(Context context, boolean anim, boolean toggleMode) {
		// Example: anim false gives true whatever the permission; anim true needs write-settings
		// outside toggle mode.
		return !anim || canWriteSettingsIf(context, toggleMode);
	}

	public boolean shouldAskPhone() {
		// Default true; it becomes false when a request comes back without a dialog, and okClick
		// then sends the user to app settings.
		return hasPhonePermissions(this) || settings.getBoolean("ask_phone_permission", true);
	}

	public void okClick(final View view) {
		okClicked = true;
		DraWearService.suppressBriefly();
		// The overlay case opens the overlay permission screen; its result returns as request 1.
		if (!toggleMode && (!isOverlayReady(this) || needsOverlayForce())) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, 1);
		} else if (!isConditionMet(this, hasBrightnessBarExtra(), toggleMode)) {
			permissionPending = false;
			toggleMode = false;
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, 1);
		} else if (!shouldAskPhone()) {
			// The service stops before the user leaves for app settings, and the flag is removed
			// so the next visit asks again.
			stopService(new Intent(this, DraWearService.class));
			openAppSettings(this);
			settings.edit().remove("ask_phone_permission").apply();
		} else {
			permissionPending = false;
			stopService(new Intent(this, DraWearService.class));
			DraWearService.suppressBriefly();
			// Stamped just before the request so onRequestPermissionsResult can measure how fast
			// the answer came.
			lastRequestTime = System.currentTimeMillis();
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE}, 2);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		onPermissionOutcome(requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = SafePrefs.ofDefault(this);
		handler = new Handler();
		// A missing edge preference means setup has not run.
		if (!settings.contains("edge")) {
			finish();
			// not set up yet, show the intro
			try {
				DraWearService.suppressBriefly();
				startActivity(new Intent(this, Intro.class));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		toggleMode = getIntent() != null && getIntent().hasExtra("htoggle_");
		setContentView(R.layout.activity_beg_for_permission);
		WatchViewStub stub = findViewById(R.id.watch_view_stub);
		// Views exist only after the stub inflates, so refreshViews first runs here and later
		// calls check stub for null.
		stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
			@Override
			public void onLayoutInflated(WatchViewStub stub2) {
				BegForPermission.this.stub = stub2;

				refreshViews();
				scrollView = findViewById(R.id.scroll);
			}
		});
	}

	@Override
	protected void onPause() {
		if (handler != null) handler.removeCallbacksAndMessages(null);
		lastRequestTime = System.currentTimeMillis();
		super.onPause();
		// Leaving without OK while phone permissions are missing turns gestures back on, or else
		// sets the veil bit again.
		if (!okClicked) {
			if (!gesturesOn && !hasPhonePermissions(this)) {
				settings.edit().putBoolean("wrist_gestures", true).apply();
			} else if (!veilOn && !hasPhonePermissions(this)) {
				settings.edit()
					.putInt("bg_favorites",
						settings.getInt("bg_favorites", 0xff000000) | 0x80000000)
					.apply();
			}
		}
		// If the prompt is left with overlay and phone permissions ready, an unmet brightness
		// option is switched off and the service is started directly.
		if (permissionPending && isOverlayReady(this) && hasPhonePermissions(this)) {
			if (!isConditionMet(this, settings.getBoolean("day_night_bright", false), false)) {
				settings.edit().putBoolean("day_night_bright", false).apply();
			}
			if (DraWearService.ambientMode3 || settings.getInt("edge", 1) != 0) {
				try {
					startService(new Intent(this, DraWearService.class).putExtra("enable", true).putExtra("refresh", true));
				} catch (Exception e) {
					startActivity(new Intent(this, SettingsActivity.class));
				}
			}
		}
		if (DraWearService.ambientMode3 && !okClicked && !isOverlayReady(this)) {
			// In ambient mode 3 without overlay permission, the service is suppressed until 500 ms
			// after this pause and the live wallpaper chooser opens.
			DraWearService.suppressUntil = lastRequestTime + 500;
			startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		long dif = System.currentTimeMillis() - lastRequestTime;
		if (dif < 100) {
			// answered at once without a dialog: stop asking for the phone permission
			okClicked = false;
			settings.edit().putBoolean("ask_phone_permission", false).apply();
			if (stub != null) {
				refreshViews();
			}
			return;
		}
		onPermissionOutcome(requestCode);
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			// Cleared on each resume so onPause treats leaving as a cancel unless OK is pressed
			// again.
			okClicked = false;
			long dif = System.currentTimeMillis() - lastRequestTime;
			// onPause also stamps lastRequestTime, so a resume within 100 ms of a pause is treated
			// the same way.
			if (dif < 100) {
				// answered at once without a dialog: stop asking for the phone permission
				settings.edit().putBoolean("ask_phone_permission", false).apply();
			}
			if (stub != null) {
				refreshViews();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean needsOverlayForce() {
		// The forced overlay request ends once the permission is granted.
		return getIntent() != null && getIntent().hasExtra("force_overlay") && !hasOverlayPermission(this);
	}

	private boolean hasBrightnessBarExtra() {
		return getIntent() != null && getIntent().hasExtra("brightness_bar");
	}

	public void cancelClick(View view) {
		finish();
	}
}
