/*
 * Screen where a plugin action is set up: the user picks a task name and options, and the screen
 * returns them to the calling plugin host as a bundle plus a short summary text. onCreate fills
 * the form from any saved bundle and starts FolderLoadTask, which reads task names, folder colors
 * and the cloud list in the background and then refreshes the screen. applyTaskName shows or hides
 * option rows each time the task name changes. finish builds the result from the current widget
 * states. Folder and size choices live in the shared folderId and weight fields, and
 * refreshFolderView redraws them.
 */
package dyna.logix.bookmarkbubbles.tasker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.util.AccountHelper;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import yuku.ambilwarna.AmbilWarnaDefaultDialog;

public class EditActivity extends TaskerBaseActivity {
    /**
     * Option keys, kept in the same order as checkBoxIds so that index i names checkbox i. finish
     * and onCreate put each key after the "dyna.logix.bookmarkbubbles" prefix with no dot, for
     * example "dyna.logix.bookmarkbubblescolor".
     */
    public static final String[] optionNames = new String[]{"color", "size", "text", "move"};
    // FireReceiver reads the same option keys.
    public static final String[] boolKeys = optionNames;
    /**
     * Index 0 is color, 1 size, 2 text and 3 move, which are the cases in finish's switch.
     */
    public static int[] checkBoxIds = {R.id.cbColor, R.id.cbSize, R.id.cbText, R.id.cbMove};
    TextView bubbleSizeView;
    TextView cloudLabel;
    Spinner cloudSpinner;
    EditText colorEdit;
    AppCompatActivity activity;
    EditText textEdit;
    AlertDialog dialog;
    SafePrefs prefs;
    TextView nameView;
    ImageView iconView;
    EditText taskNameEdit;
    /**
     * Stays null until FolderLoadTask loads it. Each entry is a task name, a space, and one or
     * both device markers that applyTaskName checks for.
     */
    List<String> taskerBubbles = null;
    boolean taskerAvailable = false;
    /**
     * Cloud id restored from the saved bundle. onPostExecute selects it in the spinner, or falls
     * back to position 0 when it is not in cloudIds.
     */
    int cloudFolder = 0;
    /**
     * Folder choice: 1, 0 and -1 are the built-in choices drawn by refreshFolderView, and a value
     * below -1 is a user folder whose number is -folderId.
     */
    int folderId = -1;
    /**
     * Filled in the background by FolderLoadTask. A value of 0 means the folder has an icon image,
     * so it is drawn from that image and not as a tinted circle.
     */
    Map<Integer, Integer> folderColors = new HashMap<>(); //Integer folderId, Integer color
    ArrayList<String> cloudNames = new ArrayList<>();
    private List<Integer> cloudIds = new LinkedList<>();
    private List<Integer> folderIdList = new LinkedList<>();
    private GradientDrawable colorEditDrawable;
    private LayoutInflater inflater;
    ColorNames speechNames;
    /**
     * Set just before setColorValue rewrites colorEdit, so the text watcher's call back into
     * getColorCode does not call setColorValue again.
     */
    private boolean colorEdited = false;
    private String batteryActivity;
    private String calendarActivity;
    private String stepsActivity;
    private ImageView cloudIconView;
    private ImageView getVarButton;
    private ImageView getTaskButton;
    private File filesDir;
    private String[] variableNames = null;
    SafePrefs watchPrefs;
    int tileFolder = 0;
    String tilePrefix = "";
    private boolean watchFaceActive;
    String currentTask = "";
    /**
     * Swapped in by onPostExecute. getFolderColor and pickCloud read it, and pickCloud offers one
     * extra entry per key.
     */
    private HashMap<Integer, Integer> folderIconColors = new HashMap<>();
    SwitchCompat cbRefresh;
    RadioButton rb3;
    /**
     * Size step shown next to the folder. plusminus keeps it in 1..9, so the single digit that
     * Math.abs(value) % 10 reads back on restore always holds it.
     */
    int weight = 1;
    RadioGroup toggleGroup;
    RadioButton cbActivate;
    RadioButton cbSize;
    /**
     * String resource for the third toggle choice. 0 means the task has no third choice and rb3 is
     * hidden.
     */
    private int rb3String = 0;

    /**
     * Returns false here, so each watch branch below runs only when a subclass overrides this to
     * return true.
     */
    boolean isWatch() {
        return false;
    }

