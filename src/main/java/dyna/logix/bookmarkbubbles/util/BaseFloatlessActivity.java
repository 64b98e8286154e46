package dyna.logix.bookmarkbubbles.util;

import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import dyna.logix.bookmarkbubbles.shared.SafePrefs;

/**
 * Base of the full-screen panels that play over the launcher (the bubble launch animation):
 * started as a service, it lays one transparent full-screen container over the screen, on which the
 * subclass adds its views, and drives them with one ValueAnimator. finish() takes the container
 * away and stops the service; when the container cannot be shown, fallbackFinish() ends at once.
 */
public abstract class BaseFloatlessActivity extends Service implements ValueAnimator.AnimatorUpdateListener {

    protected final ValueAnimator animator = new ValueAnimator();
    protected DisplayMetrics displayMetrics;
    protected Point screenSize = new Point();
    protected FrameLayout container;
    protected Context context;
    protected SafePrefs settings;
    private WindowManager windowManager;
    private boolean shown = false;
    private boolean foreground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        settings = SafePrefs.ofDefault(this);
        displayMetrics = getResources().getDisplayMetrics();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (windowManager != null)
            windowManager.getDefaultDisplay().getRealSize(screenSize);
        else
            screenSize.set(displayMetrics.widthPixels, displayMetrics.heightPixels);
        container = new FrameLayout(this);
        animator.addUpdateListener(this);
        foreground = BubbleHelper.showApi26Hint(foreground, this);
        try {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(screenSize.x, screenSize.y, 0, 0,
                    LauncherConstants.buildYearStamp, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.LEFT | Gravity.TOP;
            windowManager.addView(container, params);
            shown = true;
        } catch (Exception e) {
            // Without the overlay permission nothing can be shown; onStartCommand then ends.
            e.printStackTrace();
        }
    }

    @Override
    public abstract int onStartCommand(Intent intent, int flags, int startId);

    /**
     * Hook for subclasses, called when the panel goes away.
     */
    protected void onPause() {
    }

    /**
     * Ends without showing anything, used when the request cannot be played.
     */
    protected void fallbackFinish() {
        finish();
    }

    public void finish() {
        animator.cancel();
        onPause();
        if (shown) {
            try {
                windowManager.removeView(container);
            } catch (Exception e) {
                e.printStackTrace();
            }
            shown = false;
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (shown)
            finish();
        foreground = BubbleHelper.stopForegroundIfLast(foreground, this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
