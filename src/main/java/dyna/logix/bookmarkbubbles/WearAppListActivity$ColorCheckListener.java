package dyna.logix.bookmarkbubbles;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;

import dyna.logix.bookmarkbubbles.shared.SharedUtils;
import dyna.logix.bookmarkbubbles.shared.WearSync;

class WearAppListActivity$ColorCheckListener implements View.OnClickListener {
	final int val$i;
	final CheckBox[] val$infoColorCheckBoxes;
	final WearAppListActivity this$0;

  WearAppListActivity$ColorCheckListener(WearAppListActivity activity, int i, CheckBox[] infoColorCheckBoxes) {
	  this$0 = activity;
	  val$i = i;
	val$infoColorCheckBoxes = infoColorCheckBoxes;
    }
    
    /**
     * The toggle runs on the UI thread once the sync connection is ready. The checkbox update
     * below runs right away, so it reflects the stored value from before the toggle.
     */
    public void onClick(final View v) {
    this$0.wearSync = new WearSync(this$0.context, new Runnable() {
          public void run() {
			  this$0.runOnUiThread(new Runnable() {
                  public void run() {
					  // With the fav layout box checked, the index is adjusted by cf_fav_layout
					  // (default 2); otherwise 1 is used.
					  WearAppListActivity.toggleInfoColor(this$0.context, this$0.syncPrefs, (CheckBox)v, val$i, this$0.wearSync, this$0.favLayoutCheckBox.isChecked() ? SharedUtils.adjustIndex(this$0.favIndex, this$0.prefs.getInt("cf_fav_layout", 2)) : 1, null);
                }
               });
          }
        });
    // Checkboxes are indexed from 0 while val$i starts at 1. The box is checked when the stored
    // color's alpha is above 0; the default 16777215 has alpha 0, so it stays unchecked.
    val$infoColorCheckBoxes[(-1 + val$i)].setChecked(Color.alpha(this$0.syncPrefs.getInt("info_color" + val$i, 16777215)) > 0);
    }
}