    /**
     * Parses the color field. For a number such as "255" it returns 255 and shows the swatch,
     * unless colorEdited is set. For text that is not a number, such as a variable, it shows the
     * runtime-variable label, makes the swatch transparent and returns -1.
     */
    private int getColorCode(String code) {
        int ret = -1;
        try {
            ret = Integer.parseInt(code);
            if (!colorEdited) setColorValue(ret);
            ((TextView) findViewById(R.id.color_name)).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((CheckBox) findViewById(R.id.cbText)).getTextSize());
            ((TextView) findViewById(R.id.color_name)).setLineSpacing(0, 1);
        } catch (Exception e) {
            ((TextView) findViewById(R.id.color_name)).setText(R.string.runtime_var);
            ((TextView) findViewById(R.id.color_name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            ((TextView) findViewById(R.id.color_name)).setLineSpacing(0, .75f);
            // Color 0 has alpha 0, so the swatch draws as fully transparent.
            colorEditDrawable.setColor(0);
        }
        return ret;
    }

    /**
     * Size and activate work as a manual radio pair: checking one unchecks the other. The refresh
     * switch is shown only in size mode.
     */
    private void radioSizeChanged(CompoundButton compoundButton, boolean b) {
        if (b) {
            cbActivate.setChecked(false);
        }
        cbRefresh.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void radioActivateChanged(CompoundButton compoundButton, boolean b) {
        if (b) {
            cbSize.setChecked(false);
        }
        cbRefresh.setVisibility(b ? View.GONE : View.VISIBLE);
    }

    /**
     * Picking any toggle value also switches the action to activate mode.
     */
    private void toggleChanged(RadioGroup radioGroup, int i) {
        cbActivate.setChecked(true);
    }

    private void radioCancel(DialogInterface dialogInterface) {
        dialog.dismiss();
    }

    /**
     * Redraws the folder and size display, then ticks the size option so the new weight and folder
     * are sent.
     */
    private void refreshSelection() {
        refreshFolderView();
        if (isWatch())
            cbSize.setChecked(true);
        else
            ((CheckBox) findViewById(R.id.cbSize)).setChecked(true);
    }

    /**
     * Updates the swatch and color name. It writes the number into colorEdit only when the field
     * is empty, differs from it, or colorEdited is set. Typing "255" leads here with 255 and the
     * text already matches, so nothing is rewritten and the text watcher does not loop. Any
     * exception is ignored.
     */
    public void setColorValue(int color) {
        colorEditDrawable.setColor(color);
        try {
            ((TextView) findViewById(R.id.color_name)).setText(speechNames.getColorName(color));
            findViewById(R.id.colorBox).setVisibility(View.VISIBLE);
            // When setText runs, the watcher calls getColorCode at once. colorEdited is already
            // true, so getColorCode does not call back here, and the watcher then clears the flag.
            if (colorEdited || colorEdit.getText().toString().isEmpty() || Integer.parseInt("" + color) != Integer.parseInt(colorEdit.getText().toString())) {
                colorEdited = true;
                colorEdit.setText("" + color);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called on each task-name change. On the watch layout it picks the rows, labels, toggle
     * choices and icon for the named task. On the phone layout it shows or hides the move, size
     * and cloud rows by the device markers on the matching entry in taskerBubbles. Null input does
     * nothing.
     */
    public void applyTaskName(String partialName) {
        if (partialName != null) {
            if (isWatch()) {
                char c = 0;
                if (partialName.length() > 0) c = partialName.charAt(0);
                currentTask = partialName;
                // Names starting with '!' or '}', and the listed fixed names, have no icon row and
                // are forced into size mode.
                boolean hasNoIcon = c == '!' || c == '}' || partialName.equals("hide") || partialName.equals("phone2_bubble") || currentTask.equals("wifi_bubble") || currentTask.equals("hotspot_bubble") || currentTask.equals("bt_bubble") || currentTask.equals("ringmode_bubble");
                boolean isToggle = !hasNoIcon && (partialName.equals("dyna.logix.bookmarkbubblesalt_exit_theater") || BubbleHelper.isToggleBubble(partialName));
                if (hasNoIcon)
                    cbSize.setChecked(true);
                findViewById(R.id.wear_row1).setVisibility(hasNoIcon ? View.GONE : View.VISIBLE);
                cbActivate.setText(isToggle ? R.string.v975_toggle : R.string.v975_activate);
                toggleGroup.setVisibility(isToggle ? View.VISIBLE : View.GONE);
                rb3String = 0;
                switch (partialName) {
                    case "lock_bubble":
                        rb3String = R.string.auto;
                        break;
                    case "ringmode_bubble":
                        rb3String = R.string.vibrate;
                        break;
                    case "dyna.logix.bookmarkbubblesalt_exit_theater":
                    case "wbt_bubble":
                    case "mute_bubble":
                    case "wwifi_bubble":
                        rb3String = R.string.off_until;
                        break;
                }
                rb3.setVisibility(rb3String == 0 ? View.GONE : View.VISIBLE);
                // Only the off-until choice gets a listener, which shows the schedule row while
                // rb3 is checked. Other tasks get null, which removes any earlier listener.
                rb3.setOnCheckedChangeListener(rb3String == R.string.off_until ? (compoundButton, b) -> findViewById(R.id.rowSchedule).setVisibility(b ? View.VISIBLE : View.GONE) : null);
                if (rb3String != 0)
                    rb3.setText(rb3String);
                findViewById(R.id.rowSchedule).setVisibility(rb3String != 0 && rb3.isChecked() ? View.VISIBLE : View.GONE);

                // Shows the stored title for the task, or a select-a-bubble prompt if none is
                // stored, with every '@' removed.
                nameView.setText(prefs.getString("title" + partialName, getString(R.string.v975_select_bubble)).replace("@", ""));
                if (isToggle) {
                    iconView.setColorFilter(Color.DKGRAY);
                    // Toggle tasks take the icon whose index in primaryIconIds matches the task's
                    // index in shortcutActions. With no match, the previous image stays.
                    for (int whichTask = 0; whichTask < SharedUtils.shortcutActions.length; whichTask++) {
                        if (currentTask.equals(SharedUtils.shortcutActions[whichTask])) {
                            iconView.setImageResource(AccountHelper.primaryIconIds[whichTask]);
                            break;
                        }
                    }
                } else if (c == '@') {
                    iconView.setColorFilter(Color.DKGRAY);
                    iconView.setImageResource(R.drawable.ic_circle_plus);
                } else {
                    iconView.clearColorFilter();
                    // Uses an "icon" image first, then a "wear_" image from the files directory.
                    // Both are loaded through the app's content provider, not from the file path.
                    boolean hasIcon = new File(filesDir, "icon" + partialName + ".png").exists();
                    if (c == ']' && !hasIcon) {
                        iconView.setImageResource(R.drawable.folder_folder);
                    } else if (hasIcon || new File(filesDir, "wear_" + partialName + ".png").exists()) {
                        iconView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/" + (hasIcon ? "icon" : "wear_") + partialName + ".png"));
                    } else {
                        iconView.setImageDrawable(null);
                    }
                }
            } else {
                String line = null;
                if (taskerBubbles != null) {
                    if (partialName.length() > 0) {
                        for (String entry : taskerBubbles) {
                            // Case-insensitive prefix match on the name plus a space, so "Alarm"
                            // matches "alarm …" but not "alarms …". An empty name never matches.
                            if (entry.toLowerCase().startsWith(partialName.toLowerCase() + " ")) {
                                line = entry;
                                break;
                            }
                        }
                    }
                }
                // With no loaded list or no match, the line holds both markers, so all three rows
                // are shown.
                if (line == null) line = "\uD83D\uDCF1\u231A";
                findViewById(R.id.move_row).setVisibility(line.contains("\uD83D\uDCF1") ? View.VISIBLE : View.GONE);
                findViewById(R.id.size_row).setVisibility(line.contains("\u231A") ? View.VISIBLE : View.GONE);
                findViewById(R.id.wear_cloud_row).setVisibility(line.contains("\u231A") ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Click handler for a cloud-list row. The caller must carry the CloudViewHolder tag that
     * CloudAdapter sets on its rows.
     */
    public void SelectFolder(View caller) {
        folderId = ((CloudAdapter.CloudViewHolder) caller.getTag()).folderId;
        dialog.dismiss();
        refreshSelection();
    }

    /**
     * Uses the loaded color for folder i if there is one, otherwise the index-based default.
     */
    public Integer getFolderColor(int i) {
        return folderIconColors != null && folderIconColors.get(i) != null ? folderIconColors.get(i) : BubbleHelper.colorForIndex(i);
    }

    /**
     * Reads the host's variable names only when the launch extras say variables are supported.
     * Otherwise variableNames stays null, which pickVar treats as not loaded.
     */
    void loadTaskerExtras() {
        if (TaskerHelper.supportsVariables(getIntent().getExtras()))
            variableNames = TaskerHelper.getVariableList(getIntent().getExtras());
    }

    @Override
    public void finish() {
        // A result is set only when the trimmed task name is not empty. Otherwise the activity
        // just finishes without calling setResult.
        if (!isFinished()) {
            String taskerTask = taskNameEdit.getText().toString().trim();
            if (taskerTask.length() > 0) {
                Bundle resultBundle = new Bundle();
                resultBundle.putInt("dyna.logix.bookmarkbubbles.INT_VERSION_CODE", VersionHelper.getVersionCode(activity));
                // Type 0 is the phone action, 1 the watch size action and 2 the watch activate
                // action. onCreate reads type 1 back into cbSize.
                int type = isWatch() ? (cbActivate.isChecked() ? 2 : 1) : 0;
                resultBundle.putInt("dyna.logix.bookmarkbubbles.INT_TYPE", type);
                resultBundle.putString("dyna.logix.bookmarkbubbles.STRING_TASK", taskerTask);
                // Activate actions always count as on. Other types follow the refresh switch.
                boolean isOn = type == 2 || cbRefresh.isChecked();
                // Keys whose values contain '%' are collected and later passed to the host as
                // fields to run variable replacement on.
                Set<String> vars = new HashSet<>();
                String blurb;
                if (!isWatch()) {
                    blurb = taskerTask + ":";
                    String code = colorEdit.getText().toString();
                    boolean noIcon = ((CheckBox) findViewById(R.id.cbHideIcons)).isChecked();
                    int sel = cloudSpinner.getSelectedItemPosition();
                    // Every option flag is saved, but only ticked options add to the summary text.
                    for (int i = 0; i < checkBoxIds.length; i++) {
                        boolean enabled = ((CheckBox) findViewById(checkBoxIds[i])).isChecked();
                        resultBundle.putBoolean("dyna.logix.bookmarkbubbles" + optionNames[i], enabled);
                        if (enabled) {
                            switch (i) {
                                case 1:
                                    blurb = appendWeight(blurb);
                                    break;
                                case 2:
                                    String text = textEdit.getText().toString();
                                    // With hide-icons ticked, the summary says "only=" and the
                                    // stored text gets a leading "_", which onCreate strips off to
                                    // tick cbHideIcons again.
                                    if (noIcon)
                                        blurb += " only=" + text;
                                    else
                                        blurb += " text=" + text;
                                    break;
                                case 0:
                                    try {
                                        // Uses the color name for a numeric code, or the raw code,
                                        // such as a variable, when parsing fails.
                                        blurb += " " + speechNames.getColorName(Integer.parseInt(code));
                                    } catch (Exception e) {
                                        blurb += " " + code;
                                    }
                                    break;
                                case 3:
                                    if (sel >= 0) {
                                        // Cuts the cloud name before its bracket: "Work [3]" has
                                        // '[' at 5, and min(8-1, 5-1) = 4 gives "Work".
                                        blurb += " \u2192"
                                                + cloudNames.get(sel).substring(0, Math.min(cloudNames.get(sel).length() - 1,
                                                cloudNames.get(sel).indexOf("[") - 1));
                                    }
                                    break;
                            }
                        }
                    }
                    // Saves the cloud id for the selected spinner row, or 0 when nothing is
                    // selected.
                    resultBundle.putInt("dyna.logix.bookmarkbubbles.INT_CLOUD", sel < 0 ? 0 : cloudIds.get(sel));
                    resultBundle.putString("dyna.logix.bookmarkbubbles.STRING_COLOR", code);
                    resultBundle.putString("dyna.logix.bookmarkbubbles.STRING_TEXT", (noIcon ? "_" : "") + textEdit.getText().toString());
                    if (textEdit.getText().toString().contains("%"))
                        vars.add("dyna.logix.bookmarkbubbles.STRING_TEXT");
                    if (code.contains("%"))
                        vars.add("dyna.logix.bookmarkbubbles.STRING_COLOR");
                } else {
                    blurb = nameView.getText().toString();
                    blurb = (blurb.isEmpty() ? taskerTask : blurb) + ":";
                    if (type == 2) {
                        int value = 0;
                        if (toggleGroup.getVisibility() == View.VISIBLE) {
                            blurb += "toggle ";
                            // Toggle values are 0 for on, 1 for off and 2 for the third choice.
                            // onCreate maps them back to the rb_on, rb_off and rb_3 buttons in
                            // that order.
                            switch (toggleGroup.getCheckedRadioButtonId()) {
                                case R.id.rb_off:
                                    value = 1;
                                    blurb += "OFF";
                                    break;
                                case R.id.rb_3:
                                    value = 2;
                                    blurb += rb3.getText().toString().replace(":", "");
                                    if (rb3String == R.string.off_until) {
                                        String time = colorEdit.getText().toString();
                                        if (time.contains("%"))
                                            vars.add("dyna.logix.bookmarkbubbles.STRING_TIME");
                                        resultBundle.putString("dyna.logix.bookmarkbubbles.STRING_TIME", time);
                                        // For off-until, the "toggle " word is dropped and the
                                        // time from colorEdit is added, so the summary reads like
                                        // the button label followed by the time.
                                        blurb = blurb.replace("toggle ", "") + " " + time;
                                    }
                                    break;
                                case R.id.rb_on:
                                    value = 0;
                                    blurb += "ON";
                            }
                        } else
                            blurb += "activate";
                        resultBundle.putInt("dyna.logix.bookmarkbubbles.INT_TOGGLE", value);
                    } else {
                        blurb = appendWeight(blurb);
                    }
                }
                // Folder and weight are packed into one int. Restoring reads the weight as
                // Math.abs(value) % 10 and the folder through signOfTens.
                resultBundle.putInt("dyna.logix.bookmarkbubbles.INT_SIZE", BubbleHelper.adjustByStep(folderId, weight));
                resultBundle.putBoolean("dyna.logix.bookmarkbubbles.BOOL_REFRESH", isOn);
                if (!isOn) {
                    // Actions that are not set to refresh get a marker in front of the summary.
                    // The refresh switch label adds or removes the same marker.
                    blurb = "\uD83D\uDCA4" + blurb;
                }
                if (taskerTask.contains("%"))
                    vars.add("dyna.logix.bookmarkbubbles.STRING_TASK");

                // Replacement keys are attached only when the host supports them and at least one
                // value holds a '%'.
                if (TaskerHelper.TaskerPluginSupport.supportsReplacement(this)) {
                    if (vars.size() > 0)
                        TaskerHelper.TaskerPluginSupport.setReplaceKeys(resultBundle, vars.toArray(new String[vars.size()]));
                }
                Intent resultIntent = new Intent();
                resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
                resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
                setResult(RESULT_OK, resultIntent);
            }
        }
        super.finish();
    }

    /**
     * Shows weight and folder title, then the folder icon. For a user folder (below -1) with color
     * 0, it loads the folder's icon image and returns early. Any other user folder gets an opaque
     * tinted circle behind the generic folder image.
     */
    public void refreshFolderView() {
        bubbleSizeView.setText("" + weight);
        cloudLabel.setText(BubbleHelper.getFolderTitle(BubbleHelper.adjustByStep(folderId, weight), activity, prefs));
        // Clears any earlier circle, because built-in folders and image folders draw no
        // background.
        cloudIconView.setBackgroundResource(0);
        if (folderId < -1) {
            Integer folderColor = folderColors.get(-folderId);
            if (folderColor == null)
                folderColor = BubbleHelper.colorForIndex(-folderId);
            if (folderColor == 0) {
                cloudIconView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/icon]" + -folderId + ".png"));
                return;
            } else {
                cloudIconView.setBackgroundResource(R.drawable.wear_circle2);
                ((GradientDrawable) cloudIconView.getBackground()).setColor(folderColor | 0xff000000);
            }
        }
        cloudIconView.setImageResource(folderId == 0 ? R.drawable.bce_hidden : folderId == 1 ? R.drawable.bce_favorite : folderId == -1 ? R.drawable.bce_archive : R.drawable.folder_folder);
    }

    /**
     * Adds " weight=" plus the weight and a folder marker. Positive, 0 and -1 each have their own
     * marker, and a user folder gets a folder marker followed by its number. For example, weight 4
     * with folderId -7 ends in that marker then "7".
     */
    public String appendWeight(String blurb) {
        return blurb + " weight=" + weight + "/" + (folderId > 0 ? "\u2B50" : folderId == 0 ? "\u274C" : folderId == -1 ? "\uD83C\uDF11" : "\uD83D\uDCC2" + -folderId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 comes from the app picker started by pickTask. The chosen name arrives as
        // the result's action.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            try {
                taskNameEdit.setText(data.getAction());
                // If a size is stored for that name, it is unpacked the same way as in onCreate.
                // Any exception, such as from null data, is ignored.
                if (prefs.contains("size." + data.getAction())) {
                    folderId = BubbleHelper.signOfTens(weight = prefs.getInt("size." + data.getAction(), 0));
                    weight = Math.abs(weight) % 10;
                    refreshFolderView();
                }
            } catch (Exception e) {
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the rows of the move-to-cloud list. Each item is a folder choice in folderId form.
     */
    class CloudAdapter extends ArrayAdapter<Integer> {
        public CloudAdapter(Context context, List<Integer> data) {
            super(context, R.layout.tasker_wear_cloud_row, data);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CloudViewHolder viewHolder;
            int folderColor = 0;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tasker_wear_cloud_row, parent, false);
                viewHolder = new CloudViewHolder();
                viewHolder.iconView = convertView.findViewById(R.id.icon);
                viewHolder.circleView = convertView.findViewById(R.id.circle);
                viewHolder.labelView = convertView.findViewById(R.id.label);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CloudViewHolder) convertView.getTag();
                // Recycled rows can still hold a tint from an earlier use, so it is cleared before
                // reuse.
                viewHolder.iconView.clearColorFilter();
            }
            if (position >= getCount())
                return convertView;

            int folderIndex = getItem(position);
            viewHolder.folderId = folderIndex;
            try {
                // Items -1, 0 and 1 index the array as item+1, so 1 gives favorites and -1 gives
                // archive. User folders show the tile prefix when they are the tile folder, then a
                // folder marker and the stored title, or a numbered default.
                viewHolder.labelView.setText(folderIndex > -2 ? getString(new int[]{R.string.wf_archive, R.string.hidden, R.string.wf_favorites}[folderIndex + 1]) : ((viewHolder.folderId == -tileFolder ? tilePrefix : "") + "\uD83D\uDCC2") + " " + prefs.getString("title]" + (-viewHolder.folderId), getString(R.string.folder_label) + (-viewHolder.folderId)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (folderIndex == 0) {
                viewHolder.iconView.setImageResource(R.drawable.bce_hidden);
            } else {
                if (folderIndex < -1) {
                    folderColor = getFolderColor(-folderIndex);
                    // A color of 0 means the folder has an icon image, so that image is shown and
                    // no circle.
                    if (folderColor == 0) {
                        viewHolder.iconView.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.provider/icon]" + -viewHolder.folderId + ".png"));
                    } else {
                        viewHolder.iconView.setImageResource(-viewHolder.folderId == tileFolder ? R.drawable.tile : R.drawable.folder_folder);
                        viewHolder.circleView.setColorFilter(folderColor, PorterDuff.Mode.SRC_OVER);
                    }
                } else if (folderIndex < 0) {
                    viewHolder.iconView.setImageResource(R.drawable.bce_archive);
                } else {
                    viewHolder.iconView.setImageResource(R.drawable.bce_favorite);
                }
            }
            // folderColor stays 0 for built-in items and image folders, so the circle is hidden
            // for all of them.
            viewHolder.circleView.setVisibility(folderColor == 0 ? View.GONE : View.VISIBLE);
            return convertView;
        }

        class CloudViewHolder {
            public ImageView iconView;
            public ImageView circleView;
            public TextView labelView;
            int folderId;
        }
    }

    /**
     * Background loader. It reads task names and folder colors, tags task entries with device
     * markers and fills the cloud lists. It reports progress once taskerBubbles is ready, then
     * finishes by installing colors and the spinner on the UI thread.
     */
    class FolderLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set just before the spinner listener is attached, so the selection event that comes from
         * setting the adapter does not tick the move option.
         */
        boolean suppressSelection = false;
        private final HashMap<Integer, Integer> loadedIconColors = new HashMap<>();

        @Override
        protected Void doInBackground(Void... voids) {
            BookmarkDatabase dbHelper = new BookmarkDatabase(getApplicationContext());
            taskerBubbles = dbHelper.getTaskNames();
            dbHelper.close();
            folderColors = new HashMap<>();
            File dir = getFilesDir();
            // Each "folders" entry is parsed without its first character. For example, "x5" gives
            // 5. Its color is 0 when the "icon" image for the full entry exists, otherwise the
            // stored color or the index default.
            for (String folderId : prefs.getStringSet("folders", new HashSet<>())) {
                int intFolderId = Integer.parseInt(folderId.substring(1));
                folderColors.put(intFolderId, new File(dir, "icon" + folderId + ".png").exists() ? 0 : prefs.getInt("color." + folderId, BubbleHelper.colorForIndex(intFolderId)));
            }

            // Each "activity-" pref whose value holds a ':' adds its second part to taskerBubbles
            // with the watch marker. An entry that already has only the phone marker is replaced
            // by one with both markers. A value of "?" is skipped.
            for (String key : prefs.getAll().keySet()) {
                if (key.startsWith("activity-")) {
                    String name = prefs.getString(key, "");
                    if (name.contains(":"))
                        name = name.split(":")[1];
                    else
                        continue;
                    if (name.equals("?")) continue;
                    if (taskerBubbles.contains(name + " \uD83D\uDCF1")) {
                        taskerBubbles.remove(name + " \uD83D\uDCF1");
                        taskerBubbles.add(name + " \uD83D\uDCF1\u231A");
                    } else
                        taskerBubbles.add(name + " \u231A");
                }
            }

            if (!isWatch()) {
                // Runs onProgressUpdate on the UI thread as soon as taskerBubbles is complete,
                // before the slower cloud-list fill.
                publishProgress();
                BubbleHelper.fillWidgetList(activity, watchPrefs, true, cloudNames, cloudIds, folderIdList, -99999);
            }
            loadTaskerExtras();
            batteryActivity = prefs.getString("battery_activity", "android.intent.action.SET_TIMER");
            calendarActivity = prefs.getString("calendar_activity", "android.intent.action.SET_ALARM");
            stepsActivity = prefs.getString("steps_activity", "dyna.logix.wear.inactivity.tracker.stand.up.alert.StandUpSettings");

            // Same folder scan as above, built into a separate map that onPostExecute swaps in on
            // the UI thread.
            loadedIconColors.clear();
            for (String folder : new HashSet<>(prefs.getStringSet("folders", new HashSet<>()))) {
                loadedIconColors.put(Integer.parseInt(folder.substring(1)), new File(filesDir, "icon" + folder + ".png").exists() ? 0 : prefs.getInt("color." + folder, BubbleHelper.colorForIndex(Integer.parseInt(folder.substring(1)))));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            folderIconColors = loadedIconColors;
            refreshFolderView();
            if (isWatch())
                return;
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.tasker_tasklist_item_selected, cloudNames);
            adapter.setDropDownViewResource(R.layout.tasker_tasklist_item);
            cloudSpinner.setAdapter(adapter);
            // indexOf returns -1 for an unknown cloud id, and max turns that into the first row.
            cloudSpinner.setSelection(Math.max(0, cloudIds.indexOf(cloudFolder)));

            suppressSelection = true;
            cloudSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!suppressSelection)
                        ((CheckBox) findViewById(R.id.cbMove)).setChecked(true);
                    suppressSelection = false;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // pickVar hides this button if it was tapped before variables loaded. Here it is
            // clicked again for the user and then shown.
            if (getVarButton.getVisibility() == View.INVISIBLE)
                getVarButton.callOnClick();
            getVarButton.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Marks the task list as loaded. If pickTask had hidden the button because it was
            // tapped too early, the button is shown and tapped again.
            taskerAvailable = true;
            if (getTaskButton.getVisibility() == View.INVISIBLE) {
                getTaskButton.setVisibility(View.VISIBLE);
                getTaskButton.callOnClick();
            }
            // Runs the name check again now that taskerBubbles exists, so the row visibility
            // matches the real entry.
            applyTaskName(taskNameEdit.getText().toString());
            super.onProgressUpdate(values);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        filesDir = getFilesDir();
        // The launch intent and its plugin bundle are scrubbed before any value is read from them.
        PluginArgs.scrubIntent(getIntent());
        prefs = SafePrefs.ofApp(activity);
        watchPrefs = SafePrefs.ofDefault(activity);

        watchFaceActive = watchPrefs.getBoolean("watch_face_active", false);
        // The tile prefix and tile folder are set up only when the watch-face flag is off and the
        // stored watch SDK level is above 23. A missing level defaults to 25 and passes.
        if (!watchFaceActive && watchPrefs.getInt("sdk_wear", 25) > 23) {
            tilePrefix = "\u274D" + getString(R.string.tile_preposition) + " ";
            tileFolder = prefs.getInt("cf_tile_folder", 0);
        }
        speechNames = new ColorNames();
        Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        PluginArgs.scrubBundle(localeBundle);

        setContentView(isWatch() ? R.layout.tasker_wear_plugin : R.layout.tasker_bubble_plugin);
        getVarButton = (ImageView) findViewById(R.id.getVar2);
        bubbleSizeView = (TextView) findViewById(R.id.bubble_size);
        cloudIconView = (ImageView) findViewById(R.id.cloud_icon);
        cloudLabel = findViewById(R.id.cloud2);
        cbRefresh = (SwitchCompat) findViewById(R.id.refresh);
        ImageView varIconView = (ImageView) findViewById(R.id.getVar1);
        colorEdit = (EditText) findViewById(R.id.color_code);
        if (!isWatch()) {
            colorEditDrawable = (GradientDrawable) ((ImageView) findViewById(R.id.colorBox)).getDrawable();
            cloudSpinner = (Spinner) findViewById(R.id.cloud);
            textEdit = findViewById(R.id.bubble_text);
            // Editing the text ticks the text option, so typed text is sent without a separate
            // tick.
            textEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    ((CheckBox) findViewById(R.id.cbText)).setChecked(true);
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            // Editing the color ticks the color option and updates the swatch. colorEdited is then
            // cleared so the next edit is handled as a typed one.
            colorEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    ((CheckBox) findViewById(R.id.cbColor)).setChecked(true);
                    getColorCode(colorEdit.getText().toString());
                    colorEdited = false;
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        } else {
            rb3 = findViewById(R.id.rb_3);
            cbSize = findViewById(R.id.cbSize);
            cbActivate = findViewById(R.id.cbActivate);
            cbSize.setOnCheckedChangeListener((compoundButton, b) -> radioSizeChanged(compoundButton, b));
            cbActivate.setOnCheckedChangeListener((compoundButton, b) -> radioActivateChanged(compoundButton, b));
            toggleGroup = (RadioGroup) findViewById(R.id.toggle);
            toggleGroup.setOnCheckedChangeListener((radioGroup, i) -> toggleChanged(radioGroup, i));
            nameView = (TextView) findViewById(R.id.name);
            iconView = (ImageView) findViewById(R.id.icon);
            // On the watch layout textEdit points at the task-name field, so a variable picked
            // with getVar2 goes into the task name.
            textEdit = (EditText) findViewById(R.id.taskName);
        }
        getTaskButton = ((ImageView) findViewById(R.id.getTask));

        taskNameEdit = findViewById(R.id.taskName);
        taskNameEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                applyTaskName(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Adds the not-refreshing marker to the switch label while it is off, and removes it when
        // on.
        cbRefresh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                compoundButton.setText(compoundButton.getText().toString().replace(" \uD83D\uDCA4", "") +
                        (b ? "" : " " + "\uD83D\uDCA4"));
            }
        });
        // The saved bundle is restored only on a fresh start. After recreation the widgets keep
        // their own saved state.
        if (savedInstanceState == null) {
            if (BundleValidator.isValid(localeBundle)) {
                taskNameEdit.setText(localeBundle.getString("dyna.logix.bookmarkbubbles.STRING_TASK"));
                if (!isWatch()) {
                    if (localeBundle.containsKey("dyna.logix.bookmarkbubbles.STRING_COLOR")) {
                        String color = localeBundle.getString("dyna.logix.bookmarkbubbles.STRING_COLOR");
                        // The watcher ticks cbColor here, but the loop below overwrites every
                        // option tick with the saved flags.
                        colorEdit.setText(color); //fires getColorCode
                    } else
                        setColorValue(localeBundle.getInt("dyna.logix.bookmarkbubbles.INT_COLOR")); //fires getColorCode
                    for (int i = 0; i < checkBoxIds.length; i++) {
                        ((CheckBox) findViewById(checkBoxIds[i])).setChecked(localeBundle.getBoolean("dyna.logix.bookmarkbubbles" + optionNames[i]));
                    }
                    // Text is restored only when the text option was saved as ticked, because
                    // setting it fires the watcher that ticks the option.
                    if (((CheckBox) findViewById(R.id.cbText)).isChecked()) {
                        String text = localeBundle.getString("dyna.logix.bookmarkbubbles.STRING_TEXT");
                        if (text != null && text.length() > 0 && text.charAt(0) == '_') {
                            ((CheckBox) findViewById(R.id.cbHideIcons)).setChecked(true);
                            textEdit.setText(text.substring(1));
                        } else {
                            textEdit.setText(text);
                        }
                    }
                    cloudFolder = localeBundle.getInt("dyna.logix.bookmarkbubbles.INT_CLOUD");
                } else {
                    int toggle = localeBundle.getInt("dyna.logix.bookmarkbubbles.INT_TOGGLE");
                    ((RadioButton) findViewById(new int[]{R.id.rb_on, R.id.rb_off, R.id.rb_3}[toggle])).setChecked(true);
                    if (localeBundle.getInt("dyna.logix.bookmarkbubbles.INT_TYPE") == 1)
                        cbSize.setChecked(true);
                    if (localeBundle.containsKey("dyna.logix.bookmarkbubbles.STRING_TIME")) {
                        String color = localeBundle.getString("dyna.logix.bookmarkbubbles.STRING_TIME");
                        colorEdit.setText(color);
                        findViewById(R.id.rowSchedule).setVisibility(View.VISIBLE);
                    }
                }
                cbRefresh.setChecked(localeBundle.getBoolean("dyna.logix.bookmarkbubbles.BOOL_REFRESH"));
                // Unpacks the packed size. For example, -23 gives weight Math.abs(-23) % 10 = 3,
                // and folderId comes from signOfTens.
                folderId = BubbleHelper.signOfTens(weight = localeBundle.getInt("dyna.logix.bookmarkbubbles.INT_SIZE"));
                weight = Math.abs(weight) % 10;
            }
        }
        // Started on every create, including after recreation, so the lists and colors are always
        // reloaded.
        new FolderLoadTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both disable views are hidden while the stored "tasker_timeout" time is still in the
        // future.
        int visibility = (SafePrefs.ofDefault(activity).getLong("tasker_timeout", 0) > System.currentTimeMillis() ? View.GONE : View.VISIBLE);
        findViewById(R.id.disable1).setVisibility(visibility);
        findViewById(R.id.disable2).setVisibility(visibility);
        ((SwitchCompat) findViewById(R.id.tasker_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch never stays on. Any tap resets it and opens the premium card of
                // WelcomeActivity.
                buttonView.setChecked(false);
                startActivity(new Intent(activity, WelcomeActivity.class).putExtra("go", R.id.card_premium).putExtra("tasker_timeout", true));
            }
        });

    }

    /**
     * Shows the folder choice dialog for the current task. Special tasks, such as the battery,
     * steps, calendar, "hide" and lock tasks, get only the built-in choices and a tip. Other tasks
     * also get every loaded folder. SelectFolder handles the tap.
     */
    public void pickCloud(View caller) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.wear_cloud_list, null);
        ListView list = dialogView.findViewById(R.id.wear_cloud_list);
        List<Integer> items;
        boolean lock = currentTask.equals("lock_bubble");
        if (lock)
            items = new LinkedList<>(Arrays.asList(1, 0)); //folders for lock
        else
            items = new LinkedList<>(Arrays.asList(1, -1, 0));
        // The adapter keeps this list, so the folders added below still appear in it.
        CloudAdapter adapter = new CloudAdapter(activity, items);
        int tipId = 0;
        if (currentTask.equals(batteryActivity))
            tipId = R.string.watch_battery;
        else if (currentTask.equals(stepsActivity))
            tipId = R.string.stepbubble;
        else if (currentTask.equals(calendarActivity))
            tipId = R.string.datebubble;
        else if (currentTask.equals("hide"))
            tipId = R.string.clockBubble;
        else if (currentTask.equals("lock_bubble"))
            tipId = R.string.lockBubble;
        else {
            for (int f : folderIconColors.keySet())
                if (!("]" + f).equals(currentTask))
                    items.add(-f);
        }
        if (tipId == 0)
            dialogView.findViewById(R.id.tip).setVisibility(View.GONE);
        else
            ((TextView) dialogView.findViewById(R.id.tip)).setText(getString(R.string.v967_liveinfo_to_other, getString(R.string.nofolder, getString(tipId))));

        list.setAdapter(adapter);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setTitle(R.string.move_to_cloud)
                .setView(dialogView)
                .setCancelable(true)
                .setOnCancelListener(dialog -> radioCancel(dialog));
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Opens the color picker at the current color, or at -1 when the field is not a number. OK and
     * Default set colorEdited first, so setColorValue writes the new number into the field.
     */
    public void pickColor(View caller) {
        final int color = getColorCode(colorEdit.getText().toString());
        new AmbilWarnaDefaultDialog(this, color, true, new AmbilWarnaDefaultDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDefaultDialog dialog, int resultColor) {
                colorEdited = true;
                setColorValue(resultColor);
            }

            @Override
            public void onDefault(AmbilWarnaDefaultDialog dialog) {
                colorEdited = true;
                setColorValue(-256);
            }

            @Override
            public void onCancel(AmbilWarnaDefaultDialog ambilWarnaDialog) {
            }
        }, R.string.transparent_expands_icon).show();
    }

    /**
     * On the watch layout it starts the app picker, whose result comes back in onActivityResult.
     * On the phone layout it lists taskerBubbles and fills the task name with the chosen entry.
     */
    public void pickTask(View caller) {
        if (isWatch()) {
            Intent intent = new Intent(activity, WearAppPickerActivity.class).setAction("tasker_bubble");
            startActivityForResult(intent, 0);
        } else {
            // Before the list is loaded, the button is only hidden. onProgressUpdate shows it and
            // taps it again once loading is done.
            if (!taskerAvailable) {
                getTaskButton.setVisibility(View.INVISIBLE);
                return;
            }
            if (taskerBubbles.isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.no_tasker_bubbles, Toast.LENGTH_SHORT).show();
                return;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
            for (String task : taskerBubbles)
                adapter.add(task);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.title_tasker)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichTask) {
                            // Strips whichever device marker set the entry carries, leaving the
                            // plain task name.
                            taskNameEdit.setText(taskerBubbles.get(whichTask).replace(" \u231A", "").replace(" \uD83D\uDCF1\u231A", "").replace(" \uD83D\uDCF1", ""));
                            dialog.dismiss();
                        }
                    });

