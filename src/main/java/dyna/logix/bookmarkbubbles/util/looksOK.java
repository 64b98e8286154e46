/*
 * Small confirmation window anchored to the bottom-end corner over the current screen, with no
 * dimming behind it. Its buttons either close it, start rescale calibration and refresh all
 * widgets, or jump to the tweaks card of WelcomeActivity. Every pause records that the window has
 * been seen.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.shared.SafeEditor;
import dyna.logix.bookmarkbubbles.shared.SafePrefs;

public class looksOK extends AppCompatActivity {
    public void calibrate(View v) {
        final looksOK activity = this;
        // The window closes only after the rescale callback has refreshed every widget.
        BubbleHelper.enableRescale(this, new Runnable() {
            @Override
            public void run() {
                BubbleHelper.refreshWidgets(activity, -1, 0);
                finish();
            }
        });
    }

    public void ok(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.look_ok);

        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.BOTTOM | Gravity.END;
        // Clearing the dim flag leaves whatever lies behind the window fully visible.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Takes half the screen width in landscape and half the height in portrait; the other
        // dimension keeps the layout's value.
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            wlp.width = getResources().getDisplayMetrics().widthPixels / 2;
        } else {
            wlp.height = getResources().getDisplayMetrics().heightPixels / 2;
        }
        window.setAttributes(wlp);

    }

    @Override
    protected void onPause() {
        // Written on every pause, whichever button closed the window or if the user left it
        // another way.
        SafeEditor edit = SafePrefs.ofDefault(this).edit();
        edit.putBooleanSafe("looks_ok_first", true);
        edit.apply();
        super.onPause();
    }

    public void tweak(View v) {
        Intent i = new Intent(this, WelcomeActivity.class);
        i.putExtra("go", R.id.card_tweaks);
        startActivity(i);
        finish();
    }
}
