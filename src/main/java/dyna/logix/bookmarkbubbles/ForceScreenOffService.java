/*
 * Overlay service that shows a small countdown panel at the top centre of the screen some seconds
 * after each start, unless the screen turns on or off first. When the 7-second countdown reaches
 * zero it launches DummyActivity through BubbleManager and stops. Tapping the panel dismisses it
 * and schedules the next one after a longer interval. A screen on or off broadcast stops the
 * service. Without overlay permission, onCreate returns early and leaves context null;
 * onStartCommand then stops at once and onDestroy skips cleanup.
 */
package dyna.logix.bookmarkbubbles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;

public class ForceScreenOffService extends BaseOverlayService {

    Context context;
    Handler handler;
    private View panelView;
    private WindowManager.LayoutParams layoutParams;
    BroadcastReceiver screenReceiver = null;
    SafePrefs prefs;
    TextView secondsView;
    private Point screenSize = new Point();
    long countdown;
    /**
     * Time from a tap to the end of the next countdown. It grows by 5/3 with each tap, using
     * integer maths: 20, then 33, 55, 91.
     */
    long intervalSeconds = 20;

    @Override public IBinder onBind(Intent intent) { return null; }

    Runnable showPanelTask = new Runnable() {
        @Override
        public void run() {
            // windowManager is non-null while a panel may be on screen; the tap handler and
            // onDestroy rely on this.
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getRealSize(screenSize);

            // With a non-null root, View.inflate attaches the layout to the new LinearLayout and
            // returns that wrapper, so panelView is the wrapper.
            panelView = View.inflate(context, R.layout.force_off_panel, new LinearLayout(context));
            secondsView = (TextView)panelView.findViewById(R.id.seconds);
            panelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    if(windowManager != null)
                        windowManager.removeView(panelView);
                    windowManager = null;
                    // Cancels the running countdown as well as any pending show task, so the
                    // dismissed panel cannot trigger the launch.
                    handler.removeCallbacksAndMessages(null);
                    intervalSeconds = intervalSeconds * 5 / 3;
                    // The 7-second countdown is subtracted so the next launch comes
                    // intervalSeconds after the tap. After the first tap the panel returns in 33 -
                    // 7 = 26 s.
                    handler.postDelayed(showPanelTask, (intervalSeconds - 7) * 1000);
                }
            });

            boolean largeFont = prefs.getBoolean("bigger_sticky", false);

            TextView myTextClock = panelView.findViewById(R.id.textClock);
            int newFont = 20;
            if(largeFont)
                newFont = 28;

            // Sizes are raw pixels, not scaled by density.
            myTextClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, newFont);
            myTextClock = panelView.findViewById(R.id.seconds);
            newFont = 20;
            if(largeFont)
                newFont = 28;

            myTextClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, newFont);

            int panelSize = 90;
            if(largeFont)
                panelSize = 120;
            int panelHeight = 25;
            if(largeFont)
                panelHeight = 35;

            // x centres the panel horizontally: on a 454-px-wide screen a 90-px panel gets x = 227
            // - 45 = 182. y = 0 places it at the top edge.
            layoutParams = new WindowManager.LayoutParams(panelSize, panelHeight,
                    screenSize.x / 2 - panelSize / 2,
                    0,
                    DraWearService.overlayWindowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    PixelFormat.TRANSLUCENT);
            // TOP|LEFT gravity makes x and y absolute offsets from the top-left corner.
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            try {
                windowManager.addView(panelView, layoutParams);
                // If addView throws, the catch skips the countdown, so nothing is launched until
                // the next start.
                countdown = 7;
                secondsView.setText(countdown + "");

                handler.postDelayed(countdownTask, 1000);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if(countdown > 0) {
                countdown--;
                secondsView.setText(countdown + "");
                // Reposts itself each second while the count is above zero.
                handler.postDelayed(countdownTask, 1000);

                // The hint appears once, when 3 seconds remain, and only if throttling is enabled.
                if(countdown == 3 && DraWearService.throttleEnabled)
                    Toast.makeText(context, R.string.force_screen_off_hint, Toast.LENGTH_SHORT).show();

            } else {
                Intent activityIntent = new Intent(context, DummyActivity.class);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME | Intent.FLAG_ACTIVITY_NEW_TASK);
                // The service stops right after launching; onDestroy removes the panel and
                // unregisters the receiver.
                BubbleManager.startBubble(context, activityIntent);
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        if(!hasOverlayPermission())
            return;

        context = this;
        prefs = SafePrefs.ofDefault(this);

        handler = new Handler();

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);

        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both screen on and screen off end the service.
                stopSelf();
            }
        };
        registerReceiver(screenReceiver, screenFilter);
    }

    @Override
    public void onDestroy() {
        // A null context means onCreate returned early, so no handler or receiver exists to clean
        // up.
        if(context != null) {
            handler.removeCallbacksAndMessages(null);
            if (windowManager != null) {
                try {
                    windowManager.removeView(panelView);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            try {
                if(screenReceiver != null)
                    unregisterReceiver(screenReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(context == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        try {
            // An old panel is removed before rescheduling. The exception from removing a view that
            // is not attached is ignored.
            if (windowManager != null)
                windowManager.removeView(panelView);
        } catch (Exception e) {
        }

        handler.removeCallbacksAndMessages(null);
        // 13 s plus the 7-second countdown equals the initial 20-second interval.
        handler.postDelayed(showPanelTask, 13 * 1000);

        intervalSeconds = 20;

        // START_STICKY asks the system to restart the service if it is killed.
        return START_STICKY;
    }

    @Override
    int getPermissionTitle() {
        return R.string.v961_permission_force_exit;
    }
}
