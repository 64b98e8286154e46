package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import dyna.logix.bookmarkbubbles.shared.SharedUtils;

/**
 * Base of the watch's settings screens: the prefs and the rotary-scrolled scrollView (from
 * BaseActivity), the screen in front (currentActivity), haptic feedback, and the request for the
 * draw-over-apps permission that the overlay options need. After that request the screen hears
 * the outcome through setOverlayEnabled when it comes back to the front.
 */
public class SettingsActivityBase extends BaseActivity {
    /** The settings screen in front, or null; the overlay service closes it when it opens its panel. */
    public static Activity currentActivity;

    /** Set while the system's overlay permission screen, opened from here, is in front. */
    private boolean overlayRequestPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
        if (overlayRequestPending) {
            overlayRequestPending = false;
            setOverlayEnabled(BegForPermission.hasOverlayPermission(this));
        }
    }

    @Override
    protected void onPause() {
        if (currentActivity == this) currentActivity = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (currentActivity == this) currentActivity = null;
        super.onDestroy();
    }

    /**
     * Opens the system screen where the user lets this app draw over other apps (the permission
     * that forced overlay, sticky bubbles and exit buttons need).
     */
    public void requestOverlayPermission() {
        overlayRequestPending = true;
        DraWearService.suppressBriefly();
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            BegForPermission.openAppSettings(this);
        }
    }

    /**
     * Leaves the screen for the overlay permission request (the bubble editor's "permission
     * needed" dialog): the screen's changes are saved as it pauses, and it closes.
     */
    public void saveAndClose() {
        requestOverlayPermission();
        finish();
    }

    /** Forgets a pending overlay permission request: its outcome is not reported. */
    protected void resetPending() {
        overlayRequestPending = false;
    }

    /**
     * The overlay permission's state once the user is back from the request. Without it the
     * overlay can't be forced, so that setting is turned off.
     */
    public void setOverlayEnabled(boolean enabled) {
        if (!enabled && prefs.getBoolean("force_overlay", false))
            prefs.edit().putBoolean("force_overlay", false).apply();
    }

    /** Haptic feedback for a tap, unless the user turned vibration off. */
    void vibrate(int duration) {
        if (prefs.getBoolean("vibrate", true))
            SharedUtils.vibrate(this, duration);
    }
}
