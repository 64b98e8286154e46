/*
 * An expert-settings screen that ties parallel static tables of switch view ids, preference keys,
 * defaults, hint strings and icons to PrefSwitch rows, seek bars and PrefSelector pickers. Each
 * change is written straight into shared preferences, and some changes are also pushed into static
 * fields of DraWearService, BubbleManager and BubbleWatchFaceService. onCreate loads every switch,
 * hides rows by mode (DraWearService.ambientMode3), permissions, device model and screen shape,
 * and then records each row's visibility in visibilityMap. Group headers then show only the rows
 * whose tag matches activeTag. onPause asks DraWearService to refresh, and onResume recreates the
 * screen when the mode flag no longer matches the one captured in onCreate.
 */
package dyna.logix.bookmarkbubbles;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.ToastCompat;

/**
 * Row visibility has two layers: visibilityMap holds whether a row may show at all, and activeTag
 * picks which tagged group is open. applyVisibility combines the two.
 */
public class ExpertSettings extends ButtonOverlayActivity {

    /**
     * Rows hidden in onCreate when DraWearService.ambientMode3 is false, that is, outside
     * watch-face mode.
     */
    final static int[] phoneHiddenIds = {
            R.id.sensitivity, R.id.burn_in, R.id.ambient_black, R.id.peek2, R.id.leftswipe, R.id.full_clock_charger, R.id.fullInactive,
            R.id.overrideLeft, R.id.overrideRight, R.id.unread_dot, R.id.status_bar, R.id.recolorIcons, R.id.alarm3, R.id.scheduledDimUndim,
            R.id.group_appearance, R.id.group_appearance_div, R.id.nightVision
    };

    /**
     * Rows hidden in onCreate unless the screen is in watch-face mode and the complication-data
     * permission is granted.
     */
    final static int[] dimHiddenIds = {
            R.id.dim, R.id.dim_title, R.id.complication_info, R.id.retain_last
    };

    final static int[] overlayOptionIds = {
            R.id.tile_delay_label,R.id.tile_delay,
            R.id.peek2,R.id.leftswipe, R.id.dim_level,R.id.title_dim_level, R.id.alt_exit, R.id.gestures,
            R.id.overrideLeft,R.id.overrideRight, R.id.diff_time, R.id.unread_dot,R.id.status_bar,
            R.id.force_overlay, R.id.recolorIcons
    };

    /**
     * Rows hidden in onCreate when DraWearService.ambientMode3 is true. wear4HiddenIds and
     * phoneHiddenIds are mutually exclusive by mode, so only one set is hidden.
     */
    final static int[] wear4HiddenIds = {
            R.id.tile_delay_label,R.id.tile_delay,
            R.id.auto_close_drawer, R.id.fade_drawer, R.id.drawer_method
    };

    /**
     * Rows hidden in onCreate when BegForPermission reports no overlay permission.
     */
    final static int[] animateIds = {
            R.id.animate, R.id.biggerSticky
    };

    /**
     * Rows hidden in onCreate when overlayEnabled is false after the permission and force_overlay
     * check.
     */
    final static int[] fadeDrawerIds = {
            R.id.fade_drawer
    };

    /**
     * Toggling any switch in this list sets BubbleWatchFaceService.needsStyleRefresh in options().
     */
    final static int[] dotAndBarIds = {
            R.id.unread_dot,R.id.status_bar
    };

    /**
     * Indexed in step with switchIds, prefKeys, switchDefaults and optionIconIds. All five tables
     * have 32 entries, and index i describes one switch. A 0 here means options() shows no hint
     * for that switch. The wrist-gesture entry is picked from the BubbleManager flags when the
     * class is initialised, not on each toggle.
     */
    final static int[] optionHintIds = {
            0 // reduced_sensitivity
            ,R.string.sticky_hint // sticky
            ,R.string.burn_hint   // burn_in
            ,0                    // long_press
            ,0                    // auto_brightness
            ,R.string.retain_last_hint
            ,0                    // keep_drawer
            ,0                    // peek
            ,R.string.left_swipe_hint  // swipe_left
            ,R.string.rotate_hint     // always_rotate
            ,R.string.hide_toasts_hint
            ,0                       // full_clock_charger
            ,R.string.charger_sound_hint
            ,0  // alt_exit
            ,0  // vibrate
            ,0  // flower
            ,0  // bigger sticky
            , BubbleManager.useGw4GestureReminder ? R.string.v995_gesture_reminder_GW4 // wrist gestures
                : BubbleManager.isGw4 ? 0
                    : R.string.gestures_reminder
            ,0  // overrideLeft
            ,0  // overrideRight
            ,R.string.diff_time_hint   // diff_time
            ,0  // unread_dot
            ,0  // status_bar
            ,0  // debug_smart_home
            ,0  // force_smart_home
            ,R.string.harm_oled  // alwaysBlackAmb
            ,0
            ,0
            ,R.string.v996_tasker_battery_hint  // tasker_battery
            ,R.string.v1004_scheduled_dim_hint   // scheduled_dim
            ,R.string.v1016_night_vision_hint
            ,R.string.v1024_wear4_tiles_hint
    };

