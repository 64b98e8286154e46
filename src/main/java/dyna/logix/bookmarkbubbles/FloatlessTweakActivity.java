/*
 * Shows a floating overlay card of launcher tweak controls: a stretch slider, horizontal and
 * vertical padding sliders, a bubble-gap slider and a launcher-safe checkbox, each saved to prefs
 * as it changes. buildFloatView inflates the layout into rootView, hides controls that do not
 * apply here and wires every listener. onStartFloat relies on that rootView: it places the card at
 * a start point, adds it to the window manager and runs the animator, and onAnimationUpdate slides
 * the card to the lower half in portrait or the right half in landscape. After a change,
 * scheduleProgressHide shows a spinner and refreshes the bubbles once edits pause.
 */
package dyna.logix.bookmarkbubbles;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.util.BaseFloatlessActivity;
import dyna.logix.bookmarkbubbles.util.BubbleUpdater;
import dyna.logix.bookmarkbubbles.util.HelpMeasure;
import dyna.logix.bookmarkbubbles.util.enableFloat;

import java.util.Locale;

public class FloatlessTweakActivity extends BaseFloatlessActivity implements View.OnClickListener {
    private String className = getClass().getSimpleName();
    /**
     * Start position of the slide in pixels, taken from the intent or set to the final position so
     * the card does not move.
     */
    int cardLeftX, cardTopY;
    private View rootView;
    private ProgressBar progressBar;
    private FrameLayout.LayoutParams cardParams;
    /**
     * Runs only if no newer scheduleProgressHide moved the deadline past now; then it refreshes
     * the bubbles and hides the spinner.
     */
    Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            if (now > progressHideDeadline) {
                BubbleUpdater.updateBubbles(context, -1, 0);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    };
    long progressHideDeadline = 0;
    /**
     * Debounces refreshes: each call cancels the pending task and pushes the deadline out. Taps at
     * t=0 and t=300 ms give one refresh near t=800, not two.
     */
    private void scheduleProgressHide() {
        handler.removeCallbacks(hideProgressTask);
        progressBar.setVisibility(View.VISIBLE);
        // Deadline is 1 ms earlier than the post delay, so a task that runs on time passes the now
        // > deadline check.
        progressHideDeadline = System.currentTimeMillis() + 499;
        handler.postDelayed(hideProgressTask, 500);
    }

