/*
 * Activity for editing a list of bubble items and their options. Colors and slot positions change
 * in memory in bubbles2, and some of them are also saved to prefs2. Option dialogs for weather,
 * the lock bubble and the steps goal write to prefs or prefs2 and then usually call refreshList so
 * the list shows the new values. A help overlay is stepped through using progress stored in prefs.
 * The static helpers backupSettings and showSizeToast work from a prefs object and a context
 * without needing an instance, so they can run while no activity exists.
 */
package dyna.logix.bookmarkbubbles;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.util.BackgroundJob;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.MyFloatingActionButton;
import dyna.logix.bookmarkbubbles.util.WeatherService;

import java.io.File;
import java.util.List;
import java.util.Set;

public class WearAppListActivity extends AppCompatActivity {
    public static WearAppListActivity instance;
    /**
     * Indexed in step with bubbleIds and labelIds inside showSizeToast; a negative entry there
     * adds the paginated prefix to the toast label.
     */
    public static final int[] ITEM_IDS = {1, 2, 3, 4, 5, 14, 17, 18, 19, 20, 21, 2, 9, 10, 15, 16, -3, -5, -17, -14};

    Context context;
    float scaleFactor;
    ImageView blinkIcon2;
    ImageView blinkIcon1;
    ImageView blinkIcon3;
    ImageView blinkIcon4;
    MyFloatingActionButton taskerButton;
    boolean modeOverride;
    boolean altModeEnabled;
    boolean extraMode;
    private SeekBar sizeSeekBar;
    private File iconDir;
    SafePrefs prefs2;
    protected List<BubbleItem> bubbles2;
    MenuItem extraMenuItem;
    private View rootView;
    SafePrefs prefs;
    MenuItem helpMenuItem;
    MenuItem toolTipsMenuItem;
    ViewGroup helpOverlay;
    int defaultColor;
    Set<String> savedKeys;
    String calendarActivity;
    String lastKey;
    String lastLabel;
    String lastTitle;
    String[] itemKeys;
    /**
     * Set by updateMode to either 1 or 2.
     */
    private int currentMode;
    private boolean stateRestored;
    private boolean lockClock;
    private Drawable customIcon;
    BackgroundJob backgroundJob;
    private boolean complicationMode;
    private boolean helpDisabled;
    BroadcastReceiver receiver;
    boolean needsRefresh;
    double savedRatio;
    Runnable pendingTask;
    int[] appSizes;
    /**
     * View ids of the help steps; entry i is shown only when the help step equals i + 1.
     */
    final int[] helpStepViews;

    /**
     * Any exception from cancel is swallowed, and the field is not cleared, so a later call
     * cancels the same job again.
     */
    private void cancelBackgroundJob() {
        BackgroundJob job = backgroundJob;
        if (job != null) {
            try {
                job.cancel();
            } catch (Exception ignored) {
            }
        }
    }

    @SuppressLint("RestrictedApi")
    private void setupTaskerButton() {
        MyFloatingActionButton button = findViewById(R.id.fab_tasker);
        taskerButton = button;
        // With a custom icon present the button is left as it is; otherwise complication mode
        // turns it into a plus button with a label, and any other mode hides the button and its
        // label.
        if (customIcon == null && button != null) {
            if (complicationMode) {
                button.setImageResource(R.drawable.ic_circle_plus);
                ((TextView) findViewById(R.id.text_tasker)).setText(R.string.complication_bubble);
            } else {
                button.setVisibility(View.GONE);
                findViewById(R.id.text_tasker).setVisibility(View.GONE);
            }
        }
    }

    private boolean openLinkResource(int resId) {
        return openUrl(getResources().getString(resId));
    }