    /**
     * Icon shown with the hint for the switch at the same index. The stat_sys_warning entry also
     * inverts when the hint appears: options() shows it when that switch is turned off instead of
     * on.
     */
    final static int[] optionIconIds = {
            0  // reduced_sensitivity
            ,R.drawable.ic_reset  // sticky
            ,0  // burn_in
            ,0  // long_press
            ,0  // auto_brightness
            ,R.drawable.ic_image   // retain_last
            ,0  // keep_drawer
            ,0  // peek
            ,R.drawable.pref_right  // swipe_left
            ,R.drawable.ic_reset  // always_rotate
            ,R.drawable.type_contact  // hide_toasts
            ,0  // full_clock_charger
            ,R.drawable.vol_media  // charger_sounds
            ,0  // alt_exit
            ,0  // vibrate
            ,0  // flower
            ,0  // bigger_sticky
            ,R.drawable.ic_gestures
            ,0  // overrideLeft
            ,0  // overrideRight
            ,R.drawable.ic_clock
            ,0  // unread_dot
            ,0  // status_bar
            ,0  // debug_smart_home
            ,0  // force_smart_home
            ,android.R.drawable.stat_sys_warning  // alwaysBlackAmb
            ,0  // dont_recolor_wfc
            ,0  // non-system Alarm
            ,R.drawable.tasker_icon  // tasker_battery
            ,R.drawable.brightness_dimmed  // scheduled dim or undim
            ,R.drawable.night  // nightVision
            ,R.drawable.tile
    };


    /**
     * Preference key for each switch, in the same index order as switchIds. For example, index 6
     * is the auto_close_drawer switch, and it is stored under "keep_drawer", which
     * onOverlayChanged reads.
     */
    final static String[] prefKeys = {
            "reduced_sensitivity"
            ,"sticky"
            ,"burn_in"
            ,"long_press"
            ,"auto_brightness"
            ,"retain_last"
            ,"keep_drawer"
            ,"peek2"
            ,"swipe_left"
            ,"always_rotate"
            ,"hide_toasts"
            ,"full_clock_charger"
            ,"charger_sounds"
            ,"alt_exit_theater"
            ,"vibrate"
            ,"flower_wear"
            ,"bigger_sticky"
            ,"wrist_gestures"
            ,"overrideLeft"
            ,"overrideRight"
            ,"diff_time_wear_phone"
            ,"unread_dot"
            ,"status_bar"
            ,"debug_smart_home"
            ,"force_smart_home"
            ,"alwaysBlackAmb"
            ,"dont_recolor_wfc"
            ,"nonSysAlarm"
            ,"tasker_battery"
            ,"scheduled_dim"
            ,"nightVision"
            ,"wear4tiles"
    };

    /**
     * View ids that options() searches to find the index of the tapped switch. onCreate walks them
     * to load each switch from prefKeys with switchDefaults.
     */
    final static int[] switchIds = {
            R.id.sensitivity
            ,R.id.sticky
            ,R.id.burn_in
            ,R.id.longpress
            ,R.id.auto_bright
            ,R.id.retain_last
            ,R.id.auto_close_drawer
            ,R.id.peek2
            ,R.id.leftswipe
            ,R.id.always_rotate
            ,R.id.hide_toasts
            ,R.id.full_clock_charger
            ,R.id.charger_sound
            ,R.id.alt_exit
            ,R.id.vibrate
            ,R.id.flower
            ,R.id.biggerSticky
            ,R.id.gestures
            ,R.id.overrideLeft
            ,R.id.overrideRight
            ,R.id.diff_time
            ,R.id.unread_dot
            ,R.id.status_bar
            ,R.id.debugSH
            ,R.id.forceSH
            ,R.id.ambient_black
            ,R.id.recolorIcons
            ,R.id.alarm3
            ,R.id.taskerBattery
            ,R.id.scheduledDimUndim
            ,R.id.nightVision
            ,R.id.wear4tile
    };

    /**
     * Default passed to loadFromPrefs for each switch when onCreate loads it, in the same order as
     * prefKeys.
     */
    final static boolean[] switchDefaults = {
            true     // sensitivity
            ,true    // sticky
            ,false   // burnin
            ,true    // longpress
            ,true    // autobright
            ,false   // retain last
            ,true    // drawer
            ,false   // peek2
            ,false   // leftswipe
            ,false   // always rotate
            ,false   // hide toasts
            ,false   // full clock charger
            ,false   // charger sound
            ,true    // alt clock exit
            ,true    // vibrate
            ,true    // flower
            ,false   // bigger sticky off by default!
            ,true    // wrist gestures
            ,false   // overrideleft
            ,false   // overrideright
            ,false   // diff time
            ,false   // unread dot
            ,true    // status bar
            ,false   // debug smart home
            ,false   // force smart home
            ,false   // always_blackamb
            ,true    // dont recolor WFC
            ,false   // non-system alarm
            ,false   // tasker battery
            ,true    // scheduled dim or undim
            ,false   // nightVision
            ,AppSettings.defaultWear4Tiles // wear4 tiles
    };

    /**
     * Group header views, paired by index with groupKeys. The tag string in groupKeys is what
     * setActiveTag compares against each row's view tag.
     */
    final static int[] groupHeadIds = {
            R.id.group_usage,
            R.id.group_behavior,
            R.id.group_appearance,
            R.id.group_power
    };

    final static String[] groupKeys = {
            "u",
            "b",
            "a",
            "s"
    };

    /**
     * The bulk tables are indexed by bulkIndex: 0 archives all, 1 exchanges and 2 resets size.
     * They supply the confirm message, the wait toast and the icon.
     */
    final static int[] bulkButtonIds = {
            R.id.bulk_archive_all,
            R.id.bulk_exchange,
            R.id.bulk_reset_size,
    };

    final static int[] bulkTitleIds = {
            R.string.bulk_archive_all,
            R.string.bulk_exchange,
            R.string.bulk_reset_size,
    };

    final static int[] bulkWaitIds = {
            R.string.bulk_wait_archive_all,
            R.string.bulk_wait_exchange,
            R.string.bulk_wait_reset_size,
    };

    final static int[] bulkIconIds = {
            R.drawable.ic_archive_dwarfs,
            R.drawable.ic_exchange,
            R.drawable.ic_reset,
    };

