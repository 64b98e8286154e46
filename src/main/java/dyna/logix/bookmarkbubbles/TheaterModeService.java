/*
 * Covers the whole screen with an overlay window while theater mode runs, optionally dimmed, until
 * the user leaves it. onCreate builds the view and wires a double-tap listener that shows how to
 * exit. When altExitEnabled is set, it also wires a long-press listener that stops the service.
 * The two listeners share lastLongPressTime, so a long press only exits within 4 s after the hint
 * toast. onDestroy removes the window and clears running, and onStartCommand stops the service
 * when onCreate never reached the window manager.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;

public class TheaterModeService extends BaseOverlayService {

    private View overlayView;
    private Point screenSize = new Point();
    /**
     * Time the exit hint was last shown; the long-press listener reads it but never writes it.
     */
    private long lastLongPressTime;
    /**
     * Time of the previous tap, compared with the next tap to detect a double tap.
     */
    private long lastTapTime = 0;
    private WindowManager.LayoutParams layoutParams;
    Context context;
    // Whether the overlay is currently running.
    public static boolean running;

    // Whether a long press on the overlay exits theater mode; read from prefs when not yet set.
    static public boolean altExitEnabled;

    // 1 dims the overlay by cf_dim_level; any other value leaves it transparent.
    public static int dimMode;

    // Picks the hint for the first button slot whose state (& 0xfd) is 1,
    // falling back to the generic alt_exit_theater hint.
    public static int exitHintResId(SafePrefs prefs) {
        // Slot i=0 is checked across all three kinds (i, i+6, i+8) before i=1; the mask ignores
        // bit 1, so stored values 1 and 3 both match.
        for (int i = 0; i < 2; i++) {
            if ((AppSettings.getCustomFunction(DraWearService.ambientMode3, prefs, i) & 0xfd) == 1)
                return R.string.long_function;
            if ((AppSettings.getCustomFunction(DraWearService.ambientMode3, prefs, i + 6) & 0xfd) == 1)
                return R.string.press_button2;
            if ((AppSettings.getCustomFunction(DraWearService.ambientMode3, prefs, i + 8) & 0xfd) == 1)
                return R.string.press_button3;
        }
        return R.string.alt_exit_theater;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (!hasOverlayPermission())
            return;
        context = getApplicationContext();
        final SafePrefs prefs = SafePrefs.ofDefault(context);
        // A true value set before the service starts is kept; only false falls back to the pref,
        // which defaults to true.
        if (!altExitEnabled)
            altExitEnabled = prefs.getBoolean("alt_exit_theater", true);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // getRealSize reports the full physical display, so the overlay window built below spans
        // the whole screen.
        windowManager.getDefaultDisplay().getRealSize(screenSize);

        overlayView = View.inflate(context, R.layout.blank, new LinearLayout(context));
        View bgView = overlayView.findViewById(R.id.background);
        // cf_dim_level lands in the alpha byte of an otherwise black color: the default 127 gives
        // 0x7F000000, a roughly half-opaque black.
        bgView.setBackgroundColor(dimMode == 1
                ? (prefs.getInt("cf_dim_level", 127) << 24)
                : 0);
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long ts = System.currentTimeMillis();
                // Two taps under 700 ms apart count as a double tap; the 3000 ms check keeps a
                // quick third tap from showing the hint again. Example: taps at 0 and 500 ms show
                // the hint and stamp 500.
                if ((ts - lastTapTime) < 700 && (ts - lastLongPressTime) > 3000) {
                    // A double tap shows how to leave theater mode.
                    LongPress.showToast(context, getString(exitHintResId(prefs)) +
                            (altExitEnabled ? "\n…" + getString(R.string.hold_screen) : ""), R.drawable.unlock_amb);
                    lastLongPressTime = ts;
                }
                lastTapTime = ts;
            }
        });
        if (altExitEnabled)
            overlayView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    long ts = System.currentTimeMillis();
                    // Exits only if the hint appeared under 4000 ms ago: with the hint at 500 ms,
                    // a long press at 2000 ms stops the service, while one at 5000 ms does nothing
                    // but is still consumed by returning true.
                    if ((ts - lastLongPressTime) < 4000) {
                        LongPress.showToast(context, "", R.drawable.unlock);
                        stopSelf();
                    }
                    return true;
                }
            });

        layoutParams = new WindowManager.LayoutParams(screenSize.x, screenSize.y, 0, 0, DraWearService.overlayWindowType,
                2568, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        try {
            // If the window cannot be added, the user is sent to the permission screen and the
            // service ends.
            windowManager.addView(overlayView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
            startActivity(new Intent(getApplicationContext(), BegForPermission.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            stopSelf();
        }
        prefs.getInt("cf_double_long2", 0);

        running = true;
    }

    @Override
    public void onDestroy() {
        running = false;
        // removeView throws if the view was never added, as when addView failed in onCreate; the
        // exception is caught so super.onDestroy still runs.
        try {
            if (windowManager != null)
                windowManager.removeView(overlayView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onCreate assigns windowManager only after the overlay permission check passes, so null
        // here means there is no overlay and the service stops without restart; otherwise
        // START_STICKY asks the system to recreate it if killed.
        if (windowManager == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    int getPermissionTitle() {

        return R.string.v961_permission_theater_mode;
    }

}
