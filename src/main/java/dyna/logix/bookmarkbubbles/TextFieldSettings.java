/*
 * Builds the settings screen for one of two text rows on the watch face. The "cf_top" extra picks
 * slot 1 or 2, and that number is appended to every preference key read or written here. A row's
 * content is one of three things: a date format from a "♥"-separated history list, the Tasker
 * entry "-", or a complication marked "@L" or "@N". A complication comes from the provider chooser
 * and ProviderInfoRetriever, after the permission flow. Size and shift are stored as signed
 * numbers, and each sign doubles as a switch. Typed formats are moved into the history when the
 * screen pauses or is destroyed.
 */
package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.support.wearable.complications.ComplicationProviderInfo;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import android.support.wearable.complications.ComplicationHelperActivity;
import android.support.wearable.complications.ProviderInfoRetriever;
import dyna.logix.bookmarkbubbles.shared.AppSettings;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.ToastCompat;
import dyna.logix.bookmarkbubbles.shared.MessageListenerService;

import java.util.concurrent.Executor;

public class TextFieldSettings extends BaseSettingsActivity {
    /**
     * 1 for the top row and 2 for the bottom row; the value minus one indexes the AppSettings
     * default arrays and the watch face state.
     */
    int slot=1;
    /**
     * Magnitude is the font size and a negative sign means the font switch is on; the default -35
     * starts with the switch on.
     */
    private int infoSize;
    SeekBar shiftSeekBar;
    String lastSelected;
    private PrefSelector contentSelector;
    /**
     * Magnitude is the shift and a negative sign means the bold switch is on; the preference key
     * also depends on orientation and bubble shape.
     */
    private int infoShift;
    SeekBar sizeSeekBar=null;
    boolean portrait;
    boolean favorites = false;
    EditText customField;
    public static final int REQUEST_NONE=0;

