/*
 * Settings screen that assigns actions to watch-face taps, hardware buttons, complication slots,
 * the long-press function and the quick panel, and keeps the app's launcher components in step
 * with those choices. Each selector handler stores the picked value in prefs, then redraws its
 * selector and hints, and most paths end in applyShortcutComponents, which enables or disables the
 * ShowHide, ShowHide2, LongPress and LongPressVoice components. That call is skipped when the
 * "buttonChanged" timestamp matches the last value it returned, so handlers that change long-press
 * settings also write a fresh timestamp. The static helpers are also used outside the activity to
 * relaunch the chosen shortcut activity.
 */
package dyna.logix.bookmarkbubbles;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;

import java.util.Arrays;
import java.util.Iterator;

@SuppressWarnings("deprecation")
public class ShortcutSettings extends SettingsActivityBase {
    /**
     * Selector views in slot order: index i is slot number i + 4, so tap_clock is 4 and button_2x3
     * is 9; top and bottom (indexes 6 and 7) become slots -1 and -2 through the 9 - number
     * mapping.
     */
    final static int[] buttonIds = new int[]{R.id.tap_clock, R.id.double_clock, R.id.button_2, R.id.button_2x2, R.id.button_3, R.id.button_2x3, R.id.top, R.id.bottom};
    /**
     * First icon of each selector, parallel to buttonIds; slot 6 shows a different icon in the alt
     * layout.
     */
    final static int[] buttonIcons = new int[]{R.drawable.drawer_1x, R.drawable.drawer_2x,
            BubbleManager.isAlt ? R.drawable.button3_function2 : R.drawable.button2_function, R.drawable.button2_function2, R.drawable.button3_function, R.drawable.button3_function2, R.drawable.top_info, R.drawable.bottom_info};
    private final String className = this.getClass().getSimpleName();
    private Context context;
    private PackageManager packageManager;
    private PrefSelector quickPanelSelector;
    /**
     * Snapshot of DraWearService.ambientMode3 taken in onCreate; onResume recreates the activity
     * when the live value no longer matches it.
     */
    private boolean quickPanelEnabled = false;
    private PrefSelector longFunctionSelector = null;
    private PrefSelector doubleLongSelector = null;
    /**
     * Last "buttonChanged" timestamp that applyShortcutComponents acted on; -1 differs from any
     * value the shown code stores, so the first call always applies.
     */
    private long lastChangeTime = -1;
    /**
     * Replaced in onCreate by getShortcutCount (6, 7, 8 or 10); the default of 10 only applies
     * before that.
     */
    int buttonCount = 10;
    private int edgeSide;
    /**
     * Set by quickpanel so that onPause restarts the service with a refresh.
     */
    private boolean panelChanged = false;
    /**
     * Carries the delayed hint toasts posted by settings; onResume cancels it so the hints stop
     * once the user returns.
     */
    Handler pendingHandler = null;

