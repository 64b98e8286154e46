/*
 * Lets the user pick an item from the watch app list. Tapping a row returns the item's key as the
 * result intent's action and closes the screen. Each pause sends "cloud_edit" 0 through
 * bubbleConfig and syncs "/update_app_data"; failures are ignored.
 */
package dyna.logix.bookmarkbubbles.tasker;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.WearAppListActivity;
import dyna.logix.bookmarkbubbles.shared.KeyValue;

public class WearAppPickerActivity extends WearAppListActivity {
    @Override
    protected void onPause() {
        super.onPause();
        try {
            bubbleConfig.setItem(new KeyValue("cloud_edit", 0));
            bubbleConfig.syncPath("/update_app_data", null);
        } catch (Exception ignored) {
        }
    }

    public void pickActivity(View view) {
        try {
            TextView resizeView = ((ViewGroup)view.getParent()).findViewById(R.id.resize);
            // The index comes from the tag on the row's "resize" view and is clamped to the list,
            // e.g. 7 in a 5-item list becomes 4.
            if(resizeView != null) selectedIndex = (Integer) resizeView.getTag();
            if(selectedIndex >= items.size()) selectedIndex = items.size() - 1;
            if(selectedIndex < 0) selectedIndex = 0;
            if(!items.isEmpty()) selectedItem = items.get(selectedIndex);
        } catch (Exception e) {
            // A failed lookup, such as a non-Integer tag, clears the selection and returns without
            // setting a result.
            selectedItem = null;
            return;
        }
        // The picked item's key is returned as the result intent's action; EditActivity reads its
        // "size." entry under that key.
        Intent result = new Intent(selectedItem.key);
        // Cleared once the key is copied into the intent.
        selectedItem = null;

        setResult(RESULT_OK, result);
        finish();
    }
}