    @SuppressWarnings("ConstantConditions")
    @Override
    int getLayoutId() {
        // The slot must be set here because the color keys and defaults built on the next lines
        // depend on it.
        slot = getIntent().getBooleanExtra("cf_top",true)?1:2;
        favorites = getIntent().getBooleanExtra("favorites",false);
        colorViewIds = new int[]{R.id.colorUniform,R.id.colorUniformAmb};
        colorPrefKeys = new String[]{"info_color"+slot,"info_color_amb"+slot};
        colorDefaults = new int[]{AppSettings.defaultColors[slot-1],AppSettings.defaultAmbientColors[slot-1]};
        pickerMode = 0;
        return R.layout.activity_settings_text_fields;
    }
    boolean longPressHintShown=false;
    @Override
    void setupViews() {
        PrefSwitch on = (PrefSwitch) root.findViewById(R.id.on);
        // Both values are read again on every call, so after a switch flips the sign, the switches
        // below show what is stored.
        infoSize = prefs.getInt("info_size"+slot,-35);
        portrait = DraWearService.screenSize.y>DraWearService.screenSize.x;
        infoShift = prefs.getInt("info_shift"+SharedUtils.shiftKey(portrait,DraWearService.bubbleShape)+slot,50);
        // The listeners and lists are built only on the first call; later calls from options() or
        // the provider callback only refresh the switches and visibility.
        if(sizeSeekBar==null) {
            sizeSeekBar = (SeekBar) root.findViewById(R.id.size);
            sizeSeekBar.setProgress(Math.abs(infoSize));
            sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Keeps the stored sign and changes only the magnitude: with infoSize -35 and
                    // progress 40 the stored value becomes -40.
                    infoSize = infoSize < 0 ? -1 * progress : progress;
                    prefs.edit().putInt("info_size" + slot, infoSize).apply();
                }

                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Saving happens on every step, but the preview refreshes only when the drag
                    // ends.
                    refresh();
                }
            });
            shiftSeekBar = (SeekBar) root.findViewById(R.id.shift);
            shiftSeekBar.setProgress(Math.abs(infoShift));
            shiftSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Keeps the sign the same way as the size bar, under the orientation- and
                    // shape-specific key.
                    infoShift = infoShift < 0 ? -1 * progress : progress;
                    prefs.edit().putInt("info_shift" + SharedUtils.shiftKey(portrait, DraWearService.bubbleShape)+slot, infoShift).apply();
                }

                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    refresh();
                }
            });

            Handler handler = new Handler();
            try {
                View.OnTouchListener resizeListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Touching either title adjusts a seek bar through the base class; the
                        // flag tells it whether the shift title was touched, and -35 and 50 are
                        // the same defaults used when reading the preferences.
                        return handleSeekTouch(handler,view, motionEvent, sizeSeekBar, shiftSeekBar, view.getId() == R.id.title_shift, -35, 50);
                    }
                };
                root.findViewById(R.id.title_shift).setOnTouchListener(resizeListener);
                root.findViewById(R.id.title_font).setOnTouchListener(resizeListener);
            }catch (Exception ignored){}
            if(slot==2) {
                ((ImageView) root.findViewById(R.id.icon)).setImageResource(R.drawable.bottom_info);
                on.setText(R.string.v983_bottom_info_row);
            }
            customField = (EditText) root.findViewById(R.id.custom);
            String value = refreshInfoField();
            customField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    // On Done the text is saved with ';' turned into ':'; returning false leaves
                    // the event unconsumed, while any other editor action is consumed.
                    if(i== EditorInfo.IME_ACTION_DONE) {
                        prefs.edit().putString("info_cont"+slot,customField.getText().toString().replace(";",":")).apply();
                        refresh();
                        return false;
                    }
                    return true;
                }
            });
            // When the intent asks for the content list, the dialog opens at the end of this setup
            // and "@N" moves near the top of the list.
            boolean openList =getIntent()!=null&&getIntent().getBooleanExtra("info_cont",false);
            contentSelector =  (PrefSelector)root.findViewById(R.id.content);
            String history = prefs.getString("info_history","h:mm a♥MMMM d♥EEEE♥H:mm♥a♥ss♥MM/dd♥EEE, MMM d");
            // The special markers are stripped from the stored history so each one appears once,
            // placed by the rules below.
            history=history.replace("@L♥","");
            history=history.replace("@N♥","");
            history=history.replace("-♥","");
            // With ambientMode3 the list starts with "@L" (plus "@N" when openList is set) and
            // ends with "-" (plus "@N" otherwise); without it, only "-" leads. For example, with
            // ambientMode3 off the list becomes "-", "h:mm a", "MMMM d" and so on.
            String vals = (DraWearService.ambientMode3?"@L♥"+(openList?"@N♥":""):"-♥")+history;
            if(DraWearService.ambientMode3){
               vals+="♥-"+(openList?"":"♥@N");
            }
            String[] strings = vals.split("♥");
            String[] labels = new String[strings.length];
            int[] icons = new int[strings.length];
            for(int s=0;s<strings.length;s++) {
                switch (strings[s]) {
                    case "-":
                        labels[s] = getString(R.string.v992_tasker_plugin);
                        icons[s]= R.drawable.tasker_icon;
                        break;
                    case "@L":
                        labels[s] = getString(R.string.v992_complication_label);
                        icons[s] = R.drawable.ic_circle_plus;
                        break;
                    case "@N":
                        labels[s] = getString(R.string.v992_complication_no_label);
                        icons[s] = R.drawable.ic_circle_plus;
                        break;
                    default:
                        // Each format is shown as its result at the current time, so "EEEE"
                        // appears as today's weekday name.
                        labels[s]= DateFormat.format(strings[s], System.currentTimeMillis()).toString();
                        icons[s]=R.drawable.type_contact;
                        break;
                }

                // built-in formats get a clock icon if they show a time, otherwise a date icon
                if("♥h:mm a♥MMMM d♥EEEE♥H:mm♥a♥ss♥MM/dd♥EEE, MMM d".contains("♥"+strings[s])) {
                    String s2 = strings[s].toUpperCase();
                    // An entry counts as a time if its upper-case form has H or K, or it has a
                    // lower-case m or a: "h:mm a" gets the clock, while "MM/dd" and "ss" get the
                    // other icon.
                    icons[s]=s2.contains("H")||strings[s].contains("m")||strings[s].contains("a")||s2.contains("K")?R.drawable.ic_clock:R.drawable.dice_9;
                }
            }
            View.OnLongClickListener deleteCurrent = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    String def = AppSettings.defaultInfo[slot-1];
                    // A '♥' is added on both sides so the search matches one whole history entry
                    // with its separators.
                    String current = "♥"+prefs.getString("info_cont"+slot,def)+"♥";
                    // Built-in formats cannot be removed; returning false leaves the long press
                    // unhandled.
                    if("♥h:mm a♥MMMM d♥EEEE♥H:mm♥a♥ss♥MM/dd♥EEE, MMM d♥".contains(current))return false;
                    String hist = "♥"+prefs.getString("info_history",def)+"♥";
                    if(hist.contains(current)) {
                        DraWearService.showOverlay(context,R.string.v992_long_press_remove_custom,Toast.LENGTH_LONG);
                        // The entry is removed by replacing it with one separator and trimming a
                        // separator at either end: "♥x♥h:mm a♥" with current "♥x♥" becomes "h:mm
                        // a". Removing info_cont also puts the row back on its default content.
                        prefs.edit().putString("info_history",hist.replace(current,"♥").replaceAll("^♥|♥$","")).remove("info_cont"+slot).apply();
                        customField.setText(def);
                        // The activity is rebuilt because the list items are built only once, in
                        // the first-call block.
                        recreate();
                        return true;
                    }
                    return false;
                }
            };
            customField.setOnLongClickListener(deleteCurrent);
            contentSelector.setOnLongClickListener(deleteCurrent);
            contentSelector.setLabelItems(icons,labels,strings,value);
            customField.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Any edit allows saveCustomHistory to run again, even if it already ran for
                    // an earlier text.
                    historySaved=false;
                }

                public void afterTextChanged(Editable editable) {

                }
            });

            // The row's tap action uses the negative slot as its key, so it does not share storage
            // with positive keys.
            int currA = AppSettings.getCustomFunction(DraWearService.ambientMode3, prefs, -slot);
            PrefSelector bubbleAction = (PrefSelector) findViewById(R.id.action0);
            bubbleAction.setItemsWithEmptyText(new int[]{
                            R.drawable.drawer_1x,
                            R.drawable.theater,
                            R.drawable.lock,
                            R.drawable.sun,
                            R.drawable.timer,
                            R.drawable.assistant,
                            R.drawable.launch_settings,
                            R.drawable.switch_clock,
                            R.drawable.toggle_light,
                            AppSettings.getLinkCode(prefs, -slot)
                    }, new int[]{
                            R.string.default_action,
                            R.string.long_theater,
                            R.string.long_lock,
                            R.string.long_sun,
                            R.string.timer_summary,
                            R.string.okBubble,
                            R.string.app_name,
                            R.string.switch_clock,
                            R.string.flashlight,
                            0
                    },
                    new Integer[]{0, 1, 3, 4, 2, 6, 101, 102, 103, 7,},
                    currA,
                    currA>=101?getString(R.string.long_assign):prefs.getString("long_app_name"+-slot,getString(R.string.long_assign)));

            if(openList)contentList(null);

        }

        // A row counts as on when its color alpha is non-zero; options() turns it off by clearing
        // only the alpha, so the RGB part survives.
        boolean enabled = Color.alpha(prefs.getInt("info_color" + slot, AppSettings.defaultColors[slot-1]))!=0;
        boolean ambient = DraWearService.ambientMode3&& Color.alpha(prefs.getInt("info_color_amb" + slot, AppSettings.defaultAmbientColors[slot-1]))!=0;
        on.setChecked(enabled);
        ((PrefSwitch) root.findViewById(R.id.ambient)).setChecked(ambient);
        ((PrefSwitch) root.findViewById(R.id.font)).setChecked(infoSize<0);
        ((PrefSwitch) root.findViewById(R.id.bold)).setChecked(infoShift<0);
        ViewGroup layout = (ViewGroup) root.findViewById(R.id.layout);
        // The first three children of the layout stay visible; everything after them is hidden
        // while the row is off.
        for(int c=3;c<layout.getChildCount();c++){
            layout.getChildAt(c).setVisibility(enabled?View.VISIBLE:View.GONE);
        }
        root.findViewById(R.id.ambient).setVisibility(DraWearService.ambientMode3&&enabled?View.VISIBLE:View.GONE);
        ((TableLayout)root.findViewById(R.id.frame)).setColumnCollapsed(4,!ambient);
    }

    /**
     * Sets the text field to the stored content and returns it so the caller can mark it as
     * selected. "-" hides the field, and an "@" value locks it and shows the saved complication
     * name without the edit icon.
     */
    private String refreshInfoField() {
        String value = prefs.getString("info_cont"+slot, AppSettings.defaultInfo[slot-1]);
        boolean empty = value.equals("-");
        boolean complication = value.startsWith("@");
        customField.setVisibility(empty?View.GONE:View.VISIBLE);
        customField.setEnabled(!complication);
        customField.setText(complication?
                prefs.getString("info_compName"+slot, getString(R.string.assigned_to_neither))
                :value);
        customField.setCompoundDrawablesWithIntrinsicBounds(0,0,complication?0:android.R.drawable.ic_menu_edit,0);
        return value;
    }

    /**
     * refresh() always clears favorites, so this saves the flag and puts it back afterwards.
     */
    void refreshKeepingFavorites() {
        boolean fav = favorites;
        refresh();
        favorites = fav;
    }

    @Override
    void refresh() {
        favorites = false;
        super.refresh();
    }

    @SuppressWarnings("unused")
    public void options(View view) {
        PrefSwitch onOff = (PrefSwitch) view;
        boolean success = onOff.toggle();
        if(success){
            boolean on = onOff.isSwitchChecked();
            switch (view.getId()){
                case R.id.on:
                    // Only the alpha byte changes: 0x00ff8800 turned on becomes 0xffff8800, and
                    // turned off it goes back to 0x00ff8800.
                    int c1 = (prefs.getInt("info_color" + slot, AppSettings.defaultColors[slot-1]) & 0x00ffffff) | (!on?0:0xff000000);
                    prefs.edit().putInt("info_color" + slot, c1).apply();
                    refreshKeepingFavorites();
                    longPressHintShown = true;
                    break;
                case R.id.ambient:
                    int c2 = (prefs.getInt("info_color_amb" + slot, AppSettings.defaultAmbientColors[slot-1]) & 0x00ffffff) | (!on?0:0xff000000);
                    prefs.edit().putInt("info_color_amb" + slot, c2).apply();
                    // The ambient case calls no refresh; it only clears favorites before
                    // setupViews runs.
                    favorites=false;
                    break;
                case R.id.font:
                    // Switch on stores the size as negative and off as positive; the magnitude is
                    // kept.
                    int s = (Math.abs(prefs.getInt("info_size" + slot,-35)) * (on?-1:1));
                    prefs.edit().putInt("info_size"+slot,  s).apply();
                    refresh();
                    break;
                case R.id.bold:
                    int b = (Math.abs(prefs.getInt("info_shift"+SharedUtils.shiftKey(portrait,DraWearService.bubbleShape)+slot, 50)) * (on?-1:1));
                    prefs.edit().putInt("info_shift"+SharedUtils.shiftKey(portrait,DraWearService.bubbleShape)+slot,  b).apply();
                    refresh();
                    break;
            }
            // Runs after every successful toggle so the field values, switches and visibility
            // match the new preferences.
            setupViews();
        }
    }

    @SuppressWarnings("unused")
    public void toggle(View view) {
        PrefSelector selector = (PrefSelector) view;
        boolean success = selector.showDialog();
        if (success) {
            int val = (Integer) selector.getSelected();
            // If handleKeyPress sent the user to ask for permission and finished the activity, the
            // chosen action is not stored.
            if (handleKeyPress(val)) return;
            AppSettings.setCustomFunction(context,prefs,-slot, val, null);
        }
    }

    public boolean hasComplicationPermission() {
        return (ContextCompat.checkSelfPermission(context, "com.google.android.wearable.permission.RECEIVE_COMPLICATION_DATA") == PackageManager.PERMISSION_GRANTED);
    }

    boolean awaitingPermission=false;
    public void contentList(View view) {
        boolean success = contentSelector.showDialog();
        if(success) {
            String selected = (String) contentSelector.getSelected();
            if(!selected.startsWith("@")) {
                if(DraWearService.watchFaceState!=null){
                    // Both cached complication texts for this row are cleared so the face stops
                    // holding text from a complication that has been replaced.
                    DraWearService.watchFaceState.complicationTexts[slot-1][0]=null;
                    DraWearService.watchFaceState.complicationTexts[slot-1][1]=null;
                }
                prefs.edit().putString("info_cont" + slot, selected).apply();
                refreshInfoField();
                refresh();
            }else{
                // A complication entry is not saved yet: the selector returns to the stored value,
                // and the entry is kept in lastSelected until the picker reports a result.
                launchComplicationPicker(selected.equals("@L"));
                contentSelector.setSelected(prefs.getString("info_cont" + slot, AppSettings.defaultInfo[slot-1]));
                lastSelected=selected;
            }
        }
    }

    /**
     * Each branch sets awaitingPermission, which makes onPause skip its save work while the other
     * screen is in front. Without the "bubble_resizer" preference, the nag screen opens in place
     * of the picker.
     */
    private void launchComplicationPicker(boolean label) {
        if(!prefs.getBoolean("bubble_resizer",false)){
            awaitingPermission=true;
            Intent nag = new Intent(context,NagActivity.class);
            nag.putExtra("package_name","dyna.logix.bookmarkbubbles");
            startActivity(nag);
            return;
        }

        if (!hasComplicationPermission()) {
            awaitingPermission=true;
            // DraWearService is stopped and briefly suppressed before the system permission
            // dialog; the result comes to onRequestPermissionsResult.
            stopService(new Intent(this,DraWearService.class));
            DraWearService.suppressBriefly();
            requestPermissions(new String[]{
                    "com.google.android.wearable.permission.RECEIVE_COMPLICATION_DATA"}, 7173);
        } else {
            awaitingPermission=true;
            DraWearService.suppressBriefly();
            // The complication id is 12000 minus the slot (11999 top, 11998 bottom). The request
            // code is 7172 for the labelled mode and 7173 without a label, and onActivityResult
            // reads the mode back from it.
            startActivityForResult(ComplicationHelperActivity.createProviderChooserHelperIntent(context, new ComponentName
                            (context, BubbleWatchFaceService.class), 12000-slot, 4), 7172+(label?0:1));
        }
    }

    /**
     * Runs each task on a new thread of its own.
     */
    class ThreadPerTaskExecutor implements Executor {
        @Override
        public void execute(Runnable runnable) {
            new Thread(runnable).start();
        }
    }

    public void showPermissionNeeded() {
        ToastCompat.makeTextResource(this, R.string.complication_permission, Toast.LENGTH_LONG).show();
        BegForPermission.openAppSettings(this);
    }

    public boolean handleKeyPress(int keyCode){
        // Only codes 4 and 5 need the system-settings write permission; without it, a flag is
        // stored, the permission screen opens, and this activity closes.
        if(keyCode==4|| keyCode==5){
            if(!BegForPermission.canWriteSettings(context)){
                prefs.edit().putBoolean("brightness_bar",true).apply();
                DraWearService.suppressBriefly();
                startActivity(new Intent(context,BegForPermission.class).putExtra("brightness_bar",true));
                finish();
                return true;
            }
        }
        return false;
    }

    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Both picker request codes land here; the code alone tells whether the label was wanted.
        if ((requestCode == 7172||requestCode == 7173) && resultCode == Activity.RESULT_OK) {
            final boolean useLabel=requestCode == 7172;
            ProviderInfoRetriever chooser = new ProviderInfoRetriever(context,
                    new ThreadPerTaskExecutor());
            chooser.init();

            chooser.retrieveProviderInfo(new ProviderInfoRetriever.OnProviderInfoReceivedCallback() {
                @Override
                public void onProviderInfoReceived(int complicationId, ComplicationProviderInfo providerInfo) {
                    // The callback stores the complication marker, a display name and an opaque
                    // alpha, so choosing a complication also switches the row on.
                    DraWearService.bubbleAngles=null;
                    String complicationName = getString(R.string.complication);
                    SafeEditor editor = prefs.edit();
                    editor.putString("info_cont" + slot, useLabel ? "@L" : "@N");
                    if (providerInfo != null) {
                        try {
                            // The name becomes "provider (app)"; if no provider info arrives, the
                            // generic complication string is kept.
                            complicationName = providerInfo.providerName + " (" + providerInfo.appName + ")";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if(DraWearService.watchFaceState!=null){
                        DraWearService.watchFaceState.complicationTexts[slot-1][0]=null;
                        DraWearService.watchFaceState.complicationTexts[slot-1][1]=null;
                    }
                    String key = "info_compName" + slot;
                    // The live value array is updated along with the preferences, so the new name
                    // can be shown without reading preferences again.
                    DraWearService.infoValues[slot-1]=complicationName;
                    editor.putString(key, complicationName)
                            .putString("info_value" + slot, complicationName)
                            .putInt("info_color" + slot,(prefs.getInt("info_color" + slot, AppSettings.defaultColors[slot-1]) & 0x00ffffff) | 0xff000000)
                            .apply();
                    // Restores the selector to the picked entry, which contentList had reset to
                    // the old stored value.
                    contentSelector.setSelected(lastSelected);
                    refreshInfoField();
                    setupViews();
                    refresh();
                    try {
                        // Releases the retriever after use; any error from the release is ignored.
                        chooser.release();
                    }catch (Exception ignored){}
                }
            }, new ComponentName(context, BubbleWatchFaceService.class),12000-slot);
        }else{
            // Any other request, or a cancelled picker, goes to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void onPause() {
        super.onPause();
        // Saved so onResume can measure how soon the activity came back.
        lastPauseTime = System.currentTimeMillis();
        // While a permission or picker screen is pending, the update timing, history save and hint
        // are all skipped.
        if (awaitingPermission) return;
        if(prefs.getBoolean("wear4tiles", AppSettings.defaultWear4Tiles)||!DraWearService.ambientMode3)MessageListenerService.updateNextUpdateTimes(context, prefs, 1);
        // Skipped while DraWearService.busy is set; onDestroy tries the save again.
        if(!DraWearService.busy)saveCustomHistory();
        // The hint shows only if the row was switched through options() and favorites is still
        // set.
        if(favorites&&longPressHintShown)Toast.makeText(context,R.string.v1018_long_press_field_hint,Toast.LENGTH_SHORT).show();
    }

    protected void onDestroy() {
        super.onDestroy();
        // A second call is harmless because historySaved stops it unless the text changed since
        // the last save.
        saveCustomHistory();
    }

    long lastPauseTime=0;
    boolean historySaved = false;
    // Puts the custom format at the front of the history, dropping any older copy of it
    private void saveCustomHistory() {
        // A missing field means setupViews never built the views, so there is nothing to save.
        if(historySaved||customField==null||customField.getText()==null)return;
        historySaved=true;
        String current = prefs.getString("info_cont"+slot, AppSettings.defaultInfo[slot-1]);
        boolean empty = current.equals("-");
        boolean complication = current.startsWith("@");
        DraWearService.bubbleAngles=null;
        // Tasker and complication content are never added to the history.
        if(!empty&&!complication){
            String mine = customField.getText().toString();
            String hist = prefs.getString("info_history","h:mm a♥MMMM d♥EEEE♥H:mm♥a♥ss♥MM/dd♥EEE, MMM d");
            // Removes any old copy of the text, then puts the text first. With mine "HH:mm" and
            // history "h:mm a♥HH:mm♥ss", the result is "HH:mm♥h:mm a♥ss♥", and the trailing
            // separator is cut on the next line.
            hist = mine+("♥"+hist+"♥").replace("♥"+mine+"♥","♥").replace("♥♥","♥");
            if(hist.endsWith("♥"))hist=hist.substring(0,hist.length()-1);
            // 9829 is the char value of '♥'. If the last separator sits past index 200, only the
            // final entry is dropped, so one save cuts at most one entry.
            int last = hist.lastIndexOf(9829);
            if(last>200)hist = hist.substring(0,last);
            prefs.edit().putString("info_history",hist).apply();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The picker opens again once the permission is granted; a denied request does nothing
        // here.
        if(hasComplicationPermission()){
            // The relaunch keeps the label mode of the entry that was picked.
            launchComplicationPicker(!"@N".equals(lastSelected));
        }
    }

    protected void onResume() {
        super.onResume();
        // If the activity resumes less than 100 ms after the last pause while a launch is pending,
        // the permission message and app settings are shown; any later resume clears the pending
        // flag.
        if(awaitingPermission&&(System.currentTimeMillis()-lastPauseTime)<100)showPermissionNeeded();
        else awaitingPermission=false;
    }
}
