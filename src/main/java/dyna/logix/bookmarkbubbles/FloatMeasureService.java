/*
 * Shows two draggable marker windows, red and green, and a floating control panel as system
 * overlay windows, so the user can mark two opposite corners of an area on screen; the distance
 * between the markers and their midpoint are saved to preferences. onStartCommand reads start
 * positions from the intent, adds the three windows (or relays them out if already added), and
 * computes target positions from saved centre and size keys or from screen fractions. It then
 * starts a 1500 ms animation whose updates glide the markers to their targets and slide the panel
 * down. Dragging a marker, or nudging it one pixel with the arrow buttons, moves the selected
 * marker, and each finished move calls saveMeasurement. setMeasureMode turns the "measure_mode"
 * preference on when the windows first appear and off in onDestroy, and resetTimeout stops the
 * service after 120000 ms without interaction.
 */
package dyna.logix.bookmarkbubbles;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.HelpMeasure;
import dyna.logix.bookmarkbubbles.util.LauncherConstants;
import dyna.logix.bookmarkbubbles.util.enableFloat;

public class FloatMeasureService extends Service implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener, View.OnTouchListener {
    //////// Configuration ////////
    int whoAmI;
    /**
     * From the "widget_id" extra; it is passed negated to refreshWidgets, forms part of the
     * preference key suffixes, and its negation is the fallback width and height.
     */
    int widgetId;
    //////// Widget ////////
    private View greenView, redView, floatView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams greenParams, redParams, floatParams;
    /**
     * Positions the markers are first placed at; every animation frame interpolates from these
     * toward the targets.
     */
    int greenStartX, greenStartY;
    int redStartX, redStartY;
    /**
     * Computed and clamped in onStartCommand before the animation starts; they are read only by
     * onAnimationUpdate.
     */
    private int greenTargetX, greenTargetY;
    private int redTargetX, redTargetY;
    /**
     * Side length in pixels of each marker window; half of it converts between a marker's top-left
     * position and its centre.
     */
    int viewSize;
    //////// Animation ////////
    private Point pt = new Point();
    /**
     * One animator for the service's lifetime; listeners are attached once in onCreate, and each
     * start command sets it to run from 0 to 100 again.
     */
    private ValueAnimator animator;
    //////// State ////////
    private boolean serviceStarted;
    /**
     * Defaults to true and is overwritten from the intent; when false, the launcher-safe checkbox
     * is hidden and setMeasureMode may make an extra refresh.
     */
    boolean launcherSafe;
    boolean flower;
    /**
     * Handed to BubbleHelper.showApi26Hint and stopForegroundIfLast, each of which returns the
     * value to keep.
     */
    boolean running;
    public FloatMeasureService() {
        getClass().getSimpleName();
        animator = new ValueAnimator();
        serviceStarted = false;
        launcherSafe = true;
        flower = false;
        running=false;
        name=null;
        // Arrow buttons move the red marker until the green marker receives a touch.
        redSelected=true;
    }

