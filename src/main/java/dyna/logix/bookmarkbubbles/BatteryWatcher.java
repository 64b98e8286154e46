/*
 * Foreground service that listens to battery-changed broadcasts on the watch and turns levels into
 * alerts. onStartCommand reads a charge-end time, a tasker bitmask and a full-charge threshold
 * from preferences, registers the receiver when needed and shows a notification; if there is
 * neither a receiver nor an active schedule, it stops itself. Each battery broadcast becomes a
 * percentage and goes to onBatteryLevel, which plays an alarm when the level crosses the threshold
 * and sends tasker bubble paths at 5 % steps through WearSync. The receiver unregisters itself
 * once nothing needs further levels or ambient mode 3 is on.
 */
package dyna.logix.bookmarkbubbles;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.WearSync;

public class BatteryWatcher extends Service {

	protected String tag = getClass().getSimpleName();

	boolean foregroundActive = false;
	private SafePrefs settings;
	private BroadcastReceiver batteryReceiver = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		if (batteryReceiver != null) {
			try {
				unregisterReceiver(batteryReceiver);
			} catch (Exception e) {
			}
			batteryReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		settings = SafePrefs.ofDefault(this);
		DraWearService.chargeEndTime = settings.getLong("chargeend2", System.currentTimeMillis());
		// Tasker bits are kept only when the tasker_battery switch is on; otherwise 0 turns off
		// every 5 % step.
		taskerTasks = settings.getBoolean("tasker_battery", false) ? settings.getInt("cf_taskerTasks", 0) : 0;
		fullThreshold = settings.getInt("cf_battery_full", 0);
		setBatteryMonitoring(true);
		// The notification text prefers the battery-full alarm, then tasker monitoring, then the
		// schedule message; only the schedule case passes sched_msg.
		int txtId = fullThreshold > 0 && DraWearService.chargeEndTime < 0
						? R.string.v1014_battery_full
						: taskerTasks > 3 ? R.string.v996_tasker_battery : R.string.v1020_scheduled_toggle_active_until;
		foregroundActive = ForegroundHelper.showNotification(foregroundActive, this, txtId, txtId == R.string.v1020_scheduled_toggle_active_until ? settings.getString("sched_msg", null) : null);
		// The service stays alive only while the receiver is registered or a schedule is active;
		// otherwise it hides the notification and returns START_NOT_STICKY, so it is not
		// restarted.
		boolean alive = batteryReceiver != null;
		int activeSch = alive ? 0 : settings.getInt("activeSchedule", 0);
		alive = alive || activeSch != 0;
		if (!alive) {
			foregroundActive = ForegroundHelper.hideNotification(foregroundActive, this);
			stopSelf();
			return START_NOT_STICKY;
		}
		return START_STICKY;
	}

	void setBatteryMonitoring(boolean yes) {
		// taskerTasks > 3 means some bit from 2 upward is set, and those are the bits
		// onBatteryLevel checks.
		if (yes && (DraWearService.chargeEndTime < 0 || taskerTasks > 3)) {
			if (batteryReceiver == null)
				registerReceiver(batteryReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (DraWearService.ambientMode3) {
							setBatteryMonitoring(false);
							return;
						}
						int level = -1;
						int scale = -1;
						if (intent != null) {
							level = intent.getIntExtra("level", -1);
							scale = intent.getIntExtra("scale", -1);
						}

						if (level >= 0 && scale > 0) {
							// Level and scale come from the battery-changed extras; for example,
							// level 45 of scale 50 rounds to 90.
							final int yesBat = Math.round(level * 100f / scale);
							// The fully-charged notice fires once at 100 %, then keepOn drops so
							// monitoring can end.
							boolean keepOn = DraWearService.chargeEndTime < 0 && settings.getBoolean("fully_charged", false);
							if (keepOn && yesBat == 100) {
								showBubble("/phone2_bubble");
								keepOn = false;
							}
							onBatteryLevel(yesBat);
							// With no threshold and no tasker step bits, one reading is enough:
							// the receiver is removed, which also stops the service.
							if (!keepOn && fullThreshold == 0 && taskerTasks < 4) {
								setBatteryMonitoring(false);
							}
						}
					}
				}, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		} else if (batteryReceiver != null) {
			try {
				unregisterReceiver(batteryReceiver);
			} catch (Exception e) {
			}
			batteryReceiver = null;
			foregroundActive = ForegroundHelper.hideNotification(foregroundActive, this);
			stopSelf();
		}
	}

	private WearSync bubbleMessenger;
	private int taskerTasks;
	private int fullThreshold;
	int lastLevel = -1;

	void onBatteryLevel(int yesBat) {
		// A repeated level is ignored, so each alarm or bubble fires once per change.
		if (yesBat == lastLevel) return;
		if (DraWearService.chargeEndTime < 0 && yesBat > 0) {
			// The alarm plays on an upward crossing, e.g. threshold 80, previous 79, now 80; since
			// lastLevel starts at -1, a first reading at or above the threshold also plays it.
			if (fullThreshold > 0 && lastLevel < fullThreshold
					&& yesBat >= fullThreshold) {
				ForegroundHelper.playSound(this, R.raw.alarm);
			}
		}
		lastLevel = yesBat;
		// Values of i from 2 to 21 map to 5 % through 100 %: i=2 gives 5 and i=21 gives 100; bit i
		// of taskerTasks turns that step on.
		for (int i = 2; i < 22; i++) {
			final int bat = (i - 1) * 5;
			if (yesBat == bat) {
				try {
					if ((taskerTasks & 1 << i) != 0) {
						showBubble("/tasker_" + SharedUtils.TASKER_KEYS[1] + bat + "_bubble");
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}

	void showBubble(final String path) {
		// The runnable sends through whatever messenger the field holds at the time it runs.
		bubbleMessenger = new WearSync(this, new Runnable() {
			@Override
			public void run() {

				bubbleMessenger.sendPath(path);
			}
		});
	}
}
