/*
 * Hosts a static dialog for configuring one of two info rows and a few private helpers for an
 * activity that previews icon-pack theming and waits for watch data. The dialog reads its starting
 * state from SafePrefs and writes the colour and on/off state as soon as they are toggled.
 * Everything else (pattern, action, shift, size) is written only when OK is pressed, and the final
 * values are then pushed through WearSync. The helpers share the activity's fields:
 * refreshWearStatus and updateBackground drive the preview views, readVisibilityPrefs settles the
 * four filter flags, and checkWearConnection closes the activity if no data has arrived after
 * timed checks.
 */
package dyna.logix.bookmarkbubbles;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import dyna.logix.bookmarkbubbles.drawer.DrawerSettings;
import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.WearSync;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;
import dyna.logix.bookmarkbubbles.util.IconPackLoader;
import dyna.logix.bookmarkbubbles.util.IconPackLoader2;

import java.io.File;
import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Keeps preview views, filter flags and watch data as fields so the helpers below can update them
 * without passing state around.
 */
public class WearAppListActivity extends AppCompatActivity {
    MenuItem menuItem;
    private int hideSize;
    private int lastSortMode;
    private int circleSize;
    private int defaultPadding;
    private boolean isBlackText;
    private Drawable defaultIcon;
    private View rootView;
    private Drawable taskerIcon;
    private File iconDir;
    SafePrefs prefs;
    Context context;
    Handler handler;
    BroadcastReceiver receiver;
    private CheckBox enabledBox;
    private ImageView iconView;
    private ImageView arrowIcon;
    private ImageView backgroundView;
    private ImageView appIconView;
    private TextView sampleText;
    private SeekBar alphaSeekBar;
    private SeekBar sizeSeekBar;
    private TextView statusText;
    private FrameLayout container2;
    private View dragTarget;
    private IconPackLoader2 bubbleHelper;
    /**
     * Left at 0, it makes checkWearConnection report that no watch is present and close the
     * activity.
     */
    int defaultColor;
    String lastLabel;
    /**
     * Read by checkWearConnection after 5 and 15 seconds, so it must be non-null by then; an empty
     * list at both checks closes the activity.
     */
    protected List<BubbleItem> bubbles2;
    ImageView archiveIcon;
    Runnable refreshRunnable;
    boolean batteryEnabled;
    boolean ambientMode2;
    boolean archiveShown;
    boolean gridTool;

