package dyna.logix.bookmarkbubbles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Activity that stands for the open panel and publishes its state in static fields that the
 * overlay service reads. It closes on a local close-panel broadcast, on a touch down, on pause
 * unless kept open, and on every stop. On stop it also lets the running service hide the dock or
 * refresh the lock color.
 */
public class ButtonExit extends AnimationTicker {


	/**
	 * True between onStart and onStop.
	 */
	public static boolean panelShowing;
	/**
	 * Only read here: onStop skips the dock update when less than 500 ms have passed since this
	 * time.
	 */
	public static long lastStopTime;
	/** The panel was closed by a touch, at pressTime (the overlay then skips its own closing steps). */
	public static boolean pressed;
	public static long pressTime;
	private String tag = getClass().getSimpleName();

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ButtonExit.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// The screen stays on only when keep_drawer is explicitly false; a missing extra defaults
		// to true.
		if (intent != null && !intent.getBooleanExtra("keep_drawer", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The panel stays open when stayOpen is set or relaunchLongPress returns false; otherwise
		// a pause closes it.
		if (!stayOpen && ShortcutSettings.relaunchLongPress(this)) {
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		panelShowing = true;
		// An edge value of 3 closes the panel at once without registering the receiver; otherwise
		// edge 2 is recorded.
		if (DraWearService.openPanelEdge == 3) {
			finish();
		} else {
			DraWearService.openPanelEdge = 2;
			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
														new IntentFilter("dyna.logix.bookmarkbubbles_close_panel"));
		}
	}

	@Override
	protected void onStop() {
		panelShowing = false;
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The dock is updated only when the service exists and is fully shown, and more than 500
		// ms have passed since lastStopTime.
		if (DraWearService.instance2 != null && System.currentTimeMillis() - ButtonExit.lastStopTime > 500
				&& DraWearService.fullyShown) {
			try {
				if (DraWearService.locked) {
					DraWearService.instance2.updateLockColor();
				} else {
					DraWearService.instance2.hideDock();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Calling finish here means every stop ends the panel.
		finish();
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Recorded before finishing so the overlay can tell that a touch closed the panel.
			pressed = true;
			pressTime = System.currentTimeMillis();
			finish();

		}
		return super.onTouchEvent(event);
	}
}