    /**
     * Read from cf_dim_level in onCreate. The bar shows its absolute value, so a stored -50
     * appears as 50.
     */
    private int dimLevel;
    /**
     * Kept so batteryfull() can open this selector's dialog. It is assigned in onCreate from the
     * value initFromPrefsDefault returns.
     */
    private PrefSelector batteryFullSelector;
    /**
     * The one-shot layout listener from the last group() call. It is kept so a new tap can remove
     * a listener that has not fired yet.
     */
    private View.OnLayoutChangeListener groupLayoutListener;
    private String tagName = getClass().getSimpleName();
    /**
     * onCreate sets this from Settings.canDrawOverlays combined with the force_overlay pref, and
     * setOverlayEnabled updates it. The sticky switch and the animation switch both refuse to turn
     * on while it is false.
     */
    boolean overlayEnabled = true;  // also reflects likely runtime permission
    /**
     * True only when overlays are enabled and sticky is on. refreshGestureSwitch pushes it into
     * the sticky switch, and onCreate uses it to decide whether biggerSticky shows.
     */
    private boolean stickyEnabled = true;

    /**
     * Decides whether the two timeout rows may show. On a phone, ensureGestureFlags is never
     * called because of short-circuiting, and the rows may show only while keep_drawer is on. In
     * watch-face mode they may show only when ensureGestureFlags returns false.
     */
    @Override
    protected void onOverlayChanged(boolean forced) {
            // setRowVisible stores its flag inverted, so passing false here makes the rows
            // eligible to show and true hides them.
            if ((!watchFace || !ensureGestureFlags(forced))
                    && (watchFace || prefs.getBoolean("keep_drawer", true))) {
                setRowVisible(R.id.timeout, false);
                setRowVisible(R.id.timeout_title, false);
            }
            else {
                setRowVisible(R.id.timeout, true);
                setRowVisible(R.id.timeout_title, true);
            }
    }

    /**
     * Returns true when the overlay can be drawn, force_overlay is on and wrist_gestures is off.
     * The wrist_gestures default is the inverse of animate. As a side effect, it handles a missing
     * phone permission in one of two ways. With tryGestures it sends the user to BegForPermission
     * and closes this screen. Without it, it rewrites the pref that caused the need for that
     * permission.
     */
    private boolean ensureGestureFlags(boolean tryGestures) {
        boolean gestures = Settings.canDrawOverlays(context) && prefs.getBoolean("force_overlay", true)
                && !prefs.getBoolean("wrist_gestures", !prefs.getBoolean("animate", false));
        boolean phoneOk = BegForPermission.hasPhonePermissions(this);
        // Outside watch-face mode the trigger is the top bit of bg_favorites. The default
        // -16777216 already has that bit set, so a missing key counts as set.
        if (!phoneOk
                && (DraWearService.ambientMode3 ? gestures : (prefs.getInt("bg_favorites", -16777216)
                & 0x80000000) != 0 )) {
            if (tryGestures) {
                // Setting this flag makes onPause skip its service refresh while the permission
                // screen takes over.
                pendingPermissionCheck = true;
                startActivity(new Intent(context, BegForPermission.class));
                finish();
            }
            else {
                if (DraWearService.ambientMode3)
                    prefs.edit().putBoolean("wrist_gestures", true).apply();
                else
                    prefs.edit().putInt("bg_favorites",
                            prefs.getInt("bg_favorites", -16777216) | 0x80000000)
                                .apply();
            }
        }
        return gestures;
    }

    /**
     * Re-reads the gesture switch with a default of !animate. This is why toggleAnimation calls it
     * after changing animate.
     */
    private void refreshGestureSwitch() {
        ((PrefSwitch)findViewById(R.id.sticky)).setChecked(stickyEnabled);
        ((PrefSwitch)findViewById(R.id.gestures)).loadFromPrefs(prefs,
                "wrist_gestures", !prefs.getBoolean("animate", false));
    }

    /**
     * Value to restore after a hold jumps to the default. Index 0 is used for the main bar and
     * index 1 when invert picks the small bar.
     */
    Integer[] savedSeekValues = {null, null};   // saved for exchange or reset

    /**
     * Updated on every touch event, including MOVE, so the delayed hold check can see how far the
     * finger has travelled since the DOWN event.
     */
    private float lastSeekY;

