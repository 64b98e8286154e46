/*
 * Base for the plug-in's settings screens. On create, it titles the screen with the calling app's
 * label, an arrow and this app's name; before Honeycomb it uses a breadcrumb instead. Its menu
 * holds help, save and don't-save items. Any item finishes the screen, and only don't-save sets
 * the flag that subclasses read through isFinished.
 */
package dyna.logix.bookmarkbubbles.tasker;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import dyna.logix.bookmarkbubbles.R;

/**
 * Base screen of the plug-in: titles it after the calling app and offers the save / don't-save menu.
 */
public abstract class TaskerBaseActivity extends AppCompatActivity {
    /**
     * Becomes true only when the don't-save item is picked.
     */
    private boolean finished = false;

    protected boolean isFinished() {
        return finished;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateTitle() {
        CharSequence label = null;

        try {
            // If the caller's package cannot be found, the title is left unchanged.
            label = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(getCallingPackage(), 0));
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        if (label != null) {
            try {
                setTitle(label + " \u27a1\ufe0f " + getString(R.string.phone_app_name));
            } catch (Exception ignore) {
                // Falls back to the bare caller label when the combined title cannot be built.
                setTitle(label);
            }
        }
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            updateTitle();
        } else {
            setTitle(BreadCrumber.generateBreadcrumb(getApplicationContext(), getIntent(), getString(R.string.tasker_change_bubble_name)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.twofortyfouram_locale_help_save_dontsave, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.twofortyfouram_locale_menu_dontsave) {
            finished = true;
        }

        // Every menu item, save included, finishes the activity.
        finish();

        return super.onOptionsItemSelected(item);
    }
}
