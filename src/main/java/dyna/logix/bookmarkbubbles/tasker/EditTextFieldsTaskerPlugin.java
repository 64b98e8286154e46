/*
 * Lets the user choose the top or bottom info row, its text and a refresh switch, and returns
 * these to the calling host as a result bundle when the screen closes. onCreate wires the views,
 * scrubs the incoming intent and restores a saved configuration. The listeners keep the hint and
 * the highlight in step with the choices. finish() turns the current view state into the result
 * intent, and pickVar fills the text field from the variable names the host passed in.
 */
package dyna.logix.bookmarkbubbles.tasker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import dyna.logix.bookmarkbubbles.util.BubbleHelper;

import java.util.HashSet;
import java.util.Set;

public class EditTextFieldsTaskerPlugin extends TaskerBaseActivity {

    AppCompatActivity activity;
    RadioGroup fieldGroup;
    SwitchCompat refreshSwitch;
    EditText textField;
    SafePrefs prefs;
    private String[] variables = null;

    /**
     * Fills the hint template with the given row label (colons removed) and four fixed labels, so
     * the hint names the row currently selected.
     */
    private void updateHint(int res) {
        TextView hint = findViewById(R.id.hint);
        hint.setText(getString(R.string.v992_tasker_text_field_hint, getString(res).replace(":", ""), getString(R.string.intro_favorites), getString(R.string.action_auto_layouts), getString(R.string.v983_content).replace(":", ""), getString(R.string.v992_tasker_plugin)));
    }