    /**
     * Builds and shows the settings dialog for info row item (the top row's icon and title are
     * used when item is 1, the bottom row's otherwise); enable_color and drawerSettings may be
     * null and are then skipped on OK.
     */
    public static void showInfoRowDialog(Context context, SafePrefs prefs, CheckBox enable_color, int item, WearSync wearSync, int row, DrawerSettings drawerSettings) {
        View layout = LayoutInflater.from(context).inflate(R.layout.info_row_settings, null);
        SwitchCompat on = layout.findViewById(R.id.on);
        CheckBox ambient = layout.findViewById(R.id.ambient);
        CheckBox bold = layout.findViewById(R.id.bold);
        CheckBox font = layout.findViewById(R.id.font);
        ImageView infoColor = layout.findViewById(R.id.background_color);
        ImageView infoColorAmb = layout.findViewById(R.id.background_color_amb);
        EditText custom = layout.findViewById(R.id.custom);
        AppCompatSpinner spinnerContent = layout.findViewById(R.id.content);
        AppCompatSpinner spinnerAction = layout.findViewById(R.id.action0);
        DiscreteSeekBar seekShift = layout.findViewById(R.id.shift);
        DiscreteSeekBar seekSize = layout.findViewById(R.id.size);
        GradientDrawable background = (GradientDrawable) infoColor.getDrawable();
        // The swatch is always drawn opaque, while the stored alpha acts as the row's on/off flag;
        // the default 0xffffff has alpha 0, so a row never configured starts off.
        background.setColor(0xff000000 | prefs.getInt("info_color" + item, 0xffffff));
        background = (GradientDrawable) infoColorAmb.getDrawable();
        background.setColor(0xff000000 | prefs.getInt("info_color_amb" + item, 0xffffffff));
        TableLayout tableView = layout.findViewById(R.id.layout);
        on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SafeEditor editor = prefs.edit();
                // Only the alpha byte changes and the chosen RGB is kept; for example 0xff123456
                // becomes 0x00123456 when switched off.
                editor.putIntSafe("info_color" + item, (prefs.getInt("info_color" + item, 0xffffff) & 0x00ffffff) |
                        (isChecked ? 0xff000000 : 0x00000000));
                editor.apply();
                // Starts at 1 so the table's first child is never hidden; every later row follows
                // the switch.
                for (int i=1;i<tableView.getChildCount();i++) {
                    tableView.getChildAt(i).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            }
        });
        // Set after the listener is attached, so a change to checked here runs it, rewriting the
        // same colour and showing the rows.
        on.setChecked(Color.alpha(prefs.getInt("info_color" + item, 0xffffff)) > 0);
        boolean watchMode = prefs.getBoolean("watch_face_active", false);
        // The ambient default 0xffffffff has alpha 255, so ambient starts checked until explicitly
        // turned off; its listener is attached afterwards, so this call writes nothing.
        ambient.setChecked(Color.alpha(prefs.getInt("info_color_amb" + item, 0xffffffff)) > 0);
        infoColorAmb.setVisibility(watchMode && ambient.isChecked() ? View.VISIBLE : View.GONE);
        if (watchMode) {
            ambient.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SafeEditor editor = prefs.edit();
                    // The default -1 is the same bit pattern as 0xffffffff used for this key
                    // elsewhere.
                    editor.putIntSafe("info_color_amb" + item, (prefs.getInt("info_color_amb" + item, -1) & 0x00ffffff) |
                            (isChecked ? 0xff000000 : 0x00000000));
                    editor.apply();
                    infoColorAmb.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // Without an active watch face the ambient option and its swatch stay hidden and its
            // stored value is left untouched.
            ambient.setVisibility(View.GONE);
        }
        View.OnClickListener colorListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One listener serves both swatches; the view id picks the key, so for item 2 the
                // ambient swatch edits "info_color_amb2".
                boolean clicked = view.getId() == R.id.background_color;
                String colorKey = "info_color" + (!clicked ? "_amb" : "") + item;
                int defaultColor = clicked ? 0xffffff : 0xffffffff;
                yuku.ambilwarna.a d = new yuku.ambilwarna.a(context,
                        0xff000000 | prefs.getInt(colorKey, defaultColor), false,
                        new yuku.ambilwarna.a.l() {
                            @Override
                            public void a(yuku.ambilwarna.a dialog, int color) {
                                SafeEditor editor = prefs.edit();
                                // Picked colours are stored with full alpha, so choosing a colour
                                // also marks that row as on.
                                editor.putIntSafe(colorKey, 0xff000000 | color);
                                editor.apply();
                                ((GradientDrawable) (clicked ? infoColor : infoColorAmb).getDrawable()).setColor(0xff000000 | color);
                            }

                            @Override
                            public void b(yuku.ambilwarna.a dialog) {
                                SafeEditor editor = prefs.edit();
                                // Resetting stores the default with full alpha too, so for the
                                // normal colour this writes 0xffffffff and turns the row on rather
                                // than back to its off default.
                                editor.putIntSafe(colorKey, 0xff000000 | defaultColor);
                                editor.apply();
                                ((GradientDrawable) (clicked ? infoColor : infoColorAmb).getDrawable()).setColor(0xff000000 | defaultColor);
                            }

                            @Override
                            public void c(yuku.ambilwarna.a dialog) {
                            }
                        });
                d.z();
            }
        };
        infoColor.setOnClickListener(colorListener);
        infoColorAmb.setOnClickListener(colorListener);

        int color = ContextCompat.getColor(context, R.color.accentColor);
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Five density-independent pixels rounded to whole pixels; at density 2.0 this is 10.5,
        // truncated to 10.
        int dp = (int)(5f * dm.density + 0.5f);
        // The row's action is kept under a negative slot, -1 for item 1 and -2 for item 2, which
        // also forms the "long_app_name" key suffix below.
        int custom0 = -item;
        int customFunction = AppSettings.getCustomFunction(watchMode, prefs, custom0);
        // function, functions and codes are parallel arrays indexed by spinner position, so an
        // entry added to one must be added at the same index in all three.
        int function[] = new int[] { R.drawable.drawer_1x, R.drawable.theater,
                R.drawable.lock, R.drawable.sun, R.drawable.timer, R.drawable.assistant,
                R.drawable.mr_ic_settings_light, R.drawable.switch_clock,
                R.drawable.ic_http, AppSettings.getLinkCode(prefs, custom0) };
        // A 0 label marks the last entry, whose text is built at display time from the stored app
        // name instead of a string resource.
        int functions[] = new int[] { R.string.do_nothing, R.string.long_theater, R.string.long_lock,
                R.string.long_sun, R.string.timer_summary,
                R.string.okBubble, R.string.phone_app_name, R.string.switch_clock,
                R.string.flashlight, 0 };
        // These are the values stored by setCustomFunction; spinner positions are only display
        // order.
        final Integer codes[] = new Integer[] { 0, 1, 3, 4, 2, 6, 101, 102, 103, 7 };
        ArrayAdapter<Integer> adapterAction = new ArrayAdapter<Integer>(context, android.R.layout.select_dialog_item, android.R.id.text1, codes) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                convertView = super.getView(position, convertView, parent);
                TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
                if (functions[position] == 0) {
                    String assign = context.getString(R.string.long_assign);
                    // The stored app name is shown only while the current function code is below
                    // 101; otherwise the generic assign text is shown.
                    tv.setText(customFunction < 101 ? prefs.getString("long_app_name" + (-item), assign) : assign);
                } else
                    tv.setText(context.getString(functions[position]));
                tv.setCompoundDrawablesWithIntrinsicBounds(function[position], 0, 0, 0);
                tv.setCompoundDrawablePadding(dp);
                // Tints the left drawable set just above with the accent colour.
                tv.getCompoundDrawables()[0].setColorFilter(colorFilter);
                // Sizes the entry text and height from the switch's text size so the spinner
                // matches the dialog's font.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, on.getTextSize());
                convertView.setMinimumHeight((int) (on.getTextSize() * 2));
                ViewGroup.LayoutParams params = convertView.getLayoutParams();
                params.height = (int) (on.getTextSize() * 3);
                convertView.setLayoutParams(params);
                return convertView;
            }
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                return getView(position, convertView, parent);
            }
        };
        spinnerAction.setAdapter(adapterAction);
        // If the stored code matches no entry, the spinner keeps its default first position.
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].intValue() == customFunction)
                spinnerAction.setSelection(i);
        }
        // Item 1 defaults to a date pattern and the other row to a time pattern.
        String info_cont = prefs.getString("info_cont" + item, item == 1 ? "MMMM d" : "h:mm");
        String info_history = prefs.getString("info_history", "h:mm a♥MMMM d♥EEEE♥H:mm♥MM/dd♥EEE, MMM d");
        // Wrapping both sides in separators makes the match whole-entry only, so "h:mm" is not
        // found inside "h:mm a"; a missing current pattern is added to the front of the history.
        if (!("♥"+info_history+"♥").contains("♥"+info_cont+"♥")) {
            info_history = info_cont +"♥"+ info_history;
            SafeEditor editor = prefs.edit();
            editor.putStringSafe("info_history", info_history);
            editor.apply();
        }
        final String arr[] = info_history.split("♥");
        final String arr_out[] = new String[arr.length];
        int cont_pos = 0;
        final int images[] = new int[arr.length];
        for (int i=0;i<arr.length;i++) {
            // Each pattern is rendered with the current time so the spinner shows a live preview.
            arr_out[i] = DateFormat.format(arr[i], System.currentTimeMillis()).toString();
            if (info_cont.equals(arr[i])) {
                cont_pos = i;
            }
            // Entries matching the built-in list get a clock icon if they contain hour, minute,
            // am/pm or K letters, otherwise a calendar icon; "h:mm a" gets the clock, "MMMM d" and
            // "EEEE" the calendar, and anything else a contact icon.
            if ("♥h:mm a♥MMMM d♥EEEE♥H:mm♥MM/dd♥EEE, MMM d".contains("♥"+arr[i])) {
                String up = arr[i].toUpperCase();
                images[i] = up.contains("H") || arr[i].contains("m") || arr[i].contains("a") || up.contains("K") ?
                        R.drawable.ic_square_clock : R.drawable.ic_time_date;
            } else {
                images[i] = R.drawable.type_contact;
            }
        }
        ArrayAdapter<String> adapterContent = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, android.R.id.text1, arr_out) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Positions offset by 1000 come from the drop-down and also show the format pattern.
                boolean longView = position >= 1000;
                if (longView)
                    position -= 1000;
                convertView = super.getView(position, convertView, parent);
                TextView tv = convertView.findViewById(android.R.id.text1);
                if (longView) {
                    tv.setText(Html.fromHtml(arr_out[position] + " <small>(" + arr[position] + ")</small>"));
                } else {
                    tv.setText(arr_out[position]);
                }
                tv.setCompoundDrawablesWithIntrinsicBounds(images[position], 0, 0, 0);
                tv.setCompoundDrawablePadding(dp);
                tv.getCompoundDrawables()[0].setColorFilter(colorFilter);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, on.getTextSize());
                ViewGroup.LayoutParams params = convertView.getLayoutParams();
                params.height = (int) (on.getTextSize() * 3);
                convertView.setLayoutParams(params);
                return convertView;
            }
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                // Adds 1000 so getView can tell drop-down rows apart; this relies on the history
                // holding fewer than 1000 entries.
                return getView(position + 1000, convertView, parent);
            }
        };
        // The pattern is saved as soon as it is picked, even if the dialog is later cancelled, and
        // copied into the custom field, which is what OK finally stores.
        spinnerContent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SafeEditor editor = prefs.edit();
                editor.putStringSafe("info_cont" + item, arr[position]);
                editor.apply();
                custom.setText(arr[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinnerContent.setAdapter(adapterContent);
        spinnerContent.setSelection(cont_pos);
        // The sign holds the bold flag and the magnitude holds progress plus 50; a stored -60
        // shows progress 10 with bold checked, and OK writes (10 + 50) * -1 = -60 back.
        int shift = prefs.getInt("info_shift" + row + item, AppSettings.limit);
        seekShift.setMin(-50);
        seekShift.setMax(50);
        seekShift.setProgress(Math.abs(shift) - 50);
        bold.setChecked(shift < 0);
        // Same encoding without the offset: the default -35 shows size 35 with the font box
        // checked.
        int size = prefs.getInt("info_size" + item, -35);
        seekSize.setProgress(Math.abs(size));
        font.setChecked(size < 0);
        new AlertDialog.Builder(context)
                .setIcon(item == 1 ? R.drawable.top_info : R.drawable.bottom_info)
                .setTitle(item == 1 ? R.string.v983_top_info_row : R.string.v983_bottom_info_row)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Mirrors the switch into the caller's checkbox so the screen behind the
                        // dialog agrees with the saved alpha.
                        if (enable_color != null) {
                            enable_color.setChecked(on.isChecked());
                        }
                        if (drawerSettings != null) {
                            try {
                                // Item plus 9 gives slot 10 or 11; failures are only printed so
                                // the remaining settings are still saved.
                                drawerSettings.updateLinkIcons(item + 9, codes[spinnerAction.getSelectedItemPosition()]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        String custom1 = custom.getText().toString();
                        String info_hitory = prefs.getString("info_history", "h:mm a♥MMMM d♥EEEE♥H:mm♥MM/dd♥EEE, MMM d");
                        // Moves the typed pattern to the front and drops any older copy: history
                        // "a♥b♥c" with custom "b" becomes "b♥a♥c♥", then loses its trailing
                        // separator.
                        info_hitory = custom1 + ("♥"+info_hitory+"♥").replace("♥"+custom1+"♥", "♥");
                        if (info_hitory.endsWith("♥"))
                            info_hitory = info_hitory.substring(0, info_hitory.length()-1);
                        // 0x2665 is the code point of the ♥ separator; once the last separator
                        // lies past 200 characters, only the final entry is removed, so the
                        // history shrinks by at most one entry per save.
                        int cut = info_hitory.lastIndexOf(0x2665);
                        info_hitory = cut > 200 ? info_hitory.substring(0, cut) : info_hitory;
                        AppSettings.setCustomFunction(context, prefs, custom0, codes[spinnerAction.getSelectedItemPosition()], wearSync);
                        SafeEditor editor = prefs.edit();
                        editor.putIntSafe("info_shift" + row + item, (seekShift.getProgress() + 50) * (bold.isChecked() ? -1 : 1));
                        editor.putIntSafe("info_size" + item, seekSize.getProgress() * (font.isChecked() ? -1 : 1));
                        editor.putStringSafe("info_cont" + item, custom1);
                        editor.putStringSafe("info_history", info_hitory);
                        editor.apply();
                        backupSettings(prefs, wearSync);
                        // The colours were written directly by the listeners, so they are pushed
                        // to the watch here together with a tile refresh.
                        wearSync.putItem("info_color" + item, prefs.getInt("info_color" + item, 0xffffff));
                        wearSync.putItem("info_color_amb" + item, prefs.getInt("info_color_amb" + item, 0xffffffff));
                        wearSync.sendValue("update_tile", 1);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BubbleHelper.openYoutubeVideo(context, null, R.string.video_text_fields, "0", prefs);
                    }
                })
                .setView(layout)
                .show();
    }

    private boolean isEmptyViewHidden() {
        // Counts as hidden when the drag target was never set as well as when it is not visible.
        return dragTarget == null || dragTarget.getVisibility() != View.VISIBLE;
    }

    /**
     * Loads preview icons through IconPackLoader2 and, when an icon pack is selected, configures
     * the checkbox, container and status text from the icon lists it found; any exception is
     * printed and leaves the views as they were.
     */
    private void refreshWearStatus() {
        try {
            bubbleHelper = new IconPackLoader2(context);
            bubbleHelper.loadForPackage(backgroundView, "com.android.vending");
            bubbleHelper.loadForPackage(appIconView, "dyna.logix.bookmarkbubbles");
            bubbleHelper.restoreDisplayMetrics();
            if (IconPackLoader.selectedPackage != null) {
                // The live-theme option is available only if the pack supplied at least one icon
                // back; its checked state defaults to true per package.
                boolean isEnabled = bubbleHelper.iconBacks.size() > 0;
                enabledBox.setEnabled(isEnabled);
                enabledBox.setChecked(isEnabled && prefs.getBoolean("theme_live_" + IconPackLoader.selectedPackage, true));
                container2.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
                // The status text is shown when the pack has any backs or upons and is gone when
                // it has neither.
                statusText.setVisibility(
                        bubbleHelper.iconBacks.size() > 0 || bubbleHelper.iconUpons.size() > 0 ? View.VISIBLE :
                                (isEnabled ? View.INVISIBLE : View.GONE));
                // Stores the size results of picking a preview icon from each list, and the sample
                // text is switched to black.
                hideSize = bubbleHelper.pickBrightestIcon(arrowIcon, bubbleHelper.iconBacks, -3);
                circleSize = bubbleHelper.pickIcon(iconView, bubbleHelper.iconUpons);
                sampleText.setTextColor(Color.BLACK);
                isBlackText = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads four filter flags; if all four are off they are all turned back on, so at least one
     * category is always shown before the sort buttons are updated.
     */
    private void readVisibilityPrefs() {
        archiveShown = prefs.getBoolean("show_favorites", true);
        batteryEnabled = prefs.getBoolean("show_archive", true);
        gridTool = prefs.getBoolean("show_hidden", true);
        ambientMode2 = prefs.getBoolean("show_system", true);
        if (!archiveShown && !batteryEnabled && !gridTool && !ambientMode2) {
            archiveShown = ambientMode2 = gridTool = batteryEnabled = true;
        }
        updateSortButtons();
    }

    private void updateBackground() {
        int color = getResources().getColor(R.color.action) & 0x00ffffff;
        // The seek bar works as transparency: progress 55 gives alpha 200, so 0xC8 is placed in
        // the top byte over the RGB from R.color.action.
        backgroundView.setBackgroundColor(color | ((255 - alphaSeekBar.getProgress()) << 24));
        // Without a selected pack the default padding is used; otherwise the size seek bar's
        // progress sets the padding on all four sides in pixels.
        if (IconPackLoader.selectedPackage == null) {
            backgroundView.setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);
        } else {
            backgroundView.setPadding(
                    sizeSeekBar.getProgress(),
                    sizeSeekBar.getProgress(),
                    sizeSeekBar.getProgress(),
                    sizeSeekBar.getProgress());
        }
        backgroundView.invalidate();
    }

    private void checkWearConnection() {
        // A positive "restore_watch" skips the connection check entirely.
        if (prefs.getInt("restore_watch", 0) > 0) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After five seconds, a defaultColor still at 0 means no watch answered, so the
                // activity reports this and closes.
                if (defaultColor == 0) {
                    BubbleHelper.showMessageRes(context, R.string.no_wear_device, rootView);
                    finish();
                } else if (bubbles2.isEmpty()) {
                    // Data still missing gets ten more seconds; if the list fills in between,
                    // nothing further happens.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (bubbles2.isEmpty()) {
                                // Failed attempts are counted across launches and nothing here
                                // resets the count; the first and second show a toast, and the
                                // third and later (3 > 2) open a help link instead.
                                int bce_retry = prefs.getInt("bce_retry", 0) + 1;
                                SafeEditor editor = prefs.edit();
                                editor.putIntSafe("bce_retry", bce_retry);
                                editor.apply();
                                boolean cloudEdit = prefs.contains("cloud_edit_help3");
                                if (bce_retry > 2) {
                                    openLinkResource(cloudEdit ? R.string.cloud_editor_fix_link : R.string.help_wear_link);
                                } else {
                                    Toast.makeText(context, cloudEdit ? R.string.no_wear_connection : R.string.v964_wait_5_min,
                                            Toast.LENGTH_LONG).show();
                                }
                                // The activity closes after either message, so the user must
                                // reopen it to try again.
                                finish();
                            }
                        }
                    }, 10000);
                }
            }
        }, 5000);
    }

}
