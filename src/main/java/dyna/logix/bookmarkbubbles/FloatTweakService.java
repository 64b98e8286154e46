/*
 * Shows a floating overlay panel of launcher tweak controls whose seek bars, step buttons and
 * checkbox write straight into shared preferences, then refresh the bubble widgets after a short
 * quiet period. onCreate inflates and wires the panel. onStartCommand adds it to the window
 * manager at the card position passed in the intent. The ValueAnimator then slides and resizes it
 * toward a half-screen dock on each update. Clicks either nudge a seek bar by one step, reset
 * values, or hand off to the measuring, help or link screens and stop the service. A failure to
 * add or update the overlay opens the overlay enable screen and stops the service.
 */
package dyna.logix.bookmarkbubbles;

import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.HelpMeasure;
import dyna.logix.bookmarkbubbles.util.LauncherConstants;
import dyna.logix.bookmarkbubbles.util.enableFloat;

import java.util.Locale;

public class FloatTweakService extends Service implements ValueAnimator.AnimatorUpdateListener, View.OnClickListener {

    private final String TAG = getClass().getSimpleName();
    private WindowManager windowManager;
    private View rootView;
    private WindowManager.LayoutParams layoutParams;
    private Point screenSize = new Point();
    private Context context;
    private SafePrefs prefs;
    private Handler handler;

    private ProgressBar progressBar;
    /**
     * Runs from 0 to 100 only for its timing; onAnimationUpdate uses just the animated fraction to
     * move the panel.
     */
    private ValueAnimator animator = new ValueAnimator();
    /**
     * Start position of the overlay's top-left corner, taken from the start intent; the slide
     * animation interpolates from here to the dock position.
     */
    int cardX, cardY;
    /**
     * Keeps the same root view from being added twice when onStartCommand runs again; later starts
     * only update its layout.
     */
    private boolean viewAdded = false;
    /**
     * Passed to and returned from the BubbleHelper foreground calls, so their state carries from
     * start to destroy.
     */
    boolean receiverRegistered = false;


    /**
     * Debounces widget refreshes. Each call shows the spinner, cancels any pending hide task and
     * reposts it 500 ms out, so a burst of changes gives one refresh 500 ms after the last change.
     * hideTime is set 1 ms earlier than the delay, so the time check passes when the task runs on
     * schedule.
     */
    private void showProgressBriefly() {
        handler.removeCallbacks(hideProgressTask);
        progressBar.setVisibility(View.VISIBLE);
        hideTime = System.currentTimeMillis() + 499;
        handler.postDelayed(hideProgressTask, 500);
    }

    Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            // Skips the refresh if a later call pushed hideTime forward after this run was queued.
            if (System.currentTimeMillis() > hideTime) {
                BubbleHelper.refreshWidgets(context, -1, 0);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    };
    long hideTime = 0;


