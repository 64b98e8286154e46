/*
 * Activity that stays in front while bubble gestures are active, reading the accelerometer's Y
 * axis to spot wrist flicks. It maps a flick, or a NAVIGATE_PREVIOUS or NAVIGATE_NEXT key, to an
 * action on DraWearService.instance2: hiding the panel, updating the complication card or opening
 * an external notification list. The sensor runs only while BubbleManager.enabled is set and the
 * service is not idle. The AnimationTicker callbacks restart the sensor or schedule closing. The
 * activity closes on pause, touch down, a tap on the background, or the local stop broadcast. The
 * static resume flag and time let other code check whether it resumed within the last second.
 */
package dyna.logix.bookmarkbubbles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class GestureDetectActivity extends AnimationTicker implements SensorEventListener {

    private final String tag = this.getClass().getSimpleName();
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishActivity();
        }
    };
    private boolean notificationsEnabled = true;

    public static boolean resumed = false;
    /**
     * 0 while paused; wasRecentlyResumed is true for 1000 ms after a resume.
     */
    private static long resumeTime;

    /**
     * Swings ending within 700 ms after this time are ignored. It is set to the last sample by
     * resetTask, to 1000 ms after a handled swing, and to 300 ms before a remembered notification
     * swing.
     */
    long cooldownUntil;
    long lastActionTime;

    Handler handler;
    /**
     * baselineY is the lowest Y of the current upswing. lastY holds the previous accepted value.
     */
    float baselineY = 0, lastY = 0;
    /**
     * Y at the candidate start of a swing. A fall of more than 3 below it begins an upswing.
     */
    float peakY = 0;
    /**
     * 0 means no upswing is in progress. Otherwise it is the sample time when Y last hit a new
     * low.
     */
    long gestureStartTime = 0;
    /**
     * Time of the candidate start before the fall. gestureStartTime - previousTime is the fall
     * duration, and the rise duration is measured after it.
     */
    long previousTime = 0;
    SensorManager sensorManager = null;
    float currentY = 0;
    long lastSampleTime;

    /**
     * A swing is rejected only when both its fall and its rise took at least this long.
     */
    static int gestureWindowMs = 200;

    private void openNotificationList(int notifs) {
        if(DraWearService.locked)
            return;

        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);

        // Explicit component in another package. If it is not installed, startActivity throws, and
        // each caller catches that.
        launch.setClassName("dynalogix.bubblecloud.themepack11", "dynalogix.bubblecloud.themepack1.NotificationList");
        launch.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        launch.putExtra("wrist_gestures", true);

        // Only with exactly one notification is its stored icon, when 0 or more, passed on. The
        // pref key is read as spelled.
        if(notifs == 1) {
            int dominantNotifIcon = DraWearService.instance2.settings.prefs.getInt("noification_icon0", -1);
            if(dominantNotifIcon > -1)
                launch.putExtra("icon", dominantNotifIcon);
        }
        startActivity(launch);

        DraWearService.notifyThrottledText(this, "", 500, -1, R.drawable.ic_hourglass);
    }

    Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            // Runs 300 ms after the last accepted swing. It clears the upswing and starts the
            // cooldown from the last sample, so a trailing swing cannot chain. If the ticker has
            // already stopped, closing is scheduled.
            cooldownUntil = lastSampleTime;
            gestureStartTime = 0;
            peakY = currentY;
            previousTime = cooldownUntil;

            if(isTickerStopped()) {
                scheduleFinish();
            }
        }
    };

    private void scheduleFinish() {
        // Removing first keeps at most one pending finish, one second out.
        handler.removeCallbacks(finishTask);
        if(!isFinishing())
            handler.postDelayed(finishTask, 1000);
    }

    private void stopSensor() {
        if(sensorManager == null)
            return;
        sensorManager.unregisterListener(GestureDetectActivity.this);
        sensorManager = null;
        // Also drops any pending reset and finish tasks.
        handler.removeCallbacksAndMessages(null);
    }

    private void startSensor() {
        if (sensorManager != null)
            return;

        // No sensor while there is no active bubble and the complication is shown without
        // alwaysShow.
        if (DraWearService.activeBubbleId < 0 && PhoneNotificationTextReceiver.showComplication && !PhoneNotificationTextReceiver.alwaysShow)
            return;

        if (!BubbleManager.enabled)
            return;

        if (isServiceIdle())
            return;

        previousTime = System.currentTimeMillis();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // If registration fails, sensorManager is set back to null so a later startSensor call can
        // try again.
        boolean result = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        if (!result)
            sensorManager = null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) { }

    private void handleKeyCode(int keyCode) {
        try {
            if (DraWearService.locked)
                return;

            // Keys are ignored unless the service reports being near its target. A null instance2
            // throws here and the outer catch swallows it.
            if(!DraWearService.instance2.isNearTarget())
                return;

            switch (keyCode) {
                case KeyEvent.KEYCODE_NAVIGATE_PREVIOUS:
                    // serviceStateMatches(false) is true when a card view exists; PREVIOUS then
                    // hides the panel. With bubbles disabled, PREVIOUS closes instead, unless an
                    // action happened within the last second.
                    if(serviceStateMatches(false)) {
                        DraWearService.instance2.hidePanel();
                        onGestureHandled();
                    } else if (!BubbleManager.enabled) {
                        if(!isGestureBlocked()) {
                            finishGesture();
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_NAVIGATE_NEXT:
                    // NEXT with no card view updates the complication card for the active bubble.
                    if(serviceStateMatches(true)) {
                        DraWearService.instance2.updateComplicationCard(false, DraWearService.activeBubbleId, null);
                        onGestureHandled();
                    } else if (!BubbleManager.enabled) {
                        int notifs = DraWearService.instance2.settings.prefs.getInt("notification_count", 0);
                        if(notifs > 0 && notificationsEnabled) {
                            try {
                                openNotificationList(notifs);
                                // Returning skips finishGesture so the list opens over the
                                // activity. If the launch fails, control falls through to close
                                // instead.
                                return;
                            } catch (Exception activityMissing) {
                            }
                        }

                        if(!isGestureBlocked()) {
                            finishGesture();
                        }
                    }
                    break;
            }

        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        handleKeyCode(keyCode);

        // The key still reaches the default handling after the gesture logic.
        return super.onKeyDown(keyCode, event);
    }

    private boolean serviceStateMatches(boolean wanted) {
        if(DraWearService.instance2 == null)
            return false;

        // shown is true when there is no card view, so wanted = true matches the no-card state.
        boolean shown = DraWearService.instance2.cardView == null;

        return shown == wanted;
    }

    private void finishActivity() {
        finish();
        try {
            // Zero animations make the activity vanish without a close transition.
            overridePendingTransition(0, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            try {
                finishActivity();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    void onTickerStopped() {
        if(!BubbleManager.enabled)
            return;

        // When there is nothing to act on the activity closes at once; otherwise it closes after
        // one second unless a new swing or ticker start cancels that.
        if (isServiceIdle()) {
            finishActivity();
        } else {
            scheduleFinish();
        }
    }

    @Override
    void onTickerStarted() {
        if(handler != null) {
            handler.removeCallbacks(finishTask);
            startSensor();
        }
    }

    @Override
    public void finishGesture() {
        // Only in ambient mode and within a second of resuming is the flag cleared and the bubble
        // shown again when the position does not match.
        if(DraWearService.ambientMode2 && wasRecentlyResumed()) {
            DraWearService.ambientMode2 = false;
            if(DraWearService.instance2 != null && !DraWearService.instance2.isPositionMatched()) {
                try {
                    DraWearService.instance2.showBubble(null, false, false);
                } catch (Exception ex) {
                }
            }
        }
        finishActivity();
        super.finishGesture();
    }

    boolean isServiceIdle() {
        // Busy only when the service exists, a bubble is active or no complication is shown, and
        // either a card view exists or the service is not empty. For example, active bubble 2, no
        // card and not empty gives false.
        if((DraWearService.activeBubbleId >= 0 || !PhoneNotificationTextReceiver.showComplication) && DraWearService.instance2 != null)  {
            if(DraWearService.instance2.cardView != null)
                return false;

            if(DraWearService.instance2.empty)
                return true;
            else
                return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(BubbleManager.enabled) {
            handler = new Handler();
            startTicker();
        } else {
            try {
                // Bit 0x10 of the card options turns off the notification list. The default 10
                // (binary 1010) leaves it clear, so the list stays enabled. Any exception, such as
                // a null instance2, keeps it enabled.
                notificationsEnabled = (DraWearService.instance2.settings.prefs.getInt("cf_card_options", 10) & 0x10) == 0;
            } catch(Exception e) { }
        }
    }

    @Override
    protected void onPause() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // During the suppression window only the activity closes, skipping the ambient handling
        // and the base finishGesture.
        if (System.currentTimeMillis() > DraWearService.suppressUntil)
            finishGesture();
        else
            finishActivity();

        resumed = false;
        setResumed(resumed);

        try {
            super.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(BubbleManager.enabled) {
            // handler exists only when bubbles were enabled in onCreate, so it is touched under
            // the same check.
            handler.removeCallbacksAndMessages(null);
            stopSensor();
        }

        BubbleWatchFaceService.WatchFaceEngine watchFaceState = DraWearService.watchFaceState;
        if (watchFaceState != null) {
            try {
                // Makes the watch face redraw fully once this activity is gone.
                watchFaceState.forceRefresh = true;
                watchFaceState.scheduleRedraw();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        resumed = true;
        setResumed(resumed);

        try {
            super.onResume();

            View drawerBackground = findViewById(R.id.background);
            if(drawerBackground != null) {
                drawerBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finishActivity();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Registered on each resume and unregistered on each pause, so the stop broadcast is
            // handled only while resumed.
            broadcastManager.registerReceiver(finishReceiver, new IntentFilter("dyna.logix.bookmarkbubbles_stop_gesture_sense"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(BubbleManager.enabled) {
            handler.removeCallbacks(finishTask);
            startSensor();
        }

        // If the service UI is not active the activity closes at once; otherwise the clock is made
        // visible.
        if(DraWearService.instance2 != null && DraWearService.instance2.clockContainer != null) {
            if (!DraWearService.instance2.isActiveUi()) {
                finishActivity();
            } else {
                DraWearService.instance2.clockContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event == null)
            return;

        // X and Y are both read, so samples with fewer than three values are skipped.
        if(event.values.length <= 2)
            return;

        // Samples with X outside ±3 are dropped entirely and leave currentY unchanged.
        if((event.values[0] < -3) || (event.values[0] > 3))
            return;

        // While no upswing is running and Y is not falling by more than 0.3, the candidate start
        // moves forward to the previous sample and its Y.
        if(gestureStartTime == 0 && event.values[1] > currentY - 0.3) {
            //track candidate start of the swing
            previousTime = lastSampleTime;
            peakY = event.values[1];
        }
        currentY = event.values[1];
        long currentTime = System.currentTimeMillis();
        lastSampleTime = currentTime;
        // Any new low below the baseline restarts the upswing at this sample.
        if (currentY < baselineY) {
            //start of upswing
            gestureStartTime = currentTime;
            baselineY = currentY;
            return;
        }

        // With no upswing yet, a drop of more than 3 below the candidate peak starts one. Peak 4
        // and Y 0.5 starts it; Y 1.5 does not.
        if ((gestureStartTime == 0) && (currentY < peakY - 3)) {
            //start of upswing
            gestureStartTime = currentTime;
            baselineY = currentY;
            return;
        }

        if(currentY <= -2)
            return;

        // A swing needs Y above -2 and more than 9 above the baseline. With a baseline of -6, Y
        // must exceed 3.
        if(currentY <= baselineY + 9) {
            return;
        }

        // Ignores swings within 700 ms after the cooldown time.
        if((currentTime - cooldownUntil) <= 700)
            return;

        //was this close enough to swipe?
        long gestureElapsed = currentTime - gestureStartTime;
        // Slow swings, and swings missing a start or candidate time, reset the upswing without
        // acting.
        if((gestureElapsed >= gestureWindowMs && gestureStartTime - previousTime >= gestureWindowMs) || gestureStartTime <= 0 || previousTime <= 0) {
            gestureStartTime = 0;
            previousTime = lastSampleTime;
            lastY = currentY;
            return;
        }

        boolean keyHandled = false;
        // A quick rise, shorter than two-thirds of the fall, means PREVIOUS. A 150 ms fall and a
        // 90 ms rise give 270 < 300. The swing counts as handled even when no card view exists.
        if (gestureElapsed * 3 < (gestureStartTime - previousTime) * 2) {
            if(serviceStateMatches(false)) {
                handleKeyCode(KeyEvent.KEYCODE_NAVIGATE_PREVIOUS);
            }
            keyHandled = true;
        } else if (serviceStateMatches(true) && (lastSampleTime - gestureStartTime > gestureStartTime - previousTime)) {
            handleKeyCode(KeyEvent.KEYCODE_NAVIGATE_NEXT);
            keyHandled = true;
        } else {
            int notifs = DraWearService.instance2 == null ? 0 : DraWearService.instance2.settings.prefs.getInt("notification_count", 0);
            if(notifs > 0 && serviceStateMatches(false) && DraWearService.instance2.isNearTarget()) {
                //a repeat within 1.5s, or a clean swing, opens the list; otherwise only remember it
                boolean openList = lastSampleTime - lastActionTime < 1500
                        || (currentY > baselineY + 15
                            && (lastSampleTime - gestureStartTime) * 2 > (gestureStartTime - previousTime) * 3
                            && event.values[0] > -3 && event.values[0] < 3);
                if (openList) {
                    stopSensor();
                    try {
                        openNotificationList(notifs);
                    } catch (Exception activityMissing) {
                        finishGesture();
                    }
                    keyHandled = true;
                } else {
                    // Remembering the swing sets the cooldown 300 ms earlier, so the next swing is
                    // accepted from 400 ms later (700 - 300).
                    lastActionTime = lastSampleTime;
                    cooldownUntil = lastActionTime - 300;
                }
            }
        }

        // A swing was seen, so any scheduled close is cancelled.
        handler.removeCallbacks(finishTask);
        if(keyHandled) {
            //cool down before the next gesture
            cooldownUntil = lastSampleTime + 1000;
        }

        previousTime = lastSampleTime;
        lastY = currentY;
        if(!isFinishing())
            handler.postDelayed(resetTask, 300);
        // The next swing is measured from 5 below the current Y, so it must climb more than 4
        // above it.
        baselineY = currentY - 5;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch down closes the activity, and the event still reaches the default handling.
        if(event.getAction() == MotionEvent.ACTION_DOWN)
            finishActivity();

        return super.onTouchEvent(event);
    }

    public static void setResumed(boolean resumed) {
        resumeTime = resumed ? System.currentTimeMillis() : 0;
    }

    public static boolean wasRecentlyResumed() {
        return (System.currentTimeMillis() - resumeTime) < 1000;
    }

    /** A gesture was acted on: the activity stays up for the next one. */
    private void onGestureHandled() {
        lastActionTime = System.currentTimeMillis();
        // Restarting the ticker delays onTickerStopped and the close it schedules.
        startTicker();
    }

    /** Right after a handled gesture the activity is not closed by the next swing. */
    private boolean isGestureBlocked() {
        return System.currentTimeMillis() - lastActionTime < 1000;
    }

}
