/*
 * Edit screen for an existing clock bubble, built on ClockConfigActivity. onCreate reads the
 * widget slot, sizes the window, and sets up the controls for the given id. When an id extra is
 * present, it loads the move targets in the background; otherwise it hides the move control and
 * turns delete into cancel. plusminus changes the size and saves at once, and onPause later
 * refreshes the widgets and freezes sizes if the size changed. move picks a target cloud from the
 * loaded lists, and delete removes the bookmark.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.BubbleCloudActivity;
import dyna.logix.bookmarkbubbles.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EditClockBubble extends ClockConfigActivity {

    /**
     * Built by LoadMoveTargetsTask. Index i of the ids list matches label i in moveLabels.
     */
    private List<Integer> moveTargetIds;
    private List<Integer> moveTargetPositions;
    private ArrayList<String> moveLabels;

    boolean sizeDirty = false; //There are unsaved changes requiring an update
    /**
     * Null until the first plusminus, which records the size it started from. onPause compares
     * this with the current size.
     */
    Integer originalSize = null;

    private void updateSizeLabel() {
        ((TextView) findViewById(R.id.size)).setText(String.valueOf(clockConfig.currentClock.getSize()));
    }

    @Override
    void onThemeReady() {
        Button saveBtn = (Button) findViewById(R.id.save);
        // The save button's visibility shows that setup already ran, so repeated calls do nothing.
        if (saveBtn.getVisibility() == View.VISIBLE) { //Already initialized
            return;
        }
        saveBtn.setVisibility(View.VISIBLE);
        findViewById(R.id.resize).setVisibility(View.VISIBLE);
        updateSizeLabel();
    }

    @Override
    protected void notifyConfigChanged(boolean sizeChanged) {
        // Overwrites the flag rather than adding to it, so a later call with false clears an
        // earlier pending resize.
        sizeDirty = sizeChanged;
    }

    public void delete(View view) {
        if (clockConfig.currentClock != null) {
            BookmarkDatabase db = new BookmarkDatabase(this);
            db.deleteBookmark(clockConfig.currentClock.id);
            db.close();
            // Marks the size as dirty so that onPause refreshes the other widgets after the
            // delete.
            notifyConfigChanged(true);
        }
        finish();
    }

    public void move(View view) {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(appContext, android.R.layout.simple_list_item_1);
        for (String pkg : moveLabels) {
            arrayAdapter.add(pkg);
        }
        // Cancel has no listener and just closes the dialog. Choosing an item sets the clock's
        // position to that target's id and saves; any exception is swallowed.
        final AlertDialog moveDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme))
                .setTitle(R.string.move_to_cloud)
                .setIcon(R.drawable.ic_analog)
                .setNegativeButton(android.R.string.cancel,
                        null
                )
                .setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                        clockConfig.currentClock.position = moveTargetIds.get(which);
                        clockConfig.saveCurrentClock();
                        } catch (Exception e) {e.printStackTrace();}
                    }
                })
                .create();
        moveDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        handler2 = new Handler();
        super.onCreate(savedInstanceState);
        if (getIntent() == null) {
            finish();
            return;
        }
        // The widget slot is also the current position passed to fillWidgetList.
        slot = getIntent().getIntExtra("widget_id", 0);
        setContentView(R.layout.edit_widget_clock_bubble);
        {
            Window window = getWindow();
            WindowManager.LayoutParams windowLayout = window.getAttributes();
            // Portrait uses the full screen width and sets expandSize to 70. Landscape uses 70% of
            // the width, so 1920 px gives 1344 px.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                windowLayout.width = getResources().getDisplayMetrics().widthPixels;
                expandSize = 70;
            } else {
                windowLayout.width = getResources().getDisplayMetrics().widthPixels * 70 / 100;
            }
            window.setAttributes(windowLayout);
        }
        // Without an "id" extra, the controls are set up for id 0.
        initControls(getIntent().getLongExtra("id",0));
        if (getIntent().hasExtra("id")) {
            new LoadMoveTargetsTask().executeOnExecutor(executor);
        } else {
            findViewById(R.id.cbMove).setVisibility(View.GONE);
            ((Button) findViewById(R.id.delete)).setText(R.string.button_cancel);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sizeDirty) { //Notify other widgets after a resize
            // Refreshes with mode -1 and the negated absolute position. freezeSizes runs only when
            // the size differs from the one recorded before the first resize.
            BubbleHelper.refreshWidgets(this, -1, -Math.abs(clockConfig.currentClock.position));
            if (originalSize != null) {
                if (originalSize.intValue() != clockConfig.currentClock.size) {
                    String r = BubbleHelper.freezeSizes(appContext, preferences, clockConfig.currentClock.position);
                    if (r != null) {
                        Toast.makeText(appContext, getString(R.string.v9778_size_changed) + ":\n" + r, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        // Cleared after every pause so the same resize is not reported again.
        sizeDirty = false;
    }

    public void plusminus(View view) {
        if (originalSize == null) {
            originalSize = clockConfig.currentClock.size;
        }
        if (view.getId() == R.id.plus) {
            ++clockConfig.currentClock.size;
        } else {
            // The size can't go below 1: at 1, minus returns before any change or save.
            if (clockConfig.currentClock.size <= 1) {
                return;
            }
            --clockConfig.currentClock.size;
        }
        notifyConfigChanged(true);
        updateSizeLabel();
        // Each step is saved at once, so save() only has to close the screen.
        clockConfig.saveCurrentClock();
    }

    public void save(View view) {
        finish();
    }
    @Override
    protected void applyIconSize(int diameter) {
    }

    /**
     * Builds the move lists off the UI thread, using BubbleCloudActivity.instance as the context.
     * onPostExecute runs on the UI thread and enables the move control only when there is at least
     * one target.
     */
    class LoadMoveTargetsTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {

            moveTargetIds = new LinkedList<>();
            moveTargetPositions = new LinkedList<>();
            moveLabels = new ArrayList<>();
            BubbleHelper.fillWidgetList(BubbleCloudActivity.instance, preferences, (premiumFlags & 1) > 0, moveLabels, moveTargetIds,
                    moveTargetPositions, slot);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            findViewById(R.id.cbMove).setEnabled(!moveLabels.isEmpty());
        }
    }

}