    /**
     * Writes a signed offset around the centre value 51 into the given label and returns the input
     * unchanged. For example, 48 shows "-3", 51 shows "0" and 55 shows "+4". A missing view is
     * only logged.
     */
    private int setOffsetLabel(int i, int tv) {
        try {
            TextView col = (TextView) rootView.findViewById(tv);
            col.setText("" + (i == 51 ? "0" : (i < 51 ? "" + (i - 51) : "+" + (i - 51))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Shows the stretch progress as a divide or multiply factor, with 41 meaning 1. Below 41 it
     * prints "/" and (51 - i) / 10, so 31 gives "/2.0". Above 41 it prints "*" and (i - 31) / 10,
     * so 51 gives "*2.0". Returns the input unchanged.
     */
    private int setCompatLabel(int i) {
        try {
            TextView col = (TextView) rootView.findViewById(R.id.compats);
            col.setText("" + (i == 41 ? "1" : (i < 41 ? "/" + ((51 - i) / 10f) : "*" + ((i - 31) / 10f))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets the visibility of every child of triggerView's parent, except triggerView itself and
     * any child tagged "symbol".
     */
    void setSiblingsVisibility(View triggerView, int visibility) {
        ViewGroup siblings = (ViewGroup) triggerView.getParent();
        for (int i = 0; i < siblings.getChildCount(); i++) {
            View sibling = siblings.getChildAt(i);
            if (!sibling.equals(triggerView) && !"symbol".equals(sibling.getTag())) {
                sibling.setVisibility(visibility);
            }
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Reads the screen size on every frame, so a rotation during the slide changes the target.
        // Portrait docks a full-width, 40%-height panel at half the screen height; landscape docks
        // a 40%-width, full-height panel at half the width.
        windowManager.getDefaultDisplay().getSize(screenSize);
        layoutParams.width = screenSize.x < screenSize.y ? screenSize.x : screenSize.x * 4 / 10;
        layoutParams.height = screenSize.x < screenSize.y ? screenSize.y * 4 / 10 : screenSize.y;
        // Moves linearly from the card corner to the dock position by the animated fraction.
        // Example: in portrait at 1080x1920 with cardY 300 and fraction 0.5, y = 300 + (960 - 300)
        // * 0.5 = 630.
        layoutParams.x = cardX + (int) (((screenSize.x < screenSize.y ? 0 : screenSize.x / 2) - cardX) * animation.getAnimatedFraction());
        layoutParams.y = cardY + (int) (((screenSize.x < screenSize.y ? screenSize.y / 2 : 0) - cardY) * animation.getAnimatedFraction());
        try {
            // An exception here means the overlay can no longer be updated. The animation then
            // stops, the overlay enable screen opens in a new task, and the service stops.
            windowManager.updateViewLayout(rootView, layoutParams);
        } catch (Exception e) {
            // System overlay removed
            animation.cancel();
            startActivity(new Intent(this, enableFloat.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            stopSelf();
        }
    }

    public FloatTweakService() {
    }

    @Override
    public void onClick(View v) {
        // tv is the id of the seek bar to nudge and offset is the step size. Cases that return
        // handle themselves; the rest fall through to the shared step after the switch.
        int tv = 0;
        int offset = 0;
        switch (v.getId()) {

            case R.id.green_bubble:
            case R.id.open_tasker:
                // While the help flag is set, the help screen opens. Otherwise the measuring
                // service gets the on-screen positions of both bubble views, minus the activity
                // margins, as red and green coordinates. This panel stops either way.
                if (prefs.getBoolean("measure_help", true)) {
                    Intent intent = new Intent(this, HelpMeasure.class);
                    intent.putExtra("name", R.string.launcher_safe);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, FloatMeasureService.class);
                    int[] xypos = new int[2];
                    rootView.findViewById(R.id.open_tasker).getLocationOnScreen(xypos);
                    intent.putExtra("red_x", xypos[0] - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
                    intent.putExtra("red_y", xypos[1] - getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
                    rootView.findViewById(R.id.green_bubble).getLocationOnScreen(xypos);
                    intent.putExtra("green_x", xypos[0] - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
                    intent.putExtra("green_y", xypos[1] - getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
                    intent.putExtra("name", R.string.launcher_safe);
                    SharedUtils.startServiceCompat(context, intent);
                }
                stopSelf();
                break;

            case R.id.guideLauncherTweaks:
                Uri uri = Uri.parse(getResources().getString(R.string.launcher_tweaks_link));
                // The panel closes only when the link actually opened; if no activity handles it,
                // the panel stays up.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    stopSelf();
                } catch (Exception e) {
                }
                return;
            case R.id.stretch:
                break;
            case R.id.padding_x:
                break;
            case R.id.padding_y:
                break;
            // The double and single minus buttons both step by -1.
            case R.id.stretch_m2:
            case R.id.stretch_m:
                tv = R.id.stretch;
                offset = -1;
                break;
            case R.id.stretch_p:
                tv = R.id.stretch;
                offset = 1;
                break;
            // Tapping a value label steps its seek bar up by one.
            case R.id.compats:
                tv = R.id.stretch;
                offset = 1;
                break;
            case R.id.compatx:
                tv = R.id.padding_x;
                offset = 1;
                break;
            case R.id.compaty:
                tv = R.id.padding_y;
                offset = 1;
                break;
            case R.id.padx_m2:
            case R.id.padx_m:
                tv = R.id.padding_x;
                offset = -1;
                break;
            case R.id.padx_p:
                tv = R.id.padding_x;
                offset = 1;
                break;
            case R.id.pady_m2:
            case R.id.pady_m:
                tv = R.id.padding_y;
                offset = -1;
                break;
            case R.id.pady_p:
                tv = R.id.padding_y;
                offset = 1;
                break;
            case R.id.recommended_stretch:
                ((SeekBar) rootView.findViewById(R.id.stretch)).setProgress((int) (51 - Float.valueOf(prefs.getFloat("recommended_stretch", 1f)) * 10));
                showProgressBriefly();
                return;
            case R.id.buttonFloat2:
                stopSelf();
                return;
            case R.id.restoreDefaults:
                ((SeekBar) rootView.findViewById(R.id.stretch)).setProgress(41);
                ((SeekBar) rootView.findViewById(R.id.padding_x)).setProgress(51);
                ((SeekBar) rootView.findViewById(R.id.padding_y)).setProgress(51);
                ((CheckBox) rootView.findViewById(R.id.cbLauncherSafe)).setChecked(false);
                ((CheckBox) rootView.findViewById(R.id.cbRotate)).setChecked(false);
                // The setProgress and setChecked calls above go through the registered listeners,
                // so they save the default values themselves. These keys are then removed so their
                // defaults apply again, which brings the measuring help back.
                SafeEditor editor = prefs.edit();
                editor.removeKey("measure_help");
                editor.removeKey("launcher_safe");
                editor.removeKey("launcher_rotate");
                editor.apply();
                showProgressBriefly();
                return;
        }
        try {
            // SeekBar clamps the new value to its range, and setProgress fires the bar's listener,
            // which saves the value and updates its label. A tv of 0 finds no view, and the
            // exception is swallowed.
            SeekBar seek = (SeekBar) rootView.findViewById(tv);
            seek.setProgress(seek.getProgress() + offset);
            showProgressBriefly();
        } catch (Exception e) {
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        prefs = SafePrefs.ofDefault(this);
        handler = new Handler();
        BubbleHelper.applyLanguage(context, prefs);
        animator.addUpdateListener(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Without a window manager nothing is inflated. rootView stays null, and the later addView
        // in onStartCommand fails into the overlay enable path.
        if (windowManager == null) return;

        windowManager.getDefaultDisplay().getSize(screenSize);
        rootView = View.inflate(new ContextThemeWrapper(this, R.style.AppTheme), R.layout.float_tweak, new LinearLayout(this));
        rootView.findViewById(R.id.title_tweaks).setClickable(false);
        // Shows every sibling of the title's parent except tagged symbols, so the tweak rows are
        // expanded; the controls not used here are hidden below.
        setSiblingsVisibility((View) rootView.findViewById(R.id.title_tweaks).getParent(), View.VISIBLE);
        rootView.findViewById(R.id.buttonFloat).setVisibility(View.GONE);
        rootView.findViewById(R.id.youtube_launcher).setVisibility(View.GONE);
        rootView.findViewById(R.id.yt_advanced).setVisibility(View.GONE);
        rootView.findViewById(R.id.cb2xTap).setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            rootView.findViewById(R.id.calibrate).setVisibility(View.GONE);
        CheckBox cb = rootView.findViewById(R.id.cbRotate);
        cb.setVisibility(View.GONE);
        cb = rootView.findViewById(R.id.cbLauncherSafe);
        cb.setChecked(prefs.getBoolean("launcher_safe", false));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SafeEditor editor = prefs.edit();
                editor.putBooleanSafe("launcher_safe", b);
                editor.apply();
                showProgressBriefly();
            }
        });
        // Each seek bar gets its saved value before its listener is attached, so loading neither
        // writes the value back nor triggers a refresh. After that, every change saves at once,
        // and widgets refresh only when the drag ends. Defaults are 41 (factor 1) for stretch and
        // 51 (offset 0) for the paddings.
        SeekBar seek = rootView.findViewById(R.id.stretch);
        int i = prefs.getInt("stretch", 41);
        setCompatLabel(i);
        seek.setProgress(i);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                SafeEditor editor = prefs.edit();
                editor.putIntSafe("stretch", i);
                editor.apply();
                setCompatLabel(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                showProgressBriefly();
            }
        });
        seek = rootView.findViewById(R.id.padding_x);
        i = prefs.getInt("pad_x", 51);
        setOffsetLabel(i, R.id.compatx);
        seek.setProgress(i);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                SafeEditor editor = prefs.edit();
                editor.putIntSafe("pad_x", i);
                editor.apply();
                setOffsetLabel(i, R.id.compatx);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                showProgressBriefly();
            }
        });
        seek = rootView.findViewById(R.id.padding_y);
        i = prefs.getInt("pad_y", 51);
        setOffsetLabel(i, R.id.compaty);
        seek.setProgress(i);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                SafeEditor editor = prefs.edit();
                editor.putIntSafe("pad_y", i);
                editor.apply();
                setOffsetLabel(i, R.id.compaty);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                showProgressBriefly();
            }
        });
        try {
            // Adds 0.01 before cutting "/" plus the number to four characters, so 1.5 shows as
            // "/1.5" and 1 as "/1.0".
            float f = prefs.getFloat("recommended_stretch", 1) + .01f;
            ((TextView) rootView.findViewById(R.id.widget_no_show)).setText(R.string.widget_no_show_float);
            ((Button) rootView.findViewById(R.id.recommended_stretch)).setText(String.format(Locale.US, getResources().getString(R.string.recommended_stretch), ("/" + f).substring(0, 4)));
        } catch (Resources.NotFoundException e) {
        }

        SeekBar spacing = rootView.findViewById(R.id.sbGapFloat);
        // Spacing ranges from 0 to four times the circle_gap dimension and defaults to one
        // circle_gap. Only user drags are saved, and the released value is shown in a toast.
        spacing.setMax((int) getResources().getDimension(R.dimen.circle_gap) * 4);
        spacing.setProgress(prefs.getInt("gap", (int) getResources().getDimension(R.dimen.circle_gap)));
        spacing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    SafeEditor editor = prefs.edit();
                    editor.putIntSafe("gap", progress);
                    editor.apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Toast.makeText(context, "" + seekBar.getProgress(), Toast.LENGTH_SHORT).show();
                showProgressBriefly();
            }
        });
        rootView.findViewById(R.id.bubbleSpacing).setVisibility(View.VISIBLE);
        progressBar = rootView.findViewById(R.id.waitNow);

        // Every clickable control routes through onClick, which tells them apart by view id.
        int[] ids = {R.id.open_tasker, R.id.green_bubble, R.id.buttonFloat2, R.id.recommended_stretch,
                R.id.restoreDefaults, R.id.guideLauncherTweaks, R.id.stretch_m2, R.id.stretch_m,
                R.id.compats, R.id.stretch_p, R.id.padx_m2, R.id.padx_m, R.id.compatx,
                R.id.padx_p, R.id.pady_m2, R.id.pady_m, R.id.compaty, R.id.pady_p};
        for (int id : ids) {
            rootView.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling first stops onAnimationUpdate from touching a removed view. removeView throws
        // if the view was never added, and that is ignored.
        animator.cancel();
        try {
            windowManager.removeView(rootView);
        } catch (Exception e) {
        }
        receiverRegistered = BubbleHelper.stopForegroundIfLast(receiverRegistered, this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Stores the returned flag so onDestroy can pass it to stopForegroundIfLast.
            receiverRegistered = BubbleHelper.showApi26Hint(receiverRegistered, this);
            if (intent != null) {
                // A missing intent or extra puts the start position at the dock position itself,
                // so the slide does not move the panel.
                cardX = intent.getIntExtra("cardTopX", screenSize.x < screenSize.y ? 0 : screenSize.x / 2);
                cardY = intent.getIntExtra("cardTopY", screenSize.x < screenSize.y ? screenSize.y / 2 : 0);
            } else {
                cardX = screenSize.x < screenSize.y ? 0 : screenSize.x / 2;
                cardY = screenSize.x < screenSize.y ? screenSize.y / 2 : 0;
            }
            // The initial size matches the docked size computed in onAnimationUpdate.
            // FLAG_NOT_FOCUSABLE keeps key input going to the window underneath.
            layoutParams = new WindowManager.LayoutParams(screenSize.x < screenSize.y ? screenSize.x : screenSize.x * 4 / 10,
                    screenSize.x < screenSize.y ? screenSize.y * 4 / 10 : screenSize.y,
                    cardX, cardY, LauncherConstants.buildYearStamp,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

            if (!viewAdded) {
                windowManager.addView(rootView, layoutParams);
                viewAdded = true;
            } else
                windowManager.updateViewLayout(rootView, layoutParams);
            animator.setIntValues(0, 100);
            animator.setDuration(1500).start();
        } catch (Exception e) {
            // System overlay removed
            startActivity(new Intent(this, enableFloat.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            stopSelf();
            return START_NOT_STICKY;
        }
        // START_STICKY lets the system restart the service after it is killed, with a null intent,
        // which the branch above handles.
        return START_STICKY;
    }

}
