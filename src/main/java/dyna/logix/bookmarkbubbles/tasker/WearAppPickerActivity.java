package dyna.logix.bookmarkbubbles.tasker;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dyna.logix.bookmarkbubbles.R;
import dyna.logix.bookmarkbubbles.WearAppListActivity;
import dyna.logix.bookmarkbubbles.shared.KeyValue;

public class WearAppPickerActivity extends WearAppListActivity {
    /**
     * Leaving the picker resets "cloud_edit" on the watch and pushes app data. Failures are
     * ignored so that pausing never crashes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            wearSync.setItem(new KeyValue("cloud_edit", 0));
            wearSync.syncPath("/update_app_data", null);
        } catch (Exception ignored) {
        }
    }

    public void pickActivity(View view) {
        try {
            TextView resizeView = ((ViewGroup)view.getParent()).findViewById(R.id.resize);
            // The picked row is read from the resize view's tag, then clamped into the list range.
            if(resizeView != null) pickedPosition = (Integer) resizeView.getTag();
            if(pickedPosition >= appItems.size()) pickedPosition = appItems.size() - 1;
            if(pickedPosition < 0) pickedPosition = 0;
            if(!appItems.isEmpty()) pickedItem = appItems.get(pickedPosition);
        } catch (Exception e) {
            pickedItem = null;
            return;
        }
        // The picked item's name is returned as the result intent's action.
        Intent result = new Intent(pickedItem.name);
        pickedItem = null;

        setResult(RESULT_OK, result);
        finish();
    }
}