            dialogBuilder.create().show();
        }
    }

    /**
     * Lists the host variables. Choosing one fills the text field for getVar2, or colorEdit for
     * any other button.
     */
    public void pickVar(final View button) {
        // Null means not loaded yet. The button is hidden, and onPostExecute taps it again once
        // loading is done.
        if (variableNames == null) {
            button.setVisibility(View.INVISIBLE);
            return;
        }
        if (variableNames.length == 0) {
            Toast.makeText(getApplicationContext(), R.string.no_tasker_variables, Toast.LENGTH_LONG).show();
            return;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        for (String task : variableNames)
            adapter.add(task);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setTitle(R.string.tasker_variable)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichTask) {
                        (button.getId() == R.id.getVar2 ? textEdit : colorEdit).setText(variableNames[whichTask]);
                        dialog.dismiss();
                    }
                });
        dialogBuilder.create().show();
    }

    /**
     * Steps the weight down or up within 1..9, then ticks the size option through refreshSelection
     * even when the weight is already at a limit.
     */
    public void plusminus(View caller) {
        if (caller.getId() == R.id.minus && weight > 1)
            weight -= 1;
        else if (caller.getId() == R.id.plus && weight < 9)
            weight += 1;
        refreshSelection();
    }

    public void youtube(View caller) {
        // Opens the help video through BubbleHelper.
        BubbleHelper.openYoutubeVideo(activity, null, R.string.video_tasker, "T", SafePrefs.ofDefault(activity));
    }
}
