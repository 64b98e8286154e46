package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Base of the overlay's transparent helper activities (exit panel, gesture sensing, cloud edit).
 * While one is up it is the overlay's host activity (DraWearService.hostActivity). It ticks while
 * the user interacts: a touch or key restarts the ticker, and after timeoutMs without one the
 * ticker stops and onTickerStopped lets the subclass close.
 */
public class AnimationTicker extends Activity {

    /** Time without interaction after which the ticker stops ("cf_timeout"). */
    public static long timeoutMs = 5000;
    /** Interval of onTick calls. */
    static final long TICK_MS = 1000;
    private static int running;

    protected Handler handler = new Handler();
    protected LocalBroadcastManager broadcastManager;
    /** Kept open when paused (ButtonExit does not close on pause while set). */
    protected boolean stayOpen;
    /** Exit animation of finish() (0: none). */
    public int exitAnimation;
    private boolean ticking;
    private long lastInteraction;

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (!ticking) return;
            long now = System.currentTimeMillis();
            if (now - lastInteraction > timeoutMs) {
                stopTicking();
                return;
            }
            onTick(now);
            handler.postDelayed(this, TICK_MS);
        }
    };

    /** Some helper activity is ticking. */
    public static boolean isRunning() {
        return running > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        DraWearService.hostActivity = this;
    }

    /** Starts (or restarts) ticking from now. */
    void startTicker() {
        lastInteraction = System.currentTimeMillis();
        if (!ticking) {
            ticking = true;
            running++;
            onTickerStarted();
            handler.postDelayed(tickRunnable, TICK_MS);
        }
    }

    boolean isTickerStopped() {
        return !ticking;
    }

    public void stopTicking() {
        if (!ticking) return;
        ticking = false;
        running--;
        handler.removeCallbacks(tickRunnable);
        onTickerStopped();
    }

    void onTickerStarted() {
    }

    void onTickerStopped() {
    }

    void onTick(long now) {
    }

    /** The gesture or panel this activity was opened for is done. */
    public void finishGesture() {
        stopTicking();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (ticking) lastInteraction = System.currentTimeMillis();
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (ticking) lastInteraction = System.currentTimeMillis();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, exitAnimation);
    }

    @Override
    protected void onDestroy() {
        if (ticking) {
            ticking = false;
            running--;
        }
        handler.removeCallbacks(tickRunnable);
        if (DraWearService.hostActivity == this) DraWearService.hostActivity = null;
        super.onDestroy();
    }
}