    /**
     * Padding progress 51 is the neutral point: 51 shows "0", 40 shows "-11", 60 shows "+9".
     * Returns progress unchanged so it can be used inline in setProgress.
     */
    private int updatePaddingLabel(int progress, int id) {
        try {
            ((TextView) rootView.findViewById(id)).setText("" + (progress == 51 ? "0" : progress < 51 ? "" + (progress - 51) : "+" + (progress - 51)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return progress;
    }
    /**
     * Stretch progress 41 means 1; lower values divide, higher multiply, in tenths: 31 shows
     * "/2.0" since (51-31)/10, 51 shows "*2.0" since (51-31)/10, 40 shows "/1.1". Returns progress
     * unchanged.
     */
    private int updateStretchLabel(int progress) {
        try {
            ((TextView) rootView.findViewById(R.id.compats)).setText("" + (progress == 41 ? "1" : progress < 41 ? "/" + ((51 - progress) / 10f) : "*" + ((progress - 31) / 10f)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return progress;
    } void setSiblingsVisibility(View view, int visible) {
        ViewGroup parent = ((ViewGroup) view.getParent());
        for (int i = 0; i < parent.getChildCount(); i++) {
            View other = parent.getChildAt(i);
            if (!other.equals(view))
                if (!"symbol".equals(other.getTag()))
                    other.setVisibility(visible);
        }
    }
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Portrait cards use full width and 40% of the height; landscape cards use 40% of the
        // width and full height, the same size onStartFloat uses.
        cardParams.width = screenSize.x < screenSize.y ?
                screenSize.x :
                screenSize.x * 4 / 10;
        cardParams.height = screenSize.x < screenSize.y ?
                screenSize.y * 4 / 10 :
                screenSize.y;
        // Margins move linearly from the start point to the target by the animated fraction.
        // Portrait 1080x1920 with cardTopY 1500 at fraction 0.5 gives 1500 + (960 - 1500) * 0.5 =
        // 1230.
        cardParams.leftMargin = cardLeftX + (int) (((screenSize.x < screenSize.y ?
                0 :
                screenSize.x / 2) - cardLeftX) * animation.getAnimatedFraction());
        cardParams.topMargin = cardTopY + (int) (((screenSize.x < screenSize.y ?
                screenSize.y / 2 :
                0) - cardTopY) * animation.getAnimatedFraction());

        // If the overlay cannot be updated, the permission screen enableFloat is opened instead.
        try {
            windowManager.updateViewLayout(rootView, cardParams);
        } catch (Exception e) {
            startActivity((new Intent(FloatlessTweakActivity.this, enableFloat.class))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonFloat2:
                closeFloat();
                break;
            case R.id.stretch_m:
            case R.id.stretch_m2:
            case R.id.stretch_p:
            case R.id.compats:
            case R.id.padx_m:
            case R.id.padx_m2:
            case R.id.padx_p:
            case R.id.compatx:
            case R.id.pady_m:
            case R.id.pady_m2:
            case R.id.pady_p:
            case R.id.compaty:
                try {
                    // minus buttons step down; plus buttons and value labels step up
                    int i = (v.getId() == R.id.stretch_m || v.getId() == R.id.stretch_m2 || v.getId() == R.id.padx_m || v.getId() == R.id.padx_m2 || v.getId() == R.id.pady_m || v.getId() == R.id.pady_m2) ? -1 : 1;
                    // Picks the seekbar the button belongs to: pady buttons and compaty go to
                    // padding_y, padx buttons and compatx go to padding_x, the rest go to stretch.
                    int j = (v.getId() == R.id.pady_m || v.getId() == R.id.pady_m2 || v.getId() == R.id.pady_p || v.getId() == R.id.compaty) ? R.id.padding_y :
                            (v.getId() == R.id.padx_m || v.getId() == R.id.padx_m2 || v.getId() == R.id.padx_p || v.getId() == R.id.compatx) ? R.id.padding_x : R.id.stretch;
                    final SeekBar seekBar = (SeekBar) rootView.findViewById(j);
                    int progress = seekBar.getProgress();
                    // setProgress fires that seekbar's listener, which saves the pref and updates
                    // the label, so only the refresh is scheduled here.
                    seekBar.setProgress(progress + i);
                    scheduleProgressHide();
                } catch (Exception e) {/* Eat it*/}
                break;
            case R.id.recommended_stretch:
                ((SeekBar) rootView.findViewById(R.id.stretch)).setProgress((int) (51f - prefs.getFloat("recommended_stretch", 1f) * 10f));
                scheduleProgressHide();
                break;
            case R.id.restoreDefaults:

                ((SeekBar) rootView.findViewById(R.id.stretch)).setProgress(41);

                ((SeekBar) rootView.findViewById(R.id.padding_x)).setProgress(51);
                ((SeekBar) rootView.findViewById(R.id.padding_y)).setProgress(51);

                ((CheckBox) rootView.findViewById(R.id.cbLauncherSafe)).setChecked(false);
                ((CheckBox) rootView.findViewById(R.id.cbRotate)).setChecked(false);

                // The setChecked(false) call above already fired the listener, which saved
                // launcher_safe as false; this removal is applied after it, so the key ends up
                // absent. Removing measure_help makes the help screen show again, since it
                // defaults to true. The gap setting is not reset.
                prefs.edit().remove("measure_help").remove("launcher_safe").remove("launcher_rotate").apply();
                scheduleProgressHide();
                break;
            case R.id.green_bubble:
            case R.id.open_tasker:
                // Until measure_help is cleared, HelpMeasure is shown first; afterwards the
                // measuring screen opens directly.
                if (prefs.getBoolean("measure_help", true)) {
                    Intent intent = new Intent(this, HelpMeasure.class);
                    intent.putExtra("name", R.string.launcher_safe);
                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_TASK_ON_HOME));
                } else {
                    Intent intent = new Intent(this, FloatlessMeasureActivity.class);
                    int[] location = new int[2];
                    // Screen positions of the two bubbles, shifted by the activity margins, tell
                    // the measuring screen where to draw its red and green targets.
                    rootView.findViewById(R.id.open_tasker).getLocationOnScreen(location);
                    int horizontal = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
                    int vertical = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
                    intent.putExtra("red_x", location[0] - horizontal);
                    intent.putExtra("red_y", location[1] - vertical);
                    rootView.findViewById(R.id.green_bubble).getLocationOnScreen(location);
                    intent.putExtra("green_x", location[0] - horizontal);
                    intent.putExtra("green_y", location[1] - vertical);
                    intent.putExtra("name", R.string.launcher_safe);

                    startActivity((intent).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME)
                    );
                }
                // The overlay closes on both branches.
                closeFloat();
                break;
            case R.id.guideLauncherTweaks: {
                Uri uri = Uri.parse(getResources().getString(R.string.launcher_tweaks_link));
                // closeFloat is reached only if a viewer for the link was found; otherwise the
                // error is ignored and the card stays open.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    closeFloat();
                } catch (Exception e) {
                }
            }
            break;
        }

    }
    @Override
    public void buildFloatView() {
        super.buildFloatView();

        // With a parent given, the returned view is the new LinearLayout holding the inflated
        // layout, so rootView is that wrapper.
        rootView = View.inflate(new ContextThemeWrapper(this,R.style.AppTheme),
                                R.layout.float_tweak,
                                new LinearLayout(this));
        (rootView.findViewById(R.id.title_tweaks)).setClickable(false);
        // Passes the title's parent, so the rows around the title block become visible.
        setSiblingsVisibility((View) rootView.findViewById(R.id.title_tweaks).getParent(), View.VISIBLE);
        rootView.findViewById(R.id.buttonFloat).setVisibility(View.GONE);
        rootView.findViewById(R.id.youtube_launcher).setVisibility(View.GONE);
        // The try blocks let the layout lack these two views, because findViewById then returns
        // null.
        try {
            rootView.findViewById(R.id.yt_advanced).setVisibility(View.GONE);
        } catch (Exception ex){}
        try {
            rootView.findViewById(R.id.buttonFloat3).setVisibility(View.GONE);
        } catch (Exception ex){}
        rootView.findViewById(R.id.cb2xTap).setVisibility(View.GONE);
        rootView.findViewById(R.id.widget_lock).setVisibility(View.GONE);
        rootView.findViewById(R.id.widget_lock_hint).setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= 25)
            rootView.findViewById(R.id.calibrate).setVisibility(View.GONE);
        ((CheckBox) rootView.findViewById(R.id.cbRotate)).setVisibility(View.GONE);
        final CheckBox cbLauncherHelp = (CheckBox) rootView.findViewById(R.id.cbLauncherSafe);
        // The saved value is set before the listener is attached, so loading it does not write
        // prefs or start a refresh.
        cbLauncherHelp.setChecked(prefs.getBoolean("launcher_safe", false));
        cbLauncherHelp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("launcher_safe", isChecked).apply();
                scheduleProgressHide();
            }
        });
        SeekBar stretch = (SeekBar) rootView.findViewById(R.id.stretch);
        // Progress is set before its listener is attached, so the label is updated by the wrapped
        // call and not by onProgressChanged.
        stretch.setProgress(updateStretchLabel(prefs.getInt("stretch", 41)));
        stretch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saves whether or not the user made the change, so button steps and restore
                // defaults persist too.
                prefs.edit().putInt("stretch", progress).apply();
                updateStretchLabel(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                scheduleProgressHide();
            }
        });
        SeekBar pad_x = (SeekBar) rootView.findViewById(R.id.padding_x);
        // Padding sliders follow the same pattern as stretch: 51 is the neutral default and every
        // change is saved.
        pad_x.setProgress(updatePaddingLabel(prefs.getInt("pad_x", 51), R.id.compatx));
        pad_x.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.edit().putInt("pad_x", progress).apply();
                updatePaddingLabel(progress, R.id.compatx);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                scheduleProgressHide();
            }
        });
        SeekBar pad_y = (SeekBar) rootView.findViewById(R.id.padding_y);
        pad_y.setProgress(updatePaddingLabel(prefs.getInt("pad_y", 51), R.id.compaty));
        pad_y.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.edit().putInt("pad_y", progress).apply();
                updatePaddingLabel(progress, R.id.compaty);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                scheduleProgressHide();
            }
        });

        try {
            ((TextView)rootView.findViewById(R.id.widget_no_show)).setText(R.string.widget_no_show_float);

            // Adding 0.01 nudges a stored value that falls just under a tenth up to it, and the
            // substring keeps a slash plus three characters: 1.0 becomes "/1.0", 1.4999 becomes
            // "/1.5".
            final String stretch2 = ("/" + (prefs.getFloat("recommended_stretch", 1f) + 0.01f)).substring(0, 4);
            ((Button) rootView.findViewById(R.id.recommended_stretch)).setText(String.format(Locale.US, getResources().getString(R.string.recommended_stretch), stretch2));
        } catch (Resources.NotFoundException e1) {
        }
        SeekBar sbSpaceFloat = (SeekBar) rootView.findViewById(R.id.sbGapFloat);
        // The gap slider runs from 0 to four times the default circle_gap, in pixels.
        sbSpaceFloat.setMax((int) getResources().getDimension(R.dimen.circle_gap) * 4);
        sbSpaceFloat.setProgress(prefs.getInt("gap", (int) getResources().getDimension(R.dimen.circle_gap)));
        sbSpaceFloat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Toast.makeText(context, "" + seekBar.getProgress(), Toast.LENGTH_SHORT).show();
                scheduleProgressHide();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are saved, so the initial setProgress does not write a default
                // into prefs.
                if (fromUser)
                    prefs.edit().putInt("gap", progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
        });
        rootView.findViewById(R.id.bubbleSpacing).setVisibility(View.VISIBLE);
        progressBar = (ProgressBar) rootView.findViewById(R.id.waitNow);
        // Registers this activity as the click handler for every button and value label that
        // onClick handles.
        for (int i : new int[]{R.id.open_tasker, R.id.green_bubble, R.id.buttonFloat2, R.id
                .recommended_stretch, R.id
                .restoreDefaults, R.id.guideLauncherTweaks, R.id.stretch_m2, R.id
                .stretch_m, R.id.compats, R.id
                .stretch_p, R.id.padx_m2, R.id
                .padx_m, R.id.compatx, R.id
                .padx_p, R.id.pady_m2, R.id
                .pady_m, R.id.compaty, R.id
                .pady_p}) {
            rootView.findViewById(i).setOnClickListener(this);
        }

    } @Override
    public int onStartFloat(Intent intent, int i, int j) {
        try {
            if (intent != null) {
                // The "cardTopX" extra supplies the left edge; when an extra is missing, the start
                // equals the slide target and the card stays put.
                cardLeftX = intent.getIntExtra("cardTopX", screenSize.x < screenSize.y ?
                        0 :
                        screenSize.x / 2);
                cardTopY = intent.getIntExtra("cardTopY", screenSize.x < screenSize.y ?
                        screenSize.y / 2 :
                        0);
            } else { cardLeftX = screenSize.x < screenSize.y ?
                        0 :
                        screenSize.x / 2;
                cardTopY = screenSize.x < screenSize.y ?
                        screenSize.y / 2 :
                        0;
            }
            cardParams =
                    new FrameLayout.LayoutParams(screenSize.x < screenSize.y ?
                        screenSize.x :
                        screenSize.x * 4 / 10,
                        screenSize.x < screenSize.y ?
                            screenSize.y * 4 / 10 :
                            screenSize.y
                    );

            cardParams.leftMargin = cardLeftX;
            cardParams.topMargin = cardTopY;
            cardParams.gravity = Gravity.TOP | Gravity.LEFT;
            // viewAdded makes later starts move the card that is already showing instead of adding
            // it again.
            if (!viewAdded) {
                windowManager.addView(rootView, cardParams);
                viewAdded = true;
            } else
                windowManager.updateViewLayout(rootView, cardParams);
            // onAnimationUpdate reads only the animated fraction, so these int values just set the
            // range the animation runs over.
            animator.setIntValues(0, 100);
            animator.setDuration(1500).start();
            return startSticky;
        } catch (Exception e) {
            // If the window cannot be added or updated, the permission screen opens, the overlay
            // closes and the float is not sticky.
            startActivity((new Intent(FloatlessTweakActivity.this, enableFloat.class))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            closeFloat();
            return startNotSticky;
        }
    }
}
