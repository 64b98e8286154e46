/*
 * Shows an overlay with a red and a green handle and a floating control panel, so the user can
 * mark out a rectangle whose size and centre are written to settings. handleStart reads start
 * positions and flags from the intent, works out target positions from stored centre and size
 * values (BubbleDb sizes take priority when positive), and then adds or relays out the three
 * views. It then runs the animator, whose updates slide the handles to their targets and the panel
 * downwards. Dragging in onTouch, the arrow buttons and the end of the animation all call
 * saveMeasurements, while touches and nudges restart a two-minute auto-close timer. panelView,
 * created in initViews, must exist before handleStart runs, and onDestroy switches measure mode
 * off again.
 */
package dyna.logix.bookmarkbubbles;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import dyna.logix.bookmarkbubbles.util.BaseFloatlessActivity;
import dyna.logix.bookmarkbubbles.util.HelpMeasure;
import dyna.logix.bookmarkbubbles.util.WidgetUpdater;
import dyna.logix.bookmarkbubbles.util.enableFloat;

public class FloatlessMeasureActivity extends BaseFloatlessActivity
        implements Animator.AnimatorListener, View.OnTouchListener {

    /**
     * Raw screen coordinates of the last ACTION_DOWN; each move offsets the dragged view by the
     * distance from this point.
     */
    float touchDownX, touchDownY;
    /**
     * Margins of the touched view at ACTION_DOWN, so a drag is always relative to where the view
     * started rather than accumulating small deltas.
     */
    int dragStartX, dragStartY;
    /**
     * Positions the animation starts from, taken from intent extras or screen-based defaults in
     * handleStart.
     */
    int redStartX, redStartY, greenStartX, greenStartY;
    /**
     * Side length in pixels of both square handles, read from R.dimen.measure_size; it is used to
     * turn margins into handle centres.
     */
    int handleSize;
    int widgetId;
    int whoAmI;
    /**
     * Deadline checked by the delayed close runnable; moving it later makes an already posted
     * runnable do nothing.
     */
    private long timeoutAt = 0;
    /**
     * Stays null unless the start intent carries a "name" extra, and is only forwarded to the help
     * screen.
     */
    private Integer nameId = null;
    /**
     * "l" in landscape, empty in portrait; it is part of every settings key read in handleStart,
     * so each orientation keeps its own values.
     */
    String orientationTag;

    // closes the overlay after two minutes without interaction
    private void resetAutoClose() {
        // The deadline is one millisecond short of the delay, so a runnable that fires exactly on
        // time still passes the strict greater-than test.
        timeoutAt = System.currentTimeMillis() + 2 * 60 * 1000 - 1;
        // Clearing every pending message on the handler leaves only the newest timer, so each call
        // truly restarts the two-minute countdown.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() > timeoutAt) {
                    closeOverlay();
                }
            }
        }, 2 * 60 * 1000);
    }

    /**
     * Switches measure mode on or off in settings and in the static MyWidgetProvider ids, then
     * asks WidgetUpdater to redraw the widgets with the negated widget id.
     */
    private void setMeasuring(boolean on) {
        settings.edit().putBoolean("measure_mode", on)
                .putBoolean("rescale", false)
                .putInt("wedit", widgetId)
                .apply();
        // Math.abs keeps the stored id non-negative, and -1 marks that no widget is being
        // measured.
        MyWidgetProvider.measureWidgetId = on ? Math.abs(widgetId) : -1;
        if (!on)
            WidgetUpdater.restoreWidgets(context, settings);
        // Only when measuring stops are the widgets restored first, before this redraw.
        WidgetUpdater.updateWidgets(context, whoAmI, -widgetId);
        // For whoAmI values 1 and 2 with launcher-safe mode off, a second update is sent with 0 as
        // the first argument.
        if (!launcherSafe && (whoAmI == 1 || whoAmI == 2)) {
            WidgetUpdater.updateWidgets(context, 0, -widgetId);
        }

    }

    private View redView, greenView, panelView;
    private FrameLayout.LayoutParams redParams, greenParams, panelParams;
    private int targetRedX, targetRedY;
    private int targetGreenX, targetGreenY;

    /**
     * Interpolates linearly between start and target on each frame; getAnimatedFraction runs from
     * 0 to 1 whatever int values the animator holds. For example, with redStartX 540 and
     * targetRedX 710, a fraction of 0.5 gives 540 + 85 = 625.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        redParams.leftMargin = redStartX + (int) ((targetRedX - redStartX) * animation.getAnimatedFraction());
        redParams.topMargin = redStartY + (int) ((targetRedY - redStartY) * animation.getAnimatedFraction());

        greenParams.leftMargin = greenStartX + (int) ((targetGreenX - greenStartX) * animation.getAnimatedFraction());
        greenParams.topMargin = greenStartY + (int) ((targetGreenY - greenStartY) * animation.getAnimatedFraction());

        // The panel moves from the top down to four sevenths of the screen height, for example
        // 1097 pixels on a 1920-pixel screen.
        int pScreen = displayMetrics.heightPixels * 4 / 7;
        panelParams.topMargin = (int) (pScreen * animation.getAnimatedFraction());

        try {
            windowManager.updateViewLayout(redView, redParams);
            windowManager.updateViewLayout(greenView, greenParams);
            windowManager.updateViewLayout(panelView, panelParams);
        } catch (Exception e) {
            // If any layout update fails, the enableFloat activity is started in a new task.
            startActivity(new Intent(this, enableFloat.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }


    }

    @Override
    public void initViews() {
        // Runs first so that the base class has set up animator and windowManager before listeners
        // are attached to them.
        super.initViews();

        animator.addListener(this);
        // windowManager itself receives touches as well; onTouch tells it apart from the handles
        // and the panel by reference.
        windowManager.setOnTouchListener(this);

        // View.inflate attaches the layout to the new LinearLayout and returns that LinearLayout,
        // so each field holds the wrapper that is later added and moved.
        redView = View.inflate(this, R.layout.measure_red, new LinearLayout(this));
        redView.setOnTouchListener(this);
        greenView = View.inflate(this, R.layout.measure_green, new LinearLayout(this));
        greenView.setOnTouchListener(this);

        panelView = View.inflate(this, R.layout.measure_float, new LinearLayout(this));

        panelView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel redraws the widgets with -1 and 0 and closes without saving a
                // confirmation.
                WidgetUpdater.updateWidgets(FloatlessMeasureActivity.this.context, -1, 0);
                closeOverlay();
            }
        });
        panelView.findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing "measure_help" before opening HelpMeasure lets the help be shown again;
                // the widget id, whoAmI, optional name and flower flag are passed on so help has
                // the same context.
                settings.edit().remove("measure_help").apply();
                Intent helpIntent = new Intent(context, HelpMeasure.class);
                helpIntent.putExtra("widget_id", widgetId);
                helpIntent.putExtra("who_am_i", whoAmI);
                if (nameId != null)
                    helpIntent.putExtra("name", nameId);
                helpIntent.putExtra("flower", flower);
                helpIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                startActivity(helpIntent);
                WidgetUpdater.updateWidgets(FloatlessMeasureActivity.this.context, -1, 0);
                closeOverlay();
            }
        });


        CheckBox cbLSafe = (CheckBox) panelView.findViewById(R.id.cbLauncherSafe);
        cbLSafe.setChecked(
                settings.getBoolean("launcher_safe", false));
        panelView.findViewById(R.id.cbLauncherSafe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the inverse of the stored preference rather than the checkbox's
                // own state, and the checkbox is then forced to match, so the stored preference
                // decides what is shown.
                boolean on = !settings.getBoolean("launcher_safe", false);
                settings.edit().putBoolean("launcher_safe", on).apply();
                ((CheckBox) v).setChecked(on);
                // measure_mode and the static ids follow the launcher-safe choice, which makes
                // this toggle work like setMeasuring without writing rescale or wedit.
                settings.edit().putBoolean("measure_mode", on).apply();
                MyWidgetProvider.measureWidgetId = on ? Math.abs(widgetId) : -1;
                MyWidgetProvider.lastEditedWidgetId = widgetId;
                WidgetUpdater.updateWidgets(FloatlessMeasureActivity.this.context, -1, 0);
            }
        });

        // arrow buttons nudge the last dragged handle by one pixel
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The float deltas are added to int margins; the compound assignment narrows them
                // back, so each press moves exactly one pixel.
                float dx = 0, dy = 0;
                switch (v.getId()) {
                    case R.id.up:
                        dx = 0;
                        dy = -1;
                        break;
                    case R.id.right:
                        dx = 1;
                        dy = 0;
                        break;
                    case R.id.down:
                        dx = 0;
                        dy = 1;
                        break;
                    case R.id.left:
                        dx = -1;
                        dy = 0;
                        break;
                }
                // draggingRed starts true, so before any handle has been touched the arrows move
                // the red handle; panel drags leave the choice unchanged.
                if (draggingRed) {
                    redParams.leftMargin += dx;
                    redParams.topMargin += dy;
                    windowManager.updateViewLayout(redView, redParams);
                } else {
                    greenParams.leftMargin += dx;
                    greenParams.topMargin += dy;
                    windowManager.updateViewLayout(greenView, greenParams);
                }

                WidgetUpdater.playClick(context, settings.getInt("click", 0));
                // Each nudge saves the new rectangle straight away and restarts the auto-close
                // timer.
                saveMeasurements();
                resetAutoClose();

            }
        };

        int[] buttons = {
                R.id.up,
                R.id.right,
                R.id.down,
                R.id.left
        };
        for (int buttonId : buttons)
            panelView.findViewById(buttonId).setOnClickListener(l);


        // Touches on the panel fall into the last branch of onTouch, which drags the panel itself.
        panelView.setOnTouchListener(this);
    }

    /**
     * launcherSafe and flower keep these defaults when handleStart gets a null intent.
     */
    boolean launcherSafe = true, flower = false;
    boolean draggingRed = true;

    @Override
    public int handleStart(Intent intent, int flags, int startId) {
        // Records the orientation at start; one second later the runnable below compares it with
        // fresh display metrics and calls recreate if the two differ.
        orientationTag = displayMetrics.widthPixels > displayMetrics.heightPixels ? "l" : "";
        // recreate if the orientation changed meanwhile
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    displayMetrics = getResources().getDisplayMetrics();
                    if (!orientationTag.equals(displayMetrics.widthPixels > displayMetrics.heightPixels ? "l" : ""))
                        recreate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
        if (intent != null) {
            // Defaults put the red handle at half the width and a quarter of the height and the
            // green one at half the width and half the height.
            redStartX = intent.getIntExtra("red_x", displayMetrics.widthPixels / 2);
            redStartY = intent.getIntExtra("red_y", displayMetrics.heightPixels / 4);
            greenStartX = intent.getIntExtra("green_x", displayMetrics.widthPixels / 2);
            greenStartY = intent.getIntExtra("green_y", displayMetrics.heightPixels / 2);
            launcherSafe = intent.getBooleanExtra("launcher_safe", true);
            flower = intent.getBooleanExtra("flower", false);
            widgetId = intent.getIntExtra("widget_id", 0);
            whoAmI = intent.getIntExtra("who_am_i", -1);
            if (intent.hasExtra("name"))
                nameId = intent.getIntExtra("name", 0);
        } else {
            redStartX = displayMetrics.widthPixels / 2;
            redStartY = displayMetrics.heightPixels / 4;
            greenStartX = displayMetrics.widthPixels / 2;
            greenStartY = displayMetrics.heightPixels / 2;
            widgetId = 0;
            whoAmI = -1;
        }
        // Without launcher-safe mode the checkbox is hidden, so the toggle can only be used when
        // the intent allowed it.
        if (!launcherSafe) {
            panelView.findViewById(R.id.cbLauncherSafe).setVisibility(View.GONE);
        }

        handleSize = getResources().getDimensionPixelSize(R.dimen.measure_size);

        redParams = new FrameLayout.LayoutParams(handleSize, handleSize);
        redParams.gravity = Gravity.TOP | Gravity.LEFT;
        redParams.topMargin = redStartY;
        redParams.leftMargin = redStartX;

        greenParams = new FrameLayout.LayoutParams(handleSize, handleSize);
        greenParams.gravity = Gravity.TOP | Gravity.LEFT;
        greenParams.topMargin = greenStartY;
        greenParams.leftMargin = greenStartX;

        // The panel is at most 320 by 220 density units, with density cast to int first, so 2.625
        // counts as 2. Example: 1080x1920 at density 3 gives a width of min(960, 810) = 810, a
        // height of min(660, 576) = 576 and a left margin of 135.
        panelParams = new FrameLayout.LayoutParams(
                Math.min(320 * (int) displayMetrics.density,
                        displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.widthPixels * 3 / 4 : displayMetrics.widthPixels / 3),
                Math.min(220 * (int) displayMetrics.density,
                        displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.heightPixels * 3 / 10 : displayMetrics.heightPixels / 2));
        panelParams.gravity = Gravity.TOP | Gravity.LEFT;
        panelParams.topMargin = 0;
        panelParams.leftMargin = displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.widthPixels / 8 : displayMetrics.widthPixels * 4 / 6;

        try {
            // The views are added to windowManager only once; later starts just reapply the new
            // params, and measure mode is switched on only on the first add.
            if (!viewsAdded) {
                windowManager.addView(panelView, panelParams);
                windowManager.addView(redView, redParams);
                windowManager.addView(greenView, greenParams);
                viewsAdded = true;
                setMeasuring(true);
            } else {
                windowManager.updateViewLayout(panelView, panelParams);
                windowManager.updateViewLayout(redView, redParams);
                windowManager.updateViewLayout(greenView, greenParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keys combine the smaller screen side, the orientation tag and the widget id, for example
        // "centerX108042" in portrait or "centerX1080l42" in landscape on a 1080-pixel-wide screen
        // for widget 42.
        int min = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        String tag = orientationTag + widgetId;
        if (settings.contains("centerX" + min + tag) ||
                settings.contains("centerX" + tag)) {
            int halfW = displayMetrics.widthPixels / 2;
            int halfH = displayMetrics.heightPixels / 2;
            int centerX, centerY;

            if (settings.contains("centerX" + min + tag)) {
                centerX = settings.getInt("centerX" + min + tag, halfW);
                centerY = settings.getInt("centerY" + min + tag, halfH);
            } else {
                // copy values stored without the screen size into the size-specific keys
                centerX = settings.getInt("centerX" + tag, halfW);
                centerY = settings.getInt("centerY" + tag, halfH);
                settings.edit()
                        .putInt("centerX" + min + tag, centerX)
                        .putInt("centerY" + min + tag, centerY)
                        .apply();
            }
            // Before any stored size is found, width and height both default to the negated widget
            // id.
            int w = -widgetId;
            int h = -widgetId;
            try {
                if (settings.contains("w" + min + tag)) {
                    w = (int) settings.getFloat("w" + min + tag, w);
                    h = (int) settings.getFloat("h" + min + tag, h);
                } else if (settings.contains("w" + tag)) {
                    // Legacy keys without the screen size are copied to the size-specific keys for
                    // the next start, and used for this one too.
                    settings.edit()
                            .putFloat("w" + min + tag, settings.getFloat("w" + tag, w))
                            .putFloat("h" + min + tag, settings.getFloat("h" + tag, h))
                            .apply();
                    w = (int) settings.getFloat("w" + tag, w);
                    h = (int) settings.getFloat("h" + tag, h);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            BubbleDb bubbleDb = new BubbleDb(context);

            // BubbleDb sizes replace the stored ones only when they are positive.
            int X = bubbleDb.getSize("w" + orientationTag, w, min);
            int Y = bubbleDb.getSize("h" + orientationTag, h, min);
            w = X > 0 ? X : w;
            h = Y > 0 ? Y : h;
            bubbleDb.close();

            // Red goes to the top-right corner and green to the bottom-left corner of a w by h
            // rectangle around the centre, each shifted by half a handle so that the handle's
            // middle sits on the corner. Example: centre (540,960), 400x300, handle 60 gives red
            // (710,780) and green (310,1080).
            targetRedX = centerX + w / 2 - handleSize / 2;
            targetRedY = centerY - h / 2 - handleSize / 2;
            targetGreenX = centerX - w / 2 - handleSize / 2;
            targetGreenY = centerY + h / 2 - handleSize / 2;
        } else {
            targetRedX = displayMetrics.widthPixels * 3 / 4 - handleSize / 2;
            targetRedY = displayMetrics.heightPixels / 4 - handleSize / 2;
            targetGreenX = displayMetrics.widthPixels / 4 - handleSize / 2;
            targetGreenY = displayMetrics.heightPixels / 2 - handleSize / 2;
        }
        // A target past the right or bottom edge (less a quarter handle) falls back to its default
        // screen fraction, and one more than three quarters of a handle off the left or top is set
        // to 0, so some of each handle stays visible.
        if (targetRedX > displayMetrics.widthPixels - handleSize/4)
            targetRedX = displayMetrics.widthPixels * 3 / 4 ;
        if (targetRedY > displayMetrics.heightPixels - handleSize/4)
            targetRedY = displayMetrics.heightPixels / 4;
        if (targetGreenX > displayMetrics.widthPixels - handleSize/4)
            targetGreenX = displayMetrics.widthPixels / 4;
        if (targetGreenY > displayMetrics.heightPixels - handleSize/4)
            targetGreenY = displayMetrics.heightPixels / 2;

        if (targetRedX < -3*handleSize/4) targetRedX = 0;
        if (targetRedY < -3*handleSize/4) targetRedY = 0;
        if (targetGreenX < -3*handleSize/4) targetGreenX = 0;
        if (targetGreenY < -3*handleSize/4) targetGreenY = 0;

        animator.setIntValues(0, 100);
        // Starts the 1.5-second slide; onAnimationEnd then saves the final positions, so a
        // measurement exists even if the user never touches anything.
        animator.setDuration(1500).start();
        resetAutoClose();
        return START_STICKY;
    }

    /**
     * Width and height are the distances between the handles' margins, and the centre is the
     * midpoint of the two handle centres, (a + b + handleSize) / 2. With the example above this
     * gives 400, 300, 540 and 960, which matches the centre and size the targets were built from.
     */
    void saveMeasurements() {
        settings.edit()
                .putInt("measured_W", Math.abs(redParams.leftMargin - greenParams.leftMargin))
                .putInt("measured_H", Math.abs(redParams.topMargin - greenParams.topMargin))
                .putInt("measured_X", (redParams.leftMargin + greenParams.leftMargin + handleSize) / 2)
                .putInt("measured_Y", (redParams.topMargin + greenParams.topMargin + handleSize) / 2)
                .putBoolean("for_animation", !launcherSafe && !flower)

                .apply();

    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        saveMeasurements();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }


    @Override
    public void onDestroy() {
        try {
            // Pushing the deadline four minutes ahead makes any pending auto-close runnable skip
            // closeOverlay while the activity is being destroyed.
            timeoutAt = System.currentTimeMillis() + 4 * 60 * 1000;
            setMeasuring(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every branch that handles an action returns true to consume the event; other actions
        // return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                if (v == redView) {
                    dragStartX = redParams.leftMargin;
                    dragStartY = redParams.topMargin;
                    draggingRed = true;
                } else if (v == windowManager) {
                    // a tap near the centre between both handles confirms the measurement
                    int winX = (greenParams.leftMargin + redParams.leftMargin + handleSize) / 2;
                    int winY = (greenParams.topMargin + redParams.topMargin + handleSize) / 2;
                    if ((touchDownX - winX) * (touchDownX - winX) +
                            (touchDownY - winY) * (touchDownY - winY) <
                            50 * displayMetrics.density * 50 * displayMetrics.density) {
                        Intent click = new Intent(context, MyWidgetProvider.class);
                        click.setAction("editok<>" + widgetId + "<>" + widgetId);
                        click.putExtra("myid", widgetId);
                        click.putExtra("widgetId", widgetId);
                        click.putExtra("remotecheck", true);
                        sendBroadcast(click);
                        finish();
                        return true;
                    }

                } else if (v == greenView) {
                    dragStartX = greenParams.leftMargin;
                    dragStartY = greenParams.topMargin;
                    draggingRed = false;
                } else {
                    // Any other view is the panel, so its margins become the drag start.
                    dragStartX = panelParams.leftMargin;
                    dragStartY = panelParams.topMargin;
                }
                resetAutoClose();
                return true;
            // ACTION_DOWN + 1 equals MotionEvent.ACTION_UP, so the final position of a drag goes
            // through the same move code before it is saved.
            case MotionEvent.ACTION_DOWN + 1:
            case MotionEvent.ACTION_MOVE:
                try {
                    if (v == redView) {
                        redParams.leftMargin = dragStartX + (int) (event.getRawX() - touchDownX);
                        redParams.topMargin = dragStartY + (int) (event.getRawY() - touchDownY);
                        windowManager.updateViewLayout(redView, redParams);
                    } else if (v == windowManager) {
                        // Moves on windowManager are consumed but move nothing, and its ACTION_UP
                        // returns here before the save below.
                        return true;
                    } else if (v == greenView) {
                        greenParams.leftMargin = dragStartX + (int) (event.getRawX() - touchDownX);
                        greenParams.topMargin = dragStartY + (int) (event.getRawY() - touchDownY);
                        windowManager.updateViewLayout(greenView, greenParams);
                    } else {
                        panelParams.leftMargin = dragStartX + (int) (event.getRawX() - touchDownX);
                        panelParams.topMargin = dragStartY + (int) (event.getRawY() - touchDownY);
                        windowManager.updateViewLayout(panelView, panelParams);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN + 1) {
                    // Only handle drags are saved and restart the timer; moving the panel does
                    // neither.
                    if (v != panelView) {
                        saveMeasurements();
                        resetAutoClose();
                    }
                }
                return true;
        }
        return false;
    }
}
