/*
 * Plays a looping, animated help demo on a FrameLayout overlay and, on pause, stores a preference
 * and may start FloatMeasureService. One second after onCreate it reads the ok target's window
 * position, adds bubble, arrow and hand image views, and starts runDemo. runDemo posts a fixed
 * timeline of moves and button presses on one shared Handler and posts itself again at the end, so
 * the demo repeats until onDestroy clears the handler. Most positions are midpoints between a
 * target view and okLocation, so okLocation must be filled before any placement runs.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import dyna.logix.bookmarkbubbles.BubbleCloudActivity;
import dyna.logix.bookmarkbubbles.FloatMeasureService;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;

public class HelpMeasure extends BubbleCloudActivity
{
    private FrameLayout frameLayout;
    private ImageView greenTarget;
    private ImageView redTarget;
    private ImageView okTarget;

    private ImageView greenBubble;
    private ImageView redBubble;
    private ImageView hand;
    private ImageView arrowDown;
    private Handler handler;
    private DisplayMetrics displayMetrics;
    private int accentColor;

    // x y coordinates for ok target
    int[] okLocation = new int[2];

    /**
     * Puts the bubble's left edge half a bubble width right of the target and its bottom on the
     * target's top; e.g. target at (100,400) with a 60x60 bubble gives (130,340).
     */
    private void animateBubbleAbove(ImageView bubble, ImageView target)
    {
        // x y coordinates for target
        int[] location = new int[2];
        target.getLocationInWindow(location);

        // top left of bubble
        bubble.animate().setDuration(1000).x((location[0] + (bubble.getWidth()/2))).y(location[1] - bubble.getHeight()).start();
        // The hand trails the bubble by half the ok target's width on both axes, so it appears to
        // be dragging it.
        hand.animate().setDuration(1000).x((location[0] + (bubble.getWidth()/2) + (okTarget.getWidth() / 2))).y((location[1] - bubble.getHeight() + okTarget.getWidth()/2)).start();
    }

    /**
     * Bubble lands left of the target and slightly lower; e.g. target (100,400), 60 px bubble
     * gives (100-30-18, 412) = (52,412).
     */
    private void animateBubbleBelow(ImageView bubble, ImageView target)
    {
        // x y coordinates for target
        int[] location = new int[2];
        target.getLocationInWindow(location);

        // top left of bubble
        bubble.animate().setDuration(1000).x((location[0] - bubble.getWidth()/2 - 18)).y(location[1] + 12).start();
        hand.animate().setDuration(1000).x((location[0] - bubble.getWidth()/2 + (okTarget.getWidth() / 2) - 18)).y((location[1] + okTarget.getWidth()/2 + 12)).start();
    }

    /**
     * Schedules one button press starting at otherDelay + offset*500 ms. The hand lifts up-left by
     * 20 px, the button is tinted 150 ms later, and at 350 ms the tint clears, the hand returns
     * and the green bubble moves by (dx,dy). Each press ends within 500 ms, so successive offsets
     * do not overlap. viewButton must be an ImageView for the tint casts.
     */
    private void flashHighlight(int otherDelay, int offset, final View viewButton,  final int dx, final int dy)
    {
        handler.postDelayed(new Runnable() { @Override public void run() { hand.animate().setDuration(150).yBy(-20).xBy(-20).start(); }}, otherDelay + (offset * 500));
        handler.postDelayed(new Runnable() { @Override public void run() { ((ImageView)viewButton).setColorFilter(accentColor); }}, otherDelay + 150 + (offset * 500));
        handler.postDelayed(new Runnable() { @Override public void run() { ((ImageView)viewButton).clearColorFilter(); hand.animate().setDuration(150).yBy(20).xBy(20).start(); greenBubble.animate().setDuration(100).xBy(dx).yBy(dy).start();}}, otherDelay + 350 + (offset * 500));
    }

    /**
     * Every step is posted at once, with delays measured from this call.
     */
    private void runDemo()
    {
        //1 place bubbles and hand
        placeView(greenBubble, greenTarget, 0);
        placeView(redBubble, redTarget, 0);
        // A positive offset makes the hand slide in from the right edge instead of appearing in
        // place.
        placeView(hand, redTarget, okTarget.getWidth());

        //2 time passes
        handler.postDelayed(new Runnable() { @Override public void run() {
            //3 move red bubble
            animateBubbleAbove(redBubble, redTarget);
        }}, 3000);

        //4 time passes
        handler.postDelayed(new Runnable() { @Override public void run() {
            //5 move hand toward green target
            moveHandToCenter(greenTarget);
        }}, 4500);

        handler.postDelayed(new Runnable() { @Override public void run() {
            //6 move green bubble
            animateBubbleBelow(greenBubble, greenTarget);
        }}, 6000);

        //7 time passes
        handler.postDelayed(new Runnable() { @Override public void run() {
            //8 move hand to button
            moveHandTo(findViewById(R.id.up));
        }}, 7500);

        // Six presses at 9000 to 11500 ms, each nudging the green bubble 2 px up, 12 px in total.
        for(int i=0; i<6; ++i) {
            //9 time passes and press button
            flashHighlight(9000, i, findViewById(R.id.up), 0, -2);
        }

        handler.postDelayed(new Runnable() { @Override public void run() {
            //10 move hand to button
            moveHandTo(findViewById(R.id.right));
        }}, 12500);

        // Nine presses at 14000 to 18000 ms, each moving the green bubble 2 px right, 18 px in
        // total.
        for(int i=0; i<9; ++i) {
            //11 time passes and press button
            flashHighlight(14000, i, findViewById(R.id.right), 2, 0);
        }

        handler.postDelayed(new Runnable() {@Override public void run() {
            //12 move hand to button
            moveHandTo(findViewById(R.id.ok));
            // A negative offset parks the arrow just above the window's top again, ready for the
            // next loop's drop.
            placeView(arrowDown, greenTarget, -arrowDown.getHeight());
        }}, 19000);

        // dx and dy are zero, so pressing ok tints the button without moving the bubble.
        flashHighlight(20500, 0, findViewById(R.id.ok), 0, 0);
        // The ok press ends at 20850 ms, before this restart at 22000 ms.
        handler.postDelayed(new Runnable() { @Override public void run() {
            runDemo(); // afterwards start over
        }}, 22000);
    }

    /**
     * The hand's top-left goes one third across and one fifth down the view.
     */
    void moveHandTo(View view)
    {
        // x y coordinates for target
        int[] location = new int[2];
        view.getLocationInWindow(location);

        // top left of hand
        hand.animate().setDuration(1000).x((location[0] + view.getWidth() / 3)).y(location[1] + view.getHeight()/5).start();
        // Pressing up is the cue to drop the arrow over 2 s until it sits just above the green
        // target.
        if (view.getId() == R.id.up) {
            greenTarget.getLocationInWindow(location);
            arrowDown.animate().setDuration(2000).y(location[1]-arrowDown.getHeight()).start();
        }
    }

    public void done(View view)
    {
        finish();
    }

    @Override
    protected void onDestroy()
    {
        // Drops every pending runnable, including the self-posted runDemo, so nothing keeps
        // animating views after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_measure);

        frameLayout = findViewById(R.id.frame);
        greenTarget = findViewById(R.id.green);
        redTarget = findViewById(R.id.red);
        okTarget = findViewById(R.id.ok);
        accentColor = getResources().getColor(R.color.accentColor);

        findViewById(R.id.cbLauncherSafe).setVisibility(View.GONE);

        // The "name" extra is a string resource id, with video_demo as the fallback.
        if(getIntent() != null) ((TextView)findViewById(R.id.title)).setText(getIntent().getIntExtra("name", R.string.video_demo));

        displayMetrics = getResources().getDisplayMetrics();
        handler = new Handler();
        // The one-second delay lets the layout position okTarget before its window location is
        // read.
        handler.postDelayed(new Runnable() { @Override public void run() {
            okTarget.getLocationInWindow(okLocation);

            greenBubble = createBubble(R.drawable.m_green_bubble, ViewGroup.LayoutParams.WRAP_CONTENT);
            redBubble = createBubble(R.drawable.m_red_bubble, ViewGroup.LayoutParams.WRAP_CONTENT);
            arrowDown = createBubble(R.drawable.arrow_down, ViewGroup.LayoutParams.WRAP_CONTENT);
            arrowDown.setColorFilter(getResources().getColor(R.color.black_text));
            // The hand is a square whose side is half of okTarget's x position.
            hand = createBubble(R.drawable.ic_hand, (okLocation[0] / 2));
            hand.setColorFilter(getResources().getColor(R.color.black_text));

            runDemo();
            // After 200 ms the arrow has been measured, so the negative height lifts it fully
            // above the window's top.
            handler.postDelayed(new Runnable() { @Override public void run() {
                placeView(arrowDown, greenTarget, -arrowDown.getHeight());
            }}, 200);
        }}, 1000);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        try
        {
            SafeEditor editor = preferences.edit();
            // The stored flag is the inverse of the "never" checkbox: checked stores false.
            editor.putBooleanSafe("measure_help", !((CheckBox)findViewById(R.id.never)).isChecked());
            editor.apply();

            // The extras are forwarded only when the activity was started for a widget.
            // launcher_safe falls back to the stored preference, widget_id to 0 and who_am_i to
            // -1.
            if(getIntent() != null && getIntent().hasExtra("widget_id"))
            {
                Intent serviceIntent = new Intent(appContext, FloatMeasureService.class);
                serviceIntent.putExtra("launcher_safe", getIntent().getBooleanExtra("launcher_safe", preferences.getBoolean("launcher_safe", false)));
                serviceIntent.putExtra("widget_id", getIntent().getIntExtra("widget_id", 0));
                serviceIntent.putExtra("who_am_i", getIntent().getIntExtra("who_am_i", -1));
                serviceIntent.putExtra("flower", getIntent().getBooleanExtra("flower", false));
                if(getIntent().hasExtra("name")) serviceIntent.putExtra("name", getIntent().getIntExtra("name", R.string.video_demo));
                startService(serviceIntent);
            }
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * Each call adds a new square view, or a WRAP_CONTENT one, to frameLayout, drawn above the
     * children added earlier.
     */
    ImageView createBubble(int id, int size)
    {
        ImageView bubble = new ImageView(this);
        bubble.setImageResource(id);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size,size);
        frameLayout.addView(bubble, layoutParams);
        return bubble;
    }

    /**
     * The sign of dFromRight picks the mode. Zero places the view at the midpoint of the target
     * and okLocation; e.g. target (100,400) and ok (300,800) give (200,600). A positive value
     * starts the view at the right edge, half-way down, and animates it to that midpoint shifted
     * by dFromRight/2. A negative value puts x at target x + dFromRight/2 and y at dFromRight.
     */
    void placeView(View bubble, ImageView target, int dFromRight)
    {
        // x y coordinates for target
        int[] location = new int[2];
        target.getLocationInWindow(location);
        if (dFromRight<0) {
            bubble.setX(location[0] + dFromRight/2);
            bubble.setY(dFromRight);
        }
        else if (dFromRight>0) {
            bubble.setX(displayMetrics.widthPixels);
            bubble.setY(displayMetrics.heightPixels/2);
            bubble.animate().setDuration(1000).x((location[0] + okLocation[0] + dFromRight)/2).y((location[1] + okLocation[1] + dFromRight)/2).start();
        }
        else {
            bubble.setX((location[0] + okLocation[0])/2);
            bubble.setY((location[1] + okLocation[1])/2);
        }
    }

    void moveHandToCenter(ImageView target)
    {
        // x y coordinates for target
        int[] location = new int[2];
        target.getLocationInWindow(location);
        // Aims at the midpoint between the target's top-left and the ok target's bottom-right
        // corner; e.g. target (100,400) and an 80x80 ok target at (300,800) give (240,640).
        hand.animate().setDuration(1000).x((location[0] + okLocation[0] + okTarget.getWidth()) /2).y((location[1] + okLocation[1] + okTarget.getHeight()) /2).start();
    }
}
