/*
 * Broadcast receiver that passes phone state changes to a paired watch through WearSync and runs
 * some upkeep. Theme store requests open a market page, and actions starting with "dyna." are
 * replaced by their "action" extra. Ringer, Bluetooth and Wi-Fi changes each create a WearSync
 * whose callback sends the new status, and a power disconnect forces a battery re-read. For other
 * intents, a call "state" extra hides or shows the watch tray and stops unless the state is idle.
 * Otherwise a battery check and a contact update are scheduled, notification 22 is cancelled, and
 * an "end" action ends the active call.
 */
package dyna.logix.bookmarkbubbles;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import dyna.logix.bookmarkbubbles.shared.KeyValue;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.util.HotspotUtil;
import dyna.logix.bookmarkbubbles.util.LauncherConstants;

import java.lang.reflect.Method;

public class WearActionReceiver extends BroadcastReceiver {
	public WearActionReceiver() {
		String tag = getClass().getSimpleName();
	}

	Context context;
	SafePrefs prefs;
	WearSync wearSync;

	/**
	 * This writes 200 into battery_level. Before Android 8 it then starts BatteryMonitor to force
	 * a read and returns; on Android 8 and later, or if anything in the first block throws, it
	 * schedules a check after 1000 ms instead.
	 */
	private void refreshBatteryLevel() {
		try {
			SafeEditor edit = prefs.edit();
			edit.putIntSafe("battery_level", 200);
			edit.apply();
			if (!LauncherConstants.isAndroid8Plus) {
				Intent intent = new Intent(context, BatteryMonitor.class);
				intent.putExtra("/force_battery_read", true);
				context.startService(intent);
				return;
			}
		} catch (Exception e) {
		}
		try {
			BatteryMonitor.scheduleCheck(context, 1000, prefs, false, 0L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startBluetoothSync() {
		// The callback reads the wearSync field, so it relies on that field still holding this
		// instance when it runs.
		wearSync = new WearSync(context, new Runnable() {
			@Override
			public void run() {
				try {
					SafePrefs prefs = SafePrefs.ofApp(context);
					// The key suffix is the stored bubble size divided by 10, made positive: size
					// 25 gives "update_cloud2" and size -37 gives "update_cloud3".
					wearSync.putItem("update_cloud" + Math.abs(prefs.getInt("size.bt_bubble", 0) / 10), 1);
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					boolean isEnabled = adapter.isEnabled();
					wearSync.sendItem(new KeyValue("bt_status", isEnabled ? 1 : 0));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void startRingerSync() {
		wearSync = new WearSync(context, new Runnable() {
			@Override
			public void run() {
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				SafePrefs prefs = SafePrefs.ofApp(context);
				wearSync.putItem("update_cloud" + Math.abs(prefs.getInt("size.ringmode_bubble", 0) / 10), 1);
				wearSync.sendItem(new KeyValue("ring_mode_status", audioManager.getRingerMode()));
			}
		});
	}

	private void startWifiSync() {
		wearSync = new WearSync(context, new Runnable() {
			@Override
			public void run() {
				try {
					WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					int wifiState = wifiManager.getWifiState();
					boolean hotspotState = HotspotUtil.isHotspotEnabledCached(context);
					// When Wi-Fi is neither enabling nor enabled but the hotspot is on, Wi-Fi is
					// reported as 71, the same value that is sent as hotspot_status when the
					// hotspot is on.
					if (!(wifiState == WifiManager.WIFI_STATE_ENABLING || wifiState == WifiManager.WIFI_STATE_ENABLED) && hotspotState)
						wifiState = 71;
					SafePrefs prefs = SafePrefs.ofApp(context);
					wearSync.putItem("update_cloud" + Math.abs(prefs.getInt("size.wifi_bubble", 0) / 10), 1);
					wearSync.sendItem(new KeyValue("wifi_status", wifiState));
					wearSync.putItem("update_cloud" + Math.abs(prefs.getInt("size.hotspot_bubble", 0) / 10), 1);
					wearSync.sendItem(new KeyValue("hotspot_status", hotspotState ? 71 : 0));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * This ends the call by reflection: it calls TelephonyManager's getITelephony, then calls
	 * endCall on the object that returns. Any failure is only printed.
	 */
	public void endActiveCall(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			Class<?> c = Class.forName(tm.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			Object telephonyService = m.invoke(tm);
			c = Class.forName(telephonyService.getClass().getName());
			m = c.getDeclaredMethod("endCall");
			m.invoke(telephonyService);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null)
			return;
		this.context = context;
		prefs = SafePrefs.ofDefault(context);
		// A missing action is treated as an empty string, so the string comparisons below do not
		// meet null.
		String action = intent.getAction() != null ? intent.getAction() : "";
		if (action.equals("open.theme.store")) {
			try {
				Uri market = Uri.parse("market://details?id=" + intent.getStringExtra("package"));
				this.context.startActivity(new Intent(Intent.ACTION_VIEW, market).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		if (action.startsWith("dyna."))
			action = intent.getStringExtra("action");
		if (action.equals("android.media.RINGER_MODE_CHANGED")) {
			startRingerSync();
			return;
		}
		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			startBluetoothSync();
			return;
		}
		if (action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
			startWifiSync();
			return;
		}
		if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
			refreshBatteryLevel();
			return;
		}
		if (intent.hasExtra("state")) {
			// The state is kept in a field so that the callback created next can read it.
			state = intent.getStringExtra("state");
			wearSync = new WearSync(context, new Runnable() {
				@Override
				public void run() {
					if (state.equals(TelephonyManager.EXTRA_STATE_RINGING))
						wearSync.sendPath("/hide_tray");
					else
						wearSync.sendPath("/show_tray");
				}
			});
			// Ringing and offhook states stop here; only idle goes on to the upkeep steps below.
			if (!state.equals(TelephonyManager.EXTRA_STATE_IDLE))
				return; // ringing or offhook
		}
		try {
			BatteryMonitor.scheduleCheck(context, 30 * 6 * 1000, prefs, false, 0L); // trigger
			// update in
			// 3min
			AppInstalled.scheduleContactUpdate(context, prefs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			notificationManager.cancel(22);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The "end" request is handled last, after the scheduling and the notification cancel have
		// run.
		if (intent.hasExtra("action") && intent.getStringExtra("action").equals("end"))
			endActiveCall(context);
	}

	/**
	 * This field is written in onReceive before the tray callback that reads it is created.
	 */
	String state;

}
