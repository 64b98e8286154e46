/*
 * Keeps the screen on while the cloud editor overlay from DraWearService is active. onCreate and
 * onResume ask the service to show the editor, and onPause clears the cardEnabled flag so a later
 * resume asks again. onStart registers a local broadcast receiver and calls it once directly. The
 * receiver reads the "cloud_edit" pref and either hides and finishes, opens a folder preview, or
 * arms a three-minute auto-dismiss. A touch-down also finishes the activity.
 */
package dyna.logix.bookmarkbubbles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.ToastCompat;

public class KeepScreenActivity extends AnimationTicker {

	private BroadcastReceiver cloudReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// A null intent is the direct call from onStart. Broadcasts act only when update_cloud
			// is 2 or more.
			if (intent == null || intent.getIntExtra("update_cloud", 0) >= 2) {
				int folders = prefs.getInt("cloud_edit", 0);
				if (folders != 0) {
					// Drops pending posts, so a repeated broadcast restarts the three-minute timer
					// instead of stacking a second one.
					handler.removeCallbacksAndMessages(null);
					// Values below -1 encode a folder count as a negative number. For example, -3
					// opens FolderActivity with folders=3. Values -1 and above arm the
					// auto-dismiss.
					if (folders < -1) {
						DraWearService.suppressBriefly();
						startActivity(new Intent(context, FolderActivity.class).
								putExtra("folders", -folders).
								putExtra("preview", true).
								setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION));
						vibrateFeedback();
						finish();
					} else
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								hideService(context);
							}
						}, 180000); // auto-dismiss after three minutes
				} else
					hideService(context);
			}
		}
	};

	/**
	 * Sends the hide request only when the overlay is shown and ambientMode3 is off. The activity
	 * finishes in every case.
	 */
	void hideService(Context context) {
		if (!DraWearService.ambientMode3 && DraWearService.overlayShown) {
			Intent intent = new Intent(context, DraWearService.class)
					.putExtra("hide", true);
			SharedUtils.startServiceCompat(context, intent);
		}
		finish();
	}

	SafePrefs prefs;
	private String tag = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = SafePrefs.ofDefault(this);

		// Set before the service request. onResume checks it to restart the service after a pause.
		DraWearService.cardEnabled = true;
		// The layout is used only with the overlay. Without it there is no content view, and
		// FLAG_KEEP_SCREEN_ON holds the screen.
		if (DraWearService.overlayShown) {
			setContentView(R.layout.keep_screen_on);
		}

		SharedUtils.startServiceCompat(this, new Intent(this, DraWearService.class)
				.putExtra("cloud_edit", true)
				.putExtra("show", true));

		if (DraWearService.overlayShown) {
			final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
			stub.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					stub.onApplyWindowInsets(insets);
					return insets;
				}
			});
			stub.requestApplyInsets();

			stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
				@Override
				public void onLayoutInflated(final WatchViewStub stub) {
					try {
						boolean bc = !getResources().getConfiguration().isScreenRound();
						prefs.edit().putBoolean("round_screen", !bc).apply();
					} catch (Throwable t) {
						// When the round-screen query throws, the inflated frame's tag decides the
						// shape.
						prefs.edit().putBoolean("round_screen", stub.findViewById(R.id.frame).getTag().equals("round")).apply();
					}

					// hide the phone hint after a second
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {

							try {
								stub.findViewById(R.id.phone).setVisibility(View.GONE);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Vibrates unless the activity was started with a "folders" extra.
							if (prefs.getBoolean("vibrate", true) && (getIntent() == null || !getIntent().hasExtra("folders"))) {

								vibrateFeedback();
							}
						}
					}, 1000);
				}
			});
		} else {
			if (prefs.getBoolean("vibrate", true) && (getIntent() == null || !getIntent().hasExtra("folders"))) {
				vibrateFeedback();
			}
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the auto-dismiss and hint runnables from running after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	void onTick(long now) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		DraWearService.cardEnabled = false;
	}

	@Override
	protected void onResume() {
		try {
			// A failing super.onResume is logged, and the service restart below still runs.
			super.onResume();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!DraWearService.cardEnabled) {
			DraWearService.cardEnabled = true;
			SharedUtils.startServiceCompat(this, new Intent(this, DraWearService.class).
							putExtra("cloud_edit", true)
							.putExtra("show", true)
			);

		}
	}

	@Override
	public void onAttachedToWindow() {
		//noinspection deprecation
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LocalBroadcastManager.getInstance(this).registerReceiver(cloudReceiver,
				new IntentFilter("dyna.logix.bookmarkbubbles_keep_screen"));
		// Applies the current pref state immediately, without waiting for a broadcast.
		cloudReceiver.onReceive(this, null);
	}

	@Override
	public void stopTicking() {
	}

	@Override
	protected void onStop() {
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(cloudReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Any touch-down ends the activity.
				finish();
				break;
		}
		return super.onTouchEvent(motionEvent);
	}

	public void vibrateFeedback() {
		if (prefs.getBoolean("vibrate_feedback", true)) {
			SharedUtils.vibrate(this, 40);
		}
	}

	public void message(View v) {
		ToastCompat.makeTextResource(this, R.string.exit_cloud_editor, Toast.LENGTH_SHORT)

				.show();
	}
}
