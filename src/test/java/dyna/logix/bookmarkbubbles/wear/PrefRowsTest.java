/*
 * Checks three kinds of settings row through the screens that host them: the premium button on
 * SettingsActivity, and a selector and a collapsible group head on ExpertSettings. Each test seeds
 * the default SafePrefs, builds the activity and taps the row. It then reads back the row's
 * summary text, the started activity, the dialog's effect or the visibility of a group member.
 * summary finds a row's R.id.pref_summary child, so it works for any row built with that child.
 */
package dyna.logix.bookmarkbubbles.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import dyna.logix.bookmarkbubbles.ExpertSettings;
import dyna.logix.bookmarkbubbles.NagActivity;
import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The watch settings rows (PrefButton, PrefSelector, PrefGroupHead) on the screens that host them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch-226dpi")
public class PrefRowsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SafePrefs prefs = SafePrefs.ofDefault(app);

    static String summary(View row) {
        return ((TextView) row.findViewById(R.id.pref_summary)).getText().toString();
    }

    @Test
    public void premiumButtonShowsProPrefAndPromptsWhenUnpaid() {
        // edge is set to 0 before the screen is built, so the layout is the same on every run.
        prefs.edit().putInt("edge", 0).apply();
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class)).setup();
        View premium = c.get().findViewById(R.id.go_pro);
        assertEquals(app.getString(R.string.wear_settings_pro_summary), summary(premium));
        premium.performClick();
        assertEquals(NagActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());

        // With bubble_resizer true, pause and resume make the screen read the prefs again; the
        // button then shows the active summary and a tap starts nothing.
        prefs.edit().putBoolean("bubble_resizer", true).apply();
        c.pause().resume();
        assertEquals(app.getString(R.string.wear_settings_pro_active), summary(premium));
        premium.performClick();
        assertEquals(null, shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void selectorShowsAndStoresItsChoice() {
        // With cf_defCloud at 0, the row's summary is the wf_def_h entry.
        prefs.edit().putInt("cf_defCloud", 0).apply();
        Activity expert = Robolectric.buildActivity(ExpertSettings.class).setup().get();
        View row = expert.findViewById(R.id.defCloud);
        assertEquals(app.getString(R.string.wf_def_h), summary(row));
        row.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The choice with view id 1002 stores -9 in cf_defCloud, and the row's summary changes to
        // wf_def_a9 at once, without the screen being rebuilt.
        assertTrue(dialog.findViewById(1002).performClick());
        assertEquals(-9, prefs.getInt("cf_defCloud", 0));
        assertEquals(app.getString(R.string.wf_def_a9), summary(row));
    }

    @Test
    public void groupHeadOpensAndClosesItsGroup() {
        Activity expert = Robolectric.buildActivity(ExpertSettings.class).setup().get();
        // batteryfull starts hidden under the power head; each tap on the head flips its
        // visibility, and while the group is open the head's icon is arrow_down.
        View head = expert.findViewById(R.id.group_power);
        View member = expert.findViewById(R.id.batteryfull);
        assertEquals(View.GONE, member.getVisibility());
        head.performClick();
        assertEquals(View.VISIBLE, member.getVisibility());
        ImageView arrow = head.findViewById(R.id.pref_icon);
        assertEquals(R.drawable.arrow_down, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        head.performClick();
        assertEquals(View.GONE, member.getVisibility());
    }
}