    // Shows the help overlay at the step the user has reached
    private void updateHelp() {
        // Help progress is read from prefs, so nothing is shown until prefs is set.
        if (prefs == null)
            return;
        int step;
        if (helpDisabled)
            step = 0;
        else
            step = prefs.getInt("cloud_edit_help3", 1);
        int maxStep = prefs.getInt("cloud_edit_max_help", 4);
        // While the stored maximum is below 5, an off help state is forced back on at the next
        // step. For example, a maxStep of 2 with help disabled gives step 3, and saving 3 below
        // moves the next forced step to 4, until the maximum reaches 5 and help can stay off.
        if (maxStep < 5 && step == 0)
            step = maxStep + 1;
        if (helpMenuItem != null)
            helpMenuItem.setChecked(step > 0);
        if (toolTipsMenuItem != null)
            toolTipsMenuItem.setChecked(prefs.getBoolean("layout_tool_tips", true));
        if (helpOverlay != null) {
            helpOverlay.setVisibility(step > 0 ? View.VISIBLE : View.GONE);
            if (step == 0)
                return;
            // Tagged children of the overlay stay hidden during the numbered steps and appear only
            // once the step passes the last entry in helpStepViews.
            for (int i = 0; i < helpOverlay.getChildCount(); i++) {
                if (helpOverlay.getChildAt(i).getTag() != null)
                    helpOverlay.getChildAt(i).setVisibility(step <= helpStepViews.length ? View.INVISIBLE : View.VISIBLE);
            }
            for (int i = 0; i < helpStepViews.length; i++)
                findViewById(helpStepViews[i]).setVisibility(step == i + 1 ? View.VISIBLE : View.INVISIBLE);
            // Records the furthest step reached, so the forcing rule above advances by one step on
            // each call.
            if (step > maxStep) {
                SafeEditor edit = prefs.edit();
                edit.putIntSafe("cloud_edit_max_help", step);
                edit.apply();
            }
            if (step == 1) {
                // A blink animation is started only on icons that are fully opaque, which leaves
                // dimmed icons still.
                if (blinkIcon1.getAlpha() == 1.0F)
                    blinkIcon1.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink1));
                if (blinkIcon2.getAlpha() == 1.0F)
                    blinkIcon2.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink2));
                if (blinkIcon3.getAlpha() == 1.0F)
                    blinkIcon3.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink3));
                if (blinkIcon4.getAlpha() == 1.0F)
                    blinkIcon4.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink4));
            }
            // Steps 3 to 5 only ever set these extra views to VISIBLE here, so views revealed at
            // an earlier step are not hidden again by this method.
            if (step == 3)
                findViewById(R.id.step2_line).setVisibility(View.VISIBLE);
            if (step == 4) {
                findViewById(R.id.step3_line).setVisibility(View.VISIBLE);
                findViewById(R.id.step3_text).setVisibility(View.VISIBLE);
                findViewById(R.id.step3_icon1).setVisibility(View.VISIBLE);
                findViewById(R.id.step3_icon2).setVisibility(View.VISIBLE);
                findViewById(R.id.step3_icon3).setVisibility(View.VISIBLE);
            }
            if (step == 5) {
                findViewById(R.id.step4_line).setVisibility(View.VISIBLE);
                findViewById(R.id.step4_text).setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean openUrl(String url) {
        Uri uri = Uri.parse(url);
        // Returns false instead of throwing when no activity can take the VIEW intent, so callers
        // can skip follow-up work such as the youtube counter.
        try {
            startActivity(new Intent("android.intent.action.VIEW", uri));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    final void unregisterBroadcastReceiver() {
        BroadcastReceiver registered = receiver;
        if (registered != null) {
            // The field is cleared only after a successful unregister; on failure it keeps the
            // receiver and the error is printed.
            try {
                unregisterReceiver(registered);
                receiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateMode() {
        // The alternate mode 2 applies only when it is enabled and not overridden; every other
        // combination gives 1.
        currentMode = !modeOverride && altModeEnabled ? 2 : 1;
    }

    private int getItemIndex(View view) {
        if (view == null)
            return -1;
        // The index is read from the tag of the resize view next to the given view, inside the
        // same parent; a missing view or a bad tag counts as 0.
        TextView resize = ((ViewGroup) view.getParent()).findViewById(R.id.resize);
        int index;
        if (resize != null) {
            try {
                index = (Integer) resize.getTag();
            } catch (Exception e) {
                e.printStackTrace();
                index = 0;
            }
        } else
            index = 0;
        // Clamps to the list bounds, so a tag of 7 with 5 bubbles gives 4. An empty list gives -1,
        // which applyBubbleColor and setBubbleSlot treat as no item.
        return index >= 0 ? (index >= bubbles2.size() ? bubbles2.size() - 1 : index) : 0;
    }

    private void loadStringSet(String key, Set<String> sort) {
        // The set is replaced only when the key exists; otherwise the caller's current contents
        // are kept.
        if (prefs2.contains(key)) {
            sort.clear();
            sort.addAll(prefs2.getStringSet(key, null));
        }
    }

    public static void backupSettings(SafePrefs prefs2, WearSync w) {
        // Only keys present in prefs2 are copied: three string keys, then the theme keys from
        // themeKeyFirst up to but not including themeKeyEnd, read as ints.
        if (prefs2.contains("info_history")) {
            w.putItem("info_history", prefs2.getString("info_history",null));
        }
        if (prefs2.contains("info_cont1")) {
            w.putItem("info_cont1", prefs2.getString("info_cont1",null));
        }
        if (prefs2.contains("info_cont2")) {
            w.putItem("info_cont2", prefs2.getString("info_cont2",null));
        }
        for (int i=SharedUtils.themeKeyFirst;i<SharedUtils.themeKeyEnd;i++){
            if (prefs2.contains(SharedUtils.themeKeys[i]))
                w.putItem(SharedUtils.themeKeys[i],prefs2.getInt(SharedUtils.themeKeys[i],0));
        }
    }

    private void applyBubbleColor(int index, int color) {
        if(index < 0)
            return;
        try {
            final BubbleItem item = bubbles2.get(index);
            // The hide item stores its color only as cf_digital_back, with the value 1903260017
            // stored as -1, and returns before the item's own color is touched.
            if (item.key.equals("hide")) {
                SafeEditor edit = prefs2.edit();
                edit.putIntSafe("cf_digital_back", color == 1903260017 ? -1 : color);
                edit.apply();
                return;
            }
            if(item.key.equals("phone2_bubble")){
                return;
            }
            // An item whose key keysMatch accepts against calendarActivity also writes
            // cf_date_back, but unlike hide it continues on to update the item color.
            if(keysMatch(item.key,calendarActivity)){
                SafeEditor edit = prefs2.edit();
                edit.putIntSafe("cf_date_back", color != 1903260017 ? color : -1);
                edit.apply();
            } else if (item.key.equals("lock_bubble")) {
                return;
            }
            // When the value 1903260017 is passed, the color is reloaded from prefs2, keyed by
            // colorId for items with their own color or by key for others, with defaultColor as
            // the fallback.
            if(color == 1903260017)
                color = prefs2.getInt("color." + (item.usesOwnColor ? (Object) Integer.valueOf(item.colorId) : (Object) item.key), defaultColor);
            if(item.usesOwnColor) {
                SafeEditor edit = prefs2.edit();
                edit.putIntSafe("color." + item.colorId, color);
                edit.apply();
            }
            // Only the in-memory item changes for items without their own color; any error, such
            // as an index past the list, is printed and ignored.
            item.color = color;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setBubbleSlot(int index, int slot) {
        if(index < 0)
            return;
        try {
            BubbleItem item = bubbles2.get(index);
            // The slot is set only in memory; nothing is written to prefs here.
            item.position = slot;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showWeatherCityDialog() {
        // The value "x" is both the default and the value stored when the tomorrow option is
        // chosen; any other value is the typed city.
        final String savedCity = prefs.getString("wocity", "x");
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.weather_city_chooser, null);
        final AlertDialog d = new AlertDialog.Builder(this)
                .setTitle(R.string.other_weather)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String cityText;
                        if (((RadioButton) dialogView.findViewById(R.id.weather_tomorrow)).isChecked()) {
                            cityText = "x";
                        } else {
                            cityText = ((EditText) dialogView.findViewById(R.id.city)).getText().toString();
                        }
                        SafeEditor edit = prefs.edit();
                        edit.putStringSafe("wocity", cityText);
                        edit.apply();
                        // Saving an unchanged value does nothing more. A new value resets
                        // last_weather to 0 and starts WeatherService, and for "x" it starts the
                        // service only when requestLocationPermission returns true.
                        if (!cityText.equals(savedCity)) {
                            SafeEditor e2 = prefs.edit();
                            e2.putLongSafe("last_weather", 0L);
                            e2.apply();
                            if (cityText.equals("x")) {
                                if (requestLocationPermission(19716,
                                        R.string.v984_location_why_weather,
                                        R.drawable.live_weather_tomorrow))
                                    startService(new Intent(context, WeatherService.class));
                            } else
                                startService(new Intent(context, WeatherService.class));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNeutralButton(R.string.action_trouble_shoot, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openLinkResource(R.string.link_weather_troubleshooter);
                    }
                })
                .setIcon(R.drawable.live_weather_tomorrow)
                .create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Dialog buttons exist only once the dialog is shown, so the layout fix runs from
                // the show listener.
                BubbleHelper.fixButtonRowLayout(d.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        });
        d.show();
        final RadioButton tomorrow = dialogView.findViewById(R.id.weather_tomorrow);
        final RadioButton city = dialogView.findViewById(R.id.weather_city);
        final EditText eText = dialogView.findViewById(R.id.city);
        // The initial check state is set before the listeners are attached, so it does not trigger
        // them.
        if (savedCity.equals("x")) {
            tomorrow.setChecked(true);
            eText.setVisibility(View.INVISIBLE);
        }else{
            city.setChecked(true);
            eText.setText(savedCity);
        }
        // The two radio buttons uncheck each other by hand, and the city field is visible only
        // while the city option is checked.
        city.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                tomorrow.setChecked(!checked);
                eText.setVisibility(checked?View.VISIBLE:View.INVISIBLE);
            }
        });
        tomorrow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                city.setChecked(!checked);
                eText.setVisibility(checked?View.INVISIBLE:View.VISIBLE);
            }
        });
    }

    private void showLockBubbleDialog() {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.lock_bubble_options, null);
        final AlertDialog d = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_lock_unlock)
                .setTitle(R.string.lockBubble)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK saves the checkbox as lock_clock, drops any lock_mode entry and
                        // refreshes the list; cancel changes nothing.
                        lockClock = ((CheckBox) dialogView.findViewById(R.id.no_clock)).isChecked();
                        SafeEditor edit = prefs2.edit();
                        edit.putBooleanSafe("lock_clock", lockClock);
                        edit.removeKey("lock_mode");
                        edit.apply();
                        refreshList();
                    }
                })
                .setNeutralButton(R.string.video_demo, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A "7" is added to the youtube string only when the video link actually
                        // opened.
                        if (openUrl(getResources().getString(R.string.v307_video_link))) {
                            SafeEditor edit = prefs.edit();
                            edit.putStringSafe("youtube", prefs.getString("youtube", "") + "7");
                            edit.apply();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BubbleHelper.fixButtonRowLayout(d.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        });
        d.show();
        ((CheckBox) dialogView.findViewById(R.id.no_clock)).setChecked(lockClock);
    }

    private void showStepsGoalDialog() {
        View d = LayoutInflater.from(this).inflate(R.layout.steps_goal, null);
        final NumberPicker picker =d.findViewById(R.id.goal);
        // The picker's saved state is kept separate from the parent's, so a restored value is not
        // overwritten along with the parent hierarchy.
        picker.setSaveFromParentEnabled(false);
        picker.setSaveEnabled(true);
        picker.setMinValue(0);
        picker.setMaxValue(50);
        final String[] displayed = new String[51];
        int newIndex = 0;
        int goal = prefs.getInt("steps_goal",10000);
        // The step widens as values grow: 500 below 10000, 1000 below 20000, 2000 below 40000 and
        // 5000 up to 100000. That gives 18 + 10 + 10 + 13 = 51 labels, matching the array size and
        // the max value of 50; a goal of 10000 selects index 18.
        for(int i = 1000;i<=100000;i += (i<10000)?500:((i<20000)?1000:((i<40000)?2000:5000))){
            // A saved goal that is not one of these labels leaves the picker at its initial index.
            if(i == goal)
                picker.setValue(newIndex);
            displayed[newIndex++] = ""+i;
        }
        picker.setDisplayedValues(displayed);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.steps_daily_goal)
                .setView(d)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SafeEditor edit = prefs.edit();
                        // The saved goal is parsed back from the label text, so it is always one
                        // of the 51 listed values.
                        edit.putIntSafe("steps_goal", Integer.parseInt(displayed[picker.getValue()]));
                        edit.apply();
                        refreshList();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(R.drawable.ic_steps)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shownDialog) {
                BubbleHelper.fixButtonRowLayout(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        });
        dialog.show();
    }

    private boolean checkIconsLoaded() {
        // Icons count as loaded when this one file exists in iconDir; otherwise a loading message
        // is shown and false is returned.
        if(new File(iconDir, "wear_dyna.logix.bookmarkbubbles.SettingsActivity.png").exists())
            return true;
        BubbleHelper.showMessageRes(context, R.string.loading_icons, rootView);
        return false;
    }

    private void showWeatherTodayDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.weather_today, null);
        final CheckBox minMax = dialogView.findViewById(R.id.min_max);
        minMax.setChecked(prefs2.getInt("cf_weather_min_max", 1) != 0);
        // Both checkboxes save their value and refresh the list as soon as they are clicked,
        // whatever button later closes the dialog.
        minMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SafeEditor edit = prefs2.edit();
                edit.putIntSafe("cf_weather_min_max", minMax.isChecked()?1:0);
                edit.apply();
                refreshList();
            }
        });
        TextView log = dialogView.findViewById(R.id.log);
        log.setText(prefs.getString("weather_log","Empty."));

        final CheckBox ambientFull = dialogView.findViewById(R.id.ambient_full);
        ambientFull.setText(getString(R.string.wf_ambient_hollow)+" → "+getString(R.string.wf_full));
        ambientFull.setChecked(prefs2.getInt("cf__weather_full", 0) != 0);
        ambientFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SafeEditor edit = prefs2.edit();
                edit.putIntSafe("cf__weather_full", ambientFull.isChecked()?1:0);
                edit.apply();
                refreshList();
            }
        });
        final AlertDialog d = new AlertDialog.Builder(this)
                .setTitle(R.string.weather_today)
                .setView(dialogView)
                .setPositiveButton(R.string.fahrenheit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setWeatherMetric(false);
                    }
                })
                .setNegativeButton(R.string.celsius, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setWeatherMetric(true);
                    }
                })
                .setNeutralButton(R.string.action_trouble_shoot, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openLinkResource(R.string.link_weather_troubleshooter);
                    }
                })
                .setIcon(R.drawable.live_weather_today)
                .create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BubbleHelper.fixButtonRowLayout(d.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        });
        d.show();
    }

    public static void showSizeToast(int key, SafePrefs prefs, Context context) {
        String msg="";
        // If several bubbleIds entries match, the label from the last match is kept.
        for(int i = 0; i<bubbleIds.length; i++)
            if(bubbleIds[i] == key)
                msg = (ITEM_IDS[i] < 0?context.getString(R.string.paginated_prefix)+" ":"")+ context.getString(labelIds[i]) + ": ";
        // The size toast is skipped for fav2 and fav3 while both burn_in and watch_face_active are
        // true; that case shows a burn-in toast instead.
        if(!((key == R.id.fav3 || key == R.id.fav2) && prefs.getBoolean("burn_in", false) && prefs.getBoolean("watch_face_active", false))) {
            // Only ids from index 14 up to the one before the last get the size-variance toast,
            // and fav7 always does. Both cases return straight away.
            for (int i = 14; i < bubbleIds.length - 1; i++) {
                if (bubbleIds[i] == key || key == R.id.fav7) {
                    Toast.makeText(context, msg + context.getString(R.string.size_variance) + " " + context.getString(R.string.intro_size), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }else
            Toast.makeText(context, msg + context.getString(R.string.title_wear_watchface) +" → "+context.getString(R.string.v964_wf_burn_in) + " = " + context.getString(R.string.on) + "!", Toast.LENGTH_SHORT).show();
        // The plain toast shows the label with its colon removed.
        Toast.makeText(context, msg.replace(":",""), Toast.LENGTH_SHORT).show();
    }

    private boolean isSlotAvailable(int slot) {
        // the drawer bubble does not occupy a slot
        for (BubbleItem bi : bubbles2) {
            // Positions are compared as -position / 10, so a position of -35 or -30 gives slot 3.
            // An item whose key ends with OpenDrawerActivity never makes a slot unavailable.
            if (-bi.position / 10 == slot && !bi.key.endsWith("dyna.logix.bookmarkbubbles.OpenDrawerActivity"))
                return false;
        }
        return true;
    }
}
