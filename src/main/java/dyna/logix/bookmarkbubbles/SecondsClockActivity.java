/*
 * A countdown screen over a seconds clock that buzzes at set marks and closes itself at 180
 * seconds. Once the layout stub inflates, startCountdown schedules tickRunnable on handler; each
 * tick acts on countdownSeconds and reposts itself for the gap to the next mark. A long press on
 * the clock cycles timerVibrate through 0, 1 and 2. That value is saved in prefs and chooses both
 * the drawables and which marks vibrate. While the screen is shown, DraWearService gets a "hide"
 * start and, on stop, a "show" start.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;

public class SecondsClockActivity extends BaseActivity {
    private String tag = getClass().getSimpleName();
    /**
     * Stays at -1 until the first countdown starts; onResume and restartClock only restart a
     * countdown once this is above -1.
     */
    int countdownSeconds = -1;
    private Handler handler;
    /**
     * The marks are 10, 15, 30, 45, 60, 90, 120 and 180 seconds. The delay equals the jump just
     * made: at 60 the value becomes 90, so the next tick comes 30000 ms later. Mode 2 buzzes at 15
     * and 45, modes 1 and 2 buzz at 30 and 90, and every mode buzzes at 60, 120 and 180, each only
     * when vibration is enabled.
     */
    Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            int previous = countdownSeconds;
            switch (countdownSeconds) {
                case 10:
                    ((TextView) findViewById(R.id.instructions)).setText(R.string.timer_long);
                    countdownSeconds+=5;
                    break;
                case 15:
                    findViewById(R.id.instructions).setVisibility(View.GONE);
                    if(timerVibrate == 2)vibrate(40);

                    countdownSeconds+=15;
                    break;
                case 30:
                    if(timerVibrate > 0)vibrate(40);
                    countdownSeconds+=15;
                    break;
                case 45:
                    if(timerVibrate == 2)vibrate(40);
                    countdownSeconds+=15;
                    break;
                case 60:
                    startImage.setImageResource(timerVibrate == 0 ? R.drawable.start2 : R.drawable.start2b);
                    vibrate(timerVibrate != 0 ? 80 : 40);
                    countdownSeconds+=30;
                    break;
                case 90:
                    if(timerVibrate > 0)vibrate(40);
                    countdownSeconds+=30;
                    break;
                case 120:
                    startImage.setImageResource(R.drawable.start3);
                    vibrate(timerVibrate != 0 ? 80 : 40);
                    countdownSeconds+=60;
                    break;
                case 180:
                    vibrate(120);
                    // Returns before reposting, so the countdown ends here.
                    finish();
                    return;
            }
            handler.postDelayed(this, (countdownSeconds - previous) * 1000);
        }
    };
    ImageView startImage;
    private boolean vibrateEnabled = false;
    /**
     * Holds 0, 1 or 2 and indexes startDrawables, so it must stay in that range.
     */
    private int timerVibrate;
    private SafePrefs prefs;
    int[] startDrawables = new int[]{R.drawable.start1, R.drawable.start1b, R.drawable.start1c};

    public void startCountdown() {
        // Clears any pending tick so that a restart never leaves two chains running.
        handler.removeCallbacksAndMessages(null);
        countdownSeconds = 10;
        startImage.setImageResource(startDrawables[timerVibrate]);
        handler.postDelayed(tickRunnable, 10000L);
        // Turns the start marker to the current second. Milliseconds into the minute times 6/1000
        // gives 6 degrees per second, so 15000 ms gives 90 degrees.
        startImage.setRotation(System.currentTimeMillis() % 60000L * 6 / 1000f);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seconds_clock);
        handler = new Handler();

        prefs = SafePrefs.ofDefault(this);
        if(prefs.getBoolean("vibrate", true)) {
            vibrateEnabled = true;
        }
        timerVibrate = prefs.getInt("timer_vibrate", 1);
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // Views exist only after the stub inflates, so startImage and the first countdown are set
        // up here.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                startImage = (ImageView) findViewById(R.id.start);
                startCountdown();
                DraWearService.cacheScreenSize(getApplicationContext());
                // Screens that are wider than tall show an extra view.
                if(DraWearService.screenSize.x > DraWearService.screenSize.y)stub.findViewById(R.id.moto360).setVisibility(View.VISIBLE);
                findViewById(R.id.seconds).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        vibrate(120);
                        timerVibrate++;
                        // Wraps from 2 back to 0. The clock ticks every 500 ms in mode 0 and every
                        // 200 ms otherwise.
                        if(timerVibrate > 2)timerVibrate = 0;
                        ((DynamicAnalogClock)findViewById(R.id.seconds)).tickInterval = timerVibrate == 0 ? 500 : 200;
                        prefs.edit().putInt("timer_vibrate", timerVibrate).apply();
                        // Past 120 seconds the image is left as it is. Up to 60 seconds the mode's
                        // start drawable is shown; otherwise the start2 pair is used.
                        if(countdownSeconds <= 120) {
                            startImage.setImageResource(countdownSeconds <= 60 ? startDrawables[timerVibrate] : timerVibrate > 0 ? R.drawable.start2b : R.drawable.start2);
                        }
                        return true;
                    }
                });
                ((DynamicAnalogClock)findViewById(R.id.seconds)).tickInterval = timerVibrate == 0 ? 500 : 200;
                Intent startIntent = new Intent(getApplicationContext(), DraWearService.class);

                DraWearService.ambientMode2 = false;

                startIntent.putExtra("hide", true);
                SharedUtils.startServiceCompat(getApplicationContext(), startIntent);
                if(prefs.getBoolean("hide_toasts", false))findViewById(R.id.instructions).setVisibility(View.GONE);
            }
        });
    }

    long resumedAt;

    boolean relaunched = false;
    @Override
    protected void onPause() {
        super.onPause();
        // This parses as (!launching && relaunchLongPress result) || elapsed > 2000. It finishes
        // when a relaunch happens, which is only attempted while launching is false, or when more
        // than 2000 ms have passed since onResume.
        if(!launching && (relaunched = ShortcutSettings.relaunchLongPress(this)) || System.currentTimeMillis() - resumedAt > 2000)finish();
    }
    @Override
    protected void onResume() {
        resumedAt = System.currentTimeMillis();
        try {
            // Any failure here, including a null current instance, is ignored.
            LongPress.current.finish();
        } catch (Exception ignored) {
        }

        // Restarts only a countdown that has already begun; the first one starts from the stub
        // callback.
        if(countdownSeconds > -1)startCountdown();
        super.onResume();
    }

    @Override
    protected void onStop() {

        // Stops the ticks so that none fire after the screen leaves.
        if(handler != null)handler.removeCallbacksAndMessages(null);
        // The "show" request is skipped after a relaunch. Otherwise it is sent when ambientMode3
        // is set or when the per-activity pref, which defaults to true, allows it.
        if (!relaunched && (DraWearService.ambientMode3 || prefs.getBoolean("drafter_dyna.logix.bookmarkbubbles.SecondsClockActivity", true))) {
            try {
                Intent killIntent = new Intent(this, DraWearService.class);
                killIntent.putExtra("show", true);
                DraWearService.ambientMode2 = true;

                SharedUtils.startServiceCompat(getApplicationContext(), killIntent);
            } catch (Exception e) {

            }
        }
        // Always finishes on stop, so each visit starts fresh.
        finish();
        super.onStop();
    }


    /**
     * Ignored until the countdown has started; otherwise it restarts from 10 with a short buzz.
     */
    public void restartClock(View view) {
        if(countdownSeconds > -1) {
            startCountdown();
            vibrate(20);
        }
    }

    public void vibrate(long millis) {
        // Respects the "vibrate" pref read in onCreate.
        if(vibrateEnabled)SharedUtils.vibrate(this, millis);
    }
}
