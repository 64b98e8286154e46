/*
 * Shows a full-brightness screen that closes itself after a spell without taps, and asks
 * DraWearService to hide while it is open. Once the layout inflates, a 27 s timer runs; when it
 * fires the screen vibrates, turns red and closes 3 s later. Each tap turns the screen white again
 * and restarts the timer, a long press closes it at once, and onStop asks the service to show
 * again.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;

public class FlashLight extends BaseActivity {
    private String tag = getClass().getSimpleName();
    private Handler handler;
    private LinearLayout background;
    private SafePrefs settings;

    /**
     * Runs 27 s after layout or the last tap, and the red phase leaves 3 s before finishRunnable
     * closes, so an untouched screen lives about 30 s; vibration follows the "vibrate" setting,
     * which defaults to on.
     */
    Runnable flashRunnable = new Runnable() {
        @Override
        public void run() {
            if (settings.getBoolean("vibrate", true)) {SharedUtils.vibrate(getApplicationContext(), 100);}
            background.setBackgroundColor(Color.RED);
            handler.postDelayed(finishRunnable, 3000);
        }
    };
    /**
     * Kept as a field so the tap handler and onDestroy can cancel it by reference.
     */
    Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {finish();}
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = SafePrefs.ofDefault(this);
        setContentView(R.layout.activity_flash);
        try{
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // 1 is the top of the 0 to 1 brightness range; any failure is ignored so the screen
            // still opens.
            lp.screenBrightness = 1;
            getWindow().setAttributes(lp);
        } catch (Exception ignored){}
        handler = new Handler();
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub inflated) {
                // The timer starts here rather than in onCreate because flashRunnable uses
                // background, which is only assigned inside this callback.
                handler.postDelayed(flashRunnable, 27000);
                background = (LinearLayout) inflated.findViewById(R.id.background);
                background.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (settings.getBoolean("vibrate", true)) {SharedUtils.vibrate(getApplicationContext(), 20);}
                        background.setBackgroundColor(Color.WHITE);
                        // Both callbacks are removed before reposting so only one countdown runs,
                        // and a tap during the red phase cancels the pending close.
                        handler.removeCallbacks(finishRunnable);
                        handler.removeCallbacks(flashRunnable);
                        handler.postDelayed(flashRunnable, 27000);

                    }
                });
                background.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        finish();
                        return true;
                    }
                });
                Intent alihintosa = new Intent(getApplicationContext(), DraWearService.class);
                // Cleared before the hide request is sent; onStop sets it back when asking the
                // service to show.
                DraWearService.ambientMode2 = false;
                alihintosa.putExtra("hide", true);

                    SharedUtils.startServiceCompat(getApplicationContext(),alihintosa);
            }
        });
    }
    @Override protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(finishRunnable);
        handler.removeCallbacks(flashRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen closes it instead of keeping it in the background.
        if (!isFinishing())
            finish();
    }

    @Override
    protected void onStop() {
        // The service is shown again only when DraWearService.ambientMode3 is set or this
        // activity's own setting, default true, allows it; start failures are swallowed so
        // super.onStop still runs.
        if (DraWearService.ambientMode3 || settings.getBoolean("drafter_dyna.logix.bookmarkbubbles.FlashLight", true))
            try {  Intent alihintosa = new Intent(this, DraWearService.class);
                DraWearService.ambientMode2 = true;
                alihintosa.putExtra("show", true);
                SharedUtils.startServiceCompat(getApplicationContext(),alihintosa);} catch (Exception ignored){}
        super.onStop();

    }
}
