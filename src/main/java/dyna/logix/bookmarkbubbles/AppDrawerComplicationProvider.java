/*
 * Supplies a complication that opens OpenDrawerActivity with animation on tap. Each update first
 * checks the overlay permission, stopping DraWearService and resetting its state if it is missing.
 * It then moves a pending "make_vertical" preference into edge 3, before reading edge to pick the
 * icon. Only the small-image and icon types get data; any other type gets no update.
 */
package dyna.logix.bookmarkbubbles;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;

public class AppDrawerComplicationProvider extends ComplicationProviderService {
	/**
	 * Returns true when the overlay is not ready, after stopping a running service and resetting
	 * its state.
	 */
	public static boolean stopDrawerIfNoPermission(Context context, Intent intent) {
		if (!BegForPermission.isOverlayReady(context)) {
			if (DraWearService.serviceAlive) {
				context.stopService(intent);
			}
			DraWearService.resetState();
			return true;
		}
		return false;
	}

	public static void resetEdgeIfVertical(Context context, SafePrefs prefs, Intent intent) {
		if (stopDrawerIfNoPermission(context, intent)) {
			return;
		}
		// In ambientMode3 the flag is left set, so the move happens on a later update.
		if (DraWearService.ambientMode3) {
			return;
		}
		if (prefs.getBoolean("make_vertical", false)) {
			int edge = prefs.getInt("edge", 1);
			// The service is stopped only when the edge really changes, e.g. from the default 1;
			// if it is already 3, only the flag is cleared.
			if (edge != 3) {
				if (DraWearService.serviceAlive) {
					context.stopService(intent);
				}
				DraWearService.resetState();
			}
			// Clearing the flag in the same edit makes the move happen once.
			prefs.edit().putInt("edge", 3).putBoolean("make_vertical", false).apply();
		}

	}

	@Override

	public void onComplicationUpdate(int complicationId, int type, ComplicationManager cb) {
		ComplicationData cd = null;
		SafePrefs prefs = SafePrefs.ofDefault(this);
		Intent intent = new Intent(this, DraWearService.class);
		resetEdgeIfVertical(this, prefs, intent);

		// Read after the move so a vertical request already shows as 3.
		int edge = prefs.getInt("edge", 1);

		PendingIntent pi = PendingIntent.getActivity(this, 0,
				new Intent(this, OpenDrawerActivity.class).putExtra("animate", true),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		switch (type) {
			case 7:
				cd = new ComplicationData.Builder(7)
						.setSmallImage(Icon.createWithResource(this, R.drawable.ic_launcher))
						.setImageStyle(2)
						.setTapAction(pi)
						.build();
				break;
			case 6:
				// Edge 3 gives the vertical icon, 2 the right one, any other value, default 1
				// included, the left one.
				cd = new ComplicationData.Builder(6)
						.setIcon(Icon.createWithResource(this,
								edge == 3 ? R.drawable.pref_vertical :
										edge == 2 ? R.drawable.pref_right : R.drawable.pref_left))
						.setTapAction(pi)
						.build();
				break;
		}
		if (cd != null) {
			cb.updateComplicationData(complicationId, cd);
		} else {
			cb.noUpdateRequired(complicationId);
		}

	}
}
