/*
 * Lets the user choose which parts of the current watch setup go into a new custom theme, then
 * returns the choices as a bitmask result. onCreate presets the boxes from the default preferences
 * and hides rows whose themepack is not installed. favorite() shows or hides the clock and words
 * rows to match the favorites box. With a "card_filter" extra the screen runs in update mode:
 * parts already in the theme are checked and locked.
 */
package dyna.logix.bookmarkbubbles;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

public class MyThemeCreate extends SettingsActivityBase {

    /**
     * Box k owns bit 1 << k in both the result mask and the card_filter extra.
     */
    static final int checkIds[] = {
            R.id.analog, R.id.digital, R.id.date,
            R.id.favorites, R.id.archive, R.id.notifications, R.id.words
    };
    MyThemeCreate self;
    private dyna.logix.bookmarkbubbles.shared.SafePrefs prefs;
    private String logTag = getClass().getSimpleName();
    CheckBox favoritesBox;
    private String themeUid = null;

    /**
     * A bit is set only if its box is checked and its row is visible, so rows hidden by favorite()
     * or a missing pack add nothing.
     */
    public void apply(View view) {
        int result = 0;
        int bit = 1;
        for (int id : checkIds) {
            if (((ViewGroup) findViewById(id).getParent()).getVisibility() == View.VISIBLE
                    && ((CheckBox) findViewById(id)).isChecked()) {
                result |= bit;
            }
            bit <<= 1;
        }

        setResult(result);
        finish();
    }

    public void cancel(View view) {
        setResult(0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        self = this;

        setContentView(R.layout.my_theme_create);
        scrollView = (ScrollView) findViewById(R.id.scroll);
        CheckBox words = (CheckBox) findViewById(R.id.words);
        words.setText(words.getText().toString().replace(":", ""));

        prefs = dyna.logix.bookmarkbubbles.shared.SafePrefs.ofDefault(self);
        favoritesBox = (CheckBox) findViewById(R.id.favorites);
        // 1 presets analog and 2 digital; any other value leaves both unchecked.
        int clock = prefs.getInt("clock", 1);
        if (clock == 1) {
            ((CheckBox) findViewById(R.id.analog)).setChecked(true);
        } else if (clock == 2) {
            ((CheckBox) findViewById(R.id.digital)).setChecked(true);
        }
        ((CheckBox) findViewById(R.id.date)).setChecked(!prefs.getString("calendar_activity", "android.intent.action.SET_ALARM").equals("x"));
        // Words is preset only for the digital clock with a cf_words level above 4.
        words.setChecked(clock == 2 && prefs.getInt("cf_words", 0) > 4);
        try {
            // The notifications row is shown only when this themepack is installed; otherwise the
            // whole row is hidden.
            getPackageManager().getPackageInfo("dynalogix.bubblecloud.themepack11", PackageManager.GET_META_DATA);
            ((CheckBox) findViewById(R.id.notifications)).setChecked(prefs.getFloat("size.dynalogix.bubblecloud.themepack1.NotificationList", 0.0F) != 0.0F);
        } catch (PackageManager.NameNotFoundException ex) {
            ((ViewGroup) findViewById(R.id.notifications).getParent()).setVisibility(View.GONE);
        }

        // A null view is allowed: favorite() reads only the favorites box.
        favorite(null);

        if (getIntent() != null && getIntent().hasExtra("card_filter")) {
            ((TextView) findViewById(R.id.title)).setText(R.string.v975_update_theme);
            ((Button) findViewById(R.id.apply)).setText(R.string.v975_update_theme);
            int filter = getIntent().getIntExtra("card_filter", 0);
            // Parts already in the theme are checked and disabled, so an update can add parts but
            // not drop them.
            if (filter != 0) {
                int bit = 1;
                for (int id : checkIds) {
                    if ((filter & bit) != 0) {
                        ((CheckBox) findViewById(id)).setChecked(true);
                        ((CheckBox) findViewById(id)).setEnabled(false);
                    }
                    bit <<= 1;
                }
            }
        }

    }

    /**
     * Only a checked favorites box shows the analog and digital rows. The words row also needs the
     * themepack12 package.
     */
    public void favorite(View view) {
        if (favoritesBox.isChecked()) {
            try {
                getPackageManager().getPackageInfo("dynalogix.bubblecloud.themepack12", PackageManager.GET_META_DATA);
                ((ViewGroup) findViewById(R.id.words).getParent()).setVisibility(View.VISIBLE);
            } catch (PackageManager.NameNotFoundException ex) {
                ((ViewGroup) findViewById(R.id.words).getParent()).setVisibility(View.GONE);
            }

            ((ViewGroup) findViewById(R.id.analog).getParent()).setVisibility(View.VISIBLE);
            ((ViewGroup) findViewById(R.id.digital).getParent()).setVisibility(View.VISIBLE);
        } else {
            ((ViewGroup) findViewById(R.id.analog).getParent()).setVisibility(View.GONE);
            ((ViewGroup) findViewById(R.id.digital).getParent()).setVisibility(View.GONE);
            ((ViewGroup) findViewById(R.id.words).getParent()).setVisibility(View.GONE);
        }
    }
}
