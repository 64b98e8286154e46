/*
 * Drawer settings activity built on BubbleCloudActivity. It opens the primary-app picker, forwards
 * menu clicks to handleMenuItem and runs the language spinner. setupLanguageSpinner binds the
 * spinner once, shows the current language and then attaches a listener that either applies a new
 * language code or, for the "more" entry, opens the translation help and resets the spinner.
 * Navigation drawer selections are not handled here and return false.
 */
package dyna.logix.bookmarkbubbles.drawer;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import dyna.logix.bookmarkbubbles.BubbleCloudActivity;
import dyna.logix.bookmarkbubbles.PickPrimaryActivity;
import dyna.logix.bookmarkbubbles.R;

import java.util.Arrays;

public class SettingsActivity extends BubbleCloudActivity implements NavigationView.OnNavigationItemSelectedListener {
    protected Spinner languageSpinner = null;
    protected DrawerLayout drawerLayout = null;

    /**
     * A null view adds "startOfferOther" so the picker starts with that offer; this activity
     * finishes after launching it.
     */
    public void pickPrimary(View view) {
        Intent intent = new Intent(context, PickPrimaryActivity.class);
        if (view == null) {
            intent.putExtra("startOfferOther", true);
        }
        startActivity(intent);
        finish();
    }

    public void menuCommand(MenuItem item) {
        handleMenuItem(item.getItemId());
    }

    protected void setupLanguageSpinner()
    {
        // Runs once per activity: a spinner already found means the work is done.
        if(languageSpinner!=null) return;

        final AdapterView.OnItemSelectedListener il=new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    String lang = getResources().getStringArray(R.array.language_codes)[i];
                    // "more" is a menu entry, not a language: it opens the translation help and
                    // puts the spinner back on the current language.
                    if (lang.equals("more")) {
                        help_translate(optionsMenu.findItem(R.id.action_email));
                        try {
                            languageSpinner.setSelection(Arrays.asList(getResources()
                                    .getStringArray(R.array.language_codes)).indexOf(language));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        setLanguage(lang);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
        languageSpinner = (Spinner) findViewById(R.id.sLanguageHow);
        // A layout without the spinner leaves the field null, so a later call tries again.
        if(languageSpinner==null) return;
        try {
            // The current selection is set before the listener is attached. If the lookup throws,
            // the spinner falls back to the first entry.
            languageSpinner.setSelection(Arrays.asList(getResources()
                    .getStringArray(R.array.language_codes)).indexOf(language));
        } catch (Exception e) {
            languageSpinner.setSelection(0);
            e.printStackTrace();
        }
        languageSpinner.setOnItemSelectedListener(il);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem i) {
        // False tells NavigationView not to mark the item as selected.
        return false;
    }
}