    /**
     * Splits the touched label into thirds. pos is -1 for the left third, 0 for the middle and 1
     * for the right. For a 300-pixel-wide view, x=50 gives (int)(50/100)-1 = -1, x=150 gives 0 and
     * x=250 gives 1. A tap on a side steps the target bar by pos when the finger is released.
     * Holding the middle for a second swaps between the default and the last saved value. The
     * method always returns true.
     */
    public boolean handleSeekTouch(Handler handler, final View view, MotionEvent e, final SeekBar seek, SeekBar seekSmall,
                                   boolean invert, final Integer dfltPromo, final Integer dfltSmall) {
        boolean handled=true;
        int pos=(int)(e.getX()/(view.getWidth()/3))-1;
        final SeekBar target=invert?seekSmall:seek;
        final Integer dfltValue = invert?dfltSmall:dfltPromo;
        final float startY=e.getRawY();
        lastSeekY=e.getRawY();
        int action=e.getAction();
        // The middle third does nothing when no default is supplied, apart from the delayed
        // background reset below.
        if (pos==0) {
            // middle part was touched. Holding it switches between the default and the previous value
            if (dfltValue != null) {
                final int dflt = Math.abs(dfltValue);
                // The first use seeds the saved value with the default, so an early restore stays
                // at the default.
                if (savedSeekValues[invert?1:0]==null)
                    savedSeekValues[invert?1:0]=dflt;
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.ic_touch_mid);
                    // The swap runs only if the finger is still down one second later, because UP
                    // and CANCEL remove every pending callback on this handler.
                    handler.postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            view.setBackground(null);
                            // lastSeekY holds the latest position seen, so this compares it with
                            // the position at the time of the DOWN event.
                            if (Math.abs(lastSeekY-startY)>view.getHeight()) return; // finger slid, no change!
                            if (prefs.getBoolean("vibrate",true))
                                SharedUtils.vibrate(context, 50L);
                            // seek_reset_hint collects bit 1 after a jump to the default and bit 2
                            // after a restore. Once both are set (3), the release hint below stops
                            // appearing.
                            if (target.getProgress()==dflt) {
                                // already at the default: restore the saved value
                                prefs.edit().putInt("seek_reset_hint",prefs.getInt("seek_reset_hint",0)|2).apply();
                                target.setProgress(savedSeekValues[invert?1:0]);
                            }
                            else {
                                prefs.edit().putInt("seek_reset_hint",prefs.getInt("seek_reset_hint",0)|1).apply();
                                savedSeekValues[invert?1:0]= target.getProgress();
                                target.setProgress(dflt);
                            }
                        }
                    }, 1000);
                    // Returns before the 300 ms background reset is posted. The highlight is
                    // cleared by the hold runnable or by the reset posted on a later UP.
                    return handled;
                } else if (action != MotionEvent.ACTION_MOVE) {
                    // Cancels the pending hold swap on release or cancel.
                    handler.removeCallbacksAndMessages(null);
                    if (action == MotionEvent.ACTION_UP) {
                        int hint=prefs.getInt("seek_reset_hint",0);
                        // A hint of 1 means only a jump to the default has been seen, so the undo
                        // icon is shown. Otherwise the reset icon is shown.
                        if (hint!=3)
                            DraWearService.notifyThrottled(this, R.string.v983_reset_undo_hint, 0, hint==1?R.drawable.ic_undo:R.drawable.ic_reset);
                    }
                }
            }
        }
        else if (action != MotionEvent.ACTION_CANCEL) {
            // left or right part steps the value down or up
            view.setBackgroundResource(pos<0?R.drawable.ic_touch_left : R.drawable.ic_touch_right);
            if (action == MotionEvent.ACTION_UP) {
                if (prefs.getBoolean("vibrate",true))
                    SharedUtils.vibrate(context, 20L);
                // pos is -1 or 1 here, so a single tap moves the bar one step. A press that began
                // in the middle and ends on a side still steps the bar, because pos is taken from
                // the UP position.
                target.setProgress(target.getProgress() + pos);
            }
        }
        // Every non-MOVE event that gets this far clears the touch highlight 300 ms later.
        if (action != MotionEvent.ACTION_MOVE)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setBackground(null);
                }
            }, 300);
        return handled;
    }

    /**
     * The flag is stored inverted: false marks the row as allowed to show, true hides it. The
     * change is applied right away, but only if the view has a tag.
     */
    void setRowVisible(int id, boolean hide) {
        View view=findViewById(id);
        visibilityMap.put(view, !hide);
        applyVisibility(view);
    }

    /**
     * The level is re-read into BubbleManager only when showDialog returns true. A positive value
     * (60 to 100 from the selector options) brings up a hint. The "off" value 0 does not.
     */
    public void batteryfull(View view) {
        if (batteryFullSelector.showDialog()) {
            BubbleManager.batteryFullLevel=prefs.getInt("cf_battery_full",0);
            if (BubbleManager.batteryFullLevel>0)
                ToastCompat.makeTextResourceWithIcons(this, R.string.v1014_battery_full_hint,0, R.drawable.vol_media);
        }
    }

    /**
     * A field rather than a local variable, because the dialog's positive-button callback reads it
     * later, when the user confirms.
     */
    int bulkIndex;

    /**
     * Finds which bulk button was tapped, then asks for confirmation before rewriting every stored
     * size. An id that is not in bulkButtonIds returns with no dialog.
     */
    public void bulkAction(View view) {
        // perform an action that affects all bubbles
        for (bulkIndex =0; bulkIndex <bulkButtonIds.length ; bulkIndex ++)
            if (bulkButtonIds[bulkIndex]==view.getId())
                break;
        if (bulkIndex >=bulkButtonIds.length)
            return;
        // A vibration failure is ignored so the dialog still opens.
        try {
            if (prefs.getBoolean("vibrate",true))
                SharedUtils.vibrate(this, 50L);
        } catch (Exception e) {}

        new DialogBuilder(this)
                .setMessage(bulkTitleIds[bulkIndex])
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            SafeEditor editor = prefs.edit();
                            ToastCompat popup = ToastCompat.makeTextResource(context,bulkWaitIds[bulkIndex],Toast.LENGTH_LONG);
                            popup.show();
                            // Only keys starting with "size." are rewritten, and only values
                            // strictly between -20 and 10. Every other value is left as it is.
                            for (String key : prefs.getAll().keySet())
                                if (key.startsWith("size.")) {
                                    float v=prefs.getFloat(key,0);
                                    if (v>-20 && v<10) {
                                        switch (bulkIndex) {
                                            // Archive negates only sizes in [0, 2). For example,
                                            // 1.5 becomes -1.5, while 3 is left unchanged.
                                            case 0: // archive all
                                                if (v>=0 && v<2)
                                                    editor.putFloat(key, -v);
                                                break;
                                            // Exchange flips the sign of every size in range. For
                                            // example, 3 becomes -3 and -3 becomes 3.
                                            case 1 : // exchange
                                                editor.putFloat(key, -v);
                                                break;
                                            // Reset sets every negative size to -3 and leaves
                                            // non-negative sizes alone.
                                            case 2 : // reset size
                                                if (v<0)
                                                    editor.putFloat(key, -3f);
                                                break;
                                        }
                                    }
                                }

                            editor.apply();
                            // The service is asked to redraw only when edge is non-zero or the
                            // screen is in watch-face mode. The wait toast is cancelled only in
                            // that branch, so otherwise it runs its full long duration.
                            if (prefs.getInt("edge", 1) != 0 || DraWearService.ambientMode3) {
                                Intent refreshIntent = new Intent(getApplicationContext(), DraWearService.class);
                                refreshIntent.putExtra("refresh", true);
                                refreshIntent.putExtra("show", true);
                                SharedUtils.startServiceCompat(context, refreshIntent);
                                refreshIntent.removeExtra("refresh");
                                refreshIntent.removeExtra("show");
                                popup.cancel();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }  )
                .show();
    }

    /**
     * Tapping the open group again collapses everything by switching to "x". Tapping another group
     * opens it instead, so only one group is open at a time. Returns true when the tag became
     * active. Every row in visibilityMap is re-evaluated.
     */
    boolean setActiveTag(String tag) {
        boolean selected=!activeTag.equals(tag);
        if (!selected) {
            activeTag="x";
        }
        else {
            activeTag = tag;
        }
        for (View src: visibilityMap.keySet())
            applyVisibility(src);
        return selected;
    }

    View groupView;
    /**
     * Keeps the tapped header at the same place on screen while groups collapse and expand. offset
     * is the header's position minus the current scroll. A one-shot layout listener scrolls so the
     * header's new top minus offset is the top of the view, then removes itself.
     */
    public void group(View head) {
        // collapse other groups, keep the head at its screen position, then expand this group
        int pos=0;
        final float offset=head.getY()-scrollView.getScrollY();
        // A listener from an earlier tap that never fired is removed, so two listeners cannot
        // fight over the scroll position.
        if (groupView!=null)
            groupView.removeOnLayoutChangeListener(groupLayoutListener);
        groupView=head;
        final View clicked=head;
        clicked.addOnLayoutChangeListener(groupLayoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                scrollView.scrollTo(0,(int)(top-offset));
                clicked.removeOnLayoutChangeListener(this);
                groupView=null;
            }
        });
        // setActiveTag is reached only for the tapped header, because of && short-circuiting. That
        // header shows a down arrow if it opened, and every other header shows a right arrow.
        for (int i=head.getId(); pos<groupHeadIds.length; pos++) {
            head=findViewById(groupHeadIds[pos]);
            ((PrefGroupHead)head).setIcon(i==groupHeadIds[pos] && setActiveTag(groupKeys[pos])
                ?R.drawable.arrow_down:R.drawable.arrow_right);
        }
    }

    /**
     * Shows the stored reboot and update times as month-day hour:minute. A missing key formats as
     * time 0 in the device's default time zone.
     */
    public void info(View view) {
        DateFormat df = new SimpleDateFormat("MM-dd HH:mm");
        new DialogBuilder(context)
                .setMessage("last reboot:\n"
                        + df.format(new Date(prefs.getLong("last_reboot",0)))
                        + "\n" + "last update:\n"
                        + df.format(new Date(prefs.getLong("last_update",0)))
                )
                .show();
    }

    /**
     * Handles a tap on any switch in switchIds. toggle() returning false means nothing changed.
     * The new state is stored under the matching prefKeys entry, then a few switches update live
     * static state or linked rows.
     */
    public void options(View view) {
        PrefSwitch tgl=(PrefSwitch)view;
        if (!tgl.toggle()) return;
        boolean on=tgl.isSwitchChecked();
        int i=0;
        for (; i<switchIds.length; i++)
            if (switchIds[i]==view.getId()) {
                // The hint appears when the switch turns on. For the warning-icon entry
                // (alwaysBlackAmb) it appears when the switch turns off. Entries with hint id 0
                // never show one.
                if (on==(optionIconIds[i]!=android.R.drawable.stat_sys_warning) && optionHintIds[i] != 0)
                    DraWearService.notifyThrottled(this, optionHintIds[i], Toast.LENGTH_LONG, optionIconIds[i]);
                prefs.edit().putBoolean(prefKeys[i],on).apply();
                if (switchIds[i]==R.id.sensitivity)
                    DraWearService.reducedSensitivity=on;
                else if (switchIds[i]==R.id.hide_toasts)
                    DraWearService.throttleEnabled=!on;
                else if (switchIds[i]==R.id.wear4tile)
                    DraWearService.updateTileComponents(this, prefs, getPackageManager());
                else if (switchIds[i]==R.id.nightVision) {
                    try {
                        DraWearService.instance2.highlightTitle(on);
                    } catch (Exception e) {}
                }
                else if (switchIds[i]==R.id.forceSH) {
                    setRowVisible(R.id.debugSH,on);
                }
                else if (switchIds[i]==R.id.sticky) {
                    // Without overlays, sticky cannot stay on. The dialog offers to force the
                    // overlay or open more information, the switch is unchecked again, and the
                    // method returns before the style and timeout checks below.
                    if (!overlayEnabled) {
                        new DialogBuilder(this)
                                .setMessage(getString(R.string.v961_overlay_need_for_2x)
                                        + (BegForPermission.hasOverlayPermission(this)
                                            ? " "+getString(R.string.v961_overlay_always_sticky,
                                                getString(R.string.intro_sticky)) : ""))
                                .setPositiveButton(R.string.v961_force_overlay, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        force_overlay(findViewById(R.id.force_overlay));
                                    }
                                } ).setNeutralButton(R.string.v961_more_info, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ButtonOverlayActivity.openLink(R.string.sticky_open_www, context);
                                    }
                                } )
                                .setNegativeButton(android.R.string.no, null)
                                .show();
                        ((PrefSwitch)view).setChecked(false);
                        return;
                    }
                    else {
                        stickyEnabled = on;
                        setRowVisible(R.id.biggerSticky,!on);
                    }
                }
                for (int j = 0; j< dotAndBarIds.length; j++)
                    if (dotAndBarIds[j] == switchIds[i])
                        BubbleWatchFaceService.needsStyleRefresh = true;
                // Drawer auto-close and gestures change whether the timeout rows apply. Passing
                // true lets ensureGestureFlags open the permission screen if one is needed.
                if (switchIds[i]==R.id.auto_close_drawer || switchIds[i]==R.id.gestures
                  || switchIds[i]==R.id.force_overlay) {
                    // change shown/hidden options
                    onOverlayChanged(true);
                }
                break;
            }
    }

    /**
     * Stores animate under two keys: the plain key and a copy keyed by mode, "animatetrue" or
     * "animatefalse". Turning it on without overlays is refused with a toast, and false is stored.
     * The gesture switch is then reloaded because its default depends on animate.
     */
    public void toggleAnimation(View view) {
        PrefSwitch tgl=(PrefSwitch)view;
        if (tgl.toggle()) {
            boolean on=tgl.isSwitchChecked();
            if (!overlayEnabled && on)
            {
                ToastCompat.makeTextResourceWithIcons(this, R.string.v961_force_overlay,0, R.drawable.ic_info_outline_24dp);
                on=false;
                tgl.setChecked(on);
            }
            prefs.edit().putBoolean("animate",on)
                    .putBoolean("animate"+DraWearService.ambientMode3,on).apply();
            refreshGestureSwitch();
        }
    }

    /**
     * Keeps the local flag in step before the base class acts on the change.
     */
    @Override
    public void setOverlayEnabled(boolean enabled) {
        overlayEnabled = enabled;
        super.setOverlayEnabled(enabled);
    }

    public void exit(View view) {
        finish();
    }

    /**
     * Each row's own visibility, separate from grouping. onCreate fills it after all mode and
     * permission hiding, so rows hidden there stay hidden when their group opens.
     */
    Map<View, Boolean> visibilityMap = new HashMap<>();
    /**
     * "x" is the state where no group is open.
     */
    String activeTag = "x";

    /**
     * A view with no tag is never changed here. A tagged view shows only when its tag equals
     * activeTag and its visibilityMap entry is true.
     */
    void applyVisibility(View view) {
        if (view.getTag() != null)
            view.setVisibility(view.getTag().equals(activeTag) && visibilityMap.get(view)?
                    View.VISIBLE : View.GONE);
    }

    /**
     * Order matters here. watchFace and prefs must be set before any switch loads. All visibility
     * changes must happen before the snapshot into visibilityMap near the end. The final
     * setActiveTag call then collapses every tagged row.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode is captured once. onResume compares it with the live flag and recreates the
        // screen when it changes.
        watchFace = DraWearService.ambientMode3;
        context = this;
        prefs = SafePrefs.ofDefault(this);
        setContentView(R.layout.expert_settings);
        for (int i = 0; i< switchIds.length; i++) {
            PrefSwitch tgl=((PrefSwitch)findViewById(switchIds[i]));
            tgl.loadFromPrefs(prefs, prefKeys[i], switchDefaults[i]);
        }
        // The auto-brightness switch is shown only when the device model name contains "360".
        findViewById(R.id.auto_bright).setVisibility(Build.MODEL.contains("360")?View.VISIBLE:View.GONE);
        ((PrefSwitch)findViewById(R.id.animate)).loadFromPrefs(prefs, "animate", false);
        overlayEnabled = Settings.canDrawOverlays(context) && prefs.getBoolean("force_overlay", true) ;
        // The sticky pref falls back to the animate pref when unset. Without overlays,
        // stickyEnabled is false whatever the prefs say.
        stickyEnabled = overlayEnabled && prefs.getBoolean("sticky", prefs.getBoolean("animate", false));
        refreshGestureSwitch();
        findViewById(R.id.biggerSticky).setVisibility(stickyEnabled ? View.VISIBLE : View.GONE);
        scrollView=(ScrollView)findViewById(R.id.scroll);
        // Left swipe applies only in watch-face mode with swipes enabled.
        findViewById(R.id.leftswipe).setVisibility(prefs.getBoolean("swipes",true)&& watchFace ?View.VISIBLE:View.GONE);
        findViewById(R.id.debugSH).setVisibility(prefs.getBoolean("force_smart_home", false)?View.GONE:View.VISIBLE);
        for (int id:(DraWearService.ambientMode3 ? wear4HiddenIds : phoneHiddenIds))
            findViewById(id).setVisibility(View.GONE);
        // The complication-data permission is checked only in watch-face mode. Otherwise
        // complications is false and the dim rows are hidden further down.
        boolean complications=DraWearService.ambientMode3 && ContextCompat.checkSelfPermission(this,
                "com.google.android.wearable.permission.RECEIVE_COMPLICATION_DATA") == PackageManager.PERMISSION_GRANTED;
        if (!BegForPermission.hasOverlayPermission(this))
            for (int id: animateIds)
                findViewById(id).setVisibility(View.GONE);
        // The wear4 tiles switch appears only from API level 26 up.
        findViewById(R.id.wear4tile).setVisibility(Build.VERSION.SDK_INT>25?View.VISIBLE:View.GONE);

        // Created in onCreate on the UI thread, so the hold and highlight runnables posted through
        // it run on that thread.
        final Handler handler = new Handler();
        dimLevel = prefs.getInt("cf_dim_level", 127);
        final SeekBar dimBar=(SeekBar)findViewById(R.id.dim_level);
        // The listener below stores the raw progress, so a negative stored level becomes positive
        // once the bar is moved.
        dimBar.setProgress(Math.abs(dimLevel));
        dimBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.edit().putInt("cf_dim_level",progress).apply();
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        try {
            findViewById(R.id.title_dim_level).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent e) {
                    // The listener is attached only to title_dim_level, so invert is always false
                    // here and the target is dimBar. The default of 127 matches the cf_dim_level
                    // fallback.
                    return handleSeekTouch(handler, view, e, dimBar, null,
                            view.getId()!=R.id.title_dim_level, 127, null );
                }
            });
        } catch (Exception e) {}

        // A long press on the overlay switch asks for the overlay permission.
        // pendingPermissionCheck stops onPause from refreshing while that happens.
        findViewById(R.id.force_overlay).setOnLongClickListener(new View.OnLongClickListener(){

            @Override
            public boolean onLongClick(View v) {
                pendingPermissionCheck = true;
                requestOverlayPermission();
                return true;
            }
        });

        final SeekBar aodBar=(SeekBar)findViewById(R.id.aod_shift);
        // The always-on-display shift controls exist only in watch-face mode on GW4 devices. Both
        // the bar and the title reset the live shift when touched, so the new value takes effect.
        if (watchFace && BubbleManager.isGw4) {
            aodBar.setVisibility(View.VISIBLE);
            findViewById(R.id.title_aod_shift).setVisibility(View.VISIBLE);
            aodBar.setProgress(prefs.getInt("cf_gw4shift", SharedUtils.defaultShift));
            aodBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    prefs.edit().putInt("cf_gw4shift",progress).apply();
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    if (DraWearService.watchFaceState!=null)
                        DraWearService.watchFaceState.resetShift();
                }
            });
            try {
                findViewById(R.id.title_aod_shift).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent e) {
                        handleSeekTouch(handler, view, e, aodBar, null,
                                view.getId() != R.id.title_aod_shift, SharedUtils.defaultShift, null);
                        if (DraWearService.watchFaceState != null)
                            DraWearService.watchFaceState.resetShift();
                        return true;
                    }
                });
            } catch (Exception e) {}
        }

        final SeekBar timeoutBar=(SeekBar)findViewById(R.id.timeout);
        boolean watchFace= DraWearService.ambientMode3;
        // The bar measures extra milliseconds above 5000, so a stored 7500 shows as progress 2500.
        timeoutBar.setProgress(prefs.getInt("cf_timeout", 5000)-5000);
        timeoutBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress below 200 snaps to 0, so cf_timeout becomes 5000, which the toast below
                // reports as off.
                if (progress<200)
                    progress=0;
                prefs.edit().putInt("cf_timeout",progress+5000).apply();
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // The toast uses whole seconds. For example, progress 2500 gives (2500+5000)/1000
                // = 7 seconds, and progress 150 shows "off".
                Toast.makeText(context, timeoutBar.getProgress()<200?getString(R.string.off)
                            : (timeoutBar.getProgress() + 5000)/1000+" "+ getString(R.string.seconds),
                        Toast.LENGTH_SHORT).show();
            }
        });
        // Called with false, so ensureGestureFlags only adjusts prefs and never opens the
        // permission screen during onCreate.
        onOverlayChanged(false);
        // The tile delay is in milliseconds and only applies outside watch-face mode. The toast
        // shows one decimal, so 2000 appears as 2.0s, using the default locale's decimal mark.
        if (!this.watchFace) {
            final SeekBar tileBar = (SeekBar) findViewById(R.id.tile_delay);
            tileBar.setProgress(prefs.getInt("cf_tile_delay", 2000));
            tileBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    prefs.edit().putInt("cf_tile_delay", progress).apply();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Toast.makeText(context,String.format("%.1fs",tileBar.getProgress()/1000f),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Background dim is offered only when complications is true, which requires watch-face
        // mode and the permission.
        if (!complications)
            for (int i:dimHiddenIds)
                findViewById(i).setVisibility(View.GONE);
        else
        {
            final SeekBar dim=(SeekBar)findViewById(R.id.dim);
            dim.setProgress(prefs.getInt("cf_dim_background", 0));
            dim.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    prefs.edit().putInt("cf_dim_background",progress).apply();
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    Toast.makeText(context,R.string.dim_hint,Toast.LENGTH_SHORT).show();
                }
            });
        }
        DraWearService.cacheScreenSize(this);
        Point s=DraWearService.screenSize;
        // Charger rotation and always-rotate are offered only on square screens, where width
        // equals height.
        if (s.x!=s.y) {
            findViewById(R.id.charger1).setVisibility(View.GONE);
            findViewById(R.id.always_rotate).setVisibility(View.GONE);
        }
        else {
            ((PrefSelector) findViewById(R.id.charger1)).initFromPrefsDefault(
                    new int[]{R.drawable.pref_6, R.drawable.pref_3, R.drawable.pref_12, R.drawable.pref_9},
                    new int[]{R.string.pref_6, R.string.right, R.string.pref_12, R.string.left},
                    new Object[]{"6", "3", "12", "9"},
                    prefs, "charger_rotation", "6");
        }
        // The selector values are battery percentages, with 0 meaning off. The returned selector
        // is kept for batteryfull().
        batteryFullSelector = ((PrefSelector)findViewById(R.id.batteryfull)).initFromPrefsDefault(
                new int[]{R.drawable.ic_charger, R.drawable.ic_charger_alert, R.drawable.ic_charger_alert, R.drawable.ic_charger_alert, R.drawable.ic_charger_alert, R.drawable.ic_charger_alert},
                new int[]{R.string.off, R.string.card60, R.string.card70, R.string.card80, R.string.card90, R.string.card100},
                // "off" is first and also the default, numbers are percents
                new Object[]{0, 60, 70, 80, 90, 100},
                prefs, "cf_battery_full", 0);
        ((PrefSelector) findViewById(R.id.defCloud)).initFromPrefsDefault(
                new int[]{R.drawable.pref_favorites, R.drawable.pref_off, R.drawable.pref_archive, R.drawable.pref_archive, R.drawable.pref_archive},
                new int[]{R.string.wf_def_f,R.string.wf_def_h,R.string.wf_def_a9,R.string.wf_def_a5,R.string.wf_def_a1},
                new Object[]{1,0,-9,-5,-1},
                prefs, "cf_defCloud", 1);
        // Outside watch-face mode the drawer style and method pickers are set up. Wear24 models
        // get three methods, and other models also get methods 4 and 8. Method 8's icon is the
        // right or left arrow depending on the edge pref.
        if (!DraWearService.ambientMode3) {
            ((PrefSelector) findViewById(R.id.fade_drawer)).initFromPrefsDefault(
                    new int[]{R.drawable.pref_solid, R.drawable.pref_left, R.drawable.pref_fade},
                    new int[]{R.string.drawer_solid, R.string.drawer_transparent, R.string.drawer_fade},
                    new Object[]{0, 1, 2},
                    prefs, "cf_drawer", 1);   // transparent default
            if ("Wear24".equals(Build.MODEL))
                ((PrefSelector) findViewById(R.id.drawer_method)).initFromPrefsDefault(
                        new int[]{R.drawable.drawer_drag,
                                R.drawable.drawer_2x,
                                R.drawable.drawer_drag_2x
                        },
                        new int[]{R.string.drawer_drag,
                                R.string.drawer_2x,
                                R.string.drawer_drag_2x
                        },
                        new Object[]{1, 2, 3},
                        prefs, "cf_drawer_method", 3);
            else
                ((PrefSelector) findViewById(R.id.drawer_method)).initFromPrefsDefault(
                        new int[]{R.drawable.drawer_drag,
                                R.drawable.drawer_2x,
                                R.drawable.drawer_drag_2x,
                                R.drawable.long_function,
                                prefs.getInt("edge",1)!= 1 ?
                                        R.drawable.pref_right : R.drawable.pref_left
                        },
                        new int[]{R.string.drawer_drag,
                                R.string.drawer_2x,
                                R.string.drawer_drag_2x,
                                R.string.long_function,
                                R.string.pref_complication_bubble
                        },
                        new Object[]{1, 2, 3,
                                4,
                                8},
                        prefs, "cf_drawer_method", 3);
        }
        else {
            // In watch-face mode only the full-colour versus low-power choice for inactive state
            // is set up.
            PrefSelector ps=(PrefSelector)findViewById(R.id.fullInactive);
            ps.initFromPrefsDefault(new int[] {R.drawable.pref_filled, R.drawable.pref_selective},
                    new int[]{R.string.v998_full_color, R.string.v998_low_power},
                    new Object[] {true, false},
                    prefs,"fullInactive",false);
        }
        ((PrefSwitch)findViewById(R.id.force_overlay)).setChecked(overlayEnabled);
        if (!overlayEnabled)
            for (int i:fadeDrawerIds)
                findViewById(i).setVisibility(View.GONE);
        // Records each child's visibility now that all mode and permission hiding is done.
        // applyVisibility later treats these values as the ceiling for each row.
        ViewGroup contentArea = findViewById(R.id.outline_group);
        for (int i = 0; i < contentArea.getChildCount(); i++) {
            // remember and restore visibility after tag-based modifications
            View view=contentArea.getChildAt(i);
            visibilityMap.put(view, view.getVisibility()==View.VISIBLE);
        }
        // activeTag is already "x", so setActiveTag leaves it unchanged and returns false. Its
        // loop still hides every tagged row, so all groups start collapsed.
        setActiveTag("x");
    }

    /**
     * The drawer method seen on entry, set in onResume. onPause compares against it to spot a
     * switch to method 4 made on this visit.
     */
    int lastDrawerMethod = 0;

    @Override
    protected void onPause() {
        super.onPause();
        // While the permission flow is pending, the screen is being left for that flow, so no
        // refresh or shortcut change is made.
        if (pendingPermissionCheck)
            return;
        int nowMethod = prefs.getInt("cf_drawer_method", 3);
        // A switch to method 4 on a phone sets cf_long_func to 2 and reapplies the shortcut
        // components. It runs only when the method changed during this visit, not when it was
        // already 4.
        if (!watchFace && nowMethod != lastDrawerMethod && nowMethod == 4) {
            prefs.edit().putInt("cf_long_func", 2).apply();
            ShortcutSettings.applyShortcutComponents(-1L, context, getPackageManager(), prefs);
        }
        // The service redraw uses the same condition as the bulk actions. keep_panel is sent along
        // with refresh.
        if (prefs.getInt("edge", 1) != 0 || DraWearService.ambientMode3) {
            Intent refreshIntent = new Intent(this, DraWearService.class);
            refreshIntent.putExtra("refresh", true)
                    .putExtra("keep_panel", true);
            SharedUtils.startServiceCompat(context, refreshIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag that onPause checks, so a return from the permission screen resumes
        // normal saving.
        pendingPermissionCheck = false;
        lastDrawerMethod = prefs.getInt("cf_drawer_method", 3);
        // If the mode flag changed while the screen was away, the whole layout is rebuilt, because
        // onCreate's hiding depends on it.
        if (DraWearService.ambientMode3!= this.watchFace)
            recreate();
        try {
            // Filled only when a complication background is set and an update name exists. Any
            // failure leaves the text as it was.
            if (prefs.getInt("complication_bg", -1) > -1 && prefs.contains("bgupdate_name")) {
                long count = prefs.getLong("bgupdate_count", 0L);
                // The hour count is rounded to the nearest hour by adding 30 minutes before
                // dividing. For example, 90 minutes gives (5400000+1800000)/3600000 = 2, and 89
                // minutes gives 1.
                long timeSince = System.currentTimeMillis() - prefs.getLong("bgupdate_start", 0L);
                ((TextView) findViewById(R.id.complication_info))
                        .setText(String.format(Locale.US, getString(R.string.complication_info), prefs.getString("bgupdate_name", ""),
                                count, (timeSince + 1800000L) / (60 * 60 * 1000)));
            }
        }
        catch(Exception e) {}
    }

}