    private SafePrefs prefs;
    private Context context;
    private Handler handler;
    String orientation;
    /**
     * Deadline in epoch milliseconds; the posted timeout only stops the service if the deadline
     * has passed when it fires.
     */
    private long timeoutAt = 0;
    /**
     * Moves the deadline 120000 ms ahead, minus 1 ms, and replaces any pending callback with a new
     * one due in 120000 ms. Because the deadline is just under the delay, the callback stops the
     * service unless another reset moved the deadline in the meantime. It clears every message on
     * the handler, which carries only this timeout.
     */
    private void resetTimeout() {
        timeoutAt = System.currentTimeMillis() + 120000 - 1;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() > timeoutAt)
                    stopSelf();
            }
        }, 120000);
    }

    /**
     * Writes measure_mode, clears rescale and refreshes the affected widgets; it is called with
     * true only when the windows are first added and with false in onDestroy.
     */
    private void setMeasureMode(boolean isMeasure) {
        SafeEditor edit = prefs.edit();
        edit.putBooleanSafe("measure_mode", isMeasure);
        edit.putBooleanSafe("rescale", false);
        edit.apply();
        BubbleHelper.refreshWidgets(context, whoAmI, -widgetId);
        if (!launcherSafe && (whoAmI == 1 || whoAmI == 2))
            BubbleHelper.refreshWidgets(context, 0, -widgetId);
    }

    /**
     * Null unless the start intent carried a "name" extra; it is forwarded to the help screen only
     * when set.
     */
    private Integer name;
    @Override
    public void onCreate() {
        super.onCreate();
        // Saved so the anonymous listeners below can reach the service as a Context.
        context=this;
        prefs = SafePrefs.ofDefault(FloatMeasureService.this);
        handler = new Handler();
        BubbleHelper.applyLanguage(context, prefs);

        animator.addUpdateListener(this);
        animator.addListener(this);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the views are never inflated; onStartCommand checks the same
        // null and stops the service.
        if (windowManager==null) return;
        // With a non-null root, View.inflate attaches the layout to that root and returns the
        // root, so the window added later is this wrapping LinearLayout.
        redView = View.inflate(this, R.layout.measure_red, new LinearLayout(this));
        redView.setOnTouchListener(this);
        greenView = View.inflate(this, R.layout.measure_green, new LinearLayout(this));
        greenView.setOnTouchListener(this);
        floatView = View.inflate(this, R.layout.measure_float, new LinearLayout(this));
        View cancel=floatView.findViewById(R.id.cancel);
        // Cancel refreshes all widgets and stops the service; onDestroy then turns measure mode
        // off and removes the windows.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BubbleHelper.refreshWidgets(context, -1, 0);
                FloatMeasureService.this.stopSelf();
            }
        });
        View help=floatView.findViewById(R.id.help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the measure_help key before the help screen opens, then the overlay
                // shuts down.
                SafeEditor prefsedit = prefs.edit();
                prefsedit.removeKey("measure_help");
                prefsedit.apply();

                Intent intent = new Intent(context, HelpMeasure .class);
                intent.putExtra("widget_id", widgetId);
                intent.putExtra("who_am_i", whoAmI);
                if (name != null) intent.putExtra("name", name);
                intent.putExtra("flower", flower);
                // NEW_TASK is required to start an activity from a service context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                startActivity(intent);

                BubbleHelper.refreshWidgets(context, -1, 0);
                FloatMeasureService.this.stopSelf();
            }
        });
        // This local checkbox hides the launcherSafe field; its checked state comes from the
        // stored preference, not from the intent extra.
        CheckBox launcherSafe = floatView.findViewById(R.id.cbLauncherSafe);
        launcherSafe.setChecked(prefs.getBoolean("launcher_safe", false));
        floatView.findViewById(R.id.cbLauncherSafe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the stored value instead of reading the checkbox, then sets the checkbox
                // to match. The new value is also written as measure_mode, and skipWidgetId is set
                // before all widgets are refreshed.
                boolean isSafe = !prefs.getBoolean("launcher_safe", false);
                SafeEditor prefsedit = prefs.edit();
                prefsedit.putBooleanSafe("launcher_safe", isSafe);
                prefsedit.apply();
                ((CheckBox) view).setChecked(isSafe);

                SafeEditor edit = prefs.edit();
                edit.putBooleanSafe("measure_mode", isSafe);
                edit.apply();
                MyWidgetProvider.skipWidgetId=widgetId;
                BubbleHelper.refreshWidgets(context, -1, 0);
            }
        });

        // Each arrow button shifts the currently selected marker by one pixel in its direction.
        int[] buttons = {R.id.up, R.id.right, R.id.down, R.id.left};
        for (int button : buttons) {
            floatView.findViewById(button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    float dx = 0;
                    float dy = 0;
                    switch (view.getId()) {
                        case R.id.left:
                            dx = -1;
                            break;
                        case R.id.right:
                            dx = 1;
                            break;
                        case R.id.up:
                            dy = -1;
                            break;
                        case R.id.down:
                            dy = 1;
                            break;
                    }
                    // redSelected is set by the most recent ACTION_DOWN on either marker.
                    if (redSelected) {
                        redParams.x += dx;
                        redParams.y += dy;
                        windowManager.updateViewLayout(redView, redParams);
                    } else {
                        greenParams.x += dx;
                        greenParams.y += dy;
                        windowManager.updateViewLayout(greenView, greenParams);
                    }
                    // Every nudge clicks, stores the new measurement and postpones the timeout.
                    BubbleHelper.playSound(context, prefs.getInt("click", 0));
                    saveMeasurement();
                    resetTimeout();
                }
            });
        }
        floatView.setOnTouchListener(this);
    }

    @Override public IBinder onBind(Intent intent) {    return null;  }

    @Override public void onDestroy() {
        animator.removeAllListeners();
        animator.removeAllUpdateListeners();
        animator.cancel();
        try {
            // Pushing the deadline 240000 ms ahead makes any timeout callback that still fires do
            // nothing.
            timeoutAt = System.currentTimeMillis() + 240000;
            handler.removeCallbacksAndMessages(null);
            // Measure mode is switched off before the windows are removed. If any removal throws,
            // for example for a window that was never added, the remaining removals are skipped
            // and the exception is caught.
            setMeasureMode(false);
            windowManager.removeView(floatView);
            windowManager.removeView(redView);
            windowManager.removeView(greenView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        running = BubbleHelper.stopForegroundIfLast(running, this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The hint check runs before the window-manager check, so it happens even when the service
        // stops at once.
        running = BubbleHelper.showApi26Hint(running, this);
        if (windowManager == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        //////// Measure Markers ////////
        windowManager.getDefaultDisplay().getSize(pt);
        // "l" marks landscape and the empty string marks portrait; it becomes part of the
        // preference keys and of the database measure names.
        orientation = pt.x > pt.y ? "l" : "";
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        // restart with the same intent if the orientation changed meanwhile
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    windowManager.getDefaultDisplay().getSize(pt);
                    if (!orientation.equals(pt.x > pt.y ? "l" : ""))
                        SharedUtils.startServiceCompat(context, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
        // Defaults put red at half width and a quarter height, and green at the screen centre; on
        // a 1080x1920 display that is red (540,480) and green (540,960).
        if (intent != null) {
            redStartX = intent.getIntExtra("red_x", pt.x / 2);
            redStartY = intent.getIntExtra("red_y", pt.y / 4);
            greenStartX = intent.getIntExtra("green_x", pt.x / 2);
            greenStartY = intent.getIntExtra("green_y", pt.y / 2);
            launcherSafe = intent.getBooleanExtra("launcher_safe", true);
            flower = intent.getBooleanExtra("flower", false);
            widgetId = intent.getIntExtra("widget_id", 0);
            whoAmI = intent.getIntExtra("who_am_i", -1);
            if (intent.hasExtra("name")) name = intent.getIntExtra("name", 0);
        } else {
            redStartX = pt.x / 2;
            redStartY = pt.y / 4;
            greenStartX = pt.x / 2;
            greenStartY = pt.y / 2;
            widgetId = 0;
            whoAmI = -1;
        }

        if (!launcherSafe)
            floatView.findViewById(R.id.cbLauncherSafe).setVisibility(View.GONE);

        // Both markers are square windows of viewSize. With gravity LEFT|TOP, their x and y are
        // the pixel position of the top-left corner.
        viewSize = getResources().getDimensionPixelSize(R.dimen.measure_size);
        redParams = new WindowManager.LayoutParams(
                viewSize, viewSize, redStartX, redStartY,
                LauncherConstants.buildYearStamp, 0x0A08, PixelFormat.TRANSLUCENT);
        redParams.gravity = Gravity.LEFT | Gravity.TOP;
        greenParams = new WindowManager.LayoutParams(
                viewSize, viewSize, greenStartX, greenStartY,
                LauncherConstants.buildYearStamp, 0x0A08, PixelFormat.TRANSLUCENT);
        greenParams.gravity = Gravity.LEFT | Gravity.TOP;
        // In portrait the panel is 3/4 width by 3/10 height at x = width/8, and in landscape it is
        // 1/3 width by 1/2 height at x = 2/3 width; for example 1080x1920 gives an 810x576 panel
        // at x 135.
        floatParams = new WindowManager.LayoutParams(
                pt.x < pt.y ? pt.x * 3/4 : pt.x / 3,
                pt.x < pt.y ? pt.y * 3 / 10 : pt.y / 2,
                pt.x < pt.y ? pt.x / 8 : pt.x * 4 / 6,
                0, LauncherConstants.buildYearStamp, 0x0A08, PixelFormat.TRANSLUCENT);
        floatParams.gravity = Gravity.LEFT | Gravity.TOP;
        // If adding or updating any window throws, the enableFloat activity is opened, and an
        // error from that launch is ignored.
        try {
            if (!serviceStarted) {
                windowManager.addView(floatView, floatParams);
                windowManager.addView(redView, redParams);
                windowManager.addView(greenView, greenParams);
                serviceStarted = true;

                setMeasureMode(true);
            } else {
                windowManager.updateViewLayout(floatView, floatParams);
                windowManager.updateViewLayout(redView, redParams);
                windowManager.updateViewLayout(greenView, greenParams);
            }
        } catch (Exception e) {
            try {
                startActivity(new Intent(this, enableFloat.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ee) {
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        //////// Red and Green ////////
        int minDimensionPx = Math.min(dm.widthPixels, dm.heightPixels);
        String prefsPostfix = orientation + widgetId;
        String prefsPostfixNew = minDimensionPx + prefsPostfix;
        if (prefs.contains("centerX" + prefsPostfixNew) || prefs.contains("centerX" + prefsPostfix)) {
            int centerX = pt.x / 2;
            int centerY = pt.y / 2;
            if (prefs.contains("centerX" + prefsPostfixNew)) {
                centerX = prefs.getInt("centerX" + prefsPostfixNew, centerX);
                centerY = prefs.getInt("centerY" + prefsPostfixNew, centerY);
            } else {
                SafeEditor editor = prefs.edit();
                centerX = prefs.getInt("centerX" + prefsPostfix, centerX);
                editor.putIntSafe("centerX" + prefsPostfixNew, centerX);
                centerY = prefs.getInt("centerY" + prefsPostfix, centerY);
                editor.putIntSafe("centerY" + prefsPostfixNew, centerY);
                editor.apply();
            }
            // If no stored size exists, -widgetId serves as the width and height given to the
            // database lookup.
            int measuredWidth = -widgetId;
            int measuredHeight = -widgetId;
            try {
                if (prefs.contains("w" + prefsPostfixNew)) {
                    measuredWidth = (int) prefs.getFloat("w" + prefsPostfixNew, measuredWidth);
                    measuredHeight = (int) prefs.getFloat("h" + prefsPostfixNew, measuredHeight);
                } else if (prefs.contains("w" + prefsPostfix)) { // legacy
                    SafeEditor editor = prefs.edit();
                    editor.putFloatSafe("w" + prefsPostfixNew, prefs.getFloat("w" + prefsPostfix, measuredWidth));
                    editor.putFloatSafe("h" + prefsPostfixNew, prefs.getFloat("h" + prefsPostfix, measuredHeight));
                    editor.apply();
                    measuredWidth = (int) prefs.getFloat("w" + prefsPostfix, measuredWidth);
                    measuredHeight = (int) prefs.getFloat("h" + prefsPostfix, measuredHeight);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A positive database measure for this orientation and screen size takes precedence
            // over the stored width and height.
            BookmarkDatabase db = new BookmarkDatabase(context);
            int tw = db.getMeasure("w" + orientation, measuredWidth, minDimensionPx);
            int th = db.getMeasure("h" + orientation, measuredHeight, minDimensionPx);
            db.close();
            measuredWidth = tw > 0 ? tw : measuredWidth;
            measuredHeight = th > 0 ? th : measuredHeight;
            // Red targets the top-right corner and green the bottom-left corner of the measured
            // rectangle, each offset by half a marker. For example, centre (540,960), size 800x400
            // and viewSize 100 give red (890,710) and green (90,1110).
            redTargetX = centerX + measuredWidth / 2 - viewSize / 2;
            redTargetY = centerY - measuredHeight / 2 - viewSize / 2;
            greenTargetX = centerX - measuredWidth / 2 - viewSize / 2;
            greenTargetY = centerY + measuredHeight / 2 - viewSize / 2;
        } else {
            // With no saved centre, the marker centres go to red (3/4 width, 1/4 height) and green
            // (1/4 width, 1/2 height).
            redTargetX = pt.x * 3/4 - viewSize/2;
            redTargetY = pt.y / 4 - viewSize/2;
            greenTargetX = pt.x / 4 - viewSize/2;
            greenTargetY = pt.y / 2 - viewSize/2;
        }
        // A target more than three quarters off the right or bottom edge falls back to a fixed
        // screen fraction. One more than three quarters off the left or top edge is moved to 0.
        if (redTargetX > pt.x - viewSize/4) redTargetX = pt.x *3/4;
        if (redTargetY > pt.y - viewSize/4) redTargetY = pt.y/4;
        if (greenTargetX > pt.x - viewSize/4) greenTargetX = pt.x/4;
        if (greenTargetY > pt.y - viewSize/4) greenTargetY = pt.y/2;
        if (redTargetX < -viewSize*3/4) redTargetX = 0;
        if (redTargetY < -viewSize*3/4) redTargetY = 0;
        if (greenTargetX < -viewSize*3/4) greenTargetX = 0;
        if (greenTargetY < -viewSize*3/4) greenTargetY = 0;
        // Restarting the animator on every start command replays the glide from the start
        // positions just read.
        animator.setIntValues(0, 100);
        animator.setDuration(1500).start();
        resetTimeout();
        // After a sticky restart with a null intent, the else branch above supplies the default
        // positions and widget 0.
        return Service.START_STICKY;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }
    /**
     * Saving when the glide ends makes the stored measurement match the targets, with no touch
     * needed.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        saveMeasurement();
    }
    @Override
    public void onAnimationCancel(Animator animation) {
    }
    @Override
    public void onAnimationRepeat(Animator animation) {
    }
    /**
     * Each frame places each marker at start + (target - start) * fraction. For example, start
     * 540, target 890 and fraction 0.5 give 715.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        windowManager.getDefaultDisplay().getSize(pt);
        redParams.x = redStartX + (int) ((redTargetX - redStartX) * animation.getAnimatedFraction());
        redParams.y = redStartY + (int) ((redTargetY - redStartY) * animation.getAnimatedFraction());
        greenParams.x = greenStartX + (int) ((greenTargetX - greenStartX) * animation.getAnimatedFraction());
        greenParams.y = greenStartY + (int) ((greenTargetY - greenStartY) * animation.getAnimatedFraction());
        // The panel slides down from y 0 to 4/7 of the height. The integer part is computed first,
        // so 1920 gives 1097 at the end.
        floatParams.y = (int) (pt.y * 4/7 * animation.getAnimatedFraction());
        try {
            windowManager.updateViewLayout(redView, redParams);
            windowManager.updateViewLayout(greenView, greenParams);
            windowManager.updateViewLayout(floatView, floatParams);
        } catch (Exception e) {
            // A failed relayout opens the enableFloat screen; no exception from this launch is
            // caught here.
            animation.removeAllListeners();
            animation.cancel();
            startActivity(new Intent(this, enableFloat.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            stopSelf();
        }
    }

    /**
     * Raw pointer position and window position captured at ACTION_DOWN; later events move the
     * window by the pointer's raw delta from these.
     */
    float x, y;
    int startX, startY;
    boolean redSelected;
    /**
     * Raw screen coordinates are used because the touched window moves under the finger, which
     * would shift view-relative coordinates.
     */
    @Override public boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x = e.getRawX();
                y = e.getRawY();
                if (v == redView) {
                    startX = redParams.x;
                    startY = redParams.y;
                    redSelected = true;
                } else if (v == greenView) {
                    startX = greenParams.x;
                    startY = greenParams.y;
                    redSelected = false;
                } else {
                    // Touching the panel leaves redSelected unchanged, so the arrows keep acting
                    // on the last marker touched.
                    startX = floatParams.x;
                    startY = floatParams.y;
                }
                resetTimeout();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                try {
                    if (v == redView) {
                        redParams.x = startX + (int) (e.getRawX() - x);
                        redParams.y = startY + (int) (e.getRawY() - y);
                        windowManager.updateViewLayout(redView, redParams);
                    } else if (v == greenView) {
                        greenParams.x = startX + (int) (e.getRawX() - x);
                        greenParams.y = startY + (int) (e.getRawY() - y);
                        windowManager.updateViewLayout(greenView, greenParams);
                    } else {
                        floatParams.x = startX + (int) (e.getRawX() - x);
                        floatParams.y = startY + (int) (e.getRawY() - y);
                        windowManager.updateViewLayout(floatView, floatParams);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Only releasing a marker saves and resets the timeout; moving the panel does not
                // change the measurement.
                if (e.getAction() == MotionEvent.ACTION_UP && v != floatView) {
                    saveMeasurement();
                    resetTimeout();
                }
                return true;
        }
        return false;
    }

    /**
     * W and H are the gaps between the markers' top-left corners, which equal the gaps between
     * their centres because both markers are viewSize. X and Y are the average of the two centres.
     * With red (890,710), green (90,1110) and viewSize 100, this stores 800, 400, 540 and 960,
     * which matches the centre and size used to place the targets.
     */
    void saveMeasurement() {
        SafeEditor prefsedit =prefs.edit();
        prefsedit.putIntSafe("measured_W", Math.abs(redParams.x - greenParams.x));
        prefsedit.putIntSafe("measured_H", Math.abs(redParams.y - greenParams.y));
        prefsedit.putIntSafe("measured_X", (redParams.x + greenParams.x + viewSize) / 2);
        prefsedit.putIntSafe("measured_Y", (redParams.y + greenParams.y + viewSize) / 2);
        // for_animation is true only when the service is neither launcher-safe nor in flower mode.
        prefsedit.putBooleanSafe("for_animation", !launcherSafe && !flower);
        prefsedit.apply();
    }
}
