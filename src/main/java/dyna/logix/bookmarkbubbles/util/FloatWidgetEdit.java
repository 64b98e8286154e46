/*
 * Shows a floating edit bar at the top of the screen for one home-screen widget. It lets the user
 * rotate the widget, change its bubble gap, cycle its layout, swap items, toggle animation or open
 * related screens. onStartCommand gets the widget id, adds the overlay and slides it in. The
 * button listeners write per-widget values into the default preferences, with keys ending in the
 * widget id, and then ask BubbleHelper to redraw. A shared Handler drives a 2-minute idle timeout
 * that stops the service, and onDestroy clears the edit marker and removes the overlay.
 */
package dyna.logix.bookmarkbubbles.util;

import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import dyna.logix.bookmarkbubbles.FloatMeasureService;
import dyna.logix.bookmarkbubbles.MyWidgetProvider;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;

import java.util.Arrays;
import java.util.HashSet;

public class FloatWidgetEdit extends Service implements ValueAnimator.AnimatorUpdateListener {
    /**
     * Swap mode is kept static so it outlives one service instance: -1 means off and 0 means armed
     * by the swap button. A positive value at creation shows the second swap hint instead of the
     * edit hint.
     */
    public static long swapState = -1;
    private View editView;
    private Handler handler;
    private Context context;
    private WindowManager windowManager;
    /**
     * Animates the overlay's y position; each frame arrives in onAnimationUpdate.
     */
    private ValueAnimator slideAnimator = new ValueAnimator();
    private WindowManager.LayoutParams layoutParams;
    /**
     * True once the overlay has been handed to the window manager; the down button only slides
     * while this is set.
     */
    private boolean added = false;
    /**
     * -1 until an intent names a widget; refreshWidget does nothing while it stays -1.
     */
    private int widgetId = -1;
    private int whoAmI;
    /**
     * True while the bar sits at the top of the screen, which decides the direction of the next
     * slide.
     */
    private boolean slidUp = true;
    private SeekBar gapSeekBar;
    /**
     * Posted 5 s after a rotation to bring the swap button back in place of the left-rotate
     * button.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setButtonsVisible(true);
        }
    };
    /**
     * Posted by resetTimeout, so the service ends itself after 2 minutes without interaction.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    // turns the angle by 5-degree steps and wraps it into one full turn
    static float computeRotation(int direction, int times, float baseRotation) {
        // One step is PI/36 (5 degrees); rotateRight turns clockwise by subtracting. Any other id,
        // including the swap button's long press, adds.
        baseRotation += (direction == R.id.rotateRight ? -1 : 1) * Math.PI / 36 * times;
        // A negative angle gets enough whole turns added to land in [0, 2π). For example, -0.1
        // needs (int)(0.1/6.28)+1 = 1 turn, which gives about 6.18.
        if (baseRotation < 0) baseRotation += ((int) (-baseRotation / (2 * Math.PI)) + 1) * 2.0 * Math.PI;
        else if (baseRotation >= 2 * Math.PI) baseRotation -= (int) (baseRotation / (2 * Math.PI)) * Math.PI * 2;
        // For multi-step turns, the whole-step count is rounded to a multiple of times. The
        // sub-step rest is kept if below half a step and negated otherwise. For example, 50° gives
        // slot 10, r = round(10/9) = 1 and rest 0, so the result is 45°.
        if (times > 1) {
            int slot = (int) (baseRotation / (Math.PI / 36));
            int r = Math.round(1f * slot / times);
            double rest = baseRotation - slot * (Math.PI / 36);
            baseRotation = (float) ((Math.abs(rest) >= Math.PI / 72 ? -rest : rest) + r * times * (Math.PI / 36));
        }
        return baseRotation;
    }

    @SuppressWarnings("deprecation")
    private SafePrefs settings;
    private Point screenSize = new Point();
    private ImageView settingsButton;
    private boolean rotateEnabled = false;

    /**
     * Removing before posting keeps only one pending stop, so every interaction restarts the full
     * 120000 ms window.
     */
    private void resetTimeout() {
        handler.removeCallbacks(stopRunnable);
        handler.postDelayed(stopRunnable, 120000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    /**
     * With no stored angle, a random one in [0, 2π) is the starting point. After saving, the
     * left-rotate button replaces the swap button for 5 s, and any armed swap is cancelled and its
     * tint reset to white (-1).
     */
    private void rotateWidget(int id, final ImageView swapButton, int times) {
        // get current rotation, or random default
        float rotation = computeRotation(id, times, settings.getFloat("rad" + widgetId, (float) (2 * Math.PI * Math.random())));
        // write new rotation
        SafeEditor editor = settings.edit();
        editor.putFloatSafe("rad" + widgetId, rotation);
        editor.apply();
        setButtonsVisible(false);
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 5000);
        FloatWidgetEdit.swapState = -1;
        swapButton.setColorFilter(-1);
        refreshWidget(true);
        resetTimeout();
    }

    /**
     * While "measure_help" is unset or true, the help activity runs first. Otherwise the measuring
     * service starts directly. Both receive the same widget id, caller type and name.
     */
    public void launchMeasure() {
        if (settings.getBoolean("measure_help", true)) {
            Intent in = new Intent(context, HelpMeasure.class);
            in.putExtra("name", R.string.widget_animated_folder);
            in.putExtra("widget_id", widgetId);
            in.putExtra("who_am_i", whoAmI);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            startActivity(in);
        } else {
            Intent in = new Intent(context, FloatMeasureService.class);
            in.putExtra("launcher_safe", settings.getBoolean("launcher_safe", false));
            in.putExtra("widget_id", widgetId);
            in.putExtra("who_am_i", whoAmI);
            in.putExtra("name", R.string.widget_animated_folder);
            SharedUtils.startServiceCompat(context, in);
        }
    }

    /**
     * true shows swap and hides rotate-left; false does the opposite.
     */
    public void setButtonsVisible(boolean reset) {
        editView.findViewById(R.id.rotateLeft).setVisibility(reset ? View.GONE : View.VISIBLE);
        editView.findViewById(R.id.swap).setVisibility(reset ? View.VISIBLE : View.GONE);
    }

    void refreshWidget(boolean update) {
        if (widgetId == -1) return;
        // The id is passed negated when an update is requested and unchanged otherwise.
        BubbleHelper.refreshWidgets(this, whoAmI, update ? -widgetId : widgetId);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        layoutParams.y = (Integer) valueAnimator.getAnimatedValue();
        try {
            // Any failure moving the overlay opens enableFloat and ends the service.
            windowManager.updateViewLayout(editView, layoutParams);
        } catch (Exception ignored) {
            startActivity(new Intent(this, enableFloat.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        settings = SafePrefs.ofDefault(this);
        // Created before anything else because the listeners and resetTimeout post to it.
        handler = new Handler();
        if (swapState > 0) Toast.makeText(context, R.string.swap2, Toast.LENGTH_SHORT).show();
        else Toast.makeText(context, R.string.edit_delete_hint, Toast.LENGTH_SHORT).show();
        BubbleHelper.applyLanguage(context, settings);
        slideAnimator.addUpdateListener(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(screenSize);
        // The bar height is one eighth of the shorter screen side; on a 1080×1920 screen that is
        // 135 px.
        handleHeight = Math.min(screenSize.x, screenSize.y) / 8;
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(this, R.style.DialogNoTitleTheme));
        // Passing a root attaches the inflated layout to that new LinearLayout, and the
        // LinearLayout is what is returned and later added to the window.
        editView = inflater.inflate(R.layout.widget_edit_top, new LinearLayout(this));
        gapSeekBar = (SeekBar) editView.findViewById(R.id.sbGap);
        // The gap range is 0 to four times the default circle gap in pixels; an increment of 0
        // keeps keys from changing it.
        gapSeekBar.setMax((int) getResources().getDimension(R.dimen.circle_gap) * 4);
        gapSeekBar.setKeyProgressIncrement(0);
        gapSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saving only when the drag ends avoids a widget refresh for every progress step.
                BubbleHelper.setOrRemoveInt(widgetId, settings, "gap", (int) getResources().getDimension(R.dimen.circle_gap), seekBar.getProgress());
                refreshWidget(true);
                resetTimeout();
            }
        });
        final ImageView swapButton = (ImageView) editView.findViewById(R.id.swap);
        // A swap armed but never finished by an earlier instance is dropped; a positive state is
        // kept.
        if (swapState == 0) swapState = -1;
        swapButton.setColorFilter(swapState < 0 ? -1 : getResources().getColor(R.color.accentColor));
        View.OnClickListener rotateCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap turns one 5° step; layouts with rotation get a hint about long press.
                rotateWidget(v.getId(), swapButton, 1);
                if (rotateEnabled)
                    Toast.makeText(context, R.string.v972_long_press_rotate, Toast.LENGTH_SHORT).show();
            }
        };
        View.OnLongClickListener longRotateCallback = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press turns 9 steps (45°) and snaps to multiples of 45° through
                // computeRotation.
                rotateWidget(v.getId(), swapButton, 9);
                return true;
            }
        };
        editView.findViewById(R.id.rotateLeft).setOnClickListener(rotateCallback);
        editView.findViewById(R.id.rotateRight).setOnClickListener(rotateCallback);
        editView.findViewById(R.id.rotateRight).setOnLongClickListener(longRotateCallback);
        editView.findViewById(R.id.rotateLeft).setOnLongClickListener(longRotateCallback);
        editView.findViewById(R.id.swap).setOnLongClickListener(longRotateCallback);
        editView.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSelf();
            }
        });
        if (Build.VERSION.SDK_INT >= 25)
            editView.findViewById(R.id.done).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Rescaling runs only when the autofit setting is on and stops the service
                    // when it is done; otherwise a toast points to where the setting lives.
                    if (settings.getBoolean("autofit_widgets", false)) BubbleHelper.enableRescale(context, new Runnable() {
                        @Override
                        public void run() {
                            stopSelf();
                        }
                    });
                    else Toast.makeText(context, getString(R.string.v977_setting_off_see, getString(R.string.v977_autofit_widget), getString(R.string.compatibility_label)), Toast.LENGTH_LONG).show();
                    return true;
                }
            });
        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles swap mode between armed (0, accent tint) and off (-1, white), then
                // redraws without an update.
                if (swapState < 0) {
                    swapState = 0;
                    swapButton.setColorFilter(getResources().getColor(R.color.accentColor));
                    Toast.makeText(context, R.string.swap1, Toast.LENGTH_SHORT).show();
                } else {
                    swapState = -1;
                    swapButton.setColorFilter(-1);
                }
                refreshWidget(false);
            }
        });
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((ImageView) editView.findViewById(R.id.add)).setImageResource(R.drawable.ic_animation);
                launchMeasure();
                return true;
            }
        };
        editView.findViewById(R.id.add).setOnLongClickListener(longClickListener);
        editView.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (whoAmI == 0) {
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    int minSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
                    // A stored centre, either per screen size or plain, means the widget was
                    // measured, so a tap toggles animation instead.
                    if (settings.contains("centerX" + minSize + widgetId) || settings.contains("centerX" + widgetId)) {
                        // With no per-widget value, the negated global duration is the default, so
                        // a positive global value reads as off. For example, global 400 gives
                        // -400, shows "animation on" and stores 400.
                        int animationEnabled = settings.getInt("anim" + widgetId, -settings.getInt("anim", LauncherConstants.animationDuration));
                        Toast.makeText(context, animationEnabled > 0 ? R.string.off : R.string.animation_on, Toast.LENGTH_SHORT).show();
                        SafeEditor editor = settings.edit();
                        // Off is stored as -1, and on as the global duration made positive and at
                        // least 1.
                        editor.putIntSafe("anim" + widgetId, animationEnabled > 0 ? -1 : Math.max(1, Math.abs(settings.getInt("anim", LauncherConstants.animationDuration))));
                        editor.apply();
                        BubbleHelper.refreshWidgets(context, 0, 0);
                        // Returns early so the bar stays open after the toggle; every other path
                        // below ends the service.
                        return;
                    } else launchMeasure();
                } else if (!MyWidgetProvider.isLegacyUser(settings) && whoAmI == 2)
                    MyWidgetProvider.openGoPro(R.string.feature_contact_bubbles, context);
                else MyWidgetProvider.openList(widgetId, context, whoAmI == 2);
                stopSelf();
            }
        });
        editView.findViewById(R.id.down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (added) {
                    if (slidUp) {
                        // Slides down to the screen height minus two bar heights; with 1920 and
                        // 135 that is 1650.
                        slideAnimator.setIntValues(0, screenSize.y - handleHeight * 2);
                        ((ImageView) editView.findViewById(R.id.down)).setImageResource(R.drawable.arrow_up);
                    } else {
                        slideAnimator.setIntValues(screenSize.y - handleHeight * 2, 0);
                        ((ImageView) editView.findViewById(R.id.down)).setImageResource(R.drawable.arrow_down);
                    }
                    slidUp = !slidUp;
                    slideAnimator.setDuration(1000).start();
                }
                // Runs even when the overlay was never added.
                resetTimeout();
            }
        });
        settingsButton = (ImageView) editView.findViewById(R.id.settings);
        settingsButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The long press records the "wstw" warning and then opens the welcome screen in a
                // cleared task.
                BubbleHelper.appendWarning(settings, "wstw");
                Intent in = new Intent(context, WelcomeActivity.class);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                in.putExtra("standAlone", false);
                startActivity(in);
                stopSelf();
                return true;
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until the "wstw" check passes, each tap reminds the user about the long press
                // before the layout changes.
                if (!BubbleHelper.checkWarningNoSave(settings, "wstw"))
                    Toast.makeText(context, R.string.v972_long_press_setting, Toast.LENGTH_SHORT).show();
                cycleLayout(true);
                refreshWidget(true);
                resetTimeout();
            }
        });
    }

    /**
     * Bar height in pixels; also the unit for the slide distances.
     */
    int handleHeight;

    @Override
    public void onDestroy() {
        try {
            // Cancels pending hide and stop callbacks so they cannot fire on a destroyed service.
            handler.removeCallbacksAndMessages(null);
            SafeEditor editor = settings.edit();
            // -1 clears the marker of the widget being edited.
            editor.putIntSafe("wedit", -1);
            editor.apply();
            refreshWidget(false);
            // Cancelled before removal so no frame calls updateViewLayout on a detached view.
            // removeView throws if the view was never added, which the catch absorbs.
            slideAnimator.cancel();
            windowManager.removeView(editView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        autoFitFlag = BubbleHelper.stopForegroundIfLast(autoFitFlag, this);
        super.onDestroy();
    }

    boolean autoFitFlag = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        autoFitFlag = BubbleHelper.showApi26Hint(autoFitFlag, this);
        resetTimeout();
        // A sticky restart delivers a null intent, so that case only restarts the timeout.
        if (intent != null && intent.hasExtra("widget_id")) {
            int id = intent.getIntExtra("widget_id", 0);
            SafeEditor editor = settings.edit();
            editor.putIntSafe("wedit", id);
            editor.apply();
            // The old widget is redrawn before the id changes and the new one after. This lets
            // both lose or gain their edit state, and the layout icon, gap and add icon are loaded
            // for the new id.
            if (widgetId != id) {
                refreshWidget(false);
                widgetId = id;
                whoAmI = intent.getIntExtra("who_am_i", -1);
                cycleLayout(false);
                refreshWidget(false);
                gapSeekBar.setProgress(BubbleHelper.getIntForId(widgetId, settings, "gap", (int) getResources().getDimension(R.dimen.circle_gap)));
                ((ImageView) editView.findViewById(R.id.add)).setImageResource(whoAmI == 0 ? R.drawable.ic_animation : R.drawable.ic_circle_plus);
            }
            if (!added) {
                // A full-width bar one handle tall, anchored at the top left; the window type and
                // flags are the constants passed here.
                layoutParams = new WindowManager.LayoutParams(screenSize.x, handleHeight, 0, 0, LauncherConstants.buildYearStamp, 520, PixelFormat.TRANSLUCENT);
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                // On "androidGo" no overlay is added, so added stays false.
                if (!settings.getBoolean("androidGo", false)) {
                    try {
                        windowManager.addView(editView, layoutParams);
                    } catch (Exception ex) {
                        startActivity(new Intent(this, enableFloat.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        stopSelf();
                        ex.printStackTrace();
                    }
                    added = true;
                    // Slides in from two bar heights above the screen over 500 ms.
                    slideAnimator.setIntValues(-handleHeight * 2, 0);
                    slideAnimator.setDuration(500).start();
                }
            }
        }
        return START_STICKY;
    }

    /**
     * Finds the stored layout in favSlots. When setSetting is true it saves the next slot,
     * wrapping around; non-legacy users skip the last favViewIdsTail.length entries. If the stored
     * layout is not in favSlots, nothing changes.
     */
    void cycleLayout(boolean setSetting) {
        int layout = BubbleHelper.getIntForId(widgetId, settings, "layout", 2);
        for (int i = 0; i < LauncherConstants.favSlots.length; i++) {
            if (LauncherConstants.favSlots[i] == layout) {
                if (setSetting) {
                    int realLength = MyWidgetProvider.isLegacyUser(settings) ? LauncherConstants.favSlots.length : LauncherConstants.favSlots.length - LauncherConstants.favViewIdsTail.length;
                    i = (i + 1) % realLength;
                    layout = LauncherConstants.favSlots[i];
                    BubbleHelper.setOrRemoveInt(widgetId, settings, "layout", 2, layout);
                }

                // Re-reads the stored layout so rotateEnabled matches what was just saved.
                rotateEnabled = new HashSet<>(Arrays.asList(LauncherConstants.slotValues)).contains(BubbleHelper.getIntForId(widgetId, settings, "layout", 2));
                settingsButton.setImageResource(LauncherConstants.favIconRes[i]);
                return;
            }
        }
    }
}