    public static long applyShortcutComponents(long lastChangeTime, Context context, PackageManager packageManager,
                                               SafePrefs prefs) {
        // Skips the work when the stored timestamp is the one already applied; callers pass -1 or
        // 0 to force a re-sync. With no stored key both reads return 500.
        if (lastChangeTime == prefs.getLong("buttonChanged", 500)) return lastChangeTime; //avoid redundance
        // The long-press function only counts outside the alt layout; "remap_voice" then picks
        // which of the two long-press components is enabled, so at most one of them is on.
        boolean longFunction = !BubbleManager.isAlt && prefs.getInt("cf_long_func", 0) != 0;
        boolean assistApp = prefs.getBoolean("remap_voice", AppSettings.isPostP);
        ComponentName componentName = new ComponentName(context, LongPress.class);
        packageManager.setComponentEnabledSetting(componentName, longFunction && !assistApp ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        componentName = new ComponentName(context, LongPressVoice.class);
        packageManager.setComponentEnabledSetting(componentName, longFunction && assistApp ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        int buttonCount = getShortcutCount(context, prefs);
        // Case 10 falls through into the 7/8 case, so a 10-button device sets both ShowHide2 (slot
        // 8) and ShowHide (slot 6); 6 and any other count change nothing.
        switch (buttonCount) {
            case 10:
                componentName = new ComponentName(context, ShowHide2.class);
                packageManager.setComponentEnabledSetting(componentName, AppSettings.getCustomFunction(DraWearService.ambientMode3, prefs, 8) == 0 ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            case 7:
            case 8:
                componentName = new ComponentName(context, ShowHide.class);
                packageManager.setComponentEnabledSetting(componentName, AppSettings.getCustomFunction(DraWearService.ambientMode3, prefs, 6) != 0 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                break;
            default:
            case 6:
        }
        // Returns the current stored timestamp so the caller can save it and skip the next
        // redundant call.
        return prefs.getLong("buttonChanged", 500);
    }

    public static boolean relaunchLongPress(Context context) {
        SafePrefs prefs = SafePrefs.ofDefault(context);
        // Only relaunches when a long press was recorded within 2000 ms of now, in either
        // direction because of the abs.
        if (Math.abs(System.currentTimeMillis() - prefs.getLong("long_pressed_ms", 0)) < 2000) try {
            launchShortcutActivity(context, prefs);
            return true;
        } catch (ActivityNotFoundException notFound) {
            // The target component may be disabled; re-syncing with -1 bypasses the timestamp
            // check before the single retry.
            applyShortcutComponents(-1, context, context.getPackageManager(), prefs);
            try {
                launchShortcutActivity(context, prefs);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static int getShortcutCount(Context context, SafePrefs prefs) {
        // A positive cached count is returned at once, so the hardware button count is read and
        // mapped only on the first call.
        int shortcutCount = prefs.getInt("shortcutCountv1023", -1);
        if (shortcutCount > 0) return shortcutCount;
        shortcutCount = android.support.wearable.input.WearableButtons.getButtonCount(context);
        // Alt layout always gets 7. Above 2 buttons gets 10. 1 button or less gets 6 unless the legacy
        // layout is on. Everything else gets 8.
        if (BubbleManager.isAlt) shortcutCount = 7;
        else if (shortcutCount > 2) shortcutCount = 10;
        else if (shortcutCount <= 1 && !BubbleManager.legacyLayout)
            shortcutCount = 6;
        else shortcutCount = 8;
        // Caches the mapped count so later calls and the component logic use the same value.
        prefs.edit().putInt("shortcutCountv1023", shortcutCount).apply();
        return shortcutCount;
    }

    public static void launchShortcutActivity(Context context, SafePrefs prefs) {
        // Records the launch time in LongPress.t0 and briefly suppresses the service before
        // starting the activity.
        LongPress.t0 = System.currentTimeMillis();
        DraWearService.suppressBriefly();
        // With no long function set, the target is ShowHide if slot 6 has an action, otherwise
        // ShowHide2; with one set, it is LongPressVoice or LongPress according to "remap_voice",
        // the same choice applyShortcutComponents makes.
        context.startActivity(new Intent(context, prefs.getInt("cf_long_func", 0) == 0 ? AppSettings.getCustomFunction(DraWearService.ambientMode3, prefs, 6) != 0 ? ShowHide.class : ShowHide2.class : (prefs.getBoolean("remap_voice", AppSettings.isPostP) ? LongPressVoice.class : LongPress.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_TASK_ON_HOME).putExtra("cf_double_long2", true));
    }

    private void updateButtonSelector(int id) {
        // Maps the selector index to its slot number: index 3 gives 7, index 6 gives 10 and then 9
        // - 10 = -1, index 7 gives -2.
        int number = id + 4;
        if (number > 9) number = 9 - number;
        // The stored action is the selector's current value; the selector below gets parallel
        // icon, label and value arrays, where values 101 to 103 are the shortcut entries and 0 is
        // passed as the icon for the "off" entry outside slots 6 and 8 and for value 10 outside
        // slot 5 in ambient mode 3. The stored app name is used as the last entry's text only
        // while the action is below 101.
        int action = AppSettings.getCustomFunction(DraWearService.ambientMode3, prefs, number);
        // Slots 6 and 8 are single presses; their double-press selector at the next index is
        // hidden when the single press is 0 or 9 or in the alt layout.
        if (number == 6 || number == 8) {
            findViewById(buttonIds[id]).setVisibility(View.VISIBLE);
            findViewById(buttonIds[id + 1]).setVisibility((action == 0 || action == 9 || BubbleManager.isAlt) ? View.GONE : View.VISIBLE);
        }
        ((PrefSelector) findViewById(buttonIds[id])).setItemsWithEmptyText(new int[]{buttonIcons[id], R.drawable.theater,
                        R.drawable.lock, R.drawable.sun, !DraWearService.ambientMode3 && number != 4 && number != 5 ? (edgeSide == 2 ? R.drawable.pref_right : R.drawable.pref_left) : R.drawable.timer, R.drawable.assistant, R.drawable.launch_settings, R.drawable.switch_clock, R.drawable.toggle_light,
                        number == 6 || number == 8 ? R.drawable.pref_off : 0, DraWearService.ambientMode3 && number == 5 ? R.drawable.drawer_2x : 0, AppSettings.getLinkCode(prefs, number)},
                new int[]{number == 6 || number == 8 || number == -1 || number == -2 ? R.string.default_action : R.string.assigned_to_neither, R.string.long_theater,
                        R.string.long_lock, R.string.long_sun, DraWearService.ambientMode3 || number == 4 || number == 5 ? R.string.timer_summary : R.string.long_drawer, R.string.okBubble, R.string.app_name, R.string.switch_clock, R.string.flashlight, R.string.do_nothing, R.string.v1007_exitprimary_mode, 0},
                new Integer[]{0, 1, 3, 4, 2, 6, 101, 102, 103, 9, 10, 7}, action, (action < 101 ? prefs.getString("long_app_name" + number, getString(R.string.long_assign)) : getString(R.string.long_assign)));
    }

    private void updateLongFunctionSelectors() {
        // Both selectors are looked up lazily; onResume uses a non-null longFunctionSelector as
        // the sign that this view is in use, which only happens outside the alt layout.
        if (longFunctionSelector == null)
            longFunctionSelector = findViewById(R.id.longFunction);
        SafePrefs prefs = dyna.logix.bookmarkbubbles.ShortcutSettings.this.prefs;
        int longFunction = prefs.getInt("cf_long_func", 0);
        // Values run 0,1,3,4,2,8,9,7 to match the icon and label order; entry 4 shows the timer in
        // ambient mode 3, otherwise the drawer on the edge side.
        longFunctionSelector.setItemsWithEmptyText(new int[]{R.drawable.long_function, R.drawable.theater,
                        R.drawable.lock, R.drawable.sun, DraWearService.ambientMode3 ? R.drawable.timer : (edgeSide == 2 ? R.drawable.pref_right : R.drawable.pref_left), R.drawable.vol_media, R.drawable.pref_off,
                        AppSettings.getLinkCode(prefs, 1)},
                new int[]{R.string.long_default, R.string.long_theater, R.string.long_lock, R.string.long_sun, DraWearService.ambientMode3 ? R.string.timer_summary : R.string.long_drawer, R.string.long_beep,
                        R.string.do_nothing, 0},
                new Integer[]{0, 1, 3, 4, 2, 8, 9, 7}, longFunction, prefs.getString("long_app_name1", getString(R.string.long_assign)));
        int[] ids = null;
        Integer[] doubleLongValues = null;
        int[] labels = null;
        if (doubleLongSelector == null) doubleLongSelector = findViewById(R.id.doubleLong);
        int value = prefs.getInt("cf_double_long2", 0);
        // The double-long arrays are built only when a long function is set; otherwise they stay
        // null and the selector is not filled.
        if (longFunction >= 1) {
            ids = new int[]{R.drawable.pref_off, R.drawable.theater, R.drawable.lock, R.drawable.sun
                    , DraWearService.ambientMode3 ? R.drawable.timer : (edgeSide == 2 ? R.drawable.pref_right : R.drawable.pref_left), R.drawable.assistant, AppSettings.getLinkCode(prefs, 2)};
            labels = new int[]{R.string.long_none, R.string.long_theater, R.string.long_lock, R.string.long_sun
                    , DraWearService.ambientMode3 ? R.string.timer_summary : R.string.long_drawer, R.string.okBubble,
                    0};
            doubleLongValues = new Integer[]{0, 1, 3, 4, 2, 6, 7};
        }
        // Double-long is hidden for value 9, while the assist switch stays visible for every
        // nonzero long function.
        doubleLongSelector.setVisibility(longFunction >= 1 && longFunction != 9 ? View.VISIBLE : View.GONE);
        findViewById(R.id.assist_switch).setVisibility(longFunction >= 1 ? View.VISIBLE : View.GONE);
        // A double-long value equal to the long function is shown as 0, unless both are 7.
        if (longFunction >= 1)
            doubleLongSelector.setItemsWithEmptyText(ids, labels, doubleLongValues, value == longFunction && value != 7 ? 0 : value, prefs.getString("long_app_name2", getString(R.string.long_assign)));
        // Keeps the LongPress and LongPressVoice components in step with the values just shown.
        lastChangeTime = applyShortcutComponents(lastChangeTime, context, packageManager, prefs);
    }

    public boolean needsBrightnessPermission(int value) {
        // Values 4 and 5 need write-settings access; without it the permission screen opens, this
        // activity finishes and callers return before saving the choice.
        if ((value == 4 || value == 5) && !BegForPermission.canWriteSettings(context)) {
            prefs.edit().putBoolean("brightness_bar", true).apply();
            DraWearService.suppressBriefly();
            startActivity(new Intent(context, BegForPermission.class).putExtra("brightness_bar", true));
            finish();
            return true;
        }
        return false;
    }

    void updateHints(int button) {
        if (button < 6 || buttonCount < 7)
            return; //only the hardware button slots show the hint
        // For 7 or 8 shortcuts only the button 2 hint can show; for 10 both the button 3 and
        // button 2 hints are checked, and other counts leave both hints untouched and hints at 0.
        int hints = 0, shortcutCount = getShortcutCount(context, prefs);
        if (shortcutCount == 7 || shortcutCount == 8) {
            hints = 0;
        } else if (shortcutCount == 10) {
            if (AppSettings.getCustomFunction(DraWearService.ambientMode3, prefs, 8) != 0) {
                hints++;
                findViewById(R.id.button3_hint).setVisibility(View.VISIBLE);
            } else findViewById(R.id.button3_hint).setVisibility(View.GONE);
        }
        if (shortcutCount == 7 || shortcutCount == 8 || shortcutCount == 10) {
            if (AppSettings.getCustomFunction(DraWearService.ambientMode3, prefs, 6) != 0) {
                hints++;
                findViewById(R.id.button2_hint).setVisibility(View.VISIBLE);
            } else findViewById(R.id.button2_hint).setVisibility(View.GONE);
        }
        // "and" joins the two hints, so it shows only when both counted; e.g. on a 10-button
        // device with slots 6 and 8 set, hints is 2.
        findViewById(R.id.and).setVisibility(hints > 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.hint).setVisibility(hints > 0 ? View.VISIBLE : View.GONE);
        // With no hint shown, the bottom padding grows to one preference height instead of 0.
        findViewById(R.id.main).setPadding(getResources().getDimensionPixelOffset(R.dimen.side_margin), getResources().getDimensionPixelOffset(R.dimen.spacing), getResources().getDimensionPixelOffset(R.dimen.spacing), hints <= 0 ? getResources().getDimensionPixelOffset(R.dimen.prefHeight) : 0);
        lastChangeTime = applyShortcutComponents(lastChangeTime, context, packageManager, prefs);
    }

    public void assistSwitch(View view) {
        PrefSwitch switcher = (PrefSwitch) view;
        // toggle() returning false means the switch did not change, so nothing is saved.
        if (!switcher.toggle()) return;
        boolean value = switcher.isSwitchChecked();
        prefs.edit().putBoolean("remap_voice", value).apply();
        // Passing 0 instead of lastChangeTime forces the components to be re-synced, since
        // "remap_voice" does not update "buttonChanged".
        lastChangeTime = applyShortcutComponents(0, context, packageManager, prefs);
        if (value)
            DraWearService.notifyThrottled(context, R.string.remap_voice_assist2, 0, R.drawable.ok_google);
    }

    public void longfunction(View view) {
        if (!longFunctionSelector.showDialog()) return;
        int value = (Integer) longFunctionSelector.getSelected();
        // Wear24 devices get a warning toast for any nonzero long function, but the value is still
        // saved.
        if (value != 0 && "Wear24".equals(Build.MODEL))
            Toast.makeText(context, R.string.wear24, Toast.LENGTH_LONG).show();
        if (needsBrightnessPermission(value)) return;
        // Writing a new "buttonChanged" timestamp makes the following applyShortcutComponents call
        // act rather than skip.
        prefs.edit().putInt("cf_long_func", value).putLong("buttonChanged", System.currentTimeMillis()).apply();
        updateLongFunctionSelectors();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.shortcut_settings);
        // scrollView belongs to the base class and is set right after the layout is inflated.
        scrollView = findViewById(R.id.scroll);
        quickPanelEnabled = DraWearService.ambientMode3;
        packageManager = getPackageManager();
        edgeSide = prefs.getInt("edge", 1);
        buttonCount = getShortcutCount(context, prefs);
        quickPanelSelector = findViewById(R.id.quickPanel);

        if (quickPanelEnabled) {
            quickPanelSelector.setText(edgeSide == 2 ? R.string.quick_panel_right : R.string.quick_panel_left);
            // When a custom start app is stored, values 5 and 6 stay selectable; otherwise the
            // mask 3 turns a stored 5 into 1 and 6 into 2.
            boolean usingCustomLongStart = prefs.contains("long_app_name");
            int otherSide = prefs.getInt("other_side", 0) & (usingCustomLongStart ? 7 : 3);
            quickPanelSelector.setItemsWithEmptyText(new int[]{R.drawable.pref_off, R.drawable.assistant, R.drawable.vol_assistant, R.drawable.flags,
                            R.drawable.vol_flags},
                    new int[]{R.string.no_quick_panel, R.string.okBubble, R.string.vol_assistant, 0,
                            R.string.vol_start},
                    new Integer[]{0, 1, 2, 5, 6}, otherSide, getString(usingCustomLongStart ? R.string.start_app : R.string.long_assign, prefs.getString("long_app_name", "")));
        } else quickPanelSelector.setVisibility(View.GONE);

        if (!BubbleManager.isAlt) {
            // Stores the default once so the switch and applyShortcutComponents read the same
            // value.
            if (!prefs.contains("remap_voice"))
                prefs.edit().putBoolean("remap_voice", AppSettings.isPostP).apply();
            PrefSwitch assist = (PrefSwitch) findViewById(R.id.assist_switch);
            assist.setChecked(prefs.getBoolean("remap_voice", AppSettings.isPostP));
            updateLongFunctionSelectors();
        } else
            findViewById(R.id.longFunction).setVisibility(View.GONE);
        ((PrefSwitch) findViewById(R.id.vibrate)).setChecked(prefs.getInt("cf_vibrate_button", 0) == 1);

        int[] descriptions = {R.string.timerWF, quickPanelEnabled ? R.string.double_tap_clock : R.string.timerAD,
                BubbleManager.isAlt ? R.string.double_press_top : R.string.press_button2, R.string.double_press_button2, R.string.press_button3, R.string.double_press_button3};
        // Only slots below the shortcut count get a label: 6 shortcuts fill tap and double tap, 10
        // fill all six button selectors.
        for (int button = 4; button < buttonCount; button++) {
            ((PrefSelector) findViewById(buttonIds[button - 4])).setText(getString(descriptions[button - 4]) + (button < 6 ? ":" : ":*"));
            updateButtonSelector(button - 4);
        }
        // Top and bottom selectors are shown only when the matching complication text exists.
        if (DraWearService.complicationTexts[0] == null)
            findViewById(R.id.top).setVisibility(View.GONE);
        else updateButtonSelector(6);
        if (DraWearService.complicationTexts[1] == null)
            findViewById(R.id.bottom).setVisibility(View.GONE);
        else updateButtonSelector(7);

        // Passing 6 gets past the early return in updateHints on devices with 7 or more shortcuts.
        updateHints(6);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Missing permissions take priority; the service refresh after a quick panel change only
        // runs once they are ready.
        if (!BegForPermission.isReady(this, prefs, false))
            startActivity(new Intent(this, BegForPermission.class));
        else if (panelChanged)
            SharedUtils.startServiceCompat(this, new Intent(this, DraWearService.class).putExtra("refresh", true).putExtra("keep_panel", true));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stops any hint toasts still queued by settings, since the user is back on this screen.
        if (pendingHandler != null) {
            pendingHandler.removeCallbacksAndMessages(null);
            pendingHandler = null;
        }
        // A change in ambient mode 3 alters most selector contents, so the activity is rebuilt;
        // otherwise only the long-press selectors are refreshed, as the permission screen or
        // system settings may have changed state.
        if (DraWearService.ambientMode3 != quickPanelEnabled) recreate();
        else if (longFunctionSelector != null)
            updateLongFunctionSelectors();
    }

    public void quickpanel(View view) {
        if (!quickPanelSelector.showDialog()) return;
        int side = (Integer) quickPanelSelector.getSelected();
        // Values 5 and 6 need a stored start app; without one the mask 3 falls back to 1 or 2,
        // e.g. 6 & 3 = 2, and the selector shows the fallback.
        if (side > 2 && !prefs.contains("long_app_name")) {
            Toast.makeText(context, R.string.long_assign, Toast.LENGTH_SHORT).show();
            quickPanelSelector.setSelected(side &= 3);
        }
        prefs.edit().putInt("other_side", side).apply();
        // Resets the service's bubble slot and flags the panel change so onPause refreshes the
        // service.
        DraWearService.bubbleSlot = -1;
        panelChanged = true;
    }

    public void settings(View view) {
        try {
            Intent intent = new Intent();
            // The alt layout opens general settings, other layouts the button settings action,
            // both in the wearable settings package.
            intent.setAction(BubbleManager.isAlt ? Settings.ACTION_SETTINGS : "com.google.android.clockwork.settings.BUTTON_SETTINGS");
            intent.setPackage("com.google.android.apps.wearable.settings");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            DraWearService.suppressBriefly();
            context.startActivity(intent);
            // In the alt layout, hint lines are toasted one by one, the first 3000 ms after the
            // settings screen opens.
            if (BubbleManager.isAlt) {
                final Iterator<String> hintLines = Arrays.stream(getString(R.string.v994_remap_button_hint).split("\n"))
                        .iterator();
                pendingHandler = new Handler();
                pendingHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (quickPanelEnabled)
                                DraWearService.instance2.hideDock();
                            Toast.makeText(context, hintLines.next(), Toast.LENGTH_LONG).show();
                            // Each later line follows after 7000 ms, stopping when the lines run
                            // out or onResume has cleared the handler.
                            if (hintLines.hasNext() && pendingHandler != null)
                                pendingHandler.postDelayed(this, 7000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 3000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void toggle(View view) {
        PrefSelector selector = (PrefSelector) view;
        // Finds the slot by matching the view id against buttonIds: the loop leaves button as
        // index + 4, so the top selector gives 10.
        int id = selector.getId(), button = 4;
        while (button < 4 + buttonIds.length && id != buttonIds[button - 4]) button++;
        if (!selector.showDialog()) return;
        int value = (Integer) selector.getSelected();
        if (button > 9)
            button = 9 - button; //slots past 9 map to negative numbers
        // Double presses of buttons 2 and 3 (slots 7 and 9) need "bubble_resizer"; without it the
        // choice is reset to 0 and saved as 0.
        if ((button == 7 || button == 9) && value != 0 && !prefs.getBoolean("bubble_resizer", false)) {
            Toast.makeText(context, R.string.not_pro_2nd, Toast.LENGTH_LONG).show();
            selector.setSelected(value = 0);
        }
        if (needsBrightnessPermission(value))
            return;
        // Slot 5 is the double tap on the clock; the live watch face state gets the new tap mode
        // at once.
        if (button == 5) {
            if (DraWearService.watchFaceState != null) {
                try {
                    DraWearService.watchFaceState.tapMode = value;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Value 10 is saved straight away; the dialog's cancel restores the earlier action,
            // read before the save, and the ok button keeps the new one.
            if (value == 10) {
                final int previous = AppSettings.getCustomFunction(quickPanelEnabled, prefs, button);
                new DialogBuilder(this).setMessage(R.string.v1007_exitprimary_confirm)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // If the earlier action was also 10, the stored key is removed
                                // instead of re-saving 10.
                                if (previous == 10)
                                    prefs.edit().remove("custom_function5").apply();
                                else
                                    AppSettings.setCustomFunction(context, prefs, 5, previous, null);
                                updateButtonSelector(1);
                                if (DraWearService.watchFaceState != null) {
                                    try {
                                        DraWearService.watchFaceState.tapMode = AppSettings.getCustomFunction(quickPanelEnabled, prefs, 5);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }).setPositiveButton(android.R.string.ok, null).show();
            }
        }
        // Saves under the signed slot number, so top and bottom are stored as -1 and -2.
        AppSettings.setCustomFunction(context, prefs, button, value, null);
        // Maps -1 and -2 back to 10 and 11, so button - 4 is the selector index again and
        // updateHints passes its first check.
        if (button < 0) button = 9 - button;
        updateButtonSelector(button - 4);
        updateHints(button);
    }

    public void toggleDoubleLong(View view) {
        if (!doubleLongSelector.showDialog()) return;
        int value = (Integer) doubleLongSelector.getSelected();
        // Nonzero choices need "bubble_resizer" when no legacy "cf_double_long" key exists or when
        // the value is 7; otherwise the choice is reset to 0.
        if (value != 0 && ((!prefs.contains("cf_double_long") || value == 7) && !prefs.getBoolean("bubble_resizer", false))) {
            Toast.makeText(context, R.string.not_pro_2nd, Toast.LENGTH_LONG).show();
            doubleLongSelector.setSelected(value = 0);
        }
        if (needsBrightnessPermission(value)) return;
        // As in longfunction, the new timestamp lets applyShortcutComponents re-sync the
        // components.
        prefs.edit().putInt("cf_double_long2", value).putLong("buttonChanged", System.currentTimeMillis()).apply();
        updateLongFunctionSelectors();
    }

    public void vibrateSwitch(View view) {
        PrefSwitch switcher = (PrefSwitch) view;
        if (!switcher.toggle())
            return;
        boolean value = switcher.isSwitchChecked();
        // Stored as 1 or 0 to match the read in onCreate, which treats only 1 as on.
        prefs.edit().putInt("cf_vibrate_button", value ? 1 : 0).apply();
    }

    public void exit(View view) {
        finish();
    }
}