    @Override
    public void finish() {
        // Stays false unless the top button is checked, so any other checked id is saved as the
        // bottom row.
        boolean top = false;
        // With no row chosen, the group is highlighted and closing is refused unless isFinished()
        // reports true; in that case the screen closes without setting a result.
        if (fieldGroup.getCheckedRadioButtonId() == -1) {
            fieldGroup.setBackgroundResource(R.color.dyna);
            // stays open so the highlighted row can be chosen; only "don't save" closes it now
            if (!isFinished()) return;
        } else if (!isFinished()) {
            //build the result bundle

            Bundle resultBundle = new Bundle();
            resultBundle.putInt("dyna.logix.bookmarkbubbles.INT_VERSION_CODE", VersionHelper.getVersionCode(activity));
            resultBundle.putInt("dyna.logix.bookmarkbubbles.INT_TYPE", 3);

            boolean refresh = refreshSwitch.isChecked();

            Set<String> variableReplaceKeys = new HashSet<>();
            String text = textField.getText().toString();
            if (fieldGroup.getCheckedRadioButtonId() == R.id.top) {
                top = true;
            }
            // Summary text for the host: a marker prefix when refresh is off, then the row label
            // and at most the first 25 characters, so a 40-character text is cut to 25.
            String xsubtext = (refresh ? "" : "\uD83D\uDCA4") + getString(top ? R.string.v983_top_info_row : R.string.v983_bottom_info_row) + ": " + text.substring(0, Math.min(text.length(), 25));
            resultBundle.putString("dyna.logix.bookmarkbubbles.STRING_TEXT", text);
            // A percent sign means the text may hold a host variable, so only then is the text key
            // listed for replacement, and the list is passed on only if the host supports
            // replacement.
            if (text.contains("%")) {
                variableReplaceKeys.add("dyna.logix.bookmarkbubbles.STRING_TEXT");
            }
            resultBundle.putBoolean("dyna.logix.bookmarkbubbles.BOOL_REFRESH", refresh);
            resultBundle.putBoolean("dyna.logix.bookmarkbubbles.BOOL_TOP", top);

            if (TaskerHelper.TaskerPluginSupport.supportsReplacement(this) && variableReplaceKeys.size() > 0) {
                TaskerHelper.TaskerPluginSupport.setReplaceKeys(resultBundle, variableReplaceKeys.toArray(new String[variableReplaceKeys.size()]));
            }

            Intent resultIntent = new Intent();
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", xsubtext);
            setResult(RESULT_OK, resultIntent);
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        activity = this;

        // Both the intent and its bundle are scrubbed before any value is read from them.
        PluginArgs.scrubIntent(getIntent());

        //get shared prefs
        prefs = SafePrefs.ofDefault(activity);

        //read the locale plugin intent's extra bundle
        final Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        PluginArgs.scrubBundle(localeBundle);

        setContentView(R.layout.tasker_textfields_plugin);

        fieldGroup = findViewById(R.id.fields);
        textField = findViewById(R.id.bubble_text);
        refreshSwitch = findViewById(R.id.refresh);

        fieldGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Shows the chosen row in the hint and removes the highlight that finish() sets
                // when no row was picked.
                updateHint(i == R.id.top ? R.string.v983_top_info_row : R.string.v983_bottom_info_row);
                radioGroup.setBackground(null);
            }
        });
        updateHint(R.string.v983_info_rows);
        refreshSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The marker is stripped before it is re-added, so repeated toggles never stack
                // it; it stays on the label only while refresh is off.
                compoundButton.setText(compoundButton.getText().toString().replace(" \uD83D\uDCA4", "") + (b ? "" : " \uD83D\uDCA4"));
                fieldGroup.setBackground(null);
            }
        });

        // Stored values are loaded only on a fresh start with no saved instance state and a valid
        // bundle, so a recreated activity does not overwrite its views with the bundle.
        if (bundle == null && BundleValidator.isValid(localeBundle)) {
            fieldGroup.check(localeBundle.getBoolean("dyna.logix.bookmarkbubbles.BOOL_TOP") ? R.id.top : R.id.bottom);
            textField.setText(localeBundle.getString("dyna.logix.bookmarkbubbles.STRING_TEXT"));
            refreshSwitch.setChecked(localeBundle.getBoolean("dyna.logix.bookmarkbubbles.BOOL_REFRESH"));
        }

        // variables stays null when the host offers no variable support, which makes pickVar hide
        // its button.
        if (TaskerHelper.supportsVariables(getIntent().getExtras())) {
            variables = TaskerHelper.getVariableList(getIntent().getExtras());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both disable views are hidden while the stored tasker_timeout time lies in the future,
        // and shown otherwise, including when it is unset (0).
        int i = (SafePrefs.ofDefault(activity).getLong("tasker_timeout", 0) > System.currentTimeMillis()) ? View.GONE : View.VISIBLE;
        findViewById(R.id.disable1).setVisibility(i);
        findViewById(R.id.disable2).setVisibility(i);
        ((SwitchCompat) findViewById(R.id.tasker_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The switch unchecks itself at once and opens WelcomeActivity at the premium card
                // instead of toggling anything.
                compoundButton.setChecked(false);
                Intent i = new Intent(EditTextFieldsTaskerPlugin.this.activity, WelcomeActivity.class);
                i.putExtra("go", R.id.card_premium);
                i.putExtra("tasker_timeout", true);
                startActivity(i);
            }
        });
    }

    public void pickVar(View v) {
            // With no variable support the button is hidden, an empty list shows a toast, and
            // otherwise a dialog lists the names.
            if (variables == null) {
                v.setVisibility(View.INVISIBLE);
            } else if (variables.length == 0) {
                Toast.makeText(getApplicationContext(), R.string.no_tasker_variables, Toast.LENGTH_LONG).show();
            } else {
                ArrayAdapter<String> adapter=new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
                for (String s : variables) {
                    adapter.add(s);
                }
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.tasker_variable)
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The chosen variable replaces the whole text field rather than
                                // being inserted at the cursor.
                                textField.setText(variables[i]);
                                dialogInterface.dismiss();
                            }
                        })
                        .create();
                dialog.show();
            }
    }

    public void youtube(View v) {
        // Opens the text-field video through BubbleHelper, using the prefs loaded in onCreate.
        BubbleHelper.openYoutubeVideo(activity, null, R.string.video_text_field_tasker, "T", prefs);
    }
}
